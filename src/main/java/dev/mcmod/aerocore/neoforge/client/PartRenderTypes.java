package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The render types AeroCore draws parts on.
 *
 * <p>Render types are built on first use and cached per texture, layer and shading.
 * Passing a {@code null} shader uses Minecraft's entity shaders
 * ({@link #of(ResourceLocation, Layer)}); a non-null shader and surface state select the
 * part shader
 * ({@link #of(ResourceLocation, Layer, RenderStateShard.ShaderStateShard, RenderStateShard.TexturingStateShard)}).
 */
public final class PartRenderTypes {
    /**
     * Cache key.
     *
     * @param texture The texture drawn.
     * @param layer   The pass.
     * @param shading {@code null} for vanilla, or the shader and surface used.
     */
    private record Key(ResourceLocation texture, Layer layer, Object shading) {
    }

    /**
     * The constant name, lowercased, becomes the render type name, so renaming a constant renames
     * its render type. GLOW never uses a part shader.
     */
    public enum Layer {
        /**
         * Opaque, back faces culled.
         */
        SOLID,
        /**
         * Opaque, drawn from both sides.
         */
        SOLID_NO_CULL,
        /**
         * Liveries and markings, offset against the surface beneath.
         */
        DECAL,
        /**
         * Glass.
         */
        TRANSLUCENT,
        /**
         * Lamps.
         */
        GLOW
    }

    /**
     * Keyed by texture, layer and shading, so each combination is built once and then shared. make
     * must not touch this map, since it runs inside computeIfAbsent.
     */
    private static final Map<Key, RenderType> TYPES = new ConcurrentHashMap<>();

    private PartRenderTypes() {
    }

    /**
     * The vanilla-shaded render type for a texture and layer.
     *
     * @param texture The texture drawn.
     */
    public static RenderType of(ResourceLocation texture, Layer layer) {
        return of(texture, layer, null, null);
    }

    /**
     * A {@code null} shader falls back to vanilla's entity shaders.
     *
     * @param shader   The part shader state, or {@code null}.
     * @param uniforms The surface state ({@link PartShader#surface}), or {@code null}.
     */
    public static RenderType of(
            ResourceLocation texture,
            Layer layer,
            RenderStateShard.ShaderStateShard shader,
            RenderStateShard.TexturingStateShard uniforms
    ) {
        // List.of rejects null elements, so a missing surface state is keyed by the "none" marker
        // instead. Calls with the same shader and surface state get the same render type.
        Object shading = shader == null
                ? null
                : List.of(shader, uniforms == null ? "none" : uniforms);
        // The builder uses the captured arguments rather than the key, so equal keys must always
        // describe equal render state.
        return TYPES.computeIfAbsent(new Key(texture, layer, shading), k -> make(texture, layer, shader, uniforms));
    }

    /**
     * Build the render type (on first use).
     */
    private static RenderType make(ResourceLocation texture, Layer layer, RenderStateShard.ShaderStateShard shader, RenderStateShard.TexturingStateShard uniforms) {
        // Blurred, mipmapped sampling of the part texture.
        RenderStateShard.TextureStateShard tex = new RenderStateShard.TextureStateShard(texture, true, true);

        RenderType.CompositeState.CompositeStateBuilder b = RenderType.CompositeState
                .builder()
                .setTextureState(tex);
        // The texturing state is what pushes the surface uniforms when the render type is set up,
        // so it is only added when one was supplied.
        if (uniforms != null) {
            b.setTexturingState(uniforms);
        }

        // For example, SOLID_NO_CULL becomes "aerocore_part_solid_no_cull". The name is shared by
        // every texture and shading on that layer.
        String name = "aerocore_part_" + layer.name().toLowerCase(Locale.ROOT);
        RenderType type;

        switch (layer) {
            case SOLID -> {
                b.setShaderState(shader != null ? shader : RenderStateShard.RENDERTYPE_ENTITY_SOLID_SHADER)
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY);
                // Buffer size 1536, affects crumbling, no sorting on upload, outline state on.
                type = RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                        1536, true, false, b.createCompositeState(true));
            }

            case SOLID_NO_CULL -> {
                b.setShaderState(shader != null ? shader : RenderStateShard.RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY);
                type = RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                        1536, true, false, b.createCompositeState(true));
            }

            case DECAL -> {
                // Polygon offset keeps coplanar decal quads from z-fighting with the surface beneath.
                b.setShaderState(shader != null ? shader : RenderStateShard.RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING);
                // Unlike the other opaque layers, decals do not take part in the crumbling
                // overlay.
                type = RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                        1536, false, false, b.createCompositeState(true));
            }

            case TRANSLUCENT -> {
                b.setShaderState(shader != null ? shader : RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY);
                // Sorting on upload is on so overlapping glass draws back to front.
                type = RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                        1536, true, true, b.createCompositeState(true));
            }

            // This branch covers GLOW and any layer added later. It ignores the shader argument,
            // sets no lightmap or overlay, and builds without outline.
            default -> {
                // Lamps: additive, always vanilla's eyes shader, colour written but never depth.
                b.setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                        .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE);

                type = RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                        1536, false, true, b.createCompositeState(false));
            }
        }

        return type;
    }

    /**
     * Drops every cached render type, so the next use rebuilds against the current shader.
     */
    public static void clear() {
        // Called when the part shader loads or fails, so the next lookup rebuilds against the
        // current shader.
        TYPES.clear();
    }

    /**
     * Drops the render types built for one texture.
     */
    static void forget(ResourceLocation texture) {
        // Removes every layer and shading built for the texture.
        TYPES.keySet().removeIf(k -> k.texture().equals(texture));
    }
}
