package dev.mcmod.aerocore.api.power;

/**
 * Steam engine plus boiler, as one piece: mechanical power and fuel demand from steam conditions.
 *
 * <p>Steam state is interpolated from a saturation table, Rankine work from the isentropic
 * enthalpy drop to atmosphere. The engine model is modified Rankine: the cylinder delivers a
 * {@code diagramFactor} of isentropic work, the mechanical drive another
 * {@code mechanicalEfficiency}, and the boiler converts fuel heat to steam at
 * {@code boilerEfficiency}.
 */
public record SteamEngine(double boilerPa, double diagramFactor, double mechanicalEfficiency,
                          double boilerEfficiency) {

    public SteamEngine(double boilerPa, double diagramFactor, double mechanicalEfficiency,
                       double boilerEfficiency) {
        // Keeps the boiler at or below the 2 MPa top of the saturation table and above the 101.325
        // kPa exhaust.
        if (!(boilerPa > 110_000 && boilerPa <= 2_000_000))
            throw new IllegalArgumentException("Boiler pressure 110 kPa to 2 MPa");
        // The negated form also rejects NaN.
        if (!(diagramFactor > 0 && diagramFactor <= 1 && mechanicalEfficiency > 0 && mechanicalEfficiency <= 1
                && boilerEfficiency > 0 && boilerEfficiency <= 1))
            throw new IllegalArgumentException("Factors in (0, 1]");
        this.boilerPa = boilerPa;
        this.diagramFactor = diagramFactor;
        this.mechanicalEfficiency = mechanicalEfficiency;
        this.boilerEfficiency = boilerEfficiency;
    }

    /**
     * Saturated water and steam properties. Pressures in Pa, temperature in C, specific quantities
     * in J/kg (entropies in J/(kg K)), specific volume in m^3/kg.
     */
    public record Saturation(double pressurePa, double temperatureC, double hf, double hg,
                             double sf, double sg, double vf) {
        public double hfg() {
            return hg - hf;
        }

        public double sfg() {
            return sg - sf;
        }
    }

    // {pressure kPa, Tsat C, hf kJ/kg, hg kJ/kg, sf kJ/(kg K), sg kJ/(kg K), vf m^3/kg}.
    private static final double[][] TABLE = {
            {100.0, 99.61, 417.51, 2675.0, 1.3028, 7.3589, 0.001043},
            {101.325, 99.970, 419.06, 2675.6, 1.3069, 7.3545, 0.001043},
            {125.0, 105.97, 444.36, 2684.9, 1.3741, 7.2841, 0.001048},
            {150.0, 111.35, 467.13, 2693.1, 1.4337, 7.2231, 0.001053},
            {200.0, 120.21, 504.7, 2706.3, 1.5302, 7.1270, 0.001061},
            {300.0, 133.52, 561.43, 2724.9, 1.6717, 6.9917, 0.001073},
            {400.0, 143.61, 604.66, 2738.1, 1.7765, 6.8955, 0.001084},
            {500.0, 151.83, 640.09, 2748.1, 1.8604, 6.8207, 0.001093},
            {600.0, 158.83, 670.38, 2756.2, 1.9308, 6.7593, 0.001101},
            {800.0, 170.41, 720.87, 2768.3, 2.0457, 6.6616, 0.001115},
            {1000.0, 179.88, 762.51, 2777.1, 2.1381, 6.5850, 0.001127},
            {1200.0, 187.96, 798.33, 2783.8, 2.2159, 6.5217, 0.001138},
            {1500.0, 198.29, 844.55, 2791.0, 2.3143, 6.4430, 0.001154},
            {2000.0, 212.38, 908.47, 2798.3, 2.4467, 6.3390, 0.001177}
    };

    public static final double ATMOSPHERE_PA = 101_325;

    public static Saturation saturation(double pressurePa) {
        // Pressures outside the table are clamped to its end rows.
        double kpa = Math.clamp(pressurePa / 1000, TABLE[0][0], TABLE[TABLE.length - 1][0]);
        // Starting at 1 keeps i - 1 valid. Stopping at the last index keeps b within the table.
        int i = 1;
        while (i < TABLE.length - 1 && TABLE[i][0] < kpa) i++;
        double[] a = TABLE[i - 1], b = TABLE[i];
        double t = (kpa - a[0]) / (b[0] - a[0]);
        double[] v = new double[7];
        for (int k = 0; k < 7; k++) v[k] = a[k] + t * (b[k] - a[k]);
        // Converts kPa to Pa, and kJ to J for enthalpy and entropy. Temperature and vf are left
        // unscaled.
        return new Saturation(v[0] * 1000, v[1], v[2] * 1000, v[3] * 1000,
                v[4] * 1000, v[5] * 1000, v[6]);
    }

    /** Isentropic steam work at this boiler pressure, exhausting to atmosphere, J/kg. */
    public double rankineWorkJPerKg() {
        Saturation hot = saturation(boilerPa);
        Saturation cold = saturation(ATMOSPHERE_PA);
        // Isentropic expansion line ends wet; the feed-pump work is subtracted.
        double x = (hot.sg() - cold.sf()) / cold.sfg();
        double h2 = cold.hf() + x * cold.hfg();
        // At 1 MPa the drop is 2777.1 - 2388.5, about 388.6 kJ/kg. Feed-pump work of about 0.94
        // kJ/kg leaves about 387.7 kJ/kg.
        return (hot.hg() - h2) - cold.vf() * (boilerPa - ATMOSPHERE_PA);
    }

    /** Heat to bring a kilogram of feedwater to steam at this pressure, J/kg. */
    public double heatJPerKg() {
        Saturation cold = saturation(ATMOSPHERE_PA);
        // Feedwater enters at atmospheric hf plus pump work. At 1 MPa this is 2777.1 - 420.0,
        // about 2357 kJ/kg, giving Rankine efficiency about 0.165.
        return saturation(boilerPa).hg() - (cold.hf() + cold.vf() * (boilerPa - ATMOSPHERE_PA));
    }

    /** Ideal Rankine thermal efficiency. */
    public double rankineEfficiency() {
        return rankineWorkJPerKg() / heatJPerKg();
    }

    /** Realised shaft work per kilogram of steam, J/kg. */
    public double shaftJPerKg() {
        // For MILL, 387.7 * 0.60 * 0.85 is about 198 kJ/kg.
        return rankineWorkJPerKg() * diagramFactor * mechanicalEfficiency;
    }

    /** Overall fuel-to-shaft efficiency, fraction. */
    public double overallEfficiency() {
        // For MILL, 198 / 2357 * 0.70 is about 0.059.
        return shaftJPerKg() / heatJPerKg() * boilerEfficiency;
    }

    /** Steam demanded at a shaft power, kg/s. */
    public double steamKgPerS(double shaftW) {
        // Negative shaft power demands no steam.
        return Math.max(shaftW, 0) / shaftJPerKg();
    }

    /** Fuel demanded at a shaft power and fuel heating value, kg/s. */
    public double fuelKgPerS(double shaftW, double heatingValueJPerKg) {
        // For MILL at 10 kW on coal, 10000 / (0.0587 * 27e6) is about 0.0063 kg/s, roughly 23 kg
        // per hour.
        return Math.max(shaftW, 0) / (overallEfficiency() * heatingValueJPerKg);
    }

    /** A mill engine at 1 MPa boiler pressure, exhausting to atmosphere. */
    public static final SteamEngine MILL = new SteamEngine(1_000_000, 0.60, 0.85, 0.70);
}
