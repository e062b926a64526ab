package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Assembles the strip-theory loads acting on a hull and advances its rigid-body motion.
 *
 * <p>For every station the hull's cross-section is clipped against the local water surface. Each
 * strip contributes:</p>
 * <ul>
 *   <li><b>buoyancy</b>, plus the air displaced by its dry part;</li>
 *   <li><b>sectional added mass</b> and the wave excitation (Froude–Krylov and diffraction);</li>
 *   <li><b>quadratic cross-flow drag</b> in the water and <b>windage</b> above it.</li>
 * </ul>
 * <p>The whole hull adds the frictional and wave-making resistance, a lift from the mean relative
 * flow, and the added-mass Kirchhoff terms. The motion itself is advanced by
 * {@link RigidBodyDynamics}.</p>
 */
public final class HullDynamics {

    /** Wind drag coefficient on the dry height of a strip. */
    public static final double WINDAGE_LATERAL = 0.9;
    /** Wind drag coefficient on the breadth of a strip clear of the water. */
    public static final double WINDAGE_VERTICAL = 1.9;

    private HullDynamics() {}

    /**
     * The sea state at one point of the hull, in world coordinates.
     *
     * @param surfaceY        the local surface height; not finite where there is no water
     * @param surfaceSlope    the surface slopes {@code (dη/dx, dη/dz)} in <b>x</b> and <b>z</b>
     * @param stillWaterY     the mean surface height; {@link Double#NaN} when unknown
     * @param decayWavenumber how fast the wave pressure decays with depth, rad/m; {@code 0} when no
     *                        wave is supplied
     * @param velocity        the velocity of the water
     * @param acceleration    the acceleration of the water
     * @param water           the fluid phase at the point
     * @param air             the fluid phase above it
     */
    public record Water(double surfaceY, Vec3d surfaceSlope, double stillWaterY,
        double decayWavenumber, Vec3d velocity, Vec3d acceleration,
        FluidState water, FluidState air) {
        public Water {
            Objects.requireNonNull(surfaceSlope);
            Objects.requireNonNull(velocity);
            Objects.requireNonNull(acceleration);
            Objects.requireNonNull(water);
            Objects.requireNonNull(air);
            // A negative decay would make exp(-k·depth) grow with depth.
            Checks.nonnegative(decayWavenumber, "Decay wavenumber");
        }

        /** Calm flat water of the given state at the given level. */
        public static Water calm(double surfaceY, FluidState water, FluidState air) {
            // Calm water moves with the water phase's velocity. The NaN still level and zero decay
            // switch off the wave weighting of buoyancy.
            return new Water(surfaceY, Vec3d.ZERO, Double.NaN, 0.0, water.velocity(), Vec3d.ZERO, water, air);
        }

        /** Whether this point is reached by water at all. */
        public boolean hasWater() {
            // A NaN or infinite surfaceY marks a point with no water, and a strip sampled there is
            // DRY.
            return Double.isFinite(surfaceY);
        }
    }

    /** Reports the sea state at a world point. */
    @FunctionalInterface
    public interface Environment {
        Water sample(Vec3d point);
    }

    /**
     * One step of the response with every load kept apart.
     *
     * @param state            the state after the step
     * @param hydrostatics     weight plus buoyancy
     * @param drag             cross-flow drag, windage and hull resistance
     * @param lift             the lift from the mean relative flow
     * @param inertia          the added-mass reaction together with the wave excitation and the
     *                         Kirchhoff terms
     * @param contact          the contact wrench
     * @param external         the supplied outside loads
     * @param kirchhoff        the added-mass Kirchhoff terms
     * @param forces           every force applied this step
     * @param wetVolumeM3      the displaced water volume
     * @param surgeSpeedMps    the speed ahead through the water
     * @param resistanceN      the hull resistance at {@link #surgeSpeedMps}
     * @param dragPowerW       the power the damping spends
     * @param contactFrictionW the power dissipated by contact friction
     * @param waterlineBreadth the wetted breadth at every station
     */
    public record Result(RigidBodyState state, Wrench hydrostatics, Wrench drag, Wrench lift, Wrench inertia,
        Wrench contact, Wrench external, Wrench kirchhoff, List<AppliedForce> forces,
        double wetVolumeM3, double surgeSpeedMps, double resistanceN, double dragPowerW,
        double contactFrictionW, double[] waterlineBreadth) {
    }

