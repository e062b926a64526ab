package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AirfoilPolar;
import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.Rudder;
import dev.mcmod.aerocore.api.SurfaceForces;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * A movable flat surface — a wing with a hinged trailing section, a foil strut with a flap, a
 * rudder blade — as its own part rather than a parameter stapled onto the part it trims.
 *
 * <p>It is a {@link Rudder} with the given planform and {@link AirfoilPolar}, loaded in water and
 * in air by its immersed fraction, each with the slipstream at the part. Deflection is the named
 * input {@code "deflection"}, clamped to -1..1 and scaled to {@link #maxDeflectionDeg()}.
 */
public final class ControlSurfacePart implements Part {

    private final PartDesign design;
    private final double chordM;
    private final double spanM;
    private final double maxDeflectionDeg;
    private final double thicknessRatio;
    private final Rudder surface;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    /**
     * @param chordM            chord of the surface
     * @param spanM             span of the surface
     * @param maxDeflectionDeg  throw at command = 1
     * @param thicknessRatio    t/c
     * @param polar             the airfoil the surface flies
     */
    public ControlSurfacePart(PartDesign design, double chordM, double spanM, double maxDeflectionDeg,
                              double thicknessRatio, AirfoilPolar polar, MassProperties mass,
                              List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.chordM = chordM;
        this.spanM = spanM;
        this.maxDeflectionDeg = maxDeflectionDeg;
        this.thicknessRatio = thicknessRatio;
        // The surface sits at the part origin, so its loads are taken about the part's own point.
        this.surface = new Rudder(Vec3d.ZERO, chordM, spanM, polar);
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
    }

    /** Chord in metres. */
    public double chordM() { return chordM; }

    /** Span in metres. */
    public double spanM() { return spanM; }

    /** Full deflection throw in degrees, at command 1. */
    public double maxDeflectionDeg() { return maxDeflectionDeg; }

    /** The relative thickness the part was built at. */
    public double thicknessRatio() { return thicknessRatio; }

    @Override public PartDesign design() { return design; }
    @Override public MassProperties mass() { return mass; }

    @Override
    public List<CollisionSphere> collision() {
        // The collision sphere's radius is half the smaller of chord and span.
        return List.of(new CollisionSphere(Vec3d.ZERO, 0.5 * Math.min(chordM, spanM)));
    }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public List<String> inputs() { return List.of("deflection"); }

    @Override
    public void loads(PartStep step) {
        // A missing input reads 0, which is neutral. Commands beyond ±1 are clipped, so the throw
        // never exceeds maxDeflectionDeg.
        double command = Math.clamp(step.input("deflection", 0.0), -1.0, 1.0);
        // Worked example: command 0.5 with a 20° throw gives 10°.
        double deflection = command * Math.toRadians(maxDeflectionDeg);
        // Immersion is sampled as a sphere of half the span at the part origin.
        FloatingBodyDynamics.Contact c = step.environment().sphere(step.point(Vec3d.ZERO), spanM / 2.0);
        double f = c.fraction();
        // Slipstream at the part: water value, air value and wake diameter.
        double[] race = step.slipstream();
        // Without a slipstream, both speeds and the wake diameter are zero.
        double vWater = race == null ? 0.0 : race[0];
        double vAir = race == null ? 0.0 : race[1];
        double wakeDia = race == null ? 0.0 : race[2];
        Wrench w = Wrench.ZERO;
        // A partly immersed surface is loaded twice and blended. At f = 0.3 it takes 30% of the
        // water wrench and 70% of the air wrench.
        if (f > 0.0) {
            SurfaceForces sf = surface.load(step.partState(), step.partProperties(),
                    deflection, c.water(), vWater, wakeDia);
            w = w.add(scale(sf.wrench(), f));
        }
        if (f < 1.0) {
            SurfaceForces sf = surface.load(step.partState(), step.partProperties(),
                    deflection, c.air(), vAir, wakeDia);
            w = w.add(scale(sf.wrench(), 1.0 - f));
        }
        // A zero wrench is neither applied nor drawn, but the diagnostics are still written.
        if (w.force().lengthSquared() > 0.0 || w.torque().lengthSquared() > 0.0) {
            step.load(w, AppliedForce.Kind.LIFT);
            step.display(new AppliedForce(AppliedForce.Kind.LIFT, step.offset(Vec3d.ZERO), w.force()));
        }
        step.diagnostic("deflectionDeg", Math.toDegrees(deflection));
        step.diagnostic("forceN", w.force().length());
        step.diagnostic("immersion", f);
    }

    private static Wrench scale(Wrench w, double k) {
        return new Wrench(w.force().scale(k), w.torque().scale(k));
    }
}
