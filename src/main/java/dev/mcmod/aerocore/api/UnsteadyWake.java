package dev.mcmod.aerocore.api;

import java.util.Arrays;
import java.util.function.DoubleBinaryOperator;

/**
 * Spectral linear free-surface waves driven by a moving pressure load,
 * integrated in time on a periodic grid that follows the load, with an
 * absorbing sponge along the grid edges.
 */
public final class UnsteadyWake {

    /** Moving pressure loads, as spectral kernels evaluated per mode. */
    public interface Forcing {
        /** The load's pressure transform at wavevector (alpha, beta) in the
            load's own frame, written as {re, im} into outReIm. */
        void transform(double alpha, double beta, double speed, double[] outReIm);

        Forcing NONE = (alpha, beta, speed, out) -> {
            out[0] = 0;
            out[1] = 0;
        };
    }

    /** A uniform pressure patch [xAft,xFore]×[−halfBeam,halfBeam] (pascals). */
    public static Forcing rectangle(double pressurePa, double xAft, double xFore, double halfBeam) {
        if (!(xFore > xAft) || !(halfBeam > 0))
            throw new IllegalArgumentException("Invalid pressure rectangle");
        double L = xFore - xAft;
        double xc = 0.5 * (xAft + xFore);
        double area = pressurePa * L * 2 * halfBeam;
        return (alpha, beta, speed, out) -> {
            // This is the area times the sincs of the half-extents. The phase below moves the
            // patch centre to xc.
            double f = area * sinc(alpha * L / 2) * sinc(beta * halfBeam);
            out[0] = f * Math.cos(alpha * xc);
            out[1] = -f * Math.sin(alpha * xc);
        };
    }

    /** A pressure patch over [xAft,xFore]×[−halfBeam,halfBeam], parabolic along
        its length with peak peakPa at mid-length and uniform across the beam. */
    public static Forcing parabolic(double peakPa, double xAft, double xFore, double halfBeam) {
        if (!(xFore > xAft) || !(halfBeam > 0))
            throw new IllegalArgumentException("Invalid pressure patch");
        double L = xFore - xAft;
        double xc = 0.5 * (xAft + xFore);
        return (alpha, beta, speed, out) -> {
            double u = alpha * L / 2;
            // (sin u − u·cos u)/u³ cancels near 0. The series gives 4/3 there, so the patch
            // integrates to (2/3)·peak·length, as a parabola should.
            double fx = Math.abs(u) < 1e-3 ? (4.0 / 3) * (1 - u * u / 10)
                    : 4 * (Math.sin(u) - u * Math.cos(u)) / (u * u * u);
            double f = peakPa * (L / 2) * fx * 2 * halfBeam * sinc(beta * halfBeam);
            out[0] = f * Math.cos(alpha * xc);
            out[1] = -f * Math.sin(alpha * xc);
        };
    }

    /** Damps a forcing by exp(−|K|·depth), the spectral form of submergence. */
    public static Forcing submerged(Forcing surface, double depth) {
        if (!(depth >= 0)) throw new IllegalArgumentException("Depth must be non-negative");
        return (alpha, beta, speed, out) -> {
            surface.transform(alpha, beta, speed, out);
            double damp = Math.exp(-Math.hypot(alpha, beta) * depth);
            out[0] *= damp;
            out[1] *= damp;
        };
    }

    /** Wraps a steady {@link KelvinWake.PressureTransform} as a forcing, scaled by 4π². */
    public static Forcing of(KelvinWake.PressureTransform transform) {
        return (alpha, beta, speed, out) -> {
            transform.at(alpha, beta, out);
            double s = 4 * Math.PI * Math.PI;
            out[0] *= s;
            out[1] *= s;
        };
    }

    /** Damping rate of the cubic sponge along the grid edges. */
    public static final double SPONGE_RATE = 6.0;
    /** Damping rate of modes beyond 0.8 of the Nyquist wavenumber. */
    private static final double SHORT_WAVE_RATE = 20.0;

