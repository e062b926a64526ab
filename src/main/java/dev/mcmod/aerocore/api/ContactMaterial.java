/*
 * Describes how a surface pair behaves in contact: friction, a restitution coefficient, and a
 * yield speed above which restitution falls off. Yield speeds for the steel presets come from
 * elastic moduli, density and a yield or pressure limit through static helpers. Presets built with
 * the two-argument constructor get an infinite yield speed, so their restitution stays constant.
 */
package dev.mcmod.aerocore.api;

/**
 * Surface contact parameters.
 *
 * <p>{@code restitution} is the collision speed ratio at or below
 * {@link #yieldVelocityMps}. Above it, the restitution is scaled by
 * {@link #thornton(double)} of the yield-to-approach speed ratio.</p>
 */
public record ContactMaterial(double friction, double restitution,
        double yieldVelocityMps) {
    public static final double STEEL_YIELD_PA = 250.0e6;
    public static final double STEEL_MODULUS_PA = 200.0e9;
    public static final double STEEL_POISSON = 0.30;
    public static final double STEEL_DENSITY = 7854.0;
    public static final double GRANITE_MODULUS_PA = 59.3e9;
    public static final double GRANITE_POISSON = 0.23;
    /**
     * The steel and granite constants are compile-time literals, so they are already set when this
     * preset is built.
     */
    public static final ContactMaterial STEEL_ON_ROCK = new ContactMaterial(
            0.40, 1.0, yieldVelocity(STEEL_YIELD_PA, STEEL_DENSITY,
            contactModulus(STEEL_MODULUS_PA, STEEL_POISSON,
                    GRANITE_MODULUS_PA, GRANITE_POISSON)));

    public ContactMaterial {
        Checks.nonnegative(friction, "Friction coefficient");
        if (!Double.isFinite(restitution)
                || restitution < 0.0 || restitution > 1.0) {
            throw new IllegalArgumentException("Restitution must be in [0, 1]");
        }
        // Infinity passes and NaN fails because of the negated comparison.
        if (!(yieldVelocityMps > 0.0)) {
            throw new IllegalArgumentException(
                    "Yield velocity must be positive (infinite for a constant restitution)");
        }
    }

    public ContactMaterial(double friction, double restitution) {
        this(friction, restitution, Double.POSITIVE_INFINITY);
    }

    public double restitutionAt(double approachSpeed) {
        double v = Math.abs(approachSpeed);
        // For example, with yield 1 m/s and approach 4 m/s, restitution is scaled by
        // thornton(0.25).
        if (!Double.isFinite(yieldVelocityMps) || v <= yieldVelocityMps) {
            return restitution;
        }
        return restitution * thornton(yieldVelocityMps / v);
    }

    /** Thornton restitution factor, with ratio = v_y over v. */
    public static double thornton(double ratio) {
        // At r = 1 the product is about 1.0002, and the min caps it to 1. This keeps restitution
        // continuous at the yield speed.
        double r = Math.clamp(ratio, 0.0, 1.0);
        return Math.min(1.0, 1.442 * Math.sqrt(1.0 - r * r / 6.0)
                * Math.pow(r / (r + 2.0 * Math.sqrt(1.2 - r * r / 5.0)), 0.25));
    }

    public static double contactModulus(double e1, double nu1,
            double e2, double nu2) {
        // Combined modulus 1/((1-nu1^2)/E1 + (1-nu2^2)/E2).
        return 1.0 / ((1.0 - nu1 * nu1) / e1 + (1.0 - nu2 * nu2) / e2);
    }

    /** Yield-limited velocity in m/s, with a plastic pressure of 1.6 times the yield stress. */
    public static double yieldVelocity(double yieldStressPa,
            double densityKgM3, double contactModulusPa) {
        double py = 1.60 * yieldStressPa;
        // v_y = 1.56*sqrt(p^5/(E*^4*rho)). Because p enters to the fifth power, the result is very
        // sensitive to the yield stress.
        return 1.56 * Math.sqrt(Math.pow(py, 5.0)
                / (Math.pow(contactModulusPa, 4.0) * densityKgM3));
    }

    public static final ContactMaterial STEEL_ON_STEEL =
            new ContactMaterial(0.57, 1.0, yieldVelocity(
                    STEEL_YIELD_PA, STEEL_DENSITY, contactModulus(
                            STEEL_MODULUS_PA, STEEL_POISSON,
                            STEEL_MODULUS_PA, STEEL_POISSON)));

    /** Same algebraic form with an explicit pressure limit. */
    public static double yieldVelocityFromPressure(double pressurePa,
            double densityKgM3, double contactModulusPa) {
        // Skips the 1.6 factor and uses the given pressure directly.
        return 1.56 * Math.sqrt(Math.pow(pressurePa, 5.0)
                / (Math.pow(contactModulusPa, 4.0) * densityKgM3));
    }

    public static final ContactMaterial STEEL_ON_WOOD =
            new ContactMaterial(0.30, 1.0, yieldVelocityFromPressure(
                    35.0e6, STEEL_DENSITY, contactModulus(
                            STEEL_MODULUS_PA, STEEL_POISSON,
                            0.9e9, 0.30)));
    public static final ContactMaterial STEEL_ON_ICE =
            new ContactMaterial(0.01, 1.0, yieldVelocityFromPressure(
                    100.0e6, STEEL_DENSITY, contactModulus(
                            STEEL_MODULUS_PA, STEEL_POISSON,
                            9.33e9, 0.325)));

    /** Coefficients of restitution, not energy recovery ratios. */
    public static final ContactMaterial STEEL_ON_SAND =
            new ContactMaterial(0.3, 0.0);
    /**
     * These presets keep the two-argument constructor's infinite yield speed, so restitutionAt
     * returns the constant for every approach speed.
     */
    public static final ContactMaterial STEEL_ON_GRAVEL =
            new ContactMaterial(0.4, 0.31);
    public static final ContactMaterial STEEL_ON_SOIL =
            new ContactMaterial(0.3, 0.3);
    public static final ContactMaterial STEEL_ON_MUD =
            new ContactMaterial(0.25, 0.0);
    public static final ContactMaterial STEEL_ON_SNOW =
            new ContactMaterial(0.113, 0.0);
    public static final ContactMaterial STEEL_ON_WOOL =
            new ContactMaterial(0.30, 0.0);
    public static final ContactMaterial STEEL_ON_GLASS =
            new ContactMaterial(0.50, 0.90);
}
