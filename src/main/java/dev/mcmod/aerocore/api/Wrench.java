package dev.mcmod.aerocore.api;

import java.util.Objects;

/**
 * A mechanical load: a force through the body origin plus a torque.
 *
 * <p>Wrenches add; a force away from the origin is converted with {@link #atOffset} so the lever arm is applied
 * exactly once.
 */
public record Wrench(Vec3d force, Vec3d torque) {

    public static final Wrench ZERO = new Wrench(Vec3d.ZERO, Vec3d.ZERO);

    public Wrench {
        Objects.requireNonNull(force, "force");
        Objects.requireNonNull(torque, "torque");
    }

    /** A force applied at {@code offset} from the body origin becomes force + (offset × force) torque. */
    public static Wrench atOffset(Vec3d force, Vec3d offset) {
        // The operand order matters: force × offset would reverse the torque's sign.
        return new Wrench(force, offset.cross(force));
    }

    public Wrench add(Wrench other) {
        return new Wrench(force.add(other.force), torque.add(other.torque));
    }
}
