package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Whole-mesh operations: smoothing, mirroring, placing, splitting
 * quads into panels, default finishes and detail levels.
 */
public final class MeshOps {
    private MeshOps() {}

    /** Geometric normal of one quad from its diagonals; zero when the
     *  quad is degenerate. */
    public static Vec3d faceNormal(MeshBuilder.Quad q) {
        // Crossing the diagonals (c−a)×(d−b) gives a length of twice the area for a planar quad.
        // It also works for a padded triangle (d == c), where it reduces to (c−a)×(c−b).
        Vec3d n = q.c().subtract(q.a()).cross(q.d().subtract(q.b()));
        // The shared Vec3d.ZERO instance is returned on purpose, because smooth() tests for
        // degenerate faces with ==. The 1e-24 limit on the squared length means a cross product
        // shorter than 1e-12.
        return n.lengthSquared() < 1.0e-24 ? Vec3d.ZERO : n.normalized();
    }

    /** Area of one quad (half the cross-product sum). */
    public static double area(MeshBuilder.Quad q) {
        // Sums triangles abc and acd. For a padded triangle (d == c) the second term is zero, so
        // the result is just the triangle's area.
        return 0.5 * (q.b().subtract(q.a()).cross(q.c().subtract(q.a())).length()
                + q.c().subtract(q.a()).cross(q.d().subtract(q.a())).length());
    }

    // ---- smoothing ------------------------------------------------------

    private record Point(long x, long y, long z) {}

    /** Distance below which corners count as the same point when smoothing. */
    public static final double WELD_M = 1.0e-5;

    /**
     * Example: x = 0.123456 gives round(12345.6) = 12346. Points just either side of a half-step
     * boundary get different keys, even when they are closer than WELD_M.
     */
    private static Point key(Vec3d p) {
        // Quantise rather than bit-cast, so rounding noise below WELD_M
        // still lands on the same point.
        return new Point(Math.round(p.x() / WELD_M),
                Math.round(p.y() / WELD_M),
                Math.round(p.z() / WELD_M));
    }

    /**
     * Shade-smooths a hard-cornered mesh: each corner gets the
     * area-weighted average normal of the faces sharing that point whose
     * normals lie within {@code creaseDegrees} of its own face. Faces
     * separated by sharper angles keep hard shading. Geometry is
     * unchanged; only the per-corner normals fill in.
     */
    public static Mesh smooth(MeshBuilder<?> mesh, double creaseDegrees) {
        List<MeshBuilder.Quad> quads = mesh.quads();
        int n = quads.size();
        Vec3d[] face = new Vec3d[n];
        double[] weight = new double[n];
        // Maps each welded point to every (quad index, corner index) that touches it.
        Map<Point, List<int[]>> at = new HashMap<>();
        for (int i = 0; i < n; i++) {
            MeshBuilder.Quad q = quads.get(i);
            face[i] = faceNormal(q);
            weight[i] = area(q);
            for (int c = 0; c < 4; c++) {
                // A padded triangle's d repeats c. Registering it would add that face's weight
                // twice at that point.
                if (c == 3 && q.d().equals(q.c())) continue;   // triangle padding
                at.computeIfAbsent(key(q.corner(c)), k -> new ArrayList<>())
                        .add(new int[]{i, c});
            }
        }
        // Example: 30° gives cos ≈ 0.866, so neighbours more than 30° away are excluded. 180°
        // gives −1, so everything is included.
        double cos = Math.cos(Math.toRadians(creaseDegrees));
        Mesh out = new Mesh();
        for (int i = 0; i < n; i++) {
            MeshBuilder.Quad q = quads.get(i);
            // The identity comparison relies on faceNormal returning the shared ZERO constant.
            if (face[i] == Vec3d.ZERO) { out.quads().add(q); continue; }  // degenerate: keep as-is
            Vec3d[] normals = new Vec3d[4];
            for (int c = 0; c < 4; c++) {
                Vec3d sum = Vec3d.ZERO;
                List<int[]> shared = at.get(key(q.corner(c)));
                if (shared != null) for (int[] e : shared) {
                    if (face[e[0]] == Vec3d.ZERO) continue;
                    if (face[e[0]].dot(face[i]) < cos) continue;   // across a crease
                    sum = sum.add(face[e[0]].scale(weight[e[0]]));
                }
                // Used when every contribution was skipped or the weighted normals cancel out. The
                // corner then keeps its face's flat normal.
                normals[c] = sum.lengthSquared() < 1.0e-24 ? face[i] : sum.normalized();
            }
            out.quads().add(new MeshBuilder.Quad(q.a(), q.b(), q.c(), q.d(),
                    q.color(), face[i], normals, q.colors(),
                    q.uv(), q.finish(), q.tags()));
        }
        return out;
    }

