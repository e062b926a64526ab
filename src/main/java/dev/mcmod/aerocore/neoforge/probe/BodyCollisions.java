package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Solid collision between entities and bodies: a moving entity is slid along
 * the body's collision boxes in the body's own frame, axis by axis, so walls
 * stop it and walking on a surface still works.  Entities standing on a body
 * are carried along with it, overlapping entities are pushed out, and weight
 * and pushes are handed to the body as loads.
 */
@EventBusSubscriber(modid = "aerocore")
public final class BodyCollisions {
    private static final double EPSILON = 1e-7;
    /**
     * Distance a falling entity may already be sunk below a box top and still land on it. Vertical
     * contact gets more slack than the EPSILON used for the sides.
     */
    private static final double TOP_TOLERANCE = 0.03;
    /** Cap (m/s) on the blocked speed turned into a push load on the body. */
    private static final double MAX_PUSH_SPEED = 6.0;

    /**
     * Weak keys: a client body drops out of the set once nothing else holds it.
     */
    private static final Set<SolidBody> CLIENT = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Server-side support state: the body an entity stands on and the entity's
     * pose within it last tick (body-local feet position + body pose then); the
     * per-tick delta of the body pose -- translation and turn -- is applied to
     * the entity's world position, the turn about the body's up axis.
     */
    private static final Map<Entity, Support> SERVER_SUPPORT = new WeakHashMap<>();
    /** Client-side support state, separate so server ticks never misread it. */
    private static final Map<Entity, Support> CLIENT_SUPPORT = new WeakHashMap<>();

    private record Support(SolidBody body, Vec3d feetLocal, Vec3d centerThen,
                           Orientation orientationThen) {}

    private BodyCollisions() {
    }

    public static void trackClient(SolidBody body) {
        CLIENT.add(body);
    }

    public static double massKg(Entity entity) {
        return EntityMasses.massKg(entity);
    }

    private static boolean anyBodies(Entity entity) {
        return entity.level().isClientSide()
            ? !CLIENT.isEmpty()
            : entity.level() instanceof ServerLevel level && !BodyWorld.bodies(level).isEmpty();
    }

    private static java.util.List<SolidBody> bodies(Entity entity) {
        java.util.List<SolidBody> list = new java.util.ArrayList<>();
        if (entity.level().isClientSide()) {
            for (SolidBody body : CLIENT) {
                if (!body.entity().isRemoved() && body.entity().level() == entity.level()) {
                    list.add(body);
                }
            }
        } else if (entity.level() instanceof ServerLevel level) {
            // Only live solid bodies from the world's registry.
            for (CoupledBody body : BodyWorld.bodies(level)) {
                if (body instanceof SolidBody solid && !body.entity().isRemoved()) {
                    list.add(solid);
                }
            }
        }
        return list;
    }

    public static Vec3 clip(Entity entity, Vec3 movement) {
        if (!anyBodies(entity)
            || entity instanceof SolidBody
            || entity.noPhysics
            || entity.isSpectator()
            || entity.isPassenger()) {
            return movement;
        }
        // Broad phase. The swept box gets a 0.1 margin and each body's box a 0.5 margin, so a body
        // is skipped only when it is clearly out of reach.
        AABB swept = entity.getBoundingBox().expandTowards(movement).inflate(0.1);
        Vec3 result = movement;
        for (SolidBody body : bodies(entity)) {
            if (body.entity().getBoundingBox().inflate(0.5).intersects(swept)) {
                result = clip(entity, body, result);
            }
        }
        return result;
    }

