package dev.mcmod.aerocore.api;

import java.util.Arrays;
import java.util.function.DoubleBinaryOperator;

/**
 * Linear deep-water Kelvin wake of a disturbance moving at constant speed {@code U}. The elevation is
 * a sum over rays θ ∈ (−θ_c, θ_c) of plane waves with wavenumber {@code k₀ sec²θ}, where
 * {@code k₀ = g/U²}. Each ray carries a complex amplitude built from the source spectrum, split into
 * streamwise segments so that points alongside the source only see the part ahead of them.
 */
public final class KelvinWake {
    /** Kelvin's half-angle, sin⁻¹(1/3). */
    public static final double CUSP_HALF_ANGLE = Math.asin(1.0 / 3.0);

    /** Target phase change between neighbouring rays (rad). */
    private static final double PHASE_STEP = 0.3;
    /** Upper bound on the number of rays. */
    private static final int MAX_NODES = 24000;

    /**
     * Forward speed U (m/s); the constructor derives k₀ from it.
     */
    private final double speed;
    /** Deep-water wavenumber g/U². */
    private final double k0;
    /** Half-angle of the ray fan, or 0 for an empty field. */
    private final double thetaMax;
    /**
     * Aft end of the source. Points at or aft of this x use the summed amplitudes re/im.
     */
    private final double sternX;
    /**
     * Forward end of the source; elevation is zero at and ahead of this x.
     */
    private final double bowX;
    /** Half-beam of the source, used to size the pattern's transverse extent. */
    private final double halfWidth;
    /** Ray angles. */
    private final double[] theta;
    /** Per segment and ray: real and imaginary parts of the segment's amplitude. */
    private final double[][] segmentRe;
    /**
     * Same layout as segmentRe; one row per entry of segmentX.
     */
    private final double[][] segmentIm;
    /** Streamwise centre of each segment. */
    private final double[] segmentX;
    /** Amplitudes summed over all segments. */
    private final double[] re;
    /**
     * Same length as theta.
     */
    private final double[] im;

    /**
     * Stores the arrays as given and precomputes re/im as the per-ray sums over all segments.
     * Points aft of the stern then need no per-segment loop.
     */
    private KelvinWake(
            double speed,
            double g,
            double thetaMax,
            double sternX,
            double bowX,
            double halfWidth,
            double[] theta,
            double[][] segmentRe,
            double[][] segmentIm,
            double[] segmentX
    ) {
        this.speed = speed;
        this.k0 = g / (speed * speed);
        this.thetaMax = thetaMax;
        this.sternX = sternX;
        this.bowX = bowX;
        this.halfWidth = halfWidth;
        this.theta = theta;
        this.segmentRe = segmentRe;
        this.segmentIm = segmentIm;
        this.segmentX = segmentX;
        this.re = new double[theta.length];
        this.im = new double[theta.length];
        for (int s = 0; s < segmentRe.length; s++) {
            for (int t = 0; t < theta.length; t++) {
                this.re[t] += segmentRe[s][t];
                this.im[t] += segmentIm[s][t];
            }
        }
    }

    public double speed() {
        return speed;
    }

    public double k0() {
        return k0;
    }

    /** Transverse wavelength 2π/k₀ of the pattern. */
    public double transverseWavelength() {
        return 2.0 * Math.PI / k0;
    }

    /** Half-angle of the ray fan; 0 for an empty field. */
    public double thetaMax() {
        return thetaMax;
    }

    public double bowX() {
        return bowX;
    }

    public double sternX() {
        return sternX;
    }

    public boolean isEmpty() {
        return theta.length == 0;
    }

    /** Ray {@code j} as {@code {θ, Re, Im}}. */
    public double[] node(int j) {
        return new double[]{theta[j], re[j], im[j]};
    }

    public int nodes() {
        return theta.length;
    }

    /**
     * Ray half-angle at which the wavelength 2π/(k₀ sec²θ) drops to {@code shortestWavelength};
     * NaN when even the transverse wave is that short.
     */
    static double cutoff(double k0, double shortestWavelength) {
        // sec²θ = k/k₀ with k = 2π/λ_min. Example: U = 10 m/s gives k₀ ≈ 0.0981 m⁻¹ (transverse
        // wavelength ≈ 64 m); λ_min = 16 m gives sec²θ ≈ 4, so the cutoff is θ ≈ 60°.
        double sec2 = 2.0 * Math.PI / (shortestWavelength * k0);
        return sec2 <= 1.0 ? Double.NaN : Math.acos(1.0 / Math.sqrt(sec2));
    }

