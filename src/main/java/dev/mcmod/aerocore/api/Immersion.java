package dev.mcmod.aerocore.api;

import java.util.Objects;

/** State-dependent wetting of a collision shape against the fluid free surface. */
public record Immersion(double displacedVolumeM3, Vec3d centerOfBuoyancy, double fraction) {
	public Immersion {
		Checks.nonnegative(displacedVolumeM3, "Displaced volume");
		Objects.requireNonNull(centerOfBuoyancy, "centerOfBuoyancy");
		// Producers clamp with min(1, ...) so that round-off cannot trip this check.
		if (!Double.isFinite(fraction) || fraction < 0.0 || fraction > 1.0) {
			throw new IllegalArgumentException("Immersion fraction must be in [0, 1]");
		}
	}
}
