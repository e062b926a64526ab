/*
 * Computes every per-hull hydrodynamic constant once, in the constructor, from a SlenderHull, a
 * mass and the water properties. These are the design waterline and particulars, form factor,
 * surge added mass, lift mass and stations, heave cross-flow drag, and a Michell wave-resistance
 * coefficient at each point of a fixed Froude grid. After construction the object only answers
 * queries. resistanceCoefficient adds friction times form factor to a wave term interpolated from
 * the grid. SURFACE and SUBMERGED hulls take different formula branches, and submerged hulls have
 * zero wave and heave cross-flow terms.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HullModel {
    public enum Type {
        SURFACE,
        SUBMERGED
    }

    public static final double SUBMERGED_LIFT_SLOPE = 0.005948 / Math.pow(0.11662075298438936, 2);
    public static final double SUBMERGED_LIFT_STATION = -0.51;

    /**
     * FROUDE must be declared before the three fields below, since their static initialisers read
     * it.
     */
    private static final double[] FROUDE = froudeGrid();
    private static final double FROUDE_MIN = FROUDE[0];
    private static final double FROUDE_MAX = FROUDE[FROUDE.length - 1];
    private static final int FROUDE_POINTS = FROUDE.length;

    private final SlenderHull hull;
    private final Type type;
    private final SlenderHull.Particulars design;
    private final double density;
    private final double kinematicViscosity;
    private final double formFactor;
    private final double surgeAddedMass;
    private final double liftMass;
    private final double liftStationAhead;
    private final double liftStationAstern;
    /**
     * Holds one resistance coefficient per FROUDE point. For SUBMERGED hulls every entry stays
     * zero.
     */
    private final double[] waveResistance;
    private final double designVolume;
    private final double diameter;
    private final double heaveCrossFlow;

    public HullModel(SlenderHull hull, Type type, double massKg, FluidState water,
            double sternShape) {
        this.hull = Objects.requireNonNull(hull, "hull");
        this.type = Objects.requireNonNull(type, "type");
        // The density is set first because the surface waterline below needs the displaced volume
        // massKg/density.
        this.density = water.densityKgPerM3();
        this.kinematicViscosity = water.dynamicViscosityPaS() / density;

        // Finds the highest point over all sections, which places a submerged hull's waterline one
        // unit above it.
        double top = Double.NEGATIVE_INFINITY;
        for (HullSection s : hull.sections()) {
            top = Math.max(top, s.maxY());
        }
        // a submerged hull gets a waterline above its highest point
        double waterline = type == Type.SURFACE ? hull.waterlineFor(massKg / density) : top + 1.0;
        this.design = hull.particulars(waterline);
        this.designVolume = design.volumeM3();

        double maxArea = 0.0;
        for (HullSection s : hull.sections()) {
            maxArea = Math.max(maxArea, s.area());
        }
        // This is the diameter of the circle with the same area as the largest section. For
        // example, a largest area of π gives 2.
        this.diameter = 2.0 * Math.sqrt(maxArea / Math.PI);

        double length = design.lengthM();
        this.heaveCrossFlow = type == Type.SURFACE ? midshipHeaveDrag(hull, waterline) : 0.0;

        // Uses strip theory: the index-0 added mass of each section, clipped at the waterline, is
        // multiplied by that strip's length and summed.
        double sway = 0.0;
        for (int i = 0; i < hull.stations(); i++) {
            HullSection s = hull.sections().get(i);
            sway += sectionAddedMass(s, s.clip(1.0, 0.0, waterline), density)[0]
                    * hull.stripLength(i);
        }

        if (type == Type.SURFACE) {
            this.formFactor = HullResistance.holtropFormFactor(length, design.beamM(),
                    design.draftM(), design.prismaticCoefficient(), design.lcbPercent(),
                    sternShape);
            this.surgeAddedMass = HullManoeuvring.sodingSurgeAddedMass(designVolume, length,
                    density);
            HullManoeuvring.Clarke clarke = HullManoeuvring.Clarke.of(length, design.beamM(),
                    design.draftM(), design.blockCoefficient());
            // Gives a positive lift mass whenever Clarke's Yv is negative.
            this.liftMass = -0.5 * density * length * length * clarke.yv();
            double target = -0.5 * density * Math.pow(length, 3) * clarke.nv();
            double midship = 0.5 * (design.xForwardM() + design.xAftM());
            // Places the station so that liftMass·(station − midship) + (sway − surgeAddedMass)
            // equals −½ρL³Nv. The lift moment plus the added-mass difference then reproduces
            // Clarke's yaw derivative.
            this.liftStationAhead = midship + (target - (sway - surgeAddedMass)) / liftMass;
        } else {
            this.formFactor = HullResistance.hoernerFormFactor(diameter / length);
            // The fineness floor of 1.01 keeps spheroidCoefficients from throwing. k1 is scaled by
            // ρ times the design volume.
            this.surgeAddedMass = HullManoeuvring.spheroidCoefficients(Math.max(1.01, length / diameter))[0]
                    * density * designVolume;
            this.liftMass = 0.5 * density * length * length * SUBMERGED_LIFT_SLOPE
                    * Math.pow(diameter / length, 2);
            this.liftStationAhead = design.centreOfBuoyancyX() + SUBMERGED_LIFT_STATION * length;
        }
        // astern station mirrors the ahead station about midship
        this.liftStationAstern = design.xForwardM() + design.xAftM() - liftStationAhead;

        this.waveResistance = new double[FROUDE_POINTS];
        if (type == Type.SURFACE) {
            for (int i = 0; i < FROUDE_POINTS; i++) {
                double froude = froude(i);
                // Speed is recovered from the Froude number as Fn·√(gL). The Michell force is
                // divided by ½ρV²S to give a coefficient. The grid uses 60 length panels and 12
                // depth panels, with λ cut off at 30.
                double speed = froude * Math.sqrt(9.80665 * length);
                double r = HullResistance.michell((x, depth) -> hull.halfBreadth(x, depth, waterline),
                        design.xAftM(), design.xForwardM(), design.draftM(), 60, 12, speed, density,
                        9.80665, 30.0) / (0.5 * density * speed * speed * design.wettedAreaM2());
                waveResistance[i] = r;
            }
        }
    }

    public SlenderHull hull() {
        return hull;
    }

    public Type type() {
        return type;
    }

    public SlenderHull.Particulars design() {
        return design;
    }

    public double formFactor() {
        return formFactor;
    }

    public double surgeAddedMass() {
        return surgeAddedMass;
    }

    public double liftMass() {
        return liftMass;
    }

    public double liftStation(boolean ahead) {
        return ahead ? liftStationAhead : liftStationAstern;
    }

    public double kinematicViscosity() {
        return kinematicViscosity;
    }

    public double designVolume() {
        return designVolume;
    }

    public double heaveCrossFlow() {
        return heaveCrossFlow;
    }

    /**
     * Uses the section with the largest wetted area below the waterline. If that section has no
     * positive breadth and draft, it falls back to a sharp-cornered square, which gives 2.2.
     */
    private static double midshipHeaveDrag(SlenderHull hull, double waterline) {
        HullSection.Wet best = HullSection.Wet.DRY;
        for (HullSection s : hull.sections()) {
            HullSection.Wet w = s.clip(1.0, 0.0, waterline);
            if (w.areaM2() > best.areaM2()) {
                best = w;
            }
        }
        double b = best.waterlineBreadthM();
        double t = best.draftM();
        if (!(b > 0.0 && t > 0.0)) {
            return HullManoeuvring.roundedRectangleDrag(1.0, 0.0);
        }
        // bilge radius from the area missing at the two rounded corners
        double radius = Math.min(Math.min(b / 2, t),
                Math.sqrt(Math.max(0.0, b * t - best.areaM2()) / (2 - Math.PI / 2)));
        return HullManoeuvring.roundedRectangleDrag(2 * t / b, radius / b);
    }

    public double diameter() {
        return diameter;
    }

    public double waveResistanceCoefficient(double froude) {
        // Non-surface hulls and non-positive or NaN speeds give zero.
        if (!(type == Type.SURFACE && froude > 0.0)) {
            return 0.0;
        }
        // Below the first grid point (0.10) the value falls linearly to zero at zero speed.
        if (froude < FROUDE_MIN) {
            return waveResistance[0] * froude / FROUDE_MIN;
        }
        // Above 2.00 the last value is held.
        double f = Math.min(froude, FROUDE_MAX);
        int i = 1;
        // Finds the first grid point at or above f, stopping at the last index. Linear
        // interpolation then uses it and the point before. For example, 0.31 lies about halfway
        // between 0.30 and 0.32.
        while (i < FROUDE_POINTS - 1 && FROUDE[i] < f) {
            i++;
        }
        double t = (f - FROUDE[i - 1]) / (FROUDE[i] - FROUDE[i - 1]);
        return (1 - t) * waveResistance[i - 1] + t * waveResistance[i];
    }

    public double resistanceCoefficient(double speed) {
        double length = design.lengthM();
        // A zero speed gives Re = 0, which ittc1957 raises to MIN_REYNOLDS, and the wave term is
        // then zero.
        double reynolds = Math.abs(speed) * length / kinematicViscosity;
        return formFactor * HullResistance.ittc1957(reynolds)
                + waveResistanceCoefficient(Math.abs(speed) / Math.sqrt(9.80665 * length));
    }

    /**
     * Returns the same pair order as lewisAddedMass. Waterline-piercing sections use the Lewis
     * form. Fully immersed sections use ellipse-style values, where motion along one axis uses the
     * semi-axis across it: half the height for index 0 and the largest half-breadth for index 1.
     */
    static double[] sectionAddedMass(HullSection section, HullSection.Wet wet, double density) {
        if (wet.areaM2() <= 0.0) {
            return new double[] {0.0, 0.0};
        }
        if (wet.piercing()) {
            return HullManoeuvring.lewisAddedMass(wet.waterlineBreadthM(), wet.draftM(),
                    wet.areaM2(), density);
        }
        double b = section.maxHalfBreadth();
        double c = 0.5 * (section.maxY() - section.minY());
        return new double[] {density * Math.PI * c * c, density * Math.PI * b * b};
    }

    public List<CollisionSphere> collisionShape() {
        return collisionShape(hull);
    }

    /**
     * Uses every second station. Each one gets a keel sphere on the centreline plus a mid-height
     * sphere and a top sphere on each side, five in all, pulled inward by the radius. The radius
     * is a third of the smaller of the half-breadth and half-height, but never under 0.03. The
     * returned list cannot be modified.
     */
    public static List<CollisionSphere> collisionShape(SlenderHull hull) {
        List<CollisionSphere> shape = new ArrayList<>();
        for (int i = 0; i < hull.stations(); i += 2) {
            HullSection s = hull.sections().get(i);
            double b = s.maxHalfBreadth();
            double low = s.minY();
            double high = s.maxY();
            double r = Math.max(0.03, Math.min(b, 0.5 * (high - low)) / 3.0);
            double mid = 0.5 * (low + high);
            shape.add(new CollisionSphere(new Vec3d(s.xM(), low + r, 0.0), r));
            for (int side = -1; side <= 1; side += 2) {
                double zMid = Math.max(0.0, s.halfBreadthAt(mid) - r);
                double zTop = Math.max(0.0, s.halfBreadthAt(high - r) - r);
                shape.add(new CollisionSphere(new Vec3d(s.xM(), mid, side * zMid), r));
                shape.add(new CollisionSphere(new Vec3d(s.xM(), high - r, side * zTop), r));
            }
        }
        return List.copyOf(shape);
    }

    private static double froude(int i) {
        return FROUDE[i];
    }

    /**
     * Builds 54 ascending points: 0.10 to 0.60 in steps of 0.02, then 0.65 to 2.00 in steps of
     * 0.05.
     */
    private static double[] froudeGrid() {
        double[] grid = new double[54];
        for (int i = 0; i < 26; i++) {
            grid[i] = 0.10 + 0.02 * i;
        }
        for (int i = 0; i < 28; i++) {
            grid[26 + i] = 0.65 + 0.05 * i;
        }
        return grid;
    }
}
