/*
 * Advances one vehicle by one substep of length dt in two phases. prepare gathers weight, tank
 * fuel masses, frame flex, part loads, radiation and external forces into a Collector, solves the
 * rotor trains, and solves an implicit damped body velocity. prepare itself writes nothing back to
 * the VehicleState. finish drifts the contacted body with point masses and rotor spin, then
 * commits speeds, internals, fuel, jettisons, radiation history and forces to the state. step runs
 * prepare, then optional contact generation and solving, then finish; finish must receive the
 * Prepared from the same state's prepare.
 */
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.RigidBodyDynamics;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Integrates a vehicle across an explicit, caller-clocked step: part loads, the drivetrain, the
 * rigid-body step, contact, and the commit to the vehicle state.
 */
public final class VehicleDynamics {
    private VehicleDynamics() {}

    /** One prepared substep: rigid-body loads, rotor torques, and part working state. */
    static final class Collector {
        /** Every force appears here for rendering, whether it loads the body or not. */
        final List<AppliedForce> display = new ArrayList<>();
        /** The subset that loads the rigid body, kept as totals per kind. */
        final EnumMap<AppliedForce.Kind, Wrench> sums = new EnumMap<>(AppliedForce.Kind.class);

        /**
         * Inertial loads reported by parts; they join the body load and also seed the wrench
         * reported as INERTIA.
         */
        Wrench inertia = Wrench.ZERO;
        /**
         * 6×6 added-mass matrix, null until the first addedMass call; rows and columns 0–2 pair
         * with linear velocity and 3–5 with angular velocity, as the reaction in prepare shows.
         */
        double[][] added;
        final List<RigidBodyDynamics.PointMass> masses = new ArrayList<>();
        /** Excitation forces paired index-by-index with {@code masses}. */
        final List<Vec3d> excitations = new ArrayList<>();
        final List<RigidBodyDynamics.PointDrag> drags = new ArrayList<>();

        /**
         * Rotor torques reported as internal, indexed by rotor.
         */
        final double[] internal;
        /**
         * Rotor torques reported as coming from outside; prepare subtracts these from each rotor's
         * reaction on the body.
         */
        final double[] external;
        /**
         * Summed slope of rotor torque with respect to rotor speed; negative totals make the train
         * update implicit.
         */
        final double[] derivative;
        /**
         * Rotor speeds at the start of the substep; rolling slip is measured against these.
         */
        final double[] speeds;
        final double[] lastRadii;
        /**
         * Radii this substep, sized by the radiation points and zero unless a part reports one.
         */
        final double[] radii;
        /**
         * Wetted shares default to 1, so a point no part reports counts as fully wet.
         */
        final double[] shares;
        final double[] internals;
        /**
         * A second clone, so the flex solve can write the committed twist here while internals
         * keeps the start values.
         */
        final double[] nextInternals;

        /**
         * One entry per id; a later report under the same id replaces the earlier one.
         */
        final Map<String, double[]> thrusts = new HashMap<>();
        final Map<String, Map<String, Double>> diagnostics = new LinkedHashMap<>();

        /**
         * Clones each state array it copies, so work within the substep leaves the state untouched
         * until finish commits it; carried and kept start as all-null arrays with one slot per
         * installed part.
         */
        Collector(Vehicle v, VehicleState st) {
            int n = v.rotors().size();
            internal = new double[n];
            external = new double[n];
            derivative = new double[n];
            speeds = new double[n];
            for (int k = 0; k < n; k++) speeds[k] = st.rotorSpeed(k);
            lastRadii = st.radii.clone();
            radii = new double[v.radiationPoints().size()];
            shares = new double[radii.length];
            Arrays.fill(shares, 1.0);
            internals = st.internals.clone();
            nextInternals = st.internals.clone();
            shown = st.shown.clone();
            carried = new Object[v.installed().size()];
            kept = new Object[v.installed().size()];
            supply = st.supply.clone();
        }

        double rotorSpeed(int k) {return speeds[k];}

        /** Last substep's radius at radiation point {@code k}. */
        double lastRadius(int k) {return lastRadii[k];}

        /** Thrust reported this substep under the given id, or null. */
        double[] thrust(String id) {return thrusts.get(id);}

        /**
         * Every force is kept for display; only loaded ones are merged into the per-kind totals,
         * so a force can be shown without moving the body.
         */
        void force(AppliedForce f, boolean load) {
            display.add(f);
            if (load) sums.merge(f.kind(), f.wrench(), Wrench::add);
        }

        /**
         * Adds to the body load without any display entry.
         */
        void wrench(Wrench w, AppliedForce.Kind kind) {sums.merge(kind, w, Wrench::add);}

        void inertia(Wrench w) {inertia = inertia.add(w);}

