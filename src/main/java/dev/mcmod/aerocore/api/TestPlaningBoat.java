/*
 * Defines a fixed planing-boat test model: hull geometry, mass, centre of mass, propeller and
 * rudder are built once as static constants. properties() derives the inertia from those
 * constants, atModelOrigin() places the body at rest, and collisionShape() samples the hull
 * stations to build contact spheres.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;

/** Planing boat with a Fridsma hull, one propeller and one rudder. */
public final class TestPlaningBoat {
    public static final double BEAM = 1.2, LENGTH = 6.0, DEPTH = 0.75, DEADRISE = Math.toRadians(20.0);
    /**
     * Mass grows with the cube of the beam, so with BEAM 1.2 the water density is multiplied by
     * 0.608 × 1.728.
     */
    public static final double MASS = 0.608 * FluidState.FRESH_WATER_20C.densityKgPerM3() * BEAM * BEAM * BEAM;
    public static final PlaningHull HULL = PlaningHull.fridsma(LENGTH, BEAM, DEADRISE, DEPTH, 48);
    public static final Vec3d CENTER_OF_MASS = new Vec3d(0.41 * LENGTH, 0.294 * DEPTH, 0.0);
    public static final WageningenB PROPELLER_SERIES = new WageningenB(4, 0.70, 1.40);
    public static final Propeller PROPELLER = new Propeller(new Vec3d(-0.25, -0.20, 0.0), Vec3d.X,
        0.35, PROPELLER_SERIES.fourQuadrant(BSeriesFourQuadrant.B4_70_PITCH_1_4, Math.toRadians(15.0), 361));
    public static final Rudder RUDDER = new Rudder(new Vec3d(-0.50, -0.22, 0.0),
        0.22, 0.32, Rudder.lowAspectPolar(0.22, 0.32));
    public static final double MAX_PROPELLER_RPS = 45.0;

    private TestPlaningBoat() {}

    public static RigidBodyProperties properties() {
        // Pitch and yaw share one moment, MASS times 1.506 squared, as if both had the same
        // gyration radius.
        double k = MASS * Math.pow(1.506, 2.0);
        // Roll uses the solid-box formula over beam and depth: (1.44 + 0.5625) / 12 ≈ 0.167 times
        // MASS.
        double roll = MASS * (BEAM * BEAM + DEPTH * DEPTH) / 12.0;
        return new RigidBodyProperties(MASS, CENTER_OF_MASS,
            new InertiaTensor(roll, k, k, 0, 0, 0));
    }

    public static RigidBodyState atModelOrigin(Vec3d origin, Orientation q) {
        // The centre of mass is rotated into world space before being added to the model origin,
        // and the body starts with no linear or angular velocity.
        return new RigidBodyState(origin.add(q.rotate(CENTER_OF_MASS)), Vec3d.ZERO, q, Vec3d.ZERO);
    }

    /** Spheres along the keel, chines and deck edges, plus propeller and rudder. */
    public static List<CollisionSphere> collisionShape() {
        List<CollisionSphere> shape = new ArrayList<>();
        SlenderHull hull = HULL.hull();
        // Only every fourth station gets spheres, which keeps the sphere count small.
        for (int i = 0; i < hull.stations(); i += 4) {
            double x = hull.sections().get(i).xM(), b = HULL.chineHalfBeam(i), z = HULL.keelY(i);
            // Radius is a third of the chine half-beam, clamped to 0.04 to 0.12; a 0.6 m half-beam
            // gives 0.2, clamped to 0.12.
            double r = Math.max(0.04, Math.min(0.12, b / 3.0));
            // Chine height rises from the keel by the half-beam times tan(deadrise), but is capped
            // so its sphere stays below the deck.
            double chine = Math.min(z + b * Math.tan(DEADRISE), DEPTH - r);
            shape.add(new CollisionSphere(new Vec3d(x, z + r, 0), r));
            for (int side = -1; side <= 1; side += 2) {
                shape.add(new CollisionSphere(new Vec3d(x, chine + 0.5 * r, side * Math.max(0.0, b - r)), r));
                shape.add(new CollisionSphere(new Vec3d(x, DEPTH - r, side * Math.max(0.0, b - r)), r));
            }
        }
        shape.add(new CollisionSphere(PROPELLER.positionLocal(), PROPELLER.diameterM() / 2.0));
        shape.add(new CollisionSphere(RUDDER.positionLocal(), RUDDER.spanM() / 2.0));
        // The list handed back cannot be modified.
        return List.copyOf(shape);
    }
}
