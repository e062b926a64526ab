package dev.mcmod.aerocore.api.manufacture;

/**
 * Cryogenic air separation: a plant producing oxygen, nitrogen and argon from
 * atmospheric air. The minimum work to separate a component is the
 * ideal-mixing result
 *
 * <pre>
 *     w<sub>min</sub> = R·T·ln(1/x) / M
 * </pre>
 *
 * per kilogram of that component at temperature {@code T}, and a real plant
 * needs {@code w<sub>min</sub> / η<sub>II</sub>} where {@code η<sub>II</sub>}
 * is the plant's second-law efficiency. Note the direction: a lean component
 * ({@code x} small) pays the most per kilogram.
 *
 * <p>Mole and mass fractions of dry air are exposed as constants for the
 * plant's bookkeeping.</p>
 */
public final class AirSeparation {

  /** J/(mol·K). */
  public static final double GAS_CONSTANT = 8.314462618;

  /** Dry-air mass fractions at sea level — used for unit bookkeeping. */
  public static final double N2_MASS = 0.7552;
  public static final double O2_MASS = 0.2314;
  public static final double AR_MASS = 0.0129;

  /** Dry-air mole fractions at sea level. */
  public static final double N2_MOLE = 0.7808;
  public static final double O2_MOLE = 0.2095;
  public static final double AR_MOLE = 0.0093;

  private AirSeparation() {}

  /**
   * The ideal-mixing minimum work to take a component of mole fraction
   * {@code moleFraction} out of a stream.
   */
  public static double minimumJPerKg(double moleFraction, double molarMassKg,
      double temperatureK) {
    // The negated test also rejects NaN, since every comparison with NaN is false. A fraction of 0
    // or 1 would make ln(1/x) infinite or zero.
    if (!(moleFraction > 0.0 && moleFraction < 1.0 && molarMassKg > 0.0
        && temperatureK > 0.0))
      throw new IllegalArgumentException("Bad component");
    // Example for oxygen: x = 0.2095, M = 0.032 kg/mol, T = 300 K gives ln(1/0.2095) ≈ 1.563, so w
    // ≈ 8.314·300·1.563/0.032 ≈ 122 kJ/kg.
    return GAS_CONSTANT * temperatureK * Math.log(1.0 / moleFraction)
        / molarMassKg;
  }

  /** The real work per kilogram through the plant's second-law efficiency. */
  public static double plantJPerKg(double minimumJPerKg,
      double secondLawEfficiency) {
    if (!(secondLawEfficiency > 0.0 && secondLawEfficiency <= 1.0))
      throw new IllegalArgumentException("Efficiency in (0, 1]");
    // An efficiency of 1 returns the ideal minimum unchanged, and any lower efficiency only raises
    // it.
    return minimumJPerKg / secondLawEfficiency;
  }

  /** The air that has to be compressed to get a production of a product. */
  public static double airKg(double productKg, double massFraction,
      double recovery) {
    if (!(massFraction > 0.0 && massFraction < 1.0 && recovery > 0.0
        && recovery <= 1.0))
      throw new IllegalArgumentException("Fraction and recovery in (0, 1]");
    // Example: 1 kg of oxygen at O2_MASS 0.2314 and 0.9 recovery needs 1/(0.2314·0.9) ≈ 4.80 kg of
    // air. Negative production clamps to zero air.
    return Math.max(productKg, 0.0) / (massFraction * recovery);
  }
}
