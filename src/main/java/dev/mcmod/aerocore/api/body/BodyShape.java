package dev.mcmod.aerocore.api.body;

import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.PlaningHull;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A body: a nose section followed by a chain of {@linkplain BodyModule modules}, resampled
 * into {@link Station}s ordered from the tail (x = 0) to the nose (x = length).
 */
public final class BodyShape {
    /** One resampled section: its outline and the measures derived from it. */
    public record Station(double xM, List<double[]> outline, int module, double areaM2,
                          double perimeterM, double widthM, double bottomM, double topM,
                          double centroidYM) {
        public Station {
            // Only the list is frozen; the point arrays are shared with the caller.
            outline = List.copyOf(outline);
        }
    }

    /** Whole-body dimensional summary, integrated from the stations. */
    public record Particulars(double lengthM, double volumeM3, double centroidXM, double centroidYM,
                              double wettedAreaM2, double frontalAreaM2, double xMaxAreaM,
                              double maxWidthM, double maxHeightM,
                              double planformAreaM2, double sideAreaM2,
                              double finenessRatio, double baseAreaM2, double noseAreaM2,
                              double upsweepDeg, double rearSlantDeg) {}

    private final SectionShape nose;
    private final List<BodyModule> modules;
    private final List<Station> stations;
    private final double[] front;
    private final double[] rear;
    private final double length;
    private Particulars particulars;

