package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartAfter;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.wheel.BrakeControl;
import dev.mcmod.aerocore.api.wheel.WheelCorner;

import java.util.List;
import java.util.Objects;

/**
 * A landing leg carrying one wheel.
 *
 * <p><b>Steering.</b> A {@link Steer#FIXED} leg stays straight. A {@link Steer#STEERABLE} leg reads
 * the {@code "steer"} input, clamped to [-1, 1] and scaled by {@code maxSteerRad}.
 * A {@link Steer#CASTERING} leg turns toward its direction of travel, lagging by {@code trailM}.
 *
 * <p><b>Retraction.</b> With a {@link Retraction} the leg folds while the {@code "retract"} input is
 * above 0.5 and deploys when it drops. The fold moves at a constant rate and the leg's drag fades
 * out as it folds, reported as the {@code gearDragN} diagnostic. A {@link Telescope} extends the leg
 * on the same input instead. Without either there is no {@code retract} input and no extra state.
 *
 * <p>State: the wheel's six values, then the brake control's memory, then one slot for the fold or
 * extension when present. Inputs {@code brake} (plus {@code steer} and {@code retract} where
 * present). Six shown values.
 */
public final class LegPart implements Part {

    /** Steering behaviour of the leg. */
    public enum Steer { FIXED, STEERABLE, CASTERING }

    /**
     * A leg that folds away.
     * @param timeS   full fold or deploy duration, s
     * @param axis    body-frame fold axis
     * @param angleRad fold angle, rad
     * @param frontalAreaM2 drag area when deployed; the drag fades out as the leg folds
     * @param dragCoefficient drag coefficient of that area
     */
    public record Retraction(double timeS, Vec3d axis, double angleRad,
                             double frontalAreaM2, double dragCoefficient) {
        /**
         * The negated comparisons also reject NaN. timeS divides dt in after, so it must be
         * positive. The axis and angle values are not range-checked.
         */
        public Retraction {
            if (!(timeS > 0) || !(frontalAreaM2 >= 0) || !(dragCoefficient >= 0)) {
                throw new IllegalArgumentException("Bad retraction");
            }
            Objects.requireNonNull(axis, "axis");
        }
    }

    /**
     * A leg that telescopes in place of folding: extends while the {@code "retract"} input is above
     * 0.5 and returns when released, at a constant rate.
     * @param strokeM full extension travel, m
     * @param timeS   full collapse/extend duration, s
     */
    public record Telescope(double strokeM, double timeS) {
        /**
         * Both values must be positive and finite; timeS divides dt in after.
         */
        public Telescope {
            if (!(strokeM > 0) || !Double.isFinite(strokeM)
                    || !(timeS > 0) || !Double.isFinite(timeS)) {
                throw new IllegalArgumentException("Bad telescope");
            }
        }
    }

    private final PartDesign design;
    private final WheelCorner wheel;
    private final Steer steer;

    private final double maxSteerRad;

    /** Castor trail: each step the castor closes speed · dt / trailM of its gap to the travel direction. */
    private final double trailM;
    /** Brake control, or null. */
    private final BrakeControl control;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    /* Present only when the leg folds. */
    private final Retraction retraction;

    /* Present only when the leg telescopes (mutually exclusive with folding). */
    private final Telescope telescope;

    /* Wheel state 0 above this counts as weight on the wheel; a loaded leg does not start to fold. */
    static final double WEIGHT_ON_WHEELS_M = 0.02;

    /**
     * @param maxSteerRad max steer angle either side of centre, rad
     * @param trailM      castor trail, metres (CASTERING only; ignored otherwise)
     */
    public LegPart(PartDesign design, WheelCorner wheel, Steer steer, double maxSteerRad,
                   double trailM, BrakeControl control, MassProperties mass,
                   List<DesignIssue> issues) {
        this(design, wheel, steer, maxSteerRad, trailM, control, mass, issues, null);
    }

    /**
     * A folding leg.
     *
     * @param retraction retract gear descriptor, or null for a fixed leg (no retract input)
     */
    public LegPart(PartDesign design, WheelCorner wheel, Steer steer, double maxSteerRad,
                   double trailM, BrakeControl control, MassProperties mass,
                   List<DesignIssue> issues, Retraction retraction) {
        this(design, wheel, steer, maxSteerRad, trailM, control, mass, issues, retraction, null);
    }

