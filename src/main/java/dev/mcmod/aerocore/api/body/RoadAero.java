package dev.mcmod.aerocore.api.body;

import dev.mcmod.aerocore.api.FlightAtmosphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.aero.Wing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Aerodynamics for the parts of a car that sit close to the ground: the underbody
 * with its diffuser, dam and splitter, rear wings, fences and bluff parts.
 *
 * <p>The underbody is modelled as a channel between the floor and the ground, fed
 * through the gap under the nose; a diffuser recovers pressure at the rear. Rear
 * wings use a table of lift and drag coefficients over the angle of attack,
 * prepared once with a panel solution.</p>
 */
public final class RoadAero {

    // =====================================================================
    // Defaults
    // =====================================================================

    /** Inlet loss coefficient of the gap under the nose. */
    public static final double K_IN = 0.3;

    /** Base pressure coefficient of the floor. */
    public static final double C_PB = -0.15;

    /** Friction coefficient of a rough floor. */
    public static final double ROUGH = 0.07;
    /** Friction coefficient of a smooth floor. */
    public static final double SMOOTH = 0.045;

    /** Peak efficiency of the diffuser. */
    public static final double ETA_DIFFUSER = 0.85;

    /** Diffuser angle in degrees at which the efficiency is halved. */
    public static final double THETA_STALL = 18.0;

    /** Area ratio scale of the diffuser efficiency loss. */
    public static final double AR_STALL = 2.5;

    /** Share of the diffuser efficiency left on a rough floor. */
    public static final double ROUGH_RECOVERY = 0.3;

    /** Loss coefficient of the wheels in the channel. */
    public static final double K_WHEELS = 1.0;

    /** Share of the diffuser efficiency left with wheels in the channel. */
    public static final double WHEEL_RECOVERY = 0.4;

    /** Scale of the side leakage against the floor length. */
    public static final double LEAK = 1.0;

    public static final double SPLITTER_TOP = 0.5;

    // --- Detail devices ---------------------------------------------------

    /** Drag coefficient of the dam. */
    public static final double CD_DAM = 0.4;
    /** Reach of the dam's wake along the floor, in dam depths. */
    public static final double DAM_REACH = 10.0;
    /** Pressure coefficient of the dam's wake on the floor. */
    public static final double DAM_WAKE = -0.3;

    /** Downforce and drag coefficients of a fence, on its area. */
    public static final double FENCE_LIFT = 3.0;
    public static final double FENCE_DRAG = 0.6;

    public static final double CD_TUBE = 1.2;

    public static final double CD_BLUFF = 1.0;
    public static final double CD_SHIELDED = 0.4;

    /** Floor height up to which the underbody works fully. */
    public static final double FADE_FROM = 0.5;

    /** Floor height from which the underbody no longer works. */
    public static final double FADE_TO = 1.0;

    /** Smallest gap used in the channel. */
    public static final double MIN_GAP = 0.005;

    // =====================================================================
    // Wing table grid
    // =====================================================================

    /** Speed at which the wing tables are prepared. */
    static final double TABLE_SPEED = 30.0;
    /**
     * The tables cover -20 to 30 degrees in 1 degree steps, which gives 51 entries per wing.
     */
    static final double TABLE_FROM = -20.0;
    static final double TABLE_TO = 30.0;
    static final double TABLE_STEP = 1.0;

    // =====================================================================
    // The elements and their dimensions
    // =====================================================================

    /** One part of the car that is integrated on its own. */
    public sealed interface Element permits Underbody, RearWing, Fence, Bluff {}

