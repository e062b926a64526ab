package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Propeller;
import dev.mcmod.aerocore.api.PropellerSolver;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.AirPropeller;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * A variable-pitch air propeller on a free spin rotor, its blades modelled by an {@link AirPropeller.Table}
 * tabulated over blade setting and Mach.
 */
public final class AirPropellerPart implements Part {

    /** Blade-setting samples across the travel. */
    public static final int SETTINGS = 7;
    /** Mach numbers tabulated. */
    public static final double[] MACHS = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0};

    private final PartDesign design;
    private final AirPropeller.Geometry geometry;
    private final double fineDeg;
    private final double coarseDeg;
    private final double spinInertia;
    private final MassProperties mass;
    private final List<DesignIssue> issues;
    private volatile AirPropeller.Table table;

    /**
     * @param design the design
     * @param geometry the blade geometry
     * @param fineDeg the fine-stop setting; degrees
     * @param coarseDeg the coarse-stop setting; degrees
     * @param mass the part's mass contribution
     * @param issues design warnings, carried forward
     */
    public AirPropellerPart(
            PartDesign design,
            AirPropeller.Geometry geometry,
            double fineDeg,
            double coarseDeg,
            MassProperties mass,
            List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.geometry = Objects.requireNonNull(geometry, "geometry");
        // The non-finite check on the sum catches a NaN or infinite value in either stop, which
        // the ordering test alone lets through. Equal stops are allowed and give a fixed-pitch
        // propeller.
        if (coarseDeg < fineDeg || !Double.isFinite(fineDeg + coarseDeg)) {
            throw new IllegalArgumentException("Coarse stop must not be below the fine stop");
        }
        this.fineDeg = fineDeg;
        this.coarseDeg = coarseDeg;
        this.mass = Objects.requireNonNull(mass, "mass");
        // The list is copied once here. A null list or a null element fails construction.
        this.issues = List.copyOf(issues);
        // Floored at 1e-9 so the rotor never gets zero or negative spin inertia, even when the
        // mass gives none.
        this.spinInertia = Math.max(mass.xx(), 1e-9);
    }

    /** @return the blade geometry */
    public AirPropeller.Geometry geometry() {
        return geometry;
    }

    /** @return the fine-stop setting; degrees */
    public double fineDeg() {
        return fineDeg;
    }

    /** @return the coarse-stop setting; degrees */
    public double coarseDeg() {
        return coarseDeg;
    }

    /**
     * The tabulated blade model over fine-to-coarse setting and Mach, built lazily once.
     *
     * @return the blade model
     */
    public AirPropeller.Table table() {
        // Double-checked lazy build. The field is volatile and read once into a local, so callers
        // see either null or a fully built table.
        AirPropeller.Table t = table;
        if (t == null) {
            synchronized (this) {
                t = table;
                if (t == null) {
                    // Fixed per part and proportional to diameter only. For example, d = 2 m gives
                    // 183.75 * 2 / 1.789e-05 ≈ 2.05e7.
                    double reynolds = 183.75 * geometry.diameterM() / 1.789e-05;
                    // Equal stops have zero travel, so a single setting sample is tabulated.
                    int settings = coarseDeg > fineDeg ? SETTINGS : 1;
                    table = t =
                            new AirPropeller(geometry)
                                    .tabulate(new AirPropeller.Grid(
                                            Math.toRadians(fineDeg), Math.toRadians(coarseDeg), settings, MACHS, reynolds));
                }
            }
        }
        return t;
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
        return List.of(new CollisionSphere(Vec3d.ZERO, geometry.diameterM() / 2.0));
    }

    @Override
    public List<DesignIssue> issues() {
        return issues;
    }

    @Override
    public List<Rotor> rotors() {
        return List.of(new Rotor(Vec3d.X, spinInertia, false));
    }

    @Override
    public List<String> inputs() {
        return List.of("pitch");
    }

    @Override
    public int shownValues() {
        return 1;
    }

    @Override
    public boolean early() {
        return true;
    }

    @Override
    public void warmUp() {
        table();
    }

    @Override
    public void loads(PartStep step) {
        // A missing input means the fine stop. Pitch maps linearly across the travel: with fine
        // 15°, coarse 45° and pitch 0.5, the setting is 30°.
        double pitch = Math.clamp(step.input("pitch", 0.0), 0.0, 1.0);
        loads(step, Math.toRadians(fineDeg + pitch * (coarseDeg - fineDeg)));
    }

    /**
     * Computes the loads at a fixed blade setting.
     *
     * @param step the writing surface
     * @param setting the blade setting; radians, clamped to the travel
     */
    public void loads(PartStep step, double setting) {
        // The commanded setting is shown as the part's display value.
        if (step.shownCount() >= 1) {
            step.show(0, PartStep.stepped(step.shown(0), setting, 1e-3));
        }
        // Keeps the lookup inside the tabulated travel. Math.clamp throws if min exceeds max,
        // which the constructor rules out.
        double s = Math.clamp(setting, Math.toRadians(fineDeg), Math.toRadians(coarseDeg));
        double d = geometry.diameterM();
        // The rotor speed is in rad/s, and the propeller solver works in revolutions per second.
        double rps = step.rotorSpeed(0) / (2.0 * Math.PI);

        Vec3d hub = step.point(Vec3d.ZERO);
        FloatingBodyDynamics.Contact disk = step.environment().sphere(hub, d / 2.0);
        // Every load is scaled by this share. A contact fraction of 1 leaves no thrust, torque or
        // slope.
        double share = 1.0 - disk.fraction();
        FluidState air = disk.air();
        Vec3d axisWorld = step.axis(Vec3d.X);
        // The axial speed relative to the moving air, not the ground.
        double advance = step.velocity(Vec3d.ZERO).subtract(air.velocity()).dot(axisWorld);
        // Table lookup Mach uses the section speed at 35% of the radius.
        double mach = Math.hypot(advance, 2.199114857512855 * rps * d) / air.speedOfSoundMps();

        Propeller propeller =
                new Propeller(
                        step.vehiclePoint(Vec3d.ZERO),
                        step.mount().rotation().rotate(Vec3d.X),
                        d,
                        table().model(s, mach));
        PropellerSolver.Load load = PropellerSolver.load(step.state(), step.properties(), propeller, rps, air);

        // Torque slope in spin speed by forward difference, for the implicit rotor update.
        double dn = Math.max(1e-3, 1e-3 * Math.abs(rps));
        double ahead =
                PropellerSolver.load(step.state(), step.properties(), propeller, rps + dn, air)
                        .torqueNm();
        double torque = share * load.torqueNm();
        // Dividing by 2π as well as dn turns the slope from per rev/s into per rad/s, the rotor's
        // own unit.
        double slope = share * (ahead - load.torqueNm()) / (dn * 2.0 * Math.PI);

        Vec3d force = load.force().force().scale(share);
        if (force.lengthSquared() > 0) {
            step.force(new AppliedForce(AppliedForce.Kind.THRUST, load.force().offset(), force));
        }
        // The propeller absorbs shaft torque, so torque and slope act on the rotor with the
        // opposite sign.
        step.rotorTorque(0, -torque, -slope, true);
        step.thrust(0.0, share * load.thrustN(), d);
        step.diagnostic("rps", rps);
        step.diagnostic("thrustN", share * load.thrustN());
        step.diagnostic("torqueNm", torque);
        step.diagnostic("shaftPowerW", share * load.shaftPowerW());
        step.diagnostic("advanceMps", advance);
        step.diagnostic("bladeSettingDeg", Math.toDegrees(s));
        // Uses the full tip speed π·n·D, unlike the table lookup Mach above.
        step.diagnostic("tipMach", Math.hypot(advance, Math.PI * rps * d) / air.speedOfSoundMps());
    }
}
