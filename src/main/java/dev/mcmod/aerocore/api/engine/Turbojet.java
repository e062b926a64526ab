package dev.mcmod.aerocore.api.engine;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/**
 * A single-spool turbojet cycle model.
 *
 * <p>{@link GasPath} supplies the working fluid, whose properties follow the
 * fuel-air ratio, together with the burner, inlet-recovery, duct-retention and
 * nozzle relations. This class adds the parts that tie them into an engine:</p>
 *
 * <ul>
 *   <li><b>sizing</b>, which fixes the turbine and nozzle throat areas and the
 *       corrected-flow references at one design condition;</li>
 *   <li><b>the balanced dry point</b>, in which the turbine drives the compressor
 *       and the nozzle passes the flow the turbine throat delivers;</li>
 *   <li><b>running lines</b>, swept in turbine-entry temperature at a range of
 *       flight Mach numbers;</li>
 *   <li><b>off-design points</b> placed on those lines at a given spool speed
 *       and fuel flow, and the fuel flows that reach a turbine-entry temperature
 *       or a surge margin.</li>
 * </ul>
 *
 * <p>Station numbering: 2 inlet face, 3 compressor exit, 4 turbine inlet,
 * 5 turbine exit, 9 nozzle.</p>
 *
 * <p>All quantities are SI: temperature K, pressure Pa, speed m/s,
 * area m&sup2;, mass flow kg/s.</p>
 */
public final class Turbojet {

    /** Standard sea-level temperature, K. */
    public static final double T_REF = 288.15;
    /** Standard sea-level pressure, Pa. */
    public static final double P_REF = 101_325.0;
    /**
     * The lowest corrected spool speed kept on a running line, as a fraction of
     * design.
     */
    public static final double MIN_LINE_SPEED = 0.35;

    private Turbojet() {}

    /** The kind of intake, which selects the recovery relation. */
    public enum Inlet {
        /** Pitot intake. */
        PITOT,
        /** Ramp intake. */
        RAMP
    }

    /**
     * Design and sizing inputs.
     *
     * @param pressureRatio           design compressor pressure ratio
     * @param airflowKgPerS           design face airflow
     * @param compressorEfficiency    compressor isentropic efficiency
     * @param turbineInletK           design turbine-entry temperature
     * @param burnerPressureRatio     combustor pressure retention
     * @param burnerEfficiency        combustion efficiency
     * @param turbineEfficiency       turbine isentropic efficiency
     * @param mechanicalEfficiency    shaft efficiency
     * @param coolingBleed            fraction of compressor-exit air bled around the burner and turbine
     * @param nozzlePressureRatio     nozzle pressure retention
     * @param convergentDivergent     whether the nozzle is convergent-divergent
     * @param exitAreaRatio           nozzle exit-to-throat area ratio, read only when {@code convergentDivergent}
     * @param inletRecovery           design inlet pressure recovery
     * @param inlet                   the kind of intake
     * @param fuel                    the fuel the engine runs on
     */
    public record Design(
            double pressureRatio,
            double airflowKgPerS,
            double compressorEfficiency,
            double turbineInletK,
            double burnerPressureRatio,
            double burnerEfficiency,
            double turbineEfficiency,
            double mechanicalEfficiency,
            double coolingBleed,
            double nozzlePressureRatio,
            boolean convergentDivergent,
            double exitAreaRatio,
            double inletRecovery,
            Inlet inlet,
            Fuel fuel) {

        /**
         * @param pressureRatio design compressor pressure ratio, above 1
         * @param airflowKgPerS design face airflow, kg/s, positive
         * @param compressorEfficiency compressor isentropic efficiency, (0, 1]
         * @param turbineInletK turbine-entry temperature, K, positive
         * @param burnerPressureRatio combustor pressure retention, (0, 1]
         * @param burnerEfficiency combustion efficiency, (0, 1]
         * @param turbineEfficiency turbine isentropic efficiency, (0, 1]
         * @param mechanicalEfficiency shaft efficiency, (0, 1]
         * @param coolingBleed cooling bleed fraction, [0, 0.5)
         * @param nozzlePressureRatio nozzle pressure retention, (0, 1]
         * @param convergentDivergent whether the nozzle is convergent-divergent
         * @param exitAreaRatio exit-to-throat area ratio, &ge; 1 for a convergent-divergent nozzle
         * @param inletRecovery design inlet pressure recovery, (0, 1]
         * @param inlet the kind of intake
         * @param fuel the fuel the engine runs on
         */
        public Design {
            Objects.requireNonNull(inlet, "inlet");
            Objects.requireNonNull(fuel, "fuel");
            // Written as a negated conjunction so that NaN, which fails every comparison, is
            // rejected too.
            if (!(pressureRatio > 1 && airflowKgPerS > 0 && turbineInletK > 0)) {
                throw new IllegalArgumentException("Pressure ratio, airflow and turbine temperature must be positive");
            }
            for (double e : new double[] {compressorEfficiency, burnerPressureRatio, burnerEfficiency,
                    turbineEfficiency, mechanicalEfficiency, nozzlePressureRatio, inletRecovery}) {
                // The negated test also rejects NaN.
                if (!(e > 0 && e <= 1)) {
                    throw new IllegalArgumentException("Efficiencies and pressure ratios of losses must be in (0, 1]");
                }
            }
            if (!(coolingBleed >= 0 && coolingBleed < 0.5)) {
                throw new IllegalArgumentException("Cooling bleed must be in [0, 0.5)");
            }
            // The exit area ratio is checked only for a convergent-divergent nozzle. A convergent
            // nozzle ignores it.
            if (convergentDivergent && !(exitAreaRatio >= 1)) {
                throw new IllegalArgumentException("A convergent-divergent nozzle needs an exit area ratio of at least 1");
            }
        }
    }

    /** A flight or ground-test condition. */
    public record Flight(double temperatureK, double pressurePa, double speedMps) {
        /**
         * @param temperatureK free-stream static temperature, K
         * @param pressurePa free-stream static pressure, Pa
         * @param speedMps free-stream velocity, m/s (0 for a static test)
         */
        public Flight {
            // The negated test also rejects NaN.
            if (!(temperatureK > 0 && pressurePa > 0 && speedMps >= 0)) {
                throw new IllegalArgumentException("Flight condition must be positive");
            }
        }

