package dev.mcmod.aerocore.api.engine;

import java.util.Arrays;
import java.util.Objects;

/**
 * Crank-angle resolved four-stroke cycle: intake runner → valves → cylinder → exhaust,
 * with a Wiebe burn (spark ignition) or a premixed/diffusion diesel burn (compression
 * ignition), Woschni wall heat transfer, a knock integral for spark engines and optional
 * carry-over of the state between runs ({@link #run(Spec, Conditions, Warm, int)}).
 */
public final class EngineCycle {
    /** Scale on the ignition delay in the knock integral. */
    public static final double KNOCK_CALIBRATION = 1.45;
    /** Polytropic exponent of the motored pressure used by the Woschni combustion term. */
    private static final double MOTORED_EXPONENT = 1.32;
    static final double STEP_DEG = 0.25;
    static final double RUNNER_FRICTION = 0.02;
    static final double RUNNER_ENTRY_LOSS = 0.1;
    // State vector slots: cylinder mass, energy and burned mass; runner mass, energy and
    // burned mass; runner mass flow.
    static final int M = 0;
    static final int U = 1;
    static final int MB = 2;
    static final int PM = 3;
    static final int PU = 4;
    static final int PB = 5;
    static final int RF = 6;
    static final int N = 7;

    private EngineCycle() {
    }

    /**
     * Engine geometry, valve timing and combustion assumptions.
     *
     * @param fuel                shared fuel data
     * @param lambda              air-fuel equivalence ratio (1 = stoichiometric)
     * @param combustionEfficiency fraction of fuel heat released (assumption)
     * @param directInjection     charge air mass only; skip the vaporization cooling
     * @param flameTravelM        spark-to-wall flame distance (scales the burn duration)
     * @param wallTemperatureK    coolant/head temperature for the heat-loss term
     * @param headAreaFactor      head area as a multiple of the piston area
     * @param pistonAreaFactor    piston crown area as a multiple of the piston area
     */
    public record Spec(CrankKinematics crank,
                       int intakeValves, double intakeValveM, double intakeThroatM, double intakeStemM, double intakeCd, ValveLift intakeLift,
                       int exhaustValves, double exhaustValveM, double exhaustThroatM, double exhaustStemM, double exhaustCd, ValveLift exhaustLift,
                       double intakeRunnerLengthM, double intakeRunnerDiameterM,
                       Fuel fuel, double lambda, double combustionEfficiency,
                       boolean directInjection, double flameTravelM, double wallTemperatureK,
                       double headAreaFactor, double pistonAreaFactor,
                       /** Compression ignition assumption, or {@code null} for spark ignition. */
                       CompressionIgnition compressionIgnition) {
        public Spec {
            Objects.requireNonNull(crank, "crank");
            Objects.requireNonNull(intakeLift, "intakeLift");
            Objects.requireNonNull(exhaustLift, "exhaustLift");
            Objects.requireNonNull(fuel, "fuel");
            if (intakeValves < 1 || exhaustValves < 1)
                throw new IllegalArgumentException("Need at least one intake and one exhaust valve");
            // A diesel runs lean.
            if (compressionIgnition == null ? !(lambda > 0.3 && lambda < 3.0) : !(lambda >= 1.0 && lambda <= 12.0))
                throw new IllegalArgumentException(compressionIgnition == null
                        ? "Lambda must be in (0.3, 3)" : "A diesel's lambda must be in [1, 12]");
            if (!(combustionEfficiency > 0.0 && combustionEfficiency <= 1.0))
                throw new IllegalArgumentException("Combustion efficiency must be in (0, 1]");
            if (!(flameTravelM > 0.0 && wallTemperatureK > 0.0))
                throw new IllegalArgumentException("Flame travel and wall temperature must be positive");
            // Length 0 means no runner. NaN or negative lengths are rejected, and a positive
            // diameter is required only when a runner exists.
            if (!(intakeRunnerLengthM >= 0.0) || intakeRunnerLengthM > 0.0 && !(intakeRunnerDiameterM > 0))
                throw new IllegalArgumentException("Runner needs a positive diameter");
        }

        /** Spark-ignition spec. */
        public Spec(CrankKinematics crank,
                    int intakeValves, double intakeValveM, double intakeThroatM, double intakeStemM, double intakeCd, ValveLift intakeLift,
                    int exhaustValves, double exhaustValveM, double exhaustThroatM, double exhaustStemM, double exhaustCd, ValveLift exhaustLift,
                    double intakeRunnerLengthM, double intakeRunnerDiameterM,
                    Fuel fuel, double lambda, double combustionEfficiency,
                    boolean directInjection, double flameTravelM, double wallTemperatureK,
                    double headAreaFactor, double pistonAreaFactor) {
            this(crank, intakeValves, intakeValveM, intakeThroatM, intakeStemM, intakeCd,
                    intakeLift, exhaustValves, exhaustValveM, exhaustThroatM, exhaustStemM, exhaustCd, exhaustLift,
                    intakeRunnerLengthM, intakeRunnerDiameterM,
                    fuel, lambda, combustionEfficiency, directInjection, flameTravelM,
                    wallTemperatureK, headAreaFactor, pistonAreaFactor, null);
        }

        boolean runner() {
            return intakeRunnerLengthM > 0.0;
        }

        /** Whether this spec ignites by compression rather than a spark. */
        public boolean diesel() {
            return compressionIgnition != null;
        }
    }

