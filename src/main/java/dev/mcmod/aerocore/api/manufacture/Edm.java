package dev.mcmod.aerocore.api.manufacture;

/**
 * Electric discharge machining (EDM): material is eroded by short, controlled
 * electrical discharges between a tool held at a small servo gap and the
 * workpiece. There is no contact and no cutting force, at the price of a slow
 * process and some tool wear.
 *
 * <p>Material removal is taken as tracking the melting point only weakly
 * (Weller's relation):</p>
 * <pre>
 *     V̇ ≈ K · I / T_m^n      (I in A, T_m in °C, n ≈ 1.23)
 * </pre>
 *
 * <p>The machining time is linear in the work volume {@code V}:</p>
 * <pre>
 *     t = V / V̇   =   V · T_m^n / (K · I)
 * </pre>
 *
 * <p>Because the tool erodes too, the volumetric wear ratio (tool-removed over
 * work-removed) is a key figure, and the wire kerf is the wire diameter plus
 * twice the overcut.</p>
 */
public final class Edm {

  /** A representative Weller material constant. */
  public static final double WELLER_K = 664.0;
  /** The material-dependent exponent, ≈ 1.23. */
  public static final double WELLER_EXPONENT = 1.23;

  private Edm() {}

  /**
   * The volumetric removal rate from the Weller relation.
   *
   * @param currentA the discharge current
   * @param meltingK the workpiece melting point in kelvin
   * @return the removed volume per second
   */
  public static double removalRate(double currentA, double meltingK) {
    // The relation works in °C, so the melting point must lie above 273.15 K. Otherwise the power
    // base would be zero or negative.
    if (!(currentA > 0.0 && meltingK > 273.15))
      throw new IllegalArgumentException(
          "Current positive, melting point above 0 C");
    // Example: I = 10 A and T_m = 1500 °C give 664·10/1500^1.23 ≈ 664·10/8076 ≈ 0.82. The 1.0e-9
    // factor then scales that to about 8.2·10⁻¹⁰.
    return WELLER_K * currentA / Math.pow(meltingK - 273.15, WELLER_EXPONENT)
        * 1.0e-9;
  }

  /**
   * The sinking time for a volume.
   *
   * @param volumeM3 the removed volume
   * @return the time in seconds
   */
  public static double sinkS(double volumeM3, double removalM3PerS) {
    positive(removalM3PerS, 1.0, 1.0);
    // The removal rate must be positive. A negative volume clamps to zero time.
    return Math.max(volumeM3, 0.0) / removalM3PerS;
  }

  /**
   * The electrode material that the same work cost.
   *
   * @param removedM3 the work volume removed
   * @param wearRatio {@code ψ}, tool over workpiece, by volume
   * @return the electrode volume
   */
  public static double electrodeWearM3(double removedM3, double wearRatio) {
    if (!(wearRatio >= 0.0))
      throw new IllegalArgumentException("Wear ratio not negative");
    // A ratio ψ of 0.1 costs one tenth of the removed volume in electrode. A zero ratio is allowed
    // and means no wear.
    return Math.max(removedM3, 0.0) * wearRatio;
  }

  /**
   * The kerf of a wire cut.
   *
   * @param wireDiameterM the wire's diameter
   * @param overcutM the gap on each side
   * @return width of the programmed path
   */
  public static double kerfM(double wireDiameterM, double overcutM) {
    positive(wireDiameterM, 1.0, 1.0);
    // Example: a 0.25 mm wire with a 0.03 mm overcut leaves a 0.31 mm kerf. A negative overcut
    // clamps to zero.
    return wireDiameterM + 2.0 * Math.max(overcutM, 0.0);
  }

  /**
   * The cutting feed of a wire cut.
   *
   * @param kerfM the path width the wire sweeps
   * @param thicknessM the work's thickness
   * @return the feed speed along the path
   */
  public static double wireFeedMps(double removalM3PerS, double kerfM,
      double thicknessM) {
    positive(removalM3PerS, kerfM, thicknessM);
    // The volume rate divided by the swept cross-section, kerf times thickness, gives the speed
    // along the path.
    return removalM3PerS / (kerfM * thicknessM);
  }

  /**
   * The wire length consumed.
   *
   * @return the wire used in its length
   */
  public static double wireUsedM(double wireMps, double seconds) {
    // A negative speed or time clamps to zero wire.
    return Math.max(wireMps, 0.0) * Math.max(seconds, 0.0);
  }

  /**
   * The time to sink holes of a diameter and depth.
   *
   * @param diameterM the hole's diameter
   * @param depthM the hole's depth
   * @return the time in seconds
   */
  public static double drillS(int holes, double diameterM, double depthM,
      double removalM3PerS) {
    positive(diameterM, removalM3PerS, 1.0);
    // Each hole is a cylinder of π/4·d²·depth. Negative counts or depths clamp to zero.
    return Math.max(holes, 0) * Math.PI / 4.0 * diameterM * diameterM
        * Math.max(depthM, 0.0) / removalM3PerS;
  }

  /**
   * The discharge power.
   *
   * @param duty the pulse on-fraction
   * @return W
   */
  public static double powerW(double gapVolts, double currentA, double duty) {
    if (!(duty > 0.0 && duty <= 1.0))
      throw new IllegalArgumentException("Duty in (0, 1]");
    // The on-fraction scales peak power to average power. Example: 80 V and 10 A at 0.5 duty give
    // 400 W.
    return Math.max(gapVolts, 0.0) * Math.max(currentA, 0.0) * duty;
  }

  /**
   * Written as a negated conjunction so that NaN fails the check as well.
   */
  private static void positive(double a, double b, double c) {
    if (!(a > 0.0 && b > 0.0 && c > 0.0))
      throw new IllegalArgumentException(
          "Rates, sizes and speeds must be positive");
  }
}
