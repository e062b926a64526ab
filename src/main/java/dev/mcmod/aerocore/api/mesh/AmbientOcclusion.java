package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ambient occlusion for a quad mesh: rays cast from each quad corner into the mesh's own
 * geometry.
 *
 * <p>Two parts. The {@link Field} is the hull rasterised into an occupancy grid, plus one flood
 * fill from the grid's rim marking the empty cells connected to the outside. {@link #compute}
 * shades every quad corner from that field and marks the quads that cannot be seen from outside.
 *
 * <p>The field is built from triangle fill alone, so self-intersecting or overlapping geometry
 * is accepted as input.
 */
public final class AmbientOcclusion {

    /** Settings for one occlusion pass. */
    public record Settings(
        double voxelM,      // occlusion resolution
        int    maxCells,    // hard ceiling on the field size
        int    rays,        // hemisphere samples per corner
        double radiusM,     // how far "near" reaches
        double strength,    // 0..1 darkening of a fully occluded corner
        double floor,       // brightness never drops below this
        Refine refine
    ) {
        public Settings {
            // Written as negated comparisons so NaN fails each test and is rejected along with
            // out-of-range values.
            if (!(voxelM > 0) || maxCells < 1_000 || rays < 1 || !(radiusM > 0)
                || !(strength >= 0 && strength <= 1) || !(floor >= 0 && floor <= 1) || refine == null) {
                throw new IllegalArgumentException("Bad ambient occlusion settings");
            }
        }

        /**
         * Six-value form; refinement defaults to corner contrast only.
         */
        public Settings(double voxelM, int maxCells, int rays, double radiusM, double strength, double floor) {
            this(voxelM, maxCells, rays, radiusM, strength, floor, Refine.CORNERS);
        }

        /** These settings with the refinement policy changed. */
        public Settings withRefine(Refine refine) {
            return new Settings(voxelM, maxCells, rays, radiusM, strength, floor, refine);
        }

        /** Defaults derived from the hull's largest span. */
        public static Settings forSize(double largestSpanM) {
            // Span is at least 0.05 m so a tiny or empty hull still gets a positive voxel.
            // Example: span 4 m gives voxel 0.03125, 16 rays, radius clamp(0.32, 0.03, 0.3) = 0.3.
            double span = Math.max(0.05, largestSpanM);
            return new Settings(span / 128.0, 3_000_000, 16, Math.clamp(0.08 * span, 0.03, 0.3), 0.8, 0.35);
        }
    }

    /**
     * Per-corner brightness (one float per quad corner, 1 = unoccluded, lower = occluded), index
     * {@code 4 * i + corner}, with {@code i} the quad's index in {@code quads}. Corners with the
     * same rounded position and normal share a value.
     *
     * <p>{@code enclosed} marks the quads that cannot be seen from outside: none of their sample
     * points lies next to the outside, or every sample point is covered by another quad.
     */
    public record Result(List<MeshBuilder.Quad> quads, float[] corner, boolean[] enclosed) {
        public float at(int quad, int corner) {
            return this.corner[4 * quad + corner];
        }
    }

    /**
     * Occupancy grid kept as two bitsets, one bit per cell at index (i * ny + j) * nz + k: solid
     * for rasterised cells, outside for empty cells reached by the rim flood.
     */
    public static final class Field {
        final double x0, y0, z0;
        final double voxel;
        final int nx, ny, nz;
        final long[] solid;
        final long[] outside;

        Field(List<MeshBuilder.Quad> quads, double voxelM, int maxCells) {
            Vec3d[] b = MeshBuilder.bounds(quads);
            // An empty quad list has no bounds; a zero-size box at the origin still yields a 5x5x5
            // grid.
            if (b == null) b = new Vec3d[] { Vec3d.ZERO, Vec3d.ZERO };
            double ex = b[1].x() - b[0].x(), ey = b[1].y() - b[0].y(), ez = b[1].z() - b[0].z();
            double v = voxelM;
            while ((ex / v + 5.0) * (ey / v + 5.0) * (ez / v + 5.0) > maxCells) v *= 1.25;
            this.voxel = v;
            // Origin sits two voxels before the bounds, and five cells are added per axis, so the
            // grid keeps empty padding around the hull for the flood to start from.
            this.x0 = b[0].x() - 2 * v; this.y0 = b[0].y() - 2 * v; this.z0 = b[0].z() - 2 * v;
            this.nx = (int) Math.ceil(ex / v) + 5; this.ny = (int) Math.ceil(ey / v) + 5;
            this.nz = (int) Math.ceil(ez / v) + 5;
            long cells = (long) nx * ny * nz;
            // Bitset length rounds the cell count up to whole 64-bit words.
            this.solid = new long[(int) ((cells + 63) >>> 6)];
            this.outside = new long[solid.length];

            for (MeshBuilder.Quad q : quads) {
                // See-through quads are not rasterised: they stop neither occlusion rays nor the
                // outside flood.
                if (q.seeThrough()) continue;
                triangle(q.a(), q.b(), q.c());
                // A quad with d equal to c is a triangle, so only its first half is filled.
                if (!q.d().equals(q.c())) triangle(q.a(), q.c(), q.d());
            }
            flood();
        }

