/*
 * Draws debug particles and an action-bar legend for a floating platform, sent only to the
 * platform's owner. `display` does nothing unless the debug mode is non-zero, the entity is on
 * every tenth tick, and the owner is online in the same server level within 32 blocks. The debug
 * mode is a bitmask. Bit 1 draws one arrow per applied force plus a net-force arrow. Bit 2 draws
 * air or water flow arrows on a small grid and dots on the wave surface. Bit 4 shows flow relative
 * to the moving body. Each group draws through its own `Painter`, which caps how many particles it
 * may send.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CompiledWaves;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/** Server-rendered debug particles and legend, shown only to the platform's owner. */
public final class PlatformDebug {
	/**
	 * Bit flag tested against `debugMode()`; bit 4 (relative flow) is tested inline as a literal.
	 */
	public static final int FORCES = 1;
	public static final int FLOW = 2;

	/**
	 * Fixed RGB colours, one per force kind plus net force, air, water and wave surface; all are
	 * built at dust scale .9 by `color`.
	 */
	private static final DustParticleOptions WEIGHT = color(1F, .2F, .2F);
	private static final DustParticleOptions BUOYANCY = color(.2F, 1F, 1F);
	private static final DustParticleOptions DRAG = color(1F, .8F, .1F);
	private static final DustParticleOptions CONTACT = color(1F, .25F, .85F);
	private static final DustParticleOptions THRUST = color(1F, .45F, 0F);
	private static final DustParticleOptions INERTIA = color(.6F, .5F, 1F);
	private static final DustParticleOptions RADIATION = color(.1F, .5F, .4F);
	private static final DustParticleOptions LIFT = color(.15F, .3F, .85F);
	private static final DustParticleOptions NET = color(.35F, 1F, .25F);
	private static final DustParticleOptions AIR = color(.95F, .95F, 1F);
	private static final DustParticleOptions WATER = color(.25F, .45F, 1F);
	private static final DustParticleOptions SURFACE = color(.55F, .85F, 1F);

	private PlatformDebug() {
	}

	public static void display(
			DebugBody platform,
			WorldWaterSampler waterSampler,
			double time
	) {
		Entity entity = platform.entity();
		// The `instanceof` pattern both rejects client-side levels and binds `level` for the rest
		// of the method.
		if (
			platform.debugMode() == 0
					|| entity.tickCount % 10 != 0
					|| platform.owner() == null
					|| !(entity.level() instanceof ServerLevel level)
		)
			return;
		var player =
				level.getServer().getPlayerList().getPlayer(platform.owner());
		// Compares squared distance against 32² = 1024, so the owner must stand within 32 blocks;
		// a player in another dimension is rejected first.
		if (
			player == null
					|| player.level() != level
					|| player.distanceToSqr(entity) > 32d * 32d
		)
			return;
		CompiledWaves wave = platform.waves().compiled();
		double stillWater = platform.waves().stillWaterY();

		if ((platform.debugMode() & FORCES) != 0) {
			// One budget of 140 dots is shared by all force arrows and the net arrow. An arrow
			// uses at most 12 dots (10 along the shaft and 2 for the head), so roughly 11
			// full-length arrows fit before later ones are dropped.
			Painter painter = new Painter(level, player, 140);
			Vec3d net = Vec3d.ZERO;
			// The switch expression has no default branch, so the compiler requires it to cover
			// every force kind.
			for (AppliedForce force : platform.displayForces()) {
				DustParticleOptions color =
						switch (force.kind()) {
							case WEIGHT -> WEIGHT;
							case BUOYANCY -> BUOYANCY;
							case DRAG -> DRAG;
							case CONTACT -> CONTACT;
							case THRUST -> THRUST;
							case INERTIA -> INERTIA;
							case RADIATION -> RADIATION;
							case LIFT -> LIFT;
						};
				// Scale .001 makes a force of magnitude 1000 one block long; anything above 3000
				// is clipped to the 3-block maximum.
				painter.arrow(
						platform.forceOrigin().add(force.offset()),
						force.force(),
						.001,
						3,
						color
				);
				// The net arrow is the plain vector sum of the forces, drawn from `forceOrigin`
				// with no per-force offset.
				net = net.add(force.force());
			}
			painter.arrow(platform.forceOrigin(), net, .001, 3, NET);
		}

		if ((platform.debugMode() & FLOW) != 0) {
			Painter painter = new Painter(level, player, 140);
			Vec3d origin = platform.modelOrigin();
			// The grid uses y in {-1, 1} and x, z in {-3, 0, 3} around the model origin, giving 18
			// sample points.
			for (int y = -1; y <= 1; y += 2)
				for (int x = -3; x <= 3; x += 3)
					for (int z = -3; z <= 3; z += 3) {
						Vec3d p = origin.add(new Vec3d(x, y, z));
						var block =
								BlockPos.containing(
										p.x(),
										p.y(),
										p.z()
								);
						// Points in unloaded chunks or inside a block with a collision shape are
						// skipped, so arrows appear only in open space.
						if (
							!level.hasChunkAt(block)
									|| !level
											.getBlockState(block)
											.getCollisionShape(level, block)
											.isEmpty()
						)
							continue;
						var sample =
								waterSampler.sample(
										p,
										.025,
										wave,
										stillWater,
										time
								);
						// A point counts as water when at least half of the sample is water; water
						// flow is the vanilla current plus the environment's added current.
						boolean water = sample.fraction() >= .5;
						Vec3d flow =
								water
										? platform
												.environment()
												.waterAt(sample.currentMps())
												.velocity()
										: platform.environment().windAt(p);
						// Bit 4: show flow relative to the moving body
						if ((platform.debugMode() & 4) != 0) {
							// Subtracts the body's velocity at that point, v + ω × r, where r is
							// measured from the physics position. Still air therefore appears to
							// stream past a moving hull.
							Vec3d radius = p.subtract(platform.physicsState().position());
							flow = flow
									.subtract(platform.physicsState().velocity())
									.subtract(
											platform.physicsState()
													.angularVelocity(platform.properties())
													.cross(radius)
									);
						}
						// Scale .25 with a 1-block cap: a flow of 2 m/s draws half a block, and 4
						// m/s or more draws the full block.
						painter.arrow(p, flow, .25, 1, water ? WATER : AIR);
					}
			double level0 = stillWater;
			// The 7 × 7 surface grid spans ±2.25 blocks at .75 spacing. Its budget of 49 is
			// exactly one dot per cell. Dots are placed at still-water level plus the wave
			// elevation at the current time.
			if (!wave.isEmpty() && Double.isFinite(level0)) {
				Painter painted = new Painter(level, player, 49);
				for (int x = -3; x <= 3; x++)
					for (int z = -3; z <= 3; z++) {
						double sampleX = origin.x() + x * .75;
						double sampleZ = origin.z() + z * .75;
						painted.dot(
								new Vec3d(
										sampleX,
										level0 + wave.elevation(sampleX, sampleZ, time),
										sampleZ
								),
								SURFACE
						);
					}
			}
		}
		// This pass already runs only when the tick count is a multiple of 10, so the legend
		// refreshes on every second drawing pass. The `true` argument sends it to the action bar,
		// and a NaN temperature prints as "-".
		if (entity.tickCount % 20 == 0) {
			double celsius = platform.bodyTemperatureCelsius();
			player.displayClientMessage(
					Component.translatable(
							"command.aerocore.platform.debug.legend",
							Component.translatable(
									(platform.debugMode() & 4) != 0
											? "command.aerocore.platform.debug.relative"
											: "command.aerocore.platform.debug.world"
							),
							Double.isNaN(celsius)
									? "-"
									: String.format(Locale.ROOT, "%.1f", celsius)
					),
					true
			);
		}
	}

