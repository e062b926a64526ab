package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullModel;
import dev.mcmod.aerocore.api.PlaningHull;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.body.BodyAerodynamics;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.body.RoadAero;
import dev.mcmod.aerocore.api.gasdynamics.AeroHeating;
import dev.mcmod.aerocore.api.ground.Ground;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.FrameTwist;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.WakeSource;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A vehicle body described by its {@linkplain BodyShape shape}: air drag from
 * {@link BodyAerodynamics}, an optional body kit whose wings push the body toward the ground,
 * and a water model. Hard-chined bodies {@linkplain #planing() plane} on a
 * {@link PlaningHullPart planing hull}; everything else floats as a
 * {@link SlenderHull displacement hull} through {@link HullPart}. Water loads, collision, deck
 * and wake come from that composed hull part.
 */
public final class BodyPart implements Part {

    /** The waterline-hull routing of a body: pick one, or let {@link #AUTO} decide from the
     *  shape. */
    public enum Hydro { AUTO, PLANING, DISPLACEMENT }

    private final PartDesign design;
    private final BodyShape shape;
    private final BodyAerodynamics aero;
    private final Part water;
    private final boolean planing;
    private final MassProperties mass;
    private final Map<String, Mount> mountPoints;
    private final List<Vec3d> seats;
    private final List<Tank> tanks;
    private final List<DesignIssue> issues;
    private final FrameTwist frame;
    private final RoadAero kit;

    public BodyPart(PartDesign design, BodyShape shape, double extraDragAreaM2, Hydro hydro, int radiationSegments,
                    MassProperties mass, Map<String, Mount> mountPoints, List<Vec3d> seats,
                    List<DesignIssue> issues) {
        this(design, shape, extraDragAreaM2, hydro, radiationSegments, mass, mountPoints, seats, List.of(), issues);
    }

    public BodyPart(PartDesign design, BodyShape shape, double extraDragAreaM2, Hydro hydro, int radiationSegments,
                    MassProperties mass, Map<String, Mount> mountPoints, List<Vec3d> seats, List<Tank> tanks,
                    List<DesignIssue> issues) {
        this(design, shape, extraDragAreaM2, hydro, radiationSegments, mass, mountPoints, seats, tanks, issues, null);
    }

    public BodyPart(PartDesign design, BodyShape shape, double extraDragAreaM2, Hydro hydro, int radiationSegments,
                    MassProperties mass, Map<String, Mount> mountPoints, List<Vec3d> seats, List<Tank> tanks,
                    List<DesignIssue> issues, FrameTwist frame) {
        this(design, shape, extraDragAreaM2, hydro, radiationSegments, mass, mountPoints, seats, tanks,
                issues, frame, null);
    }

    public BodyPart(PartDesign design, BodyShape shape, double extraDragAreaM2, Hydro hydro, int radiationSegments,
                    MassProperties mass, Map<String, Mount> mountPoints, List<Vec3d> seats, List<Tank> tanks,
                    List<DesignIssue> issues, FrameTwist frame, RoadAero kit) {
        // An empty kit is stored as null, so every later check only has to test for null.
        this.kit = kit == null || kit.isEmpty() ? null : kit;
        this.frame = frame;
        this.design = Objects.requireNonNull(design, "design");
        this.shape = Objects.requireNonNull(shape, "shape");
        this.aero = new BodyAerodynamics(shape, extraDragAreaM2);
        this.mass = Objects.requireNonNull(mass, "mass");
        this.mountPoints = Map.copyOf(mountPoints);
        this.seats = List.copyOf(seats);
        this.tanks = List.copyOf(tanks);
        this.issues = List.copyOf(issues);
        // PLANING always plans and AUTO plans only for a hard-chined shape. DISPLACEMENT or a null
        // routing falls through to the displacement hull.
        this.planing = hydro == Hydro.PLANING || (hydro == Hydro.AUTO && shape.hardChined());
        shape.particulars();
        if (planing) {
            PlaningHull hull = shape.planingHull();
            // The planing hull part takes deadrise in degrees, while the hull reports it in
            // radians.
            this.water = new PlaningHullPart(design, hull,
                    hull.chineBeam(), Math.toDegrees(hull.deadrise()), hull.depth(),
                    radiationSegments, mass, List.of());
        } else {
            SlenderHull body = shape.waterHull();
            double totalFuel = 0;
            // Only tanks that name a fuel count, at their initial load. The displacement is fixed
            // here and does not follow fuel burned later.
            for (Tank t : this.tanks) totalFuel += t.fuel().isEmpty() ? 0 : t.initialKg();
            // The displacement is capped at the fresh-water mass of half the hull volume. A 2 m³
            // hull caps at about 998 kg, so a 1500 kg body is modelled at 998 kg.
            double displacement = Math.min(mass.massKg() + totalFuel,
                    0.5 * body.totalVolume() * FluidState.FRESH_WATER_20C.densityKgPerM3());
            // The 0.001 kg floor keeps the displacement positive when the mass and the hull volume
            // are zero.
            this.water = new HullPart(design, body, HullModel.Type.SURFACE, Math.max(displacement, 0.001), 0.0,
                    radiationSegments, mass, List.of(), false);
        }
    }

    /** The body's external shape. */
    public BodyShape shape() { return shape; }

    /** The air drag model derived from the shape. */
    public BodyAerodynamics aerodynamics() { return aero; }

    /** The body kit's wings, or {@code null} on a plain body. */
    public RoadAero kit() { return kit; }

    /** Whether the water model is a planing hull. */
    public boolean planing() { return planing; }

    @Override public PartDesign design() { return design; }
    @Override public MassProperties mass() { return mass; }

    /** The water part's collision spheres are the part's collision. */
    @Override public List<CollisionSphere> collision() { return water.collision(); }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public List<Vec3d> radiationPoints() { return water.radiationPoints(); }
    @Override public List<WorldBox> deck() { return water.deck(); }
    @Override public List<Vec3d> seats() { return seats; }
    @Override public List<Tank> tanks() { return tanks; }
    @Override public WakeSource wake() { return water.wake(); }
    @Override public Map<String, Mount> mountPoints() { return mountPoints; }

    /** Warms the water part, the aerodynamics and the body kit, if any. */
    @Override
    public void warmUp() {
        water.warmUp();
        aero.warmUp();
        if (kit != null) kit.warmUp();
    }

    @Override public FrameTwist frame() { return frame; }

    /** One state per twist station — the frame's accumulated torsion. */
    @Override public int internalStates() { return frame == null ? 0 : frame.stations(); }

    @Override
    public void loads(PartStep step) {
        if (frame != null) {
            // The twist shown is last station against first.
            step.diagnostic("twistDeg", Math.toDegrees(
                    step.internal(frame.stations() - 1) - step.internal(0)));
        }
        // The water model decides rest, emergence and hull drag itself.
        water.loads(step);

        // Air drag from the body's motion relative to the local air.
        FluidState air = step.environment().point(step.point(Vec3d.ZERO)).air();
        // Velocity of the part origin through the local air, in part axes. Wind therefore changes
        // drag even when the body is at rest.
        Vec3d vRel = step.partDirection(step.velocity(Vec3d.ZERO).subtract(air.velocity()));
        Vec3d omegaPart = step.partDirection(step.angularVelocity());
        BodyAerodynamics.Loads l = aero.loads(vRel, omegaPart,
                new Wing.Air(air.densityKgPerM3(), air.dynamicViscosityPaS(), air.speedOfSoundMps()));
        // Below zero airspeed no drag is applied, but the air diagnostics are still reported.
        if (l.airspeedMps() > 0.0) {
            Vec3d f = step.axis(l.force());
            Vec3d at = step.offset(Vec3d.ZERO);
            // The aero moment is about the part origin. Adding at × f carries it to the reference
            // point the step's offsets are measured from.
            step.load(new Wrench(f, step.axis(l.moment()).add(at.cross(f))),
                    AppliedForce.Kind.DRAG);
            // Only the drawn arrow sits at the shape centroid, with z = 0. The applied wrench
            // already includes the moment.
            Vec3d centroid = new Vec3d(shape.particulars().centroidXM(), shape.particulars().centroidYM(), 0.0);
            step.display(new AppliedForce(AppliedForce.Kind.DRAG, step.offset(centroid), f));
        }
        step.diagnostic("airspeedMps", l.airspeedMps());
        step.diagnostic("airDragN", l.dragN());
        step.diagnostic("airLiftN", l.liftN());
        step.diagnostic("airSideN", l.sideN());

        // A body kit pushes the chassis toward whatever is below it.
        if (kit != null) kitLoads(step, vRel, air.densityKgPerM3());

        // Air temperature recovered from the speed of sound (a² / γR).
        double airK = air.speedOfSoundMps() * air.speedOfSoundMps() / 401.874018;
        // Worked example: a = 340.3 m/s gives 340.3² / 401.874 ≈ 288 K.
        double speed = l.airspeedMps();

        double skinK = airK;
        double noseK = airK;
        // Heating is only evaluated above 0.8 of the speed of sound and in air with density.
        // Otherwise nose and skin both read the air temperature.
        if (speed > 0.8 * air.speedOfSoundMps() && air.densityKgPerM3() > 0.0) {
            // Radius of a circle with the nose area. A 0.01 m² nose gives about 0.056 m. The floor
            // keeps a zero or tiny nose area from giving a zero radius.
            double noseRadius = Math.max(Math.sqrt(shape.particulars().noseAreaM2() / Math.PI), MIN_NOSE_RADIUS);
            noseK = AeroHeating.noseTemperature(air.densityKgPerM3(), airK, speed, noseRadius, EMISSIVITY);
            // The skin temperature uses half the body length as the running length.
            skinK = AeroHeating.surfaceTemperature(air.densityKgPerM3(), airK, speed, 0.5 * shape.particulars().lengthM(), EMISSIVITY);
        }
        step.diagnostic("noseTemperatureK", noseK);
        step.diagnostic("skinTemperatureK", skinK);
    }

    /** Smallest nose radius used for stagnation-point heating, in metres. */
    static final double MIN_NOSE_RADIUS = 0.02;

    // ---------------------------------------------------------------- body kit

    /** How far below each kit point the ground is looked for, in metres. */
    static final double GROUND_REACH = 1.5;

    /** Surface emissivity used for the radiative-equilibrium temperatures. */
    static final double EMISSIVITY = 0.8;

    /**
     * A body kit's contribution. A wing's loads are functions of the AIR's velocity relative to
     * it, so feeding the car's velocity negated as "air" velocity gives the car-fixed air forces
     * (drag back, downforce for an inverted wing). The ground is read with a ray from each kit
     * point straight down.
     */
    private void kitLoads(PartStep step, Vec3d vRel, double airDensity) {
        Ground ground = step.environment().ground();
        // The ground is probed along world −Y, not along gravity.
        Vec3d down = Vec3d.Y.scale(-1.0);
        RoadAero.Loads k = kit.loads(vRel.scale(-1.0), airDensity,
                p -> {
                    Ground.Hit hit = ground.cast(step.point(p), down, GROUND_REACH);
                    // No ground within GROUND_REACH is reported as an infinite gap.
                    return hit == null ? Double.POSITIVE_INFINITY : hit.distanceM();
                });
        // An exactly zero kit force adds no load. The kit diagnostics still read zero, so they
        // never go missing.
        if (k.force().equals(Vec3d.ZERO)) {
            step.diagnostic("kitDownforceN", 0.0);
            step.diagnostic("kitDragN", 0.0);
            return;
        }
        Vec3d f = step.axis(k.force());
        Vec3d at = step.offset(Vec3d.ZERO);
        step.load(new Wrench(f, step.axis(k.moment()).add(at.cross(f))),
                AppliedForce.Kind.LIFT);
        step.diagnostic("kitDownforceN", k.downforceN());
        step.diagnostic("kitDragN", k.dragN());
    }
}
