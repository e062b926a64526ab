package dev.mcmod.aerocore.api.drive;

/**
 * The steady-operation character of a hydrodynamic torque converter: for any speed ratio the torque ratio and the
 * {@code K}-factor, and from them the pump and turbine torques at given shaft speeds.
 *
 * <p>The torque ratio is read from one table and stretched so that it starts at this converter's stall ratio and
 * falls to the table's coupling value; the {@code K}-factor is the table's shape scaled to this converter's stall
 * {@code K}.
 */
public final class TorqueConverter {

    /**
     * NU must stay strictly increasing because interpolate divides by adjacent differences. RATIO
     * flattens to its coupling value from 0.94, while K climbs steeply toward 0.97.
     */
    static final double[] NU = {0.0, 0.50, 0.60, 0.70, 0.80, 0.87, 0.92, 0.94, 0.96, 0.97};
    static final double[] RATIO = {2.232, 1.5462, 1.4058, 1.2746, 1.1528, 1.0732, 1.0192, 0.9983, 0.9983, 0.9983};
    static final double[] K = {12.29, 12.86, 13.15, 13.63, 14.62, 16.27, 19.35, 22.10, 30.00, 50.00};

    /** The diameter (m) the table's K values are for. */
    public static final double REFERENCE_DIAMETER = 0.26;

    private final double stallRatio;
    private final double stallK;

    public TorqueConverter(final double stallTorqueRatio, final double stallK) {
        if (!(stallTorqueRatio >= 1.0 && stallTorqueRatio < 5.0 && stallK > 0.0))
            throw new IllegalArgumentException("Stall ratio 1-5 and K positive");
        stallRatio = stallTorqueRatio;
        this.stallK = stallK;
    }

    /** The stall K of a converter of the given diameter, scaled from the reference diameter. */
    public static double stallK(final double converterDiameter) {
        // K scales as diameter to the -2.5. The reference 0.26 m gives 12.29, and 0.52 m gives
        // about 2.17.
        return K[0] * Math.pow(REFERENCE_DIAMETER / converterDiameter, 2.5);
    }

    public double stallTorqueRatio() {
        return stallRatio;
    }

    public double stallK() {
        return stallK;
    }

    /** Torque ratio k at a speed ratio nu = turbine/impeller, anchored to the stall ratio. */
    public double torqueRatio(final double nu) {
        final double base = interpolate(RATIO, nu);
        final double floor = RATIO[RATIO.length - 1];
        // This is a linear remap that sends the table's stall value to this stall ratio and leaves
        // the coupling floor fixed. For example, a stall ratio of 2.0 at nu 0.5 gives about 1.443.
        return floor + (stallRatio - floor) * (base - floor) / (RATIO[0] - floor);
    }

    /** Converter capacity K(nu) scaled to this converter's stall K. */
    public double capacity(final double nu) {
        return stallK * interpolate(K, nu) / K[0];
    }

    /** Pump torque magnitude absorbed at a given impeller speed and speed ratio. */
    public double pumpTorque(final double pumpRadPerSecond, final double nu) {
        final double n = Math.clamp(nu, 0.0, 1.0);
        final double w = pumpRadPerSecond;
        final double limit = NU[NU.length - 1];
        // Absorbed torque is (speed / K) squared, so it rises with the square of pump speed.
        final double headroom = Math.pow(w / capacity(Math.min(n, limit)), 2.0);
        // past the last table point the torque fades linearly to zero at nu = 1
        return n <= limit ? headroom : headroom * (1.0 - n) / (1.0 - limit);
    }

    /**
     * The pump and turbine torques for the given shaft speeds. While the pump leads, the pump takes the absorbed
     * torque and the turbine gets it multiplied by the torque ratio; when the turbine overruns, torque flows back
     * at a ratio of one.
     *
     * @param pumpRadPerSecond    impeller (engine-side) shaft speed, rad/s
     * @param turbineRadPerSecond turbine (wheel-side) shaft speed, rad/s
     * @return {pumpTorque, turbineTorque}, N m
     */
    public double[] torques(final double pumpRadPerSecond, final double turbineRadPerSecond) {
        // The pump's direction sets the sign unless the pump is stopped. The speeds are then
        // mirrored so the driving side is positive.
        final double sign = pumpRadPerSecond != 0.0 ? Math.signum(pumpRadPerSecond) : Math.signum(turbineRadPerSecond);
        if (sign == 0.0) return new double[] {0.0, 0.0};
        final double driving = pumpRadPerSecond * sign;
        final double driven = turbineRadPerSecond * sign;
        if (driving >= driven) {
            // Both shafts are stopped or turning backward, so no torque is passed.
            if (driving <= 0.0) return new double[] {0.0, 0.0};
            final double nu = driven / driving;
            // A turbine spinning backward against the pump is treated as stall (nu 0).
            final double absorbed = pumpTorque(driving, Math.max(nu, 0.0));
            return new double[] {-sign * absorbed, sign * torqueRatio(Math.max(nu, 0.0)) * absorbed};
        }
        if (driven <= 0.0) return new double[] {0.0, 0.0};
        // When overrunning, the turbine drives and a backward pump counts as stopped. Torque
        // returns at ratio one, equal and opposite.
        final double nu = Math.max(driving, 0.0) / driven;
        final double absorbed = pumpTorque(driven, nu);
        return new double[] {sign * absorbed, -sign * absorbed};
    }

    private static double interpolate(final double[] values, final double nu) {
        // Nu is clamped to the table range. A NaN fails every comparison and falls through to the
        // last value.
        final double t = Math.clamp(nu, 0.0, NU[NU.length - 1]);
        for (int i = 1; i < NU.length; i++) {
            if (t <= NU[i]) {
                final double f = (t - NU[i - 1]) / (NU[i] - NU[i - 1]);
                return values[i - 1] + f * (values[i] - values[i - 1]);
            }
        }
        return values[values.length - 1];
    }
}
