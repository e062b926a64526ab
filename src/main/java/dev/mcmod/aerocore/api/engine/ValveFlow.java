package dev.mcmod.aerocore.api.engine;

/**
 * Valve flow physics: poppet curtain area against port area, choked-capable compressible flow,
 * the throttle-plate butterfly, and injector flow against delivery pressure.
 */
public final class ValveFlow {

    private ValveFlow() {
    }

    // ---------------------------------------------------------------- poppet
    /**
     * Effective flow area of poppet valves: the head curtain area,
     * curtain = π·D·lift, never exceeding the port throat area
     * π·(port² − stem²)/4, times the number of valves.
     *
     * @param heads          valve heads on the bore
     * @param headDiameterM  head diameter, m
     * @param liftM          open-valve lift, m
     * @param portDiameterM  port (throat) diameter, m
     * @param stemDiameterM  stem diameter subtracted from the port, m
     * @return the effective area in square metres, or 0 when liftM is non-positive
     */
    public static double area(int heads, double headDiameterM, double liftM,
                                       double portDiameterM, double stemDiameterM) {
        // Zero or negative lift returns 0, which also keeps a negative curtain from entering the
        // minimum.
        if (liftM <= 0) {
            return 0;
        }
        double curtain = Math.PI * headDiameterM * liftM;
        double port = Math.PI * (portDiameterM * portDiameterM - stemDiameterM * stemDiameterM) / 4;
        // For example, a 30 mm head at 8 mm lift gives a curtain of ≈ 7.54e-4 m². A 26 mm port
        // with a 6 mm stem gives ≈ 5.03e-4 m². The port limits, so two heads give ≈ 1.0e-3 m².
        return heads * Math.min(curtain, port);
    }

    /**
     * Choked-capable isentropic mass flow through a valve with effective area cdA.
     *
     * @param cdAreaM2 effective area (Cd × curtain/port area), square metres
     * @param p0       upstream total pressure, Pa
     * @param t0       upstream total temperature, K
     * @param pStatic  downstream static pressure, Pa
     * @param rGas     specific gas constant, J/(kg·K)
     * @param gamma    ratio of specific heats
     * @return mass flow in kg/s, 0 with no area or no forward pressure drop
     */
    public static double massFlow(double cdAreaM2, double p0, double t0, double pStatic,
                                  double rGas, double gamma) {
        // Reverse flow is never modelled: equal or higher downstream pressure gives 0.
        if (cdAreaM2 <= 0 || pStatic >= p0) {
            return 0;
        }
        double ratio = pStatic / p0;
        // This is the critical pressure ratio, ≈ 0.528 at γ = 1.4.
        double critical = Math.pow(2 / (gamma + 1), gamma / (gamma - 1));
        double flux;
        if (ratio <= critical) {
            // Once choked, the flux no longer depends on downstream pressure. At γ = 1.4 it is ≈
            // 0.685.
            flux = Math.sqrt(gamma) * Math.pow(2 / (gamma + 1), (gamma + 1) / (2 * (gamma - 1)));
        } else {
            flux = Math.sqrt(2 * gamma / (gamma - 1)
                    * (Math.pow(ratio, 2 / gamma) - Math.pow(ratio, (gamma + 1) / gamma)));
        }
        return cdAreaM2 * p0 / Math.sqrt(rGas * t0) * flux;
    }

    // ---------------------------------------------------------------- butterfly
    /**
     * Butterfly throttle-plate effective area: the bore area times
     * (1 − cos(angle)/cos(closed)).
     *
     * @param boreDiameterM bore diameter, m
     * @param closedRad     plate angle when closed, rad
     * @param angleRad      current plate angle, rad
     * @return the butterfly effective area in square metres, clamped to at least 0
     */
    public static double throttleArea(double boreDiameterM, double closedRad, double angleRad) {
        // At the closed angle the area is 0, and at 90° it is the full bore area. Angles below the
        // closed angle go negative and are clamped.
        double area = Math.PI * boreDiameterM * boreDiameterM / 4 * (1 - Math.cos(angleRad) / Math.cos(closedRad));
        return Math.max(0, area);
    }

    // ---------------------------------------------------------------- injector
    /**
     * Injector flow at a delivery pressure: the flow at the rating pressure
     * scaled by the square root of the pressure ratio, the orifice law.
     *
     * @param fuelCapacityM3PerSAtRating injector fuel flow at rating pressure, m³/s
     * @param ratingPressurePa           injector rating pressure, Pa
     * @param deliveryPressurePa         current fuel delivery pressure, Pa
     * @return fuel volume flow in m³/s
     */
    public static double injectorFlow(double fuelCapacityM3PerSAtRating, double ratingPressurePa,
                                      double deliveryPressurePa) {
        // Delivery at the rating pressure gives the rated flow, and a quarter of it gives half.
        // Negative delivery pressure gives 0.
        return fuelCapacityM3PerSAtRating
                * Math.sqrt(Math.max(0, deliveryPressurePa) / ratingPressurePa);
    }
}
