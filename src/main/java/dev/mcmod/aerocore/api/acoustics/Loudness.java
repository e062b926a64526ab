package dev.mcmod.aerocore.api.acoustics;

/**
 * The loudness policy: a measured level in dB SPL is folded into a bounded playback-level
 * dB by one soft-knee curve, and every voice follows that curve so cross-voice
 * dominance is preserved at any output level.
 *
 * <p>No sound's level ever depends on itself alone, which is why this lives above the
 * mixer rather than inside {@link Voice}.
 */
public final class Loudness {
    private Loudness() {
    }

    /** Compression knee [dB SPL] — level at which compression starts. */
    public static final double KNEE_DB = 75.0;
    /** Output level at the knee [dBFS]. */
    public static final double KNEE_PLAYBACK_DB = -6.0;
    /** Compression ratio. */
    public static final double RATIO = 1.6;

    /**
     * Fold an emission level [{@code dB SPL@1m}] into playback level [dBFS]: slope
     * {@code 1/RATIO} below the knee, C¹-smooth through it, approaching {@code 0 dBFS}
     * asymptotically above it. Non-finite input maps to {@code -200} (negative) or {@code 0}.
     */
    public static double playbackDb(double splDb) {
        // NaN compares false against 0, so it maps to 0 dBFS like +∞; −∞ maps to −200.
        if (!Double.isFinite(splDb)) return splDb < 0 ? -200.0 : 0.0;
        // 60 dB SPL gives −6 − 15/1.6 ≈ −15.4 dBFS.
        if (splDb <= KNEE_DB) return KNEE_PLAYBACK_DB + (splDb - KNEE_DB) / RATIO;
        double room = 6.0;
        // At the knee the exponential's slope is room/(room·RATIO) = 1/RATIO, matching the linear
        // part. 85 dB SPL gives about −2.1 dBFS, and the ceiling is −6 + room = 0 dBFS.
        return KNEE_PLAYBACK_DB + room * (1.0 - Math.exp(-(splDb - KNEE_DB) / (room * RATIO)));
    }

    /** The linear playback gain for an emission level — {@link #playbackDb} as a gain. */
    public static double gain(double splDb) {
        return Dsp.dbToGain(playbackDb(splDb));
    }
}
