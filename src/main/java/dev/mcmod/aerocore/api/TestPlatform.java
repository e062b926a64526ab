/*
 * Builds a floating-platform test model whose mass properties and collision spheres depend on
 * where the movable ballast sits, given as an offset from the frame base. properties() and
 * collisionShape() must be called with the same ballast offset, and atModelOrigin() then needs
 * those properties because the centre of mass moves with the ballast. flatWater() and wavyWater()
 * return environment lambdas that answer, for each float sphere centre and radius, how much of it
 * is wet, where its buoyancy acts and which air and water states apply.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;

/** Platform floating on four spheres with 200 kg movable ballast. */
public final class TestPlatform {
    public static final double FRAME_MASS = 300.0;
    public static final double BALLAST_MASS = 200.0;
    public static final double FLOAT_RADIUS = 0.45;
    public static final Vec3d DEFAULT_BALLAST = new Vec3d(0.0, -0.35, 0.0);
    public static final List<BuoyantSphere> FLOATS = List.of(
        new BuoyantSphere(new Vec3d(-0.85, 0, -0.85), FLOAT_RADIUS),
        new BuoyantSphere(new Vec3d(0.85, 0, -0.85), FLOAT_RADIUS),
        new BuoyantSphere(new Vec3d(-0.85, 0, 0.85), FLOAT_RADIUS),
        new BuoyantSphere(new Vec3d(0.85, 0, 0.85), FLOAT_RADIUS));
    public static final ContactMaterial CONTACT_MATERIAL = ContactMaterial.STEEL_ON_ROCK;
    /** Specific heat of steel, J/(kg K). */
    public static final double STEEL_SPECIFIC_HEAT = 434.0;
    public static final double FRAME_EFFUSIVITY = HeatTransfer.effusivity(60.5, 7854.0, STEEL_SPECIFIC_HEAT);
    public static final double GROUND_EFFUSIVITY = HeatTransfer.effusivity(2.79, 2630.0, 775.0);
    /**
     * Frame and ballast both count as steel: 500 kg × 434 gives 217000 J/K.
     */
    public static final double HEAT_CAPACITY = (FRAME_MASS + BALLAST_MASS) * STEEL_SPECIFIC_HEAT;
    public static final WageningenB PROPELLER_SERIES = new WageningenB(3, 0.65, 1.00);
    public static final AirfoilPolar PROPELLER_SECTION = new SymmetricAirfoil(
        2.0 * Math.PI, Math.toRadians(12.0), Math.toRadians(10.0), 0.02, 1.0e12, 1.0);
    public static final Propeller PROPELLER = new Propeller(new Vec3d(-1.4, -0.40, 0.0), Vec3d.X,
        0.30, PROPELLER_SERIES.fourQuadrant(BSeriesFourQuadrant.B3_65_PITCH_1_0, Math.toRadians(15.0), 361));
    private static final double CORNER_RADIUS = 0.05;

    private TestPlatform() {}

    public static RigidBodyProperties properties(Vec3d ballastFromBase) {
        double mass = FRAME_MASS + BALLAST_MASS;
        // The frame is centred on the base, so only the ballast moves the centre of mass; the
        // default ballast (0, -0.35, 0) gives 200/500 of that, (0, -0.14, 0).
        Vec3d com = ballastFromBase.scale(BALLAST_MASS / mass);
        // Each box inertia is moved by the parallel-axis shift to the combined centre of mass
        // before the two are summed.
        InertiaTensor frame = InertiaTensor.box(FRAME_MASS, new Vec3d(2.4, 0.3, 2.4))
            .shifted(FRAME_MASS, com);
        InertiaTensor ballast = InertiaTensor.box(BALLAST_MASS, new Vec3d(0.4, 0.4, 0.4))
            .shifted(BALLAST_MASS, ballastFromBase.subtract(com));
        return new RigidBodyProperties(mass, com, frame.add(ballast));
    }

    public static List<CollisionSphere> collisionShape(Vec3d ballastFromBase) {
        List<CollisionSphere> shape = new ArrayList<>();
        for (BuoyantSphere f : FLOATS) shape.add(new CollisionSphere(f.offset(), f.radiusM()));
        // Corner spheres of radius 0.05 sit 0.15 from the ballast centre on each axis, so they
        // reach 0.2, the half-size of the 0.4 m ballast box.
        double half = 1.15, edge = 0.2 - CORNER_RADIUS, r = CORNER_RADIUS;
        // For each of the four frame corners this adds two spheres at heights 0.10 and 0.20 plus
        // two ballast-box corners, so 16 in total.
        for (int x = -1; x <= 1; x += 2) for (int z = -1; z <= 1; z += 2) {
            for (double y : new double[]{0.10, 0.20}) shape.add(new CollisionSphere(new Vec3d(x * half, y, z * half), r));
            // Corners of the ballast block.
            for (int y = -1; y <= 1; y += 2) shape.add(new CollisionSphere(
                ballastFromBase.add(new Vec3d(x * edge, y * edge, z * edge)), r));
        }
        // A 0.20 m sphere fills the ballast block between its corner spheres.
        shape.add(new CollisionSphere(ballastFromBase, 0.20));
        shape.add(new CollisionSphere(PROPELLER.positionLocal(), PROPELLER.diameterM() / 2.0));
        return List.copyOf(shape);
    }

    public static RigidBodyState atModelOrigin(Vec3d origin, Orientation q, RigidBodyProperties properties) {
        // The centre of mass comes from the given properties, so the ballast offset used for them
        // fixes the start position.
        return new RigidBodyState(origin.add(q.rotate(properties.centerOfMassLocal())), Vec3d.ZERO,
            q, Vec3d.ZERO);
    }

    public static FloatingBodyDynamics.Environment flatWater(double waterY) {
        // Air is taken at zero altitude and stands still.
        FluidState air = Atmosphere.atAltitude(0.0, Vec3d.ZERO).fluid();
        return (center, radius) -> {
            // Only the depth of the centre below the surface matters, so the sphere is placed at
            // the origin and the depth waterY minus centre y is passed in.
            Immersion immersion = HydroSolver.sphereImmersion(
                new BuoyantSphere(Vec3d.ZERO, radius), waterY - center.y(), Vec3d.Y);
            return new FloatingBodyDynamics.Contact(immersion.fraction(),
                immersion.centerOfBuoyancy(), air, FluidState.FRESH_WATER_20C);
        };
    }

    /** Wave contact without surface diffraction; an empty wave field gives {@link #flatWater}. */
    public static FloatingBodyDynamics.Environment wavyWater(
            double waterY, WaveField waves, double timeSeconds) {
        return wavyWater(waterY, waves, timeSeconds, false);
    }

    /** Wave contact with optional surface diffraction for partly immersed spheres. */
    public static FloatingBodyDynamics.Environment wavyWater(
            double waterY, WaveField waves, double timeSeconds, boolean enableWaveDiffraction) {
        // An empty wave field skips the wave solver and falls back to still water.
        if (waves.isEmpty()) return flatWater(waterY);
        FluidState air = Atmosphere.atAltitude(0.0, Vec3d.ZERO).fluid();
        return (center, radius) -> {
            WaveImmersion w = HydroSolver.sphereInWaves(
                center, radius, waves, waterY, timeSeconds, 15);
            return new FloatingBodyDynamics.Contact(w.fraction(), w.wetCentroidOffset(), air,
                FluidState.FRESH_WATER_20C.withVelocity(w.velocity()),
                w.pressureFraction(), w.pressureCentroidOffset(), w.acceleration(),
                enableWaveDiffraction && w.fraction() > 0 && w.fraction() < 1);
        };
    }
}
