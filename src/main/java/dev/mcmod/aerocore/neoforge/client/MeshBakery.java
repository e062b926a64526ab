package dev.mcmod.aerocore.neoforge.client;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.AmbientOcclusion;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.MeshBaker;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.PackedMesh;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Builds part meshes on the background executor and caches them weakly by key.
 */
public final class MeshBakery {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What a part asks of a build. */
    public record Spec(Finish defaultFinish, boolean occlusion, int lastLevel, boolean cull,
        double maxVoxelM) {
        /** Parts in the world: levels up to 2, ambient occlusion, back-face culling. */
        public static final Spec WORLD = new Spec(null, true, 2, true);
        /** Previews: a single level, ambient occlusion, no culling. */
        public static final Spec PREVIEW = new Spec(null, true, 0, false);

        public Spec(Finish defaultFinish, boolean occlusion, int lastLevel, boolean cull) {
            // A voxel limit of 0 leaves the occlusion's own voxel size alone.
            this(defaultFinish, occlusion, lastLevel, cull, 0);
        }

        public Spec voxel(double metres) {
            // Copy with only the voxel limit changed; it applies only when finer than the size
            // occlusion would pick.
            return new Spec(defaultFinish, occlusion, lastLevel, cull, metres);
        }
    }

    /**
     * Everything a renderer needs from a build: the geometry per level, where it sits, how large
     * it is, its pieces and its lamps. A part without pieces carries its levels as the only piece.
     */
    public record Baked(PackedMesh[] levels, Vec3d centre, double radius,
        PackedMesh[][] pieces, List<Lamp> lamps) {
        public Baked(PackedMesh[] levels, Vec3d centre, double radius) {
            // The one piece shares the same levels array.
            this(levels, centre, radius, new PackedMesh[][]{levels}, List.of());
        }

        public Baked(PackedMesh[] levels, Vec3d centre, double radius, PackedMesh[][] pieces) {
            this(levels, centre, radius, pieces, List.of());
        }

        /** Levels past the last one built fall back to the last. */
        public PackedMesh level(int i) {
            // With three levels, i = 5 gives level 2.
            return levels[Math.min(i, levels.length - 1)];
        }

        /** Number of pieces; a part without pieces has one. */
        public int pieceCount() {
            return pieces.length;
        }

        /** Piece {@code piece} at level {@code level}; {@link PackedMesh#EMPTY} for an unknown piece. */
        public PackedMesh piece(int piece, int level) {
            if (piece < 0 || piece >= pieces.length) return PackedMesh.EMPTY;
            PackedMesh[] l = pieces[piece];
            // Each piece clamps its level the same way, by its own length.
            return l[Math.min(level, l.length - 1)];
        }
    }

    /**
     * Fields are volatile because the background bake writes them while callers read through
     * shown() without the cache lock.
     */
    private static final class Entry {
        volatile Baked baked;
        volatile boolean failed;
        /** The {@link #generation} this entry was made in; entries of an older one are rebuilt. */
        final int generation;
        /** The last bake of an older generation, shown while its replacement builds. */
        volatile Baked previous;

        Entry(int generation) {
            this.generation = generation;
        }

        Baked shown() {
            Baked b = baked;
            // The new bake wins; previous only fills the gap while it is built.
            return b != null ? b : previous;
        }
    }

    /**
     * Entries vanish once their key is no longer strongly held; WeakHashMap is not thread-safe, so
     * every access holds the CACHE lock.
     */
    private static final Map<Object, Entry> CACHE = new WeakHashMap<>();

    /** Turn off ambient occlusion and back-face culling for every bake. */
    public static volatile boolean noOcclusion, noCulling;

    /** Bumped on refresh; every cached entry below it is stale and rebuilds on next use. */
    private static volatile int generation;

    private MeshBakery() {}

    /**
     * The baked geometry for {@code key}, built in the background on first use or once stale.
     *
     * <p>Until the build lands this returns the previous bake, or null if there is none.
     */
    public static Baked get(Object key, Supplier<? extends MeshBuilder<?>> build,
        Spec spec) {
        Entry e;
        synchronized (CACHE) {
            e = CACHE.get(key);
            // Also true for an entry left from before a refresh or clear.
            if (e == null || e.generation != generation) {
                Entry fresh = new Entry(generation);
                // Keep showing the old bake while the new one builds.
                if (e != null) fresh.previous = e.shown();
                CACHE.put(key, fresh);
                // Paired with queued(-1) in bake's finally block, which runs even on failure.
                PartStats.queued(+1);
                Util.backgroundExecutor().execute(() -> bake(fresh, build, spec));
                e = fresh;
            }
        }
        // Read outside the lock; the volatile fields make the background write visible.
        return e.shown();
    }

    /** The bake shown for {@code key}, if any, without starting a build. */
    public static Baked peek(Object key) {
        synchronized (CACHE) {
            Entry e = CACHE.get(key);
            return e == null ? null : e.shown();
        }
    }

    /** Bake right now, on the calling thread, without caching the result. */
    public static Baked bakeNow(MeshBuilder<?> mesh, Spec spec) {
        return bakeMesh(mesh, spec);
    }

