/*
 * Evaluates a sum of linear wave components on a sea surface from flat per-component arrays, and
 * adds a second-order height made of a mean level, a displacement-times-slope product and a
 * low-rank quadratic correction. The public constructor compiles a WaveField once. scaled,
 * withoutShorterThan and at return views that keep the open field's frequencies and correction and
 * rebuild only the amplitude, direction, depth or phase arrays. Callers either sample single
 * points through surfaceTerms and surface, or fill cos/sin phasor arrays with phases or gridPhases
 * and pass them to the cached-phase methods such as elevation, kinematics and segment. Grid
 * methods fill caller arrays indexed i·nz + j, and thread-local scratch arrays are reused across
 * calls on one thread.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Read-only array form of a wave field, optimized for frequent sea-surface sampling. */
public final class CompiledWaves {
    /** Compiled form of {@code WaveField.NONE}. */
    public static final CompiledWaves NONE = new CompiledWaves(WaveField.NONE);
    /**
     * Floor that at() applies to a usable local coast depth, so the depth passed to the local
     * wavenumber and to the depth cap is at least 0.05 m.
     */
    private static final double MIN_DEPTH = 0.05;

    /**
     * Horizontal wavenumber components used in every phase θ = kx·x + kz·z − ωt + φ. The public
     * constructor sets them to k·cos and k·sin of the component direction, so direction is
     * measured from +x toward +z.
     */
    private final double[] kx;
    private final double[] kz;
    /**
     * Wavenumber magnitude, recomputed by views as hypot(kx, kz); it feeds the depth terms, the
     * pressure and velocity decay and withoutShorterThan.
     */
    private final double[] k;
    /**
     * Angular frequencies, shared by reference with every view, so a view keeps its source's time
     * dependence even when at() changes the wavenumber.
     */
    private final double[] omega;
    private final double[] phase;
    /**
     * First-order amplitudes in metres; the grid methods skip a zero entry, and it adds nothing to
     * any sum.
     */
    private final double[] amplitude;
    /**
     * Water depth per component; a non-finite value selects the deep-water form in depthTerms,
     * pressureHead, kinematics and segment.
     */
    private final double[] depth;
    /**
     * 1 + e^(−2kd), the divisor that turns e^(kz) plus its bottom image into cosh(k(z+d))/cosh(kd)
     * for pressure heads; it is 1 in deep water.
     */
    private final double[] cosineDenominator;
    /**
     * 1 − e^(−2kd), the matching divisor for the velocity and acceleration profiles, which are
     * cosh or sinh of k(z+d) over sinh(kd); it is 1 in deep water.
     */
    private final double[] sineDenominator;
    /**
     * e^(−2kd), the strength of the mirror term reflected from the bottom; it is 0 in deep water,
     * so the image vanishes.
     */
    private final double[] imageFactor;
    // Wavenumber vectors and coth(kd) used by the second-order terms; shared with the
    // open-water field unless a coastal view supplies local kernels.
    private final double[] sx;
    private final double[] sz;
    private final double[] sk;
    private final double[] scoth;
    /**
     * Field reported by field(); views build their own, so its components line up by index with
     * these arrays.
     */
    private final WaveField field;
    private final double maxAmplitude;
    private final double meanLevel;
    /**
     * Low-rank second-order correction, built once from the open field and shared unchanged by
     * every view.
     */
    private final SecondOrderCorrection correction;
    /**
     * Per-component weights through which the correction modes act; each view scales every entry
     * by its amplitude over the source amplitude.
     */
    private final double[] fold;

    /**
     * Builds the open-water arrays component by component, then the correction from amplitudes
     * normalised to the largest. mean() and bound() run last because they read sk, scoth,
     * correction and fold.
     */
    public CompiledWaves(WaveField field) {
        this.field = field;
        int n = field.components().size();
        kx = new double[n];
        kz = new double[n];
        k = new double[n];
        omega = new double[n];
        phase = new double[n];
        amplitude = new double[n];
        depth = new double[n];
        cosineDenominator = new double[n];
        sineDenominator = new double[n];
        imageFactor = new double[n];
        // coth(kd) per component, kept only as the second-order kernel scoth.
        double[] coth = new double[n];
        for (int i = 0; i < n; i++) {
            LinearWave wave = field.components().get(i);
            k[i] = wave.wavenumber();
            kx[i] = k[i] * Math.cos(wave.directionRadians());
            kz[i] = k[i] * Math.sin(wave.directionRadians());
            omega[i] = wave.angularFrequency();
            phase[i] = wave.phaseRadians();
            amplitude[i] = wave.amplitudeM();
            depth[i] = wave.depthM();
            // depthTerms reads k[i] and depth[i], so it must come after their assignment in this
            // iteration.
            coth[i] = depthTerms(i);
        }
        // Open water uses the first-order wavenumbers as second-order kernels, so sx and kx are
        // the same array here.
        sx = kx;
        sz = kz;
        sk = k;
        scoth = coth;
        double largest = 0.0;
        for (int i = 0; i < n; i++) {
            largest = Math.max(largest, amplitude[i]);
        }
        double[] relative = new double[n];
        for (int i = 0; i < n; i++) {
            // Relative amplitudes lie in [0, 1]: amplitudes 2 and 0.5 give 1 and 0.25. A field
            // whose amplitudes are all zero gives all zeros.
            relative[i] = largest > 0.0 ? amplitude[i] / largest : 0.0;
        }
        // With no positive amplitude, which includes an empty field, the correction is
        // SecondOrderCorrection.NONE.
        correction = largest > 0.0
                ? SecondOrderCorrection.of(kx, kz, relative, depth, coth)
                : SecondOrderCorrection.NONE;
        fold = correction.fold(amplitude);
        // mean() must come before bound(), because bound() adds meanLevel.
        meanLevel = mean();
        maxAmplitude = bound();
    }

    /** Rescaled view sharing `open`'s frequencies and correction terms. */
    private CompiledWaves(
            CompiledWaves open,
            double[] amplitude,
            double[] kx,
            double[] kz,
            double[] depth,
            double[] phase,
            WaveField field) {
        // Keeps open's second-order kernels, since scaled and withoutShorterThan change only the
        // amplitudes and the field.
        this(open, amplitude, kx, kz, depth, phase, field, open.sx, open.sz, open.sk, open.scoth);
    }

    /** View sharing `open`'s frequencies and correction, with the given second-order kernels; the correction fold is rescaled by the amplitude ratio. */
    private CompiledWaves(
            CompiledWaves open,
            double[] amplitude,
            double[] kx,
            double[] kz,
            double[] depth,
            double[] phase,
            WaveField field,
            double[] sx,
            double[] sz,
            double[] sk,
            double[] scoth) {
        this.field = field;
        this.amplitude = amplitude;
        this.kx = kx;
        this.kz = kz;
        this.depth = depth;
        this.phase = phase;
        // Frequencies and correction come from open, so the correction modes stay those of the
        // open field and act through the rescaled fold.
        this.omega = open.omega;
        this.sx = sx;
        this.sz = sz;
        this.sk = sk;
        this.scoth = scoth;
        this.correction = open.correction;
        // n comes from the new amplitude array; kx, kz, depth and phase must have the same length.
        int n = amplitude.length;
        this.k = new double[n];
        this.cosineDenominator = new double[n];
        this.sineDenominator = new double[n];
        this.imageFactor = new double[n];
        double[] f = new double[n];
        for (int i = 0; i < n; i++) {
            // Recomputed from the given vector because at() supplies new local wavenumbers.
            k[i] = Math.hypot(kx[i], kz[i]);
            // Refreshes the denominators and the image factor for the new k and depth. The
            // returned coth is discarded because scoth comes from the arguments.
            depthTerms(i);
            // Fold scales linearly with amplitude: open amplitude 2, open fold 0.8 and new
            // amplitude 1 give 0.4. A zero open amplitude gives 0 instead of a division by zero.
            f[i] = open.amplitude[i] > 0.0 ? open.fold[i] * amplitude[i] / open.amplitude[i] : 0.0;
        }
        this.fold = f;
        this.meanLevel = mean();
        this.maxAmplitude = bound();
    }

