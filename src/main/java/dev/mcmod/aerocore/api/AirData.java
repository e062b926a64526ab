package dev.mcmod.aerocore.api;

/// Flight-instrument and air-data relations for the ISA atmosphere.
///
/// Compressible Pitot–static conversions (impact pressure → CAS → TAS → EAS),
/// pressure and density altitude, QNH altimeter settings, and the
/// wind components relative to a track.  Pressures are in
/// Pascals, speeds in m/s, altitudes in metres, courses in radians.
public final class AirData {
    private static final double R = 287.05287D;
    private static final double GAMMA = 1.4D;
    private static final double G = 9.80665D;
    /// ISA mean-sea-level static pressure (Pa).
    public static final double P0 = 101325.0D;
    public static final double T0 = 288.15D;
    /**
     * Equals P0/(R·T0), so ISA sea-level density is consistent with the constants above.
     */
    public static final double RHO0 = 1.225000018124288D;
    /**
     * About 340.294 m/s, the same speed of sound AirState.asFluid assumes.
     */
    public static final double A0 = Math.sqrt(GAMMA * R * T0);
    private static final double LAPSE = 0.0065D;
    /// Stratosphere lapse: isothermal to 20 km, then +1 K/km to 32 km.
    private static final double UPPER_LAPSE = 0.0010D;
    /**
     * Layer boundary pressures come from Atmosphere itself, so this inversion matches the forward
     * model at 11 km and 20 km.
     */
    private static final double P11 = Atmosphere.atAltitude(11_000.0D, Vec3d.ZERO).pressurePa();
    private static final double T11 = T0 - LAPSE * 11_000.0D;
    private static final double P20 = Atmosphere.atAltitude(20_000.0D, Vec3d.ZERO).pressurePa();

    private AirData() {
    }

    /// Barometric altitude solved from static pressure — the standard-atmosphere
    /// inversion: troposphere below 11 km, isothermal layer from 11 km to 20 km,
    /// warming layer above.
    public static double pressureAltitudeM(double staticPa) {
        if (!(staticPa > 0.0D)) {
            throw new IllegalArgumentException("Pressure must be positive");
        }
        if (staticPa >= P11) {
            // Pressures above P0 give negative altitudes; the exponent LAPSE·R/G is about 0.190.
            return (T0 / LAPSE) * (1.0D - Math.pow(staticPa / P0, LAPSE * R / G));
        }
        if (staticPa >= P20) {
            // Isothermal layer at T11 = 216.65 K: altitude grows with the log of the pressure
            // ratio.
            return 11_000.0D + (R * T11 / G) * Math.log(P11 / staticPa);
        }
        // No upper clamp: pressures below the 32 km value extrapolate this layer past 32 km.
        return 20_000.0D + (T11 / UPPER_LAPSE)
            * (Math.pow(staticPa / P20, -UPPER_LAPSE * R / G) - 1.0D);
    }