    private static Vec3 clip(Entity entity, SolidBody body, Vec3 movement) {
        Orientation q = body.poseOrientation();
        AABB box = entity.getBoundingBox();
        // The entity box does not turn with the body, so both horizontal halves use the larger
        // extent. This gives a square footprint in the body frame that covers the box at any yaw.
        Vec3d half = new Vec3d(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2);
        double halfWidth = Math.max(half.x(), half.z());
        Vec3d center = body.toLocal(new Vec3d(box.getCenter().x, box.getCenter().y, box.getCenter().z));
        Vec3d requested = q.inverse().rotate(MinecraftUnits.fromMinecraft(movement));
        double[] c = {center.x(), center.y(), center.z()};
        double[] h = {halfWidth, half.y(), halfWidth};
        double[] m = {requested.x(), requested.y(), requested.z()};
        double[] allowed = m.clone();
        java.util.List<WorldBox> boxes = body.solidBoxesLocal();
        boolean supported = false;
        // Vertical first, then the larger horizontal axis (x on ties).
        int first = Math.abs(m[0]) >= Math.abs(m[2]) ? 0 : 2;
        // Resolving y first lands the entity before horizontal clipping. Otherwise a floor box
        // under the feet would block walking.
        for (int axis : new int[] {1, first, 2 - first}) {
            double move = allowed[axis];
            for (WorldBox b : boxes) {
                move = clipAxis(axis, c, h, b, move);
            }
            // With TOP_TOLERANCE the clipped move can even be positive. Any result above a
            // downward request means the surface held the entity.
            if (axis == 1 && move > m[1] + EPSILON && m[1] < 0) {
                supported = true; // downward move stopped by the body's surface
            }
            allowed[axis] = move;
            c[axis] += move;
        }
        // Nothing was clipped against this body, so the original vector is returned unchanged
        // rather than round-tripped through the rotation.
        if (Math.abs(allowed[0] - m[0]) < EPSILON
            && Math.abs(allowed[1] - m[1]) < EPSILON
            && Math.abs(allowed[2] - m[2]) < EPSILON) {
            return movement;
        }
        Vec3d world = q.rotate(new Vec3d(allowed[0], allowed[1], allowed[2]));
        // Standing on top records the support pose for carrying; on the
        // server, blocked horizontal movement pushes against the body.
        boolean server = !entity.level().isClientSide();
        double mass = massKg(entity);
        if (supported) {
            (server ? SERVER_SUPPORT : CLIENT_SUPPORT).put(entity, new Support(
                body, new Vec3d(c[0], c[1] - h[1], c[2]), body.poseCenter(), q));
        }
        if (server) {
            // Only horizontal blocked movement counts. Times 20 turns blocks per tick into m/s (20
            // ticks/s).
            Vec3d blocked = q.rotate(new Vec3d(m[0] - allowed[0], 0, m[2] - allowed[2])).scale(20);
            if (blocked.lengthSquared() > 1.0e-8) {
                double speed = Math.min(blocked.length(), MAX_PUSH_SPEED);
                Vec3d point = new Vec3d(c[0], c[1], c[2]);
                // Force = mass * speed / 0.05 s, the speed stopped within one tick. For example,
                // 70 kg at the 6 m/s cap gives 70 * 6 / 0.05 = 8400 N.
                body.addEntityLoad(point, blocked.normalized().scale(mass * speed / 0.05));
            }
        }
        return new Vec3(world.x(), world.y(), world.z());
    }

    /**
     * Returns how far the entity may move along the axis before touching the box. A box that does
     * not overlap the entity on both other axes has no effect.
     */
    private static double clipAxis(int axis, double[] c, double[] h, WorldBox box, double move) {
        double[] min = {box.min().x(), box.min().y(), box.min().z()};
        double[] max = {box.max().x(), box.max().y(), box.max().z()};
        for (int other = 0; other < 3; other++) {
            if (other == axis) {
                continue;
            }
            if (c[other] + h[other] <= min[other] + EPSILON
                || c[other] - h[other] >= max[other] - EPSILON) {
                return move;
            }
        }
        double tolerance = axis == 1 ? TOP_TOLERANCE : EPSILON;
        if (move > 0 && c[axis] + h[axis] <= min[axis] + EPSILON) {
            return Math.min(move, min[axis] - (c[axis] + h[axis]));
        }
        // Downward contact starts when the feet are up to TOP_TOLERANCE below the box top. In that
        // case the result is positive and lifts the entity onto the surface.
        if (move < 0 && c[axis] - h[axis] >= max[axis] - tolerance) {
            return Math.max(move, max[axis] - (c[axis] - h[axis]));
        }
        return move;
    }

