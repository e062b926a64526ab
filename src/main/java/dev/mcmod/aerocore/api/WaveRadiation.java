package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Heave radiation, diffraction and retardation kernels for floats modelled as hemispheres of their
 * waterplane radius.
 */
public final class WaveRadiation {
    /** Hemisphere added mass and damping coefficients by ka: ka, added mass, damping. */
    private static final double[][] HULME = {
        {0.00, 0.831, 0.0}, {0.05, 0.8764, 0.1036}, {0.10, 0.8627, 0.1816}, {0.20, 0.7938, 0.2793},
        {0.30, 0.7157, 0.3254}, {0.40, 0.6452, 0.3410}, {0.50, 0.5861, 0.3391}, {0.60, 0.5381, 0.3271},
        {0.70, 0.4999, 0.3098}, {0.80, 0.4698, 0.2899}, {0.90, 0.4464, 0.2691}, {1.00, 0.4284, 0.2484},
        {1.20, 0.4047, 0.2096}, {1.40, 0.3924, 0.1756}, {1.60, 0.3871, 0.1469}, {1.80, 0.3864, 0.1229},
        {2.00, 0.3884, 0.1031}, {2.50, 0.3988, 0.0674}, {3.00, 0.4111, 0.0452}, {4.00, 0.4322, 0.0219},
        {5.00, 0.4471, 0.0116}, {6.00, 0.4574, 0.0066}, {7.00, 0.4647, 0.0040}, {8.00, 0.4700, 0.0026},
        {9.00, 0.4740, 0.0017}, {10.00, 0.4771, 0.0012}
    };

    /** Hemisphere exciting-force coefficients by ka: ka, E1, E2, E3. */
    private static final double[][] EXCITATION = {
        {0.00, 1.00000, 0.00000,  1.00000}, {0.01, 0.98766, -0.00015, 0.99335},
        {0.02, 0.97522, -0.00060, 0.98672}, {0.05, 0.93797, -0.00346, 0.96698},
        {0.10, 0.87787, -0.01213, 0.93458}, {0.20, 0.76895, -0.03752, 0.87166},
        {0.30, 0.67522, -0.06610, 0.81124}, {0.40, 0.59423, -0.09333, 0.75329},
        {0.50, 0.52347, -0.11738, 0.69781}, {0.60, 0.46092, -0.13764, 0.64478},
        {0.70, 0.40509, -0.15407, 0.59417}, {0.80, 0.35488, -0.16688, 0.54596},
        {0.90, 0.30948, -0.17639, 0.50012}, {1.00, 0.26826, -0.18292, 0.45662},
        {1.10, 0.23075, -0.18680, 0.41541}, {1.20, 0.19658, -0.18836, 0.37646},
        {1.30, 0.16543, -0.18787, 0.33973}, {1.40, 0.13707, -0.18562, 0.30516},
        {1.50, 0.11127, -0.18183, 0.27270}, {1.60, 0.08786, -0.17675, 0.24231},
        {1.70, 0.06668, -0.17055, 0.21393}, {1.80, 0.04758, -0.16344, 0.18749},
        {1.90, 0.03044, -0.15558, 0.16295}, {2.00, 0.01514, -0.14711, 0.14023},
        {2.10, 0.00156, -0.13818, 0.11928}, {2.20, -0.01040, -0.12891, 0.10002},
        {2.30, -0.02084, -0.11941, 0.08240}, {2.40, -0.02985, -0.10979, 0.06634},
        {2.50, -0.03753, -0.10014, 0.05178}, {2.60, -0.04397, -0.09054, 0.03865},
        {2.70, -0.04924, -0.08106, 0.02687}, {2.80, -0.05344, -0.07177, 0.01638},
        {2.90, -0.05665, -0.06273, 0.00711}, {3.00, -0.05894, -0.05398, -0.00100}
    };

    /** Largest ka covered by the exciting-force table. */
    public static final double MAX_EXCITATION_KA = 3.0;

    /** Hemisphere added mass coefficient as ka goes to infinity. */
    public static final double HEMISPHERE_ADDED_MASS_INFINITY = 0.5;

