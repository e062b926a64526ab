package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The sea-surface query built on {@link WaveRegion}s: a governing region is picked by which region
 * owns the column at the query point, or {@code null} where no region applies.
 *
 * <p>On a {@link ServerLevel} the authoritative {@link WaveRegions} are read; on any other level a
 * client-side mirror filled through {@link #setClientRegions} is used, but only for the dimension
 * it was set for.
 */
public final class SeaSurface {

    /** Client-side copy of the regions of one dimension. */
    private record Mirror(ResourceLocation dimension, List<WaveRegion> regions) {}

    /**
     * Volatile so one write swaps dimension and regions together. The initial null dimension
     * matches no level, so a client sees no regions until setClientRegions runs.
     */
    private static volatile Mirror client = new Mirror(null, List.of());

    private SeaSurface() {}

    /** Replaces the client mirror with {@code regions} for {@code dimension}. */
    public static void setClientRegions(ResourceLocation dimension, List<WaveRegion> regions) {
        // List.copyOf snapshots the caller's list, so later changes to it never reach the mirror.
        // It also rejects null elements.
        client = new Mirror(dimension, List.copyOf(regions));
    }

    /** Empties the client mirror. */
    public static void clearClient() {
        client = new Mirror(null, List.of());
    }

    /** The detected regions of {@code level} — wake zones not included. */
    public static List<WaveRegion> persistentRegions(Level level) {
        if (level instanceof ServerLevel server) return WaveRegions.of(server).regions();
        // Read the field once, so the dimension check and the returned regions come from the same
        // mirror.
        var m = client;
        return m.dimension() != null && m.dimension().equals(level.dimension().location())
                ? m.regions() : List.of();
    }

    /** The detected regions plus the live wake zones. */
    public static List<WaveRegion> regions(Level level) {
        var persistent = persistentRegions(level);
        var zones = Wakes.zones(level);
        // Without zones the persistent list itself is returned, which may be unmodifiable. Callers
        // must not add to the result.
        if (zones.isEmpty()) return persistent;
        var all = new ArrayList<WaveRegion>(persistent);
        all.addAll(zones);
        return all;
    }

    /** The first region containing {@code (x, z)}, or {@code null}. */
    public static WaveRegion regionAt(List<WaveRegion> regions, double x, double z) {
        // Order decides overlaps. In lists from regions(), persistent regions come before wake
        // zones, so they win.
        for (var region : regions) if (region.contains(x, z)) return region;
        return null;
    }

    /**
     * The first region that contains the centre of column {@code (x, z)} and owns that column
     * ({@link #ownsColumn}), or {@code null}.
     */
    public static WaveRegion owner(BlockGetter level, List<WaveRegion> regions, int x, int z) {
        for (var region : regions) {
            // The half-block offset tests the column's centre rather than its corner.
            if (region.contains(x + 0.5, z + 0.5) && ownsColumn(level, region, x, z)) return region;
        }
        return null;
    }

    /** The swell's clock: game time in ticks scaled by {@code 0.05}. */
    public static double time(Level level) {
        // At 20 ticks per second this clock counts seconds. For example, 24000 ticks gives 1200.0.
        return level.getGameTime() * 0.05;
    }

    /** The region's own reach plus the highest live wake elevation. */
    public static double reach(Level level, WaveRegion region) {
        return region.reach() + Wakes.maxElevation(level);
    }

    /**
     * Whether {@code region} owns the column: the block holding the still-water plane must be a water
     * source with no fluid and no collision shape above it, and the fluid's surface height must fall
     * within the region's {@link WaveRegion#ownsSurface ownership window}.
     */
    public static boolean ownsColumn(BlockGetter level, WaveRegion region, int x, int z) {
        // The epsilon makes a plane lying exactly on a block boundary select the block below. For
        // example, 63.0 gives block 62, while 63.5 gives block 63.
        int y = Mth.floor(region.stillWaterY() - 1.0e-6);
        var pos = new BlockPos(x, y, z);
        var state = level.getBlockState(pos);
        var fluid = state.getFluidState();
        // Blocks.WATER excludes waterlogged blocks, and the source check excludes flowing water.
        if (!state.is(Blocks.WATER) || !fluid.isSource()) return false;
        var aboveFluid = level.getBlockState(pos.above()).getFluidState();
        // ownsSurface receives an absolute height: the block's y plus the fluid height within it.
        if (!aboveFluid.isEmpty() || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                || !region.ownsSurface(y + fluid.getHeight(level, pos))) return false;
        return true;
    }

    /**
     * The still water surface near {@code (x, y, z)}: scanning down from three blocks above to eight
     * below, the first water block found gives its top height if the block above it is free of fluid
     * and collision, otherwise {@code NaN}. {@code NaN} as well when no water is found.
     */
    public static double stillSurface(BlockGetter level, double x, double y, double z) {
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        // Twelve layers are scanned, from by + 3 down to by - 8. Water outside that range gives
        // NaN.
        for (int cy = by + 3; cy >= by - 8; cy--) {
            var pos = new BlockPos(bx, cy, bz);
            var fluid = level.getFluidState(pos);
            if (!fluid.is(FluidTags.WATER)) continue;
            var above = level.getBlockState(pos.above());
            // The first water block decides. Covered water gives NaN instead of letting the scan
            // continue to water lower down.
            if (!above.getFluidState().isEmpty() || !above.getCollisionShape(level, pos.above()).isEmpty()) return Double.NaN;
            return cy + fluid.getHeight(level, pos);
        }
        return Double.NaN;
    }

    /** {@link #surfaceY(Level, WaveRegion, double, double, double, int)} excluding no wake. */
    public static double surfaceY(Level level, WaveRegion region, double x, double z, double t) {
        // -1 matches no entity id, so every wake counts.
        return surfaceY(level, region, x, z, t, -1);
    }

    /**
     * The surface at a horizontal position while {@code region} governs it: the still-water plane plus
     * the region's {@link WaveRegion#elevation} and the live wake elevation. {@code exclude} names an
     * entity id whose own wake is left out, or {@code -1} for none.
     */
    public static double surfaceY(Level level, WaveRegion region, double x, double z, double t, int exclude) {
        return region.stillWaterY() + region.elevation(x, z, t)
                + Wakes.elevation(level, region.stillWaterY(), x, z, exclude);
    }

    /** The surface at {@code (x, z)} for a span {@code [minY, maxY]}, or {@code NaN} where no region governs. */
    public static double surfaceNear(Level level, double x, double z, double minY, double maxY, double t) {
        var region = governing(level, x, z, minY, maxY);
        return region == null ? Double.NaN : surfaceY(level, region, x, z, t);
    }

    /**
     * Which region governs {@code (x, z)} for something spanning {@code [minY, maxY]}, or {@code null}
     * when there are no regions, no region owns the column, or the span lies entirely outside the
     * region's reach around its still-water plane.
     */
    public static WaveRegion governing(Level level, double x, double z, double minY, double maxY) {
        var regions = regions(level);
        if (regions.isEmpty()) return null;
        // Mth.floor rounds negative coordinates down, so -0.5 gives column -1, where an int cast
        // would give 0.
        var region = owner(level, regions, Mth.floor(x), Mth.floor(z));
        if (region == null) return null;
        // Example: with still 63 and reach 2, a span is kept only if it reaches into [60, 65].
        // Requiring maxY < 60 for rejection gives the extra block below the plane.
        double still = region.stillWaterY(), reach = reach(level, region);
        // Below the plane the band extends one extra block.
        if (minY > still + reach || maxY < still - reach - 1.0) return null;
        return region;
    }

    /**
     * Whether a point lies under the governing surface, or {@code null} where no region governs it or
     * the column between the point and the still-water block is not clear: at or below that block it
     * must be water, above it free of fluid and collision.
     */
    public static Boolean submerged(Level level, double x, double y, double z, double t) {
        var region = governing(level, x, z, y, y);
        if (region == null) return null;
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        // Same epsilon as ownsColumn, so this is the block that passed the ownership check.
        int surfaceBlock = Mth.floor(region.stillWaterY() - 1.0e-6);
        // Walks between the point and the surface block whichever one is higher.
        for (int cy = Math.min(by, surfaceBlock); cy <= Math.max(by, surfaceBlock); cy++) {
            var pos = new BlockPos(bx, cy, bz);
            var state = level.getBlockState(pos);
            boolean ok = cy <= surfaceBlock ? state.getFluidState().is(FluidTags.WATER)
                    : state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty();
            if (!ok) return null;
        }
        // Compared against the wave surface, not the still plane, so a trough can leave a point
        // below the plane unsubmerged.
        return y < surfaceY(level, region, x, z, t);
    }

    /** The region's orbital velocity at a point. */
    public static Vec3d orbitalVelocity(Level level, WaveRegion region, double x, double y, double z, double t) {
        return region.orbitalVelocity(x, y, z, t);
    }

    /**
     * The water's velocity at a point: the region's orbital velocity plus its wind drift, the latter
     * given the point's depth below {@code surfaceY}.
     */
    public static Vec3d waterVelocity(Level level, WaveRegion region, double x, double y, double z,
                                      double surfaceY, double t) {
        // surfaceY - y is the depth, positive below the surface.
        return region.orbitalVelocity(x, y, z, t).add(region.windDrift(level, x, z, surfaceY - y));
    }
}
