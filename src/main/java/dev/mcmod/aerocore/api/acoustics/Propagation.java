package dev.mcmod.aerocore.api.acoustics;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound propagation in air: a speed of sound that follows the temperature, spherical spreading,
 * ISO 9613-1 air absorption, Doppler shift and the retarded-time solve for moving sources.
 */
public final class Propagation {

    /**
     * ISO 9613-1 reference air temperature, 20 °C.
     */
    static final double T0 = 293.15;
    /**
     * ISO 9613-1 triple-point isotherm temperature.
     */
    static final double T01 = 273.16;
    /**
     * ISO 9613-1 reference pressure, one standard atmosphere.
     */
    static final double PR = 101325.0;

    private Propagation() {}

    /** Speed of sound in air at the given temperature. [m/s] */
    public static double speedOfSound(double temperatureK) {
        // The 1 K floor keeps the root real. E.g. 293.15 K gives 331.3 × 1.036 ≈ 343.2 m/s.
        return 331.3 * Math.sqrt(Math.max(1.0, temperatureK) / 273.15);
    }

    /** Level at range r from sound power lw and directivity index di, by spherical spreading. */
    public static double levelAt(double lw, double di, double r) {
        // 10.99 is 10·log10(4π). The 0.1 m floor stops the level rising without bound near the
        // source. E.g. lw 100, di 0, r 10 gives 69.0 dB.
        return lw + di - 20 * Math.log10(Math.max(r, 0.1)) - 10.99;
    }

    /**
     * ISO 9613-1 pure-tone attenuation in air [dB/m]: oxygen and nitrogen relaxation plus the
     * classical term. f: Hz, humidity: %RH, pressure: Pa.
     */
    public static double absorptionDbPerM(double f, double temperatureK, double humidityPercent, double pressurePa) {
        // The temperature and pressure floors keep the powers and the divisions below finite.
        double t = Math.max(200, temperatureK);
        double pa = Math.max(1000, pressurePa) / PR;
        double c = -6.8346 * Math.pow(T01 / t, 1.261) + 4.6151;
        // Molar concentration of water vapour, in percent, from relative humidity.
        double h = Math.max(0, humidityPercent) * Math.pow(10.0, c) / pa;
        double frO = pa * (24 + 40400 * h * (0.02 + h) / (0.391 + h));
        double frN = pa * Math.pow(t / T0, -0.5) * (9 + 280 * h * Math.exp(-4.17 * (Math.pow(t / T0, -1.0 / 3.0) - 1)));
        double f2 = f * f;
        return 8.686 * f2 * (1.84e-11 / pa * Math.sqrt(t / T0)
                + Math.pow(t / T0, -2.5) * (0.01275 * Math.exp(-2239.1 / t) / (frO + f2 / frO)
                + 0.1068 * Math.exp(-3352.0 / t) / (frN + f2 / frN)));
    }

    /** The frequency whose ISO 9613-1 loss exceeds 3 dB over d metres: the air's low-pass. [Hz] */
    public static double airCutoffHz(double distanceM, double temperatureK, double humidityPercent, double pressurePa) {
        // Returns 20 kHz when even that loses no more than 3 dB, including zero distance.
        if (absorptionDbPerM(20000, temperatureK, humidityPercent, pressurePa) * distanceM <= 3) return 20000;
        double lo = 20, hi = 20000;
        // Bisection on a log scale, assuming loss grows with frequency. Forty halvings of the
        // 20–20000 Hz ratio leave far less than 1 Hz. lo is always a frequency at or under 3 dB.
        for (int i = 0; i < 40; i++) {
            double mid = Math.sqrt(lo * hi);
            if (absorptionDbPerM(mid, temperatureK, humidityPercent, pressurePa) * distanceM > 3) hi = mid;
            else lo = mid;
        }
        return lo;
    }

    /**
     * Doppler frequency ratio from source and listener velocities projected on the unit vector
     * from source to listener: (c - v_l.n) / (c - v_s.n). Infinite when the source reaches the
     * speed of sound towards the listener.
     */
    public static double doppler(Vec3d sourceVelocity, Vec3d listenerVelocity, Vec3d fromSourceToListener, double c) {
        double len = fromSourceToListener.length();
        // Coincident source and listener have no direction, so there is no shift.
        if (len < 1e-9) return 1.0;
        Vec3d n = fromSourceToListener.scale(1.0 / len);
        double den = c - sourceVelocity.dot(n);
        // A source at or beyond the speed of sound towards the listener gives an infinite ratio.
        return den <= 1e-9 ? Double.POSITIVE_INFINITY : (c - listenerVelocity.dot(n)) / den;
    }

