package dev.mcmod.aerocore.api.engine;

/** Exact slider-crank kinematics. Angles are from TDC in radians. */
public record CrankKinematics(double boreM, double strokeM, double rodM, double clearanceM3) {

    public CrankKinematics {
        // The negated comparisons also reject NaN.
        if (!(boreM > 0) || !(strokeM > 0) || !(clearanceM3 > 0))
            throw new IllegalArgumentException("Bore, stroke and clearance must be positive");
        // With rod > a, rod² - a² sin² stays positive at every angle, so the square roots below
        // are real.
        if (!(rodM > strokeM / 2)) throw new IllegalArgumentException("Rod must be longer than the crank radius");
    }

    public double crankRadius() { return strokeM / 2; }

    /** Piston face area m^2. */
    public double pistonArea() { return Math.PI * boreM * boreM / 4; }

    public double displacement() { return pistonArea() * strokeM; }

    /**
     * For example, 500 cm³ swept with 50 cm³ clearance gives 11.
     */
    public double compressionRatio() { return (displacement() + clearanceM3) / clearanceM3; }

    /** Piston-pin height above the crank centre, exact slider-crank form. */
    public double pinHeight(double theta) {
        double a = crankRadius();
        double sin = Math.sin(theta);
        return a * Math.cos(theta) + Math.sqrt(rodM * rodM - a * a * sin * sin);
    }

    /** Cylinder volume m^3, clearance plus swept volume above the piston. */
    public double volume(double theta) {
        // TDC (theta 0) gives the clearance. BDC (pi) adds 2a times the area, which is the
        // displacement.
        return clearanceM3 + pistonArea() * (rodM + crankRadius() - pinHeight(theta));
    }

    /** dVolume/dTheta, exact. */
    public double volumeRate(double theta) {
        double a = crankRadius();
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        // This is zero at TDC and BDC, and positive while the piston descends (0 to pi).
        return pistonArea() * a * sin * (1 + a * cos / Math.sqrt(rodM * rodM - a * a * sin * sin));
    }

    /** Cylinder-wall area exposed above the piston, m^2 (heat-transfer area). */
    public double exposedLiner(double theta) {
        return Math.PI * boreM * (rodM + crankRadius() - pinHeight(theta));
    }

    /** Second derivative of the pin height with respect to crank angle, exact;
     * the piston acceleration is omega^2 times this. */
    public double accelerationPerOmegaSquared(double theta) {
        double a = crankRadius();
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        double root = Math.sqrt(rodM * rodM - a * a * sin * sin);
        double cos2 = cos * cos - sin * sin;
        // At TDC this is -a - a²/rod; a = 0.04 and rod = 0.14 give -0.0514 m.
        return -a * cos
                - a * a * cos2 / root
                - Math.pow(a, 4) * sin * sin * cos * cos / (root * root * root);
    }
}
