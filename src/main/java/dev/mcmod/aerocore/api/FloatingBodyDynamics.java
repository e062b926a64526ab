/*
 * Advances a rigid body by one time step under its weight, buoyancy and two-fluid drag on each
 * sphere, added mass from accelerating water, caller-supplied loads and optional obstacle contact.
 * step runs prepare, then optionally ContactSolver's generate and solve on the damped state, then
 * finish. prepare samples the environment once per sphere through sphereLoads. It then applies an
 * explicit kick and an implicit velocity solve, and rebuilds the drag and inertia forces that the
 * implicit update applied. finish drifts the body with the added point masses and pushes it out of
 * obstacles. Because prepare and finish are public, a caller can apply its own impulses to the
 * damped state between them, as step does with contacts.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** One integration step for a rigid body partly buoyed or carried by fluids. */
public final class FloatingBodyDynamics {
    /** Selects resistance from the sphere drag model instead of a fixed coefficient. */
    public static final double STANDARD_DRAG = -1.0;
    /** Added-mass coefficient applied to the wetted mass of each sphere. */
    public static final double ADDED_MASS_COEFFICIENT = 0.5;
    private FloatingBodyDynamics() {}

    /**
     * Fluid sampled around one sphere. fraction is the wet share of the sphere's volume, while
     * pressureFraction and its centroid set the water pressure load, which is why that value may
     * range from -1 to 3.
     */
    public record Contact(
        double fraction, Vec3d wetCentroidOffset, FluidState air, FluidState water,
        double pressureFraction, Vec3d pressureCentroidOffset,
        Vec3d waterAcceleration, boolean surfaceDiffraction
    ) {
        /**
         * Short form: the pressure terms copy the wet fraction and centroid, water acceleration is
         * zero and surface diffraction is off.
         */
        public Contact(double fraction, Vec3d wetCentroid, FluidState air, FluidState water) {
            this(fraction, wetCentroid, air, water, fraction, wetCentroid, Vec3d.ZERO, false);
        }
        /**
         * Full form with surface diffraction off.
         */
        public Contact(
            double fraction, Vec3d wetCentroid, FluidState air, FluidState water,
            double pressureFraction, Vec3d pressureCentroid, Vec3d waterAcceleration
        ) {
            this(fraction, wetCentroid, air, water, pressureFraction, pressureCentroid,
                waterAcceleration, false);
        }
        /**
         * NaN and infinite fractions are rejected along with out-of-range ones, and every vector
         * and fluid component must be non-null.
         */
        public Contact {
            if (!Double.isFinite(fraction) || fraction < 0 || fraction > 1)
                throw new IllegalArgumentException("Wet fraction must be in [0,1]");
            if (!Double.isFinite(pressureFraction) || pressureFraction < -1 || pressureFraction > 3)
                throw new IllegalArgumentException("Pressure fraction must be in [-1,3]");
            Objects.requireNonNull(wetCentroidOffset); Objects.requireNonNull(air);
            Objects.requireNonNull(water); Objects.requireNonNull(pressureCentroidOffset);
            Objects.requireNonNull(waterAcceleration);
        }
    }

    /** Samples the full field, so a waterline may pass through the volume. */
    @FunctionalInterface
    public interface Environment { Contact sample(Vec3d position, double radiusM); }

    /**
     * List.copyOf detaches the record from the caller's lists, and a null list or element throws.
     */
    public record Collision(
        List<CollisionSphere> shape, List<WorldBox> obstacles, ContactMaterial material
    ) { public Collision { shape = List.copyOf(shape); obstacles = List.copyOf(obstacles);
        Objects.requireNonNull(material); } }

    /**
     * Drag power per fluid in watts, plus each fluid's mean squared relative speed, weighted by
     * the share of each sphere in that fluid.
     */
    public record DragDissipation(
        double airW, double waterW, double airMeanSquareSpeed, double waterMeanSquareSpeed
    ) {
        public static final DragDissipation NONE = new DragDissipation(0, 0, 0, 0);
        public double totalW() { return airW + waterW; }
    }

    /**
     * The new state and the wrenches that produced it. inertia holds both the per-sphere
     * added-mass forces and finish's drift correction, while external holds only the caller's
     * loads.
     */
    public record Result(
        RigidBodyState state, Wrench hydrostatics, Wrench averageDrag, Wrench inertia,
        Wrench contact, Wrench external, List<Double> wetFractions,
        List<AppliedForce> forces, DragDissipation dissipation,
        double contactFrictionW
    ) {}

