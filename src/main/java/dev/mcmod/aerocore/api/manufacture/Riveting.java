package dev.mcmod.aerocore.api.manufacture;

/** Riveting, judged by the forming force it needs.
 *
 *  The rivet's length follows from the grip and the shank that must stand over
 *  it to form the head, and the force to head it comes from the forming
 *  stage's {@link Forming#upsetForceN(double, double, double, double, double,
 *  double) upsetting equation}, applied to that protruding shank.
 *
 *  Pure functions over primitives. */
public final class Riveting {
    private Riveting() {}

    /** how much of the shank has to stand over the grip to make the head, in
     *  rivet diameters */
    public static final double PROTRUSION = 1.5;
    /** the head diameter it makes, also in rivet diameters */
    public static final double HEAD = Riveting.PROTRUSION;

    /** the length of rivet a grip asks for: the grip plus the protrusion
     *  {@link #PROTRUSION that makes the head} */
    public static double lengthM(double gripM, double diameterM) {
        // The negated comparison also rejects NaN, which a plain "diameterM <= 0" check would let
        // through.
        if (!(diameterM > 0)) throw new IllegalArgumentException("The diameter must be positive");
        // A negative grip counts as zero, so the length is never shorter than the protrusion. A 10
        // mm grip with a 4 mm rivet asks for 16 mm.
        return Math.max(gripM, 0) + Riveting.PROTRUSION * diameterM;
    }

    /** the force to head a rivet: the protruding shank upset from its free
     *  length to a cylinder of the head's diameter and the same volume */
    public static double squeezeForceN(double diameterM, double strengthPa,
                                       double hardeningExponent, double friction) {
        if (!(diameterM > 0) || !(strengthPa > 0))
            throw new IllegalArgumentException("Diameter and strength must be positive");
        // With a 4 mm rivet, 6 mm of shank stands over the grip.
        final double h0 = Riveting.PROTRUSION * diameterM;
        final double volume = Math.PI * diameterM * diameterM / 4 * h0;
        final double head = Riveting.HEAD * diameterM;
        // With a 6 mm head the same volume gives a 2.67 mm height. Because HEAD equals PROTRUSION,
        // this height is always two thirds of the diameter.
        final double h = volume / (Math.PI * head * head / 4);
        return Forming.upsetForceN(volume, h0, h, friction, strengthPa, hardeningExponent);
    }
}
