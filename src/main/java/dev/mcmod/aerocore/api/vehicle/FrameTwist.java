package dev.mcmod.aerocore.api.vehicle;

/**
 * Torsional stiffness of the body frame between its stations.
 *
 * <p>The frame carries one twist angle per station, at strictly increasing positions along x. The
 * stiffness matrix must be finite and symmetric, and each of its rows must sum to zero.
 */
public record FrameTwist(double[] stationX, double[][] twistNmPerRad) {

    public FrameTwist {
        // Both arrays are copied, so the caller's later changes do not reach the record.
        stationX = stationX.clone();
        int n = stationX.length;
        if (n < 2) {
            throw new IllegalArgumentException("A frame needs two stations or more");
        }
        for (int i = 0; i < n; i++) {
            if (!Double.isFinite(stationX[i])) {
                throw new IllegalArgumentException("Station positions must be finite");
            }
            // Strictly increasing positions keep FrameFlex.shape from dividing by a zero span.
            if (i > 0 && !(stationX[i] > stationX[i - 1])) {
                throw new IllegalArgumentException("Stations must go along x");
            }
        }
        if (twistNmPerRad.length != n) {
            throw new IllegalArgumentException("The stiffness is " + n + " by " + n);
        }
        double[][] k = new double[n][];
        for (int i = 0; i < n; i++) {
            if (twistNmPerRad[i].length != n) {
                throw new IllegalArgumentException("The stiffness is " + n + " by " + n);
            }
            k[i] = twistNmPerRad[i].clone();
            double sum = 0;
            double scale = 0;
            for (int j = 0; j < n; j++) {
                if (!Double.isFinite(k[i][j])) {
                    throw new IllegalArgumentException("Stiffness must be finite");
                }
                sum += k[i][j];
                scale = Math.max(scale, Math.abs(k[i][j]));
            }
            // A zero row sum means turning the whole frame rigidly costs no moment. The tolerance
            // is relative to the largest entry, at least 1.
            if (Math.abs(sum) > 1e-9 * Math.max(scale, 1)) {
                throw new IllegalArgumentException("Each row of the twist stiffness sums to zero");
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                if (Math.abs(k[i][j] - k[j][i]) > 1e-9 * Math.max(Math.abs(k[i][j]), 1)) {
                    throw new IllegalArgumentException("The twist stiffness is symmetric");
                }
            }
        }
        // The validated deep copy replaces the caller's array.
        twistNmPerRad = k;
    }

    /** A single span between two stations: the whole frame's twist. */
    public static FrameTwist between(double rearX, double frontX, double stiffnessNmPerRad) {
        // For example, a stiffness of 5000 gives {{5000, -5000}, {-5000, 5000}}.
        return new FrameTwist(new double[] {rearX, frontX},
                new double[][] {
                        {stiffnessNmPerRad, -stiffnessNmPerRad},
                        {-stiffnessNmPerRad, stiffnessNmPerRad}});
    }

    /** A chain of segments between consecutive stations, one spring each. */
    public static FrameTwist chain(double[] stationX, double[] segmentNmPerRad) {
        int n = stationX.length;
        // The station positions themselves are checked later, by the constructor.
        if (segmentNmPerRad.length != n - 1) {
            throw new IllegalArgumentException("One spring between each two stations");
        }
        double[][] k = new double[n][n];
        for (int i = 0; i + 1 < n; i++) {
            double s = segmentNmPerRad[i];
            // Each spring adds a 2-by-2 block whose rows sum to zero. For example, springs 100 and
            // 200 give {{100,-100,0},{-100,300,-200},{0,-200,200}}.
            k[i][i] += s;
            k[i + 1][i + 1] += s;
            k[i][i + 1] -= s;
            k[i + 1][i] -= s;
        }
        return new FrameTwist(stationX, k);
    }

    public int stations() {
        return stationX.length;
    }

    /**
     * The torsional softness between the two ends of the frame: the twist of the last station under
     * a unit moment with the first station held fixed, or infinity if that system is singular.
     */
    public double endToEndFlexibility() {
        int n = stationX.length;
        double[][] k = new double[n][];
        for (int i = 0; i < n; i++) k[i] = twistNmPerRad[i].clone();
        // Dropping station 0 holds it fixed and removes the rigid rotation that makes the full
        // matrix singular.
        double[][] a = new double[n - 1][n - 1];
        double[] b = new double[n - 1];
        for (int i = 1; i < n; i++) {
            for (int j = 1; j < n; j++) a[i - 1][j - 1] = k[i][j];
        }
        b[n - 2] = 1;
        double[] theta = FrameFlex.solveDense(a, b);
        // For a single span of stiffness k this is 1/k; 5000 gives 0.0002 rad per N·m. A singular
        // system, such as a zero spring, gives infinity.
        return theta == null ? Double.POSITIVE_INFINITY : theta[n - 2];
    }
}