    /** Ray count that keeps the phase change between neighbouring rays near PHASE_STEP over the given reach and half-width. */
    static int nodesFor(double k0, double thetaMax, double reach, double halfWidth) {
        // rate bounds |dφ/dθ| at the fan edge for φ = k₀(x secθ + y sec²θ sinθ). Its y-derivative
        // term is sec³ + sec·tan² = sec(1 + 2tan²).
        double sec = 1.0 / Math.cos(thetaMax);
        double tan = Math.tan(thetaMax);
        double rate = k0 * (reach * sec * tan + halfWidth * (sec * sec * sec + sec * tan * tan));
        // Ray count is 2θ_max·rate/PHASE_STEP, kept within [64, MAX_NODES] so short patterns still
        // get 64 rays.
        return (int) Math.clamp(Math.ceil(2.0 * thetaMax * rate / PHASE_STEP), 64, MAX_NODES);
    }

    /**
     * Thin-ship wake of a hull given by {@code halfBreadth(x, z)}, sampled on an {@code nx} by {@code nz}
     * grid from {@code xAft} to {@code xForward} and from the waterline down to {@code draft}.
     * {@code patternLength} sizes the ray count to the part of the wake that will be observed.
     */
    public static KelvinWake thinShip(
            DoubleBinaryOperator halfBreadth,
            double xAft,
            double xForward,
            double draft,
            int nx,
            int nz,
            double speed,
            double g,
            double shortestWavelength,
            double patternLength
    ) {
        Checks.positive(speed, "Speed");
        Checks.positive(draft, "Draft");
        Checks.positive(g, "Gravity");
        Checks.positive(shortestWavelength, "Shortest wavelength");
        Checks.positive(patternLength, "Pattern length");
        // The negated comparison also rejects NaN ends. nx ≥ 2 gives at least two slope panels,
        // and nz ≥ 1 gives at least one depth interval.
        if (!(xForward > xAft) || nx < 2 || nz < 1) {
            throw new IllegalArgumentException("Invalid hull grid");
        }
        double k0 = g / (speed * speed);
        double cut = cutoff(k0, shortestWavelength);
        double length = xForward - xAft;
        double[] xs = new double[nx + 1];
        double[] zs = new double[nz + 1];
        double[][] f = new double[nz + 1][nx + 1];
        // Largest sampled half-breadth; it starts at 0, so negative half-breadths never shrink it.
        double beam = 0.0;
        for (int p = 0; p <= nx; p++) {
            xs[p] = xAft + length * p / nx;
        }
        for (int m = 0; m <= nz; m++) {
            zs[m] = draft * m / nz;
            for (int p = 0; p <= nx; p++) {
                f[m][p] = halfBreadth.applyAsDouble(xs[p], zs[m]);
                beam = Math.max(beam, f[m][p]);
            }
        }
        // Streamwise segments of about 0.5 m; the aft end term goes to the first segment, the forward
        // end term to the last, and each slope panel to the segment holding its midpoint.
        int nseg = Math.max(1, (int) Math.ceil(length / 0.5));
        double[] sx = new double[nseg];
        for (int s = 0; s < nseg; s++) {
            // Segment centres; partial counts a segment as ahead of x only when its centre is
            // strictly greater than x.
            sx[s] = xAft + length * (s + 0.5) / nseg;
        }
        // The empty field keeps nseg zero-length rows, so partial and the constructor loop still
        // line up with segmentX.
        if (Double.isNaN(cut)) {
            return new KelvinWake(
                    speed,
                    g,
                    0.0,
                    xAft,
                    xForward,
                    beam,
                    new double[0],
                    new double[nseg][0],
                    new double[nseg][0],
                    sx
            );
        }
        // Rays are sized for the whole observed reach: pattern length plus hull length.
        int n = nodesFor(
                k0,
                cut,
                patternLength + length,
                halfWidth(patternLength + length, beam)
        );
        double[] theta = new double[n];
        double[][] tr = new double[nseg][n];
        double[][] ti = new double[nseg][n];
        double[] er = new double[nx + 1];
        double[] ei = new double[nx + 1];
        double[] weight = new double[nz + 1];
        for (int j = 0; j < n; j++) {
            // Midpoint rule: rays sit at cell centres, so ±cut itself is never sampled.
            theta[j] = -cut + (j + 0.5) * 2.0 * cut / n;
            double sec = 1.0 / Math.cos(theta[j]);
            double kx = k0 * sec;                // streamwise wavenumber along the ray
            double decay = k0 * sec * sec;       // depth decay rate of the ray's wave
            for (int p = 0; p <= nx; p++) {
                // Samples e^{−i·kx·x} at every hull station for this ray.
                er[p] = Math.cos(kx * xs[p]);
                ei[p] = -Math.sin(kx * xs[p]);
            }
            depthWeights(zs, decay, weight);
            // Thin-ship prefactor −(2k₀/π)·sec³θ, applied together with the depth weight.
            double s0 = -2.0 * k0 / Math.PI * sec * sec * sec;
            for (int m = 0; m <= nz; m++) {
                double w = s0 * weight[m];
                // Skips depth nodes whose weight is zero, e.g. where e^{−decay·z} underflowed.
                if (w == 0.0) {
                    continue;
                }
                // End terms from integrating by parts in x: the aft end is added, the forward end
                // subtracted. A nonzero half-breadth at either end contributes only here.
                tr[0][j] += w * f[m][0] * er[0];
                ti[0][j] += w * f[m][0] * ei[0];
                tr[nseg - 1][j] -= w * f[m][nx] * er[nx];
                ti[nseg - 1][j] -= w * f[m][nx] * ei[nx];
                for (int p = 0; p < nx; p++) {
                    double df = (f[m][p + 1] - f[m][p]) / (xs[p + 1] - xs[p]);
                    if (df == 0.0) {
                        continue;
                    }
                    // Exact integral of e^{-i kx x} over the panel for a linear half-breadth.
                    double dr = er[p + 1] - er[p];
                    double di = ei[p + 1] - ei[p];
                    // The min guards against rounding that would put the last panel's midpoint at
                    // index nseg.
                    int s = Math.min(
                            nseg - 1,
                            (int) ((0.5 * (xs[p] + xs[p + 1]) - xAft) / length * nseg)
                    );
                    // ∫e^{−ikx}dx = i(e₁ − e₀)/k, whose real part is −di/k and imaginary part
                    // dr/k. kx > 0 because |θ| < π/2.
                    tr[s][j] += w * df * -di / kx;
                    ti[s][j] += w * df * dr / kx;
                }
            }
        }
        return new KelvinWake(speed, g, cut, xAft, xForward, beam, theta, tr, ti, sx);
    }

