package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.GasState;
import dev.mcmod.aerocore.api.gasdynamics.NormalShock;
import dev.mcmod.aerocore.api.gasdynamics.ObliqueShock;
import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;
import dev.mcmod.aerocore.api.gasdynamics.QuasiOneD;
import dev.mcmod.aerocore.api.gasdynamics.ThermalFlow;
import dev.mcmod.aerocore.api.gasdynamics.Thermo;

import java.util.Objects;
import java.util.function.DoubleFunction;

/**
 * Scramjet model: ramp inlet, isolator, quasi-one-dimensional combustor and
 * nozzle. The engine runs with supersonic combustion (scram), with a shock
 * train in the isolator and subsonic combustion (dual), or unstarted, in which
 * case it only produces drag.
 */
public final class Scramjet {
    private Scramjet() { }

    /** Engine regime. */
    public enum Mode { OFF, SCRAM, DUAL, UNSTART }

    /**
     * Fixed value passed to every ObliqueShock, NormalShock and PerfectGas relation and to the
     * table's speed of sound. The throat, combustor and nozzle states come from the Thermo models
     * instead.
     */
    private static final double G = 1.4;

    /** Isolator length over height at which the full normal-shock pressure rise can be held. */
    public static final double FULL_ISOLATOR = 10.0;

    /**
     * Scramjet input set. The throat area sets the air path, the internal
     * contraction sets the start margin, and the nozzle area ratio sets the
     * expansion.
     */
    public record Design(double captureAreaM2, double designMach, double[] rampAngles,
                         double throatAreaM2, double internalContraction,
                         double kineticEnergyEfficiency, double isolatorLengthOverHeight,
                         double combustorLengthM, double combustorAreaRatio,
                         double frictionFactor, double combustionEfficiency,
                         double nozzleAreaRatio, double nozzleVelocityCoefficient,
                         double injectantVelocityRatio, Fuel fuel) {

        public Design {
            Objects.requireNonNull(fuel, "fuel");
            // A null array becomes empty and then fails the length check below. The copy keeps
            // later changes to the caller's array out of the record.
            rampAngles = rampAngles == null ? new double[0] : rampAngles.clone();
            // The whole test is negated so that a NaN in any field also throws, since every
            // comparison with NaN is false.
            if (!(captureAreaM2 > 0.0 && designMach > 1.0 && rampAngles.length >= 1
                    && throatAreaM2 > 0.0 && throatAreaM2 < captureAreaM2
                    && internalContraction >= 1.0
                    && kineticEnergyEfficiency > 0.8 && kineticEnergyEfficiency <= 1.0
                    && isolatorLengthOverHeight >= 0.0
                    && combustorLengthM > 0.0 && combustorAreaRatio >= 1.0
                    && frictionFactor >= 0.0
                    && combustionEfficiency > 0.0 && combustionEfficiency <= 1.0
                    && nozzleAreaRatio >= 1.0
                    && nozzleVelocityCoefficient > 0.8 && nozzleVelocityCoefficient <= 1.0)) {
                throw new IllegalArgumentException("Scramjet parameters out of range");
            }
        }

        SupersonicInlet.Design ramps() {
            return new SupersonicInlet.Design(SupersonicInlet.Kind.RAMPS, designMach,
                    rampAngles, 1.0);
        }
    }

    /** One evaluated operating point. */
    public record Point(double thrustN, double fuelKgPerS, double airflowKgPerS,
                        Mode mode, boolean started, double captureRatio,
                        double combustorEntryMach, double combustorExitMach,
                        double combustorEntryK, double combustorEntryPa,
                        double ignitionDelayS, double residenceTimeS,
                        double isolatorPressureRatio, double exitSpeedMps,
                        double equivalenceRatio) {
        /**
         * Thrust over fuel weight flow in seconds, using standard gravity; e.g. 2000 N on 0.1 kg/s
         * gives about 2039 s. Zero fuel returns 0 instead of dividing by zero.
         */
        public double specificImpulse() {
            return fuelKgPerS > 0.0 ? thrustN / (fuelKgPerS * 9.80665) : 0.0;
        }
    }

