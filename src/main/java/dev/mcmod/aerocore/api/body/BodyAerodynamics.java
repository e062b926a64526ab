package dev.mcmod.aerocore.api.body;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.gasdynamics.SurfacePressure;

import java.util.List;
import java.util.Objects;

/**
 * The aerodynamics of a fuselage: zero-lift drag from a skin-friction build-up
 * with base, nose-face and rear drag, a supersonic pressure-drag table, the
 * rear-slant lift of a cabin rear, and slender-body and viscous cross-flow
 * forces along the body's stations.
 *
 * @see SectionShape
 */
public final class BodyAerodynamics {

    /**
     * The loads on the body.
     *
     * @param force       the total force, newtons
     * @param moment      the moment of that force about the body origin
     * @param dragN       the force component opposing the local wind, newtons
     * @param liftN       the cross-wind component toward +Y, newtons
     * @param sideN       the cross-wind component toward +Z, newtons
     * @param airspeedMps the airspeed at the centroid
     */
    public record Loads(Vec3d force, Vec3d moment, double dragN, double liftN, double sideN, double airspeedMps) {

        /** No loads. */
        public static final Loads ZERO = new Loads(Vec3d.ZERO, Vec3d.ZERO, 0.0, 0.0, 0.0, 0.0);

    }

    /** Base drag coefficient scale. */
    public static final double BASE_DRAG = 0.042;

    // Cross-flow drag factor by fineness ratio.
    private static final double[][] ETA = {
        {1,       0.53}, {2, 0.57}, {3, 0.62}, {5, 0.62}, {10, 0.68},
        {20,      0.76}, {40, 0.84}, {1e6, 1.0}
    };
    // Cylinder cross-flow drag coefficient by cross-flow Mach number.
    private static final double[][] CDC_MACH = {
        {0, 1.20}, {0.2, 1.20}, {0.4, 1.27}, {0.6, 1.47}, {0.8, 1.50},
        {1.0, 2.00}, {1.2, 1.67}, {1.5, 1.50}, {2.0, 1.42}, {3.0, 1.33}, {4.0, 1.29}, {4.8, 1.27}
    };
    // Drag-crisis factor by cross-flow Reynolds number, read in log10.
    private static final double[][] CDC_REYNOLDS = {
        {2.5e5, 1.0}, {4.5e5, 0.25}, {1e6, 0.5}, {1e7, 0.5}
    };
    // Nose face drag coefficient by nose radius over equivalent diameter.
    private static final double[][] FACE = {
        {0, 0.80}, {0.02, 0.55}, {0.05, 0.35}, {0.10, 0.17}, {0.15, 0.08}, {0.20, 0.04}, {0.30, 0.02}, {10, 0.02}
    };
    // Drag and lift coefficients of a cabin rear by slant angle in degrees.
    private static final double[][] SLANT_DRAG = {
        {0, 0.000}, {5, 0.012}, {10, 0.028}, {12.5, 0.030}, {15, 0.040},
        {20, 0.070}, {25, 0.125}, {30, 0.228}, {31, 0.120}, {35, 0.120}, {40, 0.125}, {90, 0.125},
    };
    /**
     * Keys must ascend. Both slant tables fall sharply between 30 and 31 degrees; lift drops from
     * 0.360 to 0.080.
     */
    private static final double[][] SLANT_LIFT = {
        {0, 0.000}, {10, 0.120}, {20, 0.260}, {25, 0.345}, {30, 0.360},
        {31, 0.080}, {35, 0.000}, {90, 0.000}
    };

    private final BodyShape shape;
    private final BodyShape.Particulars particulars;
    private final double extraDragArea;
    private final double eta;
    private final double faceDrag;
    private final double slantDrag;
    private final double slantLift;
    private final double slantX;
    /** Whether the aft module ends in a cabin section, which brings slant drag
     *  and slant lift instead of upsweep drag. */
    private final boolean carRear;

    // Per-station geometry, in the shape's station order.
    private final double[] x;
    private final double[] y;
    private final double[] width;
    private final double[] height;
    private final double[] squareness;
    private final double[] area;

    // Supersonic pressure drag areas at SUPERSONIC_MACHS, built lazily.
    private volatile double[] supersonic;

    /** The Mach numbers at which the supersonic pressure drag is tabulated. */
    static final double[] SUPERSONIC_MACHS = {
        1.2, 1.3, 1.4, 1.5, 1.6, 1.8, 2.0, 2.2, 2.5, 2.8,
        3.2, 3.6, 4.0, 4.5, 5.0, 6.0, 7.0, 8.0, 10, 12, 15, 20
    };