    /**
     * Wake of a surface pressure patch between {@code sternX} and {@code bowX}, given by the Fourier
     * transform of its pressure (Pa); {@code patternLength} sizes the ray count.
     */
    public static KelvinWake pressure(
            PressureTransform transform,
            double sternX,
            double bowX,
            double halfBeam,
            double density,
            double speed,
            double g,
            double shortestWavelength,
            double patternLength
    ) {
        Checks.positive(speed, "Speed");
        Checks.positive(density, "Density");
        Checks.positive(g, "Gravity");
        double k0 = g / (speed * speed);
        double cut = cutoff(k0, shortestWavelength);
        double span = bowX - sternX;
        // The negated comparison also rejects NaN ends.
        if (!(span > 0.0)) {
            throw new IllegalArgumentException("Pressure patch needs bowX > sternX");
        }
        // One segment at the patch centre. Between sternX and the centre the full amplitude
        // applies; between the centre and bowX, elevation is zero.
        double[] sx = new double[]{0.5 * (sternX + bowX)};
        if (Double.isNaN(cut)) {
            return new KelvinWake(
                    speed,
                    g,
                    0.0,
                    sternX,
                    bowX,
                    halfBeam,
                    new double[0],
                    new double[1][0],
                    new double[1][0],
                    sx
            );
        }
        int n = nodesFor(
                k0,
                cut,
                patternLength + span,
                halfWidth(patternLength + span, halfBeam)
        );
        double[] theta = new double[n];
        double[] buf = new double[2];
        double[][] tr = new double[1][n];
        double[][] ti = new double[1][n];
        for (int j = 0; j < n; j++) {
            theta[j] = -cut + (j + 0.5) * 2.0 * cut / n;
            double c = Math.cos(theta[j]);
            // sf = k₀secθ and kz = k₀sec²θ·sinθ are the ray wavenumber's streamwise and transverse
            // components.
            double kt = k0 / (c * c);             // ray wavenumber k₀ sec²θ
            double sf = kt * c;                   // streamwise component
            double kz = kt * Math.sin(theta[j]);  // transverse component
            double coef = 4.0 * Math.PI * kt * kt / (density * g);
            // buf is reused for every ray, so each transform must write both entries.
            transform.at(sf, kz, buf);
            // Amplitude is −i·coef·P̂: (Re + i·Im)·(−i) = Im − i·Re.
            tr[0][j] = coef * buf[1];
            ti[0][j] = -coef * buf[0];
        }
        return new KelvinWake(
                speed,
                g,
                cut,
                sternX,
                bowX,
                halfBeam,
                theta,
                tr,
                ti,
                sx
        );
    }

