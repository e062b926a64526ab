package dev.mcmod.aerocore.api.light;

import dev.mcmod.aerocore.api.Vec3d;

/**
 * A directional electric lamp for the field: a horizontal (azimuth) and
 * vertical (elevation) angle of coverage about an aim axis, with optional
 * colour sectors and a signal pattern.
 */
public record FieldLamp(
    Vec3d at,
    Vec3d axis,              // beam heading
    double horizontalDeg,    // full azimuth spread, 360 = omni
    double verticalDeg,      // full elevation spread about the aim line
    double elevationDeg,     // nominal elevation of the beam centre
    double intensityCd,      // peak candela
    int argb,                // base colour
    SectorColours colours,   // optional colour sectors
    LightSignal signal,
    int circuit,
    double lensM) {

  /** Width in degrees of the fade beyond each beam bound. */
  public static final double FEATHER_DEG = 5.0;

  /**
   * The constructor is written out in full so the axis and signal can be replaced before the
   * fields are set.
   */
  public FieldLamp(Vec3d at, Vec3d axis, double horizontalDeg, double verticalDeg,
                   double elevationDeg, double intensityCd, int argb,
                   SectorColours colours, LightSignal signal, int circuit, double lensM) {
    // An axis shorter than about 1e-9 has no usable direction.
    if (axis.lengthSquared() < 1e-18) {
      throw new IllegalArgumentException("A field lamp needs an axis");
    }
    // The negated form also rejects NaN. Zero intensity is allowed.
    if (!(intensityCd >= 0.0 && lensM > 0.0 && horizontalDeg > 0.0 && verticalDeg > 0.0)) {
      throw new IllegalArgumentException("A field lamp needs a positive beam, lens and intensity");
    }
    // The axis is stored as a unit vector.
    axis = axis.normalized();
    // A null signal becomes steady. A null colours stays null and means the base colour.
    if (signal == null) signal = LightSignal.steady();
    this.at = at;
    this.axis = axis;
    this.horizontalDeg = horizontalDeg;
    this.verticalDeg = verticalDeg;
    this.elevationDeg = elevationDeg;
    this.intensityCd = intensityCd;
    this.argb = argb;
    this.colours = colours;
    this.signal = signal;
    this.circuit = circuit;
    this.lensM = lensM;
  }

  /** An omnidirectional steady lamp. */
  public static FieldLamp omni(Vec3d at, double intensityCd, int argb,
                               int circuit, double lensM) {
    // A full 360 skips the azimuth test, and 180 about an elevation of zero spans every elevation.
    return new FieldLamp(at, Vec3d.X, 360.0, 180.0, 0.0, intensityCd, argb,
        null, LightSignal.steady(), circuit, lensM);
  }

  /** A directional steady lamp aimed along {@code axis}. */
  public static FieldLamp beam(Vec3d at, Vec3d axis, double horizontalDeg,
                               double verticalDeg, double elevationDeg,
                               double intensityCd, int argb, int circuit, double lensM) {
    return new FieldLamp(at, axis, horizontalDeg, verticalDeg, elevationDeg,
        intensityCd, argb, null, LightSignal.steady(), circuit, lensM);
  }

  public FieldLamp with(LightSignal s) {
    return new FieldLamp(at, axis, horizontalDeg, verticalDeg, elevationDeg,
        intensityCd, argb, colours, s, circuit, lensM);
  }

  public FieldLamp with(SectorColours c) {
    return new FieldLamp(at, axis, horizontalDeg, verticalDeg, elevationDeg,
        intensityCd, argb, c, signal, circuit, lensM);
  }

  // ── Geometry ──

  /** Azimuth of the eye about the vertical axis, measured off the beam, rad. */
  public double azimuthOff(Vec3d toEye) {
    // Only the x and z parts of the axis count. Vertical aim comes from elevationDeg.
    double a = Math.atan2(axis.z(), axis.x());
    double b = Math.atan2(toEye.z(), toEye.x());
    double d = a - b;
    // The difference is wrapped into -π..π, so a bearing just across the seam still reads as
    // small.
    return Math.atan2(Math.sin(d), Math.cos(d));
  }

  /** Elevation of the eye above the horizontal, rad. */
  public static double elevation(Vec3d toEye) {
    return Math.atan2(toEye.y(), Math.hypot(toEye.x(), toEye.z()));
  }

  /** Geometric coverage, 0..1, with a short penumbra at each bound. */
  public double coverage(Vec3d toEye) {
    double h = 1.0;
    // 360 or more counts as omnidirectional.
    if (horizontalDeg < 360.0) {
      h = fade(Math.abs(Math.toDegrees(azimuthOff(toEye))), horizontalDeg / 2.0);
    }
    // Outside the azimuth fade, the elevation test is skipped.
    if (h <= 0.0) return 0.0;
    double e = Math.toDegrees(elevation(toEye)) - elevationDeg;
    return h * fade(Math.abs(e), verticalDeg / 2.0);
  }

  /** The colour at this moment towards this eye. */
  public int colour(Vec3d toEye, double timeS) {
    int c = colours == null ? argb : colours.colour(azimuthOff(toEye), elevation(toEye));
    return signal.colour(timeS, c);
  }

  private static double fade(double offDeg, double halfDeg) {
    if (offDeg <= halfDeg) return 1.0;
    // With a half-width of 30 and an offset of 32, this gives 1 - 2/5 = 0.6; from 35 onwards it is
    // zero.
    return Math.max(0.0, 1.0 - (offDeg - halfDeg) / FEATHER_DEG);
  }
}
