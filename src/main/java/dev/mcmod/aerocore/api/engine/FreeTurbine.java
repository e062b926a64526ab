package dev.mcmod.aerocore.api.engine;

import java.util.List;
import java.util.Objects;

/**
 * The free power turbine engine: a gas generator drives its own compressor and
 * a separate power turbine delivers the shaft output, the turboshaft and
 * turboprop layout.
 */
public final class FreeTurbine {
  private FreeTurbine() {}

  public record Design(
    Turbojet.Design gasGenerator,
    /* Power turbine efficiency, in (0, 1]. */
    double powerTurbineEfficiency,
    /* Power turbine design speed, rpm. */
    double powerTurbineRpm,
    /* Exhaust pressure ratio, above 1. */
    double exhaustPressureRatio
  ) {
    public Design {
      Objects.requireNonNull(gasGenerator, "gasGenerator");

      if (!(powerTurbineEfficiency > 0 && powerTurbineEfficiency <= 1)) {
        throw new IllegalArgumentException("Efficiency must be in (0, 1]");
      }

      if (!(powerTurbineRpm > 0 && exhaustPressureRatio > 1)) {
        throw new IllegalArgumentException("Power turbine speed must be positive and the exhaust above ambient");
      }
    }

    public double powerTurbineOmega() {
      // rpm to rad/s, since 2π/60 = π/30. For example, 30000 rpm is about 3142 rad/s.
      return powerTurbineRpm * Math.PI / 30.0;
    }
  }

  public record Point(
    /* Power turbine output. */
    double shaftPowerW,
    double shaftTorqueNm,
    double thrustN,
    double fuelKgPerS,
    double airflowKgPerS,
    /* Compressor pressure ratio. */
    double pressureRatio,
    double tt2,
    double pt2,
    double tt3,
    double tt4,
    double tt45,
    double tt5,
    double gasGeneratorSpeedFraction,
    double powerTurbineSpeedFraction,
    double compressorPowerW,
    double turbinePowerW,
    /* Corrected compressor flow and the share of surge margin used, where known. */
    double compressorFlowCorrected,
    double surgeMarginUsed,
    /* The balance state, to offer as the next solve's seed. */
    double[] solution
  ) {
    public double psfc() {
      // Zero shaft power, as in the no-balance point, gives infinity or NaN.
      return fuelKgPerS / shaftPowerW;
    }

    double burnerFuelAir(double coolingBleed) {
      // Fuel over the air left after cooling bleed. Zero airflow returns 0 instead of dividing.
      return airflowKgPerS > 0 ? fuelKgPerS / (airflowKgPerS * (1.0 - coolingBleed)) : 0.0;
    }
  }

  /** An engine sized at a design flight condition. */
  public static final class Sizing {
    final TwoSpool engine;
    private final Design design;
    private final Point point;

    Sizing(Design design, TwoSpool engine) {
      this.design = design;
      this.engine = engine;
      // Must run after design is assigned, because point reads sz.design.
      this.point = FreeTurbine.point(this, engine.design, 0.0);
    }

    public Design design() {
      return design;
    }

    public Turbojet.Flight condition() {
      return engine.condition;
    }

    public Point point() {
      return point;
    }

    public double gasGeneratorTurbineThroatM2() {
      return engine.a4;
    }

    public double powerTurbineThroatM2() {
      return engine.a45;
    }

    public double exhaustAreaM2() {
      return engine.a8;
    }

    /** Compressor work per kilogram of air, J/kg. */
    public double compressorWorkJPerKg() {
      return engine.compressorWork;
    }
  }

  /** The engine's running lines over flight Mach number. */
  public static final class RunningLines {
    final List<TwoSpool.Line> lines;

    RunningLines(List<TwoSpool.Line> lines) {
      this.lines = List.copyOf(lines);
    }

    public double[] machs() {
      return lines.stream().mapToDouble(TwoSpool.Line::mach).toArray();
    }

    /** The gas generator speed on the first row of the first line. */
    public double firstSpeed() {
      return lines.getFirst().rows()[0][1];
    }
  }

  static final double[] LINE_MACH = { 0, 0.10, 0.20, 0.30, 0.40, 0.50, 0.60, 0.70, 0.80 };

  public static Sizing size(Design design, Turbojet.Flight designFlight) {
    TwoSpool engine = new TwoSpool(
      design.gasGenerator(),
      false,
      0.0,
      1.0,
      1.0,
      1.0,
      design.powerTurbineEfficiency(),
      1.0,
      false,
      1.0,
      design.exhaustPressureRatio(),
      designFlight
    );

    return new Sizing(design, engine);
  }