    /**
     * The pressure forcing of a thin hull with half-breadth y = halfBreadth(x,z)
     * between xAft and xFore down to the given draft. The half-breadth is sampled
     * on an (nx+1)×(nz+1) grid, Fourier transformed in x exactly for its
     * piecewise-linear shape, weighted over depth by exp(−k·z), and tabulated in
     * (α,k) up to √2·kMax; the kernel interpolates that table bilinearly.
     * Infinite depth.
     */
    public static Forcing thinShip(DoubleBinaryOperator halfBreadth,
                                   double xAft, double xFore, double draft,
                                   int panelsX, int depthPanels,
                                   double density, double kMax) {
        Checks.positive(draft, "Draft");
        Checks.positive(density, "Density");
        Checks.positive(kMax, "Largest wavenumber");
        if (!(xFore > xAft && panelsX >= 2 && depthPanels >= 1))
            throw new IllegalArgumentException("Invalid hull grid");
        final double halfLength = 0.5 * (xFore - xAft), xc = 0.5 * (xAft + xFore);
        final int nx = panelsX, nz = depthPanels;
        double[] xs = new double[nx + 1], zs = new double[nz + 1];
        double[][] g = new double[nz + 1][nx + 1];
        for (int i = 0; i <= nx; i++) xs[i] = xAft + (xFore - xAft) * i / nx - xc;
        for (int j = 0; j <= nz; j++) {
            zs[j] = draft * j / nz;
            for (int i = 0; i <= nx; i++) g[j][i] = halfBreadth.applyAsDouble(xs[i] + xc, zs[j]);
        }
        // Fourier transform in x of each depth row's piecewise-linear half-breadth.
        double h = 0.4 / halfLength;
        // h = 0.4/halfLength samples α finely enough for the hull length. dk ≤ 0.1/draft keeps
        // k·draft steps at or below 0.1 across the depth weights.
        double dk = Math.min(0.05, 0.1 / draft);
        double kq = Math.sqrt(2.0) * kMax;
        // I0 is odd and a0 = −(I0/2)·h, so the middle column is α = 0. For kMax/h = 10, I0 = 21,
        // covering ±10h.
        int I0 = 2 * (int) Math.ceil(kMax / h) + 1;
        int J0 = (int) Math.ceil(kq / dk) + 2;
        double a0 = -(I0 / 2) * h;
        double[][] TR = new double[nz + 1][I0], TI = new double[nz + 1][I0];
        double[] cr = new double[nx + 1], sr = new double[nx + 1];
        for (int ia = 0; ia < I0; ia++) {
            double a = a0 + ia * h;
            for (int i = 0; i <= nx; i++) {
                cr[i] = Math.cos(a * xs[i]);
                sr[i] = -Math.sin(a * xs[i]);
            }
            for (int j = 0; j <= nz; j++) {
                // The end terms plus the slope integrals give iα times the transform of the
                // half-breadth, that is, the transform of ∂y/∂x including the jumps at bow and
                // stern.
                double tr = g[j][0] * cr[0] - g[j][nx] * cr[nx];
                double ti = g[j][0] * sr[0] - g[j][nx] * sr[nx];
                for (int i = 0; i < nx; i++) {
                    double sl = (g[j][i + 1] - g[j][i]) / (xs[i + 1] - xs[i]);
                    if (sl == 0) continue;
                    // Near α = 0, ∫e^{−iαx}dx over a panel is just its width; the divided form
                    // would divide by almost zero.
                    if (Math.abs(a) < 1e-9) {
                        tr += sl * (xs[i + 1] - xs[i]);
                    } else {
                        tr += sl * (-(sr[i + 1] - sr[i]) / a);
                        ti += sl * ((cr[i + 1] - cr[i]) / a);
                    }
                }
                TR[j][ia] = tr;
                TI[j][ia] = ti;
            }
        }
        // Integrate over depth with exp(−k·z) weights for each tabulated k.
        float[] BR = new float[I0 * J0], BI = new float[I0 * J0];
        double[] coef = new double[nz + 1];
        for (int jk = 0; jk < J0; jk++) {
            double q = jk * dk;
            depthWeights(zs, q, coef);
            for (int ia = 0; ia < I0; ia++) {
                double vr = 0, vi = 0;
                for (int j = 0; j <= nz; j++) {
                    vr += coef[j] * TR[j][ia];
                    vi += coef[j] * TI[j][ia];
                }
                BR[jk * I0 + ia] = (float) vr;
                BI[jk * I0 + ia] = (float) vi;
            }
        }
        return (alpha, beta, speed, out) -> {
            double k = Math.hypot(alpha, beta);
            double ia = (alpha - a0) / h, jk = k / dk;
            // Outside the table, and at k ≈ 0 where α/k is undefined, the kernel returns zero. The
            // upper bounds keep ia0 + 1 and jk0 + 1 in range.
            if (!(k > 1e-9) || ia < 0 || ia >= I0 - 1 || jk >= J0 - 1) {
                out[0] = 0;
                out[1] = 0;
                return;
            }
            int ia0 = (int) ia, jk0 = (int) jk;
            double wa = ia - ia0, wk = jk - jk0;
            int b = jk0 * I0 + ia0;
            double gr = (BR[b] * (1 - wa) + BR[b + 1] * wa) * (1 - wk)
                    + (BR[b + I0] * (1 - wa) + BR[b + I0 + 1] * wa) * wk;
            double gi = (BI[b] * (1 - wa) + BI[b + 1] * wa) * (1 - wk)
                    + (BI[b + I0] * (1 - wa) + BI[b + I0 + 1] * wa) * wk;
            double ca = Math.cos(alpha * xc), sa = -Math.sin(alpha * xc);
            // The table is centred on the hull mid-length, so e^{−iα·xc} moves it to the load
            // origin.
            double vr = gr * ca - gi * sa, vi = gr * sa + gi * ca;
            // The result is i·sc times the interpolated value, written as {re, im}.
            double sc = -2 * density * speed * speed * alpha / k;
            out[0] = -sc * vi;
            out[1] = sc * vr;
        };
    }

