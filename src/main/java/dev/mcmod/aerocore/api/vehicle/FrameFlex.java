package dev.mcmod.aerocore.api.vehicle;

import java.util.List;

/**
 * Static twist of a flexible frame under corner loads.
 *
 * <p>The frame's twist stiffness is combined with each corner's spring, projected onto the stations
 * by {@link #shape}, and the system is bordered so that the weighted sum of station twists is zero.
 */
public final class FrameFlex {
    private FrameFlex() {
    }

    /**
     * One wheel's contact with the frame.
     *
     * <p>{@code xM} locates the contact along the frame, {@code zM} is its lever arm about the frame
     * axis, {@code forceN} the force it applies and {@code stiffnessNPerM} the stiffness of its spring.
     */
    public record Corner(double xM, double zM, double forceN, double stiffnessNPerM) {
    }

    /**
     * The twist at each station under the given corner loads, with the weighted twist held at zero;
     * a copy of {@code start} if the system is singular.
     */
    public static double[] solve(Vehicle.Flex frame, double[] start, List<Corner> corners) {
        int n = frame.stationX().length;
        // The extra row and column carry a multiplier. With b[n] = 0 it forces the weighted sum of
        // twists to zero.
        double[][] a = new double[n + 1][n + 1];
        double[] b = new double[n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(frame.twistNmPerRad()[i], 0, a[i], 0, n);
        }
        for (Corner corner : corners) {
            double[] share = shape(frame.stationX(), corner.xM());
            // Spring stiffness times lever arm squared gives a torsional stiffness. For example,
            // 20000 N/m at 0.8 m gives 12800 N·m/rad.
            double k2 = corner.stiffnessNPerM() * corner.zM() * corner.zM();
            double was = 0;
            // The spring is measured from the start twist: it adds nothing while the twist at the
            // corner stays at was.
            for (int i = 0; i < n; i++) was += share[i] * start[i];
            for (int i = 0; i < n; i++) {
                if (share[i] == 0) continue;
                for (int j = 0; j < n; j++) a[i][j] += k2 * share[i] * share[j];
                b[i] += k2 * share[i] * was - corner.zM() * corner.forceN() * share[i];
            }
        }
        for (int i = 0; i < n; i++) {
            a[i][n] = frame.weights()[i];
            a[n][i] = frame.weights()[i];
        }
        double[] solution = solveDense(a, b);
        // A copy is returned, so the caller may change it freely.
        if (solution == null) return start.clone();
        double[] theta = new double[n];
        // The trailing multiplier is dropped.
        System.arraycopy(solution, 0, theta, 0, n);
        return theta;
    }

    /** Piecewise-linear weights of the stations at {@code x}, flat beyond the ends. */
    public static double[] shape(double[] stationX, double x) {
        int n = stationX.length;
        double[] share = new double[n];
        // At or before the first station, all weight goes to it.
        if (x <= stationX[0]) {
            share[0] = 1;
            return share;
        }
        if (x >= stationX[n - 1]) {
            share[n - 1] = 1;
            return share;
        }
        // For example, stations 0, 2, 4 and x = 3 give shares 0, 0.5, 0.5.
        for (int i = 0; i + 1 < n; i++) {
            if (x <= stationX[i + 1]) {
                double t = (x - stationX[i]) / (stationX[i + 1] - stationX[i]);
                share[i] = 1 - t;
                share[i + 1] = t;
                return share;
            }
        }
        // This is reached only when x compares false with every station, as NaN does.
        share[n - 1] = 1;
        return share;
    }

    /** The twist at {@code x}, interpolated between stations. */
    public static double at(double[] stationX, double[] theta, double x) {
        double[] share = shape(stationX, x);
        double value = 0;
        for (int i = 0; i < share.length; i++) value += share[i] * theta[i];
        return value;
    }

    /**
     * A partially-pivoted Gaussian solve, {@code null} for an all-zero or singular system.
     */
    static double[] solveDense(double[][] a0, double[] b0) {
        int n = b0.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) a[i] = a0[i].clone();
        double[] b = b0.clone();
        double scale = 0;
        for (double[] row : a) for (double v : row) scale = Math.max(scale, Math.abs(v));
        // An all-zero or NaN matrix has no scale to test pivots against.
        if (!(scale > 0)) return null;
        for (int c = 0; c < n; c++) {
            int best = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[best][c])) best = r;
            }
            // This pivot threshold (1e-14) is tighter than Drivetrain.Lu's (1e-12).
            if (Math.abs(a[best][c]) <= 1e-14 * scale) return null;
            double[] t = a[c];
            a[c] = a[best];
            a[best] = t;
            double tb = b[c];
            b[c] = b[best];
            b[best] = tb;
            for (int r = c + 1; r < n; r++) {
                double factor = a[r][c] / a[c][c];
                if (factor == 0) continue;
                for (int k = c; k < n; k++) a[r][k] -= factor * a[c][k];
                b[r] -= factor * b[c];
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double value = b[r];
            for (int k = r + 1; k < n; k++) value -= a[r][k] * x[k];
            x[r] = value / a[r][r];
        }
        return x;
    }
}
