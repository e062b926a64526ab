package dev.mcmod.aerocore.api.manufacture;

/**
 * Weld and bolted-joint bookkeeping for an assembly line: the weld metal a
 * joint needs, how long the welding takes, and how many fasteners a seam
 * carries.
 *
 * <p>A fillet with leg length {@code a} has a deposit cross-section of the right
 * isosceles triangle, {@code A = a²/2}; a butt groove in a plate of
 * thickness {@code t} cut at angle {@code γ} with a root gap {@code g} is</p>
 * <pre>
 *     A = t² · tan(γ / 2) + g · t
 * </pre>
 *
 * Deposited metal mass is {@code A · L · ρ} over the welded length
 * {@code L}. Welding time for a process with deposition rate {@code ḋ} (kg/s)
 * and operator factor {@code η_op} is {@code t = m / (ḋ · η_op)}.</p>
 *
 * <p>A bolted seam of length {@code L} at pitch {@code s}, with {@code rows}
 * lines of bolts, carries {@code n = rows · ⌈L / s⌉} fasteners.</p>
 */
public final class Joining {

  private Joining() {}

  /** The area of the deposit of a fillet weld with uniform leg length, m². */
  public static double filletAreaM2(double legM) {
    // Example: a 6 mm leg gives 18 mm².
    return legM * legM / 2.0;
  }

  /** The area of the deposit of a butt weld groove, m². */
  public static double buttAreaM2(double thicknessM,
      double grooveAngleRad, double rootGapM) {
    // Example: a 10 mm plate with a 60° groove and 2 mm gap gives 100·tan 30° + 20 ≈ 77.7 mm².
    return thicknessM * thicknessM * Math.tan(grooveAngleRad / 2.0)
        + rootGapM * thicknessM;
  }

  /** The mass of weld metal deposited in a section over this length. */
  public static double metalKg(double areaM2, double lengthM, double densityKgPerM3) {
    return areaM2 * Math.max(lengthM, 0.0) * densityKgPerM3;
  }

  /** The time to weld at a deposition rate and an operator factor. */
  public static double weldS(double metalKg, double depositionKgPerS,
      double operatorFactor) {
    if (!(depositionKgPerS > 0 && operatorFactor > 0 && operatorFactor <= 1))
      throw new IllegalArgumentException(
          "Deposition positive, operator factor 0-1");
    // The operator factor divides the time, so 0.5 doubles it.
    return Math.max(metalKg, 0.0) / depositionKgPerS / operatorFactor;
  }

  /**
   * The fastener count for a bolted seam.
   *
   * @param pitchM the gap between fasteners in a line
   * @param rows number of parallel lines
   * @return the number of fasteners, zero for no seam and otherwise at least
   *     {@code rows}
   */
  public static int fasteners(double seamM, double pitchM, int rows) {
    if (!(pitchM > 0))
      throw new IllegalArgumentException("Pitch must be positive");
    // A zero or negative seam returns no fasteners before the at-least-one rule applies.
    if (seamM <= 0)
      return 0;
    // Rows below 1 count as 1. Example: a 1 m seam at 0.3 m pitch in 2 rows gives ceil(3.33)·2 =
    // 8.
    return Math.max(rows, 1) * Math.max(1, (int) Math.ceil(seamM / pitchM));
  }
}