    /** Node weights for ∫ f(z)·exp(−q·z) dz with f piecewise linear over zs,
        exact for the exponential on each interval. */
    private static void depthWeights(double[] zs, double q, double[] coef) {
        // Coefficients accumulate over shared nodes, so they must start at zero.
        Arrays.fill(coef, 0.0);
        for (int j = 0; j + 1 < zs.length; j++) {
            double h = zs[j + 1] - zs[j];
            double qh = q * h, et = Math.exp(-q * zs[j]);
            double a0, a1;
            // As q·h → 0 both exact weights tend to h/2, the trapezoid rule. The closed form would
            // cancel badly there.
            if (qh < 1e-4) {
                a0 = h / 2;
                a1 = h / 2;
            } else {
                double em = Math.exp(-qh);
                a0 = (1 - em) / q - (1 - em * (1 + qh)) / (q * q * h);
                a1 = (1 - em * (1 + qh)) / (q * q * h);
            }
            coef[j] += et * a0;
            coef[j + 1] += et * a1;
        }
    }

    private static double sinc(double u) {
        return Math.abs(u) < 1e-8 ? 1 - u * u / 6 : Math.sin(u) / u;
    }

    /** A load placement: its forcing, the world position of its frame origin,
        its heading (normalized) and its speed. */
    public record Load(Forcing forcing, double originX, double originZ,
                       double forwardX, double forwardZ, double speed) {
        public Load(Forcing forcing, double originX, double originZ,
                    double forwardX, double forwardZ, double speed) {
            double l = Math.hypot(forwardX, forwardZ);
            if (!(l > 0) || !Double.isFinite(originX) || !Double.isFinite(originZ)
                    || !Double.isFinite(speed))
                throw new IllegalArgumentException("Invalid wake load");
            this.forcing = forcing;
            this.originX = originX;
            this.originZ = originZ;
            this.forwardX = forwardX / l;
            this.forwardZ = forwardZ / l;
            this.speed = speed;
        }
    }