    /**
     * The underbody of a car, in car coordinates.
     *
     * @param frontXM         front end of the floor
     * @param rearXM          rear end of the floor, where the diffuser ends
     * @param widthM          width of the floor
     * @param floorYM         height of the floor plane
     * @param diffuserLengthM axial length of the diffuser, zero without diffuser
     * @param diffuserAngleDeg expansion angle of the diffuser
     * @param sealing         how well the sides are sealed, 0 to 1
     * @param damDepthM       depth of the dam under the nose, zero without dam
     * @param splitterLengthM length of the splitter, zero without splitter
     * @param splitterWidthM  width of the splitter, zero without splitter
     * @param smooth          whether the floor is smooth
     */
    public record Underbody(double frontXM, double rearXM, double widthM, double floorYM,
                            double diffuserLengthM, double diffuserAngleDeg, double sealing,
                            double damDepthM, double splitterLengthM, double splitterWidthM,
                            boolean smooth) implements Element {
        public Underbody {
            // The front end has the larger x, since air from ahead moves along -x. The negated
            // comparisons also reject NaN.
            if (!(frontXM > rearXM) || !(widthM > 0) || !Double.isFinite(floorYM))
                throw new IllegalArgumentException("A floor has a length and a width");
            // The diffuser must be strictly shorter than the floor, so the flat part ahead of it
            // always has a positive length.
            if (!(diffuserLengthM >= 0) || diffuserLengthM >= frontXM - rearXM)
                throw new IllegalArgumentException("The diffuser is shorter than the floor");
            // Below 45 degrees the tangent used for the diffuser area ratio stays below one.
            if (!(diffuserAngleDeg >= 0) || !(diffuserAngleDeg < 45))
                throw new IllegalArgumentException("Diffuser angle 0 to 45 degrees");
            if (!(sealing >= 0) || !(sealing <= 1))
                throw new IllegalArgumentException("Sealing 0 to 1");
            if (!(damDepthM >= 0) || !(splitterLengthM >= 0) || !(splitterWidthM >= 0))
                throw new IllegalArgumentException("Dam and splitter sizes are not negative");
        }

        /** Where the flat floor ends and the diffuser begins. */
        public double diffuserStartXM() { return rearXM + diffuserLengthM; }
    }

    /**
     * A rear wing.
     *
     * @param quarterChordM the quarter-chord point in car coordinates, where the forces act
     * @param spanM         span
     * @param chordM        chord
     * @param angleDeg      angle of the wing
     * @param camber        section camber, fraction of the chord
     * @param thickness     section thickness, fraction of the chord
     * @param endplateHeightM height of the end plates, zero without end plates
     * @param designHeightM height of the wing above the ground
     */
    public record RearWing(Vec3d quarterChordM, double spanM, double chordM, double angleDeg,
                           double camber, double thickness, double endplateHeightM,
                           double designHeightM) implements Element {
        public RearWing {
            Objects.requireNonNull(quarterChordM, "quarterChordM");
            if (!(spanM > 0) || !(chordM > 0) || !(thickness > 0) || !(thickness < 0.4)
                    || !(camber >= 0) || !(camber < 0.12))
                throw new IllegalArgumentException(
                        "A wing has a span, a chord, a thickness of 0 to 40 % and a camber of 0 to 12 %");
            if (!Double.isFinite(angleDeg) || !(endplateHeightM >= 0) || !(designHeightM > 0))
                throw new IllegalArgumentException("Bad wing angle, end plates or height");
        }

        public double areaM2() { return spanM * chordM; }
    }

    /**
     * A fence.
     *
     * @param atM       point the forces act at
     * @param widthM    width of the fence
     * @param heightM   height of the fence
     */
    public record Fence(Vec3d atM, double widthM, double heightM) implements Element {
        public Fence {
            Objects.requireNonNull(atM, "atM");
            if (!(widthM > 0) || !(heightM > 0))
                throw new IllegalArgumentException("A fence has a width and a height");
        }
    }

    /**
     * A bluff part, measured by the area that faces the airflow.
     *
     * @param atM            point the force acts at
     * @param frontalAreaM2  frontal area
     * @param dragCoefficient drag coefficient, for example {@code CD_BLUFF} or {@code CD_SHIELDED}
     */
    public record Bluff(Vec3d atM, double frontalAreaM2, double dragCoefficient) implements Element {
        public Bluff {
            Objects.requireNonNull(atM, "atM");
            if (!(frontalAreaM2 >= 0) || !(dragCoefficient >= 0))
                throw new IllegalArgumentException("Area and drag coefficient are not negative");
        }
    }

    /** Height of a point above the ground. */
    @FunctionalInterface
    public interface Heights {
        double heightM(Vec3d pointM);
    }