    /**
     * The first and last modules must be BodyModule instances, or the casts throw
     * ClassCastException. Station geometry is read into arrays once, here.
     */
    public BodyAerodynamics(BodyShape shape, double extraDragAreaM2) {
        this.shape = Objects.requireNonNull(shape, "shape");
        Require.nonnegative(extraDragAreaM2, "Extra drag area");
        this.particulars = shape.particulars();
        this.extraDragArea = extraDragAreaM2;
        this.eta = crossflowEta(particulars.finenessRatio());
        List<BodyShape.Station> st = shape.stations();
        int n = st.size();
        x = new double[n];
        y = new double[n];
        width = new double[n];
        height = new double[n];
        squareness = new double[n];
        area = new double[n];
        for (int i = 0; i < n; i++) {
            BodyShape.Station s = st.get(i);
            x[i] = s.xM();
            y[i] = s.centroidYM();
            width[i] = s.widthM();
            height[i] = s.topM() - s.bottomM();
            area[i] = s.areaM2();
            // Fill of the bounding box: pi/4 for an ellipse, 1 for a rectangle.
            double fill = width[i] * height[i] > 0 ? s.areaM2() / (width[i] * height[i]) : Math.PI / 4;
            // Squareness maps a fill of pi/4 to 0 and a fill of 1 to 1; a fill of 0.9 gives about
            // 0.53. A station of zero size counts as round.
            squareness[i] = Math.clamp((fill - Math.PI / 4) / (1 - Math.PI / 4), 0, 1);
        }
        double frontalArea = Math.max(particulars.frontalAreaM2(), 1e-9);
        // This is the diameter of a circle with the frontal area; 1 m^2 gives 1.128 m.
        double diameter = Math.sqrt(4 * frontalArea / Math.PI);
        BodyModule first = (BodyModule) shape.modules().get(0);
        // This is one minus the size ratio of the nose to the first module's rear. A nose with a
        // quarter of that area gives 0.5, and a nose with no area gives 1. The radius is halved
        // when fullness is under 1.5.
        double grown = 1 - Math.sqrt(Math.min(particulars.noseAreaM2()
            / Math.max(BodyShape.area(first.rear().outline()), 1e-12), 1));
        double radius = Math.min(first.lengthM(), grown * 0.5 * diameter)
            * (first.fullness() >= 1.5 ? 1.0 : 0.5);
        // The coefficient is weighted by the nose's share of the frontal area, capped at one. A
        // smaller radius over diameter reads a higher coefficient.
        this.faceDrag = Math.min(particulars.noseAreaM2() / frontalArea, 1) * table(FACE, radius / diameter);
        int last = shape.modules().size() - 1;
        this.carRear = ((BodyModule) shape.modules().get(last)).rear() instanceof SectionShape.Cabin;
        // A negative slant counts as none.
        double slant = Math.max(particulars.rearSlantDeg(), 0);
        this.slantDrag = carRear ? table(SLANT_DRAG, slant) : 0.0;
        this.slantLift = carRear ? table(SLANT_LIFT, slant) : 0.0;
        // Slant lift acts at the middle of the last module.
        this.slantX = 0.5 * (shape.moduleFrontX(last) + shape.moduleRearX(last));
    }

    public BodyShape shape() {
        return shape;
    }

    /** Turbulent flat-plate skin-friction coefficient with a compressibility
     *  correction; the Reynolds number is floored at 1e4. */
    public static double skinFriction(double reynolds, double mach) {
        // The floor keeps log10 of the Reynolds number at 4 or more, so the denominator never
        // reaches zero. At 1e7 and Mach 0 the result is about 0.0030.
        double re = Math.max(reynolds, 1e4);
        return 0.455 / Math.pow(Math.log10(re), 2.58) / Math.pow(1 + 0.144 * mach * mach, 0.65);
    }

    /** Body form factor by fineness ratio, floored at a fineness of one. */
    public static double formFactor(double fineness) {
        // At fineness 1 the factor is 9.5; at fineness 10 it is about 1.054.
        double f = Math.max(fineness, 1);
        return 1 + 1.5 / Math.pow(f, 1.5) + 7 / Math.pow(f, 3);
    }

    /** Base drag coefficient on the frontal area, from the base-to-frontal area
     *  ratio and the forebody drag coefficient. */
    public static double baseDrag(double baseAreaRatio, double forebodyDragCoefficient) {
        double ratio = Math.clamp(baseAreaRatio, 0, 1);
        // The floor on the forebody coefficient prevents division by zero. A ratio of 1 with a
        // coefficient of 0.1 gives about 0.133.
        return BASE_DRAG * Math.pow(ratio, 1.5) / Math.sqrt(Math.max(forebodyDragCoefficient, 1e-4));
    }

