/*
 * Turns a deep-water wave field into per-cell complex multipliers over a nearshore depth grid, so
 * callers can sample how each component's amplitude and phase change near a coast. The static
 * build smooths the depth and fills land to make an all-wet surface. For every component it runs
 * one fast-marching phase solve on that surface and one on the real grid, then combines
 * transported gain, diffraction shelter and depth and steepness caps into re and im tables. With a
 * wind sea, a fetch-based growth gain on the free phase replaces that combination. Breaking
 * fractions, local wavenumbers and coth(kh) are tabulated alongside, and instances answer point
 * queries by bilinear interpolation over cells indexed i * nz + j.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapts a deep-water {@link WaveField} to a nearshore depth grid.
 *
 * <p>For each wave component an eikonal phase march over the grid gives the local phase, energy
 * transport along the marching order gives the shoaling and refraction gain, and a second march
 * with land blocking gives a diffraction shelter factor. Gains are capped by depth and steepness,
 * and the capped energy is recorded as a breaking fraction. Local wavenumber and coth(kh) tables
 * are built as well.
 */
public final class CoastalWaves {
    /** Significant height per depth at which depth-limited breaking caps the gain. */
    public static final double SATURATED_HS_PER_DEPTH = 0.42 * Math.sqrt(2.0);

    /// Wave steepness limit H/L.
    public static final double MAX_STEEPNESS = 0.10;

    /// Cap on the transported gain as a multiple of the shoaling coefficient.
    public static final double CAUSTIC_GAIN = 2.5;

    /// Phase lag below which a cell is treated as unshadowed.
    public static final double SHADOW_NOISE = 1e-3;
    /** Distance from the identity transform above which a cell counts as changed. */
    public static final double CHANGED = 1e-2;

    /**
     * Standard gravity in m/s², used by the dispersion relation.
     */
    private static final double G = 9.80665;
    /**
     * Floor in metres on any wet depth fed to the dispersion relation, group velocity or caps, so
     * very shallow wet cells never give a zero depth.
     */
    private static final double MIN_DEPTH = 0.05;

    private final double x0;
    private final double z0;
    private final double spacing;
    /**
     * Grid size along x (index i) and z (index j); every per-cell array is indexed i * nz + j, so
     * j varies fastest.
     */
    private final int nx;
    private final int nz;
    /**
     * Smoothed depth per cell as produced by build, not the raw input; land keeps its non-positive
     * value. Read by depth(x, z).
     */
    final float[] depth;
    /**
     * Energy removed by the caps divided by the pre-cap energy, per cell, summed over all
     * components; zero where nothing was counted.
     */
    final float[] breaking;
    /**
     * Real and imaginary parts of each component's complex multiplier, indexed [component][cell];
     * re 1 and im 0 leaves the deep-water wave unchanged, and land or unreached cells hold 0, 0.
     */
    final float[][] re;
    final float[][] im;
    /**
     * Local wavenumber per component and cell; land cells use the component's reference depth, so
     * they carry the deep-water value when that depth is infinite.
     */
    final float[][] kLocal;
    /**
     * coth(kh) per component and cell, set to 1 where the depth is infinite, which is the
     * deep-water limit.
     */
    final float[][] cothLocal;
    /**
     * Per-cell flag, true when any component's multiplier differs from identity by more than
     * CHANGED in either part; changedIn reads it.
     */
    private final boolean[] changed;
    private final boolean uniform;
    /**
     * Largest multiplier magnitude over all components and cells.
     */
    private final double maxGain;

    /**
     * Stores the arrays as given, with no copy, then derives changed, uniform and maxGain from re
     * and im.
     */
    private CoastalWaves(
            final double x0,
            final double z0,
            final double spacing,
            final int nx,
            final int nz,
            final float[] depth,
            final float[][] re,
            final float[][] im,
            final float[] breaking,
            final float[][] kLocal,
            final float[][] cothLocal) {
        this.x0 = x0;
        this.z0 = z0;
        this.spacing = spacing;
        this.nx = nx;
        this.nz = nz;
        this.depth = depth;
        this.re = re;
        this.im = im;
        this.breaking = breaking;
        this.kLocal = kLocal;
        this.cothLocal = cothLocal;
        this.changed = new boolean[nx * nz];
        // Every component is scanned at every cell once. A cell is marked changed when re strays
        // more than CHANGED from 1 or im more than CHANGED from 0; re 0.995 with im 0.02 counts
        // through im alone. Land cells hold 0, 0, so they count as changed whenever there is at
        // least one component.
        boolean same = true;
        double largest = 0.0;
        for (int c = 0; c < re.length; c++) {
            for (int cell = 0; cell < changed.length; cell++) {
                final double r = re[c][cell];
                final double i = im[c][cell];
                largest = Math.max(largest, Math.hypot(r, i));
                if (Math.abs(r - 1.0) > CHANGED || Math.abs(i) > CHANGED) {
                    changed[cell] = true;
                    same = false;
                }
            }
        }
        this.uniform = same;
        // With no components the loop never runs and largest stays 0; reporting 1 keeps the
        // no-change meaning.
        this.maxGain = re.length == 0 ? 1.0 : largest;
    }

    /** True when every cell's transform is within {@link #CHANGED} of the identity. */
    public boolean uniform() {
        return uniform;
    }

    /**
     * The largest transform magnitude any component reaches at any cell; one when there are no
     * components.
     */
    public double maxGain() {
        return maxGain;
    }

    /** Component count the tables were built for. */
    public int components() {
        return re.length;
    }

    /** Grid origin in world coordinates. */
    public double x0() {
        return x0;
    }

    public double z0() {
        return z0;
    }

    /** Cell spacing in metres. */
    public double spacing() {
        return spacing;
    }

    public int nx() {
        return nx;
    }

    public int nz() {
        return nz;
    }

    /**
     * A locally generated wind sea blowing toward {@code directionRadians}. {@code fetchBeyondM}
     * is added where the upwind ray leaves the grid; a NaN peak period is taken from the field.
     */
    public record WindSea(
            double windMps,
            double directionRadians,
            double fetchBeyondM,
            double peakPeriodS) {
        /**
         * Rejects wind outside (0, 30] m/s, a non-finite direction, a negative or NaN extra fetch,
         * and a period that is neither NaN nor positive. The comparisons are negated so that NaN
         * fails the wind and fetch checks.
         */
        public WindSea {
            if (!(windMps > 0.0 && windMps <= 30.0)
                    || !Double.isFinite(directionRadians)
                    || !(fetchBeyondM >= 0.0)
                    || !(Double.isNaN(peakPeriodS) || peakPeriodS > 0.0)) {
                throw new IllegalArgumentException("Invalid wind sea");
            }
        }

        /** As above, with the peak period read off the field's own highest amplitude component. */
        public WindSea(final double windMps, final double directionRadians, final double fetchBeyondM) {
            // NaN marks the period to be read from the field at build time.
            this(windMps, directionRadians, fetchBeyondM, Double.NaN);
        }
    }

