/*
 * Computes the near-surface wind vector at any point of a Minecraft dimension and keeps clients
 * informed of each dimension's base wind. reference yields a dimension-wide speed and direction:
 * on the server it comes from a saved override, or else from weather and a seeded synoptic model,
 * and on the client from the last received packet. mean, gust and vertical shape that reference
 * locally through an upwind terrain analysis that column and analyse build from block states,
 * cached per 4-block cell and 5° sector. On ticks whose game time is a multiple of 20, the server
 * compares the reference with what it last sent and broadcasts any change beyond small thresholds.
 * It also sends the current value to a player on login, dimension change and respawn.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.FlightAtmosphere;
import dev.mcmod.aerocore.api.SeaWind;
import dev.mcmod.aerocore.api.SurfaceWind;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WindGusts;

import java.util.Collections;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The bridge between AeroCore's surface-wind model and one Minecraft dimension.
 *
 * <p>It holds a dimension-level reference wind, a SavedData command override,
 * and throttled client/server synchronization. The synoptic model makes the
 * reference wander; upwind roughness, canopy, shelter and terrain shape the
 * local mean, which then drives gusts and vertical lift.</p>
 */
@EventBusSubscriber(modid = "aerocore")
public final class WorldWind {
    /** Normal vector synchronization period. The direction test handles turns. */
    private static final int SYNC_TICKS = 20;

    /**
     * Number of direction sectors in a full turn, so each sector spans 5°; the sector index is
     * packed into the cache key above bit 52.
     */
    private static final int SECTORS = 72;
    /**
     * Edge of a terrain-analysis cell in blocks; all points in one 4×4 cell share one Upwind
     * result per sector, analysed at the cell centre.
     */
    private static final int CELL = 4;
    /**
     * Once a level's cache holds more than this many entries, the whole cache is cleared before
     * the next insert rather than evicting single entries.
     */
    private static final int CACHE_LIMIT = 50_000;
    /**
     * Age in game ticks after which a cached Upwind result is recomputed; 1,200 ticks is one
     * minute at 20 ticks per second.
     */
    private static final int CACHE_TICKS = 1_200;
    /**
     * Relative speed change that forces a resend: the tick handler multiplies it by the last sent
     * speed, floored at 1 m/s, so a 10 m/s wind resyncs after a change above 0.05 m/s.
     */
    private static final double SYNC_SPEED = 0.005;

    /** Dimension-wide base wind. */
    public record Reference(double speedMps, double directionRadians) {
        /**
         * Zero speed makes mean and gust return zero without touching terrain.
         */
        public static final Reference CALM = new Reference(0.0, 0.0);
        public Reference {
            // Written as a negated range test so a NaN speed also fails; speeds must lie in 0 to
            // 30 m/s inclusive, and computed speeds are clamped to that range before construction.
            if (!(speedMps >= 0.0 && speedMps <= 30.0) || !Double.isFinite(directionRadians)) {
                throw new IllegalArgumentException("Invalid wind");
            }
        }
        /**
         * Unit vector components of the direction: 0 rad points along +X, π/2 along +Z.
         */
        public double directionX() { return Math.cos(directionRadians); }
        public double directionZ() { return Math.sin(directionRadians); }
    }

    /**
     * Direction change that forces a resend, compared in degrees after wrapping, so a turn across
     * 0° counts the short way round.
     */
    private static final double SYNC_ANGLE = Math.toRadians(0.5);
    /**
     * Spacing of upwind samples in blocks, equal to the cell size; 64 samples reach 256 blocks.
     */
    private static final double STEP = CELL;
    /**
     * Half of this, 128 blocks, caps the downwind scan for rising ground in analyse.
     */
    private static final double REACH = 256.0;
    /**
     * Decay length of the roughness weights: a sample s blocks upwind weighs exp(-s/64), about
     * 0.37 at 64 blocks and under 0.02 at 256.
     */
    private static final double FOOTPRINT = 64.0;
    /**
     * Ground drops smaller than this many blocks are not treated as hills.
     */
    private static final double LEAST_HILL = 4.0;
    /**
     * Count of upwind columns scanned per analysis and checked for shelter.
     */
    private static final int SAMPLES = 64;
    /**
     * Bounds the block-by-block column scan. Results are cached per cell and
     * wind sector, so the scan does not run every tick.
     */
    private static final int CANOPY_SCAN = 32;
    /**
     * Set with the JVM flag -Daerocore.gametests=true; when on, the computed reference is calm and
     * thermals are off, though a saved override still applies.
     */
    private static final boolean GAMETESTS = Boolean.getBoolean("aerocore.gametests");

