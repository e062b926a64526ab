package dev.mcmod.aerocore.api.acoustics;

/**
 * Broadband flow noise: turbulent cavity/edge sound and exposed-element buffet.
 *
 * <p>The sound power carries {@code 60·log10(U/30 m/s)} plus terms for the frontal area and the opening. The
 * rendered sound is not steady: it gets a slow amplitude swell, stronger with gusty inflow.
 *
 * <p>Two bands: pink noise through a band-pass whose centre follows the Strouhal frequency 0.2·U/L, and a low
 * buffet band on white noise, scaled by the opening. Both come from one noise source.
 */
public final class FlowNoise implements Voice {

    public record Spec(
            double frontalAreaM2,
            /** the Strouhal length scale, m: 0.2·U/(this) sets the main band's centre */
            double edgeScaleM,
            long seed) {}

    public record State(
            double airspeedMps,
            /** open exit surface fraction: gates the buffet band and raises the level */
            double opening,
            /** sheared/turbulent inflow (0–1): speeds up and deepens the swell */
            double gust) {
        public static final State CALM = new State(0, 0, 0);
    }

    private final Spec spec;
    private volatile State state = State.CALM;
    private final Noise noise;
    /** band carries the level; buffet carries the low-frequency buffet, scaled by opening */
    private final Filters.Svf band = new Filters.Svf(300, 0.5);
    private final Filters.Svf buffet = new Filters.Svf(18, 2.0);
    /**
     * retune starts at 0, so the first rendered sample tunes both bands.
     */
    private double speed, swell, retune;

    public FlowNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public void set(State s) {
        if (s != null) this.state = s;
    }

    /** Sound power, dB SWL: silent below 1 m/s, otherwise the speed law plus area and opening terms. */
    public static double soundPowerDb(Spec spec, State s) {
        double u = Math.abs(s.airspeedMps());
        // -100 dB is the silent value.
        if (u < 1.0) return -100.0;
        // reference 30 m/s and 2.2 m²; opening adds up to 6 dB
        return 85.0 + 60.0 * Math.log10(u / 30.0)
                + 10.0 * Math.log10(Math.max(0.001, spec.frontalAreaM2()) / 2.2)
                + 6.0 * Math.clamp(s.opening(), 0, 1);
    }

    @Override
    public void render(float[] out, int offset, int n) {
        // State is read once per block, so a set() mid-block takes effect on the next block.
        State s = state;
        double follow = Dsp.smoothing(0.1);
        for (int i = 0; i < n; i++) {
            speed += (Math.abs(s.airspeedMps()) - speed) * follow;
            if (--retune <= 0) {
                retune = 64; // the band centre and the buffet band both track U
                // Example: 30 m/s over a 0.1 m edge centres the band at 60 Hz. The centre is
                // capped at 6 kHz, and speed is floored at 1 m/s.
                band.tune(Math.min(0.2 * Math.max(speed, 1) / Math.max(0.005, spec.edgeScaleM()), 6000), 0.45);
                buffet.tune(Math.max(8, 12 + speed * 0.4), 2.5);
            }
            // the breathing: slow, band-limited amplitude noise
            swell += (noise.white() * 0.5 - swell) * 0.00004 * (1 + 4 * s.gust());
            // Level rises linearly to full at 5 m/s.
            double level = Math.min(1, speed / 5.0) * (1 + (0.3 + 0.5 * s.gust()) * swell);
            band.process(noise.pink());
            buffet.process(noise.white());
            double sample = level * (band.band * 1.1 + 0.4 * s.opening() * buffet.band * 6.0);
            out[offset + i] = (float) Dsp.softClip(sample);
        }
    }
}