	private static DustParticleOptions color(float r, float g, float b) {
		return new DustParticleOptions(new Vector3f(r, g, b), .9F);
	}

	/**
	 * Sends single dust particles to one player and counts them against a budget. Once the budget
	 * runs out, further dots are silently dropped.
	 */
	private static final class Painter {
		private final ServerLevel level;
		private final ServerPlayer player;
		private int budget;

		private Painter(ServerLevel level, ServerPlayer player, int budget) {
			this.level = level;
			this.player = player;
			this.budget = budget;
		}

		private void dot(Vec3d point, DustParticleOptions color) {
			// The post-decrement lets a budget of n send exactly n dots.
			if (budget-- <= 0)
				return;
			// Sends one particle with zero spread and speed, visible only to `player`.
			level.sendParticles(player, color, false, point.x(), point.y(), point.z(), 1, 0, 0, 0, 0);
		}

		private void arrow(
				Vec3d origin,
				Vec3d vector,
				double scale,
				double maximum,
				DustParticleOptions color
		) {
			double magnitude = vector.length();
			// Vectors shorter than 1e-6 have no usable direction, so they are shown as a single
			// dot at the origin.
			if (magnitude < 1.0e-6) {
				dot(origin, color);
				return;
			}
			// Example: magnitude 1500 at scale .001 gives 1.5, under a maximum of 3, so the arrow
			// is 1.5 blocks long.
			double length = Math.min(maximum, magnitude * scale);
			Vec3d direction = vector.scale(1 / magnitude);
			// There is roughly one segment per .2 blocks, clamped to between 2 and 9. Length 1.5
			// gives ceil(7.5) = 8 segments and 9 shaft dots, while length .1 still gets 2.
			int segments =
					Math.max(
							2,
							Math.min(9, (int) Math.ceil(length / .2))
					);
			for (int index = 0; index <= segments; index++)
				dot(
						origin.add(direction.scale(length * index / segments)),
						color
				);
			Vec3d end = origin.add(direction.scale(length));
			// The side axis comes from crossing with Y, or with X when the arrow is near vertical
			// (|y| ≥ .8). This keeps the cross product from collapsing toward zero.
			Vec3d side =
					direction.cross(
							Math.abs(direction.y()) < .8 ? Vec3d.Y : Vec3d.X
					).normalized();
			// The two head dots sit back from the tip by at most .22 blocks, or 35% of a short
			// arrow, and spread sideways by .65 of that.
			double head = Math.min(.22, length * .35);
			dot(
					end.subtract(direction.scale(head))
							.add(side.scale(head * .65)),
					color
			);
			dot(
					end.subtract(direction.scale(head))
							.subtract(side.scale(head * .65)),
					color
			);
		}
	}
}