        /** A sea-level condition with the given speed. */
        public static Flight sea(double speedMps) {
            return new Flight(T_REF, P_REF, speedMps);
        }

        /** Flight Mach number. */
        public double mach() {
            // Speed of sound with γ fixed at 1.4, while the total state uses the variable-property
            // enthalpy.
            return speedMps / Math.sqrt(1.4 * Gas.AIR.gasConstant() * temperatureK);
        }

        /** Total temperature, from the enthalpy plus the kinetic energy, K. */
        public double totalTemperature() {
            return Gas.AIR.temperatureAtEnthalpy(Gas.AIR.enthalpy(temperatureK) + speedMps * speedMps / 2);
        }

        /** Total pressure by the isentropic entropy-function relation, Pa. */
        public double totalPressure() {
            var tt = totalTemperature();
            // Isentropic compression from static to total: ln(pt/p) = (φ(Tt) − φ(T)) / R.
            return pressurePa * Math.exp((Gas.AIR.entropyFunction(tt) - Gas.AIR.entropyFunction(temperatureK))
                    / Gas.AIR.gasConstant());
        }
    }

    /**
     * The inlet pressure recovery at the design flow.
     *
     * @param design the engine
     * @param mach free-stream Mach number
     * @return the recovered fraction of free-stream total pressure
     */
    public static double inletRecovery(Design design, double mach) {
        return inletRecovery(design, mach, 1.0);
    }

    /**
     * The inlet pressure recovery at a given fraction of the design flow.
     *
     * @param design the engine
     * @param mach free-stream Mach number
     * @param flowFraction the drawn corrected flow as a fraction of the sized face flow
     * @return the recovered fraction of free-stream total pressure
     */
    public static double inletRecovery(Design design, double mach, double flowFraction) {
        return GasPath.inletRecovery(design.inletRecovery(), design.inlet(), mach, flowFraction);
    }

    /**
     * The fuel-air ratio that brings compressor-exit air to a turbine-entry
     * temperature.
     *
     * @param fuel        the fuel
     * @param t3          compressor-exit temperature, K
     * @param t4          target turbine-entry temperature, K
     * @param combustionEfficiency combustion efficiency
     * @return the fuel-air ratio
     */
    public static double fuelAirRatio(Fuel fuel, double t3, double t4, double combustionEfficiency) {
        return GasPath.fuelAirRatio(fuel, t3, t4, combustionEfficiency);
    }

    /**
     * One resolved engine state.
     *
     * @param thrustN            net thrust, with the pressure term, N
     * @param fuelKgPerS         fuel flow, kg/s
     * @param airflowKgPerS      engine airflow, kg/s
     * @param pressureRatio      compressor pressure ratio
     * @param tt2                inlet-face total temperature, K
     * @param pt2                inlet-face total pressure, Pa
     * @param tt3                compressor-exit temperature, K
     * @param tt4                turbine-entry temperature, K
     * @param pt4                turbine-entry total pressure, Pa
     * @param tt5                turbine-exit total temperature after the bleed has mixed back in, K
     * @param pt5                turbine-exit total pressure, Pa
     * @param turbinePressureRatio turbine pressure ratio
     * @param exitSpeedMps       nozzle exit speed, m/s
     * @param exitPressurePa     nozzle exit static pressure, Pa
     * @param exitAreaM2         nozzle exit area, m&sup2;
     * @param nozzleChoked       whether the nozzle is choked
     * @param compressorWorkJPerKg specific compressor work
     * @param turbinePowerW      turbine power delivered to the shaft
     * @param compressorPowerW   compressor power
     * @param speedFraction      spool speed / design speed
     * @param surgeMarginUsed    fractional pressure-ratio margin above the running line
     */
    public record Point(
            double thrustN,
            double fuelKgPerS,
            double airflowKgPerS,
            double pressureRatio,
            double tt2,
            double pt2,
            double tt3,
            double tt4,
            double pt4,
            double tt5,
            double pt5,
            double turbinePressureRatio,
            double exitSpeedMps,
            double exitPressurePa,
            double exitAreaM2,
            boolean nozzleChoked,
            double compressorWorkJPerKg,
            double turbinePowerW,
            double compressorPowerW,
            double speedFraction,
            double surgeMarginUsed) {

        /** Specific thrust, N&middot;s/kg. */
        public double specificThrust() {
            return thrustN / airflowKgPerS;
        }

        /** Thrust specific fuel consumption, kg/(N&middot;s). */
        public double tsfc() {
            // Zero thrust gives infinity or NaN, and negative thrust gives a negative value, by
            // double division.
            return fuelKgPerS / thrustN;
        }
    }

    /**
     * The sized engine: the geometry and work fixed at the design condition,
     * and the corrected-flow references that off-design points are measured
     * against.
     *
     * @param design             the design inputs
     * @param condition          the sizing condition
     * @param turbineThroatM2    turbine throat area, m&sup2;
     * @param nozzleThroatM2     nozzle throat area, m&sup2;
     * @param designWorkJPerKg   specific compressor work at the sizing point
     * @param point              the resolved sizing point
     * @param faceFlow           corrected airflow at the inlet face
     * @param burnerFlow         corrected airflow at the compressor exit
     * @param tailpipeFlow       corrected flow at the turbine exit, with the fuel it carries
     */
    public record Sizing(
            Design design,
            Flight condition,
            double turbineThroatM2,
            double nozzleThroatM2,
            double designWorkJPerKg,
            Point point,
            double faceFlow,
            double burnerFlow,
            double tailpipeFlow) {
    }

