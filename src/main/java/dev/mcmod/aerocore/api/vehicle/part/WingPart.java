/*
 * WingPart turns a wing's planform, root and tip airfoils and control surfaces into a vehicle
 * part. Collision spheres and control input names are built once in the constructor, while the
 * Wing solver is created lazily on first use. Each loads call samples the air at the part origin
 * and converts every strip's relative wind into part axes. It then runs the strip solve,
 * warm-started from strip strengths kept in the step's internal states. The resulting force and
 * moment are applied as a lift load, and diagnostics are derived from the middle strip's flow.
 */
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WingPart implements Part {
    private final PartDesign design;
    private final Wing.Planform planform;
    private final Airfoil root;
    private final Airfoil tip;
    private final List<Wing.ControlSurface> surfaces;
    private final int stripsPerHalf;
    private final int strips;
    private final MassProperties mass;
    private final List<DesignIssue> issues;
    private final List<CollisionSphere> collision;
    private final List<String> inputs;
    private volatile Wing wing;

    public WingPart(
            PartDesign design,
            Wing.Planform planform,
            Airfoil root,
            Airfoil tip,
            List<Wing.ControlSurface> surfaces,
            int stripsPerHalf,
            MassProperties mass,
            List<DesignIssue> issues
    ) {
        this.design = Objects.requireNonNull(design, "design");
        this.planform = Objects.requireNonNull(planform, "planform");
        this.root = Objects.requireNonNull(root, "root");
        this.tip = Objects.requireNonNull(tip, "tip");
        this.surfaces = List.copyOf(surfaces);
        if (stripsPerHalf < 2 || stripsPerHalf > 64) throw new IllegalArgumentException("Strips per half must be 2..64");
        this.stripsPerHalf = stripsPerHalf;
        // One internal state per strip: a mirrored wing with 8 strips per half keeps 16 states.
        this.strips = (planform.mirrored() ? 2 : 1) * stripsPerHalf;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
        // Roles are deduplicated in first-seen order, so surfaces sharing a role are driven by a
        // single input.
        var roles = new LinkedHashSet<String>();
        for (var s : surfaces) roles.add(s.role());
        this.inputs = List.copyOf(roles);
        this.collision = spheres(planform);
    }

    private static List<CollisionSphere> spheres(Wing.Planform p) {
        var out = new ArrayList<CollisionSphere>();
        double half = p.semiSpanM();
        // Sphere spacing is the smaller chord, but no less than a twelfth of the semi-span. For
        // example, a 6 m semi-span with a 2 m root and a 1 m tip gives a 1 m step, n = 6, and 7
        // spheres per side.
        double step = Math.max(Math.min(p.rootChordM(), p.tipChordM()), half / 12.0);
        int n = Math.max(1, (int) Math.ceil(half / step));
        double sweep = Math.tan(Math.toRadians(p.sweepDeg())), dihedral = Math.tan(Math.toRadians(p.dihedralDeg()));
        for (int side : p.mirrored() ? new int[]{-1, 1} : new int[]{1})
            for (int k = 0; k <= n; k++) {
                // The root sphere is shared by both halves.
                if (side < 0 && k == 0)
                    continue;
                double y = half * k / n;
                double c = p.rootChordM() + (p.tipChordM() - p.rootChordM()) * k / n;
                // Centres trail the swept line by a quarter chord and rise with dihedral. The
                // radius is a third of the local chord, floored at 0.05 m.
                out.add(new CollisionSphere(new Vec3d(-y * sweep - 0.25 * c, y * dihedral, side * y), Math.max(0.05, c / 3.0)));
            }
        return List.copyOf(out);
    }

    public Wing.Planform planform() {
        return planform;
    }

    public Airfoil rootSection() {
        return root;
    }

    public Airfoil tipSection() {
        return tip;
    }

    public List<Wing.ControlSurface> surfaces() {
        return surfaces;
    }

    /**
     * Double-checked locking on the volatile field builds the Wing at most once when several
     * threads call this together.
     */
    public Wing wing() {
        var w = wing;
        if (w == null)
            synchronized (this) {
                w = wing;
                if (w == null) {
                    wing = w = new Wing(planform, root, tip, surfaces, stripsPerHalf);
                }
            }
        return w;
    }

    @Override
    public PartDesign design() {
        return design;
    }

    @Override
    public MassProperties mass() {
        return mass;
    }

    @Override
    public List<CollisionSphere> collision() {
        return collision;
    }

    @Override
    public List<DesignIssue> issues() {
        return issues;
    }

    @Override
    public List<String> inputs() {
        return inputs;
    }

    @Override
    public int internalStates() {
        return strips;
    }

    @Override
    public void warmUp() {
        wing();
    }

    @Override
    public void loads(PartStep s) {
        var in = new LinkedHashMap<String, Double>();
        // A role with no input in the step reads as zero deflection.
        for (var role : inputs) in.put(role, s.input(role, 0.0));
        loads(s, in);
    }

    /**
     * Solves the strip loads for the given control deflections. Strip strengths are kept in the internal states and
     * reused as the starting guess of the next solve.
     */
    public void loads(PartStep s, Map<String, Double> controls) {
        var w = wing();
        var list = w.strips();
        var origin = s.point(Vec3d.ZERO);
        var state = s.environment().point(origin);
        var air = state.air();
        var local = new Vec3d[strips];
        // Relative wind at each strip is the air velocity minus that strip point's own velocity,
        // rotated into part axes.
        for (int i = 0; i < strips; i++) local[i] = s.partDirection(air.velocity().subtract(s.velocity(list.get(i).point())));
        // Without water the depth is infinite.
        double depth = state.hasWater() ? origin.y() - state.surfaceY() : Double.POSITIVE_INFINITY;
        var warm = new double[strips];
        // All-zero states mean there is no earlier solution, so null is passed and the solver
        // starts cold.
        boolean useWarm = false;
        for (int i = 0; i < strips; i++) {
            warm[i] = s.internal(i);
            useWarm |= warm[i] != 0.0;
        }
        var solution = w.solve(local, new Wing.Air(air.densityKgPerM3(), air.dynamicViscosityPaS(), air.speedOfSoundMps()), controls, depth, useWarm ? warm : null);
        for (int i = 0; i < strips; i++) s.setInternal(i, solution.strength()[i]);
        var force = s.axis(solution.force());
        var center = s.offset(Vec3d.ZERO);
        // The solver moment is moved to the part origin by adding the offset crossed with the
        // force.
        var moment = s.axis(solution.moment()).add(center.cross(force));
        if (force.lengthSquared() > 0 || moment.lengthSquared() > 0) {
            s.load(new Wrench(force, moment), AppliedForce.Kind.LIFT);
            s.display(new AppliedForce(AppliedForce.Kind.LIFT, center, force));
        }
        // The flow at strip index strips / 2 stands for the whole wing in the diagnostics.
        var flow = local[strips / 2];
        double speed = flow.length();
        // Below 1e-6 m/s the drag direction falls back to -X, which avoids dividing by zero.
        var dragDir = speed > 1.0e-6 ? flow.scale(1.0 / speed) : Vec3d.X.scale(-1.0);
        double drag = solution.force().dot(dragDir);
        s.diagnostic("airspeedMps", speed);
        // Lift is the part of the force perpendicular to the drag direction.
        s.diagnostic("liftN", solution.force().subtract(dragDir.scale(drag)).length());
        s.diagnostic("dragN", drag);
        // For a flow of (-50, -5, 0), this gives atan2(5, 50), about 5.7 degrees.
        s.diagnostic("alphaDeg", Math.toDegrees(Math.atan2(-flow.y(), -flow.x())));
        s.diagnostic("stalledShare", solution.stalledShare());
        // A value of -1 reports that no water was found.
        s.diagnostic("heightM", Double.isFinite(depth) ? depth : -1.0);
    }
}