    /**
     * A telescoping leg.
     *
     * @param telescope telescope descriptor, or null for a fixed leg
     */
    public LegPart(PartDesign design, WheelCorner wheel, Steer steer, double maxSteerRad,
                   double trailM, BrakeControl control, MassProperties mass,
                   List<DesignIssue> issues, Retraction retraction, Telescope telescope) {
        // Both would use the single fold/extension state slot, so they are exclusive.
        if (retraction != null && telescope != null) {
            throw new IllegalArgumentException("A leg folds or telescopes, not both");
        }
        this.retraction = retraction;
        this.telescope = telescope;
        this.design = Objects.requireNonNull(design, "design");
        this.wheel = Objects.requireNonNull(wheel, "wheel");
        this.steer = Objects.requireNonNull(steer, "steer");
        this.maxSteerRad = maxSteerRad;
        // The trail is floored at 0.01 m because it divides speed·dt in the castor update; zero or
        // a negative value becomes 0.01.
        this.trailM = Math.max(trailM, 0.01);
        this.control = control;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
    }

    public WheelCorner wheel() { return wheel; }
    public Steer steer() { return steer; }
    public Retraction retraction() { return retraction; }
    public Telescope telescope() { return telescope; }

    /* The fold or extension slot follows the wheel states and the brake control's memory. */
    private boolean moves() { return retraction != null || telescope != null; }
    /**
     * State layout: slots 0 to 5 are the wheel, then the brake control's memory, then the
     * fold/extension slot. With a control of memory 2, the fold slot is index 8; with no control
     * it is 6.
     */
    private int retractState() { return 6 + (control == null ? 0 : control.memory()); }

    @Override public PartDesign design() { return design; }

    @Override public MassProperties mass() { return mass; }

    @Override public List<dev.mcmod.aerocore.api.CollisionSphere> collision() { return List.of(); }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public List<Rotor> rotors() { return List.of(new Rotor("wheel", Vec3d.Z.scale(-1), wheel.inertiaKgM2(), false)); }

    @Override public List<String> inputs() {
        // Input order is brake, then steer (steerable only), then retract (moving legs only).
        var in = new java.util.ArrayList<String>(steer == Steer.STEERABLE ? List.of("brake", "steer") : List.of("brake"));
        if (moves()) in.add("retract");
        return in;
    }

    /* Wheel states, then the brake control's memory, then one slot for the fold or extension. */
    @Override public int internalStates() { return retractState() + (moves() ? 1 : 0); }

    @Override public double[] initialInternals() {
        var s = new double[internalStates()];
        // Nothing here sets the fold/extension slot, so a moving leg starts at 0: deployed, or not
        // extended.
        wheel.initial(s, 0);
        return s;
    }

    /* Six shown values; slot 1 holds the castor angle and slot 5 the fold or extension. */
    @Override public int shownValues() { return 6; }

    /** The wheel carry plus the retract command (fold/extend is resolved in {@link #after}). */
    private record Carry(WheelCorner.Carry wheel, boolean up) {}

