package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.probe.RowingBoats;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link RowingBoats} take over {@link Boat#floatBoat} and {@link Boat#controlBoat} for the
 * boats it handles, runs its post-tick hook, and changes the paddle step used in {@code tick}.
 */
@Mixin(Boat.class)
abstract class BoatPhysicsMixin {

    /**
     * Vanilla floatBoat is cancelled only when RowingBoats returns true. Every other boat keeps
     * vanilla buoyancy.
     */
    @Inject(method = "floatBoat", at = @At("HEAD"), cancellable = true)
    private void aerocore$float(CallbackInfo ci) {
        if (RowingBoats.floatBoat((Boat) (Object) this)) ci.cancel();
    }

    /**
     * Steering follows the same rule: true means RowingBoats applied the input, so vanilla
     * controlBoat is skipped.
     */
    @Inject(method = "controlBoat", at = @At("HEAD"), cancellable = true)
    private void aerocore$control(CallbackInfo ci) {
        if (RowingBoats.controlsBoat((Boat) (Object) this)) ci.cancel();
    }

    /**
     * Runs at TAIL, so the hook sees the boat after the whole vanilla tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void aerocore$afterTick(CallbackInfo ci) {
        RowingBoats.afterTick((Boat) (Object) this);
    }

    // Replaces vanilla's per-step paddle increment of π/8 rad in tick.
    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 0.3926991f))
    private float aerocore$paddleStep(float vanilla) {
        // Keep this equal to BoatClientMixin's step so tick and getRowingTime advance the paddles
        // alike.
        return 0.12566371f;
    }
}
