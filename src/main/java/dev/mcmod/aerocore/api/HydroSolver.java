package dev.mcmod.aerocore.api;

/** Closed-form hydrostatics and drag for simple bodies. */
public final class HydroSolver {
	private HydroSolver() {
	}

	/**
	 * Exact submerged sphere. {@code centerDepthM} is positive below the surface.
	 * The immersed height is clamped to the sphere's diameter.
	 */
	public static Immersion sphereImmersion(BuoyantSphere sphere, double centerDepthM, Vec3d worldUp) {
		if (!Double.isFinite(centerDepthM)) throw new IllegalArgumentException("Depth must be finite");
		// Normalised so the cap centroid offset below is in metres along up.
		Vec3d up = worldUp.normalized();
		double radius = sphere.radiusM();
		// A centre 1 R or more above the surface gives 0 (dry). One R or more below gives the full
		// diameter.
		double depth = Math.max(0.0, Math.min(2.0 * radius, radius + centerDepthM));
		if (depth == 0.0) return new Immersion(0.0, sphere.offset(), 0.0);
		// With D measured upward from the bottom of a sphere of radius R:
		// V = pi D^2 (R - D / 3), and the cap centroid is at
		// -3(2R - D)^2 / (4(3R - D)) from the sphere center.
		double wetVolume = Math.PI * depth * depth * (radius - depth / 3.0);
		// Check: R = 1 and D = 1 give V = 2π/3, a hemisphere, with centroid -3/8. D = 2R gives 4/3
		// πR³ at offset 0.
		double height = -3.0 * (2.0 * radius - depth) * (2.0 * radius - depth) / (4.0 * (3.0 * radius - depth));
		// The min keeps round-off from breaking Immersion's [0, 1] range.
		return new Immersion(wetVolume, sphere.offset().add(up.scale(height)), Math.min(1.0, wetVolume / sphere.volumeM3()));
	}

	/**
	 * Wetting of a sphere in a wave field, integrated over a grid of vertical
	 * columns through the sphere, each clipped at the local wave surface.
	 */
	public static WaveImmersion sphereInWaves(
			Vec3d center,
			double radiusM,
			WaveField waves,
			double stillWaterY,
			double simulationTimeSeconds,
			int yColumns
	) {
		Checks.positive(radiusM, "Radius");
		// Caps the grid at 101 × 101 = 10201 columns, and each column queries the wave field
		// several times.
		if (yColumns < 3 || yColumns > 101) throw new IllegalArgumentException("Column count must be 3..101");
		if (!Double.isFinite(stillWaterY) || !Double.isFinite(simulationTimeSeconds)) {
			throw new IllegalArgumentException("Level and time must be finite");
		}
		double volume = 0.0;
		double pressure = 0.0;
		double fullVolume = 0.0;
		// This is the column spacing in metres. Column cross-section area is left out because it
		// cancels in every ratio returned.
		double columnCellVolume = 2.0 * radiusM / yColumns;
		Vec3d centerOfBuoyancy = Vec3d.ZERO;
		Vec3d centerOfPressure = Vec3d.ZERO;
		Vec3d velocity = Vec3d.ZERO;
		Vec3d acceleration = Vec3d.ZERO;
		for (int ix = 0; ix < yColumns; ix++) {
			// Columns sit at cell centres, so ix = 0 lies half a spacing inside -R.
			double x = -radiusM + (ix + 0.5) * columnCellVolume;
			for (int iz = 0; iz < yColumns; iz++) {
				double z = -radiusM + (iz + 0.5) * columnCellVolume;
				double insideY = radiusM * radiusM - x * x - z * z;
				// Columns outside the sphere's disc add nothing to fullVolume either, so the
				// grid's corners do not dilute the fraction.
				if (insideY <= 0.0) continue;
				double halfHeight = Math.sqrt(insideY);
				double bottom = center.y() - halfHeight;
				double top = center.y() + halfHeight;
				fullVolume += 2.0 * halfHeight;
				double columnX = center.x() + x;
				double columnZ = center.z() + z;
				double surface = stillWaterY + waves.elevation(columnX, columnZ, simulationTimeSeconds);
				double wetTop = Math.min(top, surface);
				if (wetTop <= bottom) continue;
				double clipped = wetTop - bottom;
				double y = 0.5 * (bottom + wetTop);
				double pressureAtBottom = pressure(waves, columnX, bottom, columnZ, stillWaterY, simulationTimeSeconds);
				// Pressure is zero at the free surface, so it is only sampled when the sphere's
				// top is below the surface.
				double pressureAtTop = wetTop >= surface ? 0.0 : pressure(waves, columnX, wetTop, columnZ, stillWaterY, simulationTimeSeconds);
				// Bottom minus top head gives the column's net upward push.
				double columnPressureArea = pressureAtBottom - pressureAtTop;
				Vec3d local = new Vec3d(x, y - center.y(), z);
				Vec3d worldPoint = new Vec3d(columnX, y, columnZ);
				volume += clipped;
				pressure += columnPressureArea;
				centerOfBuoyancy = centerOfBuoyancy.add(local.scale(clipped));
				centerOfPressure = centerOfPressure.add(local.scale(columnPressureArea));
				velocity = velocity.add(waves.velocity(worldPoint, stillWaterY, simulationTimeSeconds).scale(clipped));
				acceleration = acceleration.add(waves.acceleration(worldPoint, stillWaterY, simulationTimeSeconds).scale(clipped));
			}
		}
		if (volume == 0.0) return new WaveImmersion(0.0, Vec3d.ZERO, 0.0, Vec3d.ZERO, Vec3d.ZERO, Vec3d.ZERO);
		Vec3d buoyancy = centerOfBuoyancy.scale(1.0 / volume);
		// If the net pressure is not positive, the centre of pressure falls back to the centre of
		// buoyancy.
		return new WaveImmersion(
			Math.min(1.0, volume / fullVolume),
			buoyancy,
			pressure / fullVolume,
			pressure > 0.0 ? centerOfPressure.scale(1.0 / pressure) : buoyancy,
			velocity.scale(1.0 / volume),
			acceleration.scale(1.0 / volume)
		);
	}

