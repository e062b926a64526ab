package dev.mcmod.aerocore.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Chooses the render type for a part's surface: the part shader when it is active,
 * vanilla otherwise.
 */
public final class PartShading {
    private PartShading() {
    }

    /**
     * The render type a layer uses under the active pipeline.
     *
     * @param look  The paint.
     * @param layer The pass.
     * @return The render type.
     */
    public static RenderType type(PartFinishes.Look look, PartRenderTypes.Layer layer) {
        ResourceLocation texture = PartFinishes.bindable(look);

        // GLOW always stays on the vanilla render type.
        if (layer != PartRenderTypes.Layer.GLOW && PartShader.active()) {
            return PartRenderTypes.of(
                    texture,
                    layer,
                    PartShader.STATE,
                    PartShader.surface(look)
            );
        }

        return PartRenderTypes.of(texture, layer);
    }
}
