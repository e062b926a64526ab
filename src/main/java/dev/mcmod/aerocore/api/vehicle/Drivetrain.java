/*
 * Advances a set of coupled trains by one implicit time step, then finds the bounded scalar
 * impulses of the constraint rows that couple them. `solve` factors the implicit mass matrix once
 * with `Lu` and computes free speeds. It then runs up to `PASSES` rounds: each round builds the
 * row-to-row response matrix from the current lane efficiency factors, warm-starts `Lcp.solve`
 * from the previous impulses, recomputes the speeds and re-lags the factors. `Lcp` first walks an
 * active set through `solveSet` and falls back to projected Gauss-Seidel sweeps. Both stages share
 * `Lu` for their dense linear solves.
 */
package dev.mcmod.aerocore.api.vehicle;

import java.util.Arrays;
import java.util.List;

/**
 * The drivetrain stage: the trains advanced one implicit step together, coupled by bounded
 * constraint rows whose impulses are found by a complementarity solve.
 */
final class Drivetrain {
    /**
     * Upper bound on efficiency re-lagging rounds; each round re-solves the complementarity
     * problem with the factors the previous round left.
     */
    static final int PASSES = 4;

    /**
     * Multiplied by the largest diagonal of the response matrix to give the ridge added in `Lcp`'s
     * regularised retry and its Gauss-Seidel divisor.
     */
    static final double REGULARISATION = 1e-10;

    private Drivetrain() {
    }

    /**
     * One scalar complementarity row of the joint drivetrain solve.
     *
     * <p>{@code coefficients[k]} is the Jacobian entry on {@code trains[k]}. {@code low..high} bound
     * the scalar impulse; with {@code boundRow >= 0} the bounds are instead
     * {@code ±(boundBase + boundPer · |impulse of boundRow|)}. {@code efficiency} and
     * {@code pathEfficiency[k]} scale each lane's coupling according to the direction power flows.
     */
    record Row(
            int[] trains, double[] coefficients, double[] pathEfficiency,
            double target, double low, double high, double efficiency,
            int boundRow, double boundBase, double boundPer) {
    }

    /** The next speeds, the row impulses, and how hard the solver had to work. */
    record Solution(double[] speeds, double[] torques, int iterations, boolean fallback) {
    }

