package dev.mcmod.aerocore.neoforge.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaching into {@link Channel}'s private {@code source}: exposes the OpenAL source id. */
@Mixin(Channel.class)
public interface ChannelAccessor {

    /**
     * This is the raw OpenAL source name, for direct AL calls on this channel.
     */
    @Accessor("source")
    int aerocore$source();
}
