package dev.mcmod.aerocore.api;

/**
 * Force system produced by one aerodynamic or hydrodynamic surface.
 *
 * @param wrench body-frame force and torque
 * @param lift force component perpendicular to the relative flow
 * @param drag force component parallel to the relative flow
 * @param angleOfAttackRadians signed incidence within the foil profile plane
 * @param dynamicPressurePa relative-flow dynamic pressure
 * @param coefficients dimensionless polar sample that produced these forces
 * @param flow flow conditions sampled for this surface
 */
public record SurfaceForces(Wrench wrench, Vec3d lift, Vec3d drag,
        double angleOfAttackRadians, double dynamicPressurePa,
        AeroCoefficients coefficients, FlowConditions flow) {

    /** Constructor using {@link FlowConditions#ZERO} for the flow conditions. */
    public SurfaceForces(Wrench wrench, Vec3d lift, Vec3d drag,
            double angleOfAttackRadians, double dynamicPressurePa,
            AeroCoefficients coefficients) {
        // Fills the flow with FlowConditions.ZERO.
        this(wrench, lift, drag, angleOfAttackRadians,
                dynamicPressurePa, coefficients, FlowConditions.ZERO);
    }

    /**
     * The false flag is the one SymmetricAirfoil sets past the stall angle, so ZERO reads as
     * unstalled.
     */
    public static final SurfaceForces ZERO = new SurfaceForces(Wrench.ZERO, Vec3d.ZERO,
            Vec3d.ZERO, 0.0, 0.0, new AeroCoefficients(0.0, 0.0, false));
}
