/*
 * Fluid properties and parcel velocity at one point, checked on construction: density may be zero,
 * viscosity and speed of sound must be positive, and velocity must be non-null.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

/** Fluid at one world-space position and the velocity of its parcels. */
public record FluidState(
    double densityKgPerM3, double dynamicViscosityPaS,
    double speedOfSoundMps, Vec3d velocity
) {
    /** Fresh water at 20 °C. */
    public static final FluidState FRESH_WATER_20C =
        new FluidState(998.2, 1.002e-3, 1482, Vec3d.ZERO);

    public FluidState {
        Checks.nonnegative(densityKgPerM3, "Fluid density");
        Checks.positive(dynamicViscosityPaS, "Dynamic viscosity");
        Checks.positive(speedOfSoundMps, "Speed of sound");
        Objects.requireNonNull(velocity, "velocity");
    }
    /**
     * Builds a copy with only the velocity replaced, which runs through the same checks.
     */
    public FluidState withVelocity(Vec3d replacement) {
        return new FluidState(densityKgPerM3, dynamicViscosityPaS, speedOfSoundMps, replacement);
    }
}