    // -------------------------------------------------------------------------
    // Inlet
    // -------------------------------------------------------------------------

    /** Static pressure ratio p3/p0 for compressing the free stream to t3 with
     *  the given kinetic-energy efficiency. */
    public static double compressionPressureRatio(Thermo gas, GasState free,
                                                  double t3, double kineticEnergyEfficiency) {
        // Free-stream total enthalpy, conserved through the adiabatic inlet.
        double ht = gas.enthalpy(free.temperatureK())
                + 0.5 * free.speedMps() * free.speedMps();
        // tx is where an isentropic expansion from the compressed state back to free-stream
        // pressure would end, keeping only the efficiency share of the kinetic energy. The
        // entropy-function difference from tx to t3 is then the isentropic pressure ratio. With
        // efficiency 1, tx is the free-stream temperature and the compression is isentropic.
        double tx = gas.temperatureAtEnthalpy(ht
                - 0.5 * kineticEnergyEfficiency * free.speedMps() * free.speedMps());
        return Math.exp((gas.entropyFunction(t3) - gas.entropyFunction(tx)) / gas.gasConstant());
    }

    /** Supersonic throat state reached by compressing the free stream with the
     *  given kinetic-energy efficiency at the given mass flux. Returns null when
     *  the flux exceeds the sonic maximum along that compression path. */
    static GasState throat(Thermo air, GasState free, double etaKE, double flux) {
        double ht = air.enthalpy(free.temperatureK())
                + 0.5 * free.speedMps() * free.speedMps();
        // Each candidate static temperature fixes the whole state: speed from constant total
        // enthalpy, pressure from the compression path. The floor keeps the speed, and so the
        // Mach, above zero near stagnation.
        DoubleFunction<GasState> at = t3 -> {
            double v = Math.sqrt(Math.max(0.0, 2.0 * (ht - air.enthalpy(t3))));
            return new GasState(t3, free.pressurePa()
                    * compressionPressureRatio(air, free, t3, etaKE),
                    Math.max(1e-6, v));
        };
        // Bracket from the free-stream temperature (flight Mach) to the stagnation temperature
        // (zero speed); lo stays on the supersonic side.
        double lo = free.temperatureK();
        double hi = air.temperatureAtEnthalpy(ht);
        // Mach falls as the static temperature rises: bisect for the sonic point
        for (int i = 0; i < 100 && hi - lo > 1e-9 * hi; i++) {
            double t = 0.5 * (lo + hi);
            if (at.apply(t).mach(air) > 1.0) {
                lo = t;
            } else {
                hi = t;
            }
        }
        double tSonic = 0.5 * (lo + hi);
        // Along this path the mass flux peaks at the sonic point, so a larger flux has no
        // supersonic root.
        if (flux > at.apply(tSonic).massFlux(air)) {
            return null;
        }
        // The second bisection stays between free stream and sonic, where the flux rises with
        // temperature, so the root found is the supersonic one.
        lo = free.temperatureK();
        hi = tSonic;
        for (int i = 0; i < 100 && hi - lo > 1e-10 * hi; i++) {
            double t = 0.5 * (lo + hi);
            if (at.apply(t).massFlux(air) < flux) {
                lo = t;
            } else {
                hi = t;
            }
        }
        return at.apply(0.5 * (lo + hi));
    }

    // -------------------------------------------------------------------------
    // Combustor marching
    // -------------------------------------------------------------------------

    /**
     * Combustor-entry state at Mach m with the given total temperature and
     * mass flux.
     */
    private static GasState entryAt(Thermo air, double tt, double flux, double m) {
        // the reference total pressure only fixes the shape; the pressure is rescaled to the flux
        GasState shape = ThermalFlow.atMach(air, tt, 100000.0, m);
        // Ideal gas: density is p/(R·T) and flux is density times speed, so the pressure that
        // carries the given flux is flux·R·T/V.
        double p = flux * air.gasConstant() * shape.temperatureK() / shape.speedMps();
        return new GasState(shape.temperatureK(), p, shape.speedMps());
    }

