package dev.mcmod.aerocore.api.acoustics;

/**
 * Propeller, rotor and marine-propulsion sound as a live {@link Voice}.
 *
 * <p>Propellers and rotors produce a pulse per blade pass that sharpens with tip Mach number,
 * a broadband swish whose brightness follows tip Mach, and a blade slap whose depth the host
 * pushes. Marine propulsion is a blade-rate hum over brown noise, plus high-passed cavitation
 * hiss scaled by the cavitation intensity.
 *
 * <p>The host pushes the current state with {@link #set(State)} when it changes; rendering
 * smooths the rotation rate sample by sample, so the audio follows an RPM ramp smoothly.
 */
public final class RotorNoise implements Voice {

    public enum Kind { PROPELLER, ROTOR, MARINE }

    /**
     * @param blades     blade count.
     * @param diameterM  rotor diameter (m).
     * @param seed       stable noise seed.
     */
    public record Spec(Kind kind, int blades, double diameterM, long seed) {}

    /**
     * The pushed state.
     *
     * @param revPerS   signed rotational rate (rev/s); only its magnitude is used.
     * @param powerW    shaft power (W).
     * @param slap      0..1 blade-slap depth, re-latched on each blade pass.
     * @param cavitation 0..1 cavitation intensity (marine).
     */
    public record State(double revPerS, double powerW, double slap, double cavitation) {
        public static final State STILL = new State(0, 0, 0, 0);
    }

    public RotorNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public Spec spec() { return spec; }

    /**
     * A null state is ignored, so the last pushed state keeps playing.
     */
    public void set(State state) { if (state != null) this.state = state; }

    /** Blade-tip Mach number at {@code revPerS}, with a 343 m/s speed of sound. */
    public static double tipMach(Spec spec, double revPerS) {
        // Example: a 2 m rotor at 50 rev/s has a tip speed of π·2·50 ≈ 314 m/s, which is about
        // Mach 0.92.
        return Math.PI * spec.diameterM() * Math.abs(revPerS)
                / 343.0;
    }

    /**
     * Broadband sound power level (dB); -100 when the rotor is nearly still. Marine levels
     * follow shaft power and cavitation, air levels follow power, tip Mach and slap.
     */
    public static double soundPowerDb(Spec spec, State state) {
        // Below 0.2 rev/s the -100 dB floor marks the rotor as silent.
        if (Math.abs(state.revPerS()) < 0.2) return -100;
        if (spec.kind() == Kind.MARINE) {
            // 100 kW gives 120 dB, and shaft power under 100 W is held at 90 dB. Cavitation adds
            // 20 dB per unit and is not clamped here.
            return 120 + 10 * Math.log10(Math.max(0.001, state.powerW() / 100_000.0))
                    + 20 * Math.max(0.0, state.cavitation());
        }
        // Shaft power plus a term from diameter and rotation rate, then a tip-Mach term
        // referenced to Mach 0.6 and a slap bonus.
        double kw = Math.max(0.05, state.powerW() / 1000.0
                + 0.02 * spec.diameterM() * Math.abs(state.revPerS()));
        double mach = tipMach(spec, state.revPerS());
        // Example: 1 kW at tip Mach 0.6 without slap gives 92 dB. Each doubling of tip Mach adds
        // about 18 dB.
        return 10 * Math.log10(kw) + 92 + 60 * Math.log10(Math.max(0.05, mach) / 0.6)
                + 6 * Math.clamp(state.slap(), 0.0, 1.0);
    }

    @Override
    public void render(float[] out, int offset, int frames) {
        // Read the volatile field once, so a whole block renders against one State even if set()
        // runs meanwhile.
        State s = state;
        double follow = Dsp.smoothing(0.10);            // per-sample smoothing toward the pushed rate
        // A blade count below 1 renders as a single blade.
        int blades = Math.max(1, spec.blades());
        for (int i = 0; i < frames; i++) {
            // One-pole glide toward the pushed magnitude. rev starts at 0, so a new voice spins up
            // rather than jumping.
            rev += (Math.abs(s.revPerS()) - rev) * follow;
            double bpf = blades * rev;                   // blade-passing frequency (Hz)
            double beforePhase = phase;
            phase += bpf / 44100.0;                      // 44.1 kHz output
            // Phase stays in [0, 1). The slap latch below detects the wrap because the phase
            // drops.
            phase -= Math.floor(phase);
            double mach = tipMach(spec, rev);
            double sample;
            if (spec.kind() == Kind.MARINE) {
                // Blade-rate hum over brown noise, plus cavitation hiss scaled by intensity.
                sample = body.process(Math.sin(2 * Math.PI * phase) * 0.6
                        + noise.brown() * 0.8);
                sample += cavitate.process(noise.white()) * Math.clamp(s.cavitation(), 0.0, 1.0) * 0.8;
            } else {
                // Periodic loading: one pulse per blade pass, sharper at higher tip Mach.
                double tonal = 2.0 + 10.0 * Math.min(1.0, mach);
                // Equals 1 at phase 0 and falls to exp(-2·tonal) at phase 0.5. That is about 0.018
                // at tonal 2, so the pulse narrows as Mach rises.
                double periodic = Math.exp(-tonal * (1 - Math.cos(2 * Math.PI * phase)));
                // Broadband swish, brighter at higher tip Mach.
                if ((retune -= 1) <= 0) {
                    retune = 64.0;
                    swish.tune(Math.min(6000.0, 200.0 + 3000.0 * mach), 0.5);
                }
                swish.process(noise.white());
                sample = 1.2 * (periodic - 0.15) + swish.band
                        * (0.5 + 0.5 * periodic) * 0.4;
                // Blade slap: re-latched on each blade pass, then decays.
                if (phase < beforePhase && s.slap() > 0.0) {
                    slapEnv = Math.clamp(s.slap(), 0.0, 1.0);
                }
                // Half-life is about 99 samples, roughly 2.2 ms at 44.1 kHz.
                slapEnv *= 0.993;
                sample += slapEnv * noise.white() * 1.5;
            }
            // Output fades in linearly up to 2 rev/s, so a stopped rotor is silent once rev has
            // decayed.
            out[offset + i] = (float) Dsp.softClip(sample * 0.5 * Math.min(1.0, rev / 2.0));
        }
    }

    private final Spec spec;
    private volatile State state = State.STILL;
    private final Noise noise;
    private final Filters.Svf swish = new Filters.Svf(800, 0.6);   // retuned every 64 samples, never per-sample
    private final Filters.Biquad body = Filters.Biquad.lowpass(1200, 0.7);
    private final Filters.Biquad cavitate = Filters.Biquad.highpass(2500, 0.7);
    private double rev;
    private double phase;
    private double slapEnv;
    private double retune;
}
