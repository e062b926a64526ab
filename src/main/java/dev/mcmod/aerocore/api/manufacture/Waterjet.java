package dev.mcmod.aerocore.api.manufacture;

/** Abrasive waterjet: a high-pressure liquid jet, without and with the abrasive.
 *
 *  The jet speed follows from the pressure by Bernoulli, de-rated by a
 *  coefficient; the water flow and hydraulic power follow from it. The abrasive
 *  is accelerated by the jet, and its kinetic power over the energy the material
 *  takes to erode gives the removal rate and, over the kerf, the cut speed.
 *
 *  Pure functions over primitives. */
public final class Waterjet {
    private Waterjet() {}

    /** jet speed out of the orifice: {@code sqrt(2p/rho)} times
     *  {@code velocityCoefficient}, m/s */
    public static double jetMps(final double pressurePa, final double density,
                                final double velocityCoefficient) {
        positive(pressurePa, density, velocityCoefficient);
        // At 400 MPa in water, sqrt(2p/rho) is about 894 m/s, and a coefficient of 0.9 gives about
        // 805 m/s.
        return velocityCoefficient * Math.sqrt(2 * pressurePa / density);
    }

    /** water consumed: discharge coefficient times the orifice area times the
     *  ideal jet speed, cubic metres per second */
    public static double waterM3PerS(final double orificeM, final double pressurePa,
                                     final double density, final double dischargeCoefficient) {
        positive(orificeM, pressurePa, density);
        positive(dischargeCoefficient, 1, 1);
        // The velocity coefficient is not applied here; only the discharge coefficient scales the
        // ideal flow. A 0.3 mm orifice at 400 MPa with 0.7 passes about 4.4e-5 m³/s.
        return dischargeCoefficient * Math.PI / 4 * orificeM * orificeM
                * Math.sqrt(2 * pressurePa / density);
    }

    /** hydraulic power in the jet, W: pressure times flow */
    public static double hydraulicW(final double pressurePa, final double flowM3PerS) {
        // Negative inputs count as zero rather than throwing.
        return Math.max(pressurePa, 0) * Math.max(flowM3PerS, 0);
    }

    /** speed the abrasive leaves the nozzle at: the jet's momentum shared between
     *  the water and the grit, {@code loading} being the grit-to-water mass ratio,
     *  times an efficiency */
    public static double abrasiveMps(final double jetMps, final double loading,
                                     final double efficiency) {
        positive(jetMps, efficiency, 1);
        if (!(loading >= 0)) throw new IllegalArgumentException("Loading not negative");
        // An 805 m/s jet with a loading of 0.2 and an efficiency of 0.8 gives about 537 m/s.
        return efficiency * jetMps / (1 + loading);
    }

    /** material the abrasive removes, cubic metres per second: the grit's kinetic
     *  power over the energy the material takes to erode per cubic metre */
    public static double removalRate(final double abrasiveKgPerS, final double abrasiveMps,
                                     final double erosionJPerM3) {
        positive(erosionJPerM3, 1, 1);
        // The abrasive speed is neither checked nor clamped; squaring it makes its sign
        // irrelevant. A negative grit flow counts as zero.
        return 0.5 * Math.max(abrasiveKgPerS, 0) * abrasiveMps * abrasiveMps / erosionJPerM3;
    }

    /** steady cut speed: metal off per second divided over kerf and depth */
    public static double cutMps(final double removalM3PerS, final double kerfM, final double thicknessM) {
        positive(removalM3PerS, kerfM, thicknessM);
        // A zero removal rate throws rather than giving a zero speed.
        return removalM3PerS / (kerfM * thicknessM);
    }

    private static void positive(final double a, final double b, final double c) {
        // The negated form also rejects NaN.
        if (!(a > 0) || !(b > 0) || !(c > 0))
            throw new IllegalArgumentException("Pressures, sizes, flows and energies must be positive");
    }
}
