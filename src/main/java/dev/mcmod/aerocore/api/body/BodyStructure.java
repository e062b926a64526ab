package dev.mcmod.aerocore.api.body;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Structural estimate of the body: mass per module, vertical bending and hoop stress along the body,
 * torsional stiffness between stations, and hull bottom slamming loads.
 *
 * <p>Stations are taken as frames: the bending inertia of each station uses the equivalent (stiffened) skin of
 * the station's module over the real cross outline, and the moment diagram comes from the vertical shear at each
 * station. Hoop stress uses the radius of a circle of the station's area.
 */
public final class BodyStructure {

    /** Poisson ratio of the structural metal, folded into {@link #shearModulusPa}. */
    public static final double POISSON = 0.3;

    /** Top-line slope above which a station of a windowed module counts as windscreen in the torsion model. */
    public static final double WINDSCREEN_SLOPE = 0.3;

    /** How the shell is built. */
    public enum Build {
        /** Skin and stringers carry the load together. */
        SEMI_MONOCOQUE,
        /** Self-supporting single shell; same equations here. */
        MONOCOQUE,
        /** The skin is counted without its stringers for bending and shell mass. */
        SPACE_FRAME
    }

    /**
     * Structure of one module.
     *
     * @param build          how the shell is built
     * @param densityKgM3    density, kg/m^3
     * @param yieldPa        design stress for the bending check, Pa
     * @param modulusPa      Young's modulus, Pa
     * @param skinM          skin thickness, m
     * @param stringerShare  extra stringer area as a fraction of the skin (0 = skin only)
     * @param frameSpacingM  frame spacing, m
     * @param frameAreaM2    cross-section area of one ring frame, m^2
     * @param floorKgM2      surface mass of floor deck plus seats plus equipment, kg/m^2
     * @param doors          number of doors, split over both sides
     * @param doorWidthM     door width, m
     * @param doorHeightM    door height, m
     * @param windowShare    window share of the side, 0 up to (not including) 1
     * @param pressurePa     differential cabin pressure, Pa (0 = unpressurized, no hoop stress)
     */
    public record Module(Build build, double densityKgM3, double yieldPa, double modulusPa, double skinM,
            double stringerShare, double frameSpacingM, double frameAreaM2, double floorKgM2,
            int doors, double doorWidthM, double doorHeightM, double windowShare, double pressurePa) {

        public Module {
            Objects.requireNonNull(build, "build");
            Require.positive(densityKgM3, "Density");
            Require.positive(yieldPa, "Yield strength");
            Require.positive(modulusPa, "Young's modulus");
            Require.positive(skinM, "Skin thickness");
            Require.nonnegative(stringerShare, "Stringer share");
            Require.positive(frameSpacingM, "Frame spacing");
            Require.nonnegative(frameAreaM2, "Frame area");
            Require.nonnegative(floorKgM2, "Floor mass");
            if (doors < 0) throw new IllegalArgumentException("Doors must not be negative");
            Require.nonnegative(doorWidthM, "Door width");
            Require.nonnegative(doorHeightM, "Door height");
            // The negated form also rejects NaN. A share of exactly 1 is refused.
            if (!(windowShare >= 0.0 && windowShare < 1.0)) {
                throw new IllegalArgumentException("Window share is 0..1");
            }
            Require.nonnegative(pressurePa, "Cabin pressure");
        }

        /** Equivalent stress-carrying skin thickness: skin plus its stringers, meters. */
        public double equivalentSkinM() {
            // For example, 2 mm of skin with a stringer share of 0.5 gives 3 mm.
            return skinM * (1.0 + stringerShare);
        }
    }

    /** A lumped mass at a body station. */
    public record PointMass(double xM, double massKg) {}

    /**
     * Mass breakdown of one module section.
     *
     * @param skinKg     shell metal
     * @param framesKg   ring frames
     * @param floorKg    floor deck and its load
     * @param openingsKg door and window framing
     */
    public record ModuleMass(double skinKg, double framesKg, double floorKg, double openingsKg) {
        public double totalKg() { return skinKg + framesKg + floorKg + openingsKg; }
    }

