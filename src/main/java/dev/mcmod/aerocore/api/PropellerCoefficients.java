/*
 * Holds a thrust and torque coefficient pair, and rejects NaN or infinite values.
 */
package dev.mcmod.aerocore.api;

/** Non-dimensional thrust and torque coefficients of a propeller. */
public record PropellerCoefficients(double thrust,double torque){
    public PropellerCoefficients {
        if(!Double.isFinite(thrust)||!Double.isFinite(torque)) throw new IllegalArgumentException("Propeller coefficients must be finite");
    }
    /**
     * Flips both signs together, so thrust and torque stay consistent.
     */
    public PropellerCoefficients negate(){return new PropellerCoefficients(-thrust,-torque);}
}
