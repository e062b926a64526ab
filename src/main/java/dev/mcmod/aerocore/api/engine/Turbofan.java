package dev.mcmod.aerocore.api.engine;

import java.util.List;
import java.util.Objects;

/**
 * A two-spool bypass engine: a fan ahead of the compressor splits the air into a
 * core and a bypass stream. The spools are matched by {@link TwoSpool}.
 *
 * <p>A {@link Design} is the cycle a designer chose, and {@link #size} matches it
 * at a design flight condition. Off-design points, running lines and the fuel
 * flows for transients are evaluated against that sizing.
 */
public final class Turbofan {

    private Turbofan() {
    }

    /** How the two streams leave the engine. */
    public enum Exhaust {
        /** Separate nozzles for the core and the bypass stream. */
        SEPARATE,
        /** A shared nozzle: a mixer joins the streams first. */
        MIXED
    }

    /**
     * The cycle a designer chose.
     *
     * @param core               the core cycle
     * @param bypassRatio        bypass over core mass flow, ≥ 0
     * @param fanPressureRatio   fan total-pressure ratio, ≥ 1, and &gt; 1 when it bypasses
     * @param boosterPressureRatio pressure ratio of the core booster stages behind
     *                           the fan (1 = no booster), ≥ 1
     * @param fanEfficiency      fan efficiency, in (0, 1]
     * @param lowTurbineEfficiency low-spool turbine efficiency, in (0, 1]
     * @param bypassPressureRatio bypass-duct pressure-recovery ratio, in (0, 1]
     * @param exhaust            separate or mixed streams
     * @param mixerPressureRatio mixer pressure-recovery ratio (used when MIXED), in (0, 1]
     */
    public record Design(Turbojet.Design core, double bypassRatio, double fanPressureRatio,
                         double boosterPressureRatio, double fanEfficiency,
                         double lowTurbineEfficiency, double bypassPressureRatio,
                         Exhaust exhaust, double mixerPressureRatio) {

        public Design {
            Objects.requireNonNull(core, "core");
            Objects.requireNonNull(exhaust, "exhaust");
            // The negated comparisons reject NaN as well as values out of range.
            if (!(bypassRatio >= 0) || !(fanPressureRatio >= 1) || !(boosterPressureRatio >= 1)) {
                throw new IllegalArgumentException(
                        "Bypass ratio must be nonnegative and the fan's and booster's pressure ratios at least 1");
            }
            // With a bypass ratio of 0, a fan pressure ratio of exactly 1 is still accepted.
            if (bypassRatio > 0 && !(fanPressureRatio > 1)) {
                throw new IllegalArgumentException("A fan that bypasses air must raise its pressure");
            }
            // The mixer recovery is checked even for SEPARATE exhaust, so it must be in (0, 1]
            // whichever exhaust is chosen. NaN fails the first comparison.
            for (double eff : new double[]{fanEfficiency, lowTurbineEfficiency,
                    bypassPressureRatio, mixerPressureRatio}) {
                if (!(eff > 0) || !(eff <= 1)) {
                    throw new IllegalArgumentException(
                            "Efficiencies and pressure ratios of losses must be in (0, 1]");
                }
            }
        }

        /** Total airflow: core and bypass together. */
        public double totalAirflowKgPerS() {
            // For example, 20 kg/s of core flow at a bypass ratio of 5 gives 120 kg/s.
            return core.airflowKgPerS() * (1 + bypassRatio);
        }

        /** Overall pressure ratio: fan, booster and compressor together. */
        public double overallPressureRatio() {
            // For example, a fan of 1.6, a booster of 1.5 and a core of 10 give 24.
            return fanPressureRatio * boosterPressureRatio * core.pressureRatio();
        }
    }

