package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.api.ground.Ground;
import dev.mcmod.aerocore.api.vehicle.PartAfter;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;

import java.util.Objects;

/**
 * One wheel corner: raycasts against the ground, spring and damper on the sprung mass, tyre
 * contact, brake, and the state the next tick steps.
 */
public final class WheelCorner {

    /** The channels one corner declares: travel, travel rate, the two tyre deflections, brake temperature. */
    public static final int STATES = 5;

    /** The extras one corner declares for rendering: rotation angle, steer, travel. */
    public static final int SHOWN = 3;

    /** Two beyond the shown three: slip speed and load in kilonewtons, for the screen. */
    public static final int EXTRA = 2;

    /** The steer shown has to move by this much before it is resent. */
    public static final double SHOWN_STEER_RAD = 1.0e-3;

    /** Compression is metres, so a millimetre. */
    public static final double SHOWN_COMPRESSION_M = 1.0e-3;

    /** Below this spin rate the shown rotation angle is left alone. */
    public static final double SHOWN_CREEP_RAD_S = 0.05;

    /** The rays thrown across the tyre, spread evenly over the fan with one at the centre. */
    public static final int RAYS = 9;

    /** Distance tolerance when refining the contact edge between two rays. */
    public static final double EDGE = 5.0e-3;

    /** Half the fan: the rays span from -60 to +60 degrees about the vertical. */
    public static final double FAN = Math.toRadians(60.0);

    /** Height above full travel where the rays start. */
    public static final double MARGIN = 0.15;

    /** Ambient air, kelvin, where the brake starts. */
    public static final double AIR_K = 293.15;

    private final Spec spec;

    public Spec spec() {return spec;}

    public record Spec(
            /** The travel-zero position in the vehicle's frame: where the hub sits with nothing pressing on it. */
            Vec3d droopHub,
            /** +1 or -1 for either side of the vehicle, 0 for a centred wheel. */
            double side,
            /** Metres between the two tyres' contact patches. Zero disables transfer entirely. */
            double trackM,
            Tyre tyre,
            double rimInertiaKgM2,
            /** The spring and damper. */
            Suspension suspension,
            /** Null means the corner stops nothing. */
            Brake brake,
            /** Static toe, radians, signed by side. */
            double toeRad) {
        public Spec {
            Objects.requireNonNull(droopHub, "droopHub");
            Objects.requireNonNull(tyre, "tyre");
            Objects.requireNonNull(suspension, "suspension");
            if (side != 1.0 && side != -1.0 && side != 0.0) {
                throw new IllegalArgumentException("Side is +1, -1 or 0");}
            // The negated test also rejects NaN, which plain comparisons would let through.
            if (!(trackM >= 0.0 && rimInertiaKgM2 >= 0.0)) {
                throw new IllegalArgumentException("Track and inertia must not be negative");}
        }
    }

    public WheelCorner(Spec spec) {this.spec = Objects.requireNonNull(spec, "spec");}

    /**
     * The tyre and rim turn together, so the rotor sees both inertias.
     */
    public double inertiaKgM2() {return spec.tyre().inertiaKgM2() + spec.rimInertiaKgM2();}

    /** Where the hub sits for a given travel, in the vehicle's frame: droop position, lifted by the travel, plus the kinematic offset. */
    public Vec3d hub(double compressionM) {
        Vec3d hub = spec.droopHub().add(Vec3d.Y.scale(compressionM));
        KinematicTable k = spec.suspension().kinematics();
        if (k == null) {return hub;}
        Vec3d off = k.hubOffset(compressionM);
        // The lateral kinematic offset is mirrored by side. A centred wheel takes none of it.
        return hub.add(new Vec3d(off.x(), 0.0, spec.side() == 0.0 ? 0.0 : spec.side() * off.z()));
    }

    /** Bump-steer toe from the kinematic table at this travel; zero without one. */
    private double bumpToe(double compressionM) {
        KinematicTable k = spec.suspension().kinematics();
        return k == null ? 0.0 : k.at(compressionM).toeRad();
    }

    /** A fresh corner rests at its design compression, at ambient temperature. */
    public void initial(double[] states, int at) {
        // Slot layout from at: travel, travel rate, longitudinal and lateral deflection, brake
        // temperature. The rate and deflection slots are not written here.
        states[at] = spec.suspension().designCompressionM();
        states[at + 4] = AIR_K;
    }

