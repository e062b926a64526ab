package dev.mcmod.aerocore.api.manufacture;

/**
 * Composite laminating: the layup of fibre and resin into a flat or moulded
 * ply, the cure that hardens it, and the vulcanizing of rubber.
 *
 * <p>Layup time is modelled as a per-area rate times the surface area and number
 * of plies:</p>
 * <pre>
 *     t_layup = (area · plies) / rate
 * </pre>
 *
 * <p>The <em>cure</em> is a heat-transport problem: the slowest point is the
 * centre, taken from {@link Forming#soakS} with the half-thickness {@code h} at
 * a Fourier number of one, plus a hold for the matrix chemistry:</p>
 *
 * <pre>
 *     t_cure  = Forming.soakS(h, k, ρ, c, 1) + t_hold
 * </pre>
 *
 * Vulcanization time scales from a reference cure with the square of the
 * thickness:</p>
 * <pre>
 *     t = t_ref · (s / s_ref)²
 * </pre>
 */
public final class Laminating {

  private Laminating() {}

  /**
   * The time to lay up a fibre/resin part by hand or robotically, from a per-area
   * rate.
   *
   * @param areaM2 surface area to lay up
   * @param plies number of plies
   * @param rateM2PerS ply area laid per second
   * @return layup time in seconds
   */
  public static double layupS(double areaM2, int plies, double rateM2PerS) {
    if (!(rateM2PerS > 0))
      throw new IllegalArgumentException("Rate must be positive");
    // Example: 2 m² of 8 plies at 0.01 m²/s takes 1600 s. Zero or negative plies give zero time.
    return Math.max(areaM2, 0.0) * Math.max(plies, 0) / rateM2PerS;
  }

  /** The cure time: the heat-through soak plus a hold. */
  public static double cureS(double halfThicknessM,
      double conductivity, double density, double specificHeat,
      double holdS) {
    // The Fourier number is fixed at one. A negative hold clamps to zero.
    return Forming.soakS(halfThicknessM, conductivity, density,
        specificHeat, 1.0) + Math.max(holdS, 0.0);
  }

  /**
   * The vulcanizing time for a thickness, scaled from a reference cure by the
   * square of the thickness ratio.
   *
   * @return cure time in seconds
   */
  public static double vulcanizeS(double thicknessM, double atRefThicknessS, double refThicknessM) {
    double r = Math.max(thicknessM, 0.0) / refThicknessM;
    // Doubling the thickness quadruples the time: 6 mm against a 600 s cure at 3 mm gives 2400 s.
    return atRefThicknessS * (r * r);
  }
}
