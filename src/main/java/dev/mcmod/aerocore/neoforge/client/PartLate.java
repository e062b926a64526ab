package dev.mcmod.aerocore.neoforge.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the held-back transparent parts and the field lamps after the
 * translucent blocks, and drops whatever is still held once the level is done.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class PartLate {
    private PartLate() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // Runs after the translucent blocks, so held-back transparent parts and lamps draw
            // over them through the same buffer source.
            PartLayers.flushLate(Minecraft.getInstance().renderBuffers().bufferSource());
            FieldLamps.draw(
                Minecraft.getInstance().renderBuffers().bufferSource(),
                event.getCamera(),
                event.getProjectionMatrix()
            );
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // A frame the stage never came around for must not carry these parts
            // into the next one.
            PartLayers.dropLate();
        }
    }
}