    /**
     * Advance the train speeds one implicit step, then solve the row impulses, re-lagging the lane
     * efficiencies whose power direction no longer matches the impulses the solve produced.
     */
    static Solution solve(double[] mass, double[] torque, double[][] slopes, double[] start,
            List<Row> rows, double dt) {
        int a = mass.length;
        int n = rows.size();
        // Implicit step: only the damping part of each train's own slope goes on the diagonal.
        double[][] implicit = new double[a][a];
        for (int c = 0; c < a; c++) {
            for (int s = 0; s < a; s++) {
                // Only a negative self-slope adds to the diagonal, so it never drops below the
                // mass: with mass 2, dt 0.01 and slope -3 the entry is 2.03; with slope +3 it
                // stays 2. Cross slopes go in whole.
                implicit[c][s] = c == s ? mass[c] - dt * Math.min(slopes[c][c], 0) : -dt * slopes[c][s];
            }
        }
        Lu factors = Lu.of(implicit);
        // A singular or non-finite coupled matrix is replaced by its diagonal and factored again.
        if (factors == null) {
            // Drop the coupling between trains and keep the diagonal alone.
            for (int c = 0; c < a; c++) {
                for (int s = 0; s < a; s++) {
                    if (c != s) implicit[c][s] = 0;
                }
            }
            factors = Lu.of(implicit);
        }
        // `free` is the train acceleration from the torques alone; every later speed is `start +
        // dt · (free + row responses)`.
        double[] free = factors.solve(torque);
        double[] vFree = new double[a];
        for (int k = 0; k < a; k++) vFree[k] = start[k] + dt * free[k];
        // With no rows there is nothing to couple, so the free speeds are final and zero solver
        // iterations are reported.
        if (n == 0) {
            return new Solution(vFree, new double[0], 0, false);
        }

        double[][] j = new double[n][a];
        double[] target = new double[n];
        double[] low = new double[n];
        double[] high = new double[n];
        double[] refBase = new double[n];
        double[] refPer = new double[n];
        int[] refRow = new int[n];
        boolean[] unusable = new boolean[n];
        double[][] factor = new double[n][];
        for (int i = 0; i < n; i++) {
            Row row = rows.get(i);
            for (int k = 0; k < row.trains().length; k++) {
                // Entries accumulate, so a train listed twice in one row gets the sum of its
                // coefficients.
                j[i][row.trains()[k]] += row.coefficients()[k];
            }
            double norm = 0;
            double raw = 0;
            for (int k = 0; k < row.trains().length; k++) {
                raw = Math.max(raw, Math.abs(row.coefficients()[k]));
            }
            for (int k = 0; k < a; k++) norm = Math.max(norm, Math.abs(j[i][k]));
            // A row whose accumulated Jacobian cancels below 1e-12 of its largest raw coefficient
            // is unusable, e.g. +1 and -1 on the same train. An all-zero row also lands here,
            // because 0 > 0 is false, and so does a NaN norm.
            unusable[i] = !(norm > 1e-12 * raw);

            // `target` is the row's velocity error with no impulse applied, the `d` in `w = d +
            // K·lambda`.
            target[i] = -row.target();
            for (int k = 0; k < a; k++) target[i] += j[i][k] * vFree[k];
            factor[i] = new double[row.trains().length];
            // Every lane starts at factor 1, i.e. lossless, until the first pass shows which way
            // power flows.
            Arrays.fill(factor[i], 1);
            // An unusable row gets fixed bounds 0..0 and no reference row, so its impulse is
            // pinned at zero.
            refRow[i] = unusable[i] ? -1 : row.boundRow();
            low[i] = unusable[i] ? 0 : row.low();
            high[i] = unusable[i] ? 0 : row.high();
            // The base is kept non-negative, so with a non-negative `boundPer` the derived lower
            // bound never rises above the upper.
            refBase[i] = Math.max(0, row.boundBase());
            refPer[i] = row.boundPer();
        }

        // `lambda` carries over between passes as the warm start of the next solve.
        double[] lambda = new double[n];
        double[][] acceleration = new double[n][];
        double[][] k = new double[n][n];
        int iterations = 0;
        boolean fallback = false;
        for (int pass = 0; pass < PASSES; pass++) {
            for (int i = 0; i < n; i++) {
                Row row = rows.get(i);
                // `q2` is the force a unit impulse on row i puts on each train, each lane scaled
                // by its current efficiency factor. `acceleration[i]` is the train response to it.
                double[] q2 = new double[a];
                for (int lane = 0; lane < row.trains().length; lane++) {
                    q2[row.trains()[lane]] += row.coefficients()[lane] * factor[i][lane];
                }
                acceleration[i] = factors.solve(q2);
            }
            double reference = 0;
            for (int i = 0; i < n; i++) {
                for (int p = 0; p < n; p++) {
                    double value = 0;
                    for (int c = 0; c < a; c++) value += j[i][c] * acceleration[p][c];
                    // `k[i][p]` is the change in row i's velocity per unit impulse on row p. Once
                    // factors differ from 1, K is generally not symmetric.
                    k[i][p] = dt * value;
                }
                // The largest diagonal magnitude sets the scale of the regularisation passed to
                // the solver.
                reference = Math.max(reference, Math.abs(k[i][i]));
            }
            for (int i = 0; i < n; i++) {
                // A unit diagonal keeps the pinned rows well posed in the linear solves; their
                // 0..0 bounds hold them at zero.
                if (unusable[i]) k[i][i] = 1;
            }

            Lcp solution = Lcp.solve(k, target, low, high, refRow, refBase, refPer,
                    REGULARISATION * reference, lambda);
            lambda = solution.lambda();
            iterations += solution.iterations();
            fallback |= solution.fallback();
            // Speeds are rebuilt from the free acceleration plus each row's response times its new
            // impulse. The power test below reads these speeds.
            for (int c = 0; c < a; c++) {
                double response = free[c];
                for (int p = 0; p < n; p++) response += acceleration[p][c] * lambda[p];
                vFree[c] = start[c] + dt * response;
            }

            boolean changed = false;
            for (int i = 0; i < n; i++) {
                Row row = rows.get(i);
                for (int lane = 0; lane < row.trains().length; lane++) {
                    // Lanes with both efficiencies at 1 have a constant factor, so they are
                    // skipped.
                    if (row.efficiency() == 1 && row.pathEfficiency()[lane] == 1) continue;
                    double power = row.coefficients()[lane] * lambda[i] * vFree[row.trains()[lane]];
                    double product = Math.abs(row.coefficients()[lane] * lambda[i]) * (1
                            + Math.abs(vFree[row.trains()[lane]]));
                    // Power within 1e-9 of its own scale counts as no flow, and the old factor is
                    // kept, so a lane near zero speed does not flap.
                    if (Math.abs(power) <= 1e-9 * product) continue;
                    boolean losing = power > 0;
                    // With path 0.9 and row efficiency 0.95, a losing lane gets 0.855 and any
                    // other lane gets 1/0.9 ≈ 1.111.
                    double gradient = losing
                            ? row.pathEfficiency()[lane] * row.efficiency()
                            : 1 / row.pathEfficiency()[lane];
                    if (gradient != factor[i][lane]) {
                        factor[i][lane] = gradient;
                        changed = true;
                    }
                }
            }
            // With no factor changed, K would be rebuilt the same, so the loop stops. Otherwise
            // the next pass re-solves with the new factors.
            if (!changed) break;
        }

        double[] torques = new double[n];
        // Pinned rows report zero torque whatever the solver left in `lambda`.
        for (int i = 0; i < n; i++) torques[i] = unusable[i] ? 0 : lambda[i];
        return new Solution(vFree, torques, iterations, fallback);
    }