    /** Loads without a probe taken beforehand. */
    public Carry loads(PartStep step, int rotor, int state, int shown, double steerRad,
                       double brakeDemand, BrakeControl control, int memory, double holdNm, double extraN,
                       String telemetryPrefix) {
        return loads(step, rotor, state, shown, steerRad, brakeDemand, control, memory, holdNm, extraN, telemetryPrefix, null);
    }

    /** The cast's answer for one corner and tick: the hit, the lift above it, and the contact angle. */
    public record Found(Ground.Hit hit, double best, double angle) {}

    /** What a corner's loads pass on to its after step. */
    public record Carry(
            boolean contact,
            Vec3d hubPart,
            Vec3d up,
            Suspension.Step suspension,
            Vec3d contactPart,
            Vec3d heading,
            Vec3d lateral,
            Vec3d groundVelocity,
            /** Normal load, newtons; zero for a free wheel. */
            double loadN,
            double rollingRadiusM,
            int row,
            /** Held torque over all torque this corner put on its row, 0..1 - the share that heats the brake. */
            double brakeShare,
            /** The steer angle this tick. */
            double steerRad,
            /** Speed along the heading at the contact, or the body's speed for a free wheel. */
            double speedMps,
            /** The fork's flex rate at the hub; zero for a stiff part or a free wheel. */
            double flexRateMps) {}

    /** A probed contact and the suspension force and stiffness it gives. */
    public record Probe(Found found, double forceN, double stiffnessNPerM) {}

    /** {@link #probe} with the air spring unscaled. */
    public Probe probe(PartStep step, int state, double steerRad, double extraN) {
        return probe(step, state, steerRad, extraN, 1.0);
    }

    /**
     * What a corner can charge through its suspension, reported to the step before the loads;
     * nothing is shown. The stiffness is the damper slope over the tick.
     */
    public Probe probe(PartStep step, int state, double steerRad, double extraN, double airScale) {
        Suspension sus = spec.suspension();
        double dt = step.dt();
        double c = step.internal(state);

        Found found = find(step, c, steerRad);
        Vec3d hubPart = hub(c);
        double best = found.best() - step.flexLift(hubPart);
        // No ground in reach: no force.
        if (found.hit() == null || best <= 0.0) {
            // The corner is still reported, with zero force and stiffness, so the step sees every
            // corner.
            step.corner(hubPart, 0.0, 0.0);
            return new Probe(found, 0.0, 0.0);
        }

        Vec3d hubVel = step.state().velocity().add(
                step.angularVelocity().cross(step.offset(hubPart))).subtract(found.hit().velocity());
        // Positive when the hub closes on the ground along the body's up.
        double compressionRate = -hubVel.dot(step.axis(Vec3d.Y));
        Suspension.Step ss = sus.step(spec.tyre(), best, compressionRate, c,
                step.internal(state + 1), extraN, dt, airScale);
        double forceN = Math.max(ss.forceN() + ss.slopeNsPerM() * compressionRate, 0.0);
        // A wheel topped out or one with no force has no stiffness to offer.
        double stiffness = ss.toppedOut() || forceN == 0.0 ? 0.0 : ss.slopeNsPerM() / dt;
        step.corner(hubPart, forceN, stiffness);
        return new Probe(found, forceN, stiffness);
    }

