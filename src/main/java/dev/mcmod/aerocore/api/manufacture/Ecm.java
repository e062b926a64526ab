package dev.mcmod.aerocore.api.manufacture;

/**
 * Electrochemical machining (ECM): metal is stripped by <em>dissolution</em> in
 * a flowing electrolyte under a high current, with Faraday's law of electrolysis
 * fixing the rate — which makes the removal rate a function of current alone.
 *
 * <p>Faraday's law of electrolysis, with {@code I} the current, {@code η} the
 * current efficiency, {@code M} the molar mass, {@code z} the valence of the
 * dissolving ion and {@code ρ} the density:</p>
 * <pre>
 *     V̇ = η · M · I / (z · F · ρ)      →  V̇_sp = M / (z · F · ρ)
 * </pre>
 *
 * (the specific rate {@code V̇_sp} folds composition and density into one
 * material constant, then machining scales linearly with current).</p>
 *
 * <p>The equilibrium working gap at a cathode feed speed {@code v_f}:</p>
 * <pre>
 *     gap = η · V̇_sp · σ · (U − U₀) / v_f
 * </pre>
 *
 * (conductivity {@code σ}, overpotential {@code U₀}), and the machining time for a
 * volume {@code V} at that rate is {@code t = V / V̇}.</p>
 */
public final class Ecm {

  /** C/mol. */
  public static final double FARADAY = 96485.33212;

  private Ecm() {}

  /**
   * The specific dissolution rate at a current efficiency of {@code η = 1}.
   *
   * @param valence {@code z}
   * @return m³/(A·s)
   */
  public static double specificRemoval(double molarMassKg, int valence,
      double density) {
    if (!(molarMassKg > 0.0 && valence >= 1 && density > 0.0))
      throw new IllegalArgumentException(
          "Molar mass, valence and density must be positive");
    // Example for iron: M = 0.05585 kg/mol, z = 2, ρ = 7870 kg/m³ give 0.05585/(2·96485·7870) ≈
    // 3.68·10⁻¹¹ m³/(A·s).
    return molarMassKg / (valence * FARADAY * density);
  }

  /** The removal rate under a current and a current efficiency {@code η}. */
  public static double removalRate(double currentA, double specificRemoval,
      double efficiency) {
    positive(currentA, specificRemoval, efficiency);
    // The rate is linear in current, so doubling the current doubles the rate.
    return efficiency * specificRemoval * currentA;
  }

  /**
   * The cathode feed speed that keeps pace with the removal over a working
   * area.
   *
   * @param areaM2 the working area
   * @return the feed speed
   */
  public static double feedMps(double removalM3PerS, double areaM2) {
    positive(removalM3PerS, areaM2, 1.0);
    // In steady state, feed speed times area equals the volume dissolved per second.
    return removalM3PerS / areaM2;
  }

  /**
   * The equilibrium gap at a working voltage.
   *
   * @param specificRemoval the specific removal {@code V̇_sp}
   * @param efficiency current efficiency {@code η}
   * @param conductivity {@code σ}
   * @param volts applied voltage {@code U}
   * @param overpotential {@code U₀}
   * @param feedMps the feed speed
   * @return the gap in metres
   */
  public static double gapM(double specificRemoval, double efficiency,
      double conductivity, double volts, double overpotential, double feedMps) {
    positive(specificRemoval, efficiency, conductivity);
    // A second call is needed because positive takes exactly three values; the 1.0 values are
    // padding.
    positive(feedMps, 1.0, 1.0);
    // At or below the overpotential the driving voltage U − U₀ is not positive, so no gap could
    // result.
    if (!(volts > overpotential))
      throw new IllegalArgumentException(
          "The voltage must exceed the overpotential");
    // The gap grows with voltage and shrinks with feed, so halving the feed doubles the gap.
    return efficiency * specificRemoval * conductivity * (volts - overpotential)
        / feedMps;
  }

  /** The run time for a volume. */
  public static double machineS(double volumeM3, double removalM3PerS) {
    positive(removalM3PerS, 1.0, 1.0);
    // A negative volume clamps to zero time.
    return Math.max(volumeM3, 0.0) / removalM3PerS;
  }

  /**
   * Written as a negated conjunction so that NaN fails the check as well.
   */
  private static void positive(double a, double b, double c) {
    if (!(a > 0.0 && b > 0.0 && c > 0.0))
      throw new IllegalArgumentException(
          "Currents, rates, areas and properties must be positive");
  }
}
