package dev.mcmod.aerocore.api.frame;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Solves a {@link Frame} for the displacement each load makes in it, and factors
 * once so that every load of that frame is a back-substitution and not a
 * factorization.
 *
 * The unknowns are ordered by node x coordinate to keep the band narrow. No
 * pivoting is done, so any order gives the same answer; a poor one only costs
 * time.
 */
public final class FrameSolver {

    /** Relative threshold below which a pivot is read as the frame being singular. */
    private static final double PIVOT = 1e-11;

    /** The number of freedoms, six per node. */
    private final int size;
    /** The half-bandwidth of the factor. */
    private final int band;
    /** Where each node's six degrees of freedom stand in the factored ordering. */
    private final int[] rank;
    /** The node placed at each position, the inverse the results return through. */
    private final int[] order;
    /** Fixed freedoms, in the factored ordering, whose rows and columns are spliced out. */
    private final boolean[] fixed;
    /** Cholesky factor L as one flat band of width band+1, row i at {@code i * (band + 1) - i + band}. */
    private final double[] factor;

    /**
     * size is taken from rank, six freedoms for each node.
     */
    private FrameSolver(final int[] rank, final int[] order, final int band,
            final boolean[] fixed, final double[] factor) {
        this.rank = rank;
        this.order = order;
        this.band = band;
        this.fixed = fixed;
        this.factor = factor;
        this.size = rank.length * 6;
    }

    /**
     * Factors the frame once, whatever will be asked of it afterwards.
     *
     * @param springs a spring added on the diagonal at every freedom
     *               ({@code 6·nodeCount}), or null where there is none
     * @param fixed freedoms held fixed ({@code 6·nodeCount}), or null where there
     *               is none
     * @throws FrameDisconnectedException if the frame is not connected or cannot
     *            be factored
     */
    public static FrameSolver factor(final Frame frame, final double[] springs,
            final boolean[] fixed) {
        final int n = frame.nodeCount();
        if (n == 0) {
            throw new IllegalArgumentException("A frame needs nodes");
        }
        if (springs != null && springs.length != 6 * n) {
            throw new IllegalArgumentException("Springs are 6 per node");
        }
        if (fixed != null && fixed.length != 6 * n) {
            throw new IllegalArgumentException("Fixed freedoms are 6 per node");
        }
        // This runs before anything is allocated. One node with no members counts as connected and
        // is then left to the pivot test.
        requireConnected(frame);

        // Order nodes along x, ties by index, to keep the band narrow.
        final Integer[] sorted = new Integer[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = i;
        }
        // Breaking ties by index keeps the ordering, and so the band, the same from one call to
        // the next.
        Arrays.sort(sorted, Comparator
                .comparingDouble((Integer i) -> frame.position(i).x())
                .thenComparingInt(i -> i));
        final int[] rank = new int[n];
        final int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = sorted[i];
            rank[sorted[i]] = i;
        }

        // A node's own six freedoms reach 5 below the diagonal. A member between ranks 2 and 5
        // reaches 6·3 + 5 = 23.
        int band = 5;
        for (Frame.Member m : frame.members()) {
            band = Math.max(band, 6 * Math.abs(rank[m.a()] - rank[m.b()]) + 5);
        }
        final int size = 6 * n;
        final int w = band + 1;
        // Row i, column j (i − band ≤ j ≤ i) sits at i·w + j − i + band, with the diagonal at
        // offset band. With band 5, row 10 column 7 is at 62 and the diagonal at 65.
        final double[] a = new double[size * w];
        final int[] eq = new int[12];

        for (int m = 0; m < frame.memberCount(); m++) {
            final Frame.Member mem = frame.member(m);
            final double[] kg = Beam.toFrame(Beam.local(frame, m), Beam.rotation(frame, m));
            for (int p = 0; p < 6; p++) {
                eq[p] = rank[mem.a()] * 6 + p;
                eq[6 + p] = rank[mem.b()] * 6 + p;
            }
            for (int p = 0; p < 12; p++) {
                for (int q = 0; q < 12; q++) {
                    final int i = eq[p];
                    final int j = eq[q];
                    if (i >= j) {  // lower triangle, the only half factoring touches
                        // i − j never exceeds band, because band was sized from every member's
                        // rank gap.
                        a[i * w + j - i + band] += kg[p * 12 + q];
                    }
                }
            }
        }
        // Springs add to the diagonal only; fixed freedoms are marked in the factored order.
        final boolean[] fix = new boolean[size];
        for (int node = 0; node < n; node++) {
            for (int d = 0; d < 6; d++) {
                final int e = rank[node] * 6 + d;
                if (springs != null) {
                    final double s = springs[node * 6 + d];
                    // Each spring is checked as it is added, so a bad spring is only reported
                    // after every member has been assembled.
                    Require.nonnegative(s, "A spring");
                    a[e * w + band] += s;
                }
                if (fixed != null && fixed[node * 6 + d]) {
                    fix[e] = true;
                }
            }
        }

