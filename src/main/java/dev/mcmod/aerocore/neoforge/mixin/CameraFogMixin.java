/*
 * After vanilla picks the fog type, this mixin passes the camera position and a smoothed game time
 * in seconds to SeaSurface.submerged. Its answer switches water fog on or off. A null answer keeps
 * vanilla's fog.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.probe.SeaSurface;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides the camera's water fog from the sea surface where {@link SeaSurface} knows it; lava and
 * powder snow fog are left alone.
 */
@Mixin(Camera.class)
abstract class CameraFogMixin {

    @Shadow private Vec3 position;
    @Shadow private boolean initialized;

    @Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
    private void aerocore$seaFog(CallbackInfoReturnable<FogType> cir) {
        FogType vanilla = cir.getReturnValue();
        // Before the camera is initialized its position is not used.
        if (!this.initialized || vanilla == FogType.LAVA || vanilla == FogType.POWDER_SNOW) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        // Ticks plus the partial tick, times 0.05 (20 ticks per second), gives seconds: tick 200
        // with partial 0.5 yields 10.025.
        double time = (level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false)) * 0.05;
        Boolean under = SeaSurface.submerged(level, position.x, position.y, position.z, time);
        if (under != null) cir.setReturnValue(under ? FogType.WATER : FogType.NONE);
    }
}