    /**
     * Compression-ignition settings.
     *
     * @param peakPressureLimitPa peak cylinder pressure limit
     */
    public record CompressionIgnition(double peakPressureLimitPa) {
        public CompressionIgnition {
            // 20 bar is 2e6 Pa.
            if (!(peakPressureLimitPa > 20e5))
                throw new IllegalArgumentException("Peak pressure limit must exceed 20 bar");
        }
    }

    /**
     * Operating conditions at one speed point.
     *
     * @param rpm                engine speed
     * @param intakePressurePa   ambient/boost pressure before the intake valve
     * @param intakeTemperatureK intake air temperature
     * @param exhaustPressurePa  exhaust back-pressure
     * @param sparkAdvanceDeg    spark advance before TDC
     */
    public record Conditions(double rpm, double intakePressurePa, double intakeTemperatureK,
                             double exhaustPressurePa, double sparkAdvanceDeg) {
        public Conditions {
            if (!(rpm > 0.0 && intakePressurePa > 0.0 && intakeTemperatureK > 0.0 && exhaustPressurePa > 0.0))
                throw new IllegalArgumentException("Conditions must be positive");
        }
    }

    /**
     * Cycle averages plus the combustion phasing.
     *
     * @param knockMargin         knock integral up to 90% burn; ≥ 1 = knock
     * @param knockOnsetDeg       crank angle where the integral first reaches 1 after the
     *                            spark, or NaN
     * @param exhaustTemperatureK mass-averaged exhaust gas temperature
     * @param ignitionDelayDeg    (diesel) injection-to-autoignition delay, else 0
     * @param premixedFraction    (diesel) premixed fraction of the burn, else 0
     */
    public record Result(double netImep, double grossImep, double pumpingMep,
                         double inductedAirKg, double trappedAirKg, double fuelKg,
                         double residualFraction, double volumetricEfficiency,
                         double peakPressurePa, double peakPressureDeg,
                         double knockMargin, double knockOnsetDeg,
                         double heatToWallsJ, double exhaustTemperatureK,
                         double burnAngle90, double burnExponent,
                         double fuelEnergyJ, double meanPistonSpeed,
                         double ignitionDelayDeg, double premixedFraction) {
        public boolean knocks() {
            return knockMargin >= 1.0;
        }

        /** Net indicated work over the released fuel energy. */
        public double indicatedEfficiency(double displacementM3) {
            // Returns zero when no fuel energy was released.
            return fuelEnergyJ > 0.0 ? (netImep * displacementM3) / fuelEnergyJ : 0.0;
        }
    }

    /**
     * State carried between runs — feed one run's {@link #run(Spec, Conditions, Warm, int)}
     * output back in to start warm instead of from the cold seed.
     */
    public record Warm(/* cylinder and runner state, indexed M..RF */ double[] state,
                       double exhaustTemperatureK) {
        public Warm {
            // Copy of the passed array, so later writes to that array do not reach the record. A
            // null array throws.
            state = state.clone();
        }
    }

    /** One operating point's result plus the state the next run continues from. */
    public record Run(Result result, Warm warm) {
    }

    /** Runs three cycles from a cold start and returns the last one. */
    public static Result run(Spec spec, Conditions conditions) {
        return run(spec, conditions, null, 3).result();
    }

    /**
     * Runs {@code cycles} successive cycles, from {@code warmStart} if given or else from a
     * cold seed, and returns the last cycle's result with the end state.
     */
    public static Run run(Spec spec, Conditions conditions, Warm warmStart, int cycles) {
        if (cycles < 1) throw new IllegalArgumentException("Need at least one cycle");
        return new Simulation(spec, conditions).run(warmStart, cycles);
    }

