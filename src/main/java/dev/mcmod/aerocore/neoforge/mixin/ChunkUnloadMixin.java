package dev.mcmod.aerocore.neoforge.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels {@code scheduleUnload(chunkPos, holder)} when {@link #pendingUnloads} no longer holds
 * that holder for that position, so a stale unload cannot act on the chunk.
 */
@Mixin(ChunkMap.class)
abstract class ChunkUnloadMixin {

    @Shadow @Final private Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads;

    @Inject(method = "scheduleUnload(JLnet/minecraft/server/level/ChunkHolder;)V", at = @At("HEAD"), cancellable = true)
    private void aerocore$dropStaleUnload(long chunkPos, ChunkHolder holder, CallbackInfo ci) {
        // The check is identity, not equals. If the position was removed or queued again with
        // another holder, this older unload is dropped. An absent key gives null, which never
        // matches.
        if (pendingUnloads.get(chunkPos) != holder) {
            ci.cancel();
        }
    }
}
