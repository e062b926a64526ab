package dev.mcmod.aerocore.api.manufacture;

/**
 * Process-gas relations for a manufacturing pipeline: the mass a compressed
 * vessel holds, and the mass flow a nozzle passes when a valve or relief opens.
 *
 * <p>An ideal gas (molar mass {@code M}, specific heat ratio {@code γ}, specific
 * gas constant {@code R = R_u / M}). Stored mass is
 * {@code m = p·V / (Z·R·T)}, with a compressibility factor {@code Z}. Through a
 * nozzle of throat area {@code A_t} the mass flow is the choked (critical)
 * maximum whenever the downstream pressure is low enough:</p>
 * <pre>
 *     ṁ_choked = C_d · A_t · p₀ · √(γ / (R·T₀)) · [2/(γ+1)]^((γ+1)/(2(γ−1)))
 * </pre>
 * Choking holds while {@code p_down / p_up ≤ [2/(γ+1)]^(γ/(γ−1))} (0.528 for air).
 *
 * <p>Isothermal gas work is the work to pump it up a pressure, {@code W = m·R·T·
 * ln(p₂/p₁)}.</p>
 */
public final class Gases {

  private Gases() {}

  /**
   * A working gas: its specific gas constant, specific heat ratio and molar
   * mass. {@code R = R_u / M} with the universal gas constant {@code R_u =
   * 8314.4626 J/(kmol·K)}.
   */
  public enum Gas {
    /** Dry air. */
    AIR(287.05, 1.400, 0.028965),
    /** Nitrogen, the inerting and purge gas. */
    NITROGEN(296.80, 1.400, 0.028014),
    /** Technical oxygen, for cutting, brazing and combustion. */
    OXYGEN(259.84, 1.395, 0.031999),
    /** Argon, shielding for arc welding and laser cutting. */
    ARGON(208.13, 1.667, 0.039948);

    /** {@code R}, J/(kg·K). */
    public final double r;
    /** {@code γ}, dimensionless. */
    public final double gamma;
    /** Molar mass {@code M}, kg/mol. */
    public final double molarMass;

    /**
     * R is stored per kilogram beside the molar mass, not computed from it. For air,
     * 8314.4626/28.965 = 287.05.
     */
    Gas(double r, double gamma, double molarMass) {
      this.r = r;
      this.gamma = gamma;
      this.molarMass = molarMass;
    }
  }

  /**
   * The maximum (choked) mass flow through a throat into any downstream
   * pressure at or below the critical ratio.
   *
   * @param dischargeCoefficient {@code C_d}, unitless
   * @return {@code ṁ_choked} in kg/s
   */
  public static double chokedKgPerS(Gas gas, double throatDiameterM,
      double upstreamPa, double upstreamK, double dischargeCoefficient) {
    // The negated test also rejects NaN inputs.
    if (!(throatDiameterM > 0 && upstreamPa > 0 && upstreamK > 0
        && dischargeCoefficient > 0))
      throw new IllegalArgumentException(
          "Sizes, pressures and temperatures positive");
    double g = gas.gamma;
    // Throat area from the diameter; the choked flow is linear in it.
    double area = Math.PI * throatDiameterM * throatDiameterM / 4.0;
    // The exponent divides by γ − 1, so γ must exceed 1, as every listed gas does. Example for
    // air: 10 mm throat, 1 MPa, 293 K and C_d = 1 give about 0.185 kg/s.
    return dischargeCoefficient * area * upstreamPa * Math.sqrt(g / (gas.r
        * upstreamK)) * Math.pow(2.0 / (g + 1.0), (g + 1.0) / (2.0 * (g - 1.0)));
  }

  /**
   * Whether a downstream pressure chokes a throat, that is, lies at or below
   * the critical ratio of the upstream pressure.
   *
   * @param downstreamPa downstream pressure {@code p_down}
   * @param upstreamPa upstream pressure {@code p_up}
   */
  public static boolean choked(Gas gas, double upstreamPa,
      double downstreamPa) {
    // For γ = 1.4 this is (2/2.4)^3.5 ≈ 0.528.
    double badRatio = Math.pow(2.0 / (gas.gamma + 1.0),
        gas.gamma / (gas.gamma - 1.0));
    // A ratio exactly at the critical value counts as choked.
    return downstreamPa / upstreamPa <= badRatio;
  }

  /**
   * Mass stored in a vessel, {@code m = p·V/(Z·R·T)}.
   *
   * @param compressibility {@code Z} at the operating state, unitless
   * @return stored mass in kg
   */
  public static double cylinderKg(Gas gas, double volumeM3, double pressurePa,
      double temperatureK, double compressibility) {
    if (!(volumeM3 > 0 && pressurePa > 0 && temperatureK > 0
        && compressibility > 0))
      throw new IllegalArgumentException("Positive");
    // Example: 0.05 m³ of nitrogen at 20 MPa, 293 K and Z = 1 holds 2·10⁷·0.05/(296.8·293) ≈ 11.5
    // kg.
    return pressurePa * volumeM3 / (compressibility * gas.r * temperatureK);
  }

  /**
   * Isothermal gas work to pump a mass from p₁ to p₂, {@code W = m·R·T·
   * ln(p₂ / p₁)}.
   *
   * @return work in joules
   */
  public static double isothermalJ(Gas gas, double massKg, double temperatureK,
      double fromPa, double toPa) {
    if (!(fromPa > 0 && toPa > 0 && temperatureK > 0))
      throw new IllegalArgumentException("Positive");
    // The sign follows the log: compression (toPa > fromPa) is positive and expansion negative. A
    // negative mass clamps to zero.
    return Math.max(massKg, 0.0) * gas.r * temperatureK
        * Math.log(toPa / fromPa);
  }
}
