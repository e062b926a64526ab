package dev.mcmod.aerocore.api.petroleum;

import java.util.EnumMap;
import java.util.Map;

/**
 * The crude blend arriving at the gate: a true-boiling-point distillation read
 * the way a lab reads it, as volume yields inside fixed boiling-range cuts,
 * plus the blend's API gravity, which is what gets measured and sets the
 * cuts' densities.
 *
 * @param name     stable id
 * @param api      API gravity (higher is lighter: condensate is over 50, bunker
 *                 fuel under 10)
 * @param sulfurWt sulfur of the blend, weight percent
 * @param volume   cut and volume fraction; cuts must add up to 1
 */
public record CrudeAssay(String name, double api, double sulfurWt, Map<CrudeAssay.Cut, Double> volume) {

    /** The cuts the column separates, each with its boiling range
     *  {@link Cut#fromC fromC to toC}. */
    public enum Cut {
        /**
         * Columns are fromC, toC, lightDensity and heavyDensity. Each toC is the next cut's fromC,
         * so massBoiledBelow counts no degree twice.
         */
        GAS(-160, 30, 550, 550), LIGHT_NAPHTHA(30, 90, 670, 680), HEAVY_NAPHTHA(90, 180, 750, 760),
        KEROSENE(180, 240, 800, 810), DIESEL(240, 350, 850, 860),
        VACUUM_GAS_OIL(350, 550, 920, 940), RESIDUE(550, 900, 1010, 1040);

        /** Boiling range of this cut, degrees Celsius. */
        public final double fromC, toC;
        /** Liquid density of this cut in an API 38 and in an API 22 blend,
         *  kg/m3, see {@link #cutDensity}. */
        public final double lightDensity, heavyDensity;

        Cut(double fromC, double toC, double lightDensity, double heavyDensity) {
            this.fromC = fromC;
            this.toC = toC;
            this.lightDensity = lightDensity;
            this.heavyDensity = heavyDensity;
        }
    }

    public CrudeAssay {
        // Map.copyOf gives an immutable map and rejects null keys or values. A cut that is absent
        // counts as zero.
        volume = Map.copyOf(volume);
        double sum = 0;
        for (Cut c : Cut.values()) sum += volume.getOrDefault(c, 0.0);
        if (Math.abs(sum - 1) > 1e-6) throw new IllegalArgumentException("Cut volumes must add up to 1, not " + sum);
    }

    /**
     * Values are assigned by declaration order of Cut, so reordering the enum reassigns the
     * assays' volumes.
     */
    private static Map<Cut, Double> cuts(double... v) {
        Map<Cut, Double> m = new EnumMap<>(Cut.class);
        for (int i = 0; i < v.length; i++) m.put(Cut.values()[i], v[i]);
        return m;
    }

    /** API 38, sweet. */
    public static final CrudeAssay LIGHT_SWEET = new CrudeAssay(
        "light_sweet", 38, 0.4, cuts(0.03, 0.08, 0.16, 0.12, 0.22, 0.28, 0.11));
    /** API 22, sour, with a large residue. */
    public static final CrudeAssay HEAVY_SOUR = new CrudeAssay(
        "heavy_sour", 22, 3.3, cuts(0.015, 0.04, 0.09, 0.09, 0.15, 0.24, 0.375));

    /** Specific gravity with respect to water, from API gravity. */
    public static double specificGravity(double api) {
        // API 10 gives 1.0, as water; API 38 gives 141.5 / 169.5 ≈ 0.835.
        return 141.5 / (api + 131.5);
    }

    /** The blend's liquid density, kg/m3. */
    public double densityKgM3() {
        // 999 kg/m3 is taken as the density of water.
        return specificGravity(api) * 999.0;
    }

    /** Liquid density of a cut, kg/m3: between its light and heavy values by
     *  where the blend's API lies between 38 and 22. */
    public double cutDensity(Cut c) {
        // A blend lighter than API 38 uses the light values and one heavier than API 22 the heavy
        // ones. At API 30, t = 0.5.
        double t = Math.clamp((38 - api) / 16, 0, 1);
        return c.lightDensity + t * (c.heavyDensity - c.lightDensity);
    }

    /** The cut's volume fraction of the crude. */
    public double volumeYield(Cut c) {
        return volume.getOrDefault(c, 0.0);
    }

    /** Mass yield, the volume yield re-weighted by {@link #cutDensity}, so a
     *  column's mass balance closes. */
    public double massYield(Cut c) {
        double total = 0;
        // Normalizing by the density-weighted total makes the mass yields sum to one. The total is
        // recomputed on every call.
        for (Cut k : Cut.values()) total += volumeYield(k) * cutDensity(k);
        return volumeYield(c) * cutDensity(c) / total;
    }

    /** Mass fraction boiling below a temperature, read off the cuts by the
     *  fraction of each cut's boiling range under it.
     *  @param celsius cut temperature, degrees Celsius */
    public double massBoiledBelow(double celsius) {
        double share = 0;
        for (Cut c : Cut.values())
            share += massYield(c) * Math.clamp((celsius - c.fromC) / (c.toC - c.fromC), 0, 1);
        return share;
    }
}
