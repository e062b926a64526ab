package dev.mcmod.aerocore.api.light;

/**
 * Allard's law for a point light in fog: with the extinction coefficient fit
 * so that an object the MOR away sits at five percent contrast, the
 * illuminance at an eye is {@code E = I·exp(-k·d)/d²}.
 */
public final class Allard {

  /** Five percent: the contrast threshold at the MOR. */
  public static final double MOR_CONTRAST = 0.05;
  /** Night background luminance, cd/m². */
  public static final double NIGHT_BACKGROUND = 6.85;
  /** Daylight background luminance, cd/m². */
  public static final double DAY_BACKGROUND = 10000.0;

  private Allard() {}

  /** Extinction coefficient per metre so a {@code mor}-away object is at 5%. */
  public static double extinctionPerM(double mor) {
    if (!(mor > 0.0)) throw new IllegalArgumentException("Visibility must be positive");
    // -ln 0.05 is about 3.0, so a MOR of 1000 m gives about 0.0030 per metre.
    return -Math.log(MOR_CONTRAST) / mor;
  }

  /** Illuminance (lux) at {@code d} metres along the beam. */
  public static double illuminanceLux(double intensityCd, double d, double mor) {
    // Distance is clamped to 1 mm.
    double dd = Math.max(d, 0.001);  // the law is singular at the source
    return intensityCd * Math.exp(-extinctionPerM(mor) * dd) / (dd * dd);
  }

  /**
   * Threshold illuminance against background luminance:
   * {@code log10 E = -5.7 + 0.64·log10 L}, with L no darker than night.
   */
  public static double thresholdLux(double backgroundCdM2) {
    // At the night floor, log10 6.85 is about 0.836, giving a threshold near 6.8e-6 lux.
    double l = Math.max(backgroundCdM2, NIGHT_BACKGROUND);
    return Math.pow(10.0, -5.7 + 0.64 * Math.log10(l));
  }

  /**
   * Distance at which the beam is just visible: bisect Allard against the
   * threshold. Zero when the light is dark even at one metre.
   */
  public static double rangeM(double intensityCd, double mor, double thresholdLux) {
    // The negated test also treats a NaN intensity as dark.
    if (!(intensityCd > 0.0) || illuminanceLux(intensityCd, 1.0, mor) < thresholdLux) {
      return 0.0;
    }
    double lo = 1.0;
    double hi = 2.0;
    // Expand until below threshold, then bisect.
    while (illuminanceLux(intensityCd, hi, mor) >= thresholdLux) {
      lo = hi;
      hi *= 2.0;
    }
    // Sixty halvings narrow the bracket far below double precision.
    for (int i = 0; i < 60; i++) {
      double mid = 0.5 * (lo + hi);
      if (illuminanceLux(intensityCd, mid, mor) >= thresholdLux) lo = mid; else hi = mid;
    }
    return 0.5 * (lo + hi);
  }
}
