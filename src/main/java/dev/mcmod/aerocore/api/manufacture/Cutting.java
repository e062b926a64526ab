package dev.mcmod.aerocore.api.manufacture;

/**
 * Machining: a material is a resistance to being sheared off as a chip, and the
 * machine has finitely much to push that chip off with.
 *
 * <p>The governing balance is the specific cutting energy {@code u} — the work to
 * remove a unit volume, in J/m³:</p>
 * <pre>
 *     P_mech = u · Q
 * </pre>
 * with {@code Q} the material removal rate. Only the fraction {@code η} of the
 * machine's power reaches the cut.</p>
 *
 * <p>Turning a part to finish diameter is a geometric time, not a material one:</p>
 * <pre>
 *     t = π · D · l / (f · v)
 * </pre>
 */
public final class Cutting {

  private Cutting() {}

  /** Total turn-down time. */
  public static double turnS(double lengthM, double diameterM,
      double speedMps, double feedM) {
    positive(speedMps, feedM, diameterM);
    // Example: D = 50 mm, l = 100 mm, f = 0.2 mm and v = 2 m/s give π·0.05·0.1/(0.0002·2) ≈ 39 s.
    return Math.PI * diameterM * Math.max(lengthM, 0.0) / (feedM * speedMps);
  }

  /**
   * The drilling of a hole in solid stock: the depth plus the triangular run-in at
   * the point, {@code r·tan(90° − σ/2)}, over the feed per revolution.
   *
   * @param pointAngleRad the drill's included point angle {@code σ}, radians
   */
  public static double drillS(int holes, double diameterM, double depthM,
      double speedMps, double feedM, double pointAngleRad) {
    positive(speedMps, feedM, diameterM);
    // This is the height of the point cone. For a 118° point, tan(31°) ≈ 0.60, so the run-in is
    // about 0.3·D.
    double approach = (diameterM / 2.0) * Math.tan(
        Math.PI / 2.0 - pointAngleRad / 2.0);
    // Converts the surface speed at the drill's circumference into spindle revolutions per second.
    double revsPerS = speedMps / (Math.PI * diameterM);
    return Math.max(holes, 0) * (Math.max(depthM, 0.0) + approach)
        / (feedM * revsPerS);
  }

  /**
   * The material removal rate the delivered power {@code η·P} sustains,
   * capped at {@code limitM3PerS} when that is positive.
   *
   * @param specificEnergyJPerM3 {@code u}
   * @return m³/s
   */
  public static double removalRate(double powerW, double efficiency,
      double specificEnergyJPerM3, double limitM3PerS) {
    positive(powerW, efficiency, specificEnergyJPerM3);
    // A non-positive limit means no cap.
    return Math.min(efficiency * powerW / specificEnergyJPerM3,
        limitM3PerS > 0.0 ? limitM3PerS : Double.POSITIVE_INFINITY);
  }

  /**
   * The stock removed by roughing, at the delivered power.
   *
   * @return time in seconds
   */
  public static double roughS(double volumeM3, double powerW,
      double efficiency, double specificEnergyJPerM3, double limitM3PerS) {
    // Power, efficiency and energy are checked inside removalRate, so this throws on the same
    // inputs.
    return Math.max(volumeM3, 0.0) / removalRate(
        powerW, efficiency, specificEnergyJPerM3, limitM3PerS);
  }

  /**
   * The ideal arithmetic-average surface roughness of a single-point tool of
   * nose radius {@code r_ε} at feed {@code f}.
   */
  public static double roughness(double feedM, double noseRadiusM) {
    // Example: f = 0.2 mm and r = 0.8 mm give 0.04/25.6 ≈ 0.00156 mm, about 1.56 µm.
    return feedM * feedM / (32.0 * noseRadiusM);
  }

  /** The feed that leaves a wanted roughness. */
  public static double feedFor(double roughnessM, double noseRadiusM) {
    // This is the inverse of roughness. A negative roughness clamps to a zero feed.
    return Math.sqrt(32.0 * noseRadiusM * Math.max(roughnessM, 0.0));
  }

  /**
   * The finishing pass over a fixed area at the finish feed.
   *
   * @param passes the number of skim passes that quality demands
   * @return time in seconds
   */
  public static double finishS(double areaM2, double speedMps, double feedM,
      int passes) {
    // The 1.0 fills the third slot of positive, which always takes three values.
    positive(speedMps, feedM, 1.0);
    // Fewer than one pass counts as one.
    return Math.max(areaM2, 0.0) / (speedMps * feedM) * Math.max(passes, 1);
  }

  /**
   * Written as a negated conjunction so that NaN fails the check as well.
   */
  private static void positive(double a, double b, double c) {
    if (!(a > 0.0 && b > 0.0 && c > 0.0))
      throw new IllegalArgumentException(
          "Speeds, feeds, sizes and powers must be positive");
  }
}
