package dev.mcmod.aerocore.api.propellant;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

import java.util.Objects;

/**
 * {@code api.propellant.SolidRocket} - The 0-D internal ballistics of a solid rocket motor:
 * how the grain burns over time, the pressure that burning makes, and the thrust that
 * pressure produces through the nozzle.
 *
 * <p>The pressure is the one at which what the grain makes and what the throat passes are the same:
 *
 * <pre>A_b(y) &middot; rho_p &middot; r(p_c) = p_c &middot; A_t / c*</pre>
 *
 * <p>the burned web height goes where the pressure goes
 *
 * <pre>dy/dt = r(p_c(y))</pre>
 *
 * <p>and the thrust comes from the ideal nozzle expansion of the propellant's gamma.</p>
 *
 * <p>Statics and a thread-safe result: the {@link Performance} of a motor is tabulated once,
 * so lookups along the thrust curve need not recompute the ballistics.</p>
 */
public final class SolidRocket {

    /** Exit pressure, as a fraction of the ambient, below which the nozzle flow separates. */
    public static final double SEPARATION = 0.4;

    /** The number of web segments the burn is integrated over - the dy/dt = r(p_c(y)) marches in these. */
    public static final int STEPS = 400;

    private SolidRocket() {}

    /** The shape of a grain, which sets how its burning area changes as it burns. */
    public enum GrainKind {
        /** Each segment burns from its core and from both end faces. */
        BATES,
        /** Each segment burns from the core only: the burning area grows as the core widens. */
        TUBE,
        /** A slab that burns from its end only: the burning area stays the same until burnout. */
        END_BURNER
    }

    /**
     * Fuel shaped into a grain - the motor's combustion geometry.
     *
     * @param kind the burn behaviour of the grain
     * @param outerDiameterM the grain's outside diameter
     * @param coreDiameterM the bore; ignored by {@link GrainKind#END_BURNER}
     * @param segmentLengthM the length of one segment, SI metres
     * @param segments how many segments the grain is cast as
     */
    public record Grain(GrainKind kind, double outerDiameterM, double coreDiameterM,
                        double segmentLengthM, int segments) {
        public Grain {
            Objects.requireNonNull(kind, "kind");
            // Negated tests so that a NaN size fails as well.
            if (!(outerDiameterM > 0) || !(segmentLengthM > 0) || segments < 1)
                throw new IllegalArgumentException("A grain needs size and at least one segment");
            // Only core-burning grains need a bore strictly between zero and the outside diameter.
            if (kind != GrainKind.END_BURNER && !(coreDiameterM > 0 && coreDiameterM < outerDiameterM))
                throw new IllegalArgumentException("The core must be inside the grain");
            if (kind == GrainKind.END_BURNER && segments != 1)
                throw new IllegalArgumentException("An end burner is one piece");
        }

        /** The height burnt before the grain is gone - the design burning distance. */
        public double web() {
            return switch (kind) {
                // Both end faces recede, so the web is the lesser of the wall and half the length:
                // outer 0.05, core 0.02 and length 0.08 give min(0.015, 0.04) = 0.015 m.
                case BATES -> Math.min((outerDiameterM - coreDiameterM) / 2, segmentLengthM / 2);
                case TUBE -> (outerDiameterM - coreDiameterM) / 2;
                case END_BURNER -> segmentLengthM;
            };
        }

        /** The propellant left after burning a height {@code y}, SI cubic metres. */
        public double volume(double y) {
            double r = outerDiameterM / 2;
            return switch (kind) {
                case BATES -> {
                    double rc = coreDiameterM / 2 + y;
                    // Each end face burns in by y, so the length shrinks by 2y.
                    double l = segmentLengthM - 2 * y;
                    // Nothing is left once either the wall or the length is burnt through.
                    yield rc >= r || l <= 0 ? 0 : segments * Math.PI * (r * r - rc * rc) * l;
                }
                case TUBE -> {
                    double rc = coreDiameterM / 2 + y;
                    yield rc >= r ? 0 : Math.PI * (r * r - rc * rc) * segmentLengthM * segments;
                }
                // Clamped so that burning past the end leaves no volume rather than a negative
                // one.
                case END_BURNER -> Math.max(0, Math.PI * r * r * (segmentLengthM - y));
            };
        }

        /** The burning area once a height {@code y} has burnt, SI square metres - for the slab nothing else but the end it burns from. */
        public double burningArea(double y) {
            double r = outerDiameterM / 2;
            return switch (kind) {
                case BATES -> {
                    double rc = coreDiameterM / 2 + y;
                    double l = segmentLengthM - 2 * y;
                    // Per segment, the area is the core cylinder plus two annular end faces.
                    yield rc >= r || l <= 0 ? 0
                            : segments * (2 * Math.PI * rc * l + 2 * Math.PI * (r * r - rc * rc));
                }
                case TUBE -> {
                    double rc = coreDiameterM / 2 + y;
                    yield rc >= r ? 0 : 2 * Math.PI * rc * segmentLengthM * segments;
                }
                // The area stays constant until the whole length has burnt.
                case END_BURNER -> y >= segmentLengthM ? 0 : Math.PI * r * r;
            };
        }

        /** The bore area once a height {@code y} has burnt; the full cross-section for an end burner. */
        public double portArea(double y) {
            return kind == GrainKind.END_BURNER
                    ? Math.PI * outerDiameterM * outerDiameterM / 4
                    : Math.PI * Math.pow(coreDiameterM / 2 + y, 2);
        }
    }

