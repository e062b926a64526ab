package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.SeaWind;
import dev.mcmod.aerocore.api.SurfaceWind;
import dev.mcmod.aerocore.api.Thermodynamics;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WindGusts;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One place that states the world's air and weather in this suite's own types: the wind from
 * {@link WorldWind} or a wave region's own wind, the {@link Atmosphere} standard atmosphere and a
 * visibility from the vanilla rain and thunder levels.
 */
public final class WorldAir
{
	/** Visibility with no rain, in metres. */
	public static final double CLEAR_M = 20000.0D;
	/** Visibility at full rain level, in metres. */
	public static final double RAIN_M = 5000.0D;
	/** Visibility at full rain and full thunder level, in metres. */
	public static final double THUNDER_M = 1500.0D;

	/** The gust series is sampled at this stride, in seconds. */
	private static final double GUST_STEP_S = 0.5D;

	private WorldAir()
	{
	}

	/**
	 * The air at a point at one instant.
	 *
	 * @param meanWind    mean wind
	 * @param gust        gust on top of the mean wind
	 * @param verticalMps signed vertical air motion
	 * @param altitudeM   metres above sea level
	 * @param temperatureK air temperature
	 * @param pressurePa  barometric pressure
	 * @param densityKgM3 dry-air density
	 * @param visibilityM weather visibility
	 */
	public record Air(Vec3d meanWind, Vec3d gust, double verticalMps, double altitudeM,
		double temperatureK, double pressurePa, double densityKgM3, double visibilityM)
	{
		/** The total wind: {@code meanWind + gust} plus the {@code verticalMps} vector. */
		public Vec3d wind()
		{
			return this.meanWind.add(this.gust).add(new Vec3d(0.0D, this.verticalMps, 0.0D));
		}
	}

	/**
	 * The complete air at a point and instant. A point inside a wave region with its own wind
	 * follows that region's mean wind, scaled to height, and gusts, with no vertical motion;
	 * everywhere else {@link WorldWind} applies.
	 *
	 * @param level   the world
	 * @param x       sample x
	 * @param y       sample y
	 * @param z       sample z
	 */
	public static Air at(Level level, double x, double y, double z)
	{
		double t = SeaSurface.time(level);
		// Only the regions returned by SeaSurface.persistentRegions are consulted here.
		WaveRegion region = SeaSurface.regionAt(SeaSurface.persistentRegions(level), x, z);
		Vec3d mean;
		Vec3d gust;
		double vertical;
		if (region != null && !region.wind().calm())
		{
			// The region's own wind, scaled from its reference height to y above the still level.
			Vec3d m10 = region.meanWind(level, x, z);
			double speed = m10.length();
			// The zero-speed guard avoids dividing by zero and also suppresses the region gust.
			// Region wind has no vertical part.
			mean = speed == 0.0 ? Vec3d.ZERO : m10.scale(SeaWind.speedAt(speed, y - region.stillWaterY()) / speed);
			gust = speed == 0.0 ? Vec3d.ZERO : region.gust(level, x, z, t);
			vertical = 0.0D;
		}
		else
		{
			mean = WorldWind.mean(level, x, y, z);
			gust = WorldWind.gust(level, x, y, z, t);
			vertical = WorldWind.vertical(level, x, y, z, t);
		}
		// The altitude is relative to the level's sea level; only the atmosphere lookup is clamped
		// to -500..20000 m, while the returned altitude is not.
		double altitude = y - level.getSeaLevel();
		Atmosphere.Sample isa = Atmosphere.atAltitude(Math.clamp(altitude, -500.0D, 20000.0D), Vec3d.ZERO);
		// Dry-air density from the standard-atmosphere temperature and pressure.
		double density = Thermodynamics.dryAir(isa.temperatureKelvin(), isa.pressurePa(), Vec3d.ZERO)
			.fluid()
			.densityKgPerM3();
		return new Air(mean, gust, vertical, altitude, isa.temperatureKelvin(), isa.pressurePa(),
			density, visibilityM(level));
	}

	/** Peak gust over the last {@code windowS} seconds: the horizontal speed (mean + gust) sampled every {@link #GUST_STEP_S} and averaged over {@code averageS}, taking the first value of {@link WindGusts#runningExtremes}. Zero when the mean wind is zero. */
	public static double peakGustMps(Level level, double x, double y, double z, double windowS, double averageS)
	{
		double now = SeaSurface.time(level);
		// Use the region's gusts on the same condition {@link #at} uses the region's wind.
		WaveRegion region = SeaSurface.regionAt(SeaSurface.persistentRegions(level), x, z);
		boolean own = region != null && !region.wind().calm();
		// The mean is taken once, at the present, and held over the whole window; only the gust
		// varies between samples.
		Vec3d mean = at(level, x, y, z).meanWind();
		if (mean.lengthSquared() == 0.0D)
		{
			return 0.0D;
		}
		// Example: windowS 3 gives n = 6, so 7 samples from now - 3 to now.
		int n = Math.max(1, (int) Math.ceil(windowS / GUST_STEP_S));
		double[] speed = new double[n + 1];
		for (int i = 0; i <= n; i++)
		{
			double t = now - windowS + i * GUST_STEP_S;
			Vec3d g = own ? region.gust(level, x, z, t) : WorldWind.gust(level, x, y, z, t);
			// Horizontal speed only; the vertical gust part is ignored.
			speed[i] = Math.hypot(mean.x() + g.x(), mean.z() + g.z());
		}
		// The averaging window is converted to a sample count. Example: averageS 3 gives 6
		// samples.
		return WindGusts.runningExtremes(speed, (int) Math.round(averageS / GUST_STEP_S))[0];
	}

	/**
	 * The seed-stable prevailing wind direction for {@code dimension}, radians. Thin delegate over
	 * {@link SurfaceWind.Synoptic}.
	 *
	 * @param seed      the level seed
	 * @param dimension the dimension key whose location salts the seed
	 */
	public static double prevailingTowardRad(long seed, ResourceKey<Level> dimension)
	{
		// XOR with the dimension key's hash gives each dimension its own direction from the same
		// world seed.
		return new SurfaceWind.Synoptic(seed ^ dimension.location().hashCode()).prevailing();
	}

	/** The visibility at the current tick (partial tick 1). */
	public static double visibilityM(Level level)
	{
		return visibilityM(level, 1.0F);
	}

	/**
	 * Horizontal visibility in metres from the interpolated rain level {@code r} and thunder level
	 * {@code θ}, both clamped to 0..1. Log-interpolates from {@code CLEAR_M} at no rain to
	 * {@code RAIN_M} at full rain, and from there to {@code THUNDER_M} with {@code r·θ}.
	 */
	public static double visibilityM(Level level, float partialTick)
	{
		double rain = Math.clamp(level.getRainLevel(partialTick), 0.0F, 1.0F);
		double thunder = Math.clamp(level.getThunderLevel(partialTick), 0.0F, 1.0F);
		// Example: rain 0.5 with no thunder gives sqrt(20000 · 5000) = 10000 m; full rain and full
		// thunder give 1500 m.
		double log = Math.log(CLEAR_M) + rain * (Math.log(RAIN_M) - Math.log(CLEAR_M))
			+ rain * thunder * (Math.log(THUNDER_M) - Math.log(RAIN_M));
		return Math.exp(log);
	}
}
