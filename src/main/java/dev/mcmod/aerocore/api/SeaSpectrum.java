/*
 * Builds random linear wave fields from a JONSWAP frequency spectrum combined with a normalised
 * cos^s directional spreading. synthesize first rejects seas that are too steep or too high for
 * the depth. It then splits 0.5 to 5 times the peak frequency into equal bands and jitters one
 * frequency inside each band. Each component gets an amplitude from the spectrum, a direction
 * drawn from a tabulated spreading CDF and a wavelength from the dispersion relation. The class
 * holds no state, and a given seed always reproduces the same field because every random draw
 * comes from one seeded Random in a fixed order.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The directional sea spectrum: JONSWAP in frequency, a normalized cos^s in direction,
 * synthesized into a {@link WaveField} of linear components.
 */
public final class SeaSpectrum {
    public static final double LOW = 0.5;
    public static final double HIGH = 5.0;
    private SeaSpectrum() {
    }
    /**
     * The JONSWAP peak enhancement for a sea, gamma = exp(5.75 - 1.15 Tp/sqrt(Hs)),
     * held at 5 and 1 outside 3.6 <= Tp/sqrt(Hs) <= 5.
     */
    public static double recommendedGamma(double significantHeightM, double peakPeriodS) {
        Checks.positive(significantHeightM, "Significant height");
        Checks.positive(peakPeriodS, "Peak period");
        // For example, Hs = 4 m and Tp = 8 s give a ratio of 4, so gamma = exp(5.75 - 4.6) =
        // exp(1.15), about 3.16.
        double ratio = peakPeriodS / Math.sqrt(significantHeightM);
        if (ratio <= 3.6) {
            return 5;
        }
        if (ratio >= 5) {
            return 1;
        }
        return Math.exp(5.75 - 1.15 * ratio);
    }
    /**
     * The JONSWAP frequency spectrum: a Pierson-Moskowitz shape times the peak-enhancement factor.
     */
    public static double jonswap(double omega, double significantHeightM, double peakPeriodS, double gamma) {
        // The negated test also returns 0 for a NaN frequency.
        if (!(omega > 0)) {
            return 0;
        }
        // The negated range test also rejects a NaN gamma.
        if (!(gamma >= 1 && gamma <= 10)) {
            throw new IllegalArgumentException("Peak enhancement must be in [1, 10]");
        }
        double peak = 2 * Math.PI / peakPeriodS;
        double s = omega / peak;
        double pm = 0.3125 * significantHeightM * significantHeightM * Math.pow(peak, 4)
                * Math.pow(omega, -5) * Math.exp(-1.25 * Math.pow(s, -4));
        // The peak is narrower on its low-frequency side (0.07) than above it (0.09).
        double sigma = omega <= peak ? 0.07 : 0.09;
        double y = (omega - peak) / (sigma * peak);
        // The factor 1 - 0.287 ln(gamma) scales the enhanced spectrum back down, so a larger gamma
        // sharpens the peak without greatly changing the total energy.
        return (1 - 0.287 * Math.log(gamma)) * pm * Math.pow(gamma, Math.exp(-0.5 * y * y));
    }
    /**
     * The normalized directional spreading about the mean, cos^s.
     */
    public static double spreading(double angleFromMean, double exponent) {
        Checks.positive(exponent, "Spreading exponent");
        if (Math.abs(angleFromMean) > Math.PI / 2) {
            return 0;
        }
        // Γ(1+s/2) / (√π Γ(1/2+s/2)) makes the curve integrate to 1 over -π/2..π/2. For s = 2 it
        // is 2/π, and cos² integrates to π/2 over that range.
        double normal = Math.exp(logGamma(1 + exponent / 2) - logGamma(0.5 + exponent / 2)) / Math.sqrt(Math.PI);
        return normal * Math.pow(Math.cos(angleFromMean), exponent);
    }
    /**
     * Synthesizes a wave field from the spectrum by equal-width frequency bands, each component
     * drawing its own direction from the spreading distribution.
     */
    public static WaveField synthesize(double significantHeightM, double peakPeriodS, double gamma, double meanDirectionRadians, double spreadingExponent, double depthM, int count, long seed) {
        Checks.positive(significantHeightM, "Significant height");
        Checks.positive(peakPeriodS, "Peak period");
        if (count < 4 || count > 128) {
            throw new IllegalArgumentException("Use 4..128 components");
        }
        // For Hs = 4 m and Tp = 8 s, the ratio is 25.13 / 627.6 ≈ 0.040, which passes the 1/15 ≈
        // 0.067 limit.
        if (2 * Math.PI * significantHeightM / (9.80665 * peakPeriodS * peakPeriodS) > 1.0 / 15) {
            throw new IllegalArgumentException("Sea too steep: 2 pi Hs / (g Tp^2) must be <= 1/15");
        }
        // An infinite depth skips this check, and the depth caps further on are skipped in the
        // same way.
        if (Double.isFinite(depthM) && 1.86 * significantHeightM > 0.78 * depthM) {
            throw new IllegalArgumentException("Largest expected wave (1.86 Hs) exceeds the breaking limit 0.78 h");
        }
        Random random = new Random(seed);
        double peak = 2 * Math.PI / peakPeriodS;
        double lowest = 0.5 * peak;
        // count steps of 4.5·peak/count, starting at 0.5·peak, end exactly at 5·peak.
        double step = 4.5 * peak / count;
        double[] cumulative = spreadingCdf(spreadingExponent);
        List<LinearWave> waves = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double omega = lowest + (i + random.nextDouble()) * step;
            // The amplitude that carries the band's energy S(ω)·Δω is a = √(2 S Δω).
            double amplitude = Math.sqrt(2 * jonswap(omega, significantHeightM, peakPeriodS,
                    gamma) * step);
            // The draws run in a fixed order for each component: frequency jitter, then direction,
            // then phase. Reordering them changes the field that a given seed produces.
            double direction = meanDirectionRadians + sampleAngle(cumulative, random.nextDouble());
            double lengthM = wavelength(omega, depthM);
            // These caps limit a single component to 5% of its wavelength and to 0.39 of the
            // depth.
            amplitude = Math.min(amplitude, 0.05 * lengthM);
            if (Double.isFinite(depthM)) {
                amplitude = Math.min(amplitude, 0.39 * depthM);
            }
            waves.add(new LinearWave(amplitude, lengthM, direction, depthM,
                    2 * Math.PI * random.nextDouble()));
        }
        return new WaveField(waves);
    }
    /**
     * The wavelength at an angular frequency, solving the dispersion relation, deep or finite depth.
     */
    public static double wavelength(double omega, double depthM) {
        Checks.positive(omega, "Angular frequency");
        double g = 9.80665;
        // k starts from the deep-water value ω²/g, which is also the result for infinite depth.
        // For ω = 1 rad/s this gives k ≈ 0.102 and a wavelength of about 61.6 m.
        double k = omega * omega / g;
        if (Double.isFinite(depthM)) {
            // Newton iteration on g k tanh(kh) = ω² stops once the relative change falls below
            // 1e-14, or after 60 steps.
            for (int i = 0; i < 60; i++) {
                double t = Math.tanh(k * depthM);
                double f = g * k * t - omega * omega;
                double df = g * t + g * k * depthM * (1 - t * t);
                double next = k - f / df;
                if (Math.abs(next - k) < 1e-14 * k) {
                    k = next;
                    break;
                }
                k = next;
            }
        }
        return 2 * Math.PI / k;
    }
    /**
     * The spectral moment of the given order, integrated numerically from 0.2 to 20 times
     * the peak frequency.
     */
    public static double moment(int order, double significantHeightM, double peakPeriodS, double gamma) {
        double peak = 2 * Math.PI / peakPeriodS;
        double lowest = 0.2 * peak;
        double highest = 20 * peak;
        double sum = 0;
        // The midpoint rule uses 200000 slices, and the gamma check inside jonswap runs on every
        // slice.
        int n = 200000;
        for (int i = 0; i < n; i++) {
            double omega = lowest + (i + 0.5) * (highest - lowest) / n;
            sum += Math.pow(omega, order) * jonswap(omega, significantHeightM, peakPeriodS, gamma);
        }
        return sum * (highest - lowest) / n;
    }
    private static double[] spreadingCdf(double exponent) {
        int n = 512;
        double[] cumulative = new double[n + 1];
        for (int i = 1; i <= n; i++) {
            double a = -Math.PI / 2 + Math.PI * (i - 0.5) / n;
            // Entry 0 stays 0, and each later entry adds the midpoint-rule area of one of 512 bins
            // spanning -π/2..π/2.
            cumulative[i] = cumulative[i - 1] + spreading(a, exponent) * Math.PI / n;
        }
        // cumulative[n] is divided last, so every earlier entry is scaled by the unnormalised
        // total, and the table ends at exactly 1.
        for (int i = 1; i <= n; i++) {
            cumulative[i] /= cumulative[n];
        }
        return cumulative;
    }
    private static double sampleAngle(double[] cumulative, double u) {
        int n = cumulative.length - 1;
        int i = 1;
        // A linear scan finds the first bin whose cumulative value reaches u.
        while (i < n && cumulative[i] < u) {
            i++;
        }
        // Interpolating inside that bin gives an angle in -π/2..π/2. The 1e-12 floor avoids
        // dividing by zero in bins of zero width.
        double t = (u - cumulative[i - 1]) / Math.max(1e-12, cumulative[i] - cumulative[i - 1]);
        return -Math.PI / 2 + Math.PI * (i - 1 + t) / n;
    }
    /**
     * A Lanczos series gives log Γ(x). Arguments below 0.5 go through the reflection formula,
     * using Γ(x)Γ(1-x) = π / sin(πx).
     */
    static double logGamma(double x) {
        double[] c = {
                0.99999999999980993,
                676.5203681218851,
                -1259.1392167224028,
                771.32342877765313,
                -176.61502916214059,
                12.507343278686905,
                -0.13857109526572012,
                9.9843695780195716e-6,
                1.5056327351493116e-7};
        if (x < 0.5) {
            return Math.log(Math.PI / Math.sin(Math.PI * x)) - logGamma(1 - x);
        }
        x -= 1;
        double a = c[0];
        double t = x + 7.5;
        for (int i = 1; i < 9; i++) {
            a += c[i] / (x + i);
        }
        return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(a);
    }
}
