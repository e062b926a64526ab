package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.CoastalWaves;
import dev.mcmod.aerocore.api.CompiledWaves;
import dev.mcmod.aerocore.api.LinearWave;
import dev.mcmod.aerocore.api.SeaWind;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveField;
import dev.mcmod.aerocore.api.WindGusts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A circular patch of water at one level carrying a wave field, an optional spectral sea, an optional
 * depth survey and a wind. Everything is fixed at construction except the global scale and the natural
 * flag.
 */
public final class WaveRegion {
    public static final double MIN_RADIUS = 4;
    public static final double MAX_RADIUS = 128;
    public static final int MAX_COMPONENTS = 64;
    /** How close a water surface must be to a region's level to belong to it. */
    public static final double LEVEL_TOLERANCE = 1e-2;

    /**
     * The bulk parameters of a spectral sea, optionally with the wind and fetch of a wind sea.
     * {@link #windSea} tells whether the wind parameters are set.
     */
    public record Sea(
            double significantHeightM,
            double peakPeriodS,
            double gamma,
            double directionRadians,
            double spreading,
            double windMps,
            double fetchBeyondM,
            double fetchM) {
        /** A sea without wind-sea parameters. */
        public Sea(double significantHeightM, double peakPeriodS, double gamma, double directionRadians, double spreading) {
            this(significantHeightM, peakPeriodS, gamma, directionRadians, spreading, Double.NaN, Double.NaN, Double.NaN);
        }

        /** Whether wind and fetch describe a wind sea. */
        public boolean windSea() {
            // NaN wind or fetch fails both comparisons, so the five-argument constructor never
            // makes a wind sea.
            return windMps > 0 && fetchBeyondM >= 0;
        }

        @Nullable CoastalWaves.WindSea coastal() {
            return windSea() ? new CoastalWaves.WindSea(windMps, directionRadians, fetchBeyondM, peakPeriodS) : null;
        }
    }

    /**
     * The wind over the region: a mean speed and direction, optionally blended toward rain and thunder
     * speeds by the weather, plus gusts. A {@link #CALM} region follows the world's wind instead,
     * {@link WorldWind}.
     */
    public record Wind(double speedMps, double directionRadians, double rainMps, double thunderMps) {
        /**
         * Zero speed with NaN weather speeds is exactly what calm() tests.
         */
        public static final Wind CALM = new Wind(0, 0);

        /** Default speeds in m/s for a clear sky, rain and thunder. */
        public static final double[] WEATHER_DEFAULTS = {5, 10, 15};

        public Wind(double speedMps, double directionRadians) {
            this(speedMps, directionRadians, Double.NaN, Double.NaN);
        }

        /**
         * @param rainMps speed in rain, or {@code NaN} for a fixed speed
         * @param thunderMps speed in thunder; {@code NaN} exactly when {@code rainMps} is
         */
        public Wind(double speedMps, double directionRadians, double rainMps, double thunderMps) {
            if (Double.isNaN(speedMps) || speedMps < 0 || speedMps > 30) {
                throw new IllegalArgumentException("Wind speed must be in [0, 30] m/s");
            }
            // Rain and thunder speeds must be both NaN or both set. When set, each must lie in [0,
            // 30].
            if (!Double.isFinite(directionRadians) || Double.isNaN(rainMps) != Double.isNaN(thunderMps)
                    || !Double.isNaN(rainMps) && (rainMps < 0 || rainMps > 30 || thunderMps < 0 || thunderMps > 30)) {
                throw new IllegalArgumentException("Wind speed must be in [0, 30] m/s");
            }
            this.speedMps = speedMps;
            this.directionRadians = directionRadians;
            this.rainMps = rainMps;
            this.thunderMps = thunderMps;
        }

        /** Whether rain and thunder decide the mean. */
        public boolean weather() {
            return !Double.isNaN(rainMps);
        }

        public boolean calm() {
            return speedMps == 0 && !weather();
        }

        /** The mean speed, blended toward the rain and thunder speeds by the level's weather. */
        public double mean(Level level) {
            if (!weather()) return speedMps;
            double rain = level.getRainLevel(1);
            double thunder = level.getThunderLevel(1);
            // The thunder term is measured from the rain speed, so full rain and full thunder
            // reach the thunder speed. With 5, 10, 15 m/s: rain 1 and thunder 0 give 10; rain 1
            // and thunder 1 give 15.
            return Math.clamp(speedMps + (rainMps - speedMps) * rain + (thunderMps - rainMps) * thunder, 0, 30);
        }

