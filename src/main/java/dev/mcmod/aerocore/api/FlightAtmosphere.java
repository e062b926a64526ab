/*
 * Collects stateless atmosphere formulas plus one stateful gust generator. lowAltitude produces
 * Dryden intensities and length scales. Gusts.step turns those into time-correlated random
 * velocities, carrying filter state from call to call, so one instance should serve one continuous
 * stream. Ground-effect helpers derive an induced-drag factor from height over span. Thermal and
 * ridge helpers derive updraft speeds from a convective velocity scale or from wind and slope.
 */
package dev.mcmod.aerocore.api;

import java.util.Random;

/** Atmospheric turbulence, ground-effect and soaring-lift models. */
public final class FlightAtmosphere {
    /**
     * Metres per foot.
     */
    private static final double FEET = 0.3048;

    private FlightAtmosphere() {
    }

    /** Continuous Dryden gust spectra, SI spatial-frequency form, in m and m/s. */
    public record Dryden(double sigmaU, double sigmaV, double sigmaW,
            double lengthU, double lengthV, double lengthW) {
        public double spectrumU(double omega) {
            // Streamwise spectrum sigma^2*2L/pi/(1+(L*omega)^2).
            return sigmaU * sigmaU * 2.0 * lengthU / Math.PI
                    / (1.0 + Math.pow(lengthU * omega, 2.0));
        }

        public double spectrumW(double omega) {
            double x = Math.pow(lengthW * omega, 2.0);
            return sigmaW * sigmaW * lengthW / Math.PI * (1.0 + 3.0 * x)
                    / Math.pow(1.0 + x, 2.0);
        }
    }

    /** Low-altitude Dryden model, with the height clamped to 10-1000 feet. */
    public static Dryden lowAltitude(double heightM, double wind20Mps) {
        // Clamps to 10-1000 ft and then works in feet. For example, 30.48 m gives h = 100 ft and
        // base = 0.2593.
        double h = Math.clamp(heightM, 3.048, 304.8) / FEET;
        double base = 0.177 + 0.000823 * h;
        double sigmaW = 0.1 * Math.max(wind20Mps, 0.0);
        // With sigmaW = 1 m/s at 100 ft, sigmaU is 1/0.2593^0.4, about 1.72 m/s. lengthU is
        // 100/0.2593^1.2 ft, about 154 m.
        double sigmaU = sigmaW / Math.pow(base, 0.4);
        double lengthW = h * FEET;
        double lengthU = h / Math.pow(base, 1.2) * FEET;
        // Lateral intensity and length copy the streamwise ones.
        return new Dryden(sigmaU, sigmaU, sigmaW, lengthU, lengthU, lengthW);
    }

    /** Discrete shaping filters for streamwise, lateral and vertical Dryden velocities. */
    public static final class Gusts {
        /**
         * A seeded generator, so the same seed and call sequence repeat the same gusts.
         */
        private final Random random;
        private double u;
        private double v1;
        private double v2;
        private double w1;
        private double w2;

        public Gusts(long seed) {
            random = new Random(seed);
        }

        public double[] step(Dryden d, double airspeed, double dt) {
            // Airspeed is floored at 1 m/s so that tau = L/speed stays finite.
            double speed = Math.max(airspeed, 1.0);
            u = firstOrder(u, d.lengthU() / speed, d.sigmaU(), dt);
            double[] v = secondOrder(v1, v2, d.lengthV() / speed, d.sigmaV(), dt);
            v1 = v[0];
            v2 = v[1];
            double[] w = secondOrder(w1, w2, d.lengthW() / speed, d.sigmaW(), dt);
            w1 = w[0];
            w2 = w[1];
            // Returns streamwise, lateral and vertical gust velocities.
            return new double[] {u, v[2], w[2]};
        }

        private double firstOrder(double x, double tau, double sigma, double dt) {
            double a = Math.exp(-dt / tau);
            // The sqrt(1-a^2) term keeps the stationary variance at sigma^2 for any dt.
            return a * x + sigma * Math.sqrt(1.0 - a * a) * random.nextGaussian();
        }

