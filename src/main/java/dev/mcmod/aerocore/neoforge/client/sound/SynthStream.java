package dev.mcmod.aerocore.neoforge.client.sound;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.acoustics.Voice;
import dev.mcmod.aerocore.api.acoustics.Wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.slf4j.Logger;

/**
 * A live {@link Voice} exposed to the sound engine as the stream of a sound instance.
 *
 * <p>{@link SynthThread} renders the voice ahead into a ring buffer, and {@link #read}
 * copies out of it. Only when the buffer has fallen under one chunk does the reading
 * thread render the missing blocks itself.
 */
public final class SynthStream implements AudioStream {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Samples handed to the engine per read. */
    public static final int CHUNK = 1024;

    /** One render call - short enough that a tuning change takes hold within 6 ms. */
    static final int BLOCK = 256;

    /** The buffer's target depth. */
    static final int AHEAD = CHUNK * 2;

    private final Voice voice;
    private final String name;

    /** Rendered samples, indexed by position modulo its power-of-two length. */
    private final short[] ring = new short[16384];
    private final int mask = ring.length - 1;

    /** Monotonic totals of samples in and out; {@code ring} holds {@code [taken, written)}. */
    private volatile long written;
    private volatile long taken;
    private final ByteBuffer out = ByteBuffer.allocateDirect(CHUNK * 2)
            .order(ByteOrder.LITTLE_ENDIAN);
    /** The render lock - held by the synthesis thread for one block, by {@link #rescue}. */
    private final ReentrantLock rendering = new ReentrantLock();

    /** Times the engine's own thread rendered because the buffer ran short. */
    volatile int rescued;

    private volatile boolean closed;
    private volatile boolean failed;
    private volatile float boost = 1f;
    /** Only touched under the render lock. */
    private float boostNow = 1f;
    private float last;

    /** When the engine last pulled audio. */
    volatile long lastReadNanos = System.nanoTime();
    /** Chunks that found too little in the buffer and were padded with a fade to silence. */
    volatile int underruns;
    /** Frames handed to the engine. */
    volatile long sentFrames;

    /** Loudness the sound is heard at, passed along to the recorder. */
    volatile float heardGain = 1f;

    public SynthStream(Voice voice, String name) {
        this.voice = voice;
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** Sets a gain, ramped in over the next block - 0 to fade the sound out. */
    public void boost(float gain) {
        boost = Float.isFinite(gain) ? Math.max(0f, gain) : 1f;
    }

    /** Whether the stream has been closed. */
    public boolean closed() {
        return closed;
    }

    /** Chunks that had to be padded since this stream started. */
    public int underruns() {
        return underruns;
    }

    /** Times the engine rendered itself because the synthesis thread could not keep up. */
    public int rescued() {
        return rescued;
    }

    /** Frames rendered ahead of what the engine has taken, right now. */
    public int ready() {
        return (int) (written - taken);
    }

    @Override
    public AudioFormat getFormat() {
        return RuntimeSounds.FORMAT;
    }

    /**
     * Tops the buffer up to {@link #AHEAD}; called by the synthesis thread. The target is
     * capped by the ring's size, so frames the engine has not taken yet are never
     * overwritten.
     */
    void fill() {
        if (closed) {
            return;
        }
        // Renders whole blocks while one more still fits under 2048 frames. With 1900 ready, 1900
        // + 256 > 2048, so none is rendered. closed is rechecked on every pass.
        while (written - taken + BLOCK <= Math.min(AHEAD, ring.length) && !closed) {
            rendering.lock();
            try {
                renderBlock();
            } finally {
                rendering.unlock();
            }
        }
    }

    private final float[] block = new float[BLOCK];

    /** Renders one block into {@link #block} and queues it. The caller holds the lock. */
    private void renderBlock() {
        // After one failure the voice is never called again. Silent blocks still advance written,
        // so reads get silence rather than underruns.
        if (failed) {
            Arrays.fill(block, 0f);
        } else {
            try {
                voice.render(block, 0, BLOCK);
            } catch (Throwable t) {
                failed = true;
                LOGGER.error("AeroCore sound '{}' failed to render; it goes silent", name, t);
                Arrays.fill(block, 0f);
            }
        }
        // the boost ramps across the block so a fade is smooth sample by sample
        float target = boost;
        // A linear ramp from the current gain to the target. From 1 to 0 it steps -1/256 per
        // sample.
        float step = (target - boostNow) / BLOCK;
        long w = written;
        for (int i = 0; i < BLOCK; i++) {
            boostNow += step;
            ring[(int) (w + i) & mask] = Wav.toShort(block[i] * boostNow);
        }
        // Snapping to the target removes float drift from the summed steps.
        boostNow = target;
        written = w + BLOCK;
    }

    /**
     * Renders on the calling thread when the buffer has fallen under one chunk - the
     * recovery for a synthesis thread that is falling behind.
     */
    private void rescue() {
        if (written - taken >= CHUNK || closed) {
            return;
        }
        try {
            // Waits up to 5 ms, while fill holds the lock for only one block at a time.
            if (!rendering.tryLock(5, TimeUnit.MILLISECONDS)) {
                // the other path is mid-block; this chunk plays what there is
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            boolean any = false;
            // Renders until a full chunk is ready, bounded by free room in the ring.
            while (written - taken < CHUNK && written - taken + BLOCK <= ring.length) {
                renderBlock();
                any = true;
            }
            if (any) {
                rescued++;
            }
        } finally {
            rendering.unlock();
        }
        // Woken even when nothing was rendered, so the synthesis thread tops the buffer up soon.
        SynthThread.wake();
    }

    @Override
    public ByteBuffer read(int size) {
        try {
            lastReadNanos = System.nanoTime();
            rescue();
            long t = taken;
            long available = written - t;
            // size is ignored: every read returns at most one CHUNK of samples, padded below.
            int n = (int) Math.min(available, CHUNK);
            out.clear();
            for (int i = 0; i < n; i++) {
                short s = ring[(int) (t + i) & mask];
                out.putShort(s);
                // last keeps the newest sample as a float so the padding can fade from it.
                last = s / 32767.0f;
            }
            if (n < CHUNK) {
                // never report the end of the stream: a short buffer fades out from the
                // last sample rather than clicking
                underruns++;
                for (int i = n; i < CHUNK; i++) {
                    // Decays 0.5% per sample. Across a full empty chunk, 0.995^1024 is about 0.006
                    // of the start.
                    last *= 0.995f;
                    out.putShort(Wav.toShort(last));
                }
            }
            taken = t + n;
            // Counts padded frames too, since the engine receives a full chunk either way.
            sentFrames += CHUNK;
            out.flip();
            // hand the chunk to the recorder, with the gain it is heard at, while one runs
            if (SoundRecorder.recording()) {
                // The duplicate lets the recorder read without moving out's position. Its order is
                // set again because a duplicate starts big-endian.
                SoundRecorder.tap(this, out.duplicate().order(ByteOrder.LITTLE_ENDIAN), heardGain);
            }
            // The same direct buffer is returned on every read and refilled on the next one.
            return out;
        } catch (Throwable e) {
            // Logged only once per stream. Every later failing read returns a silent chunk
            // quietly.
            if (!failed) {
                LOGGER.error("AeroCore sound '{}' failed to stream", name, e);
            }
            failed = true;
            out.clear();
            for (int i = 0; i < CHUNK; i++) {
                out.putShort((short) 0);
            }
            out.flip();
            return out;
        }
    }

    @Override
    public void close() {
        // Only flags the stream: fill and rescue stop rendering, and the synthesis thread removes
        // it on its next pass.
        closed = true;
    }
}
