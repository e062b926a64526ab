package dev.mcmod.aerocore.api.storage;

/**
 * Insulation around a cold store, with its thermal conductivity.
 */
public enum Insulation {
    /** Multilayer insulation in a hard vacuum, watts per metre and kelvin. */
    VACUUM_MLI(8.0e-5),
    /** Foam insulation. */
    FOAM(0.017),
    /** No insulation; the conductivity is undefined. */
    NONE(Double.NaN);

    public final double conductivityWPerMK;

    Insulation(double conductivityWPerMK) {
        this.conductivityWPerMK = conductivityWPerMK;
    }

    /**
     * Heat in through each square metre of wall, watts per square metre.
     *
     * @param thicknessM the wall, metres
     * @param ambientK   the surroundings, kelvin
     * @param storedK    the temperature held within, kelvin
     */
    public double heatFlux(double thicknessM, double ambientK, double storedK) {
        double dt = Math.max(0.0, ambientK - storedK);
        if (this == NONE || !(thicknessM > 0.0)) {
            // No insulation or no wall: a fixed 25 W per square metre and kelvin.
            return 25.0 * dt;
        }
        return conductivityWPerMK * dt / thicknessM;
    }
}
