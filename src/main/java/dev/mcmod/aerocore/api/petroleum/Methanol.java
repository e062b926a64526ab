package dev.mcmod.aerocore.api.petroleum;

/**
 * Methanol from propane: the per-kilogram shares fall out of the
 * stoichiometry C3H8 + 3 H2O -> 3 CH3OH + H2, and extra propane can be fired
 * for heat.
 */
public final class Methanol {

    private Methanol() {}

    /** Molar masses, kilograms per mole. */
    public static final double PROPANE_KG = 0.044097, WATER_KG = 0.018015, METHANOL_KG = 0.032042, HYDROGEN_KG = 0.002016;

    /** Lower heating value of propane: 46.35 megajoules per kilogram. */
    public static final double PROPANE_LHV = 4.635e7;
    /** Lower heating value of methanol: 19.9 megajoules per kilogram. */
    public static final double METHANOL_LHV = 1.99e7;

    /** Propane consumed per kilogram of methanol, kilograms. */
    public static double propaneKgPerKg() {
        // Equals PROPANE_KG / (3 × METHANOL_KG), one propane per three methanol. It is a literal,
        // so changing the molar masses does not move it.
        return 0.4587416515822982;
    }

    /** Steam per kilogram of methanol, kilograms. */
    public static double waterKgPerKg() {
        // Equals 3 × WATER_KG / (3 × METHANOL_KG).
        return 0.5622308220460644;
    }

    /** Hydrogen made per kilogram of methanol, kilograms. */
    public static double hydrogenKgPerKg() {
        // Equals HYDROGEN_KG / (3 × METHANOL_KG), one hydrogen per three methanol.
        return 0.020972473628362773;
    }

    /** Propane drawn per kilogram of methanol at a fired share: the reactant
     *  propane plus that share of it again burnt for heat. */
    public static double feedKgPerKg(double firedShare) {
        // Negated so that NaN is rejected as well.
        if (!(firedShare >= 0)) throw new IllegalArgumentException("Fired share must be nonnegative");
        // A fired share of 0.5 draws 1.5 × 0.4587 ≈ 0.688 kg of propane.
        return propaneKgPerKg() * (1 + firedShare);
    }

    /** Heating value of the propane drawn per kilogram of methanol at a fired
     *  share, joules. */
    public static double feedJPerKg(double firedShare) {
        return feedKgPerKg(firedShare) * PROPANE_LHV;
    }
}
