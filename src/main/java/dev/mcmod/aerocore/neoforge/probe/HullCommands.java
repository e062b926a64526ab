/*
 * Operator-only command tree under "hull". The spawn subcommand places a new FloatingHull eight
 * blocks ahead of the player along their horizontal look direction, owned by that player. Inspect,
 * propeller, rudder, debug, wind and current all act on the nearest hull the caller owns, found by
 * nearest. Clear discards every owned hull within a wider radius. Each executor needs a player
 * source, and failures surface as the three command exceptions below.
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
import net.minecraft.world.phys.Vec3;

/** Operator commands (permission level 2) that spawn hulls and control the caller's nearest owned hull. */
public final class HullCommands {
    /**
     * Thrown by nearest when the caller owns no hull within 32 blocks.
     */
    private static final SimpleCommandExceptionType NONE =
            new SimpleCommandExceptionType(Component.translatable("command.aerocore.hull.none"));
    /**
     * Thrown by spawn when the entity cannot be created, its box is outside the world border or
     * collides, or the level refuses to add it.
     */
    private static final SimpleCommandExceptionType BLOCKED =
            new SimpleCommandExceptionType(Component.translatable("command.aerocore.hull.blocked"));
    /**
     * Thrown by spawn when the level already holds eight hulls.
     */
    private static final SimpleCommandExceptionType LIMIT =
            new SimpleCommandExceptionType(Component.translatable("command.aerocore.hull.limit"));