    /** Casts the fan of rays and returns the highest contact, refined at its edge. */
    private Found find(PartStep step, double c, double steerRad) {
        Suspension sus = spec.suspension(); Tyre tyre = spec.tyre();
        KinematicTable k = sus.kinematics();
        // Toe is multiplied by side, so opposite wheels toe in mirror image and a centred wheel
        // gets none.
        double steer = k == null ? steerRad + spec.side() * spec.toeRad()
                : steerRad + spec.side() * (spec.toeRad() + bumpToe(c));
        // With kinematics the rays start from the hub's droop height including its kinematic offset.
        Vec3d base = k == null ? spec.droopHub() : hub(c).subtract(Vec3d.Y.scale(c));
        // Zero steer points along +X in the part's frame, and positive steer turns towards -Z.
        Vec3d headingPart = new Vec3d(Math.cos(steer), 0.0, -Math.sin(steer));
        Vec3d up = step.axis(Vec3d.Y); Vec3d dn = up.scale(-1.0);
        double r0 = tyre.radiusM();
        // Rays start travel plus MARGIN above the droop hub and run top + r0 long, so they reach
        // r0 below the droop hub.
        double top = sus.travelM() + MARGIN;

        Ground ground = step.environment().ground();
        double best = Double.NEGATIVE_INFINITY; double angle = 0.0;
        Ground.Hit hit = null;
        Ground.Hit[] hits = new Ground.Hit[RAYS];
        int at = -1;
        for (int i = 0; i < RAYS; i++) {
            // The rays sit evenly across the fan. With nine rays over plus and minus 60 degrees
            // they are 15 degrees apart, so i = 0 is at -60, i = 4 is at 0 and i = 8 is at +60.
            double theta = -FAN + 2.0 * FAN * i / (RAYS - 1.0);
            // Each ray is moved along the heading by the tyre's horizontal reach at its angle. For
            // r0 = 0.3 m at 30 degrees that is 0.15 m ahead of the hub.
            hits[i] = cast(step, ground, base, headingPart, r0 * Math.sin(theta), top, dn, r0);
            if (hits[i] == null) {continue;}
            // How far the tyre's edge at this angle would sit below the surface, measured from the ray start.
            double lift = top - hits[i].distanceM() + r0 * Math.cos(theta);
            if (lift > best) {
                best = lift; hit = hits[i]; angle = theta; at = i;
            }
        }
        // Refine by bisection between the best ray and its neighbour towards the centre
        // when that neighbour saw lower ground or nothing.
        int inner = at < 0 || at == RAYS / 2 ? -1 : at < RAYS / 2 ? at + 1 : at - 1;
        // Nothing is refined when no ray hit (inner is -1), when the centre ray won, or when the
        // inner neighbour saw ground no more than EDGE further down. With no hit, best stays
        // negative infinity and hit stays null.
        if (inner < 0 || (hits[inner] != null && !(hits[inner].distanceM() > hit.distanceM() + EDGE))) {
            return new Found(hit, best, angle);
        }
        double high = r0 * Math.sin(angle);
        double low = r0 * Math.sin(-FAN + 2.0 * FAN * inner / (RAYS - 1.0));
        Ground.Hit atHigh = hit;
        // Each pass halves the gap between the two ray positions. Six passes leave 1/64 of the
        // spacing between the rays.
        for (int iter = 0; iter < 6; iter++) {
            double mid = 0.5 * (high + low);
            Ground.Hit h = cast(step, ground, base, headingPart, mid, top, dn, r0);
            // high keeps the position that still sees the raised ground, within EDGE of the last
            // such hit. low moves towards it otherwise.
            if (h != null && h.distanceM() <= atHigh.distanceM() + EDGE) {
                high = mid;
                atHigh = h;
            } else {
                low = mid;
            }
        }
        // sqrt(r0^2 - high^2) is r0 cos(angle) at the refined position, the same lift the fan loop
        // measures.
        double lift = top - atHigh.distanceM() + Math.sqrt(Math.max(r0 * r0 - high * high, 0.0));
        if (lift > best) {
            best = lift;
            hit = atHigh;
            // The clamp keeps asin inside its domain when rounding pushes high just past r0.
            angle = Math.asin(Math.clamp(high / r0, -1.0, 1.0));
        }
        return new Found(hit, best, angle);
    }

    public Carry loads(PartStep step, int rotor, int state, int shown, double steerRad,
                       double brakeDemand, BrakeControl control, int memory, double holdNm, double extraN,
                       String telemetryPrefix, Probe probe) {
        return loads(step, rotor, state, shown, steerRad, brakeDemand, control, memory, holdNm, extraN,
                telemetryPrefix, probe, 1.0);
    }

    public Carry loads(PartStep step, int rotor, int state, int shown, double steerRad,
                       double brakeDemand, BrakeControl control, int memory, double holdNm, double extraN,
                       String telemetryPrefix, Probe probe, double airScale) {
        return loads(step, rotor, state, shown, steerRad, brakeDemand, control, memory, holdNm, extraN,
                telemetryPrefix, probe, airScale, 0.0);
    }