    // ---- transforms -----------------------------------------------------

    /**
     * Mirrors a mesh across an axis plane ({@code axis}: 0 = reflect X,
     * 1 = reflect Y, otherwise reflect Z). Corner winding is reversed so
     * faces keep outward culling, normals reflect likewise, and lamps are
     * mirrored too.
     */
    public static Mesh mirror(MeshBuilder<?> mesh, int axis) {
        Mesh out = new Mesh();
        for (Lamp l : mesh.lamps()) out.lamps().add(l.mirrored(axis));
        for (MeshBuilder.Quad q : mesh.quads()) {
            // Reflection reverses winding: corners a,b,c,d → a,d,c,b.
            Vec3d[] p = new Vec3d[4];
            Vec3d[] nn = null;
            // Reading corners in the order 0,3,2,1 reverses winding. Normals, colours and UVs use
            // the same order so they stay with their corner.
            int[] order = {0, 3, 2, 1};
            for (int i = 0; i < 4; i++) p[i] = reflect(q.corner(order[i]), axis);
            if (q.normals() != null) {
                nn = new Vec3d[4];
                for (int i = 0; i < 4; i++) nn[i] = reflect(q.normals()[order[i]], axis);
            }
            int[] colors = null;
            if (q.colors() != null) {
                colors = new int[4];
                for (int i = 0; i < 4; i++) colors[i] = q.colors()[order[i]];
            }
            float[] uv = null;
            if (q.uv() != null) {
                uv = new float[8];
                for (int i = 0; i < 4; i++) { uv[2 * i] = q.uv()[2 * order[i]]; uv[2 * i + 1] = q.uv()[2 * order[i] + 1]; }
            }
            // The face normal is reflected too. reordered() restores the c == d padding that the
            // reversal disturbed.
            out.quads().add(reordered(p, nn, colors, uv, q, reflect(q.normal(), axis)));
        }
        return out;
    }

    /**
     * Any axis other than 0 or 1, including negatives, reflects Z.
     */
    private static Vec3d reflect(Vec3d v, int axis) {
        return axis == 0 ? new Vec3d(-v.x(), v.y(), v.z())
                : axis == 1 ? new Vec3d(v.x(), -v.y(), v.z())
                : new Vec3d(v.x(), v.y(), -v.z());
    }