    /**
     * No external loads and no collision, so the result's contact wrench is zero.
     */
    public static Result step(
        RigidBodyState state, RigidBodyProperties properties, List<BuoyantSphere> spheres,
        Environment environment, Vec3d gravity, double dragCoefficient, double dt
    ) {
        return step(state, properties, spheres, environment, gravity, dragCoefficient,
            List.of(), null, dt);
    }

    public static Result step(
        RigidBodyState state, RigidBodyProperties properties, List<BuoyantSphere> spheres,
        Environment environment, Vec3d gravity, double dragCoefficient,
        List<AppliedForce> external, Collision collision, double dt
    ) {
        Prepared prepared =
            prepare(state, properties, spheres, environment, gravity, dragCoefficient, external, dt);
        // Without obstacles the damped state goes straight to the drift, and the contact wrench,
        // contact forces and friction power are all zero.
        if (collision == null)
            return finish(prepared, prepared.damped(), Wrench.ZERO, List.of(), 0, null);
        // Contacts are found and resolved against the damped state, so the impulses act on
        // velocities that already include weight, buoyancy, drag and added mass.
        List<ContactSolver.Contact> contacts = ContactSolver.generate(
            prepared.damped(), properties, collision.shape(), collision.obstacles(), dt);
        ContactSolver.Result solved =
            ContactSolver.solve(prepared.damped(), properties, contacts, collision.material(), dt);
        return finish(prepared, solved.state(), solved.wrench(), solved.forces(),
            solved.frictionDissipationW(), collision);
    }

    /**
     * Everything computed before contact impulses. damped has its velocity updated but has not yet
     * moved, and added holds the point masses finish needs for the drift.
     */
    public record Prepared(
        RigidBodyState start, RigidBodyProperties properties, RigidBodyState damped,
        List<RigidBodyDynamics.PointMass> added, Wrench hydrostatics,
        Wrench averageDrag, Wrench inertia, Wrench external,
        List<Double> wetFractions, List<AppliedForce> forces,
        DragDissipation dissipation, double dt
    ) {}

    /**
     * The drift with added masses can change velocity and angular momentum again. That change
     * divided by dt is booked as one extra inertia force at the body origin, so the reported
     * wrenches still cover the whole velocity change.
     */
    public static Result finish(
        Prepared p, RigidBodyState afterImpulses, Wrench contact,
        List<AppliedForce> contactForces, double contactFriction, Collision collision
    ) {
        List<AppliedForce> forces = new ArrayList<>(p.forces());
        forces.addAll(contactForces); Wrench addedInertia = p.inertia();
        RigidBodyState next = driftWithAddedMass(afterImpulses, p.properties(), p.added(), p.dt());
        // Example: mass 10 kg, dt 0.05 s and a velocity change of 0.01 m/s give 10 / 0.05 × 0.01 =
        // 2 N.
        Vec3d addedForce = next.velocity().subtract(afterImpulses.velocity())
            .scale(p.properties().massKg() / p.dt());
        Vec3d addedCouple = next.angularMomentum().subtract(afterImpulses.angularMomentum())
            .scale(1.0 / p.dt());
        // When the drift leaves both momenta unchanged, such as with no added masses, no zero
        // force is listed.
        if (addedForce.lengthSquared() > 0 || addedCouple.lengthSquared() > 0) {
            AppliedForce inertia = new AppliedForce(
                AppliedForce.Kind.INERTIA, Vec3d.ZERO, addedForce, addedCouple);
            forces.add(inertia); addedInertia = addedInertia.add(inertia.wrench());
        }
        // Separation runs last, after the drift, so it moves the returned state but does not
        // change any reported force.
        if (collision != null) next = ContactSolver.separate(
            next, p.properties(), collision.shape(), collision.obstacles());
        return new Result(
            next, p.hydrostatics(), p.averageDrag(), addedInertia, contact,
            p.external(), p.wetFractions(), List.copyOf(forces), p.dissipation(), contactFriction);
    }

