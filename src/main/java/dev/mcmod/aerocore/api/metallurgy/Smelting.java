package dev.mcmod.aerocore.api.metallurgy;

/**
 * The metals route: carbothermic and metallothermic reductions, calcining,
 * roasting, and the arc that makes steel, with the furnace energy each costs.
 */
public final class Smelting {

    private Smelting() {
    }

    /** Joules per kilowatt-hour. */
    private static final double J_PER_KWH = 3_600_000.0;

    /** Sensible heat the steel bath carries at tapping, joules per kilogram. */
    public static final double STEEL_TAP_J_PER_KG = 1.4e6;

    /** Slag at its tapping temperature, joules per kilogram. */
    public static final double SLAG_TAP_J_PER_KG = 1.9e6;

    /** Ferrosilicon tapped molten, joules per kilogram of product. */
    public static final double FERROSILICON_TAP_J_PER_KG = 2.4e6;

    /** Titanium-rich slag at its tapping temperature, joules per kilogram. */
    public static final double TITANIUM_SLAG_TAP_J_PER_KG = 2.0e6;

    /** Carbothermic silicon: silica and carbon to silicon and carbon monoxide. */
    public static final Reaction FERROSILICON = Reaction.of("ferrosilicon",
            Species.SIO2, 1.0, Species.C, 2.0, null,
            Species.SI, 1.0, Species.CO, 2.0);

    /** Ferrochrome from chromite: carbon reduces it to iron, chromium and CO. */
    public static final Reaction FERROCHROME = Reaction.of("ferrochrome",
            Species.FECR2O4, 1.0, Species.C, 4.0, null,
            Species.FE, 1.0, Species.CR, 2.0, Species.CO, 4.0);

    /** Ilmenite smelting: reduce the iron, leave the titanium dioxide. */
    public static final Reaction ILMENITE_SMELTING = Reaction.of("ilmenite smelting",
            Species.FETIO3, 1.0, Species.C, 1.0, null,
            Species.TIO2, 1.0, Species.FE, 1.0, Species.CO, 1.0);

    /**
     * Chlorination: titanium dioxide into the tetrachloride, carbon taking up the
     * oxygen as CO2.
     */
    public static final Reaction CHLORINATION = Reaction.of("chlorination",
            Species.TIO2, 1.0, Species.CL2, 2.0, Species.C, 1.0, null,
            Species.TICL4, 1.0, Species.CO2, 1.0);

    /** The Kroll reduction: magnesium reduces the tetrachloride to titanium. */
    public static final Reaction KROLL = Reaction.of("Kroll",
            Species.TICL4, 1.0, Species.MG, 2.0, null,
            Species.TI, 1.0, Species.MGCL2, 2.0);

    /** Aluminothermic reduction of chromia to chromium and alumina. */
    public static final Reaction ALUMINOTHERMIC_CHROMIUM = Reaction.of("aluminothermic chromium",
            Species.CR2O3, 1.0, Species.AL, 2.0, null,
            Species.CR, 2.0, Species.AL2O3, 1.0);

    /** The Pidgeon process: silicon reduces magnesium oxide to magnesium. */
    public static final Reaction PIDGEON = Reaction.of("Pidgeon",
            Species.MGO, 2.0, Species.SI, 1.0, null,
            Species.MG, 2.0, Species.SIO2, 1.0);

    /**
     * Calcining:
     * <ul>
     *     <li>gibbsite → alumina + water vapour;</li>
     *     <li>magnesite → MgO + CO2.</li>
     * </ul>
     */
    public static final Reaction GIBBSITE_CALCINING = Reaction.of("gibbsite calcining",
            Species.ALOH3, 2.0, null, Species.AL2O3, 1.0, Species.H2O_GAS, 3.0);

    /**
     * Every reaction field here is mass-checked when the class loads. An unbalanced equation
     * throws at that point, and the class then fails to initialise.
     */
    public static final Reaction MAGNESITE_CALCINING = Reaction.of("magnesite calcining",
            Species.MGCO3, 1.0, null, Species.MGO, 1.0, Species.CO2, 1.0);

    /** Chromite roasting in oxygen to chromia and hematite. */
    public static final Reaction CHROMITE_ROASTING = Reaction.of("chromite roasting",
            Species.FECR2O4, 4.0, Species.O2, 1.0, null,
            Species.CR2O3, 4.0, Species.FE2O3, 2.0);

