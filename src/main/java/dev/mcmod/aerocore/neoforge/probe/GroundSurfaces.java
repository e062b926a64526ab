package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.ground.Ground;
import dev.mcmod.aerocore.neoforge.vehicle.WorldGround;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps a block to a {@link GroundContact.Surface} by its tags and sound type.
 * Anything not recognised counts as tarmac, which turns into wet tarmac
 * while it rains at that block.
 */
public final class GroundSurfaces {
    /** Reference load for the probe wheel geometry. */
    private static final double LOAD = 4000.0;
    /**
     * Diameter and width of the probe wheel; always passed together with LOAD to the rolling
     * resistance and sinkage models.
     */
    private static final double DIAMETER = 0.65;
    private static final double WIDTH = 0.20;
    /** Length of the downward probe ray, cast from one block above the source. */
    private static final double RAY = 9.0;

    private GroundSurfaces() {}

    /** The surface under the world block {@code pos}. */
    public static GroundContact.Surface of(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        SoundType sound = state.getSoundType();
        // The first match wins, so the order of these checks decides blocks that fit more than one
        // rule, such as an ice-tagged block with a snow sound.
        if (state.is(BlockTags.ICE)) return GroundContact.Surface.ICE;
        if (state.is(BlockTags.SNOW) || sound == SoundType.SNOW
                || sound == SoundType.POWDER_SNOW) {
            return GroundContact.Surface.SNOW;
        }
        if (state.is(BlockTags.SAND) || sound == SoundType.SAND || sound == SoundType.SOUL_SAND) {
            return GroundContact.Surface.SAND;
        }
        // Checked before the DIRT tag so that a mud-sounding block which also carries that tag
        // still reads as MUD rather than SOIL.
        if (sound == SoundType.MUD) return GroundContact.Surface.MUD;
        if (state.is(BlockTags.DIRT) || sound == SoundType.GRASS
                || sound == SoundType.ROOTED_DIRT || sound == SoundType.MOSS) {
            return GroundContact.Surface.SOIL;
        }
        if (sound == SoundType.GRAVEL) return GroundContact.Surface.GRAVEL;
        // Everything else is firm ground; rain makes it wet.
        return level.isRainingAt(pos.above())
                ? GroundContact.Surface.WET_TARMAC : GroundContact.Surface.TARMAC;
    }

    /** {@code ground} — reports the surface under the source: grip, rolling
     *  resistance, sinkage and traction on soft soil, and a downward ray hit. */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.literal("ground").executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            // The block just below the one holding the source's position, which is the block it
            // stands on.
            BlockPos under = BlockPos.containing(src.getPosition()).below();
            GroundContact.Surface surface = of(src.getLevel(), under);
            // Divided by LOAD when reported, giving a value per unit of load: for example, 40 over
            // 4000 shows as 0.010.
            double crr = GroundContact.rollingResistance(surface, LOAD, DIAMETER, WIDTH);
            // Only soft surfaces carry soil parameters, and rigidWheel needs them.
            if (surface.soil() != null) {
                GroundContact.Sinkage sink = GroundContact.rigidWheel(surface.soil(), LOAD, DIAMETER, WIDTH);
                // Sinkage is shown in centimetres and traction as a fraction of LOAD.
                src.sendSuccess(() -> Component.translatable("command.aerocore.ground.soft",
                        surface.name(), f(surface.grip().d()), f(crr / LOAD), f(100 * sink.sinkageM()),
                        f(sink.maxTractionN() / LOAD)), false);
            } else {
                src.sendSuccess(() -> Component.translatable("command.aerocore.ground.firm",
                        surface.name(), f(surface.grip().d()), f(crr / LOAD)), false);
            }
            // Cast straight down from one block above the source.
            Vec3d from = new Vec3d(src.getPosition().x, src.getPosition().y + 1.0, src.getPosition().z);
            // Starting one block up lets the ray hit a surface level with the source. Reported
            // distances subtract that block, so RAY reaches 8 below the source.
            Ground.Hit hit = new WorldGround(src.getLevel())
                    .cast(from, new Vec3d(0, -1, 0), RAY);
            if (hit == null) {
                src.sendSuccess(() -> Component.translatable("command.aerocore.ground.ray.none", f(RAY - 1)), false);
            } else {
                // The slope is the angle between the hit normal and vertical; for example, a
                // normal y of 0.866 gives 30°. The clamp keeps rounding past ±1 from turning acos
                // into NaN.
                double slope = Math.toDegrees(Math.acos(Math.clamp(hit.normal().y(), -1, 1)));
                src.sendSuccess(() -> Component.translatable("command.aerocore.ground.ray",
                        f(hit.distanceM() - 1), f(hit.point().y()), f(slope), hit.surface().name()), false);
            }
            return 1;
        });
    }

    /**
     * Locale.ROOT keeps the decimal point a '.' whatever the server's locale.
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
