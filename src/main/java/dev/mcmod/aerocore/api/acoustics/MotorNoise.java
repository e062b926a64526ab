package dev.mcmod.aerocore.api.acoustics;

/**
 * Motor noise from spec, in two modes: with a grid frequency the electrical frequency
 * {@code f_e} is fixed by the grid, otherwise it follows the shaft as
 * {@code f_e = (p/2)·f_m} — one parameterized model.
 *
 * <p>Sources: magnetic {@code 2·f_e} (load scaled) + slot harmonics {@code slots·f_m},
 * the {@code f_c + 2f_e} carrier tone of the inverter, gear-mesh for reduced stages,
 * band-passed fan-like broadband. The noise is seeded from the spec.
 */
public final class MotorNoise implements Voice {

    /**
     * A machine's spec — the natural source-spectrum inputs.
     *
     * @param poles       pole count p
     * @param slots       slot count
     * @param ratedW      rated power [W]
     * @param carrierHz   PWM switching frequency (0 = none)
     * @param gearTeeth   gear-stage teeth z (0 = direct drive)
     * @param seed        fixes the per-voice noise
     */
    public record Spec(int poles, int slots, double ratedW, double carrierHz, int gearTeeth, long seed) {
        /** A traction machine: many slots, 4 kHz carrier, direct drive. */
        public static Spec traction(double ratedW, long seed) {
            return new Spec(4, 36, ratedW, 4000.0, 0, seed);
        }

        /** A small utility motor: few slots, no carrier, a geared stage. */
        public static Spec small(double ratedW, long seed) {
            return new Spec(2, 12, ratedW, 0.0, 30, seed);
        }
    }

    /**
     * The machine's state: grid mode carries {@code gridHz > 0}, then {@code f_e} hangs
     * on the grid.
     * @param revPerS mechanical rev/s
     * @param load    {@code 0..1} — instantaneous load
     * @param gridHz  non-zero in grid mode: the fixed electrical frequency
     */
    public record State(double revPerS, double load, double gridHz) {
        public static final State STILL = new State(0.0, 0.0, 0.0);
    }

    /**
     * Written by set on the caller's thread and read once per buffer by render.
     */
    private volatile State state = State.STILL;

    private final Oscillator magnetic = new Oscillator();
    private final Oscillator slot = new Oscillator(0.3);
    private final Oscillator carrier = new Oscillator(0.6);
    private final Oscillator gear = new Oscillator(0.1);
    private final Noise noise;
    private final Filters.Biquad fan = Filters.Biquad.bandpass(1500.0, 0.7);
    private double rev;   // smoothed rev/s
    private double load;  // smoothed load
    private final Spec spec;

    public MotorNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public Spec spec() {
        return spec;
    }

    /** Commit the state — called from the caller's thread. */
    public void set(State s) {
        // A null state is ignored; the previous state stays.
        if (s != null) state = s;
    }

    /**
     * Steady sound power [dB] at a state: {@code -100} when stopped and off-grid, otherwise
     * rising with rated power, load and speed.
     */
    public static double soundPowerDb(Spec spec, State st) {
        // Off-grid, below 0.5 rev/s counts as stopped; in grid mode the machine always has a
        // level.
        if (st.revPerS() < 0.5 && st.gridHz() <= 0.0) return -100.0;
        double kw = Math.max(0.001, spec.ratedW() / 1000.0);
        // At 100 kW, full load and 25 rev/s this is 72 + 20 + 10·log10(1.1) ≈ 92.4 dB. No load
        // costs 6 dB, the speed term stays within [−10, +1.8] dB, and a rating under 1 W counts as
        // 1 W.
        double pw = 72.0 + 10.0 * Math.log10(kw)
                - 6.0 * (1.0 - Math.clamp(st.load(), 0.0, 1.0))
                + 10.0 * Math.log10(Math.max(0.1, Math.min(1.5, st.revPerS() / 25.0 + 0.1)));
        return pw;
    }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;  // one volatile read per buffer
        // rev and load glide toward the committed state sample by sample, so a new state never
        // jumps the pitch.
        double follow = Dsp.smoothing(0.05);
        for (int i = 0; i < n; i++) {
            rev += (st.revPerS() - rev) * follow;
            load += (Math.clamp(st.load(), 0.0, 1.0) - load) * follow;
            // Four poles at 25 rev/s give f_e = 50 Hz, putting the magnetic tone at 100 Hz.
            double fe = st.gridHz() > 0.0 ? st.gridHz() : (spec.poles() / 2.0) * rev;

            // Magnetic: 2·f_e, growing with load.
            double s = 0.4 * (0.3 + 0.7 * load) * magnetic.sine(2.0 * fe);
            // Slot harmonics: slots·f_m.
            s += 0.15 * slot.sine(spec.slots() * rev);
            // Carrier tone at f_c + 2f_e; below 15 rev/s the carrier is lowered in coarse steps.
            if (spec.carrierHz() > 0.0 && rev > 0.2) {
                // Below 15 rev/s the factor is 0.5 + 0.1·floor(rev/3), so a 4 kHz carrier steps
                // through 2000, 2400, 2800, 3200 and 3600 Hz every 3 rev/s, then holds 4000 Hz.
                double c = spec.carrierHz() * (rev < 15 ? 0.5 + 0.5 * Math.floor(rev / 3.0) / 5.0 : 1.0);
                s += 0.12 * (0.4 + 0.6 * load) * carrier.sine(c + 2.0 * fe);
            }
            // Gear mesh = z·f_m.
            if (spec.gearTeeth() > 0) {
                s += 0.25 * gear.saw(spec.gearTeeth() * rev);
            }
            // Fan-like broadband, band-passed, speed-scaled.
            s += fan.process(noise.white()) * 0.3 * Math.min(1.0, rev / 40.0);

            // The output fades in over the first 2 rev/s; grid mode adds 10 so the gain is full
            // even at standstill.
            double v = Dsp.softClip(0.6 * s * Math.min(1.0, (rev + (st.gridHz() > 0.0 ? 10 : 0)) / 2.0));
            out[offset + i] = (float) v;
        }
    }
}