    /** Length of the radiation memory, in seconds. */
    public static final double MEMORY_SECONDS = 8.0;

    /**
     * Standard gravity.
     */
    private static final double G = 9.80665;
    /**
     * The last row of the damping table; it also caps the kernel's frequency range.
     */
    private static final double MAX_KA = 10.0;

    /** Frequency resolution of the cosine transform behind the kernels. */
    private static final int FREQUENCIES = 800;

    private WaveRadiation() {
    }

    /** Hemisphere added mass coefficient; {@code ka} is the wavenumber times the waterplane radius. */
    public static double hemisphereAddedMass(double ka) {
        Checks.nonnegative(ka, "ka");
        // At ka = 10 this matches the table's last row; ka = 20 gives 0.5 - 0.0229·0.5 ≈ 0.4886.
        if (ka > MAX_KA) {
            // Above the table the deficit from the limit of one half falls off as ka^-1.
            return HEMISPHERE_ADDED_MASS_INFINITY - (HEMISPHERE_ADDED_MASS_INFINITY - HULME[HULME.length - 1][1]) * MAX_KA / ka;
        }
        return interpolate(ka, 1);
    }

    /** Hemisphere radiation damping coefficient. */
    public static double hemisphereDamping(double ka) {
        Checks.nonnegative(ka, "ka");
        // Continuous at ka = 10; ka = 20 gives 0.0012/16 = 0.000075.
        if (ka > MAX_KA) {
            // Above the table the damping falls off as ka^-4.
            return HULME[HULME.length - 1][2] * Math.pow(MAX_KA / ka, 4.0);
        }
        return interpolate(ka, 2);
    }

    /** Exciting-force coefficients {@code {E1, E2}} of a heaving hemisphere at the given ka. */
    public static double[] hemisphereExcitation(double ka) {
        Checks.nonnegative(ka, "ka");
        if (ka > MAX_EXCITATION_KA) {
            // Only the diffraction coefficients are extended past the table.
            throw new IllegalArgumentException("Exciting-force table ends at ka = 3");
        }
        return new double[]{interpolateExcitation(ka, 1), interpolateExcitation(ka, 2)};
    }

    /** Froude-Krylov exciting-force coefficient of a heaving hemisphere. */
    public static double hemisphereFroudeKrylov(double ka) {
        Checks.nonnegative(ka, "ka");
        if (ka > MAX_EXCITATION_KA) {
            throw new IllegalArgumentException("Exciting-force table ends at ka = 3");
        }
        return interpolateExcitation(ka, 3);
    }

    /**
     * Diffraction coefficients {@code {E1 - E3, E2}} of a heaving hemisphere. Beyond the table they
     * are held at its last row and faded out linearly, reaching zero at ka = 4.
     */
    public static double[] hemisphereDiffraction(double ka) {
        Checks.nonnegative(ka, "ka");
        double fade = 1.0;
        if (ka > MAX_EXCITATION_KA) {
            // The fade is 1 at ka = 3, so it joins the table; ka = 3.5 gives 0.5.
            fade = Math.max(0.0, 4.0 - ka);
            ka = MAX_EXCITATION_KA;
        }
        return new double[]{
            fade * (interpolateExcitation(ka, 1) - interpolateExcitation(ka, 3)),
            fade * interpolateExcitation(ka, 2)
        };
    }

