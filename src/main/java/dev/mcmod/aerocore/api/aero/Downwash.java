package dev.mcmod.aerocore.api.aero;

/**
 * Downwash from a lifting disc: the wake speed below the disc and the outward wash it
 * spreads along the ground.
 */
public final class Downwash {

    private Downwash() {
    }

    /**
     * Far-wake speed at {@code depthM} below the disc, from the actuator-disc momentum
     * formula. Returns 0 for a non-positive radius.
     */
    public static double wakeSpeed(double inducedMps, double radiusM, double depthM) {
        if (!(radiusM > 0d)) return 0d;
        double z = Math.max(0d, depthM) / radiusM;
        // z = 0 gives the induced speed itself, and the factor tends to 2 far below. For example,
        // z = 1 gives about 1.707.
        return Math.max(0d, inducedMps) * (1d + z / Math.sqrt(1d + z * z));
    }

    /**
     * Outward wash speed at {@code radialM} from the disc axis, {@code heightM} above the ground.
     * It rises linearly from the axis to the tip, decays beyond it, and fades once the disc is
     * more than two radii above the ground.
     */
    public static double outwash(double inducedMps, double radiusM, double heightM, double radialM) {
        // The negated test also returns 0 for NaN.
        if (!(radiusM > 0d && heightM >= 0d)) return 0d;
        double w = wakeSpeed(inducedMps, radiusM, heightM);
        double r = Math.max(0d, radialM) / radiusM;
        // Both branches meet at 0.9 at the tip. At r = 2 the shape is about 0.42.
        double shape = r <= 1d ? 0.9d * r : 0.9d * Math.pow(1d / r, 1.1d);
        // At a height of 4 radii this is exp(-1), about 0.37.
        double high = heightM <= 2d * radiusM ? 1d : Math.exp(-(heightM - 2d * radiusM) / (2d * radiusM));
        return w * shape * high;
    }
}
