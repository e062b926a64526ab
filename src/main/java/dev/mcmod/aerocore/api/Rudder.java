package dev.mcmod.aerocore.api;

import java.util.Objects;

/**
 * The rudder: a low-aspect plate whose deflection is clamped to a maximum angle.
 * @param positionLocal position in the hull frame, metres
 * @param chordM rudder chord along the flow, metres
 * @param spanM rudder span, metres
 * @param polar profile polar of the rudder section
 */
public record Rudder(Vec3d positionLocal, double chordM, double spanM, AirfoilPolar polar) {
    /** The largest rudder deflection, radians. */
    public static final double MAX_ANGLE_RADIANS = Math.toRadians(35.0);
    public Rudder {
        Objects.requireNonNull(positionLocal, "positionLocal");
        Checks.positive(chordM, "Rudder chord");
        Checks.positive(spanM, "Rudder span");
        Objects.requireNonNull(polar, "polar");
    }
    /**
     * Lift slope of a low-aspect plate, a = 1.8π AR / (√(AR² + 4) + 1.8),
     * taken at twice the geometric aspect ratio.
     */
    public static AirfoilPolar lowAspectPolar(double chordM, double spanM) {
        // Example: span 1 m and chord 0.5 m give AR 4 and a slope of about 3.61 per radian.
        double aspectRatio = 2 * spanM / chordM;
        double slope = 1.8 * Math.PI * aspectRatio /
                (Math.sqrt(aspectRatio * aspectRatio + 4) + 1.8);
        return new SymmetricAirfoil(
                slope, Math.toRadians(17.5), Math.toRadians(10), 0.0065,
                aspectRatio, 0.9);
    }
    /** A plate with both ends free, lift slope a = 2π AR / (2 + √(AR² + 4)). */
    public static AirfoilPolar freeEndsPolar(double chordM, double spanM) {
        double aspectRatio = spanM / chordM;
        double slope = 2 * Math.PI * aspectRatio /
                (2 + Math.sqrt(aspectRatio * aspectRatio + 4));
        return new SymmetricAirfoil(
                slope, Math.toRadians(15), Math.toRadians(10), 0.0065,
                aspectRatio, 0.9);
    }
    public SurfaceForces load(RigidBodyState s, RigidBodyProperties p, double angleRadians,
                              FluidState water, double thrustN, double diameterM) {
        // Commands past ±35° saturate at the limit instead of being rejected.
        double angle = Math.clamp(
                angleRadians, -MAX_ANGLE_RADIANS, MAX_ANGLE_RADIANS);
        Orientation q = s.orientation();
        Vec3d offset = s.worldOffset(p, positionLocal);
        Vec3d ex = q.rotate(Vec3d.X);
        // The chord and normal turn together in the hull x–z plane and stay perpendicular for any
        // angle.
        Vec3d chord = q.rotate(new Vec3d(Math.cos(angle), 0, -Math.sin(angle)));
        Vec3d normal = q.rotate(new Vec3d(Math.sin(angle), 0, Math.cos(angle)));
        // The inflow is taken at the rudder point, so yaw rate adds sideways flow, and the current
        // is subtracted here.
        Vec3d relative = s.velocity().add(s.angularVelocity(p).cross(offset)).subtract(water.velocity());
        double axial = relative.dot(ex);
        if (thrustN > 0 && diameterM > 0 && water.densityKgPerM3() > 0) {
            // Propeller slipstream over the share of the span it covers
            double race = Math.min(1, diameterM / spanM);
            // The signed square keeps the direction when going astern. Thrust adds race·8T/(ρπD²):
            // with T = 1000 N, ρ = 1025 and D = 1 m this is about 2.48 m²/s², so 2 m/s axial
            // becomes about 2.55 m/s.
            double squared = axial * Math.abs(axial) + race * 8
                    * thrustN / (water.densityKgPerM3() * Math.PI * diameterM * diameterM);
            axial = Math.signum(squared) * Math.sqrt(Math.abs(squared));
            // Only the axial component is replaced; sideways and vertical inflow are left as they
            // were.
            relative = relative.subtract(ex.scale(relative.dot(ex))).add(ex.scale(axial));
        }
        BodyMotion motion = new BodyMotion(relative, Vec3d.ZERO);
        LiftingSurface surface = new LiftingSurface(
                offset, chord, normal, chordM * spanM, chordM, polar);
        // The water is passed at rest because the current is already in the relative velocity;
        // passing it again would count it twice.
        return AeroSolver.surface(motion, water.withVelocity(Vec3d.ZERO), surface);
    }
}
