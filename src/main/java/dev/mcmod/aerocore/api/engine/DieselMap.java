package dev.mcmod.aerocore.api.engine;

import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

/** The diesel calibration table over speed, boost and load (equivalence ratio),
 * with fuel held to the engine's fuel limit and spark timing held to the
 * cylinder-pressure limit. Points use {@link EngineMap.Point}. */
public record DieselMap(double[] rpms, double[] boosts, double[] loads,
                        EngineMap.Point[][][] points) {

    /** The assembled engine the map is built from. */
    public interface Engine {
        EngineCycle.Spec spec(double lambda);
        double intakeTemperature(double ambientK, double boostRatio);
        /** Pressure upstream of the turbine, against the whole engine's air flow in kg/s. */
        double exhaustPressure(double ambientPa, double boostAbsolutePa, double rpm,
                               double airKgPerS, double exhaustK);
        double fuelLimitKg(double rpm);
    }

    public record Calibration(double[] rpms, double[] boosts, double[] loads,
                              double maxAdvanceDeg, double ambientPa,
                              double ambientK, int cylinders) {
        public Calibration {
            // The arrays are cloned before the checks, so later edits to the caller's arrays do
            // not reach the map.
            rpms = rpms.clone();
            boosts = boosts.clone();
            loads = loads.clone();
            // One boost is enough because index and fraction collapse a one-point grid. Speed and
            // load need two, since value reads i + 1 and k + 1 unclamped.
            if (rpms.length < 2 || loads.length < 2 || boosts.length < 1)
                throw new IllegalArgumentException("A diesel map needs two speeds, two loads and a boost");
            // Load becomes lambda = 1/load, so zero and NaN are refused and lambda is at least 1.
            for (double l : loads)
                if (!(l > 0) || l > 1)
                    throw new IllegalArgumentException("Loads are equivalence ratios in (0, 1]");
        }
    }

    public EngineMap.Point at(int i, int j, int k) { return points[i][j][k]; }

    /** Trilinear value of a quantity across the map. */
    public double value(double rpm, double boost, double load,
                        ToDoubleFunction<EngineMap.Point> q) {
        int i = index(rpms, rpm), j = index(boosts, boost), k = index(loads, load);
        double fi = fraction(rpms, i, rpm), fj = fraction(boosts, j, boost),
                fk = fraction(loads, k, load);
        // Only the boost index is clamped, for the one-boost case.
        int j1 = Math.min(j + 1, boosts.length - 1), i1 = i + 1, k1 = k + 1;
        double v = 0;
        for (int a = 0; a < 2; a++)
            for (int b = 0; b < 2; b++)
                for (int c = 0; c < 2; c++) {
                    double w = (a == 0 ? 1 - fi : fi) * (b == 0 ? 1 - fj : fj) * (c == 0 ? 1 - fk : fk);
                    // A zero-weight corner is skipped, so a NaN or infinite value there cannot
                    // reach the sum.
                    if (w == 0) continue;
                    v += w * q.applyAsDouble(points[a == 0 ? i : i1][b == 0 ? j : j1][c == 0 ? k : k1]);
                }
        return v;
    }

    private static int index(double[] grid, double x) {
        if (grid.length == 1) return 0;
        // Lower cell index of x, kept within the grid at both ends.
        int i = 0;
        while (i < grid.length - 2 && x > grid[i + 1]) i++;
        return i;
    }

    private static double fraction(double[] grid, int i, double x) {
        if (grid.length == 1) return 0;
        // Clamping holds the edge values outside the grid instead of extrapolating. Grid {1000,
        // 2000, 3000} with x = 2500 gives i = 1 and fraction 0.5.
        return Math.clamp((x - grid[i]) / (grid[i + 1] - grid[i]), 0, 1);
    }

    /** Derive the whole diesel table, rpm rows in parallel. Knock control is
     * off; the dyno holds spark to the cylinder-pressure limit. */
    public static DieselMap build(Engine engine, Calibration c) {
        double[] rpms = c.rpms(), boosts = c.boosts(), loads = c.loads();
        EngineMap.Point[][][] points = new EngineMap.Point[rpms.length][boosts.length][loads.length];
        // Each task writes only its own points[i] row, but the Engine is called from several
        // threads at once.
        IntStream.range(0, rpms.length).parallel().forEach(i -> {
            for (int j = 0; j < boosts.length; j++)
                for (int k = 0; k < loads.length; k++)
                    points[i][j][k] = point(engine, c, rpms[i], boosts[j], loads[k]);
        });
        return new DieselMap(rpms, boosts, loads, points);
    }

    private static EngineMap.Point point(Engine engine, Calibration c, double rpm,
                                         double boost, double load) {
        double pIn = boost * c.ambientPa();
        double tIn = engine.intakeTemperature(c.ambientK(), boost);
        // Load 0.8 gives lambda 1.25.
        double lambda = 1 / load;
        Dyno.SparkControl control = new Dyno.SparkControl(false, c.maxAdvanceDeg(), 1);
        // This first guess of exhaust pressure uses zero air flow and zero exhaust temperature.
        double pEx = engine.exhaustPressure(c.ambientPa(), pIn, rpm, 0, 0);
        Dyno.Point p = Dyno.operate(engine.spec(lambda), rpm, pIn, tIn, pEx, control);
        // Fuel limit: lean the mixture until the cycle's fuel fits, lambda capped at 12.
        double limit = engine.fuelLimitKg(rpm);
        if (p.cycle().fuelKg() > limit) {
            // Fuel 20% over the limit at lambda 1.25 gives 1.5. There is only one rerun, so at the
            // cap of 12 the fuel may still exceed the limit.
            lambda = Math.min(12, lambda * p.cycle().fuelKg() / limit);
            p = Dyno.operate(engine.spec(lambda), rpm, pIn, tIn, pEx, control);
        }
        // Turbo continuity: exhaust pressure once, against this point's own flow.
        double air = p.cycle().inductedAirKg() * c.cylinders() * rpm / 120;
        double corrected = engine.exhaustPressure(c.ambientPa(), pIn, rpm, air,
                p.cycle().exhaustTemperatureK());
        // There is one correction, only when the pressure moves by more than 1%, with no iteration
        // to convergence.
        if (Math.abs(corrected - pEx) > 0.01 * pEx) {
            p = Dyno.operate(engine.spec(lambda), rpm, pIn, tIn, corrected, control);
        }
        EngineCycle.Result r = p.cycle();
        return new EngineMap.Point(rpm, boost, r.netImep(), r.pumpingMep(),
                r.inductedAirKg(), r.fuelKg(), r.heatToWallsJ(), r.exhaustTemperatureK(),
                p.sparkAdvanceDeg(), p.knockLimited(), p.knocking(),
                r.peakPressurePa(), lambda, 0, 0);
    }
}
