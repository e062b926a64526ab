package dev.mcmod.aerocore.api.acoustics;

import dev.mcmod.aerocore.api.ContactMaterial;

/**
 * Acoustic surface card: absorption coefficients in six octave bands, plus the material's
 * density, loss factor and whether it rings.
 */
public enum Surface {
    /**
     * Each table holds six values in BANDS order, starting at 125 Hz.
     */
    ROCK(new double[]{0.01, 0.01, 0.015, 0.02, 0.02, 0.02}, 2400, 0.01, true),
    STEEL(new double[]{0.01, 0.01, 0.01, 0.02, 0.02, 0.02}, 7850, 0.001, true),
    WOOD(new double[]{0.15, 0.11, 0.10, 0.07, 0.06, 0.07}, 600, 0.03, true),
    GLASS(new double[]{0.18, 0.06, 0.04, 0.03, 0.02, 0.02}, 2500, 0.002, true),
    WOOL(new double[]{0.08, 0.24, 0.57, 0.69, 0.71, 0.73}, 300, 0.30, false),
    SOIL(new double[]{0.15, 0.25, 0.40, 0.55, 0.60, 0.60}, 1500, 0.30, false),
    SAND(new double[]{0.15, 0.35, 0.40, 0.50, 0.55, 0.80}, 1600, 0.40, false),
    GRAVEL(new double[]{0.25, 0.60, 0.65, 0.70, 0.75, 0.80}, 1800, 0.30, false),
    SNOW(new double[]{0.45, 0.75, 0.90, 0.95, 0.95, 0.95}, 300, 0.50, false),
    ICE(new double[]{0.01, 0.01, 0.01, 0.02, 0.02, 0.02}, 917, 0.01, true),
    MUD(new double[]{0.05, 0.08, 0.10, 0.15, 0.20, 0.25}, 1700, 0.50, false),
    WATER(new double[]{0.008, 0.008, 0.013, 0.015, 0.020, 0.025}, 1000, 0.50, false),
    LEAVES(new double[]{0.03, 0.06, 0.11, 0.17, 0.27, 0.31}, 200, 0.40, false),
    /**
     * OPEN absorbs every band and has no mass. of() never returns it.
     */
    OPEN(new double[]{1, 1, 1, 1, 1, 1}, 0, 1, false);

    /** Octave band center frequencies backing the 6-band tables. */
    public static final double[] BANDS = {125, 250, 500, 1000, 2000, 4000};

    /**
     * The band array is stored as passed, not copied.
     */
    Surface(double[] absorption, double densityKgM3, double lossFactor, boolean rings) {
        this.absorption = absorption;
        this.densityKgM3 = densityKgM3;
        this.lossFactor = lossFactor;
        this.rings = rings;
    }

    /** Absorption in one octave band, 0 (reflect) .. 1 (absorb); the band index is clamped. */
    public double absorption(int band) { return absorption[Math.max(0, Math.min(absorption.length - 1, band))]; }

    /** Mid-frequency absorption shorthand (mean of 500 Hz and 1 kHz). */
    public double absorption() { return 0.5 * (absorption[2] + absorption[3]); }

    public double densityKgM3() { return densityKgM3; }

    public double lossFactor() { return lossFactor; }

    public boolean rings() { return rings; }

    /**
     * Material -> surface. Registered pairs in {@link ContactMaterial} map to their surface;
     * null and every unregistered pair fall back to {@link #ROCK}, a generic hard solid.
     */
    public static Surface of(ContactMaterial m) {
        // null maps the same way as an unregistered pair.
        if (m == null) return ROCK;
        // Pairs are compared with equals, so an equal instance built elsewhere maps the same way.
        // The first match wins.
        if (m.equals(ContactMaterial.STEEL_ON_STEEL)) return STEEL;
        if (m.equals(ContactMaterial.STEEL_ON_WOOD)) return WOOD;
        if (m.equals(ContactMaterial.STEEL_ON_ICE)) return ICE;
        if (m.equals(ContactMaterial.STEEL_ON_SAND)) return SAND;
        if (m.equals(ContactMaterial.STEEL_ON_GRAVEL)) return GRAVEL;
        if (m.equals(ContactMaterial.STEEL_ON_SOIL)) return SOIL;
        if (m.equals(ContactMaterial.STEEL_ON_MUD)) return MUD;
        if (m.equals(ContactMaterial.STEEL_ON_SNOW)) return SNOW;
        if (m.equals(ContactMaterial.STEEL_ON_WOOL)) return WOOL;
        if (m.equals(ContactMaterial.STEEL_ON_GLASS)) return GLASS;
        // Unregistered pairs default to a generic hard solid, not OPEN.
        return ROCK;
    }

    /**
     * Indexes 2 and 3 are the 500 Hz and 1 kHz bands that absorption() averages.
     */
    private final double[] absorption;
    private final double densityKgM3;
    private final double lossFactor;

    /** Whether this surface rings as a stiff resonant body rather than only absorbing. */
    private final boolean rings;
}
