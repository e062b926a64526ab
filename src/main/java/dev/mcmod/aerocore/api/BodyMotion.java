package dev.mcmod.aerocore.api;

import java.util.Objects;

/** Angular and linear velocity of a rigid body expressed in the same inertial frame. The record is immutable. */
public record BodyMotion(Vec3d linearVelocity, Vec3d angularVelocity) {
    public BodyMotion {
        Objects.requireNonNull(linearVelocity, "linearVelocity");
        Objects.requireNonNull(angularVelocity, "angularVelocity");
    }

    /** Velocity of the point that is currently offsetFromCenterOfMass away from the center of mass, using v = v_com + omega x r. */
    public Vec3d velocityAt(Vec3d offsetFromCenterOfMass) {
        // The offset must be in the same inertial frame as both velocities. It is not rotated
        // here.
        return linearVelocity.add(angularVelocity.cross(offsetFromCenterOfMass));
    }
}
