package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.CompiledWaves;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveField;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The wave regions of one dimension, stored as saved data.
 *
 * <p>Each region is a footprint at a world position with its own sea state and wind. Generated
 * (natural) regions are only kept while {@link #naturalSeas} is on (the default in a live world;
 * the gametests turn it off) and are never saved; everywhere outside every region the water is
 * calm.</p>
 */
public final class WaveRegions extends SavedData
{
	/** At most this many regions per dimension, generated ones included. */
	public static final int MAX_REGIONS = 16;

	private static final String NAME = "aerocore_wave_regions";

	private static final Factory<WaveRegions> FACTORY =
		new Factory<>(WaveRegions::new, WaveRegions::load, null);

	/**
	 * Always an immutable copy that is replaced whole and never mutated, so callers of regions()
	 * may iterate it while edits happen.
	 */
	private List<WaveRegion> regions = List.of();

	/** Whether generated open-water regions are allowed. */
	private boolean naturalSeas = !Boolean.getBoolean("aerocore.gametests");

	public boolean naturalSeas()
	{
		return this.naturalSeas;
	}

	public void setNaturalSeas(ServerLevel level, boolean on)
	{
		this.naturalSeas = on;
		// Switching off also drops every generated region at once; the flag itself is saved, hence
		// the dirty mark in both cases.
		if (!on)
		{
			setNatural(level, List.of());
		}
		this.setDirty();
	}

	/** Replaces the generated regions; player-built seas keep their slots and are kept first. */
	public void setNatural(ServerLevel level, List<WaveRegion> natural)
	{
		// Player-built regions go first so they keep their slots; generated ones fill only what is
		// left below MAX_REGIONS, and the rest are dropped without notice.
		List<WaveRegion> next = new java.util.ArrayList<>();
		for (WaveRegion region : this.regions)
		{
			if (!region.natural())
			{
				next.add(region);
			}
		}
		for (WaveRegion region : natural)
		{
			if (next.size() < MAX_REGIONS)
			{
				next.add(region);
			}
		}
		// No client sync when nothing changed; no dirty mark either, because generated regions are
		// never saved.
		if (next.equals(this.regions))
		{
			return;
		}
		this.regions = List.copyOf(next);
		WaveNetwork.sync(level);
	}

	/**
	 * One point's moving-water conditions: the wave superposition in the point's local frame, its
	 * still-water level and its wind.
	 *
	 * @param wind10 the region's reference-height mean wind; {@link Vec3d#ZERO} when the region has
	 * no wind of its own.
	 * @param level non-null for points that follow the world wind: {@link #windAt} then samples
	 * {@link WorldWind} at the point. Null inside regions with their own wind, which then use
	 * {@code wind10} and {@code gust}.
	 * @param time the level time used for the world wind's gusts.
	 */
	public record Local(WaveField waves, CompiledWaves compiled, double stillWaterY, WaveRegion region,
		Vec3d wind10, Vec3d gust, Level level, double time)
	{
		/** Flat water with no wind anywhere. */
		public static final Local CALM = new Local(WaveField.NONE, CompiledWaves.NONE, Double.NaN,
			null, Vec3d.ZERO, Vec3d.ZERO, null, 0.0);

		public Local(WaveField waves, CompiledWaves compiled, double stillWaterY, WaveRegion region,
			Vec3d wind10, Vec3d gust)
		{
			this(waves, compiled, stillWaterY, region, wind10, gust, null, 0.0);
		}

		/** The wind at a point: the world wind when a level is attached, else {@link #wind10} scaled to height {@code y} plus the gust. */
		public Vec3d windAt(double x, double y, double z)
		{
			if (this.level != null)
			{
				return WorldWind.at(this.level, x, y, z, this.time);
			}
			double speed = this.wind10.length();
			// Zero mean speed would divide by zero below; only the gust remains.
			if (speed == 0.0)
			{
				return this.gust;
			}
			// The ratio scales the reference wind to the height above still water while keeping
			// its direction.
			return this.wind10.scale(dev.mcmod.aerocore.api.SeaWind.speedAt(speed, y - this.stillWaterY) / speed)
				.add(this.gust);
		}
	}

