/*
 * Models a finite wing as spanwise strips, each carrying a horseshoe vortex, and turns per-strip
 * freestream velocities into total force, moment and per-strip diagnostics. The constructor lays
 * out strip geometry at cosine-spaced stations and fills the influence arrays once; they are never
 * changed afterwards. The public solve overloads convert flow, altitude or an induced factor, and
 * control inputs into per-strip deflections. They then reach one private solver. That solver
 * iterates strip circulations with Newton steps, a halving line search and a damped least-squares
 * fallback until each strip's vortex lift matches its blended section lift. A final pass sums
 * lift, profile drag and moments.
 */
package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.FlightAtmosphere;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Finite wing solved as a nonlinear vortex lattice over cosine-spaced strips.
 *
 * <p>Each strip carries a horseshoe vortex on its quarter-chord line. All strip circulations are solved
 * together by Newton iteration with a line search and a Levenberg-Marquardt fallback, so that the
 * Kutta-Joukowski lift of each strip matches the lift from its section polar at the local induced flow.
 * Section coefficients are interpolated between the root and tip polars along the span and include
 * control-surface deflections. The influence matrices depend only on the geometry and are built once.
 */
public final class Wing {
    /** Default number of cosine-spaced strips per half span. */
    public static final int STRIPS = 12;

    /**
     * Iteration cap used only for a quick solve with a usable warm start; every other solve gets
     * COLD_ITERATIONS.
     */
    private static final int ITERATIONS = 12;
    private static final int COLD_ITERATIONS = 40;
    /**
     * Both tolerances are relative: the solver multiplies them by vmax² times wing area over strip
     * count before comparing with the RMS residual.
     */
    private static final double TOLERANCE = 1.0e-6;
    private static final double WARM_TOLERANCE = 1.0e-4;
    /**
     * Forward-difference step for the section lift slope in the Jacobian: 0.25 degree expressed in
     * radians.
     */
    private static final double DERIVATIVE_STEP = Math.toRadians(0.25);

    /** Planform with incidence and linear twist from root to tip. */
    public record Planform(double spanM, double rootChordM, double tipChordM, double sweepDeg,
                           double dihedralDeg, double incidenceDeg, double twistDeg, boolean mirrored) {
        /**
         * The negated comparisons reject NaN as well as out-of-range values, and the finite check
         * on the sum catches any infinite length. Keeping sweep strictly below 75 degrees keeps
         * its tangent finite in quarterChord.
         */
        public Planform {
            if (!(spanM > 0) || !(rootChordM > 0) || !(tipChordM > 0) || !Double.isFinite(spanM + rootChordM + tipChordM))
                throw new IllegalArgumentException("Span and chords must be positive");
            if (!(Math.abs(sweepDeg) < 75 && Math.abs(dihedralDeg) <= 60 && Math.abs(incidenceDeg) <= 30 && Math.abs(twistDeg) <= 30))
                throw new IllegalArgumentException("Sweep, dihedral, incidence or twist out of range");
        }

        /** Span sampled by the geometry and flow solver; full span for an unmirrored wing. */
        public double semiSpanM() { return mirrored ? spanM / 2 : spanM; }
        /**
         * Trapezoid over the sampled span, doubled for a mirrored wing; for example span 10,
         * chords 2 and 1, mirrored gives 2·5·1.5 = 15 m².
         */
        public double areaM2() { return (mirrored ? 2 : 1) * semiSpanM() * (rootChordM + tipChordM) / 2; }
        /** Geometric aspect ratio from the sampled span and trapezoidal area. */
        public double aspectRatio() { double b = 2 * semiSpanM(); return b * b / (2 * semiSpanM() * (rootChordM + tipChordM) / 2); }
        public double taper() { return tipChordM / rootChordM; }
        /**
         * Mean aerodynamic chord of a linear taper; root 2 with taper 0.5 gives 2/3·2·1.75/1.5 ≈
         * 1.556 m.
         */
        public double meanChordM() { double l = taper(); return 2.0 / 3.0 * rootChordM * (1 + l + l * l) / (1 + l); }
    }

