/*
 * Static formulas for hull hydrodynamic coefficients. They cover Clarke linear manoeuvring
 * derivatives from main dimensions, Lewis-form sectional added mass, cross-flow and drag
 * coefficients read from small tables, and closed-form prolate-spheroid and surge added-mass
 * estimates. Nothing is stored between calls. The table lookups clamp their input to the table
 * range, so out-of-range values return the end values and are never extrapolated.
 */
package dev.mcmod.aerocore.api;

public final class HullManoeuvring {
    private HullManoeuvring() {
    }

    /**
     * Each derivative is −s times a short polynomial in beam/draft, beam/length, draft/length and
     * block coefficient, where s = π(T/L)². Every sign therefore comes from that polynomial.
     */
    public record Clarke(double yv, double yr, double nv, double nr, double yvDot, double yrDot,
            double nvDot, double nrDot) {

        public static Clarke of(double length, double beam, double draft, double blockCoefficient) {
            // Length, beam and draft must be positive, but the block coefficient is passed through
            // unchecked.
            Checks.positive(length, "Length");
            Checks.positive(beam, "Beam");
            Checks.positive(draft, "Draft");

            // For example, L = 100 and T = 5 give s = π·0.0025 ≈ 0.00785.
            double s = Math.PI * Math.pow(draft / length, 2);
            double bt = beam / draft;
            double bl = beam / length;
            double tl = draft / length;
            double cb = blockCoefficient;

            return new Clarke(
                    -s * (1 + 0.40 * cb * bt),
                    -s * (-0.5 + 2.2 * bl - 0.08 * bt),
                    -s * (0.5 + 2.4 * tl),
                    -s * (0.25 + 0.039 * bt - 0.56 * bl),
                    -s * (1 + 0.16 * cb * bt - 5.1 * bl * bl),
                    -s * (0.67 * bl - 0.0033 * bt * bt),
                    -s * (1.1 * bl - 0.041 * bt),
                    -s * (1.0 / 12 + 0.017 * cb * bt - 0.33 * bl));
        }
    }

    /**
     * Returns two values, each per unit length. Index 0 is the value HullModel sums as sway added
     * mass. Index 1 differs only in using (1 + a1) in place of (1 − a1).
     */
    public static double[] lewisAddedMass(double breadth, double draft, double area,
            double density) {
        // A zero, negative or NaN breadth, draft or area gives a pair of zeros.
        if (!(breadth > 0.0 && draft > 0.0 && area > 0.0)) {
            return new double[] {0.0, 0.0};
        }

        double h = breadth / (2 * draft);
        // This is the sectional area coefficient, kept between 0.35 and 1.0.
        double sigma = Math.clamp(area / (breadth * draft), 0.35, 1.0);
        double r = (h - 1) / (h + 1);
        double c1 = 3 + 4 * sigma / Math.PI + (1 - 4 * sigma / Math.PI) * r * r;
        // Capping c1 at 4.5 keeps 9 − 2·c1 ≥ 0, so the square root below stays real.
        c1 = Math.min(c1, 4.5);

        double a3 = (-c1 + 3 + Math.sqrt(9 - 2 * c1)) / c1;
        // As a worked case, a semicircle has B = 2T and σ = π/4. Then h = 1, r = 0 and c1 = 4, so
        // a3 = 0 and a1 = 0. Both results reduce to ρπ/2·(B/2)².
        double a1 = r * (a3 + 1);

        double m = (breadth / 2) / (1 + a1 + a3);
        double scale = density * Math.PI / 2 * m * m;
        return new double[] {
            scale * ((1 - a1) * (1 - a1) + 3 * a3 * a3),
            scale * ((1 + a1) * (1 + a1) + 3 * a3 * a3)
        };
    }

    /**
     * Interpolates linearly in B/2T over the table, after clamping the input to 0.01–4.00. For
     * example, x = 0.40 falls halfway between 0.35 and 0.45 and gives 1.845.
     */
    public static double hoernerCrossFlow(double breadthOverTwiceDraft) {
        double[][] table = {
            {0.01, 1.97}, {0.35, 1.90}, {0.45, 1.79}, {0.47, 1.58}, {0.49, 1.28},
            {0.56, 1.08}, {0.65, 1.00}, {0.83, 0.88}, {0.99, 0.83}, {1.31, 0.76},
            {1.64, 0.69}, {2.31, 0.63}, {3.00, 0.59}, {4.00, 0.56}
        };
        double x = Math.clamp(breadthOverTwiceDraft, table[0][0], table[table.length - 1][0]);
        for (int i = 1; i < table.length; i++) {
            if (x <= table[i][0]) {
                double t = (x - table[i - 1][0]) / (table[i][0] - table[i - 1][0]);
                return table[i - 1][1] + t * (table[i][1] - table[i - 1][1]);
            }
        }
        // This is reached only when no comparison succeeds, such as for a NaN input, which
        // Math.clamp passes through.
        return table[table.length - 1][1];
    }