    /** One evaluated operating point of a matched turbofan. */
    public record Point(double thrustN, double fuelKgPerS, double airflowKgPerS,
                        double coreAirflowKgPerS, double bypassRatio,
                        double fanPressureRatio, double compressorPressureRatio,
                        double overallPressureRatio,
                        double tt2, double pt2, double tt3, double pt3, double tt4,
                        double tt45, double tt5,
                        double coreThrustN, double bypassThrustN,
                        double lowSpeedFraction, double highSpeedFraction,
                        double fanPowerW, double lowTurbinePowerW,
                        double compressorPowerW, double highTurbinePowerW,
                        double compressorFlowCorrected, double surgeMarginUsed,
                        /** The solved unknowns (for example to seed a transient); null when no flow. */
                        double[] solution) {

        public double specificThrust() {
            // A point with no flow has 0 airflow, so this quotient is then not finite.
            return thrustN / airflowKgPerS;
        }

        public double tsfc() {
            // A point with no flow has 0 thrust, so this is infinite, or NaN when its fuel is also
            // 0.
            return fuelKgPerS / thrustN;
        }

        /** Burner fuel-air ratio: fuel over the core flow less the cooling bleed. */
        double burnerFuelAir(double coolingBleed) {
            // A core flow of 0 gives 0 instead of dividing by zero. For example, 0.5 kg/s of fuel
            // into 25 kg/s with a bleed of 0.1 gives 0.5 / 22.5 ≈ 0.0222.
            return coreAirflowKgPerS > 0 ? fuelKgPerS / (coreAirflowKgPerS * (1 - coolingBleed)) : 0;
        }
    }

    /** A design brought to a matched point, ready to evaluate off-design conditions. */
    public static final class Sizing {
        final TwoSpool engine;
        private final Design design;
        private final Point point;

        Sizing(Design design, TwoSpool engine) {
            this.design = design;
            this.engine = engine;
            // The design point is evaluated once, here, with no surge margin used, and every later
            // call returns this same Point.
            this.point = Turbofan.point(engine, engine.design, 0);
        }

        public Design design() {
            return design;
        }

        public Turbojet.Flight condition() {
            return engine.condition;
        }

        /** The matched equilibrium at the design flight condition. */
        public Point point() {
            return point;
        }

        public double highTurbineThroatM2() {
            return engine.a4;
        }

        public double lowTurbineThroatM2() {
            return engine.a45;
        }

        public double nozzleThroatM2() {
            return engine.a8;
        }

        public double bypassThroatM2() {
            return engine.aBypass;
        }

        public double mixerCoreAreaM2() {
            return engine.a6;
        }

        public double fanWorkJPerKg() {
            return engine.fanWork;
        }

        public double boosterWorkJPerKg() {
            return engine.boosterWork;
        }

        public double compressorWorkJPerKg() {
            return engine.compressorWork;
        }
    }

    /**
     * The engine's running lines, tabulated across flight Mach once and reused
     * for every transient point.
     */
    public static final class RunningLines {
        final List<TwoSpool.Line> lines;

        RunningLines(List<TwoSpool.Line> lines) {
            // This is an unmodifiable copy, so later changes to the caller's list don't reach it.
            // Null elements throw here.
            this.lines = List.copyOf(lines);
        }

        /** The Mach numbers tabulated. */
        public double[] machs() {
            return lines.stream().mapToDouble(TwoSpool.Line::mach).toArray();
        }

        /** The low-spool speed of the first row of the first tabulated line. */
        public double firstLowSpeed() {
            // An empty table throws NoSuchElementException here.
            return lines.getFirst().rows()[0][0];
        }
    }

    /**
     * Size the cycle at its design flight condition.
     */
    public static Sizing size(Design d, Turbojet.Flight design) {
        // A mixer is only built when air is bypassed, so a MIXED design with a bypass ratio of 0
        // runs as separate streams.
        boolean bypassing = d.bypassRatio() > 0;
        TwoSpool engine = new TwoSpool(d.core(), true, d.bypassRatio(),
                d.fanPressureRatio(), d.boosterPressureRatio(), d.fanEfficiency(),
                d.lowTurbineEfficiency(), d.bypassPressureRatio(),
                bypassing && d.exhaust() == Exhaust.MIXED, d.mixerPressureRatio(), 1.0, design);
        return new Sizing(d, engine);
    }

