package dev.mcmod.aerocore.api.manufacture;

/** Sawing: the feed a blade's teeth allow, the feed the machine's power allows,
 *  the time in the cut and the material lost to the kerf.
 *
 *  Pure functions over primitives. */
public final class Sawing {
    private Sawing() {}

    /** feed rate from the tooth feed: each tooth advances {@code toothFeedM},
     *  and teeth pass at the blade speed over the pitch */
    public static double feedMps(double toothFeedM, double bladeMps, double pitchM) {
        // A 0.05 mm tooth feed with a 1 m/s blade and a 5 mm pitch gives 0.01 m/s.
        positive(toothFeedM, bladeMps, pitchM);
        return toothFeedM * bladeMps / pitchM;
    }

    /** the feed the machine's power can support: the usable power over the
     *  energy to remove a kerf of this width across the cut length */
    public static double powerLimitedFeedMps(double powerW, double efficiency,
                                             double specificEnergyJPerM3,
                                             double kerfM, double cutLengthM) {
        positive(powerW, efficiency, specificEnergyJPerM3);
        // The third argument is 1 only because the shared check takes three values.
        positive(kerfM, cutLengthM, 1);
        // Each metre fed removes kerf times cut length in volume, so the power buys feed in
        // inverse proportion to the cut length.
        return efficiency * powerW / (specificEnergyJPerM3 * kerfM * cutLengthM);
    }

    /** the feed of a machine saw: stroke times rate */
    public static double hacksawFeedMps(double feedPerStrokeM, double strokesPerS) {
        positive(feedPerStrokeM, strokesPerS, 1);
        return feedPerStrokeM * strokesPerS;
    }

    /** how long the work is in the cut: fixed at the stock's height, so a faster
     *  feed is the only thing that makes it shorter */
    public static double cutS(double heightM, double feedMps) {
        positive(feedMps, 1, 1);
        // A negative height counts as zero, which gives zero time rather than an error.
        return Math.max(heightM, 0) / feedMps;
    }

    /** the material the cut loses: the plane the blade travels, times its width,
     *  times the density of the stuff it turns into chips */
    public static double kerfKg(double sectionM2, double kerfM, double density) {
        // Each factor is clamped at zero rather than rejected, so any negative input gives zero
        // loss.
        return Math.max(sectionM2, 0) * Math.max(kerfM, 0) * Math.max(density, 0);
    }

    private static void positive(final double a, final double b, final double c) {
        // The negated form also rejects NaN.
        if (!(a > 0) || !(b > 0) || !(c > 0))
            throw new IllegalArgumentException("Feeds, speeds, pitches, powers and sizes must be positive");
    }
}
