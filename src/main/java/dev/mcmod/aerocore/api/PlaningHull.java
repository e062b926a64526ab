package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main dimensions and transverse hull-shape distributions for a stepped planing hull.
 *
 * @param hull geometric station sections measured from the stern
 * @param length overall length LOA from the stern, meters
 * @param chineBeam maximum chine beam BOA, meters
 * @param deadrise mean deadrise angle over the stations, radians
 * @param depth maximum sheer height above the keel datum, meters
 * @param keelY keel station height above the stern base-line, meters
 * @param chineHalfBeam chine half-beam distribution, meters
 * @param deadrises deadrise angle distribution, radians
 * @param steps ascending step longitudinal positions, meters from the stern
 */
public final class PlaningHull {
    private final SlenderHull hull;
    private final double length, chineBeam, deadrise, depth;
    private final double[] keelY, chineHalfBeam, deadrises, steps;

    private PlaningHull(SlenderHull hull,double length,double chineBeam,double deadrise,double depth,double[] keelY,double[] chineHalfBeam,double[] deadrises,double[] steps){
        this.hull=hull; this.length=length; this.chineBeam=chineBeam; this.deadrise=deadrise; this.depth=depth;
        this.keelY=keelY; this.chineHalfBeam=chineHalfBeam; this.deadrises=deadrises; this.steps=steps;
    }

    /** Creates a hull from explicit per-station arrays. */
    public static PlaningHull of(SlenderHull hull,double length,double[] keelY,double[] chineHalfBeam,double[] deadrise,double[] steps){
        int n=hull.stations();
        if(keelY.length!=n||chineHalfBeam.length!=n||deadrise.length!=n) throw new IllegalArgumentException("One keel, chine and deadrise per station");
        // The negated comparison also rejects a NaN length. The last section is treated as the
        // foremost station.
        if(!(length>=hull.sections().get(n-1).xM())) throw new IllegalArgumentException("Length must reach the foremost station");
        double beam=0, depth=0, averageDeadrise=0;
        for(int i=0;i<n;i++){
            // Each test is written negated so that NaN entries fail too.
            if(!(chineHalfBeam[i]>0)||!(deadrise[i]>0)||!(deadrise[i]<Math.toRadians(60))) throw new IllegalArgumentException("Chine half-beams are positive, deadrise (0, 60) deg");
            // Beam is twice the widest half-beam, and deadrise is the plain mean over stations.
            beam=Math.max(beam,2*chineHalfBeam[i]); depth=Math.max(depth,hull.sections().get(i).maxY()); averageDeadrise+=deadrise[i]/n;
        }
        // The steps are sorted on a copy, so the caller's array keeps its order.
        double[] sortedSteps=steps.clone(); Arrays.sort(sortedSteps);
        // The arrays are cloned, so later edits by the caller cannot change this hull.
        return new PlaningHull(hull,length,beam,averageDeadrise,depth,keelY.clone(),chineHalfBeam.clone(),deadrise.clone(),sortedSteps);
    }

    /** Creates a Fridsma-style hull without steps from its main dimensions and a constant deadrise. */
    public static PlaningHull fridsma(double length,double chineBeam,double deadrise,double depth,int stations){
        Checks.positive(length,"Length"); Checks.positive(chineBeam,"Beam"); Checks.positive(depth,"Depth");
        if(!(deadrise>0&&deadrise<Math.toRadians(45))) throw new IllegalArgumentException("Deadrise must be in (0, 45) deg");
        // The bow region spans the last chineBeam of length, so this rule keeps at least half a
        // beam of constant-section hull ahead of the stern.
        if(!(length>1.5*chineBeam)) throw new IllegalArgumentException("Length must exceed 1.5 beams");
        if(stations<8) throw new IllegalArgumentException("Use at least 8 stations");
        double bowStart=length-chineBeam, b0=chineBeam/2, tan=Math.tan(deadrise);
        List<HullSection> sections=new ArrayList<>();
        double[] keelY=new double[stations], chineHalfBeam=new double[stations];
        for(int i=0;i<stations;i++){
            // cosine spacing clusters stations at stern and bow
            double w=0.5*(1-Math.cos(Math.PI*i/(stations-1)));
            // The 0.995 factor stops the foremost station short of the full length, where the bow
            // half-beam would reach zero.
            double x=w*length*0.995;
            double b=b0, k=0;
            if(x>bowStart){
                double t=(x-bowStart)/chineBeam;
                // The half-beam and the keel rise follow a quarter ellipse over the bow region.
                b=b0*Math.sqrt(Math.max(0,1-t*t));
                k=depth*(1-Math.sqrt(Math.max(0,1-t*t)));
            }
            // These floors and caps keep every section non-degenerate: half-beam at least 1% of
            // b0, keel at most 98% of depth, and the chine kept below the sheer.
            b=Math.max(b,0.01*b0);
            k=Math.min(k,depth-0.02*depth);
            double chineY=Math.min(k+b*tan,depth-0.01*depth);
            keelY[i]=k; chineHalfBeam[i]=b;
            List<double[]> v=new ArrayList<>();
            // Vertices run from the starboard sheer through the chine and keel to the port sheer.
            v.add(new double[]{depth,b});
            if(chineY<depth) v.add(new double[]{chineY,b});
            v.add(new double[]{k,0});
            if(chineY<depth) v.add(new double[]{chineY,-b});
            v.add(new double[]{depth,-b});
            sections.add(new HullSection(x,v));
        }
        double[] angles=new double[stations]; Arrays.fill(angles,deadrise);
        return new PlaningHull(new SlenderHull(sections),length,chineBeam,deadrise,depth,keelY,chineHalfBeam,angles,new double[0]);
    }

    public SlenderHull hull(){return hull;}
    public double length(){return length;} public double chineBeam(){return chineBeam;}
    public double deadrise(){return deadrise;} public double depth(){return depth;}
    public double keelY(int i){return keelY[i];} public double chineHalfBeam(int i){return chineHalfBeam[i];}
    /**
     * A copy is returned, so the stored steps cannot be changed through it.
     */
    public double deadrise(int i){return deadrises[i];} public double[] steps(){return steps.clone();}

    /** Longitudinal domain boundary for station i: midway between neighbouring stations, 0 at the stern and the length at the bow. */
    public double boundary(int i){
        // Example: stations at x = 0, 2 and 4 give boundaries 0, 1, 3 and the length.
        int n=hull.stations(); if(i<=0)return 0; if(i>=n)return length;
        return 0.5*(hull.sections().get(i-1).xM()+hull.sections().get(i).xM());
    }
}
