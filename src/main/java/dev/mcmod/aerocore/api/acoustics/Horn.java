package dev.mcmod.aerocore.api.acoustics;

/**
 * The horn: a stack of sustained fundamentals, each with its own oscillator, through a peaking formant.
 *
 * <p>The texture follows the source. An <b>electric horn</b> is a pulse train at its fundamentals with a high
 * formant. A <b>compressed-air horn</b> is a sawtooth plus a second harmonic with a middle formant. A <b>ship
 * whistle</b> is a single fundamental in the 70–700 Hz band, set by the whistle's length, with a second harmonic,
 * a low formant and a touch of breath noise.
 *
 * <p>Attack and release are per-kind: the electric horn starts fastest, the whistle dies away slowest.
 */
public final class Horn implements Voice {

    public enum Kind {
        ELECTRIC,
        AIR,
        WHISTLE
    }

    public record Spec(
            Kind kind,
            /** the fundamental stack, Hz */
            double[] fundamentalsHz,
            long seed) {}

    private final Spec spec;
    private final Oscillator[] tones;
    private final Noise noise;
    private final Filters.Biquad trumpet;
    private volatile boolean sounding;
    private double env;

    public Horn(Spec spec) {
        this.spec = spec;
        this.tones = new Oscillator[spec.fundamentalsHz().length];
        // Offsets of 0.13 per tone keep stacked tones from starting in phase.
        for (int i = 0; i < tones.length; i++) tones[i] = new Oscillator(0.13 * i);
        this.noise = new Noise(spec.seed());
        double formant = switch (spec.kind()) {
            case ELECTRIC -> 2800;
            case AIR -> 1400;
            case WHISTLE -> 900;
        };
        // Formant: +8 dB peak at Q 1.2.
        this.trumpet = Filters.Biquad.peaking(formant, 1.2, 8.0);
    }

    /** The car's electric two-tone. */
    public static Spec car(long seed) {
        return new Spec(Kind.ELECTRIC, new double[]{420, 510}, seed);
    }

    public static Spec truck(long seed) {
        return new Spec(Kind.AIR, new double[]{280, 350, 420}, seed);
    }

    /** A whistle's fundamental from the ship's length: piecewise linear and clamped to the 70–700 Hz band. */
    public static Spec ship(double lengthM, long seed) {
        // Example: 40 m → 600 − 4.5·30 = 465 Hz; 100 m → 240 − 0.55·25 ≈ 226 Hz; 10 m or less →
        // 600 Hz.
        double f = lengthM >= 200 ? 130.0 : lengthM >= 75 ? 240.0 - 0.55 * (lengthM - 75) : 600.0 - 4.5 * Math.max(0, lengthM - 10);
        return new Spec(Kind.WHISTLE, new double[]{Math.max(70, Math.min(700, f))}, seed);
    }

    /** Sound power while sounding, dB SWL re 1 pW: electric 125, air 130, whistle 140; silent otherwise. */
    public static double soundPowerDb(Spec spec, boolean sounding) {
        if (!sounding) return -100.0;
        return switch (spec.kind()) {
            case ELECTRIC -> 125.0;
            case AIR -> 130.0;
            case WHISTLE -> 140.0;
        };
    }

    public void sound(boolean on) {
        this.sounding = on;
    }

    @Override
    public void render(float[] out, int offset, int n) {
        boolean on = sounding;
        double attack = spec.kind() == Kind.ELECTRIC ? Dsp.smoothing(0.008) : Dsp.smoothing(0.060);
        double release = spec.kind() == Kind.WHISTLE ? Dsp.smoothing(0.25) : Dsp.smoothing(0.040);

        for (int i = 0; i < n; i++) {
            // One-pole envelope: attack rate while on, release rate while off.
            env += ((on ? 1 : 0) - env) * (on ? attack : release);
            // Below 1e-5 after release, output zeros and stop advancing the oscillators.
            if (env < 1e-5 && !on) {
                out[offset + i] = 0;
                continue;
            }

            double s = 0;
            for (int k = 0; k < tones.length; k++) {
                double f = spec.fundamentalsHz()[k] * (1.0 + 0.002 * noise.white()); // slight pitch jitter
                s += switch (spec.kind()) {
                    case ELECTRIC -> tones[k].pulse(f, 0.3);
                    // Java evaluates saw(f) before phase(), so the harmonic reads the phase after
                    // that call.
                    case AIR -> 0.7 * tones[k].saw(f) + 0.3 * Math.sin(2 * Math.PI * tones[k].phase() * 2);
                    case WHISTLE -> {
                        double a = Math.sin(2 * Math.PI * tones[k].advance(f));
                        yield a + 0.15 * Math.sin(4 * Math.PI * tones[k].phase()); // second harmonic
                    }
                };
            }
            // Dividing by the tone count keeps the level independent of stack size. Breath noise
            // is added after the formant, so it is not boosted.
            s = trumpet.process(s / tones.length)
                    + (spec.kind() == Kind.WHISTLE ? 0.03 * noise.white() : 0.0);

            // 0.35 leaves headroom before the soft clip.
            out[offset + i] = (float) Dsp.softClip(0.35 * env * s);
        }
    }
}
