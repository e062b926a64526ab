package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.Propeller;
import dev.mcmod.aerocore.api.PropellerModel;
import dev.mcmod.aerocore.api.PropellerSolver;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A propeller on a powertrain's spool.
 *
 * <p>It spins about its mounting axis and produces thrust along it. Thrust
 * and torque come from the propeller solver at the momentary spin and inflow.
 *
 * <p>The solver is evaluated twice, once in the water touching the disc and
 * once in the air, and the results are blended by the immersed fraction of
 * the disc.
 */
public final class PropellerPart implements Part {

    private final PartDesign design;
    private final double diameterM;
    private final double pitchRatio;
    private final double hubRatio;
    private final double chordRatio;
    private final int blades;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    private final double spinInertia;

    private final Supplier<PropellerModel> source;

    /**
     * Volatile so the double-checked locking in model() publishes a fully built model to other
     * threads.
     */
    private volatile PropellerModel model;

    /**
     * @param diameterM    disc diameter, metres
     * @param blades       blade count
     * @param pitchRatio   geometric pitch as a fraction of diameter
     * @param hubRatio     hub-to-tip ratio
     * @param chordRatio   chord as a fraction of radius
     * @param model        supplies the propeller model; resolved on first use
     * @param mass         mass properties of the propeller
     * @param issues       design issues found for this part
     */
    public PropellerPart(PartDesign design, double diameterM, int blades, double pitchRatio,
                         double hubRatio, double chordRatio, Supplier<PropellerModel> model,
                         MassProperties mass, List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        // The negated test also rejects NaN. Diameter sets the collision radius and the contact
        // sphere.
        if (!(diameterM > 0)) throw new IllegalArgumentException("Diameter must be positive");
        this.diameterM = diameterM;
        this.blades = blades;
        this.pitchRatio = pitchRatio;
        this.hubRatio = hubRatio;
        this.chordRatio = chordRatio;
        this.source = Objects.requireNonNull(model, "model");
        this.mass = Objects.requireNonNull(mass, "mass");
        // The list is copied, so later changes to the caller's list are not seen; List.copyOf
        // throws on a null list or null elements.
        this.issues = List.copyOf(issues);
        // polar inertia about the shaft, floored so the spool never has zero inertia
        this.spinInertia = Math.max(mass.xx(), 1.0E-9);
    }

    // accessors
    public double diameterM() { return diameterM; }
    public int blades() { return blades; }
    public double pitchRatio() { return pitchRatio; }
    public double hubRatio() { return hubRatio; }
    public double chordRatio() { return chordRatio; }

    // Part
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
        return List.of(new CollisionSphere(Vec3d.ZERO, diameterM / 2));
    }

    @Override
    public List<DesignIssue> issues() {
        return issues;
    }

    @Override
    public List<Rotor> rotors() {
        // spins about the part's local x axis
        return List.of(new Rotor(Vec3d.X, spinInertia, false));
    }

    @Override
    public boolean early() {
        return true;
    }

    @Override
    public void warmUp() {
        // Resolves the model ahead of the first loads call.
        model();
    }

    // lazily resolves the model once, with double-checked locking
    private PropellerModel model() {
        // Reads the volatile field once, so the resolved path costs a single volatile read.
        PropellerModel m = model;
        if (m == null) {
            synchronized (this) {
                m = model;
                // The supplier runs under the lock, at most once while it returns non-null; a null
                // result leaves the field empty, so the next call asks again.
                if (m == null) model = m = source.get();
            }
        }
        return m;
    }

    @Override
    public void loads(PartStep step) {
        double d = diameterM;
        // The solver takes revolutions per second: 314.16 rad/s gives 50 rps.
        double nRps = step.rotorSpeed(0) / (2 * Math.PI);

        Vec3d hub = step.point(Vec3d.ZERO);
        FloatingBodyDynamics.Contact disk = step.environment().sphere(hub, d / 2);
        Propeller propeller = new Propeller(step.vehiclePoint(Vec3d.ZERO),
            step.mount().rotation().rotate(Vec3d.X), d, model());

        PropellerSolver.Load water = PropellerSolver.load(
            step.state(), step.properties(), propeller, nRps, disk.water());
        PropellerSolver.Load air = PropellerSolver.load(
            step.state(), step.properties(), propeller, nRps, disk.air());

        // blend water and air results by the immersed fraction of the disc
        double f = disk.fraction();
        double g = 1 - f;
        Vec3d force = water.force().force().scale(f).add(air.force().force().scale(g));
        double torque = f * water.torqueNm() + g * air.torqueNm();

        // forward difference of the blended torque against spin speed (rad/s),
        // handed to the rotor as its torque slope
        double dn = Math.max(0.001, 0.001 * Math.abs(nRps));
        // The step is 0.1% of the speed, but never under 0.001 rps. At 50 rps it is 0.05 rps.
        double torqueAhead = f * PropellerSolver.load(step.state(), step.properties(), propeller,
                nRps + dn, disk.water()).torqueNm()
            + g * PropellerSolver.load(step.state(), step.properties(), propeller,
                nRps + dn, disk.air()).torqueNm();
        // Converts the step back to rad/s to match rotor speed: 0.05 rps is about 0.314 rad/s.
        double gradient = (torqueAhead - torque) / (dn * 2 * Math.PI);

        // No thrust force is added when the blended force is exactly zero.
        if (force.lengthSquared() > 0) {
            // The application point comes from the water result even when the disc is fully in
            // air.
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                water.force().offset(), force));
        }
        // the propeller's torque acts against the shaft
        step.rotorTorque(0, -torque, -gradient, true);

        // Water and air thrust are passed separately, each already weighted by its share of the
        // disc.
        step.thrust(f * water.thrustN(), g * air.thrustN(), d);

        step.diagnostic("rps", nRps);
        step.diagnostic("thrustN", f * water.thrustN() + g * air.thrustN());
        step.diagnostic("torqueNm", torque);
        step.diagnostic("advanceMps", f * water.advanceSpeedMps()
            + g * air.advanceSpeedMps());
        step.diagnostic("shaftPowerW", f * water.shaftPowerW() + g * air.shaftPowerW());
        step.diagnostic("immersion", f);
    }
}
