package dev.mcmod.aerocore.neoforge.client.sound;

import com.mojang.blaze3d.audio.Channel;

import dev.mcmod.aerocore.api.acoustics.Voice;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * A sound instance the player can place, move, tune and cut while it plays.
 *
 * <p>Two ways to fill it:
 * <ul>
 *   <li>{@link #streamed} - a live {@link Voice} rendered into a {@link SynthStream};</li>
 *   <li>{@link #buffered} - a finished buffer registered under a {@link
 *       RuntimeSounds runtime id}, played like any other sound.</li>
 * </ul>
 * Either one reports itself stopped once {@link #finish} has been called.
 */
public class SynthInstance extends AbstractSoundInstance implements TickableSoundInstance {

    private final Voice voice;
    private final int distance;
    private boolean finished;
    private volatile SynthStream stream;
    private volatile Channel channel;
    private volatile long startedNanos;

    protected SynthInstance(ResourceLocation id, SoundSource channel, Voice voice, boolean loop) {
        super(id, channel, SoundInstance.createUnseededRandom());
        this.voice = voice;
        distance = 16;
        looping = loop;
        // Only a looping live voice gets a delay of 1; buffered sounds have none.
        delay = voice != null && loop ? 1 : 0;
        // Sounds start unattenuated; linear() switches distance attenuation on.
        attenuation = Attenuation.NONE;
        volume = 1f;
        pitch = 1f;
    }

    /** A live voice, streamed through AeroCore's synthesis thread. */
    public static SynthInstance streamed(ResourceLocation id, SoundSource channel, Voice voice) {
        return new SynthInstance(id, channel, voice, true);
    }

    /**
     * A playback of a {@linkplain RuntimeSounds registered} buffer, once or looping.
     *
     * @throws IllegalArgumentException if {@code runtimeId} is not a runtime sound id
     */
    public static SynthInstance buffered(ResourceLocation runtimeId, SoundSource channel, boolean loop) {
        if (!RuntimeSounds.isRuntime(runtimeId)) {
            throw new IllegalArgumentException("not a runtime sound id: " + runtimeId);
        }
        return new SynthInstance(runtimeId, channel, null, loop);
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        // a single sound at unit volume and pitch, streamed when a live voice feeds it
        sound = new Sound(location, ConstantFloat.of(1f), ConstantFloat.of(1f), 1,
                Sound.Type.FILE, voice != null, false, distance);
        return new WeighedSoundEvents(location, null);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        if (voice == null) {
            // A buffered sound comes from the engine's buffer library by its path, like any file
            // sound.
            return buffers.getStream(sound.getPath(), looping);
        }
        // Each request builds a new stream. The previous one is closed so the synthesis thread
        // drops it and it stops rendering.
        SynthStream s = new SynthStream(voice, location.toString());
        // Seeded with the current volume so the recorder gets the heard gain from the first chunk.
        s.heardGain = volume;
        SynthStream was = stream;
        if (was != null) {
            was.close();
        }
        stream = s;
        SynthThread.add(s);
        return CompletableFuture.completedFuture(s);
    }

    @Override
    public boolean canStartSilent() {
        // Returning true lets the engine start the sound even when it would be silent, e.g. at
        // volume 0.
        return true;
    }

    @Override
    public boolean isStopped() {
        // A live voice never ends by itself, so the instance stays playing until finish is called.
        return finished;
    }

    @Override
    public void tick() {
    }

    /** Ends the sound: stops looping, fades the stream to silence and reports stopped. */
    public void finish() {
        finished = true;
        // Looping is cleared so the engine does not start it again.
        looping = false;
        SynthStream s = stream;
        if (s != null) {
            // A gain of 0 ramps to silence over the next rendered block instead of cutting
            // mid-waveform.
            s.boost(0);
        }
    }

    /** Whether {@link #finish} has been called. */
    public boolean finished() {
        return finished;
    }

    /** Whether this instance streams a live voice. */
    public boolean streamedLive() {
        return voice != null;
    }

    /** The live voice, or {@code null} for a buffered sound. */
    public Voice voice() {
        return voice;
    }

    /** The stream, once the engine has asked for it. */
    public SynthStream stream() {
        return stream;
    }

    /** Moves the source. */
    public void at(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets loudness, never below 0; a non-finite value mutes. */
    public void volume(float volume) {
        // Examples: -0.5 becomes 0, NaN becomes 0, 2 stays 2. The stream's heard gain follows so
        // recordings match.
        this.volume = Float.isFinite(volume) ? Math.max(0f, volume) : 0f;
        SynthStream s = stream;
        if (s != null) {
            s.heardGain = this.volume;
        }
    }

    /** Sets pitch, 1 for the source as rendered; a non-finite value resets it to 1. */
    public void pitch(float pitch) {
        this.pitch = Float.isFinite(pitch) ? pitch : 1f;
    }

    /** Listener-relative placement. */
    public void relative(boolean relative) {
        this.relative = relative;
    }

    /** Linear distance attenuation, or none. */
    public void linear(boolean linear) {
        this.attenuation = linear ? Attenuation.LINEAR : Attenuation.NONE;
    }

    /**
     * Both fields are volatile because they are read from threads other than the one that starts
     * the channel.
     */
    void started(Channel channel) {
        this.channel = channel;
        startedNanos = System.nanoTime();
    }

    /** The mixer channel carrying this instance, or {@code null} before it starts. */
    public Channel channel() {
        return channel;
    }

    /** When the source started, from {@link System#nanoTime}. */
    public long startedNanos() {
        return startedNanos;
    }
}