    /** Drag of an upswept after-body, expressed as area. */
    public static double upsweepDragArea(double upsweepRad, double frontalAreaM2) {
        return 3.83 * Math.pow(Math.max(upsweepRad, 0), 2.5) * frontalAreaM2;
    }

    /** The cross-flow drag factor for the body's fineness ratio. */
    public static double crossflowEta(double fineness) {
        return table(ETA, Math.max(fineness, 1));
    }

    /**
     * The cross-flow drag coefficient of a section element: the cylinder value
     * by Mach, reduced by the drag crisis below Mach 0.4, then blended toward 2
     * as the section becomes square.
     *
     * @param squareness         how boxy the cross-section is, zero for round,
     *                           one for rectangular
     */
    public static double crossflowDrag(double machN, double reynoldsN, double squareness) {
        double round = table(CDC_MACH, Math.abs(machN));
        if (Math.abs(machN) < 0.4) {
            // drag crisis, faded out between Mach 0.2 and 0.4
            double crisis = table(CDC_REYNOLDS, Math.max(reynoldsN, 2e5), true);
            double blend = Math.clamp((Math.abs(machN) - 0.2) / 0.2, 0, 1);
            round *= crisis + (1 - crisis) * blend;
        }
        // A squareness of 1 gives exactly 2 at any Mach number.
        return round + (2.0 - round) * Math.clamp(squareness, 0, 1);
    }

    /**
     * The zero-lift drag area of this shape at this speed: friction with form
     * factor, base drag, nose face and rear slant or upsweep drag, plus the
     * extra drag area. Above the critical Mach the pressure terms blend into
     * the supersonic pressure drag.
     *
     * @param speedMps the body-frame speed
     * @param air      the medium
     * @return the drag area, square metres
     */
    public double zeroLiftDragAreaM2(double speedMps, Wing.Air air) {
        // The floor keeps Reynolds and Mach non-zero at rest. The sign of the speed is ignored.
        double v = Math.max(Math.abs(speedMps), 1e-3);
        double re = air.densityKgM3() * v * particulars.lengthM() / air.viscosityPaS();
        double mach = v / air.soundMps();
        double friction = skinFriction(re, mach) * formFactor(particulars.finenessRatio())
            * particulars.wettedAreaM2();
        double frontalArea = Math.max(particulars.frontalAreaM2(), 1e-9);
        // The forebody coefficient is the friction area per frontal area plus the nose face
        // coefficient.
        double base = baseDrag(particulars.baseAreaM2() / frontalArea,
            friction / frontalArea + faceDrag) * frontalArea;
        double sepStream = carRear
            ? slantDrag * frontalArea
            : upsweepDragArea(Math.toRadians(particulars.upsweepDeg()), frontalArea);
        double subsonic = base + faceDrag * frontalArea + sepStream;
        // Above the critical Mach, smoothstep from the subsonic pressure terms to
        // the supersonic pressure drag, reached at Mach 1.2.
        double mcr = criticalMach();
        // criticalMach is at most 0.95, so the span 1.2 - mcr below is at least 0.25.
        if (mach <= mcr) {
            return friction + subsonic + extraDragArea;
        }
        double t = Math.min(1.0, (mach - mcr) / (1.2 - mcr));
        // Smoothstep has zero slope at both ends, so drag and its slope stay continuous at mcr and
        // at Mach 1.2. Friction and extra drag are not blended.
        double step = t * t * (3 - 2 * t);
        return friction + (1 - step) * subsonic
            + step * supersonicPressureDragAreaM2(Math.max(mach, 1.2)) + extraDragArea;
    }

    /** The critical Mach of this shape from its fineness ratio, clamped to
     *  0.6..0.95. */
    public double criticalMach() {
        // A fineness of 8 gives about 0.86.
        return Math.clamp(1 - 0.6 / Math.pow(Math.max(particulars.finenessRatio(), 1), 0.7), 0.6, 0.95);
    }

    /**
     * The supersonic pressure drag area at this Mach, interpolated linearly in
     * the tabulated Mach numbers and clamped to their range.
     */
    public double supersonicPressureDragAreaM2(double mach) {
        // The field is read once, so a single array serves the lookup. A concurrent first call may
        // build the table twice; the volatile write publishes it only once complete.
        double[] table = supersonic;
        if (table == null) {
            warmUp();
            table = supersonic;
        }
        double[] m = SUPERSONIC_MACHS;
        double v = Math.clamp(mach, m[0], m[m.length - 1]);
        int i = 0;
        // Stopping at length - 2 keeps i + 1 in range. Because of the clamp above, the lookup
        // never extrapolates.
        while (i < m.length - 2 && v > m[i + 1]) {
            i++;
        }
        return table[i] + (v - m[i]) / (m[i + 1] - m[i]) * (table[i + 1] - table[i]);
    }

