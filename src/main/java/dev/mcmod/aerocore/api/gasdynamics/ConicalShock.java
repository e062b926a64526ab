package dev.mcmod.aerocore.api.gasdynamics;

/**
 * Supersonic flow past a circular cone — the attached conical shock at its tip.
 *
 * <p>Against a wedge the shock is a plane and the flow behind it is uniform. Against a cone the
 * flow depends on position only through the ray angle from the apex, so the governing equations
 * become ordinary differential equations in that angle. They are integrated here from the shock,
 * where the oblique-shock conditions hold, inward to the cone surface, where the flow is tangent.
 *
 * <p>Two entry points are offered: {@link #of} finds the weak attached shock for a cone of given
 * half-angle, and {@link #ofWaveAngle} gives the flow for a given shock angle.
 *
 * @param machAhead              the freestream Mach number
 * @param coneHalfAngle          the cone's half-angle, in radians
 * @param waveAngle              the conical shock's angle to the stream, in radians
 * @param surfaceMach            the Mach number on the cone's surface
 * @param surfacePressureRatio   the surface to ambient static pressure, {@code p_s / p_∞}
 * @param surfaceTemperatureRatio the surface to ambient static temperature, {@code T_s / T_∞}
 * @param totalPressureRatio     the behind to ahead total pressure, {@code p0₂ / p0₁}
 */
