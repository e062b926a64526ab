package dev.mcmod.aerocore.api.gasdynamics;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

/**
 * Quasi-one-dimensional duct flow with area change, heat addition, wall friction and mass injection.
 *
 * <p>Each factory of {@link Segment} switches one mechanism on. The flow equations are integrated as
 * {@code d(ln p)}, {@code d(ln T)}, {@code d(ln V)} by fourth-order Runge-Kutta, with cp and gamma
 * evaluated at the local static temperature. A march stops where the flow reaches Mach 1.
 */
public final class QuasiOneD {

    private QuasiOneD() {}

    /**
     * One duct segment with linearly varying area. A NaN hydraulic diameter stands for that of a
     * circle of the local area.
     */
    public record Segment(
            double lengthM,
            double areaInM2,
            double areaOutM2,
            double heatJPerKg,
            double frictionFactor,
            double hydraulicDiameterM,
            double massAddedFraction,
            double injectantVelocityRatio) {

        public Segment {
            // The negated forms reject NaN. The hydraulic diameter is not checked here, because
            // NaN means the diameter of a circle of the local area.
            if (!(lengthM > 0) || !(areaInM2 > 0) || !(areaOutM2 > 0)
                    || !Double.isFinite(heatJPerKg)
                    || !(frictionFactor >= 0) || !(massAddedFraction >= 0)
                    || !Double.isFinite(injectantVelocityRatio)) {
                throw new IllegalArgumentException("A duct segment needs positive length and areas, "
                        + "finite heat, nonnegative friction and injection");
            }
        }

        /** A converging, diverging, or constant-area nozzle with no added heat. */
        public static Segment nozzle(double lengthM, double areaInM2, double areaOutM2) {
            return new Segment(lengthM, areaInM2, areaOutM2, 0, 0, Double.NaN, 0, 0);
        }

        /** Constant-area heat addition. */
        public static Segment heated(double lengthM, double areaM2, double heatJPerKgDelivered) {
            return new Segment(lengthM, areaM2, areaM2, heatJPerKgDelivered, 0, Double.NaN, 0, 0);
        }

        /** Adiabatic Fanning friction in constant area. */
        public static Segment rough(double lengthM, double areaM2, double fanningCf,
                double hydraulicDiameterM) {
            return new Segment(lengthM, areaM2, areaM2, 0, fanningCf, hydraulicDiameterM, 0, 0);
        }

        double area(double x) {
            return areaInM2 + (areaOutM2 - areaInM2) * x / lengthM;
        }

        double diameter(double x) {
            // A circle of area A has diameter sqrt(4A / pi).
            return Double.isNaN(hydraulicDiameterM) ? sqrt(4 * area(x) / PI) : hydraulicDiameterM;
        }
    }

    /** The state at the exit of a {@link Segment}, and whether the duct chokes inside it. */
    public record Result(GasState exit, double massFlowRatio, boolean choked, double chokedAtM) {}

