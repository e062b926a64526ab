package dev.mcmod.aerocore.api.manufacture;

/**
 * Sand and die casting: a solidification estimate and the energy of a melt.
 *
 * <p>Chvorinov's rule gives the total solidification time in terms of the
 * casting's volume-to-surface-area modulus:</p>
 * <pre>
 *     t_s = B · (V/A)²
 * </pre>
 * with {@code B} the mould constant. The modulus {@code V/A} is why risers
 * work: a feeding head is given the largest modulus available so it freezes
 * <em>after</em> the casting, keeping metal flowing in to compensate for
 * shrinkage.</p>
 */
public final class Casting {

  private Casting() {}

  /**
   * @param volumeM3 the casting's volume {@code V}
   * @param areaM2 the casting's surface area {@code A}
   * @param mouldConstantSPerM2 {@code B}, in seconds per square metre
   * @return the solidification time, {@code B·(V/A)²}
   */
  public static double solidificationS(double volumeM3, double areaM2,
      double mouldConstantSPerM2) {
    // The negated test also rejects NaN inputs.
    if (!(volumeM3 > 0.0 && areaM2 > 0.0 && mouldConstantSPerM2 > 0.0))
      throw new IllegalArgumentException("Volume, area and mould constant must be positive");
    double modulus = volumeM3 / areaM2;
    // Example: V = 0.001 m³ and A = 0.06 m² give a modulus of about 0.0167 m. With B = 2·10⁶ s/m²,
    // t ≈ 556 s. Doubling the modulus quadruples the time.
    return mouldConstantSPerM2 * modulus * modulus;
  }

  /** The mould constant implied by a known successful pour. */
  public static double mouldConstant(double volumeM3, double areaM2, double seconds) {
    double modulus = volumeM3 / areaM2;
    // This is the inverse of solidificationS: a constant found this way gives back the same
    // seconds for the same V/A.
    return seconds / (modulus * modulus);
  }

  /**
   * The energy to melt-and-superheat from ambient to pouring temperature,
   * {@code m·[c_s(T_m − T₀) + L_f + c_l(T_p − T_m)]} — sensible heat up to the
   * melting point, the latent heat across it, sensible heat again up to the
   * pouring temperature.
   *
   * @return the energy in joules
   */
  public static double meltJ(double massKg, double solidSpecificHeat,
      double ambientK, double meltingK, double latentJPerKg,
      double liquidSpecificHeat, double pouringK) {
    // Both temperature gaps clamp at zero. A pour at or below the melting point adds no superheat
    // term, but the latent heat is always charged.
    return massKg * (solidSpecificHeat * Math.max(meltingK - ambientK, 0.0)
        + latentJPerKg + liquidSpecificHeat * Math.max(pouringK - meltingK, 0.0));
  }
}