    /**
     * A motor as designed, not as burning: what is made, how, and through what nozzle.
     *
     * @param propellant what is burnt
     * @param grain how it is shaped
     * @param throatDiameterM the nozzle throat diameter
     * @param expansionRatio exit area over throat area
     * @param divergenceHalfAngle the half angle of a conical exit, in radians
     * @param characteristicVelocityEfficiency c-star delivered over c-star promised
     */
    public record Design(Propellant propellant, Grain grain, double throatDiameterM,
                         double expansionRatio, double divergenceHalfAngle,
                         double characteristicVelocityEfficiency) {
        public Design {
            Objects.requireNonNull(propellant, "propellant");
            Objects.requireNonNull(grain, "grain");
            // The divergence must stay below 45 degrees and the efficiency within (0, 1]. The
            // negated tests also reject NaN.
            if (!(throatDiameterM > 0) || !(expansionRatio >= 1) || !(divergenceHalfAngle >= 0)
                    || !(divergenceHalfAngle < Math.PI / 4) || !(characteristicVelocityEfficiency > 0)
                    || characteristicVelocityEfficiency > 1)
                throw new IllegalArgumentException(
                        "Nozzle needs a throat, an expansion ratio of at least 1, a divergence under 45 deg and an efficiency in (0, 1]");
        }

        public double throatArea() { return Math.PI * throatDiameterM * throatDiameterM / 4; }

        public double exitArea() { return throatArea() * expansionRatio; }

        /** The initial burning area over the throat area - the ratio that sets how much pressure the grain makes. */
        public double kn() { return grain.burningArea(0) / throatArea(); }
    }

    /**
     * The burn, computed - immutable and exact to the integration step, so a pressure and a
     * thrust can be read for any moment of it without recomputing the ballistics.
     *
     * @param design what was computed
     * @param timeS seconds from ignition, ascending, ending when the grain does
     * @param chamberPressurePa the pressure at each of those times
     * @param massFlowKgPerS the gas leaving the nozzle at each
     * @param propellantMassKg the whole charge, fuel and oxidiser premixed
     * @param burnTimeS when the grain is out
     * @param maxPressurePa the peak chamber pressure
     */
    public record Performance(Design design, double[] timeS, double[] chamberPressurePa,
                              double[] massFlowKgPerS, double propellantMassKg,
                              double burnTimeS, double maxPressurePa) {

        private double interpolate(double[] y, double t) {
            // Zero before ignition, for NaN, and at or after burnTimeS, even though the last
            // sample itself holds a nonzero pressure.
            if (!(t >= 0) || t >= burnTimeS) return 0;
            int lo = 0, hi = timeS.length - 1;
            // Keeps timeS[lo] <= t < timeS[hi]; this holds at the start because timeS[0] is 0 and
            // the last entry is burnTimeS.
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (timeS[mid] <= t) lo = mid; else hi = mid;
            }
            // Guards against a zero-length interval, and the clamp keeps the result between the
            // two samples.
            double f = (t - timeS[lo]) / Math.max(1e-12, timeS[hi] - timeS[lo]);
            return y[lo] + (y[hi] - y[lo]) * Math.clamp(f, 0.0, 1.0);
        }

