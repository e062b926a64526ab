/*
 * Patches three boat water queries after vanilla has answered each one. Every hook asks
 * VanillaWater.boatSurface for a surface height, and NaN means there is none, which keeps
 * vanilla's answer. checkInWater also writes the sea height into the shared waterLevel field, so
 * later boat logic that reads waterLevel sees the sea surface.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.probe.VanillaWater;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes vanilla's boat water checks use the sea surface reported by {@link VanillaWater} wherever
 * it reports one; elsewhere vanilla's result stands.
 */
@Mixin(Boat.class)
abstract class BoatWaterMixin {

    @Shadow private double waterLevel;                  // filled by checkInWater

    @Inject(method = "checkInWater", at = @At("RETURN"), cancellable = true)
    private void aerocore$seaInWater(CallbackInfoReturnable<Boolean> cir) {
        Boat self = (Boat) (Object) this;
        // Vanilla's waterLevel is offered only when vanilla already found the boat in water;
        // otherwise NaN is passed in its place.
        double surface = VanillaWater.boatSurface(self, cir.getReturnValueZ() ? this.waterLevel : Double.NaN);
        if (Double.isNaN(surface)) return;           // no sea surface here: keep vanilla's result
        this.waterLevel = surface;
        // In water when the hull bottom lies below the surface: minY 62.4 against a surface of
        // 62.9 gives true.
        cir.setReturnValue(self.getBoundingBox().minY < surface);
    }

    @Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
    private void aerocore$seaUnderwater(CallbackInfoReturnable<Boat.Status> cir) {
        // Submersion in flowing water that vanilla reports is kept without consulting the sea
        // surface.
        if (cir.getReturnValue() == Boat.Status.UNDER_FLOWING_WATER) return;
        Boat self = (Boat) (Object) this;
        double surface = VanillaWater.boatSurface(self, Double.NaN);
        if (Double.isNaN(surface)) return;
        // UNDER_WATER only when even the top of the box is below the surface; otherwise null, as
        // for a boat that is not under water.
        cir.setReturnValue(self.getBoundingBox().maxY < surface
            ? Boat.Status.UNDER_WATER : null);
    }

    @Inject(method = "getWaterLevelAbove", at = @At("RETURN"), cancellable = true)
    private void aerocore$seaLevelAbove(CallbackInfoReturnable<Float> cir) {
        double surface = VanillaWater.boatSurface((Boat) (Object) this, Double.NaN);
        // Narrowed to float because getWaterLevelAbove returns a Float.
        if (!Double.isNaN(surface)) cir.setReturnValue((float) surface);
    }
}