    @Override public void loads(PartStep step) {
        double angle = switch (steer) {
            case FIXED -> 0.0;
            case STEERABLE -> Math.clamp(step.input("steer", 0), -1.0, 1.0) * maxSteerRad;
            case CASTERING -> step.internal(5);          // previous frame's castor angle
        };
        // Brake is clamped to [0, 1]; steer is clamped to [-1, 1] before scaling.
        double brake = Math.clamp(step.input("brake", 0), 0.0, 1.0);
        double folded = retraction == null ? 0.0 : step.internal(retractState());
        // Extension in metres is stroke times fraction: a 0.3 m stroke at 0.5 gives 0.15 m.
        double drawn = telescope == null ? 0.0 : telescope.strokeM() * step.internal(retractState());
        /* A folding or folded leg's wheel runs free; otherwise the wheel takes loads, shifted by
         * any extension. */
        var c = folded > 0
                ? wheel.free(step, 0, 0, 0, angle, brake, control, 6, 0, 0, "wheel")
                : drawn != 0
                        ? wheel.loads(step, 0, 0, 0, angle, brake, control, 6, 0, 0, "wheel",
                                null, 1.0, drawn)
                        : wheel.loads(step, 0, 0, 0, angle, brake, control, 6, 0, 0, "wheel");
        /* Drag of the exposed gear, fading out as it folds. */
        if (retraction != null && folded < 1 && retraction.frontalAreaM2() > 0) {
            Vec3d at = wheel.hub(step.internal(0));
            var a = step.environment().point(step.point(at)).air();
            Vec3d v = step.velocity(at).subtract(a.velocity());
            double sp = v.length();
            // gearDragN is only reported while the air-relative speed exceeds 1e-6 m/s.
            if (sp > 1e-6) {
                // Magnitude 0.5·ρ·v²·Cd·A·(1 − folded): at 1.225 kg/m³, 50 m/s, Cd 1, A 0.1 m²,
                // half folded, about 77 N, against the air-relative velocity.
                Vec3d drag = v.scale(-0.5 * a.densityKgPerM3() * sp
                        * retraction.dragCoefficient() * retraction.frontalAreaM2() * (1 - folded));
                step.force(new dev.mcmod.aerocore.api.AppliedForce(
                        dev.mcmod.aerocore.api.AppliedForce.Kind.DRAG, step.offset(at), drag));
                step.diagnostic("gearDragN", drag.length());
            }
        }
        // The retract command is a 0.5 threshold, and it is always false for a leg that neither
        // folds nor telescopes.
        step.carry(new Carry(c, moves() && step.input("retract", 0) > 0.5));
    }

    @Override public void after(PartAfter a) {
        Carry k = (Carry) a.carried();
        // Without a carry from loads, after leaves wheel, fold and castor state untouched.
        if (k == null) return;                           // nothing carried from loads
        var c = k.wheel();
        wheel.after(a, c, 0, 0, 0, 3);
        if (retraction != null) {
            double folded = a.internal(retractState());
            /* A loaded wheel does not start to fold; once folding has begun it carries on. */
            boolean loaded = c.contact() || a.internal(0) > WEIGHT_ON_WHEELS_M;
            // The leg aims to fold only while commanded and either already off zero or unloaded.
            // Releasing the command always sends it back to 0.
            double target = k.up() && (folded != 0.0 || !loaded) ? 1.0 : 0.0;
            // The fold moves at a constant rate of dt / timeS per step, clamped to [0, 1]: with 4
            // s and dt 0.05, that is 0.0125 per step, or 80 steps end to end.
            double next = target > folded
                    ? Math.min(1.0, folded + a.dt() / retraction.timeS())
                    : Math.max(0.0, folded - a.dt() / retraction.timeS());
            a.setInternal(retractState(), next);
            a.show(5, PartStep.stepped(a.shown(5), next, 0.01));
        }
        if (telescope != null) {
            /* Same travel as the fold, without the load check. */
            double drawn = a.internal(retractState());
            double target = k.up() ? 1.0 : 0.0;
            double next = target > drawn
                    ? Math.min(1.0, drawn + a.dt() / telescope.timeS())
                    : Math.max(0.0, drawn - a.dt() / telescope.timeS());
            a.setInternal(retractState(), next);
            a.show(5, PartStep.stepped(a.shown(5), next, 0.01));
        }

        if (steer == Steer.CASTERING) {
            /* A castor turns toward its hub's velocity relative to the ground; below 0.05 m/s it
             * holds its angle. */
            Vec3d vh = a.partDirection(a.velocity(wheel.hub(a.internal(0))).subtract(c.groundVelocity()));
            // Only the part-frame x and z components count as travel speed.
            double sp = Math.hypot(vh.x(), vh.z());
            double angle = a.internal(5);
            if (sp > 0.05) {
                /* Either travel direction lines the wheel up, so rolling backwards doesn't flip it. */
                double target = vh.x() >= 0 ? Math.atan2(-vh.z(), vh.x())
                        : Math.atan2(vh.z(), -vh.x());
                target = Math.clamp(target, -maxSteerRad, maxSteerRad);
                // Each step closes the fraction sp·dt / trailM of the gap, capped at 1: at 2 m/s,
                // dt 0.05 and a 0.2 m trail, half the gap.
                angle += (target - angle) * Math.min(1.0, sp * a.dt() / trailM);
            }
            a.setInternal(5, angle);
            a.show(1, PartStep.stepped(a.shown(1), angle, 0.001));
        }
    }
}
