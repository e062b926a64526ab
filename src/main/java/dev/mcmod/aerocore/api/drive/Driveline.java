package dev.mcmod.aerocore.api.drive;

/**
 * Steady-state capacities and gear ratios for driveline parts: frictional couplings (clutches,
 * synchronisers, belts), planetary gearsets and limited-slip differentials.
 */
public final class Driveline {

    private Driveline() {
    }

    // ===================================================================================
    // Frictional couplings (clutches, synchronisers, belts)
    // ===================================================================================

    /**
     * Maximum clutch torque for a multi-plate pack with friction faces of coefficient {@code mu}, a
     * total clamp force and a friction band between the inner and outer diameters.
     *
     * <pre>
     *   T = N · mu · F · (D_o + D_i) / 4
     * </pre>
     *
     * @param faces      number of friction faces (N)
     * @param mu         friction coefficient
     * @param clampN     total clamp force across the pack (N)
     * @param dInnerM    inner friction diameter (m)
     * @param dOuterM    outer friction diameter (m)
     * @return clutch torque capacity (N·m)
     */
    public static double clutchCapacity(
            final int faces, final double mu, final double clampN, final double dInnerM, final double dOuterM) {
        // (D_o + D_i) / 4 is the mean friction radius. For example, 2 faces, mu 0.3, 5000 N and
        // diameters 0.15 and 0.25 m give 300 N·m.
        return faces * mu * clampN * (dInnerM + dOuterM) / 4.0;
    }

    /**
     * Synchroniser cone torque at the cone's mean diameter. A shallow half-angle multiplies the axial
     * force.
     *
     * <pre>
     *   T = N · mu · F · d_mean / (2 · sin(alpha))
     * </pre>
     *
     * @param cones         number of cone surfaces
     * @param mu            synchroniser friction coefficient
     * @param axialN        axial force (N)
     * @param dMeanM        mean cone diameter (m)
     * @param halfAngleRad  cone half-angle (rad)
     * @return synchroniser torque capacity (N·m)
     */
    public static double synchroniserTorque(
            final int cones, final double mu, final double axialN, final double dMeanM, final double halfAngleRad) {
        // This grows without bound as the half-angle nears zero. For example, 1 cone, mu 0.1, 500
        // N, 0.08 m at 30 degrees gives 4 N·m.
        return cones * mu * axialN * dMeanM / (2.0 * Math.sin(halfAngleRad));
    }

    /**
     * Torque capacity of a V-belt pulley clamped with a given force, the wedge of the sheave multiplying
     * the grip.
     *
     * <pre>
     *   T = 2 · mu · F · R / cos(beta)
     * </pre>
     *
     * @param mu           belt friction coefficient
     * @param clampN       clamp force (N)
     * @param radiusM      pulley radius (m)
     * @param halfAngleRad sheave half-angle (rad)
     * @return belt torque capacity (N·m)
     */
    public static double beltCapacity(
            final double mu, final double clampN, final double radiusM, final double halfAngleRad) {
        // The factor 2 counts both belt flanks. The result grows without bound as the half-angle
        // nears 90 degrees.
        return 2.0 * mu * clampN * radiusM / Math.cos(halfAngleRad);
    }

    // ===================================================================================
    // Planetary gear sets
    // ===================================================================================

    /**
     * Gear ratios of a Simpson gearset from its tooth counts.
     *
     * @return ratios (first, second, direct, reverse)
     */
    public static double[] simpson(final double sun, final double frontRing, final double rearRing) {
        // Ratios are input over output, with reverse negative. For example, sun 30 with both rings
        // 60 gives 2.5, 1.5, 1 and -2.
        return new double[] {1.0 + sun / frontRing + rearRing / frontRing, 1.0 + sun / frontRing, 1.0,
                -rearRing / sun};
    }

    /**
     * Gear ratios of a Ravigneaux gearset from its tooth counts.
     *
     * @return ratios (first, second, direct, overdrive, reverse)
     */
    public static double[] ravigneaux(final double forwardSun, final double reverseSun, final double ring) {
        // For example, forward sun 30, reverse sun 40 and ring 80 give 2.667, 1.556, 1, 0.667 and
        // -2.
        return new double[] {ring / forwardSun, (1.0 + reverseSun / forwardSun) / (1.0 + reverseSun / ring), 1.0,
                ring / (ring + reverseSun), -ring / reverseSun};
    }

    /**
     * Gear ratios of a Lepelletier gearset (a simple planetary ahead of a Ravigneaux set) from its tooth
     * counts.
     *
     * @return ratios (first to sixth, then reverse)
     */
    public static double[] lepelletier(
            final double s1, final double r1, final double s2, final double s3, final double r3) {
        // reduction of the front simple planetary
        final double a = 1.0 + s1 / r1;
        // Third gear is the front reduction alone. Sixth skips the front set and matches the
        // Ravigneaux overdrive.
        return new double[] {a * r3 / s2, a * (1.0 + s3 / s2) / (1.0 + s3 / r3), a,
                1.0 / (1.0 - s2 / r3 / (1.0 + r1 / s1)), 1.0 / (1.0 + s3 / r3 / (1.0 + r1 / s1)), r3 / (r3 + s3),
                -a * r3 / s3};
    }

    // ===================================================================================
    // Limited-slip differentials
    // ===================================================================================

    /**
     * Locking factor ({@code k}) of a ramp-loaded clutch differential:
     * {@code mu·N·r_f/r_r/tan(rampAngleRad)}.
     *
     * @param mu            face friction coefficient
     * @param faces         number of active faces
     * @param rFrictionM    mean friction radius (m)
     * @param rRampM        ramp reference radius (m)
     * @param rampAngleRad  ramp angle (rad)
     * @return locking factor
     */
    public static double lockFactor(
            final double mu, final int faces, final double rFrictionM, final double rRampM, final double rampAngleRad) {
        // A shallower ramp raises k, and nothing bounds it here. The clamp is applied in
        // biasRatio.
        return mu * faces * rFrictionM / rRampM / Math.tan(rampAngleRad);
    }

    /**
     * Torque bias ratio implied by locking factor {@code k}: {@code (1+k)/(1-k)}, with {@code k} clamped
     * to {@code [0, 0.98]}.
     *
     * @param k  locking factor
     * @return bias ratio (≥ 1)
     */
    public static double biasRatio(final double k) {
        // The 0.98 cap keeps the denominator off zero and limits the bias to 99. For example, k
        // 0.5 gives 3, and k at or below 0 gives 1.
        final double kc = Math.clamp(k, 0.0, 0.98);
        return (1.0 + kc) / (1.0 - kc);
    }

    /**
     * Viscous-coupling drag coefficient {@code N·pi·eta·(R_o^4 - R_i^4)/(2·t)}, mapping relative shaft
     * speed to torque.
     *
     * @param faces       number of sheared gaps
     * @param etaPaS      fluid viscosity (Pa·s)
     * @param rInnerM     inner sheared radius (m)
     * @param rOuterM     outer sheared radius (m)
     * @param gapM        shear gap (m)
     * @return drag coefficient (N·m·s/rad)
     */
    public static double viscousCoefficient(
            final int faces, final double etaPaS, final double rInnerM, final double rOuterM, final double gapM) {
        // Torque scales with the fourth power of radius, so doubling the outer radius alone
        // multiplies it by nearly 16.
        return faces * Math.PI * etaPaS * (Math.pow(rOuterM, 4) - Math.pow(rInnerM, 4)) / (2.0 * gapM);
    }
}