  private static Point point(Sizing sz, TwoSpool.State s, double surge) {
    return new Point(
      s.lowTurbinePower,
      s.shaftTorqueW / sz.design.powerTurbineOmega(),
      s.thrust,
      s.fuel,
      s.core,
      s.pc,
      s.t2,
      s.pt2,
      s.t3,
      s.t4,
      s.t45,
      s.t5,
      Math.sqrt(Math.max(0.0, s.x[5])),
      s.powerTurbineSpeed,
      s.compressorPower,
      s.highTurbinePower,
      s.flow25,
      surge,
      s.x.clone()
    );
  }

  /** Steady running at a turbine inlet temperature and power turbine speed. */
  public static Point equilibrium(
    Sizing s, Turbojet.Flight flight, double turbineInletTemperature, double powerTurbineSpeedFraction
  ) {
    return point(s, s.engine.equilibrium(flight, turbineInletTemperature, powerTurbineSpeedFraction, null), 0.0);
  }

  public static RunningLines runningLines(Sizing s) {
    return new RunningLines(s.engine.lines(LINE_MACH));
  }

  /**
   * Fuel flow on the running line at a gas-generator speed: the line's corrected
   * fuel flow, scaled back by inlet total pressure and the square root of the
   * temperature ratio.
   */
  public static double lineFuel(
    Sizing s, RunningLines lines, Turbojet.Flight flight, double gasGeneratorSpeedFraction
  ) {
    // Corrected speed is N/√θ with θ = Tt/288.15. For example, θ = 1.1 gives √θ ≈ 1.049, so 0.9
    // becomes about 0.858.
    double theta = flight.totalTemperature() / 288.15;
    double trcRoot = Math.sqrt(theta);
    double[] row = TwoSpool.at(lines.lines, flight.mach(), 1, Math.max(0.0, gasGeneratorSpeedFraction) / trcRoot);
    double pt2 = flight.totalPressure()
      * GasPath.inletRecovery(s.design.gasGenerator().inletRecovery(), s.design.gasGenerator().inlet(), flight.mach(), row[8]);

    // The corrected fuel is scaled back by pt2/101325 and √θ.
    return row[2] * pt2 / 101325.0 * trcRoot;
  }

  /**
   * A quasi-steady point at a given gas-generator speed, power turbine speed and
   * fuel flow; a zero-power point when no balance is found.
   */
  public static Point quasiSteady(
    Sizing s, RunningLines lines, Turbojet.Flight flight, double gasGeneratorSpeedFraction, double powerTurbineSpeedFraction,
    double fuelKgPerS, double[] warmstart
  ) {
    // Negative fuel and speeds are clamped to zero before solving.
    double fuel = Math.max(0.0, fuelKgPerS);
    double n = Math.max(0.0, gasGeneratorSpeedFraction);
    TwoSpool.State st = s.engine.quasiSteady(
      lines.lines, flight, 0.0, n, fuel, Math.max(0.0, powerTurbineSpeedFraction), warmstart
    );

    if (st == null) {
      double tt2 = flight.totalTemperature();
      double pt2 = flight.totalPressure();

      // Fallback point: zero power, torque and thrust, pressure ratio 1, every station at inlet
      // total temperature, and a null seed.
      return new Point(0, 0, 0, fuel, 0, 1, tt2, pt2, tt2, tt2, tt2, tt2, n, powerTurbineSpeedFraction, 0, 0, 0, 0, null);
    }

    // Surge margin used is zero on the running line. For example, a ratio of 6.6 where the line
    // gives 6.0 yields 0.1.
    return point(s, st, st.pc / TwoSpool.lineCompressorRatio(lines.lines, flight.mach(), st.flow25) - 1.0);
  }

  /**
   * Fuel flow that brings the turbine inlet to the given temperature from the
   * current point.
   */
  public static double fuelForTurbineInlet(
    Sizing s, Point at, double turbineInletTemperature
  ) {
    return s.engine.fuelForTurbineInlet(
      at.tt3(), at.tt4(), at.burnerFuelAir(s.design.gasGenerator().coolingBleed()), at.airflowKgPerS(), turbineInletTemperature
    );
  }

  /**
   * Fuel flow that uses the given share of surge margin at the current
   * operating point.
   */
  public static double fuelForSurgeMargin(
    Sizing s, RunningLines lines, Turbojet.Flight flight, Point at, double surgeMargin
  ) {
    return s.engine.fuelForSurgeMargin(
      lines.lines, flight.mach(), at.tt3(), at.tt4(),
      at.burnerFuelAir(s.design.gasGenerator().coolingBleed()), at.airflowKgPerS(), at.pressureRatio(),
      at.compressorFlowCorrected(), surgeMargin
    );
  }
}