    /**
     * The instantaneous loads of a given state, without contact. The added mass is returned as a
     * body-frame 6×6 tensor.
     */
    public record Loads(Wrench hydro, Wrench drag, Wrench lift,
        Wrench excitation, Wrench kirchhoff, Wrench steady, double[][] addedBody,
        List<AppliedForce> forces, double wetVolume, double surge, double resistance,
        double dragPower, double[] breadth) {
    }

    /** Computes the loads at a given state, windage included. */
    public static Loads loads(RigidBodyState state, RigidBodyProperties properties, HullModel model,
        Environment environment, Vec3d gravity, boolean includeWeight) {
        return assemble(state, properties, model, environment, gravity, includeWeight, true);
    }

    /** Computes the loads at a given state, with the windage optionally left out. */
    public static Loads loads(RigidBodyState state, RigidBodyProperties properties, HullModel model,
        Environment environment, Vec3d gravity, boolean includeWeight, boolean windage) {
        return assemble(state, properties, model, environment, gravity, includeWeight, windage);
    }

    /** Advances by one step, with discrete contact. */
    public static Result step(RigidBodyState state, RigidBodyProperties properties, HullModel model,
        Environment environment, Vec3d gravity, List<AppliedForce> external,
        FloatingBodyDynamics.Collision collision, double dt) {
        Prepared p = prepare(state, properties, model, environment, gravity, external, dt);
        if (collision == null) {
            // Without a collision the velocity-updated state drifts as it is, with no contact
            // wrench and no friction power.
            return finish(p, p.damped(), Wrench.ZERO, List.of(), 0.0, null);
        }
        // Contacts are generated and solved on the velocity-updated state.
        var contacts = ContactSolver.generate(
            p.damped(), properties, collision.shape(), collision.obstacles(), dt);
        var response = ContactSolver.solve(p.damped(), properties, contacts, collision.material(), dt);
        return finish(p, response.state(), response.wrench(), response.forces(),
            response.frictionDissipationW(), collision);
    }

    /** Everything the loads pass produced, before the contact and the drift. */
    public record Prepared(RigidBodyProperties properties, RigidBodyState damped,
        Wrench hydrostatics, Wrench drag, Wrench lift, Wrench inertia, Wrench external,
        Wrench kirchhoff, List<AppliedForce> forces, double wetVolumeM3,
        double surgeSpeedMps, double resistanceN, double dragPowerW,
        double[] waterlineBreadth, double dt) {
    }

    /**
     * Closes a step: takes the state after the contact solve, drifts the pose, and packages every
     * load for the caller.
     */
    public static Result finish(Prepared p, RigidBodyState state, Wrench contact,
        List<AppliedForce> contactForces, double frictionDissipation,
        FloatingBodyDynamics.Collision collision) {
        List<AppliedForce> forces = new ArrayList<>(p.forces());
        forces.addAll(contactForces);
        // Drift comes after the contact solve, so the pose moves with the contact-corrected
        // velocity. Separation comes after the drift, which is what can leave the body overlapping
        // an obstacle.
        RigidBodyState next = RigidBodyDynamics.drift(state, p.properties(), p.dt());
        if (collision != null) {
            // Push the drifted body out of any obstacle it still overlaps.
            next = ContactSolver.separate(next, p.properties(), collision.shape(), collision.obstacles());
        }
        // List.copyOf hands the caller an unmodifiable list.
        return new Result(next, p.hydrostatics(), p.drag(), p.lift(), p.inertia(), contact,
            p.external(), p.kirchhoff(), List.copyOf(forces), p.wetVolumeM3(), p.surgeSpeedMps(),
            p.resistanceN(), p.dragPowerW(), frictionDissipation, p.waterlineBreadth());
    }

