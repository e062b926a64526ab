package dev.mcmod.aerocore.api.manufacture;

/**
 * Broaching: a stepped-tooth tool takes the whole depth of cut in one pass.
 * With a rise of {@code f_z} per tooth the engaged stack is
 * {@code z_e = ceil(L/p)} for work length {@code L} and tooth pitch {@code p}.
 * 
 * <pre>
 *     z_cut = ceil(d / f_z)
 *     z_e   = ceil(L_w / p)
 *     F     = k_c · b · f_z · z_e
 * </pre>
 * 
 * Illustrative timing, with {@code L_b} the broach length,
 * {@code L_w} the work length, {@code v_c} the cutting speed and
 * {@code v_r} the return speed:
 * 
 * <pre>
 *     T_cut = (L_b + L_w) / v_c
 *     T_ret = (L_b + L_w) / v_r
 * </pre>
 */
public final class Broaching {

    private Broaching() {
    }

    /** The cutting teeth needed to take a depth at a rise per tooth. */
    public static int cuttingTeeth(double depthM, double riseM) {
        if (!(riseM > 0.0))
            throw new IllegalArgumentException(
                    "Rises, pitches, widths, energies and speeds must be positive");
        // The 1e-9 nudge stops a ratio that floating-point error lifts a hair above a whole number
        // from adding a tooth, so 0.3 mm at a 0.1 mm rise stays 3 teeth. A non-positive depth
        // needs no teeth.
        return depthM <= 0.0 ? 0 : (int) Math.ceil(depthM / riseM - 1.0e-9);
    }

    /** The teeth in the work at once. */
    public static int engagedTeeth(double workLengthM, double pitchM) {
        if (!(pitchM > 0.0))
            throw new IllegalArgumentException(
                    "Rises, pitches, widths, energies and speeds must be positive");
        // At least one tooth always counts as engaged, even at zero work length. Example: 25 mm of
        // work at 10 mm pitch engages ceil(2.5) = 3.
        return Math.max(1, (int) Math.ceil(Math.max(workLengthM, 0.0) / pitchM -
                1.0e-9));
    }

    /** The total cutting force. */
    public static double forceN(double specificEnergyJPerM3, double widthM,
            double riseM, int engaged) {
        if (!(specificEnergyJPerM3 > 0.0 && widthM > 0.0 && riseM > 0.0))
            throw new IllegalArgumentException(
                    "Rises, pitches, widths, energies and speeds must be positive");
        // An engaged count below 1 is taken as 1, matching the floor in engagedTeeth.
        return specificEnergyJPerM3 * widthM * riseM * Math.max(engaged, 1);
    }

    /** The cycle time for one stroke. */
    public static double strokeS(double broachLengthM, double workLengthM,
            double cuttingMps, double returnMps) {
        if (!(cuttingMps > 0.0 && returnMps > 0.0))
            throw new IllegalArgumentException(
                    "Rises, pitches, widths, energies and speeds must be positive");
        double length = Math.max(broachLengthM, 0.0) + Math.max(workLengthM, 0.0);
        // Cut and return both travel the full broach plus work length, each at its own speed.
        return length / cuttingMps + length / returnMps;
    }
}
