package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * A transfer case or centre differential: one input, a range stage, and
 * front and rear outputs.
 *
 * <p>The four spools are the input, the range carrier, and the two outputs.
 * The input drives the range carrier through the selected range ratio; the
 * carrier drives the outputs according to the case's kind.
 */
public final class TransferPart implements Part {

    /**
     * Output speed below which the range may be changed.
     */
    public static final double RANGE_CHANGE = 5.0D;

    public enum Kind {
        /** Both axles all the time through a centre differential. */
        FULL_TIME,
        /** Rear only, or both axles geared together, by shifter. */
        PART_TIME,
        /** Primary axle driven; a clutch couples the other. */
        ON_DEMAND
    }

    public enum Centre {
        /** No inter-axle resistance. */
        OPEN,
        /** Torque-sensing; bias friction set by the bias ratio. */
        TORSEN,
        /** Resistance proportional to slip speed between the axles. */
        VISCOUS
    }

    /**
     * @param lowRatio      low range ratio; 1.0 means no low range
     * @param efficiency    efficiency of the range stage, in (0, 1]
     * @param frontShare    front fraction of the torque split; the
     *                      remainder goes rear
     * @param centre        inter-axle resistance for a full-time case
     * @param biasRatio     Torsen bias ratio; only used with
     *                      {@link Centre#TORSEN}
     * @param viscousNmsPerRad resistance per rad/s of slip with {@link Centre#VISCOUS}
     * @param lockable      the full-time case carries a centre lock
     * @param couplingSlope on-demand clutch torque per rad/s of slip
     * @param couplingMaxNm the on-demand clutch's torque limit
     * @param frontPrimary  the front axle is the driven one in an on-demand case
     * @param inputInertiaKgM2 input spool inertia
     * @param rangeInertiaKgM2 range carrier inertia
     * @param outputInertiaKgM2 inertia of each output spool
     * @param transverse    input and range spools turn about -z instead of x
     */
    public record Spec(Kind kind, double lowRatio, double efficiency, double frontShare, Centre centre,
                       double biasRatio, double viscousNmsPerRad, boolean lockable,
                       double couplingSlope, double couplingMaxNm, boolean frontPrimary,
                       double inputInertiaKgM2, double rangeInertiaKgM2, double outputInertiaKgM2,
                       boolean transverse) {
        public Spec {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(centre, "centre");
            // NaN fails every test. frontShare is strictly between 0 and 1, so each axle always
            // gets some torque. The bias, viscous and coupling values are not checked here.
            if (!(lowRatio >= 1.0D && efficiency > 0.0D && efficiency <= 1.0D
                && frontShare > 0.0D && frontShare < 1.0D)) {
                throw new IllegalArgumentException("Transfer values out of range");
            }
            if (!(inputInertiaKgM2 > 0.0D && rangeInertiaKgM2 > 0.0D
                && outputInertiaKgM2 > 0.0D)) {
                throw new IllegalArgumentException("Inertias must be positive");
            }
        }
    }

    private final PartDesign design;
    private final Spec spec;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    public TransferPart(PartDesign design, Spec spec, MassProperties mass, List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
    }

    public Spec spec() {
        return spec;
    }

