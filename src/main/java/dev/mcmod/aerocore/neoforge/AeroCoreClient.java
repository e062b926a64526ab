/*
 * Registers NeoForge's built-in ConfigurationScreen as this mod's config screen factory, loaded
 * only on the client dist so the server never touches GUI classes.
 */
package dev.mcmod.aerocore.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client entry point: registers the standard config screen. */
@Mod(value = AeroCore.MOD_ID, dist = Dist.CLIENT)
public final class AeroCoreClient {
    public AeroCoreClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