    /**
     * Fills the three depth factors for component i and returns coth(kd) = (1 + e^(−2kd)) / (1 −
     * e^(−2kd)). For kd = 1 that is 1.1353/0.8647 ≈ 1.313. Infinite or NaN depth gives the
     * deep-water values 1, 1 and 0, and coth 1.
     */
    private double depthTerms(int i) {
        boolean finite = Double.isFinite(depth[i]);
        cosineDenominator[i] = finite ? 1.0 + Math.exp(-2.0 * k[i] * depth[i]) : 1.0;
        // -expm1 keeps 1 − e^(−2kd) accurate for small kd, where direct subtraction loses digits.
        sineDenominator[i] = finite ? -Math.expm1(-2.0 * k[i] * depth[i]) : 1.0;
        imageFactor[i] = finite ? Math.exp(-2.0 * k[i] * depth[i]) : 0.0;
        return finite ? cosineDenominator[i] / sineDenominator[i] : 1.0;
    }

    // Mean second-order level ½ Σ A² k coth(kd).
    private double mean() {
        // Reads the kernel arrays sk and scoth, so an at() view takes its mean level from the
        // local kernels. For example, A = 1, k = 0.5 in deep water gives 0.25.
        double sum = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += 0.5 * amplitude[i] * amplitude[i] * sk[i] * scoth[i];
        }
        return sum;
    }

    // Conservative bound on the surface excursion: the first-order sum, the mean level,
    // the slope cross term and the correction quadratics mapped through the fold.
    private double bound() {
        // Each term bounds a part of η + η₂ by absolute values. Σ A covers the first order, then
        // meanLevel, then the product of the displacement and slope sums for the D·G term, then
        // the quadratic correction modes.
        double sum = 0.0;
        double excursion = 0.0;
        double slope = 0.0;
        double extra = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += amplitude[i];
            excursion += amplitude[i] * scoth[i];
            slope += amplitude[i] * sk[i];
        }
        // In gridCorrection each mode adds w·v², with v = Σ u·fold·phasor, so |w|·(Σ|u·fold|)²
        // bounds it when every phasor entry has magnitude at most 1.
        for (int r = 0; r < correction.cosModes.length; r++) {
            extra += Math.abs(correction.cosWeights[r])
                    * Math.pow(l1(correction.cosModes[r], fold), 2.0);
        }
        for (int r = 0; r < correction.sinModes.length; r++) {
            extra += Math.abs(correction.sinWeights[r])
                    * Math.pow(l1(correction.sinModes[r], fold), 2.0);
        }
        return sum + meanLevel + excursion * slope + extra;
    }

    /**
     * l1 norm of the elementwise product of v and fold; fold must be at least as long as v.
     */
    private static double l1(double[] v, double[] fold) {
        double s = 0.0;
        for (int i = 0; i < v.length; i++) {
            s += Math.abs(v[i] * fold[i]);
        }
        return s;
    }

    /** Returns a view with all component amplitudes multiplied by `factor`. */
    public CompiledWaves scaled(double factor) {
        // The negated range check also rejects NaN.
        if (!(factor >= 0.0 && factor <= 1.0)) {
            throw new IllegalArgumentException("Amplitude factor must be in [0, 1]");
        }
        // A factor of exactly 1 returns this unchanged and skips the copy.
        if (factor == 1.0) {
            return this;
        }
        double[] a = new double[amplitude.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = amplitude[i] * factor;
        }
        // The direction, depth and phase arrays are shared with this instance; only the amplitude
        // array and the field change.
        return new CompiledWaves(this, a, kx, kz, depth, phase, field.scaled(factor));
    }

    /** Drops components whose wavelength is below `minWavelength`; they stay in the field with zero amplitude. Returns `this` when nothing is dropped. */
    public CompiledWaves withoutShorterThan(double minWavelength) {
        // A wavelength below minWavelength means k above 2π/minWavelength. With minWavelength 2,
        // kMax ≈ 3.14, so a 1 m wave with k ≈ 6.28 is dropped. minWavelength 0 gives an infinite
        // kMax and drops nothing.
        double kMax = 2.0 * Math.PI / minWavelength;
        boolean any = false;
        for (int i = 0; i < amplitude.length; i++) {
            // Only components with positive amplitude count, so when every short component is
            // already zero the same instance is returned.
            any |= k[i] > kMax && amplitude[i] > 0.0;
        }
        if (!any) {
            return this;
        }
        double[] a = amplitude.clone();
        List<LinearWave> kept = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            LinearWave w = field.components().get(i);
            // Zeroed components stay in the list, so indices stay aligned with the arrays and the
            // component count is unchanged.
            if (k[i] > kMax) {
                a[i] = 0.0;
                // Rebuilt with zero amplitude and the same wavelength, direction, depth and phase.
                kept.add(new LinearWave(
                        0.0, w.wavelengthM(), w.directionRadians(), w.depthM(), w.phaseRadians()));
            } else {
                kept.add(w);
            }
        }
        return new CompiledWaves(this, a, kx, kz, depth, phase, new WaveField(kept));
    }

    /**
     * Returns a view modulated by the coast envelope at `(x, z)` and scaled by `taper`: amplitudes, directions, wavenumbers, depths and phases follow the local envelope. Falls back to `scaled(taper)` when the coast is missing, the field is empty, the component counts differ or the envelope is not available at the point.
     */
    public CompiledWaves at(CoastalWaves coast, double x, double z, double taper) {
        int n = amplitude.length;
        // Thread-local scratch: indices 2 to 7 receive the envelope and its x and z gradients, and
        // the next sampling call on this thread overwrites them.
        double[][] s = scratch(n);
        double[] re = s[2], im = s[3], reX = s[4], imX = s[5], reZ = s[6], imZ = s[7];
        // On every fallback, scaled validates the taper instead.
        if (coast == null
                || n == 0
                || coast.components() != n
                || !coast.envelopes(x, z, re, im, reX, imX, reZ, imZ)) {
            return scaled(taper);
        }
        // The taper is checked only after the coast applies, with the same message as scaled.
        if (!(taper >= 0.0 && taper <= 1.0)) {
            throw new IllegalArgumentException("Amplitude factor must be in [0, 1]");
        }
        // Local still-water depth from the coast, used for every component below when it passes
        // the range check.
        double local = coast.depth(x, z);
        double[] a = new double[n];
        double[] qx = new double[n];
        double[] qz = new double[n];
        double[] h = new double[n];
        double[] ph = new double[n];
        double[] lk = new double[n];
        double[] lc = new double[n];
        double[] lsx = new double[n];
        double[] lsz = new double[n];
        // Fills lk with the local second-order wavenumber and lc with the local coth value for
        // each component.
        coast.kernels(x, z, lk, lc);
        List<LinearWave> waves = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double g2 = re[i] * re[i] + im[i] * im[i];
            // Amplitude follows |g|: for g = 0.6 + 0.8i, |g| = 1 and the component keeps taper
            // times its amplitude.
            a[i] = taper * amplitude[i] * Math.sqrt(g2);
            // local propagation direction: the incident one bent by ∇arg g = Im(conj(g)·∇g) / |g|²
            double gx = kx[i];
            double gz = kz[i];
            // When the envelope nearly vanishes, the phase gradient is ill-defined, so the
            // incident direction is kept.
            if (g2 > 1e-12) {
                gx += (re[i] * imX[i] - im[i] * reX[i]) / g2;
                gz += (re[i] * imZ[i] - im[i] * reZ[i]) / g2;
            }
            double length = Math.hypot(gx, gz);
            // The negated test also catches NaN; in that case the incident wavevector and its
            // length are used.
            if (!(length > 1e-9)) {
                gx = kx[i];
                gz = kz[i];
                length = k[i];
            }
            // The local depth applies when it is finite and in (0, 1000), floored at MIN_DEPTH:
            // 0.01 becomes 0.05, while 2000 keeps the component's own depth.
            h[i] = Double.isFinite(local) && local > 0.0 && local < 1000.0
                    ? Math.max(local, MIN_DEPTH)
                    : depth[i];
            // Local wavenumber for the component's frequency at depth h, so the wavelength changes
            // while ω stays fixed.
            double kl = CoastalWaves.wavenumber(omega[i], h[i]);
            // qx and qz scale the unit local direction to the local wavenumber; lsx and lsz do the
            // same with the kernel wavenumber from the coast.
            qx[i] = kl * gx / length;
            qz[i] = kl * gz / length;
            lsx[i] = lk[i] * gx / length;
            lsz[i] = lk[i] * gz / length;
            // keeps the modulated phase at (x, z) under the new wavenumber
            ph[i] = phase[i]
                    + Math.atan2(im[i], re[i])
                    + (kx[i] - qx[i]) * x
                    + (kz[i] - qz[i]) * z;
            // cap the amplitude by steepness and, in finite depth, by the local depth
            double wavelength = 2.0 * Math.PI / kl;
            // The steepness cap is 0.05 of the wavelength. kl = 0.5 gives a wavelength of ≈ 12.57
            // m and a limit of ≈ 0.63 m; with h = 1 m the depth cap of 0.39 m wins, and the final
            // cap is 0.999·0.39 ≈ 0.39 m.
            double limit = 0.05 * wavelength;
            if (Double.isFinite(h[i])) {
                limit = Math.min(limit, 0.39 * h[i]);
            }
            // The 0.999 factor keeps the amplitude just below the limit; any larger modulated
            // amplitude is cut down to it.
            a[i] = Math.min(a[i], 0.999 * limit);
            // LinearWave takes amplitude, wavelength, direction, depth and phase in that order, as
            // in withoutShorterThan.
            waves.add(new LinearWave(
                    a[i],
                    wavelength,
                    Math.atan2(qz[i], qx[i]),
                    h[i],
                    ph[i]));
        }
        // The view is built over this instance, so its fold is this fold scaled by the capped
        // amplitudes, and it carries the local kernels for the second-order terms.
        return new CompiledWaves(this, a, qx, qz, h, ph, new WaveField(waves), lsx, lsz, lk, lc);
    }

    /** Per-thread phasor and envelope scratch arrays. */
    private static final ThreadLocal<double[][]> PHASES =
            ThreadLocal.withInitial(() -> new double[8][0]);
    /** Per-thread local wavenumber and coth scratch arrays. */
    private static final ThreadLocal<double[][]> KERNELS =
            ThreadLocal.withInitial(() -> new double[2][0]);

    /**
     * Returns this thread's eight scratch arrays and replaces all of them when they are shorter
     * than n. Arrays may be longer than n and hold stale data past n.
     */
    private static double[][] scratch(int n) {
        double[][] s = PHASES.get();
        // Checking s[0] is enough, because all eight arrays start empty and are always replaced
        // together.
        if (s[0].length < n) {
            for (int i = 0; i < s.length; i++) {
                s[i] = new double[n];
            }
        }
        return s;
    }

    /** Rank of the second-order correction. */
    public int correctionRank() {
        return correction.rank();
    }

    /** Calm-water offset of the second-order local level. */
    public double meanLevel() {
        return meanLevel;
    }

    /** Amplitude-weighted average wavenumber. */
    public double meanWavenumber() {
        // Amplitudes 1 and 3 with k 0.1 and 0.5 give (0.1 + 1.5)/4 = 0.4; an empty or all-zero
        // field gives 0.
        double sum = 0.0;
        double weighted = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += amplitude[i];
            weighted += amplitude[i] * k[i];
        }
        return sum > 0.0 ? weighted / sum : 0.0;
    }

    /**
     * Second-order height and slope {η₂, ∂η₂/∂x, ∂η₂/∂z} into `out` from cached cos(θ)/sin(θ) phases at `offset`, including the correction term.
     */
    public void secondOrder(double[] cos, double[] sin, int offset, double[] out) {
        // dx and dz sum −A·coth·ê·sin θ, and gx and gz sum −A·k⃗·sin θ over the kernel
        // wavenumbers; the height is meanLevel minus their dot product.
        double dx = 0.0, dz = 0.0, gx = 0.0, gz = 0.0;
        // axx, axz and azz are minus the x and z derivatives of dx and dz; hxx, hxz and hzz are
        // the same for gx and gz.
        double axx = 0.0, axz = 0.0, azz = 0.0, hxx = 0.0, hxz = 0.0, hzz = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            // Phases are read at offset + i, so cos and sin must hold n entries starting at
            // offset.
            double c = cos[offset + i], s = sin[offset + i];
            double a = amplitude[i];
            double ex = sx[i] / sk[i], ez = sz[i] / sk[i];
            double ac = a * scoth[i];
            dx -= ac * ex * s;
            dz -= ac * ez * s;
            gx -= a * sx[i] * s;
            gz -= a * sz[i] * s;
            axx += ac * ex * sx[i] * c;
            axz += ac * ex * sz[i] * c;
            azz += ac * ez * sz[i] * c;
            hxx += a * sx[i] * sx[i] * c;
            hxz += a * sx[i] * sz[i] * c;
            hzz += a * sz[i] * sz[i] * c;
        }
        // The product rule on −D·G gives the slopes. The mean level is constant in x and z, so it
        // adds nothing to them.
        out[0] = meanLevel - (dx * gx + dz * gz);
        out[1] = axx * gx + dx * hxx + axz * gz + dz * hxz;
        out[2] = axz * gx + dx * hxz + azz * gz + dz * hzz;
        // correction.add receives the same phasors, the fold and the kernel wavenumbers, and
        // updates all three entries of out.
        correction.add(cos, sin, offset, fold, sx, sz, out);
    }

    /** Second-order height from cached phases, including the correction term. */
    public double secondOrderHeight(double[] cos, double[] sin, int offset) {
        // Splits the height into the correction-free part, which needs only sin, and the
        // correction.
        return cheapSecondOrderHeight(sin, offset) + correctionHeight(cos, sin, offset);
    }

    /** Second-order height from cached phases without the correction term. */
    public double cheapSecondOrderHeight(double[] sin, int offset) {
        // Same sums as the height part of secondOrder; the height depends only on the sine terms,
        // so cos is not read.
        double dx = 0.0, dz = 0.0, gx = 0.0, gz = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            double s = sin[offset + i];
            double a = amplitude[i];
            double ac = a * scoth[i];
            dx -= ac * sx[i] / sk[i] * s;
            dz -= ac * sz[i] / sk[i] * s;
            gx -= a * sx[i] * s;
            gz -= a * sz[i] * s;
        }
        return meanLevel - (dx * gx + dz * gz);
    }

    /** Correction term of the second-order height. */
    public double correctionHeight(double[] cos, double[] sin, int offset) {
        return correction.height(cos, sin, offset, fold);
    }

    /** Open-water form of {@link #surfaceTerms(double, double, double, CoastalWaves, double[])}. */
    public void surfaceTerms(double x, double z, double t, double[] out) {
        // A null coast makes the general form skip modulation.
        surfaceTerms(x, z, t, null, out);
    }

    /**
     * Fills `out` with {η, ∂η/∂x, ∂η/∂z, η₂, ∂η₂/∂x, ∂η₂/∂z} at (x, z, t) in one pass over the components, modulated by `coast` when it applies.
     */
    public void surfaceTerms(double x, double z, double t, CoastalWaves coast, double[] out) {
        // Writes the modulated phasors into scratch[0] and scratch[1] so the correction can reuse
        // them; they stay valid only until the next scratch use on this thread.
        int n = amplitude.length;
        double[][] scratch = scratch(n);
        double[] cs = scratch[0], sn = scratch[1], re = scratch[2], im = scratch[3];
        double[] reX = scratch[4], imX = scratch[5], reZ = scratch[6], imZ = scratch[7];
        // Modulation needs a coast with a matching component count whose envelope is available at
        // (x, z); otherwise this is the open-water evaluation.
        boolean modulated = coast != null
                && coast.components() == n
                && coast.envelopes(x, z, re, im, reX, imX, reZ, imZ);
        // Kernel scratch is grown separately from the phasor scratch and is read only when
        // modulated.
        double[][] kernels = KERNELS.get();
        if (kernels[0].length < n) {
            kernels[0] = new double[n];
            kernels[1] = new double[n];
        }
        double[] lk = kernels[0], lc = kernels[1];
        if (modulated) {
            coast.kernels(x, z, lk, lc);
        }
        double eta = 0.0, lx = 0.0, lz = 0.0, mean = 0.0;
        double dx = 0.0, dz = 0.0, gx = 0.0, gz = 0.0;
        double axx = 0.0, axz = 0.0, azz = 0.0, hxx = 0.0, hxz = 0.0, hzz = 0.0;
        for (int i = 0; i < n; i++) {
            double theta = kx[i] * x + kz[i] * z - omega[i] * t + phase[i];
            double c0 = Math.cos(theta), s0 = Math.sin(theta);
            double c, s, dcx, dcz;
            // c + i·s = g·e^(iθ). The x derivative of its real part is Re(∂g/∂x·e^(iθ)) − kx·s,
            // and the z derivative follows the same pattern.
            if (modulated) {
                c = re[i] * c0 - im[i] * s0;
                s = re[i] * s0 + im[i] * c0;
                dcx = reX[i] * c0 - imX[i] * s0 - kx[i] * s;
                dcz = reZ[i] * c0 - imZ[i] * s0 - kz[i] * s;
            } else {
                c = c0;
                s = s0;
                dcx = -kx[i] * s;
                dcz = -kz[i] * s;
            }
            cs[i] = c;
            sn[i] = s;
            double a = amplitude[i];
            double ex = sx[i] / sk[i], ez = sz[i] / sk[i];
            double kk = sk[i], th = scoth[i];
            // A modulated component takes its direction from the local phase gradient, and its
            // second-order wavenumber and coth from the coast kernels.
            if (modulated) {
                // local direction from the phase gradient of the modulated phasor
                double g2 = re[i] * re[i] + im[i] * im[i];
                double px = kx[i], pz = kz[i];
                if (g2 > 1e-12) {
                    px += (re[i] * imX[i] - im[i] * reX[i]) / g2;
                    pz += (re[i] * imZ[i] - im[i] * reZ[i]) / g2;
                }
                double pl = Math.hypot(px, pz);
                if (pl > 1e-9) {
                    ex = px / pl;
                    ez = pz / pl;
                }
                kk = lk[i];
                th = lc[i];
            }
            double ac = a * th;
            double qx = kk * ex, qz = kk * ez;
            eta += a * c;
            lx += a * dcx;
            lz += a * dcz;
            // c² + s² is |g|², so the mean level follows the local energy. Unmodulated it is 1,
            // and the sum equals meanLevel.
            mean += 0.5 * a * a * kk * th * (c * c + s * s);
            dx -= ac * ex * s;
            dz -= ac * ez * s;
            gx -= a * qx * s;
            gz -= a * qz * s;
            axx += ac * ex * qx * c;
            axz += ac * ex * qz * c;
            azz += ac * ez * qz * c;
            hxx += a * qx * qx * c;
            hxz += a * qx * qz * c;
            hzz += a * qz * qz * c;
        }
        out[0] = eta;
        out[1] = lx;
        out[2] = lz;
        // The second-order terms go to a temporary so correction.add can update them before they
        // are copied to out[3..5]; the phasors are passed from offset 0.
        double[] second = {
            mean - (dx * gx + dz * gz),
            axx * gx + dx * hxx + axz * gz + dz * hxz,
            axz * gx + dx * hxz + azz * gz + dz * hzz
        };
        correction.add(cs, sn, 0, fold, sx, sz, second);
        out[3] = second[0];
        out[4] = second[1];
        out[5] = second[2];
    }

    /** First- plus second-order surface height at (x, z, t). */
    public double surface(double x, double z, double t) {
        // Allocates a six-element buffer per call and returns first- plus second-order height for
        // open water only.
        double[] out = new double[6];
        surfaceTerms(x, z, t, out);
        return out[0] + out[3];
    }

    /** Multiplies the cached phasors at `offset` by the coast envelope at (x, z); returns false when the coast does not apply. */
    public boolean modulate(
            CoastalWaves coast, double x, double z, double[] cos, double[] sin, int offset) {
        // Only the envelope value is needed, so null gradient arrays are passed.
        int n = amplitude.length;
        double[][] s = scratch(n);
        double[] re = s[2], im = s[3];
        if (coast == null
                || coast.components() != n
                || !coast.envelopes(x, z, re, im, null, null, null, null)) {
            return false;
        }
        // Multiplies each phasor by the complex envelope in place; calling this twice on the same
        // phasors applies the envelope twice.
        for (int i = 0; i < n; i++) {
            double c = cos[offset + i], sn = sin[offset + i];
            cos[offset + i] = re[i] * c - im[i] * sn;
            sin[offset + i] = re[i] * sn + im[i] * c;
        }
        return true;
    }

    /** Variance Σ(A²/2)(cos² + sin²) over cached phasors. */
    public double variance(double[] cos, double[] sin, int offset) {
        // Unmodulated phasors have cos² + sin² = 1, giving Σ A²/2: amplitudes 2 and 1 give 2.5.
        // Modulated phasors scale each term by |g|².
        double sum = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += 0.5 * amplitude[i] * amplitude[i]
                    * (cos[offset + i] * cos[offset + i]
                            + sin[offset + i] * sin[offset + i]);
        }
        return sum;
    }

    /** Vertical surface acceleration −Σ ωᵢ²Aᵢ cos θᵢ from cached phases (m/s²). */
    public double verticalAcceleration(double[] cos, int offset) {
        // Second time derivative of A·cos θ, since θ carries −ωt. A = 1, ω = 2 and cos θ = 1 give
        // −4 m/s².
        double sum = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum -= amplitude[i] * omega[i] * omega[i] * cos[offset + i];
        }
        return sum;
    }

    /** Standard deviation of the vertical surface acceleration. */
    public double accelerationDeviation() {
        // Square root of Σ (Aω²)²/2, the spread of a sum of sinusoids with independent phases. A =
        // 1, ω = 2 gives √8 ≈ 2.83 m/s².
        double sum = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += 0.5 * Math.pow(amplitude[i] * omega[i] * omega[i], 2.0);
        }
        return Math.sqrt(sum);
    }

    public WaveField field() {
        return field;
    }

    public double amplitude(int i) {
        return amplitude[i];
    }

    public boolean isEmpty() {
        return amplitude.length == 0;
    }

    public int size() {
        return amplitude.length;
    }

    /**
     * Returns the excursion bound from bound(), not the largest component amplitude.
     */
    public double maxAmplitude() {
        return maxAmplitude;
    }

    /** Local level relative to still water (m). */
    public double elevation(double x, double z, double t) {
        // First-order height only; surfaceTerms or surface add the second-order terms.
        double sum = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += amplitude[i] * Math.cos(kx[i] * x + kz[i] * z - omega[i] * t + phase[i]);
        }
        return sum;
    }

    /** Surface height and slope {η, sx, sz} from one phase sweep. */
    public double[] elevationAndSlope(double x, double z, double t) {
        // The slope is the x and z derivative of Σ A cos θ, which is −Σ A·k·sin θ; each call
        // returns a new array.
        double eta = 0.0, sx = 0.0, sz = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            double theta = kx[i] * x + kz[i] * z - omega[i] * t + phase[i];
            double c = Math.cos(theta), s = Math.sin(theta);
            eta += amplitude[i] * c;
            sx -= amplitude[i] * kx[i] * s;
            sz -= amplitude[i] * kz[i] * s;
        }
        return new double[] {eta, sx, sz};
    }

    /** Fills `cos`/`sin` with the phases θᵢ = kᵢ·x⃗ − ωᵢt + φᵢ at (x, z) and time `t`, so that `amplitude(i)·cos[i]` sums to `elevation(x, z, t)`. */
    public void phases(double x, double z, double t, double[] cos, double[] sin) {
        // Writes from index 0 with no offset, so both arrays need at least n entries.
        for (int i = 0; i < amplitude.length; i++) {
            double theta = kx[i] * x + kz[i] * z - omega[i] * t + phase[i];
            cos[i] = Math.cos(theta);
            sin[i] = Math.sin(theta);
        }
    }

    /**
     * Phasor recurrence over a regular grid: component c at node (i, j) lands at flat index {@code (i * nz + j) * n + c} of `cos`/`sin`.
     */
    public void gridPhases(
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double t,
            double[] cos,
            double[] sin) {
        // Each component advances by the unit phasor e^(i·kz·dz) along z, and its row start by
        // e^(i·kx·dx) along x, so complex multiplications replace per-node cos and sin calls.
        int n = amplitude.length;
        for (int c = 0; c < n; c++) {
            double stepXr = Math.cos(kx[c] * dx), stepXi = Math.sin(kx[c] * dx);
            double stepZr = Math.cos(kz[c] * dz), stepZi = Math.sin(kz[c] * dz);
            double theta = kx[c] * x0 + kz[c] * z0 - omega[c] * t + phase[c];
            double rowRe = Math.cos(theta), rowIm = Math.sin(theta);
            for (int i = 0; i < nx; i++) {
                double re = rowRe, im = rowIm;
                for (int j = 0; j < nz; j++) {
                    // Node-major layout keeps the n components of a node contiguous: with nz = 3
                    // and n = 4, node (1, 2) starts at 20.
                    int p = (i * nz + j) * n + c;
                    cos[p] = re;
                    sin[p] = im;
                    // Complex product with the step; next holds the new real part so the old re is
                    // still available for im.
                    double next = re * stepZr - im * stepZi;
                    im = re * stepZi + im * stepZr;
                    re = next;
                }
                double next = rowRe * stepXr - rowIm * stepXi;
                rowIm = rowRe * stepXi + rowIm * stepXr;
                rowRe = next;
            }
        }
    }

    /** Surface height over cached phases at `offset`. */
    public double elevation(double[] cos, int offset) {
        double sum = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sum += amplitude[i] * cos[offset + i];
        }
        return sum;
    }

    public double elevation(double[] cos) {
        return elevation(cos, 0);
    }

    /** Slope {sx, sz} over cached phases: sx = −Σ aᵢkxᵢsin θᵢ, matching `elevationAndSlope`. */
    public double[] slope(double[] sin) {
        // Reads sin from index 0 and uses the first-order wavenumbers kx and kz, not the kernel
        // ones.
        double sx = 0.0;
        double sz = 0.0;
        for (int i = 0; i < amplitude.length; i++) {
            sx -= amplitude[i] * kx[i] * sin[i];
            sz -= amplitude[i] * kz[i] * sin[i];
        }
        return new double[] {sx, sz};
    }

    /** Dynamic pressure head (m) at `heightAboveStill` relative to still water, over cached phases. */
    public double pressureHead(double[] cos, double heightAboveStill) {
        // Heights above still water are clamped to 0, and in finite depth heights are clamped to
        // the bottom. At z = 0 the depth factor is exactly 1, so the head reduces to Σ A cos θ.
        double sum = 0.0;
        double z = Math.min(heightAboveStill, 0.0);
        for (int i = 0; i < amplitude.length; i++) {
            double zc = Double.isFinite(depth[i]) ? Math.max(z, -depth[i]) : z;
            double decay = Math.exp(k[i] * zc);
            // (e^(kz) + e^(−2kd)/e^(kz)) / (1 + e^(−2kd)) equals cosh(k(z + d))/cosh(kd).
            sum += amplitude[i] * (decay + image(imageFactor[i], decay)) / cosineDenominator[i] * cos[i];
        }
        return sum;
    }

    /** Wave kinematics at `heightAboveStill` over cached phases: out[0..2] velocity (ux, uy, uz) and out[3..5] acceleration (ax, ay, az), including the bottom image term. */
    public void kinematics(double[] cos, double[] sin, double heightAboveStill, double[] out) {
        // Velocity uses cosh(k(z+d))/sinh(kd) horizontally and sinh(k(z+d))/sinh(kd) vertically,
        // each written as e^(kz) plus or minus its image over 1 − e^(−2kd). In deep water both
        // reduce to e^(kz).
        double ux = 0.0,
                uy = 0.0,
                uz = 0.0,
                ax = 0.0,
                ay = 0.0,
                az = 0.0;
        // Same clamping as pressureHead. At the bottom the decay and the image are both e^(−kd),
        // so the vertical factor is zero.
        double z = Math.min(heightAboveStill, 0.0);
        for (int i = 0; i < amplitude.length; i++) {
            double zc = Double.isFinite(depth[i]) ? Math.max(z, -depth[i]) : z;
            double decay = Math.exp(k[i] * zc);
            double image = image(imageFactor[i], decay);
            double horizontal = (decay + image) / sineDenominator[i];
            double vertical = (decay - image) / sineDenominator[i];
            double speed = amplitude[i] * omega[i];
            double accel = speed * omega[i];
            double dirX = kx[i] / k[i];
            double dirZ = kz[i] / k[i];
            double uh = speed * horizontal * cos[i];
            // Acceleration is the time derivative: cos θ becomes ω·sin θ and sin θ becomes −ω·cos
            // θ, because θ decreases with t.
            double ah = accel * horizontal * sin[i];
            ux += uh * dirX;
            uz += uh * dirZ;
            uy += speed * vertical * sin[i];
            ax += ah * dirX;
            az += ah * dirZ;
            ay -= accel * vertical * cos[i];
        }
        out[0] = ux;
        out[1] = uy;
        out[2] = uz;
        out[3] = ax;
        out[4] = ay;
        out[5] = az;
    }

    /**
     * Pressure heads at `low` and `high` and kinematics at the segment midpoint, {hLo, hHi, ux, uy, uz, ax, ay, az}, over cached phases at `offset`.
     */
    public void segment(
            double[] cos, double[] sin, int offset, double low, double high, double[] out) {
        // Endpoint pressure heads plus midpoint velocity and acceleration are accumulated in one
        // pass, so each phasor is read once.
        double hl = 0.0, hh = 0.0, ux = 0.0, uy = 0.0, uz = 0.0, ax = 0.0, ay = 0.0, az = 0.0;
        double zl = Math.min(low, 0.0);
        double zh = Math.min(high, 0.0);
        double zm = Math.min((low + high) * 0.5, 0.0);
        boolean geometric = high <= 0.0; // whole segment below still water: geometric mean of the endpoint decays
        for (int i = 0; i < amplitude.length; i++) {
            double c = cos[offset + i], s = sin[offset + i];
            boolean finite = Double.isFinite(depth[i]);
            double cl = finite ? Math.max(zl, -depth[i]) : zl;
            double ch = finite ? Math.max(zh, -depth[i]) : zh;
            double dl = Math.exp(k[i] * cl);
            // dh is exactly 1 when the top is at or above still water, which saves an exponential.
            double dh = ch == 0.0 ? 1.0 : Math.exp(k[i] * ch);
            // When the segment is submerged and its lower end is above the sea floor,
            // √(e^(k·low)·e^(k·high)) equals e^(k·mid) and reuses the endpoint exponentials.
            // Otherwise clamping breaks that identity, so the midpoint is evaluated directly.
            double dm = geometric && (!finite || low >= -depth[i])
                    ? Math.sqrt(dl * dh)
                    : Math.exp(k[i] * (finite ? Math.max(zm, -depth[i]) : zm));
            double f = imageFactor[i]; // exp(−2kd)
            // pressure heads at both endpoints
            double a = amplitude[i];
            // Endpoint heads use pressureHead's formula at the clamped heights.
            hl += a * (dl + image(f, dl)) / cosineDenominator[i] * c;
            hh += a * (dh + image(f, dh)) / cosineDenominator[i] * c;
            // kinematics at the midpoint
            double im = image(f, dm);
            // Midpoint velocity and acceleration use the same formulas as kinematics.
            double horizontal = (dm + im) / sineDenominator[i];
            double vertical = (dm - im) / sineDenominator[i];
            double speed = a * omega[i];
            double accel = speed * omega[i];
            double dirX = kx[i] / k[i];
            double dirZ = kz[i] / k[i];
            double uh = speed * horizontal * c;
            double ah = accel * horizontal * s;
            ux += uh * dirX;
            uz += uh * dirZ;
            uy += speed * vertical * s;
            ax += ah * dirX;
            az += ah * dirZ;
            ay -= accel * vertical * c;
        }
        out[0] = hl;
        out[1] = hh;
        out[2] = ux;
        out[3] = uy;
        out[4] = uz;
        out[5] = ax;
        out[6] = ay;
        out[7] = az;
    }

    /**
     * Mirror term e^(−2kd)/e^(kz) = e^(−k(z + 2d)); a decay that underflowed to 0 yields 0 instead
     * of a division by zero.
     */
    private static double image(double factor, double decay) {
        return decay > 0.0 ? factor / decay : 0.0;
    }

    /** Water velocity at `point` from the phases and kinematics at that point. */
    public Vec3d velocity(Vec3d point, double stillWaterY, double t) {
        // Allocates phasor and output buffers per call; y is measured from stillWaterY, and only
        // the first-order velocity is returned.
        double[] cos = new double[amplitude.length];
        double[] sin = new double[amplitude.length];
        double[] out = new double[6];
        phases(point.x(), point.z(), t, cos, sin);
        kinematics(cos, sin, point.y() - stillWaterY, out);
        return new Vec3d(out[0], out[1], out[2]);
    }

    /**
     * Per-thread accumulators for the grid second-order methods: gridSecondOrder uses the first
     * ten, and gridCoastal uses eleven plus two for the stencil fractions.
     */
    private static final ThreadLocal<double[][]> SECOND_ORDER_SCRATCH =
            ThreadLocal.withInitial(() -> new double[14][0]);
    /**
     * Per-thread base-node indices returned by stencils.
     */
    private static final ThreadLocal<int[][]> STENCIL = ThreadLocal.withInitial(() -> new int[1][0]);
    /**
     * Lazily built table of fold-weighted correction modes for gridCorrection; volatile, so other
     * threads see a table one thread built in its complete state.
     */
    private volatile double[][] foldedModes;

    /**
     * Second-order height and slope over a regular grid, without the correction term.
     */
    public void gridSecondOrder(
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double t,
            double[] height2,
            double[] slope2X,
            double[] slope2Z) {
        // Outputs are indexed i·nz + j and need nx·nz entries. Each row's start phase is computed
        // directly, and only the z steps use the recurrence.
        int points = nx * nz;
        double[][] s = SECOND_ORDER_SCRATCH.get();
        if (s[0].length < points) {
            for (int i = 0; i < s.length; i++) s[i] = new double[points];
        }
        // Clears only the ten accumulators used here, over the first nx·nz entries.
        for (int r = 0; r < 10; r++) {
            Arrays.fill(s[r], 0, points, 0.0);
        }
        double[] ddx = s[0], ddz = s[1], gx = s[2], gz = s[3];
        double[] axx = s[4], axz = s[5], azz = s[6];
        double[] hxx = s[7], hxz = s[8], hzz = s[9];
        for (int c = 0; c < amplitude.length; c++) {
            // A zero-amplitude component adds nothing, so its rows are skipped.
            if (amplitude[c] == 0.0) continue;
            double stepRe = Math.cos(kz[c] * dz), stepIm = Math.sin(kz[c] * dz);
            double a = amplitude[c];
            double ex = sx[c] / sk[c], ez = sz[c] / sk[c];
            double ac = a * scoth[c];
            // Per-component coefficients are hoisted so each node costs a few multiply-adds.
            double cdx = ac * ex, cdz = ac * ez, cgx = a * sx[c], cgz = a * sz[c];
            double cxx = ac * ex * sx[c], cxz = ac * ex * sz[c], czz = ac * ez * sz[c];
            double qxx = a * sx[c] * sx[c], qxz = a * sx[c] * sz[c], qzz = a * sz[c] * sz[c];
            for (int i = 0; i < nx; i++) {
                double theta = kx[c] * (x0 + i * dx) + kz[c] * z0 - omega[c] * t + phase[c];
                double re = Math.cos(theta);
                double im = Math.sin(theta);
                int row = i * nz;
                for (int j = 0; j < nz; j++) {
                    int p = row + j;
                    ddx[p] -= cdx * im;
                    ddz[p] -= cdz * im;
                    gx[p] -= cgx * im;
                    gz[p] -= cgz * im;
                    axx[p] += cxx * re;
                    axz[p] += cxz * re;
                    azz[p] += czz * re;
                    hxx[p] += qxx * re;
                    hxz[p] += qxz * re;
                    hzz[p] += qzz * re;
                    double next = re * stepRe - im * stepIm;
                    im = re * stepIm + im * stepRe;
                    re = next;
                }
            }
        }
        for (int p = 0; p < points; p++) {
            // Uses the constant meanLevel, whereas gridCoastal sums a per-node mean.
            height2[p] = meanLevel - (ddx[p] * gx[p] + ddz[p] * gz[p]);
            slope2X[p] = axx[p] * gx[p] + ddx[p] * hxx[p] + axz[p] * gz[p] + ddz[p] * hxz[p];
            slope2Z[p] = axz[p] * gx[p] + ddx[p] * hxz[p] + azz[p] * gz[p] + ddz[p] * hzz[p];
        }
    }

    /** Bilinear stencils of the coast grid over a world tile: base node index per sample (-1 = uniform coast or outside the grid) and the subcell fractions. */
    private static int[] stencils(
            CoastalWaves coast,
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double[] fx,
            double[] fz) {
        // Fractions are written only for samples inside the grid; for entries with base −1, fx and
        // fz keep whatever they held.
        int[][] holder = STENCIL.get();
        if (holder[0].length < nx * nz) {
            holder[0] = new int[nx * nz];
        }
        int[] base = holder[0];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < nz; j++) {
                int p = i * nz + j;
                // Sample position in coast grid units, where spacing is the distance between
                // nodes.
                double gx = (x0 + i * dx - coast.x0()) / coast.spacing();
                double gz = (z0 + j * dz - coast.z0()) / coast.spacing();
                // The negated bounds also reject NaN positions.
                if (coast.uniform()
                        || !(gx >= 0.0)
                        || gx > coast.nx() - 1
                        || !(gz >= 0.0)
                        || gz > coast.nz() - 1) {
                    base[p] = -1; // open water: uniform coast, or outside the grid
                } else {
                    // Clamping to the last cell keeps the +1 neighbours in range: with coast nx =
                    // 5 and gx = 4.0, a = 3 and fx = 1.0, so the sample takes the last node.
                    int a = Math.min((int) gx, coast.nx() - 2);
                    int b = Math.min((int) gz, coast.nz() - 2);
                    // Coast nodes are stored with z fastest, so node (a, b) sits at a·nz + b.
                    base[p] = a * coast.nz() + b;
                    fx[p] = gx - a;
                    fz[p] = gz - b;
                }
            }
        }
        return base;
    }

    /**
     * First-order height and slope plus second-order height and slope (without the correction term) over a regular grid, with every component modulated by the bilinearly interpolated coast envelope and local kernels.
     */
    public void gridCoastal(
            CoastalWaves coast,
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double t,
            double[] height,
            double[] slopeX,
            double[] slopeZ,
            double[] height2,
            double[] slope2X,
            double[] slope2Z) {
        // Samples outside the grid use envelope 1 with zero gradient and the open kernels,
        // matching the unmodulated branch of surfaceTerms.
        int points = nx * nz;
        double[][] s = SECOND_ORDER_SCRATCH.get();
        if (s[0].length < points) {
            for (int i = 0; i < s.length; i++) s[i] = new double[points];
        }
        // Clears the eleven accumulators, the per-node mean included; stencils then writes s[11]
        // and s[12].
        for (int r = 0; r < 11; r++) Arrays.fill(s[r], 0, points, 0.0);
        Arrays.fill(height, 0, points, 0.0);
        Arrays.fill(slopeX, 0, points, 0.0);
        Arrays.fill(slopeZ, 0, points, 0.0);
        double[] ddx = s[0], ddz = s[1], gx = s[2], gz = s[3];
        double[] axx = s[4], axz = s[5], azz = s[6];
        double[] hxx = s[7], hxz = s[8], hzz = s[9], mean = s[10];
        double[] fxs = s[11], fzs = s[12];
        int[] base = stencils(coast, x0, z0, dx, dz, nx, nz, fxs, fzs);
        int cnz = coast.nz();
        // Inverse spacing turns per-cell differences into per-metre envelope gradients.
        double inv = 1.0 / coast.spacing();
        for (int c = 0; c < amplitude.length; c++) {
            if (amplitude[c] == 0.0) continue;
            // The coast stores per-component float grids of the envelope parts, the local kernel
            // wavenumbers and the coth values.
            float[] cr = coast.re[c], ci = coast.im[c], ck = coast.kLocal[c], cth = coast.cothLocal[c];
            double stepRe = Math.cos(kz[c] * dz), stepIm = Math.sin(kz[c] * dz);
            double a = amplitude[c];
            for (int i = 0; i < nx; i++) {
                double theta = kx[c] * (x0 + i * dx) + kz[c] * z0 - omega[c] * t + phase[c];
                double re = Math.cos(theta);
                double im = Math.sin(theta);
                int row = i * nz;
                for (int j = 0; j < nz; j++) {
                    int p = row + j;
                    int q = base[p];
                    double mr = 1.0, mi = 0.0, mrx = 0.0, mix = 0.0, mrz = 0.0, miz = 0.0;
                    // Defaults for a sample outside the coast grid; they are reset at every node
                    // because the coastal branch overwrites them.
                    double ex = sx[c] / sk[c], ez = sz[c] / sk[c];
                    double kLoc = sk[c], th = scoth[c];
                    if (q >= 0) {
                        double fx = fxs[p], fz = fzs[p];
                        // Bilinear weights: fx = 0.25 and fz = 0.5 give 0.375, 0.375, 0.125 and
                        // 0.125, which sum to 1.
                        double w00 = (1 - fx) * (1 - fz), w01 = (1 - fx) * fz;
                        double w10 = fx * (1 - fz), w11 = fx * fz;
                        double r00 = cr[q], r01 = cr[q + 1], r10 = cr[q + cnz], r11 = cr[q + cnz + 1];
                        double i00 = ci[q], i01 = ci[q + 1], i10 = ci[q + cnz], i11 = ci[q + cnz + 1];
                        mr = (r00 * (1 - fz) + r01 * fz) * (1 - fx) + (r10 * (1 - fz) + r11 * fz) * fx;
                        mi = (i00 * (1 - fz) + i01 * fz) * (1 - fx) + (i10 * (1 - fz) + i11 * fz) * fx;
                        // Derivatives of the bilinear surface: the x gradient interpolates the x
                        // differences along z, and the z gradient interpolates the z differences
                        // along x.
                        mrx = ((r10 - r00) * (1 - fz) + (r11 - r01) * fz) * inv;
                        mix = ((i10 - i00) * (1 - fz) + (i11 - i01) * fz) * inv;
                        mrz = ((r01 - r00) * (1 - fx) + (r11 - r10) * fx) * inv;
                        miz = ((i01 - i00) * (1 - fx) + (i11 - i10) * fx) * inv;
                        // local direction from the phase gradient of the envelope
                        double g2 = mr * mr + mi * mi;
                        double px = kx[c], pz = kz[c];
                        if (g2 > 1e-12) {
                            px += (mr * mix - mi * mrx) / g2;
                            pz += (mr * miz - mi * mrz) / g2;
                        }
                        double pl = Math.hypot(px, pz);
                        if (pl > 1e-9) {
                            ex = px / pl;
                            ez = pz / pl;
                        }
                        kLoc = w00 * ck[q] + w01 * ck[q + 1] + w10 * ck[q + cnz] + w11 * ck[q + cnz + 1];
                        th = w00 * cth[q] + w01 * cth[q + 1] + w10 * cth[q + cnz] + w11 * cth[q + cnz + 1];
                    }
                    double ac = a * th;
                    double qx = kLoc * ex, qz = kLoc * ez;
                    double half = 0.5 * a * a * kLoc * th;
                    // cc + i·ss is the modulated phasor, and the slopes apply the product rule
                    // with the envelope gradient, as in surfaceTerms.
                    double cc = mr * re - mi * im;
                    double ss = mr * im + mi * re;
                    height[p] += a * cc;
                    slopeX[p] += a * (mrx * re - mix * im - kx[c] * ss);
                    slopeZ[p] += a * (mrz * re - miz * im - kz[c] * ss);
                    // Local mean term ½A²k·coth·|g|², summed per node in place of the constant
                    // meanLevel.
                    mean[p] += half * (cc * cc + ss * ss);
                    ddx[p] -= ac * ex * ss;
                    ddz[p] -= ac * ez * ss;
                    gx[p] -= a * qx * ss;
                    gz[p] -= a * qz * ss;
                    axx[p] += ac * ex * qx * cc;
                    axz[p] += ac * ex * qz * cc;
                    azz[p] += ac * ez * qz * cc;
                    hxx[p] += a * qx * qx * cc;
                    hxz[p] += a * qx * qz * cc;
                    hzz[p] += a * qz * qz * cc;
                    double next = re * stepRe - im * stepIm;
                    im = re * stepIm + im * stepRe;
                    re = next;
                }
            }
        }
        for (int p = 0; p < points; p++) {
            height2[p] = mean[p] - (ddx[p] * gx[p] + ddz[p] * gz[p]);
            slope2X[p] = axx[p] * gx[p] + ddx[p] * hxx[p] + axz[p] * gz[p] + ddz[p] * hxz[p];
            slope2Z[p] = axz[p] * gx[p] + ddx[p] * hxz[p] + azz[p] * gz[p] + ddz[p] * hzz[p];
        }
    }

    /**
     * Adds the correction term over a regular grid to `height2`, `slope2X` and `slope2Z`.
     */
    public void gridCorrection(
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double t,
            double[] height2,
            double[] slope2X,
            double[] slope2Z) {
        // Open-water form: a null coast leaves the row phasors unmodulated.
        gridCorrection(null, x0, z0, dx, dz, nx, nz, t, height2, slope2X, slope2Z);
    }

    /**
     * Three rows per mode, with the cos modes first: u·fold, then that times sx and times sz, the
     * factors of the slope sums. Two threads may both build the table on first use; both build the
     * same content, and the last write wins.
     */
    private double[][] foldedModes() {
        double[][] f = foldedModes;
        if (f != null) {
            return f;
        }
        int rc = correction.cosModes.length, rs = correction.sinModes.length;
        int n = amplitude.length;
        f = new double[3 * (rc + rs)][n];
        for (int r = 0; r < rc + rs; r++) {
            double[] u = r < rc ? correction.cosModes[r] : correction.sinModes[r - rc];
            for (int c = 0; c < n; c++) {
                double v = u[c] * fold[c];
                f[3 * r][c] = v;
                f[3 * r + 1][c] = v * sx[c];
                f[3 * r + 2][c] = v * sz[c];
            }
        }
        foldedModes = f;
        return f;
    }

    /**
     * Per-thread node-major cos and sin rows of length n·nz for gridCorrection.
     */
    private static final ThreadLocal<double[][]> ROW_SCRATCH =
            ThreadLocal.withInitial(() -> new double[2][0]);

    /** Node-major phasors of one x line, generated by recurrence along z. */
    private void rowPhases(double x, double z0, double dz, int nz, double t, double[] cos, double[] sin) {
        // Fills index j·n + c for node j and component c. The line's start phase is exact, and
        // only the z steps use the recurrence.
        int n = amplitude.length;
        for (int c = 0; c < n; c++) {
            double stepRe = Math.cos(kz[c] * dz), stepIm = Math.sin(kz[c] * dz);
            double theta = kx[c] * x + kz[c] * z0 - omega[c] * t + phase[c];
            double re = Math.cos(theta);
            double im = Math.sin(theta);
            for (int j = 0; j < nz; j++) {
                cos[j * n + c] = re;
                sin[j * n + c] = im;
                double next = re * stepRe - im * stepIm;
                im = re * stepIm + im * stepRe;
                re = next;
            }
        }
    }

    /** Adds the correction term over a regular grid, with the row phasors modulated by the coast envelope when the coast applies and is not uniform. */
    public void gridCorrection(
            CoastalWaves coast,
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double t,
            double[] height2,
            double[] slope2X,
            double[] slope2Z) {
        // The height added per node is Σ w·v², where v = Σ u·fold·phasor uses cos or sin phasors
        // depending on the mode; the slopes follow as 2·w·v·∂v.
        int rc = correction.cosModes.length, rs = correction.sinModes.length;
        int n = amplitude.length;
        // A correction without modes adds nothing, and the phasor work is skipped.
        if (rc + rs == 0) return;
        double[][] modes = foldedModes();
        double[][] row = ROW_SCRATCH.get();
        if (row[0].length < n * nz) {
            row[0] = new double[n * nz];
            row[1] = new double[n * nz];
        }
        double[] cs = row[0], sn = row[1];
        // Modulation needs a non-uniform coast with a matching component count; otherwise the rows
        // stay unmodulated.
        boolean coastal = coast != null && coast.components() == n && !coast.uniform();
        int cnz = coastal ? coast.nz() : 0;
        for (int i = 0; i < nx; i++) {
            double x = x0 + i * dx;
            rowPhases(x, z0, dz, nz, t, cs, sn);
            if (coastal) {
                envelopeRow(coast, x, z0, dz, nz, cs, sn, cnz);
            }
            for (int j = 0; j < nz; j++) {
                int base = j * n;
                int p = i * nz + j;
                double h = 0.0, hx = 0.0, hz = 0.0;
                for (int r = 0; r < rc + rs; r++) {
                    double[] u = modes[3 * r], ux = modes[3 * r + 1], uz = modes[3 * r + 2];
                    // Cos modes project the cos phasors and differentiate into sin ones, and sin
                    // modes do the reverse; sign supplies −sin for the derivative of cos and +cos
                    // for that of sin.
                    double[] main = r < rc ? cs : sn;
                    double[] other = r < rc ? sn : cs;
                    double v0 = 0, v1 = 0, v2 = 0, v3 = 0;
                    double x0s = 0, x1s = 0, x2s = 0, x3s = 0;
                    double z0s = 0, z1s = 0, z2s = 0, z3s = 0;
                    int c;
                    // Four independent partial sums shorten the dependency chain: with n = 6 this
                    // loop covers c = 0 to 3, and the tail loop covers 4 and 5.
                    for (c = 0; c + 3 < n; c += 4) {
                        int q = base + c;
                        v0 += u[c] * main[q];
                        v1 += u[c + 1] * main[q + 1];
                        v2 += u[c + 2] * main[q + 2];
                        v3 += u[c + 3] * main[q + 3];
                        x0s += ux[c] * other[q];
                        x1s += ux[c + 1] * other[q + 1];
                        x2s += ux[c + 2] * other[q + 2];
                        x3s += ux[c + 3] * other[q + 3];
                        z0s += uz[c] * other[q];
                        z1s += uz[c + 1] * other[q + 1];
                        z2s += uz[c + 2] * other[q + 2];
                        z3s += uz[c + 3] * other[q + 3];
                    }
                    for (; c < n; c++) {
                        int q = base + c;
                        v0 += u[c] * main[q];
                        x0s += ux[c] * other[q];
                        z0s += uz[c] * other[q];
                    }
                    double sign = r < rc ? -1.0 : 1.0;
                    double v = v0 + v1 + (v2 + v3);
                    double vx = sign * (x0s + x1s + (x2s + x3s));
                    double vz = sign * (z0s + z1s + (z2s + z3s));
                    double w = r < rc ? correction.cosWeights[r] : correction.sinWeights[r - rc];
                    // Each mode adds w·v² to the height and its derivative 2·w·v·∂v to each slope.
                    h += w * v * v;
                    hx += 2.0 * w * v * vx;
                    hz += 2.0 * w * v * vz;
                }
                // Adds into the outputs, so they must already hold the correction-free terms, for
                // example from gridSecondOrder or gridCoastal.
                height2[p] += h;
                slope2X[p] += hx;
                slope2Z[p] += hz;
            }
        }
    }

    // Multiplies one node-major phasor row by the bilinearly interpolated coast envelope;
    // nodes outside the coast grid are left unmodulated.
    private void envelopeRow(
            CoastalWaves coast, double x, double z0, double dz, int nz, double[] cs, double[] sn,
            int cnz) {
        // Uses the same cell clamping and z-fastest node layout as stencils, and applies only the
        // envelope value, not its gradient.
        int n = amplitude.length;
        double gx = (x - coast.x0()) / coast.spacing();
        if (!(gx >= 0.0) || gx > coast.nx() - 1) return; // row outside the coast grid
        int a = Math.min((int) gx, coast.nx() - 2);
        double fx = gx - a;
        for (int j = 0; j < nz; j++) {
            double gz = (z0 + j * dz - coast.z0()) / coast.spacing();
            // Nodes outside the grid in z, or with a NaN position, are skipped and keep their
            // open-water phasor.
            if (!(gz >= 0.0) || gz > coast.nz() - 1) continue;
            int b = Math.min((int) gz, coast.nz() - 2);
            int q = a * cnz + b;
            int base = j * n;
            double fz = gz - b;
            double w00 = (1 - fx) * (1 - fz), w01 = (1 - fx) * fz;
            double w10 = fx * (1 - fz), w11 = fx * fz;
            // Each component reads its own float envelope grid at the same cell and weights.
            for (int c = 0; c < n; c++) {
                float[] cr = coast.re[c], ci = coast.im[c];
                double mr = w00 * cr[q] + w01 * cr[q + 1] + w10 * cr[q + cnz] + w11 * cr[q + cnz + 1];
                double mi = w00 * ci[q] + w01 * ci[q + 1] + w10 * ci[q + cnz] + w11 * ci[q + cnz + 1];
                double re = cs[base + c], im = sn[base + c];
                cs[base + c] = mr * re - mi * im;
                sn[base + c] = mr * im + mi * re;
            }
        }
    }

    /** First-order height and slope {height, slopeX, slopeZ} over a regular grid, by phasor recurrence along z. */
    public void grid(
            double x0,
            double z0,
            double dx,
            double dz,
            int nx,
            int nz,
            double t,
            double[] height,
            double[] slopeX,
            double[] slopeZ) {
        // Clears only the first nx·nz entries, then adds every component; first order only, with
        // no coast or second-order terms.
        Arrays.fill(height, 0, nx * nz, 0.0);
        Arrays.fill(slopeX, 0, nx * nz, 0.0);
        Arrays.fill(slopeZ, 0, nx * nz, 0.0);
        for (int c = 0; c < amplitude.length; c++) {
            if (amplitude[c] == 0.0) continue;
            double stepRe = Math.cos(kz[c] * dz), stepIm = Math.sin(kz[c] * dz);
            double a = amplitude[c];
            for (int i = 0; i < nx; i++) {
                // The row start phase is computed directly for each i, so recurrence rounding
                // accumulates over at most nz steps per row.
                double theta = kx[c] * (x0 + i * dx) + kz[c] * z0 - omega[c] * t + phase[c];
                double re = Math.cos(theta);
                double im = Math.sin(theta);
                int row = i * nz;
                for (int j = 0; j < nz; j++) {
                    height[row + j] += a * re;
                    slopeX[row + j] -= a * kx[c] * im;
                    slopeZ[row + j] -= a * kz[c] * im;
                    double next = re * stepRe - im * stepIm;
                    im = re * stepIm + im * stepRe;
                    re = next;
                }
            }
        }
    }
}