    /** Number of march segments in the combustor. */
    private static final int STEPS = 8;

    /**
     * March the combustor in {@link #STEPS} slices, injecting the fuel/air
     * ratio {@code f} and releasing heat for at most {@code fBurned}.
     * Returns null, and sets {@code choked[0]} when given, if a slice chokes.
     */
    private static GasState march(Design d, GasState entry, double f, double fBurned, boolean[] choked) {
        // Cleared first so one array can be reused across the dual-mode bisection.
        if (choked != null) choked[0] = false;
        double segLen = d.combustorLengthM() / STEPS;
        double a3 = d.throatAreaM2();
        double a4 = a3 * d.combustorAreaRatio();
        double eta = d.combustionEfficiency();
        double lhv = d.fuel().lowerHeatingValueJPerKg();
        GasState s_ = entry;
        for (int i = 0; i < STEPS; i++) {
            double fBefore   = f * i       / STEPS;   // cumulative fuel/air before this segment
            double fAfter    = f * (i + 1) / STEPS;   // cumulative fuel/air after
            // Composition at the slice midpoint, never richer than fBurned; fuel beyond that adds
            // mass only.
            double fMid      = Math.min(fBurned, f * (i + 0.5) / STEPS);  // gas composition
            Thermo gas = fMid > 0.0 ? new GasPath.Mix(d.fuel(), fMid) : Gas.AIR;
            // Heat is released only for the burned share of the fuel.
            double heat = eta * fBurned / STEPS * lhv / (1.0 + fBefore);
            // Fuel mass injected in this segment per unit of flow entering it.
            double added = (fAfter - fBefore) / (1.0 + fBefore);
            // Heat is spread evenly over the slices and divided by 1 + fBefore to be per kilogram
            // of gas entering the slice; e.g. f = 0.03 gives fBefore = 0.015 in slice 4. The area
            // grows linearly from the throat to the combustor exit.
            QuasiOneD.Segment seg = new QuasiOneD.Segment(
                    segLen, a3 + (a4 - a3) * i / STEPS, a3 + (a4 - a3) * (i + 1) / STEPS,
                    heat, d.frictionFactor(), Double.NaN, added, d.injectantVelocityRatio());
            QuasiOneD.Result r = QuasiOneD.march(gas, seg, s_, 40);
            // A choked slice ends the march with no exit state.
            if (r.choked()) {
                if (choked != null) choked[0] = true;
                return null;
            }
            s_ = r.exit();
        }
        return s_;
    }

    // -------------------------------------------------------------------------
    // Operating point
    // -------------------------------------------------------------------------