        /**
         * Sums each reported 6×6 matrix into added, allocating it on first use; world must be at
         * least 6×6.
         */
        void addedMass(double[][] world) {
            if (added == null) added = new double[6][6];
            for (int i = 0; i < 6; i++)
                for (int j = 0; j < 6; j++) added[i][j] += world[i][j];
        }

        /** A null excitation counts as zero. */
        void pointMass(RigidBodyDynamics.PointMass m, Vec3d excitation) {
            masses.add(m);
            excitations.add(excitation == null ? Vec3d.ZERO : excitation);
        }

        void pointDrag(RigidBodyDynamics.PointDrag d) {drags.add(d);}

        /**
         * Non-finite input throws before any array changes; the slope always goes to derivative
         * whichever side the torque is booked on.
         */
        void rotorTorque(int k, double torque, double perRadPerSecond, boolean outside) {
            if (!Double.isFinite(torque) || !Double.isFinite(perRadPerSecond))
                throw new IllegalArgumentException("Rotor torque must be finite");
            if (outside) external[k] += torque;
            else internal[k] += torque;
            derivative[k] += perRadPerSecond;
        }

        /** Radius and wetted share at radiation point {@code k}, clamped to their ranges. */
        void radiation(int k, double radius, double share) {
            // Negative radii become 0 and shares are clamped to [0, 1], so a share of 1.4 is
            // stored as 1.
            radii[k] = Math.max(0.0, radius);
            shares[k] = Math.clamp(share, 0.0, 1.0);
        }

        /**
         * Stored as {water, air, diameter} in that order.
         */
        void thrust(String id, double water, double air, double diameter) {
            thrusts.put(id, new double[]{water, air, diameter});
        }

        /**
         * Keys keep insertion order per id, and ids keep the order they first appeared.
         */
        void diagnostic(String id, String key, double value) {
            diagnostics.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(key, value);
        }

        // --- drivetrain rows ---

        record Row(int owner, int[] rotors, double[] coefficients,
                double target, double low, double high, double efficiency,
                int boundRow, double boundBase, double boundPer) {}

        /**
         * Slope of the torque on rotor `rotor` with respect to the speed of rotor `of`; drivetrain
         * places it off the diagonal of the slope matrix.
         */
        record Cross(int rotor, int of, double slope) {}

        /** A contact force driven by a rotor: its force plus slope times the rotor's change in speed. */
        record Rolling(int owner, int rotor, Vec3d offset, Vec3d direction, double force, double slope) {}

        /**
         * Drivetrain constraint rows in report order; Drive later finds each part's rows by first
         * index and count.
         */
        final List<Row> rows = new ArrayList<>();
        final List<Cross> cross = new ArrayList<>();
        final List<Rolling> rolling = new ArrayList<>();
        final List<RigidBodyDynamics.LineDamper> dampers = new ArrayList<>();

        /** Last substep's display values, carried through to the state. */
        final double[] shown;
        /**
         * One slot per installed part, handed on through Drive.
         */
        final Object[] carried;

        /** One burn this step: the part and the fuel it asks for. */
        record Burn(int part, Set<String> fuels, double kg) {}

        /**
         * Fuel requests, applied in this order by drawFuel during finish.
         */
        final List<Burn> burns = new ArrayList<>();
        /**
         * Ordered set, so a repeated jettison id is kept once.
         */
        final Set<String> jettisons = new LinkedHashSet<>();
        final Object[] kept;

        /** Last substep's fraction of requested fuel that left a tank, per burning part. */
        final double[] supply;

        // --- frame flex ---

        /** Corners the parts report during the probe pass. */
        final List<FrameFlex.Corner> corners = new ArrayList<>();
        /** Station positions along the frame. */
        double[] flexX;
        /** The twist at the start of the substep. */
        double[] flexStart;
        /** The twist the solve will commit. */
        double[] flexEnd;
        /** True only during the probe pass. */
        boolean probing;
    }

    /**
     * Everything finish needs from prepare; trainSpeeds, radii, internals and diagnostics are the
     * collector's working arrays and map, not copies.
     */
    public record Prepared(Vehicle vehicle, VehicleState state, RigidBodyState start, RigidBodyState damped,
            List<AppliedForce> forces, Map<AppliedForce.Kind, Wrench> loads, Wrench inertia,
            List<RigidBodyDynamics.PointMass> masses, double[] trainSpeeds, double[] radii,
            Map<String, Map<String, Double>> diagnostics, double dt, double[] internals, Drive drive,
            List<Collector.Burn> burns, Set<String> jettisons) {}

