package dev.mcmod.aerocore.neoforge;

import dev.mcmod.aerocore.api.Vec3d;

import net.minecraft.world.phys.Vec3;

/** Converts between Minecraft vectors and the physics API's SI vectors. */
public final class MinecraftUnits {
    /** Length of one game tick in seconds. */
    public static final double TICK_SECONDS = 0.05;

    private MinecraftUnits() {}

    public static Vec3d fromMinecraft(Vec3 vector) {
        return new Vec3d(vector.x, vector.y, vector.z);
    }

    public static Vec3 toMinecraft(Vec3d vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /** Converts a velocity in blocks per tick to metres per second. */
    public static Vec3d toMetersPerSecond(Vec3 blocksPerTick) {
        // There are 20 ticks per second, the inverse of TICK_SECONDS, and one block counts as one
        // metre. For example, 0.5 blocks per tick is 10 m/s.
        return fromMinecraft(blocksPerTick).scale(20.0);
    }

    /** Converts a velocity in metres per second to blocks per tick. */
    public static Vec3 toBlocksPerTick(Vec3d metersPerSecond) {
        // This is the inverse of toMetersPerSecond, so 10 m/s becomes 0.5 blocks per tick.
        return toMinecraft(metersPerSecond.scale(TICK_SECONDS));
    }
}
