package dev.mcmod.aerocore.neoforge.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.SubtitleOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private subtitle overlay of Minecraft's in-game interface. */
@Mixin(Gui.class)
public interface GuiAccessor {

    /**
     * The same overlay instance Gui draws subtitles with, not a new one.
     */
    @Accessor("subtitleOverlay")
    SubtitleOverlay aerocore$subtitleOverlay();
}