    /** Integration state for one spec and operating point. */
    static final class Simulation {
        final Spec s;
        final Conditions c;
        final CrankKinematics k;
        final Gas fresh = Gas.AIR;
        final Gas burned;
        final double omega;
        final double afr;
        final double heatRelease;
        final double rAir;
        final double chargeTemperature;
        final double chargeEnergy;
        final double sp, vd, flameScale, runnerArea, runnerVolume, runnerInertia, runnerLoss;
        double tGuess = 800.0, tPortGuess = 300.0;
        double exhaustT = 900.0;
        // Burn model and intake-closing state, set per cycle.
        boolean sparked;
        double sparkAngle, burnAngle, exponent, freshAtSpark, fuel, pIvc, vIvc, tIvc;
        // Diesel state: autoignition angle, ignition delay and burn law.
        final boolean ci;
        double ignitionAngle;
        double delayDeg;
        Combustion.DieselBurn dieselBurn;
        // Set by closed(): valves held shut and optionally no wall heat.
        boolean valvesShut;
        boolean adiabatic;
        // Time per integration step, used to cap valve and runner flows.
        double stepSeconds;

        Simulation(Spec s, Conditions c) {
            this.s = s;
            this.c = c;
            this.k = s.crank();
            this.ci = s.diesel();
            this.burned = s.fuel().products(s.lambda());
            // Crank rate in rad/s. Every rate is divided by omega so the state integrates per
            // radian of crank angle.
            omega = c.rpm() * Math.PI / 30.0;
            afr = s.lambda() * s.fuel().stoichiometricAirFuel();
            heatRelease = s.fuel().heatRelease(s.lambda()) * s.combustionEfficiency();
            rAir = Gas.AIR.gasConstant();
            vd = k.displacement();
            sp = 2.0 * k.strokeM() * c.rpm() / 60.0;
            // Vaporising port fuel cools the charge. The fuel share of the charge is 1/(afr+1),
            // about 0.064 at afr 14.7, and that share times the latent heat over cp of air gives
            // the temperature drop.
            double cooling = s.directInjection() || ci ? 0.0
                    : s.fuel().vaporizationHeatJPerKg() / (afr + 1.0) / Gas.AIR.cp(c.intakeTemperatureK());
            chargeTemperature = c.intakeTemperatureK() - cooling;
            chargeEnergy = fresh.energy(chargeTemperature);
            // Burn duration scales with the flame travel relative to the stroke.
            flameScale = (s.flameTravelM() / k.strokeM()) / 0.48525798525798525;
            if (s.runner()) {
                runnerArea = Math.PI * s.intakeRunnerDiameterM() * s.intakeRunnerDiameterM() / 4.0;
                runnerVolume = runnerArea * s.intakeRunnerLengthM();
                // With inertia L/A, the column flow changes at Δp/inertia per second.
                runnerInertia = s.intakeRunnerLengthM() / runnerArea;
                // Pipe friction plus entry loss.
                runnerLoss = (0.02 * s.intakeRunnerLengthM() / s.intakeRunnerDiameterM() + 0.1)
                        / (2 * runnerArea * runnerArea);
            } else {
                runnerArea = runnerVolume = runnerInertia = runnerLoss = 0;
            }
        }

        double gasConstant(double y) {
            // R blends linearly with the burned mass fraction y.
            return (1 - y) * rAir + y * burned.gasConstant();
        }

        double gamma(double y, double t) {
            double cv = (1 - y) * fresh.cv(t) + y * burned.cv(t);
            // γ = cp/cv with cp = cv + R for the blended mixture.
            return (cv + gasConstant(y)) / cv;
        }

        /// Cap a step's mass flow to the flow that would equalise the two volumes' pressures over one step.
        double limit(double flow, double dp, double capacityUp, double capacityDown) {
            double inverse = (Double.isInfinite(capacityUp) ? 0.0 : 1.0 / capacityUp)
                    + (Double.isInfinite(capacityDown) ? 0.0 : 1.0 / capacityDown);
            if (inverse == 0.0 || stepSeconds <= 0.0) return flow;
            // Caps the flow at half the mass that would equalise the two pressures, spread over
            // one step. An infinite capacity adds no resistance, and with both infinite or no step
            // time set the flow passes uncapped. Example: capacities 1e-6 and 3e-6 kg/Pa with dp =
            // 4000 Pa give inverse ≈ 1.33e6, so at most 1.5e-3 kg per step.
            return Math.min(flow, 0.5 * Math.abs(dp) / inverse / stepSeconds);
        }

        double cylinderTemperature(double[] x) {
            double m = Math.max(x[M], 1e-12);
            double y = Math.clamp(x[MB] / m, 0, 1);
            // Stores the solved temperature in tGuess as the seed for the next solve. The 1e-12
            // floor keeps specific energy finite in a nearly empty cylinder.
            return tGuess = Gas.blendTemperature(fresh, burned, y, x[U] / m, tGuess);
        }