    /**
     * Energy per kilogram of a furnace route. Negative reaction and tap heats count
     * as zero.
     *
     * @param reactionJPerKg    net heat the chemistry wants
     * @param tapSensibleJPerKg heat the product carries out, per product kilogram
     * @param efficiency        fraction of input energy that reaches the product, in (0, 1]
     * @return joules per kilogram
     */
    public static double furnaceJPerKg(double reactionJPerKg, double tapSensibleJPerKg, double efficiency) {
        if (!(efficiency > 0 && efficiency <= 1)) {
            throw new IllegalArgumentException("Efficiency in (0, 1]");
        }
        // An exothermic reaction gives no credit against the tap heat. It only stops adding to the
        // cost.
        return (Math.max(reactionJPerKg, 0) + Math.max(tapSensibleJPerKg, 0)) / efficiency;
    }

    /**
     * Arc melting with part of the melt heat supplied chemically.
     *
     * @param chemicalShare the share of melt heat not supplied by the arc, in [0, 1)
     */
    public static double arcMeltJPerKg(double meltJPerKg, double chemicalShare, double efficiency) {
        // A share of 1 is excluded because it would leave the arc doing no work at all.
        if (!(chemicalShare >= 0 && chemicalShare < 1)) {
            throw new IllegalArgumentException("Chemical share in [0, 1)");
        }
        // All of the arc's share of the melt heat goes in as the tap term, with no reaction heat.
        return furnaceJPerKg(0, meltJPerKg * (1 - chemicalShare), efficiency);
    }

    /**
     * Energy per kilogram of arc-furnace steel: the tap heat with a third supplied
     * chemically, at 65% efficiency.
     */
    public static double steelJPerKg() {
        // 1.4e6 × 2/3 / 0.65 ≈ 1.436e6 J/kg, about 0.40 kWh/kg.
        return arcMeltJPerKg(STEEL_TAP_J_PER_KG, 1.0 / 3.0, 0.65);
    }

    /**
     * Energy per kilogram of ferrosilicon: three quarters of the silicon reduction
     * enthalpy plus the tap heat, at 70% efficiency.
     */
    public static double ferrosiliconJPerKg() {
        // ΔH = 2 × (−110.5e3) + 910.7e3 = 689.7e3 J/mol, which is about 24.56e6 J per kilogram of
        // silicon. (0.75 × 24.56e6 + 2.4e6) / 0.70 ≈ 29.7e6 J/kg, about 8.3 kWh/kg.
        return furnaceJPerKg(0.75 * FERROSILICON.enthalpyJPerKg(Species.SI),
                FERROSILICON_TAP_J_PER_KG, 0.70);
    }

    /** Energy per kilogram of ferrochrome alloy, one iron and two chromium atoms. */
    public static double ferrochromeJPerKg() {
        // The enthalpy is spread over the whole alloy rather than over the chromium alone:
        // 0.055845 + 2 × 0.051996 = 0.159837 kg per mole of equation.
        double alloyKg = Species.FE.molarMassKg + 2 * Species.CR.molarMassKg;
        // ΔH = 4 × (−110.5e3) + 1445.5e3 = 1003.5e3 J, which is about 6.28e6 J/kg. (6.28e6 +
        // 3.68e6) / 0.78 ≈ 12.8e6 J/kg.
        return furnaceJPerKg(FERROCHROME.enthalpyJ() / alloyKg, 3.68e6, 0.78);
    }

    /**
     * Energy per kilogram of titanium dioxide in the slag; the iron reduced alongside
     * it is tapped too and charged at the steel tap heat.
     */
    public static double titaniumSlagJPerKg() {
        // 0.055845 / 0.079866 ≈ 0.699 kg of iron per kilogram of TiO2.
        double iron = ILMENITE_SMELTING.kgPerKg(Species.FE, Species.TIO2);
        // ΔH = 181.5e3 J/mol, about 2.27e6 J/kg of TiO2. The tap term is 2.0e6 + 0.699 × 1.4e6 ≈
        // 2.98e6, so the total is about 7.0e6 J/kg at 75%.
        return furnaceJPerKg(ILMENITE_SMELTING.enthalpyJPerKg(Species.TIO2),
                TITANIUM_SLAG_TAP_J_PER_KG + iron * STEEL_TAP_J_PER_KG, 0.75);
    }

    /** Helper for readouts: joules per kilogram in kilowatt-hours. */
    public static double kWh(double jPerKg) {
        // This uses the same divisor as Electrolysis.J_PER_KWH, so readouts from both classes
        // agree.
        return jPerKg / J_PER_KWH;
    }

}
