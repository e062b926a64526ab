package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.api.aero.HelicopterRotor;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * A helicopter rotor.
 *
 * <p>The hub spins on its own spool, driven by the powertrain. Collective and
 * cyclic inputs set the blade pitch; the rotor model returns force, moment and
 * shaft torque.
 *
 * <p>Its internal state is the induced inflow and the flapping angles (coning
 * and the two disc tilts), carried from one step to the next.
 */
public final class RotorPart implements Part {

    /**
     * Must stay equal to shownValues(). loads writes indices 0 to 5 from the array and 6 for the
     * inflow.
     */
    public static final int SHOWN = 7;

    private final PartDesign design;
    private final HelicopterRotor rotor;
    private final double minCollectiveDeg;
    private final double maxCollectiveDeg;
    private final double cyclicDeg;
    private final double spinInertia;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    /**
     * @param geometry         the disc
     * @param minCollectiveDeg blade pitch at a collective of zero
     * @param maxCollectiveDeg blade pitch at a collective of one
     * @param cyclicDeg        largest cyclic pitch, degrees
     * @param hubInertiaKgM2   the hub's inertia about the mast; the blades'
     *                         own is worked out from their mass
     * @param mass             mass properties of the rotor
     * @param issues           design issues found for this part
     */
    public RotorPart(PartDesign design, HelicopterRotor.Geometry geometry,
                     double minCollectiveDeg, double maxCollectiveDeg, double cyclicDeg,
                     double hubInertiaKgM2, MassProperties mass, List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.rotor = new HelicopterRotor(Objects.requireNonNull(geometry, "geometry"));
        // The negated test also rejects NaN. Equal limits give fixed collective, and a cyclic of
        // zero is allowed.
        if (!(maxCollectiveDeg >= minCollectiveDeg && cyclicDeg >= 0)) {
            throw new IllegalArgumentException("Bad pitch travel");
        }
        this.minCollectiveDeg = minCollectiveDeg;
        this.maxCollectiveDeg = maxCollectiveDeg;
        this.cyclicDeg = cyclicDeg;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
        // Each blade is a uniform rod from the flap hinge to the tip:
        // m (r^3 - e^3) / (3 (r - e)) about the mast. This adds to
        // hubInertiaKgM2.
        double flapArm = geometry.radiusM() * geometry.hingeOffset();
        // Example: a 10 kg blade, r = 5 m, e = 0.25 m gives 10 * (125 - 0.0156) / 14.25, about
        // 87.7 kg m^2. With e = 0 this is m r^2 / 3.
        double bladeSpinInertia = geometry.bladeMassKg()
            * ((geometry.radiusM() * geometry.radiusM() * geometry.radiusM()
            - flapArm * flapArm * flapArm) / (3 * (geometry.radiusM() - flapArm)));
        // Floored so the spool never has zero inertia.
        this.spinInertia = Math.max(
            geometry.blades() * bladeSpinInertia + hubInertiaKgM2, 1.0E-6);
    }

    public HelicopterRotor rotor() {
        return rotor;
    }

    public HelicopterRotor.Geometry geometry() {
        return rotor.geometry();
    }

    public double minCollectiveDeg() {
        return minCollectiveDeg;
    }

    public double maxCollectiveDeg() {
        return maxCollectiveDeg;
    }

    public double cyclicDeg() {
        return cyclicDeg;
    }

    public double spinInertia() {
        return spinInertia;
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
        double r = rotor.geometry().radiusM();
        // Covers the hub only: 12% of the radius, but never under 0.1 m. A 5 m rotor gets 0.6 m.
        return List.of(new CollisionSphere(Vec3d.ZERO, Math.max(0.1D, 0.12 * r)));
    }

    @Override
    public List<DesignIssue> issues() {
        return issues;
    }

    @Override
    public List<Rotor> rotors() {
        // spins about local y; a clockwise rotor spins about -y
        return List.of(new Rotor(rotor.geometry().clockwise()
            ? Vec3d.Y.scale(-1) : Vec3d.Y, spinInertia, false));
    }

    @Override
    public List<String> inputs() {
        return List.of("collective", "cyclicPitch", "cyclicRoll");
    }

    @Override
    public int internalStates() {
        // In order: induced inflow, coning, forward tilt, side tilt. Indices in loads and the
        // State constructor follow this order.
        return 4;
    }

