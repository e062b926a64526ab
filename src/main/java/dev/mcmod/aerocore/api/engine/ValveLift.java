package dev.mcmod.aerocore.api.engine;

/**
 * A cam lobe's valve-lift profile, parameterised by duration and a curve-fullness exponent. Lift is zero
 * outside the duration, reaches {@code maxLiftM} at the centre, and shapes as (1-|u|^n)³ across the lobe,
 * with n = {@code fullness} at least 2.
 *
 * <p>Off the lobe, lift and acceleration are exactly 0.
 */
public record ValveLift(double centreRad, double durationRad, double maxLiftM, double fullness) {

    /**
     * Record invariant: duration in (0, 4π), positive lift, finite fullness of
     * at least 2.
     */
    public ValveLift {
        // The negated comparisons reject NaN.
        if (!(durationRad > 0) || !(durationRad < 4 * Math.PI)) {
            throw new IllegalArgumentException("Duration must be in (0, 720) degrees");
        }
        if (!(maxLiftM > 0)) {
            throw new IllegalArgumentException("Lift must be positive");
        }
        // Fullness of at least 2 keeps |u|^(n−2), and so the curvature, finite at the centre.
        if (!(fullness >= 2) || !Double.isFinite(fullness)) {
            throw new IllegalArgumentException("Fullness must be at least 2");
        }
    }

    /**
     * The phase u in (-1,1) across the lobe, wrapped to the nearest image; NaN outside.
     */
    private double u(double thetaRad) {
        double d = thetaRad - centreRad;
        // For example, a centre of 0 and θ = 13 rad wrap to 13 − 4π ≈ 0.434.
        d -= 4 * Math.PI * Math.floor((d + 2 * Math.PI) / (4 * Math.PI)); // wrap to [-2π,2π)
        double half = durationRad / 2;
        // A phase exactly at the lobe edge counts as off the lobe.
        if (Math.abs(d) >= half) {
            return Double.NaN;
        }
        return d / half;
    }

    /**
     * Returns lift at the given phase angle, 0
     * off the lobe.
     */
    public double lift(double thetaRad) {
        double w = u(thetaRad);
        if (Double.isNaN(w)) {
            return 0;
        }
        double a = 1 - Math.pow(Math.abs(w), fullness);
        // For example, u = 0.5 with n = 2 gives 0.75³ ≈ 0.422 of the maximum lift.
        return maxLiftM * a * a * a;
    }

    /**
     * Second derivative in u of the shape (1-|u|^n)³; 0 off the lobe.
     */
    static double shapeCurvature(double w, double n) {
        double a = Math.abs(w);
        if (a >= 1) {
            return 0;
        }
        double an = Math.pow(a, n);
        double cu = 1 - an;
        // The centre is handled separately because an / a would be 0/0 there.
        if (a == 0) {
            return n == 2 ? -6 : 0; // n=2 ⇒ -6 at the centre; n>2 ⇒ 0
        }
        double sp = -n * an / a; // first derivative of 1-|u|^n
        double sp2 = -n * (n - 1) * an / (a * a); // second derivative of 1-|u|^n
        // This is the chain rule for c³: 6·c·c′² + 3·c²·c″.
        return 6 * cu * sp * sp + 3 * cu * cu * sp2;
    }

    /**
     * Valve tip acceleration at phase θ and cam speed ω (rad/s): maxLift·s″ · (2/dur)² · ω².
     */
    public double acceleration(double thetaRad, double camOmegaRadPerSec) {
        double w = u(thetaRad);
        if (Double.isNaN(w)) {
            return 0;
        }
        // du/dθ is 2 / duration, so multiplying by ω² turns curvature in u into acceleration in
        // time.
        double dudt = 2 / durationRad;
        return maxLiftM * shapeCurvature(w, fullness) * dudt * dudt * camOmegaRadPerSec * camOmegaRadPerSec;
    }

    /**
     * Valve-float speed: the lowest cam speed at which the inward tip acceleration needs more force than
     * the spring gives, F0 + rate·lift, scanned over u in [0,1] where the curvature is negative.
     */
    public double floatSpeed(double baseForceN, double rateNPerM, double movingMassKg) {
        final int N = 400;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i <= N; i++) {
            double u = i / (double) N;
            double shape = shapeCurvature(u, fullness);
            // Only negative curvature needs the spring to hold the follower on the cam. The shape
            // is even in u, so [0, 1] covers the whole lobe.
            if (shape >= 0) {
                continue;
            }
            double unit = 1 - Math.pow(u, fullness);
            double req = baseForceN + rateNPerM * maxLiftM * unit * unit * unit; // spring force at u
            double denom = movingMassKg * maxLiftM * -shape * (2 / durationRad) * (2 / durationRad);
            // The spring force is set equal to m·L·|s″|·(2/dur)²·ω² and solved for ω. If no sample
            // has negative curvature, infinity is returned.
            best = Math.min(best, Math.sqrt(req / denom));
        }
        return best;
    }

    /**
     * The cam angle (rad) over which the lift exceeds liftM; 0 when liftM is at or above the maximum lift.
     */
    public double durationAbove(double liftM) {
        if (liftM >= maxLiftM) {
            return 0;
        }
        // For example, half the maximum lift gives a cube root of ≈ 0.794. With n = 2, |u| ≈
        // 0.454, so the lift stays above it for ≈ 0.454 of the duration.
        double unit = Math.cbrt(liftM / maxLiftM); // 1-|u|^n = unit ⇒ |u|^n = 1-unit
        double wT = Math.pow(1 - unit, 1 / fullness);
        return durationRad * wT;
    }
}
