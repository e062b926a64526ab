package dev.mcmod.aerocore.neoforge.client.sound;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.mcmod.aerocore.api.acoustics.Wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.resources.ResourceLocation;

/** Runtime sounds: PCM synthesized in memory, served as the buffer of a {@code .ogg} under {@code sounds/runtime/}.
 */
public final class RuntimeSounds {
    private RuntimeSounds() {}

    /** 16-bit signed little-endian mono PCM at 44.1 kHz. */
    public static final AudioFormat FORMAT = new AudioFormat(44_100f, 16, 1, true, false);

    /** Path prefix of runtime sound ids. */
    private static final String PREFIX = "runtime/";

    private static final String FILE_PREFIX = "sounds/runtime/";
    private static final String FILE_SUFFIX = ".ogg";

    /** Defined PCM by sound id, shared between threads. */
    private static final Map<ResourceLocation, ByteBuffer> PCM = new ConcurrentHashMap<>();

    /** Direct memory held by all defined sounds. */
    private static final AtomicLong BYTES = new AtomicLong();

    public static ResourceLocation id(String namespace, String name) {
        return ResourceLocation.fromNamespaceAndPath(namespace, PREFIX + name);
    }

    public static boolean isRuntime(ResourceLocation id) {
        return id.getPath().startsWith(PREFIX);
    }

    /** Define {@code id} with the given samples. Returns false if {@code id} is not a runtime id, there are no samples,
     * or the id is already defined.
     */
    public static boolean define(ResourceLocation id, float[] samples) {
        if (!isRuntime(id) || samples.length == 0) {
            return false;
        }
        // This cheap precheck avoids allocating for an id that is already taken. The putIfAbsent
        // below still settles concurrent defines.
        if (PCM.containsKey(id)) { // an occupied id fails before allocating
            return false;
        }
        // Each sample takes 2 bytes, so one second (44100 samples) is 88200 bytes.
        ByteBuffer pcm = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float s : samples) {
            pcm.putShort(Wav.toShort(s));
        }
        pcm.flip();
        if (PCM.putIfAbsent(id, pcm) != null) {
            return false;
        }
        // Bytes are counted only for the buffer that won the putIfAbsent.
        BYTES.addAndGet(pcm.capacity());
        return true;
    }

    public static boolean defined(ResourceLocation id) {
        return PCM.containsKey(id);
    }

    /** Release the PCM defined for {@code id}, if any. */
    public static void undefine(ResourceLocation id) {
        ByteBuffer was = PCM.remove(id);
        if (was != null) {
            BYTES.addAndGet(-was.capacity());
        }
    }

    public static int count() {
        return PCM.size();
    }

    public static long bytes() {
        return BYTES.get();
    }

    public static boolean isRuntimeFile(ResourceLocation file) {
        String p = file.getPath();
        return p.startsWith(FILE_PREFIX) && p.endsWith(FILE_SUFFIX);
    }

    /** The buffer for a runtime sound file, or null when no PCM is defined for it. */
    public static SoundBuffer buffer(ResourceLocation file) {
        String p = file.getPath();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                p.substring("sounds/".length(), p.length() - FILE_SUFFIX.length()));
        ByteBuffer pcm = PCM.get(id);
        // duplicate() gives each buffer its own position over shared bytes. It does not keep byte
        // order, so little-endian is set again.
        return pcm == null ? null : new SoundBuffer(pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN), FORMAT);
    }
}