    /**
     * One steady point at the given throttle. {@code lit=false} runs the
     * engine without fuel.
     */
    public static Point at(Design d, Turbojet.Flight flight, double equivalenceRatio,
                           boolean lit, boolean wasStarted) {
        Thermo air = Gas.AIR;
        double mach = flight.mach();
        double v0 = flight.speedMps();
        // Ideal-gas free-stream density; full is the mass flow through the whole capture area.
        double rho0 = flight.pressurePa() / (air.gasConstant() * flight.temperatureK());
        double full = rho0 * v0 * d.captureAreaM2();
        // A negative throttle runs as zero.
        double phi = Math.max(0.0, equivalenceRatio);

        // --- inlet: all ramp shocks attached ---------------------------------
        if (mach <= 1.05) {
            return unstarted(d, flight, full, phi);
        }
        double m1 = mach;
        for (double a : d.rampAngles()) {
            // The Mach test comes first because a maximum deflection exists only for supersonic
            // flow. A steeper ramp detaches the shock and the inlet unstarts.
            if (m1 <= 1.0 || a > ObliqueShock.maxDeflection(m1, G)[0]) {
                return unstarted(d, flight, full, phi);
            }
            m1 = ObliqueShock.of(m1, a, G, false).machBehind();
        }
        if (m1 <= 1.05) {
            return unstarted(d, flight, full, phi);
        }

        // Start check: Kantrowitz contraction to start, isentropic contraction
        // to stay started.
        if (!started(d, mach, wasStarted)) {
            return unstarted(d, flight, full, phi);
        }
        double capture = SupersonicInlet.captureRatio(d.ramps(), mach);
        double airflow = full * capture;

        // --- throat state matching the captured mass flux --------------------
        GasState free = new GasState(flight.temperatureK(), flight.pressurePa(), v0);
        GasState s3 = throat(air, free, d.kineticEnergyEfficiency(),
                airflow / d.throatAreaM2());
        if (s3 == null) {
            return unstarted(d, flight, full, phi);
        }

        // Stoichiometric fuel/air ratio, so an equivalence ratio of 1 gives f = fst.
        double fst = 1.0 / d.fuel().stoichiometricAirFuel();
        double f = phi * fst;                       // engine-level fuel/air ratio
        double tau = d.fuel().ignitionDelayS(s3.temperatureK(), s3.pressurePa());
        // The 1 m/s floor keeps the residence time finite.
        double residence = d.combustorLengthM() / Math.max(1.0, s3.speedMps());
        // Spilled air loses momentum from flight speed down to the speed behind the first ramp
        // shock; finish subtracts this as drag.
        double spill = (full - airflow) * (v0 - firstShockSpeed(d, flight));

        if (lit && !(phi <= 0.0)) {
            // try supersonic combustion first
            GasState s4 = march(d, s3, f, Math.min(f, fst), null);
            if (s4 != null) {
                return finish(d, flight, airflow, f, Mode.SCRAM, capture, s3, s4, s3,
                        tau, residence, 1.0, spill, phi);
            }
            // --- scram chokes: look for a dual-mode solution ------------------
            // Bisect the subsonic combustor-entry Mach between the normal-shock
            // value and just below sonic for the highest entry Mach whose march
            // does not choke.
            GasState ns = NormalShock.behind(air, s3);
            double mns = ns.mach(air);
            double tt3 = s3.totalTemperature(air);
            double flux = airflow / d.throatAreaM2();
            double lo = mns;
            double hi = 0.999;                    // just below sonic
            GasState entry = null;
            GasState exit = null;
            boolean[] choked = new boolean[1];
            // The normal-shock entry Mach is the slowest entry tried; if it chokes, the dual-mode
            // search has nothing to bracket.
            if (march(d, entryAt(air, tt3, flux, lo), f, Math.min(f, fst), choked) == null
                    || choked[0]) {
                // even the slowest entry chokes: no dual-mode solution
                return unstarted(d, flight, full, phi);
            }
            // lo always holds a non-choking entry Mach and hi a choking one; 50 halvings leave a
            // negligible bracket.
            for (int i = 0; i < 50; i++) {
                double me = 0.5 * (lo + hi);
                GasState e = entryAt(air, tt3, flux, me);
                GasState x = march(d, e, f, Math.min(f, fst), choked);
                if (x == null || choked[0]) {
                    hi = me;
                } else {
                    lo = me;
                    entry = e;
                    exit = x;
                }
            }
            if (entry == null) {                  // no bisection step succeeded: use the lower bound
                entry = entryAt(air, tt3, flux, lo);
                exit = march(d, entry, f, Math.min(f, fst), choked);
            }
            // Pressure rise the isolator must supply from the throat to the subsonic combustor
            // entry.
            double rise = entry.pressurePa() / s3.pressurePa();
            // the isolator absorbs at most its designed fraction of the
            // normal-shock rise; beyond that this mode cannot hold the shock
            double hold = 1.0 + (ns.pressurePa() / s3.pressurePa() - 1.0)
                    * Math.min(1.0, d.isolatorLengthOverHeight() / FULL_ISOLATOR);
            // E.g. a normal-shock ratio of 4.5 with length over height 5 gives a hold of 1 +
            // 3.5·0.5 = 2.75. The tiny factor lets a rise equal to the hold up to rounding pass.
            if (rise > hold * 1.000000001) {
                return unstarted(d, flight, full, phi);
            }
            double residenceDual = d.combustorLengthM() / Math.max(1.0, entry.speedMps());
            return finish(d, flight, airflow, f, Mode.DUAL, capture, entry, exit, s3,
                    d.fuel().ignitionDelayS(entry.temperatureK(), entry.pressurePa()),
                    residenceDual, rise, spill, phi);
        }
        // Without fuel the combustor only adds friction and area change.
        GasState s4 = march(d, s3, 0.0, 0.0, null);
        if (s4 == null) {
            // even the unfuelled combustor chokes: the inlet cannot stay started
            return unstarted(d, flight, full, phi);
        }
        return finish(d, flight, airflow, 0.0, Mode.OFF, capture, s3, s4, s3,
                tau, residence, 1.0, spill, 0.0);
    }

