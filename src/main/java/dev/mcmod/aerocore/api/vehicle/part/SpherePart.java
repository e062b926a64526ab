/*
 * Models a ball as a vehicle part, with one collision sphere of its radius and one radiation point
 * at its centre. Each step it asks the environment how the sphere meets the water and passes that
 * contact to FloatingBodyDynamics.sphereLoads. It then applies the returned buoyancy and the air
 * and water drag, plus added mass and excitation when present. Heave diffraction uses the
 * waterplane radius stored on the previous step, and each step stores a new one, so this state
 * carries from step to step through radiation slot 0.
 */
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.BuoyantSphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveRadiation;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * A ball on a mount.
 *
 * <p>Applies buoyancy, air and water drag, added mass with wave excitation,
 * and heave diffraction from incident waves while it sits in the surface.
 */
public final class SpherePart implements Part {

    private final PartDesign design;
    private final double radiusM;
    private final MassProperties mass;

    /**
     * @param radiusM the ball radius; must be positive and finite
     */
    public SpherePart(PartDesign design, double radiusM, MassProperties mass) {
        this.design = Objects.requireNonNull(design, "design");
        // The negated comparison also rejects NaN, since any comparison with NaN is false, and
        // isFinite rejects infinity.
        if (!(radiusM > 0) || !Double.isFinite(radiusM))
            throw new IllegalArgumentException("Radius must be positive");
        this.radiusM = radiusM;
        this.mass = Objects.requireNonNull(mass, "mass");
    }

    public double radiusM() {
        return radiusM;
    }

    // Part
    @Override
    public PartDesign design() {
        return design;
    }

    @Override
    public MassProperties mass() {
        return mass;
    }

    @Override
    public List<CollisionSphere> collision() {
        return List.of(new CollisionSphere(Vec3d.ZERO, radiusM));
    }

    @Override
    public List<DesignIssue> issues() {
        return List.of();
    }

    /**
     * One point, at the centre of the ball.
     */
    @Override
    public List<Vec3d> radiationPoints() {
        return List.of(Vec3d.ZERO);
    }

    @Override
    public void loads(PartStep step) {
        double r = radiusM;
        Vec3d centre = step.point(Vec3d.ZERO);
        FloatingBodyDynamics.Contact contact = step.environment()
            .sphere(centre, r);
        FloatingBodyDynamics.SphereLoads loads =
            FloatingBodyDynamics.sphereLoads(step.state(), step.properties(),
                step.angularVelocity(), new BuoyantSphere(
                step.vehiclePoint(Vec3d.ZERO), r), contact, step.gravity(), -1D);
        step.force(loads.buoyancy());
        step.pointDrag(loads.airDrag());
        step.pointDrag(loads.waterDrag());
        // added mass and wave excitation, when the solver provides them
        if (loads.addedMass() != null) {
            step.pointMass(loads.addedMass(), loads.excitation());
        }
        // heave diffraction over last step's waterplane radius
        double wet = step.lastRadiationRadius(0);
        // Diffraction is added only when the contact allows surface diffraction, last step's
        // wetted radius is positive and waves exist; otherwise no force is added this step.
        if (contact.surfaceDiffraction() && wet > 0 && !step.environment().waves().isEmpty()) {
            double diffraction = WaveRadiation.heaveDiffraction(
                step.environment().waves(), centre.x(), centre.z(), step.time(),
                wet, contact.water().densityKgPerM3());
            // The diffraction result is applied as a purely vertical force at the part's offset.
            step.force(new AppliedForce(AppliedForce.Kind.INERTIA,
                step.offset(Vec3d.ZERO), Vec3d.Y.scale(diffraction)));
        }
        // Stored after the diffraction step above, so diffraction always works from the previous
        // step's wetted radius; a dry ball stores the radius for its wet fraction, which later
        // steps read.
        step.radiationRadius(0,
            WaveRadiation.waterplaneRadius(r, loads.wetFraction()), 1D);
        step.diagnostic("wetFraction", loads.wetFraction());
    }
}