    /**
     * Sizes the engine at {@code flight}: the turbine throat passes the design
     * flow at the design turbine-entry state, and the nozzle throat passes the
     * exhaust at the turbine-exit state.
     *
     * @param d        design inputs
     * @param flight   sizing condition
     * @return the resolved sizing
     * @throws IllegalArgumentException if the turbine exit pressure cannot drive the exhaust out
     */
    public static Sizing size(Design d, Flight flight) {
        var tt2 = flight.totalTemperature();
        var pt2 = flight.totalPressure() * inletRecovery(d, flight.mach());
        var air = Gas.AIR;

        var t3 = Turbomachinery.compressorExitTemperature(d.pressureRatio(), d.compressorEfficiency(), tt2);
        var wc = air.enthalpy(t3) - air.enthalpy(tt2);

        var c = d.coolingBleed();
        var f = fuelAirRatio(d.fuel(), t3, d.turbineInletK(), d.burnerEfficiency());
        var pt4 = d.burnerPressureRatio() * d.pressureRatio() * pt2;
        var hot = new GasPath.Mix(d.fuel(), f);
        // Turbine flow: face air less the bleed, plus its fuel. 20 kg/s with c = 0.05 and f = 0.02
        // gives 19.38 kg/s.
        var flow4 = d.airflowKgPerS() * (1 - c) * (1 + f);
        // The turbine flow, short of the bleed, supplies the compressor work.
        var wt = wc / (d.mechanicalEfficiency() * (1 - c) * (1 + f));

        var t5 = hot.tAtH(hot.h(d.turbineInletK()) - wt);
        // Log of the turbine pressure ratio. Dividing the entropy-function drop by the turbine
        // efficiency gives a larger pressure ratio than this temperature drop would need
        // isentropically. equilibrium and quasiSteady apply the inverse, φ(t5) = φ(t4) − η·R·lnPt,
        // so the three places must keep the same relation.
        var lnPt = (hot.phi(d.turbineInletK()) - hot.phi(t5)) / (d.turbineEfficiency() * hot.r);
        // Throat area that passes flow4 at the design turbine-entry temperature, pressure and
        // pressure ratio.
        var a4 = flow4 / (hot.flux(d.turbineInletK(), Math.exp(lnPt)) * pt4);
        var pt5 = pt4 * Math.exp(-lnPt);

        // The bleed air rejoins the turbine exhaust ahead of the nozzle.
        var fo = f * (1 - c);
        var out = new GasPath.Mix(d.fuel(), fo);
        // Mass-weighted enthalpy mix per kg of face air: (1 − c)(1 + f) kg of hot gas plus c kg of
        // bleed at t3 makes 1 + fo kg. With c = 0.05 and f = 0.02, 0.969 + 0.05 = 1.019 = 1 +
        // 0.019.
        var tt5 = out.tAtH(((1 - c) * (1 + f) * hot.h(t5) + c * air.enthalpy(t3)) / (1 + fo));

        var pt9 = d.nozzlePressureRatio() * pt5;
        var flow9 = d.airflowKgPerS() * (1 + fo);
        // The nozzle total pressure must exceed ambient by more than 0.01%, or there is no
        // expansion to size the throat from.
        if (pt9 <= flight.pressurePa() * 1.0001) {
            throw new IllegalArgumentException(
                    "The cycle does not close: the turbine leaves no pressure to drive the exhaust out");
        }

        // A choked throat is sized by the sonic flux; otherwise by the flow
        // expanded to ambient pressure.
        double[] star = out.sonic(tt5);
        double a8;
        // star[1] · pt9 is compared with ambient as the sonic static pressure. When it exceeds
        // ambient the throat runs choked and is sized by the sonic flux star[2] per pascal of pt9.
        if (star[1] * pt9 > flight.pressurePa()) {
            a8 = flow9 / (star[2] * pt9);
        } else {
            var e = out.expand(tt5, pt9, flight.pressurePa());
            // Mass flux at ambient pressure: density p/(R·T) at the expanded temperature e[0],
            // times the speed e[1].
            a8 = flow9 / (flight.pressurePa() / (out.r * e[0]) * e[1]);
        }
        var n = GasPath.nozzle(out, tt5, pt9, flight.pressurePa(), a8, d.convergentDivergent(), d.exitAreaRatio());
        // Gross exhaust momentum, less the ram drag of the face air (without fuel), plus the
        // pressure thrust over the exit area.
        var thrust = flow9 * n[1] - d.airflowKgPerS() * flight.speedMps() + (n[2] - flight.pressurePa()) * n[3];

        // Only the burner air carries fuel, so fuel flow is f(1 − c) times the airflow.
        var p = new Point(thrust, f * (1 - c) * d.airflowKgPerS(), d.airflowKgPerS(), d.pressureRatio(),
                tt2, pt2, t3, d.turbineInletK(), pt4, tt5, pt5, Math.exp(lnPt), n[1], n[2], n[3], n[4] > 0.5, wc,
                d.mechanicalEfficiency() * flow4 * wt, d.airflowKgPerS() * wc, 1.0, 0);
        // References for off-design points: face at pt2, burner at the compressor exit, and
        // tailpipe at the turbine exit with its fuel.
        return new Sizing(d, flight, a4, a8, wc, p,
                GasPath.corrected(d.airflowKgPerS(), tt2, pt2),
                GasPath.corrected(d.airflowKgPerS(), t3, d.pressureRatio() * pt2),
                GasPath.corrected(flow9, tt5, pt5));
    }

