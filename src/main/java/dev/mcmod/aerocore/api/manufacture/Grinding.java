package dev.mcmod.aerocore.api.manufacture;

/**
 * Abrasive grinding: wearing stock away with bonded grit at a very high
 * surface speed, used because the cutting is too fine or the material too hard
 * for a lathe.
 *
 * <p>The removal rate is the work speed times the width and depth of cut, the
 * power is that rate times the specific grinding energy, and the wheel wears by
 * the removed volume over the grinding ratio. Surface, cylindrical, plunge and
 * centreless cycle times follow from the feeds.</p>
 */
public final class Grinding {

  private Grinding() {}

  /** The stock flow presented to the wheel, in m³/s. */
  public static double removalRate(double workSpeedMps, double widthM,
      double depthM) {
    positive(workSpeedMps, widthM, depthM);
    // Example: 0.3 m/s over a 20 mm width at 20 µm depth gives 1.2·10⁻⁷ m³/s.
    return workSpeedMps * widthM * depthM;
  }

  /**
   * The shaft power the cut needs at the wheel, against a specific energy.
   *
   * @return W
   */
  public static double powerW(double specificEnergyJPerM3,
      double removalM3PerS) {
    positive(specificEnergyJPerM3, 1, 1);
    // A negative removal rate clamps to zero power.
    return specificEnergyJPerM3 * Math.max(removalM3PerS, 0.0);
  }

  /**
   * The wheel wear along the way.
   *
   * @return the worn volume in cubic metres
   */
  public static double wheelWearM3(double removedM3, double grindingRatio) {
    positive(grindingRatio, 1, 1);
    // A grinding ratio of 50 wears 1 m³ of wheel per 50 m³ of work.
    return Math.max(removedM3, 0.0) / grindingRatio;
  }

  /**
   * The cycle time of a surface-grinding job.
   *
   * @param overtravelM the overrun at each end of a stroke
   * @return the cycle time in seconds
   */
  public static double surfaceS(double lengthM, double widthM,
      double stockM, double workSpeedMps, double crossfeedM,
      double infeedM, double overtravelM) {
    positive(workSpeedMps, crossfeedM, infeedM);
    // Speeds and feeds are checked first, so they throw even when a non-positive size returns
    // zero.
    if (lengthM <= 0 || widthM <= 0 || stockM <= 0)
      return 0.0;
    // The 1e-9 nudge keeps an exact ratio from rounding up, so 100 mm at a 10 mm crossfeed is 10
    // strokes, not 11.
    double strokes = Math.ceil(widthM / crossfeedM - 1.0e-9);
    // Same nudge: 0.1 mm of stock at a 0.02 mm infeed is 5 passes.
    double passes = Math.ceil(stockM / infeedM - 1.0e-9);
    // Every stroke travels the length plus the overtravel at both ends.
    return passes * strokes * (lengthM + 2.0 * Math.max(overtravelM, 0.0))
        / workSpeedMps;
  }

  /** The time to grind the stock around a work speed and an axial feed rate. */
  public static double cylindricalS(double lengthM, double diameterM,
      double stockM, double workSpeedMps, double axialFeedM,
      double infeedM) {
    positive(workSpeedMps, axialFeedM, infeedM);
    positive(diameterM, 1, 1);
    if (lengthM <= 0 || stockM <= 0)
      return 0.0;
    double passes = Math.ceil(stockM / infeedM - 1.0e-9);
    // Each pass sweeps the surface π·D·L at axial feed times work speed.
    return passes * Math.PI * diameterM * lengthM / (axialFeedM
        * workSpeedMps);
  }

  /** The plunge time: the stock at the infeed rate plus the spark-out. */
  public static double plungeS(double stockM, double infeedMps,
      double sparkOutS) {
    positive(infeedMps, 1, 1);
    // The spark-out is added as a fixed dwell. Negative stock or dwell clamps to zero.
    return Math.max(stockM, 0.0) / infeedMps + Math.max(sparkOutS, 0.0);
  }

  /**
   * A centreless through-feed: along the axis, under a regulating wheel tilted
   * to feed the work across the grinding wheel.
   * <pre>
   *     v_f = π · D_r · n_r · sin(α)
   * </pre>
   *
   * @param inclinationRad {@code α}, radians, from the horizontal
   * @return m/s
   */
  public static double throughfeedMps(double regulatingDiameterM,
      double regulatingRevPerS, double inclinationRad) {
    positive(regulatingDiameterM, regulatingRevPerS, 1);
    // An angle of 0 would give no feed, so the angle must lie strictly between 0 and 90 degrees.
    if (!(inclinationRad > 0 && inclinationRad < Math.PI / 2.0))
      throw new IllegalArgumentException(
          "Inclination between 0 and 90 degrees");
    // Example: a 0.3 m wheel at 0.5 rev/s tilted 3° gives π·0.3·0.5·0.0523 ≈ 0.0247 m/s.
    return Math.PI * regulatingDiameterM * regulatingRevPerS * Math.sin(
        inclinationRad);
  }

  /**
   * The time for a centreless batch.
   *
   * @return the time in seconds
   */
  public static double centrelessS(double pieceLengthM, int pieces,
      double wheelWidthM, double throughfeedMps) {
    positive(throughfeedMps, 1, 1);
    if (pieces <= 0)
      return 0.0;
    // The pieces run end to end, and the last one must clear the wheel width, so one width is
    // added.
    return (pieces * Math.max(pieceLengthM, 0.0) + Math.max(wheelWidthM,
        0.0)) / throughfeedMps;
  }

  /**
   * Written as a negated conjunction so that NaN fails the check as well.
   */
  private static void positive(double a, double b, double c) {
    if (!(a > 0.0 && b > 0.0 && c > 0.0))
      throw new IllegalArgumentException(
          "Speeds, feeds, sizes and energies must be positive");
  }
}
