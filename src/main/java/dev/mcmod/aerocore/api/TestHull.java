package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared test-ship hull: geometry, mass properties, propeller, rudder and
 * collision shape in one place, so every user works with the same ship.
 *
 * <p>The hull geometry is built when the class loads; the {@link HullModel} is
 * built lazily on first use.</p>
 */
public final class TestHull {
    public static final double LENGTH = 6.0;
    public static final double HALF_BEAM = 0.7;
    public static final double DECK_Y = 0.45;
    /**
     * The keel mirrors the deck about y = 0, giving 0.9 of depth.
     */
    public static final double KEEL_Y = -DECK_Y;
    public static final double MASS = 1200.0;

    /** Reference hull: a fixed taper over 25 stations. */
    public static final SlenderHull HULL = geometry();

    // Centre of mass lies over the centre of buoyancy at the floating draft in fresh water.
    public static final Vec3d CENTER_OF_MASS = new Vec3d(
            HULL.particulars(HULL.waterlineFor(MASS / FluidState.FRESH_WATER_20C.densityKgPerM3()))
                    .centreOfBuoyancyX(),
            -0.2,
            0);

    public static final Propeller PROPELLER = new Propeller(
            new Vec3d(-3.15, -0.38, 0),
            Vec3d.X,
            0.4,
            TestPlatform.PROPELLER.model());
    public static final Rudder RUDDER = new Rudder(
            new Vec3d(-3.45, -0.42, 0),
            0.3,
            0.5,
            Rudder.lowAspectPolar(0.3, 0.5));

    // Hull rests on terrain as steel on rock.
    public static final ContactMaterial CONTACT_MATERIAL = ContactMaterial.STEEL_ON_ROCK;

    /**
     * Guarded by the synchronized model() accessor.
     */
    private static HullModel model;

    private TestHull() {}

    /** The buoyancy/drag model, built on first use. */
    public static synchronized HullModel model() {
        if (model == null) {
            model = new HullModel(HULL, HullModel.Type.SURFACE, MASS, FluidState.FRESH_WATER_20C, 0);
        }
        return model;
    }

    /**
     * The box sides are 0.8·LENGTH = 4.8, 0.6·(DECK_Y − KEEL_Y) = 0.54 and 0.8·2·HALF_BEAM = 1.12.
     */
    public static RigidBodyProperties properties() {
        // Inertia of a solid box standing in for the hull, in the local frame.
        var inertia = InertiaTensor.box(
                MASS,
                new Vec3d(4.800000000000001,
                        0.54,
                        1.1199999999999999));
        return new RigidBodyProperties(MASS, CENTER_OF_MASS, inertia);
    }

    public static List<CollisionSphere> collisionShape() {
        // Copied so the added spheres do not change the model's list; the result is immutable.
        var spheres = new ArrayList<>(model().collisionShape());
        spheres.add(new CollisionSphere(PROPELLER.positionLocal(), PROPELLER.diameterM() / 2));
        spheres.add(new CollisionSphere(RUDDER.positionLocal(), RUDDER.spanM() / 2));
        return List.copyOf(spheres);
    }

    /** Body state at rest, oriented by {@code q}, with the model origin at {@code origin}. */
    public static RigidBodyState atModelOrigin(Vec3d origin, Orientation q) {
        // The centre-of-mass offset is rotated by q, so origin is the model origin, not the centre
        // of mass.
        return new RigidBodyState(origin.add(q.rotate(CENTER_OF_MASS)), Vec3d.ZERO, q, Vec3d.ZERO);
    }

    private static SlenderHull geometry() {
        var sections = new ArrayList<HullSection>();
        int stations = 25;
        for (int i = 0; i < stations; i++) {
            double s = -1 + 2.0 * i / (stations - 1);
            // Aft fullness falls to 0.03 at the stern (s = -0.5 gives about 0.83); forward it is 1
            // − s², floored at 0.03.
            double w = s < 0 ? 1 - 0.97 * Math.pow(-s, 2.5) : Math.max(0.03, 1 - s * s);
            // The keel rises forward by 0.35·s², reaching 0.35 m at the bow.
            double keel = KEEL_Y + (s > 0 ? 0.35 * s * s : 0.0);
            sections.add(HullSection.rounded(s * LENGTH / 2, HALF_BEAM * w, keel, DECK_Y, HALF_BEAM * w, 6));
        }
        return new SlenderHull(sections);
    }
}
