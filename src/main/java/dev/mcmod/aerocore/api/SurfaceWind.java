package dev.mcmod.aerocore.api;

import java.util.SplittableRandom;

/**
 * Logarithmic wind profile for open land and dense canopy, with terrain speed-up.
 *
 * <p>All heights are metres above ground. Inputs are the open-terrain wind at 10 m
 * over the {@linkplain #REFERENCE_ROUGHNESS reference} roughness class. Below the
 * blending height the profile follows the local roughness; above it, the open-terrain
 * profile.
 */
public final class SurfaceWind {

    /** von Kármán constant. */
    public static final double KARMAN = 0.40;

    /** roughness length fixing the reference speed. */
    public static final double REFERENCE_ROUGHNESS = 0.03;

    /**
     * Roughness lengths in metres for terrain classes; OPEN equals REFERENCE_ROUGHNESS.
     */
    public static final double SEA = 0.0002;
    public static final double SMOOTH = 0.005;
    public static final double OPEN = 0.03;
    public static final double ROUGHLY_OPEN = 0.10;
    public static final double ROUGH = 0.25;
    public static final double VERY_ROUGH = 0.5;
    public static final double CLOSED = 1.0;
    public static final double CHAOTIC = 2.0;

    /** Height above which the profile no longer depends on the local ground, m. */
    public static final double BLENDING_HEIGHT = 60.0;

    /** Extrapolation ceiling, m. */
    public static final double TOP_HEIGHT = 200.0;

    /** Canopy profile steepness. */
    public static final double CANOPY_ATTENUATION = 2.0;

    /** Hill speed-up factor. */
    public static final double HILL_B = 1.6;

    /** Decay rate of the hill speed-up with height. */
    public static final double HILL_A = 4.0;

    /** Upper limit for the hill slope ratio. */
    public static final double MAX_HILL_SLOPE = 0.5;

    /** Lowest height the profile is evaluated at, m; also the calm-wind threshold, m/s. */
    private static final double LOWEST = 0.1;

    private SurfaceWind() {}

    /**
     * Logarithmic profile anchored at 10 m, for open terrain.
     *
     * @param u10Open open-terrain wind at 10 m, m/s
     * @param heightM height above ground, m (clamped to [0.1, 200])
     */
    public static double reference(double u10Open, double heightM) {
        // The clamp keeps z ≥ 0.1, above the reference roughness, so the log stays positive. At 60
        // m the factor is ln 2000 / ln 333.3 ≈ 1.31.
        double z = Math.clamp(heightM, LOWEST, TOP_HEIGHT);
        return u10Open * Math.log(z / REFERENCE_ROUGHNESS)
                / Math.log(10.0 / REFERENCE_ROUGHNESS);
    }

    /**
     * Local wind profile, m/s.
     * Logarithmic law switched to exponential attenuation inside the canopy.
     *
     * @param u10Open open-terrain wind at 10 m, m/s
     * @param heightM height above ground, m
     * @param z0 roughness length, m
     * @param displacementM zero-plane displacement height, m
     * @param canopyM canopy top above ground, or 0 for open land
     */
    public static double speed(double u10Open, double heightM, double z0,
            double displacementM, double canopyM) {
        // The negated test also maps NaN to calm.
        if (!(u10Open > 0)) {
            return 0.0;
        }
        // At and above the blending height the local ground no longer matters.
        if (heightM >= BLENDING_HEIGHT) {
            return reference(u10Open, heightM);
        }
        // Profile integration constant c = U(H0) / ln((H0 − d)/z0) at the blending
        // height, so both branches match there by construction.
        double blend = reference(u10Open, BLENDING_HEIGHT);
        double scale = blend / Math.log((BLENDING_HEIGHT - displacementM) / z0);
        if (canopyM > 0 && heightM < canopyM) {
            // Exponential decay below the canopy top, continuous with the log profile there.
            double top = scale * Math.log(Math.max(canopyM - displacementM, z0 * Math.E) / z0);
            // At the canopy top the exponent is 0; at ground level the speed is e^-2 ≈ 0.135 of
            // the top value.
            return top * Math.exp(CANOPY_ATTENUATION * (Math.max(heightM, 0) / canopyM - 1));
        }
        // The z0·e floor keeps the log ≥ 1 at or below the displacement height, so speed stays
        // finite and positive.
        double above = Math.max(heightM - displacementM, z0 * Math.E);
        return scale * Math.log(above / z0);
    }

    /** Friction velocity U*, m/s: the momentum flux a surface extracts from the flow. */
    public static double frictionVelocity(double u10Open, double z0, double displacementM) {
        // Same scale as speed(), multiplied by κ.
        return KARMAN * reference(u10Open, BLENDING_HEIGHT)
                / Math.log((BLENDING_HEIGHT - displacementM) / z0);
    }

