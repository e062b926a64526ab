/*
 * Turns sampled signals into power spectra and level readings. welch cuts the signal into
 * overlapping windowed segments, transforms each with the in-place fft, folds the result to
 * one-sided power and averages it into a Power record. peaks, thirdOctaves and aWeightedDb then
 * read that record's bins through frequency, bin, band and bandDb. Each call builds its own arrays
 * and no state is kept between calls; fft and welch both require power-of-two lengths.
 */
package dev.mcmod.aerocore.api.acoustics;

import java.util.ArrayList;
import java.util.List;

/**
 * Measurement instruments: a windowed-FFT power spectrum with bands, peaks, third-octave
 * levels and A-weighting.
 */
public final class Spectrum {

    private Spectrum() {}

    /** In-place iterative radix-2 Cooley-Tukey; length must be a power of two. */
    public static void fft(double[] re, double[] im) {
        int n = re.length;
        // Lengths such as 0 or 6 are rejected here. Length 1 passes, and no later loop changes the
        // arrays.
        if (Integer.bitCount(n) != 1 || im.length != n) {
            throw new IllegalArgumentException("FFT length must be a power of two");
        }
        // j holds the bit-reversed index of i, advanced by adding one from the top bit down.
        // Swapping only when i < j moves each pair once; for n = 8, i = 1 pairs with j = 4 and i =
        // 3 with j = 6.
        for (int i = 1, j = 0; i < n; i++) {       // bit-reversal permutation
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The twiddle factor starts at 1 and is rotated by the angle −2π/len through complex
            // multiplication, so each stage needs only one cos and one sin. The negative angle
            // makes this the forward transform.
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
                }
            }
        }
    }

    public record Power(double[] power, double binHz) {
        public double frequency(int bin) { return bin * binHz; }

        public int bin(double hz) {
            // This rounds to the nearest bin and clamps to the array. For example, with binHz
            // 44100/4096 ≈ 10.77, 1000 Hz gives 92.9, so bin 93.
            return (int) Math.max(0, Math.min(power.length - 1, Math.round(hz / binHz)));
        }

        /** Integrated power inside [lowHz, highHz] (inclusive). */
        public double band(double lowHz, double highHz) {
            double s = 0;
            // The low edge rounds up and the high edge rounds down, so only bins inside the range
            // count. An empty range sums to 0, which bandDb floors to −300 dB.
            for (int k = Math.max(0, (int) Math.ceil(lowHz / binHz));
                 k <= Math.min(power.length - 1, (int) Math.floor(highHz / binHz)); k++) {
                s += power[k];
            }
            return s;
        }

        public double total() {
            double s = 0;
            for (double p : power) s += p;
            return s;
        }

        /** Band power in dB. */
        public double bandDb(double lowHz, double highHz) {
            return 10 * Math.log10(Math.max(1e-30, band(lowHz, highHz)));
        }
    }

    /**
     * Welch averaged periodogram: Hann-windowed, 50%-overlapped segments of {@code segment}
     * samples (power of two). Returns the one-sided power spectrum up to Nyquist.
     */
    public static Power welch(float[] signal, int sampleRate, int segment) {
        if (Integer.bitCount(segment) != 1) {
            throw new IllegalArgumentException("segment must be a power of two");
        }
        double[] w = new double[segment];
        double wss = 0;
        for (int i = 0; i < segment; i++) {
            // This is a Hann window without the end sample. Dividing by wss·segment later makes a
            // white signal's summed power come out at about its mean square.
            w[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / segment);
            wss += w[i] * w[i];
        }
        double[] p = new double[segment / 2 + 1];
        int segments = 0;
        // The hop is half a segment. Samples after the last full segment are ignored: 10000
        // samples with segment 4096 give 3 segments and drop samples 8192..9999.
        for (int start = 0; start + segment <= signal.length; start += segment / 2) {
            double[] re = new double[segment], im = new double[segment];
            for (int i = 0; i < segment; i++) re[i] = signal[start + i] * w[i];
            fft(re, im);
            for (int k = 0; k <= segment / 2; k++) {
                double m = (re[k] * re[k] + im[k] * im[k]) / (wss * segment);
                // The DC and Nyquist bins have no mirror image, so only the other bins are
                // doubled.
                p[k] += (k == 0 || k == segment / 2) ? m : 2 * m;   // fold the negative half
            }
            segments++;
        }
        if (segments == 0) throw new IllegalArgumentException("fewer samples than one segment");
        for (int k = 0; k < p.length; k++) p[k] /= segments;
        return new Power(p, (double) sampleRate / segment);
    }

    public record Peak(double hz, double db) {}

    /** The {@code count} strongest local maxima in [lowHz, highHz], parabolically refined on
     * the log-power spectrum, at least {@code minSpacingHz} apart. */
    public static List<Peak> peaks(Power s, double lowHz, double highHz, int count, double minSpacingHz) {
        List<Peak> all = new ArrayList<>();
        double[] p = s.power();
        // Starting at 1 and stopping before the last bin keeps both neighbours in range; the bin
        // of highHz itself is excluded.
        for (int k = Math.max(1, s.bin(lowHz)); k < Math.min(p.length - 1, s.bin(highHz)); k++) {
            if (p[k] > p[k - 1] && p[k] >= p[k + 1] && p[k] > 0) {
                double a = Math.log(Math.max(p[k - 1], 1e-30)), b = Math.log(p[k]),
                        c = Math.log(Math.max(p[k + 1], 1e-30));
                // This is the vertex of the parabola through the three log powers. A zero
                // denominator gives a non-finite offset, which the next line resets.
                double d = 0.5 * (a - c) / (a - 2 * b + c);     // parabolic vertex offset, |d| <= .5
                if (!Double.isFinite(d)) d = 0;
                // Summing three bins keeps a tone that falls between bins close to its full power.
                all.add(new Peak((k + d) * s.binHz(), 10 * Math.log10(p[k - 1] + p[k] + p[k + 1])));
            }
        }
        // Peaks are taken strongest first. One is kept only if no kept peak lies within
        // minSpacingHz.
        all.sort((x, y) -> Double.compare(y.db(), x.db()));
        List<Peak> out = new ArrayList<>();
        for (Peak q : all) {
            boolean near = false;
            for (Peak o : out) {
                if (Math.abs(o.hz() - q.hz()) < minSpacingHz) { near = true; break; }
            }
            if (!near) out.add(q);
            if (out.size() == count) break;
        }
        return out;
    }

    /** Nominal third-octave centre frequencies, 20 Hz .. 20 kHz. */
    public static final double[] THIRD_OCTAVES = {
            20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
            800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
            12500, 16000, 20000};

    /** Third-octave band levels (power-summed band energy in dB) at {@link #THIRD_OCTAVES}. */
    public static double[] thirdOctaves(Power s) {
        double[] out = new double[THIRD_OCTAVES.length];
        for (int i = 0; i < out.length; i++) {
            // The nominal label is snapped to an exact base-2 third octave. For 31.5:
            // 3·log2(0.0315) ≈ −14.96, which rounds to −15, giving 31.25 Hz with band edges about
            // 27.84 to 35.08 Hz.
            double f = 1000 * Math.pow(2, Math.round(3 * Math.log(THIRD_OCTAVES[i] / 1000) / Math.log(2)) / 3.0);
            double lo = f / Math.pow(2, 1.0 / 6), hi = f * Math.pow(2, 1.0 / 6);
            out[i] = s.bandDb(lo, hi);
        }
        return out;
    }

    /** A-weighting gain in dB at {@code f}. */
    public static double aWeightDb(double f) {
        double f2 = f * f;
        // These are the standard A-weighting poles at 20.6, 107.7, 737.9 and 12194 Hz. At 0 Hz ra
        // is 0, and the floor yields about −598 dB.
        double ra = (12194.0 * 12194) * f2 * f2
                / ((f2 + 20.6 * 20.6) * Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9))
                * (f2 + 12194.0 * 12194));
        return 20 * Math.log10(Math.max(ra, 1e-30)) + 2.0;   // normalised to 0 dB at 1 kHz
    }

    /** Overall A-weighted level (dB) of a spectrum. */
    public static double aWeightedDb(Power s) {
        double sum = 0;
        for (int k = 1; k < s.power().length; k++) {   // skip DC
            // Each bin's power is multiplied by the linear weight 10^(dB/10) before summing.
            sum += s.power()[k] * Math.pow(10, aWeightDb(s.frequency(k)) / 10.0);
        }
        return 10 * Math.log10(Math.max(sum, 1e-30));
    }
}
