package dev.mcmod.aerocore.api.manufacture;

/**
 * The finishing operations that metal cutting cannot reach: the ones that are
 * polishing a surface rather than shearing a chip off it.
 *
 * <p>Polishing is described by the Preston equation, which is a statement that
 * removal is coefficient × pressure × speed × time:</p>
 * <pre>
 *     R = k_p · p · v
 *     d = R · t
 * </pre>
 * with {@code k_p} a material/slurry coefficient, {@code p} the contact pressure
 * and {@code v} the relative velocity.</p>
 *
 * <p>In honing a bonded abrasive sweeps across the bore so that the scratch lines
 * cross instead of repeating, and the crosshatch angle {@code θ} follows from the
 * ratio of the two velocities:</p>
 * <pre>
 *     tan(θ / 2) = v_a / v_s
 * </pre>
 * where {@code v_s} is the rotating speed and {@code v_a} the reciprocating speed;
 * {@link #strokingMps} solves it for the reciprocation speed a wanted angle needs.</p>
 */
public final class Finishing {

  private Finishing() {}

  /**
   * The removal rate by the Preston equation.
   *
   * @param coefficientPerPa {@code k_p}, m²/N
   * @param pressurePa the contact pressure
   * @param speedMps the relative velocity
   * @return m/s, normal to the surface
   */
  public static double prestonMps(double coefficientPerPa, double pressurePa,
      double speedMps) {
    positive(coefficientPerPa, pressurePa, speedMps);
    // Example: k = 10⁻¹³ m²/N, p = 20 kPa and v = 1 m/s give 2·10⁻⁹ m/s, which is 2 nm/s.
    return coefficientPerPa * pressurePa * speedMps;
  }

  /** The dwell time that takes off a desired depth. */
  public static double prestonS(double depthM, double coefficientPerPa,
      double pressurePa, double speedMps) {
    // Coefficient, pressure and speed are validated inside prestonMps. A negative depth clamps to
    // zero time.
    return Math.max(depthM, 0.0) / prestonMps(
        coefficientPerPa, pressurePa, speedMps);
  }

  /** The time to hone off a stock at a removal rate. */
  public static double honingS(double stockM, double removalMps) {
    positive(removalMps, 1.0, 1.0);
    // A negative stock clamps to zero time.
    return Math.max(stockM, 0.0) / removalMps;
  }

  /**
   * The crosshatch angle a hone leaves.
   *
   * @param axialMps {@code v_a}
   * @param rotationMps the tangential speed {@code v_s}
   * @return θ between the two sets of lines, in radians
   */
  public static double crosshatchRad(double axialMps, double rotationMps) {
    positive(axialMps, rotationMps, 1.0);
    // Example: 0.5 m/s axial over 0.866 m/s rotation gives atan(0.577) = 30°, so θ = 60°.
    return 2.0 * Math.atan(axialMps / rotationMps);
  }

  /** The reciprocation speed that lays a wanted angle. */
  public static double strokingMps(double crosshatchRad, double rotationMps) {
    positive(rotationMps, 1.0, 1.0);
    // Keeping θ strictly between 0 and π keeps tan(θ/2) finite and positive.
    if (!(crosshatchRad > 0.0 && crosshatchRad < Math.PI))
      throw new IllegalArgumentException(
          "Crosshatch between 0 and 180 degrees");
    // This is the inverse of crosshatchRad: feeding the result back returns the same angle.
    return rotationMps * Math.tan(crosshatchRad / 2.0);
  }

  /**
   * Written as a negated conjunction so that NaN fails the check as well.
   */
  private static void positive(double a, double b, double c) {
    if (!(a > 0.0 && b > 0.0 && c > 0.0))
      throw new IllegalArgumentException(
          "Coefficients, pressures, speeds and rates must be positive");
  }
}