    /**
     * Places a mesh: non-uniform scale, then rotation, then offset.
     * Lamps are placed the same way. A negative scale determinant
     * reverses winding; UVs scale by the mean linear scale factor.
     */
    public static Mesh placed(MeshBuilder<?> mesh, Vec3d scale, Orientation rotation, Vec3d offset) {
        // A negative product means an odd number of negative axes, which turns the faces inside
        // out. A zero product is not negative, so it does not flip.
        boolean flip = scale.x() * scale.y() * scale.z() < 0.0;
        // Cube root of |det|. Example: scale (2, 2, 0.5) has det 2, so mean ≈ 1.26 and UVs grow by
        // that factor.
        double mean = Math.cbrt(Math.abs(scale.x() * scale.y() * scale.z()));
        Mesh out = new Mesh();
        for (Lamp l : mesh.lamps()) out.lamps().add(l.placed(scale, rotation, offset));
        for (MeshBuilder.Quad q : mesh.quads()) {
            int[] order = flip ? new int[]{0, 3, 2, 1} : new int[]{0, 1, 2, 3};
            Vec3d[] p = new Vec3d[4];
            Vec3d[] nn = null;
            for (int i = 0; i < 4; i++)
                p[i] = offset.add(rotation.rotate(mul(q.corner(order[i]), scale)));
            if (q.normals() != null) {
                nn = new Vec3d[4];
                for (int i = 0; i < 4; i++)
                    nn[i] = rotation.rotate(MeshBuilder.unit(div(q.normals()[order[i]], scale)));
            }
            int[] colors = null;
            if (q.colors() != null) {
                colors = new int[4];
                for (int i = 0; i < 4; i++) colors[i] = q.colors()[order[i]];
            }
            float[] uv = null;
            if (q.uv() != null) {
                uv = new float[8];
                for (int i = 0; i < 4; i++) {
                    uv[2 * i] = (float) (q.uv()[2 * order[i]] * mean);
                    uv[2 * i + 1] = (float) (q.uv()[2 * order[i] + 1] * mean);
                }
            }
            Vec3d normal = rotation.rotate(MeshBuilder.unit(div(q.normal(), scale)));
            out.quads().add(reordered(p, nn, colors, uv, q, normal));
        }
        return out;
    }

    private static MeshBuilder.Quad reordered(Vec3d[] p, Vec3d[] nn, int[] colors,
                                              float[] uv, MeshBuilder.Quad q, Vec3d normal) {
        // Winding reversal moves a padded triangle's duplicate to b,c;
        // restore the triangle-padding invariant (c == d).
        if (p[1].equals(p[2]) && !p[2].equals(p[3])) {
            p = new Vec3d[]{p[0], p[2], p[3], p[3]};
            if (nn != null) nn = new Vec3d[]{nn[0], nn[2], nn[3], nn[3]};
            if (colors != null) colors = new int[]{colors[0], colors[2], colors[3], colors[3]};
            // The corner order 0,2,3,3 maps to UV floats 0,1 · 4,5 · 6,7 · 6,7.
            if (uv != null) uv = new float[]{uv[0], uv[1], uv[4], uv[5], uv[6], uv[7], uv[6], uv[7]};
        }
        return new MeshBuilder.Quad(p[0], p[1], p[2], p[3], q.color(), normal,
                nn, colors, uv, q.finish(), q.tags());
    }

    private static Vec3d mul(Vec3d v, Vec3d s) { return new Vec3d(v.x() * s.x(), v.y() * s.y(), v.z() * s.z()); }
    private static Vec3d div(Vec3d v, Vec3d s) { return new Vec3d(v.x() / s.x(), v.y() / s.y(), v.z() / s.z()); }

