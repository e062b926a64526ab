package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.FrameTwist;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The connection's own mass and mounts, not a load-bearing part.
 *
 * <p>A frame with twist stations shows each station's twist as a shown value.
 */
public final class FramePart implements Part {

    /** Smallest change in a station's twist that is passed on to its shown value. */
    public static final double SHOWN_TWIST_RAD = 1e-4;

    private final PartDesign design;
    private final MassProperties mass;
    private final Map<String, Mount> mountPoints;
    private final List<Vec3d> seats;
    private final FrameTwist frame;
    private final List<DesignIssue> issues;

    public FramePart(PartDesign design, MassProperties mass, Map<String, Mount> mountPoints,
                     List<Vec3d> seats, FrameTwist frame, List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.mass = Objects.requireNonNull(mass, "mass");
        this.mountPoints = Map.copyOf(mountPoints);
        this.seats = List.copyOf(seats);
        this.frame = frame;
        this.issues = List.copyOf(issues);
    }

    @Override public PartDesign design() { return design; }
    @Override public MassProperties mass() { return mass; }

    /**
     * The frame has no collision spheres of its own.
     */
    @Override public List<CollisionSphere> collision() { return List.of(); }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public Map<String, Mount> mountPoints() { return mountPoints; }
    @Override public List<Vec3d> seats() { return seats; }

    @Override
    public FrameTwist frame() {
        return frame;
    }

    /** One state per twist station — the frame's accumulated torsion. */
    @Override public int internalStates() { return frame == null ? 0 : frame.stations(); }

    @Override
    public int shownValues() {
        // There is one shown value per twist station, indexed like the internal states.
        return frame == null ? 0 : frame.stations();
    }

    @Override
    public void loads(PartStep step) {
        // Without a frame there are no states, so nothing is shown and no twist diagnostic is
        // written.
        if (frame == null) return;
        // Shown twist is updated in steps of SHOWN_TWIST_RAD.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < frame.stations(); i++) {
            double theta = step.internal(i);
            // The shown value only moves once the twist has left it by at least SHOWN_TWIST_RAD,
            // which keeps tiny changes from updating it every step.
            step.show(i, PartStep.stepped(step.shown(i), theta, SHOWN_TWIST_RAD));
            min = Math.min(min, theta);
            max = Math.max(max, theta);
        }
        // This is the unsigned spread over all stations. BodyPart instead reports the signed
        // difference between the last and first stations.
        step.diagnostic("twistDeg", Math.toDegrees(max - min));
    }
}
