package dev.mcmod.aerocore.neoforge.client.sound;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.acoustics.Wav;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * Captures AeroCore's live sound output to WAV files.
 *
 * <p>Each stream is tapped as the engine reads it, with its boost ramp and clipping
 * already applied, and the gain it is heard at is kept alongside; {@code oneShot} adds
 * sounds that play once from a buffer.
 *
 * <p>When the recording window closes, every track, a mix of them all and
 * {@code index.json} describing the tracks are written on a background thread to
 * {@code ~/.mcmod/exports/sound/<label>-<time>/}.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class SoundRecorder {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile boolean on;
    private static volatile long startNanos;
    private static volatile long endNanos;
    private static String label = "sound";
    private static Consumer<Path> done;
    /**
     * Tapped tracks are keyed by their stream, so every read of a stream appends to one track.
     * Each oneShot gets a fresh key and so its own track. Insertion order sets the order of files
     * and of index.json entries.
     */
    private static final Map<Object, Track> TRACKS = new LinkedHashMap<>();

    private SoundRecorder() {
    }

    /** One captured voice. */
    private static final class Track {
        final String name;
        final long startFrame;
        /**
         * The initial capacity is one second at 44100 Hz; add doubles both arrays together when
         * they are full.
         */
        float[] samples = new float[44100];
        float[] gains = new float[44100];
        int length;
        int underrunsAtStart = -1;
        int underruns;

        Track(String name, long startFrame) {
            this.name = name;
            this.startFrame = startFrame;
        }

        void add(float s, float g) {
            if (length == samples.length) {
                samples = Arrays.copyOf(samples, length * 2);
                gains = Arrays.copyOf(gains, length * 2);
            }
            samples[length] = s;
            gains[length++] = g;
        }
    }

    /** Whether a recording window is open. */
    public static boolean recording() {
        return on;
    }

    /**
     * Opens a recording window of {@code seconds}. When the window closes the files are
     * written, and {@code whenWritten} then receives their directory on the client thread.
     */
    public static synchronized boolean start(double seconds, String label, Consumer<Path> whenWritten) {
        if (on) {
            return false;
        }
        TRACKS.clear();
        // Characters outside [A-Za-z0-9_.-] become "_" so the label can be used in a directory
        // name, e.g. "my sound!" gives "my_sound_".
        SoundRecorder.label = label.replaceAll("[^A-Za-z0-9_.-]", "_");
        done = whenWritten;
        startNanos = System.nanoTime();
        // The window length is in nanoseconds, e.g. 2.5 s gives endNanos = startNanos +
        // 2_500_000_000.
        endNanos = startNanos + (long) (seconds * 1e9);
        on = true;
        return true;
    }

    private static long frameNow() {
        // Frames at 44100 Hz since the window opened, e.g. 0.5 s after start gives frame 22050.
        return (long) ((System.nanoTime() - startNanos) * 1e-9 * 44100.0);
    }

    /** Appends the PCM a stream just handed to the engine, with the gain it is heard at. */
    static synchronized void tap(SynthStream stream, ByteBuffer pcm, float gain) {
        if (!on) {
            return;
        }
        Track t = TRACKS.computeIfAbsent(stream, s -> new Track(stream.name(), frameNow()));
        // The underrun count at the first tap is the baseline, so the stored count covers only
        // this window.
        if (t.underrunsAtStart < 0) {
            t.underrunsAtStart = stream.underruns();
        }
        t.underruns = stream.underruns() - t.underrunsAtStart;
        // Decodes 16-bit samples in the buffer's own byte order; an odd trailing byte is left
        // unread. Dividing by 32767 maps to about [-1, 1].
        while (pcm.remaining() >= 2) {
            t.add(pcm.getShort() / (float) Short.MAX_VALUE, gain);
        }
    }

    /** Appends a whole sound that plays once from a buffer. */
    public static synchronized void oneShot(String name, float[] samples, float gain) {
        if (!on) {
            return;
        }
        Track t = new Track(name, frameNow());
        for (float s : samples) {
            t.add(s, gain);
        }
        TRACKS.put(new Object(), t);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The window is only checked on client ticks, so it closes on the first tick after
        // endNanos.
        if (!on || System.nanoTime() < endNanos) {
            return;
        }
        final List<Track> tracks;
        final String name;
        final Consumer<Path> then;
        // Under the same lock as tap and oneShot, so nothing can be added between the copy and the
        // clear.
        synchronized (SoundRecorder.class) {
            on = false;
            tracks = new ArrayList<>(TRACKS.values());
            TRACKS.clear();
            name = label;
            then = done;
        }
        Path dir = Path.of(System.getProperty("user.home"), ".mcmod", "exports", "sound",
                name + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // the writing happens off the client thread, which is still driving the game
        Thread writer = new Thread(() -> write(dir, tracks, then), "AeroCore sound recorder");
        writer.setDaemon(true);
        writer.start();
    }

    private static void write(Path dir, List<Track> tracks, Consumer<Path> then) {
        try {
            Files.createDirectories(dir);
            // the mix spans every track at its own start frame; the cap guards the
            // allocation of the mix only, the track files are unaffected
            long end = 0;
            for (Track t : tracks) {
                end = Math.max(end, t.startFrame + t.length);
            }
            float[] mix = new float[(int) Math.min(end, Integer.MAX_VALUE - 8)];
            StringBuilder index = new StringBuilder("[\n");
            Map<String, Integer> names = new LinkedHashMap<>();
            for (Track t : tracks) {
                String base = t.name.replaceAll("[^A-Za-z0-9_.-]", "_");
                // Repeated names are numbered from the second one on, e.g. "a.wav", "a_2.wav",
                // "a_3.wav".
                int k = names.merge(base, 1, Integer::sum);
                String file = (k == 1 ? base : base + "_" + k) + ".wav";
                Wav.write(dir.resolve(file), Arrays.copyOf(t.samples, t.length), 44100);
                double sumGain = 0;
                for (int i = 0; i < t.length; i++) {
                    // Frames past the capped mix length still go to the track file and the gain
                    // mean, but not to the mix.
                    int at = (int) (t.startFrame + i);
                    if (at < mix.length) {
                        mix[at] += t.samples[i] * t.gains[i];
                    }
                    sumGain += t.gains[i];
                }
                // Longer than "[\n" means an entry is already written and needs a separator.
                if (index.length() > 2) {
                    index.append(",\n");
                }
                index.append(String.format(Locale.ROOT,
                        "  {\"file\": \"%s\", \"startS\": %.4f, \"seconds\": %.4f, "
                                + "\"meanGain\": %.4f, \"underruns\": %d}",
                        file,
                        t.startFrame / 44100.0,
                        t.length / 44100.0,
                        t.length == 0 ? 0.0 : sumGain / t.length,
                        Math.max(0, t.underruns)));
            }
            index.append("\n]\n");
            Wav.write(dir.resolve("mix.wav"), mix, 44100);
            Files.writeString(dir.resolve("index.json"), index);
            LOGGER.info("AeroCore sound recording: {} tracks written to {}", tracks.size(), dir);
            if (then != null) {
                // The callback runs on the client thread. It is skipped entirely when writing
                // fails.
                Minecraft.getInstance().execute(() -> then.accept(dir));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("AeroCore sound recording could not be written to {}", dir, e);
        }
    }
}