    /** Surface heat flux at full sun; scaled by the sun factor for thermal strength. */
    private static final double HEAT_FLUX = 300.0;
    /** Convective mixing-layer height in metres. */
    private static final double THERMAL_LAYER = 1_200.0;
    /** Thermal lifetime. */
    private static final double THERMAL_LIFE = THERMAL_LAYER;
    /**
     * Fallback length passed to ridge lift when analyse found no hill half-length.
     */
    private static final double LIFT_LENGTH = 50.0;
    /** Horizontal spacing of the deterministic reference thermal lattice. */
    private static final double THERMAL_CELL = FlightAtmosphere.thermalSpacing(
            100.0, THERMAL_LAYER);

    /** Client copy of each dimension's reference wind. */
    private static final Map<ResourceKey<Level>, Reference> CLIENT = new ConcurrentHashMap<>();
    /** Last reference sent per server level. */
    private static final Map<ServerLevel, Reference> SENT = new WeakHashMap<>();
    /**
     * Per-level Upwind caches keyed by packed cell and sector; weak keys let unloaded levels be
     * dropped, and the inner maps are concurrent.
     */
    private static final Map<Level, Map<Long, Upwind>> CACHES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Gust generators per dimension, seeded only from the dimension id, so the gust pattern is the
     * same in every world with that dimension.
     */
    private static final Map<ResourceKey<Level>, WindGusts> GUSTS = new ConcurrentHashMap<>();
    /**
     * Per-level synoptic model, created on the first server reference query and seeded from the
     * world seed and the dimension id.
     */
    private static final Map<ServerLevel, SurfaceWind.Synoptic> SYNOPTIC =
            Collections.synchronizedMap(new WeakHashMap<>());

    private WorldWind() {
    }

    /** Base wind on client and server. Calm before synchronization or without open sky. */
    public static Reference reference(Level level) {
        // Clients never compute the reference; they use the last value accepted from the server,
        // calm until the first packet.
        if (level.isClientSide()) {
            return CLIENT.getOrDefault(level.dimension(), Reference.CALM);
        }

        ServerLevel server = (ServerLevel) level;
        Saved saved = Saved.of(server);
        // An operator override wins over everything else, including the calm rule for skyless or
        // ceilinged dimensions.
        if (saved.override != null) {
            return saved.override;
        }
        if (GAMETESTS || !level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            return Reference.CALM;
        }

        // Interpolates the weather defaults: clear weather gives w[0], full rain w[1], full rain
        // with full thunder w[2].
        double[] w = WaveRegion.Wind.WEATHER_DEFAULTS;
        double base = w[0] + (w[1] - w[0]) * level.getRainLevel(1.0f)
                + (w[2] - w[1]) * level.getThunderLevel(1.0f);
        SurfaceWind.Synoptic synoptic = SYNOPTIC.computeIfAbsent(server,
                s -> new SurfaceWind.Synoptic(s.getSeed() ^ s.dimension().location().hashCode()));
        // Converts game ticks to seconds at 20 ticks per second for the synoptic model.
        double t = level.getGameTime() * 0.05;
        // Clamping keeps the speed in the constructor's accepted range even if speedFactor pushes
        // it past 30 m/s.
        return new Reference(Math.clamp(base * synoptic.speedFactor(t), 0.0, 30.0), synoptic.direction(t));
    }

