package dev.mcmod.aerocore.api.acoustics;

/**
 * Synthesised machinery noise. Each process mixes a band-passed friction bed, struck modal
 * resonators for impacts, a slow random wander and, where the process has one, a tonal line
 * per tooth, blade or stroke. Loudness grows with the log of the machine power plus a fixed
 * offset per process.
 */
public final class ProcessNoise implements Voice {

    private static final double TAU = 2 * Math.PI;

    /** The kind of work a machine does; each carries a sound power offset in dB. */
    public enum Process {
        TURNING(0.0), MILLING(2.0), DRILLING(0.0), BORING(-2.0), GRINDING(8.0), FINISHING(2.0),
        GEAR_CUTTING(4.0), STROKE(4.0), SAWING(8.0),
        SPARK_EROSION(-10.0), ELECTROCHEMICAL(-12.0), LASER(-6.0), PLASMA(16.0), WATERJET(22.0),
        THREADING(0.0), RIVET_SQUEEZE(2.0), RIVET_IMPACT(12.0), RIVET_DRILL(6.0),
        WELD_MIG(6.0), WELD_TIG(-2.0), BURNER(6.0),
        PRESS(10.0), STEAM(8.0),
        PUMP(-2.0), FAN(0.0), SPRAY(4.0), CRANE(0.0), HUM(-8.0), BELT(-4.0),
        COMPRESSOR(6.0), CURING(-10.0);

        final double offsetDb;

        Process(double offsetDb) { this.offsetDb = offsetDb; }
    }

    /** The fixed parameters of a machine. */
    public record Spec(Process process, double powerW, int teeth, double revPerS,
                       double strokeHz, long seed) {}

    /** The live load and running flag. */
    public record State(double load, boolean running) {
        public static final State OFF = new State(0.0, false);
    }

    /**
     * Written by set() and read once per render block, so a block always runs on one consistent
     * State.
     */
    private volatile State state = State.OFF;
    private final Spec spec;
    private final Noise noise;
    /** Metallic ring struck by cutter teeth and impacts. */
    private final Modal ring = new Modal(
            new double[]{1600, 3300, 5100}, new double[]{0.02, 0.012, 0.008}, new double[]{1, 0.6, 0.4});
    /** Low, heavy thud for strokes and knocks. */
    private final Modal clunk = new Modal(
            new double[]{180, 420, 950}, new double[]{0.15, 0.08, 0.05}, new double[]{1, 0.5, 0.3});
    private final Filters.Svf band = new Filters.Svf(3000, 0.5);
    private final Filters.Svf low = new Filters.Svf(150, 0.6);
    private final Filters.Biquad high = Filters.Biquad.highpass(4000, 0.7);
    private final Oscillator hum = new Oscillator();
    private final Oscillator tooth = new Oscillator(0.3);
    private final Oscillator stroke = new Oscillator(0.5);
    private final Oscillator blade = new Oscillator(0.7);

    /**
     * retuned below zero means the filters are not tuned yet. The first render call tunes them
     * once, then sets it to 1.
     */
    private double load, run, burst, retuned = -1, wander;

    public ProcessNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public Spec spec() { return spec; }

    /**
     * A null state is ignored and the previous state stays in effect.
     */
    public void set(State s) { if (s != null) this.state = s; }

    /**
     * Sound power level in dB: grows with the log of the machine power in kW, adds the process
     * offset weighted by load and drops up to 8 dB when idle; -100 when off.
     */
    public static double soundPowerDb(Spec spec, State state) {
        // Off only when not running and with no load. A running machine at zero load still has a
        // level.
        if (!state.running() && state.load() <= 0) return -100;
        // The 0.05 kW floor keeps log10 finite. E.g. 10 kW GRINDING at load 1 gives 70 + 10 + 8 =
        // 88 dB; idle at load 0 gives 70 + 10 + 2.4 - 8 = 74.4 dB.
        double kw = Math.max(0.05, spec.powerW() / 1000.0);
        double l = Math.clamp(state.load(), 0, 1);
        return 70 + 10 * Math.log10(kw) + spec.process().offsetDb * (0.3 + 0.7 * l) - 8 * (1 - l);
    }

