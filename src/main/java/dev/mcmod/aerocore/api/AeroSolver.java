/*
 * Computes the aerodynamic force and torque that air or another fluid exerts on a moving body
 * through its lifting surfaces and drag bodies. The two `surface` overloads take the body's
 * velocity at the surface offset relative to the fluid, drop the spanwise part, and find an angle
 * of attack. They then sample the polar and build lift, drag and a pitching couple. The two `drag`
 * overloads apply quadratic drag opposite the relative velocity. The `solve` overloads add up all
 * these wrenches, either with one fluid state or with a separate field sample at each part.
 */
package dev.mcmod.aerocore.api;

import java.util.List;

/// Pure solver for aerodynamic lifting surfaces and drag bodies.
///
/// [FluidField] overloads evaluate a separate [FluidState] at each
/// surface and drag-body center.
public final class AeroSolver {
    private static final double MIN_SPEED_SQUARED = 1.0e-12D;

    private AeroSolver() {
    }

    public static SurfaceForces surface(BodyMotion body, AirState air, LiftingSurface surface) {
        return surface(body, air.asFluid(), surface);
    }

    public static SurfaceForces surface(BodyMotion body, FluidState fluid, LiftingSurface surface) {
        Vec3d relativeAir = body.velocityAt(surface.offset()).subtract(fluid.velocity());
        // Subtracts the projection of the relative velocity onto the span, so flow along the span
        // adds nothing to speed or angle of attack.
        Vec3d sectionAir = relativeAir.subtract(surface.span().scale(relativeAir.dot(surface.span())));
        double speedSquared = sectionAir.lengthSquared();
        // A squared speed of 1e-12 is a speed of 1e-6 m/s; returning early here keeps the
        // normalisation below from dividing by zero.
        if (speedSquared < MIN_SPEED_SQUARED || fluid.densityKgPerM3() == 0.0D) {
            return SurfaceForces.ZERO;
        }

        Vec3d dragDirection = sectionAir.scale(1.0D / Math.sqrt(speedSquared));
        // With unit, orthogonal chord and normal, motion along the chord gives alpha 0; sectionAir
        // = 10·chord − 1·normal gives atan2(1, 10) ≈ 0.0997 rad.
        double alpha = Math.atan2(-sectionAir.dot(surface.normal()), sectionAir.dot(surface.chord()));
        FlowConditions flow = FlowConditions.of(fluid, Math.sqrt(speedSquared), surface.chordLengthM());
        AeroCoefficients coefficients = surface.polar().sample(alpha, flow);
        double dynamicPressure = 0.5D * fluid.densityKgPerM3() * speedSquared;
        double areaPressure = dynamicPressure * surface.areaM2();
        // Span crossed with the flow direction makes lift perpendicular to both, scaled by
        // pressure × area × lift coefficient.
        Vec3d lift = surface.span().cross(dragDirection).scale(areaPressure * coefficients.lift());
        Vec3d drag = dragDirection.scale(-areaPressure * coefficients.drag());
        // Only lift and drag are moved to the offset here; the pitching couple is added to torque
        // afterwards and changes no force.
        Wrench wrench = Wrench.atOffset(lift.add(drag), surface.offset());
        // The pitching moment is a free couple about the span axis, sized by pressure, area, chord
        // and the moment coefficient.
        Vec3d pitchingMoment = surface.span()
                .scale(areaPressure * surface.chordLengthM() * coefficients.pitchingMoment());
        return new SurfaceForces(new Wrench(wrench.force(),
                wrench.torque().add(pitchingMoment)), lift, drag, alpha, dynamicPressure, coefficients, flow);
    }

    public static Wrench drag(BodyMotion body, AirState air, DragBody dragBody) {
        return drag(body, air.asFluid(), dragBody);
    }

    public static Wrench drag(BodyMotion body, FluidState fluid, DragBody dragBody) {
        Vec3d relativeAir = body.velocityAt(dragBody.offset()).subtract(fluid.velocity());
        double speedSquared = relativeAir.lengthSquared();
        if (speedSquared < MIN_SPEED_SQUARED || fluid.densityKgPerM3() == 0.0D) {
            return Wrench.ZERO;
        }
        // Scaling the unnormalised relative velocity by a term linear in speed gives a force of
        // 0.5·rho·v²·A·Cd that opposes the motion; for v = 10, rho = 1.225, A = 1 and Cd = 1 this
        // is 61.25 N.
        double magnitude = -0.5D * fluid.densityKgPerM3() * Math.sqrt(speedSquared)
                * dragBody.areaM2() * dragBody.dragCoefficient();
        return Wrench.atOffset(relativeAir.scale(magnitude), dragBody.offset());
    }

    /// Sums every surface and drag body in one air state.
    public static Wrench solve(BodyMotion body,
            AirState air,
            List<LiftingSurface> surfaces,
            List<DragBody> dragBodies) {
        return solve(body, air.asFluid(), surfaces, dragBodies);
    }

    /// Sums every surface and drag body at one fluid state.
    public static Wrench solve(BodyMotion body,
            FluidState fluid,
            List<LiftingSurface> surfaces,
            List<DragBody> dragBodies) {
        Wrench aero = Wrench.ZERO;
        for (LiftingSurface surface : surfaces) {
            aero = aero.add(surface(body, fluid, surface).wrench());
        }
        for (DragBody dragBody : dragBodies) {
            aero = aero.add(drag(body, fluid, dragBody));
        }
        return aero;
    }

    /// Samples the field independently at each surface and drag body,
    /// located at `centerOfMassM` plus its offset.
    public static Wrench solve(BodyMotion body,
            Vec3d centerOfMassM,
            FluidField field,
            double timeSeconds,
            List<LiftingSurface> surfaces,
            List<DragBody> dragBodies) {
        // Only this overload samples a time-varying field, so only it checks the time.
        if (!Double.isFinite(timeSeconds)) {
            throw new IllegalArgumentException("Time must be finite");
        }
        Wrench aero = Wrench.ZERO;
        for (LiftingSurface surface : surfaces) {
            // Each part gets its own fluid sample at the centre of mass plus its offset, so wind
            // or density can differ between surfaces.
            FluidState local = field.sample(centerOfMassM.add(surface.offset()), timeSeconds);
            aero = aero.add(surface(body, local, surface).wrench());
        }
        for (DragBody dragBody : dragBodies) {
            FluidState local = field.sample(centerOfMassM.add(dragBody.offset()), timeSeconds);
            aero = aero.add(drag(body, local, dragBody));
        }
        return aero;
    }
}