    private HullCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The permission check sits on the root literal, so it covers every subcommand below it.
        return Commands.literal("hull").requires(source -> source.hasPermission(2))
                .then(Commands.literal("spawn").executes(ctx -> spawn(ctx.getSource())))
                .then(Commands.literal("inspect").executes(ctx -> {
                    FloatingHull hull = nearest(ctx.getSource());
                    // Each report line goes out as its own chat message.
                    for (Component line : hull.report()) {
                        ctx.getSource().sendSuccess(() -> line, false);
                    }
                    return 1;
                }))
                .then(Commands.literal("propeller")
                        .then(Commands.argument("rev_per_s", DoubleArgumentType.doubleArg(-20, 20))
                                .executes(ctx -> {
                                    FloatingHull hull = nearest(ctx.getSource());
                                    hull.setPropellerRps(DoubleArgumentType.getDouble(ctx, "rev_per_s"));
                                    // The method reference is passed as the message supplier, so
                                    // the diagnostics reflect the value set just above.
                                    ctx.getSource().sendSuccess(hull::controlDiagnostics, false);
                                    return 1;
                                })))
                .then(Commands.literal("rudder")
                        .then(Commands.argument("degrees", DoubleArgumentType.doubleArg(-35, 35))
                                .executes(ctx -> {
                                    FloatingHull hull = nearest(ctx.getSource());
                                    hull.setRudderDegrees(DoubleArgumentType.getDouble(ctx, "degrees"));
                                    ctx.getSource().sendSuccess(hull::controlDiagnostics, false);
                                    return 1;
                                })))
                .then(debugCommand())
                .then(flowCommand("wind"))
                .then(flowCommand("current"))
                .then(Commands.literal("clear").executes(ctx -> {
                    // This uses a 64-block radius, wider than nearest's 32. The command result is
                    // the number discarded, for example 3 for three hulls, or 0 when none are
                    // found.
                    List<FloatingHull> hulls = owned(ctx.getSource(), 64);
                    hulls.forEach(FloatingHull::discard);
                    ctx.getSource().sendSuccess(() -> Component.translatable("command.aerocore.hull.cleared",
                            hulls.size()), false);
                    return hulls.size();
                }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> debugCommand() {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("debug");
        // The names and modes arrays are parallel and share an index: "relative" maps to mode 6
        // and "all_relative" to mode 7.
        String[] names = {"off", "forces", "flow", "all", "relative", "all_relative"};
        int[] modes = {0, 1, 2, 3, 6, 7};
        for (int i = 0; i < names.length; i++) {
            // The lambda below needs an effectively final copy of the loop index.
            int mode = i;
            command.then(Commands.literal(names[i]).executes(ctx -> {
                nearest(ctx.getSource()).setDebugMode(modes[mode]);
                ctx.getSource().sendSuccess(() -> Component.translatable("command.aerocore.platform.debug.changed",
                        names[mode]), false);
                return 1;
            }));
        }
        return command;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> flowCommand(String name) {
        // The three coordinate arguments are nested and only the innermost one executes, so all
        // three are required, and each is limited to ±10 m/s.
        return Commands.literal(name)
                .then(Commands.argument("x_mps", DoubleArgumentType.doubleArg(-10, 10))
                        .then(Commands.argument("y_mps", DoubleArgumentType.doubleArg(-10, 10))
                                .then(Commands.argument("z_mps", DoubleArgumentType.doubleArg(-10, 10))
                                        .executes(ctx -> {
                                            FloatingHull hull = nearest(ctx.getSource());
                                            Vec3d velocity = new Vec3d(DoubleArgumentType.getDouble(ctx, "x_mps"),
                                                    DoubleArgumentType.getDouble(ctx, "y_mps"),
                                                    DoubleArgumentType.getDouble(ctx, "z_mps"));
                                            // Any name other than "wind" sets the current. This
                                            // class only passes "wind" and "current".
                                            if (name.equals("wind")) hull.environment().setWind(velocity);
                                            else hull.environment().setCurrent(velocity);
                                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                                    "command.aerocore.platform.flow",
                                                    Component.translatable("command.aerocore.probe." + name),
                                                    velocity.x(), velocity.y(), velocity.z()), false);
                                            return 1;
                                        }))));
    }

    private static int spawn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int count = 0;
        // This counts hulls of every owner across the level. Reaching the eighth one throws, so a
        // spawn only succeeds when seven or fewer already exist.
        for (var entity : source.getLevel().getAllEntities()) {
            if (entity instanceof FloatingHull && ++count >= 8) throw LIMIT.create();
        }
        FloatingHull hull = ProbeEntities.FLOATING_HULL.get().create(source.getLevel());
        // create may return null, and that case is treated as blocked.
        if (hull == null) throw BLOCKED.create();
        Vec3 look = player.getLookAngle();
        double horizontal = Math.hypot(look.x, look.z);
        // When the player looks almost straight up or down, the horizontal look length is near
        // zero, so the code falls back to facing +x.
        if (horizontal < 1.0e-6) {
            look = new Vec3(1, 0, 0);
            horizontal = 1;
        }
        // These components form the unit horizontal direction. For example, a look vector of (0.6,
        // -0.8, 0) gives horizontal 0.6, x 1 and z 0, so the origin lies 8 blocks along +x at eye
        // height.
        double x = look.x / horizontal;
        double z = look.z / horizontal;
        Vec3 origin = player.getEyePosition().add(x * 8, 0, z * 8);
        // The yaw is atan2(-z, x): facing +x gives 0 and facing +z gives -π/2.
        hull.configure(player.getUUID(), MinecraftUnits.fromMinecraft(origin), Math.atan2(-z, x));
        // This check runs after configure because the bounding box depends on the position set
        // there.
        if (!source.getLevel().getWorldBorder().isWithinBounds(hull.getBoundingBox())
                || !source.getLevel().noCollision(hull, hull.getBoundingBox())) {
            throw BLOCKED.create();
        }
        if (!source.getLevel().addFreshEntity(hull)) throw BLOCKED.create();
        source.sendSuccess(() -> Component.translatable("command.aerocore.hull.spawned", hull.getId()), false);
        return 1;
    }

    private static List<FloatingHull> owned(CommandSourceStack source, double radius) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // inflate grows the player's box into a cube rather than a sphere, so corner hulls farther
        // than the radius still match. Only hulls whose owner equals the caller's UUID are kept.
        return source.getLevel().getEntitiesOfClass(FloatingHull.class, player.getBoundingBox().inflate(radius),
                hull -> player.getUUID().equals(hull.owner()));
    }

    private static FloatingHull nearest(CommandSourceStack source) throws CommandSyntaxException {
        // The nearest hull is chosen by squared distance to the command source position rather
        // than the player's position.
        return owned(source, 32).stream()
                .min(Comparator.comparingDouble(h -> h.position().distanceToSqr(source.getPosition())))
                .orElseThrow(NONE::create);
    }
}
