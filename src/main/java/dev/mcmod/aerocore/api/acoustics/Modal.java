package dev.mcmod.aerocore.api.acoustics;

/**
 * Modal resonator bank — a cheap model of a struck body: it rings at its significant
 * modes and dies out, with a separate decay per mode.
 *
 * <p>Each mode is a two-pole resonator {@code y[k] = g·x[k] + 2r·cos(ω)·y[k-1] − r²·y[k-2]}
 * with {@code r = e^{-6.907755/(RT60 · fs)}} — the decay time {@code RT60} is the time
 * to fall 60 dB. The bank state is the last two outputs of every mode.
 */
public final class Modal {

    /** Per-mode resonator coefficients and state. */
    private final double[] c1, c2;   // feedback a1, a2
    private final double[] gain;     // input gain per mode — the modal amplitude a_mn
    private final double[] y1, y2;   // state: y[k-1], y[k-2]
    private final double[] decayS;   // RT60 per mode

    /**
     * @param frequencyHz each mode's frequency [Hz]
     * @param decayS      each mode's decay time T₆₀ [s]
     * @param gain        each mode's contact gain a_mn (see {@link ImpactNoise#modes})
     */
    public Modal(double[] frequencyHz, double[] decayS, double[] gain) {
        int n = frequencyHz.length;
        // Empty arrays are accepted: zero modes, next returns 0 and longestDecayS returns 0.
        if (decayS.length != n || gain.length != n)
            throw new IllegalArgumentException("one decay and gain per mode");
        this.c1 = new double[n];
        this.c2 = new double[n];
        this.gain = new double[n];
        this.y1 = new double[n];
        this.y2 = new double[n];
        // The clone keeps later changes to the caller's array out of longestDecayS, which reports
        // the unclamped times.
        this.decayS = decayS.clone();
        for (int i = 0; i < n; i++) {
            double f = Filters.clampHz(frequencyHz[i]);
            double w = 2.0 * Math.PI * f / 44100.0;
            // 6.907755 is ln 1000, a 60 dB amplitude drop, so r raised to RT60 · 44100 samples is
            // 1/1000; a 1 s decay gives r ≈ 0.999843. Decays under 1 ms are floored.
            double r = Math.exp(-6.907755 / (Math.max(1e-3, decayS[i]) * 44100.0));
            // Poles at r·e^{±jω}: the mode rings at ω and shrinks by r each sample.
            c1[i] = 2.0 * r * Math.cos(w);
            c2[i] = -r * r;
            // Impulse-invariant-ish scaling so a unit strike yields a comparable peak per mode.
            this.gain[i] = gain[i] * Math.sin(w);
        }
    }

    public int modes() {
        return c1.length;
    }

    /**
     * Excite every mode with the contact force: {@code amplitude} is the broadband impulse,
     * scaled per mode by its {@code gain} and added to the current state.
     */
    public void strike(double amplitude) {
        for (int i = 0; i < c1.length; i++) {
            // Strike the current state rather than erase it.
            y1[i] += amplitude * gain[i];
        }
    }

    /**
     * Advance one sample, stepping every mode with excitation {@code excitation} (zero for a
     * pure ring-down). Returns the summed ringing, {@code Σ y} of the modes.
     */
    public double next(double excitation) {
        double sum = 0.0;
        for (int i = 0; i < c1.length; i++) {
            // y1 is read before it is shifted into y2; swapping the two updates would lose y[k-1].
            double y = c1[i] * y1[i] + c2[i] * y2[i] + gain[i] * excitation;
            y2[i] = y1[i];
            y1[i] = y;
            sum += y;
        }
        return sum;
    }

    /** Whether any mode is still ringing (above a numeric floor). */
    public boolean ringing() {
        for (int i = 0; i < c1.length; i++) {
            // Both states are tested because a ringing mode can pass through zero on one of them.
            if (Math.abs(y1[i]) + Math.abs(y2[i]) > 1e-6) return true;
        }
        return false;
    }

    /** The longest mode decay [s] — how long the part rings overall. */
    public double longestDecayS() {
        double m = 0.0;
        for (double d : decayS) m = Math.max(m, d);
        return m;
    }
}
