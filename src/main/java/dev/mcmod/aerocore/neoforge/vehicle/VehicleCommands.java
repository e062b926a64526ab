/*
 * Builds the Brigadier tree for the vehicle command, open only to sources with permission level 2.
 * Spawn reads a JSON blueprint from the server's blueprint folder, builds a part vehicle four
 * blocks ahead of the source and adds it to the level. The other subcommands first pick a target
 * with nearest and fail with the none error when nothing is found. Couple joins that target to its
 * own nearest neighbour with a ball joint between their closest collision spheres.
 */
package dev.mcmod.aerocore.neoforge.vehicle;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Coupling;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;

import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code vehicle} command tree: spawn part vehicles from blueprint files,
 * drive, debug, couple and remove them. Requires permission level 2.
 */
public final class VehicleCommands {

    /** Thrown when no vehicle is within reach of the source. */
    private static final SimpleCommandExceptionType NONE = new SimpleCommandExceptionType(Component.translatable("command.aerocore.vehicle.none"));

    /** Search radius around the source, in blocks. */
    private static final double SEARCH = 64.0;

    private VehicleCommands() {
    }

    /**
     * Blueprints are read from aerocore/blueprints under the server directory. Spawn loads
     * <name>.json from here and shows the absolute path when the file cannot be read.
     */
    public static java.nio.file.Path folder(MinecraftServer server) {
        return server.getServerDirectory().resolve("aerocore").resolve("blueprints");
    }

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // Each executor returns 1 when it acts and 0 after a failure message. The none error from
        // nearest surfaces as a command syntax failure instead.
        return Commands.literal("vehicle").requires(source -> source.hasPermission(2))
                .then(Commands.literal("spawn").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> spawn(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("control").then(Commands.argument("channel", StringArgumentType.word()).then(Commands
                .argument("value", DoubleArgumentType.doubleArg(-1000, 1000)).executes(ctx -> {
                    // The channel name is passed on exactly as typed. Only the value is
                    // range-checked, to -1000..1000, and the argument type does that before this
                    // runs.
                    PartVehicle vehicle = nearest(ctx.getSource());
                    String channel = StringArgumentType.getString(ctx, "channel");
                    double value = DoubleArgumentType.getDouble(ctx, "value");
                    vehicle.setControl(channel, value);
                    ctx.getSource().sendSuccess(() -> Component.translatable("command.aerocore.vehicle.control", channel, f(value)), false);
                    return 1;
                }))))
                .then(Commands.literal("info").executes(ctx -> {
                    report(ctx.getSource(), nearest(ctx.getSource()));
                    return 1;
                }))
                .then(Commands.literal("resume").executes(ctx -> {
                    PartVehicle vehicle = nearest(ctx.getSource());
                    // A vehicle without a built design has nothing to resume, so report prints why
                    // it is broken and the command returns 0.
                    if (vehicle.vehicle() == null) {
                        report(ctx.getSource(), vehicle);
                        return 0;
                    }
                    if (vehicle.fault() == null) {
                        ctx.getSource().sendFailure(Component.translatable("command.aerocore.vehicle.running"));
                        return 0;
                    }
                    vehicle.resume();
                    ctx.getSource().sendSuccess(() -> Component.translatable("command.aerocore.vehicle.resumed", vehicle.blueprint().name()),
                            false);
                    return 1;
                }))
                .then(Commands.literal("debug").then(Commands.argument("mode", IntegerArgumentType.integer(0, 7)).executes(ctx -> {
                    PartVehicle vehicle = nearest(ctx.getSource());
                    // Sources without an entity, such as the server console, leave the owner as it
                    // was. The mode, already limited to 0..7 by its argument, is still set.
                    if (ctx.getSource().getEntity() != null) {
                        // The calling entity becomes the vehicle's owner.
                        vehicle.setOwner(ctx.getSource().getEntity().getUUID());
                    }
                    vehicle.setDebugMode(IntegerArgumentType.getInteger(ctx, "mode"));
                    ctx.getSource()
                            .sendSuccess(() -> Component.translatable("command.aerocore.vehicle.debug", IntegerArgumentType.getInteger(ctx, "mode")), false);
                    return 1;
                })))
                .then(Commands.literal("couple").executes(ctx -> couple(ctx.getSource())))
                .then(Commands.literal("uncouple").executes(ctx -> {
                    PartVehicle vehicle = nearest(ctx.getSource());
                    // This fails only when the vehicle has neither a leader link nor followers.
                    // Otherwise uncoupleAll runs with the COMMAND reason.
                    if (vehicle.coupling() == null && vehicle.followers().isEmpty()) {
                        ctx.getSource().sendFailure(Component.translatable("command.aerocore.vehicle.not_coupled"));
                        return 0;
                    }
                    vehicle.uncoupleAll(Couplings.Reason.COMMAND);
                    ctx.getSource().sendSuccess(() -> Component.translatable("command.aerocore.vehicle.uncoupled"), false);
                    return 1;
                }))
                .then(Commands.literal("remove").executes(ctx -> {
                    nearest(ctx.getSource()).discard();
                    ctx.getSource().sendSuccess(() -> Component.translatable("command.aerocore.vehicle.removed"), false);
                    return 1;
                }));
    }

