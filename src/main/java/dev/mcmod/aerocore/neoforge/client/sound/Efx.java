package dev.mcmod.aerocore.neoforge.client.sound;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.acoustics.RoomAcoustics;
import dev.mcmod.aerocore.neoforge.mixin.ChannelAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.sounds.SoundEngineExecutor;
import net.neoforged.fml.ModList;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALCapabilities;
import org.lwjgl.openal.EXTEfx;
import org.slf4j.Logger;

/** <b>Client-only.</b>
 * A thin wrapper over OpenAL EFX for the two things we shape the world with: the room's reverb (one auxiliary slot)
 * and each world-space sound's path (a low-pass filter, plus how much goes to the room).
 *
 * <p>This is not a general effects engine, and it stays off entirely when sound_physics_remastered is loaded.
 *
 * <p>Everything is set up on the sound engine's executor, and re-made when the sound engine is reloaded. If the
 * device has no EFX, or anything refuses, the module turns itself off: sound degrades to what it was, never to silence.
 */
public final class Efx {
    private Efx() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How one path modulates one world-space sound. All values in [0, 1]. */
    public record Path(float gain, float gainHf, float send) {
        public static final Path CLEAR = new Path(1f, 1f, 0f);

        public Path {
            gain = clamp(gain);
            gainHf = clamp(gainHf);
            send = clamp(send);
        }

        private static float clamp(float v) {
            // A non-finite value opens the path (1) rather than muting it. Finite values are
            // clamped, so 1.7 becomes 1 and -0.2 becomes 0.
            return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 1f;
        }

        public Path times(float g, float hf) {
            // The send is kept and both products are re-clamped by the constructor. For example,
            // (0.8, 0.5, 0.3).times(0.55, 0.30) gives (0.44, 0.15, 0.3).
            return new Path(gain * g, gainHf * hf, send);
        }

        public Path withSend(float s) {
            return new Path(gain, gainHf, s);
        }
    }

    /** Whether effects are wanted; when off, the room is dry and every path is left clear. */
    private static volatile boolean wanted = true;
    /** Another mod already does this job: then nothing is touched at all. */
    private static final boolean OTHER_MOD =
            ModList.get() != null && ModList.get().isLoaded("sound_physics_remastered");

    // These are touched only on the executor's thread.
    private static int made = Integer.MIN_VALUE;
    private static boolean ok;
    private static int slot, effect;
    private static final Map<SynthInstance, int[]> FILTERS = new HashMap<>();
    private static RoomAcoustics.Reverb applied;
    private static int purgeCalls;

    /** The newest room reverb: written from the game thread, read on the executor. */
    private static volatile RoomAcoustics.Reverb room = RoomAcoustics.DRY;

    /** Whether EFX actually came up. */
    private static volatile boolean usable;

    public static void want(boolean on) {
        wanted = on;
    }

    public static boolean available() {
        return usable && wanted && !OTHER_MOD;
    }

    public static void room(RoomAcoustics.Reverb reverb) {
        room = reverb == null ? RoomAcoustics.DRY : reverb;
        run(Efx::applyRoom);
    }

    public static void path(SynthInstance sound, Path path) {
        if (sound == null) {
            return;
        }
        Path p = path == null ? Path.CLEAR : path;
        run(() -> applyPath(sound, p));
    }

    /** Runs on OpenAL's one thread; gives up (and stays given up) rather than retry errors every frame. */
    private static void run(Runnable r) {
        SoundEngineExecutor executor = SoundHooks.executor();
        if (executor == null || OTHER_MOD) {
            return; // No loaded sound engine: nothing to shape.
        }
        executor.execute(() -> {
            try {
                ensure();
                if (ok) r.run();
            } catch (Throwable t) {
                // Only the first failure is logged, because ok is false afterwards. Effects stay
                // off until the next engine generation makes ensure() try again.
                if (ok) LOGGER.warn("AeroCore: OpenAL effects failed, turning them off", t);
                ok = false;
                usable = false;
            } finally {
                // This runs even on success, so the error flag is always left clear for the next
                // task.
                AL10.alGetError(); // Drain: the leftovers must not surface as errors next frame.
            }
        });
    }

