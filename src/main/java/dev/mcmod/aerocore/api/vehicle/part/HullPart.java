/*
 * Makes a displacement hull behave as a vehicle part. The hull model is built once, in fresh water
 * at 20 °C, on the first call to warmUp or loads. Each loads step feeds the part state, the
 * environment and gravity into HullDynamics, then hands the results to the step: forces, inertia,
 * added mass, one radiation radius per segment, and diagnostics. Only SURFACE hulls produce a
 * wake. The deck gets one box per hull station.
 */
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.HullModel;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.WakeSource;

import java.util.List;
import java.util.Objects;

/**
 * A displacement hull: a {@link SlenderHull} modelled in fresh water, with its radiation split
 * into segments. Surface hulls also leave a thin-ship wake.
 */
public final class HullPart implements Part {

    private final PartDesign design;
    private final SlenderHull hull;

    private final HullModel.Type type;

    /**
     * Given in kilograms. The wake divides it by the fresh-water density to get a displaced
     * volume, and the hull model receives it unchanged.
     */
    private final double designDisplacementKg;

    /**
     * Used only when building the hull model.
     */
    private final double sternShape;

    /**
     * Always at least 1. It sets both the number of radiation points and the number of radii
     * passed to the step each frame.
     */
    private final int radiationSegments;
    private final MassProperties mass;
    private final List<DesignIssue> issues;
    /** Passed through to the hull loads; true unless set otherwise. */
    private final boolean windage;

    /** The water model, built once, lazily. */
    private volatile HullModel model;

    /**
     * Same as the full constructor with windage left on.
     */
    public HullPart(PartDesign design, SlenderHull hull, HullModel.Type type, double designDisplacementKg,
                    double sternShape, int radiationSegments, MassProperties mass,
                      List<DesignIssue> issues) {
        this(design, hull, type, designDisplacementKg, sternShape, radiationSegments, mass,
                issues, true);
    }

    /**
     * List.copyOf takes a snapshot of the issues and throws on a null list or a null element.
     */
    public HullPart(PartDesign design, SlenderHull hull, HullModel.Type type, double designDisplacementKg,
                      double sternShape, int radiationSegments, MassProperties mass,
                      List<DesignIssue> issues, boolean windage) {
        this.windage = windage;
        this.design = Objects.requireNonNull(design, "design");
        this.hull = Objects.requireNonNull(hull, "hull");
        this.type = Objects.requireNonNull(type, "type");
        this.designDisplacementKg = designDisplacementKg;
        this.sternShape = sternShape;
        if (radiationSegments < 1) throw new IllegalArgumentException("Radiation segments must be at least 1");
        this.radiationSegments = radiationSegments;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
    }

    /** The hull geometry. */
    public SlenderHull hull() { return hull; }

    /** The hull model type. */
    public HullModel.Type type() { return type; }

    @Override public PartDesign design() { return design; }

    @Override public MassProperties mass() { return mass; }

    @Override public List<CollisionSphere> collision() {
        // Rebuilt from the hull on every call, not cached.
        return HullModel.collisionShape(hull);
    }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public List<dev.mcmod.aerocore.api.Vec3d> radiationPoints() {
        // Recomputed from the hull on every call; the count follows radiationSegments.
        return HullDynamics.radiationPoints(hull, radiationSegments);
    }

    /** Builds the model ahead of the first step. */
    @Override public void warmUp() { model(); }

    @Override public WakeSource wake() {
        // Volume is displacement divided by density: at 1000 kg/m³, 2000 kg gives 2 m³.
        // Non-surface types return null, so they leave no wake.
        return type == HullModel.Type.SURFACE
                ? new WakeSource.ThinShip(hull, designDisplacementKg
                        / dev.mcmod.aerocore.api.FluidState.FRESH_WATER_20C.densityKgPerM3())
                : null;
    }

    /** Builds the hull model lazily, once. */
    private HullModel model() {
        // Reads the volatile field once, so the fast path costs a single read after the model
        // exists.
        HullModel m = model;
        if (m == null) {
            // Locking makes callers that race on the first use build only one model between them.
            synchronized (this) {
                // Re-read under the lock, because another thread may have built the model while
                // this one waited.
                m = model;
                if (m == null) {
                    // Writing the volatile field after construction lets other threads see a fully
                    // built model.
                    model = m = new HullModel(hull, type, designDisplacementKg,
                            dev.mcmod.aerocore.api.FluidState.FRESH_WATER_20C, sternShape);
                }
            }
        }
        return m;
    }

    /** One deck box per station, spanning the section's height and full breadth. */
    @Override public List<dev.mcmod.aerocore.api.WorldBox> deck() {
        return deckOf(hull);
    }

    /**
     * Package-visible and static so the planing hull part can reuse it for its deck. Each box is
     * centred on the station's xM and is one strip long; for example xM 3 with strip 0.5 spans x
     * 2.75 to 3.25, y minY to maxY, and z plus or minus the widest half-breadth.
     */
    static List<dev.mcmod.aerocore.api.WorldBox> deckOf(SlenderHull hull) {
        List<dev.mcmod.aerocore.api.WorldBox> boxes = new java.util.ArrayList<>();
        for (int i = 0; i < hull.stations(); i++) {
            var s = hull.sections().get(i);
            double half = 0.5 * hull.stripLength(i);
            double width = s.maxHalfBreadth();
            boxes.add(new dev.mcmod.aerocore.api.WorldBox(
                    new dev.mcmod.aerocore.api.Vec3d(s.xM() - half, s.minY(), -width),
                    new dev.mcmod.aerocore.api.Vec3d(s.xM() + half, s.maxY(), width)));
        }
        return boxes;
    }

    @Override public void loads(PartStep step) {
        // The hull model is built here on the first step if warmUp was not called.
        var loads = HullDynamics.loads(step.partState(), step.partProperties(), model(),
                step.environment()::point, step.gravity(), false, windage);
        for (var f : loads.forces()) step.force(f);
        // The step receives excitation and Kirchhoff inertia as one summed term.
        step.inertia(loads.excitation().add(loads.kirchhoff()));
        // The added-mass term is rotated by the part's current orientation before the step gets
        // it.
        step.addedMass(HullDynamics.rotate(loads.addedBody(), step.partState().orientation()));
        // Radiation radius per segment from the current waterline breadth.
        double[] radii = HullDynamics.segmentRadii(hull, radiationSegments, loads.breadth());
        // The weight is fixed at 1.0; radii follow the waterline breadth of this step.
        for (int k = 0; k < radii.length; k++) step.radiationRadius(k, radii[k], 1.0);
        step.diagnostic("wetVolumeM3", loads.wetVolume());
        step.diagnostic("surgeMps", loads.surge());
        step.diagnostic("resistanceN", loads.resistance());
        step.diagnostic("dragPowerW", loads.dragPower());
    }
}