        /** The chamber pressure at a burn time, in Pa, zero before ignition and after burnout. */
        public double pressureAt(double t) { return interpolate(chamberPressurePa, t); }

        /** The mass flow at a burn time, in kg/s. */
        public double massFlowAt(double t) { return interpolate(massFlowKgPerS, t); }

        /** The thrust at a burn time against an ambient pressure, in N. */
        public double thrustAt(double t, double ambientPa) {
            return SolidRocket.thrust(design, pressureAt(t), ambientPa);
        }

        /** The total impulse: trapezoidal over the whole curve, N&middot;s. */
        public double totalImpulse(double ambientPa) {
            double sum = 0;
            for (int i = 1; i < timeS.length; i++) {
                // Recomputed per call because thrust depends on the ambient pressure, which is not
                // stored.
                sum += 0.5 * (SolidRocket.thrust(design, chamberPressurePa[i - 1], ambientPa)
                        + SolidRocket.thrust(design, chamberPressurePa[i], ambientPa))
                        * (timeS[i] - timeS[i - 1]);
            }
            return sum;
        }

        /** The specific impulse, s. */
        public double specificImpulse(double ambientPa) {
            // Isp = I / (m g0), with standard gravity 9.80665 m/s^2.
            return totalImpulse(ambientPa) / (propellantMassKg * 9.80665);
        }

