package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** An entity whose aerocore physics can be inspected for debugging */
public interface DebugBody {
	/** The entity of this body */
	Entity entity();

	/** The current debug display mode */
	int debugMode();

	/** The owning player */
	UUID owner();

	/** The forces to display */
	List<AppliedForce> displayForces();

	/** The origin the displayed forces refer to */
	Vec3d forceOrigin();

	/** The wave regions around the body */
	WaveRegions.Local waves();

	/** The origin of the body's model */
	Vec3d modelOrigin();

	/** The body's rigid state */
	RigidBodyState physicsState();

	/** The body's physics properties */
	RigidBodyProperties properties();

	/** The environment the body is in */
	PlatformEnvironment environment();

	/** The body's temperature in degrees Celsius */
	double bodyTemperatureCelsius();
}
