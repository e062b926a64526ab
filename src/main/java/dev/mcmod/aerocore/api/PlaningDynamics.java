package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Planing hull loads, assembled station by station along a slender hull.
 *
 * <p>Each wet station contributes buoyancy, a Wagner-type impact lift on its
 * deadrise face (wetted half-breadth capped at the chine), lateral cross-flow
 * drag, Froude-Krylov and diffraction excitation, and added mass. Transom and
 * hull-step ventilation unload the stern and the stations behind each step,
 * and a per-surface lift factor corrects the impact lift by deadrise and chine
 * wetted length. On top of that come the momentum flux of the sectional added
 * mass, ITTC-1957 skin friction and spray-root drag.
 *
 * <p>{@link #step} advances a hull one tick against an arbitrary water field;
 * {@link #prepare} and {@link #finish} split that step so contact loads can be
 * resolved in between.
 */
public final class PlaningDynamics {

    private PlaningDynamics() {
    }

    /**
     * Result of one planing step: the next rigid-body state plus every load
     * that produced it.
     */
    public record Result(RigidBodyState state, Wrench hydrostatics, Wrench hydrodynamic, Wrench friction,
                         Wrench inertia, Wrench contact, Wrench external, List<AppliedForce> forces,
                         Diagnostics diagnostics, double contactFrictionW) {
    }

    /**
     * Flow summary of one load assembly.
     *
     * @param waterlineBreadth waterline breadth per station, metres (0 = dry)
     */
    public record Diagnostics(double wettedLengthM, double surgeMps, double frictionN, double ventilation,
                              double wetVolumeM3, double dragPowerW, double[] waterlineBreadth) {
    }

    /**
     * Transom speed ratio (surge over √(gB)) at which the transom starts to
     * ventilate.
     */
    public static final double VENTILATED = 0.5;

    /**
     * Transom speed ratio at which the transom is fully ventilated.
     */
    public static final double PLANING = 1.5;

    /**
     * Step speed ratio at which the water behind a hull step starts to
     * ventilate.
     */
    public static final double STEP_WET = 2.0;

    /**
     * Step speed ratio at which the water behind a hull step is fully
     * ventilated.
     */
    public static final double STEP_VENTILATED = 4.0;

    /**
     * Length over which a ventilated transom or step unloads the hull, per
     * unit beam and unit speed ratio.
     */
    public static final double TRANSOM_REDUCTION = 0.34;

    /**
     * Gain of the lift factor with chine wetted length over beam.
     */
    public static final double LIFT_RECOVERY = 0.13;

    /**
     * Floor on the corrected lift factor.
     */
    public static final double MIN_LIFT_FACTOR = 0.3;

    /**
     * Assemble the planing loads at a state without stepping. The weight is
     * included only when {@code includeWeight} is set.
     */
    public static Loads loads(RigidBodyState state, RigidBodyProperties properties, PlaningHull planing,
                              HullDynamics.Environment env, Vec3d gravity, boolean includeWeight) {
        return assemble(state, properties, planing, env, gravity, includeWeight);
    }

    /**
     * A planing step's first half: assemble the hull's loads and advance the
     * body velocity implicitly against the added mass, before the contact
     * loads are known. Pair with {@link #finish}.
     */
    public static Prepared prepare(RigidBodyState state, RigidBodyProperties properties, PlaningHull planing,
                                   HullDynamics.Environment env, Vec3d gravity,
                                   List<AppliedForce> external, double dt) {
        // dt must be positive because the added-mass reaction below divides by it.
        Checks.positive(dt, "Time step");
        Loads loads = assemble(state, properties, planing, env, gravity, true);
        List<AppliedForce> all = new ArrayList<>(loads.forces());
        Wrench extWorld = Wrench.ZERO;
        for (AppliedForce f : external) {
            extWorld = extWorld.add(f.wrench());
            all.add(f);
        }
        Wrench applied = loads.hydro().add(loads.dynamic())
                .add(loads.friction()).add(loads.excitation()).add(extWorld);
        // The added mass is stored in body axes and is rotated here to match the world-frame
        // wrenches passed to the implicit update.
        double[][] added = HullDynamics.rotate(loads.addedBody(), state.orientation());
        RigidBodyState damped = RigidBodyDynamics.implicitVelocity(state, properties, applied, added, dt);
        // Added-mass reaction from the velocity change over the step.
        Vec3d omega = state.angularVelocity(properties);
        Vec3d addedDv = damped.velocity().subtract(state.velocity());
        Vec3d addedDw = damped.angularVelocity(properties).subtract(omega);
        double[] addedDelta = {addedDv.x(), addedDv.y(), addedDv.z(),
                addedDw.x(), addedDw.y(), addedDw.z()};
        double[] addedReaction = new double[6];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                // The reaction is −A·Δν/dt on the world-axis added mass. For example, 200 kg of
                // heave added mass and a 0.1 m/s velocity change over 0.05 s give −400 N.
                addedReaction[i] -= added[i][j] * addedDelta[j] / dt;
            }
        }
        // Excitation and the added-mass reaction travel together as one INERTIA wrench at the body
        // origin.
        Wrench addedForce = loads.excitation().add(new Wrench(
                new Vec3d(addedReaction[0], addedReaction[1], addedReaction[2]),
                new Vec3d(addedReaction[3], addedReaction[4], addedReaction[5])));
        // A zero wrench adds no entry to the force list.
        if (addedForce.force().lengthSquared() > 0.0 || addedForce.torque().lengthSquared() > 0.0) {
            all.add(new AppliedForce(AppliedForce.Kind.INERTIA, Vec3d.ZERO, addedForce.force(), addedForce.torque()));
        }
        return new Prepared(properties, damped, loads.hydro(), loads.dynamic(), loads.friction(),
                addedForce, extWorld, List.copyOf(all), loads.diagnostics(), dt);
    }

    /**
     * The loads and damped state {@link #prepare} produced, consumed by
     * {@link #finish}.
     */
    public record Prepared(RigidBodyProperties properties, RigidBodyState damped, Wrench hydrostatics,
                           Wrench hydrodynamic, Wrench friction, Wrench inertia, Wrench external,
                           List<AppliedForce> forces, Diagnostics diagnostics, double dt) {
    }

    /**
     * A planing step's second half: append the contact forces, drift the
     * post-contact state over the step and, when a collision is given,
     * separate it from the obstacles.
     */
    public static Result finish(Prepared p, RigidBodyState postContact, Wrench contact,
                                List<AppliedForce> contactForces, double contactFriction,
                                FloatingBodyDynamics.Collision collision) {
        List<AppliedForce> all = new ArrayList<>(p.forces());
        all.addAll(contactForces);
        // The drift uses the contact-corrected velocities, so contacts act before the position
        // moves.
        RigidBodyState next = RigidBodyDynamics.drift(postContact, p.properties(), p.dt());
        if (collision != null) {
            next = ContactSolver.separate(next, p.properties(), collision.shape(), collision.obstacles());
        }
        return new Result(next, p.hydrostatics(), p.hydrodynamic(), p.friction(), p.inertia(), contact, p.external(),
                List.copyOf(all), p.diagnostics(), contactFriction);
    }

    /**
     * Plane forward one tick through a surface field without contacts.
     * External loads are added to the hull's own, in world coordinates.
     */
    public static Result step(RigidBodyState s, RigidBodyProperties p, PlaningHull planing,
                              HullDynamics.Environment env, Vec3d gravity,
                              List<AppliedForce> external, double dt) {
        Prepared prepared = prepare(s, p, planing, env, gravity, external, dt);
        // With no contacts, the damped state is passed through as the post-contact state.
        return finish(prepared, prepared.damped(), Wrench.ZERO, List.of(), 0.0, null);
    }

    /**
     * Transom ventilation from the transom speed ratio: a smoothstep from
     * {@link #VENTILATED} to {@link #PLANING}.
     */
    public static double ventilation(double cvt) {
        // With cvt = 1.0, s = 0.5 and ventilation = 0.5. At or below 0.5 the result is 0; at or
        // above 1.5 it is 1.
        double s = Math.clamp((cvt - VENTILATED) / (PLANING - VENTILATED), 0.0, 1.0);
        return s * s * (3.0 - 2.0 * s);
    }

    /**
     * Correction of the impact lift by deadrise and chine wetted length over
     * beam, clamped to [{@link #MIN_LIFT_FACTOR}, 1].
     */
    public static double liftFactor(double deadrise, double chineWettedLengthM, double beamM) {
        // beamM must be positive. For deadrise 20° (sin ≈ 0.342), a 2 m chine length and a 1 m
        // beam: 1 − 0.342 + 0.26 ≈ 0.918.
        return Math.clamp(1.0 - Math.sin(deadrise) + LIFT_RECOVERY * chineWettedLengthM / beamM,
                MIN_LIFT_FACTOR, 1.0);
    }

    /**
     * Per-step state: beam, keel point, speed ratio, ventilation, unloading
     * length, keel wetted length and wake parameters at each hull step.
     */
    private record Steps(double[] x, double[] beam, Vec3d[] keel, double[] cv, double[] vent,
                         double[] reduction, double[] keelLength, double[] a, double trimDeg) {

        /**
         * With no steps, reduction returns 1, surface returns 0 and wake returns the water
         * unchanged. Every loop is bounded by the empty x, so the null arrays are never read.
         */
        static final Steps NONE = new Steps(new double[0], null, null, null, null, null, null, null, 0.0);

        static Steps of(RigidBodyState s, RigidBodyProperties p, PlaningHull planing,
                        HullDynamics.Environment env, Vec3d ex, Vec3d up, Vec3d omega, double g) {
            double[] xs = planing.steps();
            if (xs.length == 0) {
                return NONE;
            }
            SlenderHull hull = planing.hull();
            int n = hull.stations();
            int m = xs.length;
            double[] beam = new double[m];
            double[] cv = new double[m];
            double[] vent = new double[m];
            double[] reduction = new double[m];
            double[] lk = new double[m];
            double[] a = new double[m];
            Vec3d[] keel = new Vec3d[m];
            for (int k = 0; k < m; k++) {
                int fore = 0;
                // Stations are taken in increasing x. fore is the first station ahead of the step,
                // or the last station.
                while (fore < n - 1 && hull.sections().get(fore).xM() <= xs[k]) {
                    fore++;
                }
                beam[k] = 2.0 * planing.chineHalfBeam(fore);
                keel[k] = s.worldPoint(p, new Vec3d(xs[k], planing.keelY(fore), 0.0));
                HullDynamics.Water w = env.sample(keel[k]);
                Vec3d rel = s.velocity().add(omega.cross(keel[k].subtract(s.position())))
                        .subtract(w.velocity());
                // At 10 m/s over a 1 m beam, cv ≈ 10/3.13 ≈ 3.19. That gives t ≈ 0.60 and vent ≈
                // 0.64; at 6 m/s, cv ≈ 1.92 and vent is 0.
                cv[k] = Math.abs(rel.dot(ex)) / Math.sqrt(g * beam[k]);
                double t = Math.clamp((cv[k] - STEP_WET) / (STEP_VENTILATED - STEP_WET), 0.0, 1.0);
                vent[k] = t * t * (3.0 - 2.0 * t);
                // At beam 1 m and cv 3.19, the unloading length is about 1.08 m.
                reduction[k] = TRANSOM_REDUCTION * beam[k] * cv[k];
                double wet = 0.0;
                // The walk forward stops at the first dry keel point, so wet is the contiguous
                // keel-wet length ahead of the step.
                for (int i = fore; i < n; i++) {
                    Vec3d point = s.worldPoint(p, new Vec3d(hull.sections().get(i).xM(),
                            planing.keelY(i), 0.0));
                    HullDynamics.Water here = env.sample(point);
                    if (!here.hasWater() || point.y() >= here.surfaceY()) {
                        break;
                    }
                    wet = hull.sections().get(i).xM() - xs[k];
                }
                lk[k] = wet / beam[k];
                double beta = Math.toDegrees(planing.deadrise(fore));
                // a rises linearly from 1.5 at 10° deadrise or less to 2.0 at 20° or more.
                a[k] = 1.5 + 0.5 * Math.clamp((beta - 10.0) / 10.0, 0.0, 1.0);
            }
            // The clamp keeps asin defined when rounding pushes the dot product past ±1.
            return new Steps(xs, beam, keel, cv, vent, reduction, lk, a,
                    Math.toDegrees(Math.asin(Math.clamp(ex.dot(up), -1.0, 1.0))));
        }

        /** Unloading multiplier at a station: the product over every step aft of it. */
        double reduction(double station) {
            double mu = 1.0;
            for (int k = 0; k < x.length; k++) {
                // Only stations forward of the step are unloaded. A zero reduction length is
                // skipped to avoid dividing by zero.
                if (station > x[k] && reduction[k] > 0.0) {
                    // At the step the factor is 1 − vent. With vent = 1, it is 0.46 at 0.2
                    // reduction lengths forward and 0.99 at 1.
                    mu *= 1.0 - vent[k] * (1.0 - Math.tanh(2.5 * (station - x[k]) / reduction[k]));
                }
            }
            return mu;
        }

        /** The planing surface the station lies on: the number of steps aft of it. */
        int surface(double station) {
            int k = 0;
            // The count equals the number of steps aft only when the step positions ascend.
            while (k < x.length && station > x[k]) {
                k++;
            }
            return k;
        }

        /**
         * The water at a station lowered by the ventilated wake of the nearest
         * step ahead of it; the wake rises behind the step keel with distance
         * and trim.
         */
        HullDynamics.Water wake(double station, HullDynamics.Water water, Vec3d ex) {
            int k = -1;
            for (int j = 0; j < x.length; j++) {
                // This picks the smallest step x greater than the station, so it needs no sorted
                // order.
                if (x[j] > station && (k < 0 || x[j] < x[k])) {
                    k = j;
                }
            }
            // The negated test also returns the water unchanged when vent is NaN.
            if (k < 0 || !(vent[k] > 0.0) || !water.hasWater()) {
                return water;
            }
            double behind = (x[k] - station) / beam[k];
            // The phase grows as (behind/3)^1.5 and falls with the speed ratio. It is capped at
            // π/2, so the wake stays at its peak height further aft. The 1e-6 floor avoids
            // dividing by zero.
            double phase = Math.min(Math.PI / Math.max(cv[k], 1e-6) * Math.pow(behind / 3.0, 1.5),
                    Math.PI / 2.0);
            double h = 0.17 * (a[k] + 0.03 * keelLength[k] * Math.pow(Math.max(trimDeg, 0.0), 1.5))
                    * Math.sin(phase) * beam[k];
            double wakeY = keel[k].y() + h;
            // The wake only ever lowers the surface, by the ventilated share of its height below
            // the surface.
            double drop = vent[k] * Math.max(0.0, water.surfaceY() - wakeY);
            if (!(drop > 0.0)) {
                return water;
            }
            return new HullDynamics.Water(water.surfaceY() - drop, water.surfaceSlope(),
                    water.stillWaterY(), water.decayWavenumber(), water.velocity(),
                    water.acceleration(), water.water(), water.air());
        }
    }

    /**
     * Per-station lift factors. Each planing surface gets its own factor from
     * its deadrise and chine wetted length; the transom surface fades toward it
     * with transom ventilation, and each surface behind a step blends its own
     * factor with the one of the surface aft of it by that step's ventilation.
     */
    private static double[] liftFactors(PlaningHull planing, SlenderHull hull, Steps steps,
                                        double transomVentilation, double trim,
                                        double[] immersion, double[] ratio) {
        int n = hull.stations();
        // Surface 0 is aft of every step; surface k lies between steps k−1 and k.
        int surfaces = steps.x().length + 1;
        int[] surface = new int[n];
        int[] aft = new int[surfaces];
        int[] end = new int[surfaces];
        Arrays.fill(aft, -1);
        for (int i = 0; i < n; i++) {
            surface[i] = steps.surface(hull.sections().get(i).xM());
            // With stations ascending, aft[k] is the aftmost station on surface k and end[k] the
            // foremost.
            if (aft[surface[i]] < 0) {
                aft[surface[i]] = i;
            }
            end[surface[i]] = i;
        }
        double[] own = new double[surfaces];
        for (int k = 0; k < surfaces; k++) {
            if (aft[k] < 0) {
                own[k] = 1.0;
            } else {
                // Blend the chine wetted length within this surface and up to
                // the bow by the ventilation of the step ahead.
                double ventAhead = k + 1 < surfaces ? steps.vent()[k] : 1.0;
                double length = ventAhead * chineWetted(planing, hull, aft[k], end[k], trim,
                        immersion, ratio)
                        + (1.0 - ventAhead) * chineWetted(planing, hull, aft[k], n - 1, trim,
                        immersion, ratio);
                // NaN means no chine or keel is wet on the span, which leaves the impact lift
                // uncorrected.
                own[k] = Double.isNaN(length) ? 1.0
                        : liftFactor(planing.deadrise(aft[k]), length, 2.0 * planing.chineHalfBeam(aft[k]));
            }
        }
        // With steps, the transom fade also needs the first step ventilated.
        double fade = transomVentilation * (surfaces > 1 ? steps.vent()[0] : 1.0);
        double[] perSurface = new double[surfaces];
        for (int k = 0; k < surfaces; k++) {
            // Each surface blends its own factor with the one aft of it, using the ventilation of
            // the step between them. With vent 0 it inherits the aft factor unchanged.
            perSurface[k] = k == 0
                    ? 1.0 - fade * (1.0 - own[0])
                    : steps.vent()[k - 1] * own[k] + (1.0 - steps.vent()[k - 1]) * perSurface[k - 1];
        }
        double[] factor = new double[n];
        for (int i = 0; i < n; i++) {
            factor[i] = perSurface[surface[i]];
        }
        return factor;
    }

    /**
     * Chine wetted length over a span of stations: from the span's first
     * station to the foremost chine-wet station, interpolated to where the
     * chine dries, or, when no chine is wet, estimated from the first keel-wet
     * station by trim. NaN when neither exists.
     */
    private static double chineWetted(PlaningHull planing, SlenderHull hull, int first, int last,
                                      double trim, double[] immersion, double[] ratio) {
        double x0 = hull.sections().get(first).xM();
        int front = -1;
        int keel = -1;
        for (int i = first; i <= last; i++) {
            // front ends at the foremost chine-wet station; keel is the first keel-wet station.
            if (ratio[i] >= 1.0) {
                front = i;
            }
            if (keel < 0 && immersion[i] > 0.0) {
                keel = i;
            }
        }
        if (front >= 0) {
            double x = hull.sections().get(front).xM();
            if (front < last && ratio[front + 1] < 1.0) {
                double next = hull.sections().get(front + 1).xM();
                // Ratio 1.2 at x = 3 and 0.8 at x = 3.5 put the dry point at 3 + 0.5·0.2/0.4 =
                // 3.25.
                x += (next - x) * (ratio[front] - 1.0) / (ratio[front] - ratio[front + 1]);
            }
            return x - x0;
        }
        if (keel >= 0 && trim > 1e-3) {
            // The Wagner half-breadth grows along x at (π/2)·tanτ/tanβ. The remaining (1 − ratio)
            // share of the chine is stepped back by that rate. The result can be negative, and the
            // trim floor keeps tanτ away from zero.
            double growth = Math.PI / 2.0 / Math.tan(planing.deadrise(keel)) * Math.tan(trim);
            return hull.sections().get(keel).xM() - x0
                    - (1.0 - ratio[keel]) * planing.chineHalfBeam(keel) / growth;
        }
        return Double.NaN;
    }

    /**
     * Position of the keel's wetted front: the given station, interpolated
     * forward to where the keel immersion reaches zero.
     */
    private static double keelWettedTo(SlenderHull hull, int front, double[] immersion) {
        double x = hull.sections().get(front).xM();
        if (front + 1 < hull.stations() && immersion[front + 1] <= 0.0) {
            double next = hull.sections().get(front + 1).xM();
            // Immersion 0.1 at x = 4 and −0.1 at x = 4.5 give a front at 4.25.
            x += (next - x) * immersion[front] / (immersion[front] - immersion[front + 1]);
        }
        return x;
    }

    /**
     * Area under a line of slope t capped at height c, from 0 to x:
     * (1/2) t x^2 for x t <= c, else (1/2) c^2 / t + c (x - c/t).
     */
    private static double sprayWedge(double x, double c, double t) {
        // Both branches equal c²/(2t) at x = c/t, so the area is continuous at the cap.
        return x * t <= c ? 0.5 * t * x * x : 0.5 * c * c / t + c * (x - c / t);
    }

    private static Loads assemble(RigidBodyState state, RigidBodyProperties properties,
                                  PlaningHull planing, HullDynamics.Environment env, Vec3d gravity,
                                  boolean includeWeight) {
        SlenderHull hull = planing.hull();
        int n = hull.stations();
        Orientation q = state.orientation();
        Vec3d ex = q.rotate(Vec3d.X);
        Vec3d ey = q.rotate(Vec3d.Y);
        Vec3d ez = q.rotate(Vec3d.Z);
        Vec3d omega = state.angularVelocity(properties);
        double g = gravity.length();
        // With zero gravity, world Y stands in as up.
        Vec3d up = g > 0.0 ? gravity.scale(-1.0 / g) : Vec3d.Y;

        Wrench hydro = includeWeight ? new Wrench(gravity.scale(properties.massKg()), Vec3d.ZERO) : Wrench.ZERO;
        Wrench dynamic = Wrench.ZERO;
        Wrench friction = Wrench.ZERO;
        Wrench excitation = Wrench.ZERO;
        List<AppliedForce> forces = new ArrayList<>();
        if (includeWeight) {
            forces.add(new AppliedForce(AppliedForce.Kind.WEIGHT, Vec3d.ZERO, gravity.scale(properties.massKg())));
        }

        double[][] added = new double[6][6];
        double[] dx = new double[n];
        double[] momentumY = new double[n];
        double[] momentumZ = new double[n];
        double[] surge = new double[n];
        double[] girth = new double[n];
        double[] density = new double[n];
        double[] breadth = new double[n];
        double[] addedY = new double[n];
        double[] addedZ = new double[n];
        double[] crossY = new double[n];
        double[] crossZ = new double[n];
        Vec3d[] buoyancy = new Vec3d[n];
        Vec3d[] buoyancyAt = new Vec3d[n];
        Vec3d[] lateral = new Vec3d[n];
        double[] normalForce = new double[n];
        double[] normalAdded = new double[n];
        double[] normalDiffraction = new double[n];
        double[] immersion = new double[n];
        double[] wetRatio = new double[n];
        // −1 marks stations whose keel immersion was never computed: dry, or with the body axis
        // too close to parallel with the surface.
        Arrays.fill(immersion, -1.0);
        boolean[] keelWet = new boolean[n];
        boolean[] chinesWet = new boolean[n];
        Vec3d[] keelOffset = new Vec3d[n];
        Vec3d[] relative = new Vec3d[n];
        HullSection.Wet[] wets = new HullSection.Wet[n];
        double wetVolume = 0.0;
        double wettedLength = 0.0;
        double kinematicViscosity = 0.0;

        // Transom ventilation from the speed ratio at the transom keel point;
        // it tilts buoyancy toward the body axis and unloads the stern.
        HullDynamics.Water transomWater =
                env.sample(state.worldPoint(properties, new Vec3d(0.0, planing.keelY(0), 0.0)));
        Vec3d transomRelative = state.velocity()
                .add(omega.cross(state.worldOffset(properties, new Vec3d(0.0, planing.keelY(0), 0.0))))
                .subtract(transomWater.velocity());
        double cvt = Math.abs(transomRelative.dot(ex)) / Math.sqrt(g * 2.0 * planing.chineHalfBeam(0));
        double ventilation = ventilation(cvt);
        double dragPower = 0.0;
        double reductionLength = TRANSOM_REDUCTION * 2.0 * planing.chineHalfBeam(0) * cvt;
        double trimAngle = Math.asin(Math.clamp(ex.dot(up), -1.0, 1.0));
        Steps steps = Steps.of(state, properties, planing, env, ex, up, omega, g);

        for (int i = 0; i < n; i++) {
            HullSection section = hull.sections().get(i);
            dx[i] = planing.boundary(i + 1) - planing.boundary(i);
            // At the transom (x = 0), tanh is 0, so mu = 1 − ventilation. It recovers toward 1
            // over a few reduction lengths forward. A zero reduction length (no surge) leaves mu
            // at 1 and avoids dividing by zero.
            double mu = reductionLength > 0.0
                    ? 1.0 - ventilation * (1.0 - Math.tanh(2.5 * section.xM() / reductionLength))
                    : 1.0;
            mu *= steps.reduction(section.xM());
            Vec3d origin = state.worldPoint(properties, new Vec3d(section.xM(), 0.0, 0.0));
            Vec3d keel = origin.add(ey.scale(planing.keelY(i)));
            keelOffset[i] = keel.subtract(state.position());
            // The wake lowers the surface before clipping, so stations behind a ventilated step
            // lose both buoyancy and immersion.
            HullDynamics.Water water = steps.wake(section.xM(), env.sample(keel), ex);
            double rho = water.water().densityKgPerM3();
            density[i] = rho;
            // Each station overwrites the viscosity, so the last station sampled sets the value
            // used for friction.
            kinematicViscosity = water.water().dynamicViscosityPaS() / rho;
            Vec3d pointVelocity = state.velocity().add(omega.cross(keelOffset[i]));
            relative[i] = pointVelocity.subtract(water.velocity());
            surge[i] = relative[i].dot(ex);
            if (!water.hasWater()) {
                wets[i] = HullSection.Wet.DRY;
                continue;
            }

            HullSection.Wet wet = HullDynamics.clip(section, origin, keel, ey, ez,
                    water.surfaceY(), water.surfaceSlope());
            wets[i] = wet;
            breadth[i] = wet.waterlineBreadthM();
            if (wet.areaM2() > 0.0) {
                buoyancyAt[i] = origin.add(ey.scale(wet.centroidY())).add(ez.scale(wet.centroidZ()))
                        .subtract(state.position());
                // As the transom ventilates, buoyancy tilts from world up toward the body's
                // vertical axis.
                Vec3d direction = up.scale(1.0 - ventilation).add(ey.scale(ventilation)).normalized();
                buoyancy[i] = direction.scale(g * rho * wet.areaM2() * dx[i] * mu);
                wetVolume += wet.areaM2() * dx[i];
            }

            // Keel immersion h along the body's vertical axis to the sloped
            // surface, where keel + h·ey meets it.
            Vec3d slope = water.surfaceSlope();
            // Solving keel.y + h·ey.y = surfaceY + slope.x·h·ey.x + slope.z·h·ey.z for h gives
            // this denominator. Below 0.1 the body axis runs too close to parallel with the
            // surface, so h is left at 0, immersion stays −1 and the station gets no lift.
            double denominator = ey.y() - slope.x() * ey.x() - slope.z() * ey.z();
            double h = denominator > 0.1 ? (water.surfaceY() - keel.y()) / denominator : 0.0;
            if (denominator > 0.1) {
                immersion[i] = h;
            }
            if (!(h > 0.0)) {
                continue;
            }
            wettedLength += dx[i];
            double cotBeta = 1.0 / Math.tan(planing.deadrise(i));
            double cosBeta = Math.cos(planing.deadrise(i));

            // Wagner wetted half-breadth on the deadrise face, capped at the
            // chine; the normal added mass follows from the capped breadth.
            double wagner = Math.PI / 2 * h * cotBeta;
            double chine = planing.chineHalfBeam(i);
            boolean chineWet = wagner >= chine;
            keelWet[i] = true;
            chinesWet[i] = chineWet;
            wetRatio[i] = wagner / chine;
            double b = Math.min(wagner, chine);
            // Normal added mass per metre is π/2·ρ·b². With ρ = 1000 and b = 0.43, that is about
            // 290 kg/m.
            double ma = Math.PI / 2 * rho * b * b;
            double m22 = wet.areaM2() > 0.0
                    ? HullModel.sectionAddedMass(section, wet, rho)[0] : 0.0;
            // Only the lateral added mass goes in here. The normal term is added after the loop,
            // scaled by the lift factor.
            HullDynamics.addPointMass(added, q.inverse().rotate(keelOffset[i]), 0, 0, m22 * dx[i]);
            normalAdded[i] = ma * dx[i];
            double v = -relative[i].dot(ey);
            double w = relative[i].dot(ez);
            addedY[i] = ma;
            addedZ[i] = m22;
            crossY[i] = v;
            crossZ[i] = w;
            // The immersion rate shares the denominator with h, so it is the rate of change of
            // that same along-axis immersion.
            double immersionRate = (water.velocity().y() - pointVelocity.y()) / denominator;
            // This is d(π/2·ρ·b²)/dt = π·ρ·b·db/dt, with db/dt = π/2·cotβ·dh/dt. Once the chine is
            // wet, b is capped and stops growing, so the term is zero.
            double dmdt = chineWet ? 0.0 : Math.PI * rho * b * 0.5 * Math.PI * cotBeta * immersionRate;
            double normal = dmdt * v + cosBeta * rho * b * v * Math.abs(v);
            // Rotating-frame terms on the normal and lateral added masses.
            Vec3d centripetal = omega.cross(omega.cross(keelOffset[i]));
            double frameY = -ma * (centripetal.dot(ey) + relative[i].dot(omega.cross(ey)));
            double frameZ = -m22 * (centripetal.dot(ez) + relative[i].dot(omega.cross(ez)));
            normalForce[i] = (normal + frameY) * dx[i];

            // Side force: Hoerner cross-flow drag on the lateral velocity.
            double draft = Math.max(wet.draftM(), 1e-6);
            double ratio = Math.max(wet.waterlineBreadthM(), 2.0 * chine) / (2.0 * draft);
            Vec3d fz = ez.scale(-0.5 * rho * HullManoeuvring.hoernerCrossFlow(ratio) * draft * dx[i]
                    * Math.abs(w) * w);
            lateral[i] = ez.scale(frameZ * dx[i]).add(fz);

            // Froude-Krylov force from the horizontal part of the water
            // acceleration, plus the lateral added-mass diffraction.
            Vec3d a = water.acceleration();
            // The vertical part of the water acceleration is removed, leaving only the horizontal
            // Froude-Krylov force for this step.
            Vec3d froudeKrylov = a.subtract(up.scale(a.dot(up))).scale(rho * wet.areaM2() * dx[i]);
            // Normal diffraction, scaled by the lift factor below.
            normalDiffraction[i] = ma * dx[i] * a.dot(ey);
            excitation = excitation.add(Wrench.atOffset(
                    froudeKrylov.add(ez.scale(m22 * dx[i] * a.dot(ez))), keelOffset[i]));
            // The girth is never less than the two wetted deadrise faces, 2b/cosβ. The clipped
            // section girth fades out as the transom ventilates.
            girth[i] = Math.max(2.0 * b / cosBeta, (1.0 - ventilation) * wet.girthM());
        }

        // Buoyancy and the normal loads are scaled by the per-station lift factor.
        double[] factor = liftFactors(planing, hull, steps, ventilation, trimAngle, immersion, wetRatio);

        for (int i = 0; i < n; i++) {
            if (buoyancy[i] != null) {
                Vec3d load = buoyancy[i].scale(factor[i]);
                hydro = hydro.add(Wrench.atOffset(load, buoyancyAt[i]));
                forces.add(new AppliedForce(AppliedForce.Kind.BUOYANCY, buoyancyAt[i], load));
            }
            if (keelWet[i]) {
                HullDynamics.addPointMass(added, q.inverse().rotate(keelOffset[i]),
                        0, factor[i] * normalAdded[i], 0);
                Vec3d f = ey.scale(factor[i] * normalForce[i]).add(lateral[i]);
                dynamic = dynamic.add(Wrench.atOffset(f, keelOffset[i]));
                forces.add(new AppliedForce(AppliedForce.Kind.LIFT, keelOffset[i], f));
                dragPower -= f.dot(relative[i]);
                excitation = excitation.add(Wrench.atOffset(
                        ey.scale(factor[i] * normalDiffraction[i]), keelOffset[i]));
            }
        }

        // Momentum flux of the sectional added mass along the hull. The
        // lateral added mass is first made a running maximum from the bow aft.
        for (int i = n - 1; i >= 0; i--) {
            // The index runs from the bow (n−1) toward the stern. A station with zero lateral
            // added mass stays zero, which breaks the running maximum there.
            if (addedZ[i] > 0.0 && i < n - 1) {
                addedZ[i] = Math.max(addedZ[i], addedZ[i + 1]);
            }
            momentumY[i] = addedY[i] * crossY[i];
            momentumZ[i] = addedZ[i] * crossZ[i];
        }
        for (int i = 0; i < n; i++) {
            // A station whose own momentum and both neighbours' are zero has zero face
            // differences, so it is skipped.
            if (momentumY[i] == 0.0 && momentumZ[i] == 0.0
                    && (i == 0 || momentumY[i - 1] == 0.0 && momentumZ[i - 1] == 0.0)
                    && (i == n - 1 || momentumY[i + 1] == 0.0 && momentumZ[i + 1] == 0.0)) {
                continue;
            }
            double aftMa = i == 0 ? addedY[0] : 0.5 * (addedY[i - 1] + addedY[i]);
            double foreMa = i == n - 1 ? addedY[i] : 0.5 * (addedY[i] + addedY[i + 1]);
            double aftV = i == 0 ? crossY[0] : 0.5 * (crossY[i - 1] + crossY[i]);
            double foreV = i == n - 1 ? crossY[i] : 0.5 * (crossY[i] + crossY[i + 1]);
            // The change in added mass is counted only where the mass does not grow toward the
            // bow.
            double normalChange = 0.5 * (aftMa + foreMa) * (foreV - aftV)
                    + (foreMa > aftMa ? 0.0 : 0.5 * (aftV + foreV) * (foreMa - aftMa));
            double aftZ = i == 0 ? momentumZ[0] : 0.5 * (momentumZ[i - 1] + momentumZ[i]);
            double foreZ = i == n - 1 ? momentumZ[i] : 0.5 * (momentumZ[i] + momentumZ[i + 1]);
            // The normal flux is scaled by the lift factor; the lateral flux is not.
            Vec3d f = ey.scale(-surge[i] * normalChange * factor[i])
                    .add(ez.scale(surge[i] * (foreZ - aftZ)));
            if (f.lengthSquared() != 0.0) {
                dynamic = dynamic.add(Wrench.atOffset(f, keelOffset[i]));
                forces.add(new AppliedForce(AppliedForce.Kind.LIFT, keelOffset[i], f));
                dragPower -= f.dot(relative[i]);
            }
        }

        // Skin friction: ITTC-1957 at the girth-weighted mean surge speed,
        // applied per station over its wetted girth.
        double frictionTotal = 0.0;
        if (wettedLength > 0.0) {
            double meanSurge = 0.0;
            double weight = 0.0;
            for (int i = 0; i < n; i++) {
                if (girth[i] > 0.0) {
                    meanSurge += Math.abs(surge[i]) * girth[i] * dx[i];
                    weight += girth[i] * dx[i];
                }
            }
            meanSurge = weight > 0.0 ? meanSurge / weight : 0.0;
            // The Reynolds number uses the summed keel-wet length and the mean surge. The floors
            // keep it positive and finite when the hull is still.
            double cf = HullResistance.ittc1957(
                    Math.max(meanSurge, 1e-6) * wettedLength / Math.max(kinematicViscosity, 1e-12));
            for (int i = 0; i < n; i++) {
                if (girth[i] <= 0.0 || surge[i] == 0.0) {
                    continue;
                }
                // Each station's friction is 0.5·ρ·Cf·u² over its wetted area, girth·dx.
                double magnitude = 0.5 * density[i] * cf * surge[i] * surge[i] * girth[i] * dx[i];
                Vec3d f = ex.scale(-Math.signum(surge[i]) * magnitude);
                friction = friction.add(Wrench.atOffset(f, keelOffset[i]));
                frictionTotal += magnitude;
                dragPower += magnitude * Math.abs(surge[i]);
            }
            forces.add(new AppliedForce(AppliedForce.Kind.DRAG, Vec3d.ZERO, friction.force()));
        }

        // Spray-root drag: when the keel is wet ahead of the chines, friction
        // on the spray sheet between the stagnation line and the spray root,
        // faded in with transom ventilation.
        int front = -1;
        int chineFront = -1;
        for (int i = 0; i < n; i++) {
            if (keelWet[i]) {
                front = i;
            }
            if (chinesWet[i]) {
                chineFront = i;
            }
        }
        // Spray drag applies only when the keel is wet further forward than every chine-wet
        // station, with bow-up trim and some transom ventilation.
        if (front >= 0 && front > chineFront && trimAngle > 0.0 && ventilation > 0.0) {
            // The properties are sampled midway between the chine front (or the transom) and the
            // keel front.
            int m = (front + Math.max(chineFront, 0) + 1) / 2;
            double beta = planing.deadrise(m);
            double cosBeta = Math.cos(beta);
            // α is the stagnation-line angle, atan(π·tanτ / (2·tanβ)). The spray edge lies at 2α.
            double alpha = Math.atan(Math.PI * Math.tan(trimAngle) / (2.0 * Math.tan(beta)));
            double edge = 2.0 * alpha;
            double b = 2.0 * planing.chineHalfBeam(m);
            double speed = Math.abs(surge[m]);
            // Keeping the edge angle below 90° keeps sin(edge) nonzero and tan(edge) finite.
            if (edge < Math.PI / 2 && speed > 0.0) {
                double path = b / (2.0 * cosBeta * Math.sin(edge));
                double cf = HullResistance.ittc1957(speed * path
                        / Math.max(kinematicViscosity, 1e-12));
                double length = keelWettedTo(hull, front, immersion);
                // The spray area lies between the 2α and α wedges from the transom to the keel
                // front, capped at the half-beam and doubled for both sides.
                double area = 2.0 * (sprayWedge(length, 0.5 * b, Math.tan(edge))
                        - sprayWedge(length, 0.5 * b, Math.tan(alpha)));
                double spray = ventilation * 0.5 * density[m] * speed * speed * cf * area
                        * Math.cos(edge) / cosBeta;
                Vec3d f = ex.scale(-Math.signum(surge[m]) * spray);
                friction = friction.add(Wrench.atOffset(f, keelOffset[m]));
                forces.add(new AppliedForce(AppliedForce.Kind.DRAG, keelOffset[m], f));
                frictionTotal += spray;
                dragPower += spray * speed;
            }
        }

        // Unlike the per-station surge, this speed uses the body reference velocity relative to
        // the transom water and ignores rotation.
        double surgeSpeed = state.velocity().subtract(transomWater.velocity()).dot(ex);
        return new Loads(hydro, dynamic, friction, excitation, added, forces,
                new Diagnostics(wettedLength, surgeSpeed, frictionTotal, ventilation, wetVolume,
                        dragPower, breadth));
    }

    /**
     * The body loads from {@link #assemble}: hydrostatics (with the weight when
     * requested), dynamic lift, friction, excitation, the body-frame added-mass
     * matrix, the tagged forces and the flow diagnostics.
     */
    public record Loads(Wrench hydro, Wrench dynamic, Wrench friction, Wrench excitation,
                        double[][] addedBody, List<AppliedForce> forces, Diagnostics diagnostics) {
    }
}
