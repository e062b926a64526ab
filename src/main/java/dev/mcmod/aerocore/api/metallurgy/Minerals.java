package dev.mcmod.aerocore.api.metallurgy;

/**
 * The mineral species that are mined, and how much metal each kilogram of mineral
 * and of mined rock carries.
 */
public enum Minerals {

    /** Gibbsite, bauxite's main aluminium mineral. */
    GIBBSITE(Species.ALOH3, Species.AL, 1, 0.77),

    /** Chromite: two chromium atoms per formula unit, the ferrochrome base. */
    CHROMITE(Species.FECR2O4, Species.CR, 2, 0.66),

    /** Ilmenite, the titanium ore. */
    ILMENITE(Species.FETIO3, Species.TI, 1, 0.95),

    /** Magnesite, magnesium carbonate. */
    MAGNESITE(Species.MGCO3, Species.MG, 1, 0.95);

    /** The mineral itself. */
    public final Species mineral;

    /** The metal its route finally yields. */
    public final Species metal;

    /** Metal atoms per formula unit of the mineral. */
    public final int atoms;

    /** Share of mined rock that is the target mineral. */
    public final double oreShare;

    /**
     * No range check is made; each constant's atoms and oreShare are used as given.
     */
    Minerals(Species mineral, Species metal, int atoms, double oreShare) {
        this.mineral = mineral;
        this.metal = metal;
        this.atoms = atoms;
        this.oreShare = oreShare;
    }

    /** Metal mass in a kilogram of the mineral, before the ore grade is charged. */
    public double metalFraction() {
        // Chromite: 2 × 51.996 / 223.837 ≈ 0.465 kg of chromium per kilogram of mineral.
        return atoms * metal.molarMassKg / mineral.molarMassKg;
    }

    /** Metal mass per kilogram of mined rock. */
    public double oreGrade() {
        // Chromite again: 0.465 × 0.66 ≈ 0.307 kg of chromium per kilogram of rock.
        return metalFraction() * oreShare;
    }

    /** Metal mass fraction of a compound from composition alone. */
    public static double fraction(int atoms, double metalMolarMassKg, double compoundMolarMassKg) {
        // There is no guard on the divisor, so a zero compound mass gives infinity or NaN rather
        // than an exception.
        return atoms * metalMolarMassKg / compoundMolarMassKg;
    }
}