    /**
     * First half of a step. It collects the loads, updates velocity once explicitly and once
     * implicitly, then rebuilds the drag and added-mass forces that the implicit update applied.
     */
    public static Prepared prepare(
        RigidBodyState state, RigidBodyProperties properties, List<BuoyantSphere> spheres,
        Environment environment, Vec3d gravity, double dragCoefficient,
        List<AppliedForce> external, double dt
    ) {
        Checks.positive(dt, "Time step");
        // STANDARD_DRAG is the only negative value allowed; any other coefficient must be zero or
        // more.
        if (dragCoefficient != STANDARD_DRAG)
            Checks.nonnegative(dragCoefficient, "Drag coefficient");
        Vec3d omega0 = state.angularVelocity(properties);
        // Starts from the weight, so hydrostatics ends as the net of weight and every sphere's
        // buoyancy.
        Wrench hydrostatics = new Wrench(gravity.scale(properties.massKg()), Vec3d.ZERO);
        List<RigidBodyDynamics.PointDrag> drag = new ArrayList<>();
        List<RigidBodyDynamics.PointMass> added = new ArrayList<>();
        List<Vec3d> excitation = new ArrayList<>(); List<Double> wet = new ArrayList<>();
        List<AppliedForce> forces = new ArrayList<>();
        forces.add(new AppliedForce(AppliedForce.Kind.WEIGHT, Vec3d.ZERO,
            gravity.scale(properties.massKg())));
        // Each sphere adds one wet fraction and two drag entries, air then water, so drag entry j
        // belongs to sphere j / 2. added and excitation grow together, so their indices stay
        // aligned.
        for (BuoyantSphere sphere : spheres) {
            Vec3d r = state.worldOffset(properties, sphere.offset());
            // Sampled at the sphere's world centre with its radius, once per sphere per step.
            Contact contact = environment.sample(
                state.position().add(r), sphere.radiusM());
            SphereLoads loads = sphereLoads(
                state, properties, omega0, sphere, contact, gravity, dragCoefficient);
            wet.add(loads.wetFraction());
            hydrostatics = hydrostatics.add(loads.hydrostatics());
            forces.add(loads.buoyancy()); drag.add(loads.airDrag()); drag.add(loads.waterDrag());
            if (loads.addedMass() != null) { added.add(loads.addedMass());
                excitation.add(loads.excitation()); }
        }
        Wrench applied = Wrench.ZERO;
        for (AppliedForce load : external) { applied = applied.add(load.wrench());
            forces.add(load); }
        Wrench excitationWrench = Wrench.ZERO;
        for (int i = 0; i < added.size(); i++) excitationWrench = excitationWrench.add(
            Wrench.atOffset(excitation.get(i), added.get(i).offset()));
        // Excitation from moving water acts like an external load at each added-mass point, while
        // drag and added mass are left to the implicit solve.
        Wrench externalWrench = hydrostatics.add(applied).add(excitationWrench);
        // Explicit update, used below only to measure the speeds that set the drag coefficients.
        RigidBodyState afterImpulses =
            RigidBodyDynamics.kick(state, properties, externalWrench, dt);
        // Implicit update with drag as damping and the added masses as extra inertia; its velocity
        // is the one carried forward.
        RigidBodyState damped = RigidBodyDynamics.implicitVelocity(
            state, properties, externalWrench, drag, added, dt);
        // Drag coefficients use the explicit speed; forces use the damped relative velocity.
        Vec3d implicitOmega = afterImpulses.angularVelocity(properties);
        Vec3d dampedOmega = damped.angularVelocity(properties);
        double airW = 0, waterW = 0, airV2 = 0, waterV2 = 0, airWeight = 0, waterWeight = 0;
        Wrench averageDrag = Wrench.ZERO;
        // Takes one sphere at a time and sums its air and water drag into a single DRAG force at
        // the sphere's offset.
        for (int i = 0; i < drag.size(); i += 2) {
            Vec3d load = Vec3d.ZERO;
            for (int j = i; j < i + 2; j++) {
                RigidBodyDynamics.PointDrag point = drag.get(j);
                double speed = afterImpulses.velocity().add(implicitOmega.cross(point.offset()))
                    .subtract(point.fluidVelocity()).length();
                // The quadratic resistance is linearised with the explicit speed. For the standard
                // model the quadratic part is zero, so only the linear term counts.
                double impulse = point.linearResistance() + point.quadraticResistance() * speed;
                Vec3d velocity = damped.velocity()
                    .add(dampedOmega.cross(point.offset()))
                    .subtract(point.fluidVelocity());
                // Drag opposes the damped velocity relative to the fluid, matching what the
                // implicit solve applied.
                load = load.add(velocity.scale(-impulse));
                // Power is resistance times squared relative speed. Example: 4 N·s/m at 0.5 m/s
                // gives 4 × 0.25 = 1 W.
                double contribution = impulse * velocity.lengthSquared();
                // The air entry weights its mean square by the dry share 1 − wet, and the water
                // entry by the wet share.
                double fluidWeight = j == i ? 1 - wet.get(i / 2) : wet.get(i / 2);
                if (j == i) { airW += contribution; airV2 += fluidWeight * velocity.lengthSquared(); airWeight += fluidWeight; }
                else { waterW += contribution; waterV2 += fluidWeight * velocity.lengthSquared(); waterWeight += fluidWeight; }
            }
            AppliedForce resistance = new AppliedForce(
                AppliedForce.Kind.DRAG, drag.get(i).offset(), load);
            forces.add(resistance); averageDrag = averageDrag.add(resistance.wrench());
        }
        // A weight stays zero when no sphere touches that fluid, such as with no spheres at all.
        // The mean is then reported as zero instead of dividing by zero.
        DragDissipation dissipation = new DragDissipation(airW, waterW,
            airWeight > 0 ? airV2 / airWeight : 0, waterWeight > 0 ? waterV2 / waterWeight : 0);
        Wrench addedInertia = Wrench.ZERO;
        Vec3d omega0AddedMass = state.angularVelocity(properties);
        // For each added mass, the point's acceleration from its start velocity to its damped
        // velocity gives the reaction excitation − m·a, reported as INERTIA.
        for (int i = 0; i < added.size(); i++) {
            Vec3d r = added.get(i).offset();
            Vec3d acceleration = damped.velocity().add(dampedOmega.cross(r))
                .subtract(state.velocity().add(omega0AddedMass.cross(r))).scale(1.0 / dt);
            AppliedForce force = new AppliedForce(AppliedForce.Kind.INERTIA, r,
                excitation.get(i).subtract(acceleration.scale(added.get(i).massKg())));
            forces.add(force); addedInertia = addedInertia.add(force.wrench());
        }
        // The working lists are copied with List.copyOf, so the record does not share them.
        return new Prepared(state, properties, damped, List.copyOf(added), hydrostatics,
            averageDrag, addedInertia, applied, List.copyOf(wet), List.copyOf(forces),
            dissipation, dt);
    }

