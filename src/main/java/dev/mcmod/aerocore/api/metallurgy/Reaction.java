package dev.mcmod.aerocore.api.metallurgy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reaction is a name and a ledger: species and moles on each side, from which
 * masses and the reaction enthalpy follow.
 *
 * <p>Masses must balance: if the reactants and products do not weigh the same to
 * within a tenth of a per cent, the equation is rejected.</p>
 */
public record Reaction(String name, Map<Species, Double> reactants, Map<Species, Double> products) {

    public Reaction {
        // Both sides are copied, so later changes to the caller's maps never reach the record, and
        // iteration keeps the insertion order.
        reactants = Collections.unmodifiableMap(new LinkedHashMap<>(reactants));
        products = Collections.unmodifiableMap(new LinkedHashMap<>(products));
        double in = mass(reactants);
        double out = mass(products);
        // The negated test also rejects an empty reactant side and NaN. An empty product side
        // weighs zero, so it fails the balance check.
        if (!(in > 0) || Math.abs(in - out) > 1.0e-3 * in) {
            throw new IllegalArgumentException(
                    name + ": reactants " + in + " kg/mol, products " + out);
        }
    }

    /**
     * Builds a reaction from species and moles alternating, reactants first, then
     * {@code null}, then products.
     */
    public static Reaction of(String name, Object... terms) {
        Map<Species, Double> r = new LinkedHashMap<>();
        Map<Species, Double> p = new LinkedHashMap<>();
        Map<Species, Double> side = r;
        for (int i = 0; i < terms.length; i++) {
            // The first null switches to products. Any later null changes nothing.
            if (terms[i] == null) {
                side = p;
                continue;
            }
            Species species = (Species) terms[i];
            // The ++i takes the amount that follows the species. An odd count of terms runs past
            // the end of the array, and a wrong type fails the cast. A species repeated on one
            // side has its moles summed.
            side.merge(species, ((Number) terms[++i]).doubleValue(), Double::sum);
        }
        return new Reaction(name, r, p);
    }

    private static double mass(Map<Species, Double> side) {
        double m = 0;
        for (var e : side.entrySet()) {
            m += e.getKey().molarMassKg * e.getValue();
        }
        return m;
    }

    /** Reaction enthalpy, products minus reactants, joules per mole of equation. */
    public double enthalpyJ() {
        double h = 0;
        for (var e : products.entrySet()) {
            h += e.getKey().formationJPerMol * e.getValue();
        }
        for (var e : reactants.entrySet()) {
            h -= e.getKey().formationJPerMol * e.getValue();
        }
        return h;
    }

    /** Mass charged in, per mole of equation. */
    public double chargeKg() {
        return mass(reactants);
    }

    /** Moles of a species in the equation, reactant side first, zero if absent. */
    public double moles(Species s) {
        // A species listed on both sides reports only its reactant moles.
        return reactants.getOrDefault(s, products.getOrDefault(s, 0.0));
    }

    /**
     * Stoichiometric mass ratio, no losses charged.
     *
     * @param what the species of interest
     * @param per  the reference species, which must be in the equation
     * @return kilograms of {@code what} per kilogram of {@code per}
     */
    public double kgPerKg(Species what, Species per) {
        double n = moles(per);
        // The negated test also rejects NaN. A missing what species is not an error and gives
        // zero.
        if (!(n > 0)) {
            throw new IllegalArgumentException(per + " is not in " + name);
        }
        return moles(what) * what.molarMassKg / (n * per.molarMassKg);
    }

    /** Enthalpy per kilogram of the named species. */
    public double enthalpyJPerKg(Species per) {
        double n = moles(per);
        if (!(n > 0)) {
            throw new IllegalArgumentException(per + " is not in " + name);
        }
        return enthalpyJ() / (n * per.molarMassKg);
    }

    /**
     * Heat per kilogram of charge.
     *
     * @return joules released per kilogram charged (negative means endothermic)
     */
    public double releasedJPerKgCharge() {
        return -enthalpyJ() / chargeKg();
    }

    /** Joules per kilogram above which a smelt holds its own heat. */
    public static final double SELF_SUSTAINING_J_PER_KG = 2.3e6;

    /** Whether the reaction releases more heat per kilogram of charge than the self-sustaining line. */
    public boolean selfSustaining() {
        // Aluminothermic chromium: (1675.7e3 − 1139.7e3) / (0.15199 + 2 × 0.026982) ≈ 2.60e6 J/kg,
        // which is above the line.
        return releasedJPerKgCharge() > SELF_SUSTAINING_J_PER_KG;
    }
}
