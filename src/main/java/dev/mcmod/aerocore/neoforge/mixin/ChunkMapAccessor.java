package dev.mcmod.aerocore.neoforge.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to {@link ChunkMap}'s private unloading machinery. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    /** Runs the chunk map's unload processing while {@code hasTimeLeft} allows. */
    @Invoker("processUnloads")
    void aerocore$processUnloads(BooleanSupplier hasTimeLeft);

    /** The updating holder at the given chunk position, or null if there is none. */
    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder aerocore$updatingChunk(long chunkPos);

    /** Chunks pending unloading, by position. */
    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> aerocore$pendingUnloads();

    /** The queue of unload tasks. */
    @Accessor("unloadQueue")
    Queue<Runnable> aerocore$unloadQueue();
}
