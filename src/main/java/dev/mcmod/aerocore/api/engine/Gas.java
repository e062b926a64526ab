package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.Thermo;

import java.util.EnumMap;
import java.util.Map;

/**
 * An immutable ideal-gas mixture with a composition-dependent specific heat.
 *
 * <p>The mixture's specific internal energy is tabulated once at integer temperatures from
 * {@link #T_MIN} to {@link #T_MAX}, so thermodynamic queries and their inverses stay cheap.
 * Energies are relative to the 298.15 K reference state.
 */
public final class Gas implements Thermo {
    /**
     * The table holds 3801 entries one kelvin apart, so neighbouring energy differences are cv
     * directly.
     */
    private static final int T_MIN = 200, T_MAX = 4000;
    private static final double T_REF = 298.15;
    public static final Gas AIR = of(Map.of(Species.O2, 1.0, Species.N2, 3.7269689737470166, Species.AR, 0.044391408114558474));

    private final Map<Species, Double> molesPerKg;
    private final double gasConstant;
    /** Specific internal energy at integer temperature {@code T_MIN + i}, relative to {@code T_REF}. */
    private final double[] energy; // index 0 == T_MIN

    private final double[] entropy; // integral of cp/T from T_MIN, indexed like energy

    private Gas(Map<Species, Double> molesPerKg) {
        this.molesPerKg = Map.copyOf(molesPerKg);
        double moles = 0;
        for (double n : molesPerKg.values()) moles += n;
        // Because amounts are per kilogram, this is the mixture gas constant in J/(kg·K).
        this.gasConstant = 8.314462618 * moles;
        this.energy = new double[T_MAX - T_MIN + 1];
        double[] reference = new double[Species.values().length];
        for (Species s : molesPerKg.keySet()) reference[s.ordinal()] = s.enthalpy(T_REF);
        for (int i = 0; i < energy.length; i++) {
            double t = T_MIN + i, h = 0;
            for (var e : molesPerKg.entrySet())
                h += e.getValue() * (e.getKey().enthalpy(t) - reference[e.getKey().ordinal()]);
            // Internal energy is taken as u = h − RT, shifted so that both u and h are zero at
            // T_REF.
            energy[i] = h - gasConstant * (t - T_REF);
        }
        this.entropy = new double[energy.length];
        for (int i = 1; i < entropy.length; i++) {
            // Each segment's cp comes from its 1 K energy step. entropy[0] stays zero, so all
            // values are relative to T_MIN.
            double cp = energy[i] - energy[i - 1] + gasConstant;
            entropy[i] = entropy[i - 1] + cp * Math.log((double) (T_MIN + i) / (T_MIN + i - 1));
        }
    }

    /** Constructs a mixture from relative moles, normalised to one kilogram of charge. */
    public static Gas of(Map<Species, Double> relativeMoles) {
        double mass = 0;
        for (var e : relativeMoles.entrySet()) {
            if (e.getValue() < 0 || !Double.isFinite(e.getValue()))
                throw new IllegalArgumentException("Mole amounts must be finite and nonnegative");
            mass += e.getValue() * e.getKey().molarMass();
        }
        if (!(mass > 0)) throw new IllegalArgumentException("Mixture has no mass");
        Map<Species, Double> perKg = new EnumMap<>(Species.class);
        // Zero amounts are dropped. Dividing by the mass of the relative amounts turns them into
        // moles per kilogram.
        for (var e : relativeMoles.entrySet()) if (e.getValue() > 0) perKg.put(e.getKey(), e.getValue() / mass);
        return new Gas(perKg);
    }

    public Map<Species, Double> molesPerKg() {
        return molesPerKg;
    }

    @Override
    public double gasConstant() {
        return gasConstant;
    }

    /** Specific internal energy relative to the 298.15 K reference, interpolated from the table and
     *  linearly extrapolated outside it so {@link #temperature(double)} stays its inverse. */
    public double energy(double temperatureK) {
        double x = temperatureK - T_MIN;
        // Below T_MIN and past the last entry, the end slopes are extended to match cv's clamp.
        // This lets temperature() invert energy everywhere.
        if (x <= 0) return energy[0] + (energy[1] - energy[0]) * x;
        int i = (int) x;
        if (i >= energy.length - 1) return energy[energy.length - 1]
                + (energy[energy.length - 1] - energy[energy.length - 2]) * (x - energy.length + 1);
        return energy[i] + (energy[i + 1] - energy[i]) * (x - i);
    }

    @Override
    public double enthalpy(double temperatureK) {
        return energy(temperatureK) + gasConstant * (temperatureK - T_REF);
    }

