package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.neoforge.mixin.GameTestTickerAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;

import org.slf4j.Logger;

/**
 * Tracks every {@link CoupledBody} per server level and steps them together at the start of each
 * level tick, so contacts between bodies and couplings between them are solved in one
 * {@link ContactSolver} pass per substep.
 *
 * <p>A body that throws is marked failed for the rest of the tick and stops stepping; the other
 * bodies keep going.
 */
@EventBusSubscriber(modid = "aerocore")
public final class BodyWorld {
	/**
	 * Entity tag marking a body whose physics failure is expected, so it does not fail the
	 * GameTest that owns it.
	 */
	public static final String EXPECTED_FAULT_TAG = "aerocore.expected_fault";

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Keyed weakly by level, so an unloaded level is not kept reachable from here. Each value is
	 * an immutable list that join and leave replace whole, so a tick iterating the old list is not
	 * disturbed by bodies joining or leaving meanwhile.
	 */
	private static final Map<ServerLevel, List<CoupledBody>> BODIES = new WeakHashMap<>();

	private BodyWorld() {
	}

	@SubscribeEvent
	public static void join(EntityJoinLevelEvent event) {
		if (event.getLevel() instanceof ServerLevel level
				&& event.getEntity() instanceof CoupledBody body) {
			// The set keeps join order and keeps a body that joins twice only once, at its first
			// position.
			final var set = new LinkedHashSet<>(bodies(level));
			set.add(body);
			BODIES.put(level, List.copyOf(set));
		}
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		if (event.getLevel() instanceof ServerLevel level
				&& event.getEntity() instanceof CoupledBody body) {
			// Removal compares by identity, not equals.
			final var next = bodies(level).stream().filter(b -> b != body).toList();
			BODIES.put(level, next);
		}
	}

	/** The joined bodies of {@code level}; order is the join order. */
	public static List<CoupledBody> bodies(ServerLevel level) {
		final var list = BODIES.get(level);
		return list == null ? List.of() : list;
	}

	/** A body's prepared state, own contacts, material and envelope for one substep. */
	private record Stepping(CoupledBody body, ContactSolver.Body prepared,
			List<ContactSolver.Contact> own,
			ContactMaterial material, AABB envelope) {
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Pre event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) {
			return;
		}

		// Every body that failed this tick, by identity
		final var down = Collections.<CoupledBody>newSetFromMap(new IdentityHashMap<>());
		// A mutable copy, because grouping and failures shrink it during the tick.
		List<CoupledBody> bodies = new ArrayList<>();
		for (final var body : bodies(level)) {
			final var at = BlockPos.containing(body.entity().position());
			/*
			 * Bodies step only in entity-ticking chunks, or in loaded chunks if they declare
			 * that they step wherever loaded.
			 */
			if (!body.entity().isRemoved()
					&& (level.isPositionEntityTicking(at)
							|| (body.stepsWhereLoaded() && level.hasChunkAt(at)))) {
				try {
					// A body that returns false here, or throws, gets no substeps and no endTick
					// this tick.
					if (body.beginTick(level)) {
						bodies.add(body);
					}
				} catch (RuntimeException error) {
					failed(level, body, "begin tick", error, down);
				}
			}
		}
		if (bodies.isEmpty()) {
			return;
		}

		// Joined bodies step only when their whole group is present and ticking
		if (bodies.stream().anyMatch(BodyWorld::joined)) {
			bodies = grouped(level, bodies);
		}
		if (bodies.isEmpty()) {
			return;
		}

		// Seconds per substep: 10 substeps of 0.005 s make 0.05 s, one game tick at 20 ticks per
		// second. pairs uses the same value and must stay equal to it.
		final double dt = 0.005;

