package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Harness conveniences for towing-tank and heel tests.
 *
 * <p>{@code tow} and {@code heel} settle the body through {@link VehicleDynamics#step}
 * for a fixed time, holding it after every step at the commanded condition: lateral
 * position and sideways motion removed, speed imposed, heel imposed, and only the
 * pitch rate kept. The readings are the fluid loads the solver generated between
 * the hull and the water.</p>
 */
public final class TowingTank {

    /** The sim step all runs advance at — a fixed 200 Hz tick. */
    public static final double DT = 0.005;
    /** Seconds a vehicle is settled restrained before measuring. */
    public static final double SETTLE_S = 6.0;
    /** Seconds per tow run. */
    public static final double RUN_S = 10.0;
    /** Tail of the run the readings are averaged over. */
    public static final double AVERAGE_S = 2.0;
    /** Pitch beyond which the run counts as lost. */
    public static final double LOST_TRIM_DEG = 30.0;

    private TowingTank() {
    }

    /** One tow: a speed and the readings averaged over the tail of the run. */
    public record Run(double speedMps, double resistanceN, double airN, double trimDeg,
                      double riseM, double trimSwingDeg, boolean lost) {
    }

    /** One heel test: a heel angle and the righting arm (roll torque over weight). */
    public record Heel(double heelDeg, double gzM) {
    }

    /**
     * The natural upright level: the equilibrium the vehicle reaches with no
     * controls in calm water, held level and damped. Towing starts from this
     * attitude.
     */
    public static RigidBodyState rest(Vehicle v, FluidState water, FluidState air, Vec3d gravity) {
        VehicleState st = v.newState(Vec3d.ZERO, Orientation.IDENTITY, DT);
        VehicleEnvironment env = VehicleEnvironment.calm(0.0, water, air);
        // 6.0 s / 0.005 gives 1200 steps.
        for (int i = 0; i < SETTLE_S / DT; i++) {
            VehicleDynamics.step(v, st, env, Map.of(), gravity, List.of(), null, i * DT, DT);
            RigidBodyState s = held(st.body(), v.properties(), 0.0, 0.0);
            // Each step is damped by 0.98, which leaves about 1.8% of the motion after 200 steps
            // (1 s). The hold keeps the hull level and still.
            st.setBody(new RigidBodyState(s.position(), s.velocity().scale(0.98),
                    s.orientation(), s.angularMomentum().scale(0.98)));
        }
        RigidBodyState s = st.body();
        return new RigidBodyState(s.position(), Vec3d.ZERO, s.orientation(), Vec3d.ZERO);
    }

    /** Tow the vehicle in calm water at each speed. */
    public static List<Run> tow(Vehicle v, FluidState water, FluidState air, Vec3d gravity, double... speeds) {
        // The rest attitude is computed once and shared, so each speed starts from the same level.
        RigidBodyState rest = rest(v, water, air, gravity);
        List<Run> out = new ArrayList<>();
        for (double speed : speeds) {
            out.add(run(v, rest, water, air, gravity, speed));
        }
        return out;
    }

    /** One restrained tow from the natural upright level at a constant speed. */
    public static Run run(Vehicle v, RigidBodyState rest, FluidState water, FluidState air, Vec3d gravity, double speed) {
        VehicleEnvironment env = VehicleEnvironment.calm(0.0, water, air);
        // Rise is measured along minus gravity; zero gravity falls back to +Y.
        Vec3d up = gravity.lengthSquared() > 0.0 ? gravity.normalized().scale(-1.0) : Vec3d.Y;
        VehicleState st = v.newState(Vec3d.ZERO, Orientation.IDENTITY, DT);
        // newState is only the holder here; its body is replaced by the rest attitude at tow
        // speed.
        st.setBody(held(rest, v.properties(), speed, 0.0));
        double res = 0.0, air2 = 0.0, trim = 0.0, rise = 0.0;
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        int n = 0;
        for (int i = 0; i < RUN_S / DT; i++) {
            VehicleDynamics.Result r = VehicleDynamics.step(v, st, env, Map.of(), gravity, List.of(), null, i * DT, DT);
            st.setBody(held(st.body(), v.properties(), speed, 0.0));
            // A lost run returns at once with NaN loads and swing, reporting the trim and rise at
            // the moment of loss.
            if (Math.abs(trimDeg(st.body())) > LOST_TRIM_DEG) {
                return new Run(speed, Double.NaN, Double.NaN, trimDeg(st.body()),
                        st.body().position().dot(up) - rest.position().dot(up), Double.NaN, true);
            }
            // Only the last AVERAGE_S are averaged: steps from 8.0 s on, roughly 400 of 2000. If
            // AVERAGE_S reached RUN_S, n would stay 0 and every average would be NaN.
            if (i * DT < RUN_S - AVERAGE_S) {
                continue; // wake and trim are still developing
            }
            Wrench fluid = fluid(r);
            // Towing is along +X, so drag opposing it counts as positive resistance.
            res += -fluid.force().dot(Vec3d.X);
            for (Map<String, Double> d : r.diagnostics().values()) {
                // Air drag is summed over every diagnostics entry that reports it.
                air2 += d.getOrDefault("airDragN", 0.0);
            }
            double t = trimDeg(st.body());
            trim += t;
            lo = Math.min(lo, t);
            hi = Math.max(hi, t);
            rise += st.body().position().dot(up) - rest.position().dot(up);
            n++;
        }
        return new Run(speed, res / n, air2 / n, trim / n, rise / n, hi - lo, false);
    }

    /** Restrain-and-heel the vehicle at each angle; the righting arm at each. */
    public static List<Heel> heel(Vehicle v, FluidState water, FluidState air, Vec3d gravity, double... heelsDeg) {
        RigidBodyState rest = rest(v, water, air, gravity);
        VehicleEnvironment env = VehicleEnvironment.calm(0.0, water, air);
        double weight = v.properties().massKg() * gravity.length();
        List<Heel> out = new ArrayList<>();
        for (double heelDeg : heelsDeg) {
            double phi = Math.toRadians(heelDeg);
            VehicleState st = v.newState(Vec3d.ZERO, Orientation.IDENTITY, DT);
            st.setBody(held(rest, v.properties(), 0.0, phi));
            Wrench fluid = Wrench.ZERO;
            // This is 1200 steps; only the final step's fluid wrench is kept.
            for (int i = 0; i < 6.0 / DT; i++) {
                VehicleDynamics.Result r = VehicleDynamics.step(v, st, env, Map.of(), gravity, List.of(), null, i * DT, DT);
                RigidBodyState s = held(st.body(), v.properties(), 0.0, phi);
                st.setBody(new RigidBodyState(s.position(), s.velocity().scale(0.98),
                        s.orientation(), s.angularMomentum().scale(0.98)));
                fluid = fluid(r);
            }
            // The righting arm is roll torque about X divided by weight. Example: 1000 N·m on 1000
            // kg at 9.80665 m/s^2 gives about 0.102 m. Zero weight reports 0.
            out.add(new Heel(heelDeg, weight > 0.0 ? fluid.torque().dot(Vec3d.X) / weight : 0.0));
        }
        return out;
    }

    /** The hydrodynamic wrench the solver generated this step. */
    private static Wrench fluid(VehicleDynamics.Result r) {
        return r.load(AppliedForce.Kind.BUOYANCY)
                .add(r.load(AppliedForce.Kind.LIFT))
                .add(r.load(AppliedForce.Kind.DRAG))
                .add(r.load(AppliedForce.Kind.RADIATION));
    }

    /** Degrees the hull axis is raised above horizontal. */
    public static double trimDeg(RigidBodyState s) {
        Vec3d forward = s.orientation().rotate(Vec3d.X);
        // The angle lies in [-90, 90] degrees. A forward axis of (cos 10°, sin 10°, 0) gives 10.
        return Math.toDegrees(Math.atan2(forward.y(), Math.hypot(forward.x(), forward.z())));
    }

    /**
     * Hold the body at its current trim with the given heel: lateral position and
     * velocity zeroed, forward speed imposed, vertical motion kept, and only the
     * pitch rate left in the angular momentum.
     */
    private static RigidBodyState held(RigidBodyState s, RigidBodyProperties p, double speed, double heel) {
        Vec3d omega = s.angularVelocity(p);
        double pitch = Math.toRadians(trimDeg(s));
        // The orientation is rebuilt from trim and the commanded heel only, so yaw and any drifted
        // roll are discarded every step.
        Orientation q = Orientation.rotationVector(Vec3d.Z.scale(pitch))
                .multiply(Orientation.rotationVector(Vec3d.X.scale(-heel)));
        // The world Z component of omega is the pitch rate. It is turned back into angular
        // momentum using the new orientation q.
        Vec3d pitchOnly = new Vec3d(0.0, 0.0, omega.z());
        return new RigidBodyState(
                new Vec3d(s.position().x(), s.position().y(), 0.0),
                new Vec3d(speed, s.velocity().y(), 0.0),
                q, p.inertia().applyWorld(q, pitchOnly));
    }
}
