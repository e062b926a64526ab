package dev.mcmod.aerocore.api;

import java.util.Objects;

/// Local atmosphere and wind at an evaluation point.
public record AirState(double densityKgPerM3, Vec3d windVelocity) {
    public static final AirState STILL_SEA_LEVEL = new AirState(1.225D, Vec3d.ZERO);

    public AirState {
        Checks.nonnegative(densityKgPerM3, "Air density");
        Objects.requireNonNull(windVelocity, "windVelocity");
    }

    /// Presents this density/wind state as a fluid with sea-level
    /// viscosity and speed of sound.
    public FluidState asFluid() {
        // Viscosity and speed of sound are fixed at ISA sea-level values and are not derived from
        // densityKgPerM3.
        return new FluidState(densityKgPerM3, 1.7894e-5D,
            340.294D, windVelocity);
    }
}