    /** One retarded emission: when it left, where from, how fast it was moving, and how far it travelled. */
    public record Emission(double time, Vec3d position, Vec3d velocity, double distanceM) {
        public double delayS(double now) { return now - time; }
    }

    /**
     * Finds the points on a piecewise-linear source trail whose sound reaches the listener now.
     * The retarded-time function g(t) = |xl - xs(t)| - c(now - t) is checked for sign changes
     * from the newest sample backwards; on each such segment the quadratic in the segment
     * parameter is solved for the emission point.
     *
     * @param times sample times of the trail, oldest first
     * @param positions sample positions of the trail, oldest first
     * @param count number of live entries
     * @param listener the listener's position
     * @param t0 the current time, in seconds
     * @param c the speed of sound
     * @return emissions newest first; empty when count is below one
     */
    public static List<Emission> emissions(double[] times, Vec3d[] positions, int count, Vec3d listener, double t0, double c) {
        List<Emission> out = new ArrayList<>();
        if (count < 1) return out;
        // The newest sample is itself an emission when its sound arrives exactly now.
        double gNext = g(positions[count - 1], listener, t0, times[count - 1], c);
        if (Math.abs(gNext) < 1e-9) out.add(emission(times, positions, count - 1, 0, listener));
        for (int k = count - 2; k >= 0; k--) {
            double gk = g(positions[k], listener, t0, times[k], c);
            // A sign change between samples k and k+1 means a retarded emission lies on that
            // segment.
            if ((gk < 0) != (gNext < 0)) {
                double s = segmentRoot(positions[k], positions[k + 1], times[k], times[k + 1], listener, t0, c);
                if (!Double.isNaN(s)) {
                    Emission e = emission(times, positions, k, s, listener);
                    // A root landing exactly on a shared sample can be found from both neighbours,
                    // so it is added only once.
                    if (out.isEmpty() || Math.abs(out.getLast().time() - e.time()) > 1e-9) out.add(e);
                }
            }
            gNext = gk;
        }
        return out;
    }

    private static double g(Vec3d xs, Vec3d xl, double t0, double te, double c) {
        return xl.subtract(xs).length() - c * (t0 - te);
    }

    private static double segmentRoot(Vec3d a, Vec3d b, double ta, double tb, Vec3d xl, double t0, double c) {
        Vec3d d = b.subtract(a), e = xl.subtract(a);
        double dt = tb - ta;
        // Solves |e − s·d|² = (r0 + r1·s)². r0 + r1·s is the distance sound travelled since the
        // emission at parameter s.
        double r0 = c * (t0 - ta), r1 = -c * dt;
        double qa = d.dot(d) - r1 * r1;
        double qb = -2 * e.dot(d) - 2 * r0 * r1;
        double qc = e.dot(e) - r0 * r0;
        double best = Double.NaN;
        // The equation turns linear when the source speed along the segment equals c.
        if (Math.abs(qa) < 1e-12) { // degenerate: linear in s
            if (Math.abs(qb) > 1e-15) best = check(-qc / qb, r0, r1);
        } else {
            double disc = qb * qb - 4 * qa * qc;
            if (disc >= 0) {
                double sq = Math.sqrt(disc);
                double s1 = (-qb - sq) / (2 * qa), s2 = (-qb + sq) / (2 * qa);
                // When both roots are valid, take the later point on the segment.
                double c1 = check(s1, r0, r1), c2 = check(s2, r0, r1);
                best = Double.isNaN(c1) ? c2 : Double.isNaN(c2) ? c1 : Math.max(c1, c2);
            }
        }
        return best;
    }

    private static double check(double s, double r0, double r1) {
        // Accepts s in [0, 1] with 1e-9 slack and a non-negative travel distance (the emission is
        // not in the future), then clamps s into range.
        return (s >= -1e-9 && s <= 1 + 1e-9 && r0 + r1 * s >= -1e-9) ? Math.max(0, Math.min(1, s)) : Double.NaN;
    }

    private static Emission emission(double[] times, Vec3d[] positions, int k, double s, Vec3d listener) {
        // At the last index, or with no next position, the emission sits on sample k itself.
        Vec3d a = positions[k], b = (k + 1 < positions.length && positions[k + 1] != null) ? positions[k + 1] : a;
        double ta = times[k], tb = k + 1 < times.length ? times[k + 1] : ta;
        Vec3d p = a.add(b.subtract(a).scale(s));
        // Non-increasing sample times give zero velocity instead of dividing by zero.
        Vec3d v = tb > ta ? b.subtract(a).scale(1.0 / (tb - ta)) : Vec3d.ZERO;
        return new Emission(ta + s * (tb - ta), p, v, listener.subtract(p).length());
    }
}
