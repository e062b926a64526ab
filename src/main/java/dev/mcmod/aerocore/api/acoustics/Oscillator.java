package dev.mcmod.aerocore.api.acoustics;

/**
 * Bandlimited oscillators over a {@code [0, 1)} phase — the one building block every voice
 * here shares.
 *
 * <p>Naive {@code 2x−1} sawtooths alias audibly, so the saw and the pulse carry a polyBLEP
 * correction. The sine needs none: it has no partials to fold.
 *
 * <p>Phases are accumulated, not keyed by wall time, so a voice is a pure function of
 * everything it was fed.
 */
public final class Oscillator {
    private double phase;

    public Oscillator() {
    }

    /** An oscillator starting at the given phase (wrapped into {@code [0, 1)}). */
    public Oscillator(double startPhase) {
        // A negative start wraps too: −0.25 becomes 0.75.
        this.phase = startPhase - Math.floor(startPhase);
    }

    public double phase() {
        return phase;
    }

    /** Advance one sample at {@code hz}; returns the phase BEFORE advancing. */
    public double advance(double hz) {
        double p = phase;
        // Negative frequencies count as zero, so the phase never runs backward.
        phase += Math.max(0.0, hz) / 44100.0;
        // floor removes every whole cycle, so even a step above one cycle per sample lands back in
        // [0, 1).
        if (phase >= 1.0) phase -= Math.floor(phase);
        return p;
    }

    /** Pure tone in {@code [-1, 1]}. */
    public double sine(double hz) {
        return Math.sin(2.0 * Math.PI * advance(hz));
    }

    /** Bandlimited sawtooth in roughly {@code [-1, 1]} (polyBLEP one-sided residual). */
    public double saw(double hz) {
        // Capping dt at 0.5 keeps the two correction windows, [0, dt) and (1 − dt, 1), from
        // overlapping.
        double dt = Math.min(0.5, Math.max(0.0, hz) / 44100.0);
        double p = advance(hz);
        double v = 2.0 * p - 1.0;
        return v - blep(p, dt);
    }

    /**
     * Bandlimited pulse in {@code [-1, 1]} (polyBLEP both edges).
     * @param duty high fraction, clamped to {@code [0.01, 0.99]} ({@code 0.5} is a square)
     */
    public double pulse(double hz, double duty) {
        double dt = Math.min(0.5, Math.max(0.0, hz) / 44100.0);
        double p = advance(hz);
        double d = Math.max(0.01, Math.min(0.99, duty));
        double v = p < d ? 1.0 : -1.0;
        v += blep(p, dt);
        double q = p - d;
        // The distance to the falling edge is wrapped so its correction straddles p = d the way
        // the rising edge's straddles 0.
        if (q < 0.0) q += 1.0;
        return v - blep(q, dt);
    }

    /** polyBLEP residual at wrap-distance {@code t} with normalized increment {@code dt}. */
    static double blep(double t, double dt) {
        // At zero frequency there is no edge to smooth and no division by dt.
        if (dt <= 0.0) return 0.0;
        if (t < dt) {
            double x = t / dt;
            // The residual runs from −1 just after the wrap to 0 at t = dt; just before the wrap
            // it mirrors that, from 0 at 1 − dt up to 1.
            return x + x - x * x - 1.0;
        }
        if (t > 1.0 - dt) {
            double x = (t - 1.0) / dt;
            return x * x + x + x + 1.0;
        }
        return 0.0;
    }
}
