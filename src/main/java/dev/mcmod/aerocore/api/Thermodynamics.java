/*
 * Builds ThermalFluidState values for dry air and for liquid water after checking that temperature
 * and pressure lie in each model's range. Air uses the ideal-gas law, Sutherland viscosity and a
 * fixed Prandtl number. Water sums the coefficient tables over two reduced temperatures through
 * sum() with derivative orders 0 to 2, corrects the results linearly for pressure away from 1 bar,
 * and then derives density, specific heat and sound speed from them.
 */
package dev.mcmod.aerocore.api;

/** Reference-property thermodynamics for dry air and liquid water. */
public final class Thermodynamics {
    public static final double AIR_R = 287.05287, AIR_GAMMA = 1.4;
    /**
     * Equals AIR_GAMMA × AIR_R / (AIR_GAMMA − 1): 1.4 × 287.05287 / 0.4.
     */
    public static final double AIR_CP = 1004.6850450000002;
    private static final double WATER_R = 461.51805, P0 = 1.0e5, TR = 10.0;

    /**
     * Each coefficient array is paired with the exponent array on the next line and must have the
     * same length: 3, 4, 5, 6, 5 and 7 entries.
     */
    private static final double[] GA = {-166147.0539, 2.70878164E06, -1.557191544E08};
    private static final int[] GN = {4, 5, 7};
    private static final double[] GB = {-0.8237426256, 1.908956353, -2.017597384, 0.8546361348};
    private static final int[] GM = {2, 3, 4, 5};
    private static final double[] VA = {6744.58446, -222521.604, 1.00231247E08, -1.63552118E09, 8.32299658E09};
    private static final int[] VN = {4, 5, 7, 8, 9};
    private static final double[] VB = {0.00578545292, -0.0153195665, 0.0311337859, -0.0423546241, 0.0338713507,
        -0.0119946761};
    private static final int[] VM = {1, 2, 3, 4, 5, 6};
    private static final double[] PA = {-7.5245878e-06, -0.013767418, 10.627293, -204.57795, 1203.7414};
    private static final int[] PN = {1, 3, 5, 6, 7};
    private static final double[] PB = {-3.109147e-06, 2.8964919e-05, -0.00013112763, 0.00030410453, -0.00039034594,
        0.00023403117, -4.8510101e-05};
    private static final int[] PM = {1, 3, 4, 5, 6, 7, 9};

    private Thermodynamics() {}

    public static ThermalFluidState dryAir(double temperatureKelvin, double pressurePa, Vec3d velocity) {
        range(temperatureKelvin, 180.0, 500.0, "Air temperature (K)");
        range(pressurePa, 1.0e3, 3.0e5, "Air pressure (Pa)");
        // Sutherland's law with a 110.4 K constant.
        double mu = 1.458e-6 * Math.pow(temperatureKelvin, 1.5) / (temperatureKelvin + 110.4);
        FluidState fluid = new FluidState(
            pressurePa / (AIR_R * temperatureKelvin), mu, Math.sqrt(AIR_GAMMA * AIR_R * temperatureKelvin), velocity);
        double conductivity = mu * AIR_CP / 0.710;
        return new ThermalFluidState(temperatureKelvin, pressurePa, AIR_CP, conductivity, fluid);
    }

    /** Liquid water between 273.15 K and 353.15 K and 0.8 to 3 bar. */
    public static ThermalFluidState liquidWater(double temperatureKelvin, double pressurePa, Vec3d velocity) {
        range(temperatureKelvin, 273.15, 353.15, "Water temperature (K)");
        range(pressurePa, 8.0e4, 3.0e5, "Water pressure (Pa)");
        // At 293.15 K, alpha = 10 / 299.85 and beta = 10 / 61.15; the range check keeps both
        // denominators positive.
        double alpha = TR / (593.0 - temperatureKelvin), beta = TR / (temperatureKelvin - 232.0);
        double tau = temperatureKelvin / TR;
        double cp0 = -WATER_R * (-8.983025854 + tau * (sum(GA, GN, alpha, 2) + sum(GB, GM, beta, 2)));
        double v0 = 0.046151805000000004 * (0.0193763157 + sum(VA, VN, alpha, 0) + sum(VB, VM, beta, 0));
        double vt0 = 0.004615180500000001 * (sum(VA, VN, alpha, 1) - sum(VB, VM, beta, 1));
        double vtt0 = 0.00046151805 * (sum(VA, VN, alpha, 2) + sum(VB, VM, beta, 2));
        double vp0 = 4.6151805000000004e-07 * (sum(PA, PN, alpha, 0) + sum(PB, PM, beta, 0));
        double vpt0 = 4.6151805e-08 * (sum(PA, PN, alpha, 1) - sum(PB, PM, beta, 1));
        // Terms with vp0 and vpt0 scale linearly with the offset from the 1 bar reference.
        double dp = pressurePa - P0;
        double v = v0 + vp0 * dp;
        double vt = vt0 + vpt0 * dp;
        double vp = vp0 + 1.4953184820000001e-21 * dp;
        double cp = cp0 - temperatureKelvin * vtt0 * dp;
        // Sound speed comes from the specific volume and its derivatives; vp must stay negative
        // enough that the root's argument is positive.
        double sound = Math.sqrt(-v * v / (vp + temperatureKelvin * vt * vt / cp));

        // Viscosity and conductivity are power series in temperature over 300 K.
        double t = temperatureKelvin / 300.0;
        double mu = 1.0e-6 * (280.68 * Math.pow(t, -1.9) + 511.45 * Math.pow(t, -7.7)
            + 61.131 * Math.pow(t, -19.6) + 0.45903 * Math.pow(t, -40.0));
        double k = 0.80201 * Math.pow(t, -0.32) - 0.25992 * Math.pow(t, -5.7)
            + 0.10024 * Math.pow(t, -12.0) - 0.032005 * Math.pow(t, -15.0);
        return new ThermalFluidState(temperatureKelvin, pressurePa, cp, k,
            new FluidState(1.0 / v, mu, sound, velocity));
    }

    /**
     * Adds coeff[i] × factor × x^(n+derivative), where the factor is 1, n or n(n+1); with n = 4
     * and derivative 1 a term becomes 4·coeff·x^5.
     */
    private static double sum(double[] coeff, int[] logPower, double x, int derivative) {
        double result = 0.0;
        for (int i = 0; i < coeff.length; i++) {
            int n = logPower[i];
            double falling = derivative == 0 ? 1.0 : derivative == 1 ? n : n * (n + 1.0);
            result += coeff[i] * falling * Math.pow(x, n + derivative);
        }
        return result;
    }

    private static void range(double value, double min, double max, String name) {
        // The isFinite test also rejects NaN, which would pass both comparisons.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(name + " must be in [" + min + ", " + max + "]");
        }
    }
}
