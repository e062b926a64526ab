/*
 * Wheel-ground contact models. A Magic Formula curve maps combined slip to the share of normal
 * load a tyre transmits. Bekker-Wong soil constants give sinkage, compaction resistance and
 * traction for a rigid wheel, and an exponential law gives soil shear stress. Surface presets pair
 * a grip curve with a rolling coefficient and, for deformable ground, a soil. rollingResistance
 * adds rigidWheel's compaction only when a soil is present.
 */
package dev.mcmod.aerocore.api;

/** Tire, wheel and terramechanics coefficients for physical contact bodies. */
public final class GroundContact {
    /** Pacejka Magic Formula coefficients. */
    public record MagicFormula(double b, double c, double d, double e) {
        /** Dry, wet, snow and ice normalized load coefficients. */
        public static final MagicFormula DRY = new MagicFormula(10.0, 1.9, 1.0, 0.97);
        public static final MagicFormula WET = new MagicFormula(12.0, 2.3, 0.82, 1.0);
        public static final MagicFormula SNOW = new MagicFormula(5.0, 2.0, 0.3, 1.0);
        public static final MagicFormula ICE = new MagicFormula(4.0, 2.0, 0.1, 1.0);

        /** Fraction of normal load transmitted for a resultant slip ratio or angle. */
        public double ratio(double slip) {
            // The curve's peak is d. Example with DRY at slip 0.1: x = 1, 1 − 0.97 × (1 − 0.785) ≈
            // 0.792, atan ≈ 0.670, and sin(1.9 × 0.670) ≈ 0.956 of the load.
            double x = b * slip;
            return d * Math.sin(c * Math.atan(x - e * (x - Math.atan(x))));
        }
    }

    /** Pressure-sinkage and shear coefficients of a soil. */
    public record Soil(double n, double kc, double kphi, double cohesionKpa,
        double frictionAngle, double shearModulusM) {
        public static final Soil DRY_SAND = new Soil(1.1, .99, 1528.43, 1.04, Math.toRadians(28), .025);
        public static final Soil SANDY_LOAM = new Soil(.9, 52.53, 1127.97, 4.83, Math.toRadians(20), .025);
        public static final Soil FIRM_CLAY = new Soil(.13, 12.7, 1555.95, 68.95, Math.toRadians(34), .025);
        public static final Soil CLAYEY = new Soil(.5, 13.19, 692.15, 4.14, Math.toRadians(13), .025);
        public static final Soil SNOW = new Soil(1.6, 4.37, 196.72, 1.03, Math.toRadians(19.7), .025);

        /**
         * Negative sinkage is clamped to zero, and the factor 1000 matches the scaling applied to
         * cohesion.
         */
        public double pressure(double z, double width) {
            return 1000 * (kc / width + kphi) * Math.pow(Math.max(z, 0), n);
        }
    }

    public record Surface(String name, MagicFormula grip, double rollingResistance, Soil soil) {
        public static final Surface TARMAC = new Surface("tarmac", MagicFormula.DRY, 0.013, null);
        public static final Surface WET_TARMAC = new Surface("wet tarmac", MagicFormula.WET, 0.013, null);
        public static final Surface GRAVEL = new Surface("gravel", new MagicFormula(10,1.9,.6,.97), .02, null);
        public static final Surface ICE = new Surface("ice", MagicFormula.ICE, .013, null);
        public static final Surface SAND = new Surface("sand", new MagicFormula(8,1.9,.6,1), .013, Soil.DRY_SAND);
        public static final Surface SOIL = new Surface("soil", new MagicFormula(8,1.9,.55,1), .013, Soil.FIRM_CLAY);
        public static final Surface MUD = new Surface("mud", new MagicFormula(6,1.9,.35,1), .013, Soil.CLAYEY);
        public static final Surface SNOW = new Surface("snow", MagicFormula.SNOW, .013, Soil.SNOW);
    }

    /** Sinkage, compaction resistance and maximum traction from a rigid circular wheel. */
    public record Sinkage(double sinkageM, double compactionN, double maxTractionN) {}

    private GroundContact() {}

    /** Bekker-Wong equilibrium sinkage and traction for a rigid wheel. */
    public static Sinkage rigidWheel(
        Soil soil, double normalLoadN, double diameterM, double widthM
    ) {
        // The same sinkage modulus that Soil.pressure uses.
        double k = 1000 * (soil.kc() / widthM + soil.kphi());
        double n = soil.n();
        // The Gamma ratio is taken as a difference of logGamma values. For n = 1 it gives √π/2 ×
        // Γ(2)/Γ(2.5) = 2/3.
        double beta = Math.sqrt(Math.PI) * Math.exp(
            SeaSpectrum.logGamma(n + 1) - SeaSpectrum.logGamma(n + 1.5)) / 2;
        // Sinkage from the load balance, raised to 2/(2n+1); for n = 1 the exponent is 2/3.
        double z = Math.pow(normalLoadN / (widthM * k * Math.sqrt(diameterM) * beta),
            2 / (2 * n + 1));
        double compaction = widthM * k * Math.pow(z, n + 1) / (n + 1);
        // Half-chord of the wheel at depth z, √(Dz − z²), clamped to zero once z exceeds D.
        double length = Math.sqrt(Math.max(diameterM * z - z * z, 0));
        // Cohesion over the contact patch plus load times tan φ.
        double traction = widthM * length * soil.cohesionKpa() * 1000
            + normalLoadN * Math.tan(soil.frictionAngle());
        return new Sinkage(z, compaction, traction);
    }

    /** Janosi-Hanamoto shear stress for a given shear displacement in Coulomb soil. */
    public static double shear(Soil soil, double normalPressurePa, double shearDisplacementM) {
        double shearStrength = soil.cohesionKpa() * 1000
            + normalPressurePa * Math.tan(soil.frictionAngle());
        // Negative displacement counts as zero. At a displacement equal to shearModulusM the
        // stress reaches 1 − e⁻¹ ≈ 63% of the strength.
        return shearStrength * (1 - Math.exp(
            -Math.max(shearDisplacementM, 0) / soil.shearModulusM()));
    }

    /**
     * Returns tire-frame longitudinal and lateral forces from combined slips.
     */
    public static double[] tyreForces(
        MagicFormula tyre, double slipRatio, double slipAngleRad, double normalLoadN
    ) {
        // The slip angle becomes a lateral slip tan α, combined with the slip ratio as a vector
        // length.
        double angle = Math.tan(slipAngleRad);
        double slip = Math.hypot(slipRatio, angle);
        // Zero slip returns no force and avoids dividing by zero below.
        if (slip == 0) return new double[] {0, 0};
        // A negative normal load gives zero force.
        double force = tyre.ratio(slip) * Math.max(normalLoadN, 0);
        // Splits the force along the slip direction and negates the lateral part. Example: slip
        // ratio 0.06 and tan α 0.08 give slip 0.1, so DRY yields 0.956 × 0.6 and −0.956 × 0.8 of
        // the load.
        return new double[] {force * slipRatio / slip, -force * angle / slip};
    }

    /**
     * Tyre rolling resistance plus soil compaction resistance when the surface
     * has a soil.
     */
    public static double rollingResistance(
        Surface surface, double normalLoadN, double diameterM, double widthM
    ) {
        // Coefficient times load, returned alone for surfaces without a soil.
        double route = surface.rollingResistance() * normalLoadN;
        return surface.soil() == null ? route : route
            + rigidWheel(surface.soil(), normalLoadN, diameterM, widthM).compactionN();
    }
}
