package dev.mcmod.aerocore.neoforge.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.mesh.Finish;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/**
 * Looks for part finishes - the texture and its parameters.
 *
 * <p>Read from {@code finishes.json} in every resource namespace, keyed by the
 * finish's id. Runtime definitions can add to or override what the files say.
 *
 * <p>An id in no look draws plain - never invisible.
 */
@EventBusSubscriber(modid = "aerocore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PartFinishes {
    private PartFinishes() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** the farGlass a look gets when it names none */
    public static final double OPAQUE_GLASS = 0.55;

    /** One finish's look. */
    public record Look(
        ResourceLocation texture,
        double tileM,
        double gloss,
        double metal,
        int tint,
        double clearcoat,
        double flip,
        double cutout,
        double fresnel,
        /** how the part shades itself */
        int shading,
        /** multiplies the gloss */
        double glossScale,
        /** a normal map, null for a flat face */
        ResourceLocation normal,
        /** how strongly the normal map applies */
        double normalStrength,
        /** whether the file marks this glass reflective */
        boolean reflectiveGlass,
        /** the farGlass value, from 0 to 1 */
        double farGlass
    ) {

        /** A look with no clearcoat, flip, cutout or fresnel. */
        public Look(ResourceLocation texture, double tileM, double gloss, double metal, int tint) {
            this(texture, tileM, gloss, metal, tint, 0.0, 0.0, 0.0, 0.0);
        }

        public Look(
            ResourceLocation texture,
            double tileM,
            double gloss,
            double metal,
            int tint,
            double clearcoat,
            double flip,
            double cutout,
            double fresnel
        ) {
            this(texture, tileM, gloss, metal, tint, clearcoat, flip, cutout, fresnel, 1, 1.0, null, 0.0, false, OPAQUE_GLASS);
        }
    }

    /** what a finish with no look draws as */
    public static final Look PLAIN = new Look(PartMesh.TEXTURE, 0.5, 0.3, 0.0, 0xFFFFFFFF);

    private static volatile Map<String, Look> looks = Map.of();

    /** Looks with their {@code beautify} overrides applied - the ones drawn when Beautify is on. */
    private static volatile Map<String, Look> beautified = Map.of();

    /** What the files alone say, kept so runtime definitions can withdraw without losing the base. */
    private static volatile Map<String, Look> files = Map.of();

    /** Runtime definitions by id - they win over the files, and come and go with the textures behind them. */
    private static final Map<String, Look> RUNTIME = new ConcurrentHashMap<>();

    /** finishes already warned about, so one bad id does not spam */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /** what each texture is published under, so it publishes once */
    private static final Map<ResourceLocation, ResourceLocation> REGISTERED = new ConcurrentHashMap<>();

    /**
     * Falls back to PLAIN for a null finish or an unknown id, so a part is never left without a
     * look.
     */
    public static Look look(Finish finish) {
        if (finish == null) {
            return PLAIN;
        }
        // Beautify swaps in the override look - a finish it names no
        // override for draws its base here.
        if (Beautify.on()) {
            Look b = beautified.get(finish.id());
            // A runtime definition wins over a Beautify override too, so a defined id always draws
            // its runtime look.
            if (b != null && !RUNTIME.containsKey(finish.id())) {
                return b;
            }
        }
        Look l = looks.get(finish.id());
        if (l == null) {
            // Set.add is true only the first time, so each missing id logs once until the next
            // reload clears WARNED.
            if (WARNED.add(finish.id())) {
                LOGGER.warn("No finishes.json entry for finish {}; drawn plain", finish.id());
            }
            return PLAIN;
        }
        return l;
    }

    /** Every finish known. */
    public static Map<String, Look> all() {
        return looks;
    }

    /** The texture to bind for this look, published under an aerocore id once. */
    public static ResourceLocation bindable(Look look) {
        // Each source texture is wrapped and registered once, e.g. minecraft:block/stone becomes
        // aerocore:finish/minecraft/block/stone.
        return REGISTERED.computeIfAbsent(look.texture(), src -> {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(
                "aerocore",
                "finish/" + src.getNamespace() + "/" + src.getPath()
            );
            Minecraft.getInstance()
                .getTextureManager()
                .register(key, new FinishTexture(src));
            return key;
        });
    }

    /** The normal map to bind for this look, published the same way texture is. */
    public static ResourceLocation bindableNormal(Look look) {
        if (look.normal() == null) {
            return null;
        }
        // Shares REGISTERED with textures, so a normal map at the same location as a texture gets
        // the same key.
        return REGISTERED.computeIfAbsent(look.normal(), src -> {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(
                "aerocore",
                "finish/" + src.getNamespace() + "/" + src.getPath()
            );
            Minecraft.getInstance()
                .getTextureManager()
                .register(key, new FinishTexture(src));
            return key;
        });
    }

    // -- runtime ----------------------------------------------------------

    /**
     * Gives an id a runtime look. Its texture is registered under its own
     * location, so the part binds it like any shipped finish.
     */
    public static void define(String id, Look look, AbstractTexture texture) {
        RenderSystem.assertOnRenderThread();
        // A replaced look's caches are dropped. Its texture is released only if the new look uses
        // another location, since the same one is registered again just below.
        Look before = RUNTIME.put(id, look);
        if (before != null) {
            forget(before);
            if (!before.texture().equals(look.texture())) {
                Minecraft.getInstance().getTextureManager().release(before.texture());
            }
        }
        Minecraft.getInstance()
            .getTextureManager()
            .register(look.texture(), texture);
        // Mapped to itself so bindable returns this location as is, instead of wrapping it in a
        // FinishTexture.
        REGISTERED.put(look.texture(), look.texture());
        merge();
    }

    /** Takes an id's runtime look away - the files show through again, and the texture is released. */
    public static void undefine(String id) {
        RenderSystem.assertOnRenderThread();
        Look look = RUNTIME.remove(id);
        // Undefining an id with no runtime look does nothing.
        if (look == null) {
            return;
        }
        forget(look);
        Minecraft.getInstance().getTextureManager().release(look.texture());
        merge();
    }

    public static boolean defined(String id) {
        return RUNTIME.containsKey(id);
    }

    /** Drops a runtime look's caches, so nothing keeps binding a texture that is going away. */
    private static void forget(Look look) {
        REGISTERED.remove(look.texture());
        if (look.normal() != null) {
            REGISTERED.remove(look.normal());
        }
        PartRenderTypes.forget(look.texture());
        PartShader.forget(look);
    }

    /** The active look map, rebuilt whenever the files or the runtime set change. */
    private static void merge() {
        // Runtime looks overwrite file looks with the same id. The immutable copy is swapped in
        // whole, so readers never see a half-built map.
        Map<String, Look> all = new HashMap<>(files);
        all.putAll(RUNTIME);
        looks = Map.copyOf(all);
    }

    static void read(ResourceManager manager) {
        Map<String, Look> out = new HashMap<>();
        Map<String, Look> beautify = new HashMap<>();
        for (String namespace : manager.getNamespaces()) {
            Optional<Resource> file = manager.getResource(
                ResourceLocation.fromNamespaceAndPath(namespace, "finishes.json")
            );
            if (file.isEmpty()) {
                continue;
            }
            // A bad file is logged and skipped, but entries it put before the failure stay. A
            // later namespace overwrites an id an earlier one set.
            try (var in = file.get().openAsReader()) {
                var root = JsonParser.parseReader(in).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    var o = e.getValue().getAsJsonObject();
                    out.put(e.getKey(), parse(o));
                    // A finish that beautifies declares only what changes -
                    // the rest is its base.
                    if (o.has("beautify") && o.get("beautify").isJsonObject()) {
                        // Works on a copy so the base entry stays as read. Each beautify key
                        // replaces one top-level field, e.g. base gloss 0.3 with beautify gloss
                        // 0.8 draws 0.8 with everything else from the base.
                        var over = o.deepCopy();
                        over.remove("beautify");
                        for (var k : o.getAsJsonObject("beautify").entrySet()) {
                            over.add(k.getKey(), k.getValue());
                        }
                        beautify.put(e.getKey(), parse(over));
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("Could not read {}:finishes.json", namespace, ex);
            }
        }
        // Only the file maps are replaced. RUNTIME is left alone, so runtime definitions survive a
        // resource reload.
        files = Map.copyOf(out);
        beautified = Map.copyOf(beautify);
        merge();
        // Lets ids that are still missing warn again after a reload.
        WARNED.clear();
        // Finishes changed - the parts baked with them are stale.
        MeshBakery.clear();
        LOGGER.info("Part finishes: {} read ({} with a beautified look)", out.size(), beautify.size());
    }

    private static Look parse(JsonObject o) {
        // texture is required. Without it parse throws, and read drops the rest of that file.
        ResourceLocation texture = ResourceLocation.parse(o.get("texture").getAsString());
        double tile = o.has("tile") ? o.get("tile").getAsDouble() : 0.5;
        double gloss = o.has("gloss") ? o.get("gloss").getAsDouble() : 0.3;
        double metal = o.has("metal") ? o.get("metal").getAsDouble() : 0.0;
        // Opaque white when no tint is given - the texture draws as it is.
        int tint =
            o.has("tint")
                ? (int) Long.parseLong(o.get("tint").getAsString().replace("#", ""), 16) | 0xFF_000000
                : 0xFFFFFFFF;
        double clearcoat = o.has("clearcoat") ? o.get("clearcoat").getAsDouble() : 0.0;
        double flip = o.has("flip") ? o.get("flip").getAsDouble() : 0.0;
        double cutout = o.has("cutout") ? o.get("cutout").getAsDouble() : 0.0;
        double fresnel = o.has("fresnel") ? o.get("fresnel").getAsDouble() : 0.0;
        // Defaults here match the short Look constructors, so an empty entry and new Look(texture,
        // ...) agree.
        int shading = o.has("shading") ? o.get("shading").getAsInt() : 1;
        double glossScale = o.has("glossScale") ? o.get("glossScale").getAsDouble() : 1.0;
        ResourceLocation normal = o.has("normal") ? ResourceLocation.parse(o.get("normal").getAsString()) : null;
        // With no normal map the strength is 0, whatever the line says.
        double normalStrength = normal == null ? 0.0 : o.has("normalStrength") ? o.get("normalStrength").getAsDouble() : 1.0;
        // Only the string "reflective" marks glass reflective. Any other value reads as
        // non-reflective.
        boolean reflective = o.has("glass") && o.get("glass").getAsString().equals("reflective");
        double farGlass = o.has("farGlass") ? o.get("farGlass").getAsDouble() : OPAQUE_GLASS;
        // Most fields clamp to 0..1, while glossScale and normalStrength allow up to 4. tile, tint
        // and shading are passed through unclamped.
        return new Look(
            texture,
            tile,
            Math.clamp(gloss, 0.0, 1.0),
            Math.clamp(metal, 0.0, 1.0),
            tint,
            Math.clamp(clearcoat, 0.0, 1.0),
            Math.clamp(flip, 0.0, 1.0),
            Math.clamp(cutout, 0.0, 1.0),
            Math.clamp(fresnel, 0.0, 1.0),
            shading,
            Math.clamp(glossScale, 0.0, 4.0),
            normal,
            Math.clamp(normalStrength, 0.0, 4.0),
            reflective,
            Math.clamp(farGlass, 0.0, 1.0)
        );
    }

    @SubscribeEvent
    public static void register(
        RegisterClientReloadListenersEvent event
    ) {
        event.registerReloadListener(
            (ResourceManagerReloadListener) PartFinishes::read
        );
    }

    /** Finish ids used that nothing defines. */
    public static Set<String> missing(Iterable<Finish> used) {
        Set<String> out = new HashSet<>();
        for (Finish f : used) {
            // Checks the merged looks of files plus runtime. A Beautify override alone does not
            // count as defining an id.
            if (!looks.containsKey(f.id())) {
                out.add(f.id());
            }
        }
        return out;
    }
}