    /**
     * Result of a run.
     *
     * @param force    summed force
     * @param moment   summed moment about the origin
     * @param downforceN downforce, the negative y force
     * @param dragN    force along the flow direction
     */
    public record Loads(Vec3d force, Vec3d moment, double downforceN, double dragN) {
        public static final Loads NONE = new Loads(Vec3d.ZERO, Vec3d.ZERO, 0, 0);
    }

    // =====================================================================

    private final List<Element> elements;

    /** One table per {@link RearWing}, in {@code elements} order. */
    private volatile WingTable[] tables;

    public RoadAero(List<? extends Element> elements) {
        // List.copyOf rejects null elements and keeps the order, so table index i always matches
        // element i.
        this.elements = List.copyOf(elements);
    }

    public List<Element> elements() { return elements; }

    public boolean isEmpty() { return elements.isEmpty(); }

    /** Prepares the wing tables ahead of use. */
    public void warmUp() { tables(); }

    /** Builds the wing tables once, on first use. */
    private WingTable[] tables() {
        // Double-checked locking: the array is filled completely before it is written to the
        // volatile field, so other threads never see a partly built table set.
        WingTable[] t = tables;
        if (t == null) {
            synchronized (this) {
                t = tables;
                if (t == null) {
                    // Slots of elements that are not rear wings stay null; they are only read for
                    // RearWing elements.
                    t = new WingTable[elements.size()];
                    for (int i = 0; i < t.length; i++)
                        if (elements.get(i) instanceof RearWing w) t[i] = WingTable.of(w);
                    tables = t;
                }
            }
        }
        return t;
    }

    /**
     * Total loads of the elements.
     *
     * @param airVel  air velocity in car coordinates
     * @param densityKgM3 air density
     * @param heights height query, per point
     */
    public Loads loads(Vec3d airVel, double densityKgM3, Heights heights) {
        double speed = airVel.length();
        // The negated comparisons also return no loads for a NaN speed or density.
        if (elements.isEmpty() || !(speed > 1e-6) || !(densityKgM3 > 0)) return Loads.NONE;

        WingTable[] t = tables();
        // The underbody and fences only work with air coming from the front.
        double forward = Math.max(0, -airVel.x());
        double qForward = 0.5 * densityKgM3 * forward * forward;
        double q = 0.5 * densityKgM3 * speed * speed;
        Vec3d flow = airVel.scale(1 / speed);

        List<Vec3d[]> parts = new ArrayList<>();   // [point, force] per part
        for (int i = 0; i < elements.size(); i++) {
            switch (elements.get(i)) {
                case Underbody u -> { if (qForward > 0) underbody(u, qForward, heights, parts, true, true); }
                // Never null here, since a table was built for exactly this index.
                case RearWing w -> t[i].add(w, airVel, q, parts);
                case Fence f -> {
                    // Drag and downforce from the fence area.
                    if (qForward > 0) {
                        double a = f.widthM() * f.heightM();
                        // Fence drag points along -x and its downforce along -y, both scaled by
                        // the forward dynamic pressure, not by the full flow.
                        parts.add(new Vec3d[] { f.atM(),
                                new Vec3d(-FENCE_DRAG * qForward * a,
                                          -FENCE_LIFT * qForward * a, 0) });
                    }
                }
                // Bluff drag points along the full flow direction with the full dynamic pressure.
                case Bluff b -> parts.add(new Vec3d[] { b.atM(),
                        flow.scale(q * b.frontalAreaM2() * b.dragCoefficient()) });
            }
        }
        return sum(parts, flow);
    }

    private static Loads sum(List<Vec3d[]> parts, Vec3d flow) {
        Vec3d force = Vec3d.ZERO, moment = Vec3d.ZERO;
        for (Vec3d[] p : parts) {
            force = force.add(p[1]);
            // Each part adds r × F about the origin; drag is the force projected on the unit flow
            // direction.
            moment = moment.add(p[0].cross(p[1]));
        }
        return new Loads(force, moment, -force.y(), force.dot(flow));
    }

    /** The underbody alone at one speed and density, with the flow along -x. */
    static Loads floorAlone(Underbody u, double speedMps, double densityKgM3,
                            Heights heights, boolean wheels) {
        List<Vec3d[]> parts = new ArrayList<>();
        // Without the detail step no plain floor is subtracted, so this gives the full floor
        // loads.
        underbody(u, 0.5 * densityKgM3 * speedMps * speedMps, heights, parts, wheels, false);
        return sum(parts, new Vec3d(-1, 0, 0));
    }

