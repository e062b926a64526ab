package dev.mcmod.aerocore.api.acoustics;

import java.util.Arrays;

/**
 * The reciprocating-engine voice: firing pulses on an (uneven) crank, per-bank exhaust pipes and
 * mufflers summed into one radiated exhaust, an intake rasp, valvetrain and block rumble, diesel
 * clatter, knock, an optional turbo whistle with a blow-off or bypass valve, and a starter whine
 * for the cranking phase before the engine catches.
 * <p><b>Firing order.</b> {@link #firingAngles(double[])} places each cylinder's TDC angle (mod 360°)
 * in either the first or the second crank revolution of the 720° cycle, keeping cylinder 0 in the
 * first, and picks the combination whose firing gaps are closest to 720°/N.</p>
 * <p><b>Exhaust pipes:</b> each bank's pulses run into a delay line of length {@code 2L/c} with
 * back-reflection. Displacement and load set the level; closed-throttle overrun on a gasoline
 * engine gives weak pulses and an occasional pop.</p>
 */
public final class PistonEngineNoise implements Voice {

    /** Speed of sound used for the exhaust pipe delay (m/s). */
    public static final double EXHAUST_SOUND_MPS = 560.0;
    /** Speed of sound in the combustion chamber (m/s). */
    public static final double CHAMBER_SOUND_MPS = 950.0;

    /** Operating state the host updates. */
    public record State(
            double rpm,            // rev/min
            double load,           // 0..2
            double throttle,       // 0..1 (or diesel pedal / rack)
            boolean running,       // combusting
            boolean cranking,      // starter engaged
            double boostRatio,     // p2/p1 ≥ 1 (1 = NA)
            double knock) {        // 0..1 knock level
        public static final State OFF = new State(0, 0, 0, false, false, 1, 0);
    }

    // ── Spec ────────────────────────────────────────────────────────────────────────────────────
    public record Spec(
            int cylinders,
            /** Firing-stroke top-dead-center angle of each cylinder, degrees in [0,720). */
            double[] openingDeg,
            /** Bank index of each cylinder, in [0, banks). */
            int[] bank,
            int banks,
            double displacementL,     // drives sound-power level
            double boreM,             // bore diameter; sets the knock resonance
            double pipeM,             // exhaust pipe length (delay-line tuning)
            double mufflerHz,         // muffler low-pass cutoff
            double mufflerDb,         // muffler level offset (dB)
            double intakeHz,          // intake resonance frequency
            boolean diesel,
            int valvesPerCylinder,    // valvetrain tick rate
            int turboBlades,          // 0 = NA
            double turboTipM,
            boolean blowOffValve,     // BOV psssht (else bypass valve gshhh)
            long seed) {

        public Spec {
            // Null arrays fail here on .length. The lengths are checked before the arrays are
            // copied.
            if (cylinders < 1 || openingDeg.length != cylinders || bank.length != cylinders)
                throw new IllegalArgumentException("one angle and bank per cylinder");
            openingDeg = openingDeg.clone();
            bank = bank.clone();
            // Floored before the range check below, so every bank index must be 0 when banks ≤ 1.
            banks = Math.max(1, banks);
            for (int b : bank) if (b < 0 || b >= banks) throw new IllegalArgumentException("bank out of range");
        }

        /** Firing frequency at a given rpm: one pulse per 720°/N. */
        public double firingHz(double rpm) { return rpm / 120.0 * cylinders; }
    }

    private final Spec spec;
    /**
     * Volatile so the host's set is seen by render, which reads it once per block and keeps that
     * snapshot throughout.
     */
    private volatile State state = State.OFF;

    // ── DSP ─────────────────────────────────────────────────────────────────────────────────────
    private final Noise noise;
    private final double[] pulseAge;        // seconds since firing onset per cylinder
    private final double[] pulseAmp;
    private final double[] pulseDelay;      // per-pulse timing jitter (s)
    private final DelayLine[] pipes;        // one per bank
    private final Filters.OnePole[] pipeLoss;
    private final Filters.Biquad[] muffler;
    private final Filters.Biquad radiation = Filters.Biquad.highpass(28, 0.7);
    private final Filters.Biquad intake;
    private final Filters.Biquad hiss = Filters.Biquad.bandpass(2500, 0.8);
    private final Filters.Biquad clatter = Filters.Biquad.bandpass(2200, 1.2);
    private final Filters.Biquad bovBand = Filters.Biquad.bandpass(3500, 0.6);
    private final Filters.Biquad starterBody = Filters.Biquad.bandpass(900, 2);
    private final Modal valves;
    private final Modal detonation;
    private final Filters.Biquad block = Filters.Biquad.bandpass(700, 0.5);
    private final Oscillator turbo = new Oscillator();
    private final Oscillator starter = new Oscillator();

