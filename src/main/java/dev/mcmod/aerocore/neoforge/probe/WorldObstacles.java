/*
 * Collects the solid geometry near an entity as a flat list of WorldBox obstacles: block collision
 * boxes tagged with their BlockMaterials material, entity collision boxes, and wall slabs where a
 * padded area crosses the world border. The single-region collect scans every block cell around
 * one box. The multi-region collect also skips unloaded chunks, clips the scan at the terrain
 * height and emits each block box once across regions. All members are static and keep no state
 * between calls.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WorldBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Enumerates the collision geometry near a body as {@link WorldBox} obstacles. */
public final class WorldObstacles {

    private WorldObstacles() {}

    /**
     * Every collision shape intersecting {@code region}: block collision shapes tagged with their
     * {@link BlockMaterials material}, entity collision boxes, and a one-block-thick wall box
     * wherever the padded {@code region} crosses the world border.
     */
    public static List<WorldBox> collect(Entity self, AABB region) {
        List<WorldBox> out = new ArrayList<>();
        Level level = self.level();
        CollisionContext ctx = CollisionContext.of(self);
        // The block range is widened by one cell on each side so that shapes reaching beyond their
        // own cell, such as fences, are still found; for example region minY 64.2 scans from y 63.
        int minX = Mth.floor(region.minX) - 1;
        int minY = Mth.floor(region.minY) - 1;
        int minZ = Mth.floor(region.minZ) - 1;
        int maxX = Mth.floor(region.maxX) + 1;
        int maxY = Mth.floor(region.maxY) + 1;
        int maxZ = Mth.floor(region.maxZ) + 1;
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(level, pos, ctx);
            if (shape.isEmpty()) {
                continue;
            }
            ContactMaterial material = BlockMaterials.of(state);
            // The cell-local shape is shifted to world coordinates and split into boxes;
            // padding-ring boxes that miss the region are dropped by the intersects test.
            for (AABB absolute : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
                if (absolute.intersects(region)) {
                    out.add(new WorldBox(
                            new Vec3d(absolute.minX, absolute.minY, absolute.minZ),
                            new Vec3d(absolute.maxX, absolute.maxY, absolute.maxZ),
                            material));
                }
            }
        }
        // Entity collision boxes, with the default material.
        for (VoxelShape shape : self.level().getEntityCollisions(self, region)) {
            for (AABB absolute : shape.toAabbs()) {
                out.add(box(absolute));
            }
        }
        // Border walls, padded one block around the region.
        WorldBorder border = self.level().getWorldBorder();
        // Each wall runs from the padded region edge to the border line across the full padded
        // height; for example region minX 99.5 against border minX 100 gives a wall from x 98.5 to
        // 100. Only the X and Z sides are checked.
        double x0 = region.minX - 1;
        double y0 = region.minY - 1;
        double z0 = region.minZ - 1;
        double x1 = region.maxX + 1;
        double y1 = region.maxY + 1;
        double z1 = region.maxZ + 1;
        if (x0 < border.getMinX()) {
            out.add(new WorldBox(new Vec3d(x0, y0, z0), new Vec3d(border.getMinX(), y1, z1)));
        }
        if (x1 > border.getMaxX()) {
            out.add(new WorldBox(new Vec3d(border.getMaxX(), y0, z0), new Vec3d(x1, y1, z1)));
        }
        if (z0 < border.getMinZ()) {
            out.add(new WorldBox(new Vec3d(x0, y0, z0), new Vec3d(x1, y1, border.getMinZ())));
        }
        if (z1 > border.getMaxZ()) {
            out.add(new WorldBox(new Vec3d(x0, y0, border.getMaxZ()), new Vec3d(x1, y1, z1)));
        }
        return out;
    }

    /**
     * Several regions' merged geometry. Each region's block scan is clipped at the tallest
     * motion-blocking column under it and skips unloaded chunks; block boxes shared by regions are
     * emitted once.
     */
    public static List<WorldBox> collect(Entity self, List<AABB> regions) {
        List<WorldBox> out = new ArrayList<>();
        Level level = self.level();
        CollisionContext ctx = CollisionContext.of(self);
        // Shared by all regions, so a block box lying in two overlapping regions is added only
        // once; entity boxes are not deduplicated.
        Set<AABB> seen = new HashSet<>();
        for (AABB region : regions) {
            int baseX = Mth.floor(region.minX) - 1;
            int baseZ = Mth.floor(region.minZ) - 1;
            int maxX = Mth.floor(region.maxX) + 1;
            int maxZ = Mth.floor(region.maxZ) + 1;
            // Bound the column scan by the terrain height under the region.
            int columnTop = level.getMinBuildHeight();
            for (int x = baseX; x <= maxX; x++) {
                for (int z = baseZ; z <= maxZ; z++) {
                    // Only loaded columns contribute to the height bound.
                    if (level.hasChunk(x >> 4, z >> 4)) {
                        // The MOTION_BLOCKING height is the first free y above the column's top
                        // blocking block; the tallest column across the footprint bounds the scan
                        // so the open air above the terrain is not visited.
                        columnTop = Math.max(columnTop, level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING, x, z));
                    }
                }
            }
            int minY = Mth.floor(region.minY) - 1;
            // For example region maxY 80.3 gives 81, but with a terrain height of 70 the scan
            // stops at y 70.
            int maxY = Math.min(Mth.floor(region.maxY) + 1, columnTop);
            // Inverted range (region entirely above the terrain): no positions.
            for (BlockPos pos : maxY < minY ? List.<BlockPos>of()
                    : BlockPos.betweenClosed(baseX, minY, baseZ, maxX, maxY, maxZ)) {
                // Positions in unloaded chunks are skipped before any block state is read.
                if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                VoxelShape shape = state.getCollisionShape(level, pos, ctx);
                if (shape.isEmpty()) {
                    continue;
                }
                ContactMaterial material = BlockMaterials.of(state);
                for (AABB absolute : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
                    // The intersects test runs first so only kept boxes enter the set; add returns
                    // false for a box already emitted by an earlier region.
                    if (absolute.intersects(region) && seen.add(absolute)) {
                        out.add(new WorldBox(
                            new Vec3d(absolute.minX, absolute.minY, absolute.minZ),
                            new Vec3d(absolute.maxX, absolute.maxY, absolute.maxZ),
                            material));
                    }
                }
            }
            // Entity collisions per region, not over the union of all regions.
            for (VoxelShape shape : level.getEntityCollisions(self, region)) {
                for (AABB absolute : shape.toAabbs()) {
                    out.add(box(absolute));
                }
            }
        }
        // Border walls around the bounding box of all regions.
        AABB whole = regions.getFirst();
        for (AABB region : regions) {
            // minmax grows the box to the union bounds of every region; the first region is merged
            // twice, which leaves it unchanged.
            whole = whole.minmax(region);
        }
        WorldBorder border = level.getWorldBorder();
        double x0 = whole.minX - 1;
        double y0 = whole.minY - 1;
        double z0 = whole.minZ - 1;
        double x1 = whole.maxX + 1;
        double y1 = whole.maxY + 1;
        double z1 = whole.maxZ + 1;
        // Walls are built once around the padded union, so regions far apart share one large wall
        // box per crossed side.
        if (x0 < border.getMinX()) {
            out.add(new WorldBox(new Vec3d(x0, y0, z0), new Vec3d(border.getMinX(), y1, z1)));
        }
        if (x1 > border.getMaxX()) {
            out.add(new WorldBox(new Vec3d(border.getMaxX(), y0, z0), new Vec3d(x1, y1, z1)));
        }
        if (z0 < border.getMinZ()) {
            out.add(new WorldBox(new Vec3d(x0, y0, z0), new Vec3d(x1, y1, border.getMinZ())));
        }
        if (z1 > border.getMaxZ()) {
            out.add(new WorldBox(new Vec3d(x0, y0, border.getMaxZ()), new Vec3d(x1, y1, z1)));
        }
        return out;
    }

    /** Is {@code inner} contained in any box of {@code outer}?*/
    public static boolean contains(List<AABB> outer, AABB inner) {
        // Returns at the first covering box; an empty list never contains anything.
        for (AABB covering : outer) {
            if (contains(covering, inner)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(AABB outer, AABB inner) {
        // Comparisons are inclusive, so a box touching the outer faces, or equal to the outer box,
        // counts as contained.
        return inner.minX >= outer.minX && inner.minY >= outer.minY && inner.minZ >= outer.minZ
            && inner.maxX <= outer.maxX && inner.maxY <= outer.maxY && inner.maxZ <= outer.maxZ;
    }

    private static WorldBox box(AABB b) {
        return new WorldBox(new Vec3d(b.minX, b.minY, b.minZ), new Vec3d(b.maxX, b.maxY, b.maxZ));
    }
}