	public static WaveRegions of(ServerLevel level)
	{
		return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
	}

	public List<WaveRegion> regions()
	{
		return this.regions;
	}

	/** The waves at this XZ without any wind; calm outside every region. */
	public Local at(double x, double z)
	{
		// The first region in list order that contains the point wins, so player-built regions,
		// kept first, take precedence.
		for (WaveRegion region : this.regions)
		{
			if (region.contains(x, z))
			{
				CompiledWaves local = region.localWaves(x, z);
				return new Local(local.field(), local, region.stillWaterY(), region, Vec3d.ZERO, Vec3d.ZERO);
			}
		}
		return Local.CALM;
	}

	/** The physics query: the positions-only overload plus the wind attached to the conditions. */
	public Local at(ServerLevel level, double x, double z)
	{
		Local local = this.at(x, z);
		// A null region (calm open water) or a region without its own wind falls through to the
		// weather-following branch.
		if (local.region != null && !local.region.wind().calm())
		{
			double t = SeaSurface.time(level);
			return new Local(local.waves, local.compiled, local.stillWaterY, local.region,
				local.region.meanWind(level, x, z),
				local.region.gust(level, x, z, t));
		}
		// Weather-following: hand back the level so the caller samples the live field at each point.
		return new Local(local.waves, local.compiled, local.stillWaterY, local.region,
			Vec3d.ZERO, Vec3d.ZERO, level, SeaSurface.time(level));
	}

	/** The region covering this XZ, or null over open water. */
	public WaveRegion regionAt(double x, double z)
	{
		for (WaveRegion region : this.regions)
		{
			if (region.contains(x, z))
			{
				return region;
			}
		}
		return null;
	}

	/** Adds a region, removing every region it overlaps; returns how many were removed. Throws when the limit is reached. */
	public int add(ServerLevel level, WaveRegion region)
	{
		List<WaveRegion> next = new java.util.ArrayList<>();
		for (WaveRegion old : this.regions)
		{
			if (!old.overlaps(region))
			{
				next.add(old);
			}
		}
		// Counted before the new region is added, so it counts only the overlapping regions that
		// were removed.
		int replaced = this.regions.size() - next.size();
		// The limit is checked after removing overlaps, so a region that replaces others can still
		// be added with the list full. Generated regions count too.
		if (next.size() >= MAX_REGIONS)
		{
			throw new IllegalStateException("Wave region limit reached");
		}
		next.add(region);
		this.update(level, next);

		return replaced;
	}

	/** Swaps one region for an edited copy in place. */
	public void replace(ServerLevel level, WaveRegion old, WaveRegion next)
	{
		List<WaveRegion> list = new java.util.ArrayList<>(this.regions);
		// equals lookup; only the first match is swapped.
		int index = list.indexOf(old);
		if (index < 0)
		{
			throw new IllegalStateException("Wave region not found");
		}
		list.set(index, next);
		this.update(level, list);
	}

	/** Deletes every region whose footprint covers this XZ. */
	public int removeAt(ServerLevel level, double x, double z)
	{
		// Returns zero and skips the sync when nothing covers the point.
		List<WaveRegion> next = this.regions.stream().filter(r -> !r.contains(x, z)).toList();
		int removed = this.regions.size() - next.size();
		if (removed > 0)
		{
			this.update(level, next);
		}
		return removed;
	}

	public int clear(ServerLevel level)
	{
		int removed = this.regions.size();
		if (removed > 0)
		{
			this.update(level, List.of());
		}
		return removed;
	}

	/**
	 * Every edit path comes through here: immutable copy, mark for saving, then push to clients.
	 */
	private void update(ServerLevel level, List<WaveRegion> next)
	{
		this.regions = List.copyOf(next);
		this.setDirty();
		WaveNetwork.sync(level);
	}

	/**
	 * A column survey over the footprint bounding box with a depth limit of 64 blocks (see
	 * {@link WaveRegion.Survey}).
	 */
	public static WaveRegion.Survey survey(ServerLevel level, double centerX, double centerZ,
		double radius, double stillY)
	{
		return survey(level, centerX, centerZ, radius, stillY, 64);
	}

