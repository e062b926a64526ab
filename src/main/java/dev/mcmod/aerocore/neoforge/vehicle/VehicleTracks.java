package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.AirData;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.probe.BodyWorld;
import dev.mcmod.aerocore.neoforge.probe.CoupledBody;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The structured situation report for the mod's own assembled vehicles.
 *
 * <p>{@link Track} is a per-vehicle snapshot.</p>
 */
public final class VehicleTracks {

    private VehicleTracks() {}

    /**
     * One vehicle, answered in the vocabulary a cockpit would use (headings, metres, m/s).
     * Computed fresh every call — nothing here is cached.
     *
     * @param id          the vehicle's UUID
     * @param orientation the hull's attitude; {@link #headingDeg} is its nose projected on the plane
     * @param groundY     the floor beneath, from {@link VehicleTracks#groundBelow} (fluids count)
     * @param blueprint   the recipe it was assembled from
     */
    public record Track(
            UUID id,
            int entityId,
            Vec3d position,
            Vec3d velocity,
            Orientation orientation,
            double groundY,
            boolean touching,
            boolean ready,
            UUID owner,
            UUID pilot,
            VehicleBlueprint blueprint,
            double massKg) {

        /** The hull's nose direction in world space. */
        public Vec3d nose() {
            return orientation.rotate(Vec3d.X);
        }

        /** Where the nose points on the horizontal plane, compass degrees. */
        public double headingDeg() {
            Vec3d nose = nose();
            return AirData.compassDeg(nose.x(), nose.z());
        }

        /** Where it is going (ground track), compass degrees — below 0.5 m/s the nose is the better answer. */
        public double trackDeg() {
            // Below 0.5 m/s the velocity direction is mostly noise, so the nose heading is used
            // instead.
            return groundSpeedMps() < 0.5 ? headingDeg()
                    : AirData.compassDeg(velocity.x(), velocity.z());
        }

        public double groundSpeedMps() { return Math.hypot(velocity.x(), velocity.z()); }
        public double verticalSpeedMps() { return velocity.y(); }

        /** Height of the position above {@code groundY}; NaN when the ground is unknown. */
        public double heightAboveGroundM() { return position.y() - groundY; }

        /** Velocity through the wind mass around it — what the airframe felt. */
        public Vec3d airVelocity(Vec3d wind) { return velocity.subtract(wind); }
    }

    public static Track of(PartVehicle v) {
        var level = v.level();
        double ground = groundBelow(level, v.getX(), v.getY(), v.getZ());
        Entity pilot = v.getFirstPassenger();
        // Mass is NaN while no vehicle is assembled.
        double mass = v.vehicle() == null ? Double.NaN : v.vehicle().properties().massKg();
        // contact state is only reported on the server side
        boolean touching = !level.isClientSide && v.touching();
        return new Track(
                v.getUUID(), v.getId(),
                new Vec3d(v.getX(), v.getY(), v.getZ()), v.velocity(), v.poseOrientation(),
                ground, touching, v.ready(),
                v.owner(), pilot == null ? null : pilot.getUUID(),
                v.blueprint(), mass);
    }

    /** The motion-blocking or fluid surface under a point; NaN when that chunk is not loaded or none is found. */
    public static double groundBelow(Level level, double x, double y, double z) {
        final int bx = Mth.floor(x);
        final int bz = Mth.floor(z);
        // Floor, then shift by 4 to get the chunk: x = -0.5 gives bx -1 and chunk -1, not 0.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return Double.NaN;
        final int startY = Mth.floor(y);
        int top = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                bx, bz);
        // The heightmap value is the first free Y above the top blocking block. At or below the
        // point, it is the ground.
        if (top <= startY) return top;
        // The heightmap is above the position (e.g. under a roof): walk down to the support directly below.
        var p = new BlockPos.MutableBlockPos(bx, startY, bz);
        // bounded walk, so a deep void does not stall the search
        for (int i = 0; i < 512 && p.getY() >= level.getMinBuildHeight(); p.move(0, -1, 0), i++) {
            BlockState state = level.getBlockState(p);
            // Fluids count as ground, so a water surface ends the search.
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) {
                VoxelShape shape = state.getCollisionShape(level, p);
                // A fluid with no collision shape uses its fluid height, a block its shape's top.
                // A surface above y is skipped: at y 64.3, a slab topping at 64.5 is passed over
                // for the block below.
                double roof = shape.isEmpty() ? state.getFluidState().getHeight(level, p) : shape.max(Direction.Axis.Y);
                if (p.getY() + roof <= y) return p.getY() + roof;
            }
        }
        // Also reached when the bounded walk finds nothing.
        return Double.NaN;
    }

    /** Every assembled vehicle within a horizontal radius, nearest first. */
    public static List<Track> near(ServerLevel level, Vec3d centre, double radiusM) {
        var found = new ArrayList<PartVehicle>();
        // Compares squared distances so the filter needs no square root.
        double r2 = radiusM * radiusM;
        for (CoupledBody body : BodyWorld.bodies(level)) {
            if (body instanceof PartVehicle v
                    && !v.isRemoved() && v.blueprint() != null) {
                double dx = v.getX() - centre.x(), dz = v.getZ() - centre.z();
                if (dx * dx + dz * dz <= r2) found.add(v);
            }
        }
        // Sorting by hypot gives the same order as by squared distance.
        found.sort(Comparator.comparingDouble(v -> Math.hypot(v.getX() - centre.x(), v.getZ() - centre.z())));
        var out = new ArrayList<Track>(found.size());
        for (var v : found) out.add(of(v));
        return out;
    }
}