    // =====================================================================
    // The coefficients
    // =====================================================================

    /** Pressure coefficients of the channel and its squared relative velocity. */
    record Channel(double floorCp, double diffuserCp, double velocity2, double inletCp) {}

    /** Coefficients of the channel between floor and ground. */
    static Channel channel(double frontGapM, double rearGapM, double damM, double diffuserM,
                           double angleDeg, double flatM, boolean smooth, boolean wheels) {
        // The lower bound keeps gaps positive when the floor touches or dips below the ground, so
        // the ratios below stay finite.
        double hf = Math.max(frontGapM, MIN_GAP);
        double hr = Math.max(rearGapM, MIN_GAP);

        // The dam narrows the inlet.
        double hIn = Math.max(hf - damM, MIN_GAP);
        double hm = 0.5 * (hf + hr);
        double ratio = hm / hIn;
        // Example: gaps of 0.1 m and a 0.05 m dam give ratio 2 and kInlet = 0.3 × 4 + 1 = 2.2.
        double kInlet = K_IN * ratio * ratio + (ratio - 1) * (ratio - 1);
        double kWheels = wheels ? K_WHEELS : 0;
        // Example: a smooth 2 m flat part over a 0.1 m mean gap gives 0.045 × 2 / 0.2 = 0.45.
        double kFriction = (smooth ? SMOOTH : ROUGH) * Math.max(flatM, 0) / (2 * hm);

        // Pressure recovery of the diffuser, reduced for steep angles, large area
        // ratios, wheels and a rough floor.
        double recovery = 0;
        if (diffuserM > 0 && angleDeg > 0) {
            // Area ratio of the diffuser exit to its start. Example: hr 0.1 m with a 0.5 m
            // diffuser at 10 degrees gives about 1.88.
            double ar = (hr + diffuserM * Math.tan(Math.toRadians(angleDeg))) / hr;
            // At THETA_STALL the angle term is 2, halving the peak efficiency.
            double eta = ETA_DIFFUSER / (1 + Math.pow(angleDeg / THETA_STALL, 4))
                    / (1 + Math.pow((ar - 1) / AR_STALL, 3));
            if (wheels) eta *= WHEEL_RECOVERY;
            if (!smooth) eta *= ROUGH_RECOVERY;
            recovery = eta * (1 - 1 / (ar * ar));
        }

        // Recovery stays below ETA_DIFFUSER and kInlet is always positive, so the denominator
        // stays above 0.15 and v2 below about 7.7.
        double v2 = 1.15 / (1 + kInlet + kWheels + kFriction - recovery);
        // The diffuser adds suction to the floor.
        double floor = C_PB - recovery * v2;
        // Inlet pressure, limited below.
        double inlet = Math.max(1 - 1.3 * v2 * ratio * ratio, -3.0);
        // The diffuser pressure is taken midway between the floor value and the base pressure.
        return new Channel(floor, 0.5 * (floor + C_PB), v2, inlet);
    }

