package dev.mcmod.aerocore.api;

import java.util.Random;

/**
 * The turbulent part of the wind at a point: the gusts, shear and lulls that wind devices respond to.
 *
 * <p>Built as a sum of cosines on the Kaimal spectrum: frequencies placed log-uniformly across the band,
 * amplitudes from the spectral density times ∆f, random phases. Both horizontal components share one frequency
 * grid but have independent phases, so they decorrelate.
 *
 * <p>The result is evaluated on a space-time-shifted argument f(t − s/U) rather than stored in time, so the whole
 * thing is random access — no series to buffer, and a point at distance s sees what a point at distance 0 saw s/U
 * seconds ago.
 */
public final class WindGusts {

    /** Components in the grid. */
    public static final int COMPONENTS = 48;

    /** Band edges: a component slower than 10 minutes is mean wind, faster than a second is not gust. */
    public static final double LOW_HZ = 1.0 / 600, HIGH_HZ = 1.0;

    /** Reference height of the spectrum, m. */
    public static final double HEIGHT = 10.0;

    private final double[] frequency;
    private final double[] band; // ∆f of every bin
    private final double[] phaseU;
    private final double[] phaseV;

    private record Amplitudes(double u10, double[] u, double[] v) {}

    /**
     * The -1 sentinel never equals a positive wind, so the first call always builds the
     * amplitudes. The record is swapped whole, so a reader never pairs one wind's u10 with
     * another's arrays.
     */
    private volatile Amplitudes amplitudes = new Amplitudes(-1, null, null);

    public WindGusts(long seed) {
        var random = new Random(seed);
        this.frequency = new double[COMPONENTS];
        this.band = new double[COMPONENTS];
        this.phaseU = new double[COMPONENTS];
        this.phaseV = new double[COMPONENTS];
        // Log step per bin. For a 600:1 band over 48 bins, each bin spans exp(ln 600 / 48) ≈ 1.14
        // times the previous one.
        double ratio = Math.log(HIGH_HZ / LOW_HZ) / COMPONENTS;
        for (int i = 0; i < COMPONENTS; i++) {
            double low = LOW_HZ * Math.exp(i * ratio), high = LOW_HZ * Math.exp((i + 1) * ratio);
            // jittered log-spacing: even coverage, irregular grid
            this.frequency[i] = low + random.nextDouble() * (high - low);
            this.band[i] = high - low;
            this.phaseU[i] = 2 * Math.PI * random.nextDouble();
            this.phaseV[i] = 2 * Math.PI * random.nextDouble();
        }
    }

    /** The Kaimal spectra S_u(f) and S_v(f) at 10 m. */
    public static double[] spectra(double f, double u10, double ustar) {
        // Reduced frequency. u10 must be positive; both callers return before reaching here
        // otherwise.
        double n = f * HEIGHT / u10;
        double scale = ustar * ustar / f;
        return new double[]{
                105 * scale * n / Math.pow(1 + 33 * n, 5.0 / 3.0), // longitudinal
                17 * scale * n / Math.pow(1 + 9.5 * n, 5.0 / 3.0)};    // lateral
    }

    private Amplitudes amplitudes(double u10) {
        var a = amplitudes;
        if (a.u10 == u10) return a;
        double ustar = SeaWind.frictionVelocity(u10);
        double[] u = new double[COMPONENTS], v = new double[COMPONENTS];
        for (int i = 0; i < COMPONENTS; i++) {
            double[] spectra = spectra(frequency[i], u10, ustar);
            // sqrt(2·S·∆f) gives each cosine a variance of a²/2 = S·∆f, which deviations() relies
            // on.
            u[i] = Math.sqrt(2 * spectra[0] * band[i]);
            v[i] = Math.sqrt(2 * spectra[1] * band[i]);
        }
        this.amplitudes = a = new Amplitudes(u10, u, v);
        return a;
    }

    /**
     * The turbulent velocity at time t and distance s down-wind of the reference point, into out[0]=u and
     * out[1]=v (fluctuations only). Frozen-turbulence advection: the field seen s along the wind now is the
     * field at the reference point s/U ago. A non-positive wind leaves both at zero.
     */
    public void sample(double u10, double t, double along, double[] out) {
        out[0] = out[1] = 0;
        // The negated test also sends NaN to the zero result.
        if (!(u10 > 0)) return;
        var a = amplitudes(u10);
        // Example: 50 m down-wind at u10 = 10 m/s reads the reference field at t − 5 s.
        double lag = t - along / u10;
        double u = 0, v = 0;
        for (int i = 0; i < COMPONENTS; i++) {
            double arg = 2 * Math.PI * frequency[i] * lag;
            u += a.u[i] * Math.cos(arg + phaseU[i]);
            v += a.v[i] * Math.cos(arg + phaseV[i]);
        }
        out[0] = u;
        out[1] = v;
    }

    /**
     * Running-mean extremes of a series: the largest and smallest average over any window of the given length
     * (clamped to 1..series.length).
     */
    public static double[] runningExtremes(double[] series, int window) {
        if (series.length == 0) throw new IllegalArgumentException("An empty series");
        // A window longer than the series becomes the whole series, giving one mean for both max
        // and min.
        window = Math.clamp(window, 1, series.length);
        double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY, sum = 0;
        for (int i = 0; i < series.length; i++) {
            sum += series[i];
            // Drop the sample leaving the window, so the sum covers exactly the last `window`
            // samples.
            if (i >= window) sum -= series[i - window];
            // The first full window ends at index window − 1. Before that, sums are partial and
            // not counted.
            if (i >= window - 1) {
                double m = sum / window;
                max = Math.max(max, m);
                min = Math.min(min, m);
            }
        }
        return new double[]{max, min};
    }

    /**
     * The standard deviations of u and v of this realisation over all the bins — the value a long sample should
     * converge on.
     */
    public double[] deviations(double u10) {
        if (!(u10 > 0)) return new double[]{0, 0};
        var a = amplitudes(u10);
        double su = 0, sv = 0;
        for (int i = 0; i < COMPONENTS; i++) {
            // A cosine of amplitude a has variance a²/2. Independent bins add in variance.
            su += a.u[i] * a.u[i] / 2;
            sv += a.v[i] * a.v[i] / 2;
        }
        return new double[]{Math.sqrt(su), Math.sqrt(sv)};
    }
}
