package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartAfter;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.wheel.BrakeControl;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.WheelCorner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A two-wheel axle: carries the {@link WheelCorner} units and an optional drive with differential, and turns
 * steering into per-side angles.
 */
public final class AxlePart implements Part {

    /** The locking behaviour between the two sides. */
    public enum Differential {
        /** Frictionless. */
        OPEN,
        /** Plate friction with preload and lock factor. */
        CLUTCH,
        /** Gear-geometry torque bias. */
        TORSEN,
        /** Damping on the speed difference between the sides. */
        VISCOUS,
        /** Always locked. */
        SPOOL
    }

    /**
     * The drive and differential as one axle.
     *
     * @param finalRatio final-drive reduction
     * @param efficiency mesh efficiency, ]0, 1]
     * @param inputInertiaKgM2 input shaft inertia; kg m²
     * @param differential the locking behaviour
     * @param preloadNm locking preload; N·m, {@link Differential#CLUTCH} only
     * @param lockFactor lock factor, {@link Differential#CLUTCH} only
     * @param biasRatio {@link Differential#TORSEN} torque bias ratio
     * @param viscousNmsPerRad {@link Differential#VISCOUS} drag; N·m·s/rad
     * @param lockable whether a lock input exists
     * @param inputAlongAxle whether the input shaft spins along the axle
     */
    public record Drive(
            double finalRatio,
            double efficiency,
            double inputInertiaKgM2,
            Differential differential,
            double preloadNm,
            double lockFactor,
            double biasRatio,
            double viscousNmsPerRad,
            boolean lockable,
            boolean inputAlongAxle) {
        public Drive {
            Objects.requireNonNull(differential, "differential");
            // Negated comparisons also reject NaN. Efficiency must lie in (0, 1].
            if (!(finalRatio > 0.0)
                    || !(efficiency > 0.0)
                    || efficiency > 1.0
                    || !(inputInertiaKgM2 > 0.0)) {
                throw new IllegalArgumentException("Drive values out of range");
            }
        }
    }

    /**
     * Steering geometry as one value.
     *
     * @param maxSteerRad road-wheel angle at full deflection; radians
     * @param ackermann blend from parallel steer toward ideal Ackermann angles
     * @param wheelbaseM signed wheelbase; metres
     */
    public record Steering(
            double maxSteerRad,
            double ackermann,
            double wheelbaseM) {}

    private final PartDesign design;
    private final WheelCorner left;
    private final WheelCorner right;
    private final Drive drive;
    private final Steering steering;
    private final double antiRollNPerM;
    private final double handbrakeNm;
    private final BrakeControl control;
    private final MassProperties mass;
    private final List<DesignIssue> issues;
    private final int wheel0;
    private final int memory;

    /**
     * @param design the design
     * @param left the left corner, side {@code -1}
     * @param right the right corner, side {@code +1}
     * @param drive the drive, or {@code null} for an undriven axle
     * @param steering the steering, or {@code null} for a fixed axle
     * @param antiRollNPerM anti-roll bar rate; N/m
     * @param handbrakeNm handbrake torque at full input; N·m
     * @param control the brake model
     * @param mass the part's mass contribution
     * @param issues design warnings, carried forward
     */
    public AxlePart(
            PartDesign design,
            WheelCorner left,
            WheelCorner right,
            Drive drive,
            Steering steering,
            double antiRollNPerM,
            double handbrakeNm,
            BrakeControl control,
            MassProperties mass,
            List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
        // The sides must be exactly -1.0 and +1.0. The steering and roll signs depend on it.
        if (left.spec().side() != -1.0 || right.spec().side() != 1.0) {
            throw new IllegalArgumentException("The left wheel is on side -1, the right on +1");
        }
        this.drive = drive;
        this.steering = steering;
        this.antiRollNPerM = antiRollNPerM;
        this.handbrakeNm = handbrakeNm;
        this.control = control;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
        // When driven, the input shaft is rotor 0 and the wheels shift to 1 and 2. This must match
        // the order in rotors().
        this.wheel0 = drive == null ? 0 : 1;
        // Brake-control memory starts after the ten wheel states: left corner states 0 to 4, right
        // corner states 5 to 9.
        this.memory = 10;
    }

    /** @return the left corner */
    public WheelCorner left() {
        return left;
    }

    /** @return the right corner */
    public WheelCorner right() {
        return right;
    }

    /** @return the drive, or {@code null} for an undriven axle */
    public Drive drive() {
        return drive;
    }

    /** @return the steering, or {@code null} for a fixed axle */
    public Steering steering() {
        return steering;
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
        return List.of();
    }

    @Override
    public List<DesignIssue> issues() {
        return issues;
    }