        // A fixed freedom is spliced out: its row and column are cleared and a
        // unit is left on the diagonal.
        for (int e = 0; e < size; e++) {
            // Together with the zero load that solve puts here, this decouples the freedom, and
            // its displacement comes out exactly zero. A spring on a fixed freedom is overwritten.
            if (fix[e]) {
                for (int j = Math.max(0, e - band); j < e; j++) {
                    a[e * w + j - e + band] = 0.0;
                }
                for (int i = e + 1; i <= Math.min(size - 1, e + band); i++) {
                    a[i * w + e - i + band] = 0.0;
                }
                a[e * w + band] = 1.0;
            }
        }

        // Each pivot is judged against the original stiffness on its own row,
        // not in absolute units.
        final double[] diagonal = new double[size];
        for (int i = 0; i < size; i++) {
            // Read after splicing, so a fixed freedom is judged against its unit diagonal.
            diagonal[i] = a[i * w + band];
        }

        for (int i = 0; i < size; i++) {
            final int j0 = Math.max(0, i - band);
            final int ri = i * w - i + band;
            for (int j = j0; j <= i; j++) {
                final int rj = j * w - j + band;
                // Row j holds nothing left of j − band, so the sum starts at the later of the two
                // rows' first entries.
                final int k0 = Math.max(j0, j - band);
                double s = a[ri + j];
                for (int k = k0; k < j; k++) {
                    s -= a[ri + k] * a[rj + k];
                }
                if (j < i) {
                    a[ri + j] = s / a[rj + j];
                } else {
                    // Negated so that NaN fails too. A freedom with no stiffness at all, from no
                    // member and no spring, leaves s at 0 and fails.
                    if (!(s > PIVOT * diagonal[i])) {
                        // order maps the factored position back to the node id.
                        throw new FrameDisconnectedException(order[i / 6]);
                    }
                    a[ri + i] = Math.sqrt(s);
                }
            }
        }
        return new FrameSolver(rank, order, band, fix, a);
    }

    /**
     * @param loads the load on each node, force and moment in the global axes
     * @return the displacement at each node, translation in metres and rotation
     *         about x, y, z in radians
     */
    public double[] solve(final double[] loads) {
        if (loads.length != size) {
            throw new IllegalArgumentException("Loads are 6 per node");
        }
        final int w = band + 1;
        final int n = size / 6;
        final double[] x = new double[size];
        for (int node = 0; node < n; node++) {
            for (int d = 0; d < 6; d++) {
                final int e = rank[node] * 6 + d;
                // A fixed freedom's load is dropped, and its unit diagonal then gives zero.
                x[e] = fixed[e] ? 0.0 : loads[node * 6 + d];
            }
        }
        // Ly = P, where y comes to stand in x; then Lᵀx = y.
        for (int i = 0; i < size; i++) {
            final int ri = i * w - i + band;
            double s = x[i];
            for (int k = Math.max(0, i - band); k < i; k++) {
                s -= factor[ri + k] * x[k];
            }
            x[i] = s / factor[ri + i];
        }
        for (int i = size - 1; i >= 0; i--) {
            double s = x[i];
            final int end = Math.min(size - 1, i + band);
            for (int k = i + 1; k <= end; k++) {
                // Row i of Lᵀ is column i of L, read down the rows below it.
                s -= factor[k * w - k + band + i] * x[k];
            }
            x[i] = s / factor[i * w + band];
        }
        final double[] out = new double[size];
        for (int node = 0; node < n; node++) {
            // Back from factored order into node order.
            System.arraycopy(x, rank[node] * 6, out, node * 6, 6);
        }
        return out;
    }

    /** @return the bandwidth the ordering left, the cost of every solve after it */
    public int bandwidth() {
        return band;
    }

    /** @return the number of freedoms the solver was sized for */
    public int freedoms() {
        return size;
    }

    /** @return the node placed at each position of the order it settled on */
    public int[] order() {
        // A copy, so the caller cannot change the solver's ordering.
        return order.clone();
    }

    /**
     * Rejects a frame that falls into pieces, before a factorization is
     * attempted, naming a node outside the largest connected piece.
     */
    public static void requireConnected(final Frame frame) {
        final int n = frame.nodeCount();
        final int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (Frame.Member m : frame.members()) {
            final int ra = root(parent, m.a());
            final int rb = root(parent, m.b());
            if (ra != rb) {
                // The smaller root always wins, so every piece's root is its lowest node id.
                parent[Math.max(ra, rb)] = Math.min(ra, rb);
            }
        }
        final int[] count = new int[n];
        for (int i = 0; i < n; i++) {
            count[root(parent, i)]++;
        }
        // count is nonzero only at roots. The strict comparison gives ties to the piece with the
        // lower root.
        int main = 0;
        for (int i = 1; i < n; i++) {
            if (count[i] > count[main]) {
                main = i;
            }
        }
        for (int i = 0; i < n; i++) {
            if (root(parent, i) != main) {
                throw new FrameDisconnectedException(i);
            }
        }
    }

    private static int root(final int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points a node at its grandparent, shortening later searches.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
