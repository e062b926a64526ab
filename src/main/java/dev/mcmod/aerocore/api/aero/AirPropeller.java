package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.PropellerCoefficients;
import dev.mcmod.aerocore.api.PropellerModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Blade-element-momentum propellers, computed from first principles.
 *
 * <p>Each blade station solves the axial- and angular-momentum balance of its annulus for the inflow
 * angle {@code phi}, with Prandtl tip and hub losses; the inflow angle is found by a bracketed
 * false-position search. Where no momentum solution exists the station is read in the undisturbed stream.
 *
 * <p>Precompute once via {@link #tabulate(Grid)}, which tabulates thrust and torque coefficients over
 * pitch setting, Mach number and advance angle.
 */
public final class AirPropeller {

    /** Number of blade-element stations from hub to tip. */
    public static final int STATIONS = 20;
    /** Number of steps of the outward search for a sign change of the residual. */
    private static final int SEARCH = 90;
    /** Iteration cap of the false-position refinement. */
    private static final int FALSE_POSITION = 40;
    /** Step of the outward inflow-angle search. */
    private static final double STEP = Math.toRadians(2.0);
    private final Geometry g;
    private final SectionPolar rootPolar;
    private final SectionPolar tipPolar;

    /** A blade's shape, pitch and section airfoils; tables are built from this. */
    public record Geometry(
            int blades,
            /** Tip-to-tip diameter. */
            double diameterM,
            /** Hub radius as a fraction of the full radius. */
            double hubRatio,
            /** Chord at the hub, as a fraction of the diameter. */
            double rootChordRatio,
            /** Chord at the tip, as a fraction of the diameter. */
            double tipChordRatio,
            /** Geometric pitch over diameter; the helix angle at radius fraction x is atan(pitchRatio/(PI*x)). */
            double pitchRatio,
            /** Total geometric twist across the span, in degrees: negative decreases pitch toward the tip, positive increases it. */
            double twistDeg,
            /** Section airfoil at the hub. */
            Airfoil root,
            /** Section airfoil at the tip. */
            Airfoil tip) {

        public Geometry {
            // Limits on blade count, hub ratio, chord, pitch and twist. Any value outside these
            // ranges throws.
            if (blades < 2 || blades > 8) throw new IllegalArgumentException("Blade count must be 2..8");
            if (!(diameterM > 0 && hubRatio > 0.05 && hubRatio < 0.5))
                throw new IllegalArgumentException("Diameter or hub ratio out of range");
            if (!(rootChordRatio > 0 && rootChordRatio < 0.5 && tipChordRatio > 0 && tipChordRatio < 0.5))
                throw new IllegalArgumentException("Chord ratios must be in (0, 0.5)");
            if (!(pitchRatio > 0.1 && pitchRatio < 4 && Math.abs(twistDeg) <= 30))
                throw new IllegalArgumentException("Pitch ratio or twist out of range");
            Objects.requireNonNull(root, "root");
            Objects.requireNonNull(tip, "tip");
        }

        /** The blade angle at radius fraction {@code x}: the helix angle of the pitch plus the linear twist. */
        public double bladeAngle(double x) {
            // The twist term is zero at the hub and reaches twistDeg at x = 1.
            return Math.atan(pitchRatio / (Math.PI * x))
                    + Math.toRadians(twistDeg) * (x - hubRatio) / (1 - hubRatio);
        }

        /** Chord at radius fraction {@code x}, linear from root to tip. */
        public double chordRatio(double x) {
            return rootChordRatio + (tipChordRatio - rootChordRatio) * (x - hubRatio) / (1 - hubRatio);
        }

        /** Activity factor of one blade, by midpoint integration from hub to tip. */
        public double activityFactor() {
            double sum = 0;
            int k = 200;
            for (int i = 0; i < k; i++) {
                double x = hubRatio + (i + 0.5) * (1 - hubRatio) / k;
                sum += chordRatio(x) * x * x * x * (1 - hubRatio) / k;
            }
            // 6250 = 100000/16, the activity-factor scaling of ∫(c/D)x³dx.
            return 6250 * sum;
        }

        /** Geometric solidity: total blade area over disk area. */
        public double solidity() {
            double sum = 0;
            int k = 200;
            for (int i = 0; i < k; i++) {
                double x = hubRatio + (i + 0.5) * (1 - hubRatio) / k;
                sum += chordRatio(x) * (1 - hubRatio) / k;
            }
            // With D = 1, blade area per station is c·0.5·dx and the disk area is PI/4. The disk
            // area includes the hub.
            return blades * sum * 0.5 / (Math.PI * 0.25);
        }
    }

    // Radius fraction, chord ratio and blade angle of each station.
    private final double[] x = new double[STATIONS];
    private final double[] chord = new double[STATIONS];
    private final double[] angle = new double[STATIONS];
    /** Tip-polar blend weight, linear from 0 at the hub to 1 at the tip. */
    private final double[] weight = new double[STATIONS];
    private final double width;

    /**
     * Bind a geometry and precompute its stations once.
     *
     * @param geometry blade planform, pitch, and section airfoils
     */
    public AirPropeller(Geometry geometry) {
        this.g = Objects.requireNonNull(geometry, "geometry");
        this.rootPolar = SectionPolar.of(geometry.root());
        // The same airfoil at both ends shares one polar.
        this.tipPolar = geometry.root().equals(geometry.tip()) ? rootPolar : SectionPolar.of(geometry.tip());
        this.width = (1 - geometry.hubRatio()) / STATIONS;
        for (int i = 0; i < STATIONS; i++) {
            // Midpoint stations: the first blend weight is 0.5/20 = 0.025, not 0, and the last is
            // 0.975.
            x[i] = geometry.hubRatio() + (i + 0.5) * width;
            chord[i] = geometry.chordRatio(x[i]);
            angle[i] = geometry.bladeAngle(x[i]);
            weight[i] = (x[i] - geometry.hubRatio()) / (1 - geometry.hubRatio());
        }
    }

    public Geometry geometry() {
        return g;
    }

    /**
     * Thrust and torque coefficients at an advance angle of any direction: angles beyond ±PI/2 are solved
     * as the reversed rotor and negated.
     *
     * @param beta     advance angle, in radians
     * @param setting  pitch added to the blade angle, in radians
     * @param mach     reference Mach number
     * @param reynolds reference Reynolds number per unit chord
     * @return the rotor's coefficients (both signed) at that advance angle
     */
    public PropellerCoefficients sample(double beta, double setting, double mach, double reynolds) {
        // IEEEremainder folds beta into [-PI, PI]. Past ±PI/2 the flow meets the rotor from
        // behind, so the angle is shifted by PI and the result negated. For example, 3PI/4 is
        // solved as -PI/4.
        double b = Math.IEEEremainder(beta, 2 * Math.PI);
        if (b > Math.PI / 2) return ahead(b - Math.PI, setting, mach, reynolds).negate();
        if (b < -Math.PI / 2) return ahead(b + Math.PI, setting, mach, reynolds).negate();
        return ahead(b, setting, mach, reynolds);
    }

    /**
     * Classic propeller coefficients at advance ratio J, with the flow referenced to the 70%-radius section.
     *
     * @return {ct, cp, eta} with zero efficiency outside a positive-thrust, positive-power point
     */
    public double[] classic(double advanceRatio, double setting, double tipSpeedMps, Wing.Air air) {
        // Tip speed is PI·n·D, so dividing by PI gives n·D; then v = J·n·D.
        double nd = tipSpeedMps / Math.PI;
        double v = advanceRatio * nd;
        // 2.199114857512855 = 0.7·PI, the speed ratio of the 70%-radius section
        double vr = Math.hypot(v, 2.199114857512855 * nd);
        PropellerCoefficients c = sample(Math.atan2(v, 2.199114857512855 * nd), setting, vr / air.soundMps(),
                air.densityKgM3() * vr * g.diameterM() / air.viscosityPaS());
        // 4.836106156533785 = (0.7·PI)^2
        double k = Math.PI * (advanceRatio * advanceRatio + 4.836106156533785) / 8;
        double ct = c.thrust() * k;
        double cp = 2 * Math.PI * c.torque() * k;
        return new double[]{ct, cp, cp > 0 && ct > 0 ? advanceRatio * ct / cp : 0};
    }

    // ---- the ahead-flight solution ----

    private PropellerCoefficients ahead(double beta, double setting, double mach, double reynolds) {
        double va = Math.sin(beta);
        // This omega makes the tangential speed at r = 0.35 (70% of the unit-diameter radius)
        // equal cos(beta), so the 70% section always sees a resultant speed of 1.
        double omega = 2 * Math.cos(beta) / 0.7;

        double thrust = 0, torque = 0;
        for (int i = 0; i < STATIONS; i++) {
            // Unit diameter: radius is half the radius fraction, and each station spans 0.5·width
            // of radius.
            double r = 0.5 * x[i];
            double[] load = annulus(i, r, va, omega, setting, mach, reynolds);
            thrust += load[0] * 0.5 * width;
            torque += load[1] * 0.5 * width;
        }
        // PI/8 = ½·1²·PI/4, the dynamic pressure of unit speed times the disk area of a unit
        // diameter.
        double reference = Math.PI / 8;
        return new PropellerCoefficients(thrust / reference, torque / reference);
    }

    /** Axial and torque loads per unit span of station {@code i} at radius {@code r}, for a free-stream speed {@code va}. */
    private double[] annulus(int i, double r, double va, double omega,
                             double setting, double mach, double reynolds) {
        double tangential = omega * r;
        double pitch = angle[i] + setting;
        double solidity = g.blades() * chord[i] / (2 * Math.PI * r);

        // A NaN phi (no rotation, or no root found) drops through to the undisturbed-stream branch
        // below.
        double phi = tangential > 1e-12 ? inflowAngle(i, r, va, tangential, pitch, solidity, mach, reynolds) : Double.NaN;
        double axial, swirl;
        if (Double.isNaN(phi)) {
            // No rotation or no momentum solution: the blade sees the undisturbed stream.
            axial = va;
            swirl = tangential;
            phi = Math.atan2(axial, swirl);
        } else {
            // Angular momentum fixes the swirl; the axial flow follows from the inflow angle.
            swirl = tangential / (1 + factors(i, phi, r, pitch, solidity, Math.hypot(va, tangential), mach, reynolds)[1]);
            axial = swirl * Math.tan(phi);
        }

        double w = Math.hypot(axial, swirl);
        double[] c = section(i, pitch - phi, w, mach, reynolds);
        double normal = c[0] * Math.cos(phi) - c[1] * Math.sin(phi);
        double tangent = c[0] * Math.sin(phi) + c[1] * Math.cos(phi);
        double scale = 0.5 * w * w * g.blades() * chord[i];
        // These are loads per unit span; torque is the tangential force times the radius.
        return new double[]{scale * normal, scale * tangent * r};
    }

    /**
     * The inflow angle as a root of the momentum residual, searched outward from the undisturbed inflow
     * angle in both directions until the residual changes sign.
     *
     * @return the root nearest the undisturbed inflow angle, or {@code NaN} when none is found
     */
    private double inflowAngle(int i, double r, double va, double tangential, double pitch,
                               double solidity, double mach, double reynolds) {
        double target = Math.atan2(va, tangential);
        double w = Math.hypot(va, tangential);
        // just under PI/2
        double limit = 1.5707953267948966;
        double center = Math.clamp(target, -limit, limit);
        double fc = residual(i, center, r, va, tangential, pitch, solidity, w, mach, reynolds);
        // An exact zero at the undisturbed angle is already a root.
        if (fc == 0) return center;

        double upPrev = center, upVal = fc;
        double downPrev = center, downVal = fc;
        // Steps of 2° alternate above and below the centre, so the first sign change found is the
        // one nearest the undisturbed angle. Steps past ±limit are skipped.
        for (int k = 1; k <= SEARCH; k++) {
            double d = STEP * k;
            for (int side = 0; side < 2; side++) {
                double phi = side == 0 ? center + d : center - d;
                if (phi > limit || phi < -limit) continue;
                double value = residual(i, phi, r, va, tangential, pitch, solidity, w, mach, reynolds);
                // A NaN point leaves the previous valid point in place, so a bracket may span a
                // region where the residual diverged.
                if (Double.isNaN(value)) continue;
                double prev = side == 0 ? upPrev : downPrev;
                double prevVal = side == 0 ? upVal : downVal;
                // A NaN residual at the centre blocks bracketing on a side until a valid point has
                // been recorded there. A zero residual counts as positive.
                if (!Double.isNaN(prevVal) && (prevVal < 0) != (value < 0)) {
                    double root = falsePosition(i, prev, prevVal, phi, value, r, va, tangential,
                            pitch, solidity, w, mach, reynolds);
                    // If the refinement fails, the search continues outward for a further sign
                    // change.
                    if (!Double.isNaN(root)) return root;
                }
                if (side == 0) {
                    upPrev = phi;
                    upVal = value;
                } else {
                    downPrev = phi;
                    downVal = value;
                }
            }
        }
        return Double.NaN;
    }

    /** The standard false-position (Regula Falsi) scheme with Illinois halving, to a mixed tolerance. */
    private double falsePosition(int i, double a, double fa, double b, double fb, double r, double va,
                                 double tangential, double pitch, double solidity, double w, double mach,
                                 double reynolds) {
        int sideKept = 0;
        for (int k = 0; k < FALSE_POSITION; k++) {
            double c = (a * fb - b * fa) / (fb - fa);
            double fc = residual(i, c, r, va, tangential, pitch, solidity, w, mach, reynolds);
            if (Double.isNaN(fc)) return Double.NaN;
            // The residual tolerance scales with the undisturbed speed components, so slow and
            // fast flows converge alike.
            double scale = tangential + Math.abs(va);
            if (Math.abs(fc) <= 1e-9 * scale || Math.abs(b - a) < 1e-10) return c;
            // Illinois step: when the same end is replaced twice in a row, the other end's value
            // is halved to stop one-sided stalls.
            if ((fc < 0) == (fb < 0)) {
                b = c;
                fb = fc;
                if (sideKept == -1) fa *= 0.5;
                sideKept = -1;
            } else {
                a = c;
                fa = fc;
                if (sideKept == 1) fb *= 0.5;
                sideKept = 1;
            }
        }
        // Best available: accept the loose tolerance or give up rather than commit a wrong angle.
        double c = 0.5 * (a + b);
        double fc = residual(i, c, r, va, tangential, pitch, solidity, w, mach, reynolds);
        double scale = tangential + Math.abs(va);
        return Math.abs(fc) <= 1e-6 * scale ? c : Double.NaN;
    }

    /** Momentum-equation residual at inflow angle {@code phi}; its zeroes are the admissible inflow angles. */
    private double residual(int i, double phi, double r, double va, double tangential,
                            double pitch, double solidity, double w, double mach, double reynolds) {
        double[] k = factors(i, phi, r, pitch, solidity, w, mach, reynolds);
        // The negated test also turns a NaN factor into NaN.
        if (!(1 + k[1] > 0)) return Double.NaN; // the swirl factor has diverged here
        return tangential / (1 + k[1]) * (Math.sin(phi) - k[0]) - va * Math.cos(phi);
    }

    /**
     * The momentum equation's axial and tangential induction factors at inflow angle {@code phi}: each the
     * local solidity times the section load through the inflow angle, divided by the annulus's loss factor.
     */
    private double[] factors(int i, double phi, double r, double pitch, double solidity, double w,
                             double mach, double reynolds) {
        double sin = Math.sin(phi), cos = Math.cos(phi);
        // A zero sine would make the loss exponent and the denominator divide by zero. A tiny
        // value carrying phi's sign takes its place.
        if (sin == 0) sin = Math.copySign(1e-12, phi);
        double[] c = section(i, pitch - phi, w, mach, reynolds);
        double normal = c[0] * cos - c[1] * sin;
        double tangent = c[0] * sin + c[1] * cos;
        double loss = loss(r, sin);
        // abs(sin) keeps the loss denominator positive for negative inflow angles.
        double denominator = 4 * loss * Math.abs(sin);
        return new double[]{solidity * normal / denominator, solidity * tangent / (denominator * cos)};
    }

    /**
     * Prandtl's tip-and-hub loss factor at radius {@code r} of a unit-diameter rotor (tip at 0.5, hub at
     * {@code g.hubRatio()/2}), floored at 1e-4.
     */
    private double loss(double r, double sinPhi) {
        // Stations sit at interval midpoints, so r never reaches the tip or hub and both exponents
        // stay finite.
        double tip = 0.5;
        double hub = g.hubRatio() * 0.5;
        double s = Math.abs(sinPhi);
        double tipLoss = (2 / Math.PI) * Math.acos(Math.exp(-g.blades() * (tip - r) / (2 * r * s)));
        double hubLoss = (2 / Math.PI) * Math.acos(Math.exp(-g.blades() * (r - hub) / (2 * hub * s)));
        // The floor stops the induction factors from becoming infinite where the loss vanishes.
        return Math.max(tipLoss * hubLoss, 1e-4);
    }

    /**
     * Lift and drag of station {@code i} at incidence {@code alpha}, blending root and tip polars by the
     * station's tip weight. Lift is pulled toward its attached-flow value in proportion to the square of the
     * local chord-to-radius ratio.
     */
    private double[] section(int i, double alpha, double w, double mach, double reynolds) {
        // The Reynolds and Mach numbers are scaled by the local relative speed; chord is a
        // fraction of the unit diameter, so it serves as the length.
        double re = reynolds * w * chord[i];
        double m = mach * w;
        double clAlpha, cd;
        double attached;
        if (tipPolar == rootPolar) {
            // One airfoil along the blade: no blending.
            double[] a = rootPolar.coefficients(alpha, re, m);
            clAlpha = a[0];
            cd = a[1];
            attached = rootPolar.attachedLift(alpha, re, m);
        } else {
            double[] a = rootPolar.coefficients(alpha, re, m);
            double[] b = tipPolar.coefficients(alpha, re, m);
            double t = weight[i];
            clAlpha = a[0] + t * (b[0] - a[0]);
            cd = a[1] + t * (b[1] - a[1]);
            attached = rootPolar.attachedLift(alpha, re, m) * (1 - t) + tipPolar.attachedLift(alpha, re, m) * t;
        }
        // Stations with a large chord-to-radius ratio recover more of the attached-flow lift.
        double cr = 2 * chord[i] / x[i];
        // Only the magnitude is raised, and only when both lifts share a sign; a lower or opposite
        // attached value is ignored.
        if (Math.abs(attached) > Math.abs(clAlpha) && Math.signum(attached) == Math.signum(clAlpha))
            clAlpha += Math.min(1, 3 * cr * cr) * (attached - clAlpha);
        return new double[]{clAlpha, cd};
    }

    /**
     * The constants a tabulation needs: the pitch setting range and resolution, the Mach numbers to cover,
     * and the Reynolds number to read the section polars at.
     */
    public record Grid(double minSetting, double maxSetting, int settings,
                       /** Reference Mach numbers, ascending. */
                       double[] machs,
                       /** Reference Reynolds number per unit chord. */
                       double reynolds) {
        public Grid {
            // Up to 31 evenly spaced settings; a single setting uses minSetting alone.
            if (settings < 1 || settings > 31 || maxSetting < minSetting) throw new IllegalArgumentException("Bad setting range");
            if (machs.length < 1) throw new IllegalArgumentException("Need a Mach number");
            // The array is copied, so later changes to the caller's array do not reach the grid.
            machs = machs.clone();
        }

        double setting(int k) {
            // The settings == 1 case avoids dividing by zero.
            return settings == 1 ? minSetting : minSetting + (maxSetting - minSetting) * k / (settings - 1);
        }
    }

    /** Advance angles to tabulate, in radians: 2.5° steps from -45° to 90°, 15° steps elsewhere. */
    static final double[] BETAS = betas();

    /**
     * Yields 10 values from -180° to -60°, 55 from -45° to 90°, and 6 from 105° to 180°: 71 in
     * all, ascending. Both ±180° are included, so every folded angle lies inside the table. The
     * 2.5° steps are exact in binary, so the loop does not drift.
     */
    private static double[] betas() {
        List<Double> b = new ArrayList<>();
        for (int d = -180; d < -45; d += 15) b.add((double) d);
        for (double d = -45; d <= 90; d += 2.5) b.add(d);
        for (int d = 105; d <= 180; d += 15) b.add((double) d);
        double[] out = new double[b.size()];
        for (int i = 0; i < out.length; i++) out[i] = Math.toRadians(b.get(i));
        return out;
    }

    // ---- tabulation ----

    /** Bake the full coefficient table: settings x grid Mach x advance angle. */
    public Table tabulate(Grid grid) {
        // Costs settings × Mach numbers × 71 solutions, each over 20 stations.
        int ns = grid.settings(), nm = grid.machs().length, nb = BETAS.length;
        double[][][] t = new double[ns][nm][nb];
        double[][][] q = new double[ns][nm][nb];
        for (int s = 0; s < ns; s++) {
            for (int m = 0; m < nm; m++) {
                for (int b = 0; b < nb; b++) {
                    PropellerCoefficients c = sample(BETAS[b], grid.setting(s), grid.machs()[m], grid.reynolds());
                    t[s][m][b] = c.thrust();
                    q[s][m][b] = c.torque();
                }
            }
        }
        return new Table(grid, t, q);
    }

    /** A baked table, and the {@link PropellerModel} sampler over it. */
    public static final class Table {
        private final Grid grid;
        private final double[][][] thrust, torque;

        Table(Grid grid, double[][][] thrust, double[][][] torque) {
            this.grid = grid;
            this.thrust = thrust;
            this.torque = torque;
        }

        public Grid grid() {
            return grid;
        }

        /** A {@link PropellerModel} interpolated at a pitch setting and Mach number. */
        public PropellerModel model(double setting, double mach) {
            double s = grid.settings() == 1 ? 0
                    : Math.clamp((setting - grid.minSetting()) / (grid.maxSetting() - grid.minSetting()) * (grid.settings() - 1),
                    0, grid.settings() - 1);
            // s0 is capped at settings-2 so s1 = s0+1 stays in range. At the top setting this
            // gives ws = 1, not an out-of-range index.
            int s0 = Math.min((int) s, Math.max(grid.settings() - 2, 0));
            int s1 = Math.min(s0 + 1, grid.settings() - 1);
            double ws = s - s0;

            double[] machs = grid.machs();
            int mi = 0;
            while (mi < machs.length - 2 && mach > machs[mi + 1]) mi++;
            int m0 = mi, m1 = Math.min(mi + 1, machs.length - 1);
            double wm = m1 == m0 ? 0 : Math.clamp((mach - machs[m0]) / (machs[m1] - machs[m0]), 0, 1);

            return beta -> {
                double b = Math.IEEEremainder(beta, 2 * Math.PI);
                int k = 0;
                while (k < BETAS.length - 2 && b > BETAS[k + 1]) k++;
                double wb = Math.clamp((b - BETAS[k]) / (BETAS[k + 1] - BETAS[k]), 0, 1);
                return new PropellerCoefficients(blend(thrust, s0, s1, ws, m0, m1, wm, k, wb),
                        blend(torque, s0, s1, ws, m0, m1, wm, k, wb));
            };
        }

        /**
         * Trilinear blend: advance angle first, then Mach, then setting.
         */
        private static double blend(double[][][] a, int s0, int s1, double ws, int m0, int m1, double wm,
                                    int k, double wb) {
            double v00 = lerp(a[s0][m0][k], a[s0][m0][k + 1], wb);
            double v01 = lerp(a[s0][m1][k], a[s0][m1][k + 1], wb);
            double v10 = lerp(a[s1][m0][k], a[s1][m0][k + 1], wb);
            double v11 = lerp(a[s1][m1][k], a[s1][m1][k + 1], wb);
            return lerp(lerp(v00, v01, wm), lerp(v10, v11, wm), ws);
        }

        private static double lerp(double a, double b, double w) {
            return a + w * (b - a);
        }
    }
}
