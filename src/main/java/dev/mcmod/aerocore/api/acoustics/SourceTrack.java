package dev.mcmod.aerocore.api.acoustics;

import java.util.List;

/**
 * Retarded-time emission history: a bounded ring of (time, position) samples from which
 * delayed queries read, so the perceived position and Doppler follow the source's motion
 * history rather than its instantaneous state.
 */
public final class SourceTrack {

    /** Maximum number of recorded samples; the oldest drops on overflow. */
    public static final int CAPACITY = 121;

    /** Segments implying a speed above this (m/s) are treated as discontinuities, not motion. */
    public static final double JUMP_MPS = 3000.0;

    private final double[] times = new double[CAPACITY];
    private final dev.mcmod.aerocore.api.Vec3d[] positions = new dev.mcmod.aerocore.api.Vec3d[CAPACITY];
    private int count;
    private double lastNow = Double.NaN;

    /** Record one emission; a same-or-older timestamp overwrites the newest position, the
     * oldest drops on overflow. */
    public void record(double time, dev.mcmod.aerocore.api.Vec3d position) {
        // Keeps times strictly increasing, which the velocity estimate and the segment durations
        // in foldArrives rely on. The older timestamp itself is discarded.
        if (count > 0 && time <= times[count - 1]) {
            positions[count - 1] = position;
            return;
        }
        // When the ring is full, everything shifts down one slot rather than wrapping, so index 0
        // stays the oldest.
        if (count == CAPACITY) {
            System.arraycopy(times, 1, times, 0, CAPACITY - 1);
            System.arraycopy(positions, 1, positions, 0, CAPACITY - 1);
            count--;
        }
        times[count] = time;
        positions[count] = position;
        count++;
    }

    public int size() { return count; }

    public dev.mcmod.aerocore.api.Vec3d latest() {
        return count == 0 ? null : positions[count - 1];
    }

    /**
     * One hearing of the source at the listener. {@code doppler} is the frequency ratio,
     * bounded to [0.125, 8]. {@code boom} is true when a Mach-cone fold arrived between the
     * previous and the current delayed query; the first query never reports one.
     */
    public record Hearing(int arrivals, dev.mcmod.aerocore.api.Vec3d apparent, double delayS,
                          double distanceM, double doppler, dev.mcmod.aerocore.api.Vec3d sourceVelocity,
                          boolean boom) {
        public boolean heard() { return arrivals > 0; }
    }

    public Hearing hear(dev.mcmod.aerocore.api.Vec3d listener, dev.mcmod.aerocore.api.Vec3d listenerVelocity,
                        double now, double soundMps, boolean delay, boolean doppler) {
        if (count == 0) {
            return new Hearing(0, listener, 0, 0, 1, dev.mcmod.aerocore.api.Vec3d.ZERO, false);
        }
        dev.mcmod.aerocore.api.Vec3d here = positions[count - 1];
        // Velocity comes from the last two samples only. With a single sample the source is
        // treated as still.
        dev.mcmod.aerocore.api.Vec3d velocity = count >= 2
                ? here.subtract(positions[count - 2]).scale(1.0 / Math.max(1e-6, times[count - 1] - times[count - 2]))
                : dev.mcmod.aerocore.api.Vec3d.ZERO;
        if (!delay) {
            // Without delay the newest position is heard instantaneously.
            double f = doppler
                    ? clampDoppler(Propagation.doppler(velocity, listenerVelocity,
                    listener.subtract(here), soundMps)) : 1.0;
            return new Hearing(1, here, 0, listener.subtract(here).length(), f, velocity, false);
        }
        // A delayed query needs at least one segment to solve along.
        if (count < 2) {
            return new Hearing(0, here, 0, listener.subtract(here).length(), 1, velocity, false);
        }
        // Extend the track to now along the last velocity so the newest emissions can be solved.
        boolean extended = now > times[count - 1] + 1e-9;
        if (extended) {
            // Temporary sample at now. It is removed again below, after both the emission solve
            // and the fold check have seen it.
            record(now, here.add(velocity.scale(now - times[count - 1])));
        }
        List<Propagation.Emission> emissions =
                Propagation.emissions(times, positions, count, listener, now, soundMps);
        // Must run before the extrapolated sample is dropped, since foldArrives walks count
        // samples. A NaN lastNow (first query or after clear) never reports a boom.
        boolean boom = !Double.isNaN(lastNow) && foldArrives(listener, lastNow, now, soundMps);
        if (extended) count--;   // drop the extrapolated sample again
        // Advanced even when nothing arrives, so the next query checks only the interval since
        // this one.
        lastNow = now;
        int arrivals = emissions.size();
        if (arrivals == 0) {
            return new Hearing(0, here, 0, listener.subtract(here).length(), 1, velocity, false);
        }
        // The first listed emission sets the apparent position, delay and Doppler.
        Propagation.Emission newest = emissions.getFirst();
        double f = doppler
                ? clampDoppler(Propagation.doppler(newest.velocity(), listenerVelocity,
                listener.subtract(newest.position()), soundMps)) : 1.0;
        return new Hearing(arrivals, newest.position(), newest.delayS(now),
                newest.distanceM(), f, newest.velocity(), boom);
    }

