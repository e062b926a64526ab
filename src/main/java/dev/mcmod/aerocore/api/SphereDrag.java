package dev.mcmod.aerocore.api;

/**
 * Drag of a smooth sphere from a piecewise curve of Cd over the Reynolds number.
 */
public final class SphereDrag {

    private SphereDrag() {}

    /** Drag coefficient of a smooth sphere. */
    public static double coefficient(double reynolds) {
        // The negated test also rejects zero and NaN.
        if (!(reynolds > 0)) {
            throw new IllegalArgumentException("Reynolds number must be positive");
        }
        // w = log10(Re) is the variable of the fitted polynomials below.
        double w = Math.log10(reynolds);
        if (reynolds < 0.01) {
            return 0.1875 + 24 / reynolds;
        }
        if (reynolds <= 20) {
            return (24 / reynolds) * (1 + 0.1315 * Math.pow(reynolds, 0.82 - 0.05 * w));
        }
        if (reynolds <= 260) {
            return (24 / reynolds) * (1 + 0.1935 * Math.pow(reynolds, 0.6305));
        }
        if (reynolds <= 1.5e3) {
            return Math.pow(10, 1.6435 - 1.1242 * w + 0.1558 * w * w);
        }
        if (reynolds <= 1.2e4) {
            return Math.pow(10, -2.4571 + 2.5558 * w - 0.9295 * w * w + 0.1049 * w * w * w);
        }
        if (reynolds <= 4.4e4) {
            return Math.pow(10, -1.9181 + 0.6370 * w - 0.0636 * w * w);
        }
        if (reynolds <= 3.38e5) {
            return Math.pow(10, -4.3390 + 1.5809 * w - 0.1546 * w * w);
        }
        if (reynolds <= 4.0e5) {
            return 29.78 - 5.3 * w;
        }
        if (reynolds <= 1.0e6) {
            return 0.1 * w - 0.49;
        }
        return 0.19 - 8.0e4 / reynolds;
    }

    /** Resistance ½ρ·Cd(Re)·πR²·v; multiplied by the speed it gives the drag force. */
    public static double resistance(FluidState fluid, double radiusM, double speedMps) {
        Checks.positive(radiusM, "Sphere radius");
        Checks.nonnegative(speedMps, "Speed");
        double rho = fluid.densityKgPerM3();
        double mu = fluid.dynamicViscosityPaS();
        if (rho == 0) {
            return 0.0; // vacuum: nothing is left to drag against
        }
        double area = Math.PI * radiusM * radiusM;
        double reynolds = rho * speedMps * 2 * radiusM / mu;
        // ½ρA(0.1875 + 24/Re)v with Re = 2ρvR/μ expands to 6πμR + 0.09375ρAv.
        if (reynolds < 0.01) {
            // Same curve as coefficient() written out, so it stays finite at zero speed.
            return 6 * Math.PI * mu * radiusM + 0.09375 * rho * area * speedMps;
        }
        // Re ≥ 0.01 here, so coefficient() cannot throw.
        return 0.5 * rho * area * coefficient(reynolds) * speedMps;
    }
}
