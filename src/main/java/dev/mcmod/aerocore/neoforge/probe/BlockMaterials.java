/*
 * Classifies the block under a contact into a steel-on-something contact material, using block
 * tags and the block's sound type. Checks run in a fixed order and the first match wins, so a
 * block fitting two groups gets the earlier one.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.ContactMaterial;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vanilla block material under a body's contact patch.
 */
public final class BlockMaterials {
    private BlockMaterials() {
    }

    /**
     * A state tagged as ice returns ice before its sound type is even read, whatever that sound
     * is.
     */
    public static ContactMaterial of(BlockState state) {
        if (state.is(BlockTags.ICE)) {
            return ContactMaterial.STEEL_ON_ICE;
        }
        SoundType sound = state.getSoundType();
        if (sound == SoundType.MUD) {
            return ContactMaterial.STEEL_ON_MUD;
        }
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)
            || sound == SoundType.WOOD || sound == SoundType.CHERRY_WOOD
            || sound == SoundType.BAMBOO_WOOD || sound == SoundType.NETHER_WOOD
            || sound == SoundType.LADDER || sound == SoundType.SCAFFOLDING
            || sound == SoundType.BAMBOO) {
            return ContactMaterial.STEEL_ON_WOOD;
        }
        if (sound == SoundType.GLASS) {
            return ContactMaterial.STEEL_ON_GLASS;
        }
        if (sound == SoundType.METAL || sound == SoundType.COPPER
            || sound == SoundType.ANVIL || sound == SoundType.CHAIN
            || sound == SoundType.NETHERITE_BLOCK || sound == SoundType.LANTERN) {
            return ContactMaterial.STEEL_ON_STEEL;
        }
        // Sand matches either by sound (including soul sand) or by the sand tag, so a sand-tagged
        // block with an unlisted sound still counts.
        if (sound == SoundType.SAND || sound == SoundType.SOUL_SAND
            || state.is(BlockTags.SAND)) {
            return ContactMaterial.STEEL_ON_SAND;
        }
        if (sound == SoundType.GRAVEL) {
            return ContactMaterial.STEEL_ON_GRAVEL;
        }
        if (sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW
            || state.is(BlockTags.SNOW)) {
            return ContactMaterial.STEEL_ON_SNOW;
        }
        if (sound == SoundType.WOOL || state.is(BlockTags.WOOL)
            || state.is(BlockTags.WOOL_CARPETS)) {
            return ContactMaterial.STEEL_ON_WOOL;
        }
        // Soil is checked after snow and wool, so a dirt-tagged block with a snow or wool sound
        // classifies as snow or wool.
        if (state.is(BlockTags.DIRT) || sound == SoundType.GRASS
            || sound == SoundType.ROOTED_DIRT || sound == SoundType.MOSS
            || sound == SoundType.SOUL_SOIL) {
            return ContactMaterial.STEEL_ON_SOIL;
        }
        // Every block matching none of the checks above falls back to rock.
        return ContactMaterial.STEEL_ON_ROCK;
    }
}
