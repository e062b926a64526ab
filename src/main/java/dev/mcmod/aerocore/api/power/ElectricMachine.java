package dev.mcmod.aerocore.api.power;

/**
 * Electrical machine (motor and generator share one).
 *
 * <p>Losses are a fixed part (core, friction, windage) and a load-dependent copper part growing as
 * the square of the loading. Rated efficiency follows the IE3 curve by rating.
 */
public record ElectricMachine(double ratedW, double fixedLossW, double copperLossW) {

    public ElectricMachine(double ratedW, double fixedLossW, double copperLossW) {
        // The negated form also rejects NaN.
        if (!(ratedW > 0 && fixedLossW >= 0 && copperLossW >= 0))
            throw new IllegalArgumentException("Rating positive, losses nonnegative");
        this.ratedW = ratedW;
        this.fixedLossW = fixedLossW;
        this.copperLossW = copperLossW;
    }

    // {output W, nominal efficiency}, IE3.
    private static final double[][] IE3 = {
            {750, 0.825}, {1500, 0.853}, {3000, 0.877}, {7500, 0.904}, {15_000, 0.921},
            {30_000, 0.936}, {55_000, 0.946}, {110_000, 0.954}, {200_000, 0.960}
    };

    /** IE3 rated efficiency of a machine of the given output, as a fraction. */
    public static double ie3Efficiency(double ratedW) {
        // Ratings outside the table take the nearest end value.
        if (ratedW <= IE3[0][0]) return IE3[0][1];
        for (int i = 1; i < IE3.length; i++) {
            if (ratedW <= IE3[i][0]) {
                // Interpolation is in log of rating. For example, 1000 W gives t = ln(4/3) / ln 2,
                // about 0.415, and efficiency about 0.837.
                double t = Math.log(ratedW / IE3[i - 1][0]) / Math.log(IE3[i][0] / IE3[i - 1][0]);
                return IE3[i - 1][1] + t * (IE3[i][1] - IE3[i - 1][1]);
            }
        }
        return IE3[IE3.length - 1][1];
    }

    /**
     * An IE3 machine of the given rating, with its loss split 40/60 between fixed and copper
     * losses at rated load.
     */
    public static ElectricMachine of(double ratedW) {
        double eta = ie3Efficiency(ratedW);
        // Efficiency here is output over input, so loss = output * (1/eta - 1). For example, 7500
        // W at 0.904 gives about 797 W.
        double loss = ratedW * (1 / eta - 1);
        return new ElectricMachine(ratedW, 0.4 * loss, 0.6 * loss);
    }

    /** Loss at the given output, W. */
    public double lossW(double outputW) {
        // The magnitude is used, so motoring and generating at the same power lose the same.
        double x = Math.abs(outputW) / ratedW;
        return fixedLossW + copperLossW * x * x;
    }

    /** Efficiency delivering or receiving the given output, fraction. Zero at zero output. */
    public double efficiency(double outputW) {
        double p = Math.abs(outputW);
        // The guard also avoids 0/0 when the fixed loss is zero.
        return p <= 0 ? 0 : p / (p + lossW(p));
    }

    /** Input power required for the given output, W. */
    public double inputForOutput(double outputW) {
        return Math.abs(outputW) + lossW(outputW);
    }

    /** Output obtainable from the given input, W. Zero when the input cannot cover the fixed loss. */
    public double outputForInput(double inputW) {
        // Loss as a function of output P is fixed + a * P^2, so the input equals a * P^2 + P +
        // fixed.
        double a = copperLossW / (ratedW * ratedW);
        double c = fixedLossW - inputW;
        if (c >= 0) return 0;
        // This is the positive root of a * P^2 + P + c = 0. With no copper loss, output is simply
        // input less fixed loss.
        return a <= 0 ? -c : (-1 + Math.sqrt(1 - 4 * a * c)) / (2 * a);
    }
}