    private static Point point(TwoSpool e, TwoSpool.State s, double surgeUsed) {
        double airflow = s.core + s.bypass;
        // A core flow of 0 gives a bypass ratio of 0 instead of a division by zero. The solution
        // stores the spool speeds squared, at x[6] for the low spool and x[5] for the high spool.
        // Clamping at 0 keeps a slightly negative unknown from giving a NaN speed. The cloned
        // array is not shared with the solver state.
        return new Point(s.thrust, s.fuel, airflow, s.core,
                s.core > 0 ? s.bypass / s.core : 0, s.pt13 / s.pt2, s.pc, s.pt3 / s.pt2,
                s.t2, s.pt2, s.t3, s.pt3, s.t4, s.t45, s.t5,
                s.coreThrust, s.bypassThrust,
                Math.sqrt(Math.max(0, s.x[6])), Math.sqrt(Math.max(0, s.x[5])),
                s.fanPower, s.lowTurbinePower, s.compressorPower, s.highTurbinePower,
                s.flow25, surgeUsed, s.x.clone());
    }

    /**
     * Evaluate a sized engine at a flight condition and turbine inlet temperature.
     */
    public static Point equilibrium(Sizing s, Turbojet.Flight flight, double temperatureK) {
        return point(s.engine, s.engine.equilibrium(flight, temperatureK, 1, null), 0);
    }

    /**
     * Tabulate the running lines for reuse in transients.
     */
    public static RunningLines runningLines(Sizing s) {
        // The rows are tabulated at LINE_MACH and nowhere else.
        return new RunningLines(s.engine.lines(LINE_MACH));
    }

    /**
     * Flight Mach numbers at which the running lines are tabulated.
     */
    static final double[] LINE_MACH = {0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.2};

    /**
     * Reference corrections for a running-line row, in the order
     * {sqrtTheta, pressureRatioToSea}; the inlet pressure includes the inlet
     * recovery at the row's state.
     */
    private static double[] reference(Sizing s, Turbojet.Flight flight, double[] row) {
        double pt2 = flight.totalPressure() * GasPath.inletRecovery(
                s.design.core().inletRecovery(), s.design.core().inlet(),
                flight.mach(), row[8]);
        // Both corrections are referred to the sea-level standard of 288.15 K and 101325 Pa. For
        // example, a total temperature of 320 K gives sqrtTheta ≈ 1.054.
        return new double[]{Math.sqrt(flight.totalTemperature() / 288.15), pt2 / 101325.0};
    }

    /**
     * Fuel flow on the running lines at a flight condition and low-spool speed
     * fraction.
     */
    public static double lineFuel(Sizing s, RunningLines lines, Turbojet.Flight flight, double lowSpeedFraction) {
        double root = Math.sqrt(flight.totalTemperature() / 288.15);
        // The table is looked up by corrected low-spool speed N/√θ in column 0. For example, 0.9
        // at 320 K becomes 0.9 / 1.054 ≈ 0.854. A negative speed is clamped to 0 first.
        double[] row = TwoSpool.at(lines.lines, flight.mach(), 0, Math.max(0, lowSpeedFraction) / root);
        double[] ref = reference(s, flight, row);
        // Corrected fuel flow is turned back into actual flow by multiplying by δ and √θ.
        return row[2] * ref[1] * ref[0];
    }

    /** High-spool speed fraction on the running lines at a flight condition and low-spool speed fraction. */
    public static double lineHighSpeed(RunningLines lines, Turbojet.Flight flight, double lowSpeedFraction) {
        double root = Math.sqrt(flight.totalTemperature() / 288.15);
        // The table is looked up by corrected low speed, and the corrected high speed in column 1
        // is scaled back by √θ.
        return TwoSpool.at(lines.lines, flight.mach(), 0, Math.max(0, lowSpeedFraction) / root)[1] * root;
    }

