package dev.mcmod.aerocore.api.engine;

/** Combustion correlations for the pressure engine: heat release by a Wiebe
 * function with correlations for burn duration and combustion exponent, the
 * Woschni wall-heat-transfer coefficient, ignition delays, and a two-stage
 * diesel heat-release shape. */
public final class Combustion {
    private Combustion() {}

    /** Shape constant of the Wiebe function: 90% burned at the burn angle. */
    public static final double WIEBE_A = Math.log(10);

    /** Reference normalised travel over stroke. */
    public static final double REFERENCE_TRAVEL_OVER_STROKE = 0.48525798525798525;

    /** Diesel heat-release duration, crank degrees. */
    public static final double DIESEL_DURATION_DEG = 125;

    // ---- Woschni wall heat transfer --------------------------------------

    /** Woschni heat-transfer coefficient (W/m²K), SI form: bore, in-cylinder
     * pressure (Pa), temperature (K) and gas velocity (m/s). */
    public static double woschni(double boreM, double pressurePa, double temperatureK, double gasSpeedMps) {
        // Pressure enters in kPa. The 0.1 m/s floor keeps a zero or negative gas speed from giving
        // 0 or NaN under the 0.8 power.
        return 3.26 * Math.pow(boreM, -0.2)
                * Math.pow(pressurePa / 1000, 0.8)
                * Math.pow(temperatureK, -0.55)
                * Math.pow(Math.max(gasSpeedMps, 0.1), 0.8);
    }

    // ---- Evans-Heywood burn duration -------------------------------------

    /**
     * Burn duration to 90% mass burned (degrees) from charge density, mean piston
     * speed, dilution and spark advance; more dilution burns slower.
     */
    public static double burnAngle90(double chargeDensityAtSpark, double meanPistonSpeed,
                                     double dilution, double sparkAdvanceDeg) {
        double rho = Math.max(chargeDensityAtSpark, 0.2);
        double sp = Math.max(meanPistonSpeed, 1.5);
        double x = Math.clamp(dilution, 0, 0.45);
        // This factor rises with piston speed. At the 1.5 m/s floor it is 1 - 1.164/1.2247 =
        // 0.0496, lifted to 0.05.
        double speed = Math.max(0.05, 1.0 - 1.164 / Math.sqrt(sp));
        // This hits its 0.05 floor near 0.37 dilution, where the term multiplies the angle by
        // 0.05^-0.85, about 12.8.
        double diluted = Math.max(0.05, 1.0 - 2.06 * Math.pow(x, 0.77));
        // The quadratic bottoms out at about 0.48 near 40 degrees advance.
        double spark = 0.00033 * sparkAdvanceDeg * sparkAdvanceDeg - 0.0263 * sparkAdvanceDeg + 1.0;
        return 178.0 * Math.pow(rho, -0.34) * speed * Math.pow(diluted, -0.85) * Math.max(0.3, spark);
    }

    /** Wiebe combustion exponent m. Faster piston motion (sp) lowers m;
     * dilution lowers it further. */
    public static double wiebeExponent(double meanPistonSpeed, double dilution, double sparkAdvanceDeg) {
        double sp = Math.max(meanPistonSpeed, 1.5);
        double x = Math.clamp(dilution, 0, 0.45);
        // Negative advance counts as zero. With dilution clamped to 0.45 the last factor is at
        // least 0.424, above its 0.3 floor.
        return 3.46 * Math.pow(sp, -0.225) * Math.pow(1.0 + Math.sqrt(Math.max(0, sparkAdvanceDeg)), 0.35)
                * Math.max(0.3, 1.0 - 1.28 * x);
    }

    /** Mass fraction burned at degrees after spark; zero before combustion. */
    public static double burned(double degreesAfterSpark, double burnAngle90, double exponent) {
        // This also keeps pow from seeing a negative base.
        if (degreesAfterSpark <= 0) return 0;
        return 1.0 - Math.exp(-WIEBE_A * Math.pow(degreesAfterSpark / burnAngle90, exponent));
    }

    // ---- Livengood-Wu ignition delay for pressure autoignition -----------