    /**
     * Per installed part, firstRow and firstRolling hold the index of its first row or rolling
     * force, or -1 when it has none, and rows and rolling hold the counts.
     */
    public record Drive(double[] rowTorques, int[] firstRow, int[] rows,
            double[] rollingForces, int[] firstRolling, int[] rolling,
            Object[] carried, double[] shown, double[] startRotorSpeeds,
            double time, int iterations, boolean fallback) {}

    /** Integrated state plus the forces to render. */
    public record Result(RigidBodyState state, List<AppliedForce> forces, Map<AppliedForce.Kind, Wrench> loads,
            Wrench inertia, Wrench contact, Map<String, Map<String, Double>> diagnostics, double contactFrictionW) {
        /**
         * Kinds with no load read as zero.
         */
        public Wrench load(AppliedForce.Kind kind) {return loads.getOrDefault(kind, Wrench.ZERO);}
    }

    /**
     * Merges trains linked by engaged freewheels into groups and gives each group one shared
     * speed. root is the group a train belongs to, factor is its speed relative to the root, and
     * eff is the product of efficiencies along the links. speeds enters holding the separately
     * updated train speeds and is overwritten for each merged group.
     */
    private static void freewheels(Vehicle v, double[] start, double[] speeds, double[] inertia,
            double[] torque, double[] stiffness, double dt) {
        int n = v.trains();
        // Merge trains linked by engaged freewheels into groups.
        int[] root = new int[n];
        double[] factor = new double[n];
        double[] eff = new double[n];
        for (int t = 0; t < n; t++) {root[t] = t;factor[t] = 1.0;eff[t] = 1.0;}
        boolean changed = true;
        // Each merge can engage further clutches, so passes repeat while anything changed, up to
        // one more than the number of freewheels.
        for (int pass = 0; changed && pass <= v.freewheels().size(); pass++) {
            changed = false;
            for (var f : v.freewheels()) {
                int a = root[f.from()], b = root[f.to()];
                if (a == b) continue;
                // Example: factor 1, driving side 5 rad/s, driven side 6: (5 − 6)·1 = −1 is below
                // −1e-9, so the driven side overruns and stays free.
                double driving = f.factor() * speeds[f.from()], driven = speeds[f.to()];
                // No drive, or the driven side overrunning, leaves the clutch open.
                if (Math.signum(driving) == 0.0
                        || (driving - driven) * Math.signum(driving) < -1e-9) continue;
                // Rescales group b's factors and efficiencies so they are measured relative to a's
                // root before b is folded into a.
                double k = f.factor() * factor[f.from()] / factor[f.to()];
                double e = f.efficiency() * eff[f.from()] / eff[f.to()];
                for (int t = 0; t < n; t++) if (root[t] == b) {
                    root[t] = a;factor[t] *= k;eff[t] *= e;
                }
                // Re-solve the merged group as one: reflected inertia, direction-aware losses.
                double sumI = 0.0, sumT = 0.0, sumK = 0.0;
                for (int t = 0; t < n; t++) if (root[t] == a) {
                    double load = factor[t] * torque[t];
                    // Positive loads are multiplied by the efficiency and negative ones divided by
                    // it; trains on the same group are weighted the same way for stiffness.
                    double w = load >= 0.0 ? eff[t] : 1.0 / eff[t];
                    sumI += factor[t] * factor[t] * inertia[t];
                    sumT += w * load;
                    sumK += factor[t] * factor[t] * w * stiffness[t];
                }
                double momentum = 0.0;
                for (int t = 0; t < n; t++) if (root[t] == a) momentum += factor[t] * inertia[t] * start[t];
                // Speed from shared momentum plus an implicit torque term in which only negative
                // stiffness enlarges the denominator. Example: two trains with inertia 1 and
                // factor 1 starting at 10 and 0 with no torque give momentum 10 and sumI 2, so
                // both turn at 5.
                double speed = momentum / sumI + dt * sumT / (sumI - dt * Math.min(sumK, 0.0));
                for (int t = 0; t < n; t++) if (root[t] == a) speeds[t] = factor[t] * speed;
                changed = true;
            }
        }
    }

