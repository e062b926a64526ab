package dev.mcmod.aerocore.api.acoustics;

/**
 * Compressed air escaping through an orifice: Lighthill's aeroacoustic jet noise, acoustic power growing with the
 * eighth power of the jet velocity.
 *
 * <p>Jet velocity is ideal nozzle flow — {@code sqrt(2·c_p·T₀·(1 − (P_a/P₀)^((γ−1)/γ)))}. A finite reservoir's
 * pressure decays exponentially towards ambient, so a burst fades out on its own; a zero volume is an infinite
 * reservoir held at its pressure. The sound is white noise through a band-pass that tracks the jet velocity.
 */
public final class GasJetNoise implements Voice {

    /** Dry air R, J/kg·K. */
    public static final double AIR_R = 287.05;
    /** Dry air c_p, J/kg·K. */
    public static final double AIR_CP = 1005.0;
    public static final double GAMMA = 1.4;

    /** Acoustic efficiency: W = K·ρ·u⁸·d² / c⁵. */
    public static final double LIGHTHILL_K = 3e-5;

    public record Spec(
            double volumeM3, double pressurePa, double orificeM, double temperatureK, long seed) {}

    private final Spec spec;
    private final Noise noise;
    /** a band whose centre follows u over the orifice size, swept by a burst's falling velocity */
    private final Filters.Svf band = new Filters.Svf(1000, 0.6);
    private double t;
    private double retune;

    public GasJetNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    /** Ideal exit velocity at an absolute stagnation pressure and the dump pressure. */
    public static double jetSpeed(double p0, double pa, double t0) {
        if (p0 <= pa) return 0.0;
        // Example: p0 = 2·pa at 293 K gives (0.5)^0.2857 ≈ 0.820, so u ≈ sqrt(588930 × 0.180) ≈
        // 325 m/s.
        return Math.sqrt(2.0 * AIR_CP * t0 * (1.0 - Math.pow(pa / p0, (GAMMA - 1.0) / GAMMA)));
    }

    /** W ≈ K·ρ·u⁸·d² / c⁵ with ρ = 1.2 and c = 343. */
    public static double powerW(double u, double d) {
        double rho = 1.2, c = 343.0;
        // With u⁸, doubling the jet speed gives 256 times the power, about +24 dB.
        return LIGHTHILL_K * rho * Math.pow(u, 8) * d * d / Math.pow(c, 5);
    }

    /** The absolute reservoir pressure after {@code t} s of discharge through the orifice:
     *  P(t) = P_a + (P₀ − P_a)·exp(−t/τ), τ = V / (0.8·A·0.58·sqrt(R·T)). Never below the ambient. */
    public static double pressureAt(Spec s, double t, double ambientPa) {
        if (s.volumeM3() <= 0) return s.pressurePa(); // an infinite reservoir holds
        double area = Math.PI * s.orificeM() * s.orificeM() / 4.0;
        double tau = s.volumeM3() / (0.8 * area * 0.58 * Math.sqrt(AIR_R * s.temperatureK()));
        // A start pressure below ambient is lifted to ambient, so jetSpeed returns 0.
        return Math.max(ambientPa, ambientPa + (s.pressurePa() - ambientPa) * Math.exp(-t / tau));
    }

    /** Sound power, dB SWL. */
    public static double soundPowerDb(Spec s, double pressurePa, double ambientPa) {
        double u = jetSpeed(pressurePa, ambientPa, s.temperatureK());
        return u < 1.0 ? -100.0 : Dsp.powerLevelDb(powerW(u, s.orificeM()));
    }

    /** Release the reservoir once: the jet plays while the pressure falls and goes silent on its own after. */
    public void release() {
        // Setting startAt to 0 asks render() to reset t at its next block.
        startAt = 0.0;
        steady = false;
    }

    /** Blow at the held pressure until switched off. Switching off silences an infinite reservoir at once; a
     *  finite one continues on its decay. */
    public void blow(boolean on) {
        this.steady = on;
        // t does not advance while steady, so after switch-off a finite reservoir decays from the
        // full held pressure.
        if (on) startAt = 0.0;
        else if (spec.volumeM3() <= 0) startAt = -1.0;
    }

    private volatile boolean steady;
    /** -1 = silent, 0 = just triggered, 1 = playing */
    private volatile double startAt = -1.0;

    @Override
    public void render(float[] out, int offset, int n) {
        // Ambient is fixed at 101325 Pa.
        double ambient = 101325.0;
        // Only render() touches t. Other threads signal through startAt.
        if (startAt == 0.0) {
            t = 0.0;
            startAt = 1.0;
        }
        for (int i = 0; i < n; i++) {
            if (startAt < 0.0) {
                out[offset + i] = 0;
                continue;
            }
            double p = steady ? spec.pressurePa() : pressureAt(spec, t, ambient);
            double u = jetSpeed(p, ambient, spec.temperatureK());
            if ((retune -= 1) <= 0) {
                retune = 64; // the band tracks the jet velocity as it falls
                band.tune(Math.min(0.2 * Math.max(u, 1) / Math.max(0.001, spec.orificeM()), 14000), 0.6);
            }
            band.process(noise.white());
            // Cubic in u/520, reaching full level at 520 m/s.
            double level = Math.min(1, Math.pow(u / 520.0, 3));
            out[offset + i] = (float) Dsp.softClip(0.8 * level * band.band);
            // Time advances only while the reservoir decays.
            if (!steady) t += 1.0 / 44100.0;
            // Only a decaying finite reservoir stops itself. Steady or infinite jets play until
            // switched off.
            if (!steady && u < 5.0 && spec.volumeM3() > 0) startAt = -1.0; // empty reservoir: hush
        }
    }
}
