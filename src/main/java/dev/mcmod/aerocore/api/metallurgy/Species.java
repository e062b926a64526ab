package dev.mcmod.aerocore.api.metallurgy;

/**
 * The chemical datasheet: standard formation enthalpies and molar masses, as data
 * the reactions consume.
 */
public enum Species {

    // Free elements: zero by convention — their formation reaction is themselves.

    /** Aluminium. */
    AL(0, 26.982e-3),
    /** Chromium. */
    CR(0, 51.996e-3),
    /** Iron. */
    FE(0, 55.845e-3),
    /** Magnesium. */
    MG(0, 24.3050e-3),
    /** Silicon. */
    SI(0, 28.086e-3),
    /** Titanium. */
    TI(0, 47.867e-3),
    /** Carbon. */
    C(0, 12.011e-3),
    /** Chlorine, diatomic. */
    CL2(0, 70.906e-3),
    /** Hydrogen, diatomic. */
    H2(0, 2.016e-3),
    /** Oxygen, diatomic. */
    O2(0, 31.998e-3),
    /** Nickel. */
    NI(0, 58.693e-3),
    /** Tin. */
    SN(0, 118.710e-3),
    /** Zinc. */
    ZN(0, 65.380e-3),
    /** Copper. */
    CU(0, 63.546e-3),

    // Compounds.

    /** Alumina. */
    AL2O3(-1675.7e3, 101.961e-3),
    /** Gibbsite, Al(OH)3. */
    ALOH3(-1293.1e3, 78.004e-3),
    /** Chromia, Cr2O3. */
    CR2O3(-1139.7e3, 151.990e-3),
    /** Chromite, FeO·Cr2O3 — treated as one species. */
    FECR2O4(-1445.5e3, 223.837e-3),
    /** Hematite, iron(III) oxide. */
    FE2O3(-824.2e3, 159.688e-3),
    /** Wuestite, iron(II) oxide. */
    FEO(-272.0e3, 71.844e-3),
    /** Ilmenite, FeTiO3. */
    FETIO3(-1236.0e3, 151.710e-3),
    /** Titanium dioxide. */
    TIO2(-944.0e3, 79.866e-3),
    /** Titanium tetrachloride. */
    TICL4(-804.2e3, 189.679e-3),
    /** Quartz. */
    SIO2(-910.7e3, 60.084e-3),
    /** Periclase, magnesium oxide. */
    MGO(-601.6e3, 40.304e-3),
    /** Magnesite, carbonate form. */
    MGCO3(-1095.8e3, 84.313e-3),
    /** Magnesium chloride, anhydrous. */
    MGCL2(-641.3e3, 95.211e-3),
    /** Carbon monoxide. */
    CO(-110.5e3, 28.010e-3),
    /** Carbon dioxide. */
    CO2(-393.5e3, 44.009e-3),
    /** Water, liquid. */
    H2O_LIQUID(-285.8e3, 18.015e-3),
    /** Water, gas — what calcining throws off. */
    H2O_GAS(-241.8e3, 18.015e-3);

    /** Standard enthalpy of formation, joules per mole. Free elements read zero. */
    public final double formationJPerMol;

    /** Molar mass in kilograms per mole. */
    public final double molarMassKg;

    /**
     * Nothing is checked here. Mass balance is tested only in Reaction, so a wrong molar mass
     * shows up when a reaction constant fails to build.
     */
    Species(double formationJPerMol, double molarMassKg) {
        // Joules, not kilojoules: alumina's −1675.7e3 is −1675.7 kJ/mol. The two water entries
        // differ only here, so choosing the gas phase moves an equation's heat by 44.0 kJ per mole
        // of water.
        this.formationJPerMol = formationJPerMol;
        // Kilograms per mole, so the usual gram figure is scaled by 1e-3: aluminium 26.982 g
        // becomes 26.982e-3.
        this.molarMassKg = molarMassKg;
    }
}