    /** Whether the inlet is started at this flight Mach: every ramp shock is
     *  attached and the internal contraction meets the Kantrowitz limit, or,
     *  for an engine that was already started, the isentropic limit. */
    public static boolean started(Design d, double mach, boolean wasStarted) {
        // Same shock checks as the operating point, but with the 1.05 margin on each ramp's
        // upstream Mach as well.
        double m1 = mach;
        for (double a : d.rampAngles()) {
            if (m1 <= 1.05 || a > ObliqueShock.maxDeflection(m1, G)[0]) {
                return false;
            }
            m1 = ObliqueShock.of(m1, a, G, false).machBehind();
        }
        if (m1 <= 1.05) {
            return false;
        }
        // Throat-to-entry area ratio. Starting needs at least the Kantrowitz ratio. Once started,
        // the inlet holds down to the smaller isentropic ratio, which gives hysteresis between
        // starting and unstarting.
        double throatShare = 1.0 / d.internalContraction();
        return throatShare >= PerfectGas.kantrowitzContraction(m1, G)
                || (wasStarted && throatShare >= PerfectGas.isentropicContraction(m1, G));
    }

    private static Point finish(Design d, Turbojet.Flight flight, double airflow, double f,
                                Mode mode, double capture, GasState entry, GasState exit,
                                GasState s3, double tau, double residence,
                                double rise, double spill, double phi) {
        // Same composition rule as march: fuel beyond stoichiometric is not burned.
        Thermo gas = f > 0.0
                ? new GasPath.Mix(d.fuel(), Math.min(f, 1.0 / d.fuel().stoichiometricAirFuel()))
                : Gas.AIR;
        double flow = airflow * (1.0 + f);
        double tt = exit.totalTemperature(gas);
        double pt = exit.totalPressure(gas);
        // Nozzle exit area is the throat area times the combustor and nozzle area ratios.
        double a9 = d.throatAreaM2() * d.combustorAreaRatio() * d.nozzleAreaRatio();
        double ambientPa = flight.pressurePa();
        // Supersonic exit at the nozzle area; if that overexpands below 40% of
        // ambient, expand only to that pressure and use the matching area.
        GasState e9 = ThermalFlow.atMassFlux(gas, tt, pt, flow / a9, true);
        double area = a9;
        // Applies only when total pressure exceeds ambient. The matching area comes from the flux
        // at the capped pressure.
        if (e9.pressurePa() < 0.4 * ambientPa && pt > ambientPa) {
            e9 = ThermalFlow.expand(gas, tt, pt, 0.4 * ambientPa);
            area = flow / e9.massFlux(gas);
        }
        double v9 = d.nozzleVelocityCoefficient() * e9.speedMps();
        // Exit momentum minus ram drag, plus pressure thrust over the area actually used, minus
        // spill drag. The velocity coefficient scales only the momentum term.
        double thrust = flow * v9 - airflow * flight.speedMps()
                + (e9.pressurePa() - ambientPa) * area - spill;
        // Entry Mach uses air properties, while exit Mach uses the mixture.
        return new Point(thrust, f * airflow, airflow, mode, true, capture,
                entry.mach(Gas.AIR), exit.mach(gas),
                entry.temperatureK(), entry.pressurePa(), tau, residence, rise, v9, phi);
    }