    /**
     * Bounded LCP solve by walking the active set, falling back to projected Gauss-Seidel sweeps
     * when the active set does not settle within {@link #PIVOTS} steps.
     */
    record Lcp(double[] lambda, int iterations, boolean fallback) {
        /**
         * `PIVOTS` caps active-set steps and is also the iteration count reported after a
         * fallback. `SWEEPS` caps Gauss-Seidel sweeps.
         */
        static final int PIVOTS = 60;
        static final int SWEEPS = 500;

        static Lcp solve(
                double[][] k, double[] d, double[] low, double[] high,
                int[] referenceRow, double[] referenceBase, double[] referencePer,
                double regularisation, double[] initial) {
            int n = d.length;
            double speed = 0;
            for (double value : d) speed = Math.max(speed, Math.abs(value));
            // The complementarity tolerance grows with the largest entry of `d`.
            double frameTolerance = 1e-10 * (1 + speed);
            double[] lambda = new double[n];
            for (int i = 0; i < n; i++) lambda[i] = Double.isFinite(initial[i]) ? initial[i] : 0;
            // `active`: -1 parks a row on its lower bound, +1 on its upper, and 0 leaves it free
            // with `w = 0`.
            int[] active = new int[n];
            for (int i = 0; i < n; i++) {
                double lower = lower(i, lambda, low, referenceRow, referenceBase, referencePer);
                double higher = upper(i, lambda, high, referenceRow, referenceBase, referencePer);
                // A fixed row with equal bounds is always parked. The infinity tests keep other
                // rows from parking on an unbounded side.
                if (referenceRow[i] < 0 && low[i] == high[i]) {
                    active[i] = -1;
                } else if (lambda[i] <= lower && lower > Double.NEGATIVE_INFINITY) {
                    active[i] = -1;
                } else if (lambda[i] >= higher && higher < Double.POSITIVE_INFINITY) {
                    active[i] = 1;
                }
            }

            // After three passes without fewer wrong rows, only the first wrong row is flipped per
            // pass, to break cycling.
            int bestWrong = Integer.MAX_VALUE;
            int stalled = 0;
            for (int pass = 1; pass <= PIVOTS; pass++) {
                double[] signs = new double[n];
                // The sign of each impulse before the solve, with zero counted as +1, linearises
                // `|lambda_f|` for rows bounded by another row.
                for (int i = 0; i < n; i++) signs[i] = lambda[i] < 0 ? -1 : 1;
                if (!solveSet(k, d, low, high, referenceRow, referenceBase, referencePer,
                        signs, active, lambda, regularisation)) {
                    // A set that stays singular even when regularised ends the walk and goes to
                    // the sweeps.
                    break;
                }
                double[] w = residual(k, d, lambda);
                int wrong = 0;
                int worst = -1;
                boolean[] flip = new boolean[n];
                for (int i = 0; i < n; i++) {
                    double lower = lower(i, lambda, low, referenceRow, referenceBase, referencePer);
                    double higher = upper(i, lambda, high, referenceRow, referenceBase, referencePer);
                    double bound = 1e-9 * (1 + Math.max(
                            Double.isFinite(lower) ? Math.abs(lower) : 0,
                            Double.isFinite(higher) ? Math.abs(higher) : 0));
                    // A free row is wrong when it leaves its bounds by more than a small relative
                    // margin. A parked row is wrong when its residual pulls it off the bound:
                    // negative at the lower bound, positive at the upper. Rows with equal fixed
                    // bounds never leave their bound.
                    boolean boundActive = active[i] == 0
                            ? (lambda[i] < lower - bound || lambda[i] > higher + bound)
                            : (referenceRow[i] >= 0 || low[i] != high[i])
                                    && (active[i] < 0 ? w[i] < -frameTolerance : w[i] > frameTolerance);
                    if (boundActive) {
                        flip[i] = true;
                        wrong++;
                        if (worst < 0) worst = i;
                    } else if (active[i] != 0 && referenceRow[i] >= 0
                            && Math.abs(lambda[referenceRow[i]]) > bound
                            && (lambda[referenceRow[i]] < 0 ? -1 : 1) != signs[referenceRow[i]]) {
                        wrong++;
                    }
                }
                if (wrong == 0) {
                    clampInside(lambda, low, high, referenceRow, referenceBase, referencePer);
                    return new Lcp(lambda, pass, false);
                }
                if (wrong < bestWrong) {
                    bestWrong = wrong;
                    stalled = 0;
                } else {
                    stalled++;
                }
                for (int i = 0; i < n; i++) {
                    if (flip[i] && (stalled < 3 || i == worst)) {
                        if (active[i] == 0) {
                            // A free row that broke a bound is parked on the side it crossed; a
                            // parked row that was wrong is freed.
                            active[i] = lambda[i] < lower(i, lambda, low, referenceRow, referenceBase, referencePer) ? -1 : 1;
                        } else {
                            active[i] = 0;
                        }
                    }
                }
            }

            // The sweeps start from whatever the active-set walk left, in the same array.
            double[] gs = lambda;
            for (int i = 0; i < n; i++) if (!Double.isFinite(gs[i])) gs[i] = 0;
            // Clamping first means every sweep starts inside the bounds.
            clampInside(gs, low, high, referenceRow, referenceBase, referencePer);
            for (int sweep = 0; sweep < SWEEPS; sweep++) {
                double delta = 0;
                double scale = 0;
                for (int i = 0; i < n; i++) {
                    double w = d[i];
                    for (int p = 0; p < n; p++) w += k[i][p] * gs[p];
                    // Each row solves its own `w_i = 0` over a regularised diagonal, then is
                    // projected. Referenced bounds read `gs`, so they already see updates made
                    // earlier in the same sweep.
                    double value = Math.clamp(
                            gs[i] - w / (k[i][i] + regularisation),
                            lower(i, gs, low, referenceRow, referenceBase, referencePer),
                            upper(i, gs, high, referenceRow, referenceBase, referencePer));
                    delta = Math.max(delta, Math.abs(value - gs[i]));
                    scale = Math.max(scale, Math.abs(value));
                    gs[i] = value;
                }
                if (delta <= 1e-12 * (1 + scale)) break;
            }
            // The fallback always reports `PIVOTS` iterations, however many sweeps ran.
            return new Lcp(gs, PIVOTS, true);
        }

