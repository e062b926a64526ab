package dev.mcmod.aerocore.neoforge.client;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters for the part renderer, summarised and reset by {@link #report(int)}.
 */
public final class PartStats {
    private PartStats() {
    }

    /**
     * The bake counters are atomics because baked and queued update them without taking the class
     * lock.
     */
    private static final AtomicInteger BAKES = new AtomicInteger();
    private static final AtomicInteger QUEUED = new AtomicInteger();
    private static final AtomicLong BAKE_NANOS = new AtomicLong();
    /**
     * These are guarded by the class lock; every method that touches them is synchronized.
     */
    private static long quads;
    private static long types;
    private static long emitNanos;
    private static long flushes;
    private static long calls;
    private static long lampsHeld;
    private static long lampsDrawn;
    private static long lampNanos;

    /**
     * One flush of emitted parts.
     */
    static synchronized void drawn(int q, int t, long nanos) {
        quads += q;
        types += t;
        emitNanos += nanos;
        flushes++;
    }

    /**
     * Moving in or out of the bake queue.
     *
     * @param delta The change.
     */
    static void queued(int delta) {
        // The delta is positive when entering the queue and negative when leaving. report never
        // resets this, so it reads as a live count.
        QUEUED.addAndGet(delta);
    }

    /**
     * This batch's draw calls.
     *
     * @param n The GPU draw calls of the batch just emitted.
     */
    static synchronized void calls(int n) {
        calls += n;
    }

    /**
     * A mesh was baked.
     *
     * @param nanos How long the bake took.
     */
    static void baked(long nanos) {
        BAKES.incrementAndGet();
        BAKE_NANOS.addAndGet(nanos);
    }

    /**
     * Field lamps handled.
     *
     * @param held  How many were held.
     * @param drawn How many were drawn.
     * @param nanos How long it took.
     */
    static synchronized void fieldLamps(int held, int drawn, long nanos) {
        lampsHeld += held;
        lampsDrawn += drawn;
        lampNanos += nanos;
    }

    /**
     * Summarises the counters and resets them.
     *
     * @param frames The frames since the last report, for the per-frame numbers.
     * @return The summary.
     */
    public static synchronized String report(int frames) {
        // Zero or negative frame counts are treated as one, avoiding division by zero. Per-frame
        // counts use integer division: 1000 quads over 3 frames reports 333.
        int f = Math.max(1, frames);
        String s = String.format(
                Locale.ROOT,
                "parts %d quads, %d render types and %d GPU draw calls per frame," +
                        " %.2f ms emitting per frame; %d meshes baked (%.0f ms each), %d waiting",
                quads / f,
                types / f,
                calls / f,
                emitNanos / 1e6 / f,
                BAKES.get(),
                BAKES.get() == 0
                        ? 0.0
                        : BAKE_NANOS.get() / 1e6 / BAKES.get(),
                QUEUED.get()
        );

        // The field light summary is added only if any lamp was held in the period.
        if (lampsHeld > 0) {
            s += String.format(
                    Locale.ROOT,
                    "; field lights %d held, %d drawn, %.3f ms per frame",
                    lampsHeld / f,
                    lampsDrawn / f,
                    lampNanos / 1e6 / f
            );
        }

        lampNanos = lampsDrawn = lampsHeld = 0;
        calls = flushes = emitNanos = types = quads = 0;
        // QUEUED is left untouched because it is a live count, not a per-period total.
        BAKES.set(0);
        BAKE_NANOS.set(0);

        return s;
    }
}