    /** Fourier transform of a Gaussian pressure distribution with the given peak (Pa) and radius (m). */
    public static PressureTransform gaussian(double peakPa, double radiusM) {
        // Gaussian centred at the origin, so the transform is real. Normalisation is 1/(4π²),
        // shared with rectangle.
        return (alpha, beta, out) -> {
            double q = alpha * alpha + beta * beta;
            out[0] = peakPa * radiusM * radiusM / (4.0 * Math.PI) * Math.exp(-q * radiusM * radiusM / 4.0);
            out[1] = 0.0;
        };
    }

    /** Fourier transform of a uniform pressure (Pa) over {@code [x0, x1] × [−halfBeam, +halfBeam]}. */
    public static PressureTransform rectangle(double pressurePa, double x0, double x1, double halfBeam) {
        return (alpha, beta, out) -> {
            double width = x1 - x0;
            double center = 0.5 * (x0 + x1);
            // Patch size w × 2b times the sinc factors; the centre offset enters only as the phase
            // e^{−iα·centre}.
            double magnitude = pressurePa / (4.0 * Math.PI * Math.PI) * width * (2.0 * halfBeam)
                    * sinc(alpha * width / 2.0) * sinc(beta * halfBeam);
            out[0] = magnitude * Math.cos(alpha * center);
            out[1] = -magnitude * Math.sin(alpha * center);
        };
    }

    private static double sinc(double u) {
        // Series form near zero avoids 0/0.
        return Math.abs(u) < 1e-8 ? 1.0 - u * u / 6.0 : Math.sin(u) / u;
    }

    /** Wave-making resistance from the squared ray amplitudes. */
    public double resistance(double density) {
        if (theta.length == 0) {
            return 0.0;
        }
        double quadrature = 0.0;
        // Same midpoint spacing used when the rays were placed.
        double dtheta = 2.0 * thetaMax / theta.length;
        for (int j = 0; j < theta.length; j++) {
            double c = Math.cos(theta[j]);
            quadrature += (this.re[j] * this.re[j] + this.im[j] * this.im[j]) * c * c * c;
        }
        return 0.5 * Math.PI * density * speed * speed * quadrature * dtheta;
    }

    /**
     * Surface elevation at {@code (x, y)}; zero at and ahead of the bow. Alongside the source only the
     * segments ahead of {@code x} contribute.
     */
    public double elevation(double x, double y) {
        // An empty field, or points at or ahead of the bow, return zero.
        if (theta.length == 0 || x >= bowX) {
            return 0.0;
        }
        double[] sr = this.re;
        double[] si = this.im;
        // At x == sternX every segment centre lies ahead, so the full sums equal the partial sums
        // there. The partial path allocates two arrays per call.
        if (x > sternX) {
            sr = new double[theta.length];
            si = new double[theta.length];
            partial(x, sr, si);
        }
        double quadrature = 0.0;
        double dtheta = 2.0 * thetaMax / theta.length;
        for (int j = 0; j < theta.length; j++) {
            double c = Math.cos(theta[j]);
            double k = k0 / (c * c);
            double phase = k * (x * c + y * Math.sin(theta[j]));
            double real = sr[j] * Math.cos(phase);
            // Real part of A·e^{iφ}.
            quadrature += real - si[j] * Math.sin(phase);
        }
        return quadrature * dtheta;
    }