    /**
     * Trailing-edge control surface over a span range. Positive normalized input deflects it down by
     * {@link #downDeg}, negative input deflects it up by {@link #upDeg}. Antisymmetric surfaces take the
     * opposite input on the positive side of a mirrored wing.
     */
    public record ControlSurface(String role, SectionPolar.FlapType type, double chordFraction, double fromEta,
                                 double toEta, double downDeg, double upDeg, boolean antisymmetric) {
        /**
         * Negated range tests also reject NaN travel, chord fraction and span bounds.
         */
        public ControlSurface {
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(type, "type");
            if (!(chordFraction > 0) || chordFraction > .6) throw new IllegalArgumentException("Control surface chord fraction must be in (0, 0.6]");
            if (!(fromEta >= 0 && toEta <= 1 && toEta > fromEta)) throw new IllegalArgumentException("Control surface span range must lie in [0, 1]");
            if (!(downDeg >= 0 && downDeg <= 80 && upDeg >= 0 && upDeg <= 80)) throw new IllegalArgumentException("Control surface travel must be in [0, 80] deg");
        }

        /**
         * A non-finite input counts as neutral. A negative input times upDeg gives a negative
         * angle, so -0.5 with 20 degrees up travel returns -10 degrees in radians (about -0.175).
         */
        public double deflection(double input) {
            double x = Math.clamp(Double.isFinite(input) ? input : 0, -1, 1);
            return Math.toRadians(x >= 0 ? x * downDeg : x * upDeg);
        }
    }

    /** One spanwise strip of the lattice. */
    public record Strip(Vec3d a, Vec3d b, Vec3d point, double chordM, double areaM2,
                        Vec3d aft, Vec3d normal, double eta, int side) {}

    /**
     * All per-strip arrays below share the strip index k assigned in constructor order.
     */
    private final Planform planform;
    private final SectionPolar root;
    private final SectionPolar tip;
    private final List<ControlSurface> surfaces;
    private final int n;
    private final double[][] points;
    private final double[][] segments;
    private final double[][] aftAxes;
    private final double[][] normals;
    private final double[][] spanAxes;
    private final double[] chordN;
    private final double[] areaN;
    private final double[] eta;
    private final int[] side;
    /**
     * Index into surfaces of the first control surface whose span range covers the strip's
     * mid-station, or -1 when none does.
     */
    private final int[] surface;
    /**
     * Flat layout: component axis of the velocity induced at strip i by unit circulation on strip
     * j sits at 3·(i·n+j)+axis.
     */
    private final double[] influence;      // [strip][source][xyz], induced velocity per unit circulation
    private final double[] influenceCross; // induced velocity crossed with the strip's bound segment
    /**
     * These three hold the influence vector projected on strip i's aft, normal and span axes,
     * indexed i·n+j.
     */
    private final double[] influenceAft;
    private final double[] influenceNormal;
    private final double[] influenceSpan;
    private final List<Strip> strips;

    /**
     * Uses the default strip count per half span.
     */
    public Wing(Planform planform, Airfoil root, Airfoil tip, List<ControlSurface> surfaces) {
        this(planform, root, tip, surfaces, STRIPS);
    }

