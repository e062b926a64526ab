/*
 * Exposes GameTestTicker's private testInfos field through a Mixin accessor, so callers can read
 * the tests it holds.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import java.util.Collection;

import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestTicker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reading {@link GameTestTicker}'s private {@code testInfos}. */
@Mixin(GameTestTicker.class)
public interface GameTestTickerAccessor {

    @Accessor("testInfos")
    Collection<GameTestInfo> aerocore$testInfos();
}
