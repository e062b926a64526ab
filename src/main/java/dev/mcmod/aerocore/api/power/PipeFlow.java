package dev.mcmod.aerocore.api.power;

/**
 * Pipe flow: pressure drop, the inverse flow problem, and friction factor.
 *
 * <p>Friction factor uses Swamee-Jain (an explicit approximation of Colebrook), laminar below
 * Re 2300 and linearly blended through the transition band to turbulence at Re 4000, to keep the
 * curves continuous. Roughness defaults to commercial steel.
 */
public final class PipeFlow {

    private PipeFlow() {
    }

    /** Absolute roughness of commercial steel, metres. */
    public static final double STEEL_ROUGHNESS_M = 4.5e-5;

    /** Reynolds number below which flow is laminar. */
    public static final double LAMINAR_RE = 2300;

    /** Reynolds number above which flow is fully turbulent. */
    public static final double TURBULENT_RE = 4000;

    /** Pipe bore area, m^2. */
    public static double areaM2(double diameterM) {
        return Math.PI / 4 * diameterM * diameterM;
    }

    /** Reynolds number from mean velocity. */
    public static double reynolds(double velocityMps, double diameterM, double density, double viscosityPaS) {
        return density * Math.abs(velocityMps) * diameterM / viscosityPaS;
    }

    /** Darcy friction factor. */
    public static double frictionFactor(double re, double relativeRoughness) {
        // The floor avoids division by zero at Re 0. The huge factor is then multiplied by a zero
        // velocity.
        if (re <= LAMINAR_RE) return 64 / Math.max(re, 1e-9);
        // The turbulent end of the blend is always evaluated at Re 4000 or above.
        double turbulent = swameeJain(Math.max(re, TURBULENT_RE), relativeRoughness);
        if (re >= TURBULENT_RE) return turbulent;
        double t = (re - LAMINAR_RE) / (TURBULENT_RE - LAMINAR_RE);
        // At Re 2300 this equals the laminar 64/2300, about 0.0278, and at Re 4000 the turbulent
        // value. This keeps f continuous at both ends.
        return (1 - t) * 64 / LAMINAR_RE + t * turbulent;
    }

    private static double swameeJain(double re, double relativeRoughness) {
        double l = Math.log10(relativeRoughness / 3.7 + 5.74 / Math.pow(re, 0.9));
        return 0.25 / (l * l);
    }

    /**
     * Pressure drop over a straight run plus fitting losses, Pa.
     *
     * @param flowM3PerS volumetric flow, nonnegative
     * @param diameterM  bore
     * @param lengthM    straight run
     * @param roughnessM absolute roughness
     * @param density    fluid density
     * @param viscosityPaS dynamic viscosity
     * @param fittingsK  summed loss coefficients of fittings
     */
    public static double pressureDropPa(double flowM3PerS, double diameterM, double lengthM,
                                        double roughnessM, double density, double viscosityPaS, double fittingsK) {
        // Flow direction is ignored, so the drop is never negative.
        double v = Math.abs(flowM3PerS) / areaM2(diameterM);
        double re = reynolds(v, diameterM, density, viscosityPaS);
        double f = frictionFactor(re, roughnessM / diameterM);
        // Darcy-Weisbach straight-run loss plus fittings, both times the dynamic pressure rho v^2
        // / 2.
        return (f * lengthM / diameterM + fittingsK) * density * v * v / 2;
    }

    /**
     * Inverse flow problem: volumetric flow a pressure source can drive through a run, m^3/s.
     * Pressure drop rises monotonically with flow, so this bisects the
     * {@link #pressureDropPa forward} relation. A non-positive pressure delivers no flow.
     */
    public static double flowM3PerS(double pressurePa, double diameterM, double lengthM,
                                    double roughnessM, double density, double viscosityPaS, double fittingsK) {
        // The negated form also sends NaN pressure to zero flow.
        if (!(pressurePa > 0)) return 0;
        double hi = 1e-6;
        // The bracket doubles from 1e-6 m^3/s and stops once past 1e3 (about 1.07e3). So a larger
        // pressure still returns no more than that.
        while (pressureDropPa(hi, diameterM, lengthM, roughnessM, density, viscosityPaS, fittingsK)
                < pressurePa && hi < 1e3) hi *= 2;
        double lo = 0;
        // 80 halvings shrink the bracket by 2^80, past double precision.
        for (int i = 0; i < 80; i++) {
            double mid = 0.5 * (lo + hi);
            if (pressureDropPa(mid, diameterM, lengthM, roughnessM, density, viscosityPaS, fittingsK)
                    < pressurePa) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }
}
