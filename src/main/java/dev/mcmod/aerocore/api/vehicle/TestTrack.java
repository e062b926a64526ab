package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.ground.Ground;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * An autonomous test driver built on {@link Vehicle} alone.
 *
 * <p>All pacing is in sim steps at {@link #DT} — never wall-clock — so every trace is
 * deterministic.</p>
 */
public final class TestTrack {

    /** The sim step every canned run advances at — a fixed 200 Hz tick. */
    public static final double DT = 0.005;
    /** Standard gravity magnitude (m/s^2). */
    public static final double G = 9.80665;

    private TestTrack() {
    }

    /**
     * A vehicle's control law for one sim step: the {@link Vehicle#controls() spec
     * names} to command, given the elapsed time and the current snapshot.
     */
    @FunctionalInterface
    public interface Driver {
        Map<String, Double> controls(double timeS, VehicleState state);
    }

    /** One logged sample of a run. */
    public record Sample(double timeS, Vec3d origin, Vec3d velocity, double speedMps,
                         Map<String, Map<String, Double>> diagnostics) {
    }

    /**
     * Settle a fresh vehicle at {@code origin} under constant {@code controls} for
     * {@code seconds}, then zero its velocities.
     */
    public static VehicleState settle(Vehicle v, Ground ground, FluidState air, Vec3d origin,
                                      double yawRad, Map<String, Double> controls, double seconds) {
        VehicleState st = v.newState(origin, Orientation.rotationVector(Vec3d.Y.scale(yawRad)), DT);
        // Sampling every Integer.MAX_VALUE steps with a never-true stop leaves at most the final
        // step sampled, and that list is dropped; only the settled state matters.
        drive(v, st, ground, air, (t, s) -> controls, seconds, s -> false, Integer.MAX_VALUE);
        RigidBodyState b = st.body();
        // Position and orientation are kept; linear velocity and angular momentum are zeroed so a
        // run starts from rest.
        st.setBody(new RigidBodyState(b.position(), Vec3d.ZERO, b.orientation(), Vec3d.ZERO));
        return st;
    }

    /**
     * Drive {@code v} from {@code st} for up to {@code seconds}, ticking at {@link #DT}.
     *
     * @param stop  checked after every step; true ends the run
     * @param every sample every Nth step (the final step is always sampled)
     */
    public static List<Sample> drive(Vehicle v, VehicleState st, Ground ground, FluidState air,
                                     Driver driver, double seconds, Predicate<VehicleState> stop,
                                     int every) {
        VehicleEnvironment env = VehicleEnvironment.land(ground, air);
        Vec3d g = Vec3d.Y.scale(-G);
        List<Sample> samples = new ArrayList<>();
        // Rounded, not truncated: 1.0 s gives 200 steps. Under half a step gives 0 steps and an
        // empty list.
        int steps = (int) Math.round(seconds / DT);
        for (int i = 0; i < steps; i++) {
            // Time is derived from the step index so it does not drift. It is the start of the
            // step; samples are stamped at its end, t + DT.
            double t = i * DT;
            VehicleDynamics.Result r = VehicleDynamics.step(v, st, env, driver.controls(t, st),
                    g, List.of(), null, t, DT);
            // The stop test runs after the step, so the step that trips it is still sampled and is
            // the last one.
            boolean last = stop.test(st) || i == steps - 1;
            // A value of every <= 0 disables sampling, even of the final step. With every = 10 the
            // samples land at 0.05 s, 0.10 s, and so on.
            if (every > 0 && ((i + 1) % every == 0 || last)) {
                Vec3d vel = st.body().velocity();
                samples.add(new Sample(t + DT, st.origin(), vel, vel.length(), r.diagnostics()));
            }
            if (last) {
                break;
            }
        }
        return samples;
    }

    // ---------------------------------------------------------------------
    // Convoys — several vehicles, one integration
    // ---------------------------------------------------------------------

    /** A control law for one member of a convoy: {@code controls(vehicle, t, state)}. */
    public interface ConvoyDriver {
        Map<String, Double> controls(int vehicle, double timeS, VehicleState state);

        /** Wrenches applied to a member this step, outside its own propulsion. */
        default List<AppliedForce> external(int vehicle, double timeS, VehicleState state) {
            return List.of();
        }
    }

    /** One synchronized sample of a whole convoy. */
    public record ConvoySample(double timeS, List<Sample> vehicles, List<ContactSolver.JointResult> joints) {
    }

    /**
     * The origin at which a follower yawed by {@code yawRad} must start so the two
     * coupling points coincide.
     */
    public static Vec3d hitchedOrigin(Vehicle leader, VehicleState leaderState,
                                      Coupling coupling, double yawRad) {
        // Only the yaw about Y is applied to the follower point. Example: leader point at world
        // (5,1,0) and follower point (-2,0,0) at yaw 0 give origin (7,1,0).
        Vec3d at = leaderState.body().worldPoint(leader.properties(), coupling.leaderPoint());
        return at.subtract(Orientation.rotationVector(Vec3d.Y.scale(yawRad))
                .rotate(coupling.followerPoint()));
    }

    /**
     * Drive several vehicles through ONE ground and one simultaneous contact
     * solve — see {@link ContactSolver#solveAll}. Nothing here is per-pair.
     */
    public static List<ConvoySample> convoy(List<Vehicle> vehicles, List<VehicleState> states,
                                            List<ContactSolver.Joint> joints, Ground ground, FluidState air,
                                            ConvoyDriver driver, double seconds,
                                            Predicate<List<VehicleState>> stop, int every) {
        // Joint leader and follower indices must also index these lists.
        if (vehicles.size() != states.size()) {
            throw new IllegalArgumentException("A state for each vehicle");
        }
        VehicleEnvironment env = VehicleEnvironment.land(ground, air);
        Vec3d g = Vec3d.Y.scale(-G);
        int n = vehicles.size();
        int steps = (int) Math.round(seconds / DT);
        List<ConvoySample> samples = new ArrayList<>();
        VehicleDynamics.Prepared[] prepared = new VehicleDynamics.Prepared[n];
        VehicleDynamics.Result[] results = new VehicleDynamics.Result[n];
        for (int i = 0; i < steps; i++) {
            double t = i * DT;
            // Channels a coupling forwards are copied from the leader's commands to the follower's.
            List<Map<String, Double>> controls = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                // The commands are copied into a mutable map so forwarding can overwrite channels
                // without touching the driver's map.
                controls.add(new HashMap<>(driver.controls(k, t, states.get(k))));
            }
            // Joints are applied in list order, so along a chain a channel reaches the tail only
            // if the front joints come first. A forwarded value replaces the follower's own
            // command.
            for (ContactSolver.Joint j : joints) {
                for (String channel : j.coupling().forwarded()) {
                    Double value = controls.get(j.leader()).get(channel);
                    if (value != null) {
                        controls.get(j.follower()).put(channel, value);
                    }
                }
            }
            List<ContactSolver.Body> bodies = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                // Every member is prepared before the one simultaneous solve; the prepared step is
                // kept for finish.
                prepared[k] = VehicleDynamics.prepare(vehicles.get(k), states.get(k), env,
                        controls.get(k), g, driver.external(k, t, states.get(k)), t, DT);
                bodies.add(new ContactSolver.Body(prepared[k].damped(), vehicles.get(k).properties()));
            }
            ContactSolver.Solution solved = ContactSolver.solveAll(bodies, List.of(), joints, DT);
            for (int k = 0; k < n; k++) {
                ContactSolver.BodyResult r = solved.bodies().get(k);
                results[k] = VehicleDynamics.finish(prepared[k], r.state(), r.wrench(), r.forces(), 0.0, null);
            }
            // The hitches are checked after the update and any separation is folded
            // back into the states.
            List<ContactSolver.Body> now = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                now.add(new ContactSolver.Body(states.get(k).body(), vehicles.get(k).properties()));
            }
            // The states read here are the ones finish has just advanced.
            List<RigidBodyState> separated = ContactSolver.separateAll(now, b -> List.of(), joints);
            for (int k = 0; k < n; k++) {
                // This is an identity comparison: a body returned as the same instance is left
                // alone, and only moved bodies are written back.
                if (separated.get(k) != now.get(k).state()) {
                    states.get(k).setBody(separated.get(k));
                }
            }
            // The stop test sees the states after separation has been applied.
            boolean last = stop.test(states) || i == steps - 1;
            if (every > 0 && ((i + 1) % every == 0 || last)) {
                List<Sample> each = new ArrayList<>(n);
                for (int k = 0; k < n; k++) {
                    Vec3d vel = states.get(k).body().velocity();
                    each.add(new Sample(t + DT, states.get(k).origin(), vel, vel.length(),
                            results[k].diagnostics()));
                }
                // The joint results come from the solve, before separation.
                samples.add(new ConvoySample(t + DT, List.copyOf(each), solved.joints()));
            }
            if (last) {
                break;
            }
        }
        return samples;
    }
}