    /**
     * Gathers this substep's part loads, solves the drivetrain and the damped body velocity, and
     * returns them for {@link #finish}.
     */
    public static Prepared prepare(Vehicle v, VehicleState st, VehicleEnvironment environment,
            Map<String, Double> controls, Vec3d gravity, List<AppliedForce> external, double time, double dt) {
        // The state must belong to this vehicle and have been built for this exact step length.
        if (st.vehicle() != v) throw new IllegalArgumentException("State belongs to another vehicle");
        if (Math.abs(dt - st.dt()) > 1e-12) throw new IllegalArgumentException(
                "Step " + dt + " s differs from the state's substep " + st.dt() + " s");
        RigidBodyState s = st.body();
        RigidBodyProperties p = v.properties();
        Vec3d omega = s.angularVelocity(p);
        // Takes its start values from the state; everything parts report this substep goes into
        // this collector.
        Collector c = new Collector(v, st);
        // Body weight acts at the centre of mass.
        c.force(new AppliedForce(AppliedForce.Kind.WEIGHT, Vec3d.ZERO, gravity.scale(p.massKg())), true);
        // Tank fuel rides as point masses with their own weight.
        for (int k = 0; k < v.tanks().size(); k++) {
            double kg = st.tankKg[k];
            if (kg > 0.0) {
                Vec3d at = s.worldOffset(p, v.tanks().get(k).centre());
                c.pointMass(new RigidBodyDynamics.PointMass(at, kg), null);
                c.force(new AppliedForce(AppliedForce.Kind.WEIGHT, at, gravity.scale(kg)), true);
            }
        }
        Vehicle.Flex flex = v.flex();
        // With flex, probing parts first see the starting twist, FrameFlex turns their corners
        // into the twist for the end of the substep, and later load calls see that solved twist
        // through flexEnd.
        if (flex != null) {
            Vehicle.Installed frame = v.installed().get(flex.part());
            int n = flex.stationX().length;
            double[] start = new double[n];
            System.arraycopy(st.internals, frame.firstInternal(), start, 0, n);
            c.flexX = flex.stationX();
            c.flexStart = start;
            c.flexEnd = start;
            c.probing = true;
            for (Vehicle.Installed installed : v.installed())
                if (installed.part().probes()) installed.part().probe(
                        new PartStep(c, installed, s, p, omega, environment, controls, gravity, time, dt));
            c.probing = false;
            double[] end = FrameFlex.solve(flex, start, c.corners);
            for (double t : end)
                if (!Double.isFinite(t)) throw new IllegalStateException("The frame's twist is not finite");
            c.flexEnd = end;
            System.arraycopy(end, 0, c.nextInternals, frame.firstInternal(), n);
        }
        // Early parts load first, then the rest.
        for (int pass = 0; pass < 2; pass++)
            for (Vehicle.Installed installed : v.installed()) {
                if (installed.part().early() != (pass == 0)) continue;
                installed.part().loads(
                        new PartStep(c, installed, s, p, omega, environment, controls, gravity, time, dt));
            }
        // Radiation forces apply only while some point is wet.
        boolean wet = false;
        for (double share : c.shares) wet |= share > 0.0;
        // Example: point forces (10, 4) with shares (1, 0.5) apply 10 and 2 along up; points with
        // zero result are skipped.
        if (st.radiation != null && wet) {
            double g = gravity.length();
            // Up is opposite gravity, or the Y axis when gravity is zero.
            Vec3d up = g > 0.0 ? gravity.scale(-1.0 / g) : Vec3d.Y;
            double rho = environment.point(s.position()).water().densityKgPerM3();
            double[] forces = st.radiation.verticalForces(rho);
            for (int k = 0; k < forces.length; k++) {
                double f = forces[k] * c.shares[k];
                if (f != 0.0) c.force(new AppliedForce(AppliedForce.Kind.RADIATION,
                        s.worldOffset(p, v.radiationPoints().get(k)), up.scale(f)), true);
            }
        }
        // Caller-supplied forces always load the body.
        for (AppliedForce f : external) c.force(f, true);

        double[] trainSpeeds = st.trainSpeeds.clone();
        List<Vehicle.Rotor> rotors = v.rotors();
        double[] rowTorques = new double[c.rows.size()];
        int iterations = 0;
        boolean fallback = false;
        if (!rotors.isEmpty()) {
            // Reflect rotor inertia, torque and stiffness onto their trains.
            double[] inertiaSum = new double[v.trains()];
            double[] torque = new double[v.trains()];
            double[] stiffness = new double[v.trains()];
            double[] reflect = new double[rotors.size()];
            for (int k = 0; k < rotors.size(); k++) {
                Vehicle.Rotor r = rotors.get(k);
                // Reflects each rotor onto its train. Driver rotors keep full torque; others use
                // efficiency when the torque pushes the way the train turns (taken as positive at
                // rest) and its inverse when it opposes. Example: ratio 2, efficiency 0.9, torque
                // 3, train turning forward: toward = 6, so the train gains 2·0.9·3 = 5.4 N·m and
                // inertia·4.
                double tau = c.internal[k] + c.external[k];
                double toward = tau * r.ratio()
                        * Math.signum(trainSpeeds[r.train()] == 0.0 ? 1.0 : trainSpeeds[r.train()]);
                double e = r.driver() ? 1.0 : toward >= 0.0 ? r.efficiency() : 1.0 / r.efficiency();
                reflect[k] = e;
                inertiaSum[r.train()] += r.inertiaKgM2() * r.ratio() * r.ratio();
                torque[r.train()] += r.ratio() * e * tau;
                stiffness[r.train()] += r.ratio() * r.ratio() * e * c.derivative[k];
            }
            // Without rows or cross terms each train is updated alone. Example: inertia 2, torque
            // 4, stiffness −1, dt 0.1 raises the speed by 0.4/2.1 ≈ 0.19 rad/s; positive stiffness
            // is ignored in the denominator.
            if (c.rows.isEmpty() && c.cross.isEmpty()) {
                // Implicit in the negative stiffness.
                for (int t = 0; t < v.trains(); t++) {
                    trainSpeeds[t] += dt * torque[t] / (inertiaSum[t] - dt * Math.min(stiffness[t], 0.0));
                }
                // Freewheels then correct the separately updated speeds, starting from the state's
                // start speeds.
                if (!v.freewheels().isEmpty()) freewheels(v, st.trainSpeeds, trainSpeeds, inertiaSum, torque, stiffness, dt);
            } else {
                // Rows or cross terms need the coupled solve, which also returns row torques, its
                // iteration count and whether it fell back.
                Drivetrain.Solution solved = drivetrain(v, c, st.trainSpeeds, inertiaSum, torque, stiffness, reflect, dt);
                trainSpeeds = solved.speeds();
                System.arraycopy(solved.torques(), 0, rowTorques, 0, rowTorques.length);
                iterations = solved.iterations();
                fallback = solved.fallback();
            }
            for (int k = 0; k < rotors.size(); k++) {
                // Reaction of the rotor's spin-up on the body.
                Vehicle.Rotor r = rotors.get(k);
                // Rotor angular acceleration from the change in its train speed over the substep.
                double alpha = r.ratio() * (trainSpeeds[r.train()] - st.trainSpeeds[r.train()]) / dt;
                // Torque the body must supply to spin the rotor, minus what the rotor already took
                // from outside; its negative acts on the body about the rotor's world axis.
                double onRotor = r.momentumKgM2() * alpha - c.external[k];
                if (onRotor != 0.0) {
                    Vec3d axis = s.orientation().rotate(r.axis());
                    c.force(new AppliedForce(AppliedForce.Kind.THRUST, s.worldOffset(p, r.position()),
                            Vec3d.ZERO, axis.scale(-onRotor)), true);
                }
            }
        }
        // Rolling forces come AFTER the row solve: the slip they need is a train speed.
        double[] rollingForces = new double[c.rolling.size()];
        // Example: force 100, slope −20, rotor speed 3 at the start and 3.5 after the solve give
        // 100 − 20·0.5 = 90 along direction.
        for (int i = 0; i < rollingForces.length; i++) {
            Collector.Rolling r = c.rolling.get(i);
            Vehicle.Rotor rotor = rotors.get(r.rotor());
            double force = r.force() + r.slope()
                    * (rotor.ratio() * trainSpeeds[rotor.train()] - c.speeds[r.rotor()]);
            rollingForces[i] = force;
            if (force != 0.0) c.force(new AppliedForce(
                    AppliedForce.Kind.CONTACT, r.offset(), r.direction().scale(force)), true);
        }

        // Total wrench on the body.
        Wrench load = c.inertia;
        for (Wrench w : c.sums.values()) load = load.add(w);
        // Excitations act at their point masses.
        Wrench excitation = Wrench.ZERO;
        for (int i = 0; i < c.masses.size(); i++)
            excitation = excitation.add(Wrench.atOffset(c.excitations.get(i), c.masses.get(i).offset()));
        load = load.add(excitation);
        // The overload with dampers is used only when any were reported.
        RigidBodyState damped = c.dampers.isEmpty()
                ? RigidBodyDynamics.implicitVelocity(s, p, load, c.added, c.drags, c.masses, dt)
                : RigidBodyDynamics.implicitVelocity(
                        s, p, load, c.added, c.drags, c.masses, c.dampers, dt);
        // Explicit velocity with no damping, used only to pick drag coefficients.
        RigidBodyState kicked = RigidBodyDynamics.kick(s, p, load, dt);
        // Drag coefficients from the explicit kick, drag forces from the damped velocity.
        Vec3d kickedOmega = kicked.angularVelocity(p), afterOmega = damped.angularVelocity(p);
        for (RigidBodyDynamics.PointDrag d : c.drags) {
            Vec3d r = d.offset();
            // Example: linear 0.5, quadratic 2 and kicked speed 3 give coefficient 6.5; a damped
            // relative velocity of (1, 0, 0) then yields a drag of (−6.5, 0, 0).
            double speed = kicked.velocity().add(kickedOmega.cross(r)).subtract(d.fluidVelocity()).length();
            double coefficient = d.linearResistance() + d.quadraticResistance() * speed;
            Vec3d relative = damped.velocity().add(afterOmega.cross(r)).subtract(d.fluidVelocity());
            // Drag and damper forces join the per-kind totals after damped was computed, so they
            // change the reported loads but not damped.
            if (coefficient > 0.0) c.force(new AppliedForce(AppliedForce.Kind.DRAG, r,
                    relative.scale(-coefficient)), true);
        }
        // Dampers were solved implicitly above; here their forces are recorded.
        for (RigidBodyDynamics.LineDamper d : c.dampers) {
            Vec3d force = d.force(damped.velocity().add(afterOmega.cross(d.offset())));
            if (force.lengthSquared() > 0.0)
                c.force(new AppliedForce(AppliedForce.Kind.CONTACT, d.offset(), force), true);
        }
        Vec3d omega0 = omega;
        // Inertial reaction of added and point masses to the solved velocity change.
        Vec3d dv = damped.velocity().subtract(s.velocity()), dw = afterOmega.subtract(omega0);
        // The reported inertial wrench also includes the excitations and the reactions below; it
        // is shown but never merged into the loads.
        Wrench inertia = c.inertia.add(excitation);
        if (c.added != null) {
            double[] change = {
                dv.x(), dv.y(), dv.z(), dw.x(), dw.y(), dw.z()
            };
            double[] reaction = new double[6];
            // Reaction = −added · Δ(velocity, angular velocity) / dt.
            for (int i = 0; i < 6; i++)
                for (int j = 0; j < 6; j++) reaction[i] -= c.added[i][j] * change[j] / dt;
            inertia = inertia.add(new Wrench(new Vec3d(reaction[0], reaction[1], reaction[2]),
                    new Vec3d(reaction[3], reaction[4], reaction[5])));
        }
        for (RigidBodyDynamics.PointMass m : c.masses) {
            Vec3d r = m.offset();
            // Each point mass pushes back with −m times the change in its own point velocity over
            // dt.
            Vec3d a = damped.velocity().add(afterOmega.cross(r)).subtract(s.velocity().add(omega0.cross(r)))
                    .scale(1.0 / dt);
            inertia = inertia.add(Wrench.atOffset(a.scale(-m.massKg()), r));
        }
        if (inertia.force().lengthSquared() > 0.0 || inertia.torque().lengthSquared() > 0.0)
            c.display.add(new AppliedForce(AppliedForce.Kind.INERTIA, Vec3d.ZERO, inertia.force(), inertia.torque()));
        int n = v.installed().size();
        int[] firstRow = new int[n];
        int[] rowCount = new int[n];
        int[] firstRolling = new int[n];
        int[] rollingCount = new int[n];
        Arrays.fill(firstRow, -1);
        Arrays.fill(firstRolling, -1);
        // Each part's first row index and row count, in the order rows were reported.
        for (int i = 0; i < c.rows.size(); i++) {
            int o = c.rows.get(i).owner();
            if (firstRow[o] < 0) firstRow[o] = i;
            rowCount[o]++;
        }
        for (int i = 0; i < c.rolling.size(); i++) {
            int o = c.rolling.get(i).owner();
            if (firstRolling[o] < 0) firstRolling[o] = i;
            rollingCount[o]++;
        }
        Drive drive = new Drive(rowTorques, firstRow, rowCount, rollingForces, firstRolling, rollingCount,
                c.carried, c.shown, c.speeds, time, iterations, fallback);
        // Forces, masses, burns and jettisons are copied into immutable collections and loads into
        // a new map.
        return new Prepared(v, st, s, damped, List.copyOf(c.display), new EnumMap<>(c.sums),
                inertia, List.copyOf(c.masses), trainSpeeds, c.radii, c.diagnostics,
                dt, c.nextInternals, drive, List.copyOf(c.burns), Set.copyOf(c.jettisons));
    }

