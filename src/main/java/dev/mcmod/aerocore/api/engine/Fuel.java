package dev.mcmod.aerocore.api.engine;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Thermochemistry of an internal-combustion engine fuel: stoichiometry and lambda-dependent product
 * speciation, an Arrhenius ignition-delay correlation, a laminar flame-speed correlation and a
 * two-number octane characterisation.
 */
public record Fuel(
        String name,
        double carbon, double hydrogen, double oxygen,
        double lowerHeatingValueJPerKg,
        double vaporizationHeatJPerKg,
        double researchOctane, double motorOctane,
        double liquidDensityKgPerM3,
        Fuel.FlameSpeed flameSpeed) {

    /** Water-gas shift equilibrium constant (CO + H2O ⇌ CO2 + H2) for the rich-side product split. */
    public static final double WATER_GAS_K = 3.5;

    /**
     * Laminar flame speed {@code s_L = s_0 · (T/298)^α · (p/1 atm)^β · D(dilution)}, with a base term
     * {@code s_0} quadratic in φ around the peak equivalence ratio (floored at 5% of the base speed) and a
     * dilution factor {@code D = max(0.02, 1 − 2.06·x^0.77)} for a dilution fraction clamped to [0, 1].
     *
     * <p>With {@code rhodesKeckExponents} the exponents are {@code α = 2.4 − 0.271φ^3.51} and
     * {@code β = −0.357 + 0.14φ^2.77}; otherwise the linear forms {@code α = 2.98 − 0.8(φ − 1)} and
     * {@code β = −0.38 + 0.22(φ − 1)} are used.
     */
    public record FlameSpeed(double baseMps, double curvatureMps, double peakEquivalenceRatio, boolean rhodesKeckExponents) {
        /**
         * Phi here is an equivalence ratio. A negative curvature makes s0 peak at
         * peakEquivalenceRatio. At 298 K, 1 atm and no dilution both power terms equal 1, so
         * GASOLINE_FLAME at φ = 1.21 gives 0.305 m/s.
         */
        public double at(double phi, double temperatureK, double pressurePa, double dilution) {
            double s0 = Math.max(0.05 * baseMps,
                    baseMps + curvatureMps * (phi - peakEquivalenceRatio) * (phi - peakEquivalenceRatio));
            double alpha = rhodesKeckExponents ? 2.4 - 0.271 * Math.pow(phi, 3.51) : 2.98 - 0.8 * (phi - 1.0);
            double beta = rhodesKeckExponents ? -0.357 + 0.14 * Math.pow(phi, 2.77) : -0.38 + 0.22 * (phi - 1.0);
            // Clamping keeps Math.pow off negative bases. A dilution of 0.1 gives 1 − 2.06·0.170 ≈
            // 0.65, and anything above about 0.38 drops to the 0.02 floor.
            double diluted = Math.max(0.02, 1.0 - 2.06 * Math.pow(Math.clamp(dilution, 0.0, 1.0), 0.77));
            return s0 * Math.pow(temperatureK / 298.0, alpha) * Math.pow(pressurePa / 1.01325e5, beta) * diluted;
        }
    }

    public static final FlameSpeed GASOLINE_FLAME = new FlameSpeed(0.305, -0.549, 1.21, true);

    public Fuel {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(flameSpeed, "flameSpeed");
        // The checks are written as negated conditions so that a NaN in any field also fails them.
        if (!(carbon >= 0 && hydrogen >= 0 && oxygen >= 0 && (carbon + hydrogen) > 0))
            throw new IllegalArgumentException("Fuel needs carbon or hydrogen, and nonnegative C, H, O");
        if (!(lowerHeatingValueJPerKg > 0 && vaporizationHeatJPerKg >= 0))
            throw new IllegalArgumentException("Heating values must be positive");
        if (!(researchOctane > 0 && motorOctane > 0))
            throw new IllegalArgumentException("Octane numbers must be positive");
        if (!(liquidDensityKgPerM3 > 0)) throw new IllegalArgumentException("Liquid density must be positive");
    }

    /** Gasoline with the given research and motor octane numbers. */
    public static Fuel gasoline(double researchOctane, double motorOctane) {
        // Each call builds a new instance with one carbon and 1.87 hydrogen per mole.
        return new Fuel("gasoline", 1.0, 1.87, 0.0, 44.0e6, 305e3, researchOctane, motorOctane, 740.0, GASOLINE_FLAME);
    }

    public static final Fuel METHANOL = new Fuel("methanol", 1.0, 4.0, 1.0, 20.0e6, 1103e3, 106, 92, 792.0, new FlameSpeed(0.3692, -1.4051, 1.11, false));
    public static final Fuel PROPANE = new Fuel("propane", 3.0, 8.0, 0.0, 46.4e6, 0, 112, 97, 500.0, new FlameSpeed(0.3422, -1.3865, 1.08, false));
    public static final Fuel KEROSENE = new Fuel("kerosene", 12.0, 23.0, 0.0, 43.2e6, 360e3, 15, 15, 800.0, GASOLINE_FLAME);
    public static final Fuel ISOOCTANE = new Fuel("isooctane", 8.0, 18.0, 0.0, 44.3e6, 308e3, 100, 100, 692.0, new FlameSpeed(0.2632, -0.8472, 1.13, false));
    public static final Fuel DIESEL = new Fuel("diesel", 12.3, 22.2, 0.0, 42.8e6, 250e3, 25, 20, 840.0, GASOLINE_FLAME);
    public static final Fuel FUEL_OIL = new Fuel("fuel_oil", 1.0, 1.5, 0.0, 40.5e6, 230e3, 10, 10, 980.0, GASOLINE_FLAME);
    public static final Fuel HYDROGEN = new Fuel("hydrogen", 0.0, 2.0, 0.0, 119.96e6, 0, 130, 60, 70.85, new FlameSpeed(3.0, -1.406, 1.8, false));

    /** Representative cetane number, as an ignition-quality proxy. */
    public double cetaneNumber() {
        // The switch is keyed on the name alone, so any fuel built with one of these names gets
        // that cetane number. Gasoline falls to the default.
        return switch (name) {
            case "diesel" -> 51;
            case "kerosene" -> 45;
            case "fuel_oil" -> 35;
            case "propane", "hydrogen" -> 5;
            case "methanol" -> 3;
            default -> 15;
        };
    }

    /** Arrhenius ignition-delay correlation, in seconds, for a charge at temperature and pressure. */
    public double ignitionDelayS(double temperatureK, double pressurePa) {
        if (!(temperatureK > 0 && pressurePa > 0))
            throw new IllegalArgumentException("Temperature and pressure must be positive");
        double atmospheres = pressurePa / 101_325.0;
        // A carbon-free fuel uses its own correlation. Both forms scale inversely with pressure in
        // atmospheres.
        if (carbon == 0) return 8.0e-9 * Math.exp(9600.0 / temperatureK) / atmospheres;
        // This is activation energy in cal/mol over R in cal/(mol·K). At 1000 K the exponent is
        // about 19.0.
        double cal = 37_780.0 / (1.987 * temperatureK);
        return 1.68e-8 * Math.exp(cal) / atmospheres * 1.0e-3;
    }

    /** Built-in fuel lookup; unknown names return {@code null}. */
    public static Fuel byName(String name) {
        // A null name throws NullPointerException from the string switch. "gasoline" builds a new
        // 95/85 instance on every call, while the other names return shared constants.
        return switch (name) {
            case "gasoline" -> gasoline(95, 85);
            case "methanol" -> METHANOL;
            case "propane", "lpg" -> PROPANE;
            case "kerosene" -> KEROSENE;
            case "isooctane" -> ISOOCTANE;
            case "diesel" -> DIESEL;
            case "fuel_oil" -> FUEL_OIL;
            case "hydrogen", "liquid_hydrogen" -> HYDROGEN;
            default -> null;
        };
    }

    /** Molar mass of the unburned fuel, kg/mol. */
    public double molarMass() {
        return carbon * 0.012011 + hydrogen * 0.0010079 + oxygen * 0.0159994;
    }

    /** O₂ moles per mole of fuel needed for complete combustion. */
    public double stoichiometricOxygen() {
        // Oxygen in the fuel offsets what the air must supply. Gasoline needs 1 + 1.87/4 = 1.4675
        // mol O₂ per mole.
        return carbon + hydrogen / 4.0 - oxygen / 2.0;
    }

    /** Stoichiometric air-fuel mass ratio. */
    public double stoichiometricAirFuel() {
        return stoichiometricOxygen() * Species.airMassPerMoleO2() / molarMass();
    }

    /** Arithmetic anti-knock index traditionally used for marketed gasoline. */
    public double antiKnockIndex() {
        return (researchOctane + motorOctane) / 2.0;
    }

    /**
     * Product speciation for air-fuel equivalence ratio λ ({@code > 1} lean, {@code = 1} stoichiometric,
     * {@code < 1} rich), as moles per mole of fuel, including the nitrogen and argon carried in with the air.
     *
     * <p>Lean and stoichiometric products carry all the fuel carbon as CO₂, all hydrogen as H₂O and
     * list the leftover O₂. Rich products split the available oxygen between CO/CO₂ and H₂/H₂O using the
     * water-gas shift equilibrium, conserving carbon, hydrogen and oxygen atoms.
     */
    public Map<Species, Double> productMoles(double lambda) {
        if (lambda <= 0 || !Double.isFinite(lambda)) throw new IllegalArgumentException("Lambda must be positive");
        double as = stoichiometricOxygen();
        // This is the O₂ actually supplied per mole of fuel.
        double o2 = as * lambda;
        Map<Species, Double> p = new EnumMap<>(Species.class);
        // Nitrogen and argon per mole of supplied O₂ use the same ratios as Gas.AIR, so products
        // and intake air agree.
        p.put(Species.N2, 3.7269689737470166 * o2);
        p.put(Species.AR, 0.044391408114558474 * o2);
        if (lambda >= 1) {
            p.put(Species.CO2, carbon);
            p.put(Species.H2O, hydrogen / 2.0);
            p.put(Species.O2, as * (lambda - 1));
        } else {
            // These are the oxygen atoms left once every carbon has taken one as CO. They are
            // shared between CO₂'s second oxygen and H₂O. Gasoline at λ = 0.9 gives 2·1.32075 − 1
            // = 1.6415.
            double oxygenLeft = 2.0 * o2 + oxygen - carbon;
            double k = WATER_GAS_K;
            double a = 1 - k;
            // With x = CO₂, CO = C − x, H₂O = L − x and H₂ = H/2 − L + x, these coefficients solve
            // (CO·H₂O)/(CO₂·H₂) = K as a quadratic in x.
            double b = -carbon - oxygenLeft - k * hydrogen / 2.0 + k * oxygenLeft;
            double c = carbon * oxygenLeft;
            double co2;
            // When K equals 1 the leading coefficient vanishes and the equation is linear.
            if (Math.abs(a) < 1e-12) co2 = -c / b;
            else {
                double root = Math.sqrt(Math.max(0.0, b * b - 4 * a * c));
                double r1 = (-b + root) / (2 * a), r2 = (-b - root) / (2 * a);
                // The root lying in [0, carbon] is preferred and the other root is the fallback.
                // The clamps below keep CO₂ and CO nonnegative either way.
                co2 = r1 >= 0 && r1 <= carbon ? r1 : r2;
            }
            co2 = Math.clamp(co2, 0.0, carbon);
            // This clamp keeps both H₂O and H₂ nonnegative.
            double h2o = Math.clamp(oxygenLeft - co2, 0.0, hydrogen / 2.0);
            p.put(Species.CO2, co2); p.put(Species.CO, carbon - co2);
            p.put(Species.H2O, h2o); p.put(Species.H2, hydrogen / 2.0 - h2o);
        }
        return p;
    }

    /** Burned-gas property model for {@code lambda}. */
    public Gas products(double lambda) {
        return Gas.of(productMoles(lambda));
    }

    /**
     * Chemical heat released burning this fuel at equivalence ratio {@code lambda}, J per kg of fuel.
     * Lean and stoichiometric mixtures release the full lower heating value; rich mixtures release less
     * by the heat the unburned CO and H₂ would still give on oxidation.
     */
    public double heatRelease(double lambda) {
        if (lambda >= 1) return lowerHeatingValueJPerKg;
        Map<Species, Double> p = productMoles(lambda);
        double t = 298.15;
        // This is the heat CO + ½O₂ → CO₂ would still release at the reference temperature, per
        // mole of CO.
        double co = Species.CO.enthalpy(t) + 0.5 * Species.O2.enthalpy(t) - Species.CO2.enthalpy(t);
        double h2 = Species.H2.enthalpy(t) + 0.5 * Species.O2.enthalpy(t) - Species.H2O.enthalpy(t);
        double unreleased = p.getOrDefault(Species.CO, 0.0) * co + p.getOrDefault(Species.H2, 0.0) * h2;
        // The unreleased heat is per mole of fuel, so dividing by molar mass converts it to J per
        // kg of fuel.
        return lowerHeatingValueJPerKg - unreleased / molarMass();
    }
}