        double portTemperature(double[] x) {
            double m = Math.max(x[PM], 1e-12);
            double y = Math.clamp(x[PB] / m, 0, 1);
            return tPortGuess = Gas.blendTemperature(fresh, burned, y, x[PU] / m, tPortGuess);
        }

        Run run(Warm warmStart, int cycles) {
            double theta0 = Math.toRadians(180.0);
            double[] x = new double[N];
            if (warmStart != null) {
                // Copied so this run's changes to x do not alter the caller's Warm.
                x = warmStart.state().clone();
                exhaustT = warmStart.exhaustTemperatureK();
            } else {
                // Cold conditions: exhaust gas in the cylinder, charge in the runner.
                double v = k.volume(theta0), t = 1000.0;
                // Cold seed at 180°: the cylinder holds only burned gas at exhaust pressure and
                // 1000 K.
                x[M] = c.exhaustPressurePa() * v / (burned.gasConstant() * t);
                x[MB] = x[M];
                x[U] = x[M] * burned.energy(t);
                tGuess = t;
                if (s.runner()) {
                    // The runner starts full of fresh charge at intake pressure with zero column
                    // flow. Without a runner these slots stay zero.
                    x[PM] = c.intakePressurePa() * runnerVolume / (rAir * chargeTemperature);
                    x[PU] = x[PM] * chargeEnergy;
                    tPortGuess = chargeTemperature;
                }
            }
            Result last = null;
            for (int i = 0; i < cycles; i++) {
                // Each cycle advances the start angle by 720°, so crank angle continues across
                // cycles.
                last = cycle(x, theta0 + i * 4 * Math.PI);
            }
            return new Run(last, new Warm(x, exhaustT));
        }

