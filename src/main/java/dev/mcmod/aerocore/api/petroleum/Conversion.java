package dev.mcmod.aerocore.api.petroleum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A conversion technology and what it does to a cut. Yields are mass fractions
 * of the feed and sum to one; cracking converts the heavy end to the light end
 * and coke, reforming upgrades naphtha to reformate and hydrogen, cracking
 * breaks the feed into its constituents. Each technology runs at a nominal
 * condition and between two bounds; the conditions DO something, {@link #fcc},
 * {@link #reformer} and {@link #steamCracking} turn riser temperature, octane
 * and coil temperature into the yields they actually give.
 *
 * @param name            stable id
 * @param feed            the cut id it takes
 * @param yields          product name and mass fraction
 * @param energyJPerKgFeed heat the reaction needs per kilogram of feed
 */
public record Conversion(String name, String feed, Map<String, Double> yields, double energyJPerKgFeed) {

    public Conversion {
        // The map is copied before it is checked and wrapped, so later changes to the caller's map
        // cannot reach it. A LinkedHashMap keeps the product order that steamCracking walks
        // through.
        yields = Collections.unmodifiableMap(new LinkedHashMap<>(yields));
        double sum = 0;
        for (double v : yields.values()) {
            // Written as !(v >= 0) so that NaN is rejected along with negatives. A null yield
            // fails here when it is unboxed.
            if (!(v >= 0)) throw new IllegalArgumentException("Yields are nonnegative");
            sum += v;
        }
        // Yields built from floating-point arithmetic in fcc, reformer and steamCracking have to
        // close to one within 1e-6, or construction throws.
        if (Math.abs(sum - 1) > 1e-6) throw new IllegalArgumentException(name + ": yields add up to " + sum);
    }

    /**
     * Takes name and number pairs in turn. An odd count throws out of bounds, and a repeated name
     * keeps its first position but the last value.
     */
    private static Map<String, Double> of(Object... kv) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        return m;
    }

    /** Fluid catalytic cracking at the riser outlet it is fitted for. */
    public static final Conversion FCC = new Conversion("fcc", "vacuum_gas_oil", of(
            "fuel_gas", 0.035, "lpg", 0.17, "gasoline", 0.50, "light_cycle_oil", 0.17,
            "slurry", 0.075, "coke", 0.05), 0.30e6);
    /** Catalytic reforming at the octane it is fitted for. */
    public static final Conversion REFORMER = new Conversion("reformer", "heavy_naphtha", of(
            "reformate", 0.85, "lpg", 0.08, "fuel_gas", 0.045, "hydrogen", 0.025), 1.8e6);
    /** Steam cracking naphtha. */
    public static final Conversion NAPHTHA_CRACKER = new Conversion("naphtha_cracker", "naphtha", of(
            "hydrogen", 0.01, "methane", 0.15, "ethylene", 0.30, "propylene", 0.16,
            "butadiene", 0.045, "c4", 0.04, "aromatics", 0.245, "fuel_oil", 0.05), 7.8e6);
    /** Steam cracking propane. */
    public static final Conversion PROPANE_CRACKER = new Conversion("propane_cracker", "lpg", of(
            "ethylene", 0.42, "propylene", 0.16, "methane", 0.26, "hydrogen", 0.015,
            "butadiene", 0.03, "aromatics", 0.07, "c4", 0.045), 10.92e6);

    /** Riser outlet the FCC yields are fitted for, degrees Celsius. */
    public static final double NOMINAL_RISER_C = 530;
    /** Research octane reforming is fitted for, RON. */
    public static final double NOMINAL_OCTANE = 98;
    /** Coil outlet steam cracking is fitted for, degrees Celsius. */
    public static final double NOMINAL_COIL_C = 835;

    /** The range each of the controls reaches, degrees Celsius, RON and Celsius. */
    public static final double RISER_MIN_C = 480, RISER_MAX_C = 560;
    public static final double OCTANE_MIN = 95, OCTANE_MAX = 104;
    public static final double COIL_MIN_C = 800, COIL_MAX_C = 860;

    /** Mass fraction a named product takes of the feed, zero when it is not made. */
    public double yieldOf(String product) {
        return yields.getOrDefault(product, 0.0);
    }

    // --- fluid catalytic cracking: riser first-order network ---------------
    //
    // Five rate constants, each an Arrhenius law of the outlet temperature:
    // gas oil cracks to gasoline, gas and coke, and gasoline overcracks to
    // gas and coke.

    /** Activation energies of the five rates, joules per mole. */
    static final double[] FCC_ACTIVATION = {68250, 89210, 64420, 52710, 115500};
    /**
     * Molar gas constant, J/(mol K), to go with FCC_ACTIVATION.
     */
    private static final double R = 8.314462618;

    /**
     * Mass per kilogram of gas oil. The four fields sum to one because riser takes the gasoline by
     * difference.
     */
    record Riser(double gasOil, double gasoline, double gas, double coke) {}

    /** What a riser of the given constants gives per kilogram of gas oil, at
     *  the given outlet temperature in kelvin. */
    static Riser riser(double[] nominal, double outletK) {
        // Each rate is rescaled by Arrhenius from its value at NOMINAL_RISER_C (803.15 K), so at
        // that outlet k[i] equals nominal[i]. A larger activation energy makes a rate move more
        // with temperature.
        double[] k = new double[5];
        for (int i = 0; i < 5; i++)
            k[i] = nominal[i] * Math.exp(-FCC_ACTIVATION[i] / R * (1 / outletK - 1 / (NOMINAL_RISER_C + 273.15)));
        // via is the total primary cracking rate of the gas oil; needsCatalyst is the rate at
        // which gasoline overcracks.
        double via = k[0] + k[1] + k[2];
        double needsCatalyst = k[3] + k[4];
        // unconverted gas oil
        double x2 = 1 / (1 + via);
        // Runge-Kutta along the riser's dimensionless length
        int steps = 400;
        double h = 1.0 / steps, y1 = 0, lost = 0;
        for (int s = 0; s < steps; s++) {
            double x = s * h;
            double r1 = rate(k[0], via, needsCatalyst, x, y1);
            double r2 = rate(k[0], via, needsCatalyst, x + h / 2, y1 + h / 2 * r1);
            double r3 = rate(k[0], via, needsCatalyst, x + h / 2, y1 + h / 2 * r2);
            double r4 = rate(k[0], via, needsCatalyst, x + h, y1 + h * r3);
            // The g stages integrate the overcracked gasoline with the same stage values of y1 as
            // its RK4 step, so lost stays consistent with y1.
            double g1 = needsCatalyst * y1;
            double g2 = needsCatalyst * (y1 + h / 2 * r1);
            double g3 = needsCatalyst * (y1 + h / 2 * r2);
            double g4 = needsCatalyst * (y1 + h * r3);
            // y1 is advanced only after g1 to g4 have read its old value.
            y1 += h / 6 * (r1 + 2 * r2 + 2 * r3 + r4);
            lost += h / 6 * (g1 + 2 * g2 + 2 * g3 + g4);
        }
        // This equals the integral of the activity squared over the riser, 1/(1 + via). Multiplied
        // by a rate constant, it gives what that path made from the gas oil.
        double first = (1 - x2) / via;            // converted gas oil per unit of cracking rate
        // Share of the overcracked gasoline that goes to gas rather than coke.
        double surface = needsCatalyst > 0 ? k[3] / needsCatalyst : 0;
        double naphtha = k[1] * first + surface * lost;
        double cokeOf = k[2] * first + (1 - surface) * lost;
        // Gasoline is taken as the remainder, so the result closes to one.
        return new Riser(x2, 1 - x2 - naphtha - cokeOf, naphtha, cokeOf);
    }

    /** The gasoline balance along the riser: formed from the remaining gas oil,
     *  lost to overcracking. */
    private static double rate(double toNaphtha, double via, double needsCatalyst, double x, double y1) {
        // The remaining gas oil is 1/(1 + via·x). Squaring it makes gasoline formation second
        // order in the gas oil.
        double activity = 1 / (1 + via * x);
        return toNaphtha * activity * activity - needsCatalyst * y1;
    }

    /** Riser temperature the gasoline peaks at, degrees Celsius. */
    static final double FCC_GASOLINE_PEAK_C = 540;
    /** Share of the overcracked gasoline that goes to coke. */
    static final double FCC_OVERCRACK_COKE = 0.05;

    /** Rate constants at the nominal riser outlet, fitted once to the FCC
     *  yields and the gasoline peak. */
    private static final double[] FCC_RATES = fitFcc();

    /**
     * Runs during class initialization and reads FCC and FCC_ACTIVATION, so both must stay
     * declared above FCC_RATES. A throw here fails initialization of the whole class.
     */
    private static double[] fitFcc() {
        // Bisect on the overcracking rate until gasoline peaks at
        // FCC_GASOLINE_PEAK_C.
        double below = 0.001, above = below + 0.02;
        // If even the smallest overcracking rate leaves gasoline falling at the peak temperature,
        // no bracket exists.
        if (!rising(below)) throw new IllegalStateException("The FCC fit finds no gasoline peak above " + FCC_GASOLINE_PEAK_C + " C");
        // Steps up by 0.02 until gasoline stops rising, keeping the last rate that still rose as
        // the lower bound.
        while (rising(above)) {
            below = above;
            above += 0.02;
            if (above > 20) throw new IllegalStateException("The FCC fit finds no gasoline peak");
        }
        // Sixty halvings shrink the 0.02 bracket below double resolution.
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (below + above);
            if (rising(mid)) below = mid; else above = mid;
        }
        // Takes the side where gasoline still rises, which fitAt has already accepted as feasible.
        return fitAt(below);
    }

    /** Whether gasoline still rises with the outlet temperature at
     *  FCC_GASOLINE_PEAK_C, for the given overcracking rate. */
    private static boolean rising(double deactivating) {
        double[] k = fitAt(deactivating);
        // A rate that fitAt cannot fit counts as "not rising", which pushes the bisection down.
        if (k == null) return false;
        double t = FCC_GASOLINE_PEAK_C + 273.15;
        // Central difference across ±0.5 K around the peak temperature.
        return riser(k, t + 0.5).gasoline() - riser(k, t - 0.5).gasoline() > 0;
    }

    private static double[] fitAt(double deactivating) {
        // rest is the unconverted oil, 0.17 + 0.075 = 0.245, so crack = 0.755 / 0.245 ≈ 3.08,
        // which gives 1/(1 + crack) = 0.245 at the nominal outlet.
        double rest = FCC.yieldOf("light_cycle_oil") + FCC.yieldOf("slurry");
        double crack = (1 - rest) / rest;
        // In this probe all primary cracking goes to gasoline, to measure how much of it
        // overcracks.
        double[] k = {crack, 0, 0, deactivating * 0.95, deactivating * 0.05};
        // Share of the converted gas oil this overcracking rate takes from the
        // gasoline at the nominal temperature.
        Riser nominal = riser(k, NOMINAL_RISER_C + 273.15);
        // p0 is the share of the converted gas oil lost from gasoline, for example 0.1.
        double p0 = 1 - nominal.gasoline() / (1 - rest);
        // Gasoline formed before overcracking, so that what survives matches
        // the table.
        double gasoline = FCC.yieldOf("gasoline");
        // With p0 = 0.1, naphthaHit = 0.50 / 0.9 ≈ 0.556 and shortfall ≈ 0.056.
        double naphthaHit = gasoline / (1 - p0);
        double shortfall = naphthaHit - gasoline;
        // Overcracked gasoline goes 95% to gas and 5% to coke; the rest of the
        // table's gas and coke is primary cracking.
        double fuelGas = FCC.yieldOf("fuel_gas") + FCC.yieldOf("lpg") - 0.95 * shortfall;
        double coke = FCC.yieldOf("coke") - 0.05 * shortfall;
        // Null when overcracking would need more gas or coke than the table holds.
        if (!(fuelGas > 0 && coke > 0)) return null;
        // The three primary rates add up to crack, because naphthaHit + fuelGas + coke = 0.755.
        // The nominal conversion therefore stays at the table's.
        return new double[]{crack * naphthaHit / (1 - rest), crack * fuelGas / (1 - rest), crack * coke / (1 - rest),
            k[3], k[4]};
    }

    /** The catalytic cracker at a riser outlet temperature.
     *  @throws IllegalArgumentException outside the temperatures the unit runs at */
    public static Conversion fcc(double riserOutletC) {
        check(riserOutletC, RISER_MIN_C, RISER_MAX_C, "Riser outlet temperature");
        // An exact nominal returns the table itself; any other temperature, however close, goes
        // through the kinetic model.
        if (riserOutletC == NOMINAL_RISER_C) return FCC;
        Riser r = riser(FCC_RATES, riserOutletC + 273.15);
        // The splits within gas and within unconverted oil stay as in the
        // table: only the conversion moves.
        double dry = FCC.yieldOf("fuel_gas") / (FCC.yieldOf("fuel_gas") + FCC.yieldOf("lpg"));
        double lco = FCC.yieldOf("light_cycle_oil") / (FCC.yieldOf("light_cycle_oil") + FCC.yieldOf("slurry"));
        // The reaction heat stays at the nominal value whatever the outlet temperature.
        return new Conversion(FCC.name(), FCC.feed(), of(
            "fuel_gas", dry * r.gas(), "lpg", (1 - dry) * r.gas(), "gasoline", r.gasoline(),
            "light_cycle_oil", lco * r.gasOil(), "slurry", (1 - lco) * r.gasOil(), "coke", r.coke()),
            FCC.energyJPerKgFeed());
    }

    /** The reformer at a research octane: a higher octane gives less reformate
     *  and more hydrogen.
     *  @throws IllegalArgumentException outside the octanes the unit runs at */
    public static Conversion reformer(double researchOctane) {
        check(researchOctane, OCTANE_MIN, OCTANE_MAX, "Research octane");
        if (researchOctane == NOMINAL_OCTANE) return REFORMER;
        // At RON 104, severity is 6, reformate 0.85 − 0.063 − 0.0108 = 0.7762, and hydrogen 0.025
        // + 0.0072 = 0.0322.
        double severity = researchOctane - NOMINAL_OCTANE;
        // Hydrogen rises and reformate falls with severity; light ends follow
        // what is left of the feed.
        double reformate = REFORMER.yieldOf("reformate") - 0.0105 * severity - 0.0003 * severity * severity;
        double hydrogen = REFORMER.yieldOf("hydrogen") + 0.0012 * severity;
        // What is left is split 0.08 : 0.045 between lpg and fuel gas, so the yields close to one.
        double light = 1 - reformate - hydrogen;
        double lpg = REFORMER.yieldOf("lpg"), gas = REFORMER.yieldOf("fuel_gas");
        // The heat scales with hydrogen: at RON 104 it is 1.8e6 × 0.0322 / 0.025 ≈ 2.32e6 J/kg.
        return new Conversion(REFORMER.name(), REFORMER.feed(), of(
            "reformate", reformate, "lpg", light * lpg / (lpg + gas), "fuel_gas", light * gas / (lpg + gas),
            "hydrogen", hydrogen), REFORMER.energyJPerKgFeed() * hydrogen / REFORMER.yieldOf("hydrogen"));
    }

    /** Steam cracking yields at the coldest and the hottest coil outlet. */
    private static final Map<String, Double> NAPHTHA_LOW = of("hydrogen", 0.008, "methane", 0.125, "ethylene", 0.255,
        "propylene", 0.17, "butadiene", 0.045, "c4", 0.065, "aromatics", 0.29, "fuel_oil", 0.042);
    /**
     * Each end map sums to one and has the same products as its nominal, so a blend of the two
     * also sums to one.
     */
    private static final Map<String, Double> NAPHTHA_HIGH = of("hydrogen", 0.011, "methane", 0.165, "ethylene", 0.32,
        "propylene", 0.14, "butadiene", 0.046, "c4", 0.025, "aromatics", 0.235, "fuel_oil", 0.058);
    private static final Map<String, Double> PROPANE_LOW = of("ethylene", 0.37, "propylene", 0.20, "methane", 0.22,
        "hydrogen", 0.013, "butadiene", 0.027, "aromatics", 0.055, "c4", 0.115);
    private static final Map<String, Double> PROPANE_HIGH = of("ethylene", 0.45, "propylene", 0.12, "methane", 0.29,
        "hydrogen", 0.017, "butadiene", 0.032, "aromatics", 0.08, "c4", 0.011);

    /** Steam cracking at a coil outlet temperature: the yields move linearly
     *  from the nominal toward those at the nearer end of the range, a hotter
     *  coil giving more ethylene, methane and hydrogen.
     *  @param feed naphtha or lpg
     *  @throws IllegalArgumentException outside the coils the heaters cover */
    public static Conversion steamCracking(String feed, double coilOutletC) {
        check(coilOutletC, COIL_MIN_C, COIL_MAX_C, "Coil outlet temperature");
        Conversion nominal = switch (feed) {
            case "naphtha" -> NAPHTHA_CRACKER;
            case "lpg" -> PROPANE_CRACKER;
            default -> throw new IllegalArgumentException("Steam cracking takes naphtha or lpg, not " + feed);
        };
        // At the nominal s would be zero anyway, so returning the constant gives the same yields.
        if (coilOutletC == NOMINAL_COIL_C) return nominal;
        boolean colder = coilOutletC < NOMINAL_COIL_C;
        // A reference comparison works because nominal is always one of the two constants.
        Map<String, Double> hi = nominal == NAPHTHA_CRACKER ? (colder ? NAPHTHA_LOW : NAPHTHA_HIGH)
                : (colder ? PROPANE_LOW : PROPANE_HIGH);
        // Fraction of the way from the nominal to the end of the range.
        double s = colder ? (NOMINAL_COIL_C - coilOutletC) / (NOMINAL_COIL_C - COIL_MIN_C)
                : (coilOutletC - NOMINAL_COIL_C) / (COIL_MAX_C - NOMINAL_COIL_C);
        Map<String, Double> y = new LinkedHashMap<>();
        // A product of the nominal that is missing from the end map makes hi.get return null and
        // throw.
        for (var e : nominal.yields().entrySet()) y.put(e.getKey(),
            e.getValue() + s * (hi.get(e.getKey()) - e.getValue()));
        // Reaction heat scales with the ethylene made.
        return new Conversion(nominal.name(), nominal.feed(), y, 2.6e7 * y.get("ethylene"));
    }

    private static void check(double value, double min, double max, String what) {
        // Written in negated form so that NaN is rejected too.
        if (!(value >= min && value <= max))
            throw new IllegalArgumentException(what + " is " + min + " to " + max + ": " + value);
    }
}
