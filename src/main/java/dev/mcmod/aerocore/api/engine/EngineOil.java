package dev.mcmod.aerocore.api.engine;

import java.util.List;
import java.util.Objects;

/**
 * Engine oil, by a three-constant viscosity fit scaled by a shear ratio.
 *
 * <p>
 * The kinematic viscosity is {@code ν = k·exp(θ₁/(θ₂+T))·Dₛₛ}, with the
 * temperature held at least five degrees above {@code -θ₂}.
 */
public record EngineOil(String grade, double kCst, double theta1C, double theta2C, double shearRatio) {
  public EngineOil {
    Objects.requireNonNull(grade, "grade");

    // Written as a negation so NaN constants are rejected too.
    if (!(kCst > 0 && theta1C > 0 && theta2C > 0 && shearRatio > 0)) {
      throw new IllegalArgumentException("Oil constants must be positive");
    }
  }

  public static final EngineOil W0_40 = new EngineOil("0W-40", 0.01341, 1986.40, 189.70, 0.670);
  public static final EngineOil W5_20 = new EngineOil("5W-20", 0.04576, 1224.00, 134.10, 0.940);
  public static final EngineOil W5_40 = new EngineOil("5W-40", 0.150, 1018.74, 125.91, 0.80);
  public static final EngineOil W10_30 = new EngineOil("10W-30", 0.14030, 869.72, 104.40, 0.760);
  public static final EngineOil W10_50 = new EngineOil("10W-50", 0.03520, 1658.88, 163.54, 0.490);
  public static final EngineOil W15_40 = new EngineOil("15W-40", 0.12230, 933.46, 103.89, 0.900);
  public static final EngineOil W20_50 = new EngineOil("20W-50", 0.06390, 1255.46, 117.70, 0.840);
  public static final EngineOil SAE10 = new EngineOil("SAE 10", 0.02580, 1345.42, 144.58, 1.000);
  public static final EngineOil SAE30 = new EngineOil("SAE 30", 0.02460, 1432.29, 132.94, 1.000);
  public static final EngineOil SAE50 = new EngineOil("SAE 50", 0.03840, 1349.94, 115.16, 1.000);

  /** All built-in grades. */
  public static final List<EngineOil> GRADES = List.of(
    W0_40,
    W5_20,
    W5_40,
    W10_30,
    W10_50,
    W15_40,
    W20_50,
    SAE10,
    SAE30,
    SAE50
  );

  public static EngineOil grade(String name) {
    for (var oil : GRADES) {
      // Matching ignores case. A null name matches nothing and ends in the exception below.
      if (oil.grade.equalsIgnoreCase(name)) {
        return oil;
      }
    }

    throw new IllegalArgumentException("Unknown oil grade " + name);
  }

  /** Kinematic viscosity at a temperature. */
  public double viscosity(double temperatureC) {
    // The clamp keeps the denominator at least 5, so the exponent stays finite. Below -θ₂ + 5 the
    // viscosity no longer changes.
    return kCst * Math.exp(theta1C / (theta2C + Math.max(temperatureC, -theta2C + 5.0))) * shearRatio;
  }

  /* 10W-30 at 90 °C, the reference for friction scaling. */
  public static final double REFERENCE_CST = W10_30.viscosity(90.0);

  /**
   * Bearing friction scale relative to 10W-30 at 90 °C: the square root of the
   * viscosity ratio.
   */
  public double frictionScaling(double temperatureC) {
    // Viscosity four times the reference gives a friction scale of 2.
    return Math.sqrt(viscosity(temperatureC) / REFERENCE_CST);
  }
}
