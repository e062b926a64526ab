package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Point loads applied to an entity's body, double-buffered: loads added during one tick are
 * collected as pending and become the active set when the next tick begins.
 */
public final class EntityLoads {
	/**
	 * local is in the body frame, force in the world frame.
	 */
	private record Load(Vec3d local, Vec3d force) {
	}

	private List<Load> pending = new ArrayList<>();
	/**
	 * Empty until the first beginTick.
	 */
	private List<Load> active = List.of();

	/** Adds a world-frame force at the body-local {@code localPoint}; zero forces are ignored. */
	public void add(Vec3d localPoint, Vec3d worldForce) {
		if (Double.isFinite(worldForce.x()) && worldForce.lengthSquared() > 0) {
			pending.add(new Load(localPoint, worldForce));
		}
	}

	/** Makes the pending loads active and starts a new pending set. */
	public void beginTick() {
		// The pending list becomes active without a copy. Pending gets a fresh list, so later adds
		// never reach the active set, and loads added during a tick act from the next one.
		active = pending;
		pending = new ArrayList<>();
	}

	/** The active loads as world-frame contact forces for the state {@code at}. */
	public List<AppliedForce> forces(RigidBodyState at, RigidBodyProperties properties) {
		final var forces = new ArrayList<AppliedForce>();
		for (final var load : active) {
			forces.add(new AppliedForce(AppliedForce.Kind.CONTACT,
					at.worldOffset(properties, load.local()), load.force()));
		}
		return forces;
	}
}
