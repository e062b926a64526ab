package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.RigidBodyDynamics;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.MassShapes;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A box split into cells: each cell is immersed by its depth in the water, gives buoyancy when
 * the box is closed, and takes slab-face drag in water and in air by its immersed fraction.
 */
public final class BoxPart implements Part {

    private final PartDesign design;
    private final Vec3d sizeM;
    private final double dragCoefficient;
    private final boolean closed;
    private final int cells;
    private final MassProperties mass;
    private final List<Vec3d> centres = new ArrayList<>();

    /**
     * @param closed whether the part is sealed and displaces its volume as buoyancy. An open part
     *               (a frame, a cage) contributes only drag.
     */
    public BoxPart(PartDesign design, Vec3d sizeM, double dragCoefficient, boolean closed, int cells,
                   MassProperties mass) {
        this.design = Objects.requireNonNull(design, "design");
        this.sizeM = Objects.requireNonNull(sizeM, "sizeM");
        // Zero or negative cells would give no centres and a division by zero in the cell volume.
        if (cells < 1) throw new IllegalArgumentException("A box needs at least one cell");
        this.dragCoefficient = dragCoefficient;
        this.closed = closed;
        this.cells = cells;
        this.mass = Objects.requireNonNull(mass, "mass");
        // cells³ equal sub-boxes, centred on the part origin. With cells = 2 and a 1 m x-size, the
        // x centres are −0.25 and 0.25. Work per step grows as cells³.
        for (int i = 0; i < cells; i++)
            for (int j = 0; j < cells; j++)
                for (int k = 0; k < cells; k++)
                    centres.add(new Vec3d(
                            sizeM.x() * ((i + 0.5) / cells - 0.5),
                            sizeM.y() * ((j + 0.5) / cells - 0.5),
                            sizeM.z() * ((k + 0.5) / cells - 0.5)));
    }

    /**
     * The box's full size. The drag cells are derived from it, so the drawn box and the
     * submerged one are the same.
     */
    public Vec3d sizeM() { return sizeM; }

    @Override public PartDesign design() { return design; }
    @Override public MassProperties mass() { return mass; }

    @Override
    public List<CollisionSphere> collision() {
        return MassShapes.boxSpheres(sizeM);
    }

    @Override public List<DesignIssue> issues() { return List.of(); }

    @Override
    public List<WorldBox> deck() {
        return List.of(new WorldBox(sizeM.scale(-0.5), sizeM.scale(0.5)));
    }

    @Override
    public void loads(PartStep step) {
        // Vertical extent of one cell in the box's current orientation.
        Vec3d s = sizeM;
        int n = cells;
        int cellsTotal = centres.size();
        Vec3d ex = step.axis(Vec3d.X);
        Vec3d ey = step.axis(Vec3d.Y);
        Vec3d ez = step.axis(Vec3d.Z);
        double cellVolume = s.x() * s.y() * s.z() / cellsTotal;
        // Worked example: an upright 1×2×1 box with n = 2 gives a cell height of 1 m. A tilted box
        // gets the projected height of all three edges.
        double cellHeight = (Math.abs(ex.y()) * s.x() + Math.abs(ey.y()) * s.y() + Math.abs(ez.y()) * s.z()) / n;
        double g = step.gravity().length();
        // Buoyancy points against gravity. With zero gravity it falls back to +Y, and the buoyant
        // force is then zero.
        Vec3d up = g > 0 ? step.gravity().scale(-1.0 / g) : Vec3d.Y;
        double submerged = 0;
        for (Vec3d cell : centres) {
            Vec3d r = step.offset(cell);
            Vec3d at = step.state().position().add(r);
            HullDynamics.Water water = step.environment().point(at);
            // Immersed fraction is the water surface height above the cell's bottom, over the cell
            // height. A surface 0.25 m above the bottom of a 1 m cell gives 0.25. No water gives
            // 0.
            double f = water.hasWater()
                    ? Math.clamp((water.surfaceY() - (at.y() - cellHeight / 2.0)) / cellHeight, 0.0, 1.0) : 0.0;
            double rhoW = water.water().densityKgPerM3();
            double rhoA = water.air().densityKgPerM3();
            submerged += f * cellVolume;
            // Buoyancy follows the immersed fraction of this cell.
            if (closed) {
                // The dry part of the cell still displaces air, so the buoyancy is the weight of
                // the water-and-air mix the cell displaces.
                Vec3d b = up.scale(g * cellVolume * (rhoW * f + rhoA * (1.0 - f)));
                step.force(new AppliedForce(AppliedForce.Kind.BUOYANCY, r, b));
            }
            Vec3d p = step.state().velocity().add(step.angularVelocity().cross(r));
            // Water drag is weighted by the immersed fraction and air drag by the rest, each
            // against its own flow velocity.
            drag(step, r, p, water.water().velocity(), rhoW * f, ex, ey, ez, cellsTotal);
            drag(step, r, p, water.air().velocity(), rhoA * (1.0 - f), ex, ey, ez, cellsTotal);
        }
        step.diagnostic("submergedM3", submerged);
    }

    private void drag(PartStep step, Vec3d r, Vec3d velocity, Vec3d flow, double density,
                      Vec3d ex, Vec3d ey, Vec3d ez, int cells) {
        // Returning early on zero density, zero coefficient or zero speed also avoids dividing by
        // a zero speed.
        if (density <= 0.0 || dragCoefficient == 0.0) return;
        Vec3d u = velocity.subtract(flow);
        double speed = u.length();
        if (speed == 0.0) return;
        Vec3d s = sizeM;
        Vec3d d = u.scale(1.0 / speed);
        // Projected area is each face area times the cosine of its normal with the flow. A 1×1×1
        // box in flow along x projects 1 m².
        double area = s.y() * s.z() * Math.abs(d.dot(ex))
                + s.x() * s.z() * Math.abs(d.dot(ey))
                + s.x() * s.y() * Math.abs(d.dot(ez));
        // The whole projected slab face, apportioned to cells.
        double force = 0.5 * density * dragCoefficient * area / cells * speed;
        step.pointDrag(new RigidBodyDynamics.PointDrag(r, flow, force, 0.0));
    }
}
