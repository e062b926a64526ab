package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.neoforge.probe.SeaSurface;
import dev.mcmod.aerocore.neoforge.probe.Wakes;
import dev.mcmod.aerocore.neoforge.probe.WaveNetwork;
import dev.mcmod.aerocore.neoforge.probe.WaveRegion;
import dev.mcmod.aerocore.neoforge.probe.WorldWind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The client end of wave regions: holds the received set, hands it to the surface classifier,
 * the wave renderer and the foam, and queues remeshes of the affected chunk sections.
 */
public final class ClientWaveRegions {

    private ClientWaveRegions() {}

    /** One dimension-tagged region set, swapped in a single assignment. Stored with the
     *  payload's own dimension key — equality with the current client level is checked at
     *  the read sites ({@link #current}). */
    private record Snapshot(ResourceLocation dimension, List<WaveRegion> regions) {}

    /**
     * The null dimension makes current() treat EMPTY as having no regions for any level. Logout
     * resets to it.
     */
    private static final Snapshot EMPTY = new Snapshot(null, List.of());
    private static volatile Snapshot snapshot = EMPTY;
    /** The client's current level, refreshed every client tick and on every region payload. */
    private static volatile ResourceLocation currentDimension;
    /** Client-side wake zones, merged with the network regions in {@link #current}. */
    private static volatile List<WaveRegion> zones = List.of();

    /**
     * Everything the client renderers should draw/sample: the received network regions, if they
     * belong to the current dimension, plus the wake zones.
     */
    public static List<WaveRegion> current() {
        Snapshot s = snapshot;
        // Regions tagged with another dimension are kept but hidden until the client level
        // matches, since a payload can arrive on either side of a level change.
        List<WaveRegion> persistent = s.dimension() != null
                && s.dimension().equals(currentDimension)
                ? s.regions()
                : List.of();
        List<WaveRegion> z = zones;
        // Without zones the held list itself is returned, so callers must not modify it.
        if (z.isEmpty()) return persistent;
        List<WaveRegion> all = new ArrayList<>(persistent);
        all.addAll(z);
        return all;
    }

    /**
     * The wave region owning the surface at this block, or null when there is none or its
     * still-water level is not at this block's Y.
     */
    public static WaveRegion surfaceRegion(BlockGetter level, BlockPos pos) {
        List<WaveRegion> regions = ClientWaveRegions.current();
        if (regions.isEmpty()) return null;
        WaveRegion owner = SeaSurface.owner(
                level, regions, pos.getX(), pos.getZ());
        // The 1e-6 pulls an exact integer level down one block: stillWaterY 64.0 gives
        // floor(63.999999) = 63, the block whose top is the surface. remesh, remeshChanges and
        // covered use the same expression and must stay identical.
        return owner != null && Mth.floor(owner.stillWaterY() - 1.0e-6) == pos.getY()
                ? owner
                : null;
    }

    static void accept(WaveNetwork.RegionsPayload payload) {
        long started = System.nanoTime();
        Snapshot previous = ClientWaveRegions.snapshot;
        // Refreshed here too, so a payload arriving before the next tick after a level change is
        // compared against the new level.
        ClientWaveRegions.currentDimension = Minecraft.getInstance().level == null
                ? null
                : Minecraft.getInstance().level.dimension().location();
        // The incremental path needs the held set, the payload and the client level all in one
        // dimension. Anything else takes the full invalidate path.
        boolean same = previous.dimension() != null && previous.dimension().equals(payload.dimension())
                && payload.dimension().equals(ClientWaveRegions.currentDimension);
        // Within the same dimension, regions equal to held ones keep their held instance.
        List<WaveRegion> regions = same
                ? ClientWaveRegions.intern(payload.regions(), previous.regions())
                : payload.regions();
        // One assignment, so readers never see a dimension paired with another dimension's
        // regions.
        ClientWaveRegions.snapshot = new Snapshot(payload.dimension(), regions);
        SeaSurface.setClientRegions(payload.dimension(), regions);
        ClientWaveRegions.updates++;
        if (same) {
            // Same-dimension update: carry renderer state over and remesh only what changed.
            List<WaveRegion> z = ClientWaveRegions.zones;
            List<WaveRegion> before = ClientWaveRegions.concat(previous.regions(), z);
            List<WaveRegion> after = ClientWaveRegions.concat(regions, z);
            ClientWaveRegions.migrate(before, after);
            // Only the network sets are compared here; the zones are the same on both sides.
            ClientWaveRegions.remeshChanges(previous.regions(), regions);
        } else {
            // Dimension change (including nothing -> something): drop the renderer state and
            // remesh the old regions (if they were in this dimension) and the new ones.
            WaveSurfaceRenderer.invalidate();
            // Old regions are remeshed only if they belonged to the level now shown. Sections of
            // another dimension are not in this level renderer.
            if (previous.dimension() != null && previous.dimension().equals(ClientWaveRegions.currentDimension))
                previous.regions().forEach(ClientWaveRegions::remesh);
            regions.forEach(ClientWaveRegions::remesh);
        }
        ClientWaveRegions.acceptNanos += System.nanoTime() - started;
    }

