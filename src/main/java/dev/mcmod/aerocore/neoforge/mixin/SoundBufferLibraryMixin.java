package dev.mcmod.aerocore.neoforge.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.mcmod.aerocore.neoforge.client.sound.RuntimeSounds;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves runtime sounds from memory: for a file {@link RuntimeSounds} recognizes and can build,
 * {@link #aerocore$runtime} returns a completed buffer through the library's cache. All other
 * files load as usual.
 */
@Mixin(SoundBufferLibrary.class)
abstract class SoundBufferLibraryMixin {

    @Shadow @Final private Map<ResourceLocation, CompletableFuture<SoundBuffer>> cache;

    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void aerocore$runtime(ResourceLocation file,
                                  CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        // RuntimeSounds.buffer still runs on every call for a runtime file, even when the cache
        // already holds one.
        if (!RuntimeSounds.isRuntimeFile(file)) return;   // every other sound loads as always
        SoundBuffer made = RuntimeSounds.buffer(file);
        if (made == null) return;                         // nothing built: fall through to vanilla
        // computeIfAbsent keeps the first buffer cached for this file. Later calls return that
        // same future, and the newly made buffer is not stored.
        cir.setReturnValue(cache.computeIfAbsent(file, f -> CompletableFuture.completedFuture(made)));
    }
}
