/*
 * Ties a propeller model and diameter to a mounting point and thrust axis fixed in the body, and
 * rejects null parts and a non-positive diameter.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

/** A propeller fixed in the rigid body. */
public record Propeller(Vec3d positionLocal,Vec3d axisLocal,double diameterM,PropellerModel model){
    public Propeller {
        positionLocal=Objects.requireNonNull(positionLocal,"positionLocal");
        axisLocal=Objects.requireNonNull(axisLocal,"axisLocal").normalized();
        Checks.positive(diameterM,"Propeller diameter");
        Objects.requireNonNull(model,"model");
    }
}
