package dev.mcmod.aerocore.api.gasdynamics;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/** Quasi-one-dimensional isentropic-flow relations for a calorically perfect gas. */
public final class PerfectGas {

    private PerfectGas() {}

    /**
     * The negated forms reject NaN as well as out-of-range values.
     */
    private static void check(double m, double gamma) {
        if (!(m >= 0 && Double.isFinite(m)) || !(gamma > 1)) {
            throw new IllegalArgumentException("Mach must be finite and nonnegative, gamma > 1");
        }
    }

    /** Total-to-static temperature ratio {@code T0/T = 1 + (gamma-1)/2 M^2}. */
    public static double totalToStaticTemperature(double m, double gamma) {
        check(m, gamma);
        return 1 + 0.5 * (gamma - 1) * m * m;
    }

    /** Total-to-static pressure ratio {@code p0/p}. */
    public static double totalToStaticPressure(double m, double gamma) {
        // Validation happens inside totalToStaticTemperature.
        return pow(totalToStaticTemperature(m, gamma), gamma / (gamma - 1));
    }

    /** Total-to-static density ratio {@code rho0/rho}. */
    public static double totalToStaticDensity(double m, double gamma) {
        return pow(totalToStaticTemperature(m, gamma), 1 / (gamma - 1));
    }

    /**
     * Area ratio to the sonic-throat area {@code A/A*}. Each ratio above 1 has a subsonic and a
     * supersonic Mach number — {@link #machAtAreaRatio}.
     */
    public static double areaRatio(double m, double gamma) {
        check(m, gamma);
        // At rest, no finite throat area passes any flow, so the area ratio is infinite.
        if (m == 0) {
            return Double.POSITIVE_INFINITY;
        }
        // Example with gamma 1.4 and M = 2: T0/T = 1.8 and tFactor = 1.5. The exponent is 3, so
        // A/A* = 3.375 / 2 = 1.6875.
        double tFactor = 2 / (gamma + 1) * totalToStaticTemperature(m, gamma);
        return pow(tFactor, (gamma + 1) / (2 * (gamma - 1))) / m;
    }

    /** The reduced mass-flow parameter {@code m_dot sqrt(R T0) / (p0 A)} for a perfect gas. */
    public static double massFlowParameter(double m, double gamma) {
        // At M = 1 with gamma 1.4 this is sqrt(1.4) / 1.2^3, which is about 0.685.
        return Math.sqrt(gamma) * m
                * pow(totalToStaticTemperature(m, gamma), -(gamma + 1) / (2 * (gamma - 1)));
    }

    /** Mach number at a given {@code A/A*} on the sub- or supersonic branch. */
    public static double machAtAreaRatio(double aOverAStar, double gamma, boolean supersonic) {
        if (!(aOverAStar >= 1)) {
            throw new IllegalArgumentException("A / A* must be at least 1");
        }
        if (aOverAStar == 1) {
            return 1;
        }
        // The subsonic bracket is [1e-12, 1]. The supersonic bracket starts at 1, and hi is
        // doubled until A/A* reaches the target.
        double lo = supersonic ? 1 : 1e-12;
        double hi = supersonic ? 1 : 1;
        if (supersonic) {
            while (areaRatio(hi, gamma) < aOverAStar) {
                hi *= 2;
            }
        }
        for (int i = 0; i < 200; i++) {
            double m = 0.5 * (lo + hi);
            // A/A* rises with M on the supersonic branch and falls on the subsonic one. A ratio
            // that is too large therefore lowers hi on the first and raises lo on the second.
            if ((areaRatio(m, gamma) > aOverAStar) == supersonic) {
                hi = m;
            } else {
                lo = m;
            }
            if (hi - lo < 1e-14 * hi) {
                break;
            }
        }
        return 0.5 * (lo + hi);
    }

    /** Mach number from an isentropic total-to-static pressure ratio. */
    public static double machAtPressureRatio(double p0OverP, double gamma) {
        if (!(p0OverP >= 1)) {
            throw new IllegalArgumentException("p0 / p must be at least 1");
        }
        // This inverts totalToStaticPressure. Note that gamma is not checked here.
        return Math.sqrt(2 / (gamma - 1) * (pow(p0OverP, (gamma - 1) / gamma) - 1));
    }

    /** The Mach angle {@code asin(1/M)} a weak wave makes with the flow. */
    public static double machAngle(double m) {
        if (!(m >= 1)) {
            throw new IllegalArgumentException("The Mach angle needs M >= 1");
        }
        return asin(1 / m);
    }

    /**
     * Prandtl-Meyer function nu(M): the angle through which a sonic stream must turn around a convex
     * corner to reach Mach {@code M}, zero at M = 1.
     */
    public static double prandtlMeyer(double m, double gamma) {
        if (!(m >= 1)) {
            throw new IllegalArgumentException("Prandtl-Meyer needs M >= 1");
        }
        double k = (gamma + 1) / (gamma - 1);
        double s = Math.sqrt(m * m - 1);
        return sqrt(k) * atan(s / sqrt(k)) - atan(s);
    }

    /** The turning angle at M = infinity: nu_max = (sqrt(k) - 1) * pi/2. */
    public static double maxPrandtlMeyer(double gamma) {
        // For gamma 1.4, k = 6, which gives nu_max of about 2.276 rad (130.45 degrees).
        return (sqrt((gamma + 1) / (gamma - 1)) - 1) * PI / 2;
    }

    /** Mach number that turns a sonic stream through {@code nu} radians of expansion. */
    public static double machAtPrandtlMeyer(double nu, double gamma) {
        // nu_max is reached only as M goes to infinity. Requiring nu below it guarantees the
        // doubling loop ends.
        if (!(nu >= 0 && nu < maxPrandtlMeyer(gamma))) {
            throw new IllegalArgumentException("nu out of range");
        }
        double lo = 1;
        double hi = 2;
        while (prandtlMeyer(hi, gamma) < nu) {
            hi *= 2;
        }
        for (int i = 0; i < 200 && hi - lo > 1e-14 * hi; i++) {
            double m = 0.5 * (lo + hi);
            if (prandtlMeyer(m, gamma) > nu) {
                hi = m;
            } else {
                lo = m;
            }
        }
        return 0.5 * (lo + hi);
    }

    /**
     * The isentropic contraction ratio {@code A_throat / A_capture = A* / A} at freestream Mach
     * {@code m1}.
     */
    public static double isentropicContraction(double m1, double gamma) {
        if (!(m1 > 1)) {
            throw new IllegalArgumentException("Inlet starting needs a supersonic Mach number");
        }
        return 1 / areaRatio(m1, gamma);
    }

    /**
     * The Kantrowitz starting limit: the isentropic contraction ratio divided by the total-pressure
     * ratio of a normal shock at the freestream Mach.
     */
    public static double kantrowitzContraction(double m1, double gamma) {
        if (!(m1 > 1)) {
            throw new IllegalArgumentException("Inlet starting needs a supersonic Mach number");
        }
        NormalShock s = NormalShock.of(m1, gamma);
        // Example with gamma 1.4 and M1 = 2: 0.5926 / 0.7209, which is about 0.822.
        return isentropicContraction(m1, gamma) / s.totalPressureRatio();
    }
}