    /// Density altitude — the ISA altitude (m) whose standard density equals
    /// the actual `densityKgM3`.  Clamped to [-500, 32000] m.
    public static double densityAltitudeM(double densityKgM3) {
        if (!(densityKgM3 > 0.0D)) {
            throw new IllegalArgumentException("Density must be positive");
        }
        // ISA density falls monotonically with altitude to 32 km; bisect the
        // real profile so the two altitudes invert each other by construction.
        double lo = -500.0D;
        double hi = 32_000.0D;
        // The result is clamped rather than thrown, because isaDensity calls Atmosphere, which
        // throws outside [-500, 32000] m.
        if (densityKgM3 >= isaDensity(lo)) {
            return lo;
        }
        if (densityKgM3 <= isaDensity(hi)) {
            return hi;
        }
        // 80 halvings of a 32.5 km interval reach the limit of double precision, so the loop
        // effectively converges.
        for (int i = 0; i < 80; i++) {
            double mid = 0.5D * (lo + hi);
            if (isaDensity(mid) > densityKgM3) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5D * (lo + hi);
    }

    private static double isaDensity(double altitudeM) {
        return Atmosphere.atAltitude(altitudeM, Vec3d.ZERO).fluid().densityKgPerM3();
    }

    /// QNH from station pressure: reduces observed pressure at `elevationM`
    /// to mean sea level on the ISA model — the number an altimeter is set to
    /// so the field reads its elevation.
    public static double qnhPa(double stationPa, double elevationM) {
        // A station reading exactly ISA pressure for its elevation yields P0; elevationM must lie
        // in [-500, 32000] m or Atmosphere throws.
        return stationPa * P0 / isaPressure(elevationM);
    }

    /// Inverse of [#qnhPa]: the station pressure a barometer at `elevationM`
    /// reads for a given sea-level pressure setting.
    public static double stationPa(double qnhPa, double elevationM) {
        return qnhPa * isaPressure(elevationM) / P0;
    }

    private static double isaPressure(double altitudeM) {
        return Atmosphere.atAltitude(altitudeM, Vec3d.ZERO).pressurePa();
    }

    /// Indicated altitude (m): pressure altitude re-based to the altimeter setting.
    public static double altimeterM(double staticPa, double settingPa) {
        // Rescales static pressure so that a setting of P0 reads pure pressure altitude.
        double atMsl = staticPa * P0 / settingPa;
        return pressureAltitudeM(atMsl);
    }

    /// Speed of sound (m/s) in the local static temperature.
    public static double speedOfSound(double temperatureK) {
        return Math.sqrt(GAMMA * R * temperatureK);
    }

    /// Mach number from true air speed and static temperature.
    public static double mach(double tasMps, double temperatureK) {
        return tasMps / speedOfSound(temperatureK);
    }

    /// Pitot impact pressure (Pa) for a Mach number and static pressure,
    /// Rayleigh supersonic pitot formula above M 1.
    public static double impactPa(double mach, double staticPa) {
        // The sign of Mach is ignored, so reverse flow reads the same as forward flow.
        double m = Math.abs(mach);
        if (m <= 1.0D) {
            return staticPa * (Math.pow(1.0D + 0.2D * m * m, 3.5D) - 1.0D);
        }
        // This joins the subsonic branch at M=1: both give about 1.893 for qc/p + 1.
        double qBySp = 166.9215801D * Math.pow(m, 7.0D) / Math.pow(7.0D * m * m - 1.0D, 2.5D);
        return staticPa * (qBySp - 1.0D);
    }

    /// Mach number from impact pressure over static pressure (inverts
    /// [#impactPa]).
    public static double machFromImpact(double impactPa, double staticPa) {
        // Zero, negative or NaN impact pressure reads as Mach 0.
        if (!(impactPa > 0.0D)) {
            return 0.0D;
        }
        double ratio = impactPa / staticPa;
        // Closed-form inverse of the subsonic branch (0.2857… = 1/3.5); only results above 1 fall
        // through to the search.
        double subsonic = Math.sqrt(5.0D * (Math.pow(ratio + 1.0D, 0.2857142857142857D) - 1.0D));
        if (subsonic <= 1.0D) {
            return subsonic;
        }
        // Bracket the supersonic branch, then bisect.
        double lo = 1.0D;
        double hi = 2.0D;
        // Impact pressure grows with Mach on the supersonic branch, so doubling hi always brackets
        // the target.
        while (impactPa(hi, staticPa) < impactPa) {
            lo = hi;
            hi *= 2.0D;
        }
        for (int i = 0; i < 80; i++) {
            double mid = 0.5D * (lo + hi);
            if (impactPa(mid, staticPa) < impactPa) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5D * (lo + hi);
    }

    /// Calibrated air speed from true air speed and the static conditions,
    /// via the impact pressure the pitot would measure.
    public static double casMps(double tasMps, double staticPa, double temperatureK) {
        double qc = impactPa(mach(tasMps, temperatureK), staticPa);
        // CAS is the sea-level speed that gives the same impact pressure, hence P0 and A0.
        return A0 * machFromImpact(qc, P0);
    }

    /// Inverse of [#casMps]: true air speed from calibrated air speed.
    public static double tasMps(double casMps, double staticPa, double temperatureK) {
        double qc = impactPa(casMps / A0, P0);
        return machFromImpact(qc, staticPa) * speedOfSound(temperatureK);
    }

    /// Equivalent air speed — the speed whose sea-level dynamic pressure
    /// equals the true one.
    public static double easMps(double tasMps, double densityKgM3) {
        return tasMps * Math.sqrt(densityKgM3 / RHO0);
    }

    /// Wind components relative to a track from a direction-toward wind vector:
    /// headwind is positive on the nose, crosswind positive on the right wing.
    public record Components(double headwindMps, double crosswindMps) { }

    public static Components components(Vec3d windToward, double courseRad) {
        // Heading unit vector with north = -Z: course 0 gives (0, -1); the right-wing vector at
        // course 0 is +X (east).
        double hx = Math.sin(courseRad);
        double hz = -Math.cos(courseRad);
        double rx = Math.cos(courseRad);
        double rz = Math.sin(courseRad);
        double along = windToward.x() * hx + windToward.z() * hz;
        double across = windToward.x() * rx + windToward.z() * rz;
        // Negated because the wind vector points where the air goes; a course of 0 with wind
        // toward +Z gives headwind +1.
        return new Components(-along, -across);
    }

    /// Compass bearing: 0° = north (-Z), 90° = east (+X), 180° = south (+Z),
    /// 270° = west.
    public static double compassDeg(double dx, double dz) {
        // The arguments are swapped and dz is negated so bearings run clockwise from -Z: dx=1,
        // dz=0 gives 90°.
        double d = Math.toDegrees(Math.atan2(dx, -dz));
        return d < 0.0D ? d + 360.0D : d;
    }

    /// Source bearing of a direction-toward wind vector: the
    /// compass bearing it blows from (`(direction + 180°) mod 360°`).
    public static double bearingFromDeg(Vec3d windToward) {
        double d = compassDeg(windToward.x(), windToward.z()) + 180.0D;
        return d >= 360.0D ? d - 360.0D : d;
    }
}
