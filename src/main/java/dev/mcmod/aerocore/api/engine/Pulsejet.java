/*
 * Simulates a pulsejet as one-dimensional unsteady gas flow in a duct of varying area and reports
 * time-averaged thrust, airflow, frequency and pressure swing. Design checks the geometry and
 * gives the duct area at any position. run builds a Solver, which advances five conserved
 * quantities per cell with a two-stage scheme and HLLC face fluxes, then applies mixing,
 * combustion and wall heat loss each step. After a warm-up the solver records chamber pressure and
 * boundary fluxes, finds cycles from upward mean crossings and averages over whole cycles into a
 * Cycle. Map runs the solver over a speed-by-fuel grid in parallel and interpolates, scaling by
 * corrected temperature and pressure ratios.
 */
package dev.mcmod.aerocore.api.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * The resonant pulsejet: a quasi-one-dimensional unsteady flow through the duct, solved on a
 * row of finite-volume cells for mass, momentum, energy, fuel and burned gas.
 * <p>
 * Two designs share the duct and differ in what sits at the head of it.
 * {@link Kind#VALVED} carries spring reeds, modelled as a damped mass-spring that opens with
 * the pressure drop across it. {@link Kind#VALVELESS} has a long intake pipe with an open end.
 */
public final class Pulsejet {
    static final double GAMMA = 1.35;
    static final double R = 287.05287;
    /**
     * With these values CV = 287.05287 / 0.35 ≈ 820.2 J/(kg K), and CP ≈ 1107.2 J/(kg K).
     */
    static final double CV = R / (GAMMA - 1);
    static final double CP = GAMMA * CV;
    /**
     * Multiplies the reed area and the reed opening fraction in leftBoundary to give the effective
     * flow area.
     */
    static final double DISCHARGE = 0.60;
    /**
     * Damping ratio of the reed mass-spring in moveReeds.
     */
    static final double REED_DAMPING = 0.1;
    // Wall friction factor.
    static final double FRICTION = 0.004;
    static final double ENTRY_LOSS = 0.5;
    /**
     * Scales the velocity-driven diffusivity in mix, which is MIXING times mean speed plus
     * STILL_AIR times face diameter.
     */
    static final double MIXING = 0.02;
    /**
     * The burn rate constant is EBU_A divided by the design mixing time.
     */
    static final double EBU_A = 4.0;
    static final double EBU_B = 0.5;
    /**
     * For this many simulated seconds, combustion runs without the pressure gate, acting as the
     * initial spark.
     */
    static final double SPARK_S = 0.003;
    // Enhancement of the pulsating-flow heat transfer over the steady Dittus-Boelter value.
    static final double HEAT_ENHANCEMENT = 2.5;
    /**
     * Used with SIGMA for the radiation between the shell and ambient in wall().
     */
    static final double EMISSIVITY = 0.8;
    // Effective heat transfer to the still mass of air around the shell.
    static final double STILL_AIR = 10.0;
    static final double SIGMA = 5.670374e-8;
    /**
     * Time constant in seconds of the running means of the heat-transfer coefficients. Each step
     * blends with weight min(1, dt / WALL_MEAN).
     */
    static final double WALL_MEAN = 0.02;
    /**
     * Conserved variables per cell: density, momentum, total energy, fuel density and burned-gas
     * density, in that order.
     */
    static final int NV = 5;

    public enum Kind {VALVED, VALVELESS}

    /**
     * The measured shape of this particular jet.
     *
     * @param intakeLengthM   valveless only, the suction pipe ahead of the chamber. Unused for
     *                        a valved design.
     * @param valveAreaM2     valved only, total reed area.
     * @param valveOpeningPa  valved only, pressure drop at which the reeds are fully open. A
     *                        stiffer reed is larger here and opens later.
     * @param reedFrequencyHz valved only, mass-spring natural frequency.
     * @param mixingTimeS     time scale over which fuel mixes and burns in the chamber.
     */
    public record Design(Kind kind, double intakeDiameterM, double intakeLengthM, double valveAreaM2,
                         double valveOpeningPa, double reedFrequencyHz,
                         double chamberDiameterM, double chamberLengthM,
                         double taperLengthM, double tailDiameterM, double tailLengthM,
                         boolean intakeFacesRear, double mixingTimeS,
                         double combustionEfficiency, Fuel fuel) {

        /**
         * Each condition is written as !(x > 0), so NaN fails as well as zero or negative values.
         * Reed fields are only checked for VALVED and intake fields only for VALVELESS. Intake
         * diameter is not checked for a valved design.
         */
        public Design {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(fuel, "fuel");
            if (!(chamberDiameterM > 0 && chamberLengthM > 0 && taperLengthM >= 0 && tailDiameterM > 0
                    && tailLengthM > 0 && mixingTimeS > 0
                    && combustionEfficiency > 0 && combustionEfficiency <= 1)) {
                throw new IllegalArgumentException(
                        "A pulsejet needs a chamber, a tailpipe, a mixing time and an efficiency in (0, 1]");
            }
            if (kind == Kind.VALVED
                    && (!(valveAreaM2 > 0) || !(valveOpeningPa > 0) || !(reedFrequencyHz > 0))) {
                throw new IllegalArgumentException(
                        "A valved pulsejet needs a valve area, an opening pressure and a reed frequency");
            }
            if (kind == Kind.VALVELESS && (!(intakeDiameterM > 0) || !(intakeLengthM > 0))) {
                throw new IllegalArgumentException("A valveless pulsejet needs an intake pipe");
            }
        }

        /**
         * A valved jet has no intake pipe, so any given intake length is ignored by length() and
         * area().
         */
        public double intakeLength() {
            return kind == Kind.VALVELESS ? intakeLengthM : 0.0;
        }

        /** Overall length of the intake, chamber, taper and tailpipe. */
        public double length() {
            return intakeLength() + chamberLengthM + taperLengthM + tailLengthM;
        }

        /**
         * Stoichiometric fuel flow for a quarter of the chamber air per cycle, at the
         * quarter-wave frequency of the whole duct.
         */
        public double nominalFuelKgPerS() {
            // The frequency is a fixed constant's square root over four times the overall length,
            // so halving the duct doubles it.
            double frequency = Math.sqrt(387521.3745) / (4.0 * length());
            // π/16·D²·L is a quarter of the chamber volume (π/4·D²·L). For D = 0.1 m and L = 0.3 m
            // this is 5.89e-4 m³; multiplied by the fixed density and the frequency it gives air
            // mass per second.
            double air = Math.PI / 16 * chamberDiameterM * chamberDiameterM * chamberLengthM
                    * 1.225 * frequency;
            return air / fuel.stoichiometricAirFuel();
        }

        /** Duct area at coordinate x measured from the intake face. */
        double area(double x) {
            double startChamber = intakeLength();
            double startTaper = startChamber + chamberLengthM;
            double endTaper = startTaper + taperLengthM;
            double diameter;
            if (x < startChamber) {
                diameter = intakeDiameterM;
            } else if (x < startTaper) {
                diameter = chamberDiameterM;
            } else if (x < endTaper) {
                diameter = chamberDiameterM + (tailDiameterM - chamberDiameterM) * (x - startTaper) / taperLengthM;
            } else {
                diameter = tailDiameterM;
            }
            return 0.25 * Math.PI * diameter * diameter;
        }
    }

    /**
     * One simulated operating point, means over the whole cycles after the warm-up.
     *
     * @param thrustN             time-averaged, never positive unless the jet is running
     * @param pressureAmplitudePa half peak-to-peak at the chamber midpoint
     * @param peakTemperatureK    hottest gas cell seen after the warm-up
     * @param wallTemperatureK    hottest of the shell temperatures
     */
    public record Cycle(double thrustN, double fuelKgPerS, double airflowKgPerS,
                        double frequencyHz, double pressureAmplitudePa,
                        double peakTemperatureK, double wallTemperatureK, boolean running,
                        double[] pressureTrace, double burnedFraction) {

        /**
         * Thrust-specific fuel consumption in kg/(N s). It is infinite when thrust is zero or
         * negative.
         */
        public double tsfc() {
            return thrustN > 0 ? fuelKgPerS / thrustN : Double.POSITIVE_INFINITY;
        }
    }

    /** Runs the model and measures the last ~60% of it. */
    public static Cycle run(Design d, Turbojet.Flight f, double fuelKgPerS, int cells, double seconds) {
        // Negative fuel flow is treated as zero.
        return new Solver(d, f, Math.max(0, fuelKgPerS), cells).run(seconds);
    }

    public static Cycle run(Design d, Turbojet.Flight f, double fuelKgPerS) {
        // Defaults to 120 cells and half a simulated second.
        return run(d, f, fuelKgPerS, 120, 0.5);
    }

    // ---- Map ----

    /**
     * Precomputed cycles over a grid of flight speed and fuel flow at sea level, looked up
     * bilinearly with the corrected speed and fuel flow of any other condition.
     */
    public static final class Map {
        /**
         * Grid nodes run from zero to the top value inclusive: six speeds in fifths and seven fuel
         * flows in sixths.
         */
        static final int SPEEDS = 6;
        static final int FUELS = 7;

        final Design design;
        final double topSpeed;
        final double topFuel;
        final Cycle[][] cycles;

        private Map(Design design, double topSpeed, double topFuel, Cycle[][] cycles) {
            this.design = design;
            this.topSpeed = topSpeed;
            this.topFuel = topFuel;
            this.cycles = cycles;
        }

        public static Map build(Design d, double topSpeedMps, double topFuelKgPerS) {
            if (!(topSpeedMps > 0 && topFuelKgPerS > 0)) {
                throw new IllegalArgumentException("A map needs a top speed and a top fuel flow");
            }
            Cycle[][] cycles = new Cycle[SPEEDS][FUELS];
            // Each index k writes its own array slot, so the parallel runs share no mutable state.
            // For example, k = 15 gives i = 2 and j = 1, which is 0.4 of top speed and one sixth
            // of top fuel.
            IntStream.range(0, SPEEDS * FUELS).parallel().forEach(k -> {
                int i = k / FUELS;
                int j = k % FUELS;
                Turbojet.Flight f = Turbojet.Flight.sea(topSpeedMps * i / (SPEEDS - 1));
                double fuel = topFuelKgPerS * j / (FUELS - 1);
                // Map points use a coarser grid (80 cells) and a shorter run (0.4 s) than the
                // default run.
                cycles[i][j] = run(d, f, fuel, 80, 0.4);
            });
            return new Map(d, topSpeedMps, topFuelKgPerS, cycles);
        }

        public Design design() {
            return design;
        }

        public double topSpeedMps() {
            return topSpeed;
        }

        public double topFuelKgPerS() {
            return topFuel;
        }

        public Cycle cycle(int i, int j) {
            return cycles[i][j];
        }

        /** Interpolated cycle at any flight condition and fuel flow, scaled to that condition. */
        public Cycle at(Turbojet.Flight f, double fuelKgPerS) {
            // theta and delta are the temperature and pressure ratios to the sea-level values the
            // grid was built at.
            double theta = f.temperatureK() / 288.15;
            double delta = f.pressurePa() / 101325.0;
            double root = Math.sqrt(theta);
            // Corrected speed v/√θ is mapped onto grid coordinates and clamped to the grid. At sea
            // level, 100 m/s with a 200 m/s top speed gives x = 0.5 · 5 = 2.5.
            double x = Math.clamp(f.speedMps() / root / topSpeed * (SPEEDS - 1), 0, SPEEDS - 1);
            // Corrected fuel flow ṁ·√θ/δ, with negative flow treated as zero, is mapped the same
            // way onto the fuel axis.
            double y = Math.clamp(Math.max(0, fuelKgPerS) * root / delta / topFuel * (FUELS - 1),
                    0, FUELS - 1);

            // Capping at the second-to-last node keeps i + 1 inside the grid. A coordinate at the
            // top edge, x = 5, gives i = 4 and fx = 1, which selects the last node entirely.
            int i = Math.min((int) x, SPEEDS - 2);
            int j = Math.min((int) y, FUELS - 2);
            double fx = x - i;
            double fy = y - j;

            // Bilinear weights for the four corners. They always sum to one.
            double[] w = {(1 - fx) * (1 - fy), (1 - fx) * fy, fx * (1 - fy), fx * fy};
            Cycle[] c = {cycles[i][j], cycles[i][j + 1], cycles[i + 1][j], cycles[i + 1][j + 1]};

            double thrust = 0;
            double air = 0;
            double freq = 0;
            double amp = 0;
            double peak = 0;
            double wall = 0;
            double burned = 0;
            double run = 0;
            double freqW = 0;
            for (int k = 0; k < 4; k++) {
                thrust += w[k] * c[k].thrustN();
                air += w[k] * c[k].airflowKgPerS();
                amp += w[k] * c[k].pressureAmplitudePa();
                peak += w[k] * c[k].peakTemperatureK();
                wall += w[k] * c[k].wallTemperatureK();
                burned += w[k] * c[k].burnedFraction();
                // Frequency is averaged only over running corners, so the zero frequency of a
                // stalled node does not drag the mean down. The point counts as running when
                // running corners carry at least half the weight.
                if (c[k].running()) {
                    run += w[k];
                    freq += w[k] * c[k].frequencyHz();
                    freqW += w[k];
                }
            }
            boolean running = run >= 0.5;
            // The trace and the shape of the report come from the nearest node whole, blending
            // two waveforms would smear the lobes into each other.
            Cycle nearest = c[(fx < 0.5 ? 0 : 2) + (fy < 0.5 ? 0 : 1)];
            double[] trace = nearest.pressureTrace().clone();
            double p0 = f.pressurePa();
            for (int k = 0; k < trace.length; k++) {
                // The grid traces were taken around 101325 Pa. Each deviation is scaled by delta
                // and re-centred on the local ambient pressure.
                trace[k] = p0 + (trace[k] - 101325.0) * delta;
            }
            // Thrust and pressure amplitude scale with δ, airflow with δ/√θ, frequency with √θ and
            // peak gas temperature with θ. Wall temperature and burned fraction are taken
            // unscaled. A stalled point keeps only negative thrust.
            return new Cycle(running ? thrust * delta : Math.min(0, thrust) * delta,
                    fuelKgPerS,
                    air * delta / root,
                    running && freqW > 0 ? freq / freqW * root : 0,
                    amp * delta,
                    peak * theta,
                    wall,
                    running, trace, burned);
        }
    }

    // ---- Solver ----

    static final class Solver {
        final Design d;
        final int n;
        final double dx;

        final double p0;
        final double t0;
        final double pt0;
        final double tt0;
        final double v0;
        final double fuel;
        final double afr;
        final double lhv;

        /**
         * Simulated time advanced by step(); burn() compares it with SPARK_S.
         */
        double time;
        final double lightAbove;
        /**
         * Reed opening as a fraction from 0 (shut) to 1 (fully open), with reedV its rate of
         * change.
         */
        double reedX;
        double reedV;
        double boundaryMass;

        /**
         * Net mass rate into the duct through both end faces, in kg/s, from the latest rates()
         * call.
         */
        double edgeRate;

        /**
         * There are n + 1 face areas at the cell edges and n cell-centre areas used for volumes.
         */
        final double[] areaFace;
        final double[] areaCell;
        final double[] wallT;
        /**
         * Running means of the inner heat-transfer coefficient h and of h·T, which set the wall
         * temperature in wall().
         */
        final double[] hMean;
        final double[] htMean;
        /**
         * Outer heat-transfer coefficient of the shell, used in wall().
         */
        final double outside;
        /**
         * Conserved state indexed u[variable][cell], with variables ordered as listed at NV.
         */
        double[][] u;

        /**
         * Cell at the chamber midpoint whose pressure is recorded in the trace.
         */
        final int chamberProbe;
        /**
         * Fuel is injected into cells injectFrom inclusive to injectTo exclusive.
         */
        final int injectFrom;
        final int injectTo;

        Solver(Design d, Turbojet.Flight f, double fuelKgPerS, int cells) {
            this.d = d;
            // The solver uses at least 30 cells whatever is requested.
            this.n = Math.max(30, cells);
            this.dx = d.length() / n;
            this.p0 = f.pressurePa();
            this.t0 = f.temperatureK();
            this.v0 = f.speedMps();
            // Ram total temperature. At v0 = 200 m/s and t0 = 288.15 K, tt0 ≈ 288.15 + 40000 /
            // 2214.4 ≈ 306.2 K. pt0 follows isentropically from tt0/t0.
            this.tt0 = t0 + v0 * v0 / (2 * CP);
            this.pt0 = p0 * Math.pow(tt0 / t0, GAMMA / (GAMMA - 1));
            // After the spark, combustion needs the local pressure above this: ambient for a
            // rearward-facing valveless intake, otherwise the ram total pressure.
            this.lightAbove = d.kind() == Kind.VALVELESS && d.intakeFacesRear() ? p0 : pt0;
            this.fuel = fuelKgPerS;
            this.afr = d.fuel().stoichiometricAirFuel();
            this.lhv = d.fuel().lowerHeatingValueJPerKg() * d.combustionEfficiency();

            this.areaFace = new double[n + 1];
            this.areaCell = new double[n];
            for (int i = 0; i <= n; i++) {
                areaFace[i] = d.area(Math.min(d.length() * (1 - 1e-12), i * dx));
            }
            for (int i = 0; i < n; i++) {
                areaCell[i] = d.area((i + 0.5) * dx);
            }

            this.wallT = new double[n];
            this.hMean = new double[n];
            this.htMean = new double[n];
            // Every wall cell starts at 900 K and then relaxes through wall().
            Arrays.fill(wallT, 900.0);
            double muAir = viscosity(t0);
            // A turbulent flat-plate correlation over the whole duct length gives the flight
            // convection term. It is added to STILL_AIR only when the jet is moving.
            double reL = p0 / (R * t0) * v0 * d.length() / muAir;
            double hOut = 0.037 * Math.pow(reL, 0.8) * Math.pow(0.7, 1.0 / 3.0) * muAir * CP
                    / 0.7 / d.length();
            this.outside = STILL_AIR + (v0 > 0 ? hOut : 0.0);

            double cStart = d.intakeLength();
            double cEnd = cStart + d.chamberLengthM();
            this.chamberProbe = (int) ((cStart + 0.5 * d.chamberLengthM()) / dx);
            if (d.kind() == Kind.VALVED) {
                this.injectFrom = 0;
                // For a valved jet the chamber starts at x = 0, so fuel enters the first quarter
                // of the chamber behind the reeds, at least one cell.
                this.injectTo = Math.max(1, (int) (0.25 * d.chamberLengthM() / dx));
            } else {
                // For a valveless jet fuel goes into the middle 30% to 70% of the chamber, again
                // at least one cell.
                this.injectFrom = (int) ((cStart + 0.30 * d.chamberLengthM()) / dx);
                this.injectTo = Math.max(injectFrom + 1,
                        (int) ((cStart + 0.70 * d.chamberLengthM()) / dx));
            }

            this.u = new double[NV][n];
            // Stoichiometric fuel mass fraction. With an air-fuel ratio of 15 it is 1/16 = 0.0625.
            double yStart = 1 / (1 + afr);
            for (int i = 0; i < n; i++) {
                double x = (i + 0.5) * dx;
                boolean chamber = x >= cStart && x <= cEnd;
                // The whole duct starts at rest at ambient pressure. The first 20% of the chamber
                // is burned gas at 2000 K, the rest of the chamber holds a stoichiometric mixture,
                // and the other cells hold plain air.
                boolean spark = chamber && x <= cStart + 0.2 * d.chamberLengthM();
                double t = spark ? 2000 : t0;
                double rho = p0 / (R * t);
                u[0][i] = rho;
                u[1][i] = 0;
                u[2][i] = p0 / (GAMMA - 1);
                u[3][i] = (chamber && !spark) ? yStart * rho : 0.0;
                u[4][i] = spark ? rho : 0.0;
            }
        }

        Cycle run(double seconds) {
            double t = 0;
            // The first 40% of the run is warm-up and is not measured.
            double warm = 0.4 * seconds;
            double tMax = 0;
            List<double[]> trace = new ArrayList<>();
            double[] flux = new double[3];
            while (t < seconds) {
                double dt = timeStep();
                step(dt, flux);
                t += dt;
                if (t > warm) {
                    // Each trace row holds time, dt, chamber pressure, then thrust, airflow and
                    // burn rate for that step.
                    trace.add(new double[]{t, dt, p(chamberProbe),
                            flux[0], flux[1], flux[2]});
                    for (int i = 0; i < n; i++) {
                        tMax = Math.max(tMax, temperature(i));
                    }
                }
            }

            double span = 0;
            double mean = 0;
            double pMax = -1;
            double pMin = Double.MAX_VALUE;
            for (double[] r : trace) {
                span += r[1];
                mean += r[2] * r[1];
                pMax = Math.max(pMax, r[2]);
                pMin = Math.min(pMin, r[2]);
            }
            // The mean is time-weighted by dt. It falls back to ambient when nothing was recorded.
            mean = span > 0 ? mean / span : p0;
            // pMax stays at -1 only when the trace is empty, and in that case the amplitude is
            // zero.
            double amplitude = pMax > 0 ? 0.5 * (pMax - pMin) : 0.0;

            List<Integer> crossings = new ArrayList<>();
            boolean armed = false;
            for (int k = 1; k < trace.size(); k++) {
                double pc = trace.get(k)[2];
                // Hysteresis: a rise through the mean only counts after pressure has dipped a
                // third of the amplitude below it, so jitter near the mean is not counted twice.
                if (pc < mean - amplitude / 3) {
                    armed = true;
                }
                if (armed && trace.get(k - 1)[2] < mean && pc >= mean) {
                    crossings.add(k);
                    armed = false;
                }
            }
            int from = 0;
            int to = trace.size();
            double frequency = 0;
            // With at least three crossings, averages run over whole cycles between the first and
            // last crossing. Five crossings spanning 0.1 s give 4 / 0.1 = 40 Hz. Otherwise the
            // whole trace is averaged and the frequency stays zero.
            if (crossings.size() >= 3) {
                from = crossings.getFirst();
                to = crossings.getLast();
                frequency = (crossings.size() - 1) / (trace.get(to)[0] - trace.get(from)[0]);
            }

            double whole = 0;
            double thrust = 0;
            double air = 0;
            double burned = 0;
            for (int k = from; k < to; k++) {
                double[] r = trace.get(k);
                whole += r[1];
                thrust += r[3] * r[1];
                air += r[4] * r[1];
                burned += r[5] * r[1];
            }
            if (whole > 0) {
                thrust /= whole;
                air /= whole;
                burned /= whole;
            }

            // Burned fraction is burned fuel mass rate over injected fuel rate.
            double burnedFraction = fuel > 0 ? burned / fuel : 0;
            // Running needs a swing above 5% of ambient pressure, a detected frequency, and more
            // than 10% of the fuel burning.
            boolean running = amplitude > 0.05 * p0 && frequency > 0 && burnedFraction > 0.1;

            // Resample the last full cycle to a fixed grid so the trace does not depend on dt.
            double[] shape = new double[64];
            Arrays.fill(shape, mean);
            // Fewer than two crossings leaves the shape flat at the mean.
            if (crossings.size() >= 2) {
                int a = crossings.get(crossings.size() - 2);
                int b = crossings.getLast();
                int k = a;
                double ta = trace.get(a)[0];
                double tb = trace.get(b)[0];
                for (int q = 0; q < 64; q++) {
                    double ts = ta + (tb - ta) * q / 64.0;
                    // k advances monotonically, so the 64 samples are located in one pass over the
                    // cycle. The weight clamps to [0, 1] and is zero for coincident times.
                    while (k < b && trace.get(k + 1)[0] < ts) {
                        k++;
                    }
                    double[] x = trace.get(k);
                    double[] y = trace.get(Math.min(k + 1, b));
                    double w = y[0] > x[0] ? Math.clamp((ts - x[0]) / (y[0] - x[0]), 0, 1) : 0;
                    shape[q] = x[2] + w * (y[2] - x[2]);
                }
            }

            double wall = 0;
            for (double w : wallT) {
                wall = Math.max(wall, w);
            }
            // A stalled jet reports only negative thrust, and its frequency is zero.
            return new Cycle(running ? thrust : Math.min(thrust, 0), fuel, air,
                    running ? frequency : 0, amplitude, tMax, wall, running, shape, burnedFraction);
        }

        /**
         * Total gas mass in the duct, summing density times cell volume.
         */
        double mass() {
            double m = 0;
            for (int i = 0; i < n; i++) {
                m += u[0][i] * areaCell[i] * dx;
            }
            return m;
        }

        double rho(int i) {
            return u[0][i];
        }

        double vel(int i) {
            return u[1][i] / u[0][i];
        }

        double p(int i) {
            // Pressure from total energy minus kinetic energy, floored at 1 Pa so sound speeds and
            // temperatures stay real.
            return Math.max(1.0, (GAMMA - 1) * (u[2][i] - 0.5 * u[1][i] * u[1][i] / u[0][i]));
        }

        double temperature(int i) {
            return p(i) / (R * u[0][i]);
        }

        double timeStep() {
            // Starting at 1 m/s keeps the divisor positive. The step uses a Courant number of 0.6.
            // For dx = 0.01 m and a fastest wave of 1000 m/s, dt = 6 µs.
            double max = 1.0;
            for (int i = 0; i < n; i++) {
                max = Math.max(max, Math.abs(vel(i)) + Math.sqrt(GAMMA * p(i) / rho(i)));
            }
            return 0.6 * dx / max;
        }

        void step(double dt, double[] flux) {
            if (d.kind() == Kind.VALVED) {
                // The reeds move once per step, driven by the pressure at the start of the step,
                // and stay fixed through both stages.
                moveReeds(dt);
            }

            double[][] start = copy(u);
            double[] f1 = new double[3];
            double[] f2 = new double[3];

            // Two-stage Heun scheme: an Euler predictor, then the average of the start state and a
            // second Euler step from the prediction. fix() clamps after each stage.
            double[][] k1 = rates(f1);
            double edge1 = edgeRate;
            for (int q = 0; q < NV; q++) {
                for (int i = 0; i < n; i++) {
                    u[q][i] = start[q][i] + dt * k1[q][i];
                }
            }
            fix();

            double[][] k2 = rates(f2);
            boundaryMass += 0.5 * dt * (edge1 + edgeRate);
            for (int q = 0; q < NV; q++) {
                for (int i = 0; i < n; i++) {
                    u[q][i] = 0.5 * start[q][i] + 0.5 * (u[q][i] + dt * k2[q][i]);
                }
            }
            fix();

            // Mixing, combustion and wall heat are applied one after another on the updated state,
            // outside the two stages.
            mix(dt);
            burn(dt, flux);
            wall(dt);

            // Boundary thrust and airflow are the mean of the two stage sums. flux[2] was just set
            // by burn(); f1 and f2 start at zero each step.
            for (int j = 0; j < 2; j++) {
                flux[j] = 0.5 * (f1[j] + f2[j]);
            }
            time += dt;
        }

        private static double[][] copy(double[][] a) {
            double[][] b = new double[a.length][];
            for (int q = 0; q < a.length; q++) {
                b[q] = a[q].clone();
            }
            return b;
        }

        /**
         * Enforces the state bounds: a density floor, an energy floor, fuel within [0, ρ], and
         * burned gas within [0, ρ − fuel], so the two fractions never exceed one together.
         */
        void fix() {
            for (int i = 0; i < n; i++) {
                u[0][i] = Math.max(1e-4, u[0][i]);
                double kin = 0.5 * u[1][i] * u[1][i] / u[0][i];
                // Internal energy floor, about 10 Pa of pressure.
                u[2][i] = Math.max(kin + 28.571428571428566, u[2][i]);
                u[3][i] = Math.clamp(u[3][i], 0.0, u[0][i]);
                u[4][i] = Math.clamp(u[4][i], 0.0, u[0][i] - u[3][i]);
            }
        }

        /**
         * Primitive values: density, velocity, pressure, fuel mass fraction and burned-gas mass
         * fraction.
         */
        double[] prim(int i) {
            return new double[]{rho(i), vel(i), p(i), u[3][i] / u[0][i], u[4][i] / u[0][i]};
        }

        // Flux and source rates of the conserved variables; combustion is applied separately
        // in burn() after both stages.
        double[][] rates(double[] out) {
            // Each rate is (F_left·A_left − F_right·A_right)/volume. The boundary functions add
            // their thrust and airflow into out.
            double[][] r = new double[NV][n];
            double[][] w = new double[n][];
            for (int i = 0; i < n; i++) {
                w[i] = prim(i);
            }

            double[][] faceFlux = new double[n + 1][];
            for (int f = 1; f < n; f++) {
                faceFlux[f] = hllc(reconstruct(w, f - 1, +1), reconstruct(w, f, -1));
            }
            faceFlux[0] = leftBoundary(w[0], out);
            faceFlux[n] = open(w[n - 1], false, true, out);
            edgeRate = faceFlux[0][0] * areaFace[0] - faceFlux[n][0] * areaFace[n];

            for (int i = 0; i < n; i++) {
                double vol = areaCell[i] * dx;
                for (int q = 0; q < NV; q++) {
                    double fl = faceFlux[i][q];
                    double fr = faceFlux[i + 1][q];
                    r[q][i] = (fl * areaFace[i] - fr * areaFace[i + 1]) / vol;
                }
                // Pressure acting on the changing area is the quasi-one-dimensional momentum
                // source. It vanishes where adjacent faces have equal area.
                r[1][i] += w[i][2] * (areaFace[i + 1] - areaFace[i]) / vol;
                // Wall friction over the hydraulic diameter.
                double hydraulic = Math.sqrt(4 * areaCell[i] / Math.PI);
                r[1][i] -= 2 * FRICTION * w[i][0] * w[i][1] * Math.abs(w[i][1]) / hydraulic;
            }

            if (fuel > 0) {
                double length = (injectTo - injectFrom) * dx;
                for (int i = injectFrom; i < injectTo; i++) {
                    // Rate is in kg/(m³ s). Summed over the cells as rate·area·dx, it returns
                    // exactly the injected fuel flow.
                    double rate = fuel / length / areaCell[i];
                    r[0][i] += rate;
                    r[3][i] += rate;
                    // Fuel is injected at the cold inflow temperature, it cools on entry.
                    r[2][i] += rate * (CV * t0 - d.fuel().vaporizationHeatJPerKg());
                }
            }
            return r;
        }

        /**
         * MUSCL reconstruction with a minmod limiter. side is +1 for a cell's right face and -1
         * for its left. With differences 2 and 3 the slope is 2 and the face value moves by 1.
         * Opposite-signed differences give zero slope. End cells stay first order.
         */
        private double[] reconstruct(double[][] w, int i, int side) {
            double[] c = w[i].clone();
            boolean edgeCell = i == 0 || i == n - 1;
            if (!edgeCell) {
                for (int q = 0; q < NV; q++) {
                    double a = w[i][q] - w[i - 1][q];
                    double b = w[i + 1][q] - w[i][q];
                    double slope = a * b <= 0 ? 0.0
                            : (Math.abs(a) < Math.abs(b) ? a : b);
                    c[q] += 0.5 * side * slope;
                }
                c[0] = Math.max(1e-4, c[0]);
                c[2] = Math.max(1.0, c[2]);
            }
            return c;
        }

        /**
         * Wave speeds take the extreme of u ± c from both sides. A fully supersonic face returns
         * the upwind flux. Otherwise the contact speed ss selects the left or right star-state
         * flux, and the species fluxes carry each side's mass fractions.
         */
        static double[] hllc(double[] l, double[] r) {
            double rl = l[0];
            double ul = l[1];
            double pl = l[2];
            double rr = r[0];
            double ur = r[1];
            double pr = r[2];
            double cl = Math.sqrt(GAMMA * pl / rl);
            double cr = Math.sqrt(GAMMA * pr / rr);
            double el = pl / (GAMMA - 1) + 0.5 * rl * ul * ul;
            double er = pr / (GAMMA - 1) + 0.5 * rr * ur * ur;
            double sl = Math.min(ul - cl, ur - cr);
            double sr = Math.max(ul + cl, ur + cr);
            double[] fl = {rl * ul, rl * ul * ul + pl, ul * (el + pl), rl * ul * l[3], rl * ul * l[4]};
            double[] fr = {rr * ur, rr * ur * ur + pr, ur * (er + pr), rr * ur * r[3], rr * ur * r[4]};
            if (sl >= 0) {
                return fl;
            }
            if (sr <= 0) {
                return fr;
            }
            double ss = (pr - pl + rl * ul * (sl - ul) - rr * ur * (sr - ur))
                    / (rl * (sl - ul) - rr * (sr - ur));
            return ss >= 0 ? star(fl, rl, ul, pl, el, l, sl, ss) : star(fr, rr, ur, pr, er, r, sr, ss);
        }

        private static double[] star(double[] f, double rho, double u, double p, double e,
                                     double[] w, double s, double ss) {
            // Star-region density ratio. The star state keeps the side's mass fractions and moves
            // at the contact speed ss.
            double k = rho * (s - u) / (s - ss);
            double[] us = {k, k * ss, k * (e / rho + (ss - u) * (ss + p / (rho * (s - u)))),
                    k * w[3], k * w[4]};
            double[] uk = {rho, rho * u, e, rho * w[3], rho * w[4]};
            double[] out = new double[NV];
            for (int q = 0; q < NV; q++) {
                out[q] = f[q] + s * (us[q] - uk[q]);
            }
            return out;
        }

        /**
         * Explicit step of a damped oscillator pulled toward dp / valveOpeningPa. A drop of half
         * the opening pressure targets half open. At either stop the position is clamped and any
         * velocity pushing further out is zeroed.
         */
        void moveReeds(double dt) {
            double w = 2 * Math.PI * d.reedFrequencyHz();
            double dp = pt0 - p(0);
            reedV += dt * (w * w * (dp / d.valveOpeningPa() - reedX) - 2 * REED_DAMPING * w * reedV);
            reedX += dt * reedV;
            if (reedX < 0) {
                reedX = 0;
                reedV = Math.max(0, reedV);
            }
            if (reedX > 1) {
                reedX = 1;
                reedV = Math.min(0, reedV);
            }
        }

        // ---- Boundaries ----

        static double orifice(double area, double pt, double tt, double pDown) {
            // Isentropic compressible orifice flow. The pressure ratio is floored at the critical
            // ratio, about 0.537 for γ = 1.35, so flow chokes below it. No flow passes when
            // downstream pressure is at or above upstream.
            double ratio = Math.max(pDown / pt, Math.pow(2 / (GAMMA + 1), GAMMA / (GAMMA - 1)));
            if (ratio >= 1.0) {
                return 0.0;
            }
            return area * pt * Math.sqrt(2 * GAMMA / ((GAMMA - 1) * R * tt)
                    * (Math.pow(ratio, 2 / GAMMA) - Math.pow(ratio, (GAMMA + 1) / GAMMA)));
        }

        private double[] leftBoundary(double[] in, double[] out) {
            if (d.kind() == Kind.VALVELESS) {
                return open(in, true, d.intakeFacesRear(), out);
            }

            double dp = pt0 - in[2];
            double a = areaFace[0];
            double gap = DISCHARGE * d.valveAreaM2() * reedX;
            // Shut reeds or no pressure difference make the face a closed wall that transmits
            // pressure only.
            if (gap <= 0 || dp == 0) {
                return new double[]{0, in[2], 0, 0, 0};
            }

            if (dp > 0) {
                double m = orifice(gap, pt0, tt0, in[2]);
                // Inflow enters at the ram total enthalpy. Its mass counts as airflow, and its ram
                // drag m·v0 is taken from thrust.
                double flux = m / a;
                double jet = flux / Math.max(1e-4, in[0]);
                out[1] += m;
                out[0] -= m * v0;
                return new double[]{flux, flux * jet + in[2], flux * CP * tt0, 0, 0};
            }

            // Leakage of burned gas back through the reeds.
            double tIn = in[2] / (R * in[0]);
            double m = orifice(gap, in[2], tIn, pt0);
            double flux = -m / a;
            double vel = flux / in[0];
            // Reverse flow carries the cell's fuel and burned gas out. The jet momentum m²/(ρ·gap)
            // is charged against thrust.
            out[0] -= m * m / (in[0] * gap);
            return new double[]{flux, flux * vel + in[2],
                    flux * (CP * tIn + 0.5 * vel * vel), flux * in[3], flux * in[4]};
        }

        private double[] open(double[] in, boolean left, boolean facesRear, double[] out) {
            // velOut is positive when gas leaves the duct at either end.
            double velOut = left ? -in[1] : in[1];
            double[] ghost;
            if (velOut >= 0) {
                // Subsonic outflow takes the ambient pressure, supersonic outflow passes unaltered.
                double c = Math.sqrt(GAMMA * in[2] / in[0]);
                // The ghost state sets the outside of the face. A subsonic outflow takes ambient
                // pressure, and a supersonic one copies the cell.
                ghost = velOut >= c ? in.clone() : new double[]{in[0], in[1], p0, in[3], in[4]};
            } else {
                // Inflow stagnates from ram conditions only at a forward-facing left intake. The
                // static state is floored at 0.3 of total temperature and 0.1 of total pressure,
                // and a further quarter of the dynamic pressure is removed.
                boolean ram = left && !facesRear;
                double tt = ram ? tt0 : t0;
                double pt = ram ? pt0 : p0;
                double v = -velOut;
                double tStatic = Math.max(0.3 * tt, tt - v * v / (2 * CP));
                double pStatic = pt * Math.pow(tStatic / tt, GAMMA / (GAMMA - 1));
                pStatic = Math.max(0.1 * pt, pStatic - 0.25 * pStatic / (R * tStatic) * v * v);
                ghost = new double[]{pStatic / (R * tStatic), in[1], pStatic, 0, 0};
            }
            double[] f = left ? hllc(ghost, in) : hllc(in, ghost);
            double a = left ? areaFace[0] : areaFace[n];
            // The face flux already holds ρu² + p, so this is momentum plus pressure thrust above
            // ambient. A forward-facing intake's thrust points the other way, so it is negated
            // there.
            double push = (f[1] - p0) * a;
            out[0] += left ? (facesRear ? push : -push) : push;
            double massOut = (left ? -f[0] : f[0]) * a;
            // Inflowing mass pays ram drag, and at the left end it is counted as airflow.
            if (massOut < 0) {
                out[0] -= -massOut * v0;
                if (left) {
                    out[1] += -massOut;
                }
            }
            return f;
        }

        // ---- Mixing, combustion, heat ----

        void mix(double dt) {
            double cStart = d.intakeLength();
            double tEnd = cStart + d.chamberLengthM() + d.taperLengthM();
            // L²/(π²τ) is the diffusivity that evens out the chamber over the mixing time. It is
            // used in the chamber and taper wherever it exceeds the flow-driven value.
            double stirred = d.chamberLengthM() * d.chamberLengthM()
                    / (Math.PI * Math.PI * d.mixingTimeS());

            // End faces keep k = 0, so mixing moves nothing in or out of the duct.
            double[] k = new double[n + 1];
            for (int f = 1; f < n; f++) {
                double x = f * dx;
                double dia = Math.sqrt(4 * areaFace[f] / Math.PI);
                double diff = MIXING * (0.5 * (Math.abs(vel(f - 1)) + Math.abs(vel(f))) + STILL_AIR) * dia;
                if (x > cStart && x < tEnd) {
                    diff = Math.max(diff, stirred);
                }
                k[f] = diff * areaFace[f] / dx;
            }

            double[] a = new double[n];
            double[] c = new double[n];
            double[] cp = new double[n];
            double[] den = new double[n];
            // Implicit diffusion of all five variables, solved by the Thomas algorithm.
            // Off-diagonals are non-positive and the diagonal is at least one, so the pivots stay
            // positive and any dt is allowed.
            for (int i = 0; i < n; i++) {
                double v = areaCell[i] * dx;
                a[i] = -dt * k[i] / v;
                c[i] = -dt * k[i + 1] / v;
                double b = 1 - a[i] - c[i];
                den[i] = i == 0 ? b : b - a[i] * cp[i - 1];
                cp[i] = c[i] / den[i];
            }
            for (int q = 0; q < NV; q++) {
                double[] x = u[q];
                x[0] /= den[0];
                for (int i = 1; i < n; i++) {
                    x[i] = (x[i] - a[i] * x[i - 1]) / den[i];
                }
                for (int i = n - 2; i >= 0; i--) {
                    x[i] -= cp[i] * x[i + 1];
                }
            }
            fix();
        }

        static double viscosity(double t) {
            // Sutherland's law, with 1.716e-5 Pa·s at 273.15 K.
            return 1.716e-5 * Math.pow(t / 273.15, 1.5) * (273.15 + 110.4) / (t + 110.4);
        }

        void wall(double dt) {
            double w = Math.min(1.0, dt / WALL_MEAN);
            for (int i = 0; i < n; i++) {
                double dia = Math.sqrt(4 * areaCell[i] / Math.PI);
                double t = temperature(i);
                double rho = rho(i);
                double mu = viscosity(t);
                // Adding STILL_AIR keeps the Reynolds number, and so h, above zero in still gas.
                double re = rho * (Math.abs(vel(i)) + STILL_AIR) * dia / mu;
                double h = 0.023 * HEAT_ENHANCEMENT * Math.pow(re, 0.8) * Math.pow(0.7, 0.3) * mu * CP / 0.7 / dia;

                // The gas relaxes exponentially toward the wall over dt at constant density. The
                // heat lost comes straight off the total energy.
                double tNew = wallT[i] + (t - wallT[i])
                        * Math.exp(-h * 4 / dia * dt / (rho * CV));
                u[2][i] -= rho * CV * (t - tNew);

                // Wall temperature from time-averaged coefficients, balanced by Newton steps
                // against radiation and outside convection.
                hMean[i] += (h - hMean[i]) * w;
                htMean[i] += (h * t - htMean[i]) * w;
                double tw = wallT[i];
                // Three Newton steps from the previous wall temperature balance mean inner
                // convection against radiation and outer convection to ambient. The result is
                // clamped between ambient and 3000 K.
                for (int k = 0; k < 3; k++) {
                    double f = htMean[i] - hMean[i] * tw
                            - EMISSIVITY * SIGMA * (Math.pow(tw, 4.0) - Math.pow(t0, 4.0))
                            - outside * (tw - t0);
                    double df = -hMean[i] - 4 * EMISSIVITY * SIGMA * Math.pow(tw, 3.0) - outside;
                    tw = Math.clamp(tw - f / df, t0, 3000.0);
                }
                wallT[i] = tw;
            }
        }

        void burn(double dt, double[] flux) {
            double burned = 0;
            double rate = EBU_A / d.mixingTimeS();
            for (int i = 0; i < n; i++) {
                double rho = u[0][i];
                double yf = u[3][i] / rho;
                double yp = u[4][i] / rho;
                double ya = Math.max(0.0, 1.0 - yf - yp);
                // Eddy-break-up limit: fuel, available air over the air-fuel ratio, and half the
                // burned gas over (1 + afr), so burning spreads only where products exist. For
                // fuel 0.05, air 0.9, burned 0.05 and afr 15, the limit is 0.0015625.
                double can = Math.min(yf, Math.min(ya / afr, 0.5 * yp / (1 + afr)));
                if (can <= 0) {
                    continue;
                }
                double gate;
                if (time < SPARK_S) {
                    gate = 1.0;
                } else {
                    // After the spark window, burning ramps from zero at lightAbove to full at 2%
                    // above it.
                    gate = Math.clamp((p(i) - lightAbove) / (0.02 * lightAbove), 0, 1);
                }
                if (gate <= 0) {
                    continue;
                }
                double m = gate * rho * can * (1 - Math.exp(-dt * rate));
                u[3][i] -= m;
                // Each kilogram of fuel burned consumes afr kilograms of air, so the burned gas
                // gains (1 + afr)·m. The released heat is the efficiency-scaled heating value.
                u[4][i] += m * (1 + afr);
                u[2][i] += m * lhv;
                burned += m * areaCell[i] * dx;
            }
            // Mass of fuel burned per second over this step, averaged later against the fuel flow.
            flux[2] = burned / dt;
        }
    }

    private Pulsejet() {
    }
}
