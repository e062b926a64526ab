package dev.mcmod.aerocore.api.power;

import java.util.function.DoubleUnaryOperator;

/**
 * Rotodynamic pump: a centrifugal pump characteristic against the system it pushes into.
 *
 * <p>Head falls as a quadratic of flow, so the pump's throughput is not a constant but whatever the
 * static lift plus friction round the pipes demands; this class solves that operating point. Best
 * efficiency sits at the flow where the head falls to two-thirds of shutoff, with a parabolic
 * efficiency drop either side of it. Shaft power is hydraulic power over efficiency.
 */
public record Pump(double shutoffHeadM, double runoutFlowM3PerS, double bestEfficiency) {

    public Pump(double shutoffHeadM, double runoutFlowM3PerS, double bestEfficiency) {
        // The negated form also rejects NaN.
        if (!(shutoffHeadM > 0 && runoutFlowM3PerS > 0 && bestEfficiency > 0 && bestEfficiency <= 1))
            throw new IllegalArgumentException("Pump: positive head and flow, efficiency in (0, 1]");
        this.shutoffHeadM = shutoffHeadM;
        this.runoutFlowM3PerS = runoutFlowM3PerS;
        this.bestEfficiency = bestEfficiency;
    }

    /**
     * A pump sized so a given flow at a given head sits at {@code bestEfficiency}, with shutoff at
     * 1.5x that head and runout at sqrt(3) times the flow (which puts best flow at the duty point).
     */
    public static Pump forDuty(double flowM3PerS, double headM, double efficiency) {
        // At the duty flow Q, x = 1/sqrt(3), so head = 1.5H * (1 - 1/3) = H. Best flow is runout /
        // sqrt(3) = Q.
        return new Pump(1.5 * headM, Math.sqrt(3) * flowM3PerS, efficiency);
    }

    /** Standard gravity, m/s^2. */
    public static final double G = 9.806_65;

    /** Head delivered at the given flow, metres. Falls to zero at runout. */
    public double headM(double flowM3PerS) {
        double x = Math.max(flowM3PerS, 0) / runoutFlowM3PerS;
        // Past runout, head is clamped at zero rather than going negative.
        return Math.max(0, shutoffHeadM * (1 - x * x));
    }

    /** The flow at which efficiency peaks (head = 2/3 shutoff). */
    public double bestFlowM3PerS() {
        return runoutFlowM3PerS / Math.sqrt(3);
    }

    /** Efficiency at a flow (parabolic about best flow), as a fraction. */
    public double efficiency(double flowM3PerS) {
        double x = Math.max(flowM3PerS, 0) / bestFlowM3PerS() - 1;
        // At zero flow, or at twice best flow, the parabola reaches zero. The 0.05 floor keeps
        // shaft power finite.
        return Math.max(0.05, bestEfficiency * (1 - x * x));
    }

    /** Shaft power at a flow through liquid of the given density, W. */
    public double shaftPowerW(double flowM3PerS, double density) {
        // Zero or reverse flow draws no shaft power.
        if (Math.max(flowM3PerS, 0) <= 0) return 0;
        return density * G * flowM3PerS * headM(flowM3PerS) / efficiency(flowM3PerS);
    }

    /**
     * The operating flow once loaded by a system whose required head is a function of flow (lift
     * plus pipe friction). Bisects pump head against system head; zero when static head alone meets
     * or beats shutoff.
     */
    public double dutyFlowM3PerS(DoubleUnaryOperator systemHeadM) {
        // Static head at or above shutoff leaves no crossing, so no flow.
        if (systemHeadM.applyAsDouble(0) >= shutoffHeadM) return 0;
        // Pump head is zero at runout, so for a system head that rises with flow, a single
        // crossing lies in [0, runout].
        double lo = 0, hi = runoutFlowM3PerS;
        for (int i = 0; i < 80; i++) {
            double mid = 0.5 * (lo + hi);
            // While pump head still exceeds system demand there is more flow to give.
            if (headM(mid) > systemHeadM.applyAsDouble(mid)) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }
}