    /**
     * Analysis output, one entry per station.
     *
     * @param xM          station positions, m
     * @param shearN      vertical shear, N
     * @param momentNm    bending moment, N*m
     * @param bendingPa   bending stress at the farthest fibre, Pa
     * @param hoopPa      shell membrane hoop stress, Pa
     * @param maxBendingPa bending stress at the station with the highest stress relative to its yield, Pa
     * @param maxBendingAtM where that stress occurs, m
     * @param maxBendingModule module index of that station
     * @param maxHoopPa   worst hoop stress, Pa
     * @param maxHoopModule module index at the worst hoop stress
     * @param masses      per-module mass breakdown, in the body's module order
     */
    public record Result(double[] xM, double[] shearN, double[] momentNm, double[] bendingPa, double[] hoopPa,
            double maxBendingPa, double maxBendingAtM, int maxBendingModule,
            double maxHoopPa, int maxHoopModule,
            List<ModuleMass> masses) {

        /** Total structure mass from the module breakdown, kg. */
        public double massKg() {
            double m = 0.0;
            for (ModuleMass mm : masses) m += mm.totalKg();
            return m;
        }
    }

    private BodyStructure() {}

    /**
     * Mass breakdown per module.
     *
     * @param shape   stationed outline
     * @param modules structure per module, same order and count as {@link BodyShape#modules()}
     * @return mass breakdown, kg
     */
    public static List<ModuleMass> masses(BodyShape shape, List<Module> modules) {
        check(shape, modules);
        List<ModuleMass> out = new ArrayList<>();
        for (int m = 0; m < modules.size(); m++) {
            Module s = modules.get(m);
            double front = shape.moduleFrontX(m);
            double rear = shape.moduleRearX(m);
            double girth = 0.0;
            double width = 0.0;
            double count = 0.0;
            for (BodyShape.Station st : shape.stations()) {
                // The 1e-9 slack lets a boundary station count toward both neighbouring modules.
                if (st.xM() >= rear - 1e-9 && st.xM() <= front + 1e-9) {
                    girth += st.perimeterM();
                    width += st.widthM();
                    count++;
                }
            }
            // A module with no stations gets zero girth and width, so its skin, frame and floor
            // mass are zero.
            girth = count > 0 ? girth / count : 0.0;
            width = count > 0 ? width / count : 0.0;
            double length = front - rear;

            // A space frame counts the skin alone. The other builds add the stringers.
            double skin = s.build() == Build.SPACE_FRAME
                    ? s.skinM() * girth * length * s.densityKgM3()
                    : s.equivalentSkinM() * girth * length * s.densityKgM3();
            // Frames over the length including both ends: 5 m at 0.5 m spacing gives 11.
            double frames = Math.floor(length / s.frameSpacingM() + 1.0)
                    * girth * s.frameAreaM2() * s.densityKgM3();
            double floor = s.floorKgM2() * width * length;
            // Door framing is the door perimeter times one frame section. Window framing scales
            // with the window share of half the girth.
            double openings = s.doors() * 2 * (s.doorWidthM() + s.doorHeightM()) * s.frameAreaM2() * s.densityKgM3()
                    + s.windowShare() * 0.5 * girth * length * s.equivalentSkinM() * s.densityKgM3() * 0.5;
            out.add(new ModuleMass(skin, frames, floor, openings));
        }
        return out;
    }

