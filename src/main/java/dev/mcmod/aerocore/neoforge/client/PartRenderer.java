package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.PackedMesh;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A part's own model. Registered by class; the exact class wins over its superclasses.
 *
 * <p>Renderers are looked up first in {@link #REGISTRY}, then in {@link #DEFAULTS}; in
 * each table the part's class hierarchy is searched before its design's.
 */
public interface PartRenderer {
    /**
     * Adds the part's own geometry to {@code out}.
     */
    default void mesh(Part part, PartMesh out) {
    }

    /**
     * How the part's mesh is baked.
     *
     * @param part The part being baked.
     * @return The bake spec; {@link MeshBakery.Spec#WORLD} by default.
     */
    default MeshBakery.Spec bake(Part part) {
        return MeshBakery.Spec.WORLD;
    }

    /**
     * Emit the part's animated geometry into {@code out}.
     *
     * @param part        The part being drawn.
     * @param entity      The vehicle carrying it.
     * @param partId      The part's id.
     * @param firstRotor  The index of the part's first rotor.
     * @param partialTick The partial tick.
     * @param stack       {@code out}'s coordinate frame.
     * @param out         The consumer to emit into.
     * @param light       The packed light.
     */
    default void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick, PoseStack stack, VertexConsumer out, int light) {
    }

    /**
     * Layered variant; by default emits into the legacy consumer.
     */
    default void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick, PoseStack stack, PartLayers layers, int light) {
        // Routes everything to the single legacy consumer, so a renderer that only overrides the
        // legacy form still draws.
        animate(part, entity, partId, firstRotor, partialTick, stack, layers.legacy(), light);
    }

    /**
     * Variant given the baked mesh being drawn.
     *
     * @param part        The part.
     * @param entity      The vehicle.
     * @param partId      The part's id.
     * @param firstRotor  The index of the first rotor.
     * @param partialTick The partial tick.
     * @param stack       The frame.
     * @param buffers     The buffers.
     * @param light       The packed light.
     * @param drawn       The baked mesh and its lamp levels.
     */
    default void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick, PoseStack stack, PartLayers buffers, int light, Drawn drawn) {
        // Delegate: a renderer that ignores the baked mesh keeps working.
        animate(part, entity, partId, firstRotor, partialTick, stack, buffers, light);
    }

    /**
     * A baked mesh at one level, with one level value per lamp.
     *
     * @param baked      The baked mesh.
     * @param level      The level drawn.
     * @param lampLevels One value per lamp of the baked mesh.
     */
    record Drawn(MeshBakery.Baked baked, int level, float[] lampLevels) {
        /**
         * Every lamp level starts at zero, and the array length matches the baked mesh's lamp
         * count.
         */
        public Drawn(MeshBakery.Baked baked, int level) {
            this(baked, level, new float[baked.lamps().size()]);
        }

        /**
         * Read the piece.
         *
         * @param p Index of the piece.
         */
        public PackedMesh piece(int p) {
            // Reads piece p at the level this instance was made for.
            return baked.piece(p, level);
        }

        /**
         * Piece count.
         */
        public int pieces() {
            return baked.pieceCount();
        }
    }

    /**
     * Fills {@code level} with a value for each of {@code lamps}.
     */
    default void lamps(Part part, PartVehicle entity, String partId, float partialTick, List<Lamp> lamps, float[] level) {
    }

    /**
     * The part's glow value; zero by default.
     *
     * @param part   The part.
     * @param entity The vehicle.
     * @param partId The part's id.
     */
    default int glow(Part part, PartVehicle entity, String partId, float partialTick) {
        // A return of zero means no glow.
        return 0;
    }

    /**
     * Keyed by exact class. The lookup walks superclasses only, so registering an interface never
     * matches.
     */
    Map<Class<?>, PartRenderer> REGISTRY = new ConcurrentHashMap<>();
    /**
     * Default-priority table, consulted when {@link #REGISTRY} has no entry.
     */
    Map<Class<?>, PartRenderer> DEFAULTS = new ConcurrentHashMap<>();

    static void register(Class<?> partOrDesign, PartRenderer renderer) {
        // A later registration for the same class replaces the earlier one.
        REGISTRY.put(partOrDesign, renderer);
    }

    /**
     * Register a fallback, used only when no {@link #REGISTRY} entry matches.
     */
    static void registerDefault(Class<?> partOrDesign, PartRenderer renderer) {
        DEFAULTS.put(partOrDesign, renderer);
    }

    /**
     * All of REGISTRY, including the design's classes, is searched before any entry in DEFAULTS. A
     * design registered there beats a part class that is only a default.
     */
    static PartRenderer of(Part part) {
        // Per table: the part's own class hierarchy first, then the design's.
        for (Map<Class<?>, PartRenderer> table : List.of(REGISTRY, DEFAULTS)) {
            for (Class<?> c = part.getClass(); c != null; c = c.getSuperclass()) {
                PartRenderer r = table.get(c);
                if (r != null) {
                    return r;
                }
            }

            // Reached only when the part's own classes have no match in this table; the part's
            // design must then be non-null.
            for (Class<?> c = part.design().getClass(); c != null; c = c.getSuperclass()) {
                PartRenderer r = table.get(c);
                if (r != null) {
                    return r;
                }
            }
        }

        // No renderer matched in either table, and callers must handle the null.
        return null;
    }
}
