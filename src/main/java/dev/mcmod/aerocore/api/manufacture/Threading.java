package dev.mcmod.aerocore.api.manufacture;

/** Thread making times: single-point turning, tapping, thread milling, and
 *  rolling with in-feed heads or flat dies.
 *
 *  Pure functions over primitives, the dimensions imported as numbers. */
public final class Threading {
    private Threading() {}

    /** seconds to cut a thread of this length with a single-point tool, feeding
     *  one pitch per revolution, over the given number of passes (at least one) */
    public static double singlePointS(double lengthM, double pitchM,
                                      double revPerS, int passes) {
        positive(pitchM, revPerS, 1);
        // Fewer than one pass counts as one. A 20 mm thread at 1 mm pitch and 10 rev/s over 3
        // passes takes 6 s.
        return Math.max(passes, 1) * Math.max(lengthM, 0) / (pitchM * revPerS);
    }

    /** seconds to cut it by tap: {@code depth/(pitch*rate)} to cut and the same
     *  back out, which the machine does at {@code reverseRatio} times the rate */
    public static double tappingS(double depthM, double pitchM,
                                  double revPerS, double reverseRatio) {
        positive(pitchM, revPerS, reverseRatio);
        final double in = Math.max(depthM, 0) / (pitchM * revPerS);
        // A 10 mm depth at 1 mm pitch and 5 rev/s takes 2 s in. With a reverse ratio of 2 it takes
        // 1 s out, 3 s in all.
        return in + in / reverseRatio;
    }

    /** seconds for a thread mill to cut all of it. The cutter's centre follows a
     *  helix one pitch per turn, on a circle the cutter diameter smaller than the
     *  thread for an internal thread and larger for an external one; the feed at
     *  the centre is the edge feed scaled by that circle over the thread's. */
    public static double threadMillingS(double threadDiameterM, double cutterDiameterM,
                                        double lengthM, double pitchM,
                                        double edgeFeedMps, boolean internal) {
        positive(threadDiameterM, cutterDiameterM, pitchM);
        positive(edgeFeedMps, 1, 1);
        final double centre = internal ? threadDiameterM - cutterDiameterM
                : threadDiameterM + cutterDiameterM;
        // For an external thread the centre circle is always positive, so only an internal cutter
        // as wide as the bore lands here.
        if (!(centre > 0))
            throw new IllegalArgumentException("The cutter must be smaller than the bore");
        final double turns = Math.max(lengthM, 0) / pitchM;
        // One turn of the helix is the hypotenuse of the circle's circumference and one pitch.
        final double path = turns * Math.hypot(Math.PI * centre, pitchM);
        // An M10 internal thread with a 6 mm cutter has a 4 mm centre circle, so a 0.01 m/s edge
        // feed becomes 0.004 m/s at the centre.
        return path / (edgeFeedMps * centre / threadDiameterM);
    }

    /** seconds an in-feed rolling head takes: the work revolutions it needs at
     *  the work's rate */
    public static double inFeedRollingS(double workRevolutions, double workRevPerS) {
        positive(workRevPerS, 1, 1);
        return Math.max(workRevolutions, 0) / workRevPerS;
    }

    /** seconds a matched pair of flat dies takes: the travel out and back at
     *  the die speed */
    public static double flatDieS(double travelM, double dieMps) {
        positive(dieMps, 1, 1);
        // The factor 2 is the travel out and back.
        return 2 * Math.max(travelM, 0) / dieMps;
    }

    private static void positive(final double a, final double b, final double c) {
        if (!(a > 0) || !(b > 0) || !(c > 0))
            throw new IllegalArgumentException("Pitches, speeds, sizes and ratios must be positive");
    }
}
