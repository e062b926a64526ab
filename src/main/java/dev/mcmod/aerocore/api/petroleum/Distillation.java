package dev.mcmod.aerocore.api.petroleum;

/**
 * Sizing and heat duty of an atmospheric column: the Souders-Brown flooding
 * velocity sets the diameter and capacity, and the heater heats the crude to
 * the flash temperature and boils off what boils below it.
 */
public final class Distillation {

    private Distillation() {}

    /** Souders-Brown K at flooding for trayed columns, m/s. */
    public static final double SOUDERS_BROWN_C = 0.08;
    /** Fraction of the flooding velocity a column is designed to run at. */
    public static final double FLOODING = 0.8;

    /** Liquid specific heat, joules per kilogram kelvin. */
    public static final double CRUDE_CP = 2300;
    /** Average latent heat to the vapour-out fraction, joules per kilogram. */
    public static final double LATENT = 3.0e5;
    /** Temperature at the vapour out of the heater, degrees Celsius. */
    public static final double FLASH_C = 360;
    /** Feed temperature of the crude, degrees Celsius, ambient. */
    public static final double FEED_C = 25;
    /** Fraction of the sensible heat the feed-effluent exchanger recovers
     *  into the incoming crude. */
    public static final double PREHEAT_RECOVERY = 0.60;

    /** Tray flooding velocity for the vapour in a column, m/s. A denser liquid
     *  settles against the rising vapour faster, so the column carries more. */
    public static double floodingVelocity(double liquidDensity, double vapourDensity) {
        // A vapour as dense as the liquid gives zero velocity, and diameterM then returns
        // infinity.
        return SOUDERS_BROWN_C * Math.sqrt(Math.max(liquidDensity - vapourDensity, 0) / vapourDensity);
    }

    /** Inside diameter a column needs to carry the overhead vapour at the design
     *  fraction of its flooding velocity, metres. */
    public static double diameterM(double vapourKgPerS, double liquidDensity, double vapourDensity) {
        // Mass flow over density and the usable velocity gives the flow area. capacityKgPerS runs
        // this step backwards.
        double area = vapourKgPerS / (vapourDensity * FLOODING * floodingVelocity(liquidDensity, vapourDensity));
        return Math.sqrt(4 * area / Math.PI);
    }

    /** Vapour a column of the given diameter carries at the design fraction of
     *  its flooding velocity, kilograms per second. */
    public static double capacityKgPerS(double diameterM, double liquidDensity, double vapourDensity) {
        double area = Math.PI * diameterM * diameterM / 4;
        return area * vapourDensity * FLOODING * floodingVelocity(liquidDensity, vapourDensity);
    }

    /** Heater load per kilogram of crude at {@link #FLASH_C}, joules per
     *  kilogram. */
    public static double heaterJPerKg(CrudeAssay crude) {
        return heaterJPerKg(crude, FLASH_C);
    }

    /** Heater load per kilogram at a chosen vapour-out temperature, joules per
     *  kilogram: the sensible heat from {@link #FEED_C} less what the preheat
     *  recovers, plus the latent heat of the crude boiling below it.
     *  @param flashC temperature the crude is heated to, degrees Celsius */
    public static double heaterJPerKg(CrudeAssay crude, double flashC) {
        // At 360 C, 2300 × 335 = 770,500 J/kg, of which 308,200 J/kg remains after the 60%
        // recovery.
        double sensible = CRUDE_CP * (flashC - FEED_C);
        // The preheat recovery reduces only the sensible heat, never the latent heat.
        return sensible * (1 - PREHEAT_RECOVERY)
                + crude.massBoiledBelow(flashC) * LATENT;
    }

    /** Fuel the heater burns per kilogram of crude at the default vapour-out
     *  temperature, kilograms. */
    public static double heaterFuelShare(CrudeAssay crude, double heatingValueJPerKg,
                                         double furnaceEfficiency) {
        return heaterFuelShare(crude, FLASH_C, heatingValueJPerKg, furnaceEfficiency);
    }

    /** Fuel the heater burns per kilogram of crude at a chosen vapour-out
     *  temperature, kilograms, discounted by the furnace efficiency. */
    public static double heaterFuelShare(CrudeAssay crude, double flashC, double heatingValueJPerKg,
                                         double furnaceEfficiency) {
        // A zero heating value or efficiency gives infinity.
        return heaterJPerKg(crude, flashC) / (heatingValueJPerKg * furnaceEfficiency);
    }
}
