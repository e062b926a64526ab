package dev.mcmod.aerocore.api.mesh;

import java.util.ArrayList;
import java.util.List;

/**
 * The radiant patches that stand in for one lamp's glass: small disks that
 * together carry the glass's area and the direction it faces. Deriving them
 * here keeps them a pure function of the mesh.
 */
public final class LensPatches {
    /**
     * Greatest distance, in metres, between a sample tile and a patch's
     * centroid for the tile to be merged into that patch.
     */
    public static final double MERGE_M = 0.3;

    private LensPatches() {}

    /**
     * One radiant surrogate for a lamp: a filled disk and the unit direction its
     * light leaves along.
     */
    public record Patch(double x, double y, double z, double radiusM, double nx, double ny, double nz) {
    }

    /**
     * The lamp's lens patches, merged within {@link #MERGE_M} only when their
     * directions agree.
     */
    public static List<Patch> of(PackedMesh mesh, int lamp) {
        var p = mesh.positions();
        // an accumulator: area-weighted centroid, cumulative area and normal

        var acc = new ArrayList<double[]>();
        for (var g : mesh.groups()) {
            if (g.lamp() != lamp) {
                continue;
            }
            for (int q = g.first(); q < g.first() + g.count(); q++) {
                // Each quad takes 12 consecutive values, the x, y, z of its four corners a, b, c,
                // d in order.
                int v = 12 * q;
                double ax = p[v], ay = p[v + 1], az = p[v + 2];
                double bx = p[v + 3], by = p[v + 4], bz = p[v + 5];
                double cx = p[v + 6], cy = p[v + 7], cz = p[v + 8];
                double dx = p[v + 9], dy = p[v + 10], dz = p[v + 11];
                // area vector of the quad, half the cross product of its diagonals
                double ux = cx - ax, uy = cy - ay, uz = cz - az;
                double wx = dx - bx, wy = dy - by, wz = dz - bz;
                double nx = 0.5 * (uy * wz - uz * wy);
                double ny = 0.5 * (uz * wx - ux * wz);
                double nz = 0.5 * (ux * wy - uy * wx);
                // For a planar quad this is its area, and the vector's direction is its facing by
                // the winding of a, b, c, d.
                double area = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Skipping degenerate quads keeps every accumulator's area above zero, so the
                // divisions by sum[3] below never divide by zero.
                if (area < 1e-8) {
                    continue;
                }
                double abx = bx - ax, aby = by - ay, abz = bz - az;
                double adx = dx - ax, ady = dy - ay, adz = dz - az;
                double lab = Math.sqrt(abx * abx + aby * aby + abz * abz);
                double lad = Math.sqrt(adx * adx + ady * ady + adz * adz);
                // split into strips of at most 0.6 m along the longer side
                int n = (int) Math.min(64, Math.max(1, Math.ceil(Math.max(lab, lad) / 0.6)));
                boolean alongAb = lab >= lad;
                for (int i = 0; i < n; i++) {
                    // Strip centres: with n = 3, t is 1/6, 1/2 and 5/6.
                    double t = (i + 0.5) / n;
                    double mx, my, mz;
                    if (alongAb) {
                        mx = ax + abx * t + adx * 0.5;
                        my = ay + aby * t + ady * 0.5;
                        mz = az + abz * t + adz * 0.5;
                    } else {
                        mx = ax + adx * t + abx * 0.5;
                        my = ay + ady * t + aby * 0.5;
                        mz = az + adz * t + abz * 0.5;
                    }
                    // Each strip carries 1/n of the area and of the area vector, so the strips sum
                    // back to the quad's totals. The vector's length then equals the area passed.
                    add(acc, mx, my, mz, area / n, nx / n, ny / n, nz / n);
                }
            }
        }
        var out = new ArrayList<Patch>(acc.size());
        for (var sum : acc) {
            // The summed area vectors can cancel out, for example two opposite faces. A near-zero
            // sum falls back to facing +y.
            double len = Math.sqrt(sum[4] * sum[4] + sum[5] * sum[5] + sum[6] * sum[6]);
            double nx = len < 1e-12 ? 0 : sum[4] / len;
            double ny = len < 1e-12 ? 1 : sum[5] / len;
            double nz = len < 1e-12 ? 0 : sum[6] / len;
            // The disk has the same area as the merged tiles: 1 m² gives a radius of sqrt(1/π) ≈
            // 0.564 m.
            out.add(new Patch(sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3], Math.sqrt(sum[3] / Math.PI), nx, ny,
                    nz));
        }
        return out;
    }

    /**
     * Fold one sample tile into the first accumulator it can join, otherwise
     * start a new one. Joining needs both at once: the tile lies within
     * {@link #MERGE_M} of the accumulated centroid and the normals agree
     * beyond {@code cos 0.7}.
     */
    private static void add(List<double[]> acc, double mx, double my, double mz, double area, double nx, double ny,
            double nz) {
        double[] into = null;
        // The first accumulator that qualifies wins, so the result depends on tile order.
        // Accumulators are never merged with one another afterwards.
        for (var sum : acc) {
            // offset from the accumulated centroid and cosine between the normals
            double ex = sum[0] / sum[3] - mx, ey = sum[1] / sum[3] - my, ez = sum[2] / sum[3] - mz;
            double len = Math.sqrt(sum[4] * sum[4] + sum[5] * sum[5] + sum[6] * sum[6]);
            // The tile's normal has length equal to area, so dividing by len * area gives a true
            // cosine.
            double cos = len < 1e-12 ? 1 : (sum[4] * nx + sum[5] * ny + sum[6] * nz) / (len * area);
            if (ex * ex + ey * ey + ez * ez <= MERGE_M * MERGE_M && cos > 0.7) {
                into = sum;
                break;
            }
        }
        if (into == null) {
            // Layout: [0..2] area-weighted position sums, [3] total area, [4..6] summed area
            // vectors.
            into = new double[7];
            acc.add(into);
        }
        into[0] += area * mx;
        into[1] += area * my;
        into[2] += area * mz;// cumulative moment
        into[3] += area;
        into[4] += nx;
        into[5] += ny;
        into[6] += nz;
    }
}
