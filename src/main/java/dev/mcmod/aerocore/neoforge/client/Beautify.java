package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.neoforge.AeroCoreClientConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The global beautify switch: resolves the beautify setting for render code and reacts when the
 * resolved value flips.
 *
 * <p>On a flip the tick handler bumps {@link #generation}, refreshes the baked meshes
 * ({@link MeshBakery#refresh}) and then runs the listeners registered through {@link #onChange}.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class Beautify {

    /**
     * Session override that takes precedence over the config file. null: the config decides.
     */
    public static volatile Boolean override;

    private Beautify() {}

    /**
     * The resolved value seen on the previous client tick.
     */
    private static volatile Boolean last;

    /** Counter bumped on every flip of the resolved value. */
    private static volatile int generation;

    /**
     * Copy-on-write lets onChange run while tick iterates, for example from inside a listener,
     * without a ConcurrentModificationException. A listener added during the loop first runs on
     * the next flip.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** Whether beautification is on: the override if set, otherwise the config value, and ON
     *  while the config is not loaded yet. */
    public static boolean on() {
        Boolean o = override;
        if (o != null) return o;
        try {
            return AeroCoreClientConfig.BEAUTIFY.get();
        } catch (IllegalStateException /* not loaded yet */ notLoaded) {
            return true;
        }
    }

    /** The number of flips observed so far. */
    public static int generation() {
        return generation;
    }

    /**
     * Registers a callback that runs on the tick a flip is observed, after {@link MeshBakery#refresh}.
     */
    public static void onChange(Runnable r) {
        LISTENERS.add(r);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        boolean now = Beautify.on();
        Boolean was = last;
        last = now;
        // The first tick only records the value (was is null), so no flip is reported at startup.
        // A flip is a difference between two consecutive ticks, so an override set and cleared
        // within one tick is never seen.
        if (was == null || was == now) return;
        Beautify.generation++;
        MeshBakery.refresh();
        // Listeners run after the generation bump and the mesh refresh, so they already see the
        // new generation().
        for (Runnable r : Beautify.LISTENERS) r.run();
    }
}