    /** An immutable height snapshot that other threads can read. */
    public record Snapshot(double cornerX, double cornerZ, double spacing, int n,
                           float[] height, double maxElevation) {
        public double centreX() {
            return cornerX + (n / 2) * spacing;
        }

        public double centreZ() {
            return cornerZ + (n / 2) * spacing;
        }

        public double halfSize() {
            return n * spacing / 2;
        }

        /** Bilinear surface height and slopes at world (x,z); zeros outside. */
        public void sample(double x, double z, double[] outHeightSlopeXZ) {
            // Outputs are zeroed first so every early return reports flat water. NaN positions
            // fail the range test. The last row and column read as outside.
            outHeightSlopeXZ[0] = 0;
            outHeightSlopeXZ[1] = 0;
            outHeightSlopeXZ[2] = 0;
            double gx = (x - cornerX) / spacing, gz = (z - cornerZ) / spacing;
            if (!(gx >= 0) || gx >= n - 1 || !(gz >= 0) || gz >= n - 1) return;
            int ix = (int) gx, iz = (int) gz;
            double tx = gx - ix, tz = gz - iz;
            // Heights are stored x-major: index ix·n + iz.
            int p = ix * n + iz;
            double h00 = height[p], h01 = height[p + 1], h10 = height[p + n], h11 = height[p + n + 1];
            outHeightSlopeXZ[0] = (h00 * (1 - tz) + h01 * tz) * (1 - tx) + (h10 * (1 - tz) + h11 * tz) * tx;
            outHeightSlopeXZ[1] = ((h10 - h00) * (1 - tz) + (h11 - h01) * tz) / spacing;
            outHeightSlopeXZ[2] = ((h01 - h00) * (1 - tx) + (h11 - h10) * tx) / spacing;
        }

        public double elevation(double x, double z) {
            double[] out = new double[3];
            sample(x, z, out);
            return out[0];
        }
    }

    private final int n;
    private final double spacing, density, gravity, dt;
    private final Fft2D fft;
    private final double[] k1;                  // per-axis wavenumber (0 at the Nyquist line)
    private final double[] omega, cosOmega, sinOmega, forcingFilter, shortDamping, sponge;
    private final double[] yr, yi, pr, pi, wr, wi; // height & forcing modes; scratch
    private final double[] ar, ai, br, bi;        // per-axis phase factor scratch
    private final double[] out = new double[2];

    private double centreX, centreZ;
    private Load last;
    private boolean started;
    private volatile Snapshot snapshot;

