package dev.mcmod.aerocore.api;

import java.util.Objects;

/** Immutable spherical displacement element in the body's local frame. */
public record BuoyantSphere(Vec3d offset, double radiusM) {
    public BuoyantSphere {
        Objects.requireNonNull(offset, "offset");
        Checks.positive(radiusM, "Radius");
    }

    /**
     * Always the full-sphere volume. For example, radius 1 m gives about 4.19 m^3.
     */
    public double volumeM3() {
        return 4.0 / 3.0 * Math.PI * radiusM * radiusM * radiusM;
    }
}