    /**
     * Builds the coupled problem for Drivetrain.solve. The slope matrix has each train's reflected
     * stiffness on its diagonal and cross slopes reflected through both ratios off it. Each
     * reported row is rewritten from rotors to trains, and each freewheel adds a row of its own.
     */
    private static Drivetrain.Solution drivetrain(Vehicle v, Collector c, double[] start,
            double[] inertia, double[] torque, double[] stiffness, double[] reflect, double dt) {
        int trains = v.trains();
        List<Vehicle.Rotor> rotors = v.rotors();
        double[][] slopes = new double[trains][trains];
        for (int t = 0; t < trains; t++) slopes[t][t] = stiffness[t];
        for (Collector.Cross x : c.cross) {
            Vehicle.Rotor a = rotors.get(x.rotor()), b = rotors.get(x.of());
            // A cross term on rotor a from rotor b adds ratio(a)·reflect(a)·slope·ratio(b) at
            // [train a][train b].
            slopes[a.train()][b.train()] += a.ratio() * reflect[x.rotor()] * x.slope() * b.ratio();
        }
        List<Drivetrain.Row> rows = new ArrayList<>();
        for (Collector.Row r : c.rows) {
            int m = r.rotors().length;
            int[] at = new int[m];
            double[] coefficients = new double[m], path = new double[m];
            for (int e = 0; e < m; e++) {
                Vehicle.Rotor rotor = rotors.get(r.rotors()[e]);
                at[e] = rotor.train();
                coefficients[e] = r.coefficients()[e] * rotor.ratio();
                // Driver rotors pass torque through at 1; others carry their efficiency as the
                // row's path factor.
                path[e] = rotor.driver() ? 1.0 : rotor.efficiency();
            }
            rows.add(new Drivetrain.Row(at, coefficients, path, r.target(),
                    r.low(), r.high(), r.efficiency(), r.boundRow(), r.boundBase(), r.boundPer()));
        }
        for (var f : v.freewheels()) {
            // Each freewheel becomes a one-sided row in the sense its driving train would turn alone.
            int t = f.from();
            // The driving train's speed if it turned alone, by the same implicit update as the
            // uncoupled case.
            double alone = start[t] + dt * torque[t] / (inertia[t] - dt * Math.min(stiffness[t], 0.0));
            // Example: factor 2 and alone speed 5 give sense 1 and a row with coefficients 1 on
            // the driven train and −2 on the driving train, torque bounded to [0, ∞); a zero alone
            // speed adds no row.
            double sense = Math.signum(f.factor() * alone);
            if (sense == 0.0) continue;
            rows.add(new Drivetrain.Row(new int[]{f.to(), f.from()},
                    new double[]{sense, -sense * f.factor()}, new double[]{1.0, 1.0},
                    0.0, 0.0, Double.POSITIVE_INFINITY, f.efficiency(), -1, 0.0, 0.0));
        }
        return Drivetrain.solve(inertia, torque, slopes, start, rows, dt);
    }