    /** @param depth water depth; pass infinity for deep water. */
    public UnsteadyWake(int n, double spacing, double depth, double density,
                        double gravity, double timeStep) {
        Checks.positive(spacing, "Spacing");
        Checks.positive(density, "Density");
        if (!(depth > 0)) throw new IllegalArgumentException("Depth must be positive (infinite for deep water)");
        Checks.positive(gravity, "Gravity");
        Checks.positive(timeStep, "Time step");
        if (n < 16) throw new IllegalArgumentException("Grid too small");
        this.n = n;
        this.spacing = spacing;
        this.density = density;
        this.gravity = gravity;
        this.dt = timeStep;
        this.fft = new Fft2D(n);
        this.k1 = new double[n];
        for (int i = 0; i < n; i++) {
            int m = i < n / 2 ? i : i - n;
            // Indices from n/2 upward are negative wavenumbers (n = 16: i = 15 gives m = −1). The
            // Nyquist index gets 0, so it has ω = 0 and is treated as empty in step and pressure.
            k1[i] = i == n / 2 ? 0 : 2 * Math.PI * m / (n * spacing);
        }
        double kNyq = Math.PI / spacing;
        omega = new double[n * n];
        cosOmega = new double[n * n];
        sinOmega = new double[n * n];
        forcingFilter = new double[n * n];
        shortDamping = new double[n * n];
        for (int ix = 0; ix < n; ix++)
            for (int iz = 0; iz < n; iz++) {
                int p = ix * n + iz;
                if (ix == n / 2 || iz == n / 2) continue; // Nyquist lines stay zero
                double k = Math.hypot(k1[ix], k1[iz]);
                // With infinite depth, tanh(k·depth) is replaced by 1 because the mean mode has k
                // = 0, and 0·∞ would make ω NaN.
                double tanhK = Double.isInfinite(depth) ? 1 : Math.tanh(k * depth);
                omega[p] = Math.sqrt(gravity * k * tanhK);
                cosOmega[p] = Math.cos(omega[p] * dt);
                sinOmega[p] = Math.sin(omega[p] * dt);
                // The filter is e^−1 at k = 3π/(4·spacing) and about 4.6e-5 at the Nyquist
                // wavenumber. At the diagonal corner it falls below the 1e-12 cut that pressure
                // applies.
                forcingFilter[p] = forcingFilter(k, spacing);
                // ratio is 0 up to 0.8·kNyq and 1 at the diagonal corner √2·kNyq. With dt = 0.05
                // the corner mode keeps exp(−1) ≈ 0.37 per step.
                double ratio = Math.max(0, (k / kNyq - 0.8) / (Math.sqrt(2) - 0.8));
                shortDamping[p] = Math.exp(-SHORT_WAVE_RATE * ratio * ratio * dt);
            }
        this.sponge = new double[n * n];
        // Damping ramps from 1 at the outermost cell to 0 at band cells in. For n = 64, band = 8
        // and cell 4 has d = 0.5, giving 1/8 of SPONGE_RATE. At corners the larger axis value
        // wins.
        int band = n / 8;
        for (int ix = 0; ix < n; ix++)
            for (int iz = 0; iz < n; iz++) {
                double d = Math.max(edge(ix, band), edge(iz, band));
                sponge[ix * n + iz] = Math.exp(-SPONGE_RATE * d * d * d * dt);
            }
        yr = new double[n * n];
        yi = new double[n * n];
        pr = new double[n * n];
        pi = new double[n * n];
        wr = new double[n * n];
        wi = new double[n * n];
        ar = new double[n];
        ai = new double[n];
        br = new double[n];
        bi = new double[n];
        snapshot = new Snapshot(0, 0, spacing, n, new float[n * n], 0);
    }

    /** Super-Gaussian band-limiting factor applied to the forcing at wavenumber k. */
    public static double forcingFilter(double k, double spacing) {
        // 3π/4
        return Math.exp(-Math.pow(k * spacing / 2.356194490192345, 8));
    }

    private double edge(int i, int band) {
        int d = Math.min(i, n - 1 - i);
        return d >= band ? 0 : (double) (band - d) / band;
    }

    public int size() {
        return n;
    }

    public double spacing() {
        return spacing;
    }

    /** The model's fixed time step; one {@link #step} integrates exactly this long. */
    public double timeStep() {
        return dt;
    }

    public double centreX() {
        return centreX;
    }

    public double centreZ() {
        return centreZ;
    }

