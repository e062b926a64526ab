package dev.mcmod.aerocore.api.manufacture;

/**
 * Gear cutting: generating machines that produce one tooth space and then rely
 * on indexing and rolling to produce all the rest. In hobbing the hob has to
 * reach full depth before it cuts the whole face, which adds an approach
 * allowance to the axial feed:
 *
 * <pre>
 *     a = sqrt(d · (d_t − d))
 * </pre>
 * This is a chord-geometry result (the hob travels a chord to reach a depth
 * {@code d} with a tool of diameter {@code d_t}).
 *
 * <p>The hob turns at a surface speed {@code v_c}, which sets its spindle
 * speed {@code n_h = v_c / (π · d_h)}.</p>
 */
public final class GearCutting {

  private GearCutting() {}

  /**
   * The axial approach the hob must travel before it reaches full depth.
   *
   * @return the approach in metres
   */
  public static double approachM(double toolDiameterM, double depthM) {
    positive(toolDiameterM, depthM, 1.0);
    // At a depth equal to or above the diameter, d_t − d is not positive and the square root gives
    // zero or NaN.
    if (depthM >= toolDiameterM)
      throw new IllegalArgumentException(
          "The depth is less than the tool's diameter");
    // Example: a 100 mm tool at 5 mm depth gives √(5·95) ≈ 21.8 mm.
    return Math.sqrt(depthM * (toolDiameterM - depthM));
  }

  /** The gear hob's spindle speed. */
  public static double hobRevPerS(double cuttingMps, double hobDiameterM) {
    positive(cuttingMps, hobDiameterM, 1.0);
    // Example: 1 m/s on an 80 mm hob gives 1/(π·0.08) ≈ 3.98 rev/s.
    return cuttingMps / (Math.PI * hobDiameterM);
  }

  /**
   * The cycle time to hob one gear.
   *
   * @return the hobbing time in seconds
   */
  public static double hobbingS(int teeth, double faceWidthM, double approachM,
      double runoutM, int starts, double hobRevPerS, double axialFeedM) {
    positive(hobRevPerS, axialFeedM, 1.0);
    // Zero teeth would give zero time, and zero starts would divide by zero.
    if (teeth < 1 || starts < 1)
      throw new IllegalArgumentException("At least a tooth and a start");
    // Each tooth costs a full axial travel; a multi-start hob divides that time. Example: 30 teeth
    // over 45 mm at 1 start, 4 rev/s and 2 mm feed take ≈ 169 s.
    return teeth * (Math.max(faceWidthM, 0.0) + Math.max(approachM, 0.0)
        + Math.max(runoutM, 0.0)) / (starts * hobRevPerS * axialFeedM);
  }

  /**
   * The time to shape a gear: each cut rolls the pitch circle past at a rotary
   * feed per stroke.
   *
   * @return the shaping time in seconds
   */
  public static double shapingS(double pitchDiameterM,
      double rotaryFeedM, double strokesPerS, int pitchCuts) {
    positive(pitchDiameterM, rotaryFeedM, strokesPerS);
    // Fewer than one cut counts as one. Each cut rolls the full pitch circumference.
    return Math.max(pitchCuts, 1) * Math.PI * pitchDiameterM
        / (rotaryFeedM * strokesPerS);
  }

  /**
   * The shaving of a finished gear at an axial feed per gear revolution.
   *
   * @return the shaving time in seconds
   */
  public static double shavingS(double faceWidthM, double axialFeedM,
      double workRevPerS, int passes) {
    positive(axialFeedM, workRevPerS, 1.0);
    // Fewer than one pass counts as one. A negative face width clamps to zero time.
    return Math.max(passes, 1) * Math.max(faceWidthM, 0.0)
        / (axialFeedM * workRevPerS);
  }

  /**
   * The grinding pass on a hardened gear.
   *
   * @return the grinding time in seconds
   */
  public static double profileGrindingS(int teeth, double toothWidthM,
      double overrunM, double tableMps, int doublePassesPerSpace) {
    positive(tableMps, 1.0, 1.0);
    if (teeth < 1)
      throw new IllegalArgumentException("At least a tooth");
    // Each double pass crosses the tooth width plus an overrun at both ends, and at least one is
    // made per space.
    return teeth * Math.max(doublePassesPerSpace, 1) * (
        Math.max(toothWidthM, 0.0) + 2.0 * Math.max(overrunM, 0.0))
        / tableMps;
  }

  /**
   * Written as a negated conjunction so that NaN fails the check as well.
   */
  private static void positive(double a, double b, double c) {
    if (!(a > 0.0 && b > 0.0 && c > 0.0))
      throw new IllegalArgumentException(
          "Speeds, feeds and sizes must be positive");
  }
}