    private static Point unstarted(Design d, Turbojet.Flight flight, double full, double phi) {
        double mach = flight.mach();
        double v0 = flight.speedMps();
        // the captured stream is slowed to the speed behind a normal shock
        double behind = mach > 1.0
                ? v0 * NormalShock.of(mach, G).machBehind()
                    * Math.sqrt(NormalShock.of(mach, G).temperatureRatio()) / mach
                : 0.5 * v0;
        // Behind a normal shock V2 = V0·M2·√(T2/T0)/M0; subsonic flight assumes half speed. The
        // whole capture flow loses that momentum and no fuel is burned.
        double thrust = -full * (v0 - behind);
        return new Point(thrust, 0.0, 0.0, Mode.UNSTART, false, 0.0,
                Double.NaN, Double.NaN, flight.temperatureK(), flight.pressurePa(),
                Double.POSITIVE_INFINITY, 0.0, 1.0, 0.0, phi);
    }

    /** Speed behind the first ramp shock, at which spilled air leaves. */
    private static double firstShockSpeed(Design d, Turbojet.Flight flight) {
        double mach = flight.mach();
        double v0 = flight.speedMps();
        // Index 0 always exists because Design requires at least one ramp.
        ObliqueShock o = ObliqueShock.of(mach, d.rampAngles()[0], G, false);
        return v0 * o.machBehind() * Math.sqrt(o.temperatureRatio()) / mach;
    }

    // =========================================================================
    // Throttle-deck tables
    // =========================================================================