    /**
     * Resolves a balanced dry point at a turbine-entry temperature: the turbine
     * drives the compressor, the turbine throat sets the flow, and the nozzle
     * throat must pass it.
     *
     * @param sizing      a sized engine
     * @param flight      condition
     * @param turbineInletK turbine-entry temperature, K
     * @param pt2Given inlet-face total pressure, Pa, or NaN to derive it from the inlet recovery
     * @return the balanced point
     */
    public static Point equilibrium(Sizing sizing, Flight flight, double turbineInletK, double pt2Given) {
        var d = sizing.design();
        var tt2 = flight.totalTemperature();
        var air = Gas.AIR;
        var c = d.coolingBleed();
        var t4 = turbineInletK;

        // The fuel-air ratio is carried between calls as the starting guess.
        var f = new double[] {fuelAirRatio(d.fuel(), tt2 + 10, t4, d.burnerEfficiency())};
        // The engine state at a log turbine pressure ratio, iterated on the
        // fuel-air ratio: {t5, wt, wc, t3, pc, pt4, airflow, f, pt2}.
        DoubleFunction<double[]> state = lnPt -> {
            double[] result = null;
            // At most six passes. If the fuel-air ratio still moves by 1e-9 or more after the
            // sixth, the last pass is returned as it stands.
            for (var k = 0; k < 6; k++) {
                var hot = new GasPath.Mix(d.fuel(), f[0]);
                var t5 = hot.tAtPhi(hot.phi(t4) - d.turbineEfficiency() * hot.r * lnPt);
                var wt = hot.h(t4) - hot.h(t5);
                // Work balance: the turbine flow, short of the bleed but with its fuel, drives the
                // compressor. This inverts the balance used in size.
                var wc = d.mechanicalEfficiency() * (1 - c) * (1 + f[0]) * wt;
                var t3 = air.temperatureAtEnthalpy(air.enthalpy(tt2) + wc);
                var fNew = fuelAirRatio(d.fuel(), t3, t4, d.burnerEfficiency());
                var pc = Math.exp(d.compressorEfficiency()
                        * (air.entropyFunction(t3) - air.entropyFunction(tt2)) / air.gasConstant());
                var flux4 = hot.flux(t4, Math.exp(lnPt));
                // Burner retention falls with the square of its corrected flow.
                var q = GasPath.corrected(sizing.turbineThroatM2() * flux4 / ((1 - c) * (1 + fNew)), t3, 1.0)
                        / sizing.burnerFlow();
                var lq = (1 - d.burnerPressureRatio()) * q * q;
                // pb is the positive root of lq·pb² + pb − 1 = 0, written so it stays finite and
                // equals 1 when lq is 0. With lq = 0.05, pb = 2 / (1 + √1.2) ≈ 0.954. The floor of
                // 0.3 bounds the retention at very high burner flow.
                var pb = Math.max(0.3, 2 / (1 + Math.sqrt(1 + 4 * lq)));
                // Face corrected flow per unit of pt2: pt4 = pb · pc · pt2, so the turbine throat
                // flow per pascal of pt2 is area · flux · pb · pc.
                var face = GasPath.corrected(sizing.turbineThroatM2() * flux4 * pb * pc / ((1 - c) * (1 + fNew)),
                        tt2, 1.0);
                // A NaN pt2Given means the recovery is read at the face flow this pass implies. It
                // is recomputed each pass because the flow and the recovery depend on each other.
                var pt2 = Double.isNaN(pt2Given)
                        ? flight.totalPressure() * inletRecovery(d, flight.mach(), face / sizing.faceFlow())
                        : pt2Given;
                var pt4 = pb * pc * pt2;
                var flow4 = sizing.turbineThroatM2() * flux4 * pt4;
                var airflow = flow4 / ((1 - c) * (1 + fNew));
                result = new double[] {t5, wt, wc, t3, pc, pt4, airflow, fNew, pt2};
                var done = Math.abs(fNew - f[0]) < 1e-9;
                f[0] = fNew;
                if (done) {
                    break;
                }
            }
            return result;
        };

        // Nozzle capacity minus the flow the turbine delivers, at a log turbine
        // pressure ratio.
        DoubleUnaryOperator mismatch = lnPt -> {
            var sv = state.apply(lnPt);
            var fuelOut = sv[7] * (1 - c);
            var outMis = new GasPath.Mix(d.fuel(), fuelOut);
            var hotMis = new GasPath.Mix(d.fuel(), sv[7]);
            var ttExit = outMis.tAtH(((1 - c) * (1 + sv[7]) * hotMis.h(sv[0]) + c * air.enthalpy(sv[3])) / (1 + fuelOut));
            var ptExit = sv[5] * Math.exp(-lnPt);
            var need = sv[6] * (1 + fuelOut);
            var ptNozzle = GasPath.retained(d.nozzlePressureRatio(),
                    GasPath.corrected(need, ttExit, ptExit) / sizing.tailpipeFlow()) * ptExit;
            return GasPath.nozzle(outMis, ttExit, ptNozzle, flight.pressurePa(), sizing.nozzleThroatM2(),
                    d.convergentDivergent(), d.exitAreaRatio())[0] - need;
        };

        // Step the lower bound down until the nozzle has spare capacity, then
        // bisect between it and the last point without.
        double hi = Math.log(40), lo = 0.7 * hi;
        while (lo > 1e-4 && mismatch.applyAsDouble(lo) <= 0) {
            hi = lo;
            lo = 0.7 * lo;
        }
        // Floor of 1e-4, a turbine pressure ratio of about 1.0001, so the turbine always has some
        // expansion.
        lo = Math.max(lo, 1e-4);
        for (var it = 0; it < 60 && hi - lo > 1e-10; it++) {
            var x = 0.5 * (lo + hi);
            if (mismatch.applyAsDouble(x) > 0) {
                lo = x;
            } else {
                hi = x;
            }
        }
        var x = 0.5 * (lo + hi);
        // The state is evaluated once more at the bracket midpoint. The fuel-air ratio carried in
        // f[0] starts it close to the last bisection step.
        var st = state.apply(x);
        var fb = st[7];
        var fo = fb * (1 - c);
        var airflow = st[6];
        var out = new GasPath.Mix(d.fuel(), fo);
        var hot = new GasPath.Mix(d.fuel(), fb);
        var tt5 = out.tAtH(((1 - c) * (1 + fb) * hot.h(st[0]) + c * air.enthalpy(st[3])) / (1 + fo));
        var pt5 = st[5] * Math.exp(-x);
        var pt9 = GasPath.retained(d.nozzlePressureRatio(),
                GasPath.corrected(airflow * (1 + fo), tt5, pt5) / sizing.tailpipeFlow()) * pt5;
        var nz = GasPath.nozzle(out, tt5, pt9, flight.pressurePa(), sizing.nozzleThroatM2(),
                d.convergentDivergent(), d.exitAreaRatio());
        var thrust = airflow * (1 + fo) * nz[1] - airflow * flight.speedMps() + (nz[2] - flight.pressurePa()) * nz[3];
        // Spool speed scales with the square root of the compressor work.
        var speed = Math.sqrt(Math.max(0, st[2] / sizing.designWorkJPerKg()));

        // A balanced point sits on the running line by construction, so its surge margin is 0.
        return new Point(thrust, fo * airflow, airflow, st[4], tt2, st[8], st[3], t4, st[5], tt5, pt5, Math.exp(x),
                nz[1], nz[2], nz[3], nz[4] > 0.5, st[2], d.mechanicalEfficiency() * airflow * (1 - c) * (1 + fb) * st[1],
                airflow * st[2], speed, 0);
    }