    /**
     * Moves the state over dt with the added point masses included.
     */
    private static RigidBodyState driftWithAddedMass(
        RigidBodyState state, RigidBodyProperties properties,
        List<RigidBodyDynamics.PointMass> added, double dt
    ) { return RigidBodyDynamics.driftWithPointMasses(state, properties, added, dt); }

    /**
     * Loads of one sphere: hydrostatics as a wrench, the same buoyancy as a located force, the air
     * and water drag points and, only when wet, the added mass and its excitation.
     */
    public record SphereLoads(
        Wrench hydrostatics, AppliedForce buoyancy, RigidBodyDynamics.PointDrag airDrag,
        RigidBodyDynamics.PointDrag waterDrag,
        RigidBodyDynamics.PointMass addedMass, Vec3d excitation, double wetFraction
    ) {}

    /**
     * Computes the independent hydrostatic load and locally attached two-fluid
     * drag.
     */
    public static SphereLoads sphereLoads(
        RigidBodyState state, RigidBodyProperties properties, Vec3d startingOmega,
        BuoyantSphere sphere, Contact contact, Vec3d gravity, double dragCoefficient
    ) {
        // With zero gravity, down is zero, so the tangential projection below keeps the whole
        // water acceleration.
        Vec3d down = gravity.lengthSquared() == 0 ? Vec3d.ZERO : gravity.normalized();
        Vec3d r = state.worldOffset(properties, sphere.offset());
        double volume = sphere.volumeM3(), airDensity = contact.air().densityKgPerM3();
        double waterDensity = contact.water().densityKgPerM3();
        // Vertical equilibrium gives dry buoyancy plus every water-displacement term.
        // The pressure field supplies the centroid of those terms.
        Wrench hydrostatics = Wrench.atOffset(
            gravity.scale(-airDensity * volume), r);
        // Density times volume, so this is the mass the water displaces beyond the air already
        // counted for the whole sphere; scaling gravity by its negative gives the lifting force.
        double waterVolume = (waterDensity * contact.pressureFraction()
            - airDensity * contact.fraction()) * volume;
        hydrostatics = hydrostatics.add(Wrench.atOffset(gravity.scale(-waterVolume),
            r.add(contact.pressureCentroidOffset())));
        double displacedVolume = airDensity * volume + waterVolume;
        // The buoyancy point blends r, where the air term acts, with the pressure centroid by mass
        // share. Example: air 1.2 and water 1000 kg/m³, both fractions 0.5 and volume 1 m³ give an
        // air term of 1.2 kg and a water term of 500 − 0.6 = 499.4 kg. The point then sits 499.4 /
        // 500.6 ≈ 0.998 of the way to the centroid. A zero total keeps r.
        Vec3d center = displacedVolume == 0 ? r : r.add(
            contact.pressureCentroidOffset().scale(waterVolume / displacedVolume));
        AppliedForce buoyancy = new AppliedForce(AppliedForce.Kind.BUOYANCY, center,
            gravity.scale(-displacedVolume));
        // Drag is set up from the start-of-step velocity at the sphere centre.
        Vec3d pointVelocity = state.velocity().add(startingOmega.cross(r));
        List<RigidBodyDynamics.PointDrag> drag = new ArrayList<>(2);
        // The fixed order, air then water, is the one prepare relies on; each point is scaled by
        // the share of the sphere in that fluid.
        addDrag(drag, r, pointVelocity, contact.air(), 1 - contact.fraction(),
            sphere.radiusM(), dragCoefficient);
        addDrag(drag, r, pointVelocity, contact.water(), contact.fraction(),
            sphere.radiusM(), dragCoefficient);
        // Wet water mass. When it is zero, because the sphere is dry or the water density is zero,
        // the added mass and excitation stay null.
        double wetVolume = waterDensity * contact.fraction() * volume;
        RigidBodyDynamics.PointMass addedMass = null; Vec3d excitation = null;
        if (wetVolume > 0) {
            // With surface diffraction only the tangential component drives the added mass.
            Vec3d acceleration = contact.waterAcceleration();
            // Drops the component along gravity. Example: acceleration (2, −3, 0) with down (0,
            // −1, 0) gives (2, 0, 0).
            Vec3d surfaceTangent = acceleration.subtract(down.scale(acceleration.dot(down)));
            Vec3d potentialAcceleration =
                contact.surfaceDiffraction() ? surfaceTangent : acceleration;
            addedMass = new RigidBodyDynamics.PointMass(
                r.add(contact.wetCentroidOffset()), ADDED_MASS_COEFFICIENT * wetVolume);
            // The first term always uses the tangential acceleration, and the second uses the one
            // chosen above. Example: a wet mass of 100 kg under (2, 0, 0) gives 200 + 0.5 × 100 ×
            // 2 = 300 N along x.
            excitation = surfaceTangent.scale(wetVolume).add(
                potentialAcceleration.scale(ADDED_MASS_COEFFICIENT * wetVolume));
        }
        return new SphereLoads(hydrostatics, buoyancy, drag.get(0), drag.get(1),
            addedMass, excitation, contact.fraction());
    }