    /**
     * Returns 0 with a message for a bad name, an unreadable file, malformed JSON or an invalid
     * design. It also returns 0, silently, when the entity type creates nothing. Only a successful
     * spawn adds the entity to the level.
     */
    private static int spawn(CommandSourceStack source, String name) {
        // The pattern allows 1 to 64 letters, digits, underscores, dots and hyphens, and no path
        // separators. The name therefore resolves to a single file name inside the blueprint
        // folder; for example, glider_2 reads glider_2.json.
        if (!name.matches("[A-Za-z0-9_.-]{1,64}")) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.name"));
            return 0;
        }
        java.nio.file.Path file = folder(source.getServer()).resolve(name + ".json");
        VehicleBlueprint blueprint;
        try {
            // Any read error is reported as a missing file. An IllegalArgumentException from
            // parsing is reported with its own message.
            blueprint = VehicleBlueprint.fromJsonText(java.nio.file
                    .Files.readString(file, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.missing", file.toAbsolutePath().toString()));
            return 0;
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.malformed", e.getMessage()));
            return 0;
        }
        PartVehicle vehicle = VehicleRegistry.PART_VEHICLE.get().create(source.getLevel());
        if (vehicle == null) {
            return 0;
        }
        // Four blocks ahead along the source's view.
        double yaw = Math.toRadians(source.getRotation().y);
        // Converts the source's yaw into a horizontal unit vector (-sin, 0, cos). Yaw 0 gives (0,
        // 0, 1) and yaw 90 gives (-1, 0, 0), so a source at the origin facing yaw 0 places the
        // vehicle at (0, y, 4).
        Vec3d ahead = new Vec3d(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 at = source.getPosition();
        Vec3d origin = new Vec3d(at.x, at.y, at.z).add(ahead.scale(4.0));
        // Turns the vehicle about the vertical axis by -(yaw + 90°) in radians. That is about
        // -1.571 at yaw 0 and about -3.142 at yaw 90.
        Orientation rotation = Orientation.rotationVector(Vec3d.Y.scale(-(yaw + Math.PI / 2.0)));
        try {
            // On a design error the entity is never added to the level. The failure message counts
            // only INVALID issues, and at most six of them are listed.
            vehicle.setBlueprint(blueprint, origin, rotation);
        } catch (DesignException e) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.invalid", e.issues().stream()
                    .filter(issue -> issue.kind() == DesignIssue.Kind.INVALID).count()));
            issues(source, e.issues().stream().filter(issue -> issue.kind() == DesignIssue.Kind.INVALID).toList());
            return 0;
        }
        // The owner is set before addFreshEntity, so the vehicle enters the level already owned.
        if (source.getEntity() != null) {
            vehicle.setOwner(source.getEntity().getUUID());
        }
        source.getLevel().addFreshEntity(vehicle);
        // The success line gives the installed part count, the mass and the number of issues of
        // every kind. Then the first six of those issues are listed.
        Vehicle design = vehicle.vehicle();
        source.sendSuccess(() -> Component.translatable("command.aerocore.vehicle.spawned",
                blueprint.name(),
                design.installed().size(),
                f(design.properties().massKg()),
                design.issues().size()), false);
        issues(source, design.issues());
        return 1;
    }

    /**
     * The follower is the vehicle nearest the source. The leader is whichever other vehicle lies
     * nearest that follower, searched within the box around the source, not around the follower.
     * With only one vehicle found, the none error is thrown.
     */
    private static int couple(CommandSourceStack source) throws CommandSyntaxException {
        PartVehicle follower = nearest(source);
        Vec3 at = source.getPosition();
        PartVehicle leader = source.getLevel()
                .getEntitiesOfClass(PartVehicle.class, new AABB(at, at).inflate(SEARCH))
                .stream()
                .filter(candidate -> candidate != follower)
                .min(java.util.Comparator.comparingDouble(candidate -> candidate.distanceToSqr(follower)))
                .orElseThrow(NONE::create);
        // Sphere positions need a built design and a state on both sides. If either is missing,
        // the command reports NOT_READY and never calls couple.
        if (leader.vehicle() == null || follower.vehicle() == null
                || leader.vehicleState() == null || follower.vehicleState() == null) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.couple_failed", Couplings.Result.NOT_READY.name()));
            return 0;
        }
        // Find the closest pair of collision spheres between the two bodies;
        // the joint goes midway between their centres.
        RigidBodyState leaderBody = leader.vehicleState().body();
        RigidBodyState followerBody = follower.vehicleState().body();
        Vec3d a = leaderBody.position();
        Vec3d b = followerBody.position();
        double best = Double.MAX_VALUE;
        for (CollisionSphere sa : leader.vehicle().collision()) {
            Vec3d pa = leaderBody.worldPoint(leader.vehicle().properties(), sa.centerLocal());
            for (CollisionSphere sb : follower.vehicle().collision()) {
                Vec3d pb = followerBody.worldPoint(follower.vehicle().properties(), sb.centerLocal());
                // Measures the gap between the sphere surfaces. Centres 3 m apart with radii 1 and
                // 1.5 give a gap of 0.5, and overlapping spheres give a negative gap, which still
                // counts as closer.
                double d = pa.subtract(pb).length() - sa.radiusM() - sb.radiusM();
                if (d < best) {
                    best = d;
                    a = pa;
                    b = pb;
                }
            }
        }
        // If either design has no collision spheres, the loop never runs. The midpoint then falls
        // back to halfway between the two body positions.
        Vec3d mid = a.add(b).scale(0.5);
        // A ball joint at the midpoint, stated in each body's local frame.
        Coupling ball = Coupling.ball(
                local(leaderBody, leader.vehicle().properties(), mid),
                local(followerBody, follower.vehicle().properties(), mid));
        Couplings.Result result = leader.couple(follower, ball);
        if (result != Couplings.Result.OK) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.couple_failed", result.name()));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.aerocore.vehicle.coupled", follower.blueprint().name(), leader.blueprint().name()), false);
        return 1;
    }

    /** A world point in a body's own axes, offset by its local centre of mass. */
    private static Vec3d local(RigidBodyState s, RigidBodyProperties p, Vec3d world) {
        // Subtracts the body position, rotates the offset into body axes with the inverse
        // orientation, then adds the local centre of mass. For a body at (10, 0, 0) with no
        // rotation and centre of mass (0, 0.5, 0), the world point (12, 0, 0) maps to (2, 0.5, 0).
        return p.centerOfMassLocal().add(s.orientation().inverse().rotate(world.subtract(s.position())));
    }

    private static void issues(CommandSourceStack source, java.util.List<DesignIssue> issues) {
        // Sends at most the first six issues, one chat line each. An empty list sends nothing.
        for (DesignIssue issue : issues.subList(0, Math.min(issues.size(), 6))) {
            source.sendSuccess(() -> Component.translatable("command.aerocore.vehicle.issue", issue.parameter(), issue.message()), false);
        }
    }

    /**
     * Searches an axis-aligned box reaching 64 blocks each way from the source, so a vehicle in a
     * corner up to about 110.9 blocks away can still be picked. Among the vehicles found, the
     * smallest squared distance to the source wins.
     */
    private static PartVehicle nearest(CommandSourceStack source) throws CommandSyntaxException {
        Vec3 at = source.getPosition();
        return source.getLevel()
                .getEntitiesOfClass(PartVehicle.class, new AABB(at, at).inflate(SEARCH))
                .stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(at)))
                .orElseThrow(NONE::create);
    }

    public static void report(CommandSourceStack source, PartVehicle target) {
        if (target.vehicle() == null) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.broken", String.valueOf(target.failure())));
            return;
        }
        Vehicle v = target.vehicle();
        // Speed is the length of the body velocity, or zero without a state. It is also shown
        // times 3.6 (metres per second to kilometres per hour), so 10.00 shows alongside 36.00.
        double speed = target.vehicleState() == null
                ? 0.0
                : target.vehicleState().body().velocity().length();
        source.sendSuccess(() -> Component.translatable("command.aerocore.vehicle.info",
                target.blueprint().name(),
                target.getId(),
                f(v.properties().massKg()),
                f(speed),
                f(speed * 3.6),
                target.controls().toString()), false);
        if (target.fault() != null) {
            source.sendFailure(Component.translatable("command.aerocore.vehicle.halted", target.fault()));
        }
        if (target.coupling() != null) {
            // The leader's name falls back to "?" when the leader or its blueprint is null. The
            // articulation is shown in degrees, so 0.5 rad appears as 28.65.
            var leader = target.leader();
            source.sendSuccess(() -> Component.translatable("command.aerocore.vehicle.coupling", leader == null
                    ? "?"
                    : leader.blueprint() == null
                    ? "?"
                    : leader.blueprint().name(), f(target.couplingForceN().length()),
                            f(Math.toDegrees(target.articulationRad()))), false);
        }
        if (target.vehicleState() == null) {
            return;
        }
        target.vehicleState().diagnostics().forEach((part, values) -> {
            StringBuilder line = new StringBuilder();
            // Builds one line per part from key and two-decimal value pairs separated by two
            // spaces, with the trailing spaces trimmed, for example "a 1.00  b 2.50".
            values.forEach((k, value) -> line.append(k)
                    .append(' ')
                    .append(f(value.doubleValue()))
                    .append("  "));
            source.sendSuccess(() -> Component.translatable("command.aerocore.vehicle.part", part, line.toString().trim()), false);
        });
    }

    private static String f(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's default locale
        // is, so 1234.567 becomes "1234.57".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
