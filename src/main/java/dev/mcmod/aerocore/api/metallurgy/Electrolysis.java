package dev.mcmod.aerocore.api.metallurgy;

/**
 * Electrolytic reduction: aluminium in the Hall-Héroult cell, magnesium from its
 * chloride, the chlorate and perchlorate cells, and hydrogen from water.
 *
 * <p>Faraday's law is stated once and every cell is worked as energy per kilogram,
 * with the operating voltage and current efficiency as the charges. Current
 * efficiency is the fraction of the charge that actually deposits product.</p>
 */
public final class Electrolysis {

    private Electrolysis() {
    }

    /** Faraday's constant, coulombs per mole. */
    public static final double FARADAY = 96_485.33212;

    /** Joules per kilowatt-hour. */
    private static final double J_PER_KWH = 3_600_000.0;

    /**
     * An electrolytic cell.
     *
     * @param molarMassKg       molar mass of what the cell makes
     * @param electrons         charge transferred per mole of product
     * @param volts             cell voltage
     * @param currentEfficiency fraction of the charge that actually reduces the product
     */
    public record Cell(String name, double molarMassKg, int electrons,
                       double volts, double currentEfficiency) {

        public Cell {
            // Written as a negated conjunction so that a NaN in any field also fails, since every
            // comparison with NaN is false.
            if (!(molarMassKg > 0 && electrons >= 1 && volts > 0
                    && currentEfficiency > 0 && currentEfficiency <= 1)) {
                throw new IllegalArgumentException("Bad cell " + name);
            }
        }

        /** Electrical work per mole of product, corrected for what fails to deposit. */
        public double jPerMol() {
            // Efficiency divides the work, because only that share of the charge deposits product.
            // Hall-Héroult: 3 × 96485.33 × 4.1 / 0.94 ≈ 1.263e6 J/mol, which is about 46.8e6 J/kg
            // or 13.0 kWh/kg.
            return electrons * FARADAY * volts / currentEfficiency;
        }

        /** Joules per kilogram of product. */
        public double jPerKg() {
            return jPerMol() / molarMassKg;
        }

        /** Kilowatt-hours per kilogram of product. */
        public double kWhPerKg() {
            return jPerKg() / J_PER_KWH;
        }

        /**
         * Production rate at a given current; negative currents count as zero.
         *
         * @param current amperes sustained across the cell
         * @return kilograms of product per second
         */
        public double kgPerS(double current) {
            // Efficiency multiplies here where it divides in jPerMol, so kgPerS(I) × jPerKg()
            // always equals I × volts, the electrical power.
            return Math.max(current, 0) * currentEfficiency * molarMassKg / (electrons * FARADAY);
        }

        /** The same cell at a different drive voltage. */
        public Cell at(double volts) {
            // This goes back through the compact constructor, so a non-positive or NaN voltage
            // throws here as well.
            return new Cell(name, molarMassKg, electrons, volts, currentEfficiency);
        }
    }

    /**
     * Aluminium in the Hall-Héroult cell: alumina in cryolite, carbon the anode,
     * three electrons per atom, 4.1 volts.
     */
    public static final Cell HALL_HEROULT =
            new Cell("aluminium", Species.AL.molarMassKg, 3, 4.1, 0.94);

    /** Magnesium from fused chloride: two electrons per atom. */
    public static final Cell MAGNESIUM_CHLORIDE =
            new Cell("magnesium", Species.MG.molarMassKg, 2, 5.0, 0.85);

    /** Sodium chlorate from brine: six electrons per mole of chlorate, at ninety per cent. */
    public static final Cell SODIUM_CHLORATE =
            new Cell("sodium chlorate", 0.10644, 6, 3.2, 0.9);

    /**
     * Sodium perchlorate from that chlorate: another electrolysis step, oxidising
     * ClO3- to ClO4-. Two more electrons per mole.
     */
    public static final Cell SODIUM_PERCHLORATE =
            new Cell("sodium perchlorate", 0.12244, 2, 6.0, 0.85);

    /** Hydrogen by water electrolysis. */
    public static final Cell WATER =
            new Cell("hydrogen", Species.H2.molarMassKg, 2, 1.9, 0.98);

    /**
     * Anode carbon burned per kilogram of aluminium: the anode burns to CO2, three
     * moles of carbon for every four moles of aluminium.
     */
    public static double anodeCarbonKgPerKg() {
        // 3 × 12.011 / (4 × 26.982) ≈ 0.334 kg of carbon per kilogram of aluminium.
        return 3.0 * Species.C.molarMassKg / (4.0 * Species.AL.molarMassKg);
    }

    /**
     * Alumina the cell eats per kilogram of metal: two moles of aluminium per mole
     * of Al2O3.
     */
    public static double aluminaKgPerKg() {
        // 101.961 / (2 × 26.982) ≈ 1.889 kg of alumina per kilogram of aluminium.
        return Species.AL2O3.molarMassKg / (2.0 * Species.AL.molarMassKg);
    }

    /** Chlorine the magnesium cell makes per kilogram of metal. */
    public static double chlorineKgPerKgMagnesium() {
        // One Cl2 for every Mg: 70.906 / 24.305 ≈ 2.917 kg.
        return Species.CL2.molarMassKg / Species.MG.molarMassKg;
    }

    /**
     * Joules to make a kilogram of ammonium perchlorate from the two electrolysis
     * cells, one mole through each per mole of product.
     */
    public static double ammoniumPerchlorateJPerKg(Cell chlorate, Cell perchlorate) {
        // Only jPerMol of each cell is used, so the cells' own molar masses drop out. With the
        // chlorate and perchlorate cells: (2.058e6 + 1.362e6) / 0.11749 ≈ 29.1e6 J/kg, about 8.1
        // kWh/kg.
        return (chlorate.jPerMol() + perchlorate.jPerMol()) / AMMONIUM_PERCHLORATE_KG;
    }

    /** Molar mass of NH4ClO4, kilograms per mole. */
    public static final double AMMONIUM_PERCHLORATE_KG = 0.11749;
}