    /** Adds the amplitudes of the segments lying ahead of {@code x}. */
    private void partial(double x, double[] sr, double[] si) {
        for (int s = 0; s < segmentX.length; s++) {
            if (segmentX[s] <= x) {
                continue;
            }
            for (int j = 0; j < theta.length; j++) {
                sr[j] += segmentRe[s][j];
                si[j] += segmentIm[s][j];
            }
        }
    }

    static double halfWidth(double reach, double beam) {
        // Cusp angle plus a 0.1 rad margin, plus the beam and 2 m. Example: reach 100 m and beam 3
        // m give about 47 + 3 + 2 ≈ 52 m.
        return Math.tan(CUSP_HALF_ANGLE + 0.1) * reach + beam + 2.0;
    }

    /**
     * Samples the wake onto a grid of the given spacing reaching {@code length} behind the bow and wide
     * enough for the fan; the last quarter of the length fades out.
     */
    public Pattern pattern(double length, double spacing) {
        Checks.positive(length, "Pattern length");
        Checks.positive(spacing, "Pattern spacing");
        // Includes row 0 at the bow and the row at distance length.
        int rows = (int) Math.ceil(length / spacing) + 1;
        double reach = length + (bowX - sternX);
        double maxHalf = halfWidth(reach, halfWidth);
        int half = (int) Math.ceil(maxHalf / spacing);
        int columns = 2 * half + 1;
        float[] height = new float[rows * columns];
        if (theta.length == 0) {
            return new Pattern(bowX, spacing, rows, half, height);
        }
        double step = 2.0 * thetaMax / theta.length;
        double sec = 1.0 / Math.cos(thetaMax);
        double tan = Math.tan(thetaMax);
        double[] ar = new double[theta.length];
        double[] ai = new double[theta.length];
        double[] row = new double[columns];
        // Starts at 1, so row 0 stays zero, matching elevation at the bow.
        for (int i = 1; i < rows; i++) {
            double x = bowX - i * spacing;
            double d = i * spacing;
            double[] sr = re;
            double[] si = im;
            if (x > sternX) {
                Arrays.fill(ar, 0.0);
                Arrays.fill(ai, 0.0);
                partial(x, ar, ai);
                sr = ar;
                si = ai;
            }
            // Rows nearer the bow cover a narrower band; columns outside ±used stay zero.
            double rowHalf = Math.min(maxHalf, halfWidth(d + (bowX - sternX), halfWidth));
            int used = Math.min(half, (int) Math.ceil(rowHalf / spacing));
            // Closer to the bow fewer rays are needed; skip rays while the phase step stays below PHASE_STEP.
            double rate = k0 * ((d + bowX - sternX) * sec * tan + rowHalf * (sec * sec * sec + sec * tan * tan));
            // Example: where rate·step is a third of PHASE_STEP, every third ray is used.
            int stride = Math.max(1, (int) Math.floor(PHASE_STEP / rate / step));
            Arrays.fill(row, 0.0);
            double y0 = -used * spacing;
            // Starting at stride/2 centres each sample in its group of rays; the weight
            // stride·step keeps the integral's scale.
            for (int j = stride / 2; j < theta.length; j += stride) {
                double c = Math.cos(theta[j]);
                double s = Math.sin(theta[j]);
                double k = k0 / (c * c);
                double w = stride * step;
                // Phase at the first used column y0; each later column multiplies by
                // e^{i·k·sinθ·spacing} instead of calling cos/sin per column.
                double phase = k * (x * c + y0 * s);
                double cr = Math.cos(phase);
                double ci = Math.sin(phase);
                double vr = w * (sr[j] * cr - si[j] * ci);
                double vi = w * (sr[j] * ci + si[j] * cr);
                double stepR = Math.cos(k * s * spacing);
                double stepI = Math.sin(k * s * spacing);
                // Advance the phase column by column with a complex rotation.
                for (int q = half - used; q <= half + used; q++) {
                    row[q] += vr;
                    double next = vr * stepR - vi * stepI;
                    vi = vr * stepI + vi * stepR;
                    vr = next;
                }
            }
            // The last quarter fades from 1 to 0. Example: d = 0.875·length gives smoothstep(0.5)
            // = 0.5.
            double fade = d < 0.75 * length ? 1.0 : smoothstep((length - d) / (0.25 * length));
            for (int q = 0; q < columns; q++) {
                height[i * columns + q] = (float) (row[q] * fade);
            }
        }
        return new Pattern(bowX, spacing, rows, half, height);
    }