	/**
	 * The survey at an explicit depth limit: {@code maxDepth} is how far each water column is
	 * followed down; deeper water reads as open (32767).
	 */
	public static WaveRegion.Survey survey(ServerLevel level, double centerX, double centerZ,
		double radius, double stillY, int maxDepth)
	{
		final double spacing = 2.0;
		// The grid origin snaps down to a multiple of the spacing. Example: centerX 10.5, radius 5
		// gives x0 = 4 and nx = ceil(11.5 / 2) + 1 = 7 points, x = 4 to 16.
		double x0 = Math.floor((centerX - radius) / spacing) * spacing;
		double z0 = Math.floor((centerZ - radius) / spacing) * spacing;
		int nx = (int) Math.ceil((centerX + radius - x0) / spacing) + 1;
		int nz = (int) Math.ceil((centerZ + radius - z0) / spacing) + 1;
		// Each array is indexed i * nz + j, with x as the outer index.
		short[] depth = new short[nx * nz];
		short[] ground = new short[nx * nz];
		short[] canopy = new short[nx * nz];
		// The block just under the still level; the epsilon keeps an integer level such as 63.0 on
		// block 62 and not 63.
		int top = net.minecraft.util.Mth.floor(stillY - 1.0E-6);
		net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
		for (int i = 0; i < nx; i++)
		{
			for (int j = 0; j < nz; j++)
			{
				int bx = net.minecraft.util.Mth.floor(x0 + i * spacing);
				int bz = net.minecraft.util.Mth.floor(z0 + j * spacing);
				int index = i * nz + j;
				pos.set(bx, top, bz);
				// Unloaded columns read as open water, with ground and canopy left at 0.
				if (!level.hasChunkAt(pos))
				{
					depth[index] = 32767; // unloaded: open water by default
					continue;
				}
				// Solid topography (leaf-free) and the canopy top (with leaves) above the still
				// level, in decimetres.
				ground[index] = (short) Math.clamp(Math.round((level.getHeight(
					net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					bx, bz) - stillY) * 10.0), 0, 3000);
				canopy[index] = (short) Math.clamp(Math.round((level.getHeight(
					net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
					bx, bz) - stillY) * 10.0), 0, 3000);
				// A column whose top block is not water is land (-1), but its ground and canopy
				// heights are still recorded.
				if (!level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER))
				{
					depth[index] = -1; // land column
					continue;
				}
				int y = top;
				// Walks down while the block below is water, for at most maxDepth blocks.
				while (y > top - maxDepth && level.getFluidState(pos.setY(y - 1)).is(net.minecraft.tags.FluidTags.WATER))
				{
					y--;
				}
				// Depth is in decimetres from the still level to the bottom face of the lowest
				// water block. Example: stillY 63.0 with water down to y 58 gives 50. The clamp
				// keeps wet columns away from -1 (land) and 32767 (open).
				depth[index] = y <= top - maxDepth ? 32767
					: (short) Math.clamp(Math.round((stillY - y) * 10.0), 1, 32766);
			}
		}
		return new WaveRegion.Survey(x0, z0, spacing, nx, nz, depth, ground, canopy);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries)
	{
		ListTag list = new ListTag();
		// Written only when off, so a missing tag loads as the process default.
		if (!this.naturalSeas)
		{
			tag.putBoolean("NaturalSeas", false); // present only as the opt-out, so live worlds store natural by default
		}
		for (WaveRegion region : this.regions)
		{
			if (region.natural())
			{
				continue; // generated regions are not stored
			}
			CompoundTag entry = new CompoundTag();
			entry.putDouble("X", region.centerX());
			entry.putDouble("Z", region.centerZ());
			entry.putDouble("Radius", region.radiusM());
			entry.putDouble("StillY", region.stillWaterY());
			ListTag components = new ListTag();
			for (dev.mcmod.aerocore.api.LinearWave wave : region.waves().components())
			{
				CompoundTag c = new CompoundTag();
				c.putDouble("Amplitude", wave.amplitudeM());
				c.putDouble("Wavelength", wave.wavelengthM());
				c.putDouble("Direction", wave.directionRadians());
				c.putDouble("Phase", wave.phaseRadians());
				c.putDouble("Depth", wave.depthM());
				components.add(c);
			}
			entry.put("Waves", components);
			// Stored only when not 1.0; load calls setScale only when the tag is present.
			if (region.scale() != 1.0)
			{
				entry.putDouble("Scale", region.scale());
			}
			WaveRegion.Sea sea = region.sea();
			if (sea != null)
			{
				CompoundTag spectrum = new CompoundTag();
				spectrum.putDouble("Hs", sea.significantHeightM());
				spectrum.putDouble("Tp", sea.peakPeriodS());
				spectrum.putDouble("Gamma", sea.gamma());
				spectrum.putDouble("Direction", sea.directionRadians());
				spectrum.putDouble("Spreading", sea.spreading());
				// Wind-sea fields are written only for wind seas; load reads their absence as NaN.
				if (sea.windSea())
				{
					spectrum.putDouble("Wind", sea.windMps());
					spectrum.putDouble("FetchBeyond", sea.fetchBeyondM());
					spectrum.putDouble("Fetch", sea.fetchM());
				}
				entry.put("Sea", spectrum);
			}
			// A calm wind is left out; load maps a missing WindSpeed to Wind.CALM.
			if (!region.wind().calm())
			{
				entry.putDouble("WindSpeed", region.wind().speedMps());
				entry.putDouble("WindDirection", region.wind().directionRadians());
				if (region.wind().weather())
				{
					entry.putDouble("WindRain", region.wind().rainMps());
					entry.putDouble("WindThunder", region.wind().thunderMps());
				}
			}
			WaveRegion.Survey s = region.survey();
			if (s != null)
			{
				CompoundTag survey = new CompoundTag();
				survey.putDouble("X0", s.x0());
				survey.putDouble("Z0", s.z0());
				survey.putDouble("Spacing", s.spacing());
				survey.putInt("Nx", s.nx());
				survey.putInt("Nz", s.nz());
				int[] depth = new int[s.nx() * s.nz()];
				for (int i = 0; i < depth.length; i++)
				{
					depth[i] = s.depthDm(i);
				}
				survey.putIntArray("DepthDm", depth);
				// Ground and canopy are written only together; load keeps them only when both
				// arrays are present.
				if (s.barriers())
				{
					int[] ground = new int[depth.length];
					int[] canopy = new int[depth.length];
					for (int i = 0; i < depth.length; i++)
					{
						ground[i] = s.groundDm(i);
						canopy[i] = s.canopyDm(i);
					}
					survey.putIntArray("GroundDm", ground);
					survey.putIntArray("CanopyDm", canopy);
				}
				entry.put("Survey", survey);
			}
			list.add(entry);
		}
		tag.put("Regions", list);
		return tag;
	}

	static WaveRegions load(CompoundTag tag, HolderLookup.Provider registries)
	{
		WaveRegions result = new WaveRegions();
		if (tag.contains("NaturalSeas"))
		{
			result.naturalSeas = tag.getBoolean("NaturalSeas");
		}
		List<WaveRegion> loaded = new java.util.ArrayList<>();
		for (net.minecraft.nbt.Tag element : tag.getList("Regions", net.minecraft.nbt.Tag.TAG_COMPOUND))
		{
			CompoundTag entry = (CompoundTag) element;
			try
			{
				List<dev.mcmod.aerocore.api.LinearWave> waves = new java.util.ArrayList<>();
				for (net.minecraft.nbt.Tag w : entry.getList("Waves", net.minecraft.nbt.Tag.TAG_COMPOUND))
				{
					CompoundTag c = (CompoundTag) w;
					// The constructor takes depth before phase, unlike the order in which save
					// writes them.
					waves.add(new dev.mcmod.aerocore.api.LinearWave(
						c.getDouble("Amplitude"), c.getDouble("Wavelength"),
						c.getDouble("Direction"), c.getDouble("Depth"), c.getDouble("Phase")));
				}
				WaveRegion.Sea sea = null;
				if (entry.contains("Sea", net.minecraft.nbt.Tag.TAG_COMPOUND))
				{
					CompoundTag s = entry.getCompound("Sea");
					// Wind and FetchBeyond must both be present to count as a wind sea; Fetch is
					// optional and becomes NaN when absent.
					boolean wind = s.contains("Wind", net.minecraft.nbt.Tag.TAG_DOUBLE)
						&& s.contains("FetchBeyond", net.minecraft.nbt.Tag.TAG_DOUBLE);
					sea = new WaveRegion.Sea(s.getDouble("Hs"), s.getDouble("Tp"),
						s.getDouble("Gamma"), s.getDouble("Direction"), s.getDouble("Spreading"),
						wind ? s.getDouble("Wind") : Double.NaN,
						wind ? s.getDouble("FetchBeyond") : Double.NaN,
						wind && s.contains("Fetch", net.minecraft.nbt.Tag.TAG_DOUBLE)
							? s.getDouble("Fetch") : Double.NaN);
				}
				boolean weather = entry.contains("WindRain", net.minecraft.nbt.Tag.TAG_DOUBLE)
					&& entry.contains("WindThunder", net.minecraft.nbt.Tag.TAG_DOUBLE);
				WaveRegion.Wind wind = entry.contains("WindSpeed", net.minecraft.nbt.Tag.TAG_DOUBLE)
					? new WaveRegion.Wind(entry.getDouble("WindSpeed"),
						entry.getDouble("WindDirection"),
						weather ? entry.getDouble("WindRain") : Double.NaN,
						weather ? entry.getDouble("WindThunder") : Double.NaN)
					: WaveRegion.Wind.CALM;
				WaveRegion.Survey survey = null;
				if (entry.contains("Survey", net.minecraft.nbt.Tag.TAG_COMPOUND))
				{
					CompoundTag s = entry.getCompound("Survey");
					int[] stored = s.getIntArray("DepthDm");
					short[] depth = new short[stored.length];
					for (int i = 0; i < stored.length; i++)
					{
						// Clamping keeps each value inside a short and keeps the -1 land and 32767
						// open-water markers.
						depth[i] = (short) Math.clamp(stored[i], -1, 32767);
					}
					short[] ground = null;
					short[] canopy = null;
					if (s.contains("GroundDm", net.minecraft.nbt.Tag.TAG_INT_ARRAY)
						&& s.contains("CanopyDm", net.minecraft.nbt.Tag.TAG_INT_ARRAY))
					{
						int[] g = s.getIntArray("GroundDm");
						int[] c = s.getIntArray("CanopyDm");
						ground = new short[g.length];
						canopy = new short[c.length];
						for (int i = 0; i < g.length; i++) ground[i] = (short) Math.clamp(g[i], 0, 3000);
						for (int i = 0; i < c.length; i++) canopy[i] = (short) Math.clamp(c[i], 0, 3000);
					}
					survey = new WaveRegion.Survey(s.getDouble("X0"), s.getDouble("Z0"),
						s.getDouble("Spacing"), s.getInt("Nx"), s.getInt("Nz"), depth, ground, canopy);
				}
				WaveRegion region = new WaveRegion(entry.getDouble("X"), entry.getDouble("Z"),
					entry.getDouble("Radius"), entry.getDouble("StillY"),
					new dev.mcmod.aerocore.api.WaveField(waves), sea, survey, wind);
				if (entry.contains("Scale", net.minecraft.nbt.Tag.TAG_DOUBLE))
				{
					region.setScale(entry.getDouble("Scale"));
				}
				// Re-apply the region limit and the no-overlap rule; extra or overlapping entries
				// are dropped.
				if (loaded.size() < MAX_REGIONS && loaded.stream().noneMatch(region::overlaps))
				{
					loaded.add(region);
				}
			}
			catch (IllegalArgumentException dropped)
			{
				// One bad entry must not wipe every stored sea.
			}
		}
		result.regions = List.copyOf(loaded);
		return result;
	}
}