public record ConicalShock(
        double machAhead,
        double coneHalfAngle,
        double waveAngle,
        double surfaceMach,
        double surfacePressureRatio,
        double surfaceTemperatureRatio,
        double totalPressureRatio) {

    /** Integration steps from the shock to the axis. */
    private static final int STEPS = 1000;

    /**
     * The attached conical shock of a cone in a supersonic stream — the weak branch. Bisects on
     * the shock angle for the flow whose surface lies at exactly the cone half-angle.
     *
     * @param mach          the freestream Mach number, greater than 1
     * @param coneHalfAngle the cone's half-angle, in radians
     * @param gamma         the ratio of specific heats, greater than 1
     * @return the attached conical shock
     * @throws IllegalArgumentException if the flow is not supersonic, the cone angle is not
     *                                  positive, or the cone is so blunt that the shock detaches
     */
    public static ConicalShock of(double mach, double coneHalfAngle, double gamma) {
        // Negated so that NaN is rejected; an infinite Mach number is rejected too.
        if (!(mach > 1 && Double.isFinite(mach) && gamma > 1)) {
            throw new IllegalArgumentException("Conical flow needs M > 1 and gamma > 1");
        }
        if (!(coneHalfAngle > 0)) {
            throw new IllegalArgumentException("Cone half-angle must be positive");
        }

        // Search between the Mach angle and just short of π/2. Golden-section search finds the wave
        // angle of the largest cone, which marks detachment; then bisect below it for the weak
        // shock whose cone matches the half-angle.
        double mu = Math.asin(1.0 / mach);
        // Both ends stay strictly inside the range of wave angles where the shock deflects the
        // flow, because the deflection vanishes at the Mach angle and at π/2.
        double lo = mu * (1 + 1e-9), hi = 1.5707963252241002;
        // 1/φ ≈ 0.618, so each step keeps one old point and needs a single new integration.
        final double r = 0.5 * (Math.sqrt(5) - 1);
        double a = hi - r * (hi - lo), b = lo + r * (hi - lo);
        double fa = coneAngle(mach, a, gamma), fb = coneAngle(mach, b, gamma);
        double l = lo, h = hi;
        // This assumes the cone angle rises to a single peak and then falls across the interval.
        for (int i = 0; i < 60 && h - l > 1e-8; i++) {
            if (fa < fb) { l = a; a = b; fa = fb; b = l + r * (h - l); fb = coneAngle(mach, b, gamma); }
            else         { h = b; b = a; fb = fa; a = h - r * (h - l); fa = coneAngle(mach, a, gamma); }
        }
        double betaMax = 0.5 * (l + h);
        // No wave angle carries a cone wider than the peak, so no attached shock exists.
        if (coneHalfAngle > coneAngle(mach, betaMax, gamma)) {
            throw new IllegalArgumentException(
                    "The cone detaches the shock at Mach " + mach);
        }
        // lo is still just above the Mach angle, so this bisects only the weak branch, where the
        // cone angle rises with the wave angle.
        hi = betaMax;
        for (int i = 0; i < 60 && hi - lo > 1e-11; i++) {
            double beta = 0.5 * (lo + hi);
            if (coneAngle(mach, beta, gamma) < coneHalfAngle) lo = beta; else hi = beta;
        }
        return ofWaveAngle(mach, 0.5 * (lo + hi), gamma);
    }

    /**
     * The conical shock at a given wave angle, without inverting for the cone it lies on.
     *
     * @param mach     the freestream Mach number, greater than 1
     * @param waveAngle the shock angle to the stream, in radians, above the Mach angle
     * @param gamma    the ratio of specific heats
     * @return the conical shock
     */
    public static ConicalShock ofWaveAngle(double mach, double waveAngle, double gamma) {
        double[] s = integrate(mach, waveAngle, gamma);   // {cone half-angle, surface speed}
        double theta = s[0];
        double v = s[1];

        // The surface Mach number is read off the nondimensional surface speed. Behind the shock
        // the flow is isentropic, so the surface pressure follows from the post-shock state through
        // the stagnation ratios, and the temperature from the conserved total temperature.
        ObliqueShock shock = ObliqueShock.ofWaveAngle(mach, waveAngle, gamma);
        // v is the speed over the maximum speed, so M² = 2/(γ−1)·v²/(1−v²).
        double machSurface = Math.sqrt(2 / (gamma - 1) * v * v / (1 - v * v));
        double p2 = shock.pressureRatio(), m2 = shock.machBehind();
        // Total pressure holds from just behind the shock to the surface: p_s/p∞ =
        // (p₂/p∞)·(p0/p₂)/(p0/p_s).
        double pSurface = p2 * PerfectGas.totalToStaticPressure(m2, gamma)
                / PerfectGas.totalToStaticPressure(machSurface, gamma);
        // Total temperature is unchanged across the shock, so the freestream Mach number fixes it.
        double tSurface = PerfectGas.totalToStaticTemperature(mach, gamma)
                / PerfectGas.totalToStaticTemperature(machSurface, gamma);
        return new ConicalShock(mach, theta, waveAngle, machSurface, pSurface, tSurface,
                shock.totalPressureRatio());
    }

    /** The half-angle of the cone that carries a shock at the given wave angle, in radians. */
    static double coneAngle(double mach, double waveAngle, double gamma) {
        return integrate(mach, waveAngle, gamma)[0];
    }

    /** Integrates the conical flow equations from the shock inward; returns {@code {coneHalfAngle, v}}. */
    private static double[] integrate(double mach, double beta, double gamma) {
        ObliqueShock shock = ObliqueShock.ofWaveAngle(mach, beta, gamma);
        double m2 = shock.machBehind(), delta = shock.deflection();

        // Just behind the shock the flow is the plane-shock state, turned by the deflection; split
        // its nondimensional speed into radial and polar components along the ray theta = beta.
        double v = 1 / Math.sqrt(2 / ((gamma - 1) * m2 * m2) + 1);
        // The velocity makes angle β − δ with the ray. Its polar component points toward the axis,
        // hence negative.
        double vr = v * Math.cos(beta - delta), vt = -v * Math.sin(beta - delta);
        if (vt >= 0) return new double[]{0, v};   // already grazing (zero-deflection Mach wave)

        // Integrate inward (decreasing theta) at fixed steps until the polar velocity reaches zero
        // at the cone surface:
        //   vr'' = [vt² vr − a (2 vr + vt cot θ)] / (a − vt²),   a = ½(γ−1)(1 − v²)
        double theta = beta, h = -beta / STEPS;
        // Classical fourth-order Runge–Kutta on the pair (vr, vt).
        for (int i = 0; i < STEPS; i++) {
            double[] y = {vr, vt};
            double[] k1 = rhs(theta, y, gamma);
            double[] k2 = rhs(theta + h / 2, new double[]{y[0] + h / 2 * k1[0], y[1] + h / 2 * k1[1]}, gamma);
            double[] k3 = rhs(theta + h / 2, new double[]{y[0] + h / 2 * k2[0], y[1] + h / 2 * k2[1]}, gamma);
            double[] k4 = rhs(theta + h,     new double[]{y[0] + h * k3[0],     y[1] + h * k3[1]},     gamma);
            double nvr = vr + h / 6 * (k1[0] + 2 * k2[0] + 2 * k3[0] + k4[0]);
            double nvt = vt + h / 6 * (k1[1] + 2 * k2[1] + 2 * k3[1] + k4[1]);
            if (nvt >= 0) {
                // The sign change crossed vt = 0 inside this step. Re-integrate a partial step to the
                // interpolated crossing, then apply one Newton correction on vt.
                double f = vt / (vt - nvt);                       // fraction of the step to the crossing
                // The crossing is placed by linear interpolation of vt across the step.
                double surf = theta + f * h, hs = f * h;
                double[] q1 = rhs(theta, y, gamma);
                double[] q2 = rhs(theta + hs / 2, new double[]{y[0] + hs / 2 * q1[0], y[1] + hs / 2 * q1[1]}, gamma);
                double[] q3 = rhs(theta + hs / 2, new double[]{y[0] + hs / 2 * q2[0], y[1] + hs / 2 * q2[1]}, gamma);
                double[] q4 = rhs(theta + hs,     new double[]{y[0] + hs * q3[0],     y[1] + hs * q3[1]},     gamma);
                double svr = vr + hs / 6 * (q1[0] + 2 * q2[0] + 2 * q3[0] + q4[0]);
                double svt = vt + hs / 6 * (q1[1] + 2 * q2[1] + 2 * q3[1] + q4[1]);
                // The second component of rhs is dvt/dθ, so this is the Newton slope for vt = 0.
                double slope = rhs(surf, new double[]{svr, svt}, gamma)[1];
                double corr = slope != 0 ? -svt / slope : 0;
                // At the surface vt ≈ 0, so the speed is |vr|, moved by corr·svt because dvr/dθ =
                // vt.
                return new double[]{surf + corr, Math.hypot(svr + corr * svt, 0)};
            }
            vr = nvr; vt = nvt; theta += h;
        }
        // No zero crossing before the axis: report a zero cone angle.
        return new double[]{0, Math.hypot(vr, vt)};
    }

    private static double[] rhs(double theta, double[] y, double gamma) {
        double vr = y[0], vt = y[1];
        // a is the nondimensional speed of sound squared, ½(γ−1)(1 − v²).
        double a = 0.5 * (gamma - 1) * (1 - vr * vr - vt * vt);
        // This is singular where vt² = a and at θ = 0, where cot θ is unbounded.
        double vrr = (vt * vt * vr - a * (2 * vr + vt / Math.tan(theta))) / (a - vt * vt);
        return new double[]{vt, vrr};
    }
}
