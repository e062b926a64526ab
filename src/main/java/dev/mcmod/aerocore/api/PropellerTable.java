/*
 * Linearly interpolates thrust and torque coefficients over the hydrodynamic pitch angle, from a
 * table copied into parallel arrays at construction. Angles outside the table are rejected.
 */
package dev.mcmod.aerocore.api;

import java.util.List;
import java.util.Objects;

/** Piecewise-linear hydrodynamic-pitch table of propeller coefficients. */
public final class PropellerTable implements PropellerModel {
    public record Point(double betaRadians,PropellerCoefficients coefficients){
        public Point { if(!Double.isFinite(betaRadians)||Math.abs(betaRadians)>Math.PI) throw new IllegalArgumentException("Hydrodynamic pitch angle must be in [-pi, pi]"); Objects.requireNonNull(coefficients,"coefficients");}
    }
    private final double[] beta,thrust,torque;
    /**
     * Angles are checked while they are copied, so each one must exceed the previous one or
     * construction fails.
     */
    public PropellerTable(List<Point> points){if(points.size()<2) throw new IllegalArgumentException("At least two propeller points are required"); beta=new double[points.size()];thrust=new double[points.size()];torque=new double[points.size()]; for(int i=0;i<points.size();i++){Point point=points.get(i);if(i>0&&point.betaRadians()<=beta[i-1]) throw new IllegalArgumentException("Propeller angles must be strictly increasing");beta[i]=point.betaRadians();thrust[i]=point.coefficients().thrust();torque[i]=point.coefficients().torque();}}
    /**
     * The scan stops at the first angle not below the query, capped at the last index, so high-1
     * and high bracket it. For example, angles 0, 0.5 and 1 with query 0.75 give high = 2 and t =
     * 0.5. A query equal to a table angle gives t of 0 or 1 and that row's values.
     */
    @Override public PropellerCoefficients sample(double hydrodynamicPitchRadians){if(!Double.isFinite(hydrodynamicPitchRadians)||hydrodynamicPitchRadians<beta[0]||hydrodynamicPitchRadians>beta[beta.length-1]) throw new IllegalArgumentException("Angle is outside the supplied propeller data");int high=1;while(high<beta.length-1&&beta[high]<hydrodynamicPitchRadians)high++;double t=(hydrodynamicPitchRadians-beta[high-1])/(beta[high]-beta[high-1]);return new PropellerCoefficients(thrust[high-1]+t*(thrust[high]-thrust[high-1]),torque[high-1]+t*(torque[high]-torque[high-1]));}
}
