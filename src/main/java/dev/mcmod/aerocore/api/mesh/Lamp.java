package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

/**
 * A lamp anchor: a point on the hull plus the axis its light leaves along.
 *
 * <p>{@code id} is 0-254; the axis is stored normalised.
 */
public record Lamp(int id, int piece, Vec3d at, Vec3d axis, double radiusM, int argb,
                   Kind kind, double sectorDeg, double beamDeg, double rangeM, int role) {
    public enum Kind {
        /** A round lamp. */
        LENS,
        /** A point spot lighting a sector. */
        POINT,
        /** A beam. */
        BEAM
    }

    public Lamp {
        // Range is inclusive of 0 and 254.
        if (id < 0 || id > 254) throw new IllegalArgumentException("A lamp's number is 0-254");
        // A squared length under 1e-18 (length under 1e-9) is rejected before normalising.
        if (axis.lengthSquared() < 1e-18) throw new IllegalArgumentException("A lamp needs an axis");
        // Normalised in the canonical constructor, so moved, mirrored and placed lamps also store
        // a unit axis.
        axis = axis.normalized();
    }

    /** A round lamp lighting all around. */
    public static Lamp lens(int id, int piece, Vec3d at, Vec3d axis, double radiusM, int argb, int role) {
        // A lens lights a full 360° sector and has no beam angle or range.
        return new Lamp(id, piece, at, axis, radiusM, argb, Kind.LENS, 360, 0, 0, role);
    }

    public static Lamp point(int id, int piece, Vec3d at, Vec3d axis, double radiusM, int argb,
                             double sectorDeg, int role) {
        return new Lamp(id, piece, at, axis, radiusM, argb, Kind.POINT, sectorDeg, 0, 0, role);
    }

    /** A beam of the given half angle; its sector is twice that half angle, but at least 60°. */
    public static Lamp beam(int id, int piece, Vec3d at, Vec3d axis, double radiusM, int argb,
                            double rayHalfDeg, double rangeM, int role) {
        // Only the shown sector is widened; beamDeg keeps the given half angle. Example: half
        // angle 10 gives sector 60 and beamDeg 10; half angle 45 gives sector 90.
        double showHalf = Math.max(rayHalfDeg, 30);
        return new Lamp(id, piece, at, axis, radiusM, argb, Kind.BEAM, 2 * showHalf, rayHalfDeg, rangeM, role);
    }

    /** This lamp rotated, then offset. */
    public Lamp moved(Orientation rotation, Vec3d offset) {
        // Only the position is offset; the axis is a direction, so it is only rotated.
        return new Lamp(id, piece, offset.add(rotation.rotate(at)), rotation.rotate(axis),
            radiusM, argb, kind, sectorDeg, beamDeg, rangeM, role);
    }

    /** This lamp reflected across the plane normal to the given axis (0 = x, 1 = y, otherwise z). */
    public Lamp mirrored(int axis) {
        // Position and axis are both reflected; id, piece, colour and angles are kept.
        return new Lamp(id, piece, reflect(at, axis), reflect(this.axis, axis), radiusM, argb,
            kind, sectorDeg, beamDeg, rangeM, role);
    }

    private static Vec3d reflect(Vec3d v, int axis) {
        return axis == 0 ? new Vec3d(-v.x(), v.y(), v.z())
            : axis == 1 ? new Vec3d(v.x(), -v.y(), v.z())
            : new Vec3d(v.x(), v.y(), -v.z());
    }

    /**
     * This lamp scaled per axis, rotated, then offset. Radius and range scale by the cube
     * root of the scale's volume factor.
     */
    public Lamp placed(Vec3d scale, Orientation rotation, Vec3d offset) {
        Vec3d p = new Vec3d(at.x() * scale.x(), at.y() * scale.y(), at.z() * scale.z());
        // Scaling the axis per component can change its length; the constructor normalises it
        // again. Sector and beam angles are not rescaled.
        Vec3d a = new Vec3d(axis.x() * scale.x(), axis.y() * scale.y(), axis.z() * scale.z());
        // Example: scale (2, 2, 2) or (8, 1, 1) both give k = 2. The absolute value keeps k
        // positive when the scale mirrors.
        double k = Math.cbrt(Math.abs(scale.x() * scale.y() * scale.z()));
        return new Lamp(id, piece, offset.add(rotation.rotate(p)), rotation.rotate(a),
            radiusM * k, argb, kind, sectorDeg, beamDeg, rangeM * k, role);
    }

    /** This lamp with a new id, piece, colour and role. */
    public Lamp with(int id, int piece, int argb, int role) {
        return new Lamp(id, piece, at, axis, radiusM, argb, kind, sectorDeg, beamDeg, rangeM, role);
    }
}
