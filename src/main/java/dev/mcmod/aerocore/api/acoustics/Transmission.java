package dev.mcmod.aerocore.api.acoustics;

import java.util.List;

/**
 * Through-wall sound transmission from the mass law: R = 20·lg(m·f) − 47 dB, where m is the
 * surface density in kg/m² and f the frequency in Hz. Occlusion therefore comes from a wall's
 * surface density rather than an opaque/transparent flag.
 */
public final class Transmission {

    private Transmission() {}

    /** Mass-law loss (dB) of a solid wall of surface density {@code surfaceDensityKgM2},
     * evaluated at {@code frequencyHz}. Zero/negative surface density is an open hole (0 dB). */
    public static double massLawDb(double surfaceDensityKgM2, double frequencyHz) {
        if (!(surfaceDensityKgM2 > 0)) return 0;
        // Example: 10 kg/m² at 500 Hz gives 20·lg(5000) − 47 ≈ 27 dB. A frequency below 1 Hz is
        // evaluated at 1 Hz.
        double r0 = 20 * Math.log10(surfaceDensityKgM2 * Math.max(1, frequencyHz)) - 47;
        // Below m·f ≈ 224 the law would give a negative loss.
        return Math.max(0, r0);   // never amplify; an under-dense wall is just transparent
    }

    /** One panel of a composite wall: area (m²) and surface density (kg/m²). A zero-density
     * panel is an open port. */
    public record Element(double areaM2, double surfaceDensityKgM2) {
        /** An open hole of the given area. */
        public static Element opening(double areaM2) { return new Element(areaM2, 0); }
    }

    /**
     * Composite transmission: T = Σ(S·t) / ΣS, returned as a loss R = −10·lg(T); 0 dB when the
     * wall has no area. Openings therefore leak in proportion to their area.
     */
    public static double compositeDb(List<Element> wall, double frequencyHz) {
        double area = 0, tau = 0;
        for (Element e : wall) {
            // Panels with zero, negative or NaN area add neither area nor leakage.
            if (!(e.areaM2() > 0)) continue;
            double r = massLawDb(e.surfaceDensityKgM2(), frequencyHz);
            area += e.areaM2();
            // Example: 9 m² at 27 dB (t ≈ 0.002) plus a 1 m² opening gives T ≈ 1.018/10, so R ≈
            // 9.9 dB. The hole dominates.
            tau += e.areaM2() * Math.pow(10, -r / 10);   // area-weighted transmission t_i = 10^(-R_i/10)
        }
        // An empty wall gives 0 dB, full transmission.
        if (area <= 0 || tau <= 0) return 0;
        return -10 * Math.log10(tau / area);
    }

    /**
     * Linear gains through a wall: {@code gain} at 500 Hz, and {@code gainHf} as the 4 kHz gain
     * relative to {@code gain}, clamped to [0.001, 1].
     */
    public record Insulation(double gain, double gainHf) {
        /** Fully open envelope — passes the bed untouched. */
        public static final Insulation NONE = new Insulation(1, 1);
    }

    public static Insulation insulation(List<Element> wall) {
        double lo = Dsp.dbToGain(-compositeDb(wall, 500));
        double hi = Dsp.dbToGain(-compositeDb(wall, 4000));
        // The floor on lo avoids a division by zero. The clamp keeps the 4 kHz gain no higher than
        // the 500 Hz gain and no lower than 0.001 of it.
        return new Insulation(lo, Math.max(0.001, Math.min(1, hi / Math.max(lo, 1e-9))));
    }
}