    /** {@code mountLiftM} is taken off the contact lift, the same way the fork's flex lift is. */
    public Carry loads(PartStep step, int rotor, int state, int shown, double steerRad,
                       double brakeDemand, BrakeControl control, int memory, double holdNm, double extraN,
                       String telemetryPrefix, Probe probe, double airScale, double mountLiftM) {
        Suspension sus = spec.suspension(); Tyre tyre = spec.tyre();
        double dt = step.dt();
        double c = step.internal(state);
        double relaxLon = step.internal(state + 2);
        double relaxLat = step.internal(state + 3);
        double temperature = step.internal(state + 4);
        KinematicTable k = sus.kinematics();
        double steer = k == null ? steerRad + spec.side() * spec.toeRad()
                : steerRad + spec.side() * (spec.toeRad() + bumpToe(c));
        Vec3d headingPart = new Vec3d(Math.cos(steer), 0.0, -Math.sin(steer));
        Vec3d up = step.axis(Vec3d.Y); Vec3d heading = step.axis(headingPart);
        double r0 = tyre.radiusM();

        // A probe passed in is reused as given, and its cast is not repeated here.
        Found found = probe != null ? probe.found() : find(step, c, steerRad);
        Ground.Hit hit = found.hit(); double best = found.best(); double angle = found.angle();
        // Steer and travel are shown whether or not the wheel touches.
        step.show(shown + 1, PartStep.stepped(step.shown(shown + 1), steerRad, SHOWN_STEER_RAD));
        step.show(shown + 2, PartStep.stepped(step.shown(shown + 2), c, SHOWN_COMPRESSION_M));

        Vec3d hubPart = hub(c);
        Vec3d arm = step.offset(hubPart);
        RigidBodyState s = step.state();
        Vec3d omega = step.angularVelocity();

        // A flexing part lifts the hub by its flex; its rate is kept for the closing speed.
        double flexRate = 0.0;
        if (step.flexing()) {
            // Here the flex lift is only taken off when the part is flexing.
            best -= step.flexLift(hubPart);
            flexRate = step.flexRate(hubPart);
        }
        // A mount's lift shortens the reach the same way.
        if (mountLiftM != 0.0) {
            best -= mountLiftM;
        }

        // A negative lift is passed on so the spring still sees how far out of reach the ground
        // is. It is negative infinity when nothing was hit.
        if (hit == null || best <= 0.0) {
            return free(step, rotor, state, steerRad, brakeDemand, control, memory, holdNm, extraN, telemetryPrefix,
                    Math.min(best, 0.0), airScale);
        }
        Vec3d n = hit.normal(); Vec3d groundVel = hit.velocity();
        Vec3d hubVel = s.velocity().add(omega.cross(arm)).subtract(groundVel);
        double compressionRate = -hubVel.dot(up);
        // The flex rate counts against the closing speed.
        if (flexRate != 0.0) {compressionRate -= flexRate;}
        Suspension.Step ss = airScale == 1.0
                ? sus.step(tyre, best, compressionRate, c, step.internal(state + 1), extraN, dt)
                : sus.step(tyre, best, compressionRate, c, step.internal(state + 1), extraN, dt, airScale);

        // The spring acts along the body's up; the normal load is that over the slope's cosine,
        // capped at 60 degrees.
        double cosTilt = Math.max(up.dot(n), 0.5);
        // Spring plus damper, never pulling.
        double compressionForce = Math.max(ss.forceN() + ss.slopeNsPerM() * compressionRate, 0.0);
        double loadN = compressionForce / cosTilt;

        Vec3d hFlat = heading.subtract(n.scale(n.dot(heading)));
        // When the heading lies along the normal, this builds a tangent direction from up instead.
        if (hFlat.lengthSquared() < 1.0e-12) {hFlat = up.cross(n).cross(n);}
        Vec3d hg = hFlat.normalized();
        // The lateral axis completes a right-handed set with the normal and the ground heading.
        Vec3d latG = n.cross(hg);

        Vec3d patchArm = hit.point().subtract(s.position());
        Vec3d patchVel = s.velocity().add(omega.cross(patchArm));
        Vec3d rel = patchVel.subtract(groundVel);
        double vx = rel.dot(hg);
        double vy = rel.dot(latG);
        // Effective rolling radius, shrunk by a third of the tyre's deflection.
        double re = r0 - Math.max(ss.tyreDeflection(), 0.0) / 3.0;
        double spin = step.rotorSpeed(rotor);

        double camber = 0.0;
        if (spec.side() != 0.0) {
            Vec3d axial = step.axis(Vec3d.Z.scale(spec.side()));
            camber = sus.geometry().solid() ? sus.staticCamberRad()
                    : sus.camberToBody(c) - Math.asin(Math.clamp(axial.dot(n), -1.0, 1.0));
        }

        GroundContact.Surface surface = hit.surface();
        // The camber sign is flipped by side so both sides read it the same way. spin * re is the
        // tread speed.
        TyreContact.Step tc = TyreContact.step(tyre, surface, loadN, vx, vy, spin * re, -spec.side() * camber,
                relaxLon, relaxLat, dt);

        // Jacking from the tyre's side and drive forces, never taking the load below zero.
        double transferN = 0.0;
        if (spec.trackM() > 0.0 && spec.side() != 0.0) {
            double lat = tc.lateralN() * latG.dot(step.axis(Vec3d.Z.scale(spec.side())));
            if (k == null) {
                // Roll-centre height over half the track.
                transferN = -lat * sus.geometry().rollCentreHeightM() / (spec.trackM() / 2.0);
            } else {
                // Anti geometry from the kinematic table: contact-referenced on a solid axle or when the
                // longitudinal force opposes the motion, hub-referenced otherwise.
                KinematicTable.Sample sample = k.at(c);
                boolean reacts = sus.geometry().solid() || tc.longitudinalN() * vx < 0.0;
                transferN = -lat * sample.frontJackTan()
                        - tc.longitudinalN() * (reacts ? sample.sideTanContact() : sample.sideTanHub());
            }
            // The transfer is trimmed so the load never goes below zero.
            double loadLimit = Math.max(loadN + transferN, 0.0);
            transferN = loadLimit - loadN;
            loadN = loadLimit;
            // The tyre is stepped again because its forces depend on the adjusted load.
            tc = TyreContact.step(tyre, surface, loadN, vx, vy, spin * re, -spec.side() * camber, relaxLon, relaxLat, dt);
        }

        // Along the normal, compressionForce / cosTilt + transferN equals the final loadN.
        step.force(new AppliedForce(AppliedForce.Kind.CONTACT, patchArm, n.scale(compressionForce / cosTilt + transferN)));
        // The normal damper slope is scaled the same way as the load and is measured against the
        // ground's normal speed.
        step.damper(patchArm, n, ss.slopeNsPerM() / cosTilt, n.dot(groundVel));
        // A contact off the centre ray pushes along the heading by the contact angle.
        if (angle != 0.0) {
            // A contact ahead of the hub (positive angle) pushes back along the heading.
            step.force(new AppliedForce(AppliedForce.Kind.CONTACT, patchArm, hg.scale(-compressionForce * Math.tan(angle))));
        }

        // The contact velocity carried on by the body's rotation over the tick, for the dampers.
        Vec3d endVel = patchVel.add(omega.cross(patchVel).scale(dt));
        // The longitudinal force is coupled to the rotor. Its slope against rotor speed is the
        // per-m/s slope times re, acting at arm -re.
        step.rollingForce(rotor, patchArm, hg, tc.longitudinalN(), tc.longitudinalPerMps() * re, -re);
        step.damper(patchArm, hg, tc.longitudinalPerMps(), endVel.dot(hg));
        if (tc.lateralN() != 0.0) {
            step.force(new AppliedForce(AppliedForce.Kind.CONTACT, patchArm, latG.scale(tc.lateralN())));
        }
        step.damper(patchArm, latG, tc.lateralPerMps(), endVel.dot(latG));
        if (tc.aligningNm() != 0.0) {
            step.load(new Wrench(Vec3d.ZERO, n.scale(tc.aligningNm())), AppliedForce.Kind.CONTACT);
        }

        double brakeNm = spec.brake() == null ? 0.0
                : spec.brake().torqueNm(controlled(step, control, memory, brakeDemand, tc.slipX(), Math.abs(vx)), temperature);
        double heldNm = brakeNm + Math.max(holdNm, 0.0);
        // Rolling resistance as torque at the loaded radius, at least half the free radius.
        double resistanceNm = tc.rollingResistanceN()
                * Math.max(r0 - Math.max(ss.tyreDeflection(), 0.0), 0.5 * r0);
        int row = step.hold(rotor, heldNm + resistanceNm);
        step.diagnostic(telemetryPrefix + "LoadN", loadN);
        step.diagnostic(telemetryPrefix + "SlipRatio", tc.slipX());
        step.diagnostic(telemetryPrefix + "SlipAngleDeg", Math.toDegrees(Math.atan(-tc.slipY())));
        step.diagnostic(telemetryPrefix + "Friction", tc.peakFriction());
        step.diagnostic(telemetryPrefix + "CamberDeg", Math.toDegrees(camber));
        step.diagnostic(telemetryPrefix + "ForceN", tc.longitudinalN());
        step.diagnostic(telemetryPrefix + "SideForceN", tc.lateralN());
        // brakeShare is 0 when the row carries no torque from this corner, so the division never
        // sees zero.
        return new Carry(true, hubPart, up, ss, step.partPoint(hit.point()), hg, latG, groundVel, loadN,
                re, row, heldNm + resistanceNm > 0.0 ? heldNm / (heldNm + resistanceNm) : 0.0, steerRad, Math.abs(vx), flexRate);
    }