    private static void bake(Entry e, Supplier<? extends MeshBuilder<?>> build,
        Spec spec) {
        long t0 = System.nanoTime();
        try {
            MeshBuilder<?> mesh = build.get();
            e.baked = bakeMesh(mesh, spec);
            // baked is set before previous is cleared, so shown() never sees both null in between.
            e.previous = null;
            if (!FMLEnvironment.production && !mesh.quads().isEmpty()) {
                // Development builds log what each bake produced.
                PackedMesh l0 = e.baked.levels()[0];
                long sum = 0;
                // Four light values per quad; the logged mean is divided by 255 to give 0 to 1.
                for (int v = 0; v < 4 * l0.quads(); v++) sum += l0.light(v);
                LOGGER.info("Part mesh baked: {} quads, level 0 keeps {}, last level {}, "
                    + "mean brightness {}, {} ms",
                    mesh.quads().size(), l0.quads(), e.baked.levels()[e.baked.levels().length - 1].quads(),
                    String.format("%.2f", l0.quads() == 0 ? 0 : sum / (255.0 * 4 * l0.quads())),
                    (System.nanoTime() - t0) / 1_000_000);
            }
        } catch (RuntimeException ex) {
            // A mesh that cannot be built costs the one part, not the session; the part draws
            // nothing.
            LOGGER.warn("A part mesh could not be built; drawn empty", ex);
            e.failed = true;
            // A failed entry keeps this empty bake and is not retried until a refresh or clear
            // changes the generation.
            e.baked = new Baked(new PackedMesh[]{PackedMesh.EMPTY}, dev.mcmod.aerocore.api.Vec3d.ZERO, 0);
        } finally {
            PartStats.queued(-1);
            PartStats.baked(System.nanoTime() - t0);
        }
    }

    private static Baked bakeMesh(MeshBuilder<?> mesh, Spec spec) {
        dev.mcmod.aerocore.api.Vec3d[] b = mesh.bounds();
        // Null bounds give an empty bake with no lamps and nothing to occlude.
        if (b == null) return new Baked(new PackedMesh[]{PackedMesh.EMPTY}, Vec3d.ZERO, 0);
            Vec3d centre = b[0].add(b[1]).scale(0.5);
            // Radius is half the box diagonal.
            double radius = b[1].subtract(b[0]).length() / 2;
            // Occlusion settings follow the part's largest extent.
            double extent = Math.max(b[1].x() - b[0].x(),
                Math.max(b[1].y() - b[0].y(), b[1].z() - b[0].z()));
            AmbientOcclusion.Settings ao = spec.occlusion() && !noOcclusion
                ? AmbientOcclusion.Settings.forSize(extent) : null;
            // Only when occlusion is on, a limit is set and the default voxel is coarser.
            if (ao != null && spec.maxVoxelM() > 0 && ao.voxelM() > spec.maxVoxelM()) {
                // Use the spec's finer voxel size, raising the cell cap to fit the part,
                // up to 24 million cells.
                Vec3d e = b[1].subtract(b[0]);
                double v = spec.maxVoxelM();
                // Five cells of margin per axis: a 2 × 1 × 1 m part at 0.05 m needs 45 × 25 × 25 =
                // 28,125 cells.
                double cells = (e.x() / v + 5) * (e.y() / v + 5) * (e.z() / v + 5);
                ao = new AmbientOcclusion.Settings(v,
                    (int) Math.min(24_000_000, Math.max(ao.maxCells(), cells)),
                    ao.rays(), ao.radiusM(), ao.strength(), ao.floor());
            }
            if (ao != null && Beautify.on()) {
                // Mesh Beautify switches occlusion to centre refinement.
                ao = ao.withRefine(AmbientOcclusion.Refine.CENTRE);
            }
            boolean cull = spec.cull() && !noCulling;
            // Copied, so later changes to the builder's lamps do not reach the bake.
            List<Lamp> lamps = List.copyOf(mesh.lamps());
            if (MeshBaker.hasPieces(mesh)) {
                PackedMesh[][] pieces = MeshBaker.pieces(mesh, spec.defaultFinish(), ao,
                    spec.lastLevel(), cull);
                // A pieced mesh uses its first piece as its levels.
                return new Baked(pieces[0], centre, radius, pieces, lamps);
            }
            // No pieces: the whole mesh is the only piece.
            PackedMesh[] levels = MeshBaker.levels(mesh, spec.defaultFinish(), ao,
                spec.lastLevel(), cull);
            return new Baked(levels, centre, radius, new PackedMesh[][]{levels}, lamps);
    }

    /**
     * Marks every bake stale; each is rebuilt on next use while the old one stays shown.
     */
    public static void refresh() {
        synchronized (CACHE) {
            generation++; // anything cached under the old generation rebuilds on next use
        }
    }

    /**
     * Evicts every baked mesh and clears the GPU side built from them.
     */
    public static void clear() {
        synchronized (CACHE) {
            // Bakes still running then land in entries no longer in the map, so they are never
            // shown.
            generation++;
            CACHE.clear();
        }
        PartGpu.clear();
    }
}