        /** Integrate one cycle; {@code x} is the state carried across cycles. */
        Result cycle(double[] x, double theta0) {
            double dtheta = Math.toRadians(STEP_DEG);
            stepSeconds = dtheta / omega;
            // 720° / 0.25° = 2880 steps per cycle.
            int steps = (int) Math.round(4 * Math.PI / dtheta);

            double workNet = 0, workGross = 0, heatWalls = 0, peakP = 0, peakDeg = 0;
            double inducted = 0, inductedBurned = 0, exhaustMass = 0, exhaustEnthalpy = 0;

            // rel is measured from firing TDC, which lies 540° after the cycle start. rel
            // therefore runs from -540° to +180°.
            double tdc = theta0 + 3 * Math.PI;
            double ivcAngle = s.intakeLift().centreRad() + s.intakeLift().durationRad() / 2.0; // closing angle
            // Wraps the closing angle into one 720° window around firing TDC. A closing at 540°
            // gives floor(1.25) = 1 and becomes -180°.
            ivcAngle -= 4 * Math.PI * Math.floor((ivcAngle + 2 * Math.PI) / (4 * Math.PI)); // [-2π, 2π)
            sparkAngle = -Math.toRadians(c.sparkAdvanceDeg());
            sparked = false;
            burnAngle = exponent = 0;
            freshAtSpark = fuel = pIvc = 0;
            dieselBurn = null;
            delayDeg = ignitionAngle = 0;
            boolean closed = false;
            double trappedMass = 0, trappedBurned = 0;

            double knock = 0, knockAt90 = 0, knockOnset = Double.NaN;
            double pSpark = 0, tSpark = 0, gammaU = 1.35;
            boolean past90 = false;

            double[] x1 = new double[N];
            // Slots 0-6 hold state derivatives. Slot 7 is pressure and slot 13 is temperature.
            // Slots 8-12 are per-radian rates of wall heat, inducted mass, inducted burned mass,
            // exhaust mass and exhaust enthalpy.
            double[] d1 = new double[14], d2 = new double[14];
            for (int i = 0; i < steps; i++) {
                double theta = theta0 + i * dtheta;
                double rel = theta - tdc; // [-3π, π)

                // The 1e-9 slack catches the closing angle despite rounding in theta. rel < 0
                // keeps closing before firing TDC, and closed is reset only at cycle start, so
                // this runs at most once per cycle.
                if (!closed && rel >= ivcAngle - 1e-9 && rel < 0) {
                    closed = true;
                    trappedMass = x[M];
                    trappedBurned = x[MB];
                    // Fuel is metered at intake closing; direct or diesel injection adds it to
                    // the cylinder now, together with its vaporization heat.
                    double air = (x[M] - x[MB]) * (s.directInjection() || ci ? 1.0 : afr / (afr + 1.0));
                    fuel = air / afr;
                    if (s.directInjection() || ci) {
                        x[M] += fuel;
                        x[U] -= fuel * s.fuel().vaporizationHeatJPerKg();
                    }
                    double t = cylinderTemperature(x);
                    vIvc = k.volume(theta);
                    // Pressure at closing includes any fuel just added. pIvc, vIvc and tIvc anchor
                    // the motored pressure in the Woschni term.
                    pIvc = x[M] * gasConstant(x[MB] / x[M]) * t / vIvc;
                    tIvc = t;
                }
                // The spark fires only after intake closing. For a diesel this angle is the start
                // of injection.
                if (closed && !sparked && rel >= sparkAngle - 1e-9) {
                    sparked = true;
                    double v = k.volume(theta), t = cylinderTemperature(x), y = x[MB] / x[M];
                    freshAtSpark = x[M] - x[MB];
                    pSpark = x[M] * gasConstant(y) * t / v;
                    tSpark = t;
                    // The end-gas exponent is that of unburned charge at the spark temperature.
                    gammaU = gamma(0, t);
                    if (ci) {
                        // Injection starts at the spark angle; the delay is evaluated on
                        // conditions compressed part-way towards TDC.
                        double ratio = v / k.volume(tdc);
                        delayDeg = Combustion.dieselIgnitionDelayDeg(sp, t * Math.pow(ratio, 0.35),
                                pSpark * Math.pow(ratio, 1.35), s.fuel().cetaneNumber());
                        // Capping at 200° keeps ignitionAngle finite when the delay is infinite.
                        // In that case dieselBurn is null and nothing burns.
                        ignitionAngle = sparkAngle + Math.toRadians(Math.min(delayDeg, 200.0));
                        // Degrees per millisecond are 360·rpm/60000 = 0.006·rpm. At 2000 rpm a 12°
                        // delay is 1 ms.
                        double delayMs = delayDeg / (0.006 * c.rpm());
                        dieselBurn = Double.isFinite(delayDeg)
                                ? Combustion.DieselBurn.of(1 / s.lambda(), delayMs, c.rpm()) : null;
                    } else {
                        double laminar = s.fuel().flameSpeed().at(1 / s.lambda(), t, pSpark, 0);
                        double reference = Fuel.GASOLINE_FLAME.at(1, t, pSpark, 0);
                        // A laminar flame slower than stoichiometric gasoline at the same state
                        // lengthens the burn. Half the speed gives 2^0.85 ≈ 1.8 times the angle.
                        burnAngle = Combustion.burnAngle90(x[M] / v, sp, y, c.sparkAdvanceDeg())
                                * flameScale * Math.pow(reference / laminar, 0.85);
                        exponent = Combustion.wiebeExponent(sp, y, c.sparkAdvanceDeg());
                    }
                }

                derivatives(x, theta, rel, d1); // stage 1
                for (int j = 0; j < N; j++) x1[j] = x[j] + d1[j] * dtheta;
                // Keeps the predictor's burned mass within [0, mass] so the second stage sees a
                // valid mixture fraction.
                x1[MB] = Math.clamp(x1[MB], 0, Math.max(x1[M], 0));
                derivatives(x1, theta + dtheta, rel + dtheta, d2); // stage 2
                // Heun (RK2) for every state.
                for (int j = 0; j < N; j++) x[j] += 0.5 * (d1[j] + d2[j]) * dtheta;
                // Floors keep mass positive so the mixture fraction and specific energy stay
                // defined. Burned mass never exceeds total mass.
                x[M] = Math.max(x[M], 1e-12);
                x[MB] = Math.clamp(x[MB], 0, x[M]);
                if (s.runner()) {
                    x[PM] = Math.max(x[PM], 1e-12);
                    x[PB] = Math.clamp(x[PB], 0, x[PM]);
                }

                // Cycle totals from the averaged stage values: pressure, wall heat,
                // inducted mass and burned mass, exhaust mass and enthalpy.
                double p = 0.5 * (d1[7] + d2[7]);
                double dV = k.volume(theta + dtheta) - k.volume(theta);
                workNet += p * dV;
                // Gross work covers only the 360° around firing TDC (compression and expansion).
                // Pumping work is reported as gross minus net.
                if (rel >= -Math.PI && rel < Math.PI) workGross += p * dV;
                heatWalls += 0.5 * (d1[8] + d2[8]) * dtheta;
                inducted += 0.5 * (d1[9] + d2[9]) * dtheta;
                inductedBurned += 0.5 * (d1[10] + d2[10]) * dtheta;
                exhaustMass += 0.5 * (d1[11] + d2[11]) * dtheta;
                exhaustEnthalpy += 0.5 * (d1[12] + d2[12]) * dtheta;

                if (p > peakP) {
                    peakP = p;
                    peakDeg = Math.toDegrees(rel);
                }

                if (closed && rel < Math.PI && !past90 && !ci) {
                    // End-gas temperature: bulk temperature before the spark, isentropic
                    // compression from the spark state after it. The diesel has no knock integral.
                    double tEnd = sparked
                            ? tSpark * Math.pow(p / pSpark, (gammaU - 1) / gammaU)
                            : 0.5 * (d1[13] + d2[13]);
                    // dθ/ω is the step in seconds, so the integral sums elapsed time over the
                    // calibrated ignition delay. Reaching 1 means end-gas autoignition.
                    knock += dtheta / omega
                            / (KNOCK_CALIBRATION * Combustion.ignitionDelay(s.fuel().researchOctane(), p, tEnd));
                    if (sparked) {
                        if (Double.isNaN(knockOnset) && knock >= 1) knockOnset = Math.toDegrees(rel);
                        // Uses the burned fraction at the end of this step, so knockAt90 includes
                        // the step that crosses 90%.
                        if (Combustion.burned(Math.toDegrees(rel + dtheta - sparkAngle), burnAngle, exponent) >= 0.9) {
                            past90 = true;
                            knockAt90 = knock;
                        }
                    }
                }
            }
            // Without a 90% crossing the whole integral is the margin.
            if (!past90) knockAt90 = knock;

            // With no net outflow the previous exhaust temperature is kept. That value also sets
            // the enthalpy of exhaust backflow in the next cycle.
            if (exhaustMass > 0) {
                double h = exhaustEnthalpy / exhaustMass, t = exhaustT;
                for (int i = 0; i < 20; i++) {
                    // Newton iteration on h(T) = u(T) + RT with slope cp, seeded with the previous
                    // exhaust temperature.
                    double step = (burned.energy(t) + burned.gasConstant() * t - h) / burned.cp(t);
                    t -= step;
                    if (Math.abs(step) < 1e-6) break;
                }
                // The 300–2500 K clamp bounds the temperature used for exhaust backflow.
                exhaustT = Math.clamp(t, 300, 2500);
            }
            // Injection after intake closing (direct or diesel) inducts bare air.
            double airFraction = s.directInjection() || ci ? 1.0 : afr / (afr + 1);
            double inductedAir = (inducted - inductedBurned) * airFraction;
            double trappedAir = (trappedMass - trappedBurned) * airFraction;
            // Volumetric efficiency uses density at the intake temperature, not the cooled charge
            // temperature.
            double airDensity = c.intakePressurePa() / (rAir * c.intakeTemperatureK());

            return new Result(
                    workNet / vd, workGross / vd, (workGross - workNet) / vd,
                    inductedAir, trappedAir, fuel,
                    trappedMass > 0 ? trappedBurned / trappedMass : 0,
                    inductedAir / (airDensity * vd),
                    peakP, peakDeg, knockAt90, knockOnset,
                    heatWalls, exhaustT, burnAngle, exponent, fuel * heatRelease, sp,
                    ci ? delayDeg : 0,
                    ci && dieselBurn != null ? dieselBurn.premixed() : 0);
        }