    /**
     * Replaces each received region that equals a held one by the held instance, copying the
     * received scale onto it.
     */
    private static List<WaveRegion> intern(List<WaveRegion> received, List<WaveRegion> held) {
        List<WaveRegion> out = new ArrayList<>(received.size());
        for (WaveRegion r : received) {
            int i = held.indexOf(r);
            // A region that is already the held instance is kept as is. Duplicates among the
            // received regions all map to the first equal held one.
            if (i >= 0 && held.get(i) != r) {
                // The held instance is mutated, so state already keyed to it sees the new scale.
                held.get(i).setScale(r.scale());
                out.add(held.get(i));
            } else out.add(r);
        }
        return List.copyOf(out);
    }

    public static long acceptNanos() {
        return ClientWaveRegions.acceptNanos;
    }

    /**
     * Reading resets both counters, so each call reports activity since the previous call.
     */
    public static String counts() {
        String out = "region updates " + ClientWaveRegions.updates + ", sections remeshed "
                + ClientWaveRegions.remeshed;
        ClientWaveRegions.remeshed = 0;
        ClientWaveRegions.updates = 0;
        return out;
    }

    /** Re-identify surviving set members so the renderer and foam state rides across the swap. */
    private static void migrate(List<WaveRegion> before, List<WaveRegion> after) {
        WaveSurfaceRenderer.migrate(before, after);
        SeaFoam.migrate(before, after);
    }