		for (int substep = 0; substep < CoupledBody.SUBSTEPS; substep++) {
			/*
			 * Pass 1 — prepare every body's substep and generate its own contacts. A failing
			 * body leaves the stepping set for the remaining substeps.
			 */
			final var active = new ArrayList<Stepping>();
			// An explicit iterator lets a failing body be removed from the later substeps while
			// looping.
			for (final Iterator<CoupledBody> it = bodies.iterator(); it.hasNext();) {
				final var body = it.next();
				try {
					// An inactive body skips only this substep; it stays in the list and still
					// gets endTick.
					if (!body.active()) {
						continue;
					}
					final var prepared = new ContactSolver.Body(
							body.prepareSubstep(substep),
							body.properties());
					final var own = ContactSolver.generate(prepared.state(), prepared.properties(),
							body.collisionShape(), body.staticObstacles(), dt);
					active.add(new Stepping(body, prepared, own,
							body.contactMaterial(), body.physicsEnvelope()));
				} catch (RuntimeException error) {
					it.remove();
					failed(level, body, "substep " + substep + " (prepare)", error, down);
				}
			}
			if (active.isEmpty()) {
				// When no body takes part in a substep, the remaining substeps of this tick are
				// skipped as well.
				break;
			}
			// From here on, every index in contacts, pairs and joints is a position in active, not
			// in bodies.
			final var prepared = active.stream().map(Stepping::prepared).toList();

			// Pass 2 — gather every body's own contacts plus the contacts between nearby pairs
			final var contacts = new ArrayList<ContactSolver.PairContact>();
			for (int i = 0; i < active.size(); i++) {
				contacts.addAll(ContactSolver.tag(i, active.get(i).own(), active.get(i).material()));
			}
			// Couplings are built first because the broad phase leaves out pairs joined by a
			// non-colliding coupling.
			final var joints = joints(active, down);
			final var pairs = pairs(active, joints);
			for (final var pair : pairs) {
				try {
					contacts.addAll(pairContacts(active, prepared, pair, dt));
				} catch (RuntimeException error) {
					// Both bodies of a pair whose contacts cannot be generated are failed.
					for (final int i : pair) {
						failed(level, active.get(i).body(), "substep " + substep + " (contact with other bodies)",
								error, down);
					}
				}
			}
			// Drop the contacts and pairs that involve a failed body
			if (!down.isEmpty()) {
				// A contact whose b is below zero has no second body.
				contacts.removeIf(c -> down.contains(active.get(c.a()).body())
						|| (c.b() >= 0 && down.contains(active.get(c.b()).body())));
				pairs.removeIf(p -> down.contains(active.get(p[0]).body())
						|| down.contains(active.get(p[1]).body()));
			}
			// A coupling with a failed body is dropped as well
			if (!down.isEmpty()) {
				// joints was built before the pair failures above, so it can still hold a body
				// that has failed since.
				joints.removeIf(j -> down.contains(active.get(j.leader()).body())
						|| down.contains(active.get(j.follower()).body()));
			}

			// Pass 3 — solve all contacts and couplings together
			final var results = solve(level, active, contacts, pairs, joints, substep, dt, down);

			// Pass 4 — integrate the survivors
			for (int i = 0; i < active.size(); i++) {
				final var body = active.get(i).body();
				// This check also skips the null results that solve leaves for the bodies it
				// failed.
				if (!down.contains(body)) {
					try {
						body.finishSubstep(substep, results.get(i));
					} catch (RuntimeException error) {
						failed(level, body, "substep " + substep + " (finish)", error, down);
					}
				}
			}

			// Pass 5 — separate the surviving pairs and couplings
			final var live = pairs.stream()
					.filter(p -> !down.contains(active.get(p[0]).body())
							&& !down.contains(active.get(p[1]).body()))
					.toList();
			final var held = joints.stream()
					.filter(j -> !down.contains(active.get(j.leader()).body())
							&& !down.contains(active.get(j.follower()).body()))
					.toList();
			if (!live.isEmpty() || !held.isEmpty()) {
				separate(level, active, live, held, substep, down);
			}
			// Failed bodies leave the list, so they get no further substeps and no endTick.
			bodies.removeIf(down::contains);
		}

