package dev.mcmod.aerocore.api;

/**
 * Sea and wind as functions of the single number the player reads off the wind
 * instrument: wind speed at 10 m, with the fetch and water depth as the two
 * further inputs that shape everything else from that one number.
 */
public final class SeaWind {
    public static final double KARMAN = 0.4;
    public static final double AIR_VISCOSITY = 1.5e-5;
    public static final double DRIFT_PER_FRICTION_VELOCITY = 0.53;
    public static final double MIN_HEIGHT = 0.1;
    /** The fastest wind supported, metres per second. */
    public static final double MAX_WIND = 30.0;
    /** Winds below this, metres per second, are scaled linearly from it. */
    public static final double LIGHT_AIR = 0.1;
    private SeaWind() {
    }
    private static void check(double u10) {
        if (!(u10 >= 0 && u10 <= MAX_WIND)) {
            throw new IllegalArgumentException("Wind speed must be in [0, 30] m/s");
        }
    }
    /**
     * Charnock's coefficient: 0.011 up to 10 m/s, ramping to 0.018 at 18 m/s and held there.
     */
    public static double charnock(double u10) {
        // Example: at 14 m/s the coefficient is 0.011 + 0.007·0.5 = 0.0145.
        return 0.011 + 0.007 * Math.clamp((u10 - 10.0) / 8.0, 0.0, 1.0);
    }
    /** The friction velocity, solved implicitly because it appears inside its own log law. */
    public static double frictionVelocity(double u10) {
        check(u10);
        if (u10 == 0) {
            return 0;
        }
        // Below 0.1 m/s the result is scaled linearly, so it goes to 0 at calm.
        if (u10 < 0.1) {
            return u10 / 0.1 * frictionVelocity(0.1);
        }
        // The fixed-point iteration starts at 0.035 U10. If it has not settled after 60 rounds,
        // the last value is returned.
        double ustar = 0.035 * u10;
        for (int i = 0; i < 60; i++) {
            double next = KARMAN * u10 / Math.log(10 / roughness(ustar, u10));
            if (Math.abs(next - ustar) < 1e-12) {
                return next;
            }
            ustar = next;
        }
        return ustar;
    }
    /** The aerodynamic roughness, Charnock plus a smooth-flow viscous term. */
    public static double roughness(double ustar, double u10) {
        // 1.65e-6 is 0.11 × AIR_VISCOSITY. This term dominates at small u*.
        return charnock(u10) * ustar * ustar / 9.80665 + 1.65e-6 / ustar;
    }
    /** The 10 m drag coefficient, (u* / U10)^2. */
    public static double dragCoefficient(double u10) {
        double ustar = frictionVelocity(u10);
        return u10 == 0 ? 0 : ustar * ustar / (u10 * u10);
    }
    /** The mean wind speed at a height above the water, clamped at zero below the floor. */
    public static double speedAt(double u10, double heightM) {
        if (u10 == 0) {
            return 0;
        }
        if (u10 < 0.1) {
            return u10 / 0.1 * speedAt(0.1, heightM);
        }
        double ustar = frictionVelocity(u10);
        // Heights below MIN_HEIGHT use MIN_HEIGHT, so the log stays finite. Results below the
        // roughness height floor at 0.
        double z = Math.max(heightM, MIN_HEIGHT);
        double u = ustar / KARMAN * Math.log(z / roughness(ustar, u10));
        return Math.max(0, u);
    }
    /**
     * The time, in seconds, for a sea to grow at a wind and fetch; an unlimited fetch is
     * taken at the fully developed one.
     */
    public static double growthTime(double u10, double fetchM) {
        check(u10);
        // Wind is floored at 0.5 m/s
        double u = Math.max(u10, 0.5);
        // Fetch is floored at 1 m. An unlimited fetch becomes 21000 U²/g.
        double x = Double.isFinite(fetchM) ? Math.max(fetchM, 1.0)
                : 21000.0 * u * u / 9.80665;
        return 77.23 * Math.pow(x, 0.67)
                / (Math.pow(u, 0.34) * Math.pow(9.80665, 0.33));
    }
    /** Distances downwind, in obstruction heights. */
    private static final double[] SHELTER_DISTANCE = {5, 10, 15, 20, 30, 40};

