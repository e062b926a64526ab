/*
 * Registers and runs the operator-only /waves commands, which anchor wave regions at the
 * still-water surface under the command source and then list, edit or remove them. Each create
 * path samples the water column first, builds the WaveField for the local depth, surveys the
 * surrounding water and only then registers the finished WaveRegion, so a failed build leaves the
 * registry untouched. Edits to an existing region (survey, wind) look it up at the source's
 * position and swap in a modified copy through replace. The windsea path also measures fetch over
 * the survey grid and derives the sea state from wind speed and the median fetch.
 */
package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mcmod.aerocore.api.CoastalWaves;
import dev.mcmod.aerocore.api.LinearWave;
import dev.mcmod.aerocore.api.SeaSpectrum;
import dev.mcmod.aerocore.api.SeaWind;
import dev.mcmod.aerocore.api.WaveField;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * The {@code /waves} command tree for placing and inspecting wave regions anchored at world water:
 * a single regular wave, a spectral sea state, a calm patch, or a sea derived from wind speed and
 * upwind fetch ({@link SeaWind}).
 */
public final class WaveCommands {
    /**
     * Default radius of the single-wave command when radius_m is omitted.
     */
    public static final double DEFAULT_RADIUS = 24.0;
    /** Default radius of {@code calm}, {@code sea} and {@code windsea} regions. */
    public static final double DEFAULT_SEA_RADIUS = 64.0;

    /**
     * Number of spectral components passed to SeaSpectrum.synthesize by both the sea and windsea
     * commands.
     */
    public static final int SEA_COMPONENTS = 32;
    /**
     * Spreading exponent used by sea when spreading_exponent is omitted, and always by windsea,
     * which takes no exponent argument.
     */
    public static final double DEFAULT_SPREADING = 4.0;

    /**
     * Raised when no still-water surface is found under the source, and by windsea when every
     * survey fetch is dry.
     */
    private static final SimpleCommandExceptionType NO_WATER = new SimpleCommandExceptionType(
        Component.translatable("command.aerocore.waves.no_water"));
    /**
     * Raised in place of the IllegalStateException that WaveRegions.add throws when it refuses a
     * region.
     */
    private static final SimpleCommandExceptionType LIMIT = new SimpleCommandExceptionType(
        Component.translatable("command.aerocore.waves.limit"));
    /**
     * Raised by the commands that edit the region under the source when no region is found there.
     */
    private static final SimpleCommandExceptionType NO_REGION = new SimpleCommandExceptionType(
        Component.translatable("command.aerocore.waves.no_region"));
    /**
     * Carries the derived significant height, formatted by f, so the message can show the value
     * that exceeded the ceiling.
     */
    private static final DynamicCommandExceptionType TOO_HIGH = new DynamicCommandExceptionType(
        value -> Component.translatable("command.aerocore.waves.wind_sea_too_high", value));