    private double crank;                   // degrees
    private double rpm, load, throttle, boost, run, crankingLevel;
    private double clatterEnv, popEnv, bovEnv;
    private double lastThrottle = 0;
    private double valvePhase;
    private final double pipeDelay;

    public PistonEngineNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
        int n = spec.cylinders();
        this.pulseAge = new double[n]; this.pulseAmp = new double[n]; this.pulseDelay = new double[n];
        // Infinite age puts every cylinder past its burst window, so nothing sounds until its
        // first firing.
        Arrays.fill(pulseAge, Double.POSITIVE_INFINITY);
        this.pipes = new DelayLine[spec.banks()];
        this.pipeLoss = new Filters.OnePole[spec.banks()];
        this.muffler = new Filters.Biquad[spec.banks()];
        // Round-trip pipe delay in samples: a 1 m pipe gives 2·1/560·44100 ≈ 157.5. Pipes under
        // 0.3 m count as 0.3 m, and the delay never drops below 4 samples.
        this.pipeDelay = Math.max(4, 2 * Math.max(0.3, spec.pipeM()) / EXHAUST_SOUND_MPS * 44100.0);
        for (int b = 0; b < spec.banks(); b++) {
            pipes[b] = new DelayLine((int) pipeDelay + 8);
            pipeLoss[b] = new Filters.OnePole(2500);
            muffler[b] = Filters.Biquad.lowpass(Math.max(80, spec.mufflerHz()), 0.8);
        }
        this.intake = Filters.Biquad.bandpass(Math.max(40, spec.intakeHz()), 3);
        // valvetrain tick modes
        this.valves = new Modal(new double[] { 3900, 5300, 7100 }, new double[] { 0.012, 0.008, 0.005 },
                new double[] { 1, 0.6, 0.35 });
        // knock rings at the chamber's first bore resonance: f ≈ 1748/(π·bore) Hz, only excited on a
        // knock event.
        double draper = 1748.0 / (Math.PI * Math.max(0.02, spec.boreM()));
        // A bore of 0.086 m gives about 6470 Hz with the second mode near 10740 Hz. Bores under
        // 0.02 m count as 0.02 m.
        this.detonation = new Modal(new double[] { draper, draper * 1.66 }, new double[] { 0.006, 0.004 },
                new double[] { 1, 0.4 });
    }

    public Spec spec() { return spec; }
    public void set(State s) { if (s != null) this.state = s; }
    public State state() { return state; }

    /**
     * Maps per-cylinder TDC angles (°, taken mod 360) onto the 720° cycle, choosing for each cylinder
     * the first or second revolution (cylinder 0 stays in the first) so that the firing gaps are as
     * close to 720°/N as possible.
     */
    public static double[] firingAngles(double[] tdcDeg) {
        int n = tdcDeg.length;
        // Caps the 2^n search: 20 cylinders already means about half a million layouts.
        if (n > 20) throw new IllegalArgumentException("at most 20 cylinders");
        double[] base = new double[n];
        // The double modulo folds negatives too: -90 becomes 270.
        for (int i = 0; i < n; i++) base[i] = ((tdcDeg[i] % 360) + 360) % 360;
        double bestScore = Double.MAX_VALUE; double[] best = null;
        double[] trial = new double[n], s = new double[n];
        // Tries every revolution layout, with bit i moving cylinder i 360° later. Odd masks are
        // skipped, so 2^(n-1) layouts are scored. For TDCs 0,180,180,0 the winner is
        // 0,540,180,360, whose sorted gaps are all 180° for a score of 0.
        for (int mask = 0; mask < (1 << n); mask++) {
            if ((mask & 1) != 0) continue;  // cylinder 0 fixes the common crank offset
            for (int i = 0; i < n; i++) trial[i] = base[i] + (((mask >> i) & 1) == 1 ? 360 : 0);
            System.arraycopy(trial, 0, s, 0, n);
            Arrays.sort(s);
            double ideal = 720.0 / n, score = 0;
            for (int i = 0; i < n; i++) {
                // The last gap wraps from the latest firing to the first one plus 720°.
                double gap = (i + 1 < n ? s[i + 1] : s[0] + 720) - s[i];
                score += (gap - ideal) * (gap - ideal);
            }
            // Only a score better by more than 1e-9 replaces the best, so on ties the lowest mask
            // wins. With n = 0 the single empty layout is returned.
            if (score < bestScore - 1e-9) { bestScore = score; best = trial.clone(); }
        }
        return best;
    }

    /**
     * Analytic sound-power estimate (dB) summing exhaust, intake, mechanical, turbo and starter
     * contributions; -100 when the engine is neither running nor cranking.
     */
    public static double soundPowerDb(Spec s, State st) {
        if (!st.running() && !st.cranking()) return -100;
        // These floors keep log10 finite: 150 rpm while only cranking, 300 otherwise.
        double rpm = Math.max(st.cranking() && !st.running() ? 150 : 300, st.rpm());
        double L = Math.max(0.01, s.displacementL());
        double flow = st.running() ? Math.clamp(st.load(), 0, 2) : 0.10;
        // exhaust: displacement, rpm and load add; muffler offset and diesel bonus add
        double exhaust = 80 + 10 * Math.log10(L) + 30 * Math.log10(rpm / 1000)
                + 20 * Math.log10(0.25 + flow) + s.mufflerDb() + (s.diesel() ? 3 : 0);
        // Full throttle puts the intake 8 dB under the exhaust, and closed throttle takes another
        // 10 dB off. Half the muffler offset is removed again.
        double intake = exhaust - 8 + 10 * Math.log10(0.1 + 0.9 * Math.clamp(st.throttle(), 0, 1)) - s.mufflerDb() * 0.5;
        double mech = 72 + 10 * Math.log10(L) + 40 * Math.log10(rpm / 1000) + (s.diesel() ? 6 : 0);
        double turbo = s.turboBlades() > 0 ? 70 + 10 * Math.log10(L) + 30 * Math.log10(Math.max(0.001, st.boostRatio() - 1) + 0.05) : -100;
        double crankDb = st.cranking() ? 78 + 5 * Math.log10(L) : -100;
        return Dsp.sumDb(exhaust, intake, mech, turbo, crankDb);
    }

    /**
     * Compressor shaft speed (rev/s) from the isentropic work for the pressure ratio:
     * {@code w = cp·T1·(pr^((k−1)/k) − 1)/η} with cp·T1 = 1005·293 and η = 0.7, tip speed
     * {@code sqrt(w/0.9)}, then {@code f = Vt/(πD)}.
     */
    public static double turboRevPerS(double boostRatio, double tipDiameterM) {
        // Written as a negated conjunction so NaN inputs also return 0.
        if (!(boostRatio > 1 && tipDiameterM > 0)) return 0;
        // 294465 is 1005·293, and 0.2857 is (k−1)/k for k = 1.4. For pr = 2 and D = 0.05 m: work ≈
        // 92100 J/kg, tip speed ≈ 320 m/s and shaft ≈ 2040 rev/s, so the whistle sits near 4070
        // Hz.
        double work = 294465.0 * (Math.pow(boostRatio, 0.2857) - 1) / 0.7;
        double tipSpeed = Math.sqrt(work / 0.9);
        return tipSpeed / (Math.PI * tipDiameterM);
    }

    /** Turbo whistle frequency: twice the shaft rotation rate. */
    public static double turboWhistleHz(double boostRatio, double tipDiameterM) {
        double r = turboRevPerS(boostRatio, tipDiameterM);
        return 2.0 * r;
    }

    @Override
    public void render(float[] out, int offset, int len) {
        State st = state;
        // While cranking without running, the crank is driven to at least 160 rpm.
        double targetRpm = st.running() ? st.rpm() : (st.cranking() ? Math.max(st.rpm(), 160) : st.rpm());
        double kRpm = Dsp.smoothing(0.020);
        double kL = Dsp.smoothing(0.080);
        double kRun = Dsp.smoothing(0.080);
        double runTarget = st.running() ? 1 : 0;
        double crankTarget = st.cranking() ? 1 : 0;
        int N = spec.cylinders();
        // Normalize the summed, post-muffler sends by cylinder count.
        double scale = 0.9 / Math.sqrt(N * 0.25 + 1.0);
        double[] bankIn = new double[spec.banks()];

        for (int i = 0; i < len; i++) {
            rpm += (targetRpm - rpm) * kRpm;
            load += (Math.clamp(st.load(), 0, 2) - load) * kL;
            throttle += (Math.clamp(st.throttle(), 0, 1) - throttle) * kRpm;
            // Boost is smoothed as the excess over ambient, so 0 means naturally aspirated and 1 +
            // boost is the ratio again.
            boost += (Math.max(1, st.boostRatio()) - 1 - boost) * kL;
            run += (runTarget - run) * kRun;
            crankingLevel += (crankTarget - crankingLevel) * kRpm;

            // ── crank advance + firing triggers ───────────────────────────────────────────────
            double prevCrank = crank;
            // At 3000 rpm this is about 0.41° per sample. The 44100 Hz rate is fixed here and in
            // the other per-sample constants.
            double degPerSample = rpm / 60.0 * 360.0 / 44100.0;
            crank += degPerSample;
            boolean wrapped = crank >= 720;
            if (wrapped) crank -= 720;
            for (int c = 0; c < N; c++) {
                double a = spec.openingDeg()[c];
                // On a wrap the window is (prevCrank, 720) plus [0, crank]. The window is
                // half-open either way, so an angle in [0,720) fires exactly once per cycle, and
                // an angle of 0 fires on the wrap.
                boolean crossed = wrapped ? (a > prevCrank || a <= crank)
                        : (a > prevCrank && a <= crank);
                if (crossed && degPerSample > 0) fire(c, st);
            }

            // ── pulse train: x·e^(1−x) bursts with random chug modulation, per bank ───────────
            Arrays.fill(bankIn, 0);
            // The burst time constant is the time for about 25° of crank, which at 3000 rpm is
            // 25/18000 s ≈ 1.4 ms. The 0.1 ms floor binds only above about 41700 rpm.
            double pulseWidth = Math.max(0.0001, 25.0 / Math.max(degPerSample * 44100.0, 0.001)); // ~25° burst in s
            double padTick = 0;
            for (int c = 0; c < N; c++) {
                double age = pulseAge[c] - pulseDelay[c];
                pulseAge[c] += 1.0 / 44100.0;
                // Past 40 widths the gate is below 40·e^-39 and counts as finished.
                if (age < 0 || age > 40 * pulseWidth) continue;       // not started yet / long done
                double x = age / pulseWidth;
                // Peaks at 1 when x = 1, one pulse width after onset.
                double gate = x * Math.exp(1 - x);                     // rises fast, decays slower
                double chug = 1.0 + (0.25 + 0.5 * Math.min(1.0, load)) * noise.white();
                double p = pulseAmp[c] * gate * chug;
                bankIn[spec.bank()[c]] += p;
                // Only the rising half (x < 1) of each burst excites the intake.
                padTick += pulseAmp[c] * gate * (age < pulseWidth ? 1 : 0); // rising edge feeds the intake
            }
            // ── exhaust pipe per bank: tuned delay with back-reflection + loss; mufflers; radiation
            double exhaust = 0;
            for (int b = 0; b < bankIn.length; b++) {
                double delayed = pipeLoss[b].lowpass(pipes[b].read(pipeDelay));
                // The returning wave is inverted and scaled by 0.55 before rejoining the source.
                // Reading before writing gives the loop its full pipeDelay.
                double wave = bankIn[b] - 0.55 * delayed;              // open-ish termination
                pipes[b].write(wave);
                exhaust += muffler[b].process(wave);
            }
            exhaust = radiation.process(exhaust) * scale;
            // Overrun pop: a decaying noise burst on top of the exhaust.
            if (popEnv > 1e-4) { exhaust += popEnv * noise.white(); popEnv *= 0.9985; }

            // ── intake: runner resonance, throttle-scaled, plus flow hiss ─────────────────────
            double intakeV = intake.process(padTick * (0.15 + 0.85 * throttle)) * 2.5 * scale
                    + hiss.process(noise.white()) * 0.08 * throttle * Math.min(1, rpm / 6000);

            // ── valvetrain ticks + detonation ring + block rumble ─────────────────────────────
            valvePhase += rpm / 120.0 * spec.valvesPerCylinder() * N / 44100.0;
            // Ticks come at rpm/120·valves·N per second, so four valves on four cylinders at 3000
            // rpm give 400/s. The random subtraction makes the spacing uneven.
            double tick = 0;
            if (valvePhase >= 1) {
                valvePhase -= 1 + 0.35 * noise.white();
                tick = 0.02 * (0.7 + 0.6 * noise.uniform()) * Math.min(2.0, rpm / 3000);
            }
            double mech = valves.next(tick) + detonation.next(0)
                    + block.process(noise.pink()) * 0.05 * Math.min(1.5, rpm / 4000);

            // ── diesel clatter: band-passed noise under a decaying envelope ───────────────────
            double knock = clatterEnv > 1e-4 ? clatter.process(noise.white()) * clatterEnv : 0;
            // Half-life of about 99 samples, roughly 2.2 ms.
            clatterEnv *= 0.993;

            // ── turbo: shaft whistle plus blade-pass tone ─────────────────────────────────────
            double turboV = 0;
            if (spec.turboBlades() > 0 && boost > 0.02) {
                double rps = turboRevPerS(1 + boost, spec.turboTipM());
                double bpf = rps * spec.turboBlades();
                // The whistle is capped at 19845 Hz, 0.45 of the sample rate, below Nyquist.
                double whine = turbo.sine(Math.min(2 * rps, 19845)) + 0.3 * Math.sin(4 * Math.PI * turbo.phase());
                if (bpf < 16000) whine += 0.4 * Math.sin(2 * Math.PI * turbo.phase() * spec.turboBlades() / 2);
                turboV = 0.04 * Math.min(1, boost) * whine;
            }
            if (bovEnv > 1e-4) {
                turboV += spec.blowOffValve()
                        ? bovBand.process(noise.white()) * bovEnv * 0.9
                        : bovEnv * 0.6 * Math.sin(28 * Math.PI * bovEnv) * bovBand.process(noise.white()); // bypass "gshhh"
                // Blow-off decays with a half-life of about 131 ms, the bypass valve with about 63
                // ms.
                bovEnv *= spec.blowOffValve() ? 0.99988 : 0.99975;
            }

            // ── starter: saw whine through a ~900 Hz body resonance while cranking ────────────
            double starterV = 0;
            if (crankingLevel > 0.001) {
                // Swings 1100 ± 400 Hz twice per crank revolution.
                double whirr = starter.saw(1100 + 400 * Math.sin(2 * Math.PI * crank / 180.0));
                starterV = crankingLevel * 0.12 * starterBody.process(whirr);
            }

            // Mechanical noise keeps 30% while not running, so it is heard while cranking and
            // spinning down.
            double v = run * exhaust + run * intakeV + (0.3 + 0.7 * run) * mech
                    + run * knock + turboV + starterV;
            if (!st.running() && crankingLevel > 0.01) v += crankingLevel * exhaust * 0.4; // ignition catching
            out[offset + i] = (float) Dsp.softClip(v);
        }
        // BOV: throttle chopped while boosting → dump
        if (spec.turboBlades() > 0 && (lastThrottle - st.throttle()) > 0.35 && st.boostRatio() > 1.15)
            bovEnv = Math.min(1.0, 0.3 + 1.2 * (st.boostRatio() - 1));
        lastThrottle = st.throttle();
    }

    private void fire(int cyl, State st) {
        boolean combusting = st.running();
        double strength;
        if (combusting) {
            double l = Math.clamp(load, 0, 2.0);
            // Gasoline strength spans 0.25 to 1.375 over load 0 to 1.5. Diesel spans 0.55 to 1.0
            // and saturates at load 1.
            strength = spec.diesel() ? 0.55 + 0.45 * Math.min(1, l) : 0.25 + 0.75 * Math.min(1.5, l);
            // Clatter is loudest at light load: 0.75 at load 0 and 0.35 from load 1 up.
            if (spec.diesel()) clatterEnv = Math.max(clatterEnv, 0.35 + 0.4 * (1 - Math.min(1, l)));
            if (!spec.diesel() && st.knock() > 0 && noise.chance(st.knock()))
                detonation.strike(0.15);
            // The overrun test uses the smoothed rpm and load but the raw throttle.
            if (!spec.diesel() && st.throttle() < 0.03 && rpm > 1800 && l < 0.12) {
                strength = 0.12; // overrun: weak pulse with an occasional pop
                if (noise.chance(0.04)) popEnv = 0.25 + 0.25 * noise.uniform();
            }
        } else {
            strength = 0.10; // compression/cranking stroke — quieter, still there
        }
        // Cycle-to-cycle amplitude jitter, and an onset delay of about one crank degree with random spread.
        pulseAmp[cyl] = strength * (1 + 0.06 * noise.gauss());
        // Each cylinder holds one burst, so refiring restarts it.
        pulseAge[cyl] = 0;
        // rpm·6 is crank degrees per second, so the mean delay is one degree, about 56 µs at 3000
        // rpm. max(1, …) keeps the division finite at a stalled crank, and negative draws clamp to
        // zero.
        pulseDelay[cyl] = Math.max(0, (1 + 0.8 * noise.gauss()) / Math.max(1, rpm * 6.0));
    }
}