    /**
     * Rigid carrying: shift a supported entity by the body's pose delta this
     * tick -- translation directly, turn about the body's up axis (head and
     * body rotation included).  The server carries non-player entities, a
     * client only its own local player.
     */
    @SubscribeEvent
    public static void carry(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        boolean client = entity.level().isClientSide();
        var map = client ? CLIENT_SUPPORT : SERVER_SUPPORT;
        Support support = map.get(entity);
        if (support == null) {
            return;
        }
        SolidBody body = support.body();
        // Support ends when the body is gone or in another level. It also ends for an entity this
        // side does not drive: players on the server, anything but the local player on a client.
        if (body.entity().isRemoved() || body.entity().level() != entity.level()
            || (client ? !isLocalPlayer(entity) : entity instanceof Player)) {
            map.remove(entity);
            return;
        }
        Vec3d feet = new Vec3d(entity.getX(), entity.getY(), entity.getZ());
        // Lost contact (stepped off the side, a jump, offset beyond the
        // patch) ends support.
        Vec3d local = support.orientationThen().inverse().rotate(
            feet.subtract(support.centerThen())).add(body.centerOfMassLocal());
        Vec3d offset = local.subtract(support.feetLocal());
        // Contact is lost when the feet drift more than 0.1 vertically or 0.6 horizontally from
        // the recorded point.
        if (Math.abs(offset.y()) > 0.1 || Math.hypot(offset.x(), offset.z()) > 0.6) {
            map.remove(entity);
            return;
        }
        // Move the entity to where its body-local feet point is now, and turn
        // it by the body's heading change about the vertical.
        Vec3d now = body.toWorld(local);
        Vec3d shift = now.subtract(feet);
        // The support is re-recorded before the guard below, so a skipped tick still measures the
        // next delta from the current pose.
        map.put(entity, new Support(body, local, body.poseCenter(), body.poseOrientation()));
        Vec3d ahead0 = support.orientationThen().rotate(Vec3d.X);
        Vec3d ahead1 = body.poseOrientation().rotate(Vec3d.X);
        // Signed angle between the body's x axis last tick and now, using only their horizontal
        // components.
        double turn = Math.atan2(
            ahead0.z() * ahead1.x() - ahead0.x() * ahead1.z(),
            ahead0.x() * ahead1.x() + ahead0.z() * ahead1.z());
        // A shift over 2 blocks (squared length 4) or a non-finite turn moves nothing this tick.
        if (shift.lengthSquared() > 4.0 || !Double.isFinite(turn)) {
            return;
        }
        entity.setPos(entity.getX() + shift.x(), entity.getY() + shift.y(), entity.getZ() + shift.z());
        float degrees = (float) Math.toDegrees(turn);
        // The heading change is subtracted from yaw, so the entity keeps its facing relative to
        // the body.
        entity.setYRot(entity.getYRot() - degrees);
        if (entity instanceof LivingEntity living) {
            living.yBodyRot -= degrees;
            living.yHeadRot -= degrees;
        }
    }

