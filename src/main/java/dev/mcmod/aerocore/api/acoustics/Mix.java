package dev.mcmod.aerocore.api.acoustics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mixer voice: every per-sound gain change is a render-time ramp.
 *
 * <p>Gains are linearly ramped inside the buffers they change, so a vehicle's level can be
 * rewritten every tick without producing a discontinuity.
 */
public final class Mix implements Voice {

    /** One mixer input: the voice, its target gain, and the gain it is ramping from. */
    public static final class Input {
        private final Voice voice;
        private volatile float gain;
        /**
         * Read and written only inside render, so it needs no volatile.
         */
        private float now;
        private volatile boolean removed;

        Input(Voice voice, float gain) {
            this.voice = voice;
            this.gain = gain;
            this.now = gain;
        }

        public Voice voice() {
            return voice;
        }

        /** Target gain (committed value >= 0, non-finite becomes 0) — the caller's thread. */
        public void gain(double g) {
            this.gain = Double.isFinite(g) ? (float) Math.max(0.0, g) : 0.0f;
        }

        public float gain() {
            return gain;
        }

        /** Mark for detach — takes effect at the next render. */
        public void remove() {
            removed = true;
        }
    }

    /**
     * Copy-on-write iteration works on a snapshot, so removing inside the render loop and adding
     * from another thread don't disturb it; each removal copies the list.
     */
    private final List<Input> inputs = new CopyOnWriteArrayList<>();
    private float[] scratch = new float[0];

    /** Add a voice at {@code gain}; the returned handle is retained and driven by the emitter. */
    public Input add(Voice voice, double gain) {
        var in = new Input(voice, (float) Math.max(0.0, gain));
        inputs.add(in);
        return in;
    }

    public int size() {
        return inputs.size();
    }

    @Override
    public void render(float[] out, int offset, int n) {
        Arrays.fill(out, offset, offset + n, 0.0f);
        // Scratch only grows and is reused across renders.
        if (scratch.length < n) scratch = new float[n];
        for (var in : inputs) {
            if (in.removed) { inputs.remove(in); continue; }
            // The target is read once so a gain change mid-buffer cannot bend the ramp.
            float target = in.gain;
            float start = in.now;
            // Silent and still silent: skip mixing the voice in.
            if (target == 0.0f && start == 0.0f) {
                in.voice.render(scratch, 0, n);   // still pull: the voice's state must advance
                continue;
            }
            in.voice.render(scratch, 0, n);
            // The ramp lands exactly on the target at the last sample: start 0, target 1, n 4
            // gives 0.25, 0.5, 0.75, 1.0. With n = 0 the loop never runs.
            float step = (target - start) / n;
            for (int i = 0; i < n; i++) out[offset + i] += scratch[i] * (start + step * (i + 1));
            in.now = target;
        }
    }
}