    /** Wind fractions behind a solid obstruction. */
    private static final double[] SHELTER_SOLID = {0.25, 0.70, 0.90, 0.95, 1.0, 1.0};

    /** Wind fractions behind trees. */
    private static final double[] SHELTER_TREES = {0.25, 0.35, 0.65, 0.85, 0.95, 1.0};

    /**
     * The fraction of the full wind left at a given number of obstruction heights downwind,
     * interpolated from a table.
     */
    public static double shelter(double heightsDownwind, boolean trees) {
        double[] share = trees ? SHELTER_TREES : SHELTER_SOLID;
        // Distances at or below 5 heights, and NaN, return the first share. Beyond 40 heights the
        // result is 1.
        if (!(heightsDownwind > SHELTER_DISTANCE[0])) {
            return share[0];
        }
        for (int i = 1; i < SHELTER_DISTANCE.length; i++) {
            if (heightsDownwind <= SHELTER_DISTANCE[i]) {
                // Example: 12.5 heights behind a solid obstruction gives 0.70 + 0.5·0.20 = 0.80.
                double f = (heightsDownwind - SHELTER_DISTANCE[i - 1])
                        / (SHELTER_DISTANCE[i] - SHELTER_DISTANCE[i - 1]);
                return share[i - 1] + f * (share[i] - share[i - 1]);
            }
        }
        return 1;
    }
    public static final double DRIFT_DEPTH = 0.1;
    /**
     * The wind-driven drift at a depth: 0.53 u* at the surface, decaying exponentially
     * over {@link #DRIFT_DEPTH}.
     */
    public static double drift(double u10, double depthM) {
        // Negative depths are treated as the surface.
        return DRIFT_PER_FRICTION_VELOCITY * frictionVelocity(u10)
                * Math.exp(-Math.max(depthM, 0) / DRIFT_DEPTH);
    }
    private static final double PM_HEIGHT = 0.2092;
    private static final double PM_PEAK = 0.877;
    private static final double U195_PER_U10 = 1.05;
    public static final double MAX_STEEPNESS = 1 / 15.0;
    private static final double G = 9.80665;
    /**
     * The fully developed or fetch-limited sea as a significant height and peak period,
     * capped by depth and steepness.
     */
    public static double[] sea(double u10, double fetchM, double depthM) {
        check(u10);
        if (!(fetchM > 0)) {
            throw new IllegalArgumentException("Fetch must be positive");
        }
        if (u10 == 0) {
            // A calm returns {0, 0}. SeaSpectrum.synthesize rejects these as non-positive.
            return new double[]{0, 0};
        }
        double u195 = U195_PER_U10 * u10;
        // Example: 10 m/s gives about 2.35 m significant height and a 7.67 s peak period when
        // fully developed.
        double cross = PM_HEIGHT * u195 * u195 / G;
        double peak = 2 * Math.PI * u195 / (PM_PEAK * G);
        if (Double.isFinite(fetchM)) {
            // This is the dimensionless fetch gX/U².
            double x = G * fetchM / (u10 * u10);
            double indeep = 0.0016 * u10 * u10 / G;
            // Fetch-limited growth never exceeds the fully developed sea.
            double hs = Math.min(cross, indeep * Math.sqrt(x));
            double tp = Math.min(peak, (u10 / G) * Math.pow(x, 0.33) / 3.5);
            peak = tp;
            cross = hs;
        }
        if (Double.isFinite(depthM)) {
            peak = Math.min(peak, 9.78 * Math.sqrt(depthM / G));
            // This keeps 1.86 Hs within 0.78 h, the limit that SeaSpectrum.synthesize enforces.
            cross = Math.min(cross, 0.78 * depthM / 1.86);
        }
        // 0.6537766660128901 is G·MAX_STEEPNESS, so 2πHs/(gTp²) ≤ 1/15 as synthesize requires. The
        // result is {Hs, Tp}.
        return new double[]{Math.min(cross, 0.6537766660128901 * peak * peak / (2 * Math.PI)), peak};
    }
}