    public BodyShape(SectionShape nose, List<BodyModule> modules) {
        this.nose = Objects.requireNonNull(nose, "nose");
        // List.copyOf rejects a null list or null modules and freezes the chain.
        this.modules = List.copyOf(modules);
        if (this.modules.isEmpty()) {
            throw new IllegalArgumentException("A body needs at least one module");
        }
        int n = this.modules.size();
        this.front = new double[n];
        this.rear = new double[n];
        double total = 0;
        for (BodyModule m : this.modules) total += m.lengthM();
        this.length = total;
        // Modules are laid out from the nose: module 0 ends at x = length and the last one at x =
        // 0.
        double x = total;
        for (int i = 0; i < n; i++) {
            front[i] = x;
            x -= this.modules.get(i).lengthM();
            // The clamp absorbs rounding that could leave the last module's rear a hair below
            // zero.
            rear[i] = Math.max(x, 0.0);
        }
        List<Station> fromNose = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            BodyModule m = this.modules.get(i);
            SectionShape start = i == 0 ? nose : this.modules.get(i - 1).rear();
            if (m.stepM() > 0.0 && i > 0) {
                start = start.raised(m.stepM());
            }
            List<double[]> a = start.outline();
            List<double[]> b = m.rear().outline();
            boolean growing = area(b) >= area(a);
            // Sample count follows the module's share of the body length, with extra
            // samples for non-linear fullness, clamped to 3..16 intervals.
            int windows = (int) Math.ceil(m.lengthM() / (total / 48.0));
            // A module spanning the whole body asks for 48 windows and is clamped to 16. One an
            // eighth of the length gets 6, or 10 with non-unit fullness.
            int intervals = Math.max(3, Math.min(16, windows + (m.fullness() != 1.0 ? 4 : 0)));
            for (int j = 0; j <= intervals; j++) {
                // For later modules the first ring equals the previous module's rear ring at the
                // same x, so it is skipped. A stepped module keeps it because it has been raised.
                if (j == 0 && i > 0 && !(m.stepM() > 0.0)) continue;
                // Cosine spacing packs samples toward both ends of the module. With 4 intervals, t
                // is 0, 0.146, 0.5, 0.854 and 1.
                double t = 0.5 * (1.0 - Math.cos(Math.PI * j / intervals));
                double p = m.fullness();
                // Fullness p bends the blend toward the larger outline in both directions. With p
                // = 2 at t = 0.5, a growing module is already at g = 0.866, while a shrinking one
                // is only at g = 0.134. p = 1 gives g = t.
                double g = growing
                        ? Math.pow(1.0 - Math.pow(1.0 - t, p), 1.0 / p)
                        : 1.0 - Math.pow(1.0 - Math.pow(t, p), 1.0 / p);
                double xs = front[i] - t * m.lengthM();
                // The 1 mm offset is far above the 1e-6 merge tolerance, so both rings survive and
                // the step becomes a near-vertical jump between stations.
                if (j == 0 && i > 0) xs -= 0.001; // stepped ring sits just aft of the previous module's rear ring
                fromNose.add(station(Math.max(xs, 0.0), blend(a, b, g), i));
            }
        }
        List<Station> out = new ArrayList<>();
        for (int k = fromNose.size() - 1; k >= 0; k--) {
            Station s = fromNose.get(k);
            // Walking from the tail, a station is kept only if it lies more than 1e-6 past the
            // last kept one. This leaves x strictly increasing, which interpolate and outlineAt
            // rely on for nonzero divisors. Among coincident stations the more aft module's wins,
            // and all stations clamped to x = 0 collapse into one.
            if (out.isEmpty() || s.xM() > out.get(out.size() - 1).xM() + 1e-6) out.add(s);
        }
        this.stations = List.copyOf(out);
    }

    public SectionShape nose() { return nose; }

    public List<BodyModule> modules() { return modules; }

    public List<Station> stations() { return stations; }

    public double lengthM() { return length; }

    /** The x of the front end of module {@code i}. */
    public double moduleFrontX(int i) { return front[i]; }

    /** The x of the rear end of module {@code i}. */
    public double moduleRearX(int i) { return rear[i]; }

    /** The hull built from the full station outlines. */
    public SlenderHull hull() {
        List<HullSection> sections = new ArrayList<>();
        for (Station s : stations) sections.add(new HullSection(s.xM(), s.outline()));
        return new SlenderHull(sections);
    }

    /**
     * The hull with each section cut at its module's sill height, keeping at least a thin
     * stub above the keel.
     */
    public SlenderHull waterHull() {
        List<HullSection> sections = new ArrayList<>();
        for (Station s : stations) {
            double sill = modules.get(s.module()).sillM();
            List<double[]> outline = s.outline();
            if (sill < s.topM()) {
                // The cut never goes lower than 2% of the section height above the keel. With
                // bottom 0 and top 2, a sill of -1 cuts at 0.04. The 1e-3 floor keeps a stub even
                // for a flat section.
                outline = below(outline, Math.max(sill, s.bottomM() + 0.02 * Math.max(s.topM() - s.bottomM(), 1e-3)));
            }
            sections.add(new HullSection(s.xM(), outline));
        }
        return new SlenderHull(sections);
    }

    /** The convex part of an outline at or below height {@code h}. */
    static List<double[]> below(List<double[]> outline, double h) {
        List<double[]> out = new ArrayList<>();
        int n = outline.size();
        for (int i = 0; i < n; i++) {
            double[] p = outline.get(i);
            double[] q = outline.get((i + 1) % n);
            boolean pin = p[0] <= h;
            boolean qin = q[0] <= h;
            if (pin) out.add(p.clone());
            // This clips against height <= h: vertices at or below h are kept, and a crossing
            // point is inserted on each edge that straddles h. A straddling edge has different
            // heights at its ends, so the division is never by zero.
            if (pin != qin) {
                double t = (h - p[0]) / (q[0] - p[0]);
                out.add(new double[] {h, p[1] + t * (q[1] - p[1])});
            }
        }
        return SectionShape.convex(out);
    }

    /**
     * The hull as a planing craft: per station the keel height, chine half-breadth and
     * deadrise angle (clamped to 1..59 degrees), with steps at the front of every stepped
     * module after the first.
     */
    public PlaningHull planingHull() {
        int n = stations.size();
        double[] keel = new double[n];
        double[] chine = new double[n];
        double[] deadrise = new double[n];
        for (int i = 0; i < n; i++) {
            Station st = stations.get(i);
            double[] c = chine(st.outline());
            keel[i] = st.bottomM();
            // The floor of 1% of the width keeps the half-breadth positive at a pointed keel.
            chine[i] = Math.max(c[1], 0.01 * Math.max(st.widthM(), 1e-3));
            deadrise[i] = Math.clamp(Math.atan2(c[0] - st.bottomM(), chine[i]), Math.toRadians(1), Math.toRadians(59));
        }
        List<Double> steps = new ArrayList<>();
        for (int i = 1; i < modules.size(); i++) {
            // Only modules after the first can be stepped, matching the constructor, which raises
            // only those. Each step sits at its module's front x.
            if (modules.get(i).stepM() > 0.0) steps.add(front[i]);
        }
        return PlaningHull.of(waterHull(), length, keel, chine, deadrise, steps.stream().mapToDouble(Double::doubleValue).toArray());
    }

    /** Whether more than half of the body's length is built from hard-chined modules. */
    public boolean hardChined() {
        double chined = 0.0;
        // Each module is judged by its rear section alone.
        for (BodyModule m : modules) if (m.rear() instanceof SectionShape.Chined) chined += m.lengthM();
        return chined > 0.5 * length;
    }

    /**
     * The chine of an outline as {@code {height, half-breadth}}: walking up the starboard
     * side from the lowest point while the outline keeps widening at no more than 45 degrees.
     */
    private static double[] chine(List<double[]> outline) {
        List<double[]> starboard = new ArrayList<>();
        // Points within 1e-9 of the centreline count as starboard, so the keel point is included.
        for (double[] v : outline) if (v[1] >= -1e-9) starboard.add(v);
        // Lowest points come first, and at equal height the widest comes first, so a flat run
        // starts from its outermost point.
        starboard.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(b[1], a[1]));
        double[] at = starboard.get(0);
        for (int k = 1; k < starboard.size(); k++) {
            double[] next = starboard.get(k);
            double dy = next[0] - at[0];
            double dz = next[1] - at[1];
            if (dz <= 0) break;                     // no longer widening
            if (dy > dz) break;                     // steeper than 45 deg: the side, past the chine
            at = next;                              // still on the bottom
        }
        // abs removes the small negative z allowed by the centreline tolerance.
        return new double[] {at[0], Math.abs(at[1])};
    }

    public double bottomAt(double x) { return interpolate(x, 0); }

    public double topAt(double x) { return interpolate(x, 1); }

    public double widthAt(double x) { return interpolate(x, 2); }

    /** Midway between the bottom and top of the section at {@code x}. */
    public double centreAt(double x) { return interpolate(x, 3); }

    private double interpolate(double x, int what) {
        // Outside the stations the end values hold; nothing is extrapolated.
        if (x <= stations.get(0).xM()) return value(stations.get(0), what);
        for (int i = 1; i < stations.size(); i++) {
            Station a = stations.get(i - 1);
            Station b = stations.get(i);
            if (x <= b.xM()) {
                double t = (x - a.xM()) / (b.xM() - a.xM());
                return value(a, what) + t * (value(b, what) - value(a, what));
            }
        }
        return value(stations.get(stations.size() - 1), what);
    }

    private static double value(Station s, int what) {
        return switch (what) {
            case 0 -> s.bottomM();
            case 1 -> s.topM();
            case 2 -> s.widthM();
            default -> 0.5 * (s.bottomM() + s.topM());
        };
    }

    /**
     * Clearance of a box given by its local corners {@code min} and {@code max}, rotated by
     * {@code rotation} and placed at {@code at}, sampled over its faces every {@code stepM}.
     */
    public Overhang overhang(Vec3d min, Vec3d max, Orientation rotation, Vec3d at, double stepM) {
        if (!(stepM > 0)) throw new IllegalArgumentException("Step must be positive");
        double[] lo = {min.x(), min.y(), min.z()};
        double[] hi = {max.x(), max.y(), max.z()};
        int[] n = new int[3];
        for (int k = 0; k < 3; k++) {
            // Each axis gets at least one interval, so a flat box still yields both copies of each
            // face. A 1 × 0.5 × 0.25 box at step 0.3 gets 4, 2 and 1 intervals.
            n[k] = Math.max(1, (int) Math.ceil((hi[k] - lo[k]) / stepM));
        }
        List<Vec3d> corners = new ArrayList<>();
        for (int face = 0; face < 3; face++) {
            int u = (face + 1) % 3;
            int v = (face + 2) % 3;
            for (double fixed : new double[] {lo[face], hi[face]}) {
                // Each face is sampled on an (n[u]+1) × (n[v]+1) grid that includes its edges, so
                // edge and corner points repeat across faces.
                for (int i = 0; i <= n[u]; i++) {
                    for (int j = 0; j <= n[v]; j++) {
                        double[] c = new double[3];
                        c[face] = fixed;
                        c[u] = lo[u] + (hi[u] - lo[u]) * i / n[u];
                        c[v] = lo[v] + (hi[v] - lo[v]) * j / n[v];
                        corners.add(at.add(rotation.rotate(new Vec3d(c[0], c[1], c[2]))));
                    }
                }
            }
        }
        return overhang(corners);
    }

    /** How far the given points reach outside the body, per face. */
    public Overhang overhang(Iterable<Vec3d> points) {
        Map<Long, List<double[]>> cache = new HashMap<>();
        double top = 0.0;
        double port = 0.0;
        double starboard = 0.0;
        double fore = 0.0;
        double aft = 0.0;
        for (Vec3d p : points) {
            // Fore and aft use the raw x. Points beyond the ends are then tested against the end
            // outline.
            fore = Math.max(fore, p.x() - length);
            aft = Math.max(aft, -p.x());
            double x = Math.clamp(p.x(), 0.0, length);
            // Outlines are cached per 0.1 mm of x, and points in the same bucket share the outline
            // of the first point seen.
            List<double[]> outline = cache.computeIfAbsent(Math.round(x * 10_000), k -> outlineAt(x));
            double zMin = Double.POSITIVE_INFINITY;
            double zMax = Double.NEGATIVE_INFINITY;
            for (double[] q : outline) {
                zMin = Math.min(zMin, q[1]);
                zMax = Math.max(zMax, q[1]);
            }
            // Port is toward negative z. All accumulators start at zero, so points inside the beam
            // add nothing.
            port = Math.max(port, zMin - p.z());
            starboard = Math.max(starboard, p.z() - zMax);
            // Height is compared with the roof at z clamped into the beam, so a point beside the
            // body is checked against the roof edge. Nothing measures reach below the body.
            top = Math.max(top, p.y() - upper(outline, Math.clamp(p.z(), zMin, zMax)));
        }
        return new Overhang(Math.max(top, 0.0), Math.max(port, 0.0),
                Math.max(starboard, 0.0), Math.max(fore, 0.0), Math.max(aft, 0.0));
    }

    /** How far something reaches outside the body past each face. */
    public record Overhang(double topM, double portM, double starboardM, double frontM, double rearM) {
        public static final Overhang NONE = new Overhang(0.0, 0.0, 0.0, 0.0, 0.0);

        public double maxM() {
            return Math.max(Math.max(topM, Math.max(portM, starboardM)), Math.max(frontM, rearM));
        }

        /** The face with the largest overhang, or {@code ""} when nothing sticks out. */
        public String worst() {
            double m = maxM();
            // NaN also fails this test and gives "".
            if (!(m > 0.0)) return "";
            // Ties go to top first, then port, starboard, front and rear.
            return m == topM ? "top" : m == portM ? "port"
                    : m == starboardM ? "starboard" : m == frontM ? "front" : "rear";
        }

        public Overhang max(Overhang o) {
            return new Overhang(Math.max(topM, o.topM), Math.max(portM, o.portM), Math.max(starboardM, o.starboardM),
                    Math.max(frontM, o.frontM), Math.max(rearM, o.rearM));
        }
    }

    /**
     * The outline at {@code x}, blended between the neighbouring stations and clamped to
     * the end stations outside the body.
     */
    public List<double[]> outlineAt(double x) {
        // End outlines are copied point by point, so the stations' arrays are not handed out.
        if (x <= stations.get(0).xM()) return copy(stations.get(0).outline());
        for (int i = 1; i < stations.size(); i++) {
            Station a = stations.get(i - 1);
            Station b = stations.get(i);
            if (x <= b.xM()) {
                return blend(a.outline(), b.outline(), (x - a.xM()) / (b.xM() - a.xM()));
            }
        }
        return copy(stations.get(stations.size() - 1).outline());
    }

    /** The highest point of the outline at lateral position {@code z}. */
    private static double upper(List<double[]> outline, double z) {
        double best = Double.NEGATIVE_INFINITY;
        int n = outline.size();
        for (int i = 0; i < n; i++) {
            double[] p = outline.get(i);
            double[] q = outline.get((i + 1) % n);
            double z0 = Math.min(p[1], q[1]);
            double z1 = Math.max(p[1], q[1]);
            if (z < z0 - 1e-12 || z > z1 + 1e-12) continue;
            // A vertical edge (same z at both ends) contributes its higher end. The 1e-12 margin
            // lets a z at a vertex match both adjoining edges.
            double y = z1 - z0 < 1e-12 ? Math.max(p[0], q[0]) : p[0] + (q[0] - p[0]) * (z - p[1]) / (q[1] - p[1]);
            best = Math.max(best, y);
        }
        return best;
    }

    private static Station station(double x, List<double[]> outline, int module) {
        double perimeter = 0.0;
        double bottom = Double.POSITIVE_INFINITY;
        double top = Double.NEGATIVE_INFINITY;
        double zMin = Double.POSITIVE_INFINITY;
        double zMax = Double.NEGATIVE_INFINITY;
        double a = 0.0;
        double cy = 0.0;
        int n = outline.size();
        for (int i = 0; i < n; i++) {
            double[] p = outline.get(i);
            double[] q = outline.get((i + 1) % n);
            perimeter += Math.hypot(q[0] - p[0], q[1] - p[1]);
            // Shoelace terms are taken over (height, lateral) points, and cy accumulates the
            // height moment, so the centroid height is cy / (6a). The sign of a follows the
            // outline's winding.
            double c = p[0] * q[1] - q[0] * p[1];
            a += c;
            cy += (p[0] + q[0]) * c;
            bottom = Math.min(bottom, p[0]);
            top = Math.max(top, p[0]);
            zMin = Math.min(zMin, p[1]);
            zMax = Math.max(zMax, p[1]);
        }
        a *= 0.5;
        // A non-positive area falls back to mid-height for the centroid.
        return new Station(x, outline, module, a, perimeter, zMax - zMin, bottom, top,
                a > 0.0 ? cy / (6.0 * a) : 0.5 * (bottom + top));
    }

    /** The body's particulars, integrated from the stations; computed once and cached. */
    public Particulars particulars() {
        // Stations never change after construction, so the cached value stays valid.
        if (particulars != null) return particulars;
        double volume = 0, mx = 0, my = 0, wetted = 0, maxArea = 0, xMax = 0;
        double planform = 0, side = 0, maxWidth = 0, maxHeight = 0;
        for (Station s : stations) {
            // The strict comparison keeps the tail-most station among equal maximum areas.
            if (s.areaM2() > maxArea) { maxArea = s.areaM2(); xMax = s.xM(); }
            maxWidth = Math.max(maxWidth, s.widthM());
            maxHeight = Math.max(maxHeight, s.topM() - s.bottomM());
        }
        for (int i = 1; i < stations.size(); i++) {
            Station a = stations.get(i - 1);
            Station b = stations.get(i);
            double dx = b.xM() - a.xM();
            double v = 0.5 * (a.areaM2() + b.areaM2()) * dx;
            volume += v;
            mx += v * 0.5 * (a.xM() + b.xM());
            my += v * 0.5 * (a.centroidYM() + b.centroidYM());
            // dr is the change in equivalent radius (perimeter / 2π), so each strip uses a slant
            // length rather than dx. Perimeters 6 and 7 over dx = 1 give dr ≈ 0.159 and a slant of
            // about 1.013.
            double dr = (b.perimeterM() - a.perimeterM()) / (2.0 * Math.PI);
            wetted += 0.5 * (a.perimeterM() + b.perimeterM()) * Math.sqrt(dx * dx + dr * dr);
            // Projected plan and side areas.
            planform += 0.5 * (a.widthM() + b.widthM()) * dx;
            side += 0.5 * (a.topM() - a.bottomM() + b.topM() - b.bottomM()) * dx;
        }
        double base = stations.get(0).areaM2();
        double noseArea = stations.get(stations.size() - 1).areaM2();
        // Fineness: length over the diameter of a circle with the largest section area.
        double fineness = length / Math.sqrt(4.0 * Math.max(maxArea, 1e-12) / Math.PI);
        // Upsweep: slope of the centroid line from the largest section back to the tail.
        Station peak = stations.get(0);
        // This is the first station from the tail reaching the maximum area, the same one xMax
        // recorded.
        for (Station s : stations) if (s.areaM2() >= maxArea) { peak = s; break; }
        double run = peak.xM() - stations.get(0).xM();
        double upsweep = run > 1e-6
                ? Math.toDegrees(Math.atan2(stations.get(0).centroidYM() - peak.centroidYM(), run)) : 0.0;
        // Rear-roof slant: from the tail to the first station that reaches the roof height.
        double highest = Double.NEGATIVE_INFINITY;
        for (Station s : stations) highest = Math.max(highest, s.topM());
        Station roofEnd = stations.get(0);
        // Any top within 5 mm of the highest counts as roof.
        for (Station s : stations) if (s.topM() >= highest - 0.005) { roofEnd = s; break; }
        double runRoof = roofEnd.xM() - stations.get(0).xM();
        double slant = runRoof > 1e-6
                ? Math.toDegrees(Math.atan2(roofEnd.topM() - stations.get(0).topM(), runRoof)) : 0.0;
        this.particulars = new Particulars(length, volume,
                volume > 0 ? mx / volume : 0.0, volume > 0 ? my / volume : 0.0,
                wetted, maxArea, xMax, maxWidth, maxHeight, planform, side, fineness, base, noseArea,
                upsweep, slant);
        return this.particulars;
    }

    /** Signed area of an outline (shoelace formula). */
    static double area(List<double[]> outline) {
        double a = 0;
        for (int i = 0; i < outline.size(); i++) {
            double[] p = outline.get(i);
            double[] q = outline.get((i + 1) % outline.size());
            a += p[0] * q[1] - q[0] * p[1];
        }
        return 0.5 * a;
    }

    /**
     * The outline blending two convex outlines at weight {@code t}, built from the weighted
     * support functions of both over a set of directions: 64 fixed ones plus the edge
     * normals of both operands. Returns a copy of an operand at the endpoints.
     */
    static List<double[]> blend(List<double[]> a, List<double[]> b, double t) {
        if (t <= 0.0) return copy(a);
        if (t >= 1.0) return copy(b);
        List<Double> angles = new ArrayList<>();
        for (int k = 0; k < 64; k++) angles.add(2.0 * Math.PI * k / 64.0);
        // Each edge's perpendicular, in (height, lateral) coordinates, is added so the flat sides
        // of both operands come out as exact edges of the blend. The 64 fixed directions, 5.625
        // degrees apart, bound the gap between neighbouring support lines.
        for (List<double[]> poly : List.of(a, b)) {
            for (int i = 0; i < poly.size(); i++) {
                double[] p = poly.get(i);
                double[] q = poly.get((i + 1) % poly.size());
                double angle = Math.atan2(-(q[0] - p[0]), q[1] - p[1]);
                if (angle < 0.0) angle += 2.0 * Math.PI;
                angles.add(angle);
            }
        }
        angles.sort(Double::compare);
        List<double[]> dirs = new ArrayList<>();
        List<Double> h = new ArrayList<>();
        double last = Double.NEGATIVE_INFINITY;
        for (double angle : angles) {
            // Near-equal angles are merged, since two almost parallel support lines would meet far
            // away or not at all.
            if (angle - last < 1e-9) continue;
            last = angle;
            double[] n = {Math.cos(angle), Math.sin(angle)};
            dirs.add(n);
            // Mixing support values gives the Minkowski combination (1 - t)·a + t·b of the two
            // convex outlines. It needs no vertex matching, so a and b may have different vertex
            // counts.
            h.add((1.0 - t) * support(a, n) + t * support(b, n));
        }
        // Each consecutive pair of support lines meets in a vertex of the blend.
        List<double[]> out = new ArrayList<>();
        int m = dirs.size();
        for (int k = 0; k < m; k++) {
            double[] n1 = dirs.get(k);
            double[] n2 = dirs.get((k + 1) % m);
            double det = n1[0] * n2[1] - n1[1] * n2[0];
            if (Math.abs(det) < 1e-12) continue;
            double h1 = h.get(k);
            double h2 = h.get((k + 1) % m);
            // This is Cramer's rule on n1·p = h1 and n2·p = h2, giving a point in {height,
            // lateral} like the operands.
            out.add(new double[] {(h1 * n2[1] - h2 * n1[1]) / det, (n1[0] * h2 - n2[0] * h1) / det});
        }
        return SectionShape.convex(out);
    }

    private static double support(List<double[]> poly, double[] n) {
        double best = Double.NEGATIVE_INFINITY;
        for (double[] p : poly) best = Math.max(best, p[0] * n[0] + p[1] * n[1]);
        return best;
    }

    private static List<double[]> copy(List<double[]> poly) {
        List<double[]> out = new ArrayList<>(poly.size());
        for (double[] p : poly) out.add(p.clone());
        return out;
    }
}
