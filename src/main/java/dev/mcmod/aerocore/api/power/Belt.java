package dev.mcmod.aerocore.api.power;

/**
 * Flat-belt power transmission.
 *
 * <p>A belt's capacity is set by its tight-side tension: the total tension less the centripetal
 * tension carried by the moving mass, which is why speed helps only up to a point, after which
 * power falls. Grip is given by the Euler-Eytelwein factor over the wrap angle.
 */
public final class Belt {

    private Belt() {
    }

    public static final double LEATHER_MU = 0.35;
    public static final double LEATHER_STRESS_PA = 2.5e6;
    public static final double LEATHER_DENSITY = 970;
    public static final double EFFICIENCY = 0.96;

    /** Open-belt wrap angle on the small drum, radians. */
    public static double wrapRad(double largeM, double smallM, double centreM) {
        double big = Math.max(largeM, smallM);
        double small = Math.min(largeM, smallM);
        // Argument order does not matter. The clamp keeps asin's argument in [-1, 1], so an
        // argument of 1 gives zero wrap instead of NaN.
        return Math.PI - 2 * Math.asin(Math.clamp((big - small) / (2 * centreM), -1, 1));
    }

    /**
     * Transmitted power, W.
     *
     * @param widthM           belt width
     * @param thicknessM       belt thickness
     * @param speedMps         belt speed
     * @param wrapRad          wrap angle on the small pulley
     * @param mu               friction coefficient
     * @param allowableStressPa tight-side allowable stress
     * @param density          belt density, kg/m^3
     */
    public static double powerW(double widthM, double thicknessM, double speedMps, double wrapRad,
                                double mu, double allowableStressPa, double density) {
        // Tension force in newtons at the allowable stress.
        double t1 = allowableStressPa * widthM * thicknessM;
        double tc = density * widthM * thicknessM * speedMps * speedMps;
        // Centripetal tension reaches t1 at speed sqrt(stress / density), about 50.8 m/s for
        // leather. At that speed and above, power is clamped to zero.
        return Math.max(0, (t1 - tc) * (1 - Math.exp(-mu * wrapRad)) * speedMps);
    }

    /** Leather-belt convenience. */
    public static double leatherW(double widthM, double thicknessM, double speedMps, double wrapRad) {
        return powerW(widthM, thicknessM, speedMps, wrapRad, LEATHER_MU, LEATHER_STRESS_PA, LEATHER_DENSITY);
    }
}