        private static double lower(
                int i, double[] lambda, double[] low, int[] referenceRow, double[] base, double[] per) {
            // With base 5, per 0.3 and a reference impulse of -20, the bounds are -11..11.
            return referenceRow[i] < 0 ? low[i]
                    : -(base[i] + per[i] * Math.abs(lambda[referenceRow[i]]));
        }

        private static double upper(
                int i, double[] lambda, double[] high, int[] referenceRow, double[] base, double[] per) {
            return referenceRow[i] < 0 ? high[i]
                    : base[i] + per[i] * Math.abs(lambda[referenceRow[i]]);
        }

        private static void clampInside(
                double[] lambda, double[] low, double[] high,
                int[] referenceRow, double[] base, double[] per) {
            // Fixed-bound rows are clamped first, so a row bounded by one of them reads its
            // clamped impulse.
            for (int i = 0; i < lambda.length; i++) {
                if (referenceRow[i] < 0) lambda[i] = Math.clamp(lambda[i], low[i], high[i]);
            }
            for (int i = 0; i < lambda.length; i++) {
                if (referenceRow[i] >= 0) {
                    lambda[i] = Math.clamp(lambda[i],
                            lower(i, lambda, low, referenceRow, base, per),
                            upper(i, lambda, high, referenceRow, base, per));
                }
            }
        }

