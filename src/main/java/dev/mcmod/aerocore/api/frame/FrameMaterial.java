package dev.mcmod.aerocore.api.frame;

/**
 * What a frame is made of. The two moduli are carried apart and not derived
 * from one another.
 *
 * @param densityKgM3 ρ
 * @param modulusPa E, resisting extension and bending
 * @param shearModulusPa G, resisting torsion
 * @param yieldPa Fy, the yield strength
 */
public record FrameMaterial(double densityKgM3, double modulusPa, double shearModulusPa, double yieldPa) {

    /**
     * Zero, negative, NaN and infinite values are all refused. E and G are not checked against
     * each other.
     */
    public FrameMaterial {
        Require.positive(densityKgM3, "Density");
        Require.positive(modulusPa, "Young's modulus");
        Require.positive(shearModulusPa, "Shear modulus");
        Require.positive(yieldPa, "Yield strength");
    }
}
