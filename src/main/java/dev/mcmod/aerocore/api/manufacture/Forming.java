package dev.mcmod.aerocore.api.manufacture;

/**
 * Bulk-deformation (metal forming) relations shared by forging and rolling:
 * the flow stress a piece adopts as it is worked and the force a press or a
 * roll must supply.
 *
 * <p>A work-hardening material is modelled with Hollomon's law — true flow
 * stress {@code σ = K·ε^n} versus true strain {@code ε}, with strength
 * coefficient {@code K} and strain-hardening exponent {@code n}.</p>
 *
 * <pre>
 *     σ_bar = K · ε^n / (1 + n)              avg. flow stress
 *     p     = σ · (1 + 0.4 · μ · D / h)      upset pressure (Siebel)
 *     F     = p · A                          press force
 * </pre>
 *
 * The {@code 1/(1+n)} factor folds hardening into an effective flow stress for
 * average-force work; the factor {@code (1 + 0.4·μ·D/h)} is the friction
 * pressure build-up of the upset slug. In rolling the contact length
 * {@code L_d = √(R·Δh)} (roll radius {@code R}, reduction {@code Δh} of a face
 * of width {@code w}) carries an average pressure of {@code σ_bar}, so
 * {@code F = σ_bar·w·L_d} and power {@code P = 2π·N·F·L_d} (rolls turning at
 * {@code N}).</p>
 *
 * The soak to heat a billet through is {@code t = Fo·h²/α} for half-thickness
 * {@code h}, Fourier number {@code Fo} and thermal diffusivity
 * {@code α = k/(ρ·c_p)}.</p>
 */
public final class Forming {

  private Forming() {}

  /**
   * Hollomon flow stress at a true strain.
   *
   * @param strengthPa {@code K}
   * @param hardeningExponent {@code n}
   * @param strain the true strain, zero or more
   * @return the flow stress, {@code K·ε^n}
   */
  public static double flowStress(double strengthPa,
      double hardeningExponent, double strain) {
    // A negative strain clamps to zero. A perfectly plastic n = 0 then still returns K, and any n
    // > 0 returns 0.
    return strengthPa * Math.pow(Math.max(strain, 0.0), hardeningExponent);
  }

  /**
   * The average flow stress the deformation actually works against,
   * {@code σ_bar = K·ε^n/(1+n)} — what a work-of-deformation energy balance
   * integrates the Hollomon curve to.
   *
   * @return the average flow stress
   */
  public static double averageFlowStress(double strengthPa,
      double hardeningExponent, double strain) {
    // Example: K = 500 MPa, n = 0.25 and ε = 1 give a flow stress of 500 MPa and an average of 400
    // MPa.
    return flowStress(strengthPa, hardeningExponent, strain)
        / (1.0 + hardeningExponent);
  }

  /**
   * The force to upset a slug of {@code volumeM3} from {@code startHeightM} to
   * {@code heightM}, with friction on the die interface.
   *
   * @param frictionFactor Coulomb {@code μ}
   * @return the press force in newtons
   */
  public static double upsetForceN(double volumeM3, double startHeightM,
      double heightM, double frictionFactor, double strengthPa,
      double hardeningExponent) {
    // Volume is conserved, so the contact area grows as the slug is flattened.
    double contactArea = volumeM3 / heightM;
    // The diameter of a circle of that area, which treats the slug as a cylinder.
    double diameter = Math.sqrt(4.0 * contactArea / Math.PI);
    // True strain. Example: upsetting from 100 mm to 50 mm gives ln 2 ≈ 0.693.
    double strain = Math.log(startHeightM / heightM);
    // Friction pressure rises with D/h, so thin, wide slugs need more force. Example: μ = 0.2 and
    // D/h = 5 give a factor of 1.4.
    double frictionFactorP = 1.0 + 0.4 * frictionFactor * diameter
        / heightM;
    return frictionFactorP * flowStress(strengthPa, hardeningExponent, strain)
        * contactArea;
  }

  /**
   * The length of the bite a roll takes, {@code L_d = √(R_roll·Δh)}.
   *
   * @return the contact length in metres
   */
  public static double rollContactM(double rollRadiusM, double reductionM) {
    // A negative reduction clamps to zero contact. Example: R = 0.3 m and Δh = 2 mm give √0.0006 ≈
    // 24.5 mm.
    return Math.sqrt(rollRadiusM * Math.max(reductionM, 0.0));
  }

  /**
   * The separating force of a rolling pass, {@code F = σ_bar·w·L_d}.
   *
   * @return the force in newtons
   */
  public static double rollForceN(double widthM, double thicknessInM,
      double thicknessOutM, double rollRadiusM, double strengthPa,
      double hardeningExponent) {
    // True strain of the pass. It is positive only when the entry thickness exceeds the exit
    // thickness.
    double strain = Math.log(thicknessInM / thicknessOutM);
    double meanStress = averageFlowStress(strengthPa, hardeningExponent, strain);
    // The contact length uses the same draft, entry minus exit thickness, as the strain.
    return meanStress * widthM * rollContactM(rollRadiusM,
        thicknessInM - thicknessOutM);
  }

  /**
   * The shaft power to drive the rolls against the force.
   *
   * @param roundsPerSecond roll speed {@code N}
   * @return the power in watts
   */
  public static double rollPowerW(double roundsPerSecond, double forceN,
      double contactLengthM) {
    return 2.0 * Math.PI * roundsPerSecond * forceN * contactLengthM;
  }

  /**
   * The soak to heat a billet of half-thickness {@code halfM} through.
   *
   * @param conductivity {@code k}, W/(m·K)
   * @param density {@code ρ}, kg/m³
   * @param specificHeat {@code c_p}, J/(kg·K)
   * @param fourier the Fourier number {@code Fo} the soak must reach
   * @return the soak in seconds
   */
  public static double soakS(double halfM, double conductivity, double density,
      double specificHeat, double fourier) {
    // Thermal diffusivity. Example for steel: k = 45, ρ = 7850, c_p = 490 give α ≈ 1.17·10⁻⁵ m²/s.
    double alpha = conductivity / (density * specificHeat);
    // Time grows with the square of the half-thickness. Example: h = 0.05 m at Fo = 1 with that α
    // gives about 214 s.
    return fourier * halfM * halfM / alpha;
  }
}