    /**
     * Runs the loads pass and the implicit velocity update, leaving the contact solve to the caller.
     *
     * @param externalLoads propulsion, steering and other outside forces
     */
    public static Prepared prepare(RigidBodyState state, RigidBodyProperties properties, HullModel model,
        Environment environment, Vec3d gravity, List<AppliedForce> externalLoads, double dt) {
        Checks.positive(dt, "Time step");
        Loads loads = assemble(state, properties, model, environment, gravity, true, true);
        List<AppliedForce> forces = new ArrayList<>(loads.forces());
        Wrench external = Wrench.ZERO;
        for (AppliedForce load : externalLoads) {
            external = external.add(load.wrench());
            forces.add(load);
        }
        // The added mass goes into the implicit velocity solve; its reaction is recovered afterwards
        // from the velocity change.
        Wrench load = loads.hydro().add(loads.drag()).add(loads.lift())
            .add(loads.excitation()).add(loads.kirchhoff()).add(external);
        // The implicit solve and the velocity differences below are in world axes, so the body
        // tensor is rotated first. tau must use this same rotated matrix.
        double[][] addedWorld = rotate(loads.addedBody(), state.orientation());
        RigidBodyState damped = RigidBodyDynamics.implicitVelocity(
            state, properties, load, addedWorld, dt);
        Vec3d omega = state.angularVelocity(properties);
        Vec3d dv = damped.velocity().subtract(state.velocity());
        Vec3d dw = damped.angularVelocity(properties).subtract(omega);
        double[] dnu = {dv.x(), dv.y(), dv.z(), dw.x(), dw.y(), dw.z()};
        double[] tau = new double[6];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                // This is the added-mass reaction τ = -A·Δν/dt, with A in world axes. Example: a
                // surge entry of 200 kg and a surge change of 0.05 m/s over dt = 0.02 s give -500
                // N. dt is checked positive above for this division.
                tau[i] -= addedWorld[i][j] * dnu[j] / dt;
            }
        }
        Wrench inertia = loads.excitation().add(loads.kirchhoff())
            .add(new Wrench(new Vec3d(tau[0], tau[1], tau[2]), new Vec3d(tau[3], tau[4], tau[5])));
        // A zero inertia wrench adds no INERTIA entry.
        if (inertia.force().lengthSquared() > 0 || inertia.torque().lengthSquared() > 0) {
            forces.add(new AppliedForce(AppliedForce.Kind.INERTIA, Vec3d.ZERO,
                inertia.force(), inertia.torque()));
        }
        return new Prepared(properties, damped, loads.hydro(), loads.drag(), loads.lift(), inertia,
            external, loads.kirchhoff(), List.copyOf(forces), loads.wetVolume(),
            loads.surge(), loads.resistance(), loads.dragPower(), loads.breadth(), dt);
    }

    /**
     * The wrench on a body held at the given state: weight, buoyancy, drag, lift and wave excitation,
     * with the steady added-mass Coriolis terms in place of the Kirchhoff ones.
     */
    public static Wrench captiveLoad(RigidBodyState state, RigidBodyProperties properties,
        HullModel model, Environment environment, Vec3d gravity) {
        // The body is held, so the added-mass reaction is left out and the steady terms stand in
        // for the Kirchhoff ones.
        Loads loads = assemble(state, properties, model, environment, gravity, true, true);
        return loads.hydro().add(loads.drag()).add(loads.lift()).add(loads.excitation())
            .add(loads.steady());
    }

    private static Loads assemble(RigidBodyState state, RigidBodyProperties properties,
        HullModel model, Environment environment, Vec3d gravity, boolean includeWeight,
        boolean windage) {
        SlenderHull hull = model.hull();
        int n = hull.stations();
        Orientation q = state.orientation();
        Vec3d ex = q.rotate(Vec3d.X);
        Vec3d ey = q.rotate(Vec3d.Y);
        Vec3d ez = q.rotate(Vec3d.Z);
        Vec3d omega = state.angularVelocity(properties);
        double g = gravity.length();

        // With includeWeight false only the weight is dropped; buoyancy and every other load are
        // still computed.
        Wrench hydro = includeWeight
            ? new Wrench(gravity.scale(properties.massKg()), Vec3d.ZERO) : Wrench.ZERO;
        Wrench drag = Wrench.ZERO;
        Wrench lift = Wrench.ZERO;
        Wrench excitation = Wrench.ZERO;
        List<AppliedForce> forces = new ArrayList<>();
        if (includeWeight) {
            forces.add(new AppliedForce(AppliedForce.Kind.WEIGHT, Vec3d.ZERO,
                gravity.scale(properties.massKg())));
        }

        // The environment is sampled once per station, at the centroid of the full section, and the
        // clip plane is built around that same sample.
        HullSection.Wet[] wets = new HullSection.Wet[n];
        Water[] waters = new Water[n];
        Vec3d[] offsets = new Vec3d[n];
        double[] breadth = new double[n];
        double wetVolume = 0.0;
        double wetSurface = 0.0;
        double density = 0.0;
        Vec3d flow = Vec3d.ZERO;
        Vec3d wetMoment = Vec3d.ZERO;
        boolean piercing = false;

        for (int i = 0; i < n; i++) {
            HullSection section = hull.sections().get(i);
            // clip(1, 0, 1e9) keeps every point below a plane 1e9 m up, which is the whole
            // section. Only its centroid is used here.
            HullSection.Wet full = section.clip(1.0, 0.0, 1.0e9);
            Vec3d origin = state.worldPoint(properties, new Vec3d(section.xM(), 0.0, 0.0));
            Vec3d reference = origin.add(ey.scale(full.centroidY())).add(ez.scale(full.centroidZ()));
            Water water = environment.sample(reference);
            waters[i] = water;
            HullSection.Wet wet = water.hasWater()
                ? clip(section, origin, reference, ey, ez, water.surfaceY(), water.surfaceSlope())
                : HullSection.Wet.DRY;
            wets[i] = wet;
            breadth[i] = wet.waterlineBreadthM();
            Vec3d centroid = wet.areaM2() > 0.0
                ? origin.add(ey.scale(wet.centroidY())).add(ez.scale(wet.centroidZ())) : reference;
            offsets[i] = centroid.subtract(state.position());
            double volume = wet.areaM2() * hull.stripLength(i);
            wetVolume += volume;
            wetSurface += wet.girthM() * hull.stripLength(i);
            flow = flow.add(water.velocity().scale(volume));
            wetMoment = wetMoment.add(offsets[i].scale(volume));
            density += water.water().densityKgPerM3() * volume;
            piercing |= wet.piercing();
        }
        Vec3d meanFlow = wetVolume > 0.0 ? flow.scale(1.0 / wetVolume) : Vec3d.ZERO;
        // Density and mean flow are volume-weighted means over the wet strips, and both are zero
        // when nothing is wet.
        double rho = wetVolume > 0.0 ? density / wetVolume : 0.0;

        double[][] addedBody = new double[6][6];
        double dragPower = 0.0;
        // up points against gravity. With zero gravity +Y stands in, and g = 0 then makes every
        // buoyancy zero.
        Vec3d up = gravity.lengthSquared() > 0 ? gravity.scale(-1.0 / g) : Vec3d.Y;

        for (int i = 0; i < n; i++) {
            HullSection section = hull.sections().get(i);
            HullSection.Wet wet = wets[i];
            Water water = waters[i];
            double dx = hull.stripLength(i);
            double rhoWater = water.water().densityKgPerM3();
            double rhoAir = water.air().densityKgPerM3();
            Vec3d r = offsets[i];
            Vec3d rBody = q.inverse().rotate(r);
            double area = wet.areaM2();

            // Buoyancy, plus the air displaced by the dry part of the section. On a piercing strip
            // the wet area beyond the still-water level is weighted by exp(-k·depth).
            double buoyant = area;
            // Only a piercing strip with a finite still-water level and a positive decay is
            // weighted. Calm water, with a NaN level and zero decay, keeps the plain wet area.
            if (wet.piercing() && Double.isFinite(water.stillWaterY()) && water.decayWavenumber() > 0.0) {
                // Clip at the still-water level.
                Vec3d origin = state.worldPoint(properties, new Vec3d(section.xM(), 0.0, 0.0));
                HullSection.Wet still = clipLevel(section, origin, ey, ez, water.stillWaterY());
                // depth is the mean draft of the still-water section, its area over its waterline
                // breadth. It falls back to the wave draft when that section has no waterline.
                // Example: 2 m² over 4 m gives 0.5 m, and with k = 0.2 the area beyond still water
                // counts exp(-0.1) ≈ 0.905.
                double depth = still.waterlineBreadthM() > 0.0
                    ? still.areaM2() / still.waterlineBreadthM() : wet.draftM();
                // In a trough the wet area is below the still-water area. The difference is then
                // negative, and the missing area is discounted by the same factor.
                buoyant = still.areaM2()
                    + (area - still.areaM2()) * Math.exp(-water.decayWavenumber() * depth);
            }
            // The air term uses whatever part of the section is left dry, so a fully dry strip
            // (area 0) still gets the air buoyancy of its whole section.
            Vec3d buoyancy = up.scale(g * dx * (rhoWater * buoyant + rhoAir * (section.area() - area)));
            if (buoyancy.lengthSquared() > 0) {
                hydro = hydro.add(Wrench.atOffset(buoyancy, r));
                forces.add(new AppliedForce(AppliedForce.Kind.BUOYANCY, r, buoyancy));
            }

            Vec3d pointVelocity = state.velocity().add(omega.cross(r));
            if (area > 0.0) {
                double[] sectional = HullModel.sectionAddedMass(section, wet, rhoWater);
                // The hull's surge added mass, shared out among the strips by wet volume.
                double m11 = model.surgeAddedMass() * area * dx / wetVolume;
                // Sectional coefficients are per metre of length; each strip adds them as a point
                // mass at its wet centroid.
                double m22 = sectional[0] * dx;
                double m33 = sectional[1] * dx;
                // The sectional values go crosswise here: m33 becomes the body-y mass and m22 the
                // body-z mass. The diffraction term below pairs them the same way, m33 with ey and
                // m22 with ez. Changing one pairing without the other makes the added mass and its
                // wave excitation disagree.
                addPointMass(addedBody, rBody, m11, m33, m22);

                // Froude–Krylov and diffraction. On a piercing strip the vertical part of the water
                // acceleration is left out of the Froude–Krylov term.
                Vec3d a = water.acceleration();
                Vec3d inducedPressure = wet.piercing() ? a.subtract(up.scale(a.dot(up))) : a;
                Vec3d froudeKrylov = inducedPressure.scale(rhoWater * area * dx);
                Vec3d diffraction = ex.scale(m11 * a.dot(ex)).add(ey.scale(m33 * a.dot(ey)))
                    .add(ez.scale(m22 * a.dot(ez)));
                excitation = excitation.add(Wrench.atOffset(froudeKrylov.add(diffraction), r));

                // Cross-flow drag: Hoerner's coefficient for a surface hull, a Jorgensen-corrected
                // cylinder coefficient for a submerged one.
                Vec3d relative = pointVelocity.subtract(water.velocity());
                // A piercing strip uses its draft and waterline breadth; any other wet strip uses
                // its full depth and full width.
                double lateral = wet.piercing() ? wet.draftM() : section.maxY() - section.minY();
                double vertical = wet.piercing()
                    ? wet.waterlineBreadthM() : 2.0 * section.maxHalfBreadth();
                double cLateral;
                double cVertical;
                if (model.type() == HullModel.Type.SURFACE) {
                    // ratio is the breadth over twice the draft. The breadth is the larger of the
                    // waterline breadth and the width at mid-draft. Example: 6 m of breadth and 2
                    // m of draft give 1.5. A strip with no lateral extent uses 1.0.
                    double ratio = lateral > 0.0
                        ? Math.max(vertical, 2.0 * section.halfBreadthAt(
                            section.minY() + 0.5 * lateral)) / (2.0 * lateral) : 1.0;
                    cLateral = HullManoeuvring.hoernerCrossFlow(ratio);
                    cVertical = model.heaveCrossFlow();
                } else {
                    // This is the cross-flow Reynolds number, from the ey and ez parts of the
                    // relative velocity and the diameter. Example: 0.5 m/s across 1 m at ν = 1e-6
                    // m²/s gives 5e5.
                    double crossFlow = Math.hypot(
                        relative.dot(ey), relative.dot(ez)) * model.diameter() / model.kinematicViscosity();
                    double eta = HullManoeuvring.jorgensenEta(hull.length() / model.diameter());
                    // A submerged hull uses one coefficient for both the lateral and the vertical
                    // direction.
                    cLateral = cVertical = eta * HullManoeuvring.cylinderCrossFlow(crossFlow);
                }
                Vec3d f = crossFlow(relative, ey, ez, 0.5 * rhoWater * dx,
                    cLateral * lateral, cVertical * vertical);
                if (f.lengthSquared() > 0) {
                    drag = drag.add(Wrench.atOffset(f, r));
                    forces.add(new AppliedForce(AppliedForce.Kind.DRAG, r, f));
                    // Drag opposes the relative velocity. With non-negative coefficients
                    // f·relative ≤ 0, so this term never lowers dragPower.
                    dragPower -= f.dot(relative);
                }
            }

            // Windage on the dry height of the strip, relative to the air's velocity. Zero for a fully
            // submerged strip, which has no emerged height.
            double dryHeight = Math.max(0.0, section.maxY() - section.minY()
                - (wet.piercing() ? wet.draftM() : area > 0.0 ? section.maxY() - section.minY() : 0.0));
            if (windage && dryHeight > 0.0 && rhoAir > 0.0) {
                Vec3d relative = pointVelocity.subtract(water.air().velocity());
                Vec3d f = crossFlow(relative, ey, ez, 0.5 * rhoAir * dx,
                    WINDAGE_LATERAL * dryHeight,
                    area > 0.0 ? 0.0 : 2.0 * WINDAGE_VERTICAL * section.maxHalfBreadth());
                if (f.lengthSquared() > 0) {
                    drag = drag.add(Wrench.atOffset(f, r));
                    forces.add(new AppliedForce(AppliedForce.Kind.DRAG, r, f));
                    dragPower -= f.dot(relative);
                }
            }
        }

        // Hull resistance and lift from the mean relative flow.
        double surge = 0.0;
        double resistance = 0.0;
        Wrench kirchhoff = Wrench.ZERO;
        Wrench steady = Wrench.ZERO;
        // With no wet volume, surge, resistance, lift and both added-mass loads stay zero. This
        // also keeps the divisions by wetVolume in this block from running at zero.
        if (wetVolume > 0.0) {
            Vec3d relative = state.velocity().subtract(meanFlow);
            Vec3d centre = wetMoment.scale(1.0 / wetVolume);
            surge = relative.dot(ex);
            double speed = Math.abs(surge);
            // The coefficient is formFactor times the friction line at Re = speed·L/ν. Wave-making
            // is added only when some strip pierces the surface. Its Froude number uses standard
            // gravity 9.80665, not the supplied gravity; 5 m/s on 25 m gives about 0.32.
            double coefficient = model.formFactor()
                * HullResistance.ittc1957(speed * model.design().lengthM() / model.kinematicViscosity())
                + (piercing ? model.waveResistanceCoefficient(
                    speed / Math.sqrt(9.80665 * model.design().lengthM())) : 0.0);
            // surge² keeps the magnitude non-negative for a non-negative coefficient. The force is
            // set against the sign of surge, and zero surge gives no force.
            resistance = 0.5 * rho * surge * surge * wetSurface * coefficient;
            Vec3d resistanceForce = ex.scale(-Math.signum(surge) * resistance);
            if (resistance > 0.0) {
                drag = drag.add(Wrench.atOffset(resistanceForce, centre));
                forces.add(new AppliedForce(AppliedForce.Kind.DRAG, centre, resistanceForce));
                // The force already opposes the motion, so its power is resistance times |surge|.
                dragPower += resistance * speed;
            }

            // Capped at 1, so a hull pressed below its design volume gets no more lift than at
            // design.
            double immersion = Math.min(1.0, wetVolume / model.designVolume());
            // The lift acts at a station that depends on the direction of travel.
            double station = model.liftStation(surge >= 0.0);
            // The lift point sits at the direction-dependent station, on z = 0, with its height
            // taken from the wet centroid.
            Vec3d rT = state.worldOffset(properties,
                new Vec3d(station, q.inverse().rotate(centre).y() + properties.centerOfMassLocal().y(), 0.0));
            Vec3d atStation = relative.add(omega.cross(rT));
            double gain = speed * model.liftMass() * immersion;
            // The lift opposes the lateral flow at that station, scaled by speed, liftMass and
            // immersion. Only a submerged hull also gets the vertical part.
            Vec3d liftForce = ez.scale(-gain * atStation.dot(ez));
            if (model.type() == HullModel.Type.SUBMERGED) {
                liftForce = liftForce.add(ey.scale(-gain * atStation.dot(ey)));
            }
            if (liftForce.lengthSquared() > 0) {
                lift = Wrench.atOffset(liftForce, rT);
                forces.add(new AppliedForce(AppliedForce.Kind.LIFT, rT, liftForce));
                dragPower -= liftForce.dot(atStation);
            }
            // kirchhoff and steady use the same tensor and relative velocity; kirchhoff adds
            // M_A·(ω×v, 0) on top of the Coriolis terms. The step applies kirchhoff, while
            // captiveLoad applies steady.
            kirchhoff = kirchhoff(addedBody, q, relative, omega);
            // The steady added-mass Coriolis terms, used by captiveLoad.
            steady = coriolis(addedBody, q, relative, omega);
        }
        return new Loads(hydro, drag, lift, excitation, kirchhoff, steady, addedBody, forces, wetVolume,
            surge, resistance, dragPower, breadth);
    }

    /** Segment centres along the keel for the radiation model. */
    public static List<Vec3d> radiationPoints(SlenderHull hull, int segments) {
        if (segments < 1) {
            throw new IllegalArgumentException("Need at least one segment");
        }
        List<Vec3d> points = new ArrayList<>();
        for (int k = 0; k < segments; k++) {
            // Example: a length of 10 m in 2 segments gives centres 2.5 m and 7.5 m ahead of xAft.
            points.add(new Vec3d(hull.xAft() + hull.length() * (k + 0.5) / segments, 0.0, 0.0));
        }
        return points;
    }

    /** Equivalent radii of the radiation segments from the waterplane area at each station. */
    public static double[] segmentRadii(SlenderHull hull, int segments, double[] waterlineBreadth) {
        double[] area = new double[segments];
        for (int i = 0; i < hull.stations(); i++) {
            // Each station goes to the segment its x falls in. The bow end would land at index
            // segments, so it is clamped to the last one. Example: length 20 m, 4 segments, 20 m
            // from aft gives 4, clamped to 3.
            int k = Math.min(segments - 1, (int) ((hull.sections().get(i).xM() - hull.xAft())
                / hull.length() * segments));
            area[k] += waterlineBreadth[i] * hull.stripLength(i);
        }
        for (int k = 0; k < segments; k++) {
            // Radius of the circle with the segment's waterplane area.
            area[k] = Math.sqrt(area[k] / Math.PI);
        }
        return area;
    }

    /**
     * The wetted part of a section below a sloped water surface at height {@code surfaceY} over the
     * reference point.
     */
    static HullSection.Wet clip(HullSection section, Vec3d origin, Vec3d reference, Vec3d ey, Vec3d ez,
        double surfaceY, Vec3d slope) {
        // A section point (y, z) sits at origin + y·ey + z·ez. The surface there is linearised
        // about the reference as η = surfaceY + slope·(point - reference). The point is wet when
        // a·y + b·z < d, where a and b are the world height rates along ey and ez less the
        // surface's rise along them.
        double a = ey.y() - slope.x() * ey.x() - slope.z() * ey.z();
        double b = ez.y() - slope.x() * ez.x() - slope.z() * ez.z();
        double d = surfaceY - origin.y() + slope.x() * (origin.x() - reference.x())
            + slope.z() * (origin.z() - reference.z());
        if (Math.hypot(a, b) < 1.0e-9) {
            // The section lies in the surface plane: it is either all wet or all dry.
            return d > 0.0 ? section.clip(1.0, 0.0, 1.0e9) : HullSection.Wet.DRY;
        }
        return section.clip(a, b, d);
    }

    /** The section wetted by a flat surface at the given level. */
    private static HullSection.Wet clipLevel(HullSection section, Vec3d origin, Vec3d ey, Vec3d ez,
        double level) {
        return clip(section, origin, origin, ey, ez, level, Vec3d.ZERO);
    }

    /**
     * The quadratic cross-flow drag of one strip: {@code -half·area·v·|v|} along each of the lateral
     * ({@code ez}) and vertical ({@code ey}) directions.
     *
     * @param crossSection the lateral drag area, coefficient times lateral extent
     * @param crossHeight  the vertical drag area, coefficient times vertical extent
     */
    static Vec3d crossFlow(Vec3d relative, Vec3d ey, Vec3d ez, double half, double crossSection,
        double crossHeight) {
        double w = relative.dot(ez);
        double h = relative.dot(ey);
        // The lateral force acts along ez, the vertical along ey.
        return ez.scale(-half * crossSection * Math.abs(w) * w)
            .add(ey.scale(-half * crossHeight * Math.abs(h) * h));
    }

    /** Adds a point mass with per-axis masses at body offset {@code r} to a 6×6 tensor. */
    static void addPointMass(double[][] a, Vec3d r, double mx, double my, double mz) {
        // Rows map the body velocity to the velocity of the point; the mass adds as Jᵀ·m·J.
        double[][] j = {
            {1, 0, 0,  0, r.z(), -r.y()},
            {0, 1, 0, -r.z(), 0,  r.x()},
            {0, 0, 1,  r.y(), -r.x(), 0}
        };
        // Each term adds into a, so the caller must start from a zeroed tensor. Every Jᵀ·m·J term
        // is symmetric, so a stays symmetric.
        double[] m = {mx, my, mz};
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                for (int k = 0; k < 3; k++) {
                    a[row][col] += m[k] * j[k][row] * j[k][col];
                }
            }
        }
    }

    /**
     * Rotates a body-frame tensor into the world: {@code R·A·R^T} blockwise over the linear and
     * rotational parts and their coupling.
     */
    public static double[][] rotate(double[][] body, Orientation q) {
        // The columns of r are the body axes in world coordinates, so r is the rotation matrix R.
        // The same R acts on all four 3×3 blocks.
        double[][] r = new double[3][3];
        Vec3d[] axes = {q.rotate(Vec3d.X), q.rotate(Vec3d.Y), q.rotate(Vec3d.Z)};
        for (int c = 0; c < 3; c++) {
            r[0][c] = axes[c].x();
            r[1][c] = axes[c].y();
            r[2][c] = axes[c].z();
        }
        double[][] world = new double[6][6];
        for (int bi = 0; bi < 2; bi++) {
            for (int bj = 0; bj < 2; bj++) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        double sum = 0.0;
                        for (int k = 0; k < 3; k++) {
                            for (int l = 0; l < 3; l++) {
                                sum += r[i][k] * body[3 * bi + k][3 * bj + l] * r[j][l];
                            }
                        }
                        world[3 * bi + i][3 * bj + j] = sum;
                    }
                }
            }
        }
        // Symmetrise against rounding.
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                double m = 0.5 * (world[i][j] + world[j][i]);
                world[i][j] = m;
                world[j][i] = m;
            }
        }
        return world;
    }

    /**
     * The added-mass Coriolis and centripetal load: with {@code (p_L, p_A) = M_A·ν} in the body
     * frame, {@code f = -ω×p_L} and {@code τ = -(ω×p_A + v×p_L)}, rotated into the world.
     */
    static Wrench coriolis(double[][] body, Orientation q, Vec3d relativeVelocity, Vec3d omega) {
        Orientation inverse = q.inverse();
        Vec3d v = inverse.rotate(relativeVelocity);
        Vec3d w = inverse.rotate(omega);
        double[] nu = {v.x(), v.y(), v.z(), w.x(), w.y(), w.z()};
        double[] pa = new double[6];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                pa[i] += body[i][j] * nu[j];
            }
        }
        Vec3d linear = new Vec3d(pa[0], pa[1], pa[2]);
        Vec3d angular = new Vec3d(pa[3], pa[4], pa[5]);
        Vec3d force = w.cross(linear).scale(-1.0);
        Vec3d torque = w.cross(angular).add(v.cross(linear)).scale(-1.0);
        return new Wrench(q.rotate(force), q.rotate(torque));
    }

    /**
     * The added-mass Kirchhoff load: with {@code (p_L, p_A) = M_A·ν} and {@code (f_L, f_A) =
     * M_A·(ω×v, 0)} in the body frame, {@code f = f_L - ω×p_L} and {@code τ = f_A - ω×p_A - v×p_L},
     * rotated into the world.
     */
    static Wrench kirchhoff(double[][] body, Orientation q, Vec3d relativeVelocity, Vec3d omega) {
        Orientation inverse = q.inverse();
        Vec3d v = inverse.rotate(relativeVelocity);
        Vec3d w = inverse.rotate(omega);
        Vec3d wv = w.cross(v);
        double[] nu = {v.x(), v.y(), v.z(), w.x(), w.y(), w.z()};
        double[] frame = {wv.x(), wv.y(), wv.z(), 0, 0, 0};
        double[] pa = new double[6];
        double[] fa = new double[6];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                pa[i] += body[i][j] * nu[j];
                fa[i] += body[i][j] * frame[j];
            }
        }
        Vec3d linear = new Vec3d(pa[0], pa[1], pa[2]);
        Vec3d angular = new Vec3d(pa[3], pa[4], pa[5]);
        Vec3d force = new Vec3d(fa[0], fa[1], fa[2]).subtract(w.cross(linear));
        Vec3d torque = new Vec3d(fa[3], fa[4], fa[5]).subtract(w.cross(angular))
            .subtract(v.cross(linear));
        return new Wrench(q.rotate(force), q.rotate(torque));
    }

}
