package dev.mcmod.aerocore.neoforge.mixin;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read {@link Boat}'s private input flags, status and paddle positions; write its rotation delta. */
@Mixin(Boat.class)
public interface BoatAccessor {

    /**
     * The four input flags hold the rider's left, right, forward and back keys as last set on the
     * boat. Only getters exist, so nothing here can change them.
     */
    @Accessor("inputLeft")
    boolean aerocore$inputLeft();

    @Accessor("inputRight")
    boolean aerocore$inputRight();

    @Accessor("inputUp")
    boolean aerocore$inputUp();

    @Accessor("inputDown")
    boolean aerocore$inputDown();

    /** Where the boat currently is (in water, under water, on land, in air, ...). */
    @Accessor("status")
    Boat.Status aerocore$status();

    /** Sets the yaw change the boat applies on its next rotation step. */
    @Accessor("deltaRotation")
    void aerocore$setDeltaRotation(float value);

    /** The two paddle angle phases the boat animates. */
    @Accessor("paddlePositions")
    float[] aerocore$paddlePositions();
}