    /**
     * Diffraction heave force on a float of the given waterplane radius at {@code (x, z)} and time
     * {@code t}, summed over the wave components.
     */
    public static double heaveDiffraction(WaveField waves, double x, double z, double t,
                                          double waterplaneRadiusM, double densityKgPerM3) {
        Checks.nonnegative(waterplaneRadiusM, "Waterplane radius");
        Checks.nonnegative(densityKgPerM3, "Density");
        if (waterplaneRadiusM == 0.0 || waves.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (LinearWave wave : waves.components()) {
            // Each component uses its own ka, so components with ka of 4 or more add nothing.
            double[] d = hemisphereDiffraction(wave.wavenumber() * waterplaneRadiusM);
            double theta = wave.phaseAt(x, z, t);
            sum += wave.amplitudeM() * (d[0] * Math.cos(theta) - d[1] * Math.sin(theta));
        }
        // ρ·g·π·a² is the hydrostatic force per metre of amplitude on the waterplane area.
        return densityKgPerM3 * G * Math.PI * waterplaneRadiusM * waterplaneRadiusM * sum;
    }

    /**
     * Heave radiation damping per density of a hemisphere of the given waterplane radius at angular
     * frequency {@code omega}.
     */
    public static double heaveDampingPerDensity(double waterplaneRadiusM, double omega) {
        Checks.nonnegative(waterplaneRadiusM, "Waterplane radius");
        Checks.nonnegative(omega, "Angular frequency");
        // Zero frequency gives zero damping, which the kernel's first trapezoid sample relies on.
        if (waterplaneRadiusM == 0.0 || omega == 0.0) {
            return 0.0;
        }
        // ka comes from the deep-water dispersion k = ω²/g; (2/3)πa³ is the hemisphere's volume,
        // so multiplying by density gives the damping.
        double a = waterplaneRadiusM;
        // 2.0943951023931953 is (2/3)π.
        return 2.0943951023931953 * a * a * a * omega * hemisphereDamping(omega * omega * a / G);
    }

    /**
     * Waterplane radius of a sphere with the given fraction {@code wetFraction} of its volume under
     * water.
     */
    public static double waterplaneRadius(double sphereRadiusM, double wetFraction) {
        Checks.positive(sphereRadiusM, "Radius");
        // NaN is rejected explicitly, since comparisons with NaN are false.
        if (!Double.isFinite(wetFraction) || wetFraction < 0.0 || wetFraction > 1.0) {
            throw new IllegalArgumentException("Wet fraction must be in [0,1]");
        }
        if (wetFraction == 0.0 || wetFraction == 1.0) {
            // A dry or fully submerged sphere has no waterplane.
            return 0.0;
        }
        double low = 0.0;
        double high = 2.0 * sphereRadiusM;
        double r3 = 4.0 * Math.pow(sphereRadiusM, 3.0);
        // Bisect the submerged cap height for the wanted volume fraction h^2 (3R - h) / 4R^3.
        for (int i = 0; i < 60; ++i) {
            double h = 0.5 * (low + high);
            // The fraction rises monotonically from 0 at h = 0 to 1 at h = 2R, so the bracket
            // always holds the root; 60 halvings shrink it by 2^60.
            if (h * h * (3.0 * sphereRadiusM - h) / r3 < wetFraction) {
                low = h;
            } else {
                high = h;
            }
        }
        double h = 0.5 * (low + high);
        // This is the chord radius at cap height h; max absorbs tiny negative rounding. R = 1 with
        // a fraction of 0.5 gives h = 1 and a radius of 1.
        return Math.sqrt(Math.max(0.0, h * (2.0 * sphereRadiusM - h)));
    }

    /**
     * Retardation kernel of the vertical force on float {@code i} from the velocity of float {@code j}
     * at delays {@code n·dt}, where {@code distanceM} is the centre separation:
     *
     * <pre>K(t) = 2/π ∫ sqrt(B_i B_j) J0(k r) cos(ω t) dω</pre>
     */
    public static double[] kernel(double ai, double aj, double distanceM, double dt, int count) {
        Checks.nonnegative(ai, "Radius");
        Checks.nonnegative(aj, "Radius");
        Checks.nonnegative(distanceM, "Distance");
        Checks.positive(dt, "Time step");
        // A count of zero gives an empty kernel; a negative count throws
        // NegativeArraySizeException.
        double[] k = new double[count];
        // A zero radius has no damping, so the kernel is all zeros, which the memory later skips.
        if (ai == 0.0 || aj == 0.0) {
            return k;
        }
        // Frequencies are integrated up to ka = 10 on the smaller float.
        double maxOmega = Math.sqrt(G * MAX_KA / Math.min(ai, aj));
        // With a smaller radius of 1, maxOmega = sqrt(9.80665·10) ≈ 9.90 rad/s and dw ≈ 0.0124
        // rad/s.
        double dw = maxOmega / FREQUENCIES;
        // Weights carry the trapezoid rule, both ends halved, and the 2/pi.
        double[] weight = new double[FREQUENCIES + 1];
        for (int m = 0; m <= FREQUENCIES; ++m) {
            double omega = m * dw;
            // omega²/G is the deep-water wavenumber, so the Bessel argument is k·r. At m = 0 the
            // damping is zero, so that weight is zero.
            double b = Math.sqrt(heaveDampingPerDensity(ai, omega) * heaveDampingPerDensity(aj, omega))
                    * besselJ0(omega * omega / G * distanceM);
            weight[m] = (m == 0 || m == FREQUENCIES ? 0.5 : 1.0) * dw * 2.0 / Math.PI * b;
        }
        // Chebyshev recurrence cos((m+1)x) = 2 cos(x) cos(mx) - cos((m-1)x) down the frequency axis,
        // instead of a cos per sample.
        double[] twoCos = new double[count];
        double[] previous = new double[count];
        double[] current = new double[count];
        for (int n = 0; n < count; ++n) {
            // The angle step for delay n·dt is x = dw·n·dt, so cos(ω_m t_n) = cos(m·x).
            double c = Math.cos(dw * n * dt);
            twoCos[n] = 2.0 * c;
            // Seeding previous with cos(x), which equals cos(-x), makes the first recurrence step
            // give 2·cos(x)·1 - cos(x) = cos(x) for m = 1.
            previous[n] = c;
            current[n] = 1.0;
        }
        for (int m = 0; m <= FREQUENCIES; ++m) {
            double w = weight[m];
            for (int n = 0; n < count; ++n) {
                double c = current[n];
                // Accumulate before advancing, so weight m always meets cos(m·x).
                k[n] += w * c;
                current[n] = twoCos[n] * c - previous[n];
                previous[n] = c;
            }
        }
        return k;
    }

    /**
     * Bessel function of the first kind, order zero, by polynomial approximations for |x| <= 3 and
     * beyond.
     */
    static double besselJ0(double x) {
        // J0 is even, so only |x| enters the far branch.
        double ax = Math.abs(x);
        if (ax <= 3.0) {
            // y is (x/3)².
            double y = x / 3.0 * (x / 3.0);
            return 1.0 + y * (-2.2499997 + y * (1.2656208 + y * (-0.3163866 + y * (0.0444479 + y * (-0.0039444 + y * 0.00021)))));
        }
        // y = 3/|x| lies below 1 on this branch.
        double y = 3.0 / ax;
        double f = 0.79788456 + y * (-0.00000077 + y * (-0.00552740 + y * (-0.00009512 + y * (0.00137237 + y * (-0.00072805 + y * 0.00014476)))));
        double theta = ax - 0.78539816 + y * (-0.04166397 + y * (-0.00003954 + y * (0.00262573 + y * (-0.00054125 + y * (-0.00029333 + y * 0.00013558)))));
        return f * Math.cos(theta) / Math.sqrt(ax);
    }

    /** {@code column} is 1 for E1, 2 for E2 and 3 for the heave Froude-Krylov E3. */
    private static double interpolateExcitation(double ka, int column) {
        // Linear between rows whose ka column rises; a ka on a node returns that row, and past the
        // end the last row.
        for (int i = 1; i < EXCITATION.length; ++i) {
            if (ka <= EXCITATION[i][0]) {
                double t = (ka - EXCITATION[i - 1][0]) / (EXCITATION[i][0] - EXCITATION[i - 1][0]);
                return EXCITATION[i - 1][column] + t * (EXCITATION[i][column] - EXCITATION[i - 1][column]);
            }
        }
        return EXCITATION[EXCITATION.length - 1][column];
    }

    private static double interpolate(double ka, int column) {
        for (int i = 1; i < HULME.length; ++i) {
            if (ka <= HULME[i][0]) {
                double t = (ka - HULME[i - 1][0]) / (HULME[i][0] - HULME[i - 1][0]);
                return HULME[i - 1][column] + t * (HULME[i][column] - HULME[i - 1][column]);
            }
        }
        return HULME[HULME.length - 1][column];
    }

    private record KernelKey(double a, double b, double distanceM, double dt, int count) {
    }

    /**
     * Kernels shared between memories, keyed by the ordered radii, spacing and sampling; the least
     * recently used entries are dropped beyond 1024.
     */
    private static final Map<KernelKey, double[]> KERNELS = Collections.synchronizedMap(
            new LinkedHashMap<KernelKey, double[]>(64, 0.75f, true) {
                // Access order plus this override makes the map drop the least recently used
                // kernel.
                @Override
                protected boolean removeEldestEntry(Map.Entry<KernelKey, double[]> eldest) {
                    return size() > 1024;
                }
            });

    /** Below this radius radii snap to a fixed step, above it to a geometric grid. */
    private static final double SNAP_LINEAR = 0.25;
    private static final double SNAP_STEP = 0.005;
    private static final double SNAP_RATIO = 1.02;

    static double[] sharedKernel(double ai, double aj, double distanceM, double dt, int count) {
        // The kernel is symmetric in the two radii through sqrt(B_i B_j), so ordering them lets
        // (ai, aj) and (aj, ai) share one entry.
        KernelKey key = new KernelKey(Math.min(ai, aj), Math.max(ai, aj), distanceM, dt, count);
        double[] k = KERNELS.get(key);
        // Get and put are separate synchronized calls, so two threads may both build the same
        // kernel; the computation is deterministic and either array serves.
        if (k == null) {
            k = kernel(key.a(), key.b(), distanceM, dt, count);
            KERNELS.put(key, k);
        }
        return k;
    }

    /** Round a waterplane radius onto the kernel grid. */
    static double snapRadius(double radius) {
        // NaN, negative and zero radii all snap to zero, as the negated comparison is true for
        // NaN.
        if (!(radius > 0.0)) {
            return 0.0;
        }
        if (radius < SNAP_LINEAR) {
            // For example 0.1234 rounds to 25 steps, giving 0.125.
            return Math.round(radius / SNAP_STEP) * SNAP_STEP;
        }
        // For example 0.5 is about 35.003 ratio steps above 0.25, giving 0.25·1.02^35 ≈ 0.49997.
        return SNAP_LINEAR * Math.pow(SNAP_RATIO, Math.round(Math.log(radius / SNAP_LINEAR) / Math.log(SNAP_RATIO)));
    }

    /**
     * Radiation memory of a set of floats: heave velocity histories convolved with retardation
     * kernels built for lowpassed waterplane radii.
     */
    public static final class Memory {
        /** Time constant of the radius lowpass, in seconds. */
        private static final double RADIUS_TIME_CONSTANT = 0.5;
        /** Kernels are rebuilt once a radius moves this far, absolute or relative to its reference. */
        private static final double RECOMPUTE_TOLERANCE = 0.01;
        private static final double RECOMPUTE_FRACTION = 0.03;

        private final double dt;
        private final int count;
        private final int floats;
        private final double[][] distance;
        private final double[][] history;
        /** Lowpassed waterplane radii. */
        private final double[] radii;
        /** The radius the kernels were last built for; they only follow it once it has gone somewhere. */
        private final double[] reference;
        /** Latest waterplane radii, unlagged. */
        private final double[] instant;
        private double[][][] kernels;
        private boolean[][] zero;
        /**
         * Index of the newest velocity sample in each history ring.
         */
        private int head;

        public Memory(List<Vec3d> floatPositionsLocal, double dt) {
            Checks.positive(dt, "Time step");
            this.dt = dt;
            this.floats = floatPositionsLocal.size();
            // Samples cover delays 0 to MEMORY_SECONDS inclusive; dt = 0.25 gives 32 + 1 = 33.
            this.count = (int) Math.ceil(MEMORY_SECONDS / dt) + 1;
            this.distance = new double[floats][floats];
            for (int i = 0; i < floats; ++i) {
                for (int j = 0; j < floats; ++j) {
                    Vec3d d = floatPositionsLocal.get(i).subtract(floatPositionsLocal.get(j));
                    // Only the horizontal x and z separation counts; height differences are
                    // ignored.
                    distance[i][j] = Math.hypot(d.x(), d.z());
                }
            }
            this.history = new double[floats][count];
            this.radii = new double[floats];
            this.reference = new double[floats];
            this.instant = new double[floats];
            this.kernels = new double[floats][floats][];
            this.zero = new boolean[floats][floats];
            // Radii start at zero, so every kernel is all zeros and skipped until radii grow or
            // prime sets them.
            rebuild(true);
        }

        public double timeStep() {
            return dt;
        }

        /** A copy of the lowpassed waterplane radii. */
        public double[] effectiveRadii() {
            return radii.clone();
        }

        /** Take over the state of another memory built for the same floats and time step. */
        public void copyFrom(Memory other) {
            // The step and geometry must match exactly, since kernels and histories are indexed by
            // them.
            if (other.dt != dt || other.floats != floats || other.count != count
                    || !Arrays.deepEquals(other.distance, distance)) {
                throw new IllegalArgumentException("A radiation memory can only take over one of the same floats");
            }
            for (int i = 0; i < floats; ++i) {
                System.arraycopy(other.history[i], 0, history[i], 0, count);
                // Row arrays are cloned, but the kernel arrays themselves stay shared, as they are
                // with the cache.
                kernels[i] = other.kernels[i].clone();
                zero[i] = other.zero[i].clone();
            }
            System.arraycopy(other.radii, 0, radii, 0, floats);
            System.arraycopy(other.reference, 0, reference, 0, floats);
            System.arraycopy(other.instant, 0, instant, 0, floats);
            head = other.head;
        }

        /**
         * Radiation force on each float: the kernels convolved with the velocity histories by the
         * trapezoid rule over the memory, newest sample first.
         */
        public double[] verticalForces(double densityKgPerM3) {
            Checks.nonnegative(densityKgPerM3, "Density");
            double[] forces = new double[floats];
            for (int i = 0; i < floats; ++i) {
                double sum = 0.0;
                for (int j = 0; j < floats; ++j) {
                    if (zero[i][j]) {
                        continue;
                    }
                    double[] k = kernels[i][j];
                    double[] w = history[j];
                    double partial = 0.5 * k[0] * w[head];
                    int n = 1;
                    // Walk back from the newest sample to index 0; the next loop continues from
                    // the end of the ring. Together they visit every sample once, delays 0 to
                    // (count-1)·dt.
                    for (int index = head - 1; index >= 0 && n < count - 1; index--, n++) {
                        partial += k[n] * w[index];
                    }
                    // Wrap around the ring buffer for the older samples.
                    int index = count - 1;
                    for (; n < count - 1; n++) {
                        partial += k[n] * w[index];
                        index--;
                    }
                    // The oldest sample sits just after head and takes the other half trapezoid
                    // weight.
                    partial += 0.5 * k[count - 1] * w[(head + 1) % count];
                    sum += partial;
                }
                // The kernel is per density, hence the density factor; dt is the trapezoid step
                // and the minus sign opposes the velocity history.
                forces[i] = -densityKgPerM3 * dt * sum;
            }
            return forces;
        }

        /**
         * Push one step of heave velocities and current waterplane radii, lowpass the radii and
         * rebuild the kernels once they have moved.
         */
        public void record(double[] verticalVelocities, double[] waterplaneRadii) {
            if (verticalVelocities.length != floats || waterplaneRadii.length != floats) {
                throw new IllegalArgumentException("One value per float is required");
            }
            // Advancing first keeps head on the newest sample and overwrites the oldest one.
            head = (head + 1) % count;
            // expm1 keeps the blend accurate for small steps; dt = 0.25 gives 1 - e^-0.5 ≈ 0.393.
            double blend = -Math.expm1(-dt / RADIUS_TIME_CONSTANT);
            boolean stale = false;
            for (int i = 0; i < floats; ++i) {
                if (!Double.isFinite(verticalVelocities[i])) {
                    throw new IllegalArgumentException("Velocity must be finite");
                }
                Checks.nonnegative(waterplaneRadii[i], "Waterplane radius");
                history[i][head] = verticalVelocities[i];
                instant[i] = waterplaneRadii[i];
                radii[i] += blend * (waterplaneRadii[i] - radii[i]);
                // Staleness compares the lowpassed radius with the reference; reference 0.5 allows
                // 0.015, reference 0.2 allows the floor of 0.01.
                stale |= Math.abs(radii[i] - reference[i]) > Math.max(RECOMPUTE_TOLERANCE, RECOMPUTE_FRACTION * reference[i]);
            }
            if (stale) {
                rebuild(true);
            }
        }

        /** Radiation loads at the given local points, along {@code up}. */
        public List<AppliedForce> loadsAt(RigidBodyState state, RigidBodyProperties props,
                                          List<Vec3d> localPoints, Vec3d up, double densityKgPerM3) {
            if (localPoints.size() != floats) {
                throw new IllegalArgumentException("One point per float is required");
            }
            double[] forces = verticalForces(densityKgPerM3);
            List<AppliedForce> loads = new ArrayList<>();
            for (int i = 0; i < floats; ++i) {
                // Floats with zero force are left out, so the list need not line up with the
                // floats.
                if (forces[i] == 0.0) {
                    continue;
                }
                loads.add(new AppliedForce(AppliedForce.Kind.RADIATION,
                        state.worldOffset(props, localPoints.get(i)), up.scale(forces[i])));
            }
            return loads;
        }

        /** Push velocities and waterplane radii at the points {@link #loadsAt} charges. */
        public void recordAt(RigidBodyState state, RigidBodyProperties props,
                             List<Vec3d> localPoints, Vec3d up, double[] waterplaneRadii) {
            double[] w = new double[floats];
            Vec3d omega = state.angularVelocity(props);
            for (int i = 0; i < floats; ++i) {
                Vec3d r = state.worldOffset(props, localPoints.get(i));
                // Vertical velocity of the point: body velocity plus ω × r, projected on up.
                w[i] = state.velocity().add(omega.cross(r)).dot(up);
            }
            record(w, waterplaneRadii);
        }

        /** Radiation loads at each sphere's centre, along {@code up}. */
        public List<AppliedForce> loads(RigidBodyState state, RigidBodyProperties props,
                                        List<BuoyantSphere> spheres, Vec3d up, double densityKgPerM3) {
            if (spheres.size() != floats) {
                throw new IllegalArgumentException("One sphere per float is required");
            }
            double[] forces = verticalForces(densityKgPerM3);
            List<AppliedForce> loads = new ArrayList<>();
            for (int i = 0; i < floats; ++i) {
                if (forces[i] == 0.0) {
                    continue;
                }
                loads.add(new AppliedForce(AppliedForce.Kind.RADIATION,
                        state.worldOffset(props, spheres.get(i).offset()), up.scale(forces[i])));
            }
            return loads;
        }

        /**
         * Diffraction heave loads at each sphere's centre for its latest waterplane radius, along the
         * world vertical.
         */
        public List<AppliedForce> diffractionLoads(RigidBodyState state, RigidBodyProperties props,
                                                   List<BuoyantSphere> spheres, double densityKgPerM3,
                                                   WaveField waves, double timeSeconds) {
            if (spheres.size() != floats) {
                throw new IllegalArgumentException("One sphere per float is required");
            }
            List<AppliedForce> loads = new ArrayList<>();
            if (waves.isEmpty()) {
                return loads;
            }
            for (int i = 0; i < floats; ++i) {
                // Diffraction uses the unlagged radius; dry floats are skipped.
                if (instant[i] == 0.0) {
                    continue;
                }
                Vec3d r = state.worldOffset(props, spheres.get(i).offset());
                // Waves are sampled at the sphere centre's world position.
                Vec3d center = state.position().add(r);
                double force = heaveDiffraction(waves, center.x(), center.z(), timeSeconds, instant[i], densityKgPerM3);
                loads.add(new AppliedForce(AppliedForce.Kind.INERTIA, r, Vec3d.Y.scale(force)));
            }
            return loads;
        }

        /** Push velocities and the radii implied by each sphere's wet fraction this tick. */
        public void record(RigidBodyState state, RigidBodyProperties props,
                           List<BuoyantSphere> spheres, Vec3d up, List<Double> wetFractions) {
            double[] w = new double[floats];
            double[] a = new double[floats];
            Vec3d omega = state.angularVelocity(props);
            for (int i = 0; i < floats; ++i) {
                BuoyantSphere sphere = spheres.get(i);
                Vec3d r = state.worldOffset(props, sphere.offset());
                w[i] = state.velocity().add(omega.cross(r)).dot(up);
                // Wet fractions outside [0,1] throw; dry or fully wet spheres get radius zero.
                a[i] = waterplaneRadius(sphere.radiusM(), wetFractions.get(i));
            }
            record(w, a);
        }

        /** Set the starting waterplane radii and rebuild the kernels for them on the snapped grid. */
        public void prime(double[] waterplaneRadii) {
            if (waterplaneRadii.length != floats) {
                throw new IllegalArgumentException("One value per float is required");
            }
            for (double r : waterplaneRadii) {
                Checks.nonnegative(r, "Waterplane radius");
            }
            // The velocity history is left as is.
            System.arraycopy(waterplaneRadii, 0, radii, 0, floats);
            System.arraycopy(waterplaneRadii, 0, instant, 0, floats);
            rebuild(true);
        }

        /** Set the waterplane radii and rebuild the kernels for them exactly, without snapping. */
        public void setRadii(double[] waterplaneRadii) {
            System.arraycopy(waterplaneRadii, 0, radii, 0, floats);
            System.arraycopy(waterplaneRadii, 0, instant, 0, floats);
            // Without snapping the reference equals the radii exactly, and the shared cache is
            // keyed on those raw values.
            rebuild(false);
        }

        private void rebuild(boolean snap) {
            for (int i = 0; i < floats; ++i) {
                reference[i] = snap ? snapRadius(radii[i]) : radii[i];
            }
            double[][][] next = new double[floats][floats][];
            for (int i = 0; i < floats; ++i) {
                // Only j <= i is built; the kernel is symmetric, so the mirror entry gets the same
                // array.
                for (int j = 0; j <= i; ++j) {
                    // Reuse a kernel already built for a pair with the same radii and spacing.
                    double[] k = null;
                    for (int p = 0; p <= i && k == null; ++p) {
                        for (int q = 0; q <= p && k == null; ++q) {
                            // Only strictly earlier pairs are searched, which are already filled.
                            // The search costs up to the fourth power of the float count.
                            if (p < i || q < j) {
                                // Exact double equality; snapped references make equal radii land
                                // on the same value.
                                if (next[p][q] != null && reference[p] == reference[i] && reference[q] == reference[j]
                                        && distance[p][q] == distance[i][j]) {
                                    k = next[p][q];
                                }
                            }
                        }
                    }
                    if (k == null) {
                        // Otherwise from the cache shared between memories.
                        k = sharedKernel(reference[i], reference[j], distance[i][j], dt, count);
                    }
                    next[i][j] = k;
                    next[j][i] = k;
                }
            }
            // Kernels and the zero flags are replaced with new arrays rather than written in
            // place.
            kernels = next;
            boolean[][] none = new boolean[floats][floats];
            for (int i = 0; i < floats; ++i) {
                for (int j = 0; j < floats; ++j) {
                    boolean allZero = true;
                    for (double v : next[i][j]) {
                        if (v != 0.0) {
                            allZero = false;
                            break;
                        }
                    }
                    // A pair with a zero reference radius gets an all-zero kernel and is skipped
                    // in verticalForces.
                    none[i][j] = allZero;
                }
            }
            zero = none;
        }
    }
}
