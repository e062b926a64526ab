/*
 * Immutable lifting surface: the compact constructor rejects nulls, non-positive area or chord
 * length, and chord and normal directions that are not perpendicular, and span() derives the third
 * axis from the two.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

public record LiftingSurface(
        Vec3d offset,
        Vec3d chord,
        Vec3d normal,
        double areaM2,
        double chordLengthM,
        AirfoilPolar polar
) {
    public LiftingSurface(
            Vec3d offset,
            Vec3d chord,
            Vec3d normal,
            double areaM2,
            AirfoilPolar polar
    ) {
        // Chord length defaults to 1.0 when only the area is given.
        this(offset, chord, normal, areaM2, 1.0, polar);
    }

    public LiftingSurface {
        Objects.requireNonNull(offset, "offset");
        chord = Objects.requireNonNull(chord, "chord").normalized();
        normal = Objects.requireNonNull(normal, "normal").normalized();
        // Tested after normalising, so the dot product is the cosine of the angle between the two
        // directions.
        if (Math.abs(chord.dot(normal)) > 1.0e-8) {
            throw new IllegalArgumentException("Chord and normal must be perpendicular");
        }
        Checks.positive(areaM2, "Wing area");
        Checks.positive(chordLengthM, "Chord length");
        Objects.requireNonNull(polar, "polar");
    }

    public Vec3d span() {
        return chord.cross(normal).normalized();
    }
}
