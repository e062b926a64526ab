package dev.mcmod.aerocore.neoforge.client.sound;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.sounds.SoundEngineExecutor;

import org.slf4j.Logger;

/**
 * The one thread that renders live voices.
 *
 * <p>It keeps every registered {@link SynthStream} filled and, at most once every
 * {@link #PUMP_MS} milliseconds, queues a pump on the sound engine's executor that
 * refills the playing channels from their streams.
 */
final class SynthThread {

    private SynthThread() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The pump's period in milliseconds. */
    static final long PUMP_MS = 10;

    /**
     * Copy-on-write lets run iterate while other threads add streams, and lets run remove during
     * that iteration.
     */
    private static final List<SynthStream> STREAMS = new CopyOnWriteArrayList<>();
    private static final List<Channel> CHANNELS = new ArrayList<>();
    private static final AtomicBoolean PUMP_QUEUED = new AtomicBoolean();
    private static volatile long pumpPostedNanos;
    private static volatile Thread thread;

    /** Last pass's render time, in nanoseconds. */
    private static volatile long busyNanos;
    /** Passes since start. */
    private static volatile long loops;
    /** Fraction of recent time spent rendering, smoothed. */
    private static volatile double busyShare;

    /** Registers a stream for rendering. Called from {@link SynthInstance#getStream}. */
    static void add(SynthStream stream) {
        STREAMS.add(stream);
        // This unsynchronized check may race; start rechecks under its lock, so only one thread is
        // ever created.
        if (thread == null) {
            start();
        }
        wake();
    }

    /** Unparks the loop so it notices new work now. */
    static void wake() {
        Thread t = thread;
        if (t != null) {
            LockSupport.unpark(t);
        }
    }

    /** Registers a channel for the pump to refill. */
    static void playing(Channel channel) {
        if (!CHANNELS.contains(channel)) {
            CHANNELS.add(channel);
        }
    }

    /** How many streams are rendering. */
    static int streams() {
        return STREAMS.size();
    }

    /** Fraction of recent time spent rendering. */
    static double load() {
        // Reads 0 until the first pass has completed.
        return loops == 0 ? 0 : busyShare;
    }

    private static synchronized void start() {
        if (thread != null) {
            return;
        }
        Thread t = new Thread(SynthThread::run, "AeroCore synth");
        t.setDaemon(true);
        // slightly above normal priority
        t.setPriority(Thread.NORM_PRIORITY + 1);
        thread = t;
        t.start();
    }

    /** The pump, queued on the sound engine's own executor. */
    private static final Runnable PUMP = () -> {
        // Cleared first, so the next pump can be queued while this one is still refilling.
        PUMP_QUEUED.set(false);
        for (Iterator<Channel> it = CHANNELS.iterator(); it.hasNext(); ) {
            Channel c = it.next();
            try {
                // Stopped channels are dropped here. A channel that throws is dropped too, so it
                // is not retried on every pump.
                if (c.stopped()) {
                    it.remove();
                    continue;
                }
                // refills the channel's buffers from its stream
                c.updateStream();
            } catch (Throwable t) {
                it.remove();
                LOGGER.warn("AeroCore sound: could not refill a stream", t);
            }
        }
    };

    private static void run() {
        long nextPump = System.nanoTime();
        while (true) {
            try {
                long start = System.nanoTime();
                for (SynthStream s : STREAMS) {
                    if (s.closed()) {
                        STREAMS.remove(s);
                        continue;
                    }
                    s.fill();
                }
                long now = System.nanoTime();
                busyNanos = now - start;
                loops++;
                // An exponential average with weight 0.01; a pass of 2 ms or more counts as fully
                // busy. For example, a 1 ms pass pulls the share toward 0.5.
                busyShare += (Math.min(1.0, busyNanos / 2_000_000.0) - busyShare) * 0.01;

                if (now >= nextPump) {
                    // the next pump is due one period from now
                    nextPump = now + PUMP_MS * 1_000_000L;
                    SoundEngineExecutor executor = SoundHooks.executor();
                    // a pump queued more than 250 ms ago is taken as lost; clear the flag
                    // so pumping can resume
                    if (PUMP_QUEUED.get() && now - pumpPostedNanos > 250_000_000L) {
                        PUMP_QUEUED.set(false);
                    }
                    // Keeps at most one pump queued at a time, and none without streams or an
                    // engine executor.
                    if (executor != null && !STREAMS.isEmpty() && PUMP_QUEUED.compareAndSet(false, true)) {
                        pumpPostedNanos = now;
                        executor.execute(PUMP);
                    }
                }
                // wait briefly between passes; a wake() cuts the park short
                if (!Thread.interrupted()) {
                    LockSupport.parkNanos(200_000);
                }
                // Not cut short by wake, so a pass comes roughly every 1.2 ms plus render time.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // interrupted: go straight on to the next pass
            } catch (Throwable t) {
                // losing this thread silences every voice, so no exception gets to end it
                LOGGER.error("AeroCore synth thread", t);
                // Backs off 50 ms so a repeating error does not spin the loop.
                LockSupport.parkNanos(50_000_000);
            }
        }
    }
}
