package dev.mcmod.aerocore.api.engine;

/**
 * Species thermodynamics from NASA seven-coefficient polynomials,
 * Cp/R = a0 + a1·T + a2·T² + a3·T³ + a4·T⁴, with a low and a high
 * temperature branch split at the middle temperature.
 */
public enum Species {

    /**
     * Each array holds five Cp/R coefficients, then the enthalpy constant at index 5 and the
     * entropy constant at index 6. low covers temperatures below middle, high from middle up to
     * top.
     */
    O2(0.0319988, 1000.0, 3500.0,
            new double[]{3.78245636, -2.99673416e-3, 9.84730201e-6, -9.68129509e-9, 3.24372837e-12,
                    -1063.94356, 3.65767573},
            new double[]{3.28253784, 1.48308754e-3, -7.57966669e-7, 2.09470555e-10, -2.16717794e-14,
                    -1088.45772, 5.45323129}),

    N2(0.0280134, 1000.0, 5000.0,
            new double[]{3.298677, 1.4082404e-3, -3.963222e-6, 5.641515e-9, -2.444854e-12,
                    -1020.8999, 3.950372},
            new double[]{2.92664, 1.4879768e-3, -5.68476e-7, 1.0097038e-10, -6.753351e-15,
                    -922.7977, 5.980528}),

    H2O(0.01801528, 1000.0, 3500.0,
            new double[]{4.19864056, -2.0364341e-3, 6.52040211e-6, -5.48797062e-9, 1.77197817e-12,
                    -30293.7267, -0.849032208},
            new double[]{3.03399249, 2.17691804e-3, -1.64072518e-7, -9.7041987e-11, 1.68200992e-14,
                    -30004.2971, 4.9667701}),

    CO2(0.0440095, 1000.0, 3500.0,
            new double[]{2.35677352, 8.98459677e-3, -7.12356269e-6, 2.45919022e-9, -1.43699548e-13,
                    -48371.9697, 9.90105222},
            new double[]{3.85746029, 4.41437026e-3, -2.21481404e-6, 5.23490188e-10, -4.72084164e-14,
                    -48759.166, 2.27163806}),

    CO(0.0280101, 1000.0, 3500.0,
            new double[]{3.57953347, -6.1035368e-4, 1.01681433e-6, 9.07005884e-10, -9.04424499e-13,
                    -14344.086, 3.50840928},
            new double[]{2.71518561, 2.06252743e-3, -9.98825771e-7, 2.30053008e-10, -2.03647716e-14,
                    -14151.8724, 7.81868772}),

    H2(0.00201588, 1000.0, 3500.0,
            new double[]{2.34433112, 7.98052075e-3, -1.9478151e-5, 2.01572094e-8, -7.37611761e-12,
                    -917.935173, 0.683010238},
            new double[]{3.3372792, -4.94024731e-5, 4.99456778e-7, -1.79566394e-10, 2.00255376e-14,
                    -950.158922, -3.20502331}),

    /**
     * Constant Cp/R of 2.5 in both branches, so the split temperature makes no difference.
     */
    AR(0.039948, 1000.0, 5000.0,
            new double[]{2.5, 0.0, 0.0, 0.0, 0.0, -745.375, 4.366},
            new double[]{2.5, 0.0, 0.0, 0.0, 0.0, -745.375, 4.366});

    /** Universal gas constant, J/(mol·K). */
    public static final double R_UNIVERSAL = 8.314462618;
    /** Moles of N2 per mole of O2 in air. */
    public static final double AIR_N2_PER_O2 = 3.7269689737470166;
    /** Moles of Ar per mole of O2 in air. */
    public static final double AIR_AR_PER_O2 = 0.044391408114558474;

    private final double molarMass;
    private final double middle;
    private final double top;
    private final double[] low;
    private final double[] high;

    /** Mass of air, in kg, that carries one mole of O2. */
    public static double airMassPerMoleO2() {
        // With the molar masses above: 0.0320 + 3.727·0.0280 + 0.0444·0.0399 ≈ 0.138 kg.
        return O2.molarMass + AIR_N2_PER_O2 * N2.molarMass + AIR_AR_PER_O2 * AR.molarMass;
    }

    Species(double molarMassKgPerMol, double middleK, double topK, double[] low, double[] high) {
        this.molarMass = molarMassKgPerMol;
        this.middle = middleK;
        this.top = topK;
        this.low = low;
        this.high = high;
    }

    public double molarMass() {
        return molarMass;
    }

    /** Molar Cp in J/(mol·K), held constant above the fit's upper bound. */
    public double cp(double temperatureK) {
        // Clamped so Cp stays at its top-of-fit value beyond the fit, matching the linear enthalpy
        // extension.
        double t = Math.min(temperatureK, top);
        // Exactly at the middle temperature the high branch is used.
        double[] a = t < middle ? low : high;
        return R_UNIVERSAL * (a[0] + t * (a[1] + t * (a[2] + t * (a[3] + t * a[4]))));
    }

    /**
     * Molar enthalpy h(T) in J/mol from the polynomial fit, extended linearly
     * with cp at the upper bound above the fit's range.
     */
    public double enthalpy(double temperatureK) {
        if (temperatureK > top) {
            // Continuous at top with slope cp(top), so enthalpy and cp agree above the fit.
            return enthalpy(top) + cp(top) * (temperatureK - top);
        }
        double t = temperatureK;
        double[] a = t < middle ? low : high;
        // Integral of the Cp fit in Horner form: H/R = a0·T + a1·T²/2 + … + a4·T⁵/5 + a5. There is
        // no lower clamp.
        return R_UNIVERSAL * (t * (a[0] + t * (a[1] / 2.0 + t * (a[2] / 3.0
                + t * (a[3] / 4.0 + t * a[4] / 5.0)))) + a[5]);
    }
}
