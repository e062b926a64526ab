package dev.mcmod.aerocore.api.acoustics;

import java.util.Arrays;

/**
 * A circular float delay buffer with fractional (cubic-interpolated) reads — the primitive behind the comb and the
 * allpass.
 *
 * <p>The buffer length is a power of two so the wrap is a mask, and it is padded by 4 samples so cubic
 * interpolation has its neighbours.
 */
public final class DelayLine {

    private final float[] buffer;
    private final int mask;
    private int write;

    public DelayLine(int maxSamples) {
        // Example: maxSamples 100 → 104 − 1 = 103 → 64 → 128. An exact power of two is kept: 60 →
        // 63 → 32 → 64.
        int n = Integer.highestOneBit(Math.max(4, maxSamples + 4) - 1) << 1; // next power of two ≥ max+4
        this.buffer = new float[n];
        this.mask = n - 1;
    }

    public int capacity() {
        // Can exceed the requested maximum; a request of 100 gives 124.
        return buffer.length - 4;
    }

    /** Write the sample that delay 1 will read on the next pass. */
    public void write(double x) {
        buffer[write] = (float) x;
        write = (write + 1) & mask;
    }

    /**
     * Read the sample {@code delay} samples back, cubic-Hermite interpolated. Delay is clamped to
     * [1, capacity()], not wrapped.
     */
    public double read(double delay) {
        // At the largest delay, at(i + 2) is n − 2 steps back, still inside the buffer.
        double d = Math.max(1, Math.min(capacity(), delay));
        int i = (int) Math.floor(d);
        double f = d - i;
        // write points at the slot the NEXT write will overwrite; the newest written sample (what delay 1 must
        // return) sits one slot behind it.
        double xm1 = at(i - 1), x0 = at(i), x1 = at(i + 1), x2 = at(i + 2);
        // 4-point Hermite
        double c1 = 0.5 * (x1 - xm1);
        double c2 = xm1 - 2.5 * x0 + 2 * x1 - 0.5 * x2;
        double c3 = 0.5 * (x2 - xm1) + 1.5 * (x0 - x1);
        return ((c3 * f + c2) * f + c1) * f + x0;
    }

    /** The sample {@code steps} writes back from the current head (at least 1). */
    private double at(int steps) {
        // Masking a negative index wraps it correctly because the length is a power of two. The
        // floor of 1 makes xm1 equal x0 at delay 1.
        return buffer[((write - Math.max(1, steps)) & mask)];
    }

    /** Feedback comb: returns the delayed sample y and writes x + feedback·y. */
    public double comb(double x, double delay, double feedback) {
        // Read before write, so the feedback uses the delayed sample, not the one being written.
        double y = read(delay);
        write(x + feedback * y);
        return y;
    }

    /** The Schroeder allpass: flat magnitude, smeared phase, so it diffuses a signal without colouring it. */
    public double allpass(double x, double delay, double g) {
        double d = read(delay);
        double v = x + g * d;
        write(v);
        return d - g * v;
    }

    public void clear() {
        Arrays.fill(buffer, 0f);
    }
}
