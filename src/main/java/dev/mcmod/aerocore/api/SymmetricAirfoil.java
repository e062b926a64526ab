package dev.mcmod.aerocore.api;

/**
 * Symmetric polar with a 3D induced-drag correction.
 *
 * <p>Below stall the lift grows linearly with angle; post-stall behavior is blended
 * in by a smoothstep of the angle magnitude so Cl and Cd stay continuous across the
 * transition.
 *
 * @param liftSlopePerRadian unstalled lift slope, typically 2π for an ideal thin foil
 * @param stallAngleRadians start of the smooth post-stall blend
 * @param stallBlendRadians positive blend width
 * @param zeroLiftDrag zero-incidence drag coefficient
 * @param aspectRatio wing span squared divided by projected area
 * @param efficiency Oswald efficiency in (0, 1]
 */
public record SymmetricAirfoil(
        double liftSlopePerRadian,
        double stallAngleRadians,
        double stallBlendRadians,
        double zeroLiftDrag,
        double aspectRatio,
        double efficiency) implements AirfoilPolar {

    /** Conservative low-aspect hydrofoil default. */
    public static final SymmetricAirfoil DEFAULT = new SymmetricAirfoil(
            5.5, Math.toRadians(15.0), Math.toRadians(10.0), 0.025, 6.0, 0.80);

    public SymmetricAirfoil {
        Checks.positive(liftSlopePerRadian, "Lift slope");
        Checks.positive(stallAngleRadians, "Stall angle");
        Checks.positive(stallBlendRadians, "Stall blend width");
        // Stall angle plus blend width must stay below π/2.
        if (stallAngleRadians + stallBlendRadians >= Math.PI / 2) {
            throw new IllegalArgumentException("Stall blend must finish before 90 degrees");
        }
        Checks.nonnegative(zeroLiftDrag, "Zero-lift drag");
        Checks.positive(aspectRatio, "Aspect ratio");
        Checks.positive(efficiency, "Efficiency");
        if (efficiency > 1) {
            throw new IllegalArgumentException("Efficiency must be <= 1");
        }
    }

    @Override
    public AeroCoefficients sample(double angleOfAttackRadians) {
        if (!Double.isFinite(angleOfAttackRadians)
                || Math.abs(angleOfAttackRadians) > Math.PI) {
            throw new IllegalArgumentException("Angle of attack must be in [-pi, pi]");
        }
        double alpha = angleOfAttackRadians;
        double magnitude = Math.abs(alpha);
        // raw ≤ 0 below the stall angle and ≥ 1 past stall plus blend width.
        double raw = (magnitude - stallAngleRadians) / stallBlendRadians;
        // Symmetric smoothstep makes weight and derivative both vanish at the stall angle.
        double weight = Math.clamp(raw, 0.0, 1.0);
        weight = weight * weight * (3 - 2 * weight);
        double linearLift = liftSlopePerRadian * alpha;
        // sin 2α peaks at 45° and returns to 0 at 90° and 180°.
        double stalledLift = Math.sin(2 * alpha);
        double lift = (1 - weight) * linearLift + weight * stalledLift;
        // Cl²/(π·AR·e). With DEFAULT at 0.1 rad, Cl = 0.55 gives 0.3025/15.08 ≈ 0.020.
        double induced = lift * lift / (Math.PI * aspectRatio * efficiency);
        // Crossflow drag enters only through weight, so it is zero below stall.
        double crossflow = 1.8 * Math.pow(Math.sin(alpha), 2);
        double drag = zeroLiftDrag + induced + weight * crossflow;
        // Stalled is flagged as soon as the stall angle is passed, while weight is still near 0.
        return new AeroCoefficients(lift, drag, magnitude > stallAngleRadians);
    }
}