	private static double pressure(WaveField waves, double x, double y, double z, double stillWaterY, double timeSeconds) {
		// Dynamic pressure head plus the hydrostatic head below the still-water level.
		return waves.dynamicPressureHead(new Vec3d(x, y, z), stillWaterY, timeSeconds) - (y - stillWaterY);
	}

	public static Wrench buoyancy(FluidState fluid, Immersion immersion, Vec3d gravityMps2) {
		if (immersion.displacedVolumeM3() == 0.0 || fluid.densityKgPerM3() == 0.0) return Wrench.ZERO;
		// The force points against gravity, with magnitude ρ V |g|.
		Vec3d force = gravityMps2.scale(-fluid.densityKgPerM3() * immersion.displacedVolumeM3());
		return Wrench.atOffset(force, immersion.centerOfBuoyancy());
	}

	/** Corrected Stokes drag up to Re 1000, constant drag coefficient above, valid up to Re 200000. */
	public static Wrench sphereDrag(BodyMotion motion, FluidState fluid, BuoyantSphere sphere) {
		Vec3d relative = motion.velocityAt(sphere.offset()).subtract(fluid.velocity());
		double speed = relative.length();
		if (speed == 0.0 || fluid.densityKgPerM3() == 0.0) return Wrench.ZERO;
		// The Reynolds number uses the diameter as the length.
		double reynolds = FlowConditions.of(fluid, speed, 2.0 * sphere.radiusM()).reynoldsNumber();
		if (reynolds > 200_000.0) throw new IllegalArgumentException("Sphere drag model requires Re <= 200000");
		double coefficient;
		// The two branches agree within half a percent at Re 1000: 6πμRv × 18.26 ≈ 109.6πμRv,
		// against 0.22πRv·ρvR = 110πμRv with ρvR = 500μ.
		if (reynolds <= 1_000.0) {
			coefficient = 6.0 * Math.PI * fluid.dynamicViscosityPaS() * sphere.radiusM() * (1.0 + 0.15 * Math.pow(reynolds, 0.687));
		} else {
			// Constant drag coefficient of 0.44.
			coefficient = 0.5 * fluid.densityKgPerM3() * speed * Math.PI * sphere.radiusM() * sphere.radiusM() * 0.44;
		}
		// coefficient multiplies the velocity vector, so the force opposes relative motion and
		// only one speed factor sits in coefficient.
		return Wrench.atOffset(relative.scale(-coefficient), sphere.offset());
	}
}
