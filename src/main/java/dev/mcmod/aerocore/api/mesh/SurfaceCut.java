package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/// A quad surface cut by holes given in the surface's own (u, v) parameters.
///
/// Each hole is a set of polygons in grid space. The surface cells under a
/// hole are clipped away from the skin; for [Kind#PLUG] holes the clipped
/// pieces go to a separate plug mesh instead. Every hole also yields a
/// [Loop] tracing its outline on the surface, which [#strip] can bridge
/// against another loop.
public final class SurfaceCut {

    private SurfaceCut() {}

    /// What a cut does with the surface it covers.
    public enum Kind {
        /// The covered surface is dropped.
        DISCARD,
        /// The covered surface is dropped from the skin and kept in its own
        /// plug mesh.
        PLUG
    }

    /// One hole.
    ///
    /// `parts` are the polygons clipped out of the surface; each is used as
    /// a convex clipper. `outline` is the polygon traced into the hole's
    /// [Loop] and used to find the cells the hole may touch.
    public record Hole(
        /// Caller tag, used as the key of the hole's plug and loop.
        int id,
        /// What the hole does with the surface it covers.
        Kind kind,
        /// The clipped polygons, `[u, v]` in grid space.
        List<double[][]> parts,
        /// The outline, `[u, v]` in grid space.
        double[][] outline
    ) {

        /**
         * Parts with fewer than three distinct points are dropped, and a hole needs at least one
         * part and an outline of three points.
         */
        public Hole {
            List<double[][]> kept = new ArrayList<>();
            for (double[][] part : parts) {
                double[][] d = distinct(part);
                if (d.length >= 3) {
                    kept.add(d);
                }
            }
            outline = distinct(outline);
            if (kept.isEmpty() || outline.length < 3) {
                throw new IllegalArgumentException("A hole needs parts and an outline");
            }
            // parts is replaced by an unmodifiable copy of the kept list.
            parts = List.copyOf(kept);
        }

        /// A hole that is one convex polygon, used both as its only part and
        /// as its outline.
        public static Hole convex(int id, Kind kind, double[][] polygon) {
            // The same array serves as the only part and as the outline.
            return new Hole(id, kind, List.<double[][]>of(polygon), polygon);
        }
    }

    /// The quad grid under the holes, with knots `u` by `v`.
    public record Grid(
        double[] u,
        double[] v,
        /// Whether `v` wraps around, one period being `v[last] - v[0]`.
        boolean periodic,
        /// `[u][v]` cell corners; `null` where a cell has none.
        Vec3d[][][] corner,
        /// `[u][v]` corner normals, parallel to `corner`; `null` for the
        /// whole grid or for a cell without normals.
        Vec3d[][][] normal,
        int[][] colour,
        /// Per cell; `null`, or a `null` entry, keeps the builder's current
        /// finish.
        Finish[][] finish
    ) {

        /// A grid without per-cell finishes.
        public Grid(double[] u, double[] v, boolean periodic, Vec3d[][][] corner,
            Vec3d[][][] normal, int[][] colour) {
            this(u, v, periodic, corner, normal, colour, null);
        }

        public int cellsU() {
            return u.length - 1;
        }

        public int cellsV() {
            return v.length - 1;
        }

        double period() {
            return v[v.length - 1] - v[0];
        }
    }

    /// A hole's outline on the surface: positions, normals and their
    /// `(u, v)`, with a point wherever the outline crosses a grid line.
    public record Loop(List<Vec3d> points, List<Vec3d> normals, List<double[]> uv) {
    }

    /// Everything a cut produced.
    public record Result(Map<Integer, Mesh> plugs, Map<Integer, Loop> loops) {
    }

