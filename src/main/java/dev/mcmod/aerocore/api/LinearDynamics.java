/*
 * Single-step updates for a translating body: constantForce advances position and velocity
 * together, and quadraticDrag returns only a new velocity; both reject a non-positive mass or time
 * step.
 */
package dev.mcmod.aerocore.api;

/** Semi-implicit integration helpers. */
public final class LinearDynamics {
    private LinearDynamics() {
    }

    /** Exact step of position and velocity under a constant force over {@code dtSeconds}. */
    public static TranslationState constantForce(
            TranslationState state,
            Vec3d force,
            double massKg,
            double dtSeconds
    ) {
        Checks.positive(massKg, "Mass");
        Checks.positive(dtSeconds, "Time step");
        // Position advances with the mean of the old and new velocity, which is exact for constant
        // acceleration; e.g. 10 N on 2 kg for 1 s from rest gives Δv = 5 and Δx = 2.5.
        Vec3d deltaVelocity = force.scale(dtSeconds / massKg);
        return new TranslationState(
                state.position().add(state.velocity().add(deltaVelocity.scale(0.5)).scale(dtSeconds)),
                state.velocity().add(deltaVelocity)
        );
    }

    /** Quadratic drag toward the fluid velocity, linearised so the relative velocity cannot overshoot. */
    public static Vec3d quadraticDrag(
            Vec3d velocity,
            FluidState fluid,
            double areaM2,
            double cd,
            double massKg,
            double dtSeconds
    ) {
        Checks.nonnegative(areaM2, "Drag area");
        Checks.nonnegative(cd, "Drag coefficient");
        Checks.positive(massKg, "Mass");
        Checks.positive(dtSeconds, "Time step");
        Vec3d relative = velocity.subtract(fluid.velocity());
        // Dividing the relative velocity by 1 + (0.5ρ·A·cd/m)·|v_rel|·dt shrinks it toward the
        // fluid velocity without reversing it, however large dt is; e.g. a term of 3 keeps a
        // quarter of it.
        double denominator = 1.0
                + 0.5 * fluid.densityKgPerM3() * areaM2 * cd * relative.length() * dtSeconds / massKg;
        if (!Double.isFinite(denominator)) {
            throw new IllegalArgumentException("Drag inputs exceed numerical range");
        }
        return fluid.velocity().add(relative.scale(1.0 / denominator));
    }
}
