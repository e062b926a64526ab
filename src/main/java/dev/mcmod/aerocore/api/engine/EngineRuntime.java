package dev.mcmod.aerocore.api.engine;

import java.util.function.DoubleUnaryOperator;

/**
 * Relations used while the engine runs: torque from mean effective pressure,
 * exhaust back pressure, filter loss and manifold filling.
 */
public final class EngineRuntime {
  private EngineRuntime() {}

  /**
   * A mean effective pressure acts over the swept volume: torque is
   * {@code MEP·Vd/(4π)}.
   */
  public static double torqueFromMep(double pressurePa, double displacementM3) {
    // 4π because the cycle spans two revolutions. For example, 1 MPa over 0.002 m³ gives about 159
    // N·m.
    return pressurePa * displacementM3 / (4 * Math.PI);
  }

  /**
   * Exhaust back pressure: ambient plus a term growing with the square of the
   * manifold-to-ambient pressure ratio times the mean piston speed.
   */
  public static double exhaustPressure(double ambientPa, double intakePa, double meanPistonSpeed, double factor) {
    double scavengeForce = intakePa / ambientPa * meanPistonSpeed;

    return ambientPa + factor * 178.0 * scavengeForce * scavengeForce;
  }

  /**
   * Pressure lost to flowing through a filter of a given resistance.
   */
  public static double filterDrop(double resistance, double massFlowKgPerS, double density, double area) {
    // A zero density or area divides by zero.
    return resistance * massFlowKgPerS * massFlowKgPerS / (2.0 * density * area * area);
  }

  /**
   * The manifold pressure ratio after a step of {@code dtSeconds}: the stored
   * charge changes by what flows in through the throttle from the upstream
   * pressure, less what the engine draws.
   *
   * <p>
   * The engine's draw at a ratio enters through {@code draw}. Solved by
   * bisection between 0.02 and the upstream-to-ambient ratio.
   */
  public static double manifoldRatio(
    double startRatio, double dtSeconds, double capacityM3, double ambientPa, double upstreamPa,
    double throttleCdA, double airK, double gasConstant, double gamma,
    DoubleUnaryOperator draw
  ) {
    // The bracket is never empty: hi is at least 0.03. Bisection assumes the imbalance grows with
    // the ratio.
    double lo = 0.02;
    double hi = Math.max(0.03, upstreamPa / ambientPa);

    // Forty halvings narrow the bracket by a factor of about 10¹².
    for (int i = 0; i < 40; i++) {
      double mid = 0.5 * (lo + hi);
      double p = mid * ambientPa;
      double filling = ValveFlow.massFlow(throttleCdA, upstreamPa, airK, p, gasConstant, gamma);
      // Rate of change of stored mass (by pV = mRT) minus net inflow. A positive value means the
      // trial ratio is too high.
      double imbalance = capacityM3 * (mid - startRatio) * ambientPa / (gasConstant * airK * dtSeconds) - (filling - draw.applyAsDouble(mid));

      if (imbalance > 0) {
        hi = mid;
      } else {
        lo = mid;
      }
    }

    // If the root lies outside the bracket, the result ends up at that end.
    return 0.5 * (lo + hi);
  }
}
