package dev.mcmod.aerocore.api;

import java.util.Objects;

/** Immutable collision sphere in the body's local coordinates. */
public record CollisionSphere(Vec3d centerLocal, double radiusM) {
    public CollisionSphere {
        Objects.requireNonNull(centerLocal, "centerLocal");
        // Only the radius is range-checked. The centre may be any vector.
        Checks.positive(radiusM, "Collision radius");
    }
}
