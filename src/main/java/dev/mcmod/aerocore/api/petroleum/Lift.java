package dev.mcmod.aerocore.api.petroleum;

/**
 * What lifts it: a rod pump drawing liquid up a production string with the
 * liquid column and the wellhead above it standing on top, and the rock bit
 * that has to work against the formation to make the hole.
 */
public final class Lift {

    private Lift() {}

    /** Volumetric efficiency of the pump cylinder, the share of the swept
     *  volume that becomes liquid lifted. */
    public static final double PUMP_VOLUMETRIC = 0.80;
    /** Hydraulic efficiency of the surface pump driving the pull. */
    public static final double LIFT_EFFICIENCY = 0.50;
    /** Mechanical efficiency of the drill driving the bit. */
    public static final double DRILLING_EFFICIENCY = 0.35;

    /** Liquid a rod pump lifts, cubic metres per second: the swept plunger
     *  volume, plunger area times stroke times strokes per minute, reduced
     *  for volumetric losses. */
    public static double rodPumpM3PerS(double plungerM, double strokeM, double strokesPerMinute) {
        double area = Math.PI / 4 * plungerM * plungerM;
        // Dividing by 60 turns strokes per minute into per second. For example, a 0.05 m plunger
        // with a 3 m stroke at 10 spm lifts 7.85e-4 m3/s.
        return area * strokeM * strokesPerMinute / 60 * PUMP_VOLUMETRIC;
    }

    /** Power to lift the liquid, watts: the flow against the liquid column
     *  plus the wellhead pressure, over the lift efficiency. */
    public static double liftPowerW(double flowM3PerS, double density, double depthM, double wellheadPa) {
        // Hydrostatic head at g = 9.81 plus the back pressure held at the wellhead.
        double pressure = density * 9.81 * depthM + wellheadPa;
        return flowM3PerS * pressure / LIFT_EFFICIENCY;
    }

    /** Rate a bit cuts into rock, metres per second: the useful drilling power
     *  over the rock strength times the bit's cross-section. Harder rock
     *  penetrates slower on the same bit. */
    public static double penetrationMPerS(double powerW, double bitM, double rockStrengthPa) {
        double area = Math.PI / 4 * bitM * bitM;
        // Zero bit size or rock strength divides by zero.
        return DRILLING_EFFICIENCY * powerW / (area * rockStrengthPa);
    }
}