    private static double smoothstep(double s) {
        // 3s² − 2s³ on the clamped input; 0 at s = 0 and 1 at s = 1, with zero slope at both ends.
        s = Math.clamp(s, 0.0, 1.0);
        return s * s * (3.0 - 2.0 * s);
    }

    /** Weights for integrating a piecewise linear function times e^{−decay·z} over the depth grid. */
    private static void depthWeights(double[] zs, double decay, double[] out) {
        Arrays.fill(out, 0.0);
        // For each interval, exact integrals of the two linear hat functions times e^{−decay·z}.
        // taper goes to the upper node and crest to the lower node.
        for (int s = 0; s + 1 < zs.length; s++) {
            double hs = zs[s + 1] - zs[s];
            double l = decay * hs;
            double ez = Math.exp(-decay * zs[s]);
            double taper;
            double crest;
            if (l < 1e-4) {               // negligible decay over the step: trapezoid weights
                taper = 0.5 * hs;
                crest = 0.5 * hs;
            } else {
                double el = Math.exp(-l);
                double tau = (1.0 - el) / decay;
                double sigma = (1.0 - el * (1.0 + l)) / (decay * decay * hs);
                taper = tau - sigma;
                crest = sigma;
            }
            out[s] += ez * taper;
            out[s + 1] += ez * crest;
        }
        if (zs.length == 1) {
            out[0] = 0.0;
        }
    }

    /** Fourier transform of a surface pressure, written to {@code out} as {@code {Re, Im}}. */
    public interface PressureTransform {
        void at(double alpha, double beta, double[] out);
    }

    /**
     * Height grid sampled from the field: rows advance aft from the bow (bowX − x), columns run
     * transversely from −halfWidth to +halfWidth. Heights are interpolated bilinearly.
     */
    public static final class Pattern {
        private final double bowX;
        private final double spacing;
        private final int rows;
        private final int half;
        private final int columns;
        private final float[] height;
        private final double maxElevation;

        Pattern(
                double bowX,
                double spacing,
                int rows,
                int half,
                float[] height
        ) {
            this.bowX = bowX;
            this.spacing = spacing;
            this.rows = rows;
            this.half = half;
            this.columns = 2 * half + 1;
            this.height = height;
            double max = 0.0;
            for (float h : height) {
                max = Math.max(max, Math.abs(h));
            }
            this.maxElevation = max;
        }

        /** Row/column sample spacing. */
        public double spacing() {
            return spacing;
        }

        public double length() {
            return (rows - 1) * spacing;
        }

        public double halfWidth() {
            return half * spacing;
        }

        /** Largest absolute height in the grid. */
        public double maxElevation() {
            return maxElevation;
        }

        public double bowX() {
            return bowX;
        }

        /**
         * Height and first derivatives at a point: {@code out = {height, ∂/∂x, ∂/∂y}}; all zero outside
         * the grid.
         */
        public void sample(double x, double y, double[] out) {
            out[0] = 0.0;
            out[1] = 0.0;
            out[2] = 0.0;
            double gi = (bowX - x) / spacing;
            double gq = y / spacing + half;
            // Negated comparisons also reject NaN coordinates. The last row and column are
            // excluded, so i + 1 and q + 1 stay in range.
            if (!(gi >= 0) || gi >= rows - 1 || !(gq >= 0) || gq >= columns - 1) {
                return;
            }
            int i = (int) gi;
            int q = (int) gq;
            double fi = gi - i;
            double fq = gq - q;
            double h00 = height[i * columns + q];
            double h01 = height[i * columns + q + 1];
            double h10 = height[(i + 1) * columns + q];
            double h11 = height[(i + 1) * columns + q + 1];
            out[0] = (h00 * (1 - fq) + h01 * fq) * (1 - fi) + (h10 * (1 - fq) + h11 * fq) * fi;
            // Rows run towards −x, hence the sign.
            out[1] = -((h10 - h00) * (1 - fq) + (h11 - h01) * fq) / spacing;
            // Columns increase with y, so no sign change is needed.
            out[2] = ((h01 - h00) * (1 - fi) + (h11 - h10) * fi) / spacing;
        }

        /** Height at a point (convenience view of {@link #sample}). */
        public double elevation(double x, double y) {
            // Allocates a scratch array per call.
            double[] g = new double[3];
            sample(x, y, g);
            return g[0];
        }
    }
}
