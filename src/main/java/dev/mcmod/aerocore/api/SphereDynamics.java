package dev.mcmod.aerocore.api;

/**
 * Rigid sphere crossing the air–water interface: the displaced fluid density is
 * averaged by the submerged fraction, and quadratic drag with a fixed coefficient
 * acts in each fluid on its share of the projected area.
 */
public final class SphereDynamics {

    private SphereDynamics() {}

    public record Properties(double massKg, double radiusM, double dragCoefficient) {
        public Properties {
            Checks.positive(massKg, "Mass");
            Checks.positive(radiusM, "Radius");
            Checks.nonnegative(dragCoefficient, "Drag coefficient");
        }

        public double volumeM3() {
            return 4.0 / 3.0 * Math.PI * radiusM * radiusM * radiusM;
        }

        public double projectedAreaM2() {
            return Math.PI * radiusM * radiusM;
        }
    }

    public record Result(
            TranslationState state, Vec3d weight, Vec3d buoyancy, Vec3d averageDrag) {

        public Vec3d netForce() {
            return weight.add(buoyancy).add(averageDrag);
        }
    }

    /**
     * Steps a drag sphere crossing the air–water interface.
     *
     * <p>Weight and buoyancy are applied as two half kicks around the drag, and drag is
     * applied by Strang splitting — half step in air, full step in water, half step in
     * air. The reported drag is the average force over the step.
     *
     * @param wetFraction submerged fraction in [0, 1]
     */
    public static Result step(
            TranslationState state,
            Properties properties,
            FluidState air,
            FluidState water,
            double wetFraction,
            Vec3d gravityMps2,
            double dtSeconds) {
        Checks.positive(dtSeconds, "Time step");
        // The negated range test also rejects NaN.
        if (!Double.isFinite(wetFraction) || wetFraction < 0 || wetFraction > 1) {
            throw new IllegalArgumentException("Wet fraction must be in [0, 1]");
        }

        double mass = properties.massKg();
        // Fluid density is blended by wet fraction. Example: half wet, air 1.2 and water 1000
        // kg/m³ give 600.6 kg/m³ times the volume.
        double displacedMass = properties.volumeM3()
                * (air.densityKgPerM3() * (1 - wetFraction) + water.densityKgPerM3() * wetFraction);
        var weight = gravityMps2.scale(mass);
        var buoyancy = gravityMps2.scale(-displacedMass);

        // Half kick: weight plus buoyancy over dt/2, applied before and after the drag.
        var gravity = weight.add(buoyancy).scale(dtSeconds / (2 * mass));
        var beforeDrag = state.velocity().add(gravity);
        double area = properties.projectedAreaM2();
        double cd = properties.dragCoefficient();
        // The air and water drag areas always sum to the full projected area.
        var afterAir = LinearDynamics.quadraticDrag(
                beforeDrag, air, area * (1 - wetFraction), cd, mass, dtSeconds / 2);
        var afterWater = LinearDynamics.quadraticDrag(
                afterAir, water, area * wetFraction, cd, mass, dtSeconds);
        var afterSecondAir = LinearDynamics.quadraticDrag(
                afterWater, air, area * (1 - wetFraction), cd, mass, dtSeconds / 2);

        // The average covers the three drag substeps only; the gravity kicks lie outside the
        // beforeDrag–afterSecondAir span.
        var averageDrag = afterSecondAir.subtract(beforeDrag).scale(mass / dtSeconds);
        var velocity = afterSecondAir.add(gravity);
        // Position advances with the end-of-step velocity.
        var position = state.position().add(velocity.scale(dtSeconds));
        return new Result(new TranslationState(position, velocity), weight, buoyancy, averageDrag);
    }
}
