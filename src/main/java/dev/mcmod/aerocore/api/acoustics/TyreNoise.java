package dev.mcmod.aerocore.api.acoustics;

/**
 * The sound a tyre makes against the ground: tread block ticks, road roar,
 * water hiss, gravel and soil grains, slip squeal and locked-wheel scrub.
 *
 * <p>One instance renders one wheel.
 */
public final class TyreNoise implements Voice {

    public enum Tread {
        ROAD(0.028, 0), PERFORMANCE(0.032, 1), WINTER(0.026, 2),
        ALL_TERRAIN(0.045, 3), MUD_TERRAIN(0.070, 6),
        SLICK(0.0, -3), AIRCRAFT_RIB(0.0, -1);

        /** Metres between tread blocks; 0 = no discrete blocks. */
        public double pitchM() { return pitchM; }
        final double pitchM;
        final double offsetDb;
        Tread(double pitchM, double offsetDb) {
            this.pitchM = pitchM;
            this.offsetDb = offsetDb;
        }
    }

    /**
     * @param radiusM tyre radius, metres
     */
    public record Spec(Tread tread, double radiusM, double widthM, long seed) {}

    public record State(double speedMps, double slipMps, double loadN, double ratedLoadN,
                        Surface surface, boolean wet, boolean locked) {
        public static final State STILL = new State(0, 0, 0, 1, Surface.ROCK, false, false);
    }

    private final Spec spec;
    private volatile State state = State.STILL;

    private final Noise noise;
    // Block impacts: a filtered tick per block, with per-block pitch lengths
    // drawn at random.
    private final double[] pitches;
    private int pitchIndex;
    private double blockPhase;
    private double speed;
    private double slip;
    private double loadShare;
    private double squealPhase;
    private double squealWobble;

    private double grainTimer;

    private final Filters.Biquad belt = Filters.Biquad.bandpass(950, 1.2);
    private final Filters.Biquad roar = Filters.Biquad.lowpass(500, 0.7);
    private final Filters.Biquad wetHiss = Filters.Biquad.highpass(3000, 0.7);
    private final Filters.Biquad scrub = Filters.Biquad.bandpass(1600, 0.6);
    /** Band for the grain noise on loose surfaces. */
    private final Filters.Biquad grainBand = Filters.Biquad.bandpass(2800, 1.5);
    private final Filters.Biquad lowCut = Filters.Biquad.highpass(90, 0.7);
    private final Modal pebble = new Modal(
            new double[]{ 2100, 3400 }, new double[]{ 0.010, 0.006 }, new double[]{ 1.0, 0.5 });