    public Wing(Planform planform, Airfoil root, Airfoil tip, List<ControlSurface> surfaces, int stripsPerHalf) {
        this.planform = Objects.requireNonNull(planform, "planform");
        this.root = SectionPolar.of(Objects.requireNonNull(root, "root"));
        // A tip equal to the root reuses the same polar object, which lets section() skip blending
        // through its reference comparison.
        this.tip = root.equals(Objects.requireNonNull(tip, "tip")) ? this.root : SectionPolar.of(tip);
        this.surfaces = List.copyOf(surfaces);
        if (stripsPerHalf < 2 || stripsPerHalf > 64) throw new IllegalArgumentException("Strips per half must be 2..64");
        int h = stripsPerHalf;
        // A mirrored wing doubles the strips, so n runs from 4 to 128.
        n = planform.mirrored ? 2 * h : h;
        points = new double[n][];
        segments = new double[n][];
        aftAxes = new double[n][];
        normals = new double[n][];
        spanAxes = new double[n][];
        chordN = new double[n];
        areaN = new double[n];
        eta = new double[n];
        side = new int[n];
        surface = new int[n];
        // Two endpoints per strip, bound vortex running from ends[2k] to ends[2k+1].
        double[][] ends = new double[2 * n][];
        List<Strip> list = new ArrayList<>();
        int k = 0;
        // The left side (s = -1) is built first, so for a mirrored wing strips run from the left
        // tip to the root and then from the root to the right tip.
        for (int s : planform.mirrored ? new int[]{-1, 1} : new int[]{1}) {
            for (int q = 0; q < h; q++) {
                // On the left side idx counts down, so q = 0 is the outermost strip.
                int idx = s < 0 ? h - 1 - q : q;
                double e0 = station(idx, h), e1 = station(idx + 1, h), em = .5 * (e0 + e1);
                // On the left side the endpoints swap, so a is outboard and b inboard. Since z =
                // s·y, every bound segment then points toward +z on both sides.
                double[] a = quarterChord(s < 0 ? e1 : e0, s), b = quarterChord(s < 0 ? e0 : e1, s), mid = quarterChord(em, s);
                double[] seg = sub(b, a), span = unit(seg);
                double[] back = {-1, 0, 0};
                double along = dot(back, span);
                // Removes the spanwise part of the -x direction, so the aft axis stays
                // perpendicular to a swept or dihedral segment.
                double[] aft0 = unit(new double[]{back[0] - along * span[0], back[1] - along * span[1], back[2] - along * span[2]});
                double[] normal0 = unit(cross(aft0, span));
                // Twist varies linearly with the mid-station eta, not with physical span.
                double twist = Math.toRadians(planform.incidenceDeg + planform.twistDeg * em);
                double ct = Math.cos(twist), st = Math.sin(twist);
                // Rotates the aft and normal axes together by the twist angle in their own plane;
                // the two stay orthonormal.
                double[] aft = {ct * aft0[0] - st * normal0[0], ct * aft0[1] - st * normal0[1], ct * aft0[2] - st * normal0[2]};
                double[] normal = {st * aft0[0] + ct * normal0[0], st * aft0[1] + ct * normal0[1], st * aft0[2] + ct * normal0[2]};
                double c = planform.rootChordM + (planform.tipChordM - planform.rootChordM) * em;
                // along is the component of -x on the span axis, so cosSweep is the sine of the
                // angle between them.
                double cosSweep = Math.sqrt(Math.max(0, 1 - along * along)); // chord normal to the swept strip
                points[k] = mid;
                segments[k] = seg;
                aftAxes[k] = aft;
                normals[k] = normal;
                spanAxes[k] = span;
                chordN[k] = c * cosSweep;
                // Area normal to the strip is the normal chord times the full segment length, used
                // by the residual and force pass.
                areaN[k] = chordN[k] * norm(seg);
                eta[k] = em;
                side[k] = s;
                ends[2 * k] = a;
                ends[2 * k + 1] = b;
                surface[k] = -1;
                for (int i = 0; i < this.surfaces.size(); i++) {
                    ControlSurface cs = this.surfaces.get(i);
                    // The first matching surface wins; a later overlapping surface never controls
                    // this strip.
                    if (em >= cs.fromEta && em <= cs.toEta) {
                        surface[k] = i;
                        break;
                    }
                }
                // Uses only the segment's z extent, so dihedral and sweep do not enlarge the
                // reported area.
                double plan = c * Math.abs(seg[2]); // projected planform area
                list.add(new Strip(vec(a), vec(b), vec(mid), c, plan, vec(aft), vec(normal), em, s));
                k++;
            }
        }
        strips = List.copyOf(list);
        influence = new double[3 * n * n];
        influenceCross = new double[3 * n * n];
        influenceAft = new double[n * n];
        influenceNormal = new double[n * n];
        influenceSpan = new double[n * n];
        // Trailing legs run along -x, the direction of the zero-angle freestream built by the
        // uniform solve overloads.
        double[] down = {-1, 0, 0};
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // A strip's own bound segment is excluded because its control point lies on that
                // segment, where the bound term is singular.
                double[] w = horseshoe(points[i], ends[2 * j], ends[2 * j + 1], down, i == j);
                // Stored so the Jacobian gets the derivative of v×segment without recomputing a
                // cross product per pair.
                double[] c = cross(w, segments[i]);
                int ij = i * n + j;
                System.arraycopy(w, 0, influence, 3 * ij, 3);
                System.arraycopy(c, 0, influenceCross, 3 * ij, 3);
                influenceAft[ij] = dot(w, aftAxes[i]);
                influenceNormal[ij] = dot(w, normals[i]);
                influenceSpan[ij] = dot(w, spanAxes[i]);
            }
        }
    }

    /**
     * Cosine spacing from eta 0 at k = 0 to 1 at k = h, clustered toward both ends; h = 4 gives 0,
     * 0.146, 0.5, 0.854, 1.
     */
    private static double station(int k, int h) { return .5 * (1 - Math.cos(Math.PI * k / h)); }

    /**
     * Returns the quarter-chord point as {x aft offset, dihedral height, signed span}. The side
     * sign applies only to the z component, so dihedral raises both sides equally.
     */
    private double[] quarterChord(double e, int s) {
        double y = e * planform.semiSpanM();
        double half = planform.semiSpanM(), d = planform.rootChordM;
        double bend = (Math.sqrt(y * y + d * d) - d) / (Math.sqrt(half * half + d * d) - d) * half;
        return new double[]{-bend * Math.tan(Math.toRadians(planform.sweepDeg)),
                y * Math.tan(Math.toRadians(planform.dihedralDeg)), s * y};
    }

    /**
     * Velocity induced at point by a unit-circulation horseshoe: the first term is the
     * semi-infinite leg leaving b along u, the middle term is the bound segment from a to b, and
     * the last term is the leg at a with opposite sign. A term whose denominator falls below the
     * core is dropped, so points on a leg line get no contribution from it.
     */
    private static double[] horseshoe(double[] point, double[] a, double[] b, double[] u, boolean own) {
        double[] r1 = sub(point, a), r2 = sub(point, b);
        double l1 = norm(r1), l2 = norm(r2);
        double[] out = new double[3];
        double core = 1.0e-9;
        double d2 = l2 * (l2 - dot(u, r2));
        if (d2 > core) {
            double[] c = cross(u, r2);
            for (int k = 0; k < 3; k++) out[k] += c[k] / d2;
        }
        if (!own) {
            double d = l1 * l2 * (l1 * l2 + dot(r1, r2));
            if (Math.abs(d) > core) {
                double[] c = cross(r1, r2);
                for (int k = 0; k < 3; k++) out[k] += (l1 + l2) * c[k] / d;
            }
        }
        double d1 = l1 * (l1 - dot(u, r1));
        if (d1 > core) {
            double[] c = cross(u, r1);
            for (int k = 0; k < 3; k++) out[k] -= c[k] / d1;
        }
        for (int k = 0; k < 3; k++) out[k] /= 4 * Math.PI;
        return out;
    }

    public Planform planform() { return planform; }
    public SectionPolar rootPolar() { return root; }
    public SectionPolar tipPolar() { return tip; }
    public List<ControlSurface> surfaces() { return surfaces; }
    public List<Strip> strips() { return strips; }
    /**
     * Total strip count, twice the strips per half for a mirrored wing; flow arrays passed to
     * solve must have this length.
     */
    public int size() { return n; }

    /** Wing-frame aerodynamic totals plus per-strip diagnostics. */
    public record Solution(Vec3d force, Vec3d moment, Vec3d profileForce, double[] strength,
                           double[] alpha, double[] cl, double[] cd, double[] normalLoad,
                           boolean[] stalled, double residual) {
        /**
         * Fraction of strips flagged as stalled, zero when there are no strips.
         */
        public double stalledShare() {
            int s = 0;
            for (boolean b : stalled) if (b) s++;
            return stalled.length == 0 ? 0 : (double) s / stalled.length;
        }
    }

    public record Air(double densityKgM3, double viscosityPaS, double soundMps) {
        public static final Air SEA_LEVEL = new Air(1.225, 1.789e-5, 340.3);
        /**
         * Zero density is allowed and makes solve return an all-zero solution; NaN fails every
         * test.
         */
        public Air {
            if (!(densityKgM3 >= 0 && viscosityPaS > 0 && soundMps > 0)) throw new IllegalArgumentException("Invalid air");
        }
    }

    /**
     * A non-null warm vector also switches on the quick mode. Warm starting itself happens only
     * when its length equals size().
     */
    public Solution solve(Vec3d[] flow, Air air, Map<String, Double> inputs, double heightM, double[] warm) {
        return solve(flow, air, inputs, heightM, warm, warm != null);
    }

    private Solution solve(Vec3d[] flow, Air air, Map<String, Double> inputs, double heightM, double[] warm, boolean quick) {
        // Any non-finite height, including infinity, means no ground effect and a factor of 1.
        // Otherwise the factor from the full span multiplies every induced velocity.
        double ground = Double.isFinite(heightM)
                ? FlightAtmosphere.inducedDragFactor(heightM, 2 * planform.semiSpanM()) : 1;
        return solveScaled(flow, air, inputs, ground, warm, quick);
    }

    private Solution solveScaled(Vec3d[] flow, Air air, Map<String, Double> inputs, double inducedFactor,
                                 double[] warm, boolean quick) {
        // The flow array must hold one entry per strip in constructor order.
        if (flow.length != n) throw new IllegalArgumentException("Need one flow velocity per strip");
        double[] vinf = new double[3 * n];
        for (int i = 0; i < n; i++) {
            vinf[3 * i] = flow[i].x();
            vinf[3 * i + 1] = flow[i].y();
            vinf[3 * i + 2] = flow[i].z();
        }
        double[] delta = new double[n];
        // A null input map or a missing role leaves the surface neutral. side is 1 for every strip
        // of an unmirrored wing, so an antisymmetric surface there always gets the negated input.
        for (int i = 0; i < n; i++) {
            if (surface[i] >= 0) {
                ControlSurface cs = surfaces.get(surface[i]);
                double input = inputs == null ? 0 : inputs.getOrDefault(cs.role, 0.0);
                delta[i] = cs.deflection(cs.antisymmetric && side[i] > 0 ? -input : input);
            }
        }
        return solve(vinf, air, delta, inducedFactor, warm, quick);
    }

    /** Steady query with uniform flow at the given angle of attack and sideslip. */
    public Solution solve(double speedMps, double alpha, double beta, Air air, Map<String, Double> inputs) {
        return solve(speedMps, alpha, beta, air, inputs, null);
    }

    /** Steady uniform-flow query that starts from a previous strip circulation vector when one is given. */
    public Solution solve(double speedMps, double alpha, double beta, Air air, Map<String, Double> inputs,
                          double[] previous) {
        // At zero alpha and beta the flow is (-speed, 0, 0); positive alpha adds a +y component
        // and positive beta a -z component.
        Vec3d f = new Vec3d(-Math.cos(alpha) * Math.cos(beta), Math.sin(alpha) * Math.cos(beta),
                -Math.sin(beta)).scale(speedMps);
        Vec3d[] flow = new Vec3d[n];
        Arrays.fill(flow, f);
        // An infinite height gives an induced factor of 1. quick is false, so a previous vector
        // only seeds the solve while the cold iteration cap and tight tolerance still apply.
        return solve(flow, air, inputs, Double.POSITIVE_INFINITY, previous, false);
    }

    /** Steady uniform-flow query with an explicit induced-drag multiplier. */
    public Solution solve(double speedMps, double alpha, double beta, Air air, Map<String, Double> inputs,
                          double inducedFactor, double[] previous) {
        // The negated test also rejects NaN.
        if (!(inducedFactor > 0) || inducedFactor > 1) throw new IllegalArgumentException("Induced factor is in (0, 1]");
        Vec3d f = new Vec3d(-Math.cos(alpha) * Math.cos(beta), Math.sin(alpha) * Math.cos(beta),
                -Math.sin(beta)).scale(speedMps);
        Vec3d[] flow = new Vec3d[n];
        Arrays.fill(flow, f);
        return solveScaled(flow, air, inputs, inducedFactor, previous, false);
    }

    private Solution solve(double[] vinf, Air air, double[] delta, double ground, double[] warm, boolean quick) {
        double[] g = new double[n], alphaOut = new double[n], clOut = new double[n], cdOut = new double[n],
                loadOut = new double[n];
        boolean[] stalledOut = new boolean[n];
        double vmax = 0;
        // vmax is the largest freestream speed over all strips; it sets the Mach number, the
        // residual scale and the circulation clamp.
        for (int i = 0; i < n; i++) vmax = Math.max(vmax, Math.sqrt(dot3(vinf, i, vinf, i)));
        // No flow or zero density yields zero force and zero circulation without iterating.
        if (!(vmax > 1e-6 && air.densityKgM3 > 0))
            return new Solution(Vec3d.ZERO, Vec3d.ZERO, Vec3d.ZERO, g, alphaOut, clOut, cdOut, loadOut, stalledOut, 0);

        // sup ramps from 0 at Mach 1 to 1 at Mach 1.2; Mach 1.1 gives 0.5.
        double mach = vmax / air.soundMps(), sup = Math.clamp((mach - 1) / .2, 0, 1);
        double[] tip = tipFactors(mach, sup);
        // From Mach 1.2 upward the induced factor is 0, so each strip sees only its freestream.
        ground *= 1 - sup; // induced velocities fade out in supersonic flow
        boolean warmed = warm != null && warm.length == n;
        boolean fast = quick && warmed;
        if (warmed) System.arraycopy(warm, 0, g, 0, n);
        else for (int i = 0; i < n; i++) {
            double a = vinf[3 * i] * aftAxes[i][0] + vinf[3 * i + 1] * aftAxes[i][1] + vinf[3 * i + 2] * aftAxes[i][2];
            double b = vinf[3 * i] * normals[i][0] + vinf[3 * i + 1] * normals[i][1]
                    + vinf[3 * i + 2] * normals[i][2];
            double speed = Math.sqrt(a * a + b * b);
            g[i] = .5 * speed * chordN[i] * section(i, Math.atan2(b, a), speed, air, delta[i], tip[i])[0];
        }
        double scale = vmax * vmax * planform.areaM2() / n;
        double tolerance = (fast ? WARM_TOLERANCE : TOLERANCE) * scale;
        State st = new State(n);
        residuals(st, g, vinf, air, delta, ground, tip);
        double[] trial = new double[n];
        for (int it = 0; it < (fast ? ITERATIONS : COLD_ITERATIONS) && st.norm > tolerance; it++) {
            double[][] jac = jacobian(st, g, air, delta, ground, tip);
            // The Newton step solves J·step = residual; trial subtracts lambda·step from the
            // circulations.
            double[] step = solveLinear(jac, st.residual);
            State next = null;
            // Tries lambda 1, 0.5, 0.25, 0.125 and 0.0625 and takes the first that lowers the RMS
            // residual. A singular Jacobian gives a null step and goes straight to the fallback.
            for (double lambda = 1, t = 0; step != null && t < 5 && next == null; lambda *= .5, t++) {
                State s2 = trial(g, step, lambda, trial, vinf, air, delta, ground, tip, vmax);
                if (s2.norm < st.norm) next = s2;
            }
            // Fall back to a damped least-squares step when the Newton line search finds no descent.
            if (next == null) next = marquardt(jac, st, g, trial, vinf, air, delta, ground, tip, vmax);
            // When neither search lowers the residual, iteration stops with the last accepted
            // circulations.
            if (next == null) break;
            st = next;
            // Each trial call overwrites the shared trial buffer, and both searches return on
            // their first success. The buffer therefore holds exactly the accepted circulations at
            // this point.
            System.arraycopy(trial, 0, g, 0, n);
        }

        double[] force = new double[3], moment = new double[3], profile = new double[3];
        for (int i = 0; i < n; i++) {
            double[] vi = st.velocity[i];
            double vs = dot(vi, spanAxes[i]);
            // Only flow in the section plane counts; the spanwise component is removed.
            double[] perp = {vi[0] - vs * spanAxes[i][0], vi[1] - vs * spanAxes[i][1], vi[2] - vs * spanAxes[i][2]};
            double pp = dot(perp, perp);
            // Strips with no in-plane flow add nothing, and their diagnostics stay zero.
            if (pp < 1.0e-12) continue;
            double speed = Math.sqrt(pp);
            double[] c = st.coefficients[i];
            double q = .5 * air.densityKgM3 * pp * areaN[i];
            // Lift acts perpendicular to both the local velocity and the bound segment; profile
            // drag acts along the in-plane flow.
            double[] liftDir = unit(cross(vi, segments[i]));
            double[] f = new double[3];
            for (int k = 0; k < 3; k++) {
                double drag = q * c[1] * perp[k] / speed;
                f[k] = q * c[0] * liftDir[k] + drag;
                force[k] += f[k];
                profile[k] += drag;
            }
            double[] r = cross(points[i], f);
            // Adds the section pitching moment, dynamic pressure times area times normal chord
            // times c[2], about the strip's span axis.
            for (int k = 0; k < 3; k++) moment[k] += r[k] + q * chordN[i] * c[2] * spanAxes[i][k];
            alphaOut[i] = st.alpha[i];
            clOut[i] = c[0];
            cdOut[i] = c[1];
            // A strip is flagged as stalled when the fourth section coefficient falls below 0.7.
            stalledOut[i] = c[3] < .7;
            // Normal force per metre of bound segment.
            loadOut[i] = dot(f, normals[i]) / norm(segments[i]);
        }
        // The returned strength is the live circulation array, suitable as the next warm start.
        // The residual is divided by the same scale used for the tolerance.
        return new Solution(vec(force), vec(moment), vec(profile), g, alphaOut, clOut, cdOut, loadOut, stalledOut,
                st.norm / scale);
    }

    /**
     * Holds everything derived from one circulation vector: local velocities, section
     * coefficients, residuals, angles, in-plane speeds and the RMS residual.
     */
    private static final class State {
        final double[][] velocity, coefficients;
        final double[] residual, alpha, speed;
        double norm;

        State(int n) {
            velocity = new double[n][];
            coefficients = new double[n][];
            residual = new double[n];
            alpha = new double[n];
            speed = new double[n];
        }
    }

    /**
     * Clamps each circulation to ±3·vmax·chordN. With vmax 50 and normal chord 1.2, the limit is
     * ±180.
     */
    private State trial(double[] g, double[] step, double lambda, double[] trial, double[] vinf, Air air,
                        double[] delta, double ground, double[] tip, double vmax) {
        for (int i = 0; i < n; i++) {
            double limit = 3 * vmax * chordN[i];
            trial[i] = Math.clamp(g[i] - lambda * step[i], -limit, limit);
        }
        State s2 = new State(n);
        residuals(s2, trial, vinf, air, delta, ground, tip);
        return s2;
    }

    /**
     * Levenberg-Marquardt fallback: builds JᵀJ and Jᵀr once, then raises mu from 1e-3 to 1e5 by
     * factors of 10 (nine tries). Each try adds diagonal damping scaled by that diagonal entry,
     * and the first full step that lowers the residual is returned.
     */
    private State marquardt(double[][] jac, State st, double[] g, double[] trial, double[] vinf, Air air,
                            double[] delta, double ground, double[] tip, double vmax) {
        double[][] jtj = new double[n][n];
        double[] jtr = new double[n];
        for (int k = 0; k < n; k++) {
            double[] row = jac[k];
            double r = st.residual[k];
            for (int i = 0; i < n; i++) {
                if (row[i] == 0) continue;
                jtr[i] += row[i] * r;
                for (int j = 0; j < n; j++) jtj[i][j] += row[i] * row[j];
            }
        }
        for (double mu = 1.0e-3; mu <= 1.0e5; mu *= 10) {
            double[][] a = new double[n][];
            for (int i = 0; i < n; i++) {
                a[i] = jtj[i].clone();
                a[i][i] += mu * Math.max(jtj[i][i], 1.0e-12);
            }
            double[] step = solveLinear(a, jtr);
            if (step == null) continue;
            State next = trial(g, step, 1, trial, vinf, air, delta, ground, tip, vmax);
            if (next.norm < st.norm) return next;
        }
        return null;
    }

    /**
     * Local velocity is the freestream plus the induced factor times the influence sum. The
     * residual is 2|v×s|·Γ minus |v⊥|²·area·cl, which is the Kutta-Joukowski strip lift minus the
     * section lift, both multiplied by 2/ρ.
     */
    private void residuals(State st, double[] g, double[] vinf, Air air, double[] delta, double ground, double[] tip) {
        double norm = 0;
        for (int i = 0; i < n; i++) {
            double x = vinf[3 * i], y = vinf[3 * i + 1], z = vinf[3 * i + 2];
            int base = 3 * i * n;
            for (int j = 0; j < n; j++) {
                double gj = ground * g[j];
                x += influence[base + 3 * j] * gj;
                y += influence[base + 3 * j + 1] * gj;
                z += influence[base + 3 * j + 2] * gj;
            }
            double[] vi = {x, y, z};
            st.velocity[i] = vi;
            double[] w = cross(vi, segments[i]);
            double wn = norm(w);
            double sv = dot(vi, spanAxes[i]);
            // The floor at zero absorbs rounding when the velocity is almost purely spanwise.
            double pp = Math.max(dot(vi, vi) - sv * sv, 0);
            double a = dot(vi, aftAxes[i]), b = dot(vi, normals[i]);
            double alpha = Math.atan2(b, a), speed = Math.sqrt(pp);
            double[] c = section(i, alpha, speed, air, delta[i], tip[i]);
            st.alpha[i] = alpha;
            st.speed[i] = speed;
            st.coefficients[i] = c;
            // Zero for a strip exactly when its vortex lift equals its section lift.
            st.residual[i] = 2 * wn * g[i] - pp * areaN[i] * c[0];
            norm += st.residual[i] * st.residual[i];
        }
        st.norm = Math.sqrt(norm / n);
    }

    /**
     * Differentiates each residual with respect to every circulation: |w|, in-plane speed squared
     * and angle all change through the induced velocities. The cl slope comes from a forward
     * difference at unchanged speed, and the diagonal also gets the direct 2|w| term.
     */
    private double[][] jacobian(State st, double[] g, Air air, double[] delta, double ground, double[] tip) {
        double[][] jac = new double[n][n];
        for (int i = 0; i < n; i++) {
            double[] vi = st.velocity[i], w = cross(vi, segments[i]);
            double wn = norm(w), sv = dot(vi, spanAxes[i]);
            double pp = st.speed[i] * st.speed[i];
            double a = dot(vi, aftAxes[i]), b = dot(vi, normals[i]);
            double cl = st.coefficients[i][0];
            double slope = (section(i, st.alpha[i] + DERIVATIVE_STEP, st.speed[i], air, delta[i], tip[i])[0]
                    - cl) / DERIVATIVE_STEP;
            double ab = a * a + b * b;
            double[] row = jac[i];
            for (int j = 0; j < n; j++) {
                int ij = i * n + j;
                // Gradient of |v×s|: w·(influence×s)/|w|, using the stored cross products.
                double dw = wn > 1.0e-12 ? ground * (w[0] * influenceCross[3 * ij] + w[1] * influenceCross[3 * ij + 1]
                        + w[2] * influenceCross[3 * ij + 2]) / wn : 0;
                double dpp = 2 * ground * (vi[0] * influence[3 * ij] + vi[1] * influence[3 * ij + 1]
                        + vi[2] * influence[3 * ij + 2] - sv * influenceSpan[ij]);
                // Derivative of atan2(b, a), which is (a·db − b·da)/(a² + b²).
                double da = ab > 1.0e-12 ? ground * (a * influenceNormal[ij] - b * influenceAft[ij]) / ab : 0;
                row[j] = 2 * dw * g[i] - dpp * areaN[i] * cl - pp * areaN[i] * slope * da;
            }
            row[i] += 2 * wn;
        }
        return jac;
    }

    private double[] section(int i, double alpha, double speed, Air air, double delta, double liftFactor) {
        // Reynolds and Mach numbers use the in-plane speed and the chord normal to the strip.
        double re = air.densityKgM3 * speed * chordN[i] / air.viscosityPaS;
        double mach = speed / air.soundMps();
        ControlSurface cs = surface[i] < 0 ? null : surfaces.get(surface[i]);
        SectionPolar.FlapType type = cs == null ? null : cs.type;
        double cf = cs == null ? 0 : cs.chordFraction;
        double[] r = root.flappedCoefficients(alpha, re, mach, type, cf, delta);
        if (tip != root) {
            double[] t = tip.flappedCoefficients(alpha, re, mach, type, cf, delta);
            double weight = eta[i];
            // Lift, drag and moment are linearly blended by eta, while the fourth coefficient
            // takes the smaller of the two polars. At eta 0.25, root cl 1.0 and tip cl 0.8 give
            // 0.95.
            r = new double[]{r[0] + weight * (t[0] - r[0]), r[1] + weight * (t[1] - r[1]),
                    r[2] + weight * (t[2] - r[2]), Math.min(r[3], t[3])};
        }
        // The tip factor scales lift and moment but leaves drag unchanged.
        if (liftFactor != 1) r = new double[]{r[0] * liftFactor, r[1], r[2] * liftFactor, r[3]};
        return r;
    }

    /**
     * All factors are 1 up to Mach 1. Above that, each strip moves toward machConeShare of its
     * distance from the tip times beta over the local chord. At Mach 1.2 with eta 0.9, semi-span 5
     * and chord 1.1, the argument is about 0.30 and the factor about 0.66.
     */
    double[] tipFactors(double mach, double sup) {
        double[] k = new double[n];
        Arrays.fill(k, 1);
        if (sup <= 0) return k;
        double beta = Math.sqrt(Math.max(mach * mach - 1, 0));
        for (int i = 0; i < n; i++) {
            double c = planform.rootChordM + (planform.tipChordM - planform.rootChordM) * eta[i];
            k[i] = 1 - sup * (1 - machConeShare(
                    (1 - eta[i]) * planform.semiSpanM() * beta / c));
        }
        return k;
    }

    /** Lift share kept by a strip near a supersonic tip: 1 outside the tip Mach cone, falling to 0 at the tip. */
    public static double machConeShare(double a) {
        // At a = 1 the formula gives exactly 1, so it joins the constant branch continuously; a =
        // 0.5 gives about 0.82.
        if (a >= 1) return 1;
        if (!(a > 0)) return 0;
        return 2 / Math.PI * (Math.asin(Math.sqrt(a)) + Math.sqrt(a * (1 - a)));
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double dot3(double[] a, int i, double[] b, int j) {
        return a[3 * i] * b[3 * j] + a[3 * i + 1] * b[3 * j + 1] + a[3 * i + 2] * b[3 * j + 2];
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] a) {
        double l = norm(a);
        return l > 0 ? new double[]{a[0] / l, a[1] / l, a[2] / l} : new double[3];
    }

    private static Vec3d vec(double[] a) {
        return new Vec3d(a[0], a[1], a[2]);
    }

    /**
     * Gaussian elimination with partial pivoting on copies, so the caller's arrays stay unchanged.
     * It returns null for a near-zero pivot or a non-finite result, which callers treat as having
     * no step.
     */
    private static double[] solveLinear(double[][] a0, double[] b0) {
        int n = b0.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) a[i] = a0[i].clone();
        double[] b = b0.clone();
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int i = c + 1; i < n; i++) if (Math.abs(a[i][c]) > Math.abs(a[piv][c])) piv = i;
            if (Math.abs(a[piv][c]) < 1.0e-300) return null;
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            double tb = b[c];
            b[c] = b[piv];
            b[piv] = tb;
            for (int i = c + 1; i < n; i++) {
                double f = a[i][c] / a[c][c];
                if (f == 0) continue;
                for (int j = c; j < n; j++) a[i][j] -= f * a[c][j];
                b[i] -= f * b[c];
            }
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double s = b[i];
            for (int j = i + 1; j < n; j++) s -= a[i][j] * x[j];
            x[i] = s / a[i][i];
        }
        for (double d : x) if (!Double.isFinite(d)) return null;
        return x;
    }
}