        /** The complementarity residual {@code w = d + K lambda}. */
        private static double[] residual(double[][] k, double[] d, double[] lambda) {
            double[] w = d.clone();
            for (int i = 0; i < d.length; i++) {
                for (int p = 0; p < d.length; p++) w[i] += k[i][p] * lambda[p];
            }
            return w;
        }

        /**
         * Solve the linear problem of the current active set: a free row has {@code w_i = 0}, a row
         * with fixed bounds parked on one is held there, and a row bounded by another row's impulse
         * is tied to {@code active_i · (base + per · |lambda_f|)}. A singular system is retried once
         * with regularisation on the free rows; if that fails too, {@code false} is returned.
         */
        private static boolean solveSet(
                double[][] k, double[] d, double[] low, double[] high,
                int[] referenceRow, double[] referenceBase, double[] referencePer,
                double[] signs, int[] active, double[] lambda, double regularisation) {
            int n = d.length;
            int dim = 0;
            int[] unknown = new int[n];
            int[] position = new int[n];
            Arrays.fill(position, -1);
            for (int i = 0; i < n; i++) {
                // A parked row whose bound is infinite cannot be held there, so it is freed.
                if (referenceRow[i] < 0 && active[i] != 0
                        && !Double.isFinite(active[i] < 0 ? low[i] : high[i])) {
                    active[i] = 0;
                }
                // Rows parked on a fixed bound take that value and leave the system; all others
                // become unknowns, indexed through `position`.
                if (active[i] != 0 && referenceRow[i] < 0) {
                    lambda[i] = active[i] < 0 ? low[i] : high[i];
                } else {
                    position[i] = dim;
                    unknown[dim++] = i;
                }
            }
            if (dim == 0) return true;

            for (int attempt = 0; attempt < 2; attempt++) {
                double[][] a = new double[dim][dim];
                double[] b = new double[dim];
                for (int u = 0; u < dim; u++) {
                    int i = unknown[u];
                    if (active[i] == 0) {
                        // Free row: K restricted to the unknowns times lambda equals `-d` minus
                        // the contribution of the known impulses.
                        b[u] = -d[i];
                        for (int p = 0; p < n; p++) {
                            if (position[p] >= 0) {
                                a[u][position[p]] += k[i][p];
                            } else {
                                b[u] -= k[i][p] * lambda[p];
                            }
                        }
                        // The ridge is added only on the second attempt, and only to free rows.
                        if (attempt == 1) a[u][u] += regularisation;
                    } else {
                        int f = referenceRow[i];
                        a[u][u] = 1;
                        // Referenced row: `lambda_i - active·per·sign_f·lambda_f = active·base`,
                        // with `|lambda_f|` replaced by `sign_f·lambda_f` so the system stays
                        // linear. If f is known, its magnitude moves to the right side.
                        b[u] = active[i] * referenceBase[i];
                        if (position[f] >= 0) {
                            a[u][position[f]] -= active[i] * referencePer[i] * signs[f];
                        } else {
                            b[u] += active[i] * referencePer[i] * Math.abs(lambda[f]);
                        }
                    }
                }
                Lu factors = Lu.of(a);
                if (factors == null) continue;
                double[] lambdaNew = factors.solve(b);
                // The result goes into the caller's `lambda` in place.
                for (int u = 0; u < dim; u++) lambda[unknown[u]] = lambdaNew[u];
                return true;
            }
            return false;
        }
    }