    /** Drifts the contacted state with the point masses and rotor spin, then commits the step. */
    public static Result finish(Prepared prepared, RigidBodyState afterContact, Wrench contact,
                                List<AppliedForce> contactForces, double contactFrictionW,
                                FloatingBodyDynamics.Collision collision) {
        Vehicle v = prepared.vehicle();
        VehicleState st = prepared.state();
        RigidBodyProperties p = v.properties();
        // Copies so contact forces and the drift's inertial force can be appended without touching
        // prepared's list.
        List<AppliedForce> forces = new ArrayList<>(prepared.forces());
        forces.addAll(contactForces);
        Wrench inertia = prepared.inertia();
        // Total spin angular momentum of the rotors.
        Vec3d spin = Vec3d.ZERO;
        // Spin angular momentum of all rotors from their solved train speeds, along each rotor's
        // axis as stored.
        for (Vehicle.Rotor r : v.rotors()) {
            double speed = r.ratio() * prepared.trainSpeeds()[r.train()];
            if (speed != 0.0) spin = spin.add(r.axis().scale(r.momentumKgM2() * speed));
        }
        RigidBodyState next = RigidBodyDynamics.driftWithPointMasses(afterContact, p,
                prepared.masses(), spin, prepared.dt());
        // The momentum change over the drift is shown as an inertial force.
        Vec3d exchangeForce = next.velocity().subtract(afterContact.velocity())
                .scale(p.massKg() / prepared.dt());
        Vec3d exchangeCouple = next.angularMomentum().subtract(afterContact.angularMomentum())
                .scale(1.0 / prepared.dt());
        if (exchangeForce.lengthSquared() > 0.0 || exchangeCouple.lengthSquared() > 0.0) {
            AppliedForce exchange = new AppliedForce(
                    AppliedForce.Kind.INERTIA, Vec3d.ZERO, exchangeForce, exchangeCouple);
            forces.add(exchange);
            inertia = inertia.add(exchange.wrench());
        }

        // Push the drifted body out of the obstacles.
        if (collision != null)
            next = ContactSolver.separate(next, p, collision.shape(), collision.obstacles());

        // Commit the step to the state.
        st.setBody(next);
        System.arraycopy(prepared.trainSpeeds(), 0, st.trainSpeeds, 0, st.trainSpeeds.length);
        System.arraycopy(prepared.internals(), 0, st.internals, 0, st.internals.length);
        System.arraycopy(prepared.drive().shown(), 0, st.shown, 0, st.shown.length);
        // Fuel is drawn after internals are committed and before any part's after hook runs.
        drawFuel(v, st, prepared.burns());
        st.jettisons.addAll(prepared.jettisons());
        for (Vehicle.Installed i : v.installed())
            i.part().after(new PartAfter(prepared, i, st, next));

        if (st.radiation != null) {
            // The history is primed once with this substep's radii, before its first record.
            if (!st.primed) {
                // Prime the radiation history once.
                st.radiation.prime(prepared.radii());
                st.primed = true;
            }
            st.radiation.recordAt(next, p, v.radiationPoints(), Vec3d.Y, prepared.radii());
            System.arraycopy(prepared.radii(), 0, st.radii, 0, st.radii.length);
        }

        st.forces = List.copyOf(forces);
        st.diagnostics = prepared.diagnostics();
        // The returned forces are the same immutable list stored on the state.
        return new Result(next, st.forces, prepared.loads(), inertia, contact,
                prepared.diagnostics(), contactFrictionW);
    }

