/*
 * Single linear wave on water of finite or infinite depth; the compact constructor enforces
 * steepness H/L ≤ 0.1 and, for finite depth, H ≤ 0.78 h. Every query goes through one phase, k(x
 * cos d + z sin d) − ωt + φ, with d the direction in the horizontal x–z plane and y up. Velocity,
 * acceleration and pressure head also scale by depth factors taken at the point's height above a
 * caller-given still-water level.
 */
package dev.mcmod.aerocore.api;

public record LinearWave(
        double amplitudeM,
        double wavelengthM,
        double directionRadians,
        double depthM,
        double phaseRadians
) {
    public static final double MAX_STEEPNESS = 0.1;
    public static final double MAX_HEIGHT_TO_DEPTH = 0.78;

    public LinearWave {
        Checks.nonnegative(amplitudeM, "Wave amplitude");
        Checks.positive(wavelengthM, "Wavelength");
        if (!Double.isFinite(directionRadians) || !Double.isFinite(phaseRadians)) {
            throw new IllegalArgumentException("Wave direction and phase must be finite");
        }
        // NaN is rejected explicitly, while +infinity passes and means deep water.
        if (Double.isNaN(depthM) || depthM <= 0.0) {
            throw new IllegalArgumentException("Water depth must be positive or +infinity");
        }
        // Height is twice the amplitude; e.g. a 10 m wavelength allows an amplitude of at most 0.5
        // m.
        if (2.0 * amplitudeM / wavelengthM > MAX_STEEPNESS) {
            throw new IllegalArgumentException("Wave too steep for linear theory: H/L must be <= 0.1");
        }
        if (Double.isFinite(depthM) && 2.0 * amplitudeM > MAX_HEIGHT_TO_DEPTH * depthM) {
            throw new IllegalArgumentException("Wave height exceeds the breaking limit H <= 0.78 h");
        }
    }

    public double wavenumber() {
        return 2.0 * Math.PI / wavelengthM;
    }

    public double angularFrequency() {
        double k = wavenumber();
        // Dispersion relation ω² = g·k·tanh(kh) with g fixed at 9.80665; infinite depth makes tanh
        // equal 1, giving the deep-water ω = √(gk).
        return Math.sqrt(9.80665 * k * Math.tanh(k * depthM));
    }

    public double periodS() {
        return 2.0 * Math.PI / angularFrequency();
    }

    public double phaseSpeedMps() {
        return angularFrequency() / wavenumber();
    }

    public Vec3d direction() {
        return new Vec3d(Math.cos(directionRadians), 0.0, Math.sin(directionRadians));
    }

    public double elevation(double x, double z, double t) {
        return amplitudeM * Math.cos(phase(x, z, t));
    }

    public Vec3d slope(double x, double z, double t) {
        // Derivative of a·cos(phase) along x and z, whose horizontal wavenumber components are k
        // cos d and k sin d.
        double factor = -amplitudeM * wavenumber() * Math.sin(phase(x, z, t));
        return new Vec3d(
                factor * Math.cos(directionRadians),
                0.0,
                factor * Math.sin(directionRadians)
        );
    }

    public LinearWave scaled(double factor) {
        // A factor within [0, 1] keeps the scaled wave inside the constructor's steepness and
        // depth limits.
        if (!Double.isFinite(factor) || factor < 0.0 || factor > 1.0) {
            throw new IllegalArgumentException("Amplitude factor must be in [0, 1]");
        }
        return new LinearWave(
                amplitudeM * factor,
                wavelengthM,
                directionRadians,
                depthM,
                phaseRadians
        );
    }

    /**
     * First-order orbital velocity. Finite depth uses cosh(k(d+z))/sinh(kd) and
     * sinh(k(d+z))/sinh(kd), written with expm1.
     */
    public Vec3d velocity(Vec3d point, double stillWaterY, double t) {
        double[] depth = depthFactors(point.y() - stillWaterY);
        double theta = phase(point.x(), point.z(), t);
        double speed = amplitudeM * angularFrequency();
        return direction().scale(speed * depth[0] * Math.cos(theta))
                .add(Vec3d.Y.scale(speed * depth[1] * Math.sin(theta)));
    }

    public Vec3d acceleration(Vec3d point, double stillWaterY, double t) {
        double[] depth = depthFactors(point.y() - stillWaterY);
        double theta = phase(point.x(), point.z(), t);
        double omega = angularFrequency();
        double scale = amplitudeM * omega * omega;
        return direction().scale(scale * depth[0] * Math.sin(theta))
                .add(Vec3d.Y.scale(-scale * depth[1] * Math.cos(theta)));
    }

    /**
     * Dynamic pressure head of the wave, a·cosh(k(d+z))/cosh(kd)·cos(phase); the hydrostatic part is
     * not included.
     */
    public double dynamicPressureHead(Vec3d point, double stillWaterY, double t) {
        double k = wavenumber();
        double z = clampDepth(point.y() - stillWaterY);
        // Dividing cosh(k(d+z)) and cosh(kd) by e^{kd} gives (e^{kz} + e^{−k(z+2d)}) / (1 +
        // e^{−2kd}), which avoids overflow for large kd; deep water drops the image term.
        double image = Double.isFinite(depthM) ? Math.exp(-k * (z + 2.0 * depthM)) : 0.0;
        double denominator = Double.isFinite(depthM) ? 1.0 + Math.exp(-2.0 * k * depthM) : 1.0;
        return amplitudeM * (Math.exp(k * z) + image) / denominator
                * Math.cos(phase(point.x(), point.z(), t));
    }

    private double[] depthFactors(double heightAboveStill) {
        double k = wavenumber();
        double z = clampDepth(heightAboveStill);
        boolean finite = Double.isFinite(depthM);
        double decay = Math.exp(k * z);
        double image = finite ? Math.exp(-k * (z + 2.0 * depthM)) : 0.0;
        // The same rewriting of sinh(kd) gives 1 − e^{−2kd}, computed with expm1 to keep precision
        // when kd is small; entry 0 scales horizontal motion, entry 1 vertical.
        double denominator = finite ? -Math.expm1(-2.0 * k * depthM) : 1.0;
        return new double[] {
                (decay + image) / denominator,
                (decay - image) / denominator
        };
    }

    private double clampDepth(double heightAboveStill) {
        // Points above the still level take the surface value and points below the bed take the
        // bed value, so the factors stay bounded.
        double z = Math.min(heightAboveStill, 0.0);
        return Double.isFinite(depthM) ? Math.max(z, -depthM) : z;
    }

    public double phaseAt(double x, double z, double t) {
        return phase(x, z, t);
    }

    private double phase(double x, double z, double t) {
        return wavenumber() * (x * Math.cos(directionRadians) + z * Math.sin(directionRadians))
                - angularFrequency() * t + phaseRadians;
    }
}
