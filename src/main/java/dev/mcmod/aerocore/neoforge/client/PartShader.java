package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.neoforge.AeroCoreClientConfig;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/**
 * AeroCore's own part shader, {@code rendertype_aerocore_part}, and the per-look surface
 * uniforms it reads ({@code PartSurface}, {@code PartSurface2}, {@code PartSurface3},
 * {@code PartTint}).
 *
 * <p>Gated by {@link AeroCoreClientConfig#PART_SHADING}: under
 * {@link AeroCoreClientConfig.PartShading#AUTO} parts fall back to vanilla shaders while
 * an Iris/Oculus shader pack is in use.
 */
@EventBusSubscriber(modid = "aerocore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PartShader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null before registration and after a failed load. Volatile because the reload callback
     * writes it while render state suppliers read it.
     */
    private static volatile ShaderInstance shader;

    /**
     * The shader state for part render types. Reads {@link #shader} on each use, so a
     * reload takes effect.
     */
    static final RenderStateShard.ShaderStateShard STATE =
            new RenderStateShard.ShaderStateShard(() -> shader);

    /**
     * Surface states, cached per look.
     */
    private static final Map<PartFinishes.Look, RenderStateShard.TexturingStateShard> SURFACES =
            new ConcurrentHashMap<>();

    private PartShader() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        try {
            // The callback runs with the compiled shader. Only then is it published and the render
            // types cached against the previous one dropped.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "aerocore",
                                    "rendertype_aerocore_part"
                            ),
                            DefaultVertexFormat.NEW_ENTITY
                    ),
                    loaded -> {
                        shader = loaded;

                        // Cached render types were built against the previous shader.
                        PartRenderTypes.clear();
                    }
            );
        } catch (IOException | RuntimeException e) {
            // A missing or broken shader resource shows up here; parts keep drawing with vanilla's
            // entity shaders.
            LOGGER.error(
                    "AeroCore part shader failed to load; parts are drawn with Minecraft's entity shaders",
                    e
            );

            // Clearing both makes active() return false and rebuilds render types without the
            // stale shader.
            shader = null;
            PartRenderTypes.clear();
        }
    }

    /**
     * Whether parts are drawn with the part shader.
     */
    public static boolean active() {
        if (shader == null) {
            return false;
        }

        // VANILLA and SHADER override detection; AUTO defers to whether a shader pack is in use.
        return switch (AeroCoreClientConfig.PART_SHADING.get()) {
            case VANILLA -> false;
            case SHADER -> true;
            case AUTO -> !irisPackInUse();
        };
    }

    /**
     * The look's surface state, which sets the shader's surface uniforms.
     *
     * @param look The look being drawn.
     * @return Cached per look.
     */
    static RenderStateShard.TexturingStateShard surface(PartFinishes.Look look) {
        // Looks are map keys here, so a look's equals and hashCode must stay stable while it is
        // cached.
        return SURFACES.computeIfAbsent(
                look,
                l -> new RenderStateShard.TexturingStateShard(
                        "aerocore_part_surface",
                        () -> {
                            // Read once, so a reload during setup cannot switch shaders between
                            // uniform writes.
                            ShaderInstance s = shader;

                            if (s == null) {
                                return;
                            }

                            // Gloss scale and tint apply only from shading level 2 up.
                            boolean opted = l.shading() >= 2;
                            s.safeGetUniform("PartSurface").set(
                                    (float) l.metal(),
                                    opted ? (float) l.glossScale() : 1f,
                                    (float) l.clearcoat(),
                                    (float) l.flip()
                            );

                            // The last two components are always zero.
                            s.safeGetUniform("PartSurface2").set(
                                    (float) l.cutout(),
                                    (float) l.fresnel(),
                                    0f,
                                    0f
                            );

                            // A normal map, when the look has one, is bound to texture unit 3.
                            ResourceLocation normal = PartFinishes.bindableNormal(l);
                            if (normal != null) {
                                // When no normal map is bound, unit 3 keeps whatever was bound
                                // before. The normal strength of zero below is what keeps that
                                // texture from being used.
                                RenderSystem.setShaderTexture(3, normal);
                            }

                            s.safeGetUniform("PartSurface3").set(
                                    normal == null ? 0f : (float) l.normalStrength(),
                                    l.reflectiveGlass() ? 1f : 0f,
                                    (float) (l.farGlass() / 0.55),
                                    0f
                            );

                            // Without opting in, the tint is white.
                            int tint = opted ? l.tint() : -1;

                            // The top byte is dropped. For example, 0x336699 gives (0.2, 0.4,
                            // 0.6).
                            s.safeGetUniform("PartTint").set(
                                    ((tint >> 16) & 0xFF) / 255f,
                                    ((tint >> 8) & 0xFF) / 255f,
                                    (tint & 0xFF) / 255f
                            );

                            PartLighting.apply(s);
                        },
                        () -> {
                        }
                )
        );
    }

    /**
     * Drop a look's cached surface state.
     *
     * @param look The look to forget.
     */
    static void forget(PartFinishes.Look look) {
        // The next surface() call builds a new state. Render types already keyed by the old state
        // stay in PartRenderTypes until it is cleared.
        SURFACES.remove(look);
    }

    /**
     * Filled on the first call and never recomputed.
     */
    private static Boolean irisPresent;
    private static Method irisInstance;
    private static Method irisInUse;

    /**
     * Reflective, since Iris/Oculus is optional.
     *
     * @return {@code true} when a shader pack is, or may be, in use.
     */
    static boolean irisPackInUse() {
        if (irisPresent == null) {
            // If the mod list is not yet available, false is cached for the rest of the session.
            irisPresent = ModList.get() != null
                    && (ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus"));

            if (irisPresent) {
                try {
                    // Iris and Oculus are probed through the same API class.
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisInstance = api.getMethod("getInstance");
                    irisInUse = api.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException e) {
                    // API not reachable: treat a pack as in use.
                    irisInstance = null;
                }
            }
        }

        if (!irisPresent) {
            return false;
        }

        if (irisInstance == null) {
            // The API could not be reached, so a pack is assumed. Under AUTO, parts then fall back
            // to vanilla.
            return true;
        }

        try {
            // getInstance is static, hence the null receiver.
            return (Boolean) irisInUse.invoke(irisInstance.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true; // fail safe.
        }
    }
}