    /** The context comes and goes with the sound engine; ours goes with it. */
    private static void ensure() {
        // made starts at Integer.MIN_VALUE, so the first task on any engine always sets up.
        int generation = SoundHooks.generation();
        if (made == generation) {
            return;
        }
        made = generation;
        // These handles belong to the earlier context; they are forgotten here, not deleted.
        FILTERS.clear();
        // A null here forces applyRoom to write every parameter into the new effect.
        applied = null;
        ALCapabilities caps = AL.getCapabilities();
        ok = caps != null && caps.ALC_EXT_EFX;
        if (!ok) {
            usable = false;
            return;
        }
        // This clears stale errors, so the check below sees only errors from these setup calls.
        AL10.alGetError();
        slot = EXTEfx.alGenAuxiliaryEffectSlots();
        effect = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, AL10.AL_TRUE);
        ok = AL10.alGetError() == AL10.AL_NO_ERROR;
        usable = ok;
        if (ok) {
            applyRoom();
        }
    }

    private static void applyRoom() {
        // When effects are unwanted the slot stays attached but is fed a dry reverb.
        RoomAcoustics.Reverb r = wanted ? room : RoomAcoustics.DRY;
        // Unchanged parameters are not re-sent, so repeated room() calls with the same reverb cost
        // nothing.
        if (r.equals(applied)) {
            return;
        }
        applied = r;
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DENSITY, (float) r.density());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DIFFUSION, (float) r.diffusion());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAIN, (float) r.gain());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAINHF, (float) r.gainHf());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_TIME, (float) r.decayS());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_HFRATIO, (float) r.hfRatio());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, (float) r.reflectionsGain());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, (float) r.reflectionsDelayS());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, (float) r.lateGain());
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, (float) r.lateDelayS());
        // EFX only picks up changed effect parameters when the effect is loaded into the slot
        // again.
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
    }

    private static void applyPath(SynthInstance sound, Path p) {
        // Purging runs first, so a stale entry is never reused for this sound.
        purge();
        Channel channel = sound.channel();
        if (channel == null || sound.finished()) {
            return; // Nobody's voice yet, or silenced before it could start.
        }
        int source = ((ChannelAccessor) channel).aerocore$source();
        if (!AL10.alIsSource(source)) {
            return; // The source is gone already.
        }
        int[] f = FILTERS.get(sound);
        if (f == null) {
            // The third element records the source the filters were made for, so purge can tell
            // when the channel has moved to another source.
            f = new int[] {EXTEfx.alGenFilters(), EXTEfx.alGenFilters(), source};
            for (int k = 0; k < 2; k++) {
                EXTEfx.alFilteri(f[k], EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            }
            FILTERS.put(sound, f);
        }
        boolean on = wanted;
        // Direct path: the measured low-pass.
        EXTEfx.alFilterf(f[0], EXTEfx.AL_LOWPASS_GAIN, on ? p.gain() : 1f);
        // The high-frequency gain is floored at 0.001 (-60 dB) and never reaches exactly zero.
        EXTEfx.alFilterf(f[0], EXTEfx.AL_LOWPASS_GAINHF, on ? Math.max(0.001f, p.gainHf()) : 1f);
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, f[0]);
        // The same sound into the room: how the space answers back.
        EXTEfx.alFilterf(f[1], EXTEfx.AL_LOWPASS_GAIN, on ? p.send() : 0f);
        EXTEfx.alFilterf(f[1], EXTEfx.AL_LOWPASS_GAINHF, 1f);
        // Slot 0 is the null slot, so sending there disconnects the room send when the send is
        // zero or effects are off.
        AL11Send.send(source, on && p.send() > 0f ? slot : 0, f[1]);
    }

    /** Free the filters of sounds that finished or lost their source: checked every 64th call once 16 are held. */
    private static void purge() {
        // The short-circuit means the counter only advances while at least 16 entries are held.
        // Then one call in 64 scans the map.
        if (FILTERS.size() < 16 || ++purgeCalls % 64 != 0) {
            return;
        }
        var it = FILTERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Channel c = e.getKey().channel();
            if (e.getKey().finished() || c == null
                    || ((ChannelAccessor) c).aerocore$source() != e.getValue()[2]
                    || !AL10.alIsSource(e.getValue()[2])) {
                EXTEfx.alDeleteFilters(e.getValue()[0]);
                EXTEfx.alDeleteFilters(e.getValue()[1]);
                it.remove();
            }
        }
    }

    /** How many sounds currently carry a path. */
    public static int filtered() {
        return FILTERS.size();
    }

    /** Routes a source's auxiliary send into a slot through a filter. */
    private static final class AL11Send {
        static void send(int source, int slot, int filter) {
            // Send index 0 is the source's first auxiliary send.
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, 0, filter);
        }
    }
}