    @Override
    public List<Rotor> rotors() {
        // Rotor order fixes the indices used by links(), loads() and after(). The input comes
        // first, then left, then right.
        List<Rotor> r = new ArrayList<>();
        if (drive != null) {
            r.add(new Rotor(
                    "input",
                    drive.inputAlongAxle()
                            ? Vec3d.Z.scale(-1.0)
                            : Vec3d.X,
                    drive.inputInertiaKgM2(),
                    false));
        }
        r.add(new Rotor("left", Vec3d.Z.scale(-1.0), left.inertiaKgM2(), false));
        r.add(new Rotor("right", Vec3d.Z.scale(-1.0), right.inertiaKgM2(), false));
        return r;
    }

    @Override
    public List<Link> links() {
        // Rotor 0 is the input here, which holds only when a drive exists.
        return drive == null
                ? List.of()
                : List.of(new Link(0, 1), new Link(0, 2), new Link(1, 2));
    }

    @Override
    public List<String> inputs() {
        List<String> in = new ArrayList<>(List.of("brake"));
        if (steering != null) {
            in.add("steer");
        }
        if (handbrakeNm > 0) {
            in.add("handbrake");
        }
        if (drive != null && drive.lockable()) {
            in.add("lock");
        }
        if (levelling() != null) {
            in.add("ride_height");
        }
        return in;
    }

    /** @return the left corner's suspension levelling, or {@code null} if uncontrolled */
    public Suspension.Levelling levelling() {
        return left.spec().suspension().levelling();
    }

    // Index of the first levelling state, after the wheel states and the brake-control memory.
    private int air() {
        // Layout is left brake memory from 10, right brake memory from 10 + memory, then the
        // levelling states.
        return 10 + (control == null ? 0 : 2 * control.memory());
    }

    @Override
    public int internalStates() {
        // Two levelling states, one per side. Both follow the left corner's levelling setting.
        return air() + (levelling() == null ? 0 : 2);
    }

    @Override
    public double[] initialInternals() {
        double[] s = new double[internalStates()];
        left.initial(s, 0);
        right.initial(s, 5);
        if (levelling() != null) {
            // Levelling states start at 1.0, the same value used when there is no levelling.
            s[air()] = 1.0;
            s[air() + 1] = 1.0;
        }
        return s;
    }

    @Override
    public int shownValues() {
        // Each corner shows 3 values, a drive adds the shaft angle in slot 6, and 4 more follow.
        // That is 11 shown values when driven and 10 when not.
        return 2 * 3 + (drive == null ? 0 : 1) + 4;
    }

    public int extraShown() {
        // Corner extras start after the shaft-angle slot: at 7 when driven, at 6 otherwise. The
        // right corner's extras start two slots later.
        return 6 + (drive == null ? 0 : 1);
    }

    private record Carry(
            WheelCorner.Carry left,
            WheelCorner.Carry right,
            double target) {}

    /**
     * Per-side steering angles: Ackermann geometry from the wheelbase and the track.
     *
     * @param input raw steering, [-1, 1]
     * @return {@code [left, right]} road-wheel angles; radians
     */
    public double[] steerAngles(double input) {
        if (steering == null) {
            return new double[] {0.0, 0.0};
        }
        double d = Math.clamp(input, -1.0, 1.0) * steering.maxSteerRad();
        double wheelbase = Math.abs(steering.wheelbaseM());
        // Straight ahead or with zero wheelbase both wheels share one angle. This also avoids
        // dividing by tan(0).
        if (Math.abs(d) < 1e-9 || wheelbase == 0.0) {
            return new double[] {d, d};
        }
        // Without a declared track, the lateral spread of the two droop hubs is used.
        double track = left.spec().trackM() > 0.0
                ? left.spec().trackM()
                : Math.abs(right.spec().droopHub().z() - left.spec().droopHub().z());
        // For wheelbase 2.5 m, 0.3 rad and track 1.5 m: radius ≈ 8.08 m, inner ≈ 0.328 rad, outer
        // ≈ 0.276 rad.
        double radius = wheelbase / Math.tan(Math.abs(d));
        double sign = Math.signum(d);
        double inner = Math.atan(wheelbase / (radius - track / 2.0));
        double outer = Math.atan(wheelbase / (radius + track / 2.0));
        double a = steering.ackermann();
        // A negative wheelbase swaps which side is inner for the same steer direction.
        boolean leftInner = d * steering.wheelbaseM() > 0.0;
        // Ackermann 0 gives parallel steer and 1 gives the full inner and outer angles. The
        // magnitude is blended first, then signed.
        double l = sign * (Math.abs(d) + a * ((leftInner ? inner : outer) - Math.abs(d)));
        double r = sign * (Math.abs(d) + a * ((leftInner ? outer : inner) - Math.abs(d)));
        return new double[] {l, r};
    }

    @Override
    public boolean probes() {
        return true;
    }

