package dev.mcmod.aerocore.api.acoustics;

/**
 * The sound of a hull moving through water: wash, spray hiss, and the thump
 * and splash when the hull slams down. Slam pressure follows Wagner's
 * wedge-entry estimate.
 */
public final class WaterNoise implements Voice {

    public record Spec(double beamM, double deadriseDeg, long seed) {}

    public record State(double speedMps, double sprayMps, double crestM, double wetted) {
        public static final State DRY = new State(0, 0, 0, 0);
    }

    private final Spec spec;
    private volatile State state = State.DRY;

    private final Noise noise;
    private final Filters.Svf hiss = new Filters.Svf(2000, 0.5);
    private final Filters.Svf wash = new Filters.Svf(400, 0.6);
    private final Modal thud = new Modal(
            new double[]{ 75, 140, 230 }, new double[]{ 0.25, 0.15, 0.08 }, new double[]{ 1.0, 0.5, 0.25 });
    private volatile double slamPending; // strength 0..1, consumed on render
    private double speed;
    private double splashEnv;
    private double lap;
    private double retune;

    public WaterNoise(Spec spec) { this.spec = spec; this.noise = new Noise(spec.seed()); }

    public void set(State s) { if (s != null) this.state = s; }

    /**
     * Requests one slam with strength clamped to 0..1, played on the next render.
     */
    public void slam(double strength) {
        slamPending = Math.max(slamPending, Math.clamp(strength, 0, 1));
    }

    /** Wagner peak pressure, Pa, for impact velocity {@code v} (m/s). */
    public static double wagnerPressurePa(double v, double deadriseDeg) {
        double t = Math.tan(Math.toRadians(Math.max(3, deadriseDeg)));
        // p = 1/2 rho v^2 (pi^2 / (4 tan^2) + 1)
        return 0.5 * 1000.0 * v * v * (Math.PI * Math.PI / (4 * t * t) + 1);
    }

    /** Sound power level of the running noise, dB; slams are not included. */
    public static double soundPowerDb(Spec spec, State st) {
        if (st.wetted <= 0 || st.speedMps < 0.3) return -100;
        double v = Math.max(0.3, st.speedMps);
        return 80 + 40 * Math.log10(v / 10.0) + 10 * Math.log10(Math.max(0.2, spec.beamM / 2.0))
                + 4 * Math.min(1.0, st.crestM);
    }

    /** Slam sound power level, dB, for a hull of {@code massKg} hitting at {@code v} m/s. */
    public static double slamPowerDb(double massKg, double v) {
        // Scales with the kinetic energy of the impact.
        return Dsp.powerLevelDb(5.0e-5 * massKg * v * v / 0.15);
    }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = this.state;
        double k = Dsp.smoothing(0.2);
        if (slamPending > 0) {
            thud.strike(1.5 * slamPending);
            splashEnv = Math.max(splashEnv, slamPending);
            slamPending = 0;
        }
        for (int i = 0; i < n; i++) {
            speed += (st.speedMps - speed) * k;
            if (--retune <= 0) {
                retune = 128;
                hiss.tune(Math.min(8000, 1200 + 250 * speed), 0.45); // spray hiss rises
                wash.tune(250 + 15 * speed, 0.5);                    // wash tone rises
            }
            hiss.process(noise.white());
            wash.process(noise.pink());

            double wet = Math.clamp(st.wetted, 0, 1);
            double moving = Math.min(1.0, speed / 6.0);
            double s = 0;
            // Slow: lapping wash. Faster: wash plus spray hiss.
            lap += (noise.white() * 0.5 - lap) * 0.0003;
            s += wet * ((1 - moving) * 0.5 * (0.5 + lap) * wash.band
                    + moving * (wash.band * 0.6 + hiss.band * 0.9 * Math.min(1.0, st.sprayMps / 8 + 0.2)));

            s += thud.next(0);
            if (splashEnv > 1e-4) { // splash tail after a slam
                s += hiss.band * splashEnv * 1.2;
                splashEnv *= 0.99985;
            }
            out[offset + i] = (float) Dsp.softClip(0.6 * s);
        }
    }
}
