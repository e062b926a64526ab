package dev.mcmod.aerocore.neoforge.client.sound;

import dev.mcmod.aerocore.neoforge.mixin.GuiAccessor;
import dev.mcmod.aerocore.neoforge.mixin.SoundEngineAccessor;
import dev.mcmod.aerocore.neoforge.mixin.SoundManagerAccessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

/** Bridges the hidden parts of the sound system (reached through mixin accessors) to the rest of the mod, and
 * tracks the sound engine's reloads.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class SoundHooks {
    /** Bumped on every sound engine load. */
    private static volatile int generation;

    private SoundHooks() {}

    /** Matches the stream counts in the sound manager's debug string. */
    private static final Pattern DEBUG = Pattern.compile("(\\d+)/(\\d+) \\+ (\\d+)/(\\d+)");

    /** The current sound engine, reached through the sound manager, or null. */
    public static SoundEngine engine() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null || mc.getSoundManager() == null
                ? null : ((SoundManagerAccessor) mc.getSoundManager()).aerocore$soundEngine();
    }

    /** The sound engine's executor, or null while the engine is missing or not loaded. */
    public static SoundEngineExecutor executor() {
        SoundEngine engine = engine();
        if (engine == null) {
            return null;
        }
        var accessor = (SoundEngineAccessor) engine;
        // An engine that is not loaded yields null, so callers skip their work.
        return accessor.aerocore$loaded() ? accessor.aerocore$executor() : null;
    }

    /** The engine's generation: bumps on every {@code SoundEngineLoadEvent}. Anything that holds mixer state (the EFX
     * context and its filters, our handles into the mixer) must rebuild when this moves.
     */
    public static int generation() {
        return generation;
    }

    public static int synthStreams() {
        return SynthThread.streams();
    }

    public static double synthLoad() {
        return SynthThread.load();
    }

    /** How many more streaming channels the sound manager has free, read from its debug string, or -1 when that
     * cannot be read.
     */
    public static int freeStreams() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getSoundManager() == null) {
            return -1;
        }
        Matcher m = DEBUG.matcher(mc.getSoundManager().getDebugString());
        if (!m.find()) {
            return -1;
        }
        return Integer.parseInt(m.group(4)) - Integer.parseInt(m.group(3));
    }

    /** Whether the player can hear this sound source: the master volume and the source's own are above zero. */
    public static boolean audible(SoundSource source) {
        Minecraft mc = Minecraft.getInstance();
        // A master volume of zero silences every source. For MASTER itself, only that one volume
        // is checked.
        return mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f
                && (source == SoundSource.MASTER
                        || mc.options.getSoundSourceVolume(source) > 0f);
    }

    /** Show a subtitle for {@code key} at the given position, when subtitles are on and the player is within range.
     *
     * @param range how far from the position the subtitle reaches
     */
    public static void subtitle(String key, double x, double y, double z, float range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui != null && mc.options.showSubtitles().get() && mc.player != null) {
            // Comparing squared distances avoids a square root, so a range of 16 compares against
            // 256.
            if (mc.player.distanceToSqr(x, y, z) > (double) range * range) {
                return; // out of range
            }
            var id = ResourceLocation.fromNamespaceAndPath("aerocore", "subtitle");
            // A stand-in instance that carries the position to the overlay.
            var at = new SimpleSoundInstance(
                    SoundEvent.createVariableRangeEvent(id),
                    SoundSource.NEUTRAL, 1f, 1f,
                    RandomSource.create(), x, y, z);
            ((GuiAccessor) mc.gui)
                    .aerocore$subtitleOverlay().onPlaySound(at, new WeighedSoundEvents(id, key),
                            range);
        }
    }

    /** Tell our streamed instances which channel they got. */
    @SubscribeEvent
    static void streaming(PlayStreamingSourceEvent event) {
        if (event.getSound() instanceof SynthInstance synth) {
            // Only streamed instances are reported to SynthThread; buffered ones are not.
            SynthThread.playing(event.getChannel());
            synth.started(event.getChannel());
        }
    }

    /** Tell our buffered instances which channel they got. */
    @SubscribeEvent
    static void playing(PlaySoundSourceEvent event) {
        if (event.getSound() instanceof SynthInstance synth) {
            synth.started(event.getChannel());
        }
    }

    @EventBusSubscriber(modid = "aerocore", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Load {
        private Load() {}

        @SubscribeEvent
        static void loaded(SoundEngineLoadEvent event) {
            // Every load moves the generation, which makes Efx and LiveSound rebuild their state
            // for the new engine.
            SoundHooks.generation++;
        }
    }
}