    /** Installs a manual override and sends it without waiting for the next sample. */
    public static void setOverride(ServerLevel level, Reference wind) {
        // Passing null clears the override; save then writes no keys, and the computed wind
        // resumes.
        Saved saved = Saved.of(level);
        saved.override = wind;
        saved.setDirty();
        // Broadcasts immediately and records the value in SENT, so the next tick check compares
        // against it.
        sync(level);
    }

    public static Reference override(ServerLevel level) { return Saved.of(level).override; }

    /** Drops the cached terrain analysis of a level. */
    static void forget(Level level) {
        // After clearing, the next lookup for each cell and sector runs analyse again.
        Map<Long, Upwind> cache = CACHES.get(level);
        if (cache != null) cache.clear();
    }

    /** Deterministic mean horizontal wind, without turbulence. */
    public static Vec3d mean(Level level, double x, double y, double z) {
        Reference ref = reference(level);
        // Calm short-circuits before any chunk or block access.
        if (ref.speedMps() == 0.0) return Vec3d.ZERO;
        // Speed is blended over the two nearest sectors, while the direction uses the exact
        // reference angle.
        double speed = speed(level, ref, x, y, z);
        return new Vec3d(speed * ref.directionX(), 0.0, speed * ref.directionZ());
    }

    /** Localized eddies around the mean. Their variance scales with local speed. */
    public static Vec3d gust(Level level, double x, double y, double z, double t) {
        Reference ref = reference(level);
        if (ref.speedMps() == 0.0) return Vec3d.ZERO;
        // Uses the nearest sector only, for the ground height and roughness that set turbulence
        // intensity.
        Upwind u = upwind(level, x, z, ref.directionRadians());
        double height = y - u.ground;
        double local = speed(level, ref, x, y, z);
        WindGusts gusts = GUSTS.computeIfAbsent(level.dimension(),
                key -> new WindGusts(key.location().hashCode() * 31L + 7L));
        // The first deviation at the reference speed normalises the sample, so scale yields eddies
        // proportional to local mean speed times the intensity.
        double sea = gusts.deviations(ref.speedMps())[0];
        // Also catches a NaN deviation, since the negated comparison is true for NaN.
        if (!(sea > 0.0) || local <= 0.0) return Vec3d.ZERO;
        double scale = SurfaceWind.intensity(height, u.z0, u.displacement)
                * local / sea;
        double ex = ref.directionX(), ez = ref.directionZ();
        double[] g = new double[2];
        // Samples in the wind-aligned frame with the along-wind coordinate as position; g[0] is
        // along-wind and g[1] cross-wind, rotated back into world X and Z below.
        gusts.sample(ref.speedMps(), t, x * ex + z * ez, g);
        return new Vec3d(scale * (g[0] * ex - g[1] * ez), 0.0,
                scale * (g[0] * ez + g[1] * ex));
    }

    /** Diagnostic values for gameplay probes and operator HUDs. */
    public record Details(double heightM, double roughnessM, double canopyM,
                          double hillSpeedUp, double shelter, double meanMps) {
    }

    /** Samples the same upwind terrain analysis used by the complete field. */
    public static Details describe(Level level, double x, double y, double z) {
        // Mirrors the inputs of speed(Upwind, ...) but uses the nearest sector, so height,
        // roughness, hill and shelter can differ slightly from the blended meanMps.
        Reference ref = reference(level);
        Upwind u = upwind(level, x, z, ref.directionRadians());
        double height = y - u.ground;
        // Shelter is the smallest factor over all upwind obstacles standing more than half a block
        // above y; 1.0 means unsheltered.
        double share = 1.0;
        for (int i = 0; i < SAMPLES; i++) {
            double above = u.tops[i] - y;
            if (above > 0.5) {
                share = Math.min(share, SeaWind.shelter((i + 1) * STEP / above, u.trees[i]));
            }
        }
        return new Details(height, u.z0, u.canopy, SurfaceWind.hillSpeedUp(
                u.hillHeight, u.halfLength, height, u.crestShare), share,
                mean(level, x, y, z).length());
    }