    /**
     * A running line tabulated against corrected spool speed.
     *
     * @param speed           corrected spool speed, ascending
     * @param pressureRatio   compressor pressure ratio at each speed
     * @param airflow         corrected face airflow at each speed
     * @param fuel            corrected fuel flow at each speed
     * @param turbineInletK   turbine-entry temperature at each speed, K
     */
    public record RunningLine(double[] speed, double[] pressureRatio, double[] airflow, double[] fuel,
            double[] turbineInletK) {

        /** The segment {@code i} whose end points bracket {@code n}, clamped to the table. */
        int index(double n) {
            int i = 0;
            // Always returns a real segment, 0 to length − 2, so the table needs at least two
            // speeds.
            while (i < speed.length - 2 && n > speed[i + 1]) {
                i++;
            }
            return i;
        }

        /** Linear interpolation, extrapolating at most ten segments past either end. */
        double interpolate(double[] y, double n) {
            var i = index(n);
            var t = (n - speed[i]) / (speed[i + 1] - speed[i]);
            // Inside the table t stays in [0, 1]. Past the last speed it may reach 10 segment
            // widths.
            return y[i] + Math.clamp(t, n < speed[0] ? -10 : 0, n > speed[speed.length - 1] ? 10 : 1)
                    * (y[i + 1] - y[i]);
        }

        /**
         * Compressor pressure ratio at corrected speed {@code n}. Below the first
         * tabulated speed the rise above one falls with the square of the speed.
         *
         * @param n corrected speed
         * @return pressure ratio, at least 1
         */
        public double pressureRatioAt(double n) {
            if (n < speed[0]) {
                var r = n / speed[0];
                // Continuous with the table at speed[0]. With a first ratio of 2, half that speed
                // gives 1.25.
                return 1 + (pressureRatio[0] - 1) * r * r;
            }
            return Math.max(1, interpolate(pressureRatio, n));
        }

        /** Corrected airflow at corrected speed {@code n}, linear to zero below the line. */
        public double airflowAt(double n) {
            if (n < speed[0]) {
                return airflow[0] * Math.max(0, n) / speed[0];
            }
            return Math.max(0, interpolate(airflow, n));
        }

        /** Corrected fuel flow at corrected speed {@code n}, linear to zero below the line. */
        public double fuelAt(double n) {
            if (n < speed[0]) {
                return fuel[0] * Math.max(0, n) / speed[0];
            }
            return Math.max(0, interpolate(fuel, n));
        }

        /** The speed at pressure ratio {@code pr}, the inverse of {@code pressureRatioAt}. */
        public double speedAtPressureRatio(double pr) {
            if (pr < pressureRatio[0]) {
                // Inverse of the square law below the line: 1.25 against a first ratio of 2 gives
                // half of speed[0].
                return speed[0] * Math.sqrt(Math.max(0, pr - 1) / (pressureRatio[0] - 1));
            }
            return inverse(pressureRatio, pr);
        }

        /** The speed at corrected airflow {@code w}, the inverse of {@code airflowAt}. */
        public double speedAtAirflow(double w) {
            if (w < airflow[0]) {
                return speed[0] * Math.max(0, w) / airflow[0];
            }
            return inverse(airflow, w);
        }

        private double inverse(double[] y, double v) {
            var i = 0;
            while (i < y.length - 2 && v > y[i + 1]) {
                i++;
            }
            var t = (v - y[i]) / (y[i + 1] - y[i]);
            // The segment search assumes y rises along the table. Past its top the step is capped
            // at 10 segment widths.
            return speed[i] + Math.min(t, 10) * (speed[i + 1] - speed[i]);
        }
    }

    /** Number of steps in each running-line sweep. */
    static final int LINE_POINTS = 100;

    /** Ambient temperature above which the sweep's turbine-temperature ceiling is raised, K. */
    static final double COLD_AMBIENT = 216.65;

    /**
     * Running lines at a set of flight Mach numbers.
     *
     * @param mach   flight Mach numbers, ascending
     * @param lines  the running line at each Mach number
     */
    public record RunningLines(double[] mach, RunningLine[] lines) {

        /** The two lines the flight Mach number sits between, with their blend weight. */
        public LineAt at(double flightMach) {
            var i = 0;
            while (i < mach.length - 2 && flightMach > mach[i + 1]) {
                i++;
            }
            // With a single line there is no segment to blend, and weight 0 selects it.
            if (mach.length == 1) {
                return new LineAt(lines[0], lines[0], 0);
            }
            // Blend on the ram pressure ratio rather than on the Mach number.
            var r = ram(flightMach);
            var lo = ram(mach[i]);
            var hi = ram(mach[i + 1]);
            return new LineAt(lines[i], lines[i + 1], Math.clamp((r - lo) / (hi - lo), 0, 1));
        }

        private static double ram(double m) {
            return Math.pow(1 + 0.2 * m * m, 3.5);
        }
    }

    /**
     * A running line blended linearly from two neighbouring lines.
     *
     * @param a  the lower line
     * @param b  the upper line
     * @param w  blend weight of {@code b}, [0, 1]
     */
    public record LineAt(RunningLine a, RunningLine b, double w) {

        public double pressureRatioAt(double n) {
            return (1 - w) * a.pressureRatioAt(n) + w * b.pressureRatioAt(n);
        }

        public double airflowAt(double n) {
            return (1 - w) * a.airflowAt(n) + w * b.airflowAt(n);
        }

        public double fuelAt(double n) {
            return (1 - w) * a.fuelAt(n) + w * b.fuelAt(n);
        }

        /** The first tabulated speed of the blended line. */
        public double firstSpeed() {
            return (1 - w) * a.speed()[0] + w * b.speed()[0];
        }

