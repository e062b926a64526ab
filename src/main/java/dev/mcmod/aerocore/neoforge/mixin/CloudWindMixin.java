package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.client.SkyRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While {@link SkyRenderer} is active, shifts the camera position handed to cloud rendering so
 * the clouds drift by {@link SkyRenderer}'s offsets instead of vanilla's constant X scroll of
 * {@code (ticks + pt) × 0.03}.
 */
@Mixin(LevelRenderer.class)
public abstract class CloudWindMixin {

    @Shadow private int ticks;

    /** Cloud X: cancel vanilla's scroll, add our own offset. */
    @ModifyVariable(method = "renderClouds", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double aerocore$cloudX(double camX) {
        // While inactive, the camera position passes through and vanilla's scroll applies
        // unchanged.
        if (!SkyRenderer.active()) return camX;
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Subtracting (ticks + pt) × 0.03 cancels vanilla's X scroll. For example, ticks 1000 at
        // pt 0.5 removes 30.015.
        return camX - SkyRenderer.cloudOffsetX(pt) - (ticks + pt) * 0.03;
    }

    /** Cloud Z: add our own offset. */
    @ModifyVariable(method = "renderClouds", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private double aerocore$cloudZ(double camZ) {
        if (!SkyRenderer.active()) return camZ;
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Ordinal 2 is the third double argument. Z has no vanilla scroll to cancel, so only the
        // offset applies.
        return camZ - SkyRenderer.cloudOffsetZ(pt);
    }
}