    /** An airborne corner: no load to carry, but the brake still stops the hub, and the spring still hangs it. */
    public Carry free(PartStep step, int rotor, int state, int shown, double steerRad,
                      double brakeDemand, BrakeControl control, int memory, double holdNm, double extraN,
                      String telemetryPrefix) {
        step.show(shown + 1, PartStep.stepped(step.shown(shown + 1), steerRad, SHOWN_STEER_RAD));
        step.show(shown + 2, PartStep.stepped(step.shown(shown + 2), step.internal(state), SHOWN_COMPRESSION_M));
        return free(step, rotor, state, steerRad, brakeDemand, control, memory, holdNm, extraN, telemetryPrefix,
                Double.NEGATIVE_INFINITY, 1.0);
    }

    private Carry free(PartStep step, int rotor, int state, double steerRad,
                       double brakeDemand, BrakeControl control, int memory, double holdNm, double extraN,
                       String telemetryPrefix, double lift, double airScale) {
        Suspension sus = spec.suspension();
        double dt = step.dt();
        double c = step.internal(state);
        double temperature = step.internal(state + 4);
        // The same bump-steer the loaded branch reads.
        double steer = sus.kinematics() == null ? steerRad + spec.side() * spec.toeRad()
                : steerRad + spec.side() * (spec.toeRad() + bumpToe(c));
        Vec3d up = step.axis(Vec3d.Y);
        Vec3d heading = step.axis(new Vec3d(Math.cos(steer), 0.0, -Math.sin(steer)));
        RigidBodyState s = step.state();
        double brakeNm = spec.brake() == null ? 0.0
                : spec.brake().torqueNm(controlled(step, control, memory, brakeDemand, 0.0, s.velocity().length()), temperature);
        double heldNm = brakeNm + Math.max(holdNm, 0.0);
        Suspension.Step ss = airScale == 1.0
                ? sus.step(spec.tyre(), lift, 0.0, c, extraN, dt)
                : sus.step(spec.tyre(), lift, 0.0, c, 0.0, extraN, dt, airScale);
        int row = step.hold(rotor, heldNm);
        step.diagnostic(telemetryPrefix + "LoadN", 0.0);
        // A free corner's brake share is 1, so all of its row's torque heats the brake in after.
        return new Carry(false, hub(c), up, ss, Vec3d.ZERO, heading, Vec3d.ZERO, Vec3d.ZERO, 0.0,
                spec.tyre().radiusM(), row, 1.0, steerRad, s.velocity().length(), 0.0);
    }