    /**
     * Vertical bending analysis. Without explicit supports the body is held by its own displaced volume
     * per station; a single support point gets a second one at the far end of the body.
     *
     * @param shape        stationed outline
     * @param modules      structure per module
     * @param carried      lumped masses outside the structural weight model
     * @param loadFactor   multiple of the weight
     * @param gravity      m/s^2
     * @param supports     optional supports {x, weight}, or null for flotation from the shape
     * @return shear, moment, stress and mass results
     */
    public static Result analyze(BodyShape shape, List<Module> modules, List<PointMass> carried,
                                 double loadFactor, double gravity, List<double[]> supports) {
        check(shape, modules);
        List<ModuleMass> masses = masses(shape, modules);
        List<BodyShape.Station> st = shape.stations();
        int n = st.size();
        double[] x = new double[n];
        for (int i = 0; i < n; i++) x[i] = st.get(i).xM();

        // distributed weight along x, attributed by control length, then overlay point masses
        double[] down = new double[n];
        for (int m = 0; m < modules.size(); m++) {
            double front = shape.moduleFrontX(m);
            double rear = shape.moduleRearX(m);
            double weight = masses.get(m).totalKg() * gravity * loadFactor;
            double span = front - rear;
            for (int i = 0; i < n; i++) {
                // Each station's control length runs halfway to its neighbours, clipped to the
                // module, so a module's weight is split by overlap. The end stations get only the
                // inner half.
                double lo = Math.max(i > 0 ? 0.5 * (x[i - 1] + x[i]) : x[i], rear);
                double hi = Math.min(i < n - 1 ? 0.5 * (x[i] + x[i + 1]) : x[i], front);
                if (hi > lo && span > 0.0) down[i] += weight * (hi - lo) / span;
            }
        }
        // Point masses are snapped to the nearest station.
        for (PointMass pm : carried) down[nearest(x, pm.xM())] += pm.massKg() * gravity * loadFactor;
        double total = 0.0;
        for (double d : down) total += d;

        // supports: given ones, or the displaced volume of each station
        double[] up = new double[n];
        List<double[]> held = new ArrayList<>();
        if (supports != null && !supports.isEmpty()) {
            held.addAll(supports);
        } else {
            for (int i = 0; i < n; i++) {
                double lo = i > 0 ? 0.5 * (x[i - 1] + x[i]) : x[i];
                double hi = i < n - 1 ? 0.5 * (x[i] + x[i + 1]) : x[i];
                // Flotation support weight is the station area times its control length.
                double volume = st.get(i).areaM2() * (hi - lo);
                if (volume > 0.0) held.add(new double[] {x[i], volume});
            }
        }
        double moment0 = 0.0;
        for (int i = 0; i < n; i++) moment0 += down[i] * x[i];
        // all supports at one point cannot balance a moment: add one at the far end of the body
        double spread = 0.0;
        for (double[] a : held) for (double[] b : held) spread = Math.max(spread, Math.abs(a[0] - b[0]));
        // With every support at one x the determinant below is zero. A copy of the first support
        // goes to whichever body end is farther from it, so the pair can carry the moment. The
        // tolerance scales with body length.
        if (spread < 1e-6 * Math.max(x[n - 1] - x[0], 1e-9)) {
            double at = held.get(0)[0];
            double far = Math.abs(at - x[0]) > Math.abs(at - x[n - 1]) ? x[0] : x[n - 1];
            held.add(new double[] {far, held.get(0)[1]});
        }
        // reactions linear in x, weighted per support, balancing total weight and moment
        double sw = 0.0;
        double swx = 0.0;
        double swxx = 0.0;
        for (double[] a : held) {
            sw += a[1];
            swx += a[1] * a[0];
            swxx += a[1] * a[0] * a[0];
        }
        // Cramer's rule on the two balance equations. The determinant is positive only when the
        // supports sit at two or more distinct x with positive weights, which the step above makes
        // sure of.
        double det = sw * swxx - swx * swx;
        // Each reaction is weight * (ca + cb * x), so the reactions sum to the total load and
        // their moment about x = 0 equals moment0. Only the ratio between support weights matters,
        // so flotation volumes need no scaling.
        double ca = (total * swxx - moment0 * swx) / det;
        double cb = (sw * moment0 - swx * total) / det;
        // Reactions are also applied at the nearest station.
        for (double[] a : held) up[nearest(x, a[0])] += a[1] * (ca + cb * a[0]);

        // shear and moment as running sums from the first station
        double[] shear = new double[n];
        double[] moment = new double[n];
        double v = 0.0;
        double mo = 0.0;
        for (int i = 0; i < n; i++) {
            // The moment uses the shear from before this station's loads, so moment[i] is the
            // moment just ahead of station i. With balanced reactions the last shear comes back
            // near zero.
            if (i > 0) mo += v * (x[i] - x[i - 1]);
            v += up[i] - down[i];
            shear[i] = v;
            moment[i] = mo;
        }

        // section properties and stress checks
        double[] bending = new double[n];
        double[] hoop = new double[n];
        double maxB = 0.0;
        double maxAt = 0.0;
        double maxH = 0.0;
        int maxModule = 0;
        int hoopModule = 0;
        for (int i = 0; i < n; i++) {
            BodyShape.Station s = st.get(i);
            Module mod = modules.get(s.module());
            double[] section = bendingSection(s, mod);
            // sigma = M * c / I, with the moment's magnitude, so the stress is never negative.
            bending[i] = section[0] > 0.0 ? Math.abs(moment[i]) * section[1] / section[0] : 0.0;
            // Radius of a circle of the same area: 3.14 m^2 gives about 1 m. The hoop stress uses
            // the bare skin, so 60 kPa * 1 m / 2 mm gives 30 MPa.
            double r = Math.sqrt(s.areaM2() / Math.PI);
            hoop[i] = mod.pressurePa() > 0.0 ? mod.pressurePa() * r / mod.skinM() : 0.0;
            // The worst station is chosen by stress relative to its module's yield, so modules of
            // different metals compare fairly. If every stress is zero, module 0 at x = 0 is
            // reported.
            if (bending[i] / mod.yieldPa() > maxB / modules.get(maxModule).yieldPa()) {
                maxB = bending[i];
                maxAt = x[i];
                maxModule = s.module();
            }
            if (hoop[i] > maxH) {
                maxH = hoop[i];
                hoopModule = s.module();
            }
        }
        return new Result(x, shear, moment, bending, hoop, maxB, maxAt, maxModule, maxH, hoopModule, masses);
    }