        private double[] secondOrder(double y, double z, double tau, double sigma, double dt) {
            double a = Math.exp(-dt / tau);
            double nextY = a * y + Math.sqrt(1.0 - a * a) * random.nextGaussian();
            // Z low-passes Y. The output below mixes Y and Z to shape a second-order spectrum.
            double nextZ = a * z + (1.0 - a) * nextY;
            // Normalize the mixed output to unit variance before scaling by sigma.
            double vz = (1.0 + a * a) / ((1.0 + a) * (1.0 + a));
            double cov = 1.0 / (1.0 + a);
            double k = Math.sqrt(3.0);
            double out = k * nextY + (1.0 - k) * nextZ;
            // Variance of k*Y + (1-k)*Z from Var(Y) = 1, Var(Z) = vz and Cov = cov. The floors
            // prevent division by zero.
            double variance = k * k + (1.0 - k) * (1.0 - k) * Math.max(vz, 1.0e-12)
                    + 2.0 * k * (1.0 - k) * cov;
            return new double[] {nextY, nextZ, sigma * out / Math.sqrt(Math.max(variance, 1.0e-12))};
        }
    }

    /** Ground-effect interference factor, zero at heights of 1/1.32 span and above. */
    public static double groundInterference(double heightM, double spanM) {
        double r = Math.max(heightM, 0.0) / spanM;
        // The numerator reaches zero at r = 1/1.32, about 0.758. At r = 0 the factor is 1/1.05,
        // about 0.952.
        return r >= 1.0 / 1.32 ? 0.0
                : (1.0 - 1.32 * r) / (1.05 + 7.4 * r);
    }

    public static double inducedDragFactor(double heightM, double spanM) {
        return 1.0 - groundInterference(heightM, spanM);
    }

    public static double effectiveAspectRatio(double aspectRatio, double heightM, double spanM) {
        // At ground level the induced factor is about 0.048, so the effective aspect ratio is
        // about 21 times the input.
        return aspectRatio / inducedDragFactor(heightM, spanM);
    }

    /** Deardorff velocity scale w* from a positive surface sensible-heat flux. */
    public static double convectiveVelocity(double heatFluxWm2, double mixedLayerM, double airKelvin) {
        // The negated test also returns 0 for NaN flux.
        if (!(heatFluxWm2 > 0.0)) {
            return 0.0;
        }
        // Converts to a kinematic flux using air density 1.2 and specific heat 1005.
        double kinematic = heatFluxWm2 / (1.2 * 1_005.0);
        return Math.cbrt(9.80665 / airKelvin * kinematic * mixedLayerM);
    }

    /** Mean updraft within the simplified convective mixed-layer envelope. */
    public static double thermalMeanUpdraft(double wStar, double heightM, double mixedLayerM) {
        double s = heightM / mixedLayerM;
        // Zero at and above 1/1.1 of the mixed layer, where the profile would turn negative.
        return s <= 0.0 || s >= 1.0 / 1.1 ? 0.0 : wStar * Math.cbrt(s) * (1.0 - 1.1 * s);
    }

    /** Thermal radius scale, at least 10 m. */
    public static double thermalRadius(double heightM, double mixedLayerM) {
        double s = Math.clamp(heightM / mixedLayerM, 0.0, 1.0);
        return Math.max(10.0, 0.102 * Math.cbrt(s) * (1.0 - 0.25 * s) * mixedLayerM);
    }

    /** Thermal spacing sqrt(zi * r / 0.6) for mixed-layer depth zi. */
    public static double thermalSpacing(double heightM, double mixedLayerM) {
        return Math.sqrt(mixedLayerM * thermalRadius(heightM, mixedLayerM) / 0.6);
    }

    /** Soft-edged analytic thermal whose peak is three mean mixed-layer updrafts. */
    public static double thermalUpdraft(double wStar, double r, double heightM, double mixedLayerM) {
        double core = 3.0 * thermalMeanUpdraft(wStar, heightM, mixedLayerM);
        if (core == 0.0) {
            return 0.0;
        }
        double x = r * r / Math.pow(thermalRadius(heightM, mixedLayerM), 2.0);
        // Peaks at core on the axis and is zero at r equal to the thermal radius. Beyond that it
        // is negative, forming a sink ring that decays with distance.
        return core * (1.0 - x) * Math.exp(-x);
    }

    /** Ridge updraft: wind * slope * exp(-height / decay length). */
    public static double ridgeLift(double windMps, double slopeAlongWind, double heightM, double lengthM) {
        // Negative heights count as 0, and the decay length is floored at 1 m.
        return windMps * slopeAlongWind * Math.exp(-Math.max(heightM, 0.0) / Math.max(lengthM, 1.0));
    }
}
