package dev.mcmod.aerocore.api.acoustics;

/**
 * Structure-born impact noise: the {@code clank} of a part landing on another part, a
 * door skin buckling, a slamming hatch.
 *
 * <p>Model: the part is a thin plate; the contact imparts an impulse; the plate rings at
 * its <em>modes</em>; the part's loss factor sets how long it rings; the panel
 * <em>radiates</em> that ring.
 *
 * <p>The modal frequencies of a clamped plate are
 * <pre>
 *   f_mn = 0.453 · c · h · ((m/a)² + (n/b)²)
 * </pre>
 */
public final class ImpactNoise {
    private ImpactNoise() {
    }

    /**
     * Geometry + material of a struck part.
     *
     * @param thicknessM  sheet thickness h [m]
     * @param sideAM      panel side a [m]
     * @param sideBM      panel side b [m]
     * @param waveSpeedMps material bending-wave speed c [m/s]
     * @param lossFactor  material loss factor η — how fast the rings die
     * @param against     what the part is hitting; decides how much of the ring escapes into the air
     */
    public record Spec(double thicknessM, double sideAM, double sideBM,
                       double waveSpeedMps, double lossFactor, Surface against) {
        /** A typical {@code 0.8 mm} steel car-body panel {@code 0.3 × 0.25 m} — head-liner, floor, door skin. */
        public static Spec carPanel(Surface against) {
            return new Spec(0.0008, 0.30, 0.25, 5200.0, 0.015, against);
        }

        /** A small struck steel part of one size — bracket, cover, guard. */
        public static Spec steelPart(double sizeM) {
            // Thickness is a tenth of the size but never under 5 mm, and side b is 0.7 of side a:
            // a 0.2 m part is 20 mm thick at 0.2 × 0.14 m, while a 0.03 m part stays at 5 mm.
            return new Spec(Math.max(0.005, sizeM / 10.0), sizeM, sizeM * 0.7,
                    5200.0, 0.002, Surface.STEEL);
        }
    }

    /**
     * The first eight modes of the plate, {@code m ∈ [1,4]} and {@code n ∈ [1,3]} in loop
     * order, each with its own decay (via the loss factor) and its own contact gain.
     *
     * <p>The gain falls off with the mode's spatial complexity: {@code |a_mn| ∝ 1/(m·n)},
     * used here as a usable ordering rather than exact coefficients.
     */
    public static Modal modes(Spec s, long seed) {
        var random = new Noise(seed);
        int count = 8;
        double[] mb = new double[count];
        double[] dec = new double[count];
        double[] gain = new double[count];
        int k = 0;
        // k stops both loops at eight, so the modes taken are (1,1) (1,2) (1,3) (2,1) (2,2) (2,3)
        // (3,1) (3,2); m = 4 is never reached.
        for (int m = 1; m <= 4 && k < count; m++) {
            for (int n = 1; n <= 3 && k < count; n++, k++) {
                // For the car panel, mode (1,1) is 0.453 · 5200 · 0.0008 · (1/0.3² + 1/0.25²) ≈ 51
                // Hz before detuning, ringing 2.2/(51 · 0.015) ≈ 2.9 s.
                double f = 0.453 * s.waveSpeedMps() * s.thicknessM()
                        * (Math.pow(m / s.sideAM(), 2) + Math.pow(n / s.sideBM(), 2));
                // A touch of per-part detuning — no two panels ring at exactly the same frequency.
                f = Math.max(40.0, Math.min(9000.0, f * (1.0 + 0.03 * random.white())));
                mb[k] = f;
                // RT60 = 2.2/(f·η); clamp so a near-lossless part still dies in seconds.
                dec[k] = Math.min(4.0, 2.2 / (f * Math.max(1e-4, s.lossFactor())));
                gain[k] = 1.0 / (m * n);
            }
        }
        return new Modal(mb, dec, gain);
    }

    /**
     * The sound power level [dB] of an impact, from the contact energy
     * {@code E = 0.5 · impulse · closingSpeed}.
     */
    public static double soundPowerDb(Spec s, double impulseNs, double closingMps) {
        double energy = 0.5 * Math.abs(impulseNs) * Math.abs(closingMps);
        // Hard contact radiates more of the energy than soft contact.
        double radiate = s.against().rings() ? 1e-3 : 2e-4;
        // Ring-length factor from the loss factor, clamped to [0.03, 1].
        double trans = Math.max(0.03, Math.min(1.0, 2.2 / (300.0 * Math.max(1e-4, s.lossFactor()))));
        double watts = radiate * energy / trans;
        return Dsp.powerLevelDb(watts);
    }

    /**
     * Render one impact as a finite mono buffer: a short broadband <em>thud</em> (the
     * contact itself) plus the ringing of the part's modes. {@code strength} in {@code 0..1}
     * scales contact force; the ring length follows from the loss factor automatically.
     */
    public static float[] render(Spec s, double strength, long seed) {
        var modal = modes(s, seed);
        // The XOR keeps the thud noise stream apart from the detuning stream drawn from the same
        // seed.
        var noise = new Noise(seed ^ 0x5bd1e995L);
        // The thud: a brief band-limited burst. Metal-on-metal has more high end; rubber more low.
        double thudS = s.against().rings() ? 0.002 : 0.012;
        // Render long enough for the slowest mode (and at least 150 ms, or a deadened part
        // stays silent): the thud plus the mode tail.
        double seconds = Math.min(2.5, Math.max(0.15, modal.longestDecayS() * 0.6) + thudS);
        var out = new float[(int) (seconds * 44100.0)];
        var hpThud = new Filters.OnePole(s.against().rings() ? 6000.0 : 700.0);

        // This is 88 samples for hard contact and 529 for soft.
        int thudSamples = (int) (thudS * 44100.0);
        double a = Math.max(0.0, Math.min(1.0, strength));
        // One strike before the loop; every later modal step is a pure ring-down with zero
        // excitation.
        modal.strike(a * 0.4);
        // Starting above zero keeps the normalization finite when the buffer is silent, as with
        // strength 0.
        double peak = 1e-9;
        for (int i = 0; i < out.length; i++) {
            // The half-sine envelope starts and ends the burst at zero; afterwards the filter is
            // fed silence so its own tail decays instead of cutting off.
            double thud = i < thudSamples
                    ? hpThud.lowpass(noise.white()) * Math.sin(Math.PI * i / thudSamples)
                    : hpThud.lowpass(0.0);
            double ring = s.against().rings()
                    ? modal.next(0.0)
                    : modal.next(0.0) * 0.2;   // soft contact damps the panel nearly dead
            // Hard edge at the buffer end would click — fade the last 50 ms.
            double tail = (out.length - i) > 2205 ? 1.0
                    : (double) (out.length - i) / 2205.0;
            out[i] = (float) ((thud * a + ring) * tail);
            if (Math.abs(out[i]) > peak) peak = Math.abs(out[i]);
        }
        // Normalize to a sane peak so the mixer's loudness policy stays in charge of level, not us.
        double norm = 0.5 * a / peak;
        // Strength 1 puts the peak at 0.5 and strength 0.2 at 0.1; strength 0 yields an all-zero
        // buffer.
        for (int i = 0; i < out.length; i++) out[i] *= (float) norm;
        return out;
    }
}