    /**
     * Draws each part's fuel demand from the tanks that feed it: a part's own tanks feed only that
     * part, while shared tanks are drawn in proportion to their mass. Each burning part's supply
     * becomes the fraction of its demand that it got.
     */
    static void drawFuel(Vehicle v, VehicleState st, List<Collector.Burn> burns) {
        // Supply resets to 1 every call, so with no tanks or no burns every part reads full
        // supply.
        Arrays.fill(st.supply, 1.0);
        if (v.tanks().isEmpty() || burns.isEmpty()) return;
        double[] asked = new double[st.supply.length];
        double[] got = new double[st.supply.length];
        boolean[] owns = new boolean[st.supply.length];
        // A part that owns any tank draws only from its own tanks.
        for (Vehicle.Tank t : v.tanks()) if (t.tank().own()) owns[t.part()] = true;
        // Burns are applied in order, so a later burn sees tanks already lowered by earlier ones.
        for (Collector.Burn b : burns) {
            // Total what the feeding tanks hold before drawing from any of them.
            double have = 0.0;
            for (int k = 0; k < st.tankKg.length; k++)
                if (feeds(v.tanks().get(k), owns, b, st, k)) have += st.tankKg[k];
            double take = Math.min(b.kg(), have);
            if (take > 0.0) for (int k = 0; k < st.tankKg.length; k++)
                if (feeds(v.tanks().get(k), owns, b, st, k)) {
                    // Each feeding tank gives the same fraction of its mass. Example: tanks of 30
                    // and 10 kg and a 8 kg demand: have 40, take 8, the tanks lose 6 and 2; a 50
                    // kg demand empties both and take is 40.
                    st.tankKg[k] -= take * st.tankKg[k] / have;
                    // Masses left below 1e-9 kg are zeroed and the tank's fuel name is cleared.
                    if (st.tankKg[k] < 1e-9) {st.tankKg[k] = 0.0;st.tankFuel[k] = "";}
                }
            asked[b.part()] += b.kg();
            got[b.part()] += take;
        }
        // A part with several burns gets total taken over total asked; parts with no demand keep
        // 1.
        for (int i = 0; i < asked.length; i++) if (asked[i] > 0.0) st.supply[i] = got[i] / asked[i];
    }

