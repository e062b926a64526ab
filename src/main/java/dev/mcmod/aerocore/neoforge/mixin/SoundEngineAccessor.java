package dev.mcmod.aerocore.neoforge.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaching into the private fields {@code executor} and {@code loaded} of {@link SoundEngine}. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    /**
     * The executor the sound engine runs its work on.
     */
    @Accessor("executor")
    SoundEngineExecutor aerocore$executor();

    /**
     * False while the sound engine is not loaded.
     */
    @Accessor("loaded")
    boolean aerocore$loaded();
}