        /** Rasterises a triangle by sampling it at half-voxel spacing and marking each cell hit. */
        private void triangle(Vec3d a, Vec3d b, Vec3d c) {
            double longest = Math.max(b.subtract(a).length(),
                Math.max(c.subtract(b).length(), a.subtract(c).length()));
            // Step along each edge is at most half a voxel, so neighbouring samples cannot jump a
            // cell. Example: longest edge 1.0, voxel 0.1 gives n = 20.
            int n = Math.max(1, (int) Math.ceil(longest / (0.5 * voxel)));
            for (int i = 0; i <= n; i++) {
                // i + j <= n keeps s + t <= 1, so every sample lies on the triangle.
                for (int j = 0; i + j <= n; j++) {
                    double s = (double) i / n, t = (double) j / n;
                    double x = a.x() + s * (b.x() - a.x()) + t * (c.x() - a.x());
                    double y = a.y() + s * (b.y() - a.y()) + t * (c.y() - a.y());
                    double z = a.z() + s * (b.z() - a.z()) + t * (c.z() - a.z());
                    int k = cell(x, y, z);
                    // A long shift uses only the low six bits of k, so this sets bit k % 64 of
                    // word k / 64.
                    if (k >= 0) solid[k >>> 6] |= 1L << k;
                }
            }
        }

        /**
         * Returns -1 for points off the grid; callers must check before indexing the bitsets.
         */
        int cell(double x, double y, double z) {
            int i = (int) Math.floor((x - x0) / voxel);
            int j = (int) Math.floor((y - y0) / voxel);
            int k = (int) Math.floor((z - z0) / voxel);
            if (i < 0 || j < 0 || k < 0 || i >= nx || j >= ny || k >= nz) return -1;
            return (i * ny + j) * nz + k;
        }

        boolean solidAt(int k) {
            return (solid[k >>> 6] & (1L << k)) != 0;
        }

        boolean outsideAt(int k) {
            return (outside[k >>> 6] & (1L << k)) != 0;
        }

