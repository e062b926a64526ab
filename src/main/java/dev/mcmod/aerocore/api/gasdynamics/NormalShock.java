package dev.mcmod.aerocore.api.gasdynamics;

import static java.lang.Math.pow;

/**
 * Normal-shock relations for a perfect gas, plus the real-gas state behind a normal shock.
 */
public record NormalShock(double machAhead, double machBehind, double pressureRatio,
        double temperatureRatio, double densityRatio, double totalPressureRatio) {

    /** Shock quantities for pre-shock Mach {@code m1 >= 1} in a gas of {@code gamma}. */
    public static NormalShock of(double m1, double gamma) {
        // The negated form also rejects a NaN Mach number or gamma.
        if (!(m1 >= 1 && Double.isFinite(m1)) || !(gamma > 1)) {
            throw new IllegalArgumentException("A normal shock needs M >= 1 and gamma > 1");
        }
        double m1Sq = m1 * m1;
        // Example with gamma 1.4 and M1 = 2: M2^2 = 1.8 / 5.4, so M2 = 0.577. p2/p1 = 4.5,
        // rho2/rho1 = 2.667, T2/T1 = 1.6875. At M1 = 1 every ratio is 1.
        double m2Sq = (1 + 0.5 * (gamma - 1) * m1Sq) / (gamma * m1Sq - 0.5 * (gamma - 1));
        double pRatio = 1 + 2 * gamma / (gamma + 1) * (m1Sq - 1);
        double rhoRatio = (gamma + 1) * m1Sq / ((gamma - 1) * m1Sq + 2);
        double tRatio = pRatio / rhoRatio;
        double p0Ratio = pow(rhoRatio, gamma / (gamma - 1))
                * pow(1 / pRatio, 1 / (gamma - 1));
        return new NormalShock(m1, Math.sqrt(m2Sq), pRatio, tRatio, rhoRatio, p0Ratio);
    }

    /**
     * The gas state behind a normal shock, given the supersonic state ahead of it.
     *
     * <p>Mass flux, impulse {@code p + rho V^2} and total enthalpy {@code h + V^2/2} are conserved
     * across the jump, with the enthalpy taken from the gas's caloric curve. The ratio
     * {@code eps = v2/v1} of specific volumes is found by fixed-point iteration.
     */
    public static GasState behind(Thermo gas, GasState ahead) {
        double r = gas.gasConstant();
        double t1 = ahead.temperatureK();
        double p1 = ahead.pressurePa();
        double v1 = ahead.speedMps();
        // The small tolerance admits flow that is sonic to within round-off.
        if (!(v1 > gas.speedOfSound(t1) * 0.999999999999)) {
            throw new IllegalArgumentException("The flow ahead of a shock must be supersonic");
        }
        double rho1 = p1 / (r * t1);
        double h1 = gas.enthalpy(t1);
        double mDot = rho1 * v1;

        // eps = v2/v1. Seed with the perfect-gas density ratio at the upstream gamma.
        double eps = 1.0 / of(ahead.mach(gas), gas.gamma(t1)).densityRatio;

        double p2 = p1, t2 = t1;
        // The loop stops after 200 passes whether or not it has converged. The last eps is then
        // used without an error.
        for (int i = 0; i < 200; i++) {
            // Momentum: since v2 = eps v1, p2 = p1 + rho1 v1^2 (1 - eps). Energy: h2 = h1 + V1^2/2
            // (1 - eps^2).
            p2 = p1 + mDot * v1 * (1 - eps);
            t2 = gas.temperatureAtEnthalpy(h1 + 0.5 * v1 * v1 * (1 - eps * eps));
            // Continuity makes eps equal to rho1/rho2, with rho2 taken from the ideal-gas law.
            double epsNext = rho1 / (p2 / (r * t2));
            boolean converged = Math.abs(epsNext - eps) < 1e-13;
            eps = epsNext;
            if (converged) {
                break;
            }
        }
        // These are re-evaluated with the final eps so that p2, T2 and V2 all come from the same
        // ratio.
        p2 = p1 + mDot * v1 * (1 - eps);
        t2 = gas.temperatureAtEnthalpy(h1 + 0.5 * v1 * v1 * (1 - eps * eps));
        return new GasState(t2, p2, eps * v1);
    }
}