        /**
         * Closed-cylinder compression/expansion integration with the valves held shut.
         * Returns {@code {work, endTemperature, endPressure, peakPressure}}.
         */
        double[] closed(double fromRad, double toRad, double mass, double temperatureK,
                        double burnedFraction, double fuelKg, double sparkRad, double burnAngleDeg,
                        double wiebeExponent, boolean noWallHeat) {
            // closed() leaves valvesShut, adiabatic and the burn fields set on this Simulation.
            valvesShut = true;
            adiabatic = noWallHeat;
            double[] x = new double[N];
            x[M] = mass;
            x[MB] = mass * burnedFraction;
            tGuess = temperatureK;
            x[U] = mass * Gas.blendEnergy(fresh, burned, burnedFraction, temperatureK);
            // The burn is taken as already started at sparkRad, with freshAtSpark taken from the
            // given burned fraction.
            sparked = true;
            sparkAngle = sparkRad;
            burnAngle = burnAngleDeg;
            exponent = wiebeExponent;
            freshAtSpark = mass * (1 - burnedFraction);
            fuel = fuelKg;
            vIvc = k.volume(fromRad);
            pIvc = mass * gasConstant(burnedFraction) * temperatureK / vIvc;
            tIvc = temperatureK;
            // A quarter of the cycle step.
            double dtheta = Math.toRadians(STEP_DEG) / 4, work = 0, peak = 0;
            int steps = (int) Math.round((toRad - fromRad) / dtheta);
            dtheta = (toRad - fromRad) / steps; // land exactly on the requested endpoint
            stepSeconds = dtheta / omega;
            double[] x1 = new double[N];
            double[] d1 = new double[14], d2 = new double[14];
            for (int i = 0; i < steps; i++) {
                double theta = fromRad + i * dtheta;
                // Angles here are already relative to TDC, so theta also serves as rel.
                derivatives(x, theta, theta, d1);
                for (int j = 0; j < N; j++) x1[j] = x[j] + d1[j] * dtheta;
                derivatives(x1, theta + dtheta, theta + dtheta, d2);
                for (int j = 0; j < N; j++) x[j] += 0.5 * (d1[j] + d2[j]) * dtheta;
                double p = 0.5 * (d1[7] + d2[7]);
                work += p * (k.volume(theta + dtheta) - k.volume(theta));
                peak = Math.max(peak, p);
            }
            double t = cylinderTemperature(x);
            return new double[]{work, t, x[M] * gasConstant(x[MB] / x[M]) * t / k.volume(toRad), peak};
        }

