package dev.mcmod.aerocore.api.acoustics;

/**
 * Jet and turbine sound: the exhaust noise plus the rotor tones of a spinning
 * fan or turbine.
 *
 * <p>The exhaust is broadband noise whose power follows Lighthill's
 * U<sup>8</sup> law, with random crackle for rockets and strong flames. Fans
 * add a blade-passing tone and its second harmonic, plus a buzz at the shaft
 * rate once the tip goes supersonic. Turbine blades add a faint tone, a lit
 * combustor adds band-limited roar, and pulse jets add a thump per firing cycle.
 */
public final class TurbineNoise implements Voice {

    public enum Kind { TURBOJET, TURBOFAN, TURBOSHAFT, RAMJET, ROCKET, PULSEJET }

    public record Spec(Kind kind, double nozzleM, int fanBlades, double fanTipM,
                       int turbineBlades, double designRevPerS, long seed) {}

    public record State(double revPerS, double jetMps, double jetK,
                        double flame, double angleRad, double pulseHz, boolean lit) {
        public static final State OFF = new State(0, 0, 288, 0, Math.PI / 2, 0, false);
    }

    private final Spec spec;
    private volatile State state = State.OFF;

    private final Noise noise;
    private final Filters.Svf jet = new Filters.Svf(300, 0.5);
    private final Filters.Svf roarLow = new Filters.Svf(60, 0.7);
    private final Oscillator fan = new Oscillator();
    private final Oscillator shaft = new Oscillator(0.2);
    private final Oscillator turbine = new Oscillator(0.4);
    private final Oscillator pulse = new Oscillator();
    private final Filters.Biquad combustor = Filters.Biquad.bandpass(250, 0.8);
    private final Filters.Biquad crackle = Filters.Biquad.highpass(1500, 0.7);

    private double rev;
    private double u;
    private double flame;
    private double swell;
    private double crack;
    private double retune;
    private double pulsePhaseEnv;

    public TurbineNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public Spec spec() { return spec; }
    public void set(State s) { if (s != null) this.state = s; }

    /** Acoustic power radiated by the jet, W (Lighthill's eighth-power law). */
    public static double jetPowerW(double jetMps, double jetK, double nozzleM) {
        if (jetMps < 1) return 0;
        double area = Math.PI * nozzleM * nozzleM / 4.0;
        double rho = 1.2, c = 343;
        double hot = Math.min(2.0, Math.max(1.0, jetK / 288.0));
        return 3.0e-5 * hot * rho * area * Math.pow(jetMps, 8) / Math.pow(c, 5);
    }

    /** Jet directivity in dB: rises to a peak 35&deg; off the axis, then falls
     *  off toward the opposite axis. */
    public static double jetDirectivityDb(double angleRad) {
        double deg = Math.toDegrees(Math.abs(angleRad));
        return deg < 35 ? 6 * (deg / 35) - 2 : 6 - 16 * ((deg - 35) / 145);
    }

    /** Total sound power level, dB. */
    public static double soundPowerDb(Spec spec, State st) {
        if (!st.lit && st.revPerS < 1) return -100;
        double jetDb = Dsp.powerLevelDb(jetPowerW(st.jetMps, st.jetK, spec.nozzleM))
                + jetDirectivityDb(st.angleRad);
        // Fan tip Mach number.
        double tip = Math.PI * spec.fanTipM * st.revPerS / 343.0;
        double fanDb = spec.fanBlades > 0
                ? 110 + 60 * Math.log10(Math.max(0.05, tip))
                        + 10 * Math.log10(Math.max(0.01, spec.fanTipM / 1.5)) * 2
                : -100;
        if (st.angleRad < Math.toRadians(90)) fanDb -= 6;
        double pulseDb = spec.kind == Kind.PULSEJET && st.lit
                ? 130 + 10 * Math.log10(Math.max(0.05, spec.nozzleM / 0.4)) : -100;
        return Dsp.sumDb(jetDb, fanDb, pulseDb);
    }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = this.state;
        double k = Dsp.smoothing(0.15), kRev = Dsp.smoothing(0.03);
        for (int i = 0; i < n; i++) {
            rev += (st.revPerS - rev) * k;
            u += (st.jetMps - u) * k;
            flame += (Math.clamp(st.flame, 0, 1) - flame) * kRev;

            if (--retune <= 0) {
                retune = 64;
                // Jet band peak follows a Strouhal number of 0.2.
                double peak = 0.2 * Math.max(u, 5) / Math.max(0.02, spec.nozzleM);
                jet.tune(Math.min(peak, 8000), 0.45);
            }
            swell += (noise.white() * 0.5 - swell) * 5e-5;

            double s = 0;
            // Broadband exhaust: band-passed pink noise plus a low brown rumble.
            jet.process(noise.pink());
            roarLow.process(noise.brown());
            double jetLevel = Math.min(1.0, u / 300.0);
            s += jetLevel * (1.0 + 0.3 * swell) * (jet.band * 1.2 + roarLow.low * 0.8);

            // Random impulsive crackle for rockets and strong flames.
            if ((spec.kind == Kind.ROCKET || flame > 0.2)
                    && noise.chance(1.0 / 735.0 * (0.5 + flame))) {
                crack = 0.6 + 0.4 * noise.uniform();
            }
            crack *= 0.94;
            s += crack * crackle.process(noise.white()) * (spec.kind == Kind.ROCKET ? 1.0 : flame);

            // Fan rotor: blade-passing tone plus its second harmonic.
            if (spec.fanBlades > 0 && rev > 0.5) {
                double tipMach = Math.PI * spec.fanTipM * rev / 343.0;
                double bpf = spec.fanBlades * rev;
                double f = 0.25 * Math.min(1.0, tipMach);
                double t = fan.sine(Math.min(bpf, 19845))
                        + 0.4 * Math.sin(4 * Math.PI * fan.phase());
                s += f * t;
                // Supersonic tips add a buzz at the shaft rate.
                if (tipMach > 1.0) {
                    double p = shaft.saw(rev);
                    s += 0.15 * Math.min(1.0, (tipMach - 1) * 3) * p;
                }
            }
            if (spec.turbineBlades > 0 && rev > 0.5) {
                s += 0.05 * turbine.sine(Math.min(spec.turbineBlades * rev * 1.3, 19845));
            }

            if (st.lit && spec.kind != Kind.ROCKET)
                s += 0.25 * combustor.process(noise.white()) * (0.4 + 0.6 * Math.min(1, u / 400));
            if (spec.kind == Kind.PULSEJET && st.lit) {
                // Pulse jet: a thump at each firing cycle with a fast decay.
                double before = pulse.phase();
                pulse.advance(Math.max(5, st.pulseHz) * (1 + 0.02 * noise.white()));
                if (pulse.phase() < before) pulsePhaseEnv = 1.0;
                pulsePhaseEnv *= Math.exp(-7 * Math.max(5, st.pulseHz) / RATE);
                s += 0.9 * pulsePhaseEnv * (1 + 0.35 * noise.white());
            }
            out[offset + i] = (float) Dsp.softClip(0.6 * s);
        }
    }
}
