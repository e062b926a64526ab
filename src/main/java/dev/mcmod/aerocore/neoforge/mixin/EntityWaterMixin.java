/*
 * Two hooks run at the end of the entity's fluid updates, so VanillaWater sees vanilla's finished
 * results. After the fluid scan it receives the entity and its fluid-height map. After the eye
 * check it returns the fluid type that replaces the one vanilla chose.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.probe.VanillaWater;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link VanillaWater} adjust the entity's fluid heights after each fluid scan and choose
 * the fluid type on its eyes.
 */
@Mixin(Entity.class)
abstract class EntityWaterMixin {

    @Shadow protected Object2DoubleMap<FluidType> forgeFluidTypeHeight;
    @Shadow private FluidType forgeFluidTypeOnEyes;

    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("TAIL"))
    private void aerocore$seaSurface(CallbackInfo ci) {
        // The field itself is passed, so any change VanillaWater makes to this map object is what
        // the entity keeps.
        VanillaWater.afterFluidScan((Entity) (Object) this, this.forgeFluidTypeHeight);
    }

    @Inject(method = "updateFluidOnEyes", at = @At("TAIL"))
    private void aerocore$seaEyes(CallbackInfo ci) {
        this.forgeFluidTypeOnEyes = VanillaWater.eyeFluid((Entity) (Object) this, this.forgeFluidTypeOnEyes);
    }
}