        public double directionX() {
            return Math.cos(directionRadians);
        }

        public double directionZ() {
            return Math.sin(directionRadians);
        }
    }

    /**
     * The water under a region: depths in decimetres on a regular grid, {@link #LAND} for dry nodes and
     * {@link #DEEP} for deep water. Optional ground and canopy heights feed the wind shelter.
     */
    public static final class Survey {
        public static final short LAND = -1;
        public static final short DEEP = Short.MAX_VALUE;
        public static final double SPACING = 2.0;
        public static final int MAX_DEPTH = 64;

        private final double x0, z0, spacing;
        private final int nx, nz;
        private final int hash;
        private final short[] depthDm;
        /** Ground and canopy heights in decimetres; both present or both absent. */
        @Nullable
        private final short[] groundDm;

        @Nullable
        private final short[] canopyDm;

        public Survey(double x0, double z0, double spacing, int nx, int nz, short[] depthDm) {
            this(x0, z0, spacing, nx, nz, depthDm, null, null);
        }

        public Survey(double x0, double z0, double spacing, int nx, int nz, short[] depthDm, @Nullable short[] groundDm, @Nullable short[] canopyDm) {
            // The negated spacing test also rejects NaN. The 512 cap keeps nx * nz at most 262144.
            // Ground and canopy must be both present or both absent, and each must match the grid
            // size.
            if (!(spacing > 0) || nx < 2 || nz < 2 || nx > 512 || nz > 512 || depthDm.length != nx * nz
                    || !Double.isFinite(x0) || !Double.isFinite(z0) || groundDm == null != (canopyDm == null)
                    || groundDm != null && (groundDm.length != nx * nz || canopyDm.length != nx * nz)) {
                throw new IllegalArgumentException("Invalid depth survey");
            }
            this.x0 = x0;
            this.z0 = z0;
            this.spacing = spacing;
            this.nx = nx;
            this.nz = nz;
            // The arrays are cloned so the caller cannot change them later. That keeps the
            // precomputed hash and equals consistent.
            this.depthDm = depthDm.clone();
            this.groundDm = groundDm == null ? null : groundDm.clone();
            this.canopyDm = canopyDm == null ? null : canopyDm.clone();
            hash = Objects.hash(x0, z0, spacing, nx, nz, Arrays.hashCode(depthDm), Arrays.hashCode(groundDm), Arrays.hashCode(canopyDm));
        }

        public boolean barriers() {
            return groundDm != null;
        }

        public short groundDm(int index) {
            return groundDm[index];
        }

        public short canopyDm(int index) {
            return canopyDm[index];
        }

        public double x0() {
            return x0;
        }

        public double z0() {
            return z0;
        }

        public double spacing() {
            return spacing;
        }

        public int nx() {
            return nx;
        }

        public int nz() {
            return nz;
        }

        public short depthDm(int index) {
            return depthDm[index];
        }

        public int landNodes() {
            int n = 0;
            for (short d : depthDm) if (d == LAND) n++;
            return n;
        }

        /** Depths in metres for building {@link CoastalWaves}: land at zero, deep water at {@code deep}. */
        float[] depths(double deep) {
            var out = new float[depthDm.length];
            // Land maps to 0 m, DEEP to the given depth, and any other value to at least 0.1 m.
            // For example, 35 dm gives 3.5 m, and 0 or any negative value other than LAND gives
            // 0.1 m.
            for (int i = 0; i < out.length; i++) out[i] = depthDm[i] == LAND ? 0
                    : depthDm[i] == DEEP ? (float) deep : Math.max(depthDm[i], 1) / 10f;
            return out;
        }

        @Override
        public boolean equals(Object o) {
            // The cached hash is compared first as a cheap early reject before the array
            // comparisons.
            return o == this || o instanceof Survey s && s.hash == hash && s.x0 == x0 && s.z0 == z0 && s.spacing == spacing
                    && s.nx == nx && s.nz == nz && Arrays.equals(s.depthDm, depthDm) && Arrays.equals(s.groundDm, groundDm) && Arrays.equals(s.canopyDm, canopyDm);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Builds coastal fields on one low-priority daemon thread so callers never wait for them. */
    private static final ExecutorService COAST_BUILDER = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "AeroCore coastal waves");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private record CoastKey(Survey survey, WaveField waves, @Nullable CoastalWaves.WindSea wind) {}

