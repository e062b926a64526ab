package dev.mcmod.aerocore.api.engine;

import java.util.Objects;

/**
 * Mechanical friction from the engine's geometry, in five parts: crankshaft and
 * main journals, reciprocating parts, the gas load on the rings, valvetrain,
 * and accessories.
 *
 * <p>
 * Results are mean effective pressures in kilopascals. Speeds are in rev/min.
 */
public final class Friction {
  private Friction() {}

  public record Engine(
    /* Cylinder bore and stroke, m. */
    double boreM,
    double strokeM,
    int cylinders,
    /* Geometric compression ratio. */
    double compressionRatio,
    /* Main journals: count, diameter and axial length per journal. */
    int mainBearings,
    double mainDiameterM,
    double mainLengthM,
    /* Rod bearing diameter and length. */
    double rodDiameterM,
    double rodLengthM,
    /* Camshaft bearings. */
    int camBearings,
    /* Valve count and the largest lift a valve reaches. */
    int valves,
    double maxLiftM,
    Valvetrain valvetrain,
    /* Roller rather than flat followers. */
    boolean rollerFollowers,
    /* Ring tension and liner roughness factors. */
    double ringTension,
    double linerRoughness
  ) {
    public Engine {
      // Written as a negation, so NaN sizes are rejected too. The other fields are not checked.
      if (!(boreM > 0 && strokeM > 0 && cylinders >= 1 && mainBearings >= 1 && valves >= 1)) {
        throw new IllegalArgumentException("Engine geometry must be positive");
      }

      Objects.requireNonNull(valvetrain, "valvetrain");
    }
  }

  /**
   * Valvetrain layouts with their friction constants: the flat and roller
   * follower terms and the oscillating hydrodynamic and mixed terms.
   */
  public enum Valvetrain {
    SOHC_FINGER_FOLLOWER(600, 0.0227, 0.2, 42.8),
    SOHC_ROCKER_ARM(400, 0.0151, 0.5, 21.4),
    SOHC_DIRECT_ACTING(200, 0.0076, 0.5, 10.7),
    DOHC_FINGER_FOLLOWER(600, 0.0227, 0.2, 25.8),
    DOHC_DIRECT_ACTING(133, 0.0050, 0.5, 10.7),
    OHV(400, 0.0151, 0.5, 32.1);

    final double flat;
    final double roller;
    final double oscillatingHydrodynamic;
    final double oscillatingMixed;

    Valvetrain(
      double flat, double roller, double oscillatingHydrodynamic, double oscillatingMixed
    ) {
      this.flat = flat;
      this.roller = roller;
      this.oscillatingHydrodynamic = oscillatingHydrodynamic;
      this.oscillatingMixed = oscillatingMixed;
    }

    /** Number of camshafts per bank. */
    public int camshaftsPerBank() {
      // Decided by OHV and by the name prefix, so renaming a constant changes the result.
      return this == OHV ? 0 : name().startsWith("DOHC") ? 2 : 1;
    }
  }

  public record Breakdown(double crankshaft, double reciprocating, double gasLoading, double valvetrain, double auxiliary) {
    public double total() {
      return crankshaft + reciprocating + gasLoading + valvetrain + auxiliary;
    }

    public double totalPa() {
      // kPa to Pa.
      return 1000.0 * total();
    }
  }

  /**
   * Friction mean effective pressure in kilopascals.
   *
   * @param oilViscosityScaling
   *          the oil's friction scale, as from {@link EngineOil#frictionScaling(double)}; 1 for the reference oil.
   */
  public static Breakdown fmep(
    Engine e, double rpm, double intakePressurePa, double ambientPressurePa, double oilViscosityScaling
  ) {
    // The 100 rpm floor keeps the 500/n terms finite; at 100 rpm, (1 + 500/n) is 6.
    double n = Math.max(rpm, 100);
    // The fits take lengths in millimetres. Mean piston speed stays in m/s: a 0.09 m stroke at
    // 6000 rpm gives 18 m/s.
    double b = e.boreM * 1000;
    double s = e.strokeM * 1000;
    double nc = e.cylinders;
    double mu = oilViscosityScaling;
    double meanSpeed = 2 * e.strokeM * n / 60;

    /* Crankshaft and main journals. */
    double db = e.mainDiameterM * 1000;
    double lb = e.mainLengthM * 1000;
    double nb = e.mainBearings;
    double crankshaft = 122_000 * db / (b * b * s * nc) + 0.000303 * mu * n * db * db * db * lb * nb
      / (b * b * s * nc) + 1.35e-10 * db * db * n * n * nb / nc;

    /* Reciprocating: piston and rings, plus the rod bearings. */
    double dr = e.rodDiameterM * 1000;
    double lr = e.rodLengthM * 1000;
    double piston = 294 * mu * meanSpeed / b + 40_600 * e.ringTension * e.linerRoughness
      * (1 + 500 / n) / (b * b);
    // nc appears in both numerator and denominator and cancels.
    double pin = 0.000303 * mu * n * dr * dr * dr * lr * nc / (b * b * s * nc);
    double reciprocating = piston + pin;

    /* The gas load on the rings scales with the intake-to-ambient pressure ratio. */
    double throttleTerm = 0.088 * mu * e.compressionRatio;
    double motoredPeak = 0.182 * e.ringTension * Math.pow(e.compressionRatio, 1.33 - 0.0476 * meanSpeed);
    // Linear in the intake-to-ambient ratio, so a boosted manifold raises this term.
    double gasLoading = 6.89 * (intakePressurePa / ambientPressurePa) * (throttleTerm + motoredPeak);

    Valvetrain v = e.valvetrain;
    double lv = e.maxLiftM * 1000;
    double nv = e.valves;
    double valvetrain = 4.12 + 244 * mu * n * e.camBearings / (b * b * s * nc) + (e.rollerFollowers
      ? v.roller * n * nv / (s * nc)
      : v.flat * (1 + 500 / n) * nv / (s * nc)) + v.oscillatingHydrodynamic * mu * Math.pow(lv, 1.5)
      * Math.sqrt(n) * nv / (b * s * nc) + v.oscillatingMixed * (1 + 500 / n) * lv * nv / (s * nc);

    /* Accessories; the speed is capped where the quadratic peaks. */
    double na = Math.min(n, 14581.005586592179);
    double auxiliary = 6.23 + 0.00522 * na - 1.79e-7 * na * na;

    return new Breakdown(crankshaft, reciprocating, gasLoading, valvetrain, auxiliary);
  }
}
