package dev.mcmod.aerocore.api.acoustics;

/**
 * The handful of maths every sound patch reaches for: units, level laws, and the one-pole smoothing that turns a
 * per-tick target into a per-sample glide.
 */
public final class Dsp {

    private Dsp() {}

    /** The reference pressure for sound pressure level: 20 µPa. */
    public static final double P_REF = 20e-6;

    /** The reference power for sound power level: 1 pW. */
    public static final double W_REF = 1e-12;

    /** Linear gain → decibels (20·log10). */
    public static double gainToDb(double gain) {
        // Zero gain gives -240 dB instead of negative infinity.
        return 20 * Math.log10(Math.max(1e-12, Math.abs(gain)));
    }

    public static double dbToGain(double db) {
        return Math.pow(10, db / 20);
    }

    /** Pascals (RMS) → dB SPL re 20 µPa. */
    public static double splDb(double rmsPa) {
        // Silence gives 20·log10(1e-12 / 2e-5) ≈ -146 dB.
        return 20 * Math.log10(Math.max(1e-12, rmsPa) / P_REF);
    }

    public static double pressurePa(double splDb) {
        return P_REF * Math.pow(10, splDb / 20);
    }

    /** Sound power in watts → dB SWL re 1 pW. */
    public static double powerLevelDb(double watts) {
        // Zero watts gives -180 dB.
        return 10 * Math.log10(Math.max(1e-30, watts) / W_REF);
    }

    public static double powerW(double levelDb) {
        return W_REF * Math.pow(10, levelDb / 10);
    }

    /** Incoherent sum of levels: 10·log10(Σ 10^(L/10)) — sources add in power, not dB. */
    public static double sumDb(double... levels) {
        double s = 0;
        for (double l : levels) s += Math.pow(10, l / 10);
        // Example: two 90 dB sources sum to about 93 dB. No arguments gives -300 dB.
        return 10 * Math.log10(Math.max(1e-30, s));
    }

    /**
     * Coefficient for a one-pole smoother stepped every sample at 44.1 kHz: {@code y += a * (x - y)} has a time
     * constant of {@code seconds}. 0 s or less → a = 1 (instant).
     */
    public static double smoothing(double seconds) {
        // Tied to 44.1 kHz. Example: 0.1 s gives a = 1 − exp(-1/4410) ≈ 2.27e-4 per sample.
        return seconds <= 0 ? 1 : 1 - Math.exp(-1 / (seconds * 44100.0));
    }

    /**
     * Soft-clip a sample: linear below 0.5, a {@code tanh} shoulder above so a hard mix saturates smoothly towards
     * 1 rather than hard-clipping. Continuous with the linear region.
     */
    public static double softClip(double x) {
        double a = Math.abs(x);
        if (a < 0.5) return x;
        // The shoulder's slope at 0.5 is 0.5·2 = 1, matching the linear part. Output approaches 1
        // but never reaches it.
        double y = 0.5 + 0.5 * Math.tanh((a - 0.5) * 2);
        return Math.copySign(y, x);
    }

    /** RMS of the samples in [from, to). */
    public static double rms(float[] samples, int from, int to) {
        double s = 0;
        // An empty or reversed range divides by 1 and returns 0 rather than NaN.
        int n = Math.max(1, to - from);
        for (int i = from; i < to; i++) s += (double) samples[i] * samples[i];
        return Math.sqrt(s / n);
    }
}