    /** Complete near-surface wind: upwind terrain mean, gusts, and lift fields. */
    public static Vec3d at(Level level, double x, double y, double z, double t) {
        // Each component calls reference and the terrain analysis again; repeated lookups reuse
        // cached Upwind entries within their lifetime.
        return mean(level, x, y, z).add(gust(level, x, y, z, t))
                .add(new Vec3d(0.0, vertical(level, x, y, z, t), 0.0));
    }

    /**
     * Local vertical air velocity from ridge lift and sun-driven convection.
     * Thermals are deterministic and advected by the mean wind.
     */
    public static double vertical(Level level, double x, double y, double z, double t) {
        Reference ref = reference(level);
        Upwind u = upwind(level, x, z, ref.directionRadians());
        double height = y - u.ground;
        // Points more than half a block below the analysed ground get no vertical wind at all, not
        // even thermals.
        if (height < -0.5) return 0.0;
        double w = 0.0;
        // Ridge lift needs both wind and a nonzero secant slope from analyse.
        if (ref.speedMps() > 0.0 && u.slope != 0.0) {
            double local = speed(level, ref, x, y, z);
            w += FlightAtmosphere.ridgeLift(local, u.slope, height,
                    u.halfLength > 0.0 ? u.halfLength : LIFT_LENGTH);
        }
        return w + thermal(level, ref, x, height, z, t);
    }

    private static double thermal(Level level, Reference ref, double x, double height,
                                  double z, double t) {
        // Same gate as the computed reference: no thermals in gametests or in dimensions without
        // open sky.
        if (GAMETESTS || !level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            return 0.0;
        }
        // The sun factor is positive only while the time-of-day fraction lies within a quarter of
        // 0, and rain scales it down to zero at full rain.
        double sun = Math.cos(level.getTimeOfDay(1.0f) * 2.0f * Math.PI)
                * (1.0f - level.getRainLevel(1.0f));
        if (sun <= 0.0 || height <= 0.0) return 0.0;

        double wStar = FlightAtmosphere.convectiveVelocity(
                HEAT_FLUX * sun, THERMAL_LAYER, 300.0);
        /* Shift into the drifting lattice frame; thermals whose source lies
         * over water are skipped. */
        double drift = SurfaceWind.reference(ref.speedMps(), 200.0) * t;
        // Moves the query point back by the drift distance, the reference-wind speed at 200 m
        // times t, into the frame where the thermal lattice is fixed.
        double fx = x - drift * ref.directionX();
        double fz = z - drift * ref.directionZ();
        // Lattice cell of the shifted point; the loops check it and its eight neighbours, so
        // thermals up to one cell away are found.
        int ci = Mth.floor(fx / THERMAL_CELL);
        int cj = Mth.floor(fz / THERMAL_CELL);

        // Seeded from the dimension id only, so thermal positions repeat for the same dimension in
        // every world.
        long seed = level.dimension().location().hashCode();
        double w = 0.0;
        for (int i = ci - 1; i <= ci + 1; i++) {
            for (int j = cj - 1; j <= cj + 1; j++) {
                // Mixes the seed and the cell indices into a per-cell seed; the order of the three
                // nextDouble draws below fixes x, z and phase, and reordering them moves every
                // thermal.
                long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL
                        + j * 0x165667B19E3779F9L;
                SplittableRandom random = new SplittableRandom(h);
                // Each thermal lies in the middle 60% of its cell, between 0.2 and 0.8 of the cell
                // width on each axis.
                double tx = (i + 0.2 + 0.6 * random.nextDouble()) * THERMAL_CELL;
                double tz = (j + 0.2 + 0.6 * random.nextDouble()) * THERMAL_CELL;
                // Phase is t/THERMAL_LIFE plus a per-cell offset, modulo 1; for t=600 and offset
                // 0.3 it is 0.8, giving strength sin²(0.8π) ≈ 0.35.
                double life = (t / THERMAL_LIFE + random.nextDouble()) % 1.0;
                /* Broad rise/decay window keeps updraft C1 continuous. */
                double strength = Math.pow(Math.sin(Math.PI * life), 2.0);
                double r = Math.hypot(fx - tx, fz - tz);
                // Skips thermals farther than three plume radii at this height.
                if (r > 3.0 * FlightAtmosphere.thermalRadius(height, THERMAL_LAYER)) continue;
                // Converts the lattice position back into world coordinates to read the ground
                // under the thermal.
                Column source = column(level, tx + drift * ref.directionX(),
                        tz + drift * ref.directionZ());
                // 0.0002 is the roughness that column assigns only to water, so this drops
                // thermals rooted on water; unloaded sources yield null and still count.
                if (source != null && source.z0() == 0.0002) continue;
                w += strength * FlightAtmosphere.thermalUpdraft(wStar, r, height,
                        THERMAL_LAYER);
            }
        }
        return w;
    }

