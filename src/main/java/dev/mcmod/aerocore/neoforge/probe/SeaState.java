package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.LinearWave;
import dev.mcmod.aerocore.api.SeaWind;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Moves each wind sea's wave scale toward what the current wind raises at the region's fetch and
 * depth, and syncs the scales to clients when they have changed.
 */
@EventBusSubscriber(modid = "aerocore")
public final class SeaState {
    private SeaState() {}

    /**
     * The sea height the given wind raises, as a fraction of the designed sea, at most {@code 1};
     * {@code 1} when the designed sea is empty.
     */
    static double target(WaveRegion.Sea sea, double wind, double depthM) {
        double fetch = sea.fetchM();
        double design = SeaWind.sea(sea.windMps(), fetch, depthM)[0];
        // The negated test also catches a NaN design height.
        if (!(design > 0.0)) return 1.0;
        // Wind is clamped to 0–30 m/s, and the result never exceeds the designed sea.
        return Math.min(1.0, SeaWind.sea(Math.clamp(wind, 0.0, 30.0), fetch, depthM)[0] / design);
    }

    /** One relaxation step toward {@link #target}, with a third of the sea's growth time as time constant. */
    static double step(WaveRegion.Sea sea, double wind, double scale, double depthM, double dt) {
        double fetch = sea.fetchM();
        double design = SeaWind.sea(sea.windMps(), fetch, depthM)[0];
        // Same guard as target: an empty design leaves the scale unchanged.
        if (!(design > 0.0)) return scale;
        double target = target(sea, wind, depthM);
        // Growth runs on the current wind, at least 0.5 m/s. Decay runs on the designed wind.
        double tau = SeaWind.growthTime(target >= scale ? Math.max(wind, 0.5) : sea.windMps(), fetch) / 3.0;
        // Exponential relaxation toward target. One time constant leaves about 37% of the gap.
        return target + (scale - target) * Math.exp(-dt / tau);
    }

    /** The scales last sent to clients, per level. */
    private static final Map<ServerLevel, double[]> SENT = new WeakHashMap<>();
    /** The smallest scale change worth syncing. */
    private static final double SYNC_CHANGE = 0.005;
    private static final int SYNC_TICKS = 20;

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        WaveRegions saved = WaveRegions.of(level);
        List<WaveRegion> regions = saved.regions();
        if (regions.isEmpty()) return;

        boolean changed = false;
        double[] sent = SENT.get(level);
        // A new or resized region list gets NaN entries. A NaN never passes the small-change test,
        // so every region counts as changed.
        if (sent == null || sent.length != regions.size()) {
            sent = new double[regions.size()];
            Arrays.fill(sent, Double.NaN);
            SENT.put(level, sent);
        }

        for (int i = 0; i < regions.size(); i++) {
            WaveRegion region = regions.get(i);
            WaveRegion.Sea sea = region.sea();
            // Skipped regions keep their current scale.
            if (sea == null || !sea.windSea() || !Double.isFinite(sea.fetchM())
                    || region.waves().isEmpty()) continue;
            double wind = region.natural() ? NaturalSeas.seaWind(level)
                    : region.wind().calm() ? 0.0 : region.wind().mean(level);
            // Water depth is read from the first wave component.
            double depth = ((LinearWave) region.waves().components().getFirst()).depthM();
            // One tick, in seconds.
            region.setScale(step(sea, wind, region.scale(), depth, 0.05));
            if (Math.abs(region.scale() - sent[i]) < SYNC_CHANGE) continue;
            changed = true;
        }

        // Syncs at most once every 20 ticks. sent is updated only here, so smaller changes keep
        // adding up until they cross SYNC_CHANGE.
        if (changed && level.getGameTime() % SYNC_TICKS == 0) {
            for (int i = 0; i < regions.size(); i++) {
                // Every region is recorded, including ones that did not change.
                sent[i] = regions.get(i).scale();
            }
            WaveNetwork.syncScales(level);
            saved.setDirty();
        }
    }
}