    /**
     * Passes the brake demand through the controller, if there is one; its memory lives in the
     * part's internal slots, read before and written back after.
     */
    private static double controlled(PartStep step, BrakeControl control, int memory,
                                     double demand, double ratio, double speed) {
        if (control == null) {return demand;}
        // The controller's slots run from memory for control.memory() entries and are written back
        // every call.
        double[] working = new double[control.memory()];
        for (int i = 0; i < working.length; i++) {working[i] = step.internal(memory + i);}
        double applied = control.demand(demand, ratio, speed, working, step.dt());
        for (int i = 0; i < working.length; i++) {step.setInternal(memory + i, working[i]);}
        // A controller that answers NaN or infinity falls back to the driver's demand.
        return Double.isFinite(applied) ? Math.clamp(applied, 0.0, 1.0) : demand;
    }

    /** One ray down from above the hub, moved along the heading. */
    private Ground.Hit cast(PartStep step, Ground ground, Vec3d base, Vec3d heading,
                            double ahead, double top, Vec3d down, double r0) {
        // The ray starts top above the base, moved ahead along the heading, and is converted to
        // world coordinates.
        return ground.cast(step.point(base.add(Vec3d.Y.scale(top)).add(heading.scale(ahead))), down, top + r0);
    }

    /** Steps compression, its rate, the tyre deflections and the brake heat after the chassis has moved. */
    public void after(PartAfter part, Carry carry, int rotor, int state, int shown) {
        after(part, carry, rotor, state, shown, -1);
    }

