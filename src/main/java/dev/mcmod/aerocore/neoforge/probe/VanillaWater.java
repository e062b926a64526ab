package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.mixin.LivingEntityAccessor;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Vanilla's side of the wave surface: fluid heights, boat water level, eye fluid and water drag for
 * ordinary entities, all read from {@link SeaSurface}.
 */
public final class VanillaWater {

    private VanillaWater() {}

    /**
     * Runs after an entity's fluid scan. Where a region governs the entity, the water height in
     * {@code heights} is replaced by the depth below the wave surface (or removed when the entity is
     * above it), unless vanilla already reports water reaching above the still-water plane. Entities
     * pushed by water are then also carried along with the water's velocity.
     */
    public static void afterFluidScan(Entity entity, Object2DoubleMap<FluidType> heights) {
        // Coupled bodies keep vanilla's fluid heights untouched.
        if (entity instanceof CoupledBody) return;
        var level = entity.level();
        // Shrunk by 0.001 so a box resting exactly on a face does not reach the next block.
        var box = entity.getBoundingBox().deflate(0.001);
        double t = SeaSurface.time(level), x = entity.getX(), z = entity.getZ();
        var region = SeaSurface.governing(level, x, z, box.minY, box.maxY);
        if (region == null) return;
        double surface = SeaSurface.surfaceY(level, region, x, z, t,
                // A boat's own wake is left out of its surface.
                entity instanceof Boat boat ? boat.getId() : -1);
        // The 0.01 margin lets vanilla heights sitting just at the still plane still be replaced.
        var water = NeoForgeMod.WATER_TYPE.value();
        // Vanilla water reaching above the still-water plane keeps vanilla's height.
        if (heights.containsKey(water) && box.minY + heights.getDouble(water) > region.stillWaterY() + 0.01) return;

        double height = surface - box.minY;
        // Removing the entry makes the entity count as out of water, even where vanilla found
        // water in a trough.
        if (height <= 0.0) { heights.removeDouble(water); return; }
        heights.put(water, height);

        if (!entity.isPushedByFluid(water)) return;
        double f = waterDamping(entity, height);
        // NaN fails both comparisons, so entities without a drag factor are not carried.
        if (f > 0.0 && f < 1.0) {
            // Water velocity sampled halfway up the wet part of the box.
            double wetMiddle = box.minY + Math.min(height, box.getYsize()) / 2.0;
            // Math.min keeps the sample inside the box when the box lies entirely under the
            // surface.
            Vec3d u = SeaSurface.waterVelocity(level, region, x, wetMiddle, z, surface, t);
            // Under per-tick damping f this lets the horizontal motion settle at u per second (0.05 s per tick).
            double gain = (1.0 - f) / f * 0.05;
            // Example: f = 0.8 gives gain 0.2 / 0.8 * 0.05 = 0.0125. Only horizontal motion is
            // added.
            entity.setDeltaMovement(entity.getDeltaMovement().add(new Vec3(u.x() * gain, 0.0, u.z() * gain)));
        }
    }

    /**
     * The wave surface under a boat, or {@code NaN} where no region governs it or vanilla's water
     * level lies above the still-water plane. The boat's own wake is left out.
     */
    public static double boatSurface(Boat boat, double waterY) {
        var box = boat.getBoundingBox();
        var level = boat.level();
        var region = SeaSurface.governing(level, boat.getX(), boat.getZ(), box.minY, box.maxY);
        // Same 0.01 margin as afterFluidScan, so vanilla keeps boats in water above the plane.
        if (region == null || waterY > region.stillWaterY() + 0.01) return Double.NaN;
        return SeaSurface.surfaceY(level, region, boat.getX(), boat.getZ(), SeaSurface.time(level), boat.getId());
    }

    /**
     * The fluid at an entity's eye: water when the eye is under the governing wave surface, no fluid
     * instead of vanilla's water when it is above it, and vanilla's answer where no region applies.
     */
    public static FluidType eyeFluid(Entity entity, FluidType vanilla) {
        if (entity instanceof CoupledBody) return vanilla;
        // An eye inside a dry boat's box keeps vanilla's answer, so the boat's wave surface does
        // not flood it.
        double eye = entity.getEyeY();
        // An eye inside the box of a boat that is not under water keeps vanilla's answer.
        if (entity.getVehicle() instanceof Boat boat
                && !boat.isUnderWater()
                && boat.getBoundingBox().maxY >= eye && boat.getBoundingBox().minY <= eye) return vanilla;
        var under = SeaSurface.submerged(entity.level(), entity.getX(), eye, entity.getZ(), SeaSurface.time(entity.level()));
        if (under == null) return vanilla;
        var water = NeoForgeMod.WATER_TYPE.value();
        if (under) return water;
        // Above the wave surface, water reported by vanilla comes from blocks below the still
        // plane in a trough, so no fluid is reported.
        return vanilla == water ? NeoForgeMod.EMPTY_TYPE.value() : vanilla;
    }

    /** The per-tick water drag factor an entity moves with, or {@code NaN} where none applies. */
    static double waterDamping(Entity entity, double height) {
        // NaN for boats, so afterFluidScan never carries them.
        if (entity instanceof Boat) return Double.NaN;
        if (entity instanceof ItemEntity) {
            // Items get drag only when more than 0.1 deep.
            return height > 0.1 ? 0.9702 : Double.NaN;
        }
        if (entity instanceof WaterAnimal || entity instanceof Guardian
                || entity instanceof Turtle || entity instanceof Axolotl) return 0.9;
        if (entity instanceof LivingEntity living) {
            double f = living.isSprinting() ? 0.9 : ((LivingEntityAccessor) living).aerocore$waterSlowDown();
            double efficiency = living.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY);
            if (!living.onGround()) efficiency *= 0.5;
            // Efficiency blends f toward 0.54600006 and is halved off the ground. For example, f =
            // 0.8 with efficiency 1 in mid-water gives 0.8 + (0.546 - 0.8) * 0.5 ≈ 0.673.
            if (efficiency > 0.0) f += (0.54600006 - f) * efficiency;
            // Dolphin's Grace overrides every value above with 0.96.
            return living.hasEffect(MobEffects.DOLPHINS_GRACE) ? 0.96 : f;
        }
        return Double.NaN;
    }
}
