package dev.mcmod.aerocore.api.power;

/**
 * Electrical conductor sizing.
 *
 * <p>Ampacity follows a copper-core table up to 240 mm^2, interpolated linearly in area, and
 * extends beyond it as area^0.8. Resistive loss is I^2R summed over three conductors.
 */
public final class Cable {

    private Cable() {
    }

    // {cross-section mm^2, ampacity A} for copper cores.
    private static final double[][] AMPACITY = {
            {1.5, 17.5}, {2.5, 24.0}, {4, 32.0}, {6, 41.0}, {10, 57.0}, {16, 76.0}, {25, 96.0},
            {35, 119.0}, {50, 144.0}, {70, 184.0}, {95, 223.0}, {120, 259.0}, {150, 299.0},
            {185, 341.0}, {240, 403.0}
    };

    /** Resistivity of copper at 20 C, in ohm.mm^2/m. */
    public static final double COPPER_OHM_MM2_PER_M = 0.0172;

    /** Continuous ampacity of a copper core of the given cross-section, amperes. */
    public static double ampacityA(double sectionMm2) {
        // Below the first row, ampacity scales linearly from zero. A negative section gives 0 A.
        if (sectionMm2 <= AMPACITY[0][0])
            return AMPACITY[0][1] * Math.max(sectionMm2, 0) / AMPACITY[0][0];
        for (int i = 1; i < AMPACITY.length; i++) {
            if (sectionMm2 <= AMPACITY[i][0]) {
                // For example, 20 mm^2 lies between 16 and 25, so t = 4/9 and ampacity is 76 + 4/9
                // * 20, about 84.9 A.
                double t = (sectionMm2 - AMPACITY[i - 1][0]) / (AMPACITY[i][0] - AMPACITY[i - 1][0]);
                return AMPACITY[i - 1][1] + t * (AMPACITY[i][1] - AMPACITY[i - 1][1]);
            }
        }
        double[] last = AMPACITY[AMPACITY.length - 1];
        // Beyond 240 mm^2, for example 300 mm^2 gives 403 * 1.25^0.8, about 482 A.
        return last[1] * Math.pow(sectionMm2 / last[0], 0.8);
    }

    /**
     * Three-phase power a core can carry, W.
     *
     * @param sectionMm2 core cross-section
     * @param lineVolts  line-to-line voltage
     * @param powerFactor load power factor
     */
    public static double powerW(double sectionMm2, double lineVolts, double powerFactor) {
        return Math.sqrt(3) * lineVolts * ampacityA(sectionMm2) * powerFactor;
    }

    /**
     * Resistive loss across the three conductors of a run, W.
     *
     * @param currentA   line current
     * @param lengthM    one-way run length
     * @param sectionMm2 core cross-section
     */
    public static double lossW(double currentA, double lengthM, double sectionMm2) {
        // Each conductor has resistance rho * L / A over the one-way length, and three carry the
        // line current.
        return 3 * currentA * currentA * COPPER_OHM_MM2_PER_M * lengthM / sectionMm2;
    }
}