        /** The speed at pressure ratio {@code pr}, the inverse of {@code pressureRatioAt}. */
        public double speedAtPressureRatio(double pr) {
            return invert(this::pressureRatioAt, pr,
                    (1 - w) * a.speedAtPressureRatio(pr) + w * b.speedAtPressureRatio(pr));
        }

        /** The speed at corrected airflow {@code flow}, the inverse of {@code airflowAt}. */
        public double speedAtAirflow(double flow) {
            return invert(this::airflowAt, flow, (1 - w) * a.speedAtAirflow(flow) + w * b.speedAtAirflow(flow));
        }

        /**
         * Inverts the blended line by secant iteration from {@code guess}, the
         * blend of the two lines' own inverses. When only one line takes part
         * the guess is already exact.
         */
        private double invert(DoubleUnaryOperator f, double y, double guess) {
            // With weight 0 or 1, or the same line twice, the blended inverse is exact.
            if (w == 0 || w == 1 || a == b) {
                return guess;
            }
            var x0 = guess;
            var f0 = f.applyAsDouble(x0) - y;
            // The second point is nudged by 0.1% plus 1e-6, so a guess of 0 still gives two
            // distinct points.
            var x1 = guess * 1.001 + 1e-6;
            var f1 = f.applyAsDouble(x1) - y;
            for (var i = 0; i < 30 && Math.abs(f1) > 1e-12 * Math.max(1, Math.abs(y)); i++) {
                // On a flat stretch the secant step would divide by zero, so the iteration stops.
                if (f1 == f0) {
                    break;
                }
                // Speeds are kept non-negative.
                var x2 = Math.max(0, x1 - f1 * (x1 - x0) / (f1 - f0));
                x0 = x1;
                f0 = f1;
                x1 = x2;
                f1 = f.applyAsDouble(x1) - y;
            }
            return x1;
        }
    }

    /**
     * Sweeps the running line at the sizing condition.
     *
     * @param sizing      a sized engine
     * @return the sampled running line
     */
    public static RunningLine runningLine(Sizing sizing) {
        return runningLine(sizing, sizing.condition());
    }

    /**
     * Sweeps the running line at a condition: balanced points across a range of
     * turbine-entry temperatures, corrected to the reference temperature and
     * pressure. Points below {@link #MIN_LINE_SPEED} or not faster than the last
     * kept point are skipped.
     *
     * @param sizing      a sized engine
     * @param flight      the condition
     * @return the sampled running line
     * @throws IllegalArgumentException if fewer than two points remain
     */
    public static RunningLine runningLine(Sizing sizing, Flight flight) {
        var theta = flight.totalTemperature() / T_REF;

        var rows = new ArrayList<double[]>();
        // The ceiling is 8% above design and scales with ambient above 216.65 K. At 288.15 K it is
        // design × 1.08 × 1.33.
        var t4max = sizing.design().turbineInletK() * 1.08 * Math.max(1, flight.temperatureK() / COLD_AMBIENT);
        var t4min = flight.totalTemperature() * 1.15;
        // When the floor, 15% above the ram temperature, is not below the ceiling, no point is
        // swept and the line fails below.
        for (var i = 0; i <= LINE_POINTS && t4min < t4max; i++) {
            var t4 = t4min + (t4max - t4min) * i / LINE_POINTS;
            var p = equilibrium(sizing, flight, t4, Double.NaN);
            var delta = p.pt2() / P_REF;
            var n = p.speedFraction() / Math.sqrt(theta);
            // Only strictly rising corrected speeds at or above MIN_LINE_SPEED are kept. This
            // keeps the speed column ascending for index and interpolate. The negated comparisons
            // also drop a NaN speed.
            if (!(n < MIN_LINE_SPEED) && (rows.isEmpty() || !(n <= rows.getLast()[0] + 1e-9))) {
                rows.add(new double[] {n, p.pressureRatio(),
                        p.airflowKgPerS() * Math.sqrt(theta) / delta,
                        p.fuelKgPerS() / (delta * Math.sqrt(theta)),
                        t4});
            }
        }
        // Interpolation needs at least one segment.
        if (rows.size() < 2) {
            throw new IllegalArgumentException(
                    "No running line: the engine cannot hold itself up at any turbine temperature");
        }

        var cols = new double[5][rows.size()];
        for (var i = 0; i < rows.size(); i++) {
            for (var k = 0; k < 5; k++) {
                cols[k][i] = rows.get(i)[k];
            }
        }
        return new RunningLine(cols[0], cols[1], cols[2], cols[3], cols[4]);
    }

    /** The flight Mach numbers the running lines are swept at. */
    static final double[] LINE_MACH = {0, 0.2, 0.4, 0.6, 0.8, 1.0, 1.25, 1.5, 2, 2.5, 3};

    /**
     * Sweeps a running line at each of {@link #LINE_MACH}, at the sizing
     * condition's ambient temperature and pressure. The sweep stops at the
     * first Mach number without a running line.
     *
     * @param sizing      a sized engine
     * @return the running lines
     * @throws IllegalArgumentException if there is no running line at the first Mach number
     */
    public static RunningLines runningLines(Sizing sizing) {
        var c = sizing.condition();
        // Speed of sound at the sizing ambient, with γ fixed at 1.4. Ambient stays fixed and only
        // the flight speed steps through LINE_MACH.
        var sound = Math.sqrt(1.4 * Gas.AIR.gasConstant() * c.temperatureK());
        var machs = new ArrayList<Double>();
        var lines = new ArrayList<RunningLine>();
        for (var m : LINE_MACH) {
            try {
                lines.add(runningLine(sizing, new Flight(c.temperatureK(), c.pressurePa(), m * sound)));
                machs.add(m);
            } catch (IllegalArgumentException e) {
                // A failure at the first Mach number is rethrown. After that, the sweep stops and
                // every later Mach number is dropped.
                if (lines.isEmpty()) {
                    throw e;
                }
                break;
            }
        }
        return new RunningLines(machs.stream().mapToDouble(Double::doubleValue).toArray(),
                lines.toArray(RunningLine[]::new));
    }

    /** The running-line state at one spool speed. */
    private record Spool(double n, double tt2, double theta, double pc,
            double t3, double face, double blend, double lineParameter) {}

