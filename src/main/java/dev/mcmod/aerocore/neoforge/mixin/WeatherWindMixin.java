/*
 * Brackets each renderSnowAndRain call with a push and a pop of the model-view stack, so the shear
 * applies only to precipitation. Each change is followed by applyModelViewMatrix so drawing uses
 * the current top of the stack.
 */
package dev.mcmod.aerocore.neoforge.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mcmod.aerocore.neoforge.client.SkyRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leans rain and snow with the wind: {@code renderSnowAndRain} runs under a model-view shear
 * built from {@link SkyRenderer#precipitationLean}, which is popped again when it returns.
 */
@Mixin(LevelRenderer.class)
public abstract class WeatherWindMixin {

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void aerocore$lean(LightTexture light, float pt, double camX, double camY, double camZ, CallbackInfo ci) {
        float[] lean = SkyRenderer.precipitationLean(camX, camY, camZ, pt);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        // m10 and m12 set the y column's x and z entries of an identity matrix, giving x' = x −
        // lean[0]·y and z' = z − lean[1]·y; with lean[0] at 0.2, a point 10 blocks up moves −2 in
        // x.
        view.mul(new Matrix4f().m10(-lean[0]).m12(-lean[1]));
        RenderSystem.applyModelViewMatrix();
    }

    @Inject(method = "renderSnowAndRain", at = @At("RETURN"))
    private void aerocore$unlean(LightTexture light, float pt, double camX, double camY, double camZ, CallbackInfo ci) {
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
}
