package dev.mcmod.aerocore.neoforge.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for {@link LivingEntity}'s protected water slow-down factor. */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

    /**
     * Calls the entity's own override, so a subclass's slow-down factor is returned.
     */
    @Invoker("getWaterSlowDown")
    float aerocore$waterSlowDown();
}
