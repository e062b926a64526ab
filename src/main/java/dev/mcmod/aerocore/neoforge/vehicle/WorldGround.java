/*
 * Answers ground ray casts against the level's real block collision shapes. cast walks the voxel
 * grid cell by cell along the ray, clips each visited block and the block beneath it, and keeps
 * the nearest hit. Every block lookup goes through a per-instance cache keyed by packed position.
 * Air, shapeless blocks and unloaded chunks are stored as EMPTY, so later world changes stay
 * invisible until clear.
 */
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.ground.Ground;
import dev.mcmod.aerocore.neoforge.probe.GroundSurfaces;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * {@link Ground} over the real level, with collision shapes cached per block position.
 *
 * <p>Positions in unloaded chunks are cached as empty until {@link #clear} is called.</p>
 */
public final class WorldGround implements Ground {

    /** Empty blocks are cached too, so they are not queried again. */
    private record Cell(VoxelShape shape, GroundContact.Surface surface) {}

    /**
     * A null shape marks "nothing to hit"; clip tests for exactly that.
     */
    private static final Cell EMPTY = new Cell(null, null);
    private final Level level;
    /**
     * Keys come from BlockPos.asLong; the map only grows, until clear.
     */
    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    public WorldGround(Level level) {
        this.level = level;
    }

    /** Drops every cached block. */
    public void clear() {
        cells.clear();
    }

    @Override
    public Hit cast(Vec3d from, Vec3d direction, double maxM) {
        // A zero, negative, NaN or infinite range returns null before any block is read.
        if (maxM <= 0 || !Double.isFinite(maxM)) return null;
        Vec3 start = new Vec3(from.x(), from.y(), from.z());
        // Ray parameter t scales direction, so t, maxM and the entry distances are in metres only
        // for a unit direction.
        Vec3 end = new Vec3(from.x() + direction.x() * maxM, from.y() + direction.y() * maxM,
                from.z() + direction.z() * maxM);
        // Grid traversal along the ray, clipping the shape of each visited block.
        int x = (int) Math.floor(from.x()), y = (int) Math.floor(from.y()), z = (int) Math.floor(from.z());
        double[] o = {from.x(), from.y(), from.z()}, d = {direction.x(), direction.y(), direction.z()};
        int[] cell = {x, y, z}, step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] > 0) {
                step[axis] = 1;
                // next holds the t where the ray crosses the next boundary on this axis, and delta
                // holds the t per whole cell. Example: o=2.3, d=0.5 gives cell 2,
                // next=(3−2.3)/0.5=1.4 and delta=2.
                next[axis] = (cell[axis] + 1 - o[axis]) / d[axis];
                delta[axis] = 1 / d[axis];
            } else if (d[axis] < 0) {
                step[axis] = -1;
                // Example: o=2.3, d=−0.5 gives next=(2.3−2)/0.5=0.6.
                next[axis] = (o[axis] - cell[axis]) / -d[axis];
                delta[axis] = -1 / d[axis];
            } else {
                // An infinite next means an axis with no motion is never chosen to step.
                next[axis] = delta[axis] = Double.POSITIVE_INFINITY;
            }
        }
        Hit best = null;
        // Each visited cell also checks the block below it; the walk stops once no later cell can beat the best hit.
        int budget = 3 * ((int) Math.ceil(maxM) + 2);
        for (int visited = 0; visited < budget; visited++) {
            // The block below is clipped too, so a shape reaching up out of its own block into the
            // visited cell is still found.
            for (int below = 0; below <= 1; below++) {
                Hit hit = clip(cell[0], cell[1] - below, cell[2], start, end, from);
                if (hit != null && (best == null || hit.distanceM() < best.distanceM())) best = hit;
            }
            // Takes the axis with the smallest next; ties go to x, then y, then z.
            int axis = next[0] <= next[1] ? next[0] <= next[2] ? 0 : 2 : next[1] <= next[2] ? 1 : 2;
            double entry = next[axis];
            // Stops once the next boundary lies beyond range, or once the best hit is no farther
            // than where the next cell begins.
            if (entry > maxM || best != null && best.distanceM() <= entry) break;
            cell[axis] += step[axis];
            next[axis] += delta[axis];
        }
        return best;
    }

    private Hit clip(int x, int y, int z, Vec3 start, Vec3 end, Vec3d from) {
        Cell c = cell(x, y, z);
        if (c.shape == null) return null;
        BlockHitResult r = c.shape.clip(start, end, new BlockPos(x, y, z));
        if (r == null) return null;
        Vec3d normal = new Vec3d(r.getDirection().getStepX(), r.getDirection().getStepY(),
                r.getDirection().getStepZ());
        // A ray that starts inside the shape hits at distance 0, at from.
        if (r.isInside()) return new Hit(from, normal, 0, c.surface);
        Vec3 at = r.getLocation();
        Vec3d point = new Vec3d(at.x, at.y, at.z);
        return new Hit(point, normal, point.subtract(from).length(), c.surface);
    }

    private Cell cell(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        Cell c = cells.get(key);
        if (c != null) return c;
        BlockPos pos = new BlockPos(x, y, z);
        // Unloaded chunks are cached as EMPTY and stay empty until clear.
        if (!level.hasChunkAt(pos)) {
            c = EMPTY;
        } else {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.isAir() ? null : state.getCollisionShape(level, pos, CollisionContext.empty());
            // GroundSurfaces is only queried for blocks that have a non-empty shape.
            c = shape == null || shape.isEmpty()
                    ? EMPTY : new Cell(shape, GroundSurfaces.of(level, pos));
        }
        cells.put(key, c);
        return c;
    }
}