    /**
     * Splits every quad until no side exceeds {@code maxEdgeM}. Sub-quads
     * are bilinear pieces of the original, so the shape is unchanged;
     * positions, normals, colours and UVs interpolate bilinearly and
     * winding is preserved. Triangles and quads already small enough pass
     * through unsplit.
     */
    public static Mesh subdivide(MeshBuilder<?> mesh, double maxEdgeM) {
        Mesh out = new Mesh();
        for (MeshBuilder.Quad q : mesh.quads()) {
            if (q.d().equals(q.c())) { out.quads().add(q); continue; }   // triangles pass through unsplit
            // The u sides are ab and dc; the v sides are ad and bc. The longer of each pair sets
            // the count.
            double lu = Math.max(q.b().subtract(q.a()).length(), q.c().subtract(q.d()).length());
            double lv = Math.max(q.d().subtract(q.a()).length(), q.c().subtract(q.b()).length());
            // maxEdgeM must be positive. Example: lu = 2.5 with max 1 gives nu = 3. Interior lines
            // are blends of the two sides, so none of them is longer than lu either.
            int nu = Math.max(1, (int) Math.ceil(lu / maxEdgeM));
            int nv = Math.max(1, (int) Math.ceil(lv / maxEdgeM));
            if (nu == 1 && nv == 1) { out.quads().add(q); continue; }
            for (int i = 0; i < nu; i++) for (int j = 0; j < nv; j++) {
                // The (s,t) corners go (0,0),(1,0),(1,1),(0,1), matching a,b,c,d, so every
                // sub-quad keeps the source winding.
                double[][] st = {{(double) i / nu, (double) j / nv},
                        {(double) (i + 1) / nu, (double) j / nv},
                        {(double) (i + 1) / nu, (double) (j + 1) / nv},
                        {(double) i / nu, (double) (j + 1) / nv}};
                Vec3d[] p = new Vec3d[4];
                Vec3d[] nn = new Vec3d[4];
                int[] colors = new int[4];
                float[] uv = q.uv() == null ? null : new float[8];
                for (int c = 0; c < 4; c++) {
                    double s = st[c][0], t = st[c][1];
                    // Bilinear weights always sum to 1, so interpolated colours stay within
                    // 0..255.
                    double wa = (1 - s) * (1 - t), wb = s * (1 - t), wc = s * t, wd = (1 - s) * t;
                    p[c] = q.a().scale(wa).add(q.b().scale(wb)).add(q.c().scale(wc)).add(q.d().scale(wd));
                    nn[c] = MeshBuilder.unit(q.normalAt(0).scale(wa).add(q.normalAt(1).scale(wb))
                            .add(q.normalAt(2).scale(wc)).add(q.normalAt(3).scale(wd)));
                    colors[c] = bilerpColor(q, wa, wb, wc, wd);
                    if (uv != null) {
                        float[] u = q.uv();
                        uv[2 * c] = (float) (u[0] * wa + u[2] * wb + u[4] * wc + u[6] * wd);
                        uv[2 * c + 1] = (float) (u[1] * wa + u[3] * wb + u[5] * wc + u[7] * wd);
                    }
                }
                // Per-corner normals and colours are kept only when the source quad had them. The
                // face normal is copied unchanged.
                out.quads().add(new MeshBuilder.Quad(p[0], p[1], p[2], p[3], q.color(), q.normal(),
                        q.normals() == null ? null : nn, q.colors() == null ? null : colors,
                        uv, q.finish(), q.tags()));
            }
        }
        return out;
    }

    /**
     * Blends each of the four 8-bit channels, alpha included, separately. Example: 0 and 255 at
     * weight 0.5 each give 127.5, which rounds to 128.
     */
    private static int bilerpColor(MeshBuilder.Quad q, double wa, double wb, double wc, double wd) {
        int r = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double v = ((q.colorAt(0) >>> shift & 0xFF) * wa + (q.colorAt(1) >>> shift & 0xFF) * wb
                    + (q.colorAt(2) >>> shift & 0xFF) * wc + (q.colorAt(3) >>> shift & 0xFF) * wd);
            r |= ((int) Math.round(v) & 0xFF) << shift;
        }
        return r;
    }

    /**
     * Stamps {@code finish} onto every quad that doesn't already name
     * one; quads with their own finish keep it.
     */
    public static Mesh withDefaultFinish(MeshBuilder<?> mesh,
                                         dev.mcmod.aerocore.api.mesh.Finish finish) {
        Mesh out = new Mesh();
        for (MeshBuilder.Quad q : mesh.quads())
            out.quads().add(q.finish() == null ? q.withFinish(finish) : q);
        return out;
    }

    /**
     * The quads of a mesh kept at detail {@code level}: those with
     * detail + level ≤ 3 and without tag 32, and without tag 4 unless
     * {@code interiorToo} is set.
     */
    public static Mesh atLevel(MeshBuilder<?> mesh, int level, boolean interiorToo) {
        Mesh out = new Mesh();
        for (MeshBuilder.Quad q : mesh.quads())
            if (q.detail() + level <= 3 && !q.has(32) && (interiorToo || !q.has(4)))
                out.quads().add(q);
        return out;
    }

}
