package dev.mcmod.aerocore.api.acoustics;

/**
 * Mono IIR filters: a one-pole low/high-pass, a biquad with RBJ-cookbook coefficients, and a trapezoidal
 * state-variable filter that stays stable while it is retuned at audio rate.
 *
 * <p>All coefficients are derived for a 44.1 kHz sample rate. Frequencies are clamped to 1 Hz–0.45·rate (and
 * non-finite values to 1 Hz) so a parameter sweep that momentarily crosses Nyquist does not produce NaNs.
 */
public final class Filters {

    private Filters() {}

    static double clampHz(double f) {
        // The upper limit is 0.45 × 44100 = 19845 Hz. NaN and infinities become 1 Hz.
        return Math.max(1.0, Math.min(44100.0 * 0.45, Double.isFinite(f) ? f : 1.0));
    }

    /** A one-pole 6 dB/oct low/high-pass. Cheap, no resonance. */
    public static final class OnePole {
        private double a, y;

        public OnePole(double cutoffHz) {
            tune(cutoffHz);
        }

        public void tune(double cutoffHz) {
            // Example: 1 kHz gives a = 1 − exp(-0.1425) ≈ 0.133.
            a = 1 - Math.exp(-2 * Math.PI * clampHz(cutoffHz) / 44100.0);
        }

        /** first-order low-pass — turns a switched ±1 into a click-free swell */
        public double lowpass(double x) {
            y += a * (x - y);
            return y;
        }

        /** the complement: the input minus its low-pass */
        public double highpass(double x) {
            // Shares y with lowpass(). Calling both on one instance advances the state twice per
            // sample.
            y += a * (x - y);
            return x - y;
        }

        public double value() {
            return y;
        }

        public void reset() {
            y = 0;
        }
    }

    /** Transposed direct-form-2 biquad with RBJ-cookbook coefficients. Retuning keeps the delay state; for
     *  streaming colour the {@link Svf} is the stabler choice. */
    public static final class Biquad {
        /**
         * b0 = 1 with all else zero passes input through unchanged until a tune call.
         */
        private double b0 = 1, b1, b2, a1, a2, z1, z2;

        public static Biquad lowpass(double f, double q) {
            var b = new Biquad();
            b.tuneLowpass(f, q);
            return b;
        }

        public static Biquad highpass(double f, double q) {
            var b = new Biquad();
            b.tuneHighpass(f, q);
            return b;
        }

        public static Biquad bandpass(double f, double q) {
            var b = new Biquad();
            b.tuneBandpass(f, q);
            return b;
        }

        public static Biquad peaking(double f, double q, double gainDb) {
            var b = new Biquad();
            b.tunePeaking(f, q, gainDb);
            return b;
        }

        /**
         * Dividing by a0 lets process() omit it.
         */
        private void set(double nb0, double nb1, double nb2, double na0, double na1, double na2) {
            b0 = nb0 / na0;
            b1 = nb1 / na0;
            b2 = nb2 / na0;
            a1 = na1 / na0;
            a2 = na2 / na0;
        }

        public void tuneLowpass(double f, double q) {
            // Q is floored at 0.001 so alpha never divides by zero.
            double w = 2 * Math.PI * clampHz(f) / 44100.0, c = Math.cos(w), alpha = Math.sin(w) / (2 * Math.max(q, 0.001));
            set((1 - c) / 2, 1 - c, (1 - c) / 2, 1 + alpha, -2 * c, 1 - alpha);
        }

        public void tuneHighpass(double f, double q) {
            double w = 2 * Math.PI * clampHz(f) / 44100.0, c = Math.cos(w), alpha = Math.sin(w) / (2 * Math.max(q, 0.001));
            set((1 + c) / 2, -(1 + c), (1 + c) / 2, 1 + alpha, -2 * c, 1 - alpha);
        }

        /** band-pass with 0 dB peak gain */
        public void tuneBandpass(double f, double q) {
            double w = 2 * Math.PI * clampHz(f) / 44100.0, c = Math.cos(w), alpha = Math.sin(w) / (2 * Math.max(q, 0.001));
            set(alpha, 0, -alpha, 1 + alpha, -2 * c, 1 - alpha);
        }

        public void tunePeaking(double f, double q, double gainDb) {
            // A is the square root of the linear gain, split between numerator and denominator. At
            // 0 dB they match and the filter is flat.
            double a = Math.pow(10, gainDb / 40), w = 2 * Math.PI * clampHz(f) / 44100.0, c = Math.cos(w), alpha = Math.sin(w) / (2 * Math.max(q, 0.001));
            set(1 + alpha * a, -2 * c, 1 - alpha * a, 1 + alpha / a, -2 * c, 1 - alpha / a);
        }

        public double process(double x) {
            double y = b0 * x + z1;
            // Must use the old z2, so z2 is updated only after this line.
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }

        public void reset() {
            z2 = z1 = 0;
        }
    }

    /**
     * A trapezoidal state-variable filter. Exposes low/band/high from one update and stays stable while
     * {@code cutoff} and {@code q} are swept every sample.
     */
    public static final class Svf {
        private double g, k, a1, a2, a3, ic1, ic2;
        public double low, band, high;

        public Svf(double f, double q) {
            tune(f, q);
        }

        public void tune(double f, double q) {
            // The clamp keeps the tan argument at most 0.45·π, below the π/2 pole.
            this.g = Math.tan(Math.PI * clampHz(f) / 44100.0);
            this.k = 1 / Math.max(q, 0.001);
            this.a1 = 1 / (1 + g * (g + k));
            this.a2 = g * a1;
            this.a3 = g * a2;
        }

        /** one sample; the three outputs are then current on the fields */
        public void process(double x) {
            double v3 = x - ic2, v1 = a1 * ic1 + a2 * v3, v2 = ic2 + a2 * ic1 + a3 * v3;
            // Trapezoidal integrator update: the new state is twice the output minus the old
            // state.
            ic1 = 2 * v1 - ic1;
            ic2 = 2 * v2 - ic2;
            low = v2;
            band = v1;
            high = x - k * v1 - v2;
        }

        public void reset() {
            ic1 = ic2 = low = band = high = 0;
        }
    }
}
