/*
 * Holds one platform's experiment settings: an optional air-temperature override, water
 * temperature, manual wind and current, and a sea state whose local wind is added on top. `airAt`
 * and `waterAt` turn these into fluid states. Setters reject non-finite or out-of-range values
 * with `IllegalArgumentException`, leaving the previous value in place.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.ThermalFluidState;
import dev.mcmod.aerocore.api.Thermodynamics;
import dev.mcmod.aerocore.api.Vec3d;

/** Independently controllable dry-air and water conditions. */
public final class PlatformEnvironment {
	/** Null means standard atmosphere; non-null is an explicit air temperature override. */
	private Double airKelvin;
	/**
	 * 293.15 K, i.e. 20 °C. `water` below must stay consistent with this value, so
	 * `setWaterCelsius` rebuilds both together.
	 */
	private double waterKelvin = 293.15;
	private Vec3d wind = Vec3d.ZERO;
	private Vec3d current = Vec3d.ZERO;
	/**
	 * The water state is always built at a fixed 100,000 Pa and zero velocity; velocity is applied
	 * per query in `waterAt`.
	 */
	private ThermalFluidState water =
			Thermodynamics.liquidWater(
					waterKelvin,
					100_000.0,
					Vec3d.ZERO
			);
	private WaveRegions.Local sea = WaveRegions.Local.CALM;

	public Vec3d wind() {
		return wind;
	}

	/** Sea state whose local wind is added to the manual wind. */
	public void setSea(WaveRegions.Local local) {
		sea = local;
	}

	public Vec3d windAt(Vec3d position) {
		return wind.add(sea.windAt(position.x(), position.y(), position.z()));
	}

	public Vec3d current() {
		return current;
	}

	public double waterKelvin() {
		return waterKelvin;
	}

	public ThermalFluidState waterThermal() {
		return water;
	}

	/**
	 * Altitude is height above the given sea level, clamped to -500..20,000. Pressure always comes
	 * from the standard atmosphere, and only the temperature can be overridden. The sampled wind,
	 * including sea wind, becomes the air's velocity.
	 */
	public ThermalFluidState airAt(Vec3d position, int seaLevel) {
		Vec3d air = windAt(position);
		Atmosphere.Sample standard =
				Atmosphere.atAltitude(
						Math.clamp(position.y() - seaLevel, -500, 20_000),
						air
				);
		return Thermodynamics.dryAir(
				airKelvin == null
						? standard.temperatureKelvin()
						: airKelvin,
				standard.pressurePa(),
				air
		);
	}

	/**
	 * The water velocity is the vanilla current passed in plus the manual added current.
	 */
	public FluidState waterAt(Vec3d vanillaCurrent) {
		return water.fluid().withVelocity(vanillaCurrent.add(current));
	}

	public void setAirCelsius(double degrees) {
		validate(degrees, -60, 80);
		// Accepts -60..80 °C and stores Kelvin; for example, 15 °C becomes 288.15 K.
		airKelvin = degrees + 273.15;
	}

	public void standardAir() {
		airKelvin = null;
	}

	public void setWaterCelsius(double degrees) {
		// Accepts 0..80 °C, then regenerates the water state so its properties follow the new
		// temperature.
		validate(degrees, 0, 80);
		waterKelvin = degrees + 273.15;
		water =
				Thermodynamics.liquidWater(
						waterKelvin,
						100_000.0,
						Vec3d.ZERO
				);
	}

	public void setWind(Vec3d value) {
		flowRange(value);
		wind = value;
	}

	public void setCurrent(Vec3d value) {
		flowRange(value);
		current = value;
	}

	/**
	 * Every component must lie within ±10, matching the command argument bounds.
	 */
	private static void flowRange(Vec3d v) {
		validate(v.x(), -10, 10);
		validate(v.y(), -10, 10);
		validate(v.z(), -10, 10);
	}

	private static void validate(double value, double min, double max) {
		// NaN and infinities fail `isFinite` before the range check, so they are rejected too.
		if (!Double.isFinite(value) || value < min || value > max)
			throw new IllegalArgumentException(
					"Experiment value outside [" + min + ", " + max + "]"
			);
	}
}
