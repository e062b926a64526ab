/*
 * Resistance formulas: the ITTC-1957 friction line, the Holtrop form factor for surface hulls, the
 * Hoerner form factor for bodies of revolution, and a numerical Michell thin-ship wave-resistance
 * integral. michell samples the half-breadth on an x–depth grid, then integrates over the wave
 * angle with eight-point Gauss-Legendre panels. At each node it calls integral for the hull's
 * complex amplitude at that wave number and accumulates the squared magnitude.
 */
package dev.mcmod.aerocore.api;

import java.util.function.DoubleBinaryOperator;

public final class HullResistance {
    /**
     * Keeps log10(Re) − 2 away from zero in ittc1957, where Re = 100 would divide by zero.
     */
    public static final double MIN_REYNOLDS = 1.0e5;

    // 8-point Gauss-Legendre nodes and weights
    private static final double[] GAUSS_X = {
        -0.9602898564975363, -0.7966664774136267, -0.5255324099163290, -0.1834346424956498,
        0.1834346424956498, 0.5255324099163290, 0.7966664774136267, 0.9602898564975363
    };
    /**
     * The weights sum to 2, the length of the interval [−1, 1].
     */
    private static final double[] GAUSS_W = {
        0.1012285362903763, 0.2223810344533745, 0.3137066458778873, 0.3626837833783620,
        0.3626837833783620, 0.3137066458778873, 0.2223810344533745, 0.1012285362903763
    };

    private HullResistance() {
    }

    public static double ittc1957(double reynolds) {
        Checks.nonnegative(reynolds, "Reynolds number");
        double log = Math.log10(Math.max(reynolds, MIN_REYNOLDS)) - 2.0;
        // For example, Re = 1e7 gives log = 5 and Cf = 0.003.
        return 0.075 / (log * log);
    }

    public static double runLengthRatio(double prismatic, double lcbPercent) {
        // For example, Cp = 0.6 with LCB at 0 % gives 0.4.
        return 1.0 - prismatic + 0.06 * prismatic * lcbPercent / (4.0 * prismatic - 1.0);
    }

    public static double holtropFormFactor(double length, double beam, double draft, double prismatic,
            double lcbPercent, double sternShape) {
        Checks.positive(length, "Length");
        Checks.positive(beam, "Beam");
        Checks.positive(draft, "Draft");

        // An upper limit of 0.9 keeps 0.95 − Cp ≥ 0.05 for the negative power below.
        prismatic = Math.clamp(prismatic, 0.3, 0.9);
        double ratio = draft / length;
        lcbPercent = Math.clamp(lcbPercent, -6.0, 6.0);

        double c12 = ratio > 0.05 ? Math.pow(ratio, 0.2228446)
                : ratio > 0.02 ? 48.2 * Math.pow(ratio - 0.02, 2.078) + 0.479948 : 0.479948;
        double runLength = length * runLengthRatio(prismatic, lcbPercent);
        // The 0.001 floor keeps the base of the fractional power positive, since the clamped
        // inputs can drive it slightly below zero.
        double fullness = Math.max(0.001, 1.0 - prismatic + 0.0225 * lcbPercent);

        return (1.0 + 0.003 * sternShape)
                * (0.93 + c12 * Math.pow(beam / runLength, 0.92497)
                        * Math.pow(0.95 - prismatic, -0.521448) * Math.pow(fullness, 0.6906));
    }

    public static double hoernerFormFactor(double diameterToLength) {
        Checks.nonnegative(diameterToLength, "D/L");
        // For example, D/L = 0.1 gives about 1.054.
        return 1.0 + 1.5 * Math.pow(diameterToLength, 1.5) + 7.0 * Math.pow(diameterToLength, 3.0);
    }