    /** Significant-wave-height ceiling for wind-derived states (m). */
    public static final double MAX_SIGNIFICANT_HEIGHT = 4.0;
    /**
     * Wraps the message of an IllegalArgumentException thrown while building a wave field or
     * region, so the reason reaches the player.
     */
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
        reason -> Component.translatable("command.aerocore.platform.waves.invalid", reason));

    /**
     * Holds only static command logic, so it is never instantiated.
     */
    private WaveCommands() {
    }

    /**
     * Builds the whole command tree for the caller to register; every branch requires permission
     * level 2, and each executor's return value becomes the command's result count.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.literal("waves")
            .requires(source -> source.hasPermission(2))
            .then(Commands.argument("amplitude_m", DoubleArgumentType.doubleArg(0.0, 2.0))
                .then(Commands.argument("wavelength_m", DoubleArgumentType.doubleArg(2.0, 64.0))
                    .then(Commands.argument("direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                        .executes(context -> create(context, DEFAULT_RADIUS))
                        .then(Commands.argument("radius_m", DoubleArgumentType.doubleArg(4.0, 128.0))
                            .executes(context -> create(context,
                                DoubleArgumentType.getDouble(context, "radius_m")))))))
            .then(Commands.literal("sea")
                .then(Commands.argument("significant_height_m", DoubleArgumentType.doubleArg(0.05, 4.0))
                    .then(Commands.argument("peak_period_s", DoubleArgumentType.doubleArg(1.0, 20.0))
                        .then(Commands.argument("direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                            .executes(context -> sea(context, DEFAULT_SEA_RADIUS, DEFAULT_SPREADING))
                            .then(Commands.argument("radius_m", DoubleArgumentType.doubleArg(4.0, 128.0))
                                .executes(context -> sea(context,
                                    DoubleArgumentType.getDouble(context, "radius_m"), DEFAULT_SPREADING))
                                .then(Commands.argument("spreading_exponent", DoubleArgumentType.doubleArg(1.0, 30.0))
                                    .executes(context -> sea(context,
                                        DoubleArgumentType.getDouble(context, "radius_m"),
                                        DoubleArgumentType.getDouble(context, "spreading_exponent")))))))))
            .then(Commands.literal("calm")
                .executes(context -> calm(context, DEFAULT_SEA_RADIUS))
                .then(Commands.argument("radius_m", DoubleArgumentType.doubleArg(4.0, 128.0))
                    .executes(context -> calm(context, DoubleArgumentType.getDouble(context, "radius_m")))))
            .then(Commands.literal("windsea")
                .then(Commands.argument("wind_mps", DoubleArgumentType.doubleArg(0.5, 30.0))
                    .then(Commands.argument("direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                        .executes(context -> windSea(context, Double.NaN, DEFAULT_SEA_RADIUS))
                        .then(Commands.argument("fetch_km", DoubleArgumentType.doubleArg(0.0, 1000.0))
                            .executes(context -> windSea(context,
                                DoubleArgumentType.getDouble(context, "fetch_km") * 1000.0, DEFAULT_SEA_RADIUS))
                            .then(Commands.argument("radius_m", DoubleArgumentType.doubleArg(4.0, 128.0))
                                .executes(context -> windSea(context,
                                    DoubleArgumentType.getDouble(context, "fetch_km") * 1000.0,
                                    DoubleArgumentType.getDouble(context, "radius_m"))))))))
            .then(Commands.literal("wind")
                .then(Commands.argument("speed_mps", DoubleArgumentType.doubleArg(0.0, 30.0))
                    .then(Commands.argument("direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                        .executes(WaveCommands::wind)))
                .then(Commands.literal("weather")
                    .then(Commands.argument("direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                        .executes(context -> windWeather(context, WaveRegion.Wind.WEATHER_DEFAULTS))
                        .then(Commands.argument("clear_mps", DoubleArgumentType.doubleArg(0.0, 30.0))
                            .then(Commands.argument("rain_mps", DoubleArgumentType.doubleArg(0.0, 30.0))
                                .then(Commands.argument("thunder_mps", DoubleArgumentType.doubleArg(0.0, 30.0))
                                    .executes(context -> windWeather(context, new double[] {
                                        DoubleArgumentType.getDouble(context, "clear_mps"),
                                        DoubleArgumentType.getDouble(context, "rain_mps"),
                                        DoubleArgumentType.getDouble(context, "thunder_mps")}))))))))
            .then(Commands.literal("survey")
                .executes(WaveCommands::survey)
                .then(Commands.literal("clear").executes(WaveCommands::clearSurvey)))
            .then(Commands.literal("natural")
                .then(Commands.literal("on").executes(context -> natural(context.getSource(), true)))
                .then(Commands.literal("off").executes(context -> natural(context.getSource(), false))))
            .then(Commands.literal("off")
                .executes(context -> {
                    // Removes the regions WaveRegions reports at the source's horizontal position;
                    // y plays no part.
                    CommandSourceStack source = context.getSource();
                    int removed = WaveRegions.of(source.getLevel()).removeAt(source.getLevel(),
                        source.getPosition().x, source.getPosition().z);
                    // The success message and the command result both carry the removed count,
                    // which is zero when nothing was there.
                    source.sendSuccess(() -> Component.translatable("command.aerocore.waves.removed", removed), false);
                    // Returning the count lets command blocks and execute store tell whether
                    // anything was removed.
                    return removed;
                }))
            .then(Commands.literal("clear")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Drops every region in this level and reports how many were removed.
                    int removed = WaveRegions.of(source.getLevel()).clear(source.getLevel());
                    source.sendSuccess(() -> Component.translatable("command.aerocore.waves.removed", removed), false);
                    return removed;
                }))
            .then(Commands.literal("info")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    List<WaveRegion> regions = WaveRegions.of(source.getLevel()).regions();
                    // An empty list still returns normally with a result of zero, after the "none"
                    // message.
                    if (regions.isEmpty()) {
                        source.sendSuccess(() -> Component.translatable("command.aerocore.waves.none"), false);
                    }
                    for (int i = 0; i < regions.size(); i++) {
                        // Indices are one-based to match the numbering the create commands print,
                        // which is always 1.
                        final int index = i + 1;
                        final WaveRegion region = regions.get(i);
                        // The description is built eagerly and held in a final local, because the
                        // supplier passed to sendSuccess may only capture effectively final
                        // values.
                        final Component info = describe(index, region, source.getLevel());
                        source.sendSuccess(() -> info, false);
                    }
                    return regions.size();
                }));
    }

    /**
     * Reads the single-wave arguments and anchors the region at the source's exact position; the
     * radius comes from the tree, either the default or radius_m.
     */
    private static int create(CommandContext<CommandSourceStack> context, double radius) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        WaveRegion region = create(
            source.getLevel(),
            source.getPosition().x,
            source.getPosition().y,
            source.getPosition().z,
            DoubleArgumentType.getDouble(context, "amplitude_m"),
            DoubleArgumentType.getDouble(context, "wavelength_m"),
            DoubleArgumentType.getDouble(context, "direction_degrees"),
            radius);
        // The false flag keeps the message to the sender and does not broadcast it to other
        // operators.
        source.sendSuccess(() -> describe(1, region, source.getLevel()), false);
        return 1;
    }

    /**
     * Takes a fresh seed from the level's random source, so repeated sea commands with the same
     * parameters give different phases.
     */
    private static int sea(CommandContext<CommandSourceStack> context, double radius, double spreading)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        WaveRegion region = createSea(
            source.getLevel(),
            source.getPosition().x,
            source.getPosition().y,
            source.getPosition().z,
            DoubleArgumentType.getDouble(context, "significant_height_m"),
            DoubleArgumentType.getDouble(context, "peak_period_s"),
            DoubleArgumentType.getDouble(context, "direction_degrees"),
            radius,
            spreading,
            source.getLevel().getRandom().nextLong());
        source.sendSuccess(() -> describe(1, region, source.getLevel()), false);
        return 1;
    }

    /**
     * Calm uses a field that ignores depth, so the region still records the local still-water
     * level but carries no waves.
     */
    private static int calm(CommandContext<CommandSourceStack> context, double radius) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        WaveRegion region = add(
            source.getLevel(),
            source.getPosition().x,
            source.getPosition().y,
            source.getPosition().z,
            radius,
            depth -> WaveField.NONE,
            null);
        source.sendSuccess(() -> describe(1, region, source.getLevel()), false);
        return 1;
    }

    /**
     * Finds the region covering the source's x and z; the survey, wind and weather commands all
     * fail with NO_REGION when the source is outside every region.
     */
    private static WaveRegion here(CommandSourceStack source) throws CommandSyntaxException {
        WaveRegion region = WaveRegions.of(source.getLevel()).regionAt(source.getPosition().x, source.getPosition().z);
        if (region == null) {
            throw NO_REGION.create();
        }
        return region;
    }

    /**
     * Re-runs the water survey over the existing region's footprint at its recorded still-water
     * level and replaces the region with a copy carrying the new survey.
     */
    private static int survey(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        WaveRegion old = here(source);
        WaveRegion.Survey survey = WaveRegions.survey(level, old.centerX(), old.centerZ(), old.radiusM(),
            old.stillWaterY());
        // Regions are swapped through replace rather than changed in place, so the registry sees
        // the old and new instance together.
        WaveRegions.of(level).replace(level, old, old.withSurvey(survey));
        source.sendSuccess(() -> Component.translatable("command.aerocore.waves.surveyed",
            survey.nx(), survey.nz(), f(survey.spacing()), survey.landNodes()), false);
        // The number of land nodes in the new survey is the command's result.
        return survey.landNodes();
    }

    /**
     * Replaces the region under the source with a copy whose survey is null, which describe then
     * reports as having no coast.
     */
    private static int clearSurvey(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        WaveRegion old = here(source);
        WaveRegions.of(level).replace(level, old, old.withSurvey(null));
        source.sendSuccess(() -> Component.translatable("command.aerocore.waves.survey_cleared"), false);
        return 1;
    }

    /**
     * speeds holds clear, rain and thunder wind speeds in that order, either from the three
     * arguments or from WaveRegion.Wind.WEATHER_DEFAULTS.
     */
    private static int windWeather(CommandContext<CommandSourceStack> context, double[] speeds)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        WaveRegion old = here(source);
        double degrees = DoubleArgumentType.getDouble(context, "direction_degrees");
        // The direction goes into the second slot of the four-argument constructor, between the
        // clear speed and the rain speed.
        WaveRegion.Wind wind = new WaveRegion.Wind(speeds[0], Math.toRadians(degrees), speeds[1], speeds[2]);
        WaveRegions.of(level).replace(level, old, old.withWind(wind));
        // The reply also shows wind.mean for the level's current state next to the three
        // configured speeds.
        source.sendSuccess(() -> Component.translatable("command.aerocore.waves.wind_weather_set",
            f(speeds[0]), f(speeds[1]), f(speeds[2]), f(degrees), f(wind.mean(level))), false);
        return 1;
    }

    /**
     * Toggles natural seas for the whole level; the true flag broadcasts the change to other
     * operators.
     */
    private static int natural(CommandSourceStack source, boolean on) {
        WaveRegions.of(source.getLevel()).setNaturalSeas(source.getLevel(), on);
        source.sendSuccess(() -> Component.translatable(on ? "command.aerocore.waves.natural_on"
            : "command.aerocore.waves.natural_off"), true);
        return 1;
    }

    /**
     * Sets one fixed wind speed and direction on the region under the source, through the
     * two-argument Wind constructor.
     */
    private static int wind(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        WaveRegion old = here(source);
        double speed = DoubleArgumentType.getDouble(context, "speed_mps");
        double degrees = DoubleArgumentType.getDouble(context, "direction_degrees");
        WaveRegions.of(level).replace(level, old,
            old.withWind(new WaveRegion.Wind(speed, Math.toRadians(degrees))));
        source.sendSuccess(() -> Component.translatable("command.aerocore.waves.wind_set", f(speed), f(degrees)),
            false);
        return 1;
    }

    /**
     * @param fetchBeyond open-water fetch past the survey's edge in metres, or NaN to measure it in the world
     */
    private static int windSea(CommandContext<CommandSourceStack> context, double fetchBeyond, double radius)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // Wind speed in m/s as typed, from 0.5 to 30.
        double u10 = DoubleArgumentType.getDouble(context, "wind_mps");
        double degrees = DoubleArgumentType.getDouble(context, "direction_degrees");
        double heading = Math.toRadians(degrees);
        double x = source.getPosition().x;
        double z = source.getPosition().z;
        // A new sampler reads the level directly, so surface and depth are sampled from the
        // current world state.
        WorldWaterSampler sampler = new WorldWaterSampler(level);
        // BlockPos.containing floors each coordinate, so the column is the block the source stands
        // in.
        BlockPos column = BlockPos.containing(x, source.getPosition().y, z);
        double surface = sampler.stillSurface(column);
        if (Double.isNaN(surface)) {
            throw NO_WATER.create();
        }
        // May be non-finite; the bed array below falls back to 10000 m in that case, while
        // SeaWind.sea still receives this value.
        double depth = sampler.depthBelow(column, surface);

        // The survey is centred on the source, not snapped to a block, and uses the sampled
        // surface height.
        WaveRegion.Survey survey = WaveRegions.survey(level, x, z, radius, surface);
        // Without a given fetch, measure the open water upwind past the survey's edge.
        double beyond = Double.isNaN(fetchBeyond)
            ? openWaterBeyond(level, survey, x, z, surface, heading)
            : fetchBeyond;
        // Fetch per survey node along the heading; NaN entries are dropped as dry.
        float[] bed = survey.depths(Double.isFinite(depth) ? depth : 10000.0);
        double[] fetch = CoastalWaves.fetches(survey.spacing(), survey.nx(), survey.nz(), bed, heading, beyond);
        // Only wet nodes are kept, sorted ascending so that percentile picks are plain index
        // lookups.
        double[] wet = Arrays.stream(fetch).filter(value -> !Double.isNaN(value)).sorted().toArray();
        if (wet.length == 0) {
            throw NO_WATER.create();
        }
        // The median fetch sets the sea state; the 10th and 90th percentiles are reported below.
        double median = wet[wet.length / 2];
        // Fetch is clamped to at least one survey spacing, so a node next to land never gives a
        // fetch shorter than the grid step; sea[0] is the significant height and sea[1] the peak
        // period.
        double[] sea = SeaWind.sea(u10, Math.max(median, survey.spacing()), depth);
        // The ceiling equals the upper bound the sea command accepts for significant_height_m, so
        // a wind-derived state can never exceed what can be typed by hand.
        if (sea[0] > MAX_SIGNIFICANT_HEIGHT) {
            throw TOO_HIGH.create(f(sea[0]));
        }

        // Build the region before registering it, so an invalid spectrum registers nothing.
        WaveRegion region;
        try {
            // Gamma is derived from the computed height and period in the same way as in
            // createSea.
            double gamma = SeaSpectrum.recommendedGamma(sea[0], sea[1]);
            WaveField waves = SeaSpectrum.synthesize(sea[0], sea[1], gamma, heading,
                DEFAULT_SPREADING, depth, SEA_COMPONENTS, level.getRandom().nextLong());
            // Unlike add, this path reuses the survey it already made for fetch, and records wind
            // speed, fetch beyond the survey and median fetch in the Sea record.
            region = new WaveRegion(x, z, radius, surface, waves,
                new WaveRegion.Sea(sea[0], sea[1], gamma, heading, DEFAULT_SPREADING, u10, beyond, median),
                survey, new WaveRegion.Wind(u10, heading));
        } catch (IllegalArgumentException invalid) {
            throw INVALID.create(invalid.getMessage());
        }
        // Registration happens only after the region is fully built, mirroring add.
        try {
            WaveRegions.of(level).add(level, region);
        } catch (IllegalStateException full) {
            throw LIMIT.create();
        }
        // An infinite fetch, from an unloaded chunk or a 10000-block walk, is shown as unlimited
        // rather than as a number.
        Component open = Double.isInfinite(beyond) ? Component.translatable("command.aerocore.waves.fetch_unlimited")
            : Component.translatable("command.aerocore.waves.fetch_m", f(beyond));
        // Sea states at the 10th and 90th percentile fetches.
        double[] shortest = SeaWind.sea(u10, Math.max(wet[wet.length / 10], survey.spacing()), depth);
        // These two extra sea states are only reported and do not change the registered region.
        double[] longest = SeaWind.sea(u10, Math.max(wet[wet.length * 9 / 10], survey.spacing()), depth);
        WaveRegion made = region;
        source.sendSuccess(() -> Component.translatable("command.aerocore.waves.wind_sea",
            f(u10), f(median), open, f(sea[0]), f(sea[1]), f(shortest[0]), f(longest[0])), false);
        // The reply has two parts: the derived sea state, then the same description the info
        // command shows for the region.
        source.sendSuccess(() -> describe(1, made, level), false);
        return 1;
    }

    /**
     * Length of water in metres going upwind from where the line through {@code (x, z)} leaves the
     * survey's bounds. Infinite when an unloaded chunk or 10000 blocks of water end the walk.
     */
    private static double openWaterBeyond(ServerLevel level, WaveRegion.Survey survey, double x, double z,
        double stillY, double heading) {
        // The unit vector points opposite the heading, so the walk runs upwind, away from where
        // the waves travel.
        double ex = -Math.cos(heading);
        double ez = -Math.sin(heading);
        // The survey covers nodes x0 to x0 + (nx - 1) * spacing; for example nx = 65 and spacing =
        // 2 give maxX = x0 + 128.
        double maxX = survey.x0() + (survey.nx() - 1) * survey.spacing();
        double maxZ = survey.z0() + (survey.nz() - 1) * survey.spacing();
        double t = 0.0;
        // Steps half a metre at a time until the ray leaves the survey rectangle; if (x, z)
        // already lies outside it, t stays 0.
        while (x + t * ex >= survey.x0() && x + t * ex <= maxX && z + t * ez >= survey.z0() && z + t * ez <= maxZ) {
            t += 0.5;
        }
        // The small offset selects the block below the surface when stillY is a whole number, so
        // 63.0 gives y = 62 rather than 63.
        int y = Mth.floor(stillY - 1.0E-6);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Walks in one-block steps from the survey edge, returning the distance of the first
        // non-water block.
        for (double d = 0.0; d < 10000.0; d += 1.0) {
            pos.set(Mth.floor(x + (t + d) * ex), y, Mth.floor(z + (t + d) * ez));
            // Stops at the first unloaded chunk and treats the fetch as unlimited instead of
            // loading terrain.
            if (!level.hasChunkAt(pos)) {
                return Double.POSITIVE_INFINITY;
            }
            if (!level.getFluidState(pos).is(FluidTags.WATER)) {
                return d;
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Builds and registers a single-wave region at {@code (x, y, z)}. */
    static WaveRegion create(ServerLevel level, double x, double y, double z, double amplitude, double wavelength,
        double directionDegrees, double radius) throws CommandSyntaxException {
        // The wave is built inside the field so it receives the depth sampled in add; the region
        // gets no Sea record, so summary shows the single-wave format.
        return add(level, x, y, z, radius,
            depth -> new WaveField(
                List.of(new LinearWave(amplitude, wavelength, Math.toRadians(directionDegrees), depth, 0.0))),
            null);
    }

    /** Builds and registers a spectral sea-state region at {@code (x, y, z)}. */
    static WaveRegion createSea(ServerLevel level, double x, double y, double z, double significantHeight,
        double peakPeriod, double directionDegrees, double radius, double spreading, long seed)
        throws CommandSyntaxException {
        // Gamma and heading are computed once here, outside the depth-dependent field, and reused
        // in the Sea record.
        double gamma = SeaSpectrum.recommendedGamma(significantHeight, peakPeriod);
        double heading = Math.toRadians(directionDegrees);
        return add(level, x, y, z, radius,
            depth -> SeaSpectrum.synthesize(significantHeight, peakPeriod, gamma, heading, spreading, depth,
                SEA_COMPONENTS, seed),
            new WaveRegion.Sea(significantHeight, peakPeriod, gamma, heading, spreading));
    }

    /**
     * Shortcut for the create paths that take no wind argument; they start with
     * WaveRegion.Wind.CALM.
     */
    private static WaveRegion add(ServerLevel level, double x, double y, double z, double radius, Field field,
        WaveRegion.Sea sea) throws CommandSyntaxException {
        return add(level, x, y, z, radius, field, sea, WaveRegion.Wind.CALM);
    }

    /**
     * Samples the still surface at the given point, evaluates the field for the depth below it,
     * surveys only when there are waves, then registers the region; NO_WATER is thrown before any
     * field is built.
     */
    private static WaveRegion add(ServerLevel level, double x, double y, double z, double radius, Field field,
        WaveRegion.Sea sea, WaveRegion.Wind wind) throws CommandSyntaxException {
        WorldWaterSampler sampler = new WorldWaterSampler(level);
        BlockPos column = BlockPos.containing(x, y, z);
        double surface = sampler.stillSurface(column);
        if (Double.isNaN(surface)) {
            throw NO_WATER.create();
        }
        // Calm regions get no survey.
        WaveRegion region;
        try {
            // The depth comes from the same column and surface used to anchor the region, so the
            // waves match the water under the anchor point.
            WaveField waves = field.at(sampler.depthBelow(column, surface));
            WaveRegion.Survey survey = waves.isEmpty() ? null : WaveRegions.survey(level, x, z, radius, surface);
            region = new WaveRegion(x, z, radius, surface, waves, sea, survey, wind);
        } catch (IllegalArgumentException invalid) {
            throw INVALID.create(invalid.getMessage());
        }
        // The region is returned only after a successful add, so callers never describe an
        // unregistered region.
        try {
            WaveRegions.of(level).add(level, region);
            return region;
        } catch (IllegalStateException limit) {
            throw LIMIT.create();
        }
    }

    /**
     * Builds the multi-line report shared by info and every create command: the summary line, an
     * environment line with wind and coast status, and a sea-state line only for wind-derived
     * seas.
     */
    static Component describe(int index, WaveRegion region, Level level) {
        // The checks run in order: no survey, then coastPending, then a null coast counts as
        // failed; otherwise it shows land nodes against the total nx * nz nodes.
        Component coast = (region.survey() == null)
            ? Component.translatable("command.aerocore.waves.coast.none")
            : region.coastPending()
            ? Component.translatable("command.aerocore.waves.coast.pending")
            : region.coast() == null
            ? Component.translatable("command.aerocore.waves.coast.failed")
            : Component.translatable("command.aerocore.waves.coast.ready",
                region.survey().landNodes(), region.survey().nx() * region.survey().nz());
        WaveRegion.Wind wind = region.wind();
        // Weather-driven wind shows the clear, rain and thunder speeds plus the current mean; a
        // fixed wind shows only its speed and direction.
        Component air = wind.weather()
            ? Component.translatable("command.aerocore.waves.environment_weather", f(wind.speedMps()),
                f(wind.rainMps()), f(wind.thunderMps()), f(wind.mean(level)), f(Math.toDegrees(wind.directionRadians())), coast)
            : Component.translatable("command.aerocore.waves.environment", f(wind.speedMps()),
                f(Math.toDegrees(wind.directionRadians())), coast);
        // copy yields a mutable component, so lines can be appended without altering the summary.
        Component out = summary(index, region).copy().append("\n").append(air);
        // Prints scale as a percentage together with the scaled height; for example, a scale of
        // 0.5 and a significant height of 2.0 give 50.00 and 1.00.
        if (region.sea() != null && region.sea().windSea()) {
            out = out.copy().append("\n").append(Component.translatable("command.aerocore.waves.sea_state",
                f(100.0 * region.scale()), f(region.scale() * region.sea().significantHeightM())));
        }
        return out;
    }

    private static Component summary(int index, WaveRegion region) {
        // The component count decides the format: empty means calm, a Sea record means spectral,
        // and otherwise the first component is shown as a single regular wave.
        List<LinearWave> waves = region.waves().components();
        if (waves.isEmpty()) {
            return Component.translatable("command.aerocore.waves.calm_info", index, f(region.centerX()),
                f(region.centerZ()), f(region.radiusM()), f(region.stillWaterY()));
        }
        WaveRegion.Sea sea = region.sea();
        if (sea != null) {
            // Every component sits at the same column here, so any of them prints the local depth.
            double depth = waves.getFirst().depthM();
            return Component.translatable("command.aerocore.waves.sea_info", index, f(region.centerX()),
                f(region.centerZ()), f(region.radiusM()), f(region.taperM()), f(sea.significantHeightM()),
                f(sea.peakPeriodS()), f(sea.gamma()), f(Math.toDegrees(sea.directionRadians())),
                f(sea.spreading()), waves.size(), f(SeaSpectrum.wavelength(2.0 * Math.PI / sea.peakPeriodS(), depth)),
                f(depth), f(region.stillWaterY()));
        }
        LinearWave w = waves.getFirst();
        return Component.translatable("command.aerocore.waves.info", index, f(region.centerX()), f(region.centerZ()),
            f(region.radiusM()), f(region.taperM()), f(w.amplitudeM()), f(w.wavelengthM()), f(w.periodS()),
            f(Math.toDegrees(w.directionRadians())), f(w.depthM()), f(region.stillWaterY()));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator on any server locale; for example, 3.14159
     * prints as 3.14.
     */
    private static String f(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Defers building the wave field until add has sampled the water depth under the anchor point.
     */
    private interface Field {
        WaveField at(double depth);
    }
}