    /** The pressure drag area of the station rings at this Mach: stagnation
     *  pressure on the first face, cone or boattail pressure on each change of
     *  area, base pressure on the last face. */
    double ringPressureDragAreaM2(double mach) {
        int n = x.length;
        // The walk runs from the end with the larger x toward the smaller. With one station the
        // loop is empty, and only the first and last faces count.
        int first = x[0] >= x[n - 1] ? 0 : n - 1;
        int last = n - 1 - first;
        int dir = first == 0 ? 1 : -1;
        double sum = area[first] * SurfacePressure.stagnation(mach);
        for (int i = first + dir; i != last + dir; i += dir) {
            double ds = area[i] - area[i - dir];
            double dx = x[i] - x[i - dir];
            // A growing area takes cone pressure and a shrinking area takes boattail pressure,
            // each applied to the signed area change. Theta comes from the equivalent-circle
            // radius, and a dx of zero makes it a flat step at 90 degrees.
            if (ds != 0) {
                double dr = Math.sqrt(Math.max(area[i], 0) / Math.PI)
                    - Math.sqrt(Math.max(area[i - dir], 0) / Math.PI);
                double theta = Math.atan2(Math.abs(dr), Math.abs(dx));
                sum += ds * (ds > 0 ? SurfacePressure.tangentCone(mach, theta) : SurfacePressure.boattail(mach, theta));
            }
        }
        return sum - SurfacePressure.base(mach) * area[last];
    }

    /** Builds the supersonic pressure drag table if it is not built yet. */
    public void warmUp() {
        if (supersonic != null) {
            return;
        }
        double[] machDrag = new double[SUPERSONIC_MACHS.length];
        for (int i = 0; i < machDrag.length; i++) {
            machDrag[i] = ringPressureDragAreaM2(SUPERSONIC_MACHS[i]);
        }
        this.supersonic = machDrag;
    }

    /** The lift area of a cabin rear's slant; zero for any other rear. */
    public double slantLiftAreaM2() {
        return slantLift * particulars.frontalAreaM2();
    }

