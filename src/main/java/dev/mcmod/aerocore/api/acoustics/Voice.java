package dev.mcmod.aerocore.api.acoustics;

import java.util.Arrays;

/**
 * One sound producer, rendered as mono float samples at {@link #RATE}.
 */
public interface Voice {

    /** Sample rate, Hz. */
    int RATE = 44_100;

    /** Writes {@code n} mono samples starting at {@code offset}. */
    void render(float[] out, int offset, int n);

    /** A voice that says nothing. */
    Voice SILENT = (out, offset, n) -> Arrays.fill(out, offset, offset + n, 0f);

    /** Renders {@code seconds} of output into a fresh buffer, block by block. */
    static float[] render(Voice voice, double seconds) {
        float[] out = new float[(int) Math.round(seconds * RATE)];
        final int block = 1024;
        for (int i = 0; i < out.length; i += block)
            voice.render(out, i, Math.min(block, out.length - i));
        return out;
    }
}