    /** Autoignition delay (s) for the Livengood-Wu integral: an Arrhenius expression
     * in the unburned temperature and pressure (Pa), scaled by octane. */
    public static double ignitionDelay(double octane, double pressurePa, double temperatureK) {
        // Pressure is taken in atmospheres. Higher octane or lower temperature lengthens the
        // delay.
        return 0.01768 * Math.pow(octane / 100.0, 3.402) * Math.pow(pressurePa / 101325.0, -1.7)
                * Math.exp(3800.0 / temperatureK);
    }

    // ---- Diesel -----------------------------------------------------------

    /** Diesel ignition delay (degrees) from mean piston speed, charge temperature,
     * pressure and cetane number; infinite at 13 bar or below. */
    public static double dieselIgnitionDelayDeg(double meanPistonSpeed, double temperatureK,
                                                double pressurePa, double cetane) {
        double bar = pressurePa / 100_000.0;
        // This also keeps bar - 12.4 at 0.6 or more, so the power below never sees a negative
        // base.
        if (bar <= 13) return Double.POSITIVE_INFINITY;            // no autoignition
        // Cetane is floored at 1. Cetane 50 gives 618840 / 75 = 8251 J/mol.
        double ea = 618_840.0 / (Math.max(cetane, 1) + 25.0);      // cetane -> J/mol
        double arg = ea * (1.0 / (8.3143 * temperatureK) - 1.0 / 17_190.0)
                * Math.pow(21.2 / (bar - 12.4), 0.63);
        return (0.36 + 0.22 * meanPistonSpeed) * Math.exp(arg);
    }

    /**
     * Premixed-burn fraction 1 - 0.926*phi^0.37 / d^0.26 (delay d in ms), clamped
     * to 0.02-0.95. A leaner phi or a longer delay raises it.
     */
    public static double premixedFraction(double phi, double delayMs) {
        // The 1e-3 floors keep both powers finite. Example: phi 0.5 and 1 ms give 1 - 0.926 *
        // 0.774 = 0.283.
        return Math.clamp(1.0 - 0.926 * Math.pow(Math.max(phi, 1e-3), 0.37)
                / Math.pow(Math.max(delayMs, 1e-3), 0.26), 0.02, 0.95);
    }

    /** Two-stage diesel burn shape: a premixed Wiebe plus a diffusion-flame
     * Wiebe, weighted by the premixed fraction. */
    public record DieselBurn(double premixed, double c1, double c3, double c4) {
        public static final double C2 = 5000;

        public static DieselBurn of(double phi, double delayMs, double rpm) {
            // c1 is always at least 2; a longer delay or a higher rpm raises it.
            double c3 = 14.2 / Math.pow(Math.max(phi, 1e-3), 0.644);
            return new DieselBurn(premixedFraction(phi, delayMs),
                    2.0 + 1.25e-8 * Math.pow(delayMs * rpm, 2.4), c3, 0.79 * Math.pow(c3, 0.25));
        }

        /** Fraction of the total burned by tau (0..1): the premixed and diffusion
         * Wiebe terms proportioned by the mix fraction, 0 before ignition. */
        public double burned(double tau) {
            if (tau <= 0) return 0;
            // Past tau = 1 the value holds at premixed + (1 - premixed)(1 - e^-c3), just under 1.
            double t = Math.min(tau, 1);
            // With C2 = 5000 the premixed term is close to 1 - exp(-5000 tau^c1), so it releases
            // almost all of its share early.
            return premixed * (1 - Math.pow(1 - Math.pow(t, c1), C2))
                    + (1 - premixed) * (1 - Math.exp(-c3 * Math.pow(t, c4)));
        }

        /** d(burned)/dtau of the same shape, for the first law's heat addition. */
        public double rate(double tau) {
            // Excluding tau = 0 keeps pow(tau, c4 - 1) finite when c4 is below 1.
            if (tau <= 0 || tau >= 1) return 0;
            double i1 = C2 * Math.pow(1 - Math.pow(tau, c1), C2 - 1) * c1 * Math.pow(tau, c1 - 1);
            double i2 = c3 * c4 * Math.pow(tau, c4 - 1) * Math.exp(-c3 * Math.pow(tau, c4));
            return premixed * i1 + (1 - premixed) * i2;
        }
    }
}