        void derivatives(double[] x, double theta, double rel, double[] d) {
            Arrays.fill(d, 0.0);
            double m = Math.max(x[M], 1e-12), y = Math.clamp(x[MB] / m, 0, 1);
            double v = k.volume(theta), dv = k.volumeRate(theta);
            double t = cylinderTemperature(x);
            double r = gasConstant(y), p = m * r * t / v, g = gamma(y, t);
            d[7] = p;
            d[13] = t;

            // Isentropic capacities C = V/(γRT) that cap the valve flows.
            double pIn, tIn, yIn, uIn, cylinderCapacity = v / (g * r * t);
            double portCapacity = Double.POSITIVE_INFINITY;
            double dm = 0, du = 0, dmb = 0;
            if (s.runner()) {
                double pm = Math.max(x[PM], 1e-12);
                yIn = Math.clamp(x[PB] / pm, 0, 1);
                tIn = portTemperature(x);
                uIn = x[PU] / pm;
                pIn = pm * gasConstant(yIn) * tIn / runnerVolume;
                portCapacity = runnerVolume / (gamma(yIn, tIn) * gasConstant(yIn) * tIn);
                double flow = x[RF];
                // Inflow draws charge at intake pressure and charge temperature. Backflow uses the
                // runner's own density.
                double rho = flow >= 0 ? c.intakePressurePa() / (rAir * chargeTemperature)
                        : pm / runnerVolume;
                // Runner momentum: (L/A)·dṁ/dt = p_intake − p_port − loss·ṁ|ṁ|/ρ.
                double accel = (c.intakePressurePa() - pIn - runnerLoss * flow * Math.abs(flow) / rho) / runnerInertia;
                // Backflow may drain at most half the runner mass in one step.
                double floor = stepSeconds > 0 ? -0.5 * pm / stepSeconds : Double.NEGATIVE_INFINITY;
                if (flow < floor) {
                    // If the flow is already below the floor, the acceleration is raised enough to
                    // return it to the floor within one step.
                    accel = Math.max(accel, (floor - flow) / Math.max(stepSeconds, 1e-9));
                    flow = floor;
                }
                d[RF] = accel / omega;
                // Port-reservoir mass, energy and mixture fraction move with the column mass
                // flux (an expelled slug carries port conditions and composition).
                double hIn = flow >= 0 ? chargeEnergy + rAir * chargeTemperature : uIn + gasConstant(yIn) * tIn;
                d[PM] += flow / omega;
                d[PU] += flow * hIn / omega;
                // Inflow is fresh charge, so burned mass leaves the runner only when the column
                // flows back out.
                d[PB] += (flow >= 0 ? 0 : flow * yIn) / omega;
            } else {
                pIn = c.intakePressurePa();
                tIn = chargeTemperature;
                yIn = 0;
                uIn = chargeEnergy;
            }
            // Intake valve inflow/backflow.
            double liftI = valvesShut ? 0 : s.intakeLift().lift(theta);
            if (liftI > 0) {
                double cdA = s.intakeCd()
                        * ValveFlow.area(s.intakeValves(), s.intakeValveM(), liftI, s.intakeThroatM(), s.intakeStemM());
                // Flow direction follows the pressure difference. Equal pressures take the outflow
                // branch, and limit caps that flow at zero.
                if (pIn > p) {
                    double rin = gasConstant(yIn), h = uIn + rin * tIn;
                    double flow = limit(ValveFlow.massFlow(cdA, pIn, tIn, p, rin, gamma(yIn, tIn)),
                            pIn - p, portCapacity, cylinderCapacity);
                    dm += flow;
                    du += flow * h;
                    dmb += flow * yIn;
                    d[9] += flow;
                    d[10] += flow * yIn;
                    if (s.runner()) {
                        d[PM] -= flow / omega;
                        d[PU] -= flow * h / omega;
                        d[PB] -= flow * yIn / omega;
                    }
                } else {
                    double flow = limit(ValveFlow.massFlow(cdA, p, t, pIn, r, g), p - pIn,
                            cylinderCapacity, portCapacity);
                    double h = x[U] / m + r * t;
                    dm -= flow;
                    du -= flow * h;
                    dmb -= flow * y;
                    d[9] -= flow;
                    d[10] -= flow * y;
                    if (s.runner()) {
                        d[PM] += flow / omega;
                        d[PU] += flow * h / omega;
                        d[PB] += flow * y / omega;
                    }
                }
            }

            // Exhaust valve; backflow enters as burned gas at the exhaust temperature.
            double liftE = valvesShut ? 0 : s.exhaustLift().lift(theta);
            if (liftE > 0) {
                double cdA = s.exhaustCd()
                        * ValveFlow.area(s.exhaustValves(), s.exhaustValveM(), liftE, s.exhaustThroatM(), s.exhaustStemM());
                if (p > c.exhaustPressurePa()) {
                    double flow = limit(ValveFlow.massFlow(cdA, p, t, c.exhaustPressurePa(), r, g),
                            p - c.exhaustPressurePa(), cylinderCapacity, Double.POSITIVE_INFINITY);
                    double h = x[U] / m + r * t;
                    dm -= flow;
                    du -= flow * h;
                    dmb -= flow * y;
                    d[11] += flow;
                    d[12] += flow * h;
                } else {
                    double te = exhaustT, re = burned.gasConstant();
                    double flow = limit(ValveFlow.massFlow(cdA, c.exhaustPressurePa(), te, p, re, gamma(1, te)),
                            c.exhaustPressurePa() - p, Double.POSITIVE_INFINITY, cylinderCapacity);
                    double h = burned.energy(te) + re * te;
                    dm += flow;
                    du += flow * h;
                    // Exhaust backflow is entirely burned gas.
                    dmb += flow;
                    d[11] -= flow;
                    d[12] -= flow * h;
                }
            }

            // Burn once the spark fires, or — diesel — once injection autoignites
            // (spark angle + delay).
            double burnRate = 0;
            if (ci) {
                if (sparked && dieselBurn != null && rel >= ignitionAngle && rel < Math.PI) {
                    // The diesel burn law runs on a 125° normalised scale. Dividing by 125 gives a
                    // rate per degree, and 180/π gives a rate per radian.
                    double tau = Math.toDegrees(rel - ignitionAngle) / 125.0;
                    burnRate = dieselBurn.rate(tau) / 125.0 * (180 / Math.PI);
                }
            } else if (sparked && rel >= sparkAngle && rel < Math.PI) {
                // Wiebe law x = 1 − exp(−a·φ^m) gives dx/dθ = a·m·φ^(m−1)/Δθ·exp(−a·φ^m) per
                // degree, and 180/π turns that into per radian. The phi > 0 guard avoids the
                // infinite power at φ = 0 when m < 1.
                double phi = Math.toDegrees(rel - sparkAngle) / burnAngle;
                if (phi > 0) {
                    burnRate = Combustion.WIEBE_A * exponent * Math.pow(phi, exponent - 1)
                            / burnAngle * Math.exp(-Combustion.WIEBE_A * Math.pow(phi, exponent)) * (180 / Math.PI);
                }
            }

            // Woschni wall heat transfer over the head, piston crown and exposed liner.
            double area = k.pistonArea() * (s.headAreaFactor() + s.pistonAreaFactor())
                    + k.exposedLiner(theta);
            double w;
            // Woschni velocity coefficients: 6.18 during gas exchange and 2.28 with valves shut.
            // The combustion term adds the pressure rise over the motored pressure, scaled by the
            // intake-closing state.
            if (liftI > 0 || liftE > 0) w = 6.18 * sp;
            else {
                w = 2.28 * sp; // compression and expansion
                if (sparked && rel >= (ci ? ignitionAngle : sparkAngle) && pIvc > 0) {
                    // Motored pressure follows pV^1.32 from intake closing.
                    double pMot = pIvc * Math.pow(vIvc / v, MOTORED_EXPONENT);
                    w += 0.00324 * vd * tIvc / (pIvc * vIvc) * Math.max(0, p - pMot);
                }
            }
            // adiabatic drops wall heat entirely for closed().
            double heat = adiabatic ? 0.0
                    : Combustion.woschni(k.boreM(), p, t, w) * area * (t - s.wallTemperatureK());

            d[M] = dm / omega;
            // Energy balance per radian: enthalpy flux minus piston work, plus fuel heat released
            // at the burn rate, minus wall heat.
            d[U] = du / omega - p * dv + burnRate * fuel * heatRelease - heat / omega;
            // Burning converts the fresh mass present at the spark into burned mass.
            d[MB] = dmb / omega + burnRate * freshAtSpark;
            d[8] = heat / omega;
            for (int i = 9; i <= 12; i++) d[i] /= omega;
        }
    }

}