    @Override
    public double entropyFunction(double temperatureK) {
        // Below T_MIN + 1 the first segment's cp is used, which is consistent with entropy[1].
        if (temperatureK <= T_MIN + 1) return (energy[1] - energy[0] + gasConstant) * Math.log(temperatureK / T_MIN);
        double x = temperatureK - T_MIN;
        int i = (int) x;
        if (i >= entropy.length - 1) { int last = entropy.length - 1;
            return entropy[last] + (energy[last] - energy[last - 1] + gasConstant) * Math.log(temperatureK / (T_MIN + last));
        }
        return entropy[i] + (energy[i + 1] - energy[i] + gasConstant) * Math.log(temperatureK / (T_MIN + i));
    }

    /** Inverse of {@link #entropyFunction}, found by bisection over the table. */
    @Override
    public double temperatureAtEntropy(double phi) {
        // Each segment follows s = s_i + cp_i·ln(T/T_i), so exponentiating inverts entropyFunction
        // exactly, including beyond both ends.
        if (phi <= entropy[1]) return T_MIN * Math.exp(phi / (energy[1] - energy[0] + gasConstant));
        int last = entropy.length - 1;
        if (phi >= entropy[last]) return (T_MIN + last)
                * Math.exp((phi - entropy[last]) / (energy[last] - energy[last - 1] + gasConstant));
        int lo = 0, hi = last;
        // The loop keeps entropy[lo] <= phi < entropy[hi], which relies on entropy increasing,
        // that is, on cp staying positive.
        while (hi - lo > 1) { int m = (lo + hi) >>> 1; if (entropy[m] <= phi) lo = m; else hi = m; }
        return (T_MIN + lo) * Math.exp((phi - entropy[lo]) / (energy[lo + 1] - energy[lo] + gasConstant));
    }

    /** Inverse of {@link #enthalpy(double)} by Newton iteration from 1000 K. */
    @Override
    public double temperatureAtEnthalpy(double enthalpyJPerKg) {
        // Enthalpy is piecewise linear with constant cp per segment, so Newton settles within a
        // segment in a few steps. After 40 iterations the last estimate is returned unchecked.
        double t = 1000;
        for (int k = 0; k < 40; k++) {
            double step = (enthalpy(t) - enthalpyJPerKg) / cp(t);
            t -= step;
            if (Math.abs(step) < 1e-7) break;
        }
        return t;
    }

    public double cv(double temperatureK) {
        // Outside the table the clamp returns the end slopes. At an exact integer temperature the
        // segment above is used.
        int i = (int) Math.clamp(temperatureK - T_MIN, 0, energy.length - 2);
        return energy[i + 1] - energy[i];
    }

    @Override
    public double cp(double temperatureK) {
        return cv(temperatureK) + gasConstant;
    }

    /** Inverse of {@link #energy(double)} by bisection over the table. */
    public double temperature(double energyJPerKg) {
        if (energyJPerKg <= energy[0]) return T_MIN + (energyJPerKg - energy[0]) / (energy[1] - energy[0]);
        int last = energy.length - 1;
        if (energyJPerKg >= energy[last]) return T_MIN + last + (energyJPerKg - energy[last]) / (energy[last] - energy[last - 1]);
        int lo = 0, hi = last;
        // The same bisection invariant applies to energy, so the table must be strictly
        // increasing.
        while (hi - lo > 1) { int m = (lo + hi) >>> 1; if (energy[m] <= energyJPerKg) lo = m; else hi = m; }
        return T_MIN + lo + (energyJPerKg - energy[lo]) / (energy[hi] - energy[lo]);
    }

    /** Specific internal energy of a mass blend holding {@code fractionB} of {@code b}, at one temperature. */
    public static double blendEnergy(Gas a, Gas b, double fractionB, double temperatureK) {
        return (1 - fractionB) * a.energy(temperatureK) + fractionB * b.energy(temperatureK);
    }

    /**
     * Temperature at which the blend has the given specific internal energy, by Newton iteration from
     * {@code guessK}.
     */
    public static double blendTemperature(Gas a, Gas b, double fractionB, double energyJPerKg, double guessK) {
        double t = guessK;
        for (int i = 0; i < 30; i++) {
            double f = blendEnergy(a, b, fractionB, t) - energyJPerKg;
            // This slope is the mass-weighted cv, the derivative of blendEnergy. fractionB is not
            // clamped.
            double slope = (1 - fractionB) * a.cv(t) + fractionB * b.cv(t);
            double step = f / slope;
            t -= step;
            if (Math.abs(step) < 1e-6) break;
        }
        return t;
    }
}