    /** Blends 5° reference sectors so gradual direction changes obtain fetch effects. */
    private static double speed(Level level, Reference ref, double x, double y, double z) {
        // Fractional sector index; for example 0.3 rad gives 3.438, so sectors 3 and 4 are blended
        // with weights 0.562 and 0.438.
        double sectors = ref.directionRadians() / (2.0 * Math.PI) * SECTORS;
        double f = sectors - Math.floor(sectors);
        // floorMod wraps negative directions: -0.1 rad gives -1.146 and floor -2, so sectors 70
        // and 71 are blended with weight 0.854 on 71.
        int s0 = Math.floorMod((int) Math.floor(sectors), SECTORS);
        int s1 = (s0 + 1) % SECTORS;
        return (1.0 - f) * speed(upwind(level, x, z, s0), ref, y)
                + f * speed(upwind(level, x, z, s1), ref, y);
    }

    /** Combines roughness, displacement height, hill speed-up and shelter. */
    private static double speed(Upwind u, Reference ref, double y) {
        // Height above the analysed ground; below -0.5 the point is treated as inside terrain and
        // gets no wind.
        double height = y - u.ground;
        if (height < -0.5) return 0.0;
        double base = SurfaceWind.speed(ref.speedMps(), height, u.z0, u.displacement, u.canopy);
        double hill = SurfaceWind.hillSpeedUp(u.hillHeight, u.halfLength, height, u.crestShare);
        double share = 1.0;
        // Sample i lies (i+1)*STEP blocks upwind; an obstacle top 10 blocks above y at i=4 lies 20
        // blocks away and gives a ratio of 2, passed with that column's tree flag.
        for (int i = 0; i < SAMPLES; i++) {
            double above = u.tops[i] - y;
            if (above > 0.5) {
                share = Math.min(share, SeaWind.shelter((i + 1) * STEP / above, u.trees[i]));
            }
        }
        // Hill speed-up adds to 1 and shelter, at most 1, multiplies the result.
        return base * (1.0 + hill) * share;
    }

    /** One terrain sector: local roughness, displacement, and windward ridge samples. */
    private record Upwind(double ground, double canopy, double displacement, double z0,
                          double hillHeight, double halfLength, double crestShare,
                          float[] tops, boolean[] trees, double slope, long tick) {
    }

    /**
     * One block column: ground surface height, top of the canopy or ground, roughness length, and
     * canopy depth in blocks.
     */
    private record Column(double ground, double top, double z0, double canopy) {
    }

    private static Upwind upwind(Level level, double x, double z, double direction) {
        // Rounds to the nearest sector, unlike speed(level, ...), which interpolates between two
        // neighbours.
        double sectors = direction / (2.0 * Math.PI) * SECTORS;
        return upwind(level, x, z, Math.floorMod((int) Math.round(sectors), SECTORS));
    }

