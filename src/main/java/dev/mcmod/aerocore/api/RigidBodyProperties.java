/*
 * Physical constants of a body: positive mass, body-frame centre of mass and inertia tensor, all
 * non-null.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

public record RigidBodyProperties(
    double massKg,
    Vec3d centerOfMassLocal,
    InertiaTensor inertia
) {
    public RigidBodyProperties {
        Checks.positive(massKg, "Mass");
        Objects.requireNonNull(centerOfMassLocal);
        Objects.requireNonNull(inertia);
    }
}
