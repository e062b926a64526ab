package dev.mcmod.aerocore.api;

/** Factories for propeller coefficient models. */
public final class PropellerModels {
    private PropellerModels(){}
    /** Mean chord ratio c/D ~= pi * A_E/A_0 / (2 * Z * (1 - d)). */
    public static double chordRatio(int blades,double expandedOverDisc,double hubRatio){
        // Example: Z = 4, A_E/A_0 = 0.7, d = 0.2 gives pi*0.7/6.4 ≈ 0.344.
        return Math.PI*expandedOverDisc/(2.0*blades*(1.0-hubRatio));
    }
    /** Whether the parameters lie inside the Wageningen B-series range. */
    public static boolean inBSeriesRange(int blades,double expandedOverDisc,double pitchRatio){
        // All bounds are inclusive.
        return blades>=2&&blades<=7&&expandedOverDisc>=0.3&&expandedOverDisc<=1.05&&pitchRatio>=0.5&&pitchRatio<=1.4;
    }
    /**
     * Four-quadrant model. Inside the Wageningen-B range the series is combined with tabulated
     * four-quadrant data where available, otherwise with a blade-element estimate.
     * Outside that range the blade-element model is tabulated on its own.
     */
    public static PropellerModel fourQuadrant(int blades,double expandedOverDisc,double pitchRatio,double hubRatio){
        BladeElementPropeller validationEstimate=new BladeElementPropeller(blades,hubRatio,chordRatio(blades,expandedOverDisc,hubRatio),pitchRatio,TestPlatform.PROPELLER_SECTION,20);
        // Outside the series range, only the blade-element estimate is used, tabulated on its own.
        if(!inBSeriesRange(blades,expandedOverDisc,pitchRatio)) return validationEstimate.tabulate(361);
        WageningenB series=new WageningenB(blades,expandedOverDisc,pitchRatio);
        PropellerModel forwardAndReverse=validationEstimate;
        // The doubles are compared exactly, so 0.7000001 does not match and falls back to the
        // blade-element estimate.
        if(blades==3&&expandedOverDisc==0.65&&pitchRatio==1.0) forwardAndReverse=BSeriesFourQuadrant.B3_65_PITCH_1_0;
        else if(blades==4&&expandedOverDisc==0.7&&pitchRatio==1.0) forwardAndReverse=BSeriesFourQuadrant.B4_70_PITCH_1_0;
        else if(blades==4&&expandedOverDisc==0.7&&pitchRatio==1.4) forwardAndReverse=BSeriesFourQuadrant.B4_70_PITCH_1_4;
        return series.fourQuadrant(forwardAndReverse,Math.toRadians(15),361);
    }
}