    private static Upwind upwind(Level level, double x, double z, int sector) {
        int cx = Mth.floor(x / CELL);
        int cz = Mth.floor(z / CELL);
        // Packs the cell x and z into 26 bits each and the sector above bit 52; cell coordinates
        // beyond the 26-bit range alias to the same key.
        long key = (cx & 0x3ffffffL) | ((cz & 0x3ffffffL) << 26)
                | ((long) sector << 52);
        Map<Long, Upwind> cache = CACHES.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
        long now = level.getGameTime();
        Upwind u = cache.get(key);
        // Entries stamped later than the current game time also count as stale and are recomputed.
        if (u != null && now - u.tick() < CACHE_TICKS && now >= u.tick()) {
            return u;
        }
        if (cache.size() > CACHE_LIMIT) cache.clear();
        // Analysed at the cell centre along the sector's own direction, so every point in the cell
        // shares one result per sector.
        u = analyse(level, (cx + 0.5) * CELL, (cz + 0.5) * CELL,
                sector * 2.0 * Math.PI / SECTORS, now);
        cache.put(key, u);
        return u;
    }

    private static Upwind analyse(Level level, double x, double z, double direction, long tick) {
        // Unit vector pointing downwind; upwind samples step along its negative.
        double ex = Math.cos(direction);
        double ez = Math.sin(direction);
        Column here = column(level, x, z);
        // An unloaded centre falls back to sea level and no canopy, with default roughness 0.03
        // below.
        double ground = here == null ? level.getSeaLevel() : here.ground();
        double canopy = here == null ? 0.0 : here.canopy();

        /* One scan of the upwind fetch collects roughness, obstacle tops and
         * ground heights; roughness is weighted by exponential distance decay. */
        double[] z0 = new double[SAMPLES + 1];
        // Index 0 is the local column with weight 1; indices 1 to 64 are upwind samples 4 to 256
        // blocks away.
        double[] weight = new double[SAMPLES + 1];
        z0[0] = here == null ? 0.03 : here.z0();
        weight[0] = 1.0;
        float[] tops = new float[SAMPLES];
        boolean[] trees = new boolean[SAMPLES];
        double[] groundUp = new double[SAMPLES + 1];
        groundUp[0] = ground;
        for (int i = 1; i <= SAMPLES; i++) {
            double s = i * STEP;
            Column c = column(level, x - ex * s, z - ez * s);
            // Unloaded upwind columns copy the local ground and roughness, so they add no hill,
            // shelter or tree.
            if (c == null) c = new Column(ground, ground, z0[0], 0.0);
            z0[i] = c.z0();
            weight[i] = Math.exp(-s / FOOTPRINT);
            tops[i - 1] = (float) c.top();
            // Marked as tree shelter when the column's canopy is deeper than one block.
            trees[i - 1] = c.canopy() > 1.0;
            groundUp[i] = c.ground();
        }
        double effective = SurfaceWind.effectiveRoughness(z0, weight);
        // Displacement is 70% of canopy depth for canopies of two blocks or more, for example 7
        // for a 10-block canopy.
        double displacement = canopy >= 2.0 ? 0.7 * canopy : 0.0;

        /* Hill height is the drop to the lowest upwind ground; the half-length
         * is where the ground first falls to half of it. */
        double lowest = ground;
        // Index 0 holds the local ground, so the hill is zero when no upwind ground is lower.
        for (double g : groundUp) lowest = Math.min(lowest, g);
        double hill = ground - lowest;
        double half = 0.0, crest = 0.0;
        // Example: a local ground of 80 with lowest 70 gives hill 10, and half is the first upwind
        // distance where ground is at or below 75.
        if (hill >= LEAST_HILL) {
            for (int i = 1; i <= SAMPLES; i++) {
                if (groundUp[i] <= ground - hill / 2.0) {
                    half = i * STEP;
                    break;
                }
            }
            // Highest rise of downwind ground over the local ground, within the half-length and at
            // most 128 blocks; a 4-block rise on a 10-block hill gives crestShare 0.6, and a rise
            // above the hill clamps it to 0.
            double rise = 0.0;
            for (double s = STEP; s <= Math.min(half, REACH / 2.0); s += STEP) {
                Column c = column(level, x + ex * s, z + ez * s);
                if (c != null) rise = Math.max(rise, c.ground() - ground);
            }
            crest = Math.clamp(1.0 - rise / hill, 0.0, 1.0);
        }

        /* Slope as a secant between the cells one step downwind and upwind. */
        Column down = column(level, x + ex * STEP, z + ez * STEP);
        // Ground one step ahead minus ground one step behind, over 8 blocks: 84 ahead and 80
        // behind give 0.5, positive where terrain rises downwind; groundUp[1] may be the local
        // ground copied in for an unloaded column.
        double slope = here == null || down == null
                ? 0.0 : (down.ground() - groundUp[1]) / (2.0 * STEP);
        // A hill below LEAST_HILL leaves half at 0, and the reported hill height is then 0 as
        // well.
        return new Upwind(ground, canopy, displacement, effective,
                half > 0.0 ? hill : 0.0, half, crest, tops, trees, slope, tick);
    }

