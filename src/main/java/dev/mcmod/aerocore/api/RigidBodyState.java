/*
 * Snapshot of a moving body: world position of its centre of mass, linear velocity, orientation
 * and world-frame angular momentum.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

public record RigidBodyState(
    Vec3d position,
    Vec3d velocity,
    Orientation orientation,
    Vec3d angularMomentum
) {
    public RigidBodyState {
        Objects.requireNonNull(position);
        Objects.requireNonNull(velocity);
        Objects.requireNonNull(orientation);
        Objects.requireNonNull(angularMomentum);
    }

    /**
     * Angular velocity is derived by solving the world inertia against stored momentum.
     */
    public Vec3d angularVelocity(RigidBodyProperties properties) {
        return properties.inertia().solveWorld(orientation, angularMomentum);
    }

    /**
     * Offsets the local point from the centre of mass, then rotates it into the world frame.
     */
    public Vec3d worldOffset(RigidBodyProperties properties, Vec3d localPoint) {
        return orientation.rotate(localPoint.subtract(properties.centerOfMassLocal()));
    }

    public Vec3d worldPoint(RigidBodyProperties properties, Vec3d localPoint) {
        return position.add(worldOffset(properties, localPoint));
    }

    /** Translational plus rotational kinetic energy. */
    public double kineticEnergy(RigidBodyProperties properties) {
        return 0.5 * properties.massKg() * velocity.lengthSquared()
            + 0.5 * angularMomentum.dot(angularVelocity(properties));
    }
}
