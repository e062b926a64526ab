/*
 * Builds the `/probe` Brigadier command tree, which requires permission level 2. `spawn` creates a
 * probe in front of the player, allowing at most 32 probes per level. `inspect`, `wind` and
 * `current` act on the caller's nearest owned probe within 32 blocks, found through `owned` and
 * `nearest`. `clear` discards every owned probe within 64 blocks. Failures raise translated
 * command exceptions, which abort the command with that message.
 */
package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Owner-scoped physics probe commands. */
public final class ProbeCommands {
	/**
	 * Raised when the caller owns no probe in range, when spawning fails, and when the probe cap
	 * is reached.
	 */
	private static final SimpleCommandExceptionType NONE =
			error("command.aerocore.probe.none");
	private static final SimpleCommandExceptionType BLOCKED =
			error("command.aerocore.probe.blocked");
	private static final SimpleCommandExceptionType LIMIT =
			error("command.aerocore.probe.limit");

	private ProbeCommands() {
	}

	/**
	 * Spawn defaults to 250 kg at 0 m/s. Mass is bounded to 50..2000 and speed to 0..30 by the
	 * argument types, so Brigadier rejects values outside those ranges before `spawn` runs.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> tree() {
		return Commands.literal("probe")
				.requires(source -> source.hasPermission(2))
				.then(
						Commands.literal("spawn")
								.executes(
										context ->
												spawn(
														context.getSource(),
														250,
														0
												)
								)
								.then(
										Commands.argument(
														"mass_kg",
														DoubleArgumentType.doubleArg(
																50,
																2000
														)
												)
												.executes(
														context ->
																spawn(
																		context.getSource(),
																		number(
																				context,
																				"mass_kg"
																		),
																		0
																)
												)
												.then(
														Commands.argument(
																		"speed_mps",
																		DoubleArgumentType.doubleArg(
																				0,
																				30
																		)
																)
																.executes(
																		context ->
																				spawn(
																						context.getSource(),
																						number(
																								context,
																								"mass_kg"
																						),
																						number(
																								context,
																								"speed_mps"
																						)
																				)
																)
												)
								)
				)
				.then(
						Commands.literal("inspect")
								.executes(
										context -> {
											// Throws `NONE` when no owned probe is in range,
											// ending the command before anything is sent.
											PhysicsProbe probe =
													nearest(context.getSource());
											// The supplier defers building the diagnostics text,
											// and `false` keeps it from being broadcast to other
											// operators.
											context.getSource()
													.sendSuccess(
															probe::diagnostics,
															false
													);
											return 1;
										}
								)
				)
				.then(
						Commands.literal("clear")
								.executes(
										context ->
												clear(context.getSource())
								)
				)
				.then(flowCommand("wind"))
				.then(flowCommand("current"));
	}

	/**
	 * Shared builder for `wind` and `current`. `kind` is both the literal name and the suffix of
	 * the translation key echoed back.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> flowCommand(
			String kind
	) {
		return Commands.literal(kind)
				.then(
						Commands.argument(
										"x_mps",
										DoubleArgumentType.doubleArg(-10, 10)
								)
								.then(
										Commands.argument(
														"y_mps",
														DoubleArgumentType.doubleArg(
																-10,
																10
														)
												)
												.then(
														Commands.argument(
																		"z_mps",
																		DoubleArgumentType.doubleArg(
																				-10,
																				10
																		)
																)
																.executes(
																		context -> {
																			PhysicsProbe probe =
																					nearest(
																							context.getSource()
																					);
																			Vec3d value =
																					new Vec3d(
																							number(
																									context,
																									"x_mps"
																							),
																							number(
																									context,
																									"y_mps"
																							),
																							number(
																									context,
																									"z_mps"
																							)
																					);
																			// Any kind other than "wind" sets the added current.
																			if (
																				kind.equals(
																						"wind"
																				)
																			)
																				probe.setWindMps(
																						value
																				);
																			else
																				probe.setAddedCurrentMps(
																						value
																				);
																			context.getSource()
																					.sendSuccess(
																							() ->
																									Component.translatable(
																											"command.aerocore.probe.flow",
																											probe.getId(),
																											Component.translatable(
																													"command.aerocore.probe."
																															+
																															kind
																											),
																											format(
																													value.x()
																											),
																											format(
																													value.y()
																											),
																											format(
																													value.z()
																											)
																									),
																							false
																					);
																			return 1;
																		}
																)
												)
								)
				);
	}

	private static int spawn(
			CommandSourceStack source,
			double mass,
			double speed
	) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = source.getLevel();
		int count = 0;
		// Counts probes in the whole level regardless of owner. With 31 existing, the count never
		// reaches 32 and a 32nd is spawned; with 32 existing, the 32nd match throws `LIMIT`.
		for (Entity entity : level.getAllEntities())
			if (
				entity instanceof PhysicsProbe
						&& ++count >= 32
			)
				throw LIMIT.create();
		// `create` can return null, which is reported as blocked.
		PhysicsProbe probe =
				ProbeEntities.PHYSICS_PROBE.get().create(level);
		if (probe == null)
			throw BLOCKED.create();
		Vec3 look = player.getLookAngle();
		Vec3 target = player.getEyePosition().add(look.scale(3));
		// The target is 3 blocks along the look direction from the eyes. Since the probe is 1
		// block tall and `setPos` sets its base, lowering by .5 centres its box on that point.
		probe.setPos(target.x, target.y - .5, target.z);
		// The look vector has unit length, so scaling it by `speed` gives the launch velocity. It
		// is then passed through `MinecraftUnits.fromMinecraft` before `configure`.
		probe.configure(
				mass,
				player.getUUID(),
				MinecraftUnits.fromMinecraft(look.scale(speed))
		);
		// Placement is refused if the box leaves the world border or overlaps any collision.
		if (
			!level.getWorldBorder()
						.isWithinBounds(probe.getBoundingBox())
					|| !level.noCollision(probe, probe.getBoundingBox())
		)
			throw BLOCKED.create();
		if (!level.addFreshEntity(probe))
			throw BLOCKED.create();
		source.sendSuccess(
				() -> Component.translatable(
						"command.aerocore.probe.spawned",
						probe.getId(),
						format(mass),
						format(speed)
				),
				false
		);
		return 1;
	}

	/**
	 * The inflated box is only a coarse search. The predicate then keeps live probes owned by this
	 * player whose squared distance is within radius².
	 */
	private static List<PhysicsProbe> owned(
			CommandSourceStack source,
			double radius
	) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		return source.getLevel()
				.getEntitiesOfClass(
						PhysicsProbe.class,
						player
								.getBoundingBox()
								.inflate(radius),
						probe ->
								!probe.isRemoved()
										&& player.getUUID()
												.equals(
														probe.owner()
												)
										&& probe.distanceToSqr(player)
												<= radius * radius
				);
	}

	/**
	 * Ties on distance are broken by list order. Distance is measured from the command source
	 * position, while `owned` filters by distance to the player.
	 */
	private static PhysicsProbe nearest(CommandSourceStack source)
			throws CommandSyntaxException {
		return owned(source, 32)
				.stream()
				.min(
						Comparator.comparingDouble(
								probe ->
										probe.position()
												.distanceToSqr(
														source.getPosition()
												)
						)
				)
				.orElseThrow(NONE::create);
	}

	/**
	 * Returns the number discarded as the command result. Zero is a normal outcome, not an error.
	 */
	private static int clear(CommandSourceStack source)
			throws CommandSyntaxException {
		var probes = owned(source, 64);
		probes.forEach(PhysicsProbe::discard);
		source.sendSuccess(
				() -> Component.translatable(
						"command.aerocore.probe.cleared",
						probes.size()
				),
				false
		);
		return probes.size();
	}

	private static double number(
			CommandContext<CommandSourceStack> context,
			String name
	) {
		return DoubleArgumentType.getDouble(context, name);
	}

	/**
	 * `Locale.ROOT` forces a dot decimal separator, so 2.5 always prints as "2.50".
	 */
	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static SimpleCommandExceptionType error(String key) {
		return new SimpleCommandExceptionType(Component.translatable(key));
	}
}
