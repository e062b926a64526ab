package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.CoastalWaves;
import dev.mcmod.aerocore.api.SeaSpectrum;
import dev.mcmod.aerocore.api.SeaWind;
import dev.mcmod.aerocore.api.SurfaceWind;
import dev.mcmod.aerocore.api.WaveField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Natural-ocean regions: open-sky sea-level water around players gets wave regions of its own,
 * built through the same region API as user-built seas. Each region's sea state comes from the
 * surveyed upwind fetch and local depth, both snapped to power-of-two classes, so spectra can be
 * cached and shared. Regions out of every player's reach, or whose wind has turned too far, are
 * dropped; players standing near the edge of a natural region get it rebuilt around them.
 */
@SuppressWarnings({"DataFlowIssue", "deprecation"})
@EventBusSubscriber(modid = "aerocore")
public final class NaturalSeas {
    /** How often, in ticks, natural regions are re-evaluated. */
    private static final int CHECK_TICKS = 40;
    private static final int SEA_COMPONENTS = 32;
    /** Wind directions are snapped to sectors of this width. */
    private static final double SECTOR = Math.toRadians(15);
    /** Wind turn beyond which a natural region's sea direction no longer holds. */
    private static final double TURN = Math.toRadians(30);

    // Regions that would be smaller than this are not built.
    private static final double MIN_RADIUS = 48;
    /** Margin inside a region's edge within which a player is considered well inside it. */
    private static final double RECENTRE = 64;
    /** Distance beyond a natural region's edge within which a player keeps it alive. */
    private static final double KEEP = 64;
    // Half-width of the water search around a player.
    private static final double SEARCH = 32;
    // Radius around the player over which the fetch median is taken.
    private static final double NEAR = 32;
    // Largest vertical distance from sea level at which a player triggers a build.
    private static final double MAX_ABOVE = 64;
    private static final int SURVEY_DEPTH = 32;
    // Upwind walk cap, in blocks. It is also the value used for open ocean running into unloaded
    // chunks.
    private static final double MAX_FETCH = 16000;
    private static final double SPREADING = 4;
    private static final double DESIGN_WIND = WaveRegion.Wind.WEATHER_DEFAULTS[2];