    // Part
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
        // a transverse case turns its input and range spools about -z
        Vec3d axis = spec.transverse() ? Vec3d.Z.scale(-1) : Vec3d.X;
        // List order fixes the spool indices: 0 input, 1 range carrier, 2 front, 3 rear. links and
        // loads depend on these numbers.
        return List.of(
            new Rotor("input", axis, spec.inputInertiaKgM2(), false),
            new Rotor("range", axis, spec.rangeInertiaKgM2(), false),
            new Rotor("front", Vec3d.X, spec.outputInertiaKgM2(), false),
            new Rotor("rear", Vec3d.X, spec.outputInertiaKgM2(), false));
    }

    @Override
    public List<Link> links() {
        // Pairs of spool indices that loads couples to each other.
        return List.of(
            new Link(0, 1),
            new Link(1, 2), new Link(1, 3), new Link(2, 3),
            new Link(0, 2), new Link(0, 3));
    }

    @Override
    public List<String> inputs() {
        // Part-time has no range input: its mode selects both range and axle engagement.
        return switch (spec.kind()) {
            // lock only where there is one
            case FULL_TIME -> spec.lockable() ? List.of("range", "lock") : List.of("range");
            case PART_TIME -> List.of("mode");
            case ON_DEMAND -> List.of("range", "couple");
        };
    }

    // the engaged range, kept between steps
    @Override
    public int internalStates() {
        return 1;
    }

    @Override
    public double[] initialInternals() {
        // Starts in range 1, the direct ratio.
        return new double[] {1.0D};
    }

    @Override
    public int shownValues() {
        return 2;
    }

    @Override
    public void loads(PartStep step) {
        // part-time selects low with mode 2; the others use the range input
        boolean wantLow = spec.kind() == Kind.PART_TIME
            ? step.input("mode", 0D) > 1.5D
            : step.input("range", 0D) > 0.5D;
        int range = (int) step.internal(0);
        // the range only changes while both outputs are nearly stopped
        boolean slow = Math.abs(step.rotorSpeed(2)) < RANGE_CHANGE
            && Math.abs(step.rotorSpeed(3)) < RANGE_CHANGE;
        // When the outputs are turning, the stored range is kept even if a change is requested.
        if (spec.lowRatio() > 1.0D && slow) {
            range = wantLow ? 2 : 1;
        }
        // A case without low range is always held in range 1, whatever was stored.
        if (spec.lowRatio() <= 1.0D) {
            range = 1;
        }
        // input to range carrier through the engaged ratio
        step.row(new int[] {0, 1}, new double[] {1.0D, -(range == 2 ? spec.lowRatio() : 1.0D)}, 0.0D,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, spec.efficiency());

        double mode = 0.0D;
        switch (spec.kind()) {
            case FULL_TIME -> {
                // Splits carrier torque by frontShare. The returned index is passed to
                // biasFriction.
                int engine = step.differential(1, 2, 3, 1.0D, spec.frontShare(), 1.0D);
                boolean locked = spec.lockable() && step.input("lock", 0D) > 0.5D;
                if (locked) {
                    // A lock is a clutch with unlimited capacity, tying front and rear together.
                    step.clutch(2, 3, 1.0D, Double.POSITIVE_INFINITY);
                } else if (spec.centre() == Centre.TORSEN) {
                    // Friction is (B - 1) / (2 (B + 1)): B = 3 gives 0.25, and B = 1 gives none.
                    step.biasFriction(2, 3, 0.0D, (spec.biasRatio() - 1.0D)
                        / (2.0D * (spec.biasRatio() + 1.0D)), engine);
                } else if (spec.centre() == Centre.VISCOUS) {
                    step.viscous(2, 3, 1.0D, spec.viscousNmsPerRad());
                }
                mode = locked ? 1.0D : 0.0D;
            }
            case PART_TIME -> {
                // Rounded and clamped to 0..2, so 0.6 selects 1 and any input above 2 selects 2.
                int selected = (int) Math.round(Math.clamp(step.input("mode", 0D), 0D, 2D));
                // The rear is always geared 1:1 to the carrier; the front is added from mode 1.
                step.gear(1, 3, 1.0D, 1.0D);
                if (selected >= 1) {
                    step.gear(1, 2, 1.0D, 1.0D);
                }
                mode = selected;
            }
            case ON_DEMAND -> {
                int engine = spec.frontPrimary() ? 2 : 3;
                int drive = spec.frontPrimary() ? 3 : 2;
                step.gear(1, engine, 1.0D, 1.0D);
                double slip = Math.abs(step.rotorSpeed(engine) - step.rotorSpeed(drive));
                // clutch capacity: the commanded preload, or more with slip, up to the limit
                double demand = Math.clamp(step.input("couple", 0D), 0D, 1D) * spec.couplingMaxNm();
                // Example: couple 0.2 with a 400 N m limit gives 80. A slope of 10 at 15 rad/s of
                // slip gives 150, so the target is 150, capped at 400.
                double target = Math.min(Math.max(demand, spec.couplingSlope() * slip), spec.couplingMaxNm());
                step.clutch(engine, drive, 1.0D, target);
                // Reports clutch load as a fraction of the limit; a zero limit reports 0 instead
                // of dividing by zero.
                mode = spec.couplingMaxNm() > 0.0D ? target / spec.couplingMaxNm() : 0.0D;
            }
        }
        // Stored so that next step holds this range until both outputs slow down again.
        step.setInternal(0, range);
        step.show(0, range);
        step.show(1, mode);
        step.diagnostic("range", range);
        step.diagnostic("mode", mode);
    }
}
