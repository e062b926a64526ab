package dev.mcmod.aerocore.api.gasdynamics;

/**
 * Fanno flow — a compressible flow in a constant-area duct where wall friction, rather than heat,
 * drives the change in state.
 *
 * <p>Under friction, subsonic flow accelerates toward M = 1 and supersonic flow decelerates
 * toward M = 1; a long enough duct chokes.
 *
 * <p>The ratios here are taken against the sonic state ({@code *}) of the same flow.
 */
public final class Fanno {
    private Fanno() {}

    /** The static temperature ratio {@code T / T*}, with {@code T*} at Mach 1. */
    public static double temperatureRatio(double mach, double gamma) {
        // This is 1 at Mach 1. For γ = 1.4 and M = 2: 2.4/3.6 ≈ 0.667.
        return (gamma + 1) / (2 + (gamma - 1) * mach * mach);
    }

    /** The static pressure ratio {@code p / p*}, with {@code p*} at Mach 1. */
    public static double pressureRatio(double mach, double gamma) {
        // For γ = 1.4 and M = 2: √0.667/2 ≈ 0.408.
        return Math.sqrt(temperatureRatio(mach, gamma)) / mach;
    }

    /** The total pressure ratio {@code p0 / p0*}, with {@code p0*} at Mach 1. */
    public static double totalPressureRatio(double mach, double gamma) {
        // The exponent is (γ+1)/(2(γ−1)), which is 3 for γ = 1.4. The ratio is 1 at Mach 1 and
        // above 1 elsewhere.
        return Math.pow((2 + (gamma - 1) * mach * mach) / (gamma + 1), (gamma + 1) / (2 * (gamma - 1))) / mach;
    }

    /** The dimensionless friction length {@code 4 f L* / D} required to take {@code mach} to Mach 1. */
    public static double frictionLength(double mach, double gamma) {
        double m2 = mach * mach;
        // Zero at Mach 1 and positive on both sides. For γ = 1.4 and M = 2 it is −0.536 + 0.841 ≈
        // 0.305.
        return (1 - m2) / (gamma * m2)
                + (gamma + 1) / (2 * gamma) * Math.log((gamma + 1) * m2 / (2 + (gamma - 1) * m2));
    }

    /**
     * The Mach number whose friction length to Mach 1 is {@code 4 f L* / D}, on a chosen branch.
     * The inverse of {@link #frictionLength}.
     *
     * @param length      the friction length {@code 4 f L* / D ≥ 0}
     * @param gamma       the ratio of specific heats
     * @param supersonic  whether to solve the supersonic branch (M &gt; 1), else the subsonic branch
     * @return the Mach number, on the requested side of 1
     * @throws IllegalArgumentException if the length is negative, or too long for the supersonic branch
     */
    public static double machAtFrictionLength(double length, double gamma, boolean supersonic) {
        if (!(length >= 0)) throw new IllegalArgumentException("4 f L* / D must be nonnegative");
        // A zero length means the flow is already sonic.
        if (length == 0) return 1.0;
        if (supersonic) {
            // The supersonic friction length tends to this limit as M grows without bound.
            double lMax = (gamma + 1) / (2 * gamma) * Math.log((gamma + 1) / (gamma - 1)) - 1 / gamma;
            if (length >= lMax) throw new IllegalArgumentException(
                    "No supersonic Fanno flow is that long");
        }
        // The subsonic lower end stays above zero, where frictionLength would divide by zero.
        double lo = supersonic ? 1 : 1e-9, hi = supersonic ? 2 : 1;
        if (supersonic) while (frictionLength(hi, gamma) < length) hi *= 2;  // bracket the supersonic branch
        // A relative tolerance, with a cap of 200 halvings.
        for (int i = 0; i < 200 && hi - lo > 1e-15 * Math.max(1, hi); i++) {
            double m = 0.5 * (lo + hi);
            // Subsonic friction length falls as M rises and supersonic friction length rises, so
            // one test picks the correct half on either branch.
            if ((frictionLength(m, gamma) > length) != supersonic) lo = m; else hi = m;
        }
        return 0.5 * (lo + hi);
    }
}
