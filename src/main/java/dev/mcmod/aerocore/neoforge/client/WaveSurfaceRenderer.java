package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.CoastalWaves;
import dev.mcmod.aerocore.api.CompiledWaves;
import dev.mcmod.aerocore.api.LinearWave;
import dev.mcmod.aerocore.api.WaterOptics;
import dev.mcmod.aerocore.neoforge.probe.SeaSurface;
import dev.mcmod.aerocore.neoforge.probe.Wakes;
import dev.mcmod.aerocore.neoforge.probe.WaveRegion;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.stream.IntStream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

/**
 * Draws each region's sea as a height-field mesh under its own shader, in {@link #TILE}x{@link #TILE}
 * tiles whose column facts are refreshed every {@link #CACHE_TICKS}. The grid step coarsens with
 * distance; coarse tiles are interpolated from a grid of the drawn waves at the region's mesh need.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class WaveSurfaceRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Tile size in blocks; one column per block. */
    private static final int TILE = 16;
    /** Ticks between refreshes of a tile's column facts. */
    private static final int CACHE_TICKS = 10;
    /** Ticks after which an unused tile is forgotten. */
    private static final int FORGET_TICKS = 200;
    /** Points per tile edge of the 2 m lattice used for the correction and per-vertex shading factors. */
    private static final int LATTICE = TILE / 2 + 1;
    /** Existing tiles refreshed per frame once their cache has expired. */
    private static final int REFRESH_PER_FRAME = 8;
    /** First-time tile refreshes per frame. */
    private static final int NEW_PER_FRAME = 16;
    /** Block spacing of the water-tint lattice interpolated over each tile. */
    private static final int TINT_STEP = 4;
    /** Tint lattice points per tile edge. */
    private static final int TINT_POINTS = TILE / TINT_STEP + 1;
    /** Ripple components generated for the shader beyond the resolved spectrum. */
    private static final int RIPPLES = 32;
    /** Capacity of the uploaded wave buffer, in components. */
    private static final int MAX_WAVES = 96;
    /** Wind speed below which no ripples are generated. */
    private static final double RIPPLE_WIND = 0.5;
    /** Darkening of the biome foliage colour used as the shore colour, scaled by the sky darkening. */
    private static final double SHORE_SHADE = 0.3;
    /** Back faces are drawn within half this horizontal distance. */
    private static final double REFLECTION_REACH = 96;
    /** Blocks scanned below the surface for the water depth. */
    private static final int DEPTH_SCAN = 16;

    /** Floats per vertex: foam, transmittance, gain, ripple, horizon, slope X, slope Z. */
    private static final int ATTRIBUTES = 7;

    /** The sea program, null when registration failed; nothing is drawn then. */
    private static volatile ShaderInstance shader;

    /**
     * A sorted translucent quad batch whose shader supplier reads the current program on each use.
     */
    private static final RenderType SEA = RenderType.create("aerocore_sea", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 3 << 18, false, true, RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setLightmapState(RenderStateShard.LIGHTMAP)
            .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
            .createCompositeState(false));

    /** Scratch buffer for the packed wave components of one region. */
    private static final FloatBuffer WAVES = BufferUtils.createFloatBuffer(4 * MAX_WAVES);

    /**
     * Keyed per region, so overlapping regions keep separate tiles for the same square.
     */
    private record TileKey(WaveRegion region, int x, int z) {
    }

    /** Column facts for one tile, refreshed on the geometry's cadence. */
    private static final class Tile {
        /**
         * Long.MIN_VALUE means never refreshed. The draw loop's budget choice, surfaceMask and
         * applyMigration all test for it.
         */
        long refreshed = Long.MIN_VALUE;
        long used;

        boolean any;
        boolean tinted;
        /** Tile-row-major {@code [i × TILE + k]}. */
        final boolean[] surface = new boolean[TILE * TILE];
        /** Per-column water tint, ARGB. */
        final int[] tint = new int[TILE * TILE];
        final int[] light = new int[TILE * TILE];
        /** Water depth below the still surface, for extinction. */
        final float[] depth = new float[TILE * TILE];
    }

    private static final Map<TileKey, Tile> TILES = new HashMap<>();

    /**
     * May be set from any thread. It is consumed at the start of the next draw.
     */
    private static volatile boolean invalidated;


    /**
     * Per-region wave facts, evaluated once per region per frame on the render thread.
     */
    private record Look(double[] amplitude, double[] wavenumber, double wind, double resolvedVariance,
                        double rippleVariance, double[][] ripples, float[] tops, double topMax) {
    }

    /** Cached ripple components and the inputs they were built from. */
    private record Ripples(double wind, double resolvedVariance, double kStart, double[][] rows) {
    }

    private static final Map<WaveRegion, Ripples> RIPPLE_CACHE = new WeakHashMap<>();
    private static final Map<WaveRegion.Survey, float[]> TOPS = new WeakHashMap<>();


    /** Per-tile work for this frame. */
    private static final class Job {
        WaveRegion region;
        Look look;
        Tile tile;
        int tx;
        int tz;
        /** Points per edge of this frame's mesh. */
        int points;
        /** Grid step of this frame's mesh. */
        double s;
        /** The coarser of the tile's step and the region's mesh need; the waves are evaluated at this spacing. */
        double ambient;
        double eyeX;
        double eyeY;
        double eyeZ;
        /** Coarse-grid scratch, reused across frames. */
        double[][] coarseGrids = new double[6][0];
        /** Whether back faces are drawn. */
        boolean back;
        /** Whether the second-order correction is added. */
        boolean corrected;
        /** Grid steps of the west, east, north and south neighbours, for stitching. */
        final double[] neighbours = new double[4];
        /** {@code [i × points + k]}: height and its slopes along X and Z. */
        double[] height = {};
        double[] slopeX = {};
        double[] slopeZ = {};
        /** Second-order terms, added after the region weight. */
        double[] height2 = {};
        double[] slope2X = {};
        double[] slope2Z = {};
        /** {@code [i × points + k]}, {@link #ATTRIBUTES} per point. */
        float[] attributes = {};
        /** Scratch for the 2 m lattice, reused every frame. */
        final double[] latticeH = new double[LATTICE * LATTICE];
        final double[] latticeX = new double[LATTICE * LATTICE];
        final double[] latticeZ = new double[LATTICE * LATTICE];
        final double[] latticeGain = new double[LATTICE * LATTICE];
        final double[] latticeRipple = new double[LATTICE * LATTICE];
        final double[] latticeHorizon = new double[LATTICE * LATTICE];
        final double[] latticeFoam = new double[LATTICE * LATTICE];
        /** The level for this frame, read by the worker threads. */
        ClientLevel level;
        final double[] coarseWind = new double[9];
        /** Coastal envelope scratch reused across frames: six arrays for a sample point and two for the centre. */
        double[][] envelope = new double[6][0];
        double[][] centreEnvelope = new double[2][0];

        /**
         * Grows only, so the arrays may be longer than this frame's point count.
         */
        void ensure(int points) {
            if (height.length >= points) {
                return;
            }
            height = new double[points];
            slopeX = new double[points];
            slopeZ = new double[points];
            height2 = new double[points];
            slope2X = new double[points];
            slope2Z = new double[points];
            attributes = new float[points * ATTRIBUTES];
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    /** Horizontal range within which the second-order correction is added. */
    private static final double CORRECTION_RANGE = 24;
    /** Relative envelope tolerance under which a coastal tile is treated as uniform. */
    private static final double UNIFORM = 0.02;

    /** Debug view index passed to the shader. */
    public static volatile int debugView;

    /** Wall-clock nanoseconds the draw handler spent, for {@link #timing()}. */
    private static long spentNanos;
    private static long computeNanos;
    private static long frames;
    /** Tile-frames drawn, for {@link #timing()}'s per-tile figures. */
    private static long tilesDrawn;

    /** Wall-clock nanoseconds of the most recent frame, for the debug overlay. */
    static long lastDrawNanos;
    /** Nanoseconds of the most recent frame's phases: {@code [refresh, look, compute]}. */
    static final long[] phase = new long[3];
    /** Tile refreshes performed this frame. */
    static int refreshes;

    /**
     * Worker nanoseconds for mesh, correction, wakes, lattice and attributes, then counts of coastal and
     * uniform tiles, vertices and drawn components.
     */
    private static final AtomicLongArray PARTS = new AtomicLongArray(9);

    /**
     * The most recent frame's figures, without resetting {@link #timing()}'s accumulators.
     */
    public static String lastFrame() {
        return String.format(Locale.ROOT,
                "%.1f ms (refresh %.1f ms for %d tiles, look %.1f ms, compute %.1f ms)",
                lastDrawNanos / 1e6, phase[0] / 1e6, refreshes, phase[1] / 1e6, phase[2] / 1e6);
    }

    /**
     * The average render-thread cost per frame since the previous call, and resets the counters (a profiling
     * aid, so the developer can tell tile-geometry cost from shading cost).
     */
    public static String timing() {
        // Per-tile figures divide by at least one tile. The counters reset even when no frame was
        // counted.
        String out = frames == 0 ? "no frames" : String.format(
                "%.2f ms per frame (compute %.2f ms; worker ms: mesh %.2f, correction %.2f, wakes %.2f,"
                + " lattice %.2f, attributes %.2f), %.0f tiles",
                spentNanos / 1e6 / frames, computeNanos / 1e6 / frames,
                PARTS.get(0) / 1e6 / frames, PARTS.get(1) / 1e6 / frames, PARTS.get(2) / 1e6 / frames,
                PARTS.get(3) / 1e6 / frames, PARTS.get(4) / 1e6 / frames,
                tilesDrawn / (double) frames)
                + String.format(" (coastal %.0f, uniform %.0f, vertices %.0f,"
                        + " components drawn %.0f per tile)",
                PARTS.get(5) / (double) frames, PARTS.get(6) / (double) frames,
                PARTS.get(7) / (double) Math.max(1, tilesDrawn), PARTS.get(8) / (double) Math.max(1, tilesDrawn));
        tilesDrawn = 0;
        frames = spentNanos = computeNanos = 0;
        for (int i = 0; i < PARTS.length(); i++) {
            PARTS.set(i, 0);
        }
        return out;
    }

    private WaveSurfaceRenderer() {
    }

    /** Drops every cached tile before the next frame. */
    public static void invalidate() {
        invalidated = true;
    }

    private record Migration(List<WaveRegion> before, List<WaveRegion> after) {
    }

    /** Region migrations queued from other threads as immutable copies. */
    private static final Queue<Migration> MIGRATIONS = new ConcurrentLinkedQueue<>();
    /** Amplitude below which a component does not set the mesh need. */
    private static final double VISIBLE_AMPLITUDE = 0.02;

    /** Queues a registry migration. Tile ownership is reconciled on the render thread before drawing. */
    public static void migrate(List<WaveRegion> before, List<WaveRegion> after) {
        // Copied so later changes to the caller's lists do not reach the render thread.
        // List.copyOf rejects null elements.
        MIGRATIONS.add(new Migration(List.copyOf(before), List.copyOf(after)));
    }

    /**
     * Rebinds tiles from the old region list to the new one: kept regions keep their tiles, and a tile of
     * a removed region passes to the first new region at the same level that covers it, marked for refresh.
     */
    private static void applyMigration(Migration migration, long tick) {
        Map<TileKey, Tile> next = new HashMap<>();
        for (var entry : TILES.entrySet()) {
            TileKey key = entry.getKey();
            Tile tile = entry.getValue();
            // Kept tiles are re-keyed with the instance from the new list.
            int kept = migration.after().indexOf(key.region());
            if (kept >= 0) {
                next.put(new TileKey(migration.after().get(kept), key.x(), key.z()), tile);
                continue;
            }
            for (WaveRegion owner : migration.after()) {
                // A new owner must be a region that did not exist before, sit at the same still
                // level within 0.01 m, and have the tile's square inside its radius.
                if (migration.before().contains(owner)
                        || Math.abs(owner.stillWaterY() - key.region().stillWaterY()) > 0.01
                        || rectDistance(owner.centerX(), owner.centerZ(), key.x(), key.z()) >= owner.radiusM()) {
                    continue;
                }
                if (tile.refreshed != Long.MIN_VALUE) {
                    // Puts the tile's last refresh at least CACHE_TICKS back, so it refreshes on
                    // the next frame for its new owner. A tile that was never refreshed keeps its
                    // sentinel and still draws from the new-tile budget.
                    tile.refreshed = Math.min(tile.refreshed, tick - CACHE_TICKS);
                }
                // When tiles of two removed regions land on the same key, the one visited first
                // keeps it and the other is dropped.
                next.putIfAbsent(new TileKey(owner, key.x(), key.z()), tile);
                break;
            }
        }
        TILES.clear();
        TILES.putAll(next);
    }

    /** Registers the sea program. */
    @EventBusSubscriber(modid = "aerocore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("aerocore", "rendertype_aerocore_sea"),
                                DefaultVertexFormat.NEW_ENTITY),
                        loaded -> shader = loaded);
            } catch (IOException | RuntimeException e) {
                // Without the program the sea is simply not drawn.
                LOGGER.error("AeroCore sea shader failed to load; sea surfaces are not drawn", e);
                shader = null;
            }
        }
    }

    /**
     * The surface-column mask of a refreshed tile that has water, or null.
     */
    public static boolean[] surfaceMask(WaveRegion region, int tx, int tz) {
        Tile tile = TILES.get(new TileKey(region, tx, tz));
        return tile == null || tile.refreshed == Long.MIN_VALUE || !tile.any ? null : tile.surface;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // Timed in finally, so early returns and exceptions still count as frames.
        long nanos = System.nanoTime();
        try {
            draw(event);
        } finally {
            lastDrawNanos = System.nanoTime() - nanos;
            spentNanos += lastDrawNanos;
            frames++;
        }
    }

    private static void draw(RenderLevelStageEvent event) {
        phase[2] = phase[1] = phase[0] = 0;
        refreshes = 0;
        final var minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // With every tile gone, queued migrations have nothing to rebind.
        if (invalidated) {
            TILES.clear();
            invalidated = false;
            MIGRATIONS.clear();
        }
        Migration migration;
        // Migrations stay queued while there is no level, and are applied before anything is
        // drawn.
        while (level != null && (migration = MIGRATIONS.poll()) != null) {
            applyMigration(migration, level.getGameTime());
        }
        ShaderInstance program = shader;
        // Returning only after the migrations means they still apply when nothing is drawn.
        if (level == null || ClientWaveRegions.current().isEmpty() || program == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        long tick = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // 20 ticks per second.
        double time = (tick + partial) * 0.05;
        // Render distance in chunks times 16 blocks.
        double range = minecraft.options.getEffectiveRenderDistance() * 16.0;

        // Index 0 is for expired existing tiles and index 1 for new ones. Because of the
        // post-decrement, a budget of 8 allows 8 refreshes. A new tile left out of the budget
        // stays unrefreshed with any false, so it is skipped until a later frame.
        int[] refreshBudget = {REFRESH_PER_FRAME, NEW_PER_FRAME};
        List<WaveRegion> regions = ClientWaveRegions.current();

        int count = 0;
        for (WaveRegion region : regions) {
            double still = region.stillWaterY();
            double reach = SeaSurface.reach(level, region);
            double buffer = region.radiusM();
            Look look = null;
            // Back faces are only needed while the eye may be below the surface.
            boolean back = eye.y < still + reach + 0.5;
            // The start is floored to a multiple of TILE so tile corners line up with world
            // blocks. The end is left unrounded because the loop takes every tile that starts at
            // or before it.
            int x0 = Math.floorDiv(Mth.floor(Math.max(region.centerX() - buffer, eye.x - range)), TILE) * TILE;
            int x1 = Mth.floor(Math.min(region.centerX() + buffer, eye.x + range));
            int z0 = Math.floorDiv(Mth.floor(Math.max(region.centerZ() - buffer, eye.z - range)), TILE) * TILE;
            int z1 = Mth.floor(Math.min(region.centerZ() + buffer, eye.z + range));
            for (int tx = x0; tx <= x1; tx += TILE) {
                for (int tz = z0; tz <= z1; tz += TILE) {
                    // A tile is kept when any part of its square lies within the region's radius.
                    if (rectDistance(region.centerX(), region.centerZ(), tx, tz) >= buffer) {
                        continue;
                    }
                    double horizontal = rectDistance(eye.x, eye.z, tx, tz);
                    if (horizontal > range
                            || !event.getFrustum().isVisible(new AABB(tx, still - reach - 0.1, tz,
                                    tx + TILE, still + reach + 0.1, tz + TILE))) {
                        continue;
                    }
                    Tile tile = TILES.computeIfAbsent(new TileKey(region, tx, tz), key -> new Tile());
                    // Only tiles within range and in the frustum are marked as used. Others are
                    // forgotten FORGET_TICKS after they were last drawn.
                    tile.used = tick;
                    // New tiles consume their own budget; existing tiles refresh at their cache cadence
                    // from a separate one.
                    if (tile.refreshed == Long.MIN_VALUE ? refreshBudget[1]-- > 0
                            : tick - tile.refreshed >= CACHE_TICKS && refreshBudget[0]-- > 0) {
                        long refresh = System.nanoTime();
                        refresh(level, regions, region, tile, tx, tz, tick);
                        phase[0] += System.nanoTime() - refresh;
                        refreshes++;
                    }
                    if (!tile.any) {
                        continue;
                    }
                    // A region's look is built only when it has at least one drawable tile.
                    if (look == null) {
                        long nanos = System.nanoTime();
                        look = look(region, level);
                        phase[1] += System.nanoTime() - nanos;
                    }
                    // Jobs are pooled across frames. The pool only grows here.
                    if (JOBS.size() <= count) {
                        JOBS.add(new Job());
                    }
                    Job job = JOBS.get(count++);
                    job.region = region;
                    job.look = look;
                    job.tile = tile;
                    job.tx = tx;
                    job.tz = tz;
                    job.s = step(region, eye, tx, tz);
                    job.ambient = Math.max(job.s, meshNeed(region));
                    job.neighbours[0] = step(region, eye, tx - TILE, tz);
                    job.neighbours[1] = step(region, eye, tx + TILE, tz);
                    job.neighbours[2] = step(region, eye, tx, tz - TILE);
                    job.neighbours[3] = step(region, eye, tx, tz + TILE);
                    // Back faces are limited to 48 m horizontally.
                    job.back = back && horizontal < REFLECTION_REACH / 2.0;
                    job.corrected = horizontal < CORRECTION_RANGE;
                    job.eyeX = eye.x;
                    job.eyeY = eye.y;
                    job.eyeZ = eye.z;
                    job.level = level;
                }
            }
        }

        if (count > 0) {
            // The tiles are independent once the draw set is known.
            long nanos = System.nanoTime();
            // Each job writes only to its own arrays. The shared timing counters are atomic.
            IntStream.range(0, count).parallel().forEach(i -> compute(JOBS.get(i), level, time));
            phase[2] = System.nanoTime() - nanos;
            computeNanos += phase[2];
            tilesDrawn += count;
            lighting(program, level, camera, partial);
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            for (WaveRegion region : regions) {
                Look look = null;
                // Any job of the region carries its look. None means the region drew nothing this
                // frame.
                for (int i = 0; i < count && look == null; i++) {
                    if (JOBS.get(i).region == region) {
                        look = JOBS.get(i).look;
                    }
                }
                if (look == null) {
                    continue;
                }
                // The same floored origin phases the uploaded waves and offsets the vertex UVs, so
                // the shader evaluates them in one frame.
                double ox = Math.floor(region.centerX());
                double oz = Math.floor(region.centerZ());
                uploadWaves(program, region, look, ox, oz, time);
                VertexConsumer out = buffers.getBuffer(SEA);
                for (int i = 0; i < count; i++) {
                    if (JOBS.get(i).region == region) {
                        emit(out, eye, JOBS.get(i), ox, oz);
                    }
                }
                // Each region's batch is flushed before the next region uploads its Waves array.
                // Both regions draw with the same program, so a later upload would otherwise apply
                // to quads still queued.
                buffers.endBatch(SEA);
            }
            // Dropped so pooled jobs do not hold the level, regions or tiles between frames.
            for (int i = 0; i < count; i++) {
                JOBS.get(i).region = null;
                JOBS.get(i).tile = null;
                JOBS.get(i).look = null;
                JOBS.get(i).level = null;
            }
        }
        // Runs on frames whose game tick is a multiple of FORGET_TICKS.
        if (tick % FORGET_TICKS == 0) {
            TILES.values().removeIf(tile -> tick - tile.used > FORGET_TICKS);
            while (JOBS.size() > count) {
                // Trims the pool back to this frame's job count.
                JOBS.removeLast();
            }
        }
    }

    /**
     * The wind speed driving the ripples: the region's wind model, or the mean wind at its centre when
     * the region is calm.
     */
    private static double glitterWind(WaveRegion region, ClientLevel level) {
        if (!region.wind().calm()) {
            return region.wind().mean(level);
        }
        return region.meanWind(level, region.centerX(), region.centerZ()).length();
    }

    /** Extracts one region's per-frame wave facts; called once per region per frame. */
    private static Look look(WaveRegion region, ClientLevel level) {
        List<LinearWave> waves = region.waves().components();
        // At most 64 spectrum components leave room for the RIPPLES (32) ripple components within
        // MAX_WAVES (96).
        int n = Math.min(waves.size(), 64);
        double[] amplitude = new double[n];
        double[] wavenumber = new double[n];
        double resolved = 0;
        double kMax = 0;
        for (int i = 0; i < n; i++) {
            amplitude[i] = waves.get(i).amplitudeM() * region.scale();
            wavenumber[i] = waves.get(i).wavenumber();
            // Resolved slope variance is the sum of (a k)² / 2. Example: a = 0.5 m and k = 0.2
            // give 0.005.
            resolved += 0.5 * Math.pow(amplitude[i] * wavenumber[i], 2);
            if (amplitude[i] > 0) {
                kMax = Math.max(kMax, wavenumber[i]);
            }
        }
        double wind = glitterWind(region, level);
        // Ripples start 10% above the highest resolved wavenumber, or at π when no component has
        // amplitude.
        double kStart = kMax > 0 ? 1.1 * kMax : Math.PI;
        Ripples ripples = RIPPLE_CACHE.get(region);
        // The cache is rebuilt when the wind moves by more than 1% + 0.02, the resolved variance
        // by more than 1% + 1e-6, or the start wavenumber at all.
        if (ripples == null
                || Math.abs(ripples.wind() - wind) > 0.01 * wind + 0.02
                || Math.abs(ripples.resolvedVariance() - resolved) > 0.01 * resolved + 1e-6
                || ripples.kStart() != kStart) {
            // The seed comes from the region's centre and level, so a rebuild gives the same
            // ripple set for the same inputs.
            double[][] rows = wind < RIPPLE_WIND ? new double[0][] : WaterOptics.ripples(wind,
                    region.wind().calm()
                            ? (region.sea() == null ? 0 : region.sea().directionRadians())
                            : region.wind().directionRadians(),
                    resolved, kStart, RIPPLES,
                    Objects.hash(region.centerX(), region.centerZ(), region.stillWaterY()));
            ripples = new Ripples(wind, resolved, kStart, rows);
            RIPPLE_CACHE.put(region, ripples);
        }
        // The slope variance the wind supports beyond the resolved part, never negative. It is
        // zero when there are no ripples.
        double rippleVariance = ripples.rows().length == 0 ? 0
                : Math.max(0, WaterOptics.slopeVariance(wind) - resolved);
        // Barrier tops exist only for surveys with barriers, and are cached per survey.
        WaveRegion.Survey survey = region.survey();
        float[] tops = survey != null && survey.barriers()
                ? TOPS.computeIfAbsent(survey, WaveSurfaceRenderer::tops) : null;
        double topMax = 0;
        if (tops != null) {
            for (float top : tops) {
                topMax = Math.max(topMax, top);
            }
        }
        return new Look(amplitude, wavenumber, wind, resolved, rippleVariance, ripples.rows(), tops, topMax);
    }

    /** Barrier top heights in meters for dry survey cells, 0 elsewhere. */
    private static float[] tops(WaveRegion.Survey survey) {
        float[] out = new float[survey.nx() * survey.nz()];
        for (int i = 0; i < out.length; i++) {
            // A depth of -1 marks a dry cell. Decimetres are divided by 10 to give metres.
            if (survey.depthDm(i) == -1) {
                out[i] = Math.max(survey.groundDm(i), survey.canopyDm(i)) / 10f;
            }
        }
        return out;
    }

    /** Sets the sky, horizon, shore and sun uniforms once per frame. */
    private static void lighting(ShaderInstance program, ClientLevel level, Camera camera, float partial) {
        Vec3 sky = level.getSkyColor(camera.getPosition(), partial);
        float[] fog = RenderSystem.getShaderFogColor();
        boolean underwater = camera.getFluidInCamera() == FogType.WATER;
        double angle = level.getTimeOfDay(partial) * (2 * Math.PI);
        double sunY = Math.cos(angle);
        // Full strength once the sun is a quarter up (sunY ≥ 0.25), none below the horizon, and
        // reduced by rain.
        double sunStrength = Math.clamp(sunY * 4, 0, 1) * (1 - level.getRainLevel(partial));
        int foliage = level.getBiome(camera.getBlockPosition()).value().getFoliageColor();
        double shade = SHORE_SHADE * level.getSkyDarken(partial);
        // The sky renderer's zenith colour replaces the vanilla sky colour when it has one.
        float[] physical = SkyRenderer.zenithColour(level, partial);
        if (physical != null) {
            sky = new Vec3(physical[0], physical[1], physical[2]);
        }
        program.safeGetUniform("SkyColor").set((float) sky.x, (float) sky.y, (float) sky.z);
        if (underwater) {
            program.safeGetUniform("HorizonColor").set((float) sky.x, (float) sky.y, (float) sky.z);
        } else {
            // Above water the horizon takes the fog colour applied to the terrain.
            program.safeGetUniform("HorizonColor").set(fog[0], fog[1], fog[2]);
        }
        program.safeGetUniform("ShoreColor").set(
                (float) (((foliage >> 16) & 255) / 255. * shade),
                (float) (((foliage >> 8) & 255) / 255. * shade),
                (float) ((foliage & 255) / 255. * shade));
        // East X, height Y, south Z, toward the sun.
        program.safeGetUniform("SunDirection").set((float) -Math.sin(angle), (float) sunY, 0.0F);
        program.safeGetUniform("SunStrength").set((float) sunStrength);
        program.safeGetUniform("DebugView").set(debugView);
        // Seconds folded into [0, 2000π) in double precision so the float uniform keeps its resolution.
        double seconds = (level.getGameTime() + partial) * 0.05;
        // 6283.185… is 2000π. Example: 10000 s folds to about 3716.81.
        program.safeGetUniform("FoamTime").set(
                (float) (seconds - 6283.185307179586 * Math.floor(seconds / 6283.185307179586)));
    }

    /**
     * Uploads {@code [east k, south k, amplitude, phase]} per component and ripple, phased at the region
     * origin, together with the counts.
     */
    private static void uploadWaves(ShaderInstance program, WaveRegion region, Look look,
                                    double ox, double oz, double t) {
        WAVES.clear();
        List<LinearWave> waves = region.waves().components();
        int spectrum = look.amplitude().length;
        for (int i = 0; i < spectrum; i++) {
            LinearWave w = waves.get(i);
            double k = look.wavenumber()[i];
            double d = w.directionRadians();
            // Wave vectors are split into east and south parts from the direction angle.
            WAVES.put((float) (k * Math.cos(d))).put((float) (k * Math.sin(d)))
                    .put((float) look.amplitude()[i])
                    .put((float) wrap(w.phaseAt(ox, oz, t)));
        }
        for (double[] ripple : look.ripples()) {
            // Ripple columns 0 to 2 are uploaded as they stand. The phase is column 4 minus column
            // 3 times t.
            WAVES.put((float) ripple[0]).put((float) ripple[1]).put((float) ripple[2])
                    .put((float) wrap(ripple[4] - ripple[3] * t));
        }
        WAVES.flip();
        program.safeGetUniform("SpectrumCount").set(spectrum);
        program.safeGetUniform("WaveCount").set(spectrum + look.ripples().length);
        int location = Uniform.glGetUniformLocation(program.getId(), "Waves");
        // A uniform the program lacks has location -1. With no components there is nothing to
        // upload, though the counts are already set.
        if (location < 0 || !WAVES.hasRemaining()) {
            return;
        }
        // The array is set on the sea program directly, then the previously bound program is restored.
        int bound = GlStateManager._getInteger(GL20.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program.getId());
        GL20.glUniform4fv(location, WAVES);
        GlStateManager._glUseProgram(bound);
    }

    /** {@code [0, 2π)}. */
    private static double wrap(double phase) {
        // Example: -1 becomes 2π - 1 ≈ 5.283.
        return phase - 2 * Math.PI * Math.floor(phase / (2 * Math.PI));
    }

    /** Distance from a point to the nearest edge of the {@link #TILE}-square whose corner is {@code (tx, tz)}. */
    private static double rectDistance(double x, double z, int tx, int tz) {
        // Zero inside the square. Example: point (20, 5) against the tile at (0, 0) gives 4.
        double dx = Math.max(0, Math.max(tx - x, x - (tx + TILE)));
        double dz = Math.max(0, Math.max(tz - z, z - (tz + TILE)));
        return Math.hypot(dx, dz);
    }

    /**
     * The grid step by distance from the eye to the tile's square and the still water level.
     */
    private static double distanceStep(WaveRegion region, Vec3 eye, int tx, int tz) {
        double distance = Math.hypot(rectDistance(eye.x, eye.z, tx, tz), eye.y - region.stillWaterY());
        // Measured in 3D from the still level. Example: 10 m straight above the tile gives 0.5.
        return distance < 8 ? 0.25 : distance < 16 ? 0.5 : distance < 48 ? 1.0 : 2.0;
    }

    /**
     * The tile's grid step: the distance step, coarsened toward the region's mesh need unless nearby wakes
     * need a finer grid.
     */
    private static double step(WaveRegion region, Vec3 eye, int tx, int tz) {
        double s = distanceStep(region, eye, tx, tz);
        // 2 is already the coarsest step, so nothing coarsens it.
        if (s >= 2.0) {
            return s;
        }
        double need = meshNeed(region);
        if (need > s) {
            ClientLevel level = Minecraft.getInstance().level;
            double wake = level == null ? Double.POSITIVE_INFINITY : Wakes.finestSpacing(level,
                    region.stillWaterY(), tx, tz, tx + TILE, tz + TILE);
            if (Double.isFinite(wake)) {
                // Rounded down to a power of two so the step changes in few distinct sizes.
                wake = Math.max(0.25, Math.pow(2,
                        Math.floor(Math.log(wake) / Math.log(2))));
            }
            // Example: s = 0.25, need 1 and a wake spacing of 0.7, which rounds down to 0.5, give
            // 0.5. With no wake the step is the need.
            s = Math.min(need, Math.max(s, wake));
        }
        return s;
    }

    private record Need(double scale, double spacing) {
    }

    /** {@link #meshNeed} per region, recomputed when the region's scale changes. */
    private static final Map<WaveRegion, Need> NEEDS = new WeakHashMap<>();

    /**
     * The coarsest spacing of 2, 1, 0.5 or 0.25 m with at least four points per wavelength of the shortest
     * visible component.
     */
    private static double meshNeed(WaveRegion region) {
        Need need = NEEDS.get(region);
        // The cached spacing holds while the scale stays within 0.05.
        if (need != null && Math.abs(need.scale() - region.scale()) < 0.05) {
            return need.spacing();
        }
        double shortest = Double.POSITIVE_INFINITY;
        for (LinearWave wave : region.waves().components()) {
            if (wave.amplitudeM() * region.scale() >= VISIBLE_AMPLITUDE) {
                shortest = Math.min(shortest, wave.wavelengthM());
            }
        }
        // Example: a shortest visible wavelength of 3 m goes 2 → 1 → 0.5 and stops, since 4 × 0.5
        // ≤ 3. With no visible component the spacing stays 2.
        double spacing = 2;
        for (double candidate : new double[] {1, 0.5, 0.25}) {
            if (shortest < 4.0 * spacing) {
                spacing = candidate;
            }
        }
        NEEDS.put(region, new Need(region.scale(), spacing));
        return spacing;
    }

    /**
     * Rebuilds one tile's surface-column flags, light and water depth; the tint is computed once per tile.
     */
    private static void refresh(ClientLevel level, List<WaveRegion> regions, WaveRegion region, Tile tile,
                                int tx, int tz, long tick) {
        // The block holding the surface. A still level of exactly 63.0 gives 62, the block below.
        int y = Mth.floor(region.stillWaterY() - 1e-6);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        tile.any = false;
        // The tint is sampled once in a tile's lifetime, not on every refresh.
        if (!tile.tinted) {
            tint(level, tile, tx, y, tz);
        }
        for (int cx = 0; cx < TILE; cx++) {
            for (int cz = 0; cz < TILE; cz++) {
                int i = cx * TILE + cz;
                int x = tx + cx;
                int z = tz + cz;
                pos.set(x, y, z);
                // Only columns this region owns are drawn, so overlapping regions never both draw
                // a column.
                boolean surface = SeaSurface.owner(level, regions, x, z) == region;
                tile.surface[i] = surface;
                // The light is read before the depth scan, because the scan moves pos's Y.
                tile.light[i] = maxLight(level, pos);
                tile.depth[i] = 0;
                if (surface) {
                    // Water depth below the still surface, scanned down to a limit.
                    int bed = y;
                    while (bed > y - TILE && level.getFluidState(pos.setY(bed - 1)).is(FluidTags.WATER)) {
                        bed--;
                    }
                    // Example: with still level 63.0, water from 58 to 62 and no water at 57, bed
                    // ends at 58 and the depth is 5. The scan stops after TILE blocks.
                    tile.depth[i] = (float) (region.stillWaterY() - bed);
                    tile.any = true;
                }
            }
        }
        tile.refreshed = tick;
    }

    /**
     * Samples the water tint on a {@link #TINT_STEP}-block lattice and interpolates it bilinearly into
     * every column.
     */
    private static void tint(ClientLevel level, Tile tile, int tx, int y, int tz) {
        FluidState water = Fluids.WATER.defaultFluidState();
        IClientFluidTypeExtensions fluid = IClientFluidTypeExtensions.of(water);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // TINT_POINTS = 5 per edge, the last one on the next tile's edge at 16 blocks.
        int[] lattice = new int[TINT_POINTS * TINT_POINTS];
        for (int a = 0; a < TINT_POINTS; a++) {
            for (int b = 0; b < TINT_POINTS; b++) {
                lattice[a * TINT_POINTS + b] = fluid.getTintColor(water, level,
                        pos.set(tx + a * TINT_STEP, y, tz + b * TINT_STEP));
            }
        }
        for (int cx = 0; cx < TILE; cx++) {
            for (int cz = 0; cz < TILE; cz++) {
                // Example: column 13 gives lattice cell 3 with fa = 0.25. The top index, q +
                // TINT_POINTS + 1, reaches 24, the last of 25.
                int a = cx / TINT_STEP;
                int b = cz / TINT_STEP;
                int q = a * TINT_POINTS + b;
                float fa = (cx - a * TINT_STEP) / (float) TINT_STEP;
                float fb = (cz - b * TINT_STEP) / (float) TINT_STEP;
                int c00 = lattice[q], c01 = lattice[q + 1];
                int c10 = lattice[q + TINT_POINTS], c11 = lattice[q + TINT_POINTS + 1];
                // Alpha is forced opaque. Only the three colour bytes are interpolated.
                int out = 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    float v = ((c00 >> shift & 255) * (1 - fb) + (c01 >> shift & 255) * fb) * (1 - fa)
                            + ((c10 >> shift & 255) * (1 - fb) + (c11 >> shift & 255) * fb) * fa;
                    out |= Math.min(255, Math.round(v)) << shift;
                }
                tile.tint[cx * TILE + cz] = out;
            }
        }
        tile.tinted = true;
    }

    /**
     * Evaluates one tile's heights, slopes and vertex attributes; runs on worker threads.
     */
    private static void compute(Job j, ClientLevel level, double time) {
        WaveRegion region = j.region;
        int tx = j.tx, tz = j.tz;
        // Points per edge include both ends, so s = 0.25 gives 65 and s = 2 gives 9.
        int points = (int) Math.round(TILE / j.s) + 1;
        int count = points * points;
        double s = j.s;
        j.points = points;
        j.ensure(count);
        CoastalWaves coast = region.coast();
        // A tile counts as coastal only when the coastal field changes inside its bounds.
        boolean coastal = coast != null && coast.changedIn(tx, tz, tx + TILE, tz + TILE);
        double ambient = j.ambient;
        CompiledWaves waves = region.drawnWaves(ambient);
        long t0 = System.nanoTime();
        // A coastal tile whose envelopes barely change is evaluated with the centre's waves.
        if (coastal && uniform(j, coast, waves)) {
            waves = waves.at(coast, tx + TILE / 2.0, tz + TILE / 2.0, 1);
            coastal = false;
            PARTS.incrementAndGet(6);
        }
        if (coastal) {
            PARTS.incrementAndGet(5);
        }
        PARTS.addAndGet(7, count);
        int drawn = 0;
        for (int i = 0; i < waves.size(); i++) {
            if (waves.amplitude(i) != 0) {
                drawn++;
            }
        }
        PARTS.addAndGet(8, drawn);
        // Example: s = 0.25 with ambient 1 evaluates 17 × 17 points and interpolates them onto 65
        // × 65, so mesh point i sits at i / 4 on the coarse grid.
        if (ambient > s) {
            // Evaluate on the coarser ambient grid and interpolate onto the mesh.
            double a = ambient;
            int pa = (int) Math.round(TILE / a) + 1;
            int ca = pa * pa;
            if (j.coarseGrids[0].length < ca) {
                // All six grids are reallocated together, so checking the first one is enough.
                j.coarseGrids = new double[6][ca];
            }
            double[][] c = j.coarseGrids;
            if (coastal) {
                waves.gridCoastal(coast, tx, tz, a, a, pa, pa, time,
                        c[0], c[1], c[2], c[3], c[4], c[5]);
            } else {
                waves.grid(tx, tz, a, a, pa, pa, time, c[0], c[1], c[2]);
                waves.gridSecondOrder(tx, tz, a, a, pa, pa, time, c[3], c[4], c[5]);
            }
            double[][] fine = {j.height, j.slopeX, j.slopeZ, j.height2, j.slope2X, j.slope2Z};
            for (int i = 0; i < points; i++) {
                for (int k = 0; k < points; k++) {
                    double gx = i * s / a;
                    double gz = k * s / a;
                    // Clamped to pa - 2 so the four corners q, q + 1, q + pa and q + pa + 1 stay
                    // inside the grid. The last point then gets fx = 1.
                    int ia = Math.min((int) gx, pa - 2);
                    int ib = Math.min((int) gz, pa - 2);
                    int q = ia * pa + ib;
                    double fx = gx - ia;
                    double fz = gz - ib;
                    for (int f = 0; f < 6; f++) {
                        double[] v = c[f];
                        fine[f][i * points + k] = (v[q] * (1 - fz) + v[q + 1] * fz) * (1 - fx)
                                + (v[q + pa] * (1 - fz) + v[q + pa + 1] * fz) * fx;
                    }
                }
            }
        } else if (coastal) {
            waves.gridCoastal(coast, tx, tz, s, s, points, points, time,
                    j.height, j.slopeX, j.slopeZ, j.height2, j.slope2X, j.slope2Z);
        } else {
            waves.grid(tx, tz, s, s, points, points, time, j.height, j.slopeX, j.slopeZ);
            waves.gridSecondOrder(tx, tz, s, s, points, points, time, j.height2, j.slope2X, j.slope2Z);
        }
        long t1 = System.nanoTime();
        if (j.corrected) {
            addCorrection(j, waves, coastal ? coast : null, time);
        }
        long t2 = System.nanoTime();
        // First-order terms scale with the region weight, second-order terms with its square.
        double still = region.stillWaterY();
        // The tile's farthest corner on each axis, combined. When even that lies inside radius
        // minus taper, every point has weight 1 and the per-point weight lookup is skipped.
        boolean core = Math.hypot(Math.max(Math.abs(tx - region.centerX()),
                Math.abs(tx + TILE - region.centerX())), Math.max(Math.abs(tz - region.centerZ()),
                Math.abs(tz + TILE - region.centerZ()))) <= region.radiusM() - region.taperM();
        double[] height = j.height, slopeX = j.slopeX, slopeZ = j.slopeZ;
        for (int i = 0; i < points; i++) {
            for (int k = 0; k < points; k++) {
                int p = i * points + k;
                double w = core ? 1 : region.weight(tx + i * s, tz + k * s);
                double w2 = w * w;
                // First-order terms take w and second-order terms take w². Example: at w = 0.5 the
                // second-order height counts a quarter.
                height[p] = w * height[p] + w2 * j.height2[p];
                slopeX[p] = w * slopeX[p] + w2 * j.slope2X[p];
                slopeZ[p] = w * slopeZ[p] + w2 * j.slope2Z[p];
            }
        }
        // Wakes are added after the weighting, so the region taper does not scale them.
        Wakes.addToGrid(level, region, tx, tz, s, points, time, height, slopeX, slopeZ);
        long t3 = System.nanoTime();
        float[] foamGrid = SeaFoam.patch(region, tx, tz);
        // The per-lattice mean foam is computed only when no foam patch exists for the tile.
        lattice(j, coastal ? coast : null, foamGrid == null);
        long t4 = System.nanoTime();
        float[] a = j.attributes;
        double highest = Double.NEGATIVE_INFINITY;
        for (int p = 0; p < count; p++) {
            // Heights become absolute here, after the wakes. The back-face test and the snapping
            // below read these absolute values.
            height[p] += still;
            highest = Math.max(highest, height[p]);
            // Tile-local position, for the depth column and the 2 m lattice.
            double lx = p / points * s;
            double lz = p % points * s;
            // The last mesh row lies at 16 m, on the next tile's edge, so column indices are
            // clamped to 15.
            int column = Math.min(TILE - 1, (int) Math.floor(lx)) * TILE + Math.min(TILE - 1, (int) Math.floor(lz));
            double gx = lx / 2.0;
            double gz = lz / 2.0;
            int ia = Math.min((int) gx, LATTICE - 2);
            int ib = Math.min((int) gz, LATTICE - 2);
            int q = ia * LATTICE + ib;
            double fx = gx - ia, fz = gz - ib;
            int o = p * ATTRIBUTES;
            a[o] = foamGrid == null ? (float) bilinear(j.latticeFoam, q, fx, fz) : foamAt(foamGrid, lx, lz);
            a[o + 1] = (float) WaterOptics.transmittance(j.tile.depth[column]);
            a[o + 2] = (float) bilinear(j.latticeGain, q, fx, fz);
            a[o + 3] = (float) bilinear(j.latticeRipple, q, fx, fz);
            a[o + 4] = (float) bilinear(j.latticeHorizon, q, fx, fz);
            a[o + 5] = (float) slopeX[p];
            a[o + 6] = (float) slopeZ[p];
        }
        long t5 = System.nanoTime();
        PARTS.addAndGet(0, t1 - t0);
        PARTS.addAndGet(1, t2 - t1);
        PARTS.addAndGet(2, t3 - t2);
        PARTS.addAndGet(3, t4 - t3);
        PARTS.addAndGet(4, t5 - t4);
        // Back faces are dropped once the eye is above the tile's highest point.
        j.back &= j.eyeY < highest + 0.1;
        // Snapping runs last because it interpolates the absolute heights and every attribute,
        // slopes included. Run earlier, it would be overwritten by the attribute fill or miss the
        // still-water offset.
        snap(j, j.neighbours[0], 0, 0, 0, 1);
        snap(j, j.neighbours[1], points - 1, 0, 0, 1);
        snap(j, j.neighbours[2], 0, 0, 1, 0);
        snap(j, j.neighbours[3], 0, points - 1, 1, 0);
    }

    /**
     * True when the coastal envelopes of the drawn components and the depth barely change between the
     * tile's centre and its corners, so the tile can be evaluated with the centre's waves.
     */
    private static boolean uniform(Job j, CoastalWaves coast, CompiledWaves waves) {
        int n = waves.size();
        // The envelopes are compared index by index, so a differing component count is never
        // uniform.
        if (coast.components() != n) {
            return false;
        }
        if (j.envelope[0].length < n) {
            j.envelope = new double[6][n];
        }
        if (j.centreEnvelope[0].length < n) {
            j.centreEnvelope = new double[2][n];
        }
        double cx = j.tx + TILE / 2.0;
        double cz = j.tz + TILE / 2.0;
        double depth = coast.depth(cx, cz);
        double[][] e = j.envelope;
        double[][] c = j.centreEnvelope;
        if (!coast.envelopes(cx, cz, c[0], c[1], null, null, null, null)) {
            return false;
        }
        // The tolerance is relative to the coast's largest gain, with a floor that keeps it above
        // zero.
        double gain = Math.max(coast.maxGain(), 1e-6);
        for (int k = 0; k < 4; k++) {
            // k = 0 to 3 gives the corners (tx, tz), (tx, tz + 16), (tx + 16, tz) and (tx + 16, tz
            // + 16).
            double x = j.tx + (k / 2) * TILE;
            double z = j.tz + (k % 2) * TILE;
            if (!coast.envelopes(x, z, e[0], e[1], null, null, null, null)) {
                return false;
            }
            for (int i = 0; i < n; i++) {
                if (waves.amplitude(i) != 0
                        && Math.hypot(e[0][i] - c[0][i], e[1][i] - c[1][i]) > UNIFORM * gain) {
                    return false;
                }
            }
            // A NaN corner depth fails the comparison below and makes the tile non-uniform. The
            // depth test applies only when the centre depth is finite and under 1000.
            double d = coast.depth(x, z);
            if (Double.isFinite(depth) && depth < 1000.0
                    && !(Math.abs(d - depth) <= 0.02 * depth)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the 2 m lattice with the gain of the unresolved waves, the ripple strength, the horizon angle
     * and the mean foam.
     */
    private static void lattice(Job j, CoastalWaves coast, boolean meanFoam) {
        WaveRegion region = j.region;
        Look look = j.look;
        int n = look.amplitude().length;
        // Components shorter than four ambient steps count as unresolved. Example: ambient 1 gives
        // kMax = π/2, a 4 m wavelength.
        double kMax = 2 * Math.PI / (4.0 * j.ambient);
        // Energy of the components too short for the mesh.
        double unresolved = 0;
        for (int i = 0; i < n; i++) {
            if (look.wavenumber()[i] > kMax) {
                unresolved += look.amplitude()[i] * look.amplitude()[i];
            }
        }
        // Coastal gain needs unresolved energy to divide by and envelopes indexed like the look's
        // components.
        boolean envelopes = coast != null && unresolved > 0 && coast.components() == n;
        if (envelopes && j.envelope[0].length < n) {
            j.envelope = new double[6][n];
        }
        WaveRegion.Survey survey = region.survey();
        double[] wind = j.coarseWind;
        // Nine wind samples, 8 m apart, cover the tile edges at 0, 8 and 16.
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                double x = j.tx + a * 8;
                double z = j.tz + b * 8;
                wind[a * 3 + b] = region.wind().calm()
                        ? region.meanWind(j.level, x, z).length()
                        : look.wind() * region.weight(x, z) * region.shelter(x, z);
            }
        }
        for (int ia = 0; ia < LATTICE; ia++) {
            for (int ib = 0; ib < LATTICE; ib++) {
                int q = ia * LATTICE + ib;
                double x = j.tx + 2.0 * ia;
                double z = j.tz + 2.0 * ib;
                double w = region.weight(x, z);
                double gain = w;
                // Lattice points 0 to 8 map to wind cells of four points (8 m). Example: ia = 5
                // gives cell 1 with fa = 0.25, and ia = 8 gives cell 1 with fa = 1.
                int ca = Math.min(ia / 4, 1);
                int cb = Math.min(ib / 4, 1);
                double fa = (ia - ca * 4) / 4.0;
                double fb = (ib - cb * 4) / 4.0;
                double localWind = (wind[ca * 3 + cb] * (1 - fb) + wind[ca * 3 + cb + 1] * fb) * (1 - fa)
                        + (wind[(ca + 1) * 3 + cb] * (1 - fb) + wind[(ca + 1) * 3 + cb + 1] * fb) * fa;
                double[][] e = j.envelope;
                // Coastal gain of the unresolved energy, weighted by each component's envelope.
                if (envelopes && coast.envelopes(x, z, e[0], e[1], e[2], e[3], e[4], e[5])) {
                    double sum = 0;
                    for (int i = 0; i < n; i++) {
                        if (look.wavenumber()[i] > kMax) {
                            sum += look.amplitude()[i] * look.amplitude()[i]
                                    * (e[0][i] * e[0][i] + e[1][i] * e[1][i]);
                        }
                    }
                    // The envelope-weighted rms of the unresolved amplitudes relative to their
                    // plain rms. For example, envelopes of magnitude 1.5 everywhere give 1.5 w.
                    gain = w * Math.sqrt(sum / unresolved);
                }
                j.latticeGain[q] = Math.min(gain, 3.0);
                // The share of the ripple variance the local wind supports.
                double ripple = 0;
                if (look.rippleVariance() > 0) {
                    double local = WaterOptics.slopeVariance(localWind) - look.resolvedVariance();
                    // The square root of the local share of ripple variance, clamped to [0, 1].
                    ripple = Math.sqrt(Math.clamp(local / look.rippleVariance(), 0, 1));
                }
                j.latticeRipple[q] = ripple;
                j.latticeHorizon[q] = look.tops() == null ? 0
                        : horizon(survey, look.tops(), look.topMax(), x, z, x - j.eyeX, z - j.eyeZ);
                j.latticeFoam[q] = meanFoam ? SeaFoam.meanFoam(region, x, z, localWind) : 0;
            }
        }
    }

    /**
     * The angle above the water of the steepest barrier top along the direction away from the eye, within
     * 96 m and the survey.
     */
    private static double horizon(WaveRegion.Survey survey, float[] tops, double topMax,
                                  double x, double z, double dx, double dz) {
        double length = Math.hypot(dx, dz);
        // No horizon is computed at the eye's own point or when no barrier rises above the water.
        if (length <= 0.1 || topMax <= 0) {
            return 0;
        }
        dx /= length;
        dz /= length;
        double spacing = survey.spacing();
        double best = 0;
        int nx = survey.nx(), nz = survey.nz();
        // Marches in survey-spacing steps out to 16 m, then in double steps, up to 96 m.
        for (double t = spacing; t <= 6.0 * TILE; t += t < TILE ? spacing : 2 * spacing) {
            // No farther top can beat the best slope found so far.
            if (topMax / t <= best) {
                break;
            }
            int i = (int) Math.round((x + dx * t - survey.x0()) / spacing);
            int k = (int) Math.round((z + dz * t - survey.z0()) / spacing);
            if (i < 0 || k < 0 || i >= nx || k >= nz) {
                // The march ends at the survey's edge.
                break;
            }
            // Top height over distance is the slope of the sight line, and atan turns it into the
            // angle.
            best = Math.max(best, tops[i * nz + k] / t);
        }
        return Math.atan(best);
    }

    /**
     * Writes one tile's quads: per-column quads at steps of 1 m or finer, otherwise 2 m quads where all four
     * columns are water and column quads elsewhere.
     */
    private static void emit(VertexConsumer out, Vec3 eye, Job j, double ox, double oz) {
        Tile tile = j.tile;
        int points = j.points;
        int tx = j.tx, tz = j.tz;
        // log2 of the ambient step in quarter meters, packed with the tint.
        int code = (int) Math.round(Math.log(4.0 * j.ambient) / Math.log(2));
        double s = j.s;
        if (s <= 1) {
            // At s ≤ 1 each column edge holds 1 / s mesh steps. At s = 0.25 that is 4, so 16 quads
            // per column.
            int n = (int) Math.round(1 / s);
            for (int cx = 0; cx < TILE; cx++) {
                for (int cz = 0; cz < TILE; cz++) {
                    int c = cx * TILE + cz;
                    if (!tile.surface[c]) {
                        continue;
                    }
                    int tint = packTint(tile.tint[c], code);
                    for (int i = 0; i < n; i++) {
                        for (int k = 0; k < n; k++) {
                            int gi = cx * n + i, gk = cz * n + k;
                            // The corners are passed in CORNER order, (0,0), (0,1), (1,1), (1,0),
                            // going around the quad.
                            quad(out, eye, j, tile.light[c], tint, tx + gi * s, tz + gk * s, s, s, ox, oz,
                                    gi * points + gk, gi * points + gk + 1,
                                    (gi + 1) * points + gk + 1, (gi + 1) * points + gk);
                        }
                    }
                }
            }
            return;
        }
        for (int ax = 0; ax < TILE / 2; ax++) {
            for (int az = 0; az < TILE / 2; az++) {
                // The index of column (2ax, 2az). Adding TILE steps one column in X, and adding 1
                // steps one column in Z.
                int c00 = ax * 2 * TILE + 2 * az;
                int c10 = c00 + TILE;
                int c01 = c00 + 1;
                int c11 = c00 + TILE + 1;
                // A 2 m quad is drawn only when all four columns are surface. Otherwise each
                // surface column gets its own 1 m quad, interpolated from the 2 m mesh.
                if (tile.surface[c00] && tile.surface[c10] && tile.surface[c01] && tile.surface[c11]) {
                    quad(out, eye, j, tile.light[c00], packTint(tile.tint[c00], code),
                            tx + 2 * ax, tz + 2 * az, 2, 2, ox, oz,
                            ax * points + az, ax * points + az + 1,
                            (ax + 1) * points + az + 1, (ax + 1) * points + az);
                    continue;
                }
                for (int c : new int[] {c00, c10, c01, c11}) {
                    if (tile.surface[c]) {
                        // c / TILE and c % TILE recover the column's X and Z within the tile.
                        columnQuad(out, eye, j, tile.light[c], packTint(tile.tint[c], code),
                                c / TILE, c % TILE, ox, oz);
                    }
                }
            }
        }
    }

    /**
     * Packs the tint at 7 bits per channel: red and green in the low half, blue and the step code in the
     * high half.
     */
    private static int packTint(int tint, int code) {
        int r = tint >> 16 & 255, g = tint >> 8 & 255, b = tint & 255;
        // Low 16 bits hold red × 128 plus green halved; high 16 bits hold blue halved × 256 plus
        // the step code. Both halves stay under 32768, so the packed int is never negative.
        // Example: tint 0x3F76E4 with code 2 gives low 63 × 128 + 59 = 8123 and high 114 × 256 + 2
        // = 29186.
        return (r * 128 + (g >> 1)) | ((b >> 1) * 256 + code) << 16;
    }

    /**
     * Pins an edge to its coarser neighbour's grid so the seam does not crack.
     */
    private static void snap(Job j, double neighbourStep, int i0, int k0, int di, int dk) {
        int points = j.points;
        // The neighbour's step over this tile's step, for example 1 / 0.25 = 4. Every fourth edge
        // point is shared with the neighbour, and the three points between each pair are pinned to
        // the line between the shared ones.
        int ratio = (int) Math.round(neighbourStep / j.s);
        // A neighbour with the same or a finer step snaps its own edge to this one, so nothing
        // changes here.
        if (ratio <= 1) {
            return;
        }
        float[] a = j.attributes;
        for (int q = 0; q < points; q++) {
            int rest = q % ratio;
            if (rest == 0) {
                continue;
            }
            // Both ends stay on the edge because points - 1 = 16 / s is always a multiple of the
            // ratio: each step is a power of two between 0.25 and 2.
            int pa = (i0 + di * (q - rest)) * points + k0 + dk * (q - rest);
            int pb = (i0 + di * (q - rest + ratio)) * points + k0 + dk * (q - rest + ratio);
            int p = (i0 + di * q) * points + k0 + dk * q;
            double f = rest / (double) ratio;
            j.height[p] = j.height[pa] + (j.height[pb] - j.height[pa]) * f;
            for (int c = 0; c < ATTRIBUTES; c++) {
                a[p * ATTRIBUTES + c] = (float) (a[pa * ATTRIBUTES + c]
                        + (a[pb * ATTRIBUTES + c] - a[pa * ATTRIBUTES + c]) * f);
            }
        }
    }

    /**
     * Adds the wave-field correction, evaluated on the 2 m lattice and interpolated onto the mesh.
     */
    private static void addCorrection(Job j, CompiledWaves waves, CoastalWaves coast, double time) {
        double step = 2.0;
        Arrays.fill(j.latticeH, 0.0);
        Arrays.fill(j.latticeX, 0.0);
        Arrays.fill(j.latticeZ, 0.0);
        waves.gridCorrection(coast, j.tx, j.tz, step, step, LATTICE, LATTICE, time,
                j.latticeH, j.latticeX, j.latticeZ);
        int points = j.points;
        for (int i = 0; i < points; i++) {
            for (int k = 0; k < points; k++) {
                double gx = i * j.s / step;
                double gz = k * j.s / step;
                int a = Math.min((int) gx, LATTICE - 2);
                int b = Math.min((int) gz, LATTICE - 2);
                double fx = gx - a, fz = gz - b;
                int q = a * LATTICE + b, p = i * points + k;
                // The correction goes into the second-order arrays, so compute scales it by the
                // square of the region weight. For that reason it must run before the weighting
                // loop.
                j.height2[p] += bilinear(j.latticeH, q, fx, fz);
                j.slope2X[p] += bilinear(j.latticeX, q, fx, fz);
                j.slope2Z[p] += bilinear(j.latticeZ, q, fx, fz);
            }
        }
    }

    private static double bilinear(double[] v, int q, double fx, double fz) {
        return (v[q] * (1 - fz) + v[q + 1] * fz) * (1 - fx) + (v[q + LATTICE] * (1 - fz)
                + v[q + LATTICE + 1] * fz) * fx;
    }

    /** Interpolates the {@link SeaFoam#patch} grid at a tile-local position. */
    private static float foamAt(float[] grid, double x, double z) {
        double gx = x / 1.0;
        double gz = z / 1.0;
        int i = Math.min((int) gx, SeaFoam.POINTS - 2);
        int k = Math.min((int) gz, SeaFoam.POINTS - 2);
        double fx = gx - i, fz = gz - k;
        int p = i * SeaFoam.POINTS + k;
        return (float) ((grid[p] * (1 - fz) + grid[p + 1] * fz) * (1 - fx)
                + (grid[p + SeaFoam.POINTS] * (1 - fz) + grid[p + SeaFoam.POINTS + 1] * fz) * fx);
    }

    // Per-quad scratch: world X/Z, height and attribute offsets, written in full before each quad is emitted.
    private static final double[] QX = new double[4];
    private static final double[] QZ = new double[4];
    private static final double[] QH = new double[4];
    private static final int[] QO = new int[4];

    /**
     * The corners go around the quad. BACK walks them in the opposite direction, reversing the
     * winding for the back face.
     */
    private static final int[] CORNER_I = {0, 0, 1, 1};
    private static final int[] CORNER_K = {0, 1, 1, 0};

    /** Reversed corner order for the back faces. */
    private static final int[] BACK = {0, 3, 2, 1};

    /** Interpolated attributes of a column quad's four corners. */
    private static final float[] CORNER = new float[4 * ATTRIBUTES];

    private static void columnQuad(VertexConsumer out, Vec3 eye, Job j, int light, int tint, int cx, int cz,
                                   double ox, double oz) {
        int points = j.points;
        double[] h = QH;
        float[] corner = CORNER;
        float[] a = j.attributes;
        for (int c = 0; c < 4; c++) {
            // This branch runs only at s = 2, where mesh point i sits at 2i m, so a column corner
            // at metre c maps to c / 2. Example: column 5 with corner offset 1 gives 3.0, which is
            // exactly mesh point 3.
            double gx = (cx + CORNER_I[c]) / 2.0;
            double gz = (cz + CORNER_K[c]) / 2.0;
            // Column 15's far corner maps to 8 and is clamped to cell 7 with fx = 1.
            int i = Math.min((int) gx, points - 2);
            int k = Math.min((int) gz, points - 2);
            double fx = gx - i, fz = gz - k;
            int p00 = i * points + k;
            int p10 = p00 + points;
            int p01 = p00 + 1;
            int p11 = p00 + points + 1;
            h[c] = (j.height[p00] * (1 - fx) + j.height[p10] * fx) * (1 - fz)
                    + (j.height[p01] * (1 - fx) + j.height[p11] * fx) * fz;
            for (int q = 0; q < ATTRIBUTES; q++) {
                corner[c * ATTRIBUTES + q] = (float) ((a[p00 * ATTRIBUTES + q] * (1 - fx)
                        + a[p10 * ATTRIBUTES + q] * fx) * (1 - fz)
                        + (a[p01 * ATTRIBUTES + q] * (1 - fx) + a[p11 * ATTRIBUTES + q] * fx) * fz);
            }
        }
        for (int c = 0; c < 4; c++) {
            QX[c] = j.tx + cx + CORNER_I[c];
            QZ[c] = j.tz + cz + CORNER_K[c];
            QO[c] = c * ATTRIBUTES;
        }
        emit(out, eye, light, tint, j.back, corner, ox, oz);
    }

    /**
     * Fills the static scratch quad and emits it. Only the serial per-region emit loop on the
     * render thread calls this, never the parallel compute, so one scratch set serves every quad.
     */
    private static void quad(VertexConsumer out, Vec3 eye, Job j, int light, int tint,
                             double x, double z, double sx, double sz, double ox, double oz,
                             int p00, int p01, int p11, int p10) {
        QH[0] = j.height[p00];
        QH[1] = j.height[p01];
        QH[2] = j.height[p11];
        QH[3] = j.height[p10];
        QO[0] = p00 * ATTRIBUTES;
        QO[1] = p01 * ATTRIBUTES;
        QO[2] = p11 * ATTRIBUTES;
        QO[3] = p10 * ATTRIBUTES;
        for (int c = 0; c < 4; c++) {
            QX[c] = x + CORNER_I[c] * sx;
            QZ[c] = z + CORNER_K[c] * sz;
        }
        emit(out, eye, light, tint, j.back, j.attributes, ox, oz);
    }

    /** Emits the scratch quad, and its back face when requested. */
    private static void emit(VertexConsumer out, Vec3 eye, int light, int tint, boolean back,
                             float[] a, double ox, double oz) {
        for (int c = 0; c < 4; c++) {
            vertex(out, eye, QX[c], QH[c], QZ[c], a, QO[c], tint, light, ox, oz);
        }
        if (!back) {
            return;
        }
        for (int c : BACK) {
            vertex(out, eye, QX[c], QH[c], QZ[c], a, QO[c], tint, light, ox, oz);
        }
    }

    /** The brighter of the light at and above the position, per channel. */
    private static int maxLight(ClientLevel level, BlockPos pos) {
        int here = LevelRenderer.getLightColor(level, pos);
        int above = LevelRenderer.getLightColor(level, pos.above());
        // Block light sits in the low half of the packed value and sky light in the high half.
        // Each is taken as the larger of the two blocks.
        return Math.max(here & 255, above & 255) | Math.max(here >> 16 & 255, above >> 16 & 255) << 16;
    }

    private static void vertex(VertexConsumer out, Vec3 eye, double x, double y, double z,
                               float[] a, int o, int tint, int light, double ox, double oz) {
        // Position relative to the eye; UV is the position relative to the region origin, UV1 the packed tint,
        // and the normal's Y carries the ripple strength.
        double sx = a[o + 5], sz = a[o + 6];
        // Normalises the slope normal (-sx, 1, -sz). Example: sx = 0.3, sz = 0 gives l ≈ 1.044 and
        // x ≈ -0.287. The Y slot is then replaced by the ripple strength.
        double l = Math.sqrt(sx * sx + 1 + sz * sz);
        // The colour channels carry foam, transmittance, gain / 3 and horizon angle / (π/2), each
        // clamped to [0, 1]. The gain divisor matches its cap of 3, and π/2 is the largest horizon
        // angle.
        out.addVertex((float) (x - eye.x), (float) (y - eye.y), (float) (z - eye.z))
                .setColor(unit(a[o]), unit(a[o + 1]), unit(a[o + 2] / 3), unit(a[o + 4] / (Math.PI / 2)))
                .setUv((float) (x - ox), (float) (z - oz))
                .setUv1(tint & 0xFFFF, tint >>> 16)
                .setLight(light)
                .setNormal((float) (-sx / l), unit(a[o + 3]), (float) (-sz / l));
    }

    private static float unit(double v) {
        return (float) Math.clamp(v, 0, 1);
    }

}