    /**
     * Section bending properties {second moment of area, distance of the farthest fibre}.
     */
    static double[] bendingSection(BodyShape.Station s, Module m) {
        List<double[]> o = s.outline();
        int n = o.size();
        double t = m.build() == Build.SPACE_FRAME ? m.skinM() : m.equivalentSkinM();
        // The door share divides by twice the perimeter; the result is capped at 0.8, so sides
        // keep at least 20%. For example, a window share of 0.3 plus two 0.8 m doors on an 8 m
        // perimeter gives 0.3 + 1.6 / 16 = 0.4.
        double cut = Math.min(0.8, m.windowShare() + m.doors() * m.doorWidthM() / Math.max(2.0 * s.perimeterM(), 1e-9));
        // neutral axis at the centroid of the skin; side panels lose the door and window share
        double area = 0.0;
        double first = 0.0;
        double[] len = new double[n];
        double[] mid = new double[n];
        double[] weight = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = o.get(i);
            double[] q = o.get((i + 1) % n);
            len[i] = Math.hypot(q[0] - p[0], q[1] - p[1]);
            mid[i] = 0.5 * (p[0] + q[0]);
            // Mostly vertical segments are side panels and lose the door and window share. Index 0
            // is the height used for the centroid.
            weight[i] = Math.abs(q[0] - p[0]) > Math.abs(q[1] - p[1]) ? 1.0 - cut : 1.0;
            area += t * len[i] * weight[i];
            first += t * len[i] * weight[i] * mid[i];
        }
        // A degenerate outline gives zero inertia, and the caller then reports zero bending
        // stress.
        if (!(area > 0.0)) return new double[] {0.0, 0.0};
        double yc = first / area;
        // inertia about the centroid: each skin element about its own midpoint plus the transfer term
        double inertia = 0.0;
        double far = 0.0;
        for (int i = 0; i < n; i++) {
            double[] p = o.get(i);
            double[] q = o.get((i + 1) % n);
            double dy = q[0] - p[0];
            // The own term of a sloped strip uses its vertical projection dy, not its length.
            inertia += weight[i] * t * (len[i] * (mid[i] - yc) * (mid[i] - yc)
                    + len[i] * dy * dy / 12.0);
            // The farthest fibre is taken from the outline vertices only.
            far = Math.max(far, Math.abs(p[0] - yc));
        }
        return new double[] {inertia, far};
    }

    // ------------------------------------------------------------------------
    // Torsion: closed thin-wall shear flow
    // ------------------------------------------------------------------------

    /**
     * Shear modulus from Young's modulus: <b>G = E / (2 * (1 + nu))</b> with nu = 0.3.
     *
     * @param modulusPa Young's modulus, Pa
     * @return shear modulus, Pa
     */
    public static double shearModulusPa(double modulusPa) {
        // 2 * (1 + 0.3) = 2.6; for example, 70 GPa gives about 26.9 GPa.
        return modulusPa / 2.6;
    }

    /**
     * Torsional stiffness of the body between stations.
     *
     * @param xM        sample positions, m
     * @param gjNm2     torsional stiffness G*J at each sample, N*m^2
     * @param stationXM sorted station positions, m
     * @param springNmPerRad rotational spring between each pair of neighbouring stations, N*m / rad
     * @param stiffnessNmPerRad stiffness matrix over the stations (tridiagonal)
     */
    public record Torsion(double[] xM, double[] gjNm2, double[] stationXM, double[] springNmPerRad,
                          double[][] stiffnessNmPerRad) {
        /** Rotational spring between two stations (the spans between them in series), N*m / rad. */
        public double betweenNmPerRad(int a, int b) {
            int lo = Math.min(a, b);
            int hi = Math.max(a, b);
            // A station is rigid against itself.
            if (lo == hi) return Double.POSITIVE_INFINITY;
            double c = 0.0;
            // Springs in series add compliance: two springs of 2 combine to 1.
            for (int i = lo; i < hi; i++) c += 1.0 / springNmPerRad[i];
            return 1.0 / c;
        }
    }

    /**
     * Torsional springs between stations along the body.
     *
     * @param shape    stationed outline
     * @param modules  structure per module, one per {@link BodyShape#modules()}
     * @param stationX station positions along the axis, meters, inside the body and apart from each other
     * @return torsional stiffness and springs
     */
    public static Torsion torsion(BodyShape shape, List<Module> modules, double[] stationX) {
        check(shape, modules);
        Objects.requireNonNull(stationX, "stationX");
        if (stationX.length == 0) throw new IllegalArgumentException("At least one station");
        double length = shape.lengthM();
        // Sorting works on a copy, so the caller's array keeps its order.
        double[] at = stationX.clone();
        for (int i = 0; i < at.length; i++) {
            // The negated test also rejects NaN.
            if (!(at[i] >= -1e-9 && at[i] <= length + 1e-9)) {
                throw new IllegalArgumentException("Stations must be within the body, 0.." + length + " m");
            }
            // Values just outside the body, within the tolerance, are pulled onto its ends.
            at[i] = Math.clamp(at[i], 0.0, length);
        }
        Arrays.sort(at);
        for (int i = 1; i < at.length; i++) {
            // Stations closer than 1e-6 m, including duplicates and NaN gaps, are rejected.
            if (!(at[i] - at[i - 1] >= 1e-6)) throw new IllegalArgumentException("Stations must be apart");
        }
        List<BodyShape.Station> st = shape.stations();
        int n = st.size();
        double[] slope = new double[n];
        for (int i = 0; i < n; i++) {
            int a = Math.max(i - 1, 0);
            int b = Math.min(i + 1, n - 1);
            double dx = st.get(b).xM() - st.get(a).xM();
            // Central difference of the top line, one-sided at the ends. A zero span gives zero
            // slope.
            slope[i] = dx > 0.0 ? (st.get(b).topM() - st.get(a).topM()) / dx : 0.0;
        }
        List<double[]> samples = new ArrayList<>();
        // Modules are walked from last to first. Stations on a shared module boundary are sampled
        // once per module, which gives a zero-length segment that integrate skips, so GJ steps at
        // the joint instead of ramping.
        for (int m = modules.size() - 1; m >= 0; m--) {
            Module mod = modules.get(m);
            double front = shape.moduleFrontX(m);
            double rear = shape.moduleRearX(m);
            double sill = shape.modules().get(m).sillM();
            // stations of this module; on windowed modules the steep top-line stations are windscreen
            List<Integer> in = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double x = st.get(i).xM();
                if (x >= rear - 1e-9 && x <= front + 1e-9) in.add(i);
            }
            boolean[] screened = new boolean[in.size()];
            double screen = 0.0;
            if (mod.windowShare() > 0.0) {
                for (int k = 0; k < in.size(); k++) {
                    int i = in.get(k);
                    if (Math.abs(slope[i]) > WINDSCREEN_SLOPE) {
                        screened[k] = true;
                        // length this station covers, halfway to its neighbours
                        double lo = k > 0 ? 0.5 * (st.get(in.get(k - 1)).xM() + st.get(i).xM()) : rear;
                        double hi = k < in.size() - 1 ? 0.5 * (st.get(i).xM() + st.get(in.get(k + 1)).xM()) : front;
                        screen += Math.max(Math.min(hi, front) - Math.max(lo, rear), 0.0);
                    }
                }
            }
            double g = shearModulusPa(mod.modulusPa());
            for (int k = 0; k < in.size(); k++) {
                BodyShape.Station s = st.get(in.get(k));
                samples.add(new double[] {s.xM(),
                        g * sectionTorsion(s.outline(), mod, front - rear, screened[k] ? screen : 0.0, sill)});
            }
        }
        int ns = samples.size();
        double[] xs = new double[ns];
        double[] gj = new double[ns];
        double[] flex = new double[ns];
        for (int k = 0; k < ns; k++) {
            xs[k] = samples.get(k)[0];
            gj[k] = samples.get(k)[1];
            flex[k] = gj[k] > 0.0 ? 1.0 / gj[k] : Double.POSITIVE_INFINITY;
        }
        int count = at.length;
        // A single station gives no springs and a 1x1 zero matrix.
        double[] spring = new double[count - 1];
        double[][] stiffness = new double[count][count];
        for (int i = 0; i + 1 < count; i++) {
            // Spring from the integrated flexibility: a constant GJ of 1e6 N*m^2 over 2 m gives
            // 5e5 N*m/rad.
            double k = 1.0 / integrate(xs, flex, at[i], at[i + 1]);
            spring[i] = k;
            // Standard two-node spring assembly. Each row sums to zero, so the matrix is singular
            // until a station is held.
            stiffness[i][i] += k;
            stiffness[i + 1][i + 1] += k;
            stiffness[i][i + 1] -= k;
            stiffness[i + 1][i] -= k;
        }
        return new Torsion(xs, gj, at, spring, stiffness);
    }

    /** Trapezoidal integral of a piecewise-linear, sampled function over [x0, x1]. */
    private static double integrate(double[] x, double[] f, double x0, double x1) {
        double sum = 0.0;
        for (int k = 0; k + 1 < x.length; k++) {
            double a = x[k];
            double b = x[k + 1];
            double lo = Math.max(a, x0);
            double hi = Math.min(b, x1);
            // Zero-length or reversed sample segments are skipped, so only increasing runs of x
            // count.
            if (b <= a || hi <= lo) continue;
            // A zero GJ anywhere in the span makes that span infinitely compliant. Its spring then
            // becomes 1 / infinity = 0.
            if (!Double.isFinite(f[k]) || !Double.isFinite(f[k + 1])) return Double.POSITIVE_INFINITY;
            double fl = f[k] + (f[k + 1] - f[k]) * (lo - a) / (b - a);
            double fh = f[k] + (f[k + 1] - f[k]) * (hi - a) / (b - a);
            sum += 0.5 * (fl + fh) * (hi - lo);
        }
        return sum;
    }

    /**
     * Torsion constant of one shell section: <b>J = 4*A^2 / oint(ds/t)</b>, never below the open-section
     * value sum(l*t^3/3). With the sill below the top only the part below the sill forms the closed cell and
     * its top edge counts as a framed rim; side panels are weakened where doors and windows cut them, and a
     * windscreen weakens the roof.
     *
     * @param outline section outline
     * @param m       module structure
     * @param lengthM module length along the axis, meters
     * @param windscreenM windscreen length, m (0 = no windscreen)
     * @param sillM   sill height
     * @return torsion constant, m^4
     */
    static double sectionTorsion(List<double[]> outline, Module m, double lengthM,
                                 double windscreenM, double sillM) {
        double t = m.skinM();
        double direct = m.build() == Build.SPACE_FRAME ? m.skinM() : m.equivalentSkinM();
        // cut the section at the sill when the sill lies below its top
        double lowest = Double.POSITIVE_INFINITY;
        double highest = Double.NEGATIVE_INFINITY;
        for (double[] p : outline) {
            lowest = Math.min(lowest, p[0]);
            highest = Math.max(highest, p[0]);
        }
        boolean cut = sillM < highest - 1e-9;
        List<double[]> o = outline;
        if (cut) {
            // A sill at or below the bottom leaves no closed cell.
            if (!(sillM > lowest + 1e-9)) return 0.0;
            o = BodyShape.below(outline, sillM);
        }
        int n = o.size();
        // Fewer than three points enclose no area.
        if (n < 3) return 0.0;
        double area = Math.abs(BodyShape.area(o));
        double bottom = Double.POSITIVE_INFINITY;
        double top = Double.NEGATIVE_INFINITY;
        for (double[] p : o) {
            bottom = Math.min(bottom, p[0]);
            top = Math.max(top, p[0]);
        }
        double mid = 0.5 * (bottom + top);
        double[] len = new double[n];
        double[] sideLow = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] sideHigh = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        int[] kind = new int[n]; // 0 other, 1 side, 2 sill rim, 3 roof
        int[] which = new int[n];
        double rim = 0.0;
        double roof = 0.0;
        double open = 0.0;
        for (int i = 0; i < n; i++) {
            double[] p = o.get(i);
            double[] q = o.get((i + 1) % n);
            len[i] = Math.hypot(q[0] - p[0], q[1] - p[1]);
            // Index 1 is the lateral coordinate. Its sign picks the side, and points on the
            // centreline go to side 1.
            which[i] = p[1] + q[1] >= 0.0 ? 1 : 0;
            // Index 0 is height. Mostly vertical segments count as side panels, the same split as
            // in bendingSection.
            if (Math.abs(q[0] - p[0]) > Math.abs(q[1] - p[1])) {
                kind[i] = 1;
                sideLow[which[i]] = Math.min(sideLow[which[i]], Math.min(p[0], q[0]));
                sideHigh[which[i]] = Math.max(sideHigh[which[i]], Math.max(p[0], q[0]));
            } else if (cut && p[0] >= sillM - 1e-6 && q[0] >= sillM - 1e-6) {
                kind[i] = 2;
                rim += len[i];
            } else if (0.5 * (p[0] + q[0]) > mid) {
                kind[i] = 3;
                roof += len[i];
            }
            // The sill rim closes the cut outline and is not real skin, so it is left out of the
            // open-section sum.
            if (kind[i] != 2) open += len[i] * t * t * t / 3.0;
        }
        // door and window bands per side: {bottom, top, effective thickness}
        List<List<double[]>> bands = List.of(new ArrayList<>(), new ArrayList<>());
        for (int s = 0; s < 2; s++) {
            double h0 = sideLow[s];
            double h1 = sideHigh[s];
            double height = h1 - h0;
            if (!(height > 0.0)) continue;
            // an odd door goes to side 1
            int doors = s == 1 ? (m.doors() + 1) / 2 : m.doors() / 2;
            if (doors > 0 && m.doorWidthM() > 0.0 && m.doorHeightM() > 0.0) {
                double h = Math.min(m.doorHeightM(), height);
                // The door band is centred on the side's height and clipped to it.
                double y0 = 0.5 * (h0 + h1 - h);
                double y1 = y0 + h;
                bands.get(s).add(new double[] {y0, y1, framedThickness(
                        t, direct, m, lengthM, doors, m.doorWidthM(), h, y0 - h0, h1 - y1)});
            }
            if (m.windowShare() > 0.0) {
                double h = 0.5 * height;
                double y0 = h1 - h; // window band in the upper half of the side
                // Roughly square bays, at least one. The band is half the side, so the window
                // share doubles inside it, capped at the full bay. For example, 6 m of length with
                // a 0.5 m band gives 12 bays; a share of 0.3 then gives a clear width of 0.6 * 6 /
                // 12 = 0.3 m each.
                int bays = Math.max(1, (int) Math.round(lengthM / h));
                double c = Math.min(1.0, 2.0 * m.windowShare()) * lengthM / bays;
                bands.get(s).add(new double[] {y0, h1,
                        framedThickness(t, direct, m, lengthM, bays, c, h, y0 - h0, 0.0)});
            }
        }
        // the sill rim and a windscreen roof count as framed openings
        double rimT = cut ? framedThickness(t, direct, m, lengthM, 1, lengthM, rim, 0.0, 0.0) : t;
        double roofT = !cut && windscreenM > 0.0
                ? framedThickness(t, direct, m, windscreenM, 1, windscreenM, roof, 0.0, 0.0)
                : t;
        // line integral of ds/t; side panels are split at the band edges
        double round = 0.0;
        for (int i = 0; i < n; i++) {
            List<double[]> b = kind[i] == 1 ? bands.get(which[i]) : List.of();
            if (kind[i] == 2) round += len[i] / rimT;
            else if (kind[i] == 3) round += len[i] / roofT;
            else if (b.isEmpty()) round += len[i] / t;
            else {
                double[] p = o.get(i);
                double[] q = o.get((i + 1) % n);
                double ya = Math.min(p[0], q[0]);
                double yb = Math.max(p[0], q[0]);
                List<Double> cuts = new ArrayList<>(List.of(ya, yb));
                for (double[] band : b) {
                    for (int e = 0; e < 2; e++) if (band[e] > ya && band[e] < yb) cuts.add(band[e]);
                }
                cuts.sort(null);
                for (int c = 0; c + 1 < cuts.size(); c++) {
                    double y0 = cuts.get(c);
                    double y1 = cuts.get(c + 1);
                    double ym = 0.5 * (y0 + y1);
                    double thick = t;
                    for (double[] band : b) if (ym >= band[0] && ym <= band[1]) thick = Math.min(thick, band[2]);
                    // A side segment is split at band edges, and each piece gets its share of the
                    // length by vertical extent. Where bands overlap, the thinnest one rules.
                    round += len[i] * (y1 - y0) / (yb - ya) / thick;
                }
            }
        }
        // Bredt's closed-cell constant, floored by the open-section value so that very thin or cut
        // sections keep some stiffness.
        return Math.max(4.0 * area * area / round, open);
    }

    /**
     * Effective shear thickness of a panel cut by {@code count} openings of width {@code c} and height
     * {@code h} over {@code lengthM}: the compliance of the chords beside the openings, the posts between them
     * and the web, never more than the plain skin.
     */
    static double framedThickness(double shear, double direct, Module m, double lengthM,
                                  int count, double c, double h, double eLo, double eHi) {
        // Missing or zero-size openings leave the plain skin.
        if (!(count > 0 && c > 0.0 && h > 0.0 && lengthM > 0.0)) return shear;
        double a = lengthM / count;
        // An opening wider than its pitch is capped at the pitch, which leaves no post (w = 0).
        double o = Math.min(c, a);
        double w = a - o;
        // frame taken as a flange of depth d
        double af = m.frameAreaM2();
        // Flange depth from the frame area. For example, 4e-4 m^2 over 4 * 2 mm of skin gives d =
        // 0.05 m.
        double d = af / (4.0 * m.skinM());
        double own = af * d * d / 6.0;
        double chords = chord(direct, eLo, af, own) + chord(direct, eHi, af, own);
        double post = direct * w * w * w / 12.0 + 2.0 * (own + af * 0.25 * (w + d) * (w + d));
        double web = shear * w + af;
        double e = m.modulusPa();
        double g = shearModulusPa(e);
        // Three compliance terms: chords bending across the opening, posts bending between
        // openings, and web shear.
        double compliance = h * o * o * o / (12.0 * e * chords * a)
                + 2.0 * a * h * h / (12.0 * e * post)
                + a / (g * web);
        // The compliance is turned back into a shear thickness, never above the plain skin.
        return Math.min(shear, 1.0 / (g * compliance));
    }

    /** Second moment of a skin strip of height e together with a frame flange, about their common centroid. */
    private static double chord(double t, double e, double af, double own) {
        double strip = t * e;
        double total = strip + af;
        if (!(total > 0.0)) return 0.0;
        // The flange sits at 0 and the strip's centroid at -e/2, so the shared centroid lies
        // between them. With e = 0 only the flange's own term is left.
        double yc = -0.5 * e * strip / total;
        return t * e * e * e / 12.0 + strip * (0.5 * e + yc) * (0.5 * e + yc) + own + af * yc * yc;
    }

    // ------------------------------------------------------------------------
    // Hull bottom loads
    // ------------------------------------------------------------------------

    /**
     * Bottom slamming pressure, never below the minimum pressure.
     *
     * @param massKg         mass, kg
     * @param waterlineM     waterline length, m
     * @param chineBeamM     chine beam, m
     * @param deadriseDeg    deadrise angle, degrees
     * @param speedKnots     speed, knots
     * @param designCategory design category factor
     * @return bottom pressure, Pa
     */
    public static double bottomPressurePa(double massKg, double waterlineM, double chineBeamM,
                                          double deadriseDeg, double speedKnots, double designCategory) {
        double kdyn = dynamicLoadFactor(massKg, waterlineM, chineBeamM, deadriseDeg, speedKnots);
        // The pressure formulas work in kPa, with a 7 kPa floor; the final factor of 1000 gives
        // Pa.
        double base = 0.1 * massKg / (waterlineM * chineBeamM) * (1.0 + Math.sqrt(designCategory) * kdyn);
        double minimum = Math.max(0.45 * Math.pow(massKg, 0.33) + 0.9 * waterlineM * designCategory, 7.0);
        return 1000.0 * Math.max(base, minimum);
    }

    /**
     * Dynamic load factor: the lesser of a hull-shape impact term and a speed-over-mass cap, never negative.
     */
    public static double dynamicLoadFactor(double massKg, double waterlineM, double chineBeamM,
                                           double deadriseDeg, double speedKnots) {
        double v = speedKnots;
        double b = chineBeamM;
        double k1 = 0.32 * (waterlineM / (10.0 * b) + 0.084) * (50.0 - deadriseDeg) * v * v * b * b / massKg;
        double k2 = 0.5 * v / Math.pow(massKg, 0.17);
        // Deadrise above 50 degrees makes k1 negative, and it is then clamped to zero.
        return Math.max(Math.min(k1, k2), 0.0);
    }

    /**
     * Plate thickness between stiffeners: <b>t = b * sqrt(p / (2 * S))</b> with b the stiffener spacing,
     * p the design pressure and S the allowable stress.
     *
     * @param pressurePa  design pressure, Pa
     * @param shortSideM  spacing between stiffeners, m
     * @param designStressPa allowable design stress, Pa
     * @return plate thickness, m
     */
    public static double plateThicknessM(double pressurePa, double shortSideM, double designStressPa) {
        // For example, b = 0.3 m, p = 50 kPa and S = 100 MPa give about 4.7 mm.
        return shortSideM * Math.sqrt(0.5 * pressurePa / designStressPa);
    }

    private static int nearest(double[] x, double at) {
        int best = 0;
        for (int i = 1; i < x.length; i++) {
            // The strict comparison sends ties to the lower index.
            if (Math.abs(x[i] - at) < Math.abs(x[best] - at)) best = i;
        }
        return best;
    }

    private static void check(BodyShape shape, List<Module> modules) {
        // Only the counts are compared, not the contents.
        if (modules.size() != shape.modules().size()) {
            throw new IllegalArgumentException("One structure per module");
        }
    }
}
