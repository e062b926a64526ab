/*
 * Holds a tagged force, the offset where it acts, and an optional free couple. `wrench()` moves
 * the force to that offset and adds the couple to the resulting torque.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

/// A classified force applied at an offset, with an optional free couple.
public record AppliedForce(Kind kind, Vec3d offset, Vec3d force, Vec3d couple) {
    public enum Kind { WEIGHT, BUOYANCY, DRAG, CONTACT, THRUST, INERTIA, RADIATION, LIFT }

    public AppliedForce(Kind kind, Vec3d offset, Vec3d force) {
        this(kind, offset, force, Vec3d.ZERO);
    }

    public AppliedForce {
        // Every component must be non-null; the three-argument constructor supplies a zero couple.
        Objects.requireNonNull(kind);
        Objects.requireNonNull(offset);
        Objects.requireNonNull(force);
        Objects.requireNonNull(couple);
    }

    public Wrench wrench() {
        Wrench basePoint = Wrench.atOffset(force, offset);
        return new Wrench(basePoint.force(), basePoint.torque().add(couple));
    }
}