    public TyreNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
        // Tread pitch lengths: three sizes within ±12 %.
        this.pitches = new double[61];
        double[] lengths = { 0.88, 1.0, 1.12 };
        for (int i = 0; i < pitches.length; i++)
            pitches[i] = lengths[(int) (noise.uniform() * 3)];
    }

    public void set(State s) { if (s != null) this.state = s; }

    /** Block impact rate in Hz. */
    public static double blockHz(Tread tread, double speedMps) {
        return tread.pitchM > 0 ? Math.abs(speedMps) / tread.pitchM : 0;
    }

    /**
     * Slip squeal intensity 0..1. Needs a ringing, dry surface; rises with slip
     * above 0.8 m/s and with normal load.
     */
    public static double squeal(State st) {
        if (!st.surface.rings() || st.wet) return 0;
        double s = Math.clamp((Math.abs(st.slipMps) - 0.8) / 3.0, 0, 1);
        return s * Math.min(1.0, st.loadN / Math.max(1.0, 0.3 * st.ratedLoadN));
    }

    /** Total sound power level for one wheel, dB. */
    public static double soundPowerDb(Spec spec, State st) {
        double v = Math.abs(st.speedMps);
        if (v < 0.3 && Math.abs(st.slipMps) < 0.3) return -100;
        double surface = switch (st.surface) {
            case GRAVEL -> 6; case SAND -> -2; case SNOW -> -3; case ICE -> -6;
            case SOIL, MUD -> 0; case WOOD -> 2; case STEEL -> 3;
            default -> 0;
        };
        double rolling = 94 + 33 * Math.log10(Math.max(v, 0.5) / 22.2)
                + spec.tread.offsetDb + surface
                + 10 * Math.log10(Math.max(0.2, spec.widthM / 0.2))
                + (st.wet ? 3 : 0);
        double sq = squeal(st);
        double squealDb = sq > 0 ? 96 + 8 * sq : -100;
        // Locked sliding scrub.
        double drag = st.locked && v > 1 ? 92 + 20 * Math.log10(v / 10.0) : -100;
        // Digging on loose surfaces under slip.
        double dig = !st.surface.rings() && Math.abs(st.slipMps) > 1
                ? 88 + 15 * Math.log10(Math.abs(st.slipMps)) : -100;
        return Dsp.sumDb(rolling, squealDb, drag, dig);
    }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = this.state;
        double k = Dsp.smoothing(0.03);
        double sq = squeal(st);
        double rough = switch (st.surface) {
            case GRAVEL -> 1.6; case SAND -> 0.6; case SNOW -> 0.4; case ICE -> 0.15;
            case SOIL, MUD -> 0.9; case WOOD, STEEL -> 1.1;
            default -> 1.0;
        };
        double squealHz = 700 + 400 * Math.min(1.0, Math.abs(st.slipMps) / 6)
                + 150 * Math.min(1.0, st.loadN / Math.max(1.0, st.ratedLoadN));
        // Surfaces that do not ring count as loose.
        boolean loose = !st.surface.rings();
        for (int i = 0; i < n; i++) {
            speed += (Math.abs(st.speedMps) - speed) * k;
            slip += (Math.abs(st.slipMps) - slip) * k;
            loadShare += (sq - loadShare) * k;

            double moving = Math.min(1.0, speed / 2.0);

            // Block impacts: one tick per tread block passing the contact patch.
            double impact = 0;
            if (spec.tread.pitchM > 0) {
                blockPhase += speed / (spec.tread.pitchM * pitches[pitchIndex]) / RATE;
                if (blockPhase >= 1.0) {
                    blockPhase -= Math.floor(blockPhase);
                    pitchIndex = (pitchIndex + 1) % pitches.length;
                    impact = 1.0 + 0.2 * noise.white(); // per-block variation
                }
            }
            double tone = belt.process(impact * 6.0 + noise.white() * 0.3) * moving;
            double road = lowCut.process(roar.process(noise.pink())) * rough * moving * 0.6;
            double water = st.wet ? wetHiss.process(noise.white()) * 0.5 * moving : 0;

            // Grains on loose or gravel surfaces: pebble strikes more often with
            // speed, grain noise grows with slip.
            double grains = 0;
            if (loose || st.surface == Surface.GRAVEL) {
                grainTimer -= speed * (st.surface == Surface.GRAVEL ? 60 : 25) / RATE;
                if (grainTimer <= 0) {
                    grainTimer += noise.uniform() * 2.0;
                    pebble.strike(0.05 * (0.5 + noise.uniform()));
                }
                grains = pebble.next(0) + grainBand.process(noise.white())
                        * 0.05 * moving * (1 + slip);
            }

            // Squeal: three-harmonic tone with slow random pitch wander.
            double squeal = 0;
            if (loadShare > 0.001) {
                squealWobble += noise.white() * 0.02 - squealWobble * 0.0005;
                squealPhase += squealHz * (1 + 0.03 * Math.sin(squealWobble)) / RATE;
                squealPhase -= Math.floor(squealPhase);
                double p = 2 * Math.PI * squealPhase;
                squeal = loadShare * 0.35 * (Math.sin(p) + 0.45 * Math.sin(2 * p)
                        + 0.2 * Math.sin(3 * p)) * (0.85 + 0.15 * noise.white());
            }

            // Locked sliding: broadband scrub above 1 m/s.
            double drag = st.locked && speed > 1
                    ? scrub.process(noise.white()) * 0.6 : 0;

            double sample = tone + road + water + grains + squeal + drag;
            out[offset + i] = (float) Dsp.softClip(sample * 0.5);
        }
    }
}
