package dev.mcmod.aerocore.api.propellant;

import java.util.List;
import java.util.Objects;

/**
 * {@code api.propellant.Propellant} - A chemistry-grounded solid propellant: its density,
 * flame temperature, gas properties and burn-rate law.
 *
 * <p>Everything is derived, not keyed: the specific gas constant from the molar mass, and the
 * characteristic velocity c* from the gamma and the flame temperature by the standard relation
 * <i>c*</i> = &radic;(&gamma;&middot;R&middot;T<sub>0</sub>) / &Gamma;(&gamma;).</p>
 *
 * <p>The burn rate is Vieille's law, <i>r</i> = a&middot;p<sub>c</sub><sup>n</sup>, held as a
 * segmented table so that a propellant's coefficient and exponent can change with pressure.</p>
 *
 * <h3>Units</h3>
 * <p>SI throughout: pressure in pascal, density in kg/m&sup3;, molar mass in kg/mol,
 * temperature in kelvin, burn rate in metres per second. The Vieille coefficient is the one
 * exception: a burn-rate law is always quoted with the rate in millimetres per second and the
 * pressure in megapascal, so {@link BurnRate#aMmPerS} is given in mm/s and the model converts it
 * itself.</p>
 *
 * <p>Thread-safe and immutable; the instances are shared.</p>
 */
public record Propellant(String name, double densityKgPerM3, List<BurnRate> burnRates,
                         double flameTemperatureK, double molarMassKgPerMol, double gamma) {

    /** {@code R} - universal; the specific gas constant is this divided by the molar mass. */
    public static final double R_UNIVERSAL = 8.314_462_618;

    /** One segment of Vieille's law: r = a&middot;p<sup>n</sup> for chamber pressures at or above {@code fromPa}. */
    public record BurnRate(double fromPa, double aMmPerS, double exponent) {}

    public Propellant {
        Objects.requireNonNull(name, "name");
        // Negated tests so that a NaN fails too. Gamma must exceed 1 because c* raises a term to
        // the power (g+1)/(g-1).
        if (!(densityKgPerM3 > 0) || !(flameTemperatureK > 0) || !(molarMassKgPerMol > 0) || !(gamma > 1))
            throw new IllegalArgumentException("A propellant needs positive density, temperature and molar mass, and gamma > 1");
        if (burnRates == null || burnRates.isEmpty())
            throw new IllegalArgumentException("A propellant needs a burn rate");
        // Copied before the checks, so the segments kept are exactly the ones validated;
        // List.copyOf also rejects null segments.
        burnRates = List.copyOf(burnRates);
        for (int i = 0; i < burnRates.size(); i++) {
            BurnRate b = burnRates.get(i);
            // Negative exponents are allowed. With n below 1, the grain's output grows more slowly
            // than the throat's flow as pressure rises, so the pressure balance has a single root.
            if (!(b.aMmPerS() > 0) || !Double.isFinite(b.exponent()) || !(b.exponent() < 1))
                throw new IllegalArgumentException("Burn rate a > 0 and n < 1");
            // Strictly ascending, so the scan in burnRate ends on the last segment that starts at
            // or below the pressure.
            if (i > 0 && !(b.fromPa() > burnRates.get(i - 1).fromPa()))
                throw new IllegalArgumentException("Burn-rate ranges must ascend");
        }
    }

    /** KNSB - the potassium nitrate and sorbitol sugar propellant. */
    public static final Propellant KNSB = new Propellant("knsb",
            1841.0,
            List.of(
                    new BurnRate(0,         10.708,  0.625),
                    new BurnRate(807_000,    8.763, -0.314),
                    new BurnRate(1_503_000,  7.852, -0.013),
                    new BurnRate(3_792_000,  3.907,  0.535),
                    new BurnRate(7_033_000,  9.653,  0.064)),
            1600.0, 0.0399, 1.1361);

    /** A generic ammonium-perchlorate composite propellant. */
    public static final Propellant APCP = new Propellant("apcp",
            1770.0,
            List.of(new BurnRate(0, 5.61, 0.35)),
            3500.0, 0.0294, 1.17);

    /** The propellant with the given name, or {@code null} for an unknown one. */
    public static Propellant byName(String name) {
        // A null name throws NullPointerException rather than returning null.
        return switch (name) {
            case "knsb" -> KNSB;
            case "apcp" -> APCP;
            default -> null;
        };
    }

    /** The specific gas constant, J/(kg&middot;K). */
    public double gasConstant() { return R_UNIVERSAL / molarMassKgPerMol; }

    /** The burn rate at a chamber pressure, in m/s. */
    public double burnRate(double pressurePa) {
        // The 1 Pa floor stops a zero or negative pressure from raising 0 to a negative exponent,
        // which would give infinity.
        double p = Math.max(1, pressurePa);
        // Pressures below the first segment's start use the first segment.
        BurnRate b = burnRates.get(0);
        for (BurnRate x : burnRates) if (p >= x.fromPa()) b = x;
        // For APCP at 4 MPa: 5.61 mm/s x 4^0.35 is about 9.11 mm/s, returned as 0.00911 m/s.
        return b.aMmPerS() * 1e-3 * Math.pow(p / 1e6, b.exponent());
    }

    /** The characteristic velocity c*, m/s. */
    public double characteristicVelocity() {
        double g = gamma;
        double r = gasConstant();
        return Math.sqrt(g * r * flameTemperatureK)
                / (g * Math.sqrt(Math.pow(2.0 / (g + 1.0), (g + 1.0) / (g - 1.0))));
    }
}
