/*
 * Maps an angle of attack to aerodynamic coefficients by linear interpolation between the two
 * table points around it, and rejects angles beyond the first or last point instead of
 * extrapolating.
 */
package dev.mcmod.aerocore.api;

import java.util.List;
import java.util.Objects;

/** Piecewise-linear angle-of-attack table. */
public final class PolarTable implements AirfoilPolar {
    public record Point(double angleRadians, AeroCoefficients coefficients) {
        public Point { if(!Double.isFinite(angleRadians)||Math.abs(angleRadians)>Math.PI) throw new IllegalArgumentException("Polar angle must be in [-pi, pi]"); Objects.requireNonNull(coefficients,"coefficients");}
    }
    private final List<Point> points;
    /**
     * Angles must rise strictly, so each query falls in one interval of non-zero width and the
     * interpolation divisor is never zero.
     */
    public PolarTable(List<Point> points){this.points=List.copyOf(points); if(points.size()<2) throw new IllegalArgumentException("At least two polar points are required"); for(int i=1;i<points.size();i++) if(points.get(i).angleRadians()<=points.get(i-1).angleRadians()) throw new IllegalArgumentException("Polar angles must be strictly increasing");}
    @Override public AeroCoefficients sample(double angle){
        if(!Double.isFinite(angle)||angle<points.getFirst().angleRadians()||angle>points.getLast().angleRadians()) throw new IllegalArgumentException("Angle is outside the supplied polar data");
        // An exact match returns that point's coefficients. Otherwise the first higher point and
        // the one before it bracket the angle: points at 0 and 0.2 with angle 0.05 give t = 0.25.
        // Index i-1 stays valid because the range check lets index 0 be reached only by an exact
        // match.
        for(int i=0;i<points.size();i++){Point high=points.get(i); if(angle==high.angleRadians()) return high.coefficients(); if(angle<high.angleRadians()){Point low=points.get(i-1); return interpolate(low.coefficients(),high.coefficients(),(angle-low.angleRadians())/(high.angleRadians()-low.angleRadians()));}}
        throw new AssertionError("Unreachable polar interval");
    }
    /**
     * Stall is not blended: the result is stalled whenever either end point is, whatever t is.
     */
    static AeroCoefficients interpolate(AeroCoefficients a,AeroCoefficients b,double t){
        return new AeroCoefficients(a.lift()+t*(b.lift()-a.lift()),a.drag()+t*(b.drag()-a.drag()),a.pitchingMoment()+t*(b.pitchingMoment()-a.pitchingMoment()),a.stalled()||b.stalled());
    }
}