    private static Column column(Level level, double x, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // Null for unloaded chunks, so callers choose their own fallback rather than reading
        // terrain that isn't loaded.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return null;

        /* Scan down from the heightmap through leaves to the ground, bounded
         * by CANOPY_SCAN blocks. */
        int highest = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // The heightmap gives the y above the topmost motion-blocking block, so the scan starts on
        // that block.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, highest - 1, bz);
        int ground = highest;
        int top = Integer.MIN_VALUE;
        // The first leaf block sets the canopy top, and the first non-leaf, non-barrier block that
        // blocks motion or holds fluid sets the ground one above it; if none is found within 32
        // blocks, ground stays at the heightmap height.
        for (int i = 0; i < CANOPY_SCAN && pos.getY() > level.getMinBuildHeight(); i++) {
            BlockState state = level.getBlockState(pos);
            boolean leaves = state.is(BlockTags.LEAVES);
            if (leaves && top == Integer.MIN_VALUE) top = pos.getY() + 1;
            if (!leaves && !state.isAir() && !state.is(Blocks.BARRIER)
                    && (state.blocksMotion() || !state.getFluidState().isEmpty())) {
                ground = pos.getY() + 1;
                break;
            }
            pos.move(0, -1, 0);
        }
        // Without leaves, top equals ground, so the canopy depth is zero.
        if (top == Integer.MIN_VALUE) top = ground;

        // Reuses the mutable position to read the block just under the ground surface, which
        // decides water and roughness.
        BlockState below = level.getBlockState(pos.set(bx, ground - 1, bz));
        double canopy = Math.max(0, top - ground);
        // Water wins over every other surface, even under a canopy.
        if (below.getFluidState().is(FluidTags.WATER)) {
            /* The water surface sits below the top of its block. */
            return new Column(ground - 1 + 0.8888888888888888,
                    top, 0.0002, canopy);
        }
        double z0;
        // Canopy takes precedence over the surface block; roughness is a tenth of canopy depth
        // bounded to 0.25–2.0, so 3 blocks gives 0.3 and 30 gives 2.0.
        if (canopy >= 2.0) {
            z0 = Math.clamp(0.1 * canopy,
                    0.25, 2.0);
        } else if (below.is(BlockTags.SAND) || below.is(BlockTags.SNOW) || below.is(BlockTags.ICE)
                || below.is(SMOOTH)) {
            // Sand, snow, ice and smooth-tagged blocks are checked before the man-made test, so a
            // block matching both gets 0.005.
            z0 = 0.005;
        } else if (manMade(below)) {
            z0 = 0.5;
        } else {
            z0 = 0.03;
        }
        return new Column(ground, top, z0, canopy);
    }