    /** March one segment. Mass flow is conserved up to any injection, which is reported but not lost. */
    public static Result march(Thermo gas, Segment segment, GasState inlet, int steps) {
        if (steps < 1) {
            throw new IllegalArgumentException("At least one step");
        }
        // Zero inlet speed is floored at 1e-9 m/s so that ln V stays finite.
        double h = segment.lengthM() / steps;
        // state vector: ln p, ln T, ln V
        double[] y = { Math.log(inlet.pressurePa()), Math.log(inlet.temperatureK()),
                Math.log(Math.max(1e-9, inlet.speedMps())) };
        double x = 0;
        // The branch is fixed at the inlet. Choking shows up as the Mach number crossing to the
        // other side of 1.
        boolean supersonicBranch = inlet.mach(gas) > 1;

        for (int i = 0; i < steps; i++) {
            double[] k1 = rhs(gas, segment, x, y);
            double[] k2 = rhs(gas, segment, x + h / 2, add(y, k1, h / 2));
            double[] k3 = rhs(gas, segment, x + h / 2, add(y, k2, h / 2));
            double[] k4 = rhs(gas, segment, x + h, add(y, k3, h));
            double[] next = new double[3];
            boolean divergedNow = false;
            for (int j = 0; j < 3; j++) {
                next[j] = y[j] + h / 6 * (k1[j] + 2 * k2[j] + 2 * k3[j] + k4[j]);
                // exp overflows a double just above 709, so a log above 700 in magnitude counts as
                // divergence.
                divergedNow |= !Double.isFinite(next[j]) || Math.abs(next[j]) > 700;
            }
            double temperature = Math.exp(next[1]);
            double machNext = divergedNow ? Double.NaN
                    : Math.exp(next[2]) / gas.speedOfSound(temperature);
            boolean stillBranch = !divergedNow && (machNext > 1) == supersonicBranch;
            if (!stillBranch) {
                // Locate the choke point inside this step instead of reporting it at the end of the step.
                double lo = 0;
                double hi = h;
                for (int k = 0; k < 50; k++) {
                    double mid = 0.5 * (lo + hi);
                    double[] probe = euler(gas, segment, x, y, mid);
                    double probeMach = probe == null ? Double.NaN
                            : Math.exp(probe[2]) / gas.speedOfSound(Math.exp(probe[1]));
                    if (probe != null && (probeMach > 1) == supersonicBranch
                            && Double.isFinite(probeMach)) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                double[] atThroat = euler(gas, segment, x, y, lo);
                // If the state blows up even at lo, the start-of-step state is reported instead.
                if (atThroat == null) {
                    atThroat = y;
                }
                GasState exit = state(atThroat);
                // Injected mass accrues linearly along the segment, so the ratio at the choke
                // point is prorated by distance.
                double deltaHFrac = 1 + segment.massAddedFraction() * (x + lo) / segment.lengthM();
                return new Result(exit, deltaHFrac, true, x + lo);
            }
            y = next;
            x += h;
        }
        return new Result(state(y), 1 + segment.massAddedFraction(), false, Double.NaN);
    }

    private static GasState state(double[] y) {
        // The state vector is ordered ln p, ln T, ln V, which maps to GasState(T, p, V).
        return new GasState(Math.exp(y[1]), Math.exp(y[0]), Math.exp(y[2]));
    }

    private static double[] euler(Thermo gas, Segment segment, double x, double[] y, double span) {
        // Eight fourth-order Runge-Kutta substeps across the span; null if the state blows up.
        int m = 8;
        double h = span / m;
        // The state is cloned so that the caller's state vector is left untouched.
        double[] z = y.clone();
        for (int i = 0; i < m; i++) {
            double[] k1 = rhs(gas, segment, x, z);
            double[] k2 = rhs(gas, segment, x + h / 2, add(z, k1, h / 2));
            double[] k3 = rhs(gas, segment, x + h / 2, add(z, k2, h / 2));
            double[] k4 = rhs(gas, segment, x + h, add(z, k3, h));
            for (int j = 0; j < 3; j++) {
                z[j] += h / 6 * (k1[j] + 2 * k2[j] + 2 * k3[j] + k4[j]);
            }
            for (double value : z) {
                if (!Double.isFinite(value) || Math.abs(value) > 700) {
                    return null;
                }
            }
            x += h;
        }
        return z;
    }

    private static double[] add(double[] y, double[] k, double s) {
        return new double[] { y[0] + s * k[0], y[1] + s * k[1], y[2] + s * k[2] };
    }

    private static double[] rhs(Thermo gas, Segment segment, double x, double[] y) {
        double temperature = Math.exp(y[1]);
        double velocity = Math.exp(y[2]);
        double cp = gas.cp(temperature);
        double gamma = gas.gamma(temperature);
        double r = gas.gasConstant();
        // M^2 = V^2 / (gamma R T), evaluated at the local static temperature.
        double machSq = velocity * velocity / (gamma * r * temperature);

        double area = segment.area(x);
        double dlnAdx = (segment.areaOutM2() - segment.areaInM2()) / segment.lengthM() / area;
        // The mass-flow ratio grows linearly from 1 at the inlet to 1 + massAddedFraction at the
        // exit.
        double massFrac = 1 + segment.massAddedFraction() * x / segment.lengthM();
        double dlnWdx = (segment.massAddedFraction() / segment.lengthM()) / massFrac;
        // Fanning friction enters as 4 Cf / D.
        double frictionTerm = 4 * segment.frictionFactor() / segment.diameter(x);
        double heatTerm = segment.heatJPerKg() / segment.lengthM()          // dH0/dx, per mass
                / massFrac;

        // Friction and injection drag, and the mass source less the area change
        double momentum = -gamma * machSq * 0.5 * frictionTerm
                - (1 - segment.injectantVelocityRatio()) * gamma * machSq * dlnWdx;
        double massTerm = dlnWdx - dlnAdx;
        // The 1 - M^2 denominator makes this singular at Mach 1. That is why march stops on a
        // branch change rather than stepping through it.
        double dlnV = (heatTerm / (cp * temperature) - (momentum - massTerm)) / (1 - machSq);
        double dlnT = momentum - massTerm - (gamma * machSq - 1) * dlnV;
        double dlnP = momentum - gamma * machSq * dlnV;
        return new double[] { dlnP, dlnT, dlnV };
    }
}
