/*
 * Registers the operator-only platform command tree, which spawns floating test platforms for the
 * calling player and then adjusts the nearest one they own. The adjustments cover flow,
 * temperatures, wave regions, propeller speed, ballast, tilt, spin and debug drawing, plus reset
 * and clear. Lookup goes through nearest, which narrows owned to the closest platform within 32
 * blocks; clear uses owned with 64. Ballast, tilt and reset all pass through change, which hands
 * the new ballast and orientation to the platform together and raises BLOCKED if it refuses them.
 * Wave subcommands edit the level's wave regions at the platform's model origin, then ask the
 * platform to refresh its waves.
 */
package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.TestPlatform;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PlatformCommands {
    /**
     * Raised by nearest when the player owns no live platform within 32 blocks.
     */
    private static final SimpleCommandExceptionType NONE = error("command.aerocore.platform.none");
    /**
     * Raised when spawning cannot create or place a platform, and by change when reconfigure
     * returns false.
     */
    private static final SimpleCommandExceptionType BLOCKED = error("command.aerocore.platform.blocked");
    /**
     * Raised by spawn while sixteen platforms already exist in the level.
     */
    private static final SimpleCommandExceptionType LIMIT = error("command.aerocore.platform.limit");

    private PlatformCommands() {
    }

    /**
     * Permission level 2 gates the whole node; every handler returns 1, except clear, which
     * returns how many platforms it removed.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.literal("platform")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("spawn").executes(context -> spawn(context.getSource())))
            .then(Commands.literal("inspect").executes(context -> {
                FloatingPlatform platform = nearest(context.getSource());
                for (Component line : platform.report()) {
                    context.getSource().sendSuccess(() -> line, false);
                }
                return 1;
            }))
            .then(debugCommand())
            .then(flowCommand("wind"))
            .then(flowCommand("current"))
            .then(waveCommand())
            .then(Commands.literal("propeller").then(Commands.argument(
                "rev_per_s", DoubleArgumentType.doubleArg(
                    -30.0, 30.0
                )
            ).executes(context -> {
                FloatingPlatform platform = nearest(context.getSource());
                // Brigadier has already limited the speed to -30 to 30, and the propeller
                // diagnostics are read after the new value is set.
                platform.setPropellerRps(number(context, "rev_per_s"));
                context.getSource().sendSuccess(platform::propellerDiagnostics, false);
                return 1;
            })))
            .then(thermalCommand())
            .then(Commands.literal("ballast").then(Commands.argument(
                    "x_m", DoubleArgumentType.doubleArg(
                        -3.0,
                        3.0
                    )
                ).then(Commands.argument("y_m", DoubleArgumentType.doubleArg(
                        -2.0,
                        10.0
                    ))
                    .then(Commands.argument("z_m", DoubleArgumentType.doubleArg(
                        -3.0,
                        3.0
                    )).executes(context -> {
                        FloatingPlatform platform = nearest(context.getSource());
                        // Only the ballast changes here: the current orientation is passed back so
                        // change applies both values together.
                        return change(context.getSource(), platform,
                            new Vec3d(
                                number(context, "x_m"), number(context, "y_m"),
                                number(context, "z_m")
                            ), platform.physicsState().orientation());
                    })))))
            .then(Commands.literal("tilt").then(Commands.argument(
                    "x_degrees", DoubleArgumentType.doubleArg(
                        -180.0,
                        180.0
                    )
                ).then(Commands.argument("z_degrees", DoubleArgumentType.doubleArg(
                        -180.0,
                        180.0
                    )).executes(context -> {
                        FloatingPlatform platform = nearest(context.getSource());
                        // The tilt is the Z rotation multiplied by the X rotation, each a rotation
                        // vector in radians; for example x 90 and z 0 gives a quarter turn of
                        // about 1.5708 rad about X alone. No yaw term is added, and the current
                        // ballast is kept.
                        Orientation orientation = Orientation.rotationVector(
                                Vec3d.Z.scale(Math.toRadians(number(context, "z_degrees")))
                            ).multiply(Orientation.rotationVector(
                                Vec3d.X.scale(Math.toRadians(number(context, "x_degrees")))
                            ));
                        return change(context.getSource(), platform,
                            platform.ballastLocal(), orientation);
                    }))))
            .then(Commands.literal("spin").then(Commands.argument(
                    "x_rad_s", DoubleArgumentType.doubleArg(
                        -2.0,
                        2.0
                    )
                ).then(Commands.argument("y_rad_s", DoubleArgumentType.doubleArg(
                        -2.0,
                        2.0
                    )).then(Commands.argument("z_rad_s", DoubleArgumentType.doubleArg(
                            -2.0,
                            2.0
                        )).executes(context -> {
                            FloatingPlatform platform = nearest(context.getSource());
                            // Angular velocity is set directly, each axis within ±2 rad/s, without
                            // going through change, so no BLOCKED check applies.
                            platform.setAngularVelocity(new Vec3d(
                                number(context, "x_rad_s"), number(context, "y_rad_s"),
                                number(context, "z_rad_s")
                            ));
                            context.getSource().sendSuccess(platform::diagnostics, false);
                            return 1;
                        })))))
            .then(Commands.literal("reset").executes(context -> change(
                context.getSource(), nearest(context.getSource()),
                TestPlatform.DEFAULT_BALLAST, Orientation.IDENTITY
            )))
            .then(Commands.literal("clear").executes(context -> {
                // The list is taken before any discard, so its size is both the reported and the
                // returned count; every owned platform within 64 blocks is removed, not only the
                // nearest.
                List<FloatingPlatform> platforms = owned(context.getSource(), 64);
                platforms.forEach(Entity::discard);
                context.getSource().sendSuccess(() -> Component.translatable(
                    "command.aerocore.platform.cleared", platforms.size()
                ), false);
                return platforms.size();
            }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> debugCommand() {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("debug");
        String[] names = {"off", "forces", "flow", "all", "relative", "all_relative"};
        int[] modes = {
            0, 1,
            2, 3,
            6,
            7
        };
        // The loop index is copied into mode so each lambda captures its own position; names and
        // modes stay paired by index, so all_relative at index 5 sets mode 7.
        for (int i = 0; i < names.length; i++) {
            int mode = i;
            command.then(Commands.literal(names[i]).executes(context -> {
                nearest(context.getSource()).setDebugMode(modes[mode]);
                context.getSource().sendSuccess(() -> Component.translatable(
                    "command.aerocore.platform.debug.changed", names[mode]
                ), false);
                return 1;
            }));
        }
        return command;
    }

    /**
     * Shared by wind and current: any name other than wind sets the current, each component is
     * bounded to -10..10, and the reply names the flow through the command.aerocore.probe.<name>
     * key.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> flowCommand(String name) {
        return Commands.literal(name).then(Commands.argument("x_mps",
            DoubleArgumentType.doubleArg(-10.0, 10.0)).then(Commands.argument("y_mps",
                DoubleArgumentType.doubleArg(-10.0, 10.0)).then(Commands.argument("z_mps",
                    DoubleArgumentType.doubleArg(-10.0, 10.0)).executes(context -> {
                        FloatingPlatform platform = nearest(context.getSource());
                        Vec3d flow = new Vec3d(
                            number(context, "x_mps"), number(context, "y_mps"),
                            number(context, "z_mps")
                        );
                        if (name.equals("wind")) {
                            platform.environment().setWind(flow);
                        } else {
                            platform.environment().setCurrent(flow);
                        }
                        context.getSource().sendSuccess(() -> Component.translatable(
                            "command.aerocore.platform.flow",
                            Component.translatable("command.aerocore.probe." + name),
                            flow.x(), flow.y(), flow.z()
                        ), false);
                        return 1;
                    }))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> waveCommand() {
        // Three forms hang off waves: the off literal, the sea literal with significant height,
        // peak period and direction, and an argument chain with no literal for amplitude,
        // wavelength and direction.
        return Commands.literal("waves")
            .then(Commands.literal("off").executes(context -> {
                FloatingPlatform platform = nearest(context.getSource());
                Vec3d origin = platform.modelOrigin();
                // Only the origin's x and z locate the region to remove, so the platform's height
                // does not affect which region goes.
                WaveRegions.of(context.getSource().getLevel()).removeAt(
                    context.getSource().getLevel(), origin.x(), origin.z()
                );
                platform.refreshWaves();
                context.getSource().sendSuccess(platform::waveDiagnostics, false);
                return 1;
            }))
            .then(Commands.literal("sea").then(Commands.argument(
                    "significant_height_m", DoubleArgumentType.doubleArg(0.05, 4.0)
                ).then(Commands.argument("peak_period_s", DoubleArgumentType.doubleArg(1.0, 20.0))
                    .then(Commands.argument(
                        "direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0)
                    ).executes(context -> {
                        FloatingPlatform platform = nearest(context.getSource());
                        Vec3d origin = platform.modelOrigin();
                        // The seed comes from the level's random source, so repeating the same sea
                        // command gives a new seed each time.
                        WaveCommands.createSea(
                            context.getSource().getLevel(), origin.x(), origin.y(), origin.z(),
                            number(context, "significant_height_m"),
                            number(context, "peak_period_s"),
                            number(context, "direction_degrees"), 64, 4,
                            context.getSource().getLevel().getRandom().nextLong()
                        );
                        // The platform refreshes its waves after the region edit, and the
                        // diagnostics are read only after that.
                        platform.refreshWaves();
                        context.getSource().sendSuccess(platform::waveDiagnostics, false);
                        return 1;
                    })))))
            .then(Commands.argument("amplitude_m", DoubleArgumentType.doubleArg(0.0, 2.0))
                .then(Commands.argument("wavelength_m", DoubleArgumentType.doubleArg(2.0, 64.0))
                    .then(Commands.argument(
                        "direction_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0)
                    ).executes(context -> {
                        FloatingPlatform platform = nearest(context.getSource());
                        Vec3d origin = platform.modelOrigin();
                        WaveCommands.create(
                            context.getSource().getLevel(), origin.x(), origin.y(), origin.z(),
                            number(context, "amplitude_m"), number(context, "wavelength_m"),
                            number(context, "direction_degrees"), 24
                        );
                        platform.refreshWaves();
                        context.getSource().sendSuccess(platform::waveDiagnostics, false);
                        return 1;
                    }))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> thermalCommand() {
        // With no further argument, thermal only reports; the child literals set one temperature,
        // or reset the air with standard_air, and then report.
        return Commands.literal("thermal")
            .executes(context -> {
                FloatingPlatform platform = nearest(context.getSource());
                context.getSource().sendSuccess(platform::thermalDiagnostics, false);
                return 1;
            })
            .then(temperatureCommand("air", -60, 80))
            .then(temperatureCommand("water", 0, 80))
            .then(temperatureCommand("body", -50, 250))
            .then(Commands.literal("standard_air").executes(context -> {
                FloatingPlatform platform = nearest(context.getSource());
                platform.environment().standardAir();
                context.getSource().sendSuccess(platform::thermalDiagnostics, false);
                return 1;
            }));
    }

    /**
     * Each material gets its own Celsius bounds from the caller: air -60..80, water 0..80, body
     * -50..250. Air and water go to the platform's environment, while body goes to the platform
     * itself.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> temperatureCommand(
        String material, double minimum, double maximum
    ) {
        return Commands.literal(material).then(Commands.argument(
            "celsius", DoubleArgumentType.doubleArg(minimum, maximum)
        ).executes(context -> {
            FloatingPlatform platform = nearest(context.getSource());
            double value = number(context, "celsius");
            switch (material) {
                case "air" -> platform.environment().setAirCelsius(value);
                case "water" -> platform.environment().setWaterCelsius(value);
                case "body" -> platform.setBodyTemperatureCelsius(value);
                // Only the three materials registered above reach this switch; any other name
                // would throw when the command runs, not when the tree is built.
                default -> throw new IllegalArgumentException(material);
            }
            context.getSource().sendSuccess(platform::thermalDiagnostics, false);
            return 1;
        }));
    }

    private static int spawn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int count = 0;
        for (Entity entity : source.getLevel().getAllEntities()) {
            // Counts platforms from every owner; finding the sixteenth triggers LIMIT, so spawning
            // stops while sixteen exist.
            if (entity instanceof FloatingPlatform && ++count >= 16) {
                throw LIMIT.create();
            }
        }
        FloatingPlatform platform = ProbeEntities.FLOATING_PLATFORM.get().create(source.getLevel());
        if (platform == null) throw BLOCKED.create();
        // The offset follows the full 3D look vector, so looking down places the platform 5 blocks
        // out along that line and below eye height; configure receives no heading.
        Vec3 origin = player.getEyePosition().add(player.getLookAngle().scale(5.0));
        platform.configure(player.getUUID(), MinecraftUnits.fromMinecraft(origin));
        // The checks short-circuit, so addFreshEntity is only tried when the box is inside the
        // border and collision-free.
        if (source.getLevel().getWorldBorder().isWithinBounds(platform.getBoundingBox())
            && source.getLevel().noCollision(platform, platform.getBoundingBox())
            && source.getLevel().addFreshEntity(platform)) {
            source.sendSuccess(() -> Component.translatable(
                "command.aerocore.platform.spawned", platform.getId()
            ), false);
            return 1;
        }
        throw BLOCKED.create();
    }

    private static int change(
        CommandSourceStack source, FloatingPlatform platform,
        Vec3d ballast, Orientation orientation
    ) throws CommandSyntaxException {
        // If reconfigure returns false, nothing is sent except the BLOCKED error.
        if (!platform.reconfigure(ballast, orientation)) throw BLOCKED.create();
        source.sendSuccess(() -> Component.translatable(
            "command.aerocore.platform.changed"
        ), false);
        // On success two replies follow: a confirmation, then the platform's diagnostics.
        source.sendSuccess(platform::diagnostics, false);
        return 1;
    }

    private static List<FloatingPlatform> owned(
        CommandSourceStack source, double radius
    ) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The inflated box is only a first pass; removed platforms and platforms farther than
        // radius by true distance are dropped. With radius 32, a platform offset by 30 on both x
        // and z lies inside the box but is about 42.4 away, so it is rejected.
        return source.getLevel().getEntitiesOfClass(
            FloatingPlatform.class, player.getBoundingBox().inflate(radius),
            platform -> !platform.isRemoved()
                && player.getUUID().equals(platform.owner())
                && platform.distanceToSqr(player) <= radius * radius
        );
    }

    private static FloatingPlatform nearest(
        CommandSourceStack source
    ) throws CommandSyntaxException {
        // Squared distance to the source position orders the platforms the same as true distance;
        // an empty list raises NONE.
        return owned(source, 32).stream()
            .min(Comparator.comparingDouble(
                platform -> platform.position().distanceToSqr(source.getPosition())
            )).orElseThrow(NONE::create);
    }

    /**
     * Reads a double argument by name; callers only use names declared on their own argument
     * chain.
     */
    private static double number(
        CommandContext<CommandSourceStack> context, String argument
    ) {
        return DoubleArgumentType.getDouble(context, argument);
    }

    /**
     * Wraps a translation key in a fixed-message command exception type.
     */
    private static SimpleCommandExceptionType error(String key) {
        return new SimpleCommandExceptionType(Component.translatable(key));
    }
}