    private static List<WaveRegion> concat(List<WaveRegion> a, List<WaveRegion> b) {
        if (b.isEmpty()) return a;
        List<WaveRegion> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    static int updates;
    static long acceptNanos;

    /**
     * Applies the payload's scales by index to the held regions, when the payload belongs to the
     * held dimension.
     */
    static void scales(WaveNetwork.ScalesPayload payload) {
        Snapshot s = ClientWaveRegions.snapshot;
        // Scales match by index, so they only line up with the order of the last regions payload.
        // Surplus entries on either side are ignored.
        if (s.dimension() != null && s.dimension().equals(payload.dimension()))
            for (int i = 0; i < Math.min(s.regions().size(), payload.scales().size()); i++)
                s.regions().get(i).setScale(payload.scales().get(i));
    }

    /**
     * Queues every chunk section in the region's bounding square at its still-water level.
     */
    private static void remesh(WaveRegion region) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer == null || minecraft.level == null) return;
        int y = Mth.floor(region.stillWaterY() - 1.0e-6);
        // >> 4 floors toward negative infinity, so block -1 lands in chunk -1. Example: centerX 10
        // and radius 20 give chunks floor(-10) >> 4 = -1 through 30 >> 4 = 1.
        int minCX = Mth.floor(region.centerX() - region.radiusM()) >> 4;
        while (minCX <= Mth.floor(region.centerX() + region.radiusM()) >> 4) {
            // The Z start is reset for every X column.
            int minCZ = Mth.floor(region.centerZ() - region.radiusM()) >> 4;
            while (minCZ <= Mth.floor(region.centerZ() + region.radiusM()) >> 4) {
                queue(minCX, y, minCZ);
                ++minCZ;
            }
            ++minCX;
        }
    }

    /**
     * Sections waiting to be marked dirty; drained a limited number per client tick.
     */
    private static final Set<Long> PENDING = new HashSet<>();
    /** Sections marked dirty per client tick. */
    private static final int REMESH_PER_TICK = 32;
    static int remeshed;

    private static void queue(int x, int y, int z) {
        // y is a block Y; only here is it turned into a section Y.
        long key = SectionPos.asLong(x, SectionPos.blockToSectionCoord(y), z);
        // The set merges repeats, and remeshed counts only newly queued sections.
        if (PENDING.add(key)) {
            ++remeshed;
        }
    }

    private static void drain(Minecraft minecraft) {
        if (PENDING.isEmpty()) return;
        if (minecraft.levelRenderer == null || minecraft.level == null) {
            // Without a level, pending sections are dropped rather than carried into the next
            // level.
            PENDING.clear();
            return;
        }
        // Nearest-first when there is more pending than the budget.
        Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();
        List<Long> order = new ArrayList<>(PENDING);
        // Sorting happens only when over budget. Distance is horizontal, from each section's
        // centre (block offset 8).
        if (order.size() > REMESH_PER_TICK)
            order.sort(Comparator.comparingDouble(s -> {
                double dx = SectionPos.sectionToBlockCoord(SectionPos.x(s), 8) - eye.x;
                double dz = SectionPos.sectionToBlockCoord(SectionPos.z(s), 8) - eye.z;
                return dx * dx + dz * dz;
            }));
        // With a budget of 32, 100 pending sections take 4 ticks; the rest stays in PENDING.
        int budget = Math.min(REMESH_PER_TICK, order.size());
        for (int i = 0; i < budget; ++i) {
            long key = order.get(i);
            minecraft.levelRenderer.setSectionDirty(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key));
            PENDING.remove(key);
        }
    }

    /**
     * Remesh only the chunk sections whose coverage changed between two sets: per still-water
     * level of the changed regions, each section in their bounding box is queued when any of its
     * columns is covered by one set but not the other.
     */
    private static void remeshChanges(List<WaveRegion> before, List<WaveRegion> after) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer == null || minecraft.level == null) return;
        List<WaveRegion> changed = new ArrayList<>();
        // Changed regions are the symmetric difference of the two sets by equals.
        for (WaveRegion r : before) if (!after.contains(r)) changed.add(r);
        for (WaveRegion r : after) if (!before.contains(r)) changed.add(r);
        Set<Integer> levels = new HashSet<>();
        for (WaveRegion r : changed) levels.add(Mth.floor(r.stillWaterY() - 1.0e-6));
        for (int y : levels) {
            // One box per level spans all changed regions at that level, so sections between
            // far-apart regions are tested too, at 256 column checks each.
            double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (WaveRegion r : changed) {
                if (Mth.floor(r.stillWaterY() - 1.0e-6) != y) continue;
                minX = Math.min(minX, r.centerX() - r.radiusM());
                maxX = Math.max(maxX, r.centerX() + r.radiusM());
                minZ = Math.min(minZ, r.centerZ() - r.radiusM());
                maxZ = Math.max(maxZ, r.centerZ() + r.radiusM());
            }
            for (int cx = Mth.floor(minX) >> 4; cx <= Mth.floor(maxX) >> 4; ++cx)
                for (int cz = Mth.floor(minZ) >> 4; cz <= Mth.floor(maxZ) >> 4; ++cz) {
                    boolean dirty = false;
                    // Columns are sampled at their centres (+0.5), and the loop stops at the first
                    // column whose coverage differs.
                    for (int i = 0; i < 16 && !dirty; ++i)
                        for (int k = 0; k < 16 && !dirty; ++k) {
                            double x = (cx << 4) + i + 0.5, z = (cz << 4) + k + 0.5;
                            dirty = covered(before, y, x, z) != covered(after, y, x, z);
                        }
                    if (dirty) queue(cx, y, cz);
                }
        }
    }

    private static boolean covered(List<WaveRegion> regions, int y, double x, double z) {
        for (WaveRegion r : regions)
            if (Mth.floor(r.stillWaterY() - 1.0e-6) == y && r.contains(x, z)) return true;
        return false;
    }

    @EventBusSubscriber(modid = "aerocore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            WaveNetwork.setClientHandler(ClientWaveRegions::accept);
            WaveNetwork.setClientScales(ClientWaveRegions::scales);
        }
    }

    @EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientWaveRegions.currentDimension = minecraft.level == null
                    ? null
                    : minecraft.level.dimension().location();
            // Single dirty-section drain point (main thread).
            ClientWaveRegions.drain(minecraft);
            List<WaveRegion> next = minecraft.level == null
                    ? List.of()
                    : Wakes.zones(minecraft.level);
            List<WaveRegion> previous = ClientWaveRegions.zones;
            // An equal list keeps the held list and triggers no remesh.
            if (!next.equals(previous)) {
                ClientWaveRegions.zones = next;
                // Re-identify survivors so their renderer state rides across zone appearances
                // and expiries.
                Snapshot s = ClientWaveRegions.snapshot;
                List<WaveRegion> persistent = s.dimension() != null
                        && s.dimension().equals(ClientWaveRegions.currentDimension)
                        ? s.regions()
                        : List.of();
                // The network regions sit on both sides, so the migrate calls see the full drawn
                // set, matching current().
                ClientWaveRegions.migrate(
                        ClientWaveRegions.concat(persistent, previous),
                        ClientWaveRegions.concat(persistent, next));
                ClientWaveRegions.remeshChanges(previous, next);
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            ClientWaveRegions.snapshot = EMPTY;
            ClientWaveRegions.currentDimension = null;
            ClientWaveRegions.zones = List.of();
            // Pending sections belong to the level being left.
            ClientWaveRegions.PENDING.clear();
            SeaSurface.clearClient();
            WaveSurfaceRenderer.invalidate();
            WorldWind.clearClient();
        }
    }
}