    /**
     * Wind at 10 m over open water, where there is no terrain to anchor a roughness length.
     *
     * <p>The water roughness depends on the wind itself (via {@link SeaWind}), so the
     * 10 m speed is found by fixed-point iteration: a guess yields a roughness, which
     * yields a new 10 m speed from the blending-height wind. The wind passed to
     * {@link SeaWind} is capped at 30 m/s.
     */
    public static double overWater(double u10Open) {
        if (!(u10Open > 0)) {
            return 0.0;
        }
        if (u10Open < LOWEST) {
            // Scale through the origin: a flat fallback below the threshold would let the
            // resistance curve jump on a calm.
            return u10Open / LOWEST * overWater(LOWEST);
        }
        double blend = reference(u10Open, BLENDING_HEIGHT);
        double u10 = u10Open;
        // If 30 iterations do not reach the 1e-9 tolerance, the last iterate is returned.
        for (int iteration = 0; iteration < 30; iteration++) {
            double uStar = SeaWind.frictionVelocity(Math.min(u10, 30.0));
            double z0 = SeaWind.roughness(uStar, Math.min(u10, 30.0));
            // This log profile runs through the fixed blending-height wind with the current water
            // roughness, giving u10 = blend·ln(10/z0)/ln(60/z0).
            double next = blend * Math.log(10.0 / z0)
                    / Math.log(BLENDING_HEIGHT / z0);
            if (Math.abs(next - u10) < 1e-9) {
                return next;
            }
            u10 = next;
        }
        return u10;
    }

    /**
     * Turbulence intensity 1/ln((z − d)/z0), with the height above the displacement
     * capped at {@link #TOP_HEIGHT}.
     */
    public static double intensity(double heightM, double z0, double displacementM) {
        double above = Math.max(heightM - displacementM, z0 * Math.E);
        // Example: z0 = 0.03 far aloft gives 1/ln(200/0.03) ≈ 0.114.
        return 1.0 / Math.log(Math.min(above, TOP_HEIGHT) / z0);
    }

    /**
     * Fractional speed-up over a gentle hill:
     * crestShare · HILL_B · slope · exp(−HILL_A · Z/λ), with slope = H/λ capped at
     * {@link #MAX_HILL_SLOPE}.
     *
     * @param hillHeightM crest height above the base, m
     * @param halfLengthM horizontal half-length of the slope, m (> 0)
     * @param heightM height above the local ground, m
     * @param crestShare fractional position across the crown (1 at crest, 0 at foot),
     *                   clamped to [0, 1]
     */
    public static double hillSpeedUp(double hillHeightM, double halfLengthM, double heightM,
            double crestShare) {
        if (!(hillHeightM > 0) || !(halfLengthM > 0)) {
            return 0.0;
        }
        // Example: a 30 m hill over 100 m gives slope 0.3, and at ground on the crest 1.6·0.3 =
        // 0.48, a 48% speed-up.
        double slope = Math.min(hillHeightM / halfLengthM, MAX_HILL_SLOPE);
        return Math.clamp(crestShare, 0.0, 1.0) * HILL_B * slope
                * Math.exp(-HILL_A * Math.max(heightM, 0) / halfLengthM);
    }

    /**
     * Weighted log-average of terrain roughness lengths. Entries with non-positive
     * weight or roughness are skipped; with none left, the reference roughness is returned.
     */
    public static double effectiveRoughness(double[] z0, double[] weights) {
        double sum = 0.0, total = 0.0;
        for (int i = 0; i < z0.length; i++) {
            // weights must be at least as long as z0, since it is indexed by z0's length.
            if (weights[i] > 0 && z0[i] > 0) {
                sum += weights[i] * Math.log(z0[i]);
                total += weights[i];
            }
        }
        // Geometric mean: 0.01 and 1.0 at equal weight give 0.1.
        return total > 0 ? Math.exp(sum / total) : REFERENCE_ROUGHNESS;
    }

    /**
     * Slowly meandering large-scale wind: a fixed set of long-period sines, so no
     * random call is needed per tick. The seed picks the prevailing direction and
     * the phases.
     */
    public static final class Synoptic {
        private static final double[] PERIODS = {3600, 1320, 444};

        /**
         * The weights sum to 1, so wander stays within [-1, 1].
         */
        private static final double[] WEIGHTS = {0.60, 0.30, 0.10};

        private final double prevailing;
        private final double[] speedPhase = new double[3];
        private final double[] directionPhase = new double[3];

        public Synoptic(long seed) {
            // The same seed always gives the same prevailing direction and phases.
            var random = new SplittableRandom(seed);
            this.prevailing = random.nextDouble() * 2 * Math.PI;
            for (int i = 0; i < 3; i++) {
                speedPhase[i] = random.nextDouble() * 2 * Math.PI;
                directionPhase[i] = random.nextDouble() * 2 * Math.PI;
            }
        }

        private static double wander(double t, double[] phase) {
            double sum = 0.0;
            for (int i = 0; i < 3; i++) {
                sum += WEIGHTS[i] * Math.sin(2 * Math.PI * t / PERIODS[i] + phase[i]);
            }
            return sum;
        }

        /** Multiplier around 1, bounded by weight sum: [0.75, 1.25]. */
        public double speedFactor(double t) {
            return 1 + 0.25 * wander(t, speedPhase);
        }

        /** Direction in radians; each band wanders ±(W·0.7). */
        public double direction(double t) {
            // The sum of bands stays within ±0.7 rad of the prevailing direction.
            return prevailing + 0.7 * wander(t, directionPhase);
        }

        public double prevailing() {
            return prevailing;
        }
    }
}
