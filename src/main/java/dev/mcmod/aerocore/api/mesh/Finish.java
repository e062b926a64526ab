package dev.mcmod.aerocore.api.mesh;

/**
 * A surface finish: an id and the edge length of its tile, in metres.
 */
public record Finish(String id, double tileM) {
    /** The tile's default edge, metres. */
    public static final double DEFAULT_TILE_M = 0.5;

    public Finish {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("A finish needs an id");
        // !(tileM > 0) also rejects NaN; the finite check rejects infinity.
        if (!(tileM > 0) || !Double.isFinite(tileM)) throw new IllegalArgumentException("A finish's tile must be a positive length");
    }

    /** {@code circumferenceM} rounded to a whole number of tiles, at least one, so a tile
     *  wrapped around it meets itself. */
    public static double snapped(double circumferenceM, double tileM) {
        // Example: circumference 3.1 with tile 0.5 gives 6 tiles, 3.0 m; circumference 0.1 rounds
        // to 0 tiles, raised to one, 0.5 m.
        return tileM * Math.max(1, Math.round(circumferenceM / tileM));
    }
}
