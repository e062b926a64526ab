/*
 * Holds a chord-normalized airfoil section as three parallel arrays: stations, upper heights and
 * lower heights. naca4 and of first build raw surface point lists, which resampled then linearly
 * interpolates onto half-cosine stations. cst evaluates its surfaces directly on those stations.
 * Every path ends in the canonical constructor, which copies and validates the arrays. cstFit
 * reverses cst by building least-squares normal equations and solving them with solve, and the
 * query methods either interpolate the stored arrays or scan them station by station.
 */
package dev.mcmod.aerocore.api.aero;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 弦长归一化的二维翼型截面：在共同的弦向站位 {@code x} 上分别给出上、下表面高度。
 *
 * <p>可由 {@link #naca4(double, double, double) NACA 四位数}、{@link #cst(double[], double[], double)
 * CST} 参数或 {@link #of(List) 一条有序轮廓点列} 构造。
 *
 * @param x     弦向站位，从 0 到 1 严格递增
 * @param upper 各站上的上表面高度
 * @param lower 各站上的下表面高度，内部各站都低于上表面
 */
public record Airfoil(double[] x, double[] upper, double[] lower) {

    /** 重采样后截面的站数。 */
    public static final int STATIONS = 161;

    /**
     * The canonical constructor clones all three arrays before any check, so the record owns its
     * copies and later changes to the caller's arrays cannot break the validated invariants.
     */
    public Airfoil(double[] x, double[] upper, double[] lower) {
        Objects.requireNonNull(x, "x");
        Objects.requireNonNull(upper, "upper");
        Objects.requireNonNull(lower, "lower");
        if (x.length < 5 || upper.length != x.length || lower.length != x.length) {
            throw new IllegalArgumentException("Need matching stations");
        }
        x = x.clone();
        upper = upper.clone();
        lower = lower.clone();
        for (int i = 1; i < x.length; i++) {
            // The negated comparison also rejects NaN and repeated stations, because either makes
            // the comparison false.
            if (!(x[i] > x[i - 1]))
                throw new IllegalArgumentException("Stations must increase");
        }
        // The end stations only need to be within 1e-9 of 0 and 1, which the values produced by
        // stations meet.
        if (Math.abs(x[0]) > 1e-9 || Math.abs(x[x.length - 1] - 1) > 1e-9)
            throw new IllegalArgumentException("Stations must run from 0 to 1");
        // Only interior stations are checked, so the surfaces may meet at the leading and trailing
        // edges, as resampled and cst make them do at x = 0.
        for (int i = 1; i < x.length - 1; i++) {
            if (!(upper[i] > lower[i]))
                throw new IllegalArgumentException("The upper surface must lie above the lower one");
        }
        this.x = x;
        this.upper = upper;
        this.lower = lower;
    }

    // 数组分量按内容比较
    @Override
    public boolean equals(Object o) {
        return o instanceof Airfoil a
                && (Arrays.equals(x, a.x) && Arrays.equals(upper, a.upper) && Arrays.equals(lower, a.lower));
    }

    @Override
    public int hashCode() {
        // Mixes the three content hashes in the same order that equals compares them, so sections
        // that are equal by content also hash equally.
        return 31 * (31 * Arrays.hashCode(x) + Arrays.hashCode(upper)) + Arrays.hashCode(lower);
    }

    @Override
    public String toString() {
        // Each call scans the arrays twice, once through thickness and once through camber.
        return "Airfoil[t/c " + thickness() + ", camber " + camber() + "]";
    }

    // ---- 生成 ------------------------------------------------------------------------

    /** 以 {@code n} 个站构造的半余弦分布：在前缘与尾缘处加密。 */
    static double[] stations(int n) {
        double[] s = new double[n];
        for (int i = 0; i < n; i++) {
            // For n = 5 this gives 0, 0.1464, 0.5, 0.8536 and 1, so the spacing is finest at both
            // ends and the last value is exactly 1.
            s[i] = 0.5 * (1 - Math.cos(Math.PI * i / (n - 1)));
        }
        return s;
    }

    /**
     * NACA 四位数翼型（如 2412、0012）。
     *
     * @param camber         最大弯度，弦长分数（2412 为 0.02）
     * @param camberPosition 最大弯度处的弦向位置（2412 为 0.40）
     * @param thickness      厚度，弦长分数（12% 为 0.12）
     */
    public static Airfoil naca4(double camber, double camberPosition, double thickness) {
        // The negated range tests also reject NaN.
        if (!(thickness > 0 && thickness < 0.5))
            throw new IllegalArgumentException("Thickness must be in (0, 0.5)");
        if (!(camber >= 0 && camber < 0.2))
            throw new IllegalArgumentException("Camber must be in [0, 0.2)");
        // The camber position is checked only for cambered sections, because symmetric sections
        // never use it.
        if (camber > 0 && !(camberPosition > 0.05 && camberPosition < 0.95))
            throw new IllegalArgumentException("Camber position must be in (0.05, 0.95)");
        // The raw surfaces are sampled at twice the final station count before resampled reduces
        // them to STATIONS.
        int n = 2 * STATIONS;
        double[] s = stations(n);
        double[] xu = new double[n], yu = new double[n];
        double[] xl = new double[n], yl = new double[n];
        for (int i = 0; i < n; i++) {
            double xi = s[i];
            // The polynomial coefficients sum to zero, so the half-thickness is 0 at both x = 0
            // and x = 1, giving a closed trailing edge.
            double yt = 5 * thickness * (0.2969 * Math.sqrt(xi) - 0.1260 * xi - 0.3516 * xi * xi
                    + 0.2843 * xi * xi * xi - 0.1036 * xi * xi * xi * xi);
            double yc = 0;
            double slope = 0;
            if (camber > 0) {
                double m = camber;
                double p = camberPosition;
                // Both camber-line pieces give yc = m and slope 0 at xi = p, so the mean line is
                // continuous and smooth where they join.
                if (xi < p) {
                    yc = m / (p * p) * (2 * p * xi - xi * xi);
                    slope = 2 * m / (p * p) * (p - xi);
                } else {
                    yc = m / ((1 - p) * (1 - p)) * (1 - 2 * p + 2 * p * xi - xi * xi);
                    slope = 2 * m / ((1 - p) * (1 - p)) * (p - xi);
                }
            }
            // Thickness is laid perpendicular to the camber line, so xu and xl move off the
            // stations; this is why the points are resampled instead of being used directly.
            double th = Math.atan(slope);
            xu[i] = xi - yt * Math.sin(th);
            yu[i] = yc + yt * Math.cos(th);
            xl[i] = xi + yt * Math.sin(th);
            yl[i] = yc - yt * Math.cos(th);
        }
        return resampled(xu, yu, xl, yl);
    }

    /**
     * Kulfan CST 截面：每条表面为 {@code sqrt(x) * (1-x) * sum(w_i * C(n,i) * x^i * (1-x)^(n-i))}，
     * 外加尾缘加厚。
     *
     * @param upperWeights          上表面的 Bernstein 权重
     * @param lowerWeights          下表面的 Bernstein 权重
     * @param trailingEdgeThickness 尾缘厚度，弦长分数
     */
    public static Airfoil cst(double[] upperWeights, double[] lowerWeights, double trailingEdgeThickness) {
        if (upperWeights.length == 0 || lowerWeights.length == 0) {
            throw new IllegalArgumentException("Each surface needs a weight");
        }
        double[] s = stations(STATIONS);
        double[] yu = new double[STATIONS], yl = new double[STATIONS];
        for (int i = 0; i < STATIONS; i++) {
            // The trailing-edge gap grows linearly with x and is split evenly between the
            // surfaces. Because the CST term is zero at x = 1, the gap there equals
            // trailingEdgeThickness.
            yu[i] = cstSurface(upperWeights, s[i]) + s[i] * trailingEdgeThickness / 2;
            yl[i] = cstSurface(lowerWeights, s[i]) - s[i] * trailingEdgeThickness / 2;
        }
        // 前缘两表面重合于零点
        yl[0] = 0;
        yu[0] = 0;
        // If the weights make the surfaces cross at any interior station, the constructor throws.
        return new Airfoil(s, yu, yl);
    }

    /** 一条 CST 表面，权重为 w，位于弦向站 x。 */
    private static double cstSurface(double[] w, double x) {
        // With w.length weights the Bernstein degree is w.length - 1, so a single weight a gives
        // sqrt(x)·(1-x)·a.
        int n = w.length - 1;
        double sum = 0;
        for (int i = 0; i <= n; i++) {
            sum += w[i] * binomial(n, i) * Math.pow(x, i) * Math.pow(1 - x, n - i);
        }
        return Math.sqrt(x) * (1 - x) * sum;
    }

    private static double binomial(int n, int k) {
        double r = 1;
        // Builds the coefficient multiplicatively in doubles. C(4,2) runs 1·3/1 = 3, then 3·4/2 =
        // 6.
        for (int i = 1; i <= k; i++) r = r * (n - k + i) / i;
        return r;
    }

    /** 用最小二乘把给定阶数的 CST 权重拟合到一个已有截面；返回 {上表面权重, 下表面权重}。 */
    public static double[][] cstFit(Airfoil a, int order) {
        // out[0] holds the upper weights and out[1] the lower ones. Each array has order + 1
        // entries, matching what cst expects.
        double[][] out = new double[2][];
        for (int side = 0; side < 2; side++) {
            // 在内部各站上累加正规方程 AᵀA·w = Aᵀb
            int m = order + 1;
            double[][] ata = new double[m][m];
            double[] atb = new double[m];
            // End stations are skipped because the class function sqrt(x)·(1-x) is zero there, so
            // their rows would add nothing. The fit has no trailing-edge thickness term.
            for (int i = 1; i < a.x.length - 1; i++) {
                double xi = a.x[i];
                double y = side == 0 ? a.upper[i] : a.lower[i];
                double c = Math.sqrt(xi) * (1 - xi);
                double[] row = new double[m];
                for (int k = 0; k <= order; k++) {
                    // Builds the same basis row that cstSurface sums, with each weight factored
                    // out.
                    row[k] = c * binomial(order, k) * Math.pow(xi, k) * Math.pow(1 - xi, order - k);
                }
                for (int p = 0; p < m; p++) {
                    atb[p] += row[p] * y;
                    for (int q = 0; q < m; q++) ata[p][q] += row[p] * row[q];
                }
            }
            out[side] = solve(ata, atb);
        }
        return out;
    }

    /** 部分选主元的 Gauss 消元，解方阵线性方程组。 */
    private static double[] solve(double[][] a, double[] b) {
        // Works on copies, so the caller's matrix and right-hand side are left unchanged.
        int n = b.length;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++) m[i] = a[i].clone();
        double[] x = b.clone();
        for (int c = 0; c < n; c++) {
            int p = c;
            // Picks the row with the largest magnitude in column c and swaps it, together with its
            // right-hand-side entry, into the pivot position.
            for (int i = c + 1; i < n; i++) if (Math.abs(m[i][c]) > Math.abs(m[p][c])) p = i;
            double[] t = m[c]; m[c] = m[p]; m[p] = t;
            double tb = x[c]; x[c] = x[p]; x[p] = tb;
            for (int i = c + 1; i < n; i++) {
                double f = m[i][c] / m[c][c];
                // Starts at column c because entries to its left are already zero after earlier
                // passes.
                for (int j = c; j < n; j++) m[i][j] -= f * m[c][j];
                x[i] -= f * x[c];
            }
        }
        // Back substitution from the last row upward, using the upper-triangular system left by
        // elimination.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = i + 1; j < n; j++) x[i] -= m[i][j] * x[j];
            x[i] /= m[i][i];
        }
        return x;
    }

    // ---- 提取 --------------------------------------------------------------------

    /**
     * 把一条有序轮廓点列转成截面。弦向最小点为前缘；其之前的点（倒序）作上表面，
     * 其之后的点作下表面；按前缘平移并按弦长归一化。
     */
    public static Airfoil of(List<double[]> points) {
        if (points.size() < 10) throw new IllegalArgumentException("Need at least 10 points");
        int le = 0;
        // The strict comparison keeps the first point on a tie for minimum x.
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i)[0] < points.get(le)[0]) le = i;
        }
        double x0 = points.get(le)[0];
        double y0 = points.get(le)[1];
        // The chord runs from the leading edge to the larger x of the two end points. For points
        // running from (1, 0.01) through (0, 0) to (1, -0.01), the chord is 1.
        double chord = Math.max(points.getFirst()[0], points.getLast()[0]) - x0;
        if (!(chord > 0)) throw new IllegalArgumentException("No chord");
        // The leading-edge point belongs to both surfaces. The upper list is read backward so that
        // it also runs from the leading edge toward the trailing edge.
        int nu = le + 1;
        int nl = points.size() - le;
        double[] xu = new double[nu], yu = new double[nu];
        double[] xl = new double[nl], yl = new double[nl];
        for (int i = 0; i < nu; i++) {
            double[] p = points.get(le - i);
            xu[i] = (p[0] - x0) / chord;
            // Heights are measured from the leading-edge y, so the leading edge maps to (0, 0).
            yu[i] = (p[1] - y0) / chord;
        }
        for (int i = 0; i < nl; i++) {
            double[] p = points.get(le + i);
            xl[i] = (p[0] - x0) / chord;
            yl[i] = (p[1] - y0) / chord;
        }
        return resampled(xu, yu, xl, yl);
    }

    /** 把两条表面重采样到 {@link #STATIONS} 个半余弦分布的站上。 */
    private static Airfoil resampled(double[] xu, double[] yu, double[] xl, double[] yl) {
        double[] s = stations(STATIONS);
        double[] u = new double[STATIONS], l = new double[STATIONS];
        for (int i = 0; i < STATIONS; i++) {
            u[i] = interpolate(xu, yu, s[i]);
            l[i] = interpolate(xl, yl, s[i]);
        }
        // 前缘处两表面取平均使其闭合
        double y0 = 0.5 * (u[0] + l[0]);
        l[0] = y0;
        u[0] = y0;
        // Any section whose resampled surfaces touch or cross at an interior station is rejected
        // here.
        return new Airfoil(s, u, l);
    }

    /** 散点列上的线性插值；{@code xs} 应递增，超出范围则钳制到端点值。 */
    private static double interpolate(double[] xs, double[] ys, double x) {
        // For xs = {0, 0.5, 1}, ys = {0, 0.1, 0} and x = 0.25, the first segment matches with t =
        // 0.5, giving 0.05.
        if (x <= xs[0]) return ys[0];
        for (int i = 1; i < xs.length; i++) {
            if (x <= xs[i]) {
                double t = (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
                return ys[i - 1] + t * (ys[i] - ys[i - 1]);
            }
        }
        return ys[ys.length - 1];
    }

    // ---- 查询 ----------------------------------------------------------------------

    /** 上表面高度，弦向站 {@code xc} ∈ [0,1]。 */
    public double upperAt(double xc) {
        // Inputs outside [0, 1] return the end heights because interpolate clamps to the
        // endpoints.
        return interpolate(x, upper, xc);
    }

    /** 下表面高度，弦向站 {@code xc} ∈ [0,1]。 */
    public double lowerAt(double xc) {
        return interpolate(x, lower, xc);
    }

    /** 最大厚度，弦长分数。 */
    public double thickness() {
        double t = 0;
        // Thickness is the vertical gap at a shared station and is taken only at stored stations,
        // never between them.
        for (int i = 0; i < x.length; i++) t = Math.max(t, upper[i] - lower[i]);
        return t;
    }

    /** 最大厚度处的弦向位置。 */
    public double thicknessPosition() {
        int k = 0;
        for (int i = 0; i < x.length; i++) {
            // The strict comparison keeps the first station on a tie.
            if (upper[i] - lower[i] > upper[k] - lower[k]) k = i;
        }
        return x[k];
    }

    /** 最大弯度（中弧线距弦线最远处的中点高度），弦长分数。 */
    public double camber() {
        double c = 0;
        for (int i = 0; i < x.length; i++) {
            double m = 0.5 * (upper[i] + lower[i]);
            // Keeps the sign of the midline height with the largest magnitude, so a section whose
            // mean line dips lowest below the chord returns a negative value.
            if (Math.abs(m) > Math.abs(c)) c = m;
        }
        return c;
    }

    /** 横截面积（梯形积分），弦长分数²。 */
    public double area() {
        double a = 0;
        for (int i = 1; i < x.length; i++) {
            // The mean gap of each pair of adjacent stations is multiplied by their spacing.
            a += 0.5 * (upper[i] - lower[i] + (upper[i - 1] - lower[i - 1])) * (x[i] - x[i - 1]);
        }
        return a;
    }

    /**
     * 面元节点，弦长归一化：从尾缘沿下表面到前缘，再沿上表面回到尾缘；
     * 两端的尾缘点取上下表面尾缘高度的平均。
     */
    double[][] nodes(int panels) {
        // For panels = 4, half = 2 and s = {0, 0.5, 1}. This yields (1, te), (0.5, lower), (0,
        // lower), (0.5, upper) and (1, te), so the leading edge appears once and both ends share
        // one trailing-edge point.
        int half = panels / 2;
        double[] s = stations(half + 1);
        double[][] p = new double[panels + 1][];
        double te = 0.5 * (upper[upper.length - 1] + lower[lower.length - 1]);
        for (int i = 0; i <= half; i++) {
            double xi = s[half - i];
            p[i] = new double[]{xi, i == 0 ? te : lowerAt(xi)};
        }
        // Starts at 1 because index half, the leading edge, was already filled from the lower
        // surface.
        for (int i = 1; i <= half; i++) {
            double xi = s[i];
            p[half + i] = new double[]{xi, i == half ? te : upperAt(xi)};
        }
        return p;
    }
}
