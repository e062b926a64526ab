package dev.mcmod.aerocore.api.engine;

/**
 * Whether parts of the engine survive the load and speed the map reaches.
 */
public final class EngineStrength {
  private EngineStrength() {}

  /**
   * The gas pressure a simply supported round plate can hold before the crown
   * stress reaches the allowable stress.
   */
  public static double crownPressureLimit(
    double boreM, double crownThicknessM, double allowableStressPa, double poissonRatio
  ) {
    double a = boreM / 2.0;

    // From the peak stress of a uniformly loaded, simply supported round plate, 3(3+ν)pa²/(8t²),
    // solved for p.
    return 8.0 * crownThicknessM * crownThicknessM * allowableStressPa / (3.0 * (3.0 + poissonRatio) * a * a);
  }

  /**
   * The crank angular speed at which the reciprocating inertia load at top dead
   * centre reaches the force the rod beam can carry at the allowable stress.
   */
  public static double rodSpeedLimit(
    double allowableStressPa, double rodAreaM2, double pistonMassKg, double crankRadiusM, double rodLengthM
  ) {
    double force = allowableStressPa * rodAreaM2;

    // Inertia at top dead centre is m·r·ω²(1 + r/l). Solved for ω, in rad/s.
    return Math.sqrt(force / (pistonMassKg * crankRadiusM * (1.0 + crankRadiusM / rodLengthM)));
  }
}
