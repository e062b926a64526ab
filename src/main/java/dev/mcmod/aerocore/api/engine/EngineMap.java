package dev.mcmod.aerocore.api.engine;

import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

/**
 * Steady-state operating maps: mean effective pressures, air mass and fuel as
 * functions of engine speed and manifold pressure ratio, computed by operating
 * the cycle model.
 */
public record EngineMap(double[] rpms, double[] pressures, Point[][] points) {
  /**
   * Returns the lower cell index, always in [0, length - 2], so index + 1 is always valid. Values
   * outside the grid fall in the edge cell. For grid {1000, 2000, 3000}, 2500 and 5000 give 1, and
   * 500 gives 0.
   */
  private static int index(double[] grid, double value) {
    int index = 0;
    while (index < grid.length - 2 && value > grid[index + 1]) {
      index++;
    }
    return index;
  }

  /** The engine a map is built for. */
  public interface Engine {
    EngineCycle.Spec spec(double lambda, double intakePhaseDegrees, double exhaustPhaseDegrees);

    /** The most fuel the intake can meter at this speed and manifold pressure. */
    double fuelLimitKg(double rpm, double intakePressurePa);

    double lambda(double pressureRatio);

    default double intakeTemperature(double calibrationKelvin, double pressureRatio) {
      return calibrationKelvin;
    }
    double exhaustPressure(double ambientPressurePa, double intakePressurePa, double rpm);
  }

  /** One operating point of the map. */
  public record Point(
    double rpm,
    double pressureRatio,
    double netImepPa,
    double pumpingMepPa,
    double airKg,
    double fuelKg,
    double wallHeatJ,
    double exhaustTemperatureK,
    double sparkAdvanceDeg,
    boolean knockLimited,
    boolean knocking,
    double peakPressurePa,
    double lambda,
    double intakePhaseDeg,
    double exhaustPhaseDeg
  ) {}

  /** The grid and conditions a map is built over. */
  public record Calibration(
    double[] rpms,
    double[] pressures,
    Dyno.SparkControl spark,
    double ambientPa,
    double intakeK,
    double intakePhaseRangeDeg,
    double exhaustPhaseRangeDeg,
    double maxLambda
  ) {
    public Calibration {
      // The arrays are cloned, so later changes to the caller's arrays do not reach the
      // calibration.
      rpms = rpms.clone();
      pressures = pressures.clone();

      if (rpms.length < 2 || pressures.length < 2) {
        throw new IllegalArgumentException("A map needs at least two speeds and two pressures");
      }
    }
  }

  /**
   * Takes grid indices, not speeds or pressure ratios.
   */
  public Point at(int rpm, int pressure) {
    return points[rpm][pressure];
  }

  public double value(double rpm, double pressureRatio, ToDoubleFunction<Point> q) {
    int i = index(rpms, rpm);
    int j = index(pressures, pressureRatio);
    // The fractions are clamped to [0, 1], so outside the grid the edge value is held rather than
    // extrapolated. Neighbouring grid values must differ, or the division is by zero.
    double fi = Math.clamp((rpm - rpms[i]) / (rpms[i + 1] - rpms[i]), 0, 1);
    double fj = Math.clamp((pressureRatio - pressures[j]) / (pressures[j + 1] - pressures[j]), 0, 1);
    double v00 = q.applyAsDouble(points[i][j]);
    double v10 = q.applyAsDouble(points[i + 1][j]);
    double v01 = q.applyAsDouble(points[i][j + 1]);
    double v11 = q.applyAsDouble(points[i + 1][j + 1]);

    // Bilinear blend of the four corners. With fi = 0.5 and fj = 0, the result is the mean of v00
    // and v10.
    return (1 - fi) * ((1 - fj) * v00 + fj * v01) + fi * ((1 - fj) * v10 + fj * v11);
  }

