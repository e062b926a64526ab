package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.api.vehicle.Coupling;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** An entity that exposes a rigid body to the shared stepping in {@link BodyWorld}. */
public interface CoupledBody {
	/** Substeps per game tick. */
	int SUBSTEPS = 10;

	/** The entity carrying this body. */
	Entity entity();

	/**
	 * Opens the body's tick.
	 *
	 * @return {@code false} to sit the tick out
	 */
	boolean beginTick(ServerLevel level);

	/** Whether the body takes part in the coming substep. */
	boolean active();

	/** The body's current physics state. */
	RigidBodyState physicsState();

	/** The body's physics properties. */
	RigidBodyProperties properties();

	/** The body's contact shape. */
	List<CollisionSphere> collisionShape();

	/** The material of this body's own contacts. */
	ContactMaterial contactMaterial();

	/** Static obstacles near the body. */
	List<WorldBox> staticObstacles();

	/** Prepares {@code substep} and returns the state to solve from. */
	RigidBodyState prepareSubstep(int substep);

	/** Applies the solved result of {@code substep}. */
	void finishSubstep(int substep, ContactSolver.BodyResult result);

	/** Takes the pose corrected by separating the body from other bodies. */
	void correctPose(RigidBodyState separated);

	/** Closes the body's tick after all substeps. */
	void endTick();

	/** World-space envelope used for the broad phase. */
	AABB physicsEnvelope();

	/** Called when the body's physics fails in {@code phase}; rethrows by default. */
	default void physicsFailed(String phase, RuntimeException error) {
		// The rethrow leaves BodyWorld's tick at once, so later bodies do not step that tick and
		// no owning GameTest is scheduled to fail. A body meant to fail alone must not rethrow.
		throw error;
	}

	/** Whether this body also steps in loaded chunks that are not entity-ticking. */
	default boolean stepsWhereLoaded() {
		return false;
	}

	/** The body this one is coupled behind, if any. */
	default UUID leaderId() {
		return null;
	}

	/**
	 * The coupling to leaderId; BodyWorld builds a joint only when both are non-null.
	 */
	default Coupling leaderCoupling() {
		return null;
	}

	/** The bodies coupled behind this one. */
	default Collection<UUID> followerIds() {
		// Used only for grouping; joints are built from each follower's leaderId.
		return List.of();
	}

	/** The result of this body's coupling to its leader in the last substep. */
	default void carried(ContactSolver.JointResult joint) {
	}

	/**
	 * Called on each tick the body's group is held back. missing holds only partners that are not
	 * bodies in the level, so it is empty when all of them exist but one is not stepping.
	 */
	default void groupWaits(ServerLevel level, Set<UUID> missing) {
	}
}