    /**
     * Did a Mach-cone fold of the recorded path reach the listener in ({@code after},
     * {@code upTo}]? A fold starts where consecutive segments switch from supersonic to
     * subsonic approach, or inside a segment that does so.
     */
    private boolean foldArrives(dev.mcmod.aerocore.api.Vec3d listener, double after, double upTo, double c) {
        double before = Double.NaN;
        for (int k = 0; k + 1 < count; k++) {
            double dt = times[k + 1] - times[k];
            dev.mcmod.aerocore.api.Vec3d d = positions[k + 1].subtract(positions[k]);   // chord A→B (A emitted first)
            dev.mcmod.aerocore.api.Vec3d u = listener.subtract(positions[k]);
            double len = d.length();
            // Example: 60 m in 0.02 s (3000 m/s) still counts as motion, while 61 m splices.
            // Resetting before keeps a fold from spanning the gap.
            if (!(dt > 0) || len > JUMP_MPS * dt) { before = Double.NaN; continue; }   // discontinuity splice
            // Negative when the source closes on the listener faster than sound.
            double start = dt - closing(u, d) / c;                 // at the chord start
            double end = dt - closing(u.subtract(d), d) / c;       // at the chord end
            double fold = Double.NaN;
            if (before < 0 && start >= 0) {
                fold = times[k] + u.length() / c;                  // fold at the segment start
            } else if (start < 0 && end >= 0) {
                // Point on the chord where the Mach cone passes the listener, clamped to the chord.
                double along = u.dot(d) / len;
                double across = u.subtract(d.scale(along / len)).length();
                // Above 1 here: start < 0 needs the closing distance, at most len, to exceed c·dt,
                // so the square root below is real.
                double mach = len / (c * dt);
                // The cone passes the listener across/√(M²−1) before the foot of the
                // perpendicular. The result is clamped to the chord.
                double alpha = Math.clamp((along - across / Math.sqrt(mach * mach - 1)) / len, 0, 1);
                // Emission time at the fold point plus the travel time from there.
                fold = times[k] + alpha * dt + u.subtract(d.scale(alpha)).length() / c;
            }
            // A NaN fold fails both comparisons, so segments without a fold never report.
            if (fold > after && fold <= upTo) return true;
            before = end;
        }
        return false;
    }

    /** Distance the chord {@code d} closes on a listener at offset {@code u}. */
    private static double closing(dev.mcmod.aerocore.api.Vec3d u, dev.mcmod.aerocore.api.Vec3d d) {
        double r = u.length();
        // A listener at the chord start gets zero closing instead of a division by zero.
        return r < 1e-9 ? 0 : u.dot(d) / r;
    }

    /** Doppler ratio bounded to [0.125, 8]; non-finite or non-positive ratios give 8. */
    static double clampDoppler(double derived) {
        // Non-positive or non-finite ratios take the upper bound 8.
        return !Double.isFinite(derived) || derived <= 0 ? 8.0
                : Math.max(0.125, Math.min(8.0, derived));
    }

    /**
     * Stored samples are not erased. count 0 hides them, and the next record overwrites them.
     */
    public void clear() { count = 0; lastNow = Double.NaN; }
}
