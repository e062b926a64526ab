/*
 * Runs before vanilla decides whether a liquid face is hidden by its neighbour. For an upward face
 * at a position that ClientWaveRegions places inside a surface region, it answers occluded and
 * skips vanilla's check.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import dev.mcmod.aerocore.neoforge.client.ClientWaveRegions;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the flat top face of liquid blocks where a wave surface region takes over; everywhere
 * else vanilla culling is unchanged.
 */
@Mixin(LiquidBlockRenderer.class)
abstract class LiquidBlockRendererMixin {

    @Inject(method = "isFaceOccludedByNeighbor", at = @At("HEAD"), cancellable = true)
    private static void aerocore$hideWaveSurface(BlockGetter level, BlockPos pos, Direction side,
                                                 float height, BlockState neighbor,
                                                 CallbackInfoReturnable<Boolean> cir) {
        // Only the UP side is tested, so the sides and bottom of the same block still go through
        // vanilla culling; a null region means no wave surface covers this position.
        if (side == Direction.UP && ClientWaveRegions.surfaceRegion(level, pos) != null) {
            cir.setReturnValue(true);
        }
    }
}