    public boolean started() {
        return started;
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    /** Restarts from a flat surface with the grid centred on (centreX, centreZ)
        and the given load. */
    public void reset(double centreX, double centreZ, Load load) {
        this.centreX = centreX;
        this.centreZ = centreZ;
        Arrays.fill(yr, 0);
        Arrays.fill(yi, 0);
        pressure(load, centreX - (n / 2) * spacing, centreZ - (n / 2) * spacing);
        last = load;
        started = true;
        snapshot = new Snapshot(centreX - (n / 2) * spacing, centreZ - (n / 2) * spacing, spacing, n,
                new float[n * n], 0);
    }

    /**
     * Advances one fixed time step, moving the grid centre to (x,z). The forcing
     * is evaluated for the mean of this and the previous load, on the grid
     * placed midway between the old and new centres.
     */
    public void step(double x, double z, Load load) {
        if (!started) {
            reset(x, z, load);
            return;
        }
        double vx = (x - centreX) / dt, vz = (z - centreZ) / dt;
        double ox = (x + centreX) / 2 - (n / 2) * spacing;
        double oz = (z + centreZ) / 2 - (n / 2) * spacing;
        // A null load, or the first load after a null one, is used unaveraged. A null load gives
        // zero forcing.
        Load avg = load;
        if (load != null && last != null) {
            double fx = load.forwardX() + last.forwardX(), fz = load.forwardZ() + last.forwardZ();
            // Opposite headings would sum to about zero, which the Load constructor rejects or
            // leaves to rounding, so the new heading is used instead.
            if (Math.hypot(fx, fz) < 1e-6) {
                fx = load.forwardX();
                fz = load.forwardZ();
            }
            avg = new Load(load.forcing(), (load.originX() + last.originX()) / 2,
                    (load.originZ() + last.originZ()) / 2, fx, fz,
                    (load.speed() + last.speed()) / 2);
        }
        // keep the previous forcing modes in the scratch arrays, without allocating
        double[] qr = wr, qi = wi;
        // Copy before calling pressure, because pressure overwrites pr/pi. wr/wi are not otherwise
        // used during a step.
        System.arraycopy(pr, 0, qr, 0, n * n);
        System.arraycopy(pi, 0, qi, 0, n * n);
        pressure(avg, ox, oz);
        for (int m = 0; m < n * n; m++) {
            // Only the change in forcing since the previous step enters the height here. An
            // unchanged load adds nothing.
            yr[m] += (pr[m] - qr[m]) / gravity;
            yi[m] += (pi[m] - qi[m]) / gravity;
        }
        // The phase tables must be filled after pressure, because pressure reuses ar/ai/br/bi as
        // its own scratch.
        for (int i = 0; i < n; i++) {
            // phi is k·(new centre − old centre). It re-expresses the modes on the moved grid so
            // the waves stay put in world space.
            double phi = k1[i] * vx * dt;
            ar[i] = Math.cos(phi);
            ai[i] = Math.sin(phi);
            phi = k1[i] * vz * dt;
            br[i] = Math.cos(phi);
            bi[i] = Math.sin(phi);
        }
        for (int ix = 0; ix < n; ix++)
            for (int iz = 0; iz < n; iz++) {
                int p = ix * n + iz;
                double w = omega[p];
                // The k = 0 mean mode also has ω = 0, so the mean surface level is held at zero as
                // well.
                if (w == 0) {
                    yr[p] = 0; // Nyquist lines carry no waves
                    yi[p] = 0;
                    continue;
                }
                double doppler = k1[ix] * vx + k1[iz] * vz;
                // Since the shift phase equals doppler·Δt, eR + i·eI below is exp(i·λ·Δt).
                double lam = doppler - w;
                double shr = ar[ix] * br[iz] - ai[ix] * bi[iz];
                double shi = ar[ix] * bi[iz] + ai[ix] * br[iz];
                double eR = shr * cosOmega[p] + shi * sinOmega[p];
                double eI = shi * cosOmega[p] - shr * sinOmega[p];
                // particular integral; series form near resonance (λ·Δt → 0)
                double phR, phI, dx = lam * dt;
                // The exact form (e^{iλΔt} − 1)/(iλ) loses precision as λ → 0, which happens for
                // waves that stay stationary relative to the moving grid. The series keeps ∫₀^Δt
                // e^{iλs} ds correct to second order in λΔt.
                if (Math.abs(dx) < 1e-3) {
                    phR = dt * (1 - dx * dx / 6);
                    phI = dt * dx / 2;
                } else {
                    phR = eI / lam;
                    phI = -(eR - 1) / lam;
                }
                // forcing coefficient −i·doppler·P/g
                double fr = doppler * pi[p] / gravity;
                double fi = -doppler * pr[p] / gravity;
                double nr = eR * yr[p] - eI * yi[p] + fr * phR - fi * phI;
                double ni = eR * yi[p] + eI * yr[p] + fr * phI + fi * phR;
                yr[p] = nr * shortDamping[p];
                yi[p] = ni * shortDamping[p];
            }
        // The centre moves only after propagation, so the new snapshot's corner uses the new (x,
        // z).
        centreX = x;
        centreZ = z;
        last = load;
        // The sponge and the published height work in physical space. Only the real part is
        // published; the imaginary part is damped but kept.
        fft.inverse(yr, yi);
        // A fresh array each step means a Snapshot already handed to another thread never changes.
        float[] h = new float[n * n];
        double max = 0;
        for (int m = 0; m < n * n; m++) { // sponge in physical space, then publish
            yr[m] *= sponge[m];
            yi[m] *= sponge[m];
            h[m] = (float) yr[m];
            max = Math.max(max, Math.abs(yr[m]));
        }
        fft.forward(yr, yi);
        snapshot = new Snapshot(x - (n / 2) * spacing, z - (n / 2) * spacing, spacing, n, h, max);
    }

    /** Spectral pressure modes of the load on the grid with corner (ox, oz),
        band-limited by the forcing filter; Nyquist lines and filtered-out modes
        are zero. */
    private void pressure(Load load, double ox, double oz) {
        if (load == null || load.forcing() == Forcing.NONE) {
            Arrays.fill(pr, 0);
            Arrays.fill(pi, 0);
            return;
        }
        double lx = load.originX() - ox, lz = load.originZ() - oz;
        double c = load.forwardX(), s = load.forwardZ();
        for (int i = 0; i < n; i++) {
            // The e^{−ik·l} phase places the load's frame origin at (lx, lz) from the grid corner.
            ar[i] = Math.cos(k1[i] * lx);
            ai[i] = -Math.sin(k1[i] * lx);
            br[i] = Math.cos(k1[i] * lz);
            bi[i] = -Math.sin(k1[i] * lz);
        }
        // 1/ρ turns pascals into kinematic pressure. 1/spacing² turns the continuous transform
        // into discrete FFT coefficients.
        double scale = 1 / (density * spacing * spacing);
        for (int ix = 0; ix < n; ix++)
            for (int iz = 0; iz < n; iz++) {
                int p = ix * n + iz;
                // Modes with no waves, or filtered to nothing, skip the forcing call.
                if (omega[p] == 0 || forcingFilter[p] < 1e-12) {
                    pr[p] = 0;
                    pi[p] = 0;
                    continue;
                }
                double vx = k1[ix], vz = k1[iz];
                // rotate the world wavevector into the load frame
                load.forcing().transform(vx * c + vz * s, -vx * s + vz * c, load.speed(), out);
                double shr = ar[ix] * br[iz] - ai[ix] * bi[iz];
                double shi = ar[ix] * bi[iz] + ai[ix] * br[iz];
                double f = scale * forcingFilter[p];
                pr[p] = f * (out[0] * shr - out[1] * shi);
                pi[p] = f * (out[0] * shi + out[1] * shr);
            }
    }

    /**
     * Wave resistance at this instant, summed over the spectral height and
     * forcing modes along the last load's heading; zero before any load.
     */
    public double waveResistance() {
        if (last == null) return 0;
        double c = last.forwardX(), s = last.forwardZ();
        double sum = 0;
        for (int ix = 0; ix < n; ix++)
            for (int iz = 0; iz < n; iz++) {
                int p = ix * n + iz;
                // q is the mode of the opposite wavevector; the modulo maps index 0 to itself. For
                // n = 16, ix = 3 pairs with 13.
                int q = ((n - ix) % n) * n + (n - iz) % n;
                // hr, hi are the Hermitian-symmetric part of the height spectrum, the transform of
                // its real part.
                double hr = (yr[p] + yr[q]) / 2, hi = (yi[p] - yi[q]) / 2;
                double lambda = k1[ix] * c + k1[iz] * s;
                // Each term is Re(conj(P)·iλ·H): pressure times the surface slope along the
                // heading.
                sum += pr[p] * (-lambda * hi) + pi[p] * (lambda * hr);
            }
        // By Parseval this divides by n². The ρ·spacing² undoes the scaling applied in pressure.
        return density * spacing * spacing * sum / ((double) n * n);
    }
}
