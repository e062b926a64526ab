package dev.mcmod.aerocore.neoforge.mixin;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Changes the paddle step used by {@link Boat#getRowingTime} for every boat. */
@Mixin(Boat.class)
abstract class BoatClientMixin {

    // Replaces vanilla's per-step paddle increment of π/8 rad.
    @ModifyConstant(method = "getRowingTime", constant = @Constant(floatValue = 0.3926991f))
    private float aerocore$paddleStep(float vanilla) {
        // This matches the step BoatPhysicsMixin uses in tick. A full 2π paddle cycle now takes 50
        // steps instead of 16.
        return 0.12566371f;     // π/25 rad (vanilla: 0.3926991f == π/8)
    }
}