    @Override
    public void probe(PartStep step) {
        double[] steer = steerAngles(step.input("steer", 0.0));
        // The bar acts on the difference of each corner's first state, with equal and opposite
        // effect on the two sides.
        double roll = antiRollNPerM * (step.internal(0) - step.internal(5));
        double airL = levelling() == null ? 1.0 : step.internal(air());
        double airR = levelling() == null ? 1.0 : step.internal(air() + 1);
        step.keep(new WheelCorner.Probe[] {
            left.probe(step, 0, steer[0], roll, airL), right.probe(step, 5, steer[1], -roll, airR)
        });
    }

    @Override
    public void loads(PartStep step) {
        double[] steer = steerAngles(step.input("steer", 0.0));
        double brake = Math.clamp(step.input("brake", 0.0), 0.0, 1.0);
        double hand = handbrakeNm * Math.clamp(step.input("handbrake", 0.0), 0.0, 1.0);
        double roll = antiRollNPerM * (step.internal(0) - step.internal(5));
        int m = control == null ? 0 : control.memory();
        // Without kept probes of this type both corners get null probes.
        WheelCorner.Probe[] probes = step.kept() instanceof WheelCorner.Probe[] k ? k : new WheelCorner.Probe[2];
        double airL = levelling() == null ? 1.0 : step.internal(air());
        double airR = levelling() == null ? 1.0 : step.internal(air() + 1);
        WheelCorner.Carry l =
                left.loads(step, wheel0, 0, 0, steer[0], brake, control, memory, hand, roll, "left", probes[0], airL);
        WheelCorner.Carry r =
                right.loads(step, wheel0 + 1, 5, 3, steer[1], brake, control, memory + m, hand, -roll, "right", probes[1], airR);
        if (drive != null) {
            int d = step.differential(0, 1, 2, drive.finalRatio(), 0.5, drive.efficiency());
            // && binds tighter than ||. A spool is always locked, and any other type locks only
            // when lockable and the lock input exceeds 0.5.
            boolean locked = drive.differential() == Differential.SPOOL
                    || drive.lockable()
                            && step.input("lock", 0.0) > 0.5;
            if (locked) {
                // Infinite capacity ties the two wheel rotors together.
                step.clutch(1, 2, 1.0, Double.POSITIVE_INFINITY);
            } else {
                switch (drive.differential()) {
                    case CLUTCH ->
                            step.biasFriction(1, 2, drive.preloadNm(), drive.lockFactor(), d);
                    // The lock factor is finalRatio·(B−1)/(2·(B+1)). B = 3 with ratio 4 gives 1.0,
                    // and B = 1 gives 0, which behaves as open.
                    case TORSEN ->
                            step.biasFriction(
                                    1,
                                    2,
                                    0.0,
                                    drive.finalRatio()
                                            * (drive.biasRatio() - 1.0)
                                            / (2.0 * (drive.biasRatio() + 1.0)),
                                    d);
                    case VISCOUS ->
                            step.viscous(1, 2, 1.0, drive.viscousNmsPerRad());
                    // OPEN adds no coupling beyond the differential itself.
                    default -> {}
                }
            }
            step.diagnostic("locked", locked ? 1.0 : 0.0);
        }
        step.diagnostic("speedMps", step.state().velocity().length());
        // NaN marks that there is no levelling target, and after() skips levelling on it.
        double target = Double.NaN;
        if (levelling() != null) {
            target =
                    levelling()
                            .target(
                                    left.spec()
                                            .suspension()
                                            .designCompressionM(),
                                    step.input("ride_height", 0.5));
            step.diagnostic("rideTargetM", target);
        }
        step.carry(new Carry(l, r, target));
    }

    @Override
    public void after(PartAfter a) {
        Carry c = (Carry) a.carried();
        // No carry means loads() did not run this step, so nothing is advanced.
        if (c == null) {
            return;
        }
        left.after(a, c.left(), wheel0, 0, 0, extraShown());
        right.after(a, c.right(), wheel0 + 1, 5, 3, extraShown() + 2);
        if (levelling() != null && !Double.isNaN(c.target())) {
            for (int k = 0; k < 2; k++) {
                int i = air() + k;
                // Each side's levelling state follows its own corner's first state, at index 0 or
                // 5.
                a.setInternal(i, levelling().next(a.internal(i), a.internal(k * 5), c.target(), a.dt()));
            }
        }
        // Only a driven axle has the shaft-angle slot. Below 0.05 rad/s the shown angle is held.
        if (drive != null && Math.abs(a.rotorSpeed(0)) >= 0.05) {
            // IEEEremainder keeps the integrated angle within [−π, π].
            a.show(6, Math.IEEEremainder(a.shown(6) + a.rotorSpeed(0) * a.dt(), 2.0 * Math.PI));
        }
    }
}