    /** LU factorisation with partial pivoting, reused against several right-hand sides. */
    static final class Lu {
        /**
         * The lower triangle holds the multipliers of a unit-diagonal L, and the rest holds U.
         * `pivot[c]` is the row swapped with c at step c.
         */
        private final double[][] lu;
        private final int[] pivot;

        private Lu(double[][] lu, int[] pivot) {
            this.lu = lu;
            this.pivot = pivot;
        }

        /** Factorise, or {@code null} if an entry is not finite or a pivot is negligible. */
        static Lu of(double[][] matrix) {
            int n = matrix.length;
            double[][] lu = new double[n][];
            double scale = 0;
            for (int i = 0; i < n; i++) {
                // Rows are copied, so the caller's matrix is left as it was.
                lu[i] = matrix[i].clone();
                for (double v : lu[i]) {
                    if (!Double.isFinite(v)) return null;
                    scale = Math.max(scale, Math.abs(v));
                }
            }
            int[] pivot = new int[n];
            for (int c = 0; c < n; c++) {
                int best = c;
                for (int r = c + 1; r < n; r++) {
                    if (Math.abs(lu[r][c]) > Math.abs(lu[best][c])) best = r;
                }
                // A pivot not above 1e-12 of the largest entry fails the factorisation. This also
                // catches NaN and an all-zero matrix, where the scale is 0.
                if (!(Math.abs(lu[best][c]) > 1e-12 * scale)) return null;
                pivot[c] = best;
                if (best != c) {
                    double[] swap = lu[best];
                    lu[best] = lu[c];
                    lu[c] = swap;
                }
                for (int r = c + 1; r < n; r++) {
                    // The multiplier is stored in place of the eliminated entry for use in
                    // `solve`.
                    double factor = lu[r][c] / lu[c][c];
                    lu[r][c] = factor;
                    if (factor == 0) continue;
                    for (int k = c + 1; k < n; k++) lu[r][k] -= factor * lu[c][k];
                }
            }
            return new Lu(lu, pivot);
        }

        double[] solve(double[] rhs) {
            int n = rhs.length;
            double[] x = rhs.clone();
            for (int c = 0; c < n; c++) {
                // Swaps are replayed in factorisation order; `rhs` must have the matrix's size.
                if (pivot[c] != c) {
                    double swap = x[c];
                    x[c] = x[pivot[c]];
                    x[pivot[c]] = swap;
                }
            }
            // Forward substitution with the unit lower factor.
            for (int c = 0; c < n; c++) {
                for (int r = c + 1; r < n; r++) x[r] -= lu[r][c] * x[c];
            }
            // Back substitution with U, dividing by each stored pivot.
            for (int r = n - 1; r >= 0; r--) {
                for (int k = r + 1; k < n; k++) x[r] -= lu[r][k] * x[k];
                x[r] /= lu[r][r];
            }
            return x;
        }
    }
}