    private static boolean feeds(Vehicle.Tank t, boolean[] owns, Collector.Burn b, VehicleState st, int k) {
        // A tank feeds only while it holds a positive mass (a NaN mass also fails) of a fuel the
        // burn accepts.
        if (!(st.tankKg[k] > 0.0) || !b.fuels().contains(st.tankFuel[k])) return false;
        // Parts owning a tank draw from their own tanks only; others draw only from tanks that are
        // not owned, so no part draws from another part's own tank.
        return owns[b.part()] ? t.tank().own() && t.part() == b.part() : !t.tank().own();
    }

    /** One full substep. The contact wrench is reported separately. */
    public static Result step(Vehicle v, VehicleState st, VehicleEnvironment environment,
            Map<String, Double> controls, Vec3d gravity, List<AppliedForce> external,
            FloatingBodyDynamics.Collision collision, double time, double dt) {
        // Without a collision the damped state is committed directly with zero contact wrench, no
        // contact forces and no separation.
        Prepared prepared = prepare(v, st, environment, controls, gravity, external, time, dt);
        if (collision == null)
            return finish(prepared, prepared.damped(), Wrench.ZERO, List.of(), 0.0, null);
        // Contacts are generated and solved against the damped velocity, and the solved state,
        // wrench, forces and friction power go to finish.
        List<ContactSolver.Contact> contacts = ContactSolver.generate(
                prepared.damped(), v.properties(), collision.shape(), collision.obstacles(), dt);
        ContactSolver.Result solved = ContactSolver.solve(
                prepared.damped(), v.properties(), contacts, collision.material(), dt);
        return finish(prepared, solved.state(), solved.wrench(), solved.forces(),
                solved.frictionDissipationW(), collision);
    }
}