        /**
         * Breadth-first fill from every empty rim cell through face neighbours. A cell is marked
         * when queued, so no cell is queued twice.
         */
        private void flood() {
            int[] queue = new int[1 << 16];
            int head = 0, tail = 0;
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        if (i != 0 && j != 0 && k != 0 && i != nx - 1 && j != ny - 1 && k != nz - 1) continue;
                        int c = (i * ny + j) * nz + k;
                        if (solidAt(c) || outsideAt(c)) continue;
                        outside[c >>> 6] |= 1L << c;
                        // grow packs the live part of the queue to the front, so head and tail are
                        // rebased.
                        if (tail == queue.length) { queue = grow(queue, head, tail); tail -= head; head = 0; }
                        queue[tail++] = c;
                    }
                }
            }
            while (head < tail) {
                int c = queue[head++];
                // Splits the flat index back into i, j, k.
                int i = c / (ny * nz), j = (c / nz) % ny, k = c % nz;
                for (int d = 0; d < 6; d++) {
                    int ii = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int jj = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    int kk = k + (d == 4 ? 1 : d == 5 ? -1 : 0);
                    if (ii < 0 || jj < 0 || kk < 0 || ii >= nx || jj >= ny || kk >= nz) continue;
                    int n = (ii * ny + jj) * nz + kk;
                    if (solidAt(n) || outsideAt(n)) continue;
                    outside[n >>> 6] |= 1L << n;
                    if (tail == queue.length) { queue = grow(queue, head, tail); tail -= head; head = 0; }
                    queue[tail++] = n;
                }
            }
        }

        private static int[] grow(int[] q, int head, int tail) {
            // New capacity is at least the old one and twice the live count plus 1024.
            int[] out = new int[Math.max(q.length, 2 * (tail - head) + 1024)];
            System.arraycopy(q, head, out, 0, tail - head);
            return out;
        }

        /** Is any cell in the 3x3x3 neighbourhood of {@code p} connected to the outside, or past
         *  the grid's edge. */
        boolean nearOutside(Vec3d p) {
            // Floors to the cell holding p; a neighbour off the grid counts as outside.
            int i = (int) Math.floor((p.x() - x0) / voxel);
            int j = (int) Math.floor((p.y() - y0) / voxel);
            int k = (int) Math.floor((p.z() - z0) / voxel);
            for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) for (int dk = -1; dk <= 1; dk++) {
                int ii = i + di, jj = j + dj, kk = k + dk;
                if (ii < 0 || jj < 0 || kk < 0 || ii >= nx || jj >= ny || kk >= nz) return true;   // past the rim
                if (outsideAt((ii * ny + jj) * nz + kk)) return true;
            }
            return false;
        }

        /**
         * Occlusion at {@code p}, 0 = open, up to 1 = fully occluded: rays over the hemisphere
         * around {@code normal} are marched through the field, and each ray that hits solid
         * within {@code radiusM} counts {@code 1 - t²}, with {@code t} the hit distance as a
         * fraction of the radius.
         */
        public double occlusion(Vec3d p, Vec3d normal, int rays, double radiusM) {
            Vec3d n = MeshBuilder.unit(normal);
            Vec3d[] f = MeshBuilder.perpendiculars(n);
            // Hit distances are measured from this offset start, not from p.
            Vec3d start = p.add(n.scale(2.0 * voxel));   // start two voxels off the surface
            double step = 0.5 * voxel;
            double hits = 0;
            for (int r = 0; r < rays; r++) {
                // u is evenly stratified and w comes from the radical inverse, so the pairs spread
                // over the disc. Example with 4 rays: u = 0.125, 0.375, 0.625, 0.875 and w = 0,
                // 0.5, 0.25, 0.75.
                double u = (r + 0.5) / rays;
                double w = radicalInverse(r);
                // Square roots map the disc sample onto the hemisphere; d has unit length when
                // f[0], f[1] and n are orthonormal.
                double rad = Math.sqrt(u), phi = 2 * Math.PI * w, h = Math.sqrt(1 - u);
                Vec3d d = f[0].scale(rad * Math.cos(phi)).add(f[1].scale(rad * Math.sin(phi))).add(n.scale(h));
                for (double s = 0; s <= radiusM; s += step) {
                    int k = cell(start.x() + d.x() * s, start.y() + d.y() * s, start.z() + d.z() * s);
                    if (k < 0) break;                                     // outside the padded grid
                    // A hit at half the radius adds 0.75; a hit at the start adds 1.
                    if (solidAt(k)) { double t = s / radiusM; hits += 1 - t * t; break; }
                }
            }
            // Each ray adds at most 1, so the result stays within 0..1.
            return hits / rays;
        }

        public double voxel() {
            return voxel;
        }
    }

    /** Van der Corput in base 2: a low-discrepancy angle for the sample rays. */
    private static double radicalInverse(int i) {
        // Reversing the bits mirrors the index about the binary point. Example: 1 gives 0.5, 2
        // gives 0.25, 3 gives 0.75.
        int bits = Integer.reverse(i);
        return (bits >>> 1) / 2147483648.0 * 1.0;   // 31 usable bits, no sign
    }

    /** The field alone, for callers that ray the hull themselves. */
    public static Field field(List<MeshBuilder.Quad> quads, Settings s) {
        return new Field(quads, s.voxelM(), s.maxCells());
    }

    public static Result compute(List<MeshBuilder.Quad> quads, Settings s) {
        Field field = field(quads, s);
        float[] corner = new float[4 * quads.size()];
        boolean[] enclosed = new boolean[quads.size()];
        Map<Key, Float> done = new HashMap<>();
        Cover cover = new Cover(quads);
        for (int qi = 0; qi < quads.size(); qi++) {
            MeshBuilder.Quad q = quads.get(qi);
            // Corners with the same rounded position and normal are computed once through the
            // shared map.
            for (int c = 0; c < 4; c++) corner[4 * qi + c] = brightness(field, s, q.corner(c), q.normalAt(c), done);
            enclosed[qi] = !visible(field, cover, qi, q);
        }
        return new Result(quads, corner, enclosed);
    }

    private static float brightness(Field field, Settings s, Vec3d p, Vec3d n, Map<Key, Float> done) {
        Key key = Key.of(p, n);
        Float value = done.get(key);
        if (value == null) {
            // Example: strength 0.8 and occlusion 0.5 give 0.6; floor stops it from dropping below
            // s.floor().
            value = (float) Math.max(s.floor(),
                1.0 - s.strength() * field.occlusion(p, n, s.rays(), s.radiusM()));
            done.put(key, value);
        }
        return value;
    }

    /** Which quads get subdivided to refine their shading. */
    public enum Refine {
        /** Only quads whose own corners disagree. */
        CORNERS,
        /** Also quads whose centre sample differs from their corner mean. */
        CENTRE
    }

    /** The quads split where their shading varies, shaded over the split quads. */
    public static Result refined(List<MeshBuilder.Quad> quads, Settings s) {
        return both(quads, s).fine();
    }

    /** The shading of the input quads ({@code coarse}) and of the refined quads ({@code fine}). */
    public record Both(Result coarse, Result fine) {}

    /**
     * The coarse pass, both refinement passes and the fine pass share one field and one brightness
     * map, so a corner kept by a split is not raymarched again.
     */
    public static Both both(List<MeshBuilder.Quad> quads, Settings s) {
        Field field = field(quads, s);
        Map<Key, Float> done = new HashMap<>();
        float[] coarseCorner = new float[4 * quads.size()];
        boolean[] coarseEnclosed = new boolean[quads.size()];
        Cover coarseCover = new Cover(quads);
        for (int qi = 0; qi < quads.size(); qi++) {
            MeshBuilder.Quad q = quads.get(qi);
            for (int c = 0; c < 4; c++) coarseCorner[4 * qi + c] = brightness(field, s, q.corner(c), q.normalAt(c), done);
            coarseEnclosed[qi] = !visible(field, coarseCover, qi, q);
        }
        Result coarse = new Result(quads, coarseCorner, coarseEnclosed);

        // Refine in at most two passes: the quads produced by one pass have new corners and
        // centres, which the next pass may split again.
        List<MeshBuilder.Quad> current = quads;
        for (int pass = 0; pass < 2; pass++) {
            List<MeshBuilder.Quad> next = new ArrayList<>(current.size());
            boolean any = false;
            // Refinement cell: three field voxels.
            double floor = 3 * field.voxel();
            // Each pass rebuilds the quad list: unsplit quads are copied across, split quads are
            // replaced by their pieces.
            for (MeshBuilder.Quad q : current) {
                // Brightness lies within 0..1, so these starting values are overwritten by the
                // first corner.
                float lo = 1, hi = 0, sum = 0;
                for (int c = 0; c < 4; c++) {
                    float b = brightness(field, s, q.corner(c), q.normalAt(c), done);
                    lo = Math.min(lo, b); hi = Math.max(hi, b); sum += b;
                }
                double longest = Math.max(Math.max(q.b().subtract(q.a()).length(),
                    q.c().subtract(q.b()).length()), Math.max(q.d().subtract(q.c()).length(),
                    q.a().subtract(q.d()).length()));
                boolean split = hi - lo > SPLIT_CONTRAST;
                // Size test: a quad splits only if its longest edge exceeds two refinement cells.
                // Example: voxel 0.03 gives cells of 0.09, so edges over 0.18. Triangles (d equal
                // to c) never split.
                if (!split && s.refine() == Refine.CENTRE && longest > SURFACE_VOXELS * floor
                    && !q.d().equals(q.c())) {
                    Vec3d n = MeshOps.faceNormal(q);
                    // A degenerate face normal gives no direction for the centre sample, so that
                    // test is skipped.
                    if (n.lengthSquared() > 0) {
                        Vec3d centre = q.a().add(q.b()).add(q.c()).add(q.d()).scale(0.25);
                        split = Math.abs(brightness(field, s, centre, n.normalized(), done) - sum / 4) > SPLIT_CONTRAST;
                    }
                }
                if (split && longest > SURFACE_VOXELS * floor && !q.d().equals(q.c())) {
                    next.addAll(MeshOps.subdivide(single(q), floor).quads());
                    any = true;
                } else {
                    next.add(q);
                }
            }
            current = next;
            if (!any) break;   // nothing refined again: converged
        }
        if (current == quads) return new Both(coarse, coarse);

        // The final quads are shaded and hidden-tested again: the cover index is rebuilt over
        // them, not over the input.
        float[] corner = new float[4 * current.size()];
        boolean[] enclosed = new boolean[current.size()];
        Cover cover = new Cover(current);
        for (int qi = 0; qi < current.size(); qi++) {
            MeshBuilder.Quad q = current.get(qi);
            for (int c = 0; c < 4; c++) corner[4 * qi + c] = brightness(field, s, q.corner(c), q.normalAt(c), done);
            enclosed[qi] = !visible(field, cover, qi, q);
        }
        return new Both(coarse, new Result(current, corner, enclosed));
    }

    private static Mesh single(MeshBuilder.Quad q) {
        Mesh m = new Mesh(); m.quads().add(q); return m;
    }

    /** The brightness difference above which a quad is split. */
    public static final double SPLIT_CONTRAST = 0.12;

    /** Quads no longer than this many refinement cells are not split. */
    static final double SURFACE_VOXELS = 2.0;

    /**
     * Can this quad be seen from outside? It samples the centre and, for each corner, a point
     * pulled 20 % of the way toward the centre. The quad is hidden if no sample lies next to
     * the outside, or if every sample is covered by another quad.
     */
    private static boolean visible(Field field, Cover cover, int self, MeshBuilder.Quad q) {
        Vec3d centre = q.a().add(q.b()).add(q.c()).add(q.d()).scale(0.25);
        Vec3d[] points = new Vec3d[5];
        points[4] = centre;
        // Corner samples are pulled 20% toward the centre so they lie inside the quad rather than
        // on its edges.
        for (int c = 0; c < 4; c++) points[c] = q.corner(c).add(centre.subtract(q.corner(c)).scale(0.2));

        boolean reached = false;
        // One sample next to the outside is enough to go on to the cover test.
        for (Vec3d p : points) if (field.nearOutside(p)) { reached = true; break; }
        if (!reached) return false;

        Vec3d n = MeshOps.faceNormal(q);
        if (n.lengthSquared() == 0) return true;   // a sliver cannot prove shadow: keep it
        // Any uncovered sample makes the quad visible.
        for (Vec3d p : points) if (!cover.covers(self, p, n)) return true;
        return false;
    }

    /** How far in front of a point another quad may lie and still count as covering it,
     *  scaled to the mesh's extent. */
    static double coverGap(double extentM) {
        // Example: extent 1 m gives 0.003; 0.2 m clamps up to 0.001; 10 m clamps down to 0.006.
        return Math.clamp(0.003 * extentM, 0.001, 0.006);
    }

    /**
     * Every non-see-through quad, binned by the grid cells under its bounding box, so the
     * cover test only looks at the quads near a point.
     */
    static final class Cover {
        private final List<MeshBuilder.Quad> quads;
        private final Vec3d[] normals;
        private final double gap, cell;
        private final Map<Long, int[]> cells = new HashMap<>();   // [count, indices...]

        Cover(List<MeshBuilder.Quad> quads) {
            this.quads = quads;
            Vec3d[] b = MeshBuilder.bounds(quads);
            double extent = b == null ? 1.0 : Math.max(b[1].x() - b[0].x(),
                Math.max(b[1].y() - b[0].y(), b[1].z() - b[0].z()));
            this.gap = coverGap(extent);
            // Bin edge is at least four gaps. Example: extent 1 m gives gap 0.003 and bin
            // max(0.012, 0.0156) = 0.0156.
            this.cell = Math.max(4 * gap, extent / 64);
            this.normals = new Vec3d[quads.size()];
            for (int i = 0; i < quads.size(); i++) {
                MeshBuilder.Quad q = quads.get(i);
                if (q.seeThrough()) { normals[i] = Vec3d.ZERO; continue; }   // see-through quads cover nothing
                normals[i] = MeshOps.faceNormal(q);
                double[] lo = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
                double[] hi = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
                for (int c = 0; c < 4; c++) {
                    Vec3d v = q.corner(c);
                    lo[0] = Math.min(lo[0], v.x()); lo[1] = Math.min(lo[1], v.y()); lo[2] = Math.min(lo[2], v.z());
                    hi[0] = Math.max(hi[0], v.x()); hi[1] = Math.max(hi[1], v.y()); hi[2] = Math.max(hi[2], v.z());
                }
                // The box is widened by gap so a point up to gap away from the quad lands in a bin
                // that lists it; covers therefore reads only one bin.
                int i0 = index(lo[0] - gap), i1 = index(hi[0] + gap);
                int j0 = index(lo[1] - gap), j1 = index(hi[1] + gap);
                int k0 = index(lo[2] - gap), k1 = index(hi[2] + gap);
                for (int x = i0; x <= i1; x++) for (int y = j0; y <= j1; y++) for (int z = k0; z <= k1; z++) {
                    // Bin layout: element 0 holds the count, indices follow. A new bin starts as
                    // {1, i}.
                    cells.merge(key(x, y, z), new int[] { 1, i }, (old, add) -> {
                        // old[0] + 1 < old.length means a free slot remains; otherwise the array
                        // doubles.
                        int[] a = old[0] + 1 < old.length ? old : Arrays.copyOf(old, 2 * old.length);
                        a[++a[0]] = add[1];
                        return a;
                    });
                }
            }
        }

        private int index(double v) {
            return (int) Math.floor(v / cell);
        }

        private static long key(int x, int y, int z) {
            // 21 bits per axis, offset so negative cell indices pack.
            return ((long) (x + (1 << 20)) << 42) | ((long) (y + (1 << 20)) << 21) | (z + (1 << 20));
        }

        /** Does another nearly parallel quad lie within {@code gap} ahead of {@code p} along {@code n}? */
        boolean covers(int self, Vec3d p, Vec3d n) {
            int[] list = cells.get(key(index(p.x()), index(p.y()), index(p.z())));
            if (list == null) return false;
            for (int at = 1; at <= list[0]; at++) {
                int k = list[at];
                if (k == self) continue;
                Vec3d m = normals[k];
                if (m.lengthSquared() == 0 || Math.abs(m.dot(n)) < 0.9) continue;   // unshaded, or near-perpendicular
                MeshBuilder.Quad other = quads.get(k);
                // Distance along n from p to the other quad's plane; the test above keeps |m·n| at
                // least 0.9, so the divisor is never zero.
                double along = other.a().subtract(p).dot(m) / m.dot(n);
                // The small positive lower bound drops quads in p's own plane.
                if (!(along > 1e-7 && along <= gap)) continue;   // behind us, or too far ahead
                // The hit must fall inside the quad: either of its two triangles counts.
                Vec3d hit = p.add(n.scale(along));
                if (inside(hit, other.a(), other.b(), other.c(), m)
                    || (!other.d().equals(other.c()) && inside(hit, other.a(), other.c(), other.d(), m))) {
                    return true;
                }
            }
            return false;
        }

        private static boolean inside(Vec3d p, Vec3d a, Vec3d b, Vec3d c, Vec3d n) {
            // Accepts either winding (all three edge tests one sign). The tolerance scales with
            // |n|², so points on an edge count as inside.
            final double e = -1e-9;
            return (b.subtract(a).cross(p.subtract(a)).dot(n) >= e * n.lengthSquared()
                && c.subtract(b).cross(p.subtract(b)).dot(n) >= e * n.lengthSquared()
                && a.subtract(c).cross(p.subtract(c)).dot(n) >= e * n.lengthSquared())
                || (b.subtract(a).cross(p.subtract(a)).dot(n) <= -e * n.lengthSquared()
                && c.subtract(b).cross(p.subtract(b)).dot(n) <= -e * n.lengthSquared()
                && a.subtract(c).cross(p.subtract(c)).dot(n) <= -e * n.lengthSquared());
        }
    }

    /** Rounded position and normal, so coincident corners share one sample. */
    private record Key(long x, long y, long z, int nx, int ny, int nz) {
        /**
         * Positions round to 1e-5 and normals to 1e-3, so corners differing by less than that
         * usually share a key.
         */
        static Key of(Vec3d p, Vec3d n) {
            return new Key(Math.round(p.x() * 100_000), Math.round(p.y() * 100_000), Math.round(p.z() * 100_000),
                (int) Math.round(n.x() * 1000), (int) Math.round(n.y() * 1000), (int) Math.round(n.z() * 1000));
        }
    }
}
