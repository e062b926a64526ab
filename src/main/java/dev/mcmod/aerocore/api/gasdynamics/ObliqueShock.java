package dev.mcmod.aerocore.api.gasdynamics;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

/**
 * Oblique-shock relations for a perfect gas, plus oblique shocks on a real caloric curve.
 *
 * <p>Everything here is supersonic-only — subsonic flow has no attached shock. The weak and strong
 * branches are the same equations solved for different wave angles.
 */
public record ObliqueShock(double machAhead, double deflection, double waveAngle,
        double machBehind, double pressureRatio, double temperatureRatio,
        double densityRatio, double totalPressureRatio) {

    /**
     * {@code theta-beta-M}: the flow deflection behind a shock of wave angle {@code beta}.
     *
     * <pre>{@code
     *   tan(theta) = 2 cot(beta) (M1^2 sin^2(beta) - 1) / (M1^2 (gamma + cos 2beta) + 2)
     * }</pre>
     *
     * The weak solution has the smaller wave angle at a given deflection, the strong the larger, and
     * {@link #maxDeflection} the single beta at which they meet.
     */
    public static double deflection(double m1, double beta, double gamma) {
        double s = sin(beta);
        double m1Sq = m1 * m1;
        double numerator = 2 * (1 / tan(beta)) * (m1Sq * s * s - 1);
        double denominator = m1Sq * (gamma + cos(2 * beta)) + 2;
        // Below the Mach angle the numerator is negative. Clamping it makes the deflection zero
        // there, so it is never negative.
        return atan(Math.max(0, numerator) / denominator);
    }

    /** The largest deflection an attached oblique shock can turn through at this Mach, and its wave angle. */
    public static double[] maxDeflection(double m1, double gamma) {
        if (!(m1 > 1)) {
            throw new IllegalArgumentException("An oblique shock needs M > 1");
        }
        return maximise(m1, gamma);
    }

    // The deflection as a function of beta is unimodal, so golden-section search finds its peak.
    private static double[] maximise(double m1, double gamma) {
        // The search bracket runs from the Mach angle to a normal shock. The deflection is zero at
        // both ends and peaks in between.
        double lo = asin(1 / m1);
        double hi = PI / 2;
        // This is the golden-ratio fraction, about 0.618. Each pass keeps that share of the
        // bracket and reuses one interior point, so only one new deflection is evaluated per pass.
        double g = 0.5 * (Math.sqrt(5) - 1);
        double c = hi - g * (hi - lo);
        double d = lo + g * (hi - lo);
        double fc = deflection(m1, c, gamma);
        double fd = deflection(m1, d, gamma);
        for (int i = 0; i < 200 && hi - lo > 1e-14; i++) {
            // If fc < fd, the peak lies to the right of c, so [lo, c] is dropped and d becomes the
            // new c.
            if (fc < fd) {
                lo = c;
                c = d;
                fc = fd;
                d = lo + g * (hi - lo);
                fd = deflection(m1, d, gamma);
            } else {
                hi = d;
                d = c;
                fd = fc;
                c = hi - g * (hi - lo);
                fc = deflection(m1, c, gamma);
            }
        }
        // The returned array holds {maximum deflection, wave angle at that maximum}.
        double beta = 0.5 * (lo + hi);
        return new double[] { deflection(m1, beta, gamma), beta };
    }

    /**
     * The oblique shock that turns the flow through {@code theta} at pre-shock Mach {@code m1}.
     *
     * @param strong take the strong branch instead of the weak one
     * @throws IllegalArgumentException if {@code theta} exceeds the maximum deflection
     */
    public static ObliqueShock of(double m1, double theta, double gamma, boolean strong) {
        if (!(m1 > 1 && Double.isFinite(m1)) || !(gamma > 1)) {
            throw new IllegalArgumentException("An oblique shock needs M > 1 and gamma > 1");
        }
        // The negated form also rejects a NaN deflection.
        if (!(theta >= 0)) {
            throw new IllegalArgumentException("Deflection must be nonnegative");
        }
        double[] maximum = maxDeflection(m1, gamma);
        if (theta > maximum[0]) {
            throw new IllegalArgumentException("Deflection " + Math.toDegrees(theta)
                    + " deg detaches the shock at Mach " + m1);
        }
        // The weak branch lies between the Mach angle and the wave angle of maximum deflection.
        // The strong branch lies between that angle and 90 degrees.
        double lo = strong ? maximum[1] : asin(1 / m1);
        double hi = strong ? PI / 2 : maximum[1];
        for (int i = 0; i < 200 && hi - lo > 1e-15; i++) {
            double beta = 0.5 * (lo + hi);
            // The deflection rises with beta on the weak branch and falls on the strong one
            if ((deflection(m1, beta, gamma) < theta) != strong) {
                lo = beta;
            } else {
                hi = beta;
            }
        }
        return ofWaveAngle(m1, 0.5 * (lo + hi), gamma);
    }

    /** The oblique shock standing at a given wave angle {@code beta}. */
    public static ObliqueShock ofWaveAngle(double m1, double beta, double gamma) {
        // Only the component normal to the wave jumps; the tangential component is continuous.
        double m1n = m1 * sin(beta);
        // At a wave angle on the Mach angle, M1 sin(beta) can round to just below 1, which
        // NormalShock.of would reject.
        NormalShock n = NormalShock.of(Math.max(1, m1n), gamma);
        double theta = deflection(m1, beta, gamma);
        // The normal Mach number behind the wave is converted back to the full Mach number through
        // the angle between the wave and the deflected flow.
        double m2 = n.machBehind() / sin(beta - theta);
        return new ObliqueShock(m1, theta, beta, m2, n.pressureRatio(), n.temperatureRatio(),
                n.densityRatio(), n.totalPressureRatio());
    }

    // ---------------------------------------------------------------------------------------------
    // Shocks on a real caloric curve
    // ---------------------------------------------------------------------------------------------

    /** The shock wave angle and the real-gas state behind it, reached through the wedge deflection. */
    public record Thermal(double waveAngle, GasState behind) {}

    /**
     * The weak oblique shock that turns supersonic {@code state} through {@code theta}, on real-gas
     * conditions throughout.
     *
     * <p>The deflection at each trial wave angle comes from a real-gas normal shock on the velocity
     * component normal to the wave, with the tangential component carried along. The peak of that
     * deflection is found first, then the weak-branch wave angle below it.
     *
     * @throws IllegalArgumentException if {@code theta} detaches the shock, or the flow is not
     *         supersonic (an oblique shock needs M > 1 to stand anywhere)
     */
    public static Thermal behind(Thermo gas, GasState state, double theta) {
        double m1 = state.mach(gas);
        if (!(m1 > 1)) {
            throw new IllegalArgumentException("An oblique shock needs supersonic flow");
        }
        // A zero or negative deflection returns the state unchanged, with the Mach angle as the
        // wave angle.
        if (theta <= 0) {
            return new Thermal(asin(1 / m1), state);
        }

        // theta(beta) is unimodal with its peak at theta max: bracket the weak branch below it,
        // scanning off the Mach angle where the deflection is zero.
        double lo = asin(1 / m1) + 1e-12;
        // The golden-section search for the real-gas peak starts just above the Mach angle. This
        // is the same scheme as maximise, capped at 120 passes.
        double dLo = lo;
        double dHi = PI / 2;
        double goldR = 0.5 * (Math.sqrt(5) - 1);
        double c = dHi - goldR * (dHi - dLo);
        double d = dLo + goldR * (dHi - dLo);
        double fc = thermalDeflection(gas, state, c);
        double fd = thermalDeflection(gas, state, d);
        for (int i = 0; i < 120 && dHi - dLo > 1e-12; i++) {
            if (fc < fd) {
                dLo = c;
                c = d;
                fc = fd;
                d = dLo + goldR * (dHi - dLo);
                fd = thermalDeflection(gas, state, d);
            } else {
                dHi = d;
                d = c;
                fd = fc;
                c = dHi - goldR * (dHi - dLo);
                fc = thermalDeflection(gas, state, c);
            }
        }
        double betaMax = 0.5 * (dLo + dHi);
        // A deflection above the real-gas peak has no attached shock.
        if (theta > thermalDeflection(gas, state, betaMax)) {
            throw new IllegalArgumentException("The deflection detaches the shock");
        }

        // The weak branch lies between the Mach angle and the peak, where the deflection rises
        // with beta.
        double hi = betaMax;
        for (int i = 0; i < 120 && hi - lo > 1e-13; i++) {
            double b = 0.5 * (lo + hi);
            if (thermalDeflection(gas, state, b) < theta) {
                lo = b;
            } else {
                hi = b;
            }
        }
        return new Thermal(0.5 * (lo + hi), thermalBehind(gas, state, 0.5 * (lo + hi)));
    }

    /**
     * Only the velocity component normal to the wave goes through the real-gas normal shock. The
     * tangential component is carried through unchanged and recombined with hypot.
     */
    private static GasState thermalBehind(Thermo gas, GasState state, double beta) {
        double v = state.speedMps();
        double vn = v * sin(beta);
        double vt = v * cos(beta);
        double a = gas.speedOfSound(state.temperatureK());
        if (vn <= a) {
            return state;                                  // at or below the Mach angle: no shock
        }
        // Because vn exceeds the sound speed, NormalShock.behind accepts this state.
        GasState n = NormalShock.behind(gas, new GasState(state.temperatureK(), state.pressurePa(), vn));
        return new GasState(n.temperatureK(), n.pressurePa(), Math.hypot(n.speedMps(), vt));
    }

    private static double thermalDeflection(Thermo gas, GasState state, double beta) {
        double v = state.speedMps();
        double vn = v * sin(beta);
        double vt = v * cos(beta);
        if (vn <= gas.speedOfSound(state.temperatureK())) {
            return 0;
        }
        GasState n = NormalShock.behind(gas, new GasState(state.temperatureK(), state.pressurePa(), vn));
        // The flow behind makes the angle atan(vn2 / vt) with the wave. The turning is beta less
        // that angle.
        return beta - Math.atan2(n.speedMps(), vt);
    }
}