        /** Average thrust, N - total impulse over burn time. */
        public double averageThrust(double ambientPa) {
            return totalImpulse(ambientPa) / burnTimeS;
        }
    }

    /**
     * Burns the design out and returns the curve - one marching integration, therefore, per
     * design rather than per lookup.
     */
    public static Performance perform(Design d) {
        Grain g = d.grain();
        Propellant p = d.propellant();
        double web = g.web();
        // The web is cut into STEPS equal slices; with a 0.015 m web, each is 37.5 micrometres.
        double dy = web / STEPS;
        double at = d.throatArea();
        // The delivered c* is used both for the pressure balance and for the mass flow.
        double cStar = d.characteristicVelocityEfficiency() * p.characteristicVelocity();

        double[] time = new double[STEPS + 1];
        double[] pressure = new double[STEPS + 1];
        double[] flow = new double[STEPS + 1];
        double t = 0;
        double max = 0;
        for (int i = 0; i <= STEPS; i++) {
            // Stop a hair short of the full web so the last sample still has burning area.
            double y = Math.min(i * dy, web * 0.999_999_999);
            double ab = g.burningArea(y);
            double pc = chamberPressure(p, ab, at, cStar);
            time[i] = t;
            pressure[i] = pc;
            // Nozzle mass flow is pc * At / c*.
            flow[i] = pc * at / cStar;
            max = Math.max(max, pc);
            if (i < STEPS) {
                double yNext = Math.min((i + 1) * dy, web * 0.999_999_999);
                double pNext = chamberPressure(p, g.burningArea(yNext), at, cStar);
                // dt = dy / r, with 1/r averaged by the trapezoid rule across the slice. burnRate
                // floors the pressure at 1 Pa, so a zero pressure still gives a finite rate.
                t += dy * 0.5 * (1 / p.burnRate(pc) + 1 / p.burnRate(pNext));
            }
        }
        // The charge is the unburnt volume times the density.
        return new Performance(d, time, pressure, flow, p.densityKgPerM3() * g.volume(0), t, max);
    }

    /**
     * The steady chamber pressure - where grain mass-flow meets throat mass-flow, found by
     * bisection on the log of the pressure between 1 kPa and 10 GPa; zero with no burning area.
     */
    public static double chamberPressure(Propellant p, double burningAreaM2, double throatAreaM2, double characteristicVelocity) {
        // No burning area means no gas and no pressure; this also skips the bisection.
        if (burningAreaM2 <= 0) return 0;
        double lo = Math.log(1_000);
        double hi = Math.log(10_000_000_000.0);
        // Bisects in log space, so the tolerance is relative. Halving a span of about 16.1 needs
        // roughly 48 steps to reach 1e-13, well within 200. A root outside 1 kPa to 10 GPa ends
        // pinned at the nearer bound.
        for (int i = 0; i < 200 && hi - lo > 1e-13; i++) {
            double mid = 0.5 * (lo + hi);
            double pc = Math.exp(mid);
            double made = p.densityKgPerM3() * p.burnRate(pc) * burningAreaM2;
            double passed = pc * throatAreaM2 / characteristicVelocity;
            // The grain making more than the throat passes means the balance lies at a higher
            // pressure.
            if (made > passed) lo = mid; else hi = mid;
        }
        return Math.exp(0.5 * (lo + hi));
    }

    /**
     * The thrust at a chamber pressure against an ambient one.
     *
     * <p>Where the ideal exit pressure falls below {@link #SEPARATION} times the ambient, the
     * flow is taken to leave the wall: the exit pressure becomes that fraction of the ambient
     * and the effective exit area is the reduced one at which it is reached.</p>
     *
     * @return N; 0 for a chamber with no pressure
     */
    public static double thrust(Design d, double pc, double pa) {
        // Also returns 0 for a NaN pressure.
        if (!(pc > 0)) return 0;
        double g = d.propellant().gamma();
        double eps = d.expansionRatio();
        double at = d.throatArea();
        // Conical divergence loss: 15 degrees (0.2618 rad) gives (1 + 0.9659) / 2, about 0.983.
        double lambda = (1 + Math.cos(d.divergenceHalfAngle())) / 2;
        // A ratio of 1 means the exit is the throat, at Mach 1. Otherwise the supersonic root is
        // taken.
        double exitMach = eps > 1 ? PerfectGas.machAtAreaRatio(eps, g, true) : 1;
        double pe = pc / PerfectGas.totalToStaticPressure(exitMach, g);
        // Separation is only applied with a real ambient and a chamber above it, so vacuum thrust
        // never separates.
        if (pa > 0 && pe < SEPARATION * pa && pc > pa) {
            // The Mach number at which the static pressure has fallen to SEPARATION times the
            // ambient.
            double sepMach = PerfectGas.machAtPressureRatio(pc / (SEPARATION * pa), g);
            // The nozzle is treated as ending where that happens, but never narrower than the
            // throat.
            eps = Math.max(1, PerfectGas.areaRatio(sepMach, g));
            pe = SEPARATION * pa;
        }
        double ratio = pe / pc;
        double momentum = Math.sqrt(2 * g * g / (g - 1)
                * Math.pow(2.0 / (g + 1), (g + 1) / (g - 1))
                * (1 - Math.pow(ratio, (g - 1) / g)));
        // F = pc At (lambda CF_momentum + eps pe/pc) - pa Ae. Only the momentum term takes the
        // divergence loss.
        double f = pc * at * (lambda * momentum + eps * ratio) - pa * at * eps;
        // A strongly overexpanded nozzle can give a negative sum, which is reported as 0.
        return Math.max(0, f);
    }

    /** Vacuum thrust coefficient C<sub>F</sub> - what a nozzle of this ratio delivers above the atmosphere. */
    public static double vacuumThrustCoefficient(double gamma, double expansionRatio) {
        // Same nozzle relations as thrust, but with no ambient term, no separation and no
        // divergence factor.
        double exitMach = expansionRatio > 1 ? PerfectGas.machAtAreaRatio(expansionRatio, gamma, true) : 1;
        double ratio = 1 / PerfectGas.totalToStaticPressure(exitMach, gamma);
        double g = gamma;
        return Math.sqrt(2 * g * g / (g - 1) * Math.pow(2.0 / (g + 1), (g + 1) / (g - 1))
                * (1 - Math.pow(ratio, (g - 1) / g))) + expansionRatio * ratio;
    }
}