    /**
     * Precomputed operating map over Mach, equivalence ratio and ambient
     * temperature, built at sea-level pressure; the pressure-scaled fields are
     * rescaled by the ambient pressure at query time.
     */
    public record Map(Design design, double[] mach, double[] phi, double[] temperature,
                      double[][][][] values, Mode[][][] modes) {

        static final int FIELDS = 8;
        static final int THRUST = 0, FUEL = 1, AIR = 2, ENTRY_K = 3, ENTRY_P = 4,
                RESIDENCE = 5, ENTRY_MACH = 6, EXIT_MACH = 7;

        public static Map build(Design d, double machMin, double machMax, double maxPhi) {
            // Mach step 0.25, rounded up so machMax is covered; e.g. 4 to 8 gives 17 points. A
            // range that is not a multiple of 0.25 overshoots machMax.
            int nm = (int) Math.ceil((machMax - machMin) / 0.25) + 1;
            // Lit columns sit at 0, 0.2, …; e.g. maxPhi 1.0 gives 6 of them, plus the unlit
            // column, 7 in all.
            int np = (int) Math.ceil(maxPhi / 0.2) + 1;
            double[] mach = new double[nm];
            // phi[0] is the unlit row; the lit columns run from 0 in steps of 0.2
            double[] phi = new double[np + 1];
            // Query interpolation assumes exactly these three temperatures, ascending.
            double[] temps = {216.65, 250.0, 288.15};
            for (int i = 0; i < nm; i++) mach[i] = machMin + 0.25 * i;
            phi[0] = 0.0;
            for (int j = 0; j < np; j++) phi[j + 1] = 0.2 * j;
            double[][][][] v = new double[FIELDS][temps.length][nm][np + 1];
            Mode[][][] modes = new Mode[temps.length][nm][np + 1];
            for (int k = 0; k < temps.length; k++) {
                for (int i = 0; i < nm; i++) {
                    Turbojet.Flight f = new Turbojet.Flight(temps[k], 101325.0,
                            mach[i] * Math.sqrt(G * Gas.AIR.gasConstant() * temps[k]));
                    for (int j = 0; j <= np; j++) {
                        // Every point is evaluated as already started, so the table uses the
                        // isentropic start limit.
                        Point p = Scramjet.at(d, f, phi[j], j > 0, true);
                        double[] row = {p.thrustN(), p.fuelKgPerS(), p.airflowKgPerS(),
                                p.combustorEntryK(), p.combustorEntryPa(), p.residenceTimeS(),
                                p.combustorEntryMach(), p.combustorExitMach()};
                        for (int q = 0; q < FIELDS; q++) {
                            // forces, flows and pressure scale with ambient
                            // pressure; temperature, residence and Mach do not
                            v[q][k][i][j] = (q == ENTRY_K || q == RESIDENCE
                                    || q >= ENTRY_MACH) ? row[q] : row[q] / 101325.0;
                        }
                        modes[k][i][j] = p.mode();
                    }
                }
            }
            return new Map(d, mach, phi, temps, v, modes);
        }

        /** Interpolated query with ambient-pressure scaling. */
        public Point at(Turbojet.Flight flight, double equivalenceRatio, boolean lit) {
            // Queries outside the table hold the edge values rather than extrapolating.
            double m = Math.clamp(flight.mach(), mach[0], mach[mach.length - 1]);
            double xm = (m - mach[0]) / 0.25;
            // The cap keeps i + 1 in range; at the top Mach, wm becomes 1 on the last interval.
            int i = Math.min((int) xm, mach.length - 2);
            double wm = xm - i;
            double t = Math.clamp(flight.temperatureK(), temperature[0],
                    temperature[temperature.length - 1]);
            int k = t <= temperature[1] ? 0 : 1;
            double xt = (t - temperature[k]) / (temperature[k + 1] - temperature[k]);
            double ph = lit ? Math.clamp(equivalenceRatio, 0.0, phi[phi.length - 1]) : 0.0;
            final int j;
            final double wp;
            if (!lit) {
                j = 0;
                wp = 0.0;
            } else {
                double xp = ph / 0.2;
                // Lit column j holds phi 0.2·(j − 1); the cap keeps j + 1 in range. E.g. ph 0.5
                // gives xp 2.5, j 3, wp 0.5, between 0.4 and 0.6.
                j = 1 + Math.min((int) xp, phi.length - 3);
                wp = xp - (j - 1);
            }
            double[] r = new double[FIELDS];
            for (int q = 0; q < FIELDS; q++) {
                double[][][] f = values[q];
                // Bilinear in Mach and temperature at column j; when lit, a second such value at
                // column j + 1 is blended by wp.
                double a = lerp(f[k][i][j], f[k][i + 1][j], wm);
                double b = lerp(f[k + 1][i][j], f[k + 1][i + 1][j], wm);
                double lo = lerp(a, b, xt);
                if (lit) {
                    double a2 = lerp(f[k][i][j + 1], f[k][i + 1][j + 1], wm);
                    double b2 = lerp(f[k + 1][i][j + 1], f[k + 1][i + 1][j + 1], wm);
                    lo = lerp(lo, lerp(a2, b2, xt), wp);
                }
                r[q] = lo;
            }
            double ambientPa = flight.pressurePa();
            // the mode is taken from the nearest table vertex, not interpolated
            Mode mode = modes[xt < 0.5 ? k : k + 1][wm < 0.5 ? i : i + 1][lit && wp >= 0.5 ? j + 1 : j];
            double entryP = r[ENTRY_P] * ambientPa;
            // Ignition delay is recomputed from the interpolated entry state; unstarted keeps the
            // infinite delay.
            double tau = mode != Mode.UNSTART && r[ENTRY_K] > 0.0 && entryP > 0.0
                    ? design.fuel().ignitionDelayS(r[ENTRY_K], entryP)
                    : Double.POSITIVE_INFINITY;
            // Capture ratio, isolator ratio and exit speed are not tabulated, so they come back as
            // NaN.
            return new Point(r[THRUST] * ambientPa, r[FUEL] * ambientPa, r[AIR] * ambientPa,
                    mode, mode != Mode.UNSTART, Double.NaN, r[ENTRY_MACH], r[EXIT_MACH],
                    r[ENTRY_K], entryP, tau, r[RESIDENCE], Double.NaN, Double.NaN,
                    lit ? ph : 0.0);
        }

        private static double lerp(double a, double b, double w) {
            // Unstarted points store NaN Mach; a NaN corner yields the other value, and only two
            // NaN inputs give NaN.
            if (Double.isNaN(a)) return b;
            if (Double.isNaN(b)) return a;
            return a + (b - a) * w;
        }
    }
}