    /**
     * Build the shoreline transform for one column grid.
     *
     * @param depth column depth in metres, land as zero or below
     * @param spacing horizontal grid spacing in metres
     */
    public static CoastalWaves build(
            final double x0,
            final double z0,
            final double spacing,
            final int nx,
            final int nz,
            final float[] depth,
            final WaveField waves) {
        // A null wind means no wind sea, so the wave field alone shapes the result.
        return build(x0, z0, spacing, nx, nz, depth, waves, null);
    }

    /**
     * Fetch per cell: the distance walked upwind in half-cell steps until land or the grid edge.
     * Rays that leave the grid add {@code fetchBeyond}. Land holds NaN.
     */
    public static double[] fetches(
            final double spacing,
            final int nx,
            final int nz,
            final float[] depth,
            final double directionRadians,
            final double fetchBeyond) {
        // out is indexed like depth. (ex, ez) points downwind, so the walk subtracts it to move
        // upwind, counted in cells.
        final double[] out = new double[nx * nz];
        final double ex = Math.cos(directionRadians);
        final double ez = Math.sin(directionRadians);
        final double step = 0.5;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                final int cell = i * nz + j;
                if (depth[cell] <= 0.0F) {
                    out[cell] = Double.NaN;
                    continue;
                }
                double t = 0.0;
                // Steps round to the nearest cell, so the first half step can land on the cell
                // itself, which is wet and is passed over. With direction 0 at i = 3 and all wet
                // upwind, next 0.5 rounds to 3, then 2, 2, 1, 1, 0, 0 (Math.round(-0.5) is 0), and
                // next 4.0 leaves the grid, so the fetch is 4 spacings plus fetchBeyond.
                while (true) {
                    final double next = t + step;
                    final int a = (int) Math.round(i - next * ex);
                    final int b = (int) Math.round(j - next * ez);
                    if (a < 0 || a >= nx || b < 0 || b >= nz) {
                        // The step that leaves the grid is counted in full before the outside
                        // fetch is added.
                        out[cell] = next * spacing + fetchBeyond;
                        break;
                    }
                    if (depth[a * nz + b] <= 0.0F) {
                        // The fetch ends at the first step that lands on land. With direction 0
                        // and land directly upwind this gives one spacing, since the half step
                        // rounds back onto the cell itself.
                        out[cell] = next * spacing;
                        break;
                    }
                    t = next;
                }
            }
        }
        return out;
    }

    /**
     * Build the shoreline transform for one grid.
     *
     * @param wind adds a locally generated sea, or null for none
     */
    public static CoastalWaves build(
            final double x0,
            final double z0,
            final double spacing,
            final int nx,
            final int nz,
            final float[] depth,
            final WaveField waves,
            final WindSea wind) {
        // Spacing must be positive and the grid at least 2 by 2, because the interpolation in
        // envelopes, kernels and bilinear reads a 2 by 2 block of cells.
        Checks.positive(spacing, "Spacing");
        if (nx < 2 || nz < 2 || depth.length != nx * nz) {
            throw new IllegalArgumentException("Invalid depth grid");
        }
        final int n = waves.components().size();
        final int cells = nx * nz;
        double m0 = 0.0;
        for (final LinearWave w : waves.components()) {
            m0 += 0.5 * w.amplitudeM() * w.amplitudeM();
        }
        // hs0 is four times the root of the summed component variances a²/2; one component of
        // amplitude 1 gives m0 = 0.5 and hs0 ≈ 2.83.
        final double hs0 = 4.0 * Math.sqrt(m0);

        final float[][] re = new float[n][cells];
        final float[][] im = new float[n][cells];
        // removed and before accumulate capped and pre-cap energy a²g² per cell across every
        // component, and their ratio becomes the breaking fraction.
        final double[] removed = new double[cells];
        final double[] before = new double[cells];
        // The marches, the transport and the caps use the smoothed depth. The raw depth decides
        // which cells are land for fetch, wind growth, shelter and the output tables.
        final float[] smooth = smoothed(depth, nx, nz);
        // All-wet copy of the smoothed depth with land filled in; null when no cell is wet.
        final float[] extended = extended(smooth, nx, nz);

        final float[][] kLocal = new float[n][cells];
        final float[][] cothLocal = new float[n][cells];
        // Land cells and depths beyond 1000 m fall back to the component's reference depth. That
        // depth is infinite when the component has none, so those cells get the deep-water
        // wavenumber and coth 1.
        for (int c = 0; c < n; c++) {
            final LinearWave w = waves.components().get(c);
            final double omega = w.angularFrequency();
            final double reference = Double.isFinite(w.depthM()) ? w.depthM() : Double.POSITIVE_INFINITY;
            for (int cell = 0; cell < cells; cell++) {
                // Wet depth is floored at MIN_DEPTH before solving for k.
                double h = smooth[cell] > 0.0F ? Math.max(smooth[cell], MIN_DEPTH) : reference;
                if (h > 1000.0) {
                    h = reference;
                }
                final double k = wavenumber(omega, h);
                kLocal[c][cell] = (float) k;
                cothLocal[c][cell] = (float) (Double.isFinite(h) ? 1.0 / Math.tanh(k * h) : 1.0);
            }
        }
        if (extended == null) {
            // No wet cell: every transform stays zero.
            return new CoastalWaves(x0, z0, spacing, nx, nz, smooth, re, im, new float[cells], kLocal, cothLocal);
        }
        // The wind sea is scaled against the field's height, so it needs a positive one.
        final double[] growth =
                wind == null || hs0 <= 0.0 ? null : growth(
                        spacing,
                        nx,
                        nz,
                        depth,
                        wind,
                        hs0,
                        Double.isNaN(wind.peakPeriodS()) ? peakPeriod(waves) : wind.peakPeriodS());

        // Components are handled independently, and only removed and before are shared between
        // iterations.
        for (int c = 0; c < n; c++) {
            final LinearWave w = waves.components().get(c);
            final double k0 = w.wavenumber();
            final double ex = Math.cos(w.directionRadians());
            final double ez = Math.sin(w.directionRadians());
            final double omega = w.angularFrequency();
            // Here a component without a finite depth uses 10 000 m instead of infinity, so the
            // group velocity at the seeds, cg0, is computed from a finite depth.
            final double reference = Double.isFinite(w.depthM()) ? w.depthM() : 10_000.0;
            // The free march runs on the extended surface, where land is filled, so it gives the
            // phase as if no land blocked the waves. Its psi is reused as seed phase for enclosed
            // water and as the reference for the shelter lag.
            final Field free = march(x0, z0, spacing, nx, nz, extended, omega, k0, ex, ez, null);
            // With a wind sea, windComponent writes this component's tables from the free phase
            // and the grown gain, and the blocked march, transport and shelter are skipped.
            if (growth != null) {
                windComponent(
                        free, growth, smooth, depth, x0, z0, spacing, nz, k0, ex, ez, w.amplitudeM(), hs0, re[c], im[c], removed, before);
                continue;
            }
            // Marching the real grid, where land blocks the front, gives the sheltered phase.
            final Field blocked = march(x0, z0, spacing, nx, nz, smooth, omega, k0, ex, ez, free.psi);
            // Transported gain per cell, filled by transport.
            final double[] g = new double[cells];
            // transport follows the free march's order over the extended surface, while smooth
            // decides which cells count toward breaking.
            transport(free, spacing, nx, nz, smooth, extended, omega, w.amplitudeM(), hs0, g,
                groupVelocity(omega, k0, reference), ex, ez, removed, before);
            final double[] shelter = shelter(blocked.psi, free.psi, depth, nx, nz);
            for (int cell = 0; cell < cells; cell++) {
                // Land and wet cells that the blocked march never reached keep the zero
                // multiplier.
                if (depth[cell] <= 0.0F || !Double.isFinite(blocked.psi[cell])) {
                    continue;
                }
                // World position of the cell for the plane-wave phase; cell / nz is i and cell %
                // nz is j.
                final double x = x0 + (cell / nz) * spacing;
                final double z = z0 + (cell % nz) * spacing;
                // The transported gain was already capped inside transport. Shelter scales it, and
                // the depth and steepness caps are applied again to the product; this second cap
                // does not touch removed or before.
                double open = g[cell] * shelter[cell];
                final double hc = Math.max(smooth[cell], MIN_DEPTH);
                final double k = blocked.k[cell];
                // Depth cap: with one component of amplitude 1 (hs0 ≈ 2.83) at 2 m it is 0.594 * 2
                // / 2.83 = 0.42. Steepness cap: with height 2 * amplitude * gain and length 2π /
                // k, gain ≤ 0.1π / (k * amplitude) keeps H/L at most MAX_STEEPNESS. The 1e-12
                // floor avoids dividing by zero, and a zero hs0 drops the depth cap.
                final double cap =
                        Math.min(
                                hs0 > 0.0 ? SATURATED_HS_PER_DEPTH * hc / hs0 : Double.POSITIVE_INFINITY,
                                MAX_STEEPNESS * Math.PI / (k * Math.max(w.amplitudeM(), 1e-12)));
                open = Math.min(open, cap);
                // Phase of the sheltered march minus the deep-water plane-wave phase here. A wave
                // that kept the plane phase gets im 0 and re equal to its gain.
                final double delta = blocked.psi[cell] - k0 * (ex * x + ez * z);
                re[c][cell] = (float) (open * Math.cos(delta));
                im[c][cell] = (float) (open * Math.sin(delta));
            }
        }
        final float[] breaking = new float[cells];
        for (int cell = 0; cell < cells; cell++) {
            // Removed over pre-cap energy: before 1.0 with removed 0.25 gives 0.25. Cells with
            // nothing counted get 0.
            breaking[cell] = before[cell] > 0.0 ? (float) (removed[cell] / before[cell]) : 0.0F;
        }
        return new CoastalWaves(x0, z0, spacing, nx, nz, smooth, re, im, breaking, kLocal, cothLocal);
    }

    /** Period of the field's highest-amplitude component. */
    private static double peakPeriod(final WaveField waves) {
        // getFirst needs a non-empty list. build calls this only when hs0 is positive, which needs
        // at least one component. Ties keep the earliest component because the comparison is
        // strict.
        LinearWave peak = waves.components().getFirst();
        for (final LinearWave w : waves.components()) {
            if (w.amplitudeM() > peak.amplitudeM()) {
                peak = w;
            }
        }
        // The period is 2π over the angular frequency.
        return 2.0 * Math.PI / peak.angularFrequency();
    }

    /**
     * Wind-sea height per wet cell relative to {@code hs0}, from the fetch law, capped by the peak
     * period and averaged over wet neighbours.
     */
    private static double[] growth(
            final double spacing,
            final int nx,
            final int nz,
            final float[] rawDepth,
            final WindSea wind,
            final double hs0,
            final double peakPeriodS) {
        // Fetch is walked over the raw depth, so smoothing does not move the shoreline.
        final double[] fetch = fetches(spacing, nx, nz, rawDepth, wind.directionRadians(), wind.fetchBeyondM());
        final double[] raw = new double[nx * nz];
        final double[] out = new double[nx * nz];
        // Upper bound on the grown height from the peak period's deep-water wavelength.
        final double steepest =
                Math.max(hs0, 0.6537766660128901 * peakPeriodS * peakPeriodS / (2.0 * Math.PI));
        // Raw values are computed for all wet cells before the neighbour mean, so each mean reads
        // unsmoothed values. The first element of SeaWind.sea, called with infinite depth, is
        // capped at steepest and divided by hs0, which makes it a gain relative to the field's
        // height.
        for (int cell = 0; cell < raw.length; cell++) {
            if (rawDepth[cell] <= 0.0F) {
                continue;
            }
            // The fetch is floored at half a cell.
            raw[cell] =
                    Math.min(
                                    SeaWind.sea(
                                            wind.windMps(),
                                            Math.max(fetch[cell], 0.5 * spacing),
                                            Double.POSITIVE_INFINITY)[0],
                                    steepest)
                            / hs0;
        }
        // 3x3 mean over wet neighbours.
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                final int cell = i * nz + j;
                if (rawDepth[cell] <= 0.0F) {
                    continue;
                }
                double sum = 0.0;
                int count = 0;
                for (int a = Math.max(0, i - 1); a <= Math.min(nx - 1, i + 1); a++) {
                    for (int b = Math.max(0, j - 1); b <= Math.min(nz - 1, j + 1); b++) {
                        final int m = a * nz + b;
                        if (rawDepth[m] > 0.0F) {
                            sum += raw[m];
                            count++;
                        }
                    }
                }
                // count is at least 1 because the centre cell is wet.
                out[cell] = sum / count;
            }
        }
        return out;
    }

    /**
     * One component's gain and phase for the wind sea: the grown gain on the free march's phase,
     * capped by depth and steepness, with the capped energy recorded for the breaking fraction.
     */
    private static void windComponent(
            final Field free,
            final double[] growth,
            final float[] smooth,
            final float[] rawDepth,
            final double x0,
            final double z0,
            final double spacing,
            final int nz,
            final double k0,
            final double ex,
            final double ez,
            final double amplitude,
            final double hs0,
            final float[] re,
            final float[] im,
            final double[] removed,
            final double[] before) {
        // Every component gets the same growth gain, so each is raised in proportion to its own
        // amplitude. The phase comes from the free march, so no shelter or transported shoaling
        // enters here.
        for (int cell = 0; cell < rawDepth.length; cell++) {
            // Skips land and cells the free march never reached.
            if (rawDepth[cell] <= 0.0F || !Double.isFinite(free.psi[cell])) {
                continue;
            }
            final double x = x0 + (cell / nz) * spacing;
            final double z = z0 + (cell % nz) * spacing;
            final double hc = Math.max(smooth[cell], MIN_DEPTH);
            final double k = free.k[cell];
            double g = growth[cell];
            // Same caps as build; hs0 is positive here because growth is only computed when it is.
            final double cap =
                    Math.min(
                            SATURATED_HS_PER_DEPTH * hc / hs0,
                            MAX_STEEPNESS * Math.PI / (k * Math.max(amplitude, 1e-12)));
            // Energy is counted before the cap. For example amplitude 1, g 0.6 and cap 0.42 add
            // 0.36 to before and 0.36 - 0.1764 = 0.1836 to removed.
            before[cell] += amplitude * amplitude * g * g;
            if (g > cap) {
                removed[cell] += amplitude * amplitude * (g * g - cap * cap);
                g = cap;
            }
            // Phase relative to the deep-water plane wave, as in build.
            final double delta = free.psi[cell] - k0 * (ex * x + ez * z);
            re[cell] = (float) (g * Math.cos(delta));
            im[cell] = (float) (g * Math.sin(delta));
        }
    }

    /** Linear-wave dispersion solved by Newton iteration from the deep-water estimate. */
    public static double wavenumber(final double omega, final double h) {
        // deep is ω²/G. Past a deep-water kh of 20, tanh(kh) is 1 to double precision, so the deep
        // value is returned; infinite depth takes the same path.
        final double deep = omega * omega / G;
        if (!Double.isFinite(h) || deep * h > 20.0) {
            return deep;
        }
        // The explicit starting approximation puts Newton near the root from the first step.
        double k = deep / Math.pow(Math.tanh(Math.pow(deep * h, 0.75)), 2.0 / 3.0);
        // Newton on f(k) = G k tanh(kh) - ω², with f'(k) = G (tanh(kh) + kh (1 - tanh²)). It stops
        // when a step moves k by less than 1e-12 relative, or returns the last iterate after 50
        // steps. For ω = 1 rad/s and h = 5 m, deep is 0.102 and the root is about 0.156.
        for (int i = 0; i < 50; i++) {
            final double t = Math.tanh(k * h);
            final double f = G * k * t - omega * omega;
            final double d = G * (t + k * h * (1.0 - t * t));
            final double next = k - f / d;
            if (Math.abs(next - k) < 1e-12 * k) {
                return next;
            }
            k = next;
        }
        return k;
    }

    /** Linear-wave group velocity at depth h. */
    public static double groupVelocity(final double omega, final double k, final double h) {
        final double kh = k * h;
        // The ratio 2kh / sinh(2kh) falls from 1 in very shallow water toward 0 in deep water, so
        // cg runs from ω/k down to half of it. Above kh 20 it is set to 0, which also keeps sinh
        // from overflowing. For ω = 1, k = 0.156 and h = 5 m the ratio is about 0.686 and cg about
        // 5.40 m/s, against 4.90 m/s in deep water.
        final double ratio = kh > 20.0 ? 0.0 : 2.0 * kh / Math.sinh(2.0 * kh);
        return 0.5 * (omega / k) * (1.0 + ratio);
    }

    /**
     * Result of one march: psi is the phase per cell, infinite where never reached. k is the local
     * wavenumber, 0 on land. order lists the first accepted cells in acceptance order, and source
     * flags seeded cells whose phase stays fixed.
     */
    private record Field(double[] psi, double[] k, int[] order, int accepted, boolean[] source) {}

    /**
     * Fast-marching solve of the eikonal phase from the plane wave's upwind grid edges, with
     * optional seeds for enclosed water. The returned order is the order cells were accepted in.
     */
    private static Field march(
            final double x0,
            final double z0,
            final double h,
            final int nx,
            final int nz,
            final float[] rawDepth,
            final double omega,
            final double k0,
            final double ex,
            final double ez,
            final double[] enclosedPhase) {
        final int cells = nx * nz;
        final double[] psi = new double[cells];
        final double[] k = new double[cells];
        Arrays.fill(psi, Double.POSITIVE_INFINITY);
        // State per cell: 0 untouched, 1 in the heap with a tentative phase, 2 accepted and final.
        final byte[] state = new byte[cells];
        final boolean[] source = new boolean[cells];
        final int[] order = new int[cells];
        // The heap reads psi directly as its key array, so every psi change must be followed by
        // push or decrease.
        final Heap heap = new Heap(cells, psi);
        // k is filled for wet cells only; h in this method is the grid spacing.
        for (int cell = 0; cell < cells; cell++) {
            if (rawDepth[cell] > 0.0F) {
                k[cell] = wavenumber(omega, Math.max(rawDepth[cell], MIN_DEPTH));
            }
        }
        // Upwind edge cells are seeded with the plane-wave phase. The first pass skips cells much
        // shallower than the reference depth; the second takes any wet edge cell if none qualified.
        boolean anyDeep = false;
        for (int pass = 0; pass < 2 && !anyDeep; pass++) {
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < nz; j++) {
                    final int cell = i * nz + j;
                    if (rawDepth[cell] <= 0.0F) {
                        continue;
                    }
                    // A cell is an entry when it lies on a grid edge the wave travels in from: i =
                    // 0 when ex is positive, i = nx - 1 when it is negative, and likewise for z.
                    // The 1e-9 margin keeps a wave running along an axis from seeding the side
                    // edges.
                    final boolean entry =
                            (i == 0 && ex > 1e-9)
                                    || (i == nx - 1 && ex < -1e-9)
                                    || (j == 0 && ez > 1e-9)
                                    || (j == nz - 1 && ez < -1e-9);
                    if (!entry || (pass == 0 && k[cell] > 1.1 * k0)) {
                        continue;
                    }
                    anyDeep = true;
                    // Seeds take the exact plane-wave phase at their world position, so an
                    // undisturbed wave gives a zero phase difference in build.
                    psi[cell] = k0 * (ex * (x0 + i * h) + ez * (z0 + j * h));
                    // Source cells are never relaxed again, so their phase stays as seeded.
                    source[cell] = true;
                    state[cell] = 1;
                    heap.push(cell);
                }
            }
        }
        // Water bodies the edge seeds cannot reach get seeds of their own.
        if (enclosedPhase != null) {
            enclosedSources(x0, z0, h, nx, nz, rawDepth, k0, ex, ez, enclosedPhase, psi, state, source, heap);
        }
        int accepted = 0;
        // The smallest tentative phase is accepted. Each wet, unaccepted, non-source 4-neighbour
        // is then re-estimated from its accepted neighbours and kept only if smaller.
        while (!heap.isEmpty()) {
            final int cell = heap.pop();
            // An already accepted cell coming off the heap is ignored.
            if (state[cell] == 2) {
                continue;
            }
            state[cell] = 2;
            // transport replays cells in this order, so values upwind of a cell are finished
            // before it.
            order[accepted++] = cell;
            final int i = cell / nz;
            final int j = cell % nz;
            final int[][] neighbours = {{i - 1, j}, {i + 1, j}, {i, j - 1}, {i, j + 1}};
            for (final int[] nb : neighbours) {
                if (nb[0] < 0 || nb[0] >= nx || nb[1] < 0 || nb[1] >= nz) {
                    continue;
                }
                final int m = nb[0] * nz + nb[1];
                // Land is never entered, so in a march over the real grid the front has to go
                // round it.
                if (rawDepth[m] <= 0.0F || state[m] == 2 || source[m]) {
                    continue;
                }
                final double value = update(psi, state, nb[0], nb[1], nx, nz, h, k[m]);
                if (value < psi[m]) {
                    psi[m] = value;
                    if (state[m] == 1) {
                        heap.decrease(m);
                    } else {
                        state[m] = 1;
                        heap.push(m);
                    }
                }
            }
        }
        return new Field(psi, k, order, accepted, source);
    }

    /**
     * Seeds every 4-connected wet body without an edge source at those of its cells that have no
     * cell of the same body upwind inside the grid. The seed phase is {@code phase} where finite,
     * otherwise the plane-wave phase.
     */
    private static void enclosedSources(
            final double x0,
            final double z0,
            final double h,
            final int nx,
            final int nz,
            final float[] rawDepth,
            final double k0,
            final double ex,
            final double ez,
            final double[] phase,
            final double[] psi,
            final byte[] state,
            final boolean[] source,
            final Heap heap) {
        // The first pass labels 4-connected wet bodies by breadth-first search and notes in fed
        // whether each body already holds an edge seed. The second pass seeds the bodies that hold
        // none.
        final int cells = nx * nz;
        final int[] body = new int[cells];
        Arrays.fill(body, -1);
        final int[] queue = new int[cells];
        final List<Boolean> fed = new ArrayList<>();
        for (int start = 0; start < cells; start++) {
            if (rawDepth[start] <= 0.0F || body[start] >= 0) {
                continue;
            }
            // The label is the body's index into fed.
            final int label = fed.size();
            int head = 0;
            int tail = 0;
            boolean hasSource = false;
            body[start] = label;
            queue[tail++] = start;
            while (head < tail) {
                final int cell = queue[head++];
                final int i = cell / nz;
                final int j = cell % nz;
                hasSource |= source[cell];
                final int[][] neighbours = {{i - 1, j}, {i + 1, j}, {i, j - 1}, {i, j + 1}};
                for (final int[] nb : neighbours) {
                    if (nb[0] < 0 || nb[0] >= nx || nb[1] < 0 || nb[1] >= nz) {
                        continue;
                    }
                    final int m = nb[0] * nz + nb[1];
                    if (rawDepth[m] > 0.0F && body[m] < 0) {
                        body[m] = label;
                        queue[tail++] = m;
                    }
                }
            }
            fed.add(hasSource);
        }
        // Only cells in unfed bodies are examined; land has body -1.
        for (int cell = 0; cell < cells; cell++) {
            if (body[cell] < 0 || fed.get(body[cell])) {
                continue;
            }
            final int i = cell / nz;
            final int j = cell % nz;
            // A cell becomes a seed when its upwind walk reaches the grid edge without meeting
            // another cell of its body. The walk passes over land and other bodies, and the m !=
            // cell test is needed because a half step can round onto the cell itself. An unfed
            // body can thus get one seed per cell along its upwind face.
            boolean first = true;
            // Walk upwind in half-cell steps until the grid edge.
            double t = 0.5;
            while (first) {
                final int a = (int) Math.round(i - t * ex);
                final int b = (int) Math.round(j - t * ez);
                if (a < 0 || a >= nx || b < 0 || b >= nz) {
                    break;
                }
                final int m = a * nz + b;
                if (m != cell && body[m] == body[cell]) {
                    first = false;
                }
                t += 0.5;
            }
            if (first) {
                // Where phase is finite, as with the free march's psi, the seed inherits the
                // free-field phase, so the lag used by shelter starts at zero there.
                psi[cell] = Double.isFinite(phase[cell]) ? phase[cell] : k0 * (ex * (x0 + i * h) + ez * (z0 + j * h));
                source[cell] = true;
                state[cell] = 1;
                heap.push(cell);
            }
        }
    }

    /** Godunov upwind update of the eikonal from the accepted neighbours. */
    private static double update(
        final double[] psi,
        final byte[] state,
        final int i,
        final int j,
        final int nx,
        final int nz,
        final double h,
        final double k) {
        // a and b are the smaller accepted neighbour phases along x and along z.
        final double a = Math.min(known(psi, state, i - 1, j, nx, nz), known(psi, state, i + 1, j, nx, nz));
        final double b = Math.min(known(psi, state, i, j - 1, nx, nz), known(psi, state, i, j + 1, nx, nz));
        // kh is the phase gained over one cell step at this cell's wavenumber.
        final double kh = k * h;
        // The caller only updates neighbours of a just-accepted cell, so at least one of a and b
        // is finite.
        if (!Double.isFinite(a)) {
            return b + kh;
        }
        if (!Double.isFinite(b)) {
            return a + kh;
        }
        // When the two sides differ by at least one step, the two-sided solution would not lie
        // above both, so only the smaller side is used.
        if (Math.abs(a - b) >= kh) {
            return Math.min(a, b) + kh;
        }
        // Otherwise this is the larger root of (ψ - a)² + (ψ - b)² = kh². With a = b = 0 and kh =
        // 1 it gives √2 / 2 ≈ 0.707, the phase of a front crossing the cell diagonally.
        return 0.5 * (a + b + Math.sqrt(2.0 * kh * kh - (a - b) * (a - b)));
    }

    /** Accepted neighbour's phase; infinity outside the grid or when not yet accepted. */
    private static double known(
        final double[] psi,
        final byte[] state,
        final int i,
        final int j,
        final int nx,
        final int nz) {
        if (i < 0 || i >= nx || j < 0 || j >= nz) {
            return Double.POSITIVE_INFINITY;
        }
        final int cell = i * nz + j;
        // Only accepted phases count; tentative values still in the heap are treated as unknown.
        return state[cell] == 2 ? psi[cell] : Double.POSITIVE_INFINITY;
    }

    /**
     * Carries the log energy flux along the marching order, interpolated from the upwind cell and
     * corrected by the ray divergence, and turns it into a gain. The gain is capped by depth,
     * steepness and {@link #CAUSTIC_GAIN}; energy capped over water is recorded for the breaking
     * fraction.
     */
    private static void transport(
        final Field f,
        final double h,
        final int nx,
        final int nz,
        final float[] water,
            final float[] rawDepth,
            final double omega,
            final double amplitude,
            final double hs0,
            final double[] gain,
        final double cg0,
        final double ex,
        final double ez,
        final double[] removed,
        final double[] before) {
        final int cells = nx * nz;
        // The first pass finds a unit propagation direction per reached cell from the upwind phase
        // gradient.
        final double[] dx = new double[cells];
        final double[] dz = new double[cells];
        final double[] lnFlux = new double[cells];
        final boolean[] done = new boolean[cells];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                final int cell = i * nz + j;
                if (!Double.isFinite(f.psi[cell])) {
                    continue;
                }
                double gx = upwind(f.psi, i, j, nx, nz, true, h);
                double gz = upwind(f.psi, i, j, nx, nz, false, h);
                double length = Math.hypot(gx, gz);
                // Seeds, and cells with no lower neighbour, take the component's own direction.
                if (f.source[cell] || length == 0.0) {
                    gx = ex;
                    gz = ez;
                    length = 1.0;
                }
                dx[cell] = gx / length;
                dz[cell] = gz / length;
            }
        }
        // The second pass takes the divergence of the unit direction. Each axis uses the
        // difference toward the side the ray comes from, backward where that component is
        // non-negative; unreached neighbours contribute 0.
        final double[] divergence = new double[cells];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                final int cell = i * nz + j;
                if (Double.isFinite(f.psi[cell])) {
                    divergence[cell] = upstream(dx, f.psi, i, j, nx, nz, true, dx[cell] >= 0.0, h)
                            + upstream(dz, f.psi, i, j, nx, nz, false, dz[cell] >= 0.0, h);
                }
            }
        }
        // The third pass follows the march's acceptance order, so an upwind sample can only read
        // cells already finished.
        for (int q = 0; q < f.accepted; q++) {
            final int cell = f.order[q];
            final int i = cell / nz;
            final int j = cell % nz;
            // rawDepth here is the extended surface, so filled land cells carry a positive depth
            // too.
            final double hc = Math.max(rawDepth[cell], MIN_DEPTH);
            final double k = f.k[cell];
            final double cg = groupVelocity(omega, k, hc);
            double ln;
            // Seeds start at the log of cg0, so with no spreading the gain downstream is sqrt(cg0
            // / cg), the shoaling coefficient.
            if (f.source[cell]) {
                ln = Math.log(cg0);
            } else {
                // The sample point is one cell back along the ray. At (5, 5) with direction (0.6,
                // 0.8) it is (4.4, 4.2), with weights 0.48, 0.12, 0.32 and 0.08 on (4,4), (4,5),
                // (5,4) and (5,5). (5, 5) is the cell itself and not done, so the rest are
                // renormalised over 0.92.
                final double ux = i - dx[cell];
                final double uz = j - dz[cell];
                final int a = (int) Math.floor(ux);
                final int b = (int) Math.floor(uz);
                final double fx = ux - a;
                final double fz = uz - b;
                double sum = 0.0;
                double weight = 0.0;
                for (int di = 0; di <= 1; di++) {
                    for (int dj = 0; dj <= 1; dj++) {
                        final int ci = a + di;
                        final int cj = b + dj;
                        if (ci < 0 || ci >= nx || cj < 0 || cj >= nz) {
                            continue;
                        }
                        final int m = ci * nz + cj;
                        if (!done[m]) {
                            continue;
                        }
                        final double w = (di == 0 ? 1.0 - fx : fx) * (dj == 0 ? 1.0 - fz : fz);
                        sum += w * lnFlux[m];
                        weight += w;
                    }
                }
                // The sampled log flux minus the spreading over the one-cell step. With no
                // finished corner, it takes a finished neighbour's value, or ln cg, which means
                // gain 1.
                ln = weight > 1e-9
                    ? sum / weight - divergence[cell] * h
                    : bestNeighbour(lnFlux, done, i, j, nx, nz, Math.log(cg));
            }
            // g is sqrt(flux / cg); cg0 = 4.90 and cg = 5.40 m/s with zero divergence give
            // sqrt(0.907) ≈ 0.95.
            double g = Math.exp(0.5 * (ln - Math.log(cg)));
            // Besides depth and steepness, the caustic term limits gain to 2.5 times the shoaling
            // coefficient, so converging rays cannot drive it without bound.
            final double cap =
                    Math.min(
                            Math.min(
                                    hs0 > 0.0 ? SATURATED_HS_PER_DEPTH * hc / hs0 : Double.POSITIVE_INFINITY,
                                    MAX_STEEPNESS * Math.PI / (k * Math.max(amplitude, 1e-12))),
                            CAUSTIC_GAIN * Math.sqrt(cg0 / cg));
            // Only cells wet in the smoothed depth count toward breaking; filled land cells are
            // transported but not counted.
            if (water[cell] > 0.0F) {
                before[cell] += amplitude * amplitude * g * g;
            }
            if (g > cap) {
                if (water[cell] > 0.0F) {
                    removed[cell] += amplitude * amplitude * (g * g - cap * cap);
                }
                g = cap;
                // After a cap the log flux is reset to match the capped gain, so cells downstream
                // inherit the reduced energy.
                ln = Math.log(cg) + 2.0 * Math.log(g);
            }
            lnFlux[cell] = ln;
            gain[cell] = g;
            done[cell] = true;
        }
    }

    /**
     * The surface the free march runs on: {@code depth} with every land cell filled, layer by
     * layer outward from the water, with the mean of its 4-neighbours from earlier layers.
     *
     * @return null when no cell is wet
     */
    private static float[] extended(final float[] depth, final int nx, final int nz) {
        final int cells = nx * nz;
        // The clone keeps every wet value as it is.
        final float[] out = depth.clone();
        final int[] layer = new int[cells];
        final int[] queue = new int[cells];
        int head = 0;
        int tail = 0;
        // All wet cells form layer 0 and seed the queue.
        for (int cell = 0; cell < cells; cell++) {
            if (depth[cell] > 0.0F) {
                queue[tail++] = cell;
                layer[cell] = 0;
            } else {
                layer[cell] = -1;
            }
        }
        if (tail == 0) {
            return null;
        }
        while (head < tail) {
            final int cell = queue[head++];
            final int i = cell / nz;
            final int j = cell % nz;
            final int[][] neighbours = {{i - 1, j}, {i + 1, j}, {i, j - 1}, {i, j + 1}};
            for (final int[] nb : neighbours) {
                if (nb[0] < 0 || nb[0] >= nx || nb[1] < 0 || nb[1] >= nz) {
                    continue;
                }
                final int m = nb[0] * nz + nb[1];
                if (layer[m] >= 0) {
                    continue;
                }
                // A land cell is filled once, when first reached, with the mean of its
                // 4-neighbours in strictly lower layers. The cell it was reached from is one of
                // them, so count is at least 1. A land cell touching wet depths 3 and 5 gets 4,
                // and the next layer averages such filled values.
                layer[m] = layer[cell] + 1;
                double sum = 0.0;
                int count = 0;
                final int a = m / nz;
                final int b = m % nz;
                final int[][] around = {{a - 1, b}, {a + 1, b}, {a, b - 1}, {a, b + 1}};
                for (final int[] q : around) {
                    if (q[0] < 0 || q[0] >= nx || q[1] < 0 || q[1] >= nz) {
                        continue;
                    }
                    final int r = q[0] * nz + q[1];
                    if (layer[r] >= 0 && layer[r] < layer[m]) {
                        sum += out[r];
                        count++;
                    }
                }
                out[m] = (float) (sum / count);
                // Because the grid is 4-connected and some cell is wet, every land cell is
                // reached. Filled values are means of positive values, so the result has no
                // non-positive cell.
                queue[tail++] = m;
            }
        }
        return out;
    }

    /** 3x3 mean over wet neighbours for wet cells; land keeps its own value. */
    private static float[] smoothed(final float[] rawDepth, final int nx, final int nz) {
        // Reads only the raw depth, so the result does not depend on visiting order. A wet 4 whose
        // only wet neighbour is a 2 becomes 3. Only positive depths are averaged, so wet cells
        // stay wet and land stays land.
        final float[] out = new float[rawDepth.length];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                final int cell = i * nz + j;
                if (rawDepth[cell] <= 0.0F) {
                    out[cell] = rawDepth[cell];
                    continue;
                }
                double sum = 0.0;
                int count = 0;
                for (int a = Math.max(0, i - 1); a <= Math.min(nx - 1, i + 1); a++) {
                    for (int b = Math.max(0, j - 1); b <= Math.min(nz - 1, j + 1); b++) {
                        final float d = rawDepth[a * nz + b];
                        if (d > 0.0F) {
                            sum += d;
                            count++;
                        }
                    }
                }
                out[cell] = (float)(sum / count);
            }
        }
        return out;
    }

    /**
     * Diffraction shelter factor per wet cell from the phase lag of the blocked march behind the
     * free one, using a rational approximation of the Fresnel integrals, averaged over wet
     * neighbours.
     */
    private static double[] shelter(
            final double[] blocked, final double[] free, final float[] depth, final int nx, final int nz) {
        final int cells = nx * nz;
        final double[] raw = new double[cells];
        for (int cell = 0; cell < cells; cell++) {
            // delta is the blocked march's phase minus the free march's at the same cell.
            final double delta = blocked[cell] - free[cell];
            if (!Double.isFinite(delta) || depth[cell] <= 0.0F) {
                // The blocked march never enters land, so land gets 0 here, and so do wet cells it
                // never reached. Only wet cells' raw values are averaged below.
                raw[cell] = Double.isFinite(blocked[cell]) ? 1.0 : 0.0;
            } else if (delta <= SHADOW_NOISE) {
                // A lag within SHADOW_NOISE is treated as open water.
                raw[cell] = 1.0;
            } else {
                // z = sqrt(2δ/π). f and g approximate the auxiliary Fresnel functions, and
                // sqrt((f² + g²)/2) is the amplitude factor. At δ = π/2, z = 1, f ≈ 0.279, g ≈
                // 0.061 and the factor is about 0.20.
                final double z = Math.sqrt(2.0 * delta / Math.PI);
                final double f = (1.0 + 0.926 * z) / (2.0 + 1.792 * z + 3.104 * z * z);
                final double g = 1.0 / (2.0 + 4.142 * z + 3.492 * z * z + 6.670 * z * z * z);
                raw[cell] = Math.sqrt((f * f + g * g) / 2.0);
            }
        }
        final double[] out = new double[cells];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                final int cell = i * nz + j;
                if (depth[cell] <= 0.0F) {
                    continue;
                }
                double sum = 0.0;
                int count = 0;
                for (int a = Math.max(0, i - 1); a <= Math.min(nx - 1, i + 1); a++) {
                    for (int b = Math.max(0, j - 1); b <= Math.min(nz - 1, j + 1); b++) {
                        final int m = a * nz + b;
                        if (depth[m] > 0.0F) {
                            sum += raw[m];
                            count++;
                        }
                    }
                }
                // count is at least 1 because the centre cell is wet.
                out[cell] = sum / count;
            }
        }
        return out;
    }

    /**
     * Returns the log flux of the first finished 4-neighbour, tried in the order i - 1, i + 1, j -
     * 1, j + 1, or fallback when none is finished.
     */
    private static double bestNeighbour(
            final double[] values,
            final boolean[] done,
            final int i,
            final int j,
            final int nx,
            final int nz,
            final double fallback) {
        final int[][] neighbours = {{i - 1, j}, {i + 1, j}, {i, j - 1}, {i, j + 1}};
        for (final int[] nb : neighbours) {
            if (nb[0] < 0 || nb[0] >= nx || nb[1] < 0 || nb[1] >= nz) {
                continue;
            }
            final int m = nb[0] * nz + nb[1];
            if (done[m]) {
                return values[m];
            }
        }
        return fallback;
    }

    /**
     * One axis of the upwind phase gradient. The smaller reachable neighbour, if below the cell,
     * gives a one-sided difference: positive when it is at the lower index, negative when at the
     * higher. With no lower neighbour the result is 0. For a plane wave along +x the i - 1
     * neighbour is lower and the result is k.
     */
    private static double upwind(
            final double[] psi, final int i, final int j, final int nx, final int nz, final boolean alongX, final double h) {
        final int di = alongX ? 1 : 0;
        final int dj = alongX ? 0 : 1;
        final int cell = i * nz + j;
        final double back = valid(psi, i - di, j - dj, nx, nz) ? psi[(i - di) * nz + j - dj] : Double.POSITIVE_INFINITY;
        final double ahead = valid(psi, i + di, j + dj, nx, nz) ? psi[(i + di) * nz + j + dj] : Double.POSITIVE_INFINITY;
        // Ties between the two neighbours go to the lower index.
        if (back <= ahead && back < psi[cell]) {
            return (psi[cell] - back) / h;
        }
        if (ahead < back && ahead < psi[cell]) {
            return -(psi[cell] - ahead) / h;
        }
        return 0.0;
    }

    /**
     * One-sided difference of v along an axis, toward the lower index when backward and the higher
     * otherwise. It is 0 when that neighbour is off the grid or its reach value is not finite.
     */
    private static double upstream(
            final double[] v, final double[] reach, final int i, final int j, final int nx, final int nz, final boolean alongX, final boolean backward, final double h) {
        final int di = alongX ? 1 : 0;
        final int dj = alongX ? 0 : 1;
        final int cell = i * nz + j;
        if (backward) {
            return valid(reach, i - di, j - dj, nx, nz) ? (v[cell] - v[(i - di) * nz + j - dj]) / h : 0.0;
        }
        return valid(reach, i + di, j + dj, nx, nz) ? (v[(i + di) * nz + j + dj] - v[cell]) / h : 0.0;
    }

    private static boolean valid(
            final double[] reach, final int i, final int j, final int nx, final int nz) {
        // The neighbour must be on the grid and reached by the march.
        return i >= 0 && i < nx && j >= 0 && j < nz && Double.isFinite(reach[i * nz + j]);
    }

    /**
     * Each component's complex envelope and its spatial derivatives at a point, by bilinear
     * interpolation.
     *
     * @return false when the grid is uniform or the point lies outside it; the identity envelope
     *     and zero derivatives are written then
     */
    public boolean envelopes(
            final double x,
            final double z,
            final double[] reOut,
            final double[] imOut,
            final double[] reX,
            final double[] imX,
            final double[] reZ,
            final double[] imZ) {
        // Output arrays need at least n entries, one per component.
        final int n = re.length;
        final double gx = (x - x0) / spacing;
        final double gz = (z - z0) / spacing;
        // !(gx >= 0.0) also rejects NaN coordinates; points exactly on the far edge are accepted.
        if (uniform || !(gx >= 0.0) || gx > nx - 1 || !(gz >= 0.0) || gz > nz - 1) {
            java.util.Arrays.fill(reOut, 0, n, 1.0);
            java.util.Arrays.fill(imOut, 0, n, 0.0);
            // Only reX is tested, so imX, reZ and imZ must be supplied whenever reX is.
            if (reX != null) {
                java.util.Arrays.fill(reX, 0, n, 0.0);
                java.util.Arrays.fill(imX, 0, n, 0.0);
                java.util.Arrays.fill(reZ, 0, n, 0.0);
                java.util.Arrays.fill(imZ, 0, n, 0.0);
            }
            return false;
        }
        // At the far edge i is clamped to nx - 2 with fx 1: nx = 4 and gx = 3.0 give i = 2 and fx
        // = 1.0, so the last column is read exactly.
        final int i = Math.min((int) gx, nx - 2);
        final int j = Math.min((int) gz, nz - 2);
        final double fx = gx - i;
        final double fz = gz - j;
        // Because cell = i * nz + j, p01 is one step in z and p10 one step in x.
        final int p00 = i * nz + j;
        final int p01 = p00 + 1;
        final int p10 = p00 + nz;
        final int p11 = p10 + 1;
        final double w00 = (1.0 - fx) * (1.0 - fz);
        final double w01 = (1.0 - fx) * fz;
        final double w10 = fx * (1.0 - fz);
        final double w11 = fx * fz;
        for (int c = 0; c < n; c++) {
            final float[] r = re[c];
            final float[] m = im[c];
            reOut[c] = w00 * r[p00] + w01 * r[p01] + w10 * r[p10] + w11 * r[p11];
            imOut[c] = w00 * m[p00] + w01 * m[p01] + w10 * m[p10] + w11 * m[p11];
            if (reX != null) {
                // These are the exact partials of the bilinear patch, divided by spacing to give
                // change per metre.
                reX[c] = ((r[p10] - r[p00]) * (1 - fz) + (r[p11] - r[p01]) * fz) / spacing;
                imX[c] = ((m[p10] - m[p00]) * (1 - fz) + (m[p11] - m[p01]) * fz) / spacing;
                reZ[c] = ((r[p01] - r[p00]) * (1 - fx) + (r[p11] - r[p10]) * fx) / spacing;
                imZ[c] = ((m[p01] - m[p00]) * (1 - fx) + (m[p11] - m[p10]) * fx) / spacing;
            }
        }
        return true;
    }

    /**
     * Bilinearly interpolate each component's local wavenumber and coth depth factor at a point.
     * Returns {@code false}, leaving the arrays untouched, when the grid is uniform or the point
     * lies outside it.
     */
    public boolean kernels(final double x, final double z, final double[] k, final double[] coth) {
        final double gx = (x - x0) / spacing;
        final double gz = (z - z0) / spacing;
        if (uniform || !(gx >= 0.0) || gx > nx - 1 || !(gz >= 0.0) || gz > nz - 1) {
            return false;
        }
        final int i = Math.min((int) gx, nx - 2);
        final int j = Math.min((int) gz, nz - 2);
        final double fx = gx - i;
        final double fz = gz - j;
        final int p00 = i * nz + j;
        final int p01 = p00 + 1;
        final int p10 = p00 + nz;
        final int p11 = p10 + 1;
        final double w00 = (1.0 - fx) * (1.0 - fz);
        final double w01 = (1.0 - fx) * fz;
        final double w10 = fx * (1.0 - fz);
        final double w11 = fx * fz;
        // Nothing is written on the false path, unlike envelopes, so callers keep their own
        // defaults then.
        for (int c = 0; c < re.length; c++) {
            final float[] kc = kLocal[c];
            final float[] cc = cothLocal[c];
            k[c] = w00 * kc[p00] + w01 * kc[p01] + w10 * kc[p10] + w11 * kc[p11];
            coth[c] = w00 * cc[p00] + w01 * cc[p01] + w10 * cc[p10] + w11 * cc[p11];
        }
        return true;
    }

    /** True when any grid cell covering the given XZ rectangle differs from the identity. */
    public boolean changedIn(
            final double minX, final double minZ, final double maxX, final double maxZ) {
        if (uniform) {
            return false;
        }
        // Cells touched by the rectangle: with x0 0, spacing 2, minX 3 and maxX 5, i0 = 1 and i1 =
        // ceil(2.5) = 3. A rectangle fully outside gives i0 > i1 or j0 > j1, the loop runs zero
        // times, and the result is false.
        final int i0 = Math.max(0, (int) Math.floor((minX - x0) / spacing));
        final int i1 = Math.min(nx - 1, (int) Math.ceil((maxX - x0) / spacing));
        final int j0 = Math.max(0, (int) Math.floor((minZ - z0) / spacing));
        final int j1 = Math.min(nz - 1, (int) Math.ceil((maxZ - z0) / spacing));
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                if (changed[i * nz + j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Breaking fraction of the local wave power at world coordinates, bilinearly sampled. */
    public double breaking(final double x, final double z) {
        // Points outside the grid give 0.
        return bilinear(breaking, x, z, 0.0);
    }

    /** Smoothed grid depth at world coordinates, bilinearly sampled; NaN outside the grid. */
    public double depth(final double x, final double z) {
        // This is the smoothed depth, so it differs from the input near steep bottom changes.
        return bilinear(depth, x, z, Double.NaN);
    }

    /**
     * Same clamping as envelopes. v[p] and v[p + 1] step in z, and v[p + nz] steps in x.
     */
    private double bilinear(final float[] v, final double x, final double z, final double outside) {
        final double gx = (x - x0) / spacing;
        final double gz = (z - z0) / spacing;
        if (!(gx >= 0.0) || gx > nx - 1 || !(gz >= 0.0) || gz > nz - 1) {
            return outside;
        }
        final int i = Math.min((int) gx, nx - 2);
        final int j = Math.min((int) gz, nz - 2);
        final double fx = gx - i;
        final double fz = gz - j;
        final int p = i * nz + j;
        return (v[p] * (1 - fz) + v[p + 1] * fz) * (1 - fx)
                + (v[p + nz] * (1 - fz) + v[p + nz + 1] * fz) * fx;
    }

    /**
     * Indexed binary min-heap of cell numbers, ordered by an external key array (psi in march).
     * position maps each cell to its slot, or -1 when absent, so decrease needs no search.
     */
    private static final class Heap {
        private final int[] items;
        private final int[] position;
        private final double[] key;
        private int size;

        /**
         * A cell must not be pushed again while it is in the heap, because position holds a single
         * slot per cell.
         */
        Heap(final int capacity, final double[] key) {
            this.items = new int[capacity];
            this.position = new int[capacity];
            Arrays.fill(position, -1);
            this.key = key;
        }

        boolean isEmpty() {
            return size == 0;
        }

        void push(final int cell) {
            items[size] = cell;
            position[cell] = size;
            up(size++);
        }

        /**
         * This only sifts up, so it is correct only after the cell's key was lowered, which is how
         * march uses it.
         */
        void decrease(final int cell) {
            up(position[cell]);
        }

        /**
         * The heap must not be empty. The last item moves to the root and sinks to restore the
         * order.
         */
        int pop() {
            int top = items[0];
            position[top] = -1;
            --size;
            if (size > 0) {
                items[0] = items[size];
                position[items[0]] = 0;
                down(0);
            }
            return top;
        }

        private void up(int i) {
            while (i > 0) {
                int parent = (i - 1) / 2;
                // An equal key stops the climb.
                if (key[items[parent]] <= key[items[i]]) {
                    return;
                }
                swap(i, parent);
                i = parent;
            }
        }

        private void down(int i) {
            while (true) {
                final int l = 2 * i + 1;
                final int r = l + 1;
                int m = i;
                if (l < size && key[items[l]] < key[items[m]]) {
                    m = l;
                }
                if (r < size && key[items[r]] < key[items[m]]) {
                    m = r;
                }
                if (m == i) {
                    return;
                }
                swap(i, m);
                i = m;
            }
        }

        /**
         * position is updated for both items, so decrease keeps finding the right slot.
         */
        private void swap(final int a, final int b) {
            final int t = items[a];
            items[a] = items[b];
            items[b] = t;
            position[items[a]] = a;
            position[items[b]] = b;
        }
    }
}