  /** Speeds run in parallel; each fills its own pressure column. */
  public static EngineMap build(Engine engine, Calibration c) {
    double[] rpms = c.rpms();
    double[] pressures = c.pressures();
    Point[][] points = new Point[rpms.length][pressures.length];

    // Each task writes only row i, so no two tasks write the same slot. The engine is called from
    // several threads at once.
    IntStream.range(0, rpms.length).parallel().forEach(i -> {
      double rpm = rpms[i];
      /* The cam phases that give the most torque at this speed. */
      double[] phases = bestPhases(engine, c, rpm);

      for (int j = 0; j < pressures.length; j++) {
        points[i][j] = point(engine, c, rpm, pressures[j], phases[0], phases[1]);
      }
    });

    return new EngineMap(rpms, pressures, points);
  }

  private static double[] bestPhases(Engine engine, Calibration c, double rpm) {
    double ri = c.intakePhaseRangeDeg();
    double re = c.exhaustPhaseRangeDeg();
    /* Phases are chosen at a pressure ratio of one: the intake first, then the
     * exhaust with the chosen intake phase held. */
    double bestI = 0;
    double bestE = 0;

    // A range of zero or less keeps the phase at 0 and runs no trial points.
    if (ri > 0) {
      double best = Double.NEGATIVE_INFINITY;

      // Five evenly spaced trials across the range. The strict comparison keeps the earliest of
      // equal results.
      for (double p : new double[] { -ri, -ri / 2, 0, ri / 2, ri }) {
        double imep = point(engine, c, rpm, 1.0, p, 0).netImepPa();

        if (imep > best) {
          best = imep;
          bestI = p;
        }
      }
    }

    if (re > 0) {
      double best = Double.NEGATIVE_INFINITY;

      for (double p : new double[] { -re, -re / 2, 0, re / 2, re }) {
        double imep = point(engine, c, rpm, 1.0, bestI, p).netImepPa();

        if (imep > best) {
          best = imep;
          bestE = p;
        }
      }
    }

    return new double[] { bestI, bestE };
  }

  private static Point point(
    Engine engine,
    Calibration c,
    double rpm,
    double pressureRatio,
    double phaseI,
    double phaseE
  ) {
    // The pressure ratio is relative to ambient.
    double pIm = pressureRatio * c.ambientPa();
    /* Back pressure depends on the manifold pressure at this point. */
    double pEx = engine.exhaustPressure(c.ambientPa(), pIm, rpm);
    double lambda = engine.lambda(pressureRatio);
    double tIm = engine.intakeTemperature(c.intakeK(), pressureRatio);
    Dyno.Point p = Dyno.operate(engine.spec(lambda, phaseI, phaseE), rpm, pIm, tIm, pEx, c.spark());

    /* Where the intake cannot meter the fuel the mixture asks for, run leaner,
     * up to the calibration's limit. */
    double limit = engine.fuelLimitKg(rpm, pIm);

    // Scales lambda by the fuel overshoot. For example, lambda 1.0 at 1.2 times the limit becomes
    // 1.2. A zero limit makes the ratio infinite, which maxLambda then caps. The rerun is not
    // checked again, so fuel can still exceed the limit when maxLambda caps lambda.
    if (p.cycle().fuelKg() > limit) {
      lambda = Math.min(c.maxLambda(), lambda * p.cycle().fuelKg() / limit);
      p = Dyno.operate(engine.spec(lambda, phaseI, phaseE), rpm, pIm, tIm, pEx, c.spark());
    }

    var r = p.cycle();

    return new Point(
      rpm,
      pressureRatio,
      r.netImep(),
      r.pumpingMep(),
      r.inductedAirKg(),
      r.fuelKg(),
      r.heatToWallsJ(),
      r.exhaustTemperatureK(),
      p.sparkAdvanceDeg(),
      p.knockLimited(),
      p.knocking(),
      r.peakPressurePa(),
      lambda,
      phaseI,
      phaseE
    );
  }
}