    private void tune() {
        double f = switch (spec.process()) {
            case TURNING, BORING -> 3200;
            case DRILLING, THREADING -> 2600;
            case GRINDING, FINISHING -> 6500;
            case SAWING -> 2200;
            case LASER, SPRAY -> 6000;
            case PLASMA -> 5000;
            case WATERJET -> 3000;
            case WELD_MIG -> 3500;
            case WELD_TIG -> 2800;
            case STEAM -> 2500;
            case PUMP -> 900;
            case FAN -> 700;
            case COMPRESSOR -> 1200;
            default -> 2500;
        };
        double fSpread = 0.55;
        band.tune(f, fSpread);
        // BURNER takes a lower rumble corner than every other process.
        low.tune(spec.process() == Process.BURNER ? 120 : 200, 0.6);
    }

    @Override
    public void render(float[] out, int offset, int n) {
        State s = this.state;
        // Per-sample coefficient, so load and run glide towards the target instead of stepping and
        // clicking.
        double follow = Dsp.smoothing(0.15);
        if (retuned < 0) { tune(); retuned = 1; }
        double rev = Math.max(0, spec.revPerS());
        for (int i = 0; i < n; i++) {
            load += (Math.clamp(s.load(), 0, 1) - load) * follow;
            // Load above zero counts as running, matching soundPowerDb.
            run += ((s.running() || s.load() > 0 ? 1 : 0) - run) * follow;
            double x = 0;
            double white = noise.white();
            // Both filters advance every sample whatever the process, so band.band and low.band
            // are current in every branch.
            band.process(white);
            low.process(noise.pink());
            // A very slow one-pole average of white noise, used as a gentle drift in pitch and
            // level.
            wander += (noise.white() * 0.5 - wander) * 0.0002;
            // The machine's own 100 Hz drive hum under everything.
            double motor = run * 0.12 * (Math.sin(TAU * hum.advance(100)) + 0.3 * Math.sin(TAU * 2 * hum.phase()));
            x += motor;
            double w = load;
            switch (spec.process()) {
                case TURNING, BORING -> {
                    x += w * band.band * (0.8 + 0.4 * wander);
                    // The chance per sample assumes 44100 samples per second, giving about 6
                    // strikes per second at full load.
                    if (noise.chance(w * 6.0 / 44100.0)) ring.strike(0.3);
                    x += ring.next(0);
                }
                case MILLING, GEAR_CUTTING, SAWING -> {
                    // Each tooth pass strikes the ring mode.
                    double prev = tooth.phase();
                    tooth.advance(Math.max(1, spec.teeth()) * rev);
                    // A phase smaller than before means the oscillator wrapped, i.e. one tooth
                    // passed. E.g. 4 teeth at 50 rev/s give 200 strikes per second.
                    if (tooth.phase() < prev) ring.strike(0.25 * w * (0.8 + 0.4 * noise.uniform()));
                    x += ring.next(0) + w * 0.4 * band.band
                            + (spec.process() == Process.SAWING ? 0.2 * w * tooth.saw(0) : 0);
                }
                case DRILLING, THREADING -> x += w * (band.band * 0.7 + 0.15 * Math.sin(TAU * tooth.advance(2400 + 300 * wander)));
                case GRINDING, FINISHING -> {
                    x += w * high.process(noise.white()) * 0.9 + 0.1 * run * Math.sin(TAU * tooth.advance(rev * 2));
                    // About 300 sparks per second at full load. Each restarts the burst, which
                    // then decays per sample.
                    if (noise.chance(w * 300.0 / 44100.0)) burst = 0.4;
                    burst *= 0.97;
                    x += burst * high.process(noise.white());
                }
                case STROKE, RIVET_SQUEEZE, PRESS -> {
                    double prev = stroke.phase();
                    // The 0.2 Hz floor keeps the stroke cycling when strokeHz is zero or negative.
                    // The strike is scaled by run, so a stopped machine stays silent.
                    stroke.advance(Math.max(0.2, spec.strokeHz()));
                    if (stroke.phase() < prev) clunk.strike(0.8 * Math.max(0.2, w) * run);
                    x += clunk.next(0) + w * 0.3 * band.band * Math.max(0, Math.sin(TAU * stroke.phase()));
                }
                case SPARK_EROSION, ELECTROCHEMICAL -> {
                    // Sparse, quickly decaying discharge snaps over a low bed.
                    if (noise.chance(w * 2000.0 / 44100.0)) burst = 0.5 + 0.5 * noise.uniform();
                    // Decaying by 0.8 per sample, each snap is gone within a few dozen samples.
                    burst *= 0.8;
                    x += burst * noise.white() * 0.6 + 0.2 * run * low.band;
                }
                case LASER -> x += w * band.band * 0.4 + 0.1 * run * Math.sin(TAU * tooth.advance(50));
                case PLASMA -> x += w * (band.band * 1.0 + 0.3 * tooth.saw(150) + high.process(noise.white()) * 0.5);
                case WATERJET -> x += w * (band.band * 1.0 + low.band * 0.8);
                // Riveting: a fast train of hammer blows, each striking both modes.
                case RIVET_IMPACT -> {
                    double prev = stroke.phase();
                    stroke.advance(25);
                    // Blows come at 25 Hz. Below 5% load the cycle keeps turning but strikes
                    // nothing.
                    if (stroke.phase() < prev && w > 0.05) { ring.strike(0.6 * w); clunk.strike(0.2 * w); }
                    x += ring.next(0) + clunk.next(0);
                }
                case RIVET_DRILL -> x += w * (band.band * 0.6 + 0.2 * Math.sin(TAU * tooth.advance(1800)));
                // MIG: random spatter crackle over the arc hiss.
                case WELD_MIG -> {
                    if (noise.chance(w * 120.0 / 44100.0)) burst = 1.0;
                    burst *= 0.92;
                    x += w * (band.band * 0.4 + burst * high.process(noise.white()) * 1.2);
                }
                case WELD_TIG -> x += w * (0.25 * tooth.saw(100) + band.band * 0.3);
                case BURNER -> x += w * low.band * 2.0 * (1 + 0.3 * wander);
                // Steam: a slowly fading chuff per stroke, the stroke rate following rev.
                case STEAM -> {
                    double prev = stroke.phase();
                    // Four chuffs per revolution, never slower than 0.5 Hz.
                    stroke.advance(Math.max(0.5, 4.0 * rev));
                    if (stroke.phase() < prev) burst = 1.0;
                    // Very slow per-sample decay, so each chuff fades over most of a second.
                    burst *= 0.9993;
                    x += w * (band.band * (0.2 + burst) + 0.1 * low.band);
                }
                case PUMP, COMPRESSOR -> {
                    // Low rumble plus a tonal line at the vane-pass rate.
                    x += run * (0.3 * low.band + 0.2 * band.band * w
                            + 0.15 * Math.sin(TAU * tooth.advance(Math.max(1, rev) * Math.max(1, spec.teeth()))));
                }
                // Blade-pass rate: at least 1 rev/s and at least 2 blades.
                case FAN -> x += run * (0.5 * band.band + 0.2 * Math.sin(TAU * blade.advance(Math.max(1, rev) * Math.max(2, spec.teeth()))));
                case SPRAY -> x += w * high.process(noise.white()) * 0.8;
                case CRANE -> {
                    // Gear whine of 40 times rev, never below 50 Hz.
                    x += w * (0.2 * Math.sin(TAU * tooth.advance(Math.max(50, rev * 40)))
                            + 0.15 * band.band);
                    if (noise.chance(w * 20.0 / 44100.0)) clunk.strike(0.05);
                    x += clunk.next(0);
                }
                case HUM -> x += run * 0.3 * (Math.sin(TAU * blade.advance(100))
                        + 0.5 * Math.sin(TAU * 2 * blade.phase())
                        + 0.25 * Math.sin(TAU * 3 * blade.phase()));
                case BELT -> {
                    double prev = stroke.phase();
                    stroke.advance(Math.max(0.2, rev * 1.5));
                    if (stroke.phase() < prev) clunk.strike(0.08 * run);
                    x += clunk.next(0) + run * 0.15 * low.band;
                }
                // A quiet low rumble.
                case CURING -> x += run * 0.2 * low.band;
            }
            // The 0.6 pre-gain leaves room for the layers to add up before the soft clip.
            out[offset + i] = (float) Dsp.softClip(0.6 * x);
        }
    }
}
