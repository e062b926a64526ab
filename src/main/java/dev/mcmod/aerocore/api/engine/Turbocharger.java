package dev.mcmod.aerocore.api.engine;

import java.util.function.DoublePredicate;
import java.util.function.DoubleUnaryOperator;

/**
 * A turbocharger: a turbine on the exhaust driving a compressor on the
 * intake, coupled on one shaft.
 *
 * <p>The two sides are matched by power balance: the turbine inlet pressure
 * is found at which the turbine delivers the compressor's demand, with a
 * wastegate passing the surplus exhaust.
 */
public record Turbocharger(
        /** Compressor wheel tip size, metres. */
        double compressorTipM,
        /** Compressor blade count, for the slip factor. */
        int compressorBlades,
        /** Compressor polytropic efficiency. */
        double compressorPolytropicEfficiency,
        /** The turbine housing's characteristic area, metres squared. */
        double turbineAreaM2,
        /** Turbine stage isentropic efficiency. */
        double turbineEfficiency,
        /** Shaft mechanical efficiency. */
        double mechanicalEfficiency,
        /** The highest pressure ratio the compressor delivers. */
        double maxPressureRatio,
        /** Intercooler effectiveness: the fraction of the temperature rise it
         *  removes, 0 for none. */
        double intercoolerEffectiveness,
        /** Shaft moment of inertia, kg*m^2. */
        double rotorInertiaKgM2) {

    /** Specific heat of the exhaust gas, J/(kg*K). */
    public static final double EXHAUST_CP = 1150.0;

    /** Specific-heat ratio of the exhaust gas at turbine temperatures. */
    public static final double EXHAUST_GAMMA = 1.33;

    /** Gas constant of the exhaust gas, J/(kg*K). */
    public static final double EXHAUST_R = 287.0;

    public Turbocharger {
        // The negated comparisons reject NaN as well as values out of range.
        if (!(compressorTipM > 0) || compressorBlades < 3 || !(turbineAreaM2 > 0)
                || !(maxPressureRatio > 1) || !(rotorInertiaKgM2 > 0))
            throw new IllegalArgumentException(
                    "Turbocharger: positive sizes, at least 3 blades, a pressure ratio above 1");
        // The intercooler effectiveness must be below 1, so some of the temperature rise is always
        // kept.
        if (!(compressorPolytropicEfficiency > 0) || compressorPolytropicEfficiency > 1
                || !(turbineEfficiency > 0) || turbineEfficiency > 1
                || !(mechanicalEfficiency > 0) || mechanicalEfficiency > 1
                || !(intercoolerEffectiveness >= 0) || intercoolerEffectiveness >= 1)
            throw new IllegalArgumentException("Turbocharger efficiencies in (0, 1]");
    }

    // --- the compressor ----------------------------------------------

    /** Specific work the compressor RECEIVES to hold {@code ratio}, J/kg. */
    public double compressorWorkJPerKg(double ratio, double inletK) {
        // At a ratio of 1 or below the compressor absorbs no work.
        if (ratio <= 1.0) return 0.0;
        return Turbomachinery.compressorWork(ratio, compressorPolytropicEfficiency, inletK);
    }

    /** The shaft power the compressor demands at a pressure ratio, W. */
    public double compressorPowerW(double airKgPerS, double ratio, double inletK) {
        // Negative air flow counts as zero, so the demanded power is never negative.
        return Math.max(airKgPerS, 0) * compressorWorkJPerKg(ratio, inletK);
    }

    /** Charge temperature leaving the intercooler, K. */
    public double chargeK(double ratio, double inletK, double coolantK) {
        double t2 = ratio <= 1.0 ? inletK
                : Turbomachinery.compressorExitTemperature(ratio, compressorPolytropicEfficiency, inletK);
        // With t2 = 400 K, coolant at 300 K and an effectiveness of 0.7, the charge leaves at 330
        // K. If t2 is below the coolant temperature, the charge is not heated.
        return t2 - intercoolerEffectiveness * Math.max(0.0, t2 - coolantK);
    }

    /**
     * The pressure ratio the compressor delivers at a shaft speed, by
     * bisection on the work-versus-pressure-ratio curve. When the work at
     * that speed covers the maximum ratio, the maximum ratio is returned.
     */
    public double pressureRatioAt(double rpm, double inletK) {
        double u = Turbomachinery.tipSpeed(compressorTipM, rpm);
        // The available work is the slip factor times the tip speed squared.
        double work = Turbomachinery.slipFactor(compressorBlades) * u * u;
        double lo = 1.0;
        double hi = maxPressureRatio;
        if (compressorWorkJPerKg(hi, inletK) <= work) return hi;  // capped at the maximum ratio
        // 50 halvings shrink the bracket by 2^-50; this relies on compressor work rising with the
        // pressure ratio.
        for (int i = 0; i < 50; i++) {
            double mid = 0.5 * (lo + hi);
            if (compressorWorkJPerKg(mid, inletK) > work) hi = mid;
            else lo = mid;
        }
        return 0.5 * (lo + hi);
    }

    // --- the turbine -------------------------------------------------

    /** Specific work the turbine delivers expanding to {@code ratio}, J/kg. */
    public double turbineWorkJPerKg(double inletK, double expansionRatio) {
        if (expansionRatio <= 1.0) return 0.0;
        // The exponent is -(gamma - 1) / gamma of the exhaust gas.
        return EXHAUST_CP * inletK * turbineEfficiency
                * (1 - Math.pow(expansionRatio, -0.24812030075187974));
    }

    /** The exhaust mass flow through the housing at a given upstream pressure. */
    public double turbineFlowKgPerS(double inletPa, double inletK, double outletPa) {
        return ValveFlow.massFlow(turbineAreaM2, inletPa, inletK, outletPa, EXHAUST_R, EXHAUST_GAMMA);
    }

    /**
     * The turbine inlet pressure at which the housing passes the whole
     * exhaust flow: the upper bound is doubled until it passes enough, then
     * the pressure is found by bisection.
     */
    public double fullFlowInletPa(double exhaustKgPerS, double inletK, double outletPa) {
        // With no exhaust flow, no pressure drop is needed.
        if (exhaustKgPerS <= 0.0) return outletPa;
        double lo = outletPa;  // no drop, no flow
        double hi = outletPa * 2.0;
        while (turbineFlowKgPerS(hi, inletK, outletPa) < exhaustKgPerS && hi < 1.0e8) hi *= 2.0;
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (turbineFlowKgPerS(mid, inletK, outletPa) < exhaustKgPerS) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    // --- matching ----------------------------------------------------

    /**
     * A matched turbine state: its inlet pressure, the share of the exhaust
     * passing through it, and whether the compressor's demand was met.
     */
    public record Match(double turbineInletPa, double turbineShare, boolean reached) {}

    /**
     * Match the compressor's power demand against the turbine's, by bisection
     * on the turbine inlet pressure.
     *
     * @param compressorW    compressor shaft power demand, W
     * @param exhaustKgPerS  total exhaust flow the cylinders produce, kg/s
     * @param exhaustK       exhaust temperature into the turbine, K
     * @param outletPa       turbine exit pressure, Pa
     * @return the matched state, and whether it could be reached at all
     */
    public Match match(double compressorW, double exhaustKgPerS, double exhaustK, double outletPa) {
        // The most power is available with the wastegate shut and all the exhaust passing through
        // the turbine.
        double full = fullFlowInletPa(exhaustKgPerS, exhaustK, outletPa);
        double available = mechanicalEfficiency * exhaustKgPerS
                * turbineWorkJPerKg(exhaustK, full / outletPa);
        // The wastegate stays shut with a share of 1; "reached" is true only if the demand is met
        // to within 1e-9 W.
        if (available <= compressorW)
            return new Match(full, 1.0, available >= compressorW - 1e-9);
        // More power than needed: the wastegate opens; bisect the turbine inlet pressure.
        double lo = outletPa;   // fully open: inlet pressure falls to the exit
        double hi = full;
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            double power = mechanicalEfficiency * turbineFlowKgPerS(mid, exhaustK, outletPa)
                    * turbineWorkJPerKg(exhaustK, mid / outletPa);
            // The bisection relies on turbine power rising with inlet pressure.
            if (power < compressorW) lo = mid;
            else hi = mid;
        }
        double p = 0.5 * (lo + hi);
        // The share is capped at 1 so that rounding cannot report more flow than the cylinders
        // produce.
        return new Match(p, Math.min(1.0, turbineFlowKgPerS(p, exhaustK, outletPa) / exhaustKgPerS),
                true);
    }

    /**
     * The highest pressure ratio at which the turbine can still drive the
     * compressor, by bisection; the maximum ratio if that one holds.
     *
     * @param airAtRatio     mass flow demanded at a given achieved ratio, kg/s
     * @param exhaustKAtRatio exhaust temperature seen at that ratio, K
     * @param fuelPerAir      fuel added before the turbine, kg per kg of air
     */
    public double maxBoost(DoubleUnaryOperator airAtRatio,
                           DoubleUnaryOperator exhaustKAtRatio,
                           double fuelPerAir, double ambientPa, double ambientK) {
        // The exhaust mass is the air plus its fuel. The compressor draws at ambient temperature
        // and the turbine exhausts to ambient pressure.
        DoublePredicate holds = ratio -> {
            double air = airAtRatio.applyAsDouble(ratio);
            return match(compressorPowerW(air, ratio, ambientK), air * (1.0 + fuelPerAir),
                    exhaustKAtRatio.applyAsDouble(ratio), ambientPa).reached();
        };
        if (holds.test(maxPressureRatio)) return maxPressureRatio;
        double lo = 1.0;
        double hi = maxPressureRatio;
        for (int i = 0; i < 40; i++) {
            double mid = 0.5 * (lo + hi);
            if (holds.test(mid)) lo = mid;
            else hi = mid;
        }
        // lo is the last ratio that held, or 1.0 if none did, so the result never overstates the
        // boost.
        return lo;
    }
}
