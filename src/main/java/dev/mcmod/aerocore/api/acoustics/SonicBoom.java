package dev.mcmod.aerocore.api.acoustics;

/**
 * N-wave sonic boom for a supersonic body.
 *
 * <p>An N-wave has a peak overpressure ΔP and a duration Δt, both scaled from the body
 * length, the Mach number, the distance and the ambient pressures and sound speed. The
 * synthesized shape is a linear-ramped N wave.
 */
public final class SonicBoom {

    private SonicBoom() {}

    /** Shape factor applied to the overpressure and duration law. */
    public static final double SHAPE = 0.10;

    /** Focusing and ground reflection factor. */
    public static final double GROUND = 1.9;

    public record NWave(double overpressurePa, double durationS) {}

    /**
     * Overpressure and duration for a body of characteristic length {@code lengthM} at Mach
     * {@code mach} > 1, at distance {@code heightM} (never closer than one body length).
     * {@code bodyPressurePa} is the pressure at the body, {@code listenerPressurePa} the
     * pressure near the listener and {@code bodySoundMps} the sound speed near the body.
     * Subsonic or zero-length bodies give an empty wave.
     */
    public static NWave nWave(double lengthM, double mach, double heightM, double bodyPressurePa,
            double listenerPressurePa, double bodySoundMps, double shape, double reflection) {
        // The negated comparisons also turn a NaN Mach or length into the empty wave.
        if (!(mach > 1) || !(lengthM > 0)) return new NWave(0, 0);
        double height = Math.max(heightM, lengthM);   // far field only
        // Positive here because mach > 1.
        double m2 = mach * mach - 1;
        // The shape factor scales the whole law; reflection multiplies the overpressure only.
        double scale = Math.pow(lengthM, 0.75) * shape;
        // ΔP goes as h^-0.75, so doubling the distance cuts the overpressure to about 0.59 of its
        // value.
        double deltaP = reflection * Math.sqrt(bodyPressurePa * listenerPressurePa)
                * Math.pow(m2, 0.125) * Math.pow(height, -0.75) * scale;
        // Duration grows as h^0.25, so doubling the distance lengthens it by about 1.19.
        double durationS = 3.42 / bodySoundMps * mach * Math.pow(m2, -0.375)
                * Math.pow(height, 0.25) * scale;
        return new NWave(deltaP, durationS);
    }

    /** Mach cone half angle (rad); π/2 at or below Mach 1. */
    public static double coneHalfAngle(double mach) { return mach > 1.0 ? Math.asin(1.0 / mach) : Math.PI / 2; }

    /**
     * Synthesise the N-wave at 44.1 kHz: a linear rise to +1, a linear fall to −1 over the
     * duration, a linear return to 0, then silence, scaled by ΔP / {@code fullScalePa}.
     */
    public static float[] samples(NWave wave, double riseS, double fullScalePa) {
        int sr = 44100;
        // Leaves room for the full shape (duration plus two rises) and at least two rises of
        // silence. Example: 0.1 s with a 1 ms rise gives 4586 samples: 44 up, 4410 falling, 44
        // back, and the rest zero.
        int n = (int) Math.max(8, Math.round((wave.durationS() + 4 * riseS) * sr));
        float[] out = new float[n];
        // A non-positive full scale gives an all-zero buffer of the same length.
        double amp = fullScalePa > 0 ? wave.overpressurePa() / fullScalePa : 0;
        // Both segment lengths are at least one sample, so the divisions below never divide by
        // zero.
        int ramp = (int) Math.max(1, Math.round(riseS * sr));
        int half = (int) Math.max(1, Math.round(wave.durationS() * sr));
        for (int i = 0; i < n; i++) {
            double s;
            if (i < ramp) s = i / (double) ramp;                                   // onset front ramp up
            else if (i < ramp + half) s = 1 - 2 * (i - ramp) / (double) half;      // crest → trough crossing zero
            else if (i < ramp + half + ramp) s = -1 + (i - ramp - half) / (double) ramp; // trough → rear ramp up
            else s = 0;                                                            // silence
            out[i] = (float) (amp * s);
        }
        return out;
    }
}
