/*
 * Registers the operator-only planing command tree, which spawns a hull in front of the calling
 * player and lets that player inspect, steer, tune and remove the hulls they own. Every subcommand
 * except spawn and clear finds its target through nearest, which asks owned for hulls in a
 * 32-block box and keeps the closest one. clear calls owned directly with a 64-block box. owned
 * calls getPlayerOrException, so any command that reaches it fails when the source is not a
 * player, as spawn does too.
 */
package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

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

public final class PlaningCommands {
    /**
     * Raised by nearest when the player owns no hull inside its 32-block search box.
     */
    private static final SimpleCommandExceptionType NONE = new SimpleCommandExceptionType(
        Component.translatable("command.aerocore.planing.none"));
    /**
     * Raised by spawn when the entity type yields no entity, when the hull would cross the world
     * border or collide, or when the level refuses to add it.
     */
    private static final SimpleCommandExceptionType BLOCKED = new SimpleCommandExceptionType(
        Component.translatable("command.aerocore.planing.blocked"));
    private static final SimpleCommandExceptionType LIMIT = new SimpleCommandExceptionType(
        Component.translatable("command.aerocore.planing.limit"));

    private PlaningCommands() {
    }

    /**
     * Permission level 2 is checked once on this node and covers every child literal; each handler
     * returns 1, except clear, which returns the number of hulls it removed.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.literal("planing")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("spawn").executes(context -> spawn(context.getSource())))
            .then(Commands.literal("inspect").executes(context -> {
                PlaningBoat hull = nearest(context.getSource());
                // Each report line is sent as its own success message, in the order the hull
                // returns them; false keeps them from being broadcast to other operators.
                for (Component line : hull.report()) {
                    context.getSource().sendSuccess(() -> line, false);
                }
                return 1;
            }))
            .then(Commands.literal("propeller").then(Commands.argument(
                    "rev_per_s", DoubleArgumentType.doubleArg(
                        -45.0,
                        45.0
                    )
                ).executes(context -> {
                    PlaningBoat hull = nearest(context.getSource());
                    // Brigadier rejects values outside -45 to 45 before this runs, and the reply
                    // is read from controlDiagnostics after the new speed is set.
                    hull.setPropellerRps(DoubleArgumentType.getDouble(context, "rev_per_s"));
                    context.getSource().sendSuccess(hull::controlDiagnostics, false);
                    return 1;
                }))
            )
            .then(Commands.literal("rudder").then(Commands.argument(
                    "degrees", DoubleArgumentType.doubleArg(
                        -35.0,
                        35.0
                    )
                ).executes(context -> {
                    PlaningBoat hull = nearest(context.getSource());
                    hull.setRudderDegrees(DoubleArgumentType.getDouble(context, "degrees"));
                    context.getSource().sendSuccess(hull::controlDiagnostics, false);
                    return 1;
                }))
            )
            .then(debugCommand())
            .then(flowCommand("wind"))
            .then(flowCommand("current"))
            .then(Commands.literal("clear").executes(context -> {
                // The list is gathered before anything is discarded, so its size is both the
                // reported and the returned count; every owned hull in the box goes, not only the
                // nearest.
                List<PlaningBoat> hulls = owned(context.getSource(), 64);
                hulls.forEach(Entity::discard);
                context.getSource().sendSuccess(() -> Component.translatable(
                    "command.aerocore.planing.cleared", hulls.size()
                ), false);
                return hulls.size();
            }));
    }

    /**
     * The loop index is copied into mode so each lambda captures its own position; names and modes
     * stay paired by index, so relative at index 4 sets mode 6.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> debugCommand() {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("debug");
        String[] names = {"off", "forces", "flow", "all", "relative", "all_relative"};
        int[] modes = {
            0, 1, 2,
            3,
            6, 7
        };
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
     * Shared by the wind and current literals: any name other than wind sets the current, and the
     * reply names the flow through the command.aerocore.probe.<name> key.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> flowCommand(String name) {
        return Commands.literal(name).then(Commands.argument(
                "x_mps", DoubleArgumentType.doubleArg(-10.0, 10.0)
            ).then(Commands.argument("y_mps", DoubleArgumentType.doubleArg(-10.0, 10.0))
                .then(Commands.argument("z_mps", DoubleArgumentType.doubleArg(-10.0, 10.0))
                    .executes(context -> {
                        PlaningBoat hull = nearest(context.getSource());
                        Vec3d velocity = new Vec3d(
                            DoubleArgumentType.getDouble(context, "x_mps"),
                            DoubleArgumentType.getDouble(context, "y_mps"),
                            DoubleArgumentType.getDouble(context, "z_mps")
                        );
                        if (name.equals("wind")) {
                            hull.environment().setWind(velocity);
                        } else {
                            hull.environment().setCurrent(velocity);
                        }
                        context.getSource().sendSuccess(() -> Component.translatable(
                            "command.aerocore.platform.flow",
                            Component.translatable("command.aerocore.probe." + name),
                            velocity.x(), velocity.y(), velocity.z()
                        ), false);
                        return 1;
                    })
                )
            )
        );
    }

    private static int spawn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int count = 0;
        for (Entity entity : source.getLevel().getAllEntities()) {
            // Counts hulls from every owner in the level and stops at the eighth, so a new spawn
            // is refused while eight already exist.
            if (entity instanceof PlaningBoat && ++count >= 8) {
                throw LIMIT.create();
            }
        }
        PlaningBoat hull = ProbeEntities.PLANING_BOAT.get().create(source.getLevel());
        if (hull == null) {
            throw BLOCKED.create();
        }
        // Horizontal look direction, falling back to +X when looking straight up or down
        Vec3 look = player.getLookAngle();
        double lx = look.x;
        double lz = look.z;
        // Example: a look of (0.6, -0.8, 0) has horizontal length 0.6 and normalises to (1, 0), so
        // pitch never shortens the 8-block offset below.
        double length = Math.hypot(lx, lz);
        if (length < 1e-6) {
            lx = 1;
            lz = 0;
            length = 1;
        }
        lx /= length;
        lz /= length;
        Vec3 origin = player.getEyePosition().add(8.0 * lx, 0, 8.0 * lz);
        // Yaw is atan2(-lz, lx): facing +X gives 0 and facing +Z gives -π/2.
        hull.configure(
            player.getUUID(), MinecraftUnits.fromMinecraft(origin),
            Math.atan2(-lz, lx)
        );
        // The checks short-circuit, so addFreshEntity is only tried when the box is inside the
        // border and free of collisions.
        if (source.getLevel().getWorldBorder().isWithinBounds(hull.getBoundingBox())
            && source.getLevel().noCollision(hull, hull.getBoundingBox())
            && source.getLevel().addFreshEntity(hull)) {
            source.sendSuccess(() -> Component.translatable(
                "command.aerocore.planing.spawned", hull.getId()
            ), false);
            return 1;
        }
        throw BLOCKED.create();
    }

    /**
     * This is a box test, so a hull near a corner of the inflated box can be farther than radius
     * from the player.
     */
    private static List<PlaningBoat> owned(
        CommandSourceStack source, double radius
    ) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        return source.getLevel().getEntitiesOfClass(
            PlaningBoat.class, player.getBoundingBox().inflate(radius),
            hull -> player.getUUID().equals(hull.owner())
        );
    }

    private static PlaningBoat nearest(
        CommandSourceStack source
    ) throws CommandSyntaxException {
        // Squared distance orders the hulls the same as true distance without a square root; an
        // empty list raises NONE.
        return owned(source, 32).stream()
            .min(Comparator.comparingDouble(
                hull -> hull.position().distanceToSqr(source.getPosition())
            )).orElseThrow(NONE::create);
    }
}