    private static Spool spool(Sizing sizing, LineAt line, Flight flight, double speedFraction) {
        var d = sizing.design();
        var air = Gas.AIR;
        var tt2 = flight.totalTemperature();
        var theta = tt2 / T_REF;
        var n = Math.max(0, speedFraction) / Math.sqrt(theta);
        var pc = line.pressureRatioAt(n);
        var face = line.airflowAt(n);
        var t3 = Turbomachinery.compressorExitTemperature(pc, d.compressorEfficiency(), tt2);
        var s0 = line.firstSpeed();
        // The burner fuel-air ratio the line holds at this speed.
        var f = face > 0 ? line.fuelAt(n) * theta / (face * (1 - d.coolingBleed())) : 0.0;
        // With no fuel the turbine-entry temperature is taken as the compressor exit temperature.
        var t4 = f > 0 ? GasPath.burnerExit(d.fuel(), t3, f, d.burnerEfficiency()) : t3;
        return new Spool(n, tt2, theta, pc, t3, face,
                // Rises from 0 at 80% of the first line speed to 1 at the first line speed.
                Math.clamp((n - 0.8 * s0) / (0.2 * s0), 0, 1),
                parameter(d, f, t4));
    }

    /** The turbine-throat flow parameter: sonic flux per unit of air. */
    private static double parameter(Design d, double f, double t4) {
        return new GasPath.Mix(d.fuel(), f).sonic(t4)[2] / (1 + f);
    }

    /**
     * The duct state for a fraction {@code air} of the line's airflow:
     * {pt2, corrected line flow at pt2, turbine-entry total pressure}.
     */
    private static double[] ducts(Sizing sizing, Spool sp, Flight flight, double air) {
        var d = sizing.design();
        var pt2 = flight.totalPressure() * inletRecovery(d, flight.mach(), air * sp.face() / sizing.faceFlow());
        // Actual airflow on the line at this pt2: corrected face flow · δ / √θ. The 1e-6 floor
        // keeps the fuel-air division in quasiSteady finite when the line has no airflow.
        var lineFlow = Math.max(1e-6, sp.face() * pt2 / P_REF / Math.sqrt(sp.theta()));
        var pb = GasPath.retained(d.burnerPressureRatio(),
                GasPath.corrected(air * lineFlow, sp.t3(), sp.pc() * pt2) / sizing.burnerFlow());
        return new double[] {pt2, lineFlow, pb * sp.pc() * pt2};
    }

    /** The turbine flow parameter at a fuel-air ratio and turbine-entry temperature, relative to the line's. */
    private static double passes(Sizing sizing, Spool sp, double f, double t4) {
        return parameter(sizing.design(), f, t4) / sp.lineParameter();
    }

    /** The airflow ratio: 1 below the blend range, the turbine-limited ratio (at most 1) above it. */
    private static double flowRatio(Spool sp, double parameter) {
        // Blend 0.5 and parameter 0.8 give 0.5 + 0.4 = 0.9. Above 1 the parameter is capped, so
        // the turbine never draws more than the line's airflow.
        return 1 - sp.blend() + sp.blend() * Math.min(1, parameter);
    }

    /**
     * Resolves a point at a spool speed and fuel flow. The compressor is placed
     * on the running line at that speed; the airflow is iterated against what
     * the turbine throat passes at the resulting turbine-entry temperature, and
     * the turbine pressure ratio is found by bisection so that the nozzle passes
     * the exhaust flow.
     *
     * @param sizing        sized engine
     * @param lines         running lines
     * @param flight        condition
     * @param speedFraction spool speed, fraction of design
     * @param fuelKgPerS    fuel flow, kg/s
     * @return the resolved point
     */
    public static Point quasiSteady(Sizing sizing, RunningLines lines, Flight flight,
            double speedFraction, double fuelKgPerS) {
        var d = sizing.design();
        var air = Gas.AIR;
        var line = lines.at(flight.mach());
        var sp = spool(sizing, line, flight, speedFraction);
        var c = d.coolingBleed();
        // Negative fuel flows are treated as zero here. The returned Point still records
        // fuelKgPerS as it was passed in.
        var fuel = Math.max(0, fuelKgPerS);

        var t3 = sp.t3();
        var r = 1.0;
        var fb = 0.0;
        var t4 = t3;
        var ch = 1.0;
        var du = ducts(sizing, sp, flight, 1);
        var pt4Line = du[2];
        // Fixed-point iteration on the airflow ratio.
        for (var k = 0; k < 40; k++) {
            if (k > 0) {
                du = ducts(sizing, sp, flight, r);
            }
            // Fuel is burnt only in the air left after the cooling bleed, at the current airflow
            // ratio r.
            fb = fuel / (r * du[1] * (1 - c));
            t4 = fb > 0 ? GasPath.burnerExit(d.fuel(), t3, fb, d.burnerEfficiency()) : t3;
            // Turbine capacity relative to the running line: the throat parameter ratio times the
            // turbine-entry pressure relative to the line's at r = 1.
            ch = passes(sizing, sp, fb, t4) * du[2] / pt4Line;
            var next = flowRatio(sp, ch);
            if (Math.abs(next - r) < 1e-10) {
                break;
            }
            r = next;
        }
        var airflow = r * du[1];
        var pt2 = du[0];
        var pt4 = du[2];
        var hot = new GasPath.Mix(d.fuel(), fb);
        var fo = fb * (1 - c);
        var out = new GasPath.Mix(d.fuel(), fo);
        var flow4 = airflow * (1 - c) * (1 + fb);
        var flow9 = airflow * (1 + fo);

        // Bisect on the log turbine pressure ratio until the nozzle passes flow9.
        var lo = 1e-6;
        var hi = Math.log(40);
        double[] nz = null;
        var t5 = t4;
        var tt5 = t4;
        for (var it = 0; it < 60; it++) {
            var x = 0.5 * (lo + hi);
            t5 = hot.tAtPhi(hot.phi(t4) - d.turbineEfficiency() * hot.r * x);
            tt5 = out.tAtH(((1 - c) * (1 + fb) * hot.h(t5) + c * air.enthalpy(t3)) / (1 + fo));
            var pt5 = pt4 * Math.exp(-x);
            var pt9 = GasPath.retained(d.nozzlePressureRatio(), GasPath.corrected(flow9, tt5, pt5) / sizing.tailpipeFlow()) * pt5;
            nz = GasPath.nozzle(out, tt5, pt9, flight.pressurePa(), sizing.nozzleThroatM2(), d.convergentDivergent(), d.exitAreaRatio());
            // The nozzle can pass more than flow9, so more turbine expansion is needed and the
            // lower bound rises.
            if (nz[0] > flow9) {
                lo = x;
            } else {
                hi = x;
            }
            if (hi - lo < 1e-10) {
                break;
            }
        }
        var x = 0.5 * (lo + hi);

        var wc = air.enthalpy(t3) - air.enthalpy(sp.tt2());
        var turbinePower = d.mechanicalEfficiency() * flow4 * (hot.h(t4) - hot.h(t5));
        var compressorPower = airflow * wc;
        var thrust = flow9 * nz[1] - airflow * flight.speedMps() + (nz[2] - flight.pressurePa()) * nz[3];
        // Pressure ratio above the line at the airflow the turbine passes.
        var used = sp.pc() / line.pressureRatioAt(line.speedAtAirflow(ch * sp.face())) - 1;

        return new Point(thrust, fuelKgPerS, airflow, sp.pc(), sp.tt2(), pt2, t3, t4, pt4,
                tt5, pt4 * Math.exp(-x), Math.exp(x), nz[1], nz[2], nz[3], nz[4] > 0.5, wc,
                turbinePower, compressorPower, speedFraction, used);
    }