    /** Adds the forces of the underbody to {@code out}. */
    static void underbody(Underbody u, double q, Heights heights, List<Vec3d[]> out,
                          boolean wheels, boolean detail) {
        double xd = u.diffuserStartXM();
        double flat = u.frontXM() - xd;
        double total = u.frontXM() - u.rearXM();

        // Gaps at the front and at the start of the diffuser.
        double hf = heights.heightM(new Vec3d(u.frontXM(), u.floorYM(), 0));
        double hr = heights.heightM(new Vec3d(xd, u.floorYM(), 0));

        // The effect fades out with the floor height.
        double fade = fade(0.5 * (hf + hr));
        if (fade <= 0) return;

        double b = u.widthM();
        double qf = q * fade;
        Vec3d flatAt = new Vec3d(0.5 * (u.frontXM() + xd), u.floorYM(), 0);
        Vec3d diffuserAt = new Vec3d(0.5 * (xd + u.rearXM()), u.floorYM(), 0);
        boolean diffuser = u.diffuserLengthM() > 0 && u.diffuserAngleDeg() > 0;

        Channel kit = channel(hf, hr, u.damDepthM(), u.diffuserLengthM(), u.diffuserAngleDeg(),
                flat, u.smooth(), wheels);

        // Share of the floor that acts as sealed. Example: width 1.8 m, length 4 m and sealing 0.5
        // give 1.8 / 3.8 ≈ 0.47; full sealing gives 1.
        double sealed = b / (b + LEAK * total * (1 - u.sealing()));
        double lambda = u.smooth() ? SMOOTH : ROUGH;

        // Friction acts on the flat part only when there is a diffuser, else on the whole floor.
        double rubbed = diffuser ? flat : total;
        // Friction drag points along -x; the floor coefficient is negative, so the y force is
        // downforce.
        out.add(new Vec3d[] { flatAt, new Vec3d(
                -qf * 0.25 * lambda * kit.velocity2() * b * rubbed,
                qf * sealed * kit.floorCp() * b * flat, 0) });
        // Without a diffuser angle the rear part carries the floor pressure.
        if (diffuser)
            out.add(new Vec3d[] { diffuserAt,
                    new Vec3d(0, qf * sealed * kit.diffuserCp() * b * u.diffuserLengthM(), 0) });
        else if (u.diffuserLengthM() > 0)
            out.add(new Vec3d[] { diffuserAt,
                    new Vec3d(0, qf * sealed * kit.floorCp() * b * u.diffuserLengthM(), 0) });

        if (u.damDepthM() > 0) {
            // Drag of the dam itself.
            out.add(new Vec3d[] { new Vec3d(u.frontXM(), u.floorYM() - 0.5 * u.damDepthM(), 0),
                    new Vec3d(-qf * CD_DAM * b * u.damDepthM(), 0, 0) });
            // The wake zone is capped at the flat length so it never reaches into the diffuser.
            double reach = Math.min(DAM_REACH * u.damDepthM(), flat);
            // Extra suction in the wake behind the dam, never less than none.
            double zone = Math.min(DAM_WAKE - sealed * kit.floorCp(), 0);
            out.add(new Vec3d[] { new Vec3d(u.frontXM() - 0.5 * reach, u.floorYM(), 0),
                    new Vec3d(0, qf * zone * b * reach, 0) });
        }
        if (u.splitterLengthM() > 0 && u.splitterWidthM() > 0) {
            double area = u.splitterLengthM() * u.splitterWidthM();
            // The splitter force acts ahead of the floor front at the dam bottom; it is downforce
            // while the inlet coefficient is below 0.5.
            out.add(new Vec3d[] { new Vec3d(u.frontXM() + 0.5 * u.splitterLengthM(),
                    u.floorYM() - u.damDepthM(), 0),
                    new Vec3d(0, qf * area * (kit.inletCp() - 0.5), 0) });
        }

        // Only loads() asks for detail; floorAlone stops here.
        if (!detail) return;

        // Take away what a plain rough floor without diffuser would give.
        Channel plain = channel(hf, hr, 0, 0, 0, total, false, wheels);
        // The plain floor counts as unsealed; subtracting it leaves the gain over a plain rough
        // floor at the same gaps and fade.
        double open = b / (b + LEAK * total);
        Vec3d plainAt = new Vec3d(0.5 * (u.frontXM() + u.rearXM()), u.floorYM(), 0);
        out.add(new Vec3d[] { plainAt, new Vec3d(
                qf * 0.25 * ROUGH * plain.velocity2() * b * total,
                -qf * open * plain.floorCp() * b * total, 0) });
    }

    /** Weight of the underbody by its height above the ground: full below, none above, linear between. */
    static double fade(double heightM) {
        // Also returns zero for NaN. Example: 0.75 m gives (1 - 0.75) / 0.5 = 0.5.
        if (!(heightM < 1)) return 0;
        return heightM <= FADE_FROM ? 1 : (1 - heightM) / (1 - FADE_FROM);
    }

    /** End plate factor {@code 1/(1+1.9h/b)} on the induced drag of a wing. */
    public static double endplateFactor(double heightM, double spanM) {
        // Example: 0.2 m end plates on a 1.4 m span give about 0.79. Negative heights count as
        // zero.
        return 1 / (1 + 1.9 * Math.max(heightM, 0) / spanM);
    }

