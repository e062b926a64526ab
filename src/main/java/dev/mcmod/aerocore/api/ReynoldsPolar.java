/*
 * Finds the two Reynolds slices that bracket the flow's Reynolds number and blends their
 * angle-of-attack samples linearly in log Re. It reuses the polar-table blend, so stall from
 * either slice carries over into the result.
 */
package dev.mcmod.aerocore.api;

import java.util.List;
import java.util.Objects;

/** Log-Reynolds interpolation between sectional polars; flow above the maximum Mach or outside the Reynolds range is rejected. */
public final class ReynoldsPolar implements AirfoilPolar {
    public record Slice(double reynoldsNumber,PolarTable polar){
        public Slice { Checks.positive(reynoldsNumber,"Reference Reynolds number"); Objects.requireNonNull(polar,"polar");}
    }
    private final List<Slice> slices; private final double maxMach;
    public ReynoldsPolar(List<Slice> slices,double maxMach){this.slices=List.copyOf(slices); Checks.positive(maxMach,"Maximum Mach"); this.maxMach=maxMach; if(slices.size()<2) throw new IllegalArgumentException("At least two Reynolds slices are required"); for(int i=1;i<slices.size();i++) if(slices.get(i).reynoldsNumber()<=slices.get(i-1).reynoldsNumber()) throw new IllegalArgumentException("Reference Reynolds numbers must be strictly increasing");}
    /**
     * A bare angle carries no Reynolds number, so this overload always throws.
     */
    @Override public AeroCoefficients sample(double angle){throw new IllegalArgumentException("ReynoldsPolar requires FlowConditions; use the flow-aware overload");}
    /**
     * Only an upper Mach limit is checked. Between slices, t = (ln Re - ln Re_low)/(ln Re_high -
     * ln Re_low), so slices at 1e5 and 1e6 with Re near 3.16e5 give t near 0.5. A Reynolds number
     * equal to a slice's samples that slice alone.
     */
    @Override public AeroCoefficients sample(double angle,FlowConditions flow){double re=flow.reynoldsNumber();if(flow.machNumber()>maxMach||re<slices.getFirst().reynoldsNumber()||re>slices.getLast().reynoldsNumber()) throw new IllegalArgumentException("Flow is outside the supplied polar Reynolds/Mach envelope");for(int i=0;i<slices.size();i++){Slice high=slices.get(i);if(re==high.reynoldsNumber()) return high.polar().sample(angle);if(re<high.reynoldsNumber()){Slice low=slices.get(i-1);double t=(Math.log(re)-Math.log(low.reynoldsNumber()))/(Math.log(high.reynoldsNumber())-Math.log(low.reynoldsNumber()));return PolarTable.interpolate(low.polar().sample(angle),high.polar().sample(angle),t);}}throw new AssertionError("Unreachable Reynolds interval");}
}