    /**
     * The fuel flow the running line holds at a spool speed, kg/s.
     */
    public static double lineFuel(Sizing sizing, RunningLines lines, Flight flight, double speedFraction) {
        var line = lines.at(flight.mach());
        var sp = spool(sizing, line, flight, speedFraction);
        var pt2 = flight.totalPressure() * inletRecovery(sizing.design(), flight.mach(), sp.face() / sizing.faceFlow());
        // Un-corrects the line's fuel: corrected fuel · δ · √θ, with δ from the recovered face
        // pressure.
        return line.fuelAt(sp.n()) * pt2 / P_REF * Math.sqrt(sp.theta());
    }

    /**
     * The fuel flow that reaches a turbine-entry temperature at a spool speed,
     * with the airflow iterated against what the turbine throat passes. Zero
     * when the temperature is not above the compressor-exit temperature or the
     * line has no airflow at this speed.
     *
     * @param turbineInletK turbine-entry temperature to reach, K
     * @return fuel flow, kg/s
     */
    public static double fuelForTurbineInlet(Sizing sizing, RunningLines lines, Flight flight,
            double speedFraction, double turbineInletK) {
        var d = sizing.design();
        var line = lines.at(flight.mach());
        var sp = spool(sizing, line, flight, speedFraction);
        // The negated test also returns 0 for a NaN temperature.
        if (!(turbineInletK > sp.t3()) || sp.face() <= 0) {
            return 0;
        }
        var f = fuelAirRatio(d.fuel(), sp.t3(), turbineInletK, d.burnerEfficiency());
        var r = 1.0;
        var du = ducts(sizing, sp, flight, r);
        var pt4Line = du[2];
        var ch = passes(sizing, sp, f, turbineInletK);
        for (var k = 0; k < 10; k++) {
            // The fuel-air ratio is fixed by t3 and the target temperature, so only the
            // turbine-entry pressure changes with r.
            var next = flowRatio(sp, ch * du[2] / pt4Line);
            if (Math.abs(next - r) < 1e-10) {
                break;
            }
            r = next;
            du = ducts(sizing, sp, flight, r);
        }
        // Fuel is f times the burner air, which is the airflow at ratio r less the bleed.
        return f * r * du[1] * (1 - d.coolingBleed());
    }

    /**
     * The fuel flow at which the compressor pressure ratio sits a given fraction
     * above the running line: the turbine-entry temperature is raised until the
     * turbine passes only the airflow the line has at the reduced pressure ratio.
     *
     * @param sizing        sized engine
     * @param lines         running lines
     * @param flight        condition
     * @param speedFraction spool speed, fraction of design
     * @param used          pressure-ratio margin above the running line, e.g. 0.15 for 15%
     * @return the fuel flow, kg/s, or 0 if no fuel is needed or the line has no airflow at this speed
     */
    public static double fuelForSurgeMargin(Sizing sizing, RunningLines lines, Flight flight,
            double speedFraction, double used) {
        var d = sizing.design();
        var line = lines.at(flight.mach());
        var sp = spool(sizing, line, flight, speedFraction);
        if (sp.face() <= 0) {
            return 0;
        }
        // The airflow ratio the turbine must hold to.
        var goal = line.airflowAt(line.speedAtPressureRatio(sp.pc() / (1 + used))) / sp.face();
        var du = ducts(sizing, sp, flight, flowRatio(sp, goal));
        // Turbine-entry pressure at the target flow relative to the line's. It is held fixed for
        // the whole temperature iteration.
        var scale = du[2] / ducts(sizing, sp, flight, 1)[2];
        var t3 = sp.t3();
        var cold = passes(sizing, sp, 0, t3) * scale;
        // A turbine that already chokes the flow to the target without fuel needs none.
        if (cold <= goal) {
            return 0;
        }
        // The throat parameter falls roughly with the square root of temperature.
        var t4 = Math.min(2200, t3 * (cold / goal) * (cold / goal));
        var f = 0.0;
        for (var k = 0; k < 12; k++) {
            f = fuelAirRatio(d.fuel(), t3, t4, d.burnerEfficiency());
            var ratio = passes(sizing, sp, f, t4) * scale / goal;
            if (Math.abs(ratio - 1) < 1e-9) {
                break;
            }
            // Same square-root rule as the first guess, applied to the remaining ratio. The result
            // is kept between just above t3 and 2200 K.
            t4 = Math.clamp(t4 * ratio * ratio, t3 + 1e-6, 2200);
        }
        // Returns the burner fuel flow: fuel-air ratio times the burner share of the airflow at
        // the target ratio.
        return f * flowRatio(sp, goal) * du[1] * (1 - d.coolingBleed());
    }

}
