/*
 * Holds a part's design, mass and seat positions. It applies no forces and reports no inputs,
 * states or issues, so the step does nothing for it.
 */
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * Static structure: no inputs, no states, no forces — just mass and, usually, seats.
 */
public final class MassPart implements Part {

    private final PartDesign design;
    private final MassProperties mass;
    private final List<Vec3d> seats;

    public MassPart(PartDesign design, MassProperties mass, List<Vec3d> seats) {
        this.design = Objects.requireNonNull(design, "design");
        this.mass = Objects.requireNonNull(mass, "mass");
        // Copies the seats; a null list or null entry throws.
        this.seats = List.copyOf(seats);
    }

    @Override public PartDesign design() { return design; }

    @Override public MassProperties mass() { return mass; }

    @Override public List<dev.mcmod.aerocore.api.CollisionSphere> collision() { return List.of(); }

    /**
     * Always empty, whatever the design.
     */
    @Override public List<DesignIssue> issues() { return List.of(); }

    @Override public List<Vec3d> seats() { return seats; }

    /**
     * Intentionally empty: only mass and seats matter.
     */
    @Override public void loads(PartStep step) {}
}