    /**
     * The loads the local wind produces: axial drag at the centroid, the slant
     * lift of a cabin rear, and slender-body and viscous cross-flow forces
     * along the stations. Zero when the centroid airspeed is negligible or the
     * air has no density.
     *
     * @param velocity the body's velocity
     * @param omega    the body's rotation rate
     * @param air      the medium
     */
    public Loads loads(Vec3d velocity, Vec3d omega, Wing.Air air) {
        double rho = air.densityKgM3();
        Vec3d centroid = new Vec3d(particulars.centroidXM(), particulars.centroidYM(), 0);
        Vec3d vc = velocity.add(omega.cross(centroid));
        double speed = vc.length();
        // The negated tests also return zero for a NaN speed or density.
        if (!(speed > 1e-6)) {
            return Loads.ZERO;
        }
        if (!(rho > 0)) {
            return Loads.ZERO;
        }
        // Axial drag from the zero-lift area; the extra drag area acts along the
        // local wind.
        double zeroLift = zeroLiftDragAreaM2(speed, air) - extraDragArea;
        double u = vc.x();
        Vec3d axialForce = new Vec3d(-0.5 * rho * zeroLift * u * Math.abs(u), 0, 0)
            .add(vc.scale(-0.5 * rho * extraDragArea * speed));
        Vec3d force = axialForce;
        Vec3d moment = centroid.cross(axialForce);
        // Slant lift acts only with positive axial velocity, toward +Y at the top of the body.
        if (slantLift != 0 && u > 0) {
            Vec3d lift = new Vec3d(0, 0.5 * rho * u * u * slantLiftAreaM2(), 0);
            Vec3d at = new Vec3d(slantX, shape.topAt(slantX), 0);
            force = force.add(lift);
            moment = moment.add(at.cross(lift));
        }
        // Local velocity at every station.
        int n = x.length;
        double[] wy = new double[n];
        double[] wz = new double[n];
        double[] uu = new double[n];
        for (int i = 0; i < n; i++) {
            Vec3d r = new Vec3d(x[i], y[i], 0);
            Vec3d v = velocity.add(omega.cross(r));
            uu[i] = v.x();
            wy[i] = v.y();
            wz[i] = v.z();
        }
        // This is the kinematic viscosity for the cross-flow Reynolds number; rho is positive
        // here.
        double nu = air.viscosityPaS() / rho;
        for (int i = 1; i < n; i++) {
            double dx = x[i] - x[i - 1];
            // Only pairs with increasing x contribute. Stations in decreasing x give no cross-flow
            // force at all.
            if (!(dx > 0)) {
                continue;
            }
            // Slender-body cross force from the change of apparent mass between
            // the two stations.
            double um = 0.5 * (uu[i] + uu[i - 1]);
            // The apparent mass per length of a circle is rho * pi * d^2 / 4; a width of 2 m at
            // 1.225 kg/m^3 gives about 3.85 kg/m.
            double my0 = rho * Math.PI * 0.25 * width[i - 1] * width[i - 1];
            double my1 = rho * Math.PI * 0.25 * width[i] * width[i];
            double mz0 = rho * Math.PI * 0.25 * height[i - 1] * height[i - 1];
            double mz1 = rho * Math.PI * 0.25 * height[i] * height[i];
            // The axial flow carries the change of apparent momentum between the stations, so no
            // dx appears.
            double fy = um * (my1 * wy[i] - my0 * wy[i - 1]);
            double fz = um * (mz1 * wz[i] - mz0 * wz[i - 1]);
            // Viscous cross-flow drag on the element.
            double wym = 0.5 * (wy[i] + wy[i - 1]);
            double wzm = 0.5 * (wz[i] + wz[i - 1]);
            double w = Math.hypot(wym, wzm);
            if (w > 1e-9) {
                double bw = 0.5 * (width[i] + width[i - 1]);
                double bh = 0.5 * (height[i] + height[i - 1]);
                // The mean of width and height sets the Reynolds length.
                double d = 0.5 * (bw + bh);
                double cdc = crossflowDrag(w / air.soundMps(), w * d / nu,
                    0.5 * (squareness[i] + squareness[i - 1]));
                // Faded in between 4 and 30 degrees of cross-flow angle.
                double onset = Math.pow(Math.clamp((Math.toDegrees(Math.atan2(w, Math.abs(um)))
                        - 4) / 26.0, 0, 1), 0.8);
                // At 17 degrees the onset factor is 0.5^0.8, about 0.57.
                cdc *= onset;
                // The drag is quadratic: each component scales with its own speed times the
                // cross-flow magnitude, and opposes it.
                fy -= 0.5 * rho * eta * cdc * bw * dx * wym * w;
                fz -= 0.5 * rho * eta * cdc * bh * dx * wzm * w;
            }
            Vec3d f = new Vec3d(0, fy, fz);
            Vec3d at = new Vec3d(0.5 * (x[i] + x[i - 1]), 0.5 * (y[i] + y[i - 1]), 0);
            force = force.add(f);
            moment = moment.add(at.cross(f));
        }
        // Split about the local wind: drag along it, lift and side across it.
        Vec3d dir = vc.scale(-1 / speed);
        double drag = force.dot(dir);
        Vec3d across = force.subtract(dir.scale(drag));
        // The lift and side axes are Y and Z with their downwind parts removed. A wind along Y or
        // Z collapses that axis, and its value is then zero.
        Vec3d liftDir = Vec3d.Y.subtract(dir.scale(dir.y()));
        Vec3d sideDir = Vec3d.Z.subtract(dir.scale(dir.z()));
        double lift = liftDir.lengthSquared() > 1e-12 ? across.dot(liftDir.normalized()) : 0.0;
        double side = sideDir.lengthSquared() > 1e-12 ? across.dot(sideDir.normalized()) : 0.0;
        return new Loads(force, moment, drag, lift, side, speed);
    }

    /** Piecewise-linear lookup, clamped at both ends; optionally in log10 of
     *  the key. */
    private static double table(double[][] rows, double value) {
        return table(rows, value, false);
    }

    private static double table(double[][] rows, double value, boolean log) {
        // Keys must ascend. log10 runs only once the value exceeds the first key, so positive keys
        // keep it defined. A repeated key is skipped, which avoids a zero division.
        if (value <= rows[0][0]) {
            return rows[0][1];
        }
        for (int i = 1; i < rows.length; i++) {
            if (value <= rows[i][0]) {
                double lowKey = log ? Math.log10(rows[i - 1][0]) : rows[i - 1][0];
                double highKey = log ? Math.log10(rows[i][0]) : rows[i][0];
                double key = log ? Math.log10(value) : value;
                return rows[i - 1][1] + (key - lowKey) / (highKey - lowKey)
                    * (rows[i][1] - rows[i - 1][1]);
            }
        }
        // Above the last key, the last value holds.
        return rows[rows.length - 1][1];
    }

}