    public static void pushOut(SolidBody body) {
        Entity self = body.entity();
        boolean server = !self.level().isClientSide();
        java.util.List<Entity> candidates = self.level().getEntities(
            self,
            self.getBoundingBox().inflate(0.1),
            entity -> !(entity instanceof SolidBody)
                && !entity.noPhysics
                && !entity.isSpectator()
                && !entity.isPassenger()
                // The server moves every non-player entity; a client moves
                // only its own player.
                && (server ? !(entity instanceof Player) : isLocalPlayer(entity)));
        Orientation q = body.poseOrientation();
        for (Entity entity : candidates) {
            AABB box = entity.getBoundingBox();
            // Same square footprint as in clip.
            double halfWidth = Math.max(box.getXsize(), box.getZsize()) / 2;
            double halfHeight = box.getYsize() / 2;
            Vec3d center = body.toLocal(new Vec3d(box.getCenter().x, box.getCenter().y, box.getCenter().z));
            // Tightest exit across all solid boxes.
            double best = Double.POSITIVE_INFINITY;
            // Exits are compared across all overlapping boxes. Only the single cheapest one is
            // applied.
            Vec3d push = null;
            for (WorldBox b : body.solidBoxesLocal()) {
                double[] c = {center.x(), center.y(), center.z()};
                double[] h = {halfWidth, halfHeight, halfWidth};
                double[] min = {b.min().x(), b.min().y(), b.min().z()};
                double[] max = {b.max().x(), b.max().y(), b.max().z()};
                double[] depthUp = new double[3];
                double[] depthDown = new double[3];
                boolean overlap = true;
                for (int k = 0; k < 3 && overlap; k++) {
                    depthUp[k] = max[k] - (c[k] - h[k]);
                    depthDown[k] = c[k] + h[k] - min[k];
                    overlap = depthUp[k] > EPSILON && depthDown[k] > EPSILON;
                }
                if (!overlap) {
                    continue;
                }
                // Pushing up costs half as much as pushing sideways; never down.
                for (int axisIndex = 0; axisIndex < 3; axisIndex++) {
                    // An exit upward costs its depth; a sideways exit costs twice its depth. For
                    // example, up 0.4 against sideways 0.15: 0.15 * 2 = 0.3 < 0.4, so the push
                    // goes sideways. There is no y entry for depthDown, so an entity is never
                    // pushed downward.
                    double weightUp = axisIndex == 1 ? 1.0 : 2.0;
                    if (depthUp[axisIndex] * weightUp < best) {
                        best = depthUp[axisIndex] * weightUp;
                        push = axis(axisIndex, depthUp[axisIndex]);
                    }
                    // Side walls solid from both sides.
                    if (axisIndex != 1 && depthDown[axisIndex] * 2.0 < best) {
                        best = depthDown[axisIndex] * 2.0;
                        push = axis(axisIndex, -depthDown[axisIndex]);
                    }
                }
            }
            if (push == null) {
                continue;
            }
            Vec3d shift = q.rotate(push);
            entity.setPos(
                entity.getX() + shift.x(),
                entity.getY() + shift.y(),
                entity.getZ() + shift.z());
            // Server only: an entity the body moves into takes on the body's
            // speed along the push normal, and sideways pushes load the body
            // with the reaction.
            if (!server) {
                continue;
            }
            Vec3d normal = shift.normalized();
            Vec3d contact = body.toWorld(center);
            Vec3d bodySpeed = body.velocityAt(contact);
            Vec3d entitySpeed = MinecraftUnits.fromMinecraft(entity.getDeltaMovement()).scale(20);
            // Speed is gained only when the body moves along the normal faster than the entity.
            double gain = bodySpeed.dot(normal) - entitySpeed.dot(normal);
            if (gain > 0) {
                Vec3d velocity = entitySpeed.add(normal.scale(gain));
                entity.setDeltaMovement(MinecraftUnits.toBlocksPerTick(velocity));
                // Marks the velocity change so it is sent to the client.
                entity.hurtMarked = true;
                Vec3d sideways = normal.subtract(Vec3d.Y.scale(normal.y()));
                // A normal with |y| < 0.7 counts as a sideways push and loads the body. Mostly
                // vertical pushes do not.
                if (Math.abs(normal.y()) < 0.7) {
                    // Reaction force on the body: opposite to the push, mass * gain / 0.05 s.
                    body.addEntityLoad(center, sideways.scale(-massKg(entity) * gain / 0.05));
                }
            }
        }
    }

    /**
     * Server side: an entity whose feet rest on top of one of a body's solid
     * boxes loads the body with its weight.
     */
    @SubscribeEvent
    public static void standing(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()
            || !anyBodies(entity)
            || entity instanceof SolidBody
            || entity.noPhysics
            || entity.isSpectator()
            || entity.isPassenger()) {
            return;
        }
        AABB box = entity.getBoundingBox();
        for (SolidBody body : bodies(entity)) {
            if (!body.entity().getBoundingBox().inflate(0.2).intersects(box)) {
                continue;
            }
            // Body-local point at the bottom centre of the entity's box.
            Vec3d feet = body.toLocal(new Vec3d(box.getCenter().x, box.minY, box.getCenter().z));
            double halfWidth = Math.max(box.getXsize(), box.getZsize()) / 2;
            for (WorldBox b : body.solidBoxesLocal()) {
                // Feet count as resting when within 0.05 of a box top and the square footprint
                // overlaps the box horizontally.
                boolean above = Math.abs(feet.y() - b.max().y()) < 0.05;
                boolean inside = feet.x() + halfWidth > b.min().x() && feet.x() - halfWidth < b.max().x()
                    && feet.z() + halfWidth > b.min().z() && feet.z() - halfWidth < b.max().z();
                if (above && inside) {
                    body.addEntityLoad(feet, Vec3d.Y.scale(-massKg(entity) * 9.80665));
                    // Returns after the first match, so an entity adds its weight at most once per
                    // tick, even when it touches several boxes or bodies.
                    return;
                }
            }
        }
    }

    /**
     * A client may only drive its own local player: the server drives every
     * other entity.
     */
    private static boolean isLocalPlayer(Entity entity) {
        return entity.level().isClientSide()
            && entity instanceof Player player
            && player.isLocalPlayer();
    }

    private static Vec3d axis(int a, double amount) {
        return a == 0 ? new Vec3d(amount, 0, 0) : a == 1 ? new Vec3d(0, amount, 0) : new Vec3d(0, 0, amount);
    }
}