		// Every body that began the tick and has not failed ends it, also after an early break.
		for (final var body : bodies) {
			try {
				body.endTick();
			} catch (RuntimeException error) {
				failed(level, body, "end tick", error, down);
			}
		}
	}

	/**
	 * Solves one substep over every active body and its couplings. If that fails, each surviving
	 * body re-solves its own contacts alone; a body that cannot is failed, and otherwise the bodies
	 * that took part in pair work are failed with the original error.
	 */
	private static List<ContactSolver.BodyResult> solve(
			ServerLevel level,
			List<Stepping> active,
			List<ContactSolver.PairContact> contacts,
			List<int[]> pairs,
			List<ContactSolver.Joint> joints,
			int substep,
			double dt,
			Set<CoupledBody> down
	) {
		try {
			if (joints.isEmpty()) {
				return ContactSolver.solveAll(
						active.stream().map(Stepping::prepared).toList(),
						contacts, dt);
			}
			final var solved = ContactSolver.solveAll(
					active.stream().map(Stepping::prepared).toList(),
					contacts, joints, dt);
			// solved.joints() is in the same order as joints.
			for (int k = 0; k < joints.size(); k++) {
				// Hand each follower the result of its coupling
				active.get(joints.get(k).follower()).body()
						.carried(solved.joints().get(k));
			}
			return solved.bodies();
		} catch (RuntimeException joint) {
			// Fallback: each body is solved alone from its own contacts, re-tagged as index 0
			// because it is the only body in that solve. Pair contacts and couplings are ignored
			// for this substep, and carried is not called.
			final var results = new ArrayList<ContactSolver.BodyResult>();
			// Set once any body fails its own solve; the shared error is then laid on no other
			// body.
			boolean alone = false;
			for (final var s : active) {
				if (down.contains(s.body())) {
					// A null keeps results aligned with active.
					results.add(null);
					continue;
				}
				try {
					results.add(ContactSolver.solveAll(
							List.of(s.prepared()),
							ContactSolver.tag(0, s.own(),
									s.material()), dt).getFirst());
				} catch (RuntimeException error) {
					results.add(null);
					failed(level, s.body(), "substep " + substep + " (contact solve)", error, down);
					alone = true;
				}
			}
			/*
			 * If every body solved alone, the shared solve is to blame: fail the bodies that
			 * took part in pair work (or all of them when there were no pairs).
			 */
			if (!alone) {
				for (int i = 0; i < active.size(); i++) {
					final int index = i;
					if (!down.contains(active.get(i).body())
							&& (pairs.isEmpty() || pairs.stream()
									.anyMatch(p -> p[0] == index || p[1] == index))) {
						failed(level, active.get(i).body(),
								"substep " + substep + " (contact with other bodies)",
								joint, down);
					}
				}
			}
			return results;
		}
	}

	/** Pushes overlapping pairs and coupled bodies apart and writes the corrected poses back. */
	private static void separate(
			ServerLevel level,
			List<Stepping> active,
			List<int[]> live,
			List<ContactSolver.Joint> joints,
			int substep,
			Set<CoupledBody> down
	) {
		final var current = new ArrayList<ContactSolver.Body>();
		final List<RigidBodyState> separated;
		try {
			for (final var s : active) {
				// Separation starts from each body's state after finishSubstep, not from the
				// prepared state.
				current.add(new ContactSolver.Body(s.body().physicsState(), s.body().properties()));
			}
			// Re-evaluates contacts of the live pairs only, with dt 0 so no look-ahead over a
			// substep is added.
			Function<List<ContactSolver.Body>, List<ContactSolver.PairContact>> evaluate =
					states -> {
						final var contacts = new ArrayList<ContactSolver.PairContact>();
						for (final var pair : live) {
							contacts.addAll(pairContacts(active, states, pair, 0.0));
						}
						return contacts;
					};
			separated = joints.isEmpty()
					? ContactSolver.separateAll(current, evaluate)
					: ContactSolver.separateAll(current, evaluate, joints);
		} catch (RuntimeException failure) {
			// On failure no pose is written, and every body in a live pair or coupling is failed.
			for (final var pair : live) {
				for (final int i : pair) {
					failed(level, active.get(i).body(), "substep " + substep
							+ " (separation from other bodies)", failure, down);
				}
			}
			for (final var joint : joints) {
				failed(level, active.get(joint.leader()).body(), "substep " + substep
						+ " (separation of a coupling)", failure, down);
				failed(level, active.get(joint.follower()).body(), "substep " + substep
						+ " (separation of a coupling)", failure, down);
			}
			return;
		}
		for (int i = 0; i < active.size(); i++) {
			final var body = active.get(i).body();
			// A body whose state comes back as the same instance it was given is left untouched.
			if (down.contains(body) || separated.get(i) == current.get(i).state()) {
				continue;
			}
			try {
				body.correctPose(separated.get(i));
			} catch (RuntimeException error) {
				failed(level, body, "substep " + substep
						+ " (separation from other bodies)", error, down);
			}
		}
	}

	/** Records one body's failure for the rest of this tick and reports it. */
	private static void failed(
			ServerLevel level,
			CoupledBody body,
			String phase,
			RuntimeException error,
			Set<CoupledBody> down
	) {
		// Set.add returns false for a body already down, so each body is reported once per tick.
		if (!down.add(body)) {
			return; // already reported this tick
		}
		// If physicsFailed throws, as its default does, the exception leaves the tick here and no
		// owning test is scheduled to fail.
		body.physicsFailed(phase, error);
		failOwningTests(level, body.entity(), phase, error);
	}

	/**
	 * Fails the GameTests owning a failed body by scheduling an exception on their next tick.
	 * Does nothing outside GameTests or for bodies tagged {@link #EXPECTED_FAULT_TAG}.
	 */
	private static void failOwningTests(
			ServerLevel level,
			Entity entity,
			String phase,
			RuntimeException error
	) {
		if (!GameTestHooks.isGametestEnabled()) {
			return;
		}
		if (entity.getTags().contains(EXPECTED_FAULT_TAG)) {
			return;
		}
		try {
			// One exception instance is shared by every owning test.
			final var failure = new IllegalStateException("Physics of " + entity + " failed in "
					+ phase + ": " + error, error);
			for (final var test : owningTests(level, entity.position())) {
				test.setRunAtTickTime(0L, () -> {
					throw failure;
				});
			}
		} catch (RuntimeException secondary) {
			// Trouble finding or scheduling tests is only logged, so it does not replace the
			// physics failure.
			LOGGER.error("Could not fail the GameTest of {}", entity, secondary);
		}
	}

	/**
	 * Every running GameTest in {@code level} whose structure bounds, widened by one block, hold
	 * {@code at}. When none holds it, the running test with the nearest bounds; when no test is
	 * running, an empty list.
	 */
	public static List<GameTestInfo> owningTests(ServerLevel level, Vec3 at) {
		// Only tests in this level that have started and are not done count.
		final var running = ((GameTestTickerAccessor)
				GameTestTicker.SINGLETON).aerocore$testInfos().stream()
				.filter(t -> t.getLevel() == level && t.hasStarted() && !t.isDone())
				.toList();
		final var holding = running.stream()
				.filter(t -> t.getStructureBounds().inflate(1.0).contains(at)).toList();
		// A body outside every test's bounds is still charged to the running test nearest to it.
		if (holding.isEmpty() && !running.isEmpty()) {
			return List.of(running.stream().min(Comparator.comparingDouble(
					t -> t.getStructureBounds().distanceToSqr(at))).orElseThrow());
		}
		return holding;
	}

	/**
	 * Broad phase: every pair of bodies not linked by a non-colliding coupling whose envelopes,
	 * widened by one metre plus their closing distance over a substep, intersect.
	 */
	private static List<int[]> pairs(
			List<Stepping> bodies,
			List<ContactSolver.Joint> joints
	) {
		final var pairs = new ArrayList<int[]>();
		final double dt = 0.005;
		for (int i = 0; i < bodies.size(); i++) {
			// j starts at i + 1, so each unordered pair is tested once, always as {lower, higher}.
			for (int j = i + 1; j < bodies.size(); j++) {
				if (!linked(joints, i, j)) {
					// Relative speed times dt: bodies closing at 20 m/s give 0.1 m, so i's
					// envelope grows by 1.1 m. Only i's envelope is widened.
					final double closing = bodies.get(i).prepared().state().velocity()
							.subtract(bodies.get(j).prepared().state().velocity()).length() * dt;
					if (bodies.get(i).envelope().inflate(1.0 + closing)
							.intersects(bodies.get(j).envelope())) {
						pairs.add(new int[]{i, j});
					}
				}
			}
		}
		return pairs;
	}

	/** Whether two bodies share a coupling whose bodies do not collide with each other. */
	private static boolean linked(List<ContactSolver.Joint> joints, int i, int j) {
		for (final var k : joints) {
			if ((k.leader() == i && k.follower() == j
					|| k.leader() == j && k.follower() == i) && !k.coupling().collide()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A body counts as joined when it names a leader or has followers, even if none of them is
	 * present.
	 */
	private static boolean joined(CoupledBody body) {
		return body.leaderId() != null || !body.followerIds().isEmpty();
	}

	/**
	 * Drops the joined bodies whose group has a missing member or no member in an entity-ticking
	 * chunk; the joined members of such a group are told to wait.
	 */
	private static List<CoupledBody> grouped(ServerLevel level, List<CoupledBody> bodies) {
		final int n = bodies.size();
		// Only bodies stepping this tick are indexed; any other partner is not found.
		final Map<UUID, Integer> index = new HashMap<>();
		for (int i = 0; i < n; i++) {
			index.put(bodies.get(i).entity().getUUID(), i);
		}
		// Union-find over the couplings between the stepping bodies
		final int[] root = new int[n];
		for (int i = 0; i < n; i++) {
			root[i] = i;
		}
		final boolean[] incomplete = new boolean[n];
		final List<Set<UUID>> missing = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final var b = bodies.get(i);
			final var gone = new LinkedHashSet<UUID>();
			final var partners = new ArrayList<UUID>(b.followerIds());
			if (b.leaderId() != null) {
				partners.add(b.leaderId());
			}
			for (final var u : partners) {
				final var j = index.get(u);
				// A partner that is not stepping this tick makes the whole group wait.
				if (j == null) {
					incomplete[i] = true;
					// Only a partner that is not a body in this level counts as gone
					if (!(level.getEntity(u) instanceof CoupledBody)) {
						gone.add(u);
					}
					continue;
				}
				// Union by root: a body naming a missing partner still joins the groups of the
				// partners that are present.
				final int a = find(root, i), c = find(root, j);
				if (a != c) {
					root[a] = c;
				}
			}
			missing.add(gone);
		}
		// These flags are indexed by group root.
		final var waits = new boolean[n];
		final var ticking = new boolean[n];
		final var joinedGroup = new boolean[n];
		for (int i = 0; i < n; i++) {
			final int r = find(root, i);
			final var b = bodies.get(i);
			if (incomplete[i]) {
				waits[r] = true;
			}
			if (joined(b)) {
				joinedGroup[r] = true;
			}
			// A group counts as ticking when any member is in an entity-ticking chunk; members let
			// in by stepsWhereLoaded need such a member.
			if (level.isPositionEntityTicking(BlockPos.containing(b.entity().position()))) {
				ticking[r] = true;
			}
		}
		final var stepping = new ArrayList<CoupledBody>();
		for (int i = 0; i < n; i++) {
			final int r = find(root, i);
			final var b = bodies.get(i);
			// A group without a joined member, such as a lone unjoined body, always steps.
			if (!joinedGroup[r] || (!waits[r] && ticking[r])) {
				stepping.add(b);
			} else if (joined(b)) {
				// Only joined members are told. A dropped body has already run beginTick but gets
				// no substeps and no endTick this tick.
				b.groupWaits(level, missing.get(i));
			}
		}
		return stepping;
	}

	private static int find(int[] root, int i) {
		// Path halving: each visited node is pointed at its grandparent, shortening later lookups.
		while (root[i] != i) {
			root[i] = root[root[i]];
			i = root[i];
		}
		return i;
	}

	/** The couplings between active, non-failed bodies, from each follower to its leader. */
	private static List<ContactSolver.Joint> joints(
			List<Stepping> active,
			Set<CoupledBody> down
	) {
		final var joints = new ArrayList<ContactSolver.Joint>();
		// The UUID index is built only once some body has a leader and a coupling.
		Map<UUID, Integer> index = null;
		for (int i = 0; i < active.size(); i++) {
			final var b = active.get(i).body();
			// A joint needs both leaderId and leaderCoupling; a failed follower gets none.
			if (b.leaderId() == null || b.leaderCoupling() == null || down.contains(b)) {
				continue;
			}
			if (index == null) {
				index = new HashMap<>();
				for (int k = 0; k < active.size(); k++) {
					index.put(active.get(k).body().entity().getUUID(), k);
				}
			}
			final var l = index.get(b.leaderId());
			// The leader must be in active and not failed; a body naming itself as its leader gets
			// no joint.
			if (l != null && l != i && !down.contains(active.get(l).body())) {
				joints.add(new ContactSolver.Joint(l, i, b.leaderCoupling()));
			}
		}
		return joints;
	}

	/** The contacts between bodies {@code pair[0]} and {@code pair[1]}, each with its own shape. */
	private static List<ContactSolver.PairContact> pairContacts(
			List<Stepping> bodies,
			List<ContactSolver.Body> states,
			int[] pair,
			double dt
	) {
		final var a = bodies.get(pair[0]).body();
		final var b = bodies.get(pair[1]).body();
		// Body-to-body contacts always use STEEL_ON_STEEL, whatever contactMaterial either body
		// returns.
		return ContactSolver.generatePair(pair[0], states.get(pair[0]), a.collisionShape(),
				pair[1], states.get(pair[1]), b.collisionShape(),
				ContactMaterial.STEEL_ON_STEEL, dt);
	}
}