    /** Low-spool speed fraction on the running lines at a flight condition and high-spool speed fraction. */
    public static double lineLowSpeed(RunningLines lines, Turbojet.Flight flight, double highSpeedFraction) {
        double root = Math.sqrt(flight.totalTemperature() / 288.15);
        // This is the reverse lookup, by corrected high speed in column 1, returning the corrected
        // low speed scaled back by √θ.
        return TwoSpool.at(lines.lines, flight.mach(), 1, Math.max(0, highSpeedFraction) / root)[0] * root;
    }

    /**
     * A quasi-steady point at given spool speed fractions and fuel flow, seeded
     * from a previous solution. The surge margin used is measured against the
     * running lines.
     */
    public static Point quasiSteady(Sizing s, RunningLines lines, Turbojet.Flight flight, double lowSpeedFraction,
                                    double highSpeedFraction, double fuelKgPerS, double[] guess) {
        TwoSpool e = s.engine;
        // Negative fuel is treated as none, and the clamped value is what the no-flow point
        // reports.
        double w = Math.max(0, fuelKgPerS);
        TwoSpool.State st = e.quasiSteady(lines.lines, flight, Math.max(0, lowSpeedFraction),
                Math.max(0, highSpeedFraction), w, 1, guess);
        if (st == null) {
            // No solution: a point with no flow.
            double tt2 = flight.totalTemperature();
            double pt2 = flight.totalPressure();
            // The pressure ratios are 1 and every station temperature equals the inlet total. The
            // speeds are reported exactly as given, without the clamp. The solution is null, so
            // nozzleInlet rejects this point.
            return new Point(0, w, 0, 0, 0, 1, 1, 1, tt2, pt2, tt2, pt2, tt2, tt2, tt2, 0, 0,
                    lowSpeedFraction, highSpeedFraction, 0, 0, 0, 0, 0, 0, null);
        }
        // Compressor pressure ratio over the running line's at the solved corrected flow, less one.
        double used = st.pc / TwoSpool.lineCompressorRatio(lines.lines, flight.mach(), st.flow25) - 1;
        return point(e, st, used);
    }

    /**
     * The nozzle inlet stream of a point at a flight condition. A point with no
     * flow has no nozzle stream.
     */
    static double[] nozzleInlet(Sizing s, Point p, Turbojet.Flight flight) {
        // Only the no-flow points built by quasiSteady carry a null solution.
        if (p.solution() == null) {
            throw new IllegalArgumentException("A point with no flow has no nozzle stream");
        }
        return s.engine.evaluate(flight, p.solution(),
                Double.NaN, p.fuelKgPerS(), Double.NaN).nozzleInlet;
    }

    /**
     * The fuel flow that brings a point's turbine inlet to the given temperature.
     */
    public static double fuelForTurbineInlet(Sizing s, Point at, double temperatureK) {
        // The burner fuel-air ratio is taken from the point itself, net of the design's cooling
        // bleed.
        return s.engine.fuelForTurbineInlet(at.tt3(), at.tt4(),
                at.burnerFuelAir(s.design.core().coolingBleed()), at.coreAirflowKgPerS(), temperatureK);
    }

    /**
     * The fuel flow at which a point uses the given surge margin.
     */
    public static double fuelForSurgeMargin(Sizing s, RunningLines lines,
                                            Turbojet.Flight flight, Point at, double used) {
        return s.engine.fuelForSurgeMargin(lines.lines, flight.mach(),
                at.tt3(), at.tt4(), at.burnerFuelAir(s.design.core().coolingBleed()),
                at.coreAirflowKgPerS(),
                at.compressorPressureRatio(), at.compressorFlowCorrected(), used);
    }
}