    public static double michell(DoubleBinaryOperator halfBreadth, double xAft, double xForward,
            double draft, int nx, int nz, double speed, double density, double gravity,
            double lambdaMax) {
        Checks.positive(speed, "Speed");
        Checks.positive(draft, "Draft");
        Checks.positive(gravity, "Gravity");
        if (!(xForward > xAft && nx >= 2 && nz >= 1 && lambdaMax > 1.0)) {
            throw new IllegalArgumentException("Invalid Michell grid");
        }

        // The xs run evenly from aft to forward over nx panels, and the zs run from 0 to draft
        // over nz panels, with depth taken as positive downward. f[m][j] is the half-breadth at
        // each node.
        double[] xs = new double[nx + 1];
        double[] zs = new double[nz + 1];
        double[][] f = new double[nz + 1][nx + 1];
        for (int j = 0; j <= nx; j++) {
            xs[j] = xAft + (xForward - xAft) * j / nx;
        }
        for (int m = 0; m <= nz; m++) {
            zs[m] = draft * m / nz;
            for (int j = 0; j <= nx; j++) {
                f[m][j] = halfBreadth.applyAsDouble(xs[j], zs[m]);
            }
        }

        double k0 = gravity / (speed * speed);
        double length = xForward - xAft;
        // integrate over u with lambda = cosh(u), steps shrinking as the integrand oscillates faster
        double uMax = acosh(lambdaMax);
        double sum = 0.0;
        double[] p = new double[2];

        for (double u = 0.0; u < uMax;) {
            // Each panel is at most 0.05 wide, never passes uMax, and spans about half an
            // oscillation or less. This holds because the phase k0·λ·L changes at a rate of
            // k0·L·sinh u. The 1e-12 term avoids dividing by zero at u = 0.
            double width = Math.min(0.05, Math.min(uMax - u,
                    Math.PI / (k0 * length * Math.sinh(Math.min(uMax, u + 0.05)) + 1e-12)));
            for (int q = 0; q < GAUSS_X.length; q++) {
                double uq = u + 0.5 * width * (1.0 + GAUSS_X[q]);
                double lambda = Math.cosh(uq);
                // The wave number along x is k0·λ and the decay with depth is k0·λ².
                integral(f, xs, zs, k0 * lambda, k0 * lambda * lambda, p);
                sum += 0.5 * width * GAUSS_W[q] * (p[0] * p[0] + p[1] * p[1])
                        * lambda * lambda;
            }
            u += width;
        }
        return 4.0 * density * gravity * gravity / (Math.PI * speed * speed) * sum;
    }

    /**
     * Writes the complex amplitude into out, which must have at least two entries.
     */
    private static void integral(double[][] f, double[] xs, double[] zs, double k, double decay,
            double[] out) {
        int nx = xs.length - 1;
        int nz = zs.length - 1;
        double[] gr = new double[nz + 1];
        double[] gi = new double[nz + 1];

        // exact integral of piecewise-linear f times exp(i k x) along each row
        for (int m = 0; m <= nz; m++) {
            double re = 0.0;
            double im = 0.0;
            // On each panel f = f0 + s·ξ, so the result is f0 times ∫e^{ikξ} plus s times
            // ∫ξe^{ikξ}, shifted by e^{ikx_j}. Panels where both ends are zero add nothing and are
            // skipped.
            for (int j = 0; j < nx; j++) {
                double h = xs[j + 1] - xs[j];
                double f0 = f[m][j];
                double f1 = f[m][j + 1];
                if (f0 == 0.0 && f1 == 0.0) {
                    continue;
                }
                double kh = k * h;
                double s = (f1 - f0) / h;
                double ar;
                double ai;
                double br;
                double bi;
                // For small k·h, Taylor series replace the closed forms, which would lose
                // precision in 1 − cos.
                if (kh < 1e-3) {
                    ar = h;
                    ai = 0.5 * k * h * h;
                    br = 0.5 * h * h;
                    bi = k * h * h * h / 3.0;
                } else {
                    double c = Math.cos(kh);
                    double sn = Math.sin(kh);
                    ar = sn / k;
                    ai = (1.0 - c) / k;
                    br = h * sn / k + (c - 1.0) / (k * k);
                    bi = -h * c / k + sn / (k * k);
                }
                double tr = f0 * ar + s * br;
                double ti = f0 * ai + s * bi;
                double e0r = Math.cos(k * xs[j]);
                double e0i = Math.sin(k * xs[j]);
                re += e0r * tr - e0i * ti;
                im += e0r * ti + e0i * tr;
            }
            gr[m] = re;
            gi[m] = im;
        }

        // exponentially weighted integration over depth
        double sr = 0.0;
        double si = 0.0;
        for (int m = 0; m < nz; m++) {
            double h = zs[m + 1] - zs[m];
            double kh = decay * h;
            double e0 = Math.exp(-decay * zs[m]);
            double w0;
            double w1;
            // The depth profile between rows is treated as linear and integrated exactly against
            // e^{−decay·z}. For very small decay·h this becomes the trapezoid rule.
            if (kh < 1e-4) {
                w0 = h / 2.0;
                w1 = h / 2.0;
            } else {
                double e = Math.exp(-kh);
                double first = (1.0 - e) / decay;
                double second = (1.0 - e * (1.0 + kh)) / (decay * decay * h);
                w0 = first - second;
                w1 = second;
            }
            sr += e0 * (w0 * gr[m] + w1 * gr[m + 1]);
            si += e0 * (w0 * gi[m] + w1 * gi[m + 1]);
        }

        // This is k·(−i) times the complex sum. michell uses only its squared magnitude, so the
        // phase does not affect the result.
        out[0] = k * si;
        out[1] = -k * sr;
    }

    private static double acosh(double x) {
        // Valid only for x ≥ 1, which michell guarantees by requiring lambdaMax > 1.
        return Math.log(x + Math.sqrt(x * x - 1.0));
    }
}
