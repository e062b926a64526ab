package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.PlaningDynamics;
import dev.mcmod.aerocore.api.PlaningHull;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.WakeSource;

import java.util.List;
import java.util.Objects;

/**
 * A planing hull: hydrostatic, dynamic and friction loads from a {@link PlaningHull}, radiation
 * damped by ventilation, and a sphere collision shell along the keel, chines and gunnels.
 */
public final class PlaningHullPart implements Part {

    private final PartDesign design;
    private final PlaningHull planing;
    private final double chineBeamM;
    private final double deadriseDeg;
    /** Hull depth from keel to gunnel — caps the collision spheres below the deck. */
    private final double depthM;

    private final int radiationSegments;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    public PlaningHullPart(PartDesign design, PlaningHull planing, double chineBeamM, double deadriseDeg,
                           double depthM, int radiationSegments, MassProperties mass,
                             List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.planing = Objects.requireNonNull(planing, "planing");
        this.chineBeamM = chineBeamM;
        this.deadriseDeg = deadriseDeg;
        this.depthM = depthM;
        // The hull's radiation is split into this many segments, so at least one is required.
        if (radiationSegments < 1) throw new IllegalArgumentException("Radiation segments must be at least 1");
        this.radiationSegments = radiationSegments;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
    }

    /** The planing hull model. */
    public PlaningHull planing() { return planing; }

    public double chineBeamM() { return chineBeamM; }
    public double deadriseDeg() { return deadriseDeg; }

    @Override public PartDesign design() { return design; }

    @Override public MassProperties mass() { return mass; }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public List<dev.mcmod.aerocore.api.Vec3d> radiationPoints() {
        return HullDynamics.radiationPoints(planing.hull(), radiationSegments);
    }

    @Override public List<dev.mcmod.aerocore.api.WorldBox> deck() {
        return HullPart.deckOf(planing.hull());
    }

    @Override public WakeSource wake() {
        // The last argument matches the diagnostic key written in loads; keep the two names
        // identical.
        return new WakeSource.Planing(chineBeamM, Math.toRadians(deadriseDeg), "wettedLengthM");
    }

    /* Collision: spheres at every fourth station, on the keel, at the chines and at the gunnels. */
    @Override public List<dev.mcmod.aerocore.api.CollisionSphere> collision() {
        var out = new java.util.ArrayList<dev.mcmod.aerocore.api.CollisionSphere>();
        var hull = planing.hull();
        double tan = Math.tan(Math.toRadians(deadriseDeg));
        // Stations 0, 4, 8 and so on get spheres; the last station is included only when its index
        // is a multiple of 4.
        for (int i = 0; i < hull.stations(); i += 4) {
            double x = hull.sections().get(i).xM();
            double b = planing.chineHalfBeam(i), keel = planing.keelY(i);
            // The radius is a third of the chine half-beam, clamped to [0.04, 0.12] m: b = 0.9
            // gives 0.12, b = 0.09 gives 0.04.
            double r = Math.max(0.04, Math.min(0.12, b / 3));
            /* Keep the shell below the upper gunnel. Centre sphere hugs the keel; side spheres sit at
             * the chine and at the upper gunnel. */
            double chineY = Math.min(keel + b * tan, depthM - r);
            out.add(new dev.mcmod.aerocore.api.CollisionSphere(new dev.mcmod.aerocore.api.Vec3d(x, keel + r, 0), r));
            for (int side = -1; side <= 1; side += 2) {
                // Side spheres sit at b − r from the centreline, floored at 0, so on narrow
                // sections they fall on the centreline instead of crossing it.
                out.add(new dev.mcmod.aerocore.api.CollisionSphere(new dev.mcmod.aerocore.api.Vec3d(x, chineY + r * 0.5, side * Math.max(0, b - r)), r));
                out.add(new dev.mcmod.aerocore.api.CollisionSphere(new dev.mcmod.aerocore.api.Vec3d(x, depthM - r, side * Math.max(0, b - r)), r));
            }
        }
        return out;
    }

    @Override public void loads(PartStep step) {
        /* Hydrostatic, dynamic and friction loads are applied by kind; the force list is only
         * displayed. */
        var loads = PlaningDynamics.loads(step.partState(), step.partProperties(), planing,
                step.environment()::point, step.gravity(), false);
        // Forces are applied once by kind here; the force list below is only displayed, so it must
        // not also be applied.
        step.load(loads.hydro(), dev.mcmod.aerocore.api.AppliedForce.Kind.BUOYANCY);
        step.load(loads.dynamic(), dev.mcmod.aerocore.api.AppliedForce.Kind.LIFT);
        step.load(loads.friction(), dev.mcmod.aerocore.api.AppliedForce.Kind.DRAG);
        for (var f : loads.forces()) step.display(f);
        step.inertia(loads.excitation());
        step.addedMass(HullDynamics.rotate(loads.addedBody(), step.partState().orientation()));
        /* Radiation per segment from the waterline breadth, weakened by ventilation. */
        var d = loads.diagnostics();
        double[] radii = HullDynamics.segmentRadii(planing.hull(), radiationSegments, d.waterlineBreadth());
        for (int k = 0; k < radii.length; k++) {
            // Radiation weight is 1 − ventilation: a fully ventilated hull gets weight 0.
            step.radiationRadius(k, radii[k], 1.0 - d.ventilation());
        }
        step.diagnostic("wettedLengthM", d.wettedLengthM());
        step.diagnostic("surgeMps", d.surgeMps());
        step.diagnostic("frictionN", d.frictionN());
        step.diagnostic("ventilation", d.ventilation());
        step.diagnostic("wetVolumeM3", d.wetVolumeM3());
        step.diagnostic("dragPowerW", d.dragPowerW());
    }
}