    /**
     * Works bilinearly. Each length/width row is first interpolated in radius/width, and the rows
     * stop at different radii. The three row results are then interpolated in length/width across
     * 0.5, 1 and 2. For example, L/W = 1.5 with zero radius gives i = 1, t = 0.5 and 1.9.
     */
    public static double roundedRectangleDrag(double lengthOverWidth, double radiusOverWidth) {
        double[] ratios = {0.5, 1.0, 2.0};
        double[][][] rows = {
            {{0.0, 2.5}, {0.083, 1.9}, {0.25, 1.6}},
            {{0.0, 2.2}, {0.167, 1.2}},
            {{0.0, 1.6}, {0.167, 0.7}}
        };
        double[] values = new double[3];
        for (int i = 0; i < 3; i++) {
            values[i] = interpolate(rows[i], radiusOverWidth);
        }
        double x = Math.clamp(lengthOverWidth, 0.5, 2.0);
        int i = x <= 1.0 ? 0 : 1;
        double t = (x - ratios[i]) / (ratios[i + 1] - ratios[i]);
        return values[i] + t * (values[i + 1] - values[i]);
    }

    /**
     * The first column must ascend. A one-row table skips the loop and returns its only value.
     */
    private static double interpolate(double[][] table, double x) {
        double c = Math.clamp(x, table[0][0], table[table.length - 1][0]);
        for (int i = 1; i < table.length; i++) {
            if (c <= table[i][0]) {
                double t = (c - table[i - 1][0]) / (table[i][0] - table[i - 1][0]);
                return table[i - 1][1] + t * (table[i][1] - table[i - 1][1]);
            }
        }
        return table[table.length - 1][1];
    }

    /**
     * Interpolates linearly in log(Re) between the three points and holds the end values outside
     * them.
     */
    public static double cylinderCrossFlow(double reynolds) {
        double[][] table = {{2.0e5, 1.21}, {6.4e5, 0.28}, {4.9e6, 0.68}};
        // Re ≤ 2e5 or NaN returns the first value.
        if (!(reynolds > table[0][0])) {
            return table[0][1];
        }
        if (reynolds >= table[2][0]) {
            return table[2][1];
        }
        // log-linear interpolation across the drag crisis
        int i = reynolds < table[1][0] ? 1 : 2;
        double t = Math.log(reynolds / table[i - 1][0])
                / Math.log(table[i][0] / table[i - 1][0]);
        return table[i - 1][1] + t * (table[i][1] - table[i - 1][1]);
    }

    public static double jorgensenEta(double fineness) {
        // Tends to 1 as fineness grows. At fineness 10 it gives about 0.684.
        return 1.0 - 23.009 / (fineness + 122.769) - Math.pow(13.006 / (fineness + 24.368), 2);
    }

    public static double sodingSurgeAddedMass(double volume, double length, double density) {
        // No input checks are made, so a zero length divides by zero.
        return 2.7 * density * Math.pow(volume, 5.0 / 3.0) / (length * length);
    }

    /**
     * Returns the axial k1, the transverse k2 and the rotational k′ coefficients of a prolate
     * spheroid. They are derived from eccentricity e = √(1 − 1/(L/D)²) and the integrals α and β.
     */
    public static double[] spheroidCoefficients(double fineness) {
        // L/D ≤ 1 or NaN is rejected because e would be zero or undefined and the formulas divide
        // by powers of e. HullModel floors the ratio at 1.01 before calling.
        if (!(fineness > 1.0)) {
            throw new IllegalArgumentException("Prolate spheroid needs L/D > 1");
        }
        double e = Math.sqrt(1 - 1 / (fineness * fineness));
        double log = Math.log((1 + e) / (1 - e));
        double alpha = 2 * (1 - e * e) / (e * e * e) * (0.5 * log - e);
        double beta = 1 / (e * e) - (1 - e * e) / (2 * e * e * e) * log;
        double k1 = alpha / (2 - alpha);
        double k2 = beta / (2 - beta);
        double kPrime = Math.pow(e, 4) * (beta - alpha)
                / ((2 - e * e) * (2 * e * e - (2 - e * e) * (beta - alpha)));
        return new double[] {k1, k2, kPrime};
    }
}
