package dev.mcmod.aerocore.api.power;

/**
 * Drive shaft: torque capacity, distributed mass, rotational inertia, and bearing friction.
 *
 * <p>A shaft of diameter d carries torque up to its allowable shear stress, T = pi d^3 tau /
 * 16. Mass is steel's density over the cross-section. Bearings supporting a radial load lose to
 * friction in proportion to that load.
 */
public final class Shafting {

    private Shafting() {
    }

    public static final double STEEL_DENSITY = 7850;

    /** Allowable shear stress, Pa. */
    public static final double ALLOWABLE_SHEAR_PA = 2.8e7;

    /** Bearing coefficient of friction. */
    public static final double BEARING_MU = 0.02;

    /** Maximum continuous power a shaft can carry at a rotational speed, W. */
    public static double capacityW(double diameterM, double omegaRadS) {
        // T = pi * tau * d^3 / 16. For example, d = 50 mm gives about 687 N.m.
        double torque = Math.PI * ALLOWABLE_SHEAR_PA * Math.pow(diameterM, 3) / 16;
        // Direction of rotation does not matter.
        return torque * Math.abs(omegaRadS);
    }

    /** Shaft mass per metre of length, kg/m. */
    public static double kgPerM(double diameterM) {
        return STEEL_DENSITY * Math.PI * diameterM * diameterM / 4;
    }

    /** Rotational inertia per metre of length, kg.m^2/m. */
    public static double inertiaPerM(double diameterM) {
        // Solid cylinder, m * r^2 / 2 = m * d^2 / 8.
        return kgPerM(diameterM) * diameterM * diameterM / 8;
    }

    /** Friction loss in a bearing carrying a radial load, W. */
    public static double bearingLossW(double loadN, double journalM, double omegaRadS) {
        // Friction torque is mu * load * d / 2 on a journal of diameter journalM, times angular
        // speed.
        return BEARING_MU * Math.abs(loadN) * journalM / 2 * Math.abs(omegaRadS);
    }
}