    /**
     * Appends one drag point for one fluid, scaled by the share of the sphere in it, so a share of
     * zero gives a point with no resistance.
     */
    private static void addDrag(
        List<RigidBodyDynamics.PointDrag> drag, Vec3d r, Vec3d pointVelocity,
        FluidState fluid, double fraction, double radius, double dragCoefficient
    ) {
        if (dragCoefficient == STANDARD_DRAG) {
            // The standard model takes its coefficient from the start speed relative to this fluid
            // and stores it as purely linear resistance.
            double speed = pointVelocity.subtract(fluid.velocity()).length();
            drag.add(new RigidBodyDynamics.PointDrag(
                r, fluid.velocity(), SphereDrag.resistance(fluid, radius, speed) * fraction, 0));
            return;
        }
        // Otherwise there is a linear viscous term 6πμR and a quadratic term ½ρπR²C, each scaled
        // by the share. Example: density 1000, R 0.5 m, C 1 and fully wet give a quadratic term of
        // ≈ 392.7.
        double streamR = 6 * Math.PI * fluid.dynamicViscosityPaS() * radius * fraction;
        double form = 0.5 * fluid.densityKgPerM3() * Math.PI * radius * radius
            * dragCoefficient * fraction;
        drag.add(new RigidBodyDynamics.PointDrag(r, fluid.velocity(), streamR, form));
    }
}
