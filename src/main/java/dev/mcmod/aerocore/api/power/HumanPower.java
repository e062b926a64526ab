package dev.mcmod.aerocore.api.power;

/**
 * Sustained human power output.
 */
public final class HumanPower {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private HumanPower() {
    }

    /** Sustained leg crank, W. */
    public static final double LEGS_W = 75;

    /** Sustained arm crank, W. */
    public static final double ARMS_W = 50;
}
