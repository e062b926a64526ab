package dev.mcmod.aerocore.neoforge.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaching into the private field {@code soundEngine} of {@link SoundManager}. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    /**
     * The manager's own engine instance, not a copy.
     */
    @Accessor("soundEngine")
    SoundEngine aerocore$soundEngine();
}
