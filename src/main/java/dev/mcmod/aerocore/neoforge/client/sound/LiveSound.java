package dev.mcmod.aerocore.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.Voice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** A sound kept alive across drops: when the manager silently loses the instance, or the sound engine reloads, a
 * fresh instance is started in its place.
 *
 * <p>Stopping only marks the instance finished; its stream is left to the manager.
 */
public final class LiveSound {
    /** Free streams a first start of a streamed voice must leave to other sounds. */
    public static volatile int reservedStreams = 2;

    /** How long a fresh instance gets before it can be judged dropped, and how stale a stream's last read may be. */
    private static final long GRACE_NANOS = 600_000_000L;

    private final ResourceLocation id;
    private final SoundSource source;
    /** The voice streamed for this sound, or null for a buffered runtime sound that loops. */
    private final Voice voice;

    private SynthInstance current;
    /**
     * Integer.MIN_VALUE never matches a real generation, so the first audible update always
     * starts.
     */
    private int generation = Integer.MIN_VALUE;
    private long playedNanos;
    private boolean stopped;
    private int restarts;

    private LiveSound(ResourceLocation id, SoundSource source, Voice voice) {
        this.id = id;
        this.source = source;
        this.voice = voice;
    }

    /** A sound streamed from a voice. */
    public static LiveSound streamed(ResourceLocation id, SoundSource source, Voice voice) {
        return new LiveSound(id, source, voice);
    }

    /** A runtime sound played from its buffer, looping. */
    public static LiveSound looped(ResourceLocation runtimeId, SoundSource source) {
        if (!RuntimeSounds.isRuntime(runtimeId)) {
            throw new IllegalArgumentException("not a runtime sound id: " + runtimeId);
        }
        return new LiveSound(runtimeId, source, null);
    }

    /** Keep up with where the sound is heard, and replace a dropped instance.
     *
     * @param relative whether the position is relative to the listener
     */
    public void update(double x, double y, double z, float volume, float pitch, boolean relative) {
        if (stopped) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        SoundManager manager = mc.getSoundManager();
        // An inaudible sound gives up its instance rather than keeping a silent one. It restarts
        // with the reserve check once audible again.
        if (!SoundHooks.audible(source)) {
            if (current != null) {
                current.finish();
                current = null;
            }
            return;
        }
        // A changed generation means the engine was reloaded and the old instance belongs to the
        // previous engine.
        if (current == null || current.finished() || generation != SoundHooks.generation() || dropped(mc, manager)) {
            // An instance being replaced counts as a restart and skips the stream reserve.
            boolean again = current != null;
            if (!start(manager, again)) {
                return; // held back: the next update tries again
            }
        }
        current.at(x, y, z);
        current.volume(volume);
        current.pitch(pitch);
        current.relative(relative);
    }

    /** Has our current instance been silently dropped?
     *
     * <p>Only judged after {@link #GRACE_NANOS} and while the game is not paused: a buffered sound is dropped once the
     * manager no longer has it active, a streamed one once its stream is missing, closed, or not read from within the
     * grace.
     */
    private boolean dropped(Minecraft mc, SoundManager manager) {
        long age = System.nanoTime() - playedNanos;
        // No judging happens while paused, because streams may not be read then.
        if (age < GRACE_NANOS || mc.isPaused()) {
            return false; // too young to judge, or paused
        }
        if (voice == null) {
            return !manager.isActive(current); // a buffer lives or dies by the manager's own set
        }
        SynthStream s = current.stream();
        // For streamed sounds, the last read must be no older than 0.6 s.
        return s == null || s.closed() || System.nanoTime() - s.lastReadNanos > GRACE_NANOS;
    }

    private boolean start(SoundManager manager, boolean again) {
        if (current != null) {
            current.finish();
            current = null;
        }
        if (voice != null && !again) { // restarts skip the reserve check
            int free = SoundHooks.freeStreams();
            // An unreadable count (-1) does not block the start. With 2 reserved, 2 free streams
            // hold the start back and 3 let it through.
            if (free >= 0 && free <= reservedStreams) {
                return false; // leave the reserved streams to other sounds
            }
        }
        current = voice != null ? SynthInstance.streamed(id, source, voice) : SynthInstance.buffered(id, source, true);
        manager.play(current);
        // The generation is recorded at start so a later reload is detected.
        generation = SoundHooks.generation();
        playedNanos = System.nanoTime();
        if (again) {
            restarts++;
        }
        return true;
    }

    public void stop() {
        stopped = true;
        if (current != null) {
            current.finish();
            current = null;
        }
    }

    public boolean stopped() {
        return stopped;
    }

    public boolean playing() {
        return current != null && !current.finished();
    }

    /** How many starts replaced an earlier instance. */
    public int restarts() {
        return restarts;
    }

    /** The live instance, or null. */
    public SynthInstance instance() {
        return current;
    }

    public ResourceLocation id() {
        return id;
    }
}