    @Override
    public int shownValues() {
        // the three flapping angles, the three pitch commands, and the inflow
        return 7;
    }

    @Override
    public void loads(PartStep step) {
        // Collective is clamped to 0..1 and mapped linearly. With 2 and 14 degrees, an input of
        // 0.5 gives 8 degrees, passed on in radians.
        double collective = Math.toRadians(minCollectiveDeg + Math.clamp(
            step.input("collective", 0D), 0D, 1D) * (maxCollectiveDeg - minCollectiveDeg));
        loads(step, HelicopterRotor.Controls.fromSticks(collective,
            step.input("cyclicPitch", 0D), step.input("cyclicRoll", 0D),
            Math.toRadians(cyclicDeg), rotor.geometry().clockwise()));
    }

    public void loads(PartStep step, HelicopterRotor.Controls controls) {
        Vec3d hub = step.point(Vec3d.ZERO);
        HullDynamics.Water point = step.environment().point(hub);
        FluidState medium = point.air();
        double omega = step.rotorSpeed(0);
        // height of the hub above the water surface, for ground effect
        double immersion = point.hasWater() ? hub.y() - point.surfaceY() : Double.POSITIVE_INFINITY;
        HelicopterRotor.Loads l = rotor.loads(
            step.partDirection(step.velocity(Vec3d.ZERO).subtract(medium.velocity())),
            step.partDirection(step.angularVelocity()), omega,
            new Wing.Air(medium.densityKgPerM3(), medium.dynamicViscosityPaS(),
                medium.speedOfSoundMps()),
            controls, immersion,
            new HelicopterRotor.State(step.internal(0), step.internal(1), step.internal(2), step.internal(3)),
            step.dt());
        // Next step's state. The write order must match the read order in the State built above.
        step.setInternal(0, l.next().inducedMps());
        step.setInternal(1, l.next().beta0());
        step.setInternal(2, l.next().beta1c());
        step.setInternal(3, l.next().beta1s());
        // Values are only shown when the host has allotted all seven slots.
        if (step.shownCount() >= SHOWN) {
            double[] values = {l.next().beta0(), l.next().beta1c(), l.next().beta1s(),
                controls.collective(), controls.cyclicCos(), controls.cyclicSin()};
            for (int i = 0; i < values.length; i++) {
                step.show(i, PartStep.stepped(step.shown(i), values[i], 0.001D));
            }
            // The inflow is stepped at 0.1; angles and commands use 0.001.
            step.show(6, PartStep.stepped(step.shown(6), l.next().inducedMps(), 0.1D));
        }
        Vec3d force = step.axis(l.force());
        Vec3d armPoint = step.offset(Vec3d.ZERO);
        // The arm's cross product moves the moment to the vehicle reference point. It is paired
        // there with the force.
        Vec3d tipMoment = step.axis(l.moment()).add(armPoint.cross(force));
        step.load(new Wrench(force, tipMoment), AppliedForce.Kind.THRUST);
        // Display only; the load above already applies the force.
        step.display(new AppliedForce(AppliedForce.Kind.THRUST, armPoint, force));
        double torque = l.torqueNm();
        // Torque that grows as omega^2 has slope 2Q/omega. Only positive torque counts, and omega
        // is floored at 1 rad/s so the slope stays bounded near standstill. Example: 500 N m at 30
        // rad/s gives -33.3 N m per rad/s.
        step.rotorTorque(0, -torque,
            -2 * Math.max(torque, 0D) / Math.max(omega, 1D), true);
        // rad/s to rpm: 30 rad/s is about 286 rpm.
        step.diagnostic("rpm", omega * 60 / (2 * Math.PI));
        step.diagnostic("thrustN", l.thrustN());
        step.diagnostic("torqueNm", torque);
        step.diagnostic("powerW", l.powerW());
        step.diagnostic("coningDeg", Math.toDegrees(l.next().beta0()));
        step.diagnostic("tiltForwardDeg", Math.toDegrees(l.next().beta1c()));
        step.diagnostic("inducedMps", l.next().inducedMps());
        step.diagnostic("stalledShare", l.stalledShare());
        step.diagnostic("collectiveDeg", Math.toDegrees(controls.collective()));
    }
}