    public static double seaWind(ServerLevel level) {
        return SurfaceWind.overWater(WorldWind.reference(level).speedMps());
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % CHECK_TICKS != 0L)
            return;
        WaveRegions seas = WaveRegions.of(level);
        var natural = seas.regions().stream().filter(WaveRegion::natural).toList();
        // With natural seas off, or in a dimension without open sky, every natural region is
        // removed.
        if (!seas.naturalSeas() || !level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            if (!natural.isEmpty()) seas.setNatural(level, List.of());
            return;
        }
        var weather = WorldWind.reference(level);
        var keep = new ArrayList<WaveRegion>();
        for (var region : natural) {
            // A region survives while any player is within KEEP of its edge.
            boolean near = level.players().stream().anyMatch(p -> Math.hypot(
                            p.getX() - region.centerX(), p.getZ() - region.centerZ()) < region.radiusM() + KEEP);
            // Winds under 1 m/s and regions without a sea never count as turned. wrapDegrees keeps
            // the difference in -180..180, so 350° against 10° is 20°.
            boolean aligned = weather.speedMps() < 1
                    || region.sea() == null
                    || Math.abs(net.minecraft.util.Mth.wrapDegrees(Math.toDegrees(
                            weather.directionRadians() - region.sea().directionRadians())))
                            <= Math.toDegrees(TURN);
            if (near && aligned) keep.add(region);
        }
        for (var player : level.players()) {
            double x = player.getX();
            double z = player.getZ();
            boolean inside = false;
            WaveRegion nearest = null;
            // This includes regions created earlier in this tick, so a second player beside the
            // first reuses that region.
            for (var region : current(seas, keep)) {
                double distance = Math.hypot(x - region.centerX(), z - region.centerZ());
                if (distance < region.radiusM() - RECENTRE) {
                    inside = true;
                    break;
                }
                // The last natural region in the list whose edge band holds the player is the one
                // rebuilt.
                if (region.natural() && distance < region.radiusM()) nearest = region;
            }
            if (inside) continue;
            double still = stillSurface(level, player);
            if (!Double.isNaN(still)) {
                // It is removed first so it cannot appear twice. It is put back if no replacement
                // is built.
                if (nearest != null) keep.remove(nearest);
                var created = build(level, seas, keep, x, z, still, weather, nearest);
                if (created != null) keep.add(created);
                else if (nearest != null) keep.add(nearest);
            }
        }
        seas.setNatural(level, keep);
    }

    /**
     * Still surface of open-sky source water at sea level near the player, or NaN when the player
     * is too far above or below sea level or no such water is found.
     */
    private static double stillSurface(ServerLevel level, ServerPlayer player) {
        // Sea level minus one is the topmost water block.
        int y = level.getSeaLevel() - 1;
        if (Math.abs(player.getY() - y) > MAX_ABOVE) return Double.NaN;
        var water = new WorldWaterSampler(level);
        var pos = new BlockPos.MutableBlockPos();
        // This scans a 9 × 9 grid of 8-block steps within ±SEARCH and takes the first match.
        for (double dx = -SEARCH; dx <= SEARCH; dx += 8)
            for (double dz = -SEARCH; dz <= SEARCH; dz += 8) {
                pos.set(net.minecraft.util.Mth.floor(player.getX() + dx),
                        y, net.minecraft.util.Mth.floor(player.getZ() + dz));
                // Unloaded chunks are skipped rather than loaded.
                if (!level.hasChunkAt(pos) || !level.getFluidState(pos).is(FluidTags.WATER)
                        || !level.getFluidState(pos).isSource() || !level.canSeeSky(pos.above())) continue;
                double still = water.stillSurface(pos.immutable());
                if (!Double.isNaN(still)) return still;
            }
        return Double.NaN;
    }

    private static WaveRegion build(ServerLevel level, WaveRegions seas, List<WaveRegion> keep,
                                    double x, double z, double still, WorldWind.Reference weather,
                                    WaveRegion previous) {
        // Centre snaps to the 8-block grid, so x = 103 gives round(12.875) * 8 = 104.
        double centerX = Math.round(x / 8.0) * 8.0, centerZ = Math.round(z / 8.0) * 8.0;
        double radius = 128;
        for (var region : current(seas, keep)) {
            if (region == previous) continue;
            // The radius shrinks to stay one block clear of every other region's edge. The region
            // being replaced is skipped because it is about to go.
            radius = Math.min(radius, Math.hypot(centerX - region.centerX(), centerZ - region.centerZ())
                    - region.radiusM() - 1);
        }
        if (radius < MIN_RADIUS) return null;

        // The old sea direction is kept while the wind stays within TURN of it. Otherwise the wind
        // is snapped to a 15° sector, so 52° becomes 45°.
        double toward = previous != null && previous.sea() != null && Math.abs(net.minecraft.util.Mth.wrapDegrees(
                Math.toDegrees(weather.directionRadians() - previous.sea().directionRadians()))) <= Math.toDegrees(TURN)
                ? previous.sea().directionRadians()
                : Math.round(weather.directionRadians() / SECTOR) * SECTOR;
        var survey = WaveRegions.survey(level, centerX, centerZ, radius, still, SURVEY_DEPTH);
        double upwind = openWaterBeyond(level, survey, x, z, still, toward);
        var depths = survey.depths(10000.0);
        var coastal = CoastalWaves.fetches(survey.spacing(), survey.nx(), survey.nz(), depths, toward, upwind);
        double observedFetch = near(survey, coastal, x, z, NEAR);
        double observedDepth = nearDepth(survey, x, z, 16);
        if (Double.isNaN(observedFetch)) return null;
        // Fetch class is round(log2 fetch) clamped to 4..14. For example, 3000 m gives log2 ≈
        // 11.55, class 12 and a fetch of 4096.
        int fetchClass = Math.clamp(Math.round(Math.log(Math.max(observedFetch, 1)) / Math.log(2)), 4, 14);
        // Depth class 6 stands for deep water.
        int seaDepth = Double.isFinite(observedDepth) && observedDepth < 48.0
                ? Math.clamp(Math.round(Math.log(Math.max(observedDepth, 1)) / Math.log(2)), 0, 5) : 6;
        double fetch = Math.pow(2, fetchClass);
        double depth = seaDepth == 6 ? Double.POSITIVE_INFINITY : Math.pow(2, seaDepth);
        double surfaceWind = SurfaceWind.overWater(DESIGN_WIND);
        double[] state = SeaWind.sea(surfaceWind, fetch, depth);
        // The negated test also rejects a NaN height.
        if (!(state[0] > 0.005)) return null;
        double gamma = SeaSpectrum.recommendedGamma(state[0], state[1]);
        // There are 24 sectors. floorMod maps negative directions into 0..23, so -15° falls in bin
        // 23.
        int directionBin = Math.floorMod((int) Math.round(toward / SECTOR),
                (int) Math.round(2 * Math.PI / SECTOR));
        // Wind speed is absent from the key because every spectrum uses DESIGN_WIND. The exact
        // direction bits keep regions with different directions from sharing a field.
        String key = level.getSeed() + "/" + fetchClass + "/" + seaDepth
                + "/" + directionBin + "/" + Double.doubleToLongBits(toward);
        WaveField shared;
        // The map is access-ordered, so even a lookup reorders it and every access must hold this
        // lock.
        synchronized (SPECTRA) {
            // The synthesis seed comes from the key, so the same key always yields the same field.
            shared = SPECTRA.computeIfAbsent(key, k -> SeaSpectrum.synthesize(state[0], state[1], gamma,
                    toward, SPREADING, depth, SEA_COMPONENTS,
                    k.hashCode() * 6364136223846793005L + 1442695040888963407L));
        }
        var model = new WaveRegion.Sea(state[0], state[1], gamma, toward, SPREADING,
                surfaceWind, upwind, fetch);
        WaveRegion region;
        try {
            region = new WaveRegion(centerX, centerZ, radius, still, shared,
                    model, survey, WaveRegion.Wind.CALM).markNatural();
        } catch (IllegalArgumentException boundary) {
            return null;
        }
        // The spectrum uses the fixed design wind. The live sea wind only sets the target scale.
        double target = SeaState.target(model, seaWind(level), depth);
        // A rebuild that serves the same spectrum keeps the old region's current scale.
        region.setScale(previous != null && previous.waves().equals(shared) ? previous.scale() : target);
        return region;
    }

    private static double near(WaveRegion.Survey survey, double[] fetch, double x, double z, double radius) {
        var inside = new ArrayList<Double>();
        var surveyed = new ArrayList<Double>();
        for (int i = 0; i < survey.nx(); i++) for (int j = 0; j < survey.nz(); j++) {
            double value = fetch[i * survey.nz() + j];
            if (!Double.isNaN(value)) {
                surveyed.add(value);
                if (Math.hypot(survey.x0() + i * survey.spacing() - x,
                        survey.z0() + j * survey.spacing() - z) <= radius)
                    inside.add(value);
            }
        }
        // With no surveyed node within reach, the median of the whole survey is used instead.
        var values = inside.isEmpty() ? surveyed : inside;
        if (values.isEmpty()) return Double.NaN;
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        // For an even count this takes the upper of the two middle values.
        return sorted[sorted.length / 2];
    }

    private static double nearDepth(WaveRegion.Survey survey, double x, double z, double radius) {
        var values = new ArrayList<Double>();
        for (int i = 0; i < survey.nx(); i++) for (int j = 0; j < survey.nz(); j++) {
            if (Math.hypot(survey.x0() + i * survey.spacing() - x,
                    survey.z0() + j * survey.spacing() - z) > radius) continue;
            short depth = survey.depthDm(i * survey.nz() + j);
            // -1 marks no water, 32767 unbounded depth.
            if (depth != -1)
                values.add(depth == 32767 ? Double.POSITIVE_INFINITY : depth / 10.0);
        }
        if (values.isEmpty()) return Double.NaN;
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        return sorted[sorted.length / 2];
    }

    /**
     * Length of water past the survey edge, walked upwind from (x, z) at the still surface.
     * Running into unloaded chunks after ocean water counts as the maximum fetch.
     */
    private static double openWaterBeyond(ServerLevel level, WaveRegion.Survey survey,
                                          double x, double z, double stillY, double heading) {
        // The heading points downwind, so its negation walks upwind.
        double dx = -Math.cos(heading), dz = -Math.sin(heading);
        double maxX = survey.x0() + (survey.nx() - 1) * survey.spacing();
        double maxZ = survey.z0() + (survey.nz() - 1) * survey.spacing();
        // Walk upwind to the survey edge first.
        double entry = 0;
        // This advances in half-block steps until the point leaves the survey bounds. A start
        // outside the bounds gives entry 0.
        while (x + entry * dx >= survey.x0() && x + entry * dx <= maxX
                && z + entry * dz >= survey.z0() && z + entry * dz <= maxZ) entry += 0.5;
        // The epsilon keeps a surface lying exactly on a block boundary in the water block below
        // it.
        int y = net.minecraft.util.Mth.floor(stillY - 1.0e-6);
        var cursor = new BlockPos.MutableBlockPos();
        BlockPos lastWet = null;
        for (double step = 0; step < MAX_FETCH; step += 2) {
            cursor.set(net.minecraft.util.Mth.floor(x + (entry + step) * dx), y,
                    net.minecraft.util.Mth.floor(z + (entry + step) * dz));
            // On reaching unloaded chunks, the maximum fetch is counted only if the last water
            // block was in an ocean biome.
            if (!level.hasChunkAt(cursor)) return lastWet != null
                    && level.getBiome(lastWet).is(net.minecraft.tags.BiomeTags.IS_OCEAN) ? MAX_FETCH : step;
            if (!level.getFluidState(cursor).is(FluidTags.WATER)) return step;
            lastWet = cursor.immutable();
        }
        return MAX_FETCH;
    }

    /** Builds a natural region at a point, with no existing natural regions kept. */
    static WaveRegion buildAt(ServerLevel level, double x, double z, double still) {
        // Only user-built regions limit the radius here.
        return build(level, WaveRegions.of(level), List.of(), x, z, still,
                WorldWind.reference(level), null);
    }

    // Access order plus removeEldestEntry gives an LRU cache of at most 64 spectra.
    private static final Map<String, WaveField> SPECTRA =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, WaveField> eldest) {
                    return size() > 64;
                }
            };

    /** Built regions plus the natural regions kept so far, including ones created this tick. */
    private static List<WaveRegion> current(WaveRegions seas, List<WaveRegion> keep) {
        var all = new ArrayList<WaveRegion>();
        // Natural regions from the level are replaced by the kept list, so regions dropped this
        // tick no longer limit the radius.
        for (var region : seas.regions()) if (!region.natural()) all.add(region);
        all.addAll(keep);
        return all;
    }

    /** Number of cached natural spectra. */
    static int cachedSpectra() { synchronized (SPECTRA) { return SPECTRA.size(); } }

    private NaturalSeas() {}
}
