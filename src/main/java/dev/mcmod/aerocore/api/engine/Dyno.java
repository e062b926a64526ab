package dev.mcmod.aerocore.api.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/** The closed-loop dyno on {@link EngineCycle}: spark advance is swept to
 * maximum brake torque at every operating point, then retarded where it would
 * knock (gasoline) or exceed the cylinder-pressure limit (diesel). */
public final class Dyno {
    private Dyno() {}

    /** Spark-advance control: gasoline tunes against the knock margin, a diesel
     * against the cylinder-pressure limit. */
    public record SparkControl(boolean knockControl, double maxAdvanceDeg, double knockMargin) {
        public SparkControl {
            // The negated test also rejects NaN.
            if (!(maxAdvanceDeg > 0) || maxAdvanceDeg > 80)
                throw new IllegalArgumentException("Maximum advance must be in (0, 80] degrees");
            if (!(knockMargin > 0)) throw new IllegalArgumentException("Knock margin must be positive");
        }
        /** The ordinary gasoline calibration: margin 1, cap 50 degrees. */
        public static final SparkControl STANDARD = new SparkControl(true, 50, 1);
    }

    /** One dyno operating point. */
    public record Point(double rpm, double manifoldPressurePa, double sparkAdvanceDeg,
                        double mbtAdvanceDeg, boolean knockLimited, boolean knocking,
                        EngineCycle.Result cycle) {}

    /** Sweep spark advance to maximum brake torque at one operating condition. */
    public static Point operate(EngineCycle.Spec spec, double rpm, double manifoldPressurePa,
                                double intakeTemperatureK, double exhaustPressurePa,
                                SparkControl control) {
        EngineCycle.Conditions base = new EngineCycle.Conditions(rpm, manifoldPressurePa, intakeTemperatureK,
                exhaustPressurePa, 20);
        // Three cycles run at 20 degrees, and their warm() state starts every trial below, so all
        // trials begin alike.
        EngineCycle.Run warm = EngineCycle.run(spec, base, null, 3);
        DoubleFunction<EngineCycle.Result> at = adv -> EngineCycle.run(spec,
                new EngineCycle.Conditions(rpm, manifoldPressurePa, intakeTemperatureK,
                        exhaustPressurePa, adv), warm.warm(), TRIAL_CYCLES).result();
        // Golden-section maximum of imep(adv) on [0, max] to 1-degree resolution.
        double lo = 0, hi = control.maxAdvanceDeg();
        // g is about 0.618. Each step reuses one interior point, so it needs one new evaluation; a
        // 50-degree bracket takes 9 steps to reach 1 degree. This assumes imep has a single peak
        // on [0, max].
        double g = (Math.sqrt(5) - 1) / 2;
        double a = hi - g * (hi - lo), b = lo + g * (hi - lo);
        EngineCycle.Result ra = at.apply(a), rb = at.apply(b);
        while (hi - lo > 1.0) {
            // Ties move lo up.
            if (ra.netImep() > rb.netImep()) {
                hi = b;
                b = a; rb = ra;
                a = hi - g * (hi - lo);
                ra = at.apply(a);
            } else {
                lo = a;
                a = b; ra = rb;
                b = lo + g * (hi - lo);
                rb = at.apply(b);
            }
        }
        // MBT is the better of the last two interior points, not the bracket midpoint.
        double mbt = ra.netImep() > rb.netImep() ? a : b;
        double advance = mbt;
        boolean limited = false;
        if (spec.diesel()) {
            // MBT if within the pressure limit, else bisect for the most
            // advanced timing still under it (down to -10 degrees).
            double limit = spec.compressionIgnition().peakPressureLimitPa();
            if (at.apply(mbt).peakPressurePa() > limit) {
                limited = true;
                double lateMin = -10, early = mbt;
                // If even -10 degrees is over the limit, timing settles there and the returned
                // point reports the excess.
                if (at.apply(lateMin).peakPressurePa() > limit) advance = lateMin;
                else {
                    double safe = lateMin;
                    // Invariant: safe stays under the limit and early stays over it. The loop
                    // stops within 0.5 degree and keeps the safe side, assuming peak pressure
                    // rises with advance.
                    while (early - safe > 0.5) {
                        double mid = 0.5 * (safe + early);
                        if (at.apply(mid).peakPressurePa() > limit) early = mid; else safe = mid;
                    }
                    advance = safe;
                }
            }
            // Final cycle at the chosen advance.
            EngineCycle.Result r = EngineCycle.run(spec, new EngineCycle.Conditions(rpm, manifoldPressurePa,
                    intakeTemperatureK, exhaustPressurePa, advance), warm.warm(), TRIAL_CYCLES).result();
            return new Point(rpm, manifoldPressurePa, advance, mbt, limited,
                    r.peakPressurePa() > limit, r);
        }
        // Gasoline: if MBT knocks, bisect for the most advanced timing that
        // stays below the knock margin (down to -10 degrees).
        if (control.knockControl() && at.apply(mbt).knockMargin() >= control.knockMargin()) {
            limited = true;
            double lateMin = -10, early = mbt;
            if (at.apply(lateMin).knockMargin() >= control.knockMargin()) advance = lateMin;
            else {
                double safe = lateMin;
                // This is the same bisection as the diesel branch, on knock margin instead of
                // pressure.
                while (early - safe > 0.5) {
                    double mid = 0.5 * (safe + early);
                    if (at.apply(mid).knockMargin() >= control.knockMargin()) early = mid; else safe = mid;
                }
                advance = safe;
            }
        }
        EngineCycle.Result r = EngineCycle.run(spec, new EngineCycle.Conditions(rpm, manifoldPressurePa,
                intakeTemperatureK, exhaustPressurePa, advance), warm.warm(), TRIAL_CYCLES).result();
        return new Point(rpm, manifoldPressurePa, advance, mbt, limited,
                r.knockMargin() >= control.knockMargin(), r);
    }

    /** Trial cycles per evaluated advance, run from the warmed-up state. */
    static final int TRIAL_CYCLES = 2;

    /** The dyno curve across speed at a fixed throttle and exhaust pressure. */
    public static List<Point> curve(EngineCycle.Spec spec, double[] rpms, double manifoldPressurePa,
                                    double intakeTemperatureK,
                                    DoubleUnaryOperator exhaustPressureAtRpm, SparkControl control) {
        List<Point> points = new ArrayList<>();
        // Points follow the order of rpms, and each one is warmed up and swept on its own.
        for (double rpm : rpms) {
            points.add(operate(spec, rpm, manifoldPressurePa, intakeTemperatureK,
                    exhaustPressureAtRpm.applyAsDouble(rpm), control));
        }
        return points;
    }
}
