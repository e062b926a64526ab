/*
 * Turns a shaft speed into a thrust force and reaction torque at the propeller's world position.
 * The inflow along the rotated axis and the blade speed at 0.7 of the radius give a hydrodynamic
 * pitch angle. The model's coefficients at that angle are scaled by the dynamic pressure on the
 * disc area, and shaft power follows from the torque.
 */
package dev.mcmod.aerocore.api;

/** Computes propeller thrust and the reaction torque acting on the body. */
public final class PropellerSolver {
    private PropellerSolver(){}
    public record Load(AppliedForce force,double thrustN,double torqueNm,double advanceSpeedMps,double advanceRatio,double shaftPowerW){}

    public static Load load(RigidBodyState s,RigidBodyProperties p,Propeller propeller,double revolutionsPerSecond,FluidState fluid){
        if(!Double.isFinite(revolutionsPerSecond)) throw new IllegalArgumentException("Propeller speed must be finite");
        Vec3d point=s.worldOffset(p,propeller.positionLocal());
        Vec3d axis=s.orientation().rotate(propeller.axisLocal());
        Vec3d airVelocity=s.velocity().add(s.angularVelocity(p).cross(point)).subtract(fluid.velocity());
        double advanceMps=airVelocity.dot(axis);
        double d=propeller.diameterM();
        // 0.7 * pi * n * D: blade section speed at 0.7 of the radius
        double rotationSpeed=2.199114857512855*revolutionsPerSecond*d;
        double speed=advanceMps*advanceMps+rotationSpeed*rotationSpeed;
        // The advance ratio J = Va/(nD) is undefined at zero shaft speed, so it is reported as
        // NaN.
        double advanceRatio=revolutionsPerSecond==0?Double.NaN:advanceMps/(revolutionsPerSecond*d);
        // With no combined speed or no fluid density, a load with zero force, thrust and torque is
        // returned without sampling the model.
        if(speed==0||fluid.densityKgPerM3()==0) return new Load(new AppliedForce(AppliedForce.Kind.THRUST,point,Vec3d.ZERO),0,0,advanceMps,advanceRatio,0);
        PropellerCoefficients coefficients=propeller.model().sample(Math.atan2(advanceMps,rotationSpeed));
        // The reference force is 0.5*rho*(Va^2 + (0.7*pi*n*D)^2) times the disc area pi*D^2/4.
        // Torque multiplies it by D once more.
        double q=0.5*fluid.densityKgPerM3()*speed*Math.PI*d*d/4.0;
        double thrust=coefficients.thrust()*q;
        double torque=coefficients.torque()*q*d;
        AppliedForce force=new AppliedForce(AppliedForce.Kind.THRUST,point,axis.scale(thrust),axis.scale(-torque));
        double shaftPower=revolutionsPerSecond==0?0:2.0*Math.PI*revolutionsPerSecond*torque;
        return new Load(force,thrust,torque,advanceMps,advanceRatio,shaftPower);
    }
}