    /** {@code extra}: the two beyond the shown three, or -1 when none were declared. */
    public void after(PartAfter part, Carry carry, int rotor, int state, int shown, int extra) {
        double dt = part.dt(); double spin = part.rotorSpeed(rotor);
        double c = part.internal(state);
        // The rate is re-read after the chassis moved. An airborne corner has zero rate.
        double rate = carry.contact()
                ? -part.velocity(carry.hubPart()).subtract(carry.groundVelocity()).dot(carry.up()) : 0.0;
        // The flex rate counts against the closing speed, as in the loads.
        if (carry.flexRateMps() != 0.0) {rate -= carry.flexRateMps();}
        double travel = carry.suspension().compression(rate, dt);
        // Travel is capped at one and a half times the rated travel, so 0.2 m allows 0.3 m. No
        // lower bound is set here.
        travel = Math.min(travel, spec.suspension().travelM() * 1.5);
        part.setInternal(state, travel);
        // The stored rate is a finite difference. For example, 0.10 m to 0.12 m over 0.05 s is 0.4
        // m/s.
        part.setInternal(state + 1, (travel - c) / dt);

        if (carry.contact()) {
            Vec3d rel = part.velocity(carry.contactPart()).subtract(carry.groundVelocity());
            double[] d = TyreContact.deflections(spec.tyre(), carry.loadN(), rel.dot(carry.heading()), rel.dot(carry.lateral()),
                    spin * carry.rollingRadiusM(), part.internal(state + 2), part.internal(state + 3), dt);
            part.setInternal(state + 2, d[0]); part.setInternal(state + 3, d[1]);
        } else {
            // An airborne tyre loses its deflection at once.
            part.setInternal(state + 2, 0.0); part.setInternal(state + 3, 0.0);
        }

        if (spec.brake() != null) {
            // The brake heats by its share of the row's torque times the spin.
            double duty = carry.brakeShare() * Math.abs(part.rowTorque(carry.row()) * spin);
            part.setInternal(state + 4, spec.brake().temperatureK(
                    part.internal(state + 4), duty, part.state().velocity().length(), AIR_K, dt));
        }

        // Below the creep rate the shown rotation is left where it is.
        if (Math.abs(spin) >= SHOWN_CREEP_RAD_S) {
            // IEEEremainder keeps the shown angle within minus pi to pi.
            part.show(shown, Math.IEEEremainder(part.shown(shown) + spin * dt, 2.0 * Math.PI));
        }
        part.show(shown + 2, PartStep.stepped(part.shown(shown + 2), travel, SHOWN_COMPRESSION_M));
        if (extra >= 0) {
            double slip = 0.0; double loadKn = 0.0;
            if (carry.contact()) {
                Vec3d rel = part.velocity(carry.contactPart()).subtract(carry.groundVelocity());
                // Slip speed combines the longitudinal slip and the sideways speed. 3 and 4 m/s
                // give 5 m/s.
                slip = Math.hypot(rel.dot(carry.heading()) - spin * carry.rollingRadiusM(), rel.dot(carry.lateral()));
                loadKn = carry.loadN() / 1000.0;
            }
            // Slip and load are resent only after moving 0.1 m/s or 0.1 kN.
            part.show(extra, PartStep.stepped(part.shown(extra), slip, 0.1));
            part.show(extra + 1, PartStep.stepped(part.shown(extra + 1), loadKn, 0.1));
        }
    }
}
