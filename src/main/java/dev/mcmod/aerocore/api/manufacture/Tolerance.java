package dev.mcmod.aerocore.api.manufacture;

/** Fundamental tolerance (IT) grades: the tolerance a size carries at a grade.
 *
 *  The tolerance unit {@code i = 0.45*cbrt(D) + 0.001*D} in micrometres, {@code D} the
 *  geometric mean of the step bounds in millimetres ({@code 0.004*D + 2.1} above 500 mm),
 *  and the standard factors from IT5 upwards; IT1 has its own formula and IT2 to IT4 lie
 *  on a geometric series between IT1 and IT5.
 *
 *  Pure functions over primitives. */
public final class Tolerance {
    private Tolerance() {}

    /** the bounds the factor is tabulated against, millimetres */
    static final double[] STEPS = {0, 3, 6, 10, 18, 30, 50, 80, 120, 180, 250, 315, 400, 500, 630,
            800, 1000, 1250, 1600, 2000, 2500, 3150};
    /** the standard factors i per grade from IT5 on, in units of {@link #factorMicrometres} */
    static final double[] FACTORS = {7, 10, 16, 25, 40, 64, 100, 160, 250, 400, 640, 1000, 1600,
            2500};
    /** the grades this table covers, IT1 to IT18 */
    public static final int FINEST = 1, COARSEST = 18;

    /** geometric mean of the step a size sits in */
    static double stepMean(final double sizeM) {
        // The size is converted to millimetres. The floor puts zero and negative sizes into the
        // first step.
        final double d = Math.max(sizeM * 1e3, 1e-6);
        for (int k = 1; k < STEPS.length; k++)
            if (d <= STEPS[k]) return Math.sqrt(Math.max(STEPS[k - 1], 1) * STEPS[k]);
        // Sizes past 3150 mm use the last step's mean.
        return Math.sqrt(STEPS[STEPS.length - 2] * STEPS[STEPS.length - 1]);
    }

    /** the fundamental unit {@code i}, in micrometres */
    public static double factorMicrometres(final double sizeM) {
        final double d = stepMean(sizeM);
        // For 25 mm the step is 18 to 30, D is 23.24 and i is about 1.31 µm.
        return d <= 500 ? 0.45 * Math.cbrt(d) + 0.001 * d : 0.004 * d + 2.1;
    }

    /** tolerance {@code grade} asks of a size, in metres. IT5 to IT18 by their factor, IT1 by
     *  its formula, and IT2 to IT4 on the geometric series from IT1 to IT5. */
    public static double toleranceM(final double sizeM, final int grade) {
        if (grade < 1 || grade > 18) throw new IllegalArgumentException("IT grades are 1 to 18");
        final double i = factorMicrometres(sizeM);
        final double d = stepMean(sizeM);
        // FACTORS[0] is IT5, so IT7 is 16i, about 20.9 µm at 25 mm.
        if (grade >= 5) return Tolerance.FACTORS[grade - 5] * i * 1e-6;
        // IT1 is in micrometres, like i. At 25 mm it is about 1.26 µm.
        final double it1 = d <= 500 ? 0.8 + 0.02 * d : 2 * i;
        final double it5 = Tolerance.FACTORS[0] * i;
        // Grade 1 gives an exponent of 0 and returns IT1; grade 5 gives 1 and returns IT5.
        return it1 * Math.pow(it5 / it1, (grade - 1) / 4.0) * 1e-6;
    }

    /** the coarsest grade whose tolerance for a size fits within {@code toleranceM},
     *  {@link #FINEST} if no coarser one does */
    public static int grade(final double sizeM, final double toleranceM) {
        // The loop stops above FINEST because FINEST is returned anyway, even when IT1 itself does
        // not fit.
        for (int g = Tolerance.COARSEST; g > Tolerance.FINEST; g--)
            if (Tolerance.toleranceM(sizeM, g) <= toleranceM * (1 + 1e-9)) return g;
        return Tolerance.FINEST;
    }
}
