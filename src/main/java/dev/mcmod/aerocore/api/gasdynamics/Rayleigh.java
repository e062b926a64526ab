package dev.mcmod.aerocore.api.gasdynamics;

import static java.lang.Math.max;
import static java.lang.Math.pow;

/**
 * Rayleigh flow — constant-area frictionless flow with heat addition, for a calorically perfect gas.
 * All ratios are taken to the sonic (starred) state.
 *
 * <p>Heat addition drives subsonic flow up toward M = 1 and supersonic flow down toward it. On the
 * supersonic branch T0/T0* never falls to {@code 1 - 1/gamma^2}, so lower ratios have no supersonic
 * solution.
 */
public final class Rayleigh {

    private Rayleigh() {}

    /** p/p* = (1 + gamma) / (1 + gamma M^2). */
    public static double pressureRatio(double m, double gamma) {
        return (1 + gamma) / (1 + gamma * m * m);
    }

    /** T/T* = M^2 (1 + gamma)^2 / (1 + gamma M^2)^2. */
    public static double temperatureRatio(double m, double gamma) {
        double p = pressureRatio(m, gamma);
        // T/T* = M^2 (p/p*)^2.
        return m * m * p * p;
    }

    /** T0/T0* = (1 + gamma) M^2 (2 + (gamma-1) M^2) / (1 + gamma M^2)^2. */
    public static double totalTemperatureRatio(double m, double gamma) {
        double mSq = m * m;
        double a = 1 + gamma * mSq;
        // Example with gamma 1.4 and M = 2: 2.4 * 4 * 3.6 / 6.6^2 = 0.7934.
        return (gamma + 1) * mSq * (2 + (gamma - 1) * mSq) / (a * a);
    }

    /** p0/p0* = p/p* times ((2 + (gamma-1) M^2) / (gamma + 1))^(gamma/(gamma-1)). */
    public static double totalPressureRatio(double m, double gamma) {
        return pressureRatio(m, gamma)
                * pow((2 + (gamma - 1) * m * m) / (gamma + 1), gamma / (gamma - 1));
    }

    /** V/V* = (1 + gamma) M^2 / (1 + gamma M^2). */
    public static double speedRatio(double m, double gamma) {
        return (1 + gamma) * m * m / (1 + gamma * m * m);
    }

    /**
     * Mach number at a given total-temperature ratio T0/T0* on the subsonic or supersonic branch,
     * found by bisection. T0/T0* rises with M on the subsonic branch and falls with M on the
     * supersonic one.
     */
    public static double machAtTotalTemperatureRatio(double alpha, double gamma, boolean supersonic) {
        // Values a hair above 1 from round-off are accepted and treated as sonic.
        if (!(alpha > 0 && alpha <= 1.000000000001)) {
            throw new IllegalArgumentException("T0 / T0* must be in (0, 1]");
        }
        if (alpha >= 1) {
            return 1;
        }

        double lo = supersonic ? 1 : 0;
        double hi = supersonic ? 2 : 1;
        // The supersonic branch only tends toward 1 - 1/gamma^2 (0.49 for gamma 1.4). Without this
        // check the doubling loop below would never end.
        if (supersonic && alpha <= (gamma * gamma - 1) / (gamma * gamma)) {
            throw new IllegalArgumentException("No supersonic Rayleigh flow has T0 / T0* that low");
        }
        if (supersonic) {
            // Widen the bracket until it holds the root
            while (totalTemperatureRatio(hi, gamma) > alpha) {
                hi *= 2;
            }
        }

        for (int i = 0; i < 200 && hi - lo > 1e-15 * max(1, hi); i++) {
            double mid = 0.5 * (lo + hi);
            // T0/T0* rises with M on the subsonic branch and falls on the supersonic one. The same
            // comparison therefore moves opposite ends of the bracket on each branch.
            if ((totalTemperatureRatio(mid, gamma) < alpha) != supersonic) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }
}