    /** Coastal fields shared by value; the least recently used are evicted past 32 entries. */
    private static final Map<CoastKey, CompletableFuture<CoastalWaves>> COASTS = Collections.synchronizedMap(
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CoastKey, CompletableFuture<CoastalWaves>> eldest) {
                    return size() > 32;
                }
            });

    public static final StreamCodec<FriendlyByteBuf, WaveRegion> STREAM_CODEC = StreamCodec.of(WaveRegion::write, WaveRegion::read);
    private final double centerX, centerZ, radiusM, stillWaterY;
    private final WaveField waves;
    private final CompiledWaves compiled;
    private final Sea sea;
    private final Survey survey;
    private final Wind wind;
    /** Coastal field built off-thread; open-sea waves apply until it is ready. */
    private final CompletableFuture<CoastalWaves> coast;
    private final WindGusts gusts;
    private final int hash;
    /** Current damping; derived waves are rebuilt only when it changes. */
    private volatile double scale = 1;
    private volatile boolean natural;
    private volatile CompiledWaves current;

    public WaveRegion(double centerX, double centerZ, double radiusM, double stillWaterY, WaveField waves) {
        this(centerX, centerZ, radiusM, stillWaterY, waves, null);
    }

    public WaveRegion(double centerX, double centerZ, double radiusM, double stillWaterY, WaveField waves, @Nullable Sea sea) {
        this(centerX, centerZ, radiusM, stillWaterY, waves, sea, null, Wind.CALM);
    }

    public WaveRegion(double centerX, double centerZ, double radiusM, double stillWaterY, WaveField waves, @Nullable Sea sea, @Nullable Survey survey, Wind wind) {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || !Double.isFinite(stillWaterY)) {
            throw new IllegalArgumentException("Wave region position must be finite");
        }
        if (!Double.isFinite(radiusM) || radiusM < MIN_RADIUS || radiusM > MAX_RADIUS) {
            throw new IllegalArgumentException("Wave region radius must be in [4, 128] m");
        }
        Objects.requireNonNull(waves, "waves");
        if (waves.components().size() > MAX_COMPONENTS) throw new IllegalArgumentException("At most 64 wave components");

        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radiusM = radiusM;
        this.stillWaterY = stillWaterY;
        this.waves = waves;
        compiled = new CompiledWaves(waves);
        current = compiled;
        this.sea = sea;
        this.survey = survey;
        this.wind = Objects.requireNonNull(wind, "wind");
        var windSea = sea == null ? null : sea.coastal();
        /* Cache by value so regions with the same survey, waves and wind sea share one field. */
        coast = survey == null || waves.isEmpty() ? null : COASTS.computeIfAbsent(
                new CoastKey(survey, waves, windSea), key -> CompletableFuture.supplyAsync(() -> {
            // Only the first component's depth is read, as the depth for DEEP nodes. The isEmpty
            // check above keeps getFirst from throwing. A non-finite depth is replaced by 1e4 m.
            double deep = waves.components().getFirst().depthM();
            try {
                return CoastalWaves.build(survey.x0(), survey.z0(), survey.spacing(), survey.nx(), survey.nz(),
                        survey.depths(Double.isFinite(deep) ? deep : 1e4), waves, windSea);
            } catch (RuntimeException failed) {
                // The failed future stays cached; the region keeps its open-sea waves.
                LOGGER.warn("Coastal wave field could not be built; the region keeps open-sea waves", failed);
                // Rethrowing completes the future exceptionally, so coast() returns null. The
                // failed future stays cached, and the same key is not rebuilt until it is evicted.
                throw failed;
            }
        }, COAST_BUILDER));
        // Scale and the natural flag are left out of the hash, and out of equals too.
        hash = Objects.hash(centerX, centerZ, radiusM, stillWaterY, waves, sea, survey, wind);
        // Gusts are seeded from the position and level, so the same spot always gets the same gust
        // pattern.
        gusts = new WindGusts(Objects.hash(centerX, centerZ, stillWaterY));
    }

    public double centerX() {
        return centerX;
    }

    public double centerZ() {
        return centerZ;
    }

    public double radiusM() {
        return radiusM;
    }

    public double stillWaterY() {
        return stillWaterY;
    }

    public WaveField waves() {
        return waves;
    }

    /** The waves at the current scale. */
    public CompiledWaves compiled() {
        return current;
    }

    /** Global damping in [0, 1]. */
    public double scale() {
        return scale;
    }

    public void setScale(double next) {
        double s = Math.clamp(next, 0, 1);
        if (s == scale) return;
        scale = s;
        // Scale 1 reuses the original compiled waves. Any other value derives scaled waves from
        // them.
        current = s == 1 ? compiled : compiled.scaled(s);
        // The drawn waves come from current, so they must be dropped whenever current changes.
        drawn.clear();
    }

    public @Nullable Sea sea() {
        return sea;
    }

    public @Nullable Survey survey() {
        return survey;
    }

    /** The region's wind; {@link Wind#CALM} follows the world's wind. */
    public Wind wind() {
        return wind;
    }

    /** The coastal field once built; null without a survey, while it builds or after it failed. */
    public @Nullable CoastalWaves coast() {
        var c = coast;
        // This never blocks. It returns null while the field is building, after a failed build,
        // and when there is no coastal field at all.
        return c == null || !c.isDone() || c.isCompletedExceptionally() ? null : c.getNow(null);
    }

    /** Blocks until the coastal field is built. */
    @Nullable
    CoastalWaves awaitCoast() {
        // join rethrows a failed build as a CompletionException.
        return coast == null ? null : coast.join();
    }

    public boolean coastPending() {
        return coast != null && !coast.isDone();
    }

    /** An altered wind keeps everything about the sea but itself. */
    public WaveRegion withWind(Wind next) {
        return carry(new WaveRegion(centerX, centerZ, radiusM, stillWaterY, waves, sea, survey, next));
    }

    /** A new survey under the same sea and wind. */
    public WaveRegion withSurvey(Survey next) {
        return carry(new WaveRegion(centerX, centerZ, radiusM, stillWaterY, waves, sea, next, wind));
    }

    /** Copies the scale and the natural flag onto a replacement region. */
    private WaveRegion carry(WaveRegion next) {
        // The new region starts at scale 1, so copying scale 1 changes nothing.
        next.setScale(scale);
        next.natural = natural;
        return next;
    }

    public boolean natural() {
        return natural;
    }

    /** Marks this region as natural water and returns it. */
    public WaveRegion markNatural() {
        natural = true;
        return this;
    }

    /** Waves drawn at a sampling spacing, without components shorter than four samples; cached per spacing. */
    private final Map<Double, CompiledWaves> drawn = new ConcurrentHashMap<>();

    public CompiledWaves drawnWaves(double spacing) {
        // The cutoff is four sample spacings. For example, a spacing of 0.5 drops components
        // shorter than 2 m.
        return drawn.computeIfAbsent(spacing, s -> current.withoutShorterThan(4 * s));
    }

    /** Width of the band at the rim over which the weight eases to zero. */
    public double taperM() {
        // The taper is a quarter of the radius, held to [2, 8] m. Radius 4 gives 2, 20 gives 5,
        // and 128 gives 8. With MIN_RADIUS 4 the inner disc is always at least 2 m.
        return Math.clamp(radiusM / 4, 2, 8);
    }

    /** The region's blend weight at a position: one inside, smoothstep to zero over the taper band, zero outside. */
    public double weight(double x, double z) {
        double r = Math.hypot(x - centerX, z - centerZ);
        if (r >= radiusM) return 0;
        double inner = radiusM - taperM();
        if (r <= inner) return 1;
        // s runs from 0 at the rim to 1 at the inner edge. For example, radius 20, taper 5 and r =
        // 17.5 give s = 0.5 and a weight of 0.5.
        double s = (radiusM - r) / taperM();
        return s * s * (3 - 2 * s);
    }

    public boolean contains(double x, double z) {
        // The strict bound agrees with weight, which is zero at r >= radius.
        return Math.hypot(x - centerX, z - centerZ) < radiusM;
    }

    public boolean overlaps(WaveRegion other) {
        // Circles that only touch do not count as overlapping.
        return Math.hypot(centerX - other.centerX, centerZ - other.centerZ) < radiusM + other.radiusM;
    }

    /** Whether a water surface at this level stands under this region's sea. */
    public boolean ownsSurface(double surfaceY) {
        return Math.abs(surfaceY - stillWaterY) <= LEVEL_TOLERANCE;
    }

    /** The waves at a point, shaped by the coast and weighted by the blend. */
    public CompiledWaves localWaves(double x, double z) {
        return current.at(coast(), x, z, weight(x, z));
    }

    /** The local wave field at a point. */
    public WaveField fieldAt(double x, double z) {
        return localWaves(x, z).field();
    }

    /** How far the worst wave here reaches: the largest amplitude times the square of the coast's largest gain. */
    public double reach() {
        var c = coast();
        // The gain is held to at least 1, so a coast never shrinks the reach. For example,
        // amplitude 0.5 m and gain 2 give 2 m.
        double gain = c == null ? 1 : Math.max(1, c.maxGain());
        return current.maxAmplitude() * gain * gain;
    }

    /**
     * Per-thread scratch space avoids an allocation per sample. surfaceTerms fills six values.
     */
    private static final ThreadLocal<double[]> TERMS = ThreadLocal.withInitial(() -> new double[6]);

    /** The region's weighted share of the surface elevation, ramping to zero over the taper band. */
    public double elevation(double x, double z, double t) {
        double w = weight(x, z);
        if (w == 0 || current.isEmpty()) return 0;
        double[] terms = TERMS.get();
        current.surfaceTerms(x, z, t, coast(), terms);
        // Terms 0 to 2 scale with the weight and terms 3 to 5 with its square. surface() applies
        // the same rule.
        return w * terms[0] + w * w * terms[3];
    }

    /** Wind shelter per survey node, built on first use. */
    private volatile float[] shelterGrid;

    /** Writes the region's weighted surface sample, elevation first, into {@code out}; zeros where it has no share. */
    public void surface(double x, double z, double t, double[] out) {
        double w = weight(x, z);
        // The output is zeroed first so callers get zeros outside the region or with no waves.
        out[0] = out[1] = out[2] = 0;
        if (w == 0 || current.isEmpty()) return;
        double[] terms = TERMS.get();
        current.surfaceTerms(x, z, t, coast(), terms);
        out[0] = w * terms[0] + w * w * terms[3];
        out[1] = w * terms[1] + w * w * terms[4];
        out[2] = w * terms[2] + w * w * terms[5];
    }

    /** The region's share of the local orbital flow at a point below the surface. */
    public Vec3d orbitalVelocity(double x, double y, double z, double t) {
        if (current.isEmpty() || weight(x, z) == 0) return Vec3d.ZERO;
        return localWaves(x, z).velocity(new Vec3d(x, y, z), stillWaterY, t);
    }

    /** Surface drift driven by the region's wind at a water depth, weighted and sheltered; none when calm. */
    public Vec3d windDrift(Level level, double x, double z, double depthM) {
        if (wind.calm()) return Vec3d.ZERO;
        double w = weight(x, z);
        // Shelter is applied before the zero test, so a fully sheltered point gets no drift.
        double u = wind.mean(level) * shelter(x, z);
        if (w == 0 || u == 0) return Vec3d.ZERO;
        double speed = w * SeaWind.drift(u, depthM);
        return new Vec3d(speed * wind.directionX(), 0, speed * wind.directionZ());
    }

    /** The mean wind 10 m above still water, weighted and sheltered; the world's when calm. */
    public Vec3d meanWind(Level level, double x, double z) {
        // The world's wind is sampled 10 m above the still water, matching the height of the
        // regional mean.
        if (wind.calm()) return WorldWind.mean(level, x, stillWaterY + 10, z);
        double speed = wind.mean(level) * weight(x, z) * shelter(x, z);
        return new Vec3d(speed * wind.directionX(), 0, speed * wind.directionZ());
    }

    /**
     * The share of the wind reaching a point, from the upwind ground and canopy heights of the survey;
     * one without barriers or outside the grid.
     */
    public double shelter(double x, double z) {
        if (survey == null || !survey.barriers() || wind.calm()) return 1;
        float[] grid = shelterGrid;
        // Two threads may both build the grid. It is a pure function of the survey and the wind,
        // so both get the same result.
        if (grid == null) grid = shelterGrid = shelterGrid();
        double gx = (x - survey.x0()) / survey.spacing();
        double gz = (z - survey.z0()) / survey.spacing();
        int nx = survey.nx(), nz = survey.nz();
        // The negated comparisons also reject NaN coordinates.
        if (!(gx >= 0) || gx > nx - 1 || !(gz >= 0) || gz > nz - 1) return 1;
        // Clamping to nx - 2 and nz - 2 lets a point on the far edge use the last cell with a
        // fraction of one. For example, gx = 3.25 and gz = 1.5 give i = 3, j = 1, fx = 0.25, fz =
        // 0.5.
        int i = Math.min((int) gx, nx - 2), j = Math.min((int) gz, nz - 2);
        double fx = gx - i;
        double fz = gz - j;
        // Nodes are stored x-major, so moving one step in z adds 1 to the index and one step in x
        // adds nz.
        int p = i * nz + j;
        return (grid[p] * (1 - fz) + grid[p + 1] * fz) * (1 - fx) + (grid[p + nz] * (1 - fz) + grid[p + nz + 1] * fz) * fx;
    }

    private float[] shelterGrid() {
        int nx = survey.nx(), nz = survey.nz();
        double ex = wind.directionX(), ez = wind.directionZ();
        double spacing = survey.spacing();
        float[] out = new float[nx * nz];
        for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
            double share = 1;
            // This walks upwind from each node in half-spacing steps, starting one spacing away,
            // until the step leaves the grid. Each barrier met can only lower the share.
            for (double d = spacing; ; d += 0.5 * spacing) {
                int a = (int) Math.round(i - d / spacing * ex);
                int b = (int) Math.round(j - d / spacing * ez);
                if (a < 0 || a >= nx || b < 0 || b >= nz) break;
                int q = a * nz + b;
                double ground = survey.groundDm(q) / 10d;
                double canopy = survey.canopyDm(q) / 10d;
                // Ground counts as a barrier only above 0.5 m, and canopy only where it stands 0.5
                // m above the ground. d over height is the upwind distance measured in barrier
                // heights.
                if (ground > 0.5) share = Math.min(share, SeaWind.shelter(d / ground, false));
                if (canopy > ground + 0.5) share = Math.min(share, SeaWind.shelter(d / canopy, true));
            }
            out[i * nz + j] = (float) share;
        }
        return out;
    }

    /** The wind's gust share: speed taken along the mean, cross-wind noise about it, sheltered like it. */
    public Vec3d gust(Level level, double x, double z, double t) {
        if (wind.calm()) return WorldWind.gust(level, x, stillWaterY + 10, z, t);
        double w = weight(x, z) * shelter(x, z);
        double u = wind.mean(level);
        if (w == 0 || u == 0) return Vec3d.ZERO;
        double ex = wind.directionX(), ez = wind.directionZ();
        double[] g = new double[2];
        // The offset from the center is projected onto the wind direction to give the along-wind
        // position for the gust noise.
        gusts.sample(u, t, (x - centerX) * ex + (z - centerZ) * ez, g);
        // g[0] lies along the wind and g[1] across it. They are rotated back into x and z using
        // the direction (ex, ez) and its normal (-ez, ex).
        return new Vec3d(w * (g[0] * ex - g[1] * ez), 0, w * (g[0] * ez + g[1] * ex));
    }

    /**
     * The wind at a world point: the region's mean scaled to the height plus gusts, or the world's wind
     * when calm. {@link #meanWind} gives the 10 m mean without gusts.
     */
    public Vec3d windAt(Level level, double x, double y, double z, double t) {
        if (wind.calm()) return WorldWind.at(level, x, y, z, t);
        Vec3d mean = meanWind(level, x, z);
        double speed = mean.length();
        // A zero mean returns zero, which avoids dividing by zero and skips gusts as well.
        return speed == 0 ? Vec3d.ZERO : mean.scale(SeaWind.speedAt(speed, y - stillWaterY) / speed).add(gust(level, x, z, t));
    }

    /** The coastal breaking factor; zero without a coastal field. */
    public double breaking(double x, double z) {
        var c = coast();
        return c == null ? 0 : c.breaking(x, z);
    }

    @Override
    public boolean equals(Object o) {
        return o == this
                || o instanceof WaveRegion r
                && r.hash == hash
                && r.centerX == centerX
                && r.centerZ == centerZ
                && r.radiusM == radiusM
                && r.stillWaterY == stillWaterY
                && r.waves.equals(waves)
                && Objects.equals(r.sea, sea)
                && Objects.equals(r.survey, survey)
                && r.wind.equals(wind);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "WaveRegion[" + centerX + ", " + centerZ + ", r " + radiusM + ", y " + stillWaterY + ", " + waves.components().size() + " components]";
    }

    private static void write(FriendlyByteBuf buffer, WaveRegion region) {
        buffer.writeDouble(region.centerX).writeDouble(region.centerZ).writeDouble(region.radiusM).writeDouble(region.stillWaterY);
        buffer.writeVarInt(region.waves.components().size());
        for (var wave : region.waves.components()) {
            buffer.writeDouble(wave.amplitudeM()).writeDouble(wave.wavelengthM()).writeDouble(wave.directionRadians()).writeDouble(wave.depthM()).writeDouble(wave.phaseRadians());
        }
        buffer.writeBoolean(region.sea != null);
        if (region.sea != null) {
            buffer.writeDouble(region.sea.significantHeightM()).writeDouble(region.sea.peakPeriodS()).writeDouble(region.sea.gamma()).writeDouble(region.sea.directionRadians()).writeDouble(region.sea.spreading()).writeDouble(region.sea.windMps()).writeDouble(region.sea.fetchBeyondM()).writeDouble(region.sea.fetchM());
        }
        buffer.writeDouble(region.wind.speedMps()).writeDouble(region.wind.directionRadians()).writeDouble(region.wind.rainMps()).writeDouble(region.wind.thunderMps());
        // Scale travels but the natural flag does not. The field order here must match read
        // exactly.
        buffer.writeDouble(region.scale);
        var s = region.survey;
        buffer.writeBoolean(s != null);
        if (s != null) {
            buffer.writeDouble(s.x0()).writeDouble(s.z0()).writeDouble(s.spacing()).writeVarInt(s.nx()).writeVarInt(s.nz());
            for (int i = 0; i < s.nx() * s.nz(); i++) buffer.writeShort(s.depthDm(i));
            buffer.writeBoolean(s.barriers());
            if (s.barriers()) for (int i = 0; i < s.nx() * s.nz(); i++) buffer.writeShort(s.groundDm(i)).writeShort(s.canopyDm(i));
        }
    }

    private static WaveRegion read(FriendlyByteBuf buffer) {
        double x = buffer.readDouble();
        double z = buffer.readDouble();
        double radius = buffer.readDouble();
        double still = buffer.readDouble();
        int count = buffer.readVarInt();
        // The count is bounded before the loop, so a bad count cannot start an unbounded read.
        if (count < 0 || count > MAX_COMPONENTS) throw new IllegalArgumentException("Too many wave components");
        var waves = new ArrayList<LinearWave>();
        for (int i = 0; i < count; i++) {
            waves.add(new LinearWave(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
        Sea sea = buffer.readBoolean() ? new Sea(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble()) : null;
        var wind = new Wind(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        double scale = buffer.readDouble();
        Survey survey = null;
        if (buffer.readBoolean()) {
            double x0 = buffer.readDouble();
            double z0 = buffer.readDouble();
            double spacing = buffer.readDouble();
            int nx = buffer.readVarInt(), nz = buffer.readVarInt();
            // Dimensions are checked before allocating nx * nz shorts.
            if (nx < 2 || nz < 2 || nx > 512 || nz > 512) throw new IllegalArgumentException("Invalid depth survey");
            var depth = new short[nx * nz];
            for (int i = 0; i < depth.length; i++) depth[i] = buffer.readShort();
            short[] ground = null, canopy = null;
            if (buffer.readBoolean()) {
                ground = new short[depth.length];
                canopy = new short[depth.length];
                for (int i = 0; i < depth.length; i++) {
                    ground[i] = buffer.readShort();
                    canopy[i] = buffer.readShort();
                }
            }
            survey = new Survey(x0, z0, spacing, nx, nz, depth, ground, canopy);
        }
        var region = new WaveRegion(x, z, radius, still, new WaveField(waves), sea, survey, wind);
        // Scale is applied after construction, just as carry does.
        region.setScale(scale);
        return region;
    }
}
