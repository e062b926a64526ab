/*
 * Builds the /wind command tree. Bare /wind reports the world wind where the source stands and
 * needs no permission. "set" pins a fixed reference wind and "natural" clears that pin, and both
 * need gamemaster permission.
 */
package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** The {@code /wind} command for the world wind ({@link WorldWind}). */
public final class WindCommands
{
	private WindCommands()
	{
	}

	public static LiteralArgumentBuilder<CommandSourceStack> tree()
	{
		return Commands.literal("wind")
			.executes(context -> info(context.getSource()))
			.then(Commands.literal("set")
				.requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("speed_mps", DoubleArgumentType.doubleArg(0.0D, 30.0D))
					.then(Commands.argument("direction_degrees", DoubleArgumentType.doubleArg(-180.0D, 180.0D))
						.executes(context ->
						{
							// Brigadier has already enforced the ranges, so speed is 0 to 30 m/s
							// and direction is -180 to 180 degrees; the direction is converted to
							// radians before it is stored.
							double speed = DoubleArgumentType.getDouble(context, "speed_mps");
							double degrees = DoubleArgumentType.getDouble(context, "direction_degrees");
							WorldWind.setOverride(context.getSource().getLevel(),
								new WorldWind.Reference(speed, Math.toRadians(degrees)));
							context.getSource().sendSuccess(() -> Component.translatable(
								"command.aerocore.wind.set", f(speed), f(degrees)), true);
							return 1;
						}))))
			.then(Commands.literal("natural")
				.requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.executes(context ->
				{
					ServerLevel level = context.getSource().getLevel();
					// Null removes the override. The reference is read back afterwards, so the
					// message shows the weather-driven wind that now applies.
					WorldWind.setOverride(level, null);
					WorldWind.Reference now = WorldWind.reference(level);
					context.getSource().sendSuccess(() -> Component.translatable(
						"command.aerocore.wind.natural", f(now.speedMps()),
						f(Math.toDegrees(now.directionRadians()))), true);
					return 1;
				}));
	}

	private static int info(CommandSourceStack source)
	{
		ServerLevel level = source.getLevel();
		WorldWind.Reference ref = WorldWind.reference(level);
		double x = source.getPosition().x;
		// Samples at eye height when an entity runs the command; a console or command-block source
		// uses its position unchanged.
		double y = source.getPosition().y
			+ (source.getEntity() == null ? 0.0F : source.getEntity().getEyeHeight());
		double z = source.getPosition().z;
		WorldWind.Details d = WorldWind.describe(level, x, y, z);
		double t = dev.mcmod.aerocore.neoforge.probe.SeaSurface.time(level);
		dev.mcmod.aerocore.api.Vec3d gust = WorldWind.gust(level, x, y, z, t);
		// The label follows whether an override is present, not the current wind values.
		String mode = WorldWind.override(level) != null
			? "command.aerocore.wind.fixed" : "command.aerocore.wind.weather";
		source.sendSuccess(() -> Component.translatable("command.aerocore.wind.info",
			Component.translatable(mode), f(ref.speedMps()), f(Math.toDegrees(ref.directionRadians())),
				f(d.heightM()), String.format(java.util.Locale.ROOT, "%.4f", d.roughnessM()), f(d.canopyM()), f(d.meanMps()),
				f(100.0D * d.hillSpeedUp()), f(100.0D * d.shelter()), f(gust.length())),
			false);
		return 1;
	}

	private static String f(double value)
	{
		// Locale.ROOT keeps a dot as the decimal separator whatever the server locale, e.g.
		// 3.14159 becomes "3.14".
		return String.format(java.util.Locale.ROOT, "%.2f", value);
	}
}