    /// Cuts the grid by every hole and meshes the remaining skin into
    /// `skin`, the pieces under plug holes into their plugs, and each hole's
    /// outline into a loop.
    ///
    /// Each cell is clipped against the hole parts by Sutherland–Hodgman
    /// into convex pieces, which are emitted as fans of quads.
    public static Result cut(Grid grid, List<Hole> holes, MeshBuilder<?> skin) {
        // Keyed by hole id in hole order. Holes sharing an id share one plug, and the later one's
        // loop wins.
        Map<Integer, Mesh> plugs = new LinkedHashMap<>();
        for (Hole h : holes) {
            if (h.kind() == Kind.PLUG) {
                // Each plug starts with the skin's finish and tags as they stand at the call.
                plugs.put(h.id(), new Mesh().pens(skin.finish(), skin.tags()));
            }
        }
        // Bounding boxes rule out most clips.
        double[][] box = new double[holes.size()][];
        for (int h = 0; h < holes.size(); h++) {
            box[h] = bounds(holes.get(h).outline());
        }

        for (int i = 0; i < grid.cellsU(); i++) {
            for (int k = 0; k < grid.cellsV(); k++) {
                Vec3d[] c = grid.corner()[i][k];
                if (c == null) {
                    continue;
                }
                double u0 = grid.u()[i];
                double u1 = grid.u()[i + 1];
                double v0 = grid.v()[k];
                double v1 = grid.v()[k + 1];

                // Clipping a zero-width cell would leave only degenerate pieces, so such a cell
                // stays whole even under a hole.
                if (u1 - u0 < 1e-9) {
                    // A cell with no width in u is not clipped; it stands
                    // whole.
                    whole(skin, grid, i, k);
                    continue;
                }

                // Which holes stand over this cell. On a periodic grid a hole
                // is also tried one period below and above.
                List<Hole> here = new ArrayList<>();
                // The v shift each entry of `here` was found at.
                List<Double> shifts = new ArrayList<>();
                for (int h = 0; h < holes.size(); h++) {
                    for (double shift : grid.periodic()
                        ? new double[] {0, -grid.period(), grid.period()} : new double[] {0}) {
                        double[] b = box[h];
                        // Strict comparisons, so a hole whose box only touches the cell's border
                        // is not tried.
                        if (b[0] < u1 && b[2] > u0 && b[1] + shift < v1 && b[3] + shift > v0) {
                            here.add(holes.get(h));
                            shifts.add(shift);
                        }
                    }
                }
                // No hole here; the uncut square goes through emit as a single fan quad.
                if (here.isEmpty()) {
                    emit(skin, grid, i, k, new double[][] {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}});
                    continue;
                }

                // The parts of the cell not yet covered by any hole part.
                List<double[][]> free = new ArrayList<>();
                free.add(new double[][] {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}});
                for (int h = 0; h < here.size(); h++) {
                    Hole hole = here.get(h);
                    double shift = shifts.get(h);
                    for (double[][] part : hole.parts()) {
                        // clip keeps the left of each edge, so the clipper must run
                        // counter-clockwise; the part is first moved by the period copy's shift so
                        // it lines up with this cell's v range.
                        double[][] p = ccw(shifted(part, shift));
                        List<double[][]> next = new ArrayList<>();
                        for (double[][] f : free) {
                            double[][] in = clip(f, p);
                            // A piece goes to the plug before it leaves the free list, so ground
                            // under two overlapping parts or holes is emitted once, into the plug
                            // of the first hole in `here` that reaches it.
                            if (in != null && hole.kind() == Kind.PLUG) {
                                emit(plugs.get(hole.id()), grid, i, k, in);
                            }
                            if (in == null) {
                                next.add(f);
                            } else {
                                // subtract returns the pieces of f outside p, which may be
                                // several. They stay free for the next part.
                                next.addAll(subtract(f, p));
                            }
                        }
                        free = next;
                    }
                }
                for (double[][] f : free) {
                    emit(skin, grid, i, k, f);
                }
            }
        }

        Map<Integer, Loop> loops = new LinkedHashMap<>();
        for (Hole h : holes) {
            loops.put(h.id(), loop(grid, h.outline()));
        }
        return new Result(plugs, loops);
    }

    /// Bridges two **equal-length** loops with flat quads, turning each quad
    /// toward `facing` at its centre when one is given.
    public static void strip(MeshBuilder<?> out, Loop a, Loop b, int colour,
        Function<Vec3d, Vec3d> facing) {
        int n = a.points().size();
        if (n != b.points().size()) {
            throw new IllegalArgumentException(
                "Loops of " + n + " and " + b.points().size() + " points");
        }
        for (int i = 0; i < n; i++) {
            // The loops are closed; point i of a pairs with point i of b, and the last pair
            // bridges back to the first.
            int j = (i + 1) % n;
            Vec3d p0 = a.points().get(i);
            Vec3d p1 = a.points().get(j);
            Vec3d q1 = b.points().get(j);
            Vec3d q0 = b.points().get(i);
            // Degenerate bridges, where the two loops meet or the quad has no area, are skipped.
            Vec3d face = q1.subtract(p0).cross(q0.subtract(p1));
            if (face.lengthSquared() < 1e-20) {
                continue;
            }
            // With no facing function, want is the face itself, so the quad keeps the order p0,
            // p1, q1, q0. It does the same when facing returns null.
            Vec3d want = facing == null ? face
                : facing.apply(p0.add(p1).add(q0).add(q1).scale(0.25));
            Vec3d n0 = face.normalized();
            if (want != null && n0.dot(want) < 0.0) {
                // The quad points away from want, so the winding and normals are flipped.
                out.quad(p0, q0, q1, p1,
                    new Vec3d[] {n0.scale(-1), n0.scale(-1), n0.scale(-1), n0.scale(-1)},
                    new int[] {colour, colour, colour, colour});
            } else {
                out.quad(p0, p1, q1, q0,
                    new Vec3d[] {n0, n0, n0, n0},
                    new int[] {colour, colour, colour, colour});
            }
        }
    }

    // ======================================================================
    // Mesh emission
    // ======================================================================

    /// Bilinear in `(u, v)` over the cell's four values.
    private static Vec3d at(Grid g, int i, int k, double u, double v, Vec3d[] corner) {
        double du = g.u()[i + 1] - g.u()[i];
        double dv = g.v()[k + 1] - g.v()[k];
        double a = du > 0 ? (u - g.u()[i]) / du : 0.0;
        double b = dv > 0 ? (v - g.v()[k]) / dv : 0.0;
        // Clipping can leave points a hair outside the cell; clamping keeps them on this cell's
        // patch rather than extrapolating.
        a = Math.clamp(a, 0.0, 1.0);
        b = Math.clamp(b, 0.0, 1.0);
        // The corners are taken as 0 at (u0, v0), 1 at (u0, v1), 2 at (u1, v1) and 3 at (u1, v0).
        // The uv square used for cells lists them as 0, 3, 2, 1.
        return corner[0].scale((1 - a) * (1 - b))
            .add(corner[1].scale((1 - a) * b))
            .add(corner[2].scale(a * b))
            .add(corner[3].scale(a * (1 - b)));
    }

    /// Unnormalised face normal of a quad from its diagonals.
    private static Vec3d face(Vec3d[] c) {
        return c[2].subtract(c[0]).cross(c[3].subtract(c[1]));
    }

    /// Which way is out of this cell: the summed corner normals when given,
    /// else the face normal; `null` when it has no direction.
    private static Vec3d outward(Vec3d[] c, Vec3d[] normals) {
        Vec3d f = normals == null ? face(c)
            : normals[0].add(normals[1]).add(normals[2]).add(normals[3]);
        // A cell whose corner normals sum to nothing, or whose face has no area, has no direction
        // and is not meshed.
        return f.lengthSquared() < 1e-24 ? null : f.normalized();
    }

    /// Fans a cut piece of cell `(i, k)` into quads wound to face outward.
    private static void emit(MeshBuilder<?> out, Grid g, int i, int k, double[][] polygon) {
        int n = polygon.length;
        // Degenerate pieces produce nothing.
        if (n < 3 || Math.abs(area(polygon)) < 1e-18) {
            return;
        }
        Vec3d[] c = g.corner()[i][k];
        Vec3d[] cn = g.normal() != null && g.normal()[i][k] != null ? g.normal()[i][k] : null;
        // A null facing means the cell has no direction; the piece is dropped.
        Vec3d facing = outward(c, cn);
        if (facing == null) {
            return;
        }
        int colour = g.colour()[i][k];
        // The builder's finish is saved here and restored after the quads, so a cell's own finish
        // applies to this piece only.
        Finish pen = out.finish();
        // The cell's own finish, if it has one, for this piece only.
        Finish own = g.finish() == null ? null : g.finish()[i][k];
        if (own != null) {
            out.finish(own);
        }
        Vec3d[] p = new Vec3d[n];
        Vec3d[] nn = new Vec3d[n];
        for (int t = 0; t < n; t++) {
            p[t] = at(g, i, k, polygon[t][0], polygon[t][1], c);
            // Per-point normals are bilinear in the corner normals, renormalised, falling back to
            // the cell's direction where they cancel.
            nn[t] = cn == null ? facing
                : unit(at(g, i, k, polygon[t][0], polygon[t][1], cn), facing);
        }
        // Two fan triangles per quad; an odd last triangle is a quad with a
        // repeated corner.
        for (int t = 1; t + 1 < n; t += 2) {
            // Fan stepping: five points give quads (0,1,2,3) and (0,3,4,4); three points give
            // (0,1,2,2). When t + 2 runs past the end, the last corner is repeated.
            int t2 = Math.min(t + 2, n - 1);
            Vec3d a = p[0];
            Vec3d b = p[t];
            Vec3d cc = p[t + 1];
            Vec3d d = t2 == t + 1 ? p[t + 1] : p[t2];
            Vec3d na = nn[0];
            Vec3d nb = nn[t];
            Vec3d nc = nn[t + 1];
            Vec3d nd = t2 == t + 1 ? nn[t + 1] : nn[t2];
            // Quad normal from its diagonals; with a repeated corner the diagonals can cancel, so
            // the first triangle's normal is used instead.
            Vec3d tri = cc.subtract(a).cross(d.subtract(b));
            if (tri.lengthSquared() < 1e-24) {
                tri = b.subtract(a).cross(cc.subtract(a));
            }
            int[] colours = {colour, colour, colour, colour};
            if (tri.dot(facing) >= 0.0) {
                out.quad(a, b, cc, d, new Vec3d[] {na, nb, nc, nd}, colours);
            } else {
                // Facing inward: reverse the winding.
                out.quad(a, d, cc, b, new Vec3d[] {na, nd, nc, nb}, colours);
            }
        }
        out.finish(pen);
    }

    /// Unit length, or `fallback` when the vector has none to give.
    private static Vec3d unit(Vec3d v, Vec3d fallback) {
        return v.lengthSquared() > 1e-24 ? v.normalized() : fallback;
    }

    /// Emits cell `(i, k)` uncut, as its four corners.
    private static void whole(MeshBuilder<?> out, Grid g, int i, int k) {
        Vec3d[] c = g.corner()[i][k];
        if (face(c).lengthSquared() < 1e-24) {
            return;
        }
        Vec3d[] cn = g.normal() != null && g.normal()[i][k] != null ? g.normal()[i][k] : null;
        Vec3d facing = outward(c, cn);
        if (facing == null) {
            return;
        }
        // Given corner normals are passed on as they are, without normalising.
        Vec3d[] nn = cn == null ? new Vec3d[] {facing, facing, facing, facing} : cn;
        int colour = g.colour()[i][k];
        int[] colours = {colour, colour, colour, colour};
        Finish pen = out.finish();
        Finish own = g.finish() == null ? null : g.finish()[i][k];
        if (own != null) {
            out.finish(own);
        }
        if (face(c).dot(facing) >= 0.0) {
            out.quad(c[0], c[1], c[2], c[3], nn, colours);
        } else {
            // The reversed winding reorders the normals to match.
            out.quad(c[0], c[3], c[2], c[1],
                new Vec3d[] {nn[0], nn[3], nn[2], nn[1]}, colours);
        }
        out.finish(pen);
    }

    // ======================================================================
    // The trim on the wall
    // ======================================================================

    private static Loop loop(Grid g, double[][] outline) {
        List<Vec3d> points = new ArrayList<>();
        List<Vec3d> normals = new ArrayList<>();
        List<double[]> uv = new ArrayList<>();

        int n = outline.length;
        for (int e = 0; e < n; e++) {
            double[] a = outline[e];
            double[] b = outline[(e + 1) % n];
            // Split the edge at its start and wherever it crosses a grid
            // line; its end is the next edge's start.
            List<Double> ts = new ArrayList<>();
            ts.add(0.0);
            for (double gu : g.u()) {
                // When the edge has no u extent the quotient is infinite or NaN; the check below
                // discards it.
                double t = (gu - a[0]) / (b[0] - a[0]);
                if (b[0] != a[0] && t > 1e-9 && t < 1 - 1e-9) {
                    ts.add(t);
                }
            }
            double lo = Math.min(a[1], b[1]);
            double hi = Math.max(a[1], b[1]);
            for (double shift : g.periodic() ? new double[] {0, -g.period(), g.period()}
                : new double[] {0}) {
                for (double gv : g.v()) {
                    // Copies of the v grid lines one period away split outline edges that run past
                    // the seam.
                    double vv = gv - shift;
                    if (vv <= lo || vv >= hi || b[1] == a[1]) {
                        continue;
                    }
                    double t = (vv - a[1]) / (b[1] - a[1]);
                    // Endpoints are excluded here; the start is t = 0 and the end is the next
                    // edge's start.
                    if (t > 1e-9 && t < 1 - 1e-9) {
                        ts.add(t);
                    }
                }
            }
            ts.sort(Double::compare);
            for (double t : ts) {
                double u = a[0] + (b[0] - a[0]) * t;
                double v = a[1] + (b[1] - a[1]) * t;
                Vec3d[] pn = onGrid(g, u, v);
                if (pn == null) {
                    continue;
                }
                // Several grid crossings can map to one position, for example on zero-width cells;
                // repeats are skipped.
                if (!points.isEmpty()
                    && points.get(points.size() - 1).subtract(pn[0]).lengthSquared() < 1e-18) {
                    continue;
                }
                points.add(pn[0]);
                normals.add(pn[1]);
                uv.add(new double[] {u, v});
            }
        }
        // Drop a last point that repeats the first.
        if (points.size() > 1
            && points.get(0).subtract(points.get(points.size() - 1)).lengthSquared() < 1e-18) {
            points.remove(points.size() - 1);
            normals.remove(normals.size() - 1);
            uv.remove(uv.size() - 1);
        }
        return new Loop(points, normals, uv);
    }

    /// Position and interpolated normal at a grid-space point, or `null`
    /// where no cell is published.
    private static Vec3d[] onGrid(Grid g, double u, double v) {
        if (g.periodic()) {
            double v0 = g.v()[0];
            double p = g.period();
            // Wraps v into one period from v0. With v0 = 0 and period 1, v = -0.25 becomes 0.75.
            v = v0 + (((v - v0) % p) + p) % p;
        }
        int i = cellOf(g.u(), u);
        int k = cellOf(g.v(), v);
        if (i < 0 || k < 0) {
            return null;
        }
        Vec3d[] c = g.corner()[i][k];
        if (c == null) {
            return null;
        }
        Vec3d[] cn = g.normal() != null && g.normal()[i][k] != null ? g.normal()[i][k] : null;
        Vec3d facing = outward(c, cn);
        if (facing == null) {
            // The loop always gets a normal, even over a cell with no direction.
            facing = Vec3d.Y;
        }
        Vec3d n = cn == null ? facing : unit(at(g, i, k, u, v, cn), facing);
        return new Vec3d[] {at(g, i, k, u, v, c), n};
    }

    /// The cell containing `x`, or `-1` outside the knots. A zero-width cell
    /// gives way to the nearest cell with width, above first, then below.
    private static int cellOf(double[] knots, double x) {
        if (x < knots[0] - 1e-12 || x > knots[knots.length - 1] + 1e-12) {
            return -1;
        }
        int i = Arrays.binarySearch(knots, x);
        if (i < 0) {
            // A miss returns -(insertion point) - 1, so this is the knot just below x. With knots
            // {0, 1, 2}, x = 1.5 gives -3, then 1.
            i = -i - 2;
        }
        int last = knots.length - 2;
        // An exact hit on the last knot, or x just past either end, is pulled back to the end
        // cells.
        i = Math.clamp(i, 0, last);
        // Zero-width cells are skipped so a point on a repeated knot lands in a cell with area.
        if (knots[i + 1] - knots[i] >= 1e-12) {
            return i;
        }
        for (int j = i + 1; j <= last; j++) {
            if (knots[j + 1] - knots[j] >= 1e-12) {
                return j;
            }
        }
        for (int j = i - 1; j >= 0; j--) {
            if (knots[j + 1] - knots[j] >= 1e-12) {
                return j;
            }
        }
        // Every cell has zero width; the clamped index is used as it is.
        return i;
    }

    // ======================================================================
    // Small geometry
    // ======================================================================

    /// Drops consecutive duplicate points, and trailing points that repeat
    /// the first.
    static double[][] distinct(double[][] polygon) {
        List<double[]> out = new ArrayList<>();
        for (double[] p : polygon) {
            if (out.isEmpty()) {
                out.add(p);
                continue;
            }
            double[] q = out.get(out.size() - 1);
            if (Math.abs(p[0] - q[0]) < 1e-12 && Math.abs(p[1] - q[1]) < 1e-12) {
                continue;
            }
            out.add(p);
        }
        // Points equal to the first are removed from the end, so a closed ring becomes open.
        while (out.size() > 1) {
            double[] a = out.get(0);
            double[] b = out.get(out.size() - 1);
            if (Math.abs(a[0] - b[0]) < 1e-12 && Math.abs(a[1] - b[1]) < 1e-12) {
                out.remove(out.size() - 1);
                continue;
            }
            break;
        }
        return out.toArray(new double[0][]);
    }

    private static double[] bounds(double[][] polygon) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : polygon) {
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]);
            b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    private static double[][] shifted(double[][] polygon, double dv) {
        if (dv == 0.0) {
            return polygon;
        }
        double[][] out = new double[polygon.length][];
        for (int i = 0; i < polygon.length; i++) {
            out[i] = new double[] {polygon[i][0], polygon[i][1] + dv};
        }
        return out;
    }

    /// Signed shoelace area; positive is counter-clockwise with `v`
    /// increasing upward.
    static double area(double[][] p) {
        double s = 0;
        for (int i = 0; i < p.length; i++) {
            double[] a = p[i];
            double[] b = p[(i + 1) % p.length];
            s += a[0] * b[1] - b[0] * a[1];
        }
        return 0.5 * s;
    }

    static double[][] ccw(double[][] p) {
        if (area(p) >= 0) {
            return p;
        }
        double[][] out = new double[p.length][];
        for (int i = 0; i < p.length; i++) {
            out[i] = p[p.length - 1 - i];
        }
        return out;
    }

    /// Positive to the left of `a → b` — the side [#clip] keeps.
    private static double side(double[] a, double[] b, double[] p) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }

    /// Clips `subject` to one side of one segment line; `null` when empty.
    private static double[][] half(double[][] subject, double[] a, double[] b, boolean inside) {
        List<double[]> out = new ArrayList<>();
        int n = subject.length;
        for (int i = 0; i < n; i++) {
            double[] p = subject[i];
            double[] q = subject[(i + 1) % n];
            double sp = side(a, b, p);
            double sq = side(a, b, q);
            if (!inside) {
                sp = -sp;
                sq = -sq;
            }
            // Points on the line count as inside. A new point is made only where the edge strictly
            // crosses.
            if (sp >= 0) {
                out.add(p);
            }
            if (sp > 0 && sq < 0 || sp < 0 && sq > 0) {
                // sp and sq have opposite strict signs here, so t lies strictly between 0 and 1.
                double t = sp / (sp - sq);
                out.add(new double[] {
                    p[0] + (q[0] - p[0]) * t,
                    p[1] + (q[1] - p[1]) * t});
            }
        }
        // Fewer than three points means nothing is left on this side.
        return out.size() < 3 ? null : out.toArray(new double[0][]);
    }

    /// The part of `subject` inside the convex `clipper`, or `null`.
    static double[][] clip(double[][] subject, double[][] clipper) {
        double[][] s = subject;
        for (int e = 0; e < clipper.length && s != null; e++) {
            s = half(s, clipper[e], clipper[(e + 1) % clipper.length], true);
        }
        // Near-zero-area results count as no overlap, so the caller keeps the subject whole.
        return s == null || Math.abs(area(s)) < 1e-14 ? null : s;
    }

    /// The parts of `subject` outside the convex `clipper`: peel off the
    /// outside of each clipper edge in turn, keeping the rest to cut again.
    /// At most one piece per edge.
    static List<double[][]> subtract(double[][] subject, double[][] clipper) {
        List<double[][]> out = new ArrayList<>();
        double[][] rest = subject;
        // Each step splits off what lies outside one edge and keeps the inside to cut further, so
        // the pieces never overlap. A subject fully inside the clipper yields an empty list.
        for (int e = 0; e < clipper.length && rest != null; e++) {
            double[] a = clipper[e];
            double[] b = clipper[(e + 1) % clipper.length];
            double[][] outside = half(rest, a, b, false);
            // Slivers from edges grazing the subject are dropped.
            if (outside != null && Math.abs(area(outside)) > 1e-14) {
                out.add(outside);
            }
            rest = half(rest, a, b, true);
        }
        return out;
    }
}
