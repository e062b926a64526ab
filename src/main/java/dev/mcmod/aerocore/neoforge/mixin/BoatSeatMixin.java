/*
 * Runs after the boat has worked out where a passenger sits and hands that finished vanilla point
 * to RowingBoats.tiltSeat. A non-null answer replaces the seat, and a null answer leaves vanilla's
 * point unchanged.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.probe.RowingBoats;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link RowingBoats} tilt the passenger attachment point of a boat. */
@Mixin(Boat.class)
abstract class BoatSeatMixin {

    /**
     * Injected at RETURN so vanilla's attachment point is already computed and can be passed in as
     * the base that tiltSeat works from.
     */
    @Inject(method = "getPassengerAttachmentPoint", at = @At("RETURN"), cancellable = true)
    private void aerocore$tiltSeat(Entity passenger, EntityDimensions dims, float scale,
                                   CallbackInfoReturnable<Vec3> cir) {
        Vec3 seat = RowingBoats.tiltSeat((Boat) (Object) this, cir.getReturnValue());
        if (seat != null) cir.setReturnValue(seat);
    }
}
