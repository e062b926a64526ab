/*
 * Builds a single client ModConfigSpec holding a part-shading mode and a beautify toggle. AeroCore
 * registers SPEC as the CLIENT config, and the two value handles are read once the config has
 * loaded.
 */
package dev.mcmod.aerocore.neoforge;

import net.neoforged.neoforge.common.ModConfigSpec;

/** AeroCore's client config: how finished vehicle parts are shaded. */
public final class AeroCoreClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<PartShading> PART_SHADING;
    public static final ModConfigSpec.BooleanValue BEAUTIFY;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The stored key is "partShading". The translation key labels it in the config screen, and
        // AUTO is used when the key is absent.
        PART_SHADING = b
                .comment("How finished vehicle parts are shaded: AUTO (AeroCore's part shader "
                        + "unless a shader pack is in use), SHADER, or VANILLA")
                .translation("aerocore.configuration.partShading")
                .defineEnum("partShading", PartShading.AUTO);
        // Defaults to true when the "beautify" key is missing from the file.
        BEAUTIFY = b.comment(
                        "Beautified shading (0.39): normal maps, gloss, reflective glass, finer occlusion, "
                                + "lamp halos, contact shadows; off draws as 0.38 did")
                .translation("aerocore.configuration.beautify")
                .define("beautify", true);
        // build() must run after every define call, since later definitions would not be part of
        // the finished spec.
        SPEC = b.build();
    }

    private AeroCoreClientConfig() {}

    /**
     * The order of these constants is the order in which the config screen lists the choices.
     */
    public enum PartShading { AUTO, SHADER, VANILLA }
}