    /** Aerodynamically smooth, non-open terrain, such as compact road block. */
    public static final TagKey<Block> SMOOTH = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("aerocore", "smooth"));

    /** Coarse building classification by construction materials' sound/type tags. */
    private static boolean manMade(BlockState state) {
        // Matches planks, wool, stone bricks, slabs and stairs by tag, and glass, metal or copper
        // by sound type.
        SoundType sound = state.getSoundType();
        return state.is(BlockTags.PLANKS) || state.is(BlockTags.WOOL)
                || sound == SoundType.GLASS || sound == SoundType.METAL
                || sound == SoundType.COPPER || state.is(BlockTags.STONE_BRICKS)
                || state.is(BlockTags.SLABS) || state.is(BlockTags.STAIRS);
    }

    /** Per-dimension manual override. Wind field remains fully recomputable state. */
    public static final class Saved extends SavedData {
        private static final String NAME = "aerocore_world_wind";
        private static final SavedData.Factory<Saved> FACTORY =
                new SavedData.Factory<>(Saved::new, Saved::load, null);

        /**
         * Null means no override; package-private so setOverride and load assign it directly.
         */
        Reference override;

        static Saved of(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
        }

        private static Saved load(CompoundTag tag, HolderLookup.Provider registries) {
            Saved saved = new Saved();
            // Stored values outside the Reference range are discarded, so a bad save loads as no
            // override instead of failing; a missing Direction reads as 0.
            if (tag.contains("Speed")) {
                try {
                    saved.override = new Reference(tag.getDouble("Speed"), tag.getDouble("Direction"));
                } catch (IllegalArgumentException ignored) {
                    saved.override = null;
                }
            }
            return saved;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Nothing is written without an override, so clearing it removes both keys at the next
            // save.
            if (override != null) {
                tag.putDouble("Speed", override.speedMps());
                tag.putDouble("Direction", override.directionRadians());
            }
            return tag;
        }
    }

    public record WindPayload(ResourceLocation dimension, double speedMps, double directionRadians)
            implements CustomPacketPayload {
        public static final Type<WindPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("aerocore", "world_wind"));

        /**
         * Field order here defines the wire format: dimension id, then speed, then direction as
         * doubles.
         */
        public static final StreamCodec<FriendlyByteBuf, WindPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, WindPayload::dimension,
                        ByteBufCodecs.DOUBLE, WindPayload::speedMps,
                        ByteBufCodecs.DOUBLE, WindPayload::directionRadians,
                        WindPayload::new);

        @Override
        public Type<WindPayload> type() { return TYPE; }
    }

    /**
     * Runs on the client with server data; values the Reference constructor rejects are dropped,
     * keeping the dimension's previous wind.
     */
    public static void accept(WindPayload payload) {
        try {
            CLIENT.put(ResourceKey.create(Registries.DIMENSION,
                    payload.dimension()), new Reference(payload.speedMps(), payload.directionRadians()));
        } catch (IllegalArgumentException ignored) {
            /* Out-of-range wind values are ignored. */
        }
    }

    /**
     * Empties every client dimension wind, so reference returns calm until new packets arrive.
     */
    public static void clearClient() { CLIENT.clear(); }

    private static WindPayload payload(ServerLevel level) {
        // Uses the server-side reference, so overrides and computed wind travel the same path.
        Reference r = reference(level);
        return new WindPayload(level.dimension().location(), r.speedMps(), r.directionRadians());
    }

    static void sync(ServerLevel level) {
        WindPayload p = payload(level);
        // Recorded before sending, so the tick check measures later change against this exact
        // value.
        SENT.put(level, new Reference(p.speedMps(), p.directionRadians()));
        PacketDistributor.sendToPlayersInDimension(level, p);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Server levels only, and only on ticks whose game time is a multiple of 20.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % SYNC_TICKS != 0L) return;
        Reference now = reference(level);
        Reference sent = SENT.get(level);
        // Resends when nothing was sent yet, or on a speed or wrapped direction change beyond the
        // thresholds; a sent direction of 359° and a current 1° differ by 2° after wrapping and
        // trigger a sync.
        if (sent == null
                || Math.abs(now.speedMps() - sent.speedMps()) > SYNC_SPEED * Math.max(1.0, sent.speedMps())
                || Math.abs(Mth.wrapDegrees(Math.toDegrees(now.directionRadians()
                - sent.directionRadians()))) > Math.toDegrees(SYNC_ANGLE)) {
            sync(level);
        }
    }

    private static void send(ServerPlayer player) {
        // Targets one player and leaves SENT unchanged, since it carries the same current value.
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayer(player, payload(level));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, dimension change and respawn each send the wind of the player's current dimension
        // without waiting for a change.
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }
}