    // =====================================================================

    /** Lift and drag coefficients of one wing as a table over the angle of attack. */
    static final class WingTable {
        final double[] cl;
        final double[] cd;

        private WingTable(double[] cl, double[] cd) { this.cl = cl; this.cd = cd; }

        static WingTable of(RearWing w) {
            Airfoil section = Airfoil.naca4(w.camber(), 0.4, w.thickness());
            Wing wing = new Wing(new Wing.Planform(w.spanM(), w.chordM(), w.chordM(), 0, 0, 0, 0, true),
                    section, section, List.of());
            // Ground and end plate factors combined, capped at one.
            double factor = Math.min(1, FlightAtmosphere.inducedDragFactor(w.designHeightM(), w.spanM())
                    * endplateFactor(w.endplateHeightM(), w.spanM()));

            int n = (int) Math.round((TABLE_TO - TABLE_FROM) / TABLE_STEP) + 1;
            double[] cl = new double[n];
            double[] cd = new double[n];
            // q includes the wing area, so the tables hold coefficients on that area at sea level
            // density.
            double q = 0.5 * Wing.Air.SEA_LEVEL.densityKgM3() * TABLE_SPEED * TABLE_SPEED * w.areaM2();

            double[] state = null;   // Each step starts from the previous solution.
            // Sweeps start at 0 degrees (index 20) and go up to the top, then restart cold from 0
            // down to the bottom; 0 degrees is solved twice.
            int from = (int) Math.round((0 - TABLE_FROM) / TABLE_STEP);
            for (int i = from; i < n; i++) state = point(wing, factor, i, q, cl, cd, state);
            state = null;
            for (int i = from; i >= 0; i--) state = point(wing, factor, i, q, cl, cd, state);
            return new WingTable(cl, cd);
        }

        private static double[] point(Wing wing, double factor, int i, double q,
                                      double[] cl, double[] cd, double[] warm) {
            double alpha = Math.toRadians(TABLE_FROM + i * TABLE_STEP);
            Wing.Solution s = wing.solve(TABLE_SPEED, alpha, 0, Wing.Air.SEA_LEVEL, null,
                    factor, warm);
            Vec3d lift = new Vec3d(Math.sin(alpha), Math.cos(alpha), 0);
            // Unit vectors of lift and drag for a flow tilted by alpha; drag is taken along the
            // flow.
            Vec3d along = new Vec3d(-Math.cos(alpha), Math.sin(alpha), 0);
            cl[i] = s.force().dot(lift) / q;
            cd[i] = s.force().dot(along) / q;
            return s.strength();
        }

        /** {@code [cl, cd]} at an angle of attack, clamped to the table range. */
        double[] at(double alphaDeg) {
            double x = (Math.clamp(alphaDeg, TABLE_FROM, TABLE_TO) - TABLE_FROM) / TABLE_STEP;
            // Capping i keeps i + 1 in range; at exactly 30 degrees it uses the last segment with
            // f = 1. Example: 5.3 degrees gives x = 25.3, i = 25, f = 0.3.
            int i = Math.min((int) x, cl.length - 2);
            double f = x - i;
            return new double[] { cl[i] + f * (cl[i + 1] - cl[i]), cd[i] + f * (cd[i + 1] - cd[i]) };
        }

        void add(RearWing w, Vec3d airVel, double q, List<Vec3d[]> out) {
            double planar = Math.hypot(airVel.x(), airVel.y());
            if (!(planar > 1e-6)) return;   // No flow in the wing's plane.
            // Angle of attack = wing angle minus flow angle.
            double flowUp = Math.toDegrees(Math.atan2(airVel.y(), -airVel.x()));
            double[] c = at(w.angleDeg() - flowUp);
            Vec3d along = new Vec3d(airVel.x() / planar, airVel.y() / planar, 0);
            // For air along -x, up is +y, so a positive table lift coefficient gives downforce.
            Vec3d up = new Vec3d(along.y(), -along.x(), 0);
            double s = q * w.areaM2();
            // Lift across the flow, drag along it.
            out.add(new Vec3d[] { w.quarterChordM(),
                    up.scale(-c[0] * s).add(airVel.scale(c[1] * s / airVel.length())) });
        }
    }
}
