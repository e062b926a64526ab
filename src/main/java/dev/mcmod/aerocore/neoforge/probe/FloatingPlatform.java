/*
 * Runs a floating rigid body as a server-side entity, with the client only displaying it. Each
 * server tick, beginTick builds the world water sampler, wave region and nearby obstacles for a
 * region sized by how far the body can travel. The caller then runs substeps: prepareSubstep
 * builds the fluid, radiation, propeller and entity loads, and finishSubstep commits the result.
 * The pending, pendingThrust and pendingRadiation fields carry data from prepareSubstep to the
 * matching finishSubstep, so the two must be called as a pair. endTick averages the substep sums,
 * advances the heat balance and publishes rotation, ballast and propeller speed, which the client
 * interpolates in tick.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.BuoyantSphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HeatTransfer;
import dev.mcmod.aerocore.api.LinearWave;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Propeller;
import dev.mcmod.aerocore.api.PropellerSolver;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.TestPlatform;
import dev.mcmod.aerocore.api.ThermalFluidState;
import dev.mcmod.aerocore.api.Thermodynamics;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveRadiation;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-authoritative floating-body entity.
 */
public final class FloatingPlatform extends Entity implements DebugBody, CoupledBody, SolidBody {
    /** Deck box then one box per float; the solid twin of the buoyant geometry. */
    private static final List<WorldBox> DECK_AND_FLOATS = deckAndFloats();
    /**
     * Collects forces other entities apply through addEntityLoad. It is reset in beginTick and
     * turned into applied forces on each substep in prepareSubstep.
     */
    private final EntityLoads entityLoads = new EntityLoads();
    /**
     * Synced orientation. Quaternionf stores x, y, z, w, while Orientation is built as w, x, y, z,
     * so the order is swapped in publish and in the client tick.
     */
    private static final EntityDataAccessor<Quaternionf> ROTATION =
            SynchedEntityData.defineId(FloatingPlatform.class, EntityDataSerializers.QUATERNION);
    /**
     * Synced ballast, so the client can rebuild the centre of mass, envelope and solid boxes
     * without the server's properties.
     */
    private static final EntityDataAccessor<Vector3f> BALLAST =
            SynchedEntityData.defineId(FloatingPlatform.class, EntityDataSerializers.VECTOR3);
    /** Configured shaft speed, synced to the client. */
    private static final EntityDataAccessor<Float> PROPELLER =
            SynchedEntityData.defineId(FloatingPlatform.class, EntityDataSerializers.FLOAT);

    /**
     * Splits each 0.05 s game tick into 0.005 s substeps in prepareSubstep.
     */
    private static final int SUBSTEPS = 10;
    /** Shaft speed limit in rev/s. */
    public static final double MAX_PROPELLER_RPS = 30.0;
    /**
     * Gravity pointing down the world Y axis. It is passed to the dynamics and is also used in
     * endTick to remove the weight from the averaged fluid load.
     */
    private static final Vec3d GRAVITY = Vec3d.Y.scale(-9.80665);

    /**
     * Ballast point in body space. properties is derived from it, so every place that changes
     * ballast rebuilds properties too (reconfigure, readAdditionalSaveData).
     */
    private Vec3d ballast = TestPlatform.DEFAULT_BALLAST;
    private RigidBodyProperties properties = TestPlatform.properties(ballast);
    /**
     * Starts at rest at the world origin until configure or readAdditionalSaveData places it.
     */
    private RigidBodyState state = new RigidBodyState(
            Vec3d.ZERO, Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO);
    /**
     * One wet fraction per float. diagnostics reads indices 0 to 3, so the list must keep four
     * entries.
     */
    private List<Double> wet = List.of(0.0, 0.0, 0.0, 0.0);
    private Wrench fluidLoad = Wrench.ZERO;
    private Wrench contactLoad = Wrench.ZERO;
    private int contactPoints;
    private final PlatformEnvironment environment = new PlatformEnvironment();
    private WaveRegions.Local waves = WaveRegions.Local.CALM;
    /**
     * Holds per-float motion history built from the float offsets. record adds to it after each
     * committed substep, and prepareSubstep reads radiation and diffraction loads from it.
     */
    private final WaveRadiation.Memory radiation = new WaveRadiation.Memory(
            TestPlatform.FLOATS.stream().map(BuoyantSphere::offset).toList(), 0.005);
    /**
     * Lumped thermal mass starting at 293.15 K (20 °C). setBodyTemperatureCelsius rebuilds it with
     * the same second argument.
     */
    private HeatTransfer.Body thermalBody = new HeatTransfer.Body(293.15, 217_000.0);
    /**
     * heatRateW and the four power fields below are per-tick readouts written in endTick and shown
     * by thermalDiagnostics.
     */
    private double heatRateW;
    private double dragDissipationW;
    private double frictionHeatW;
    private double contactFrictionW;
    private double contactHeatW;
    private double propellerRps;
    private Thrust thrust = Thrust.IDLE;
    private int debugMode;
    private List<AppliedForce> displayForces = List.of();
    private Vec3d forceOrigin = Vec3d.ZERO;
    private UUID owner;
    /**
     * Client-side position easing set by lerpTo: the number of ticks left, and the target
     * position.
     */
    private int lerpSteps;
    private Vec3 targetPosition =
            Vec3.ZERO;
    private Orientation clientRotation = Orientation.IDENTITY;
    private Orientation previousClientRotation = Orientation.IDENTITY;
    /**
     * Per-tick context built in beginTick and read by the substep methods, so these are null
     * before the first beginTick.
     */
    private WorldWaterSampler sampler;
    private int seaLevel;
    private double startTime;
    private AABB region;
    private FloatingBodyDynamics.Collision collision;
    /**
     * Set true in beginTick and false when finishSubstep halts the body. active() reports it.
     */
    private boolean moving;
    /**
     * Prepared substep from prepareSubstep that finishSubstep completes.
     */
    private FloatingBodyDynamics.Prepared pending;
    private Thrust pendingThrust;

    /** Propeller load and readouts. */
    private record Thrust(
            AppliedForce force,
            double thrustN,
            double torqueNm,
            double advanceMps,
            double shaftPowerW,
            double immersion) {
        /**
         * A null force means prepareSubstep adds no thrust load.
         */
        static final Thrust IDLE = new Thrust(null, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    public FloatingPlatform(EntityType<? extends FloatingPlatform> type, Level level) {
        super(type, level);
        // Gravity comes from the rigid-body dynamics via GRAVITY, so vanilla entity gravity is
        // switched off to keep it from acting as well.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults are what the client sees until the first publish.
        builder.define(ROTATION, new Quaternionf());
        builder.define(BALLAST, new Vector3f(0.0F, -0.35F, 0.0F));
        builder.define(PROPELLER, 0.0F);
    }

    @Override
    public Entity entity() {
        return this;
    }

    @Override
    public UUID owner() {
        return owner;
    }

    @Override
    public RigidBodyState physicsState() {
        return state;
    }

    @Override
    public RigidBodyProperties properties() {
        return properties;
    }

    public List<Double> wetFractions() {
        return wet;
    }

    @Override
    public PlatformEnvironment environment() {
        return environment;
    }

    @Override
    public WaveRegions.Local waves() {
        return waves;
    }

    @Override
    public int debugMode() {
        return debugMode;
    }

    public void setDebugMode(int mode) {
        // Accepts modes 0 through 7 inclusive.
        if (mode < 0 || mode > 7) throw new IllegalArgumentException("Invalid debug mode");
        debugMode = mode;
    }

    @Override
    public List<AppliedForce> displayForces() {
        return displayForces;
    }

    @Override
    public Vec3d forceOrigin() {
        return forceOrigin;
    }

    public Wrench contactLoad() {
        return contactLoad;
    }

    public double dragDissipationW() {
        return dragDissipationW;
    }

    public double frictionHeatW() {
        return frictionHeatW;
    }

    public double contactFrictionW() {
        return contactFrictionW;
    }

    public double contactHeatW() {
        return contactHeatW;
    }

    public double propellerThrustN() {
        return thrust.thrustN();
    }

    public double propellerRps() {
        // The client has only the synced float; the server returns its full-precision field.
        return level().isClientSide ? entityData.get(PROPELLER) : propellerRps;
    }

    public void setPropellerRps(double value) {
        // Rejects NaN and infinities as well as speeds beyond 30 rev/s either way. publish then
        // pushes the new value to clients.
        if (!Double.isFinite(value) || Math.abs(value) > MAX_PROPELLER_RPS)
            throw new IllegalArgumentException("Propeller speed outside [-30,30] rev/s");
        propellerRps = value;
        publish();
    }

    @Override
    public double bodyTemperatureCelsius() {
        return thermalBody.temperatureKelvin() - 273.15;
    }

    public void setBodyTemperatureCelsius(double value) {
        if (!Double.isFinite(value) || value < -50.0 || value > 250.0)
            throw new IllegalArgumentException("Body temperature outside [-50,250] C");
        // Converts to kelvin and replaces the whole thermal body. For example, 25 °C becomes
        // 298.15 K.
        thermalBody = new HeatTransfer.Body(value + 273.15, 217_000.0);
    }

    public Vec3d ballastLocal() {
        // The server returns its exact field; the client converts the synced float vector.
        if (!level().isClientSide) return ballast;
        Vector3f b = entityData.get(BALLAST);
        return new Vec3d(b.x, b.y, b.z);
    }

    public Orientation visualOrientation(float partialTick) {
        // The client blends between the previous and current eased rotations; partialTick is
        // clamped to 0–1 first.
        return level().isClientSide
                ? previousClientRotation.interpolate(
                        clientRotation,
                        Math.clamp(partialTick, 0.0F, 1.0F))
                : state.orientation();
    }

    @Override
    public Vec3d modelOrigin() {
        // World position of the body-space point (0,0,0), which is the model origin and is not the
        // centre of mass.
        return state.worldPoint(properties, Vec3d.ZERO);
    }

    /** Initial placement with the model origin at {@code origin}. */
    public void configure(UUID owner, Vec3d origin) {
        this.owner = owner;
        // Places the body so its model origin, rather than its centre of mass, lands on origin,
        // using the current ballast's properties.
        state =
                TestPlatform.atModelOrigin(
                        origin, Orientation.IDENTITY, properties);
        setCustomName(Component.translatable("entity.aerocore.floating_platform"));
        setCustomNameVisible(true);
        publish();
    }

    /** Applies a ballast and orientation together; returns false if the result does not fit. */
    public boolean reconfigure(Vec3d newBallast, Orientation orientation) {
        // Out-of-range ballast throws instead of returning false. Only a ballast that is in range
        // but does not fit in the world returns false.
        if (Math.abs(newBallast.x()) > 3.0
                || newBallast.y() < -2.0
                || newBallast.y() > 10.0
                || Math.abs(newBallast.z()) > 3.0) throw new IllegalArgumentException("Ballast outside demo range");
        RigidBodyProperties nextProperties = TestPlatform.properties(newBallast);
        // The new state keeps the current model origin, so a ballast change moves the centre of
        // mass while the model stays put.
        RigidBodyState next =
                TestPlatform.atModelOrigin(
                        modelOrigin(), orientation, nextProperties);
        AABB envelope =
                envelope(
                        next.position(), next.orientation(), nextProperties, newBallast);
        // Rejects the change if the new envelope crosses the world border, hits blocks or
        // entities, or touches unloaded chunks. Nothing is changed when it returns false.
        if (!level().getWorldBorder().isWithinBounds(envelope)
                || !level().noCollision(this, envelope)
                || !loaded(envelope)) return false;
        ballast = newBallast;
        properties = nextProperties;
        state = next;
        publish();
        return true;
    }

    public void setAngularVelocity(Vec3d worldRadiansPerSecond) {
        // Angular velocity is stored as angular momentum, so the given world rate is mapped
        // through the inertia at the current orientation.
        state =
                new RigidBodyState(
                        state.position(),
                        state.velocity(),
                        state.orientation(),
                        properties.inertia().applyWorld(state.orientation(), worldRadiansPerSecond));
        publish();
    }

    public void setVelocityMps(Vec3d velocity) {
        // Replaces only linear velocity, in metres per second; spin is kept.
        state = new RigidBodyState(state.position(), velocity, state.orientation(), state.angularMomentum());
        publish();
    }

    @Override
    public void tick() {
        super.tick();
        // The client never simulates; it eases toward the synced pose and returns before the
        // server-only lifetime check.
        if (level().isClientSide) {
            previousClientRotation = clientRotation;
            Quaternionf q = entityData.get(ROTATION);
            // Moves halfway toward the synced rotation each tick. A new sync closes half the
            // remaining gap per tick and never snaps.
            clientRotation = clientRotation.interpolate(
                    new Orientation(q.w, q.x, q.y, q.z), 0.5);
            if (lerpSteps > 0) {
                // Steps 1/lerpSteps of the remaining distance, then decrements. With 3 steps the
                // fractions are 1/3, 1/2 and 1, so the last step lands on the target.
                setPos(position().lerp(targetPosition, 1.0 / lerpSteps--));
            }
            // Refit the box to the interpolated rotation
            setBoundingBox(makeBoundingBox());
            BodyCollisions.trackClient(this);
            BodyCollisions.pushOut(this);
            return;
        }
        // Finite lifetime and void failsafe
        if (!isRemoved() && (tickCount >= 12_000 || getY() < level().getMinBuildHeight() - 20)) discard();
    }

    /**
     * Radiation and diffraction loads of the current substep, added to the fluid sum in
     * finishSubstep.
     */
    private List<AppliedForce> pendingRadiation = List.of();

    // Substep sums, averaged in endTick
    private Wrench fluidSum = Wrench.ZERO;
    private Wrench contactSum = Wrench.ZERO;
    /**
     * Drag power and mean-square speeds for air and water, plus static and pair friction power,
     * summed over substeps.
     */
    private double airPower, waterPower, airSquare, waterSquare, staticFriction, pairFriction;
    private double thrustSum, torqueSum, advanceSum, powerSum, immersionSum;
    /**
     * Thrust force of the latest committed substep; it is shown as is and not averaged.
     */
    private AppliedForce lastThrust;
    /**
     * Count of committed substeps. A halted substep does not increment it.
     */
    private int steps;

    @Override
    public boolean beginTick(ServerLevel server) {
        // Returning false tells the caller not to step this body this tick.
        if (isRemoved()) return false;
        sampler = new WorldWaterSampler(server);
        seaLevel = server.getChunkSource().getGenerator().getSeaLevel();
        // Region covering the body plus the distance it can travel this tick
        List<CollisionSphere> shape = TestPlatform.collisionShape(ballast);
        // Example: speed 2 m/s, spin 1 rad/s and reach 1.5 m give travel (2 + 1.5) × 0.05 = 0.175
        // m, so the envelope grows by 2 × 0.175 + 1 = 1.35 m on each side.
        double reach = furthestReach(properties, shape);
        double travel = (state.velocity().length()
                        + state.angularVelocity(properties).length() * reach)
                * (1.0 / 20.0);
        region =
                envelope(state.position(), state.orientation(), properties, ballast).inflate(2.0 * travel + 1.0);
        // A body that has wandered into an unloaded region is suspended without stepping forward
        if (!loaded(region)) {
            stop();
            publish();
            return false;
        }
        // Obstacles are collected once per tick within region. finishSubstep halts the body if a
        // substep would leave region.
        collision = new FloatingBodyDynamics.Collision(
                shape,
                WorldObstacles.collect(this, region),
                TestPlatform.CONTACT_MATERIAL);
        // Game ticks converted to seconds at 0.05 s each; substep times are offset from this.
        startTime = server.getGameTime() * 0.05;
        Vec3d origin = modelOrigin();
        // Wave conditions are looked up once per tick at the model origin and reused by all
        // substeps.
        waves = WaveRegions.of(server).at(server, origin.x(), origin.z());
        environment.setSea(waves);
        sampler.drifting(waves.region());
        // Clears all substep sums so endTick averages only this tick.
        fluidSum = Wrench.ZERO;
        contactSum = Wrench.ZERO;
        pairFriction = staticFriction = waterSquare = airSquare = waterPower = airPower = 0.0;
        immersionSum =
                powerSum = advanceSum = torqueSum = thrustSum = 0.0;
        lastThrust = null;
        steps = 0;
        moving = true;
        entityLoads.beginTick();
        return true;
    }

    @Override
    public Vec3d poseCenter() {
        return level().isClientSide
                ? new Vec3d(getX(), getY(), getZ())
                : state.position();
    }

    @Override
    public Orientation poseOrientation() {
        return level().isClientSide ? clientRotation : state.orientation();
    }

    @Override
    public Vec3d centerOfMassLocal() {
        // The client rebuilds properties from the synced ballast, since it has no server
        // properties.
        return level().isClientSide
                ? TestPlatform.properties(ballastLocal()).centerOfMassLocal()
                : properties.centerOfMassLocal();
    }

    @Override
    public List<WorldBox> solidBoxesLocal() {
        // Copies the shared immutable list, then adds a 0.4 m cube centred on the ballast
        // (half-extent 0.2 m).
        List<WorldBox> boxes = new ArrayList<>(DECK_AND_FLOATS);
        Vec3d b = ballastLocal();
        Vec3d h = new Vec3d(0.2, 0.2, 0.2);
        boxes.add(new WorldBox(b.subtract(h), b.add(h)));
        return boxes;
    }

    @Override
    public Vec3d velocityAt(Vec3d point) {
        // Rigid-body point velocity v + ω × r, with r measured from the state position. The client
        // has no physics state, so it returns zero.
        return level().isClientSide
                ? Vec3d.ZERO
                : state.velocity()
                        .add(state.angularVelocity(properties)
                                .cross(point.subtract(state.position())));
    }

    @Override
    public void addEntityLoad(Vec3d localPoint, Vec3d worldForce) {
        // Loads are only gathered on the server, where prepareSubstep consumes them.
        if (!level().isClientSide) entityLoads.add(localPoint, worldForce);
    }

    /** Deck box plus a cube around each float. */
    private static List<WorldBox> deckAndFloats() {
        List<WorldBox> boxes = new ArrayList<>();
        // Deck slab 2.4 m square and 0.2 m thick, from 0.05 m to 0.25 m above the model origin.
        boxes.add(new WorldBox(new Vec3d(-1.2, 0.05, -1.2), new Vec3d(1.2, 0.25, 1.2)));
        for (BuoyantSphere f : TestPlatform.FLOATS) {
            boxes.add(new WorldBox(
                    f.offset().subtract(new Vec3d(0.3, 0.3, 0.3)),
                    f.offset().add(new Vec3d(0.3, 0.3, 0.3))));
        }
        // Returned as an immutable list, so callers must copy before adding, as solidBoxesLocal
        // does.
        return List.copyOf(boxes);
    }

    @Override
    public boolean active() {
        return moving;
    }

    @Override
    public List<CollisionSphere> collisionShape() {
        // Reads the shape captured in beginTick, so it must not be called before the first
        // beginTick.
        return collision.shape();
    }

    @Override
    public ContactMaterial contactMaterial() {
        return TestPlatform.CONTACT_MATERIAL;
    }

    @Override
    public List<WorldBox> staticObstacles() {
        return collision.obstacles();
    }

    @Override
    public AABB physicsEnvelope() {
        return envelope(state.position(), state.orientation(), properties, ballast);
    }

    @Override
    public RigidBodyState prepareSubstep(int i) {
        // 0.005 s per substep; substep 3 samples the fluid at startTime + 0.015 s.
        double dt = 0.05 / SUBSTEPS;
        double time = startTime + i * dt;
        // Called per buoyant sphere. The final flag is true only when the sphere is partly
        // submerged (fraction strictly between 0 and 1).
        FloatingBodyDynamics.Environment fluids = (center, radius) -> {
            var contact = sampler.sample(center, radius, waves.compiled(), waves.stillWaterY(), time);
            FluidState air = environment.airAt(center, seaLevel).fluid();
            return new FloatingBodyDynamics.Contact(
                    contact.fraction(),
                    contact.wetCentroidOffset(),
                    air,
                    environment.waterAt(contact.currentMps()),
                    contact.pressureFraction(),
                    contact.pressureCentroidOffset(),
                    contact.accelerationMps2(),
                    contact.fraction() > 0.0 && contact.fraction() < 1.0);
        };
        // Stored so finishSubstep accumulates the same propeller readouts that were applied as a
        // load.
        pendingThrust = propeller(sampler, seaLevel, time);
        // Water density from the thermal water state drives both radiation and diffraction loads.
        double rho = environment.waterThermal().fluid().densityKgPerM3();
        List<AppliedForce> radiationLoads = new ArrayList<>(
                radiation.loads(state, properties, TestPlatform.FLOATS, Vec3d.Y, rho));
        radiationLoads.addAll(radiation.diffractionLoads(
                state, properties, TestPlatform.FLOATS, rho, waves.waves(), time));
        pendingRadiation = radiationLoads;
        // Total external loads: radiation and diffraction, thrust if present, and entity loads.
        List<AppliedForce> loads = new ArrayList<>(radiationLoads);
        if (pendingThrust.force() != null) loads.add(pendingThrust.force());
        loads.addAll(entityLoads.forces(state, properties));
        pending = FloatingBodyDynamics.prepare(
                state,
                properties,
                TestPlatform.FLOATS,
                fluids,
                GRAVITY,
                -1.0,
                loads,
                dt);
        // The caller gets the damped state to resolve contacts, then passes the result to
        // finishSubstep.
        return pending.damped();
    }

    @Override
    public void finishSubstep(int i, ContactSolver.BodyResult contact) {
        var result = FloatingBodyDynamics.finish(
                pending,
                contact.state(),
                contact.wrench(),
                contact.forces(),
                contact.staticFrictionW() + contact.pairFrictionW(),
                collision);
        // If the new envelope leaves the collected region, the body stops at its old pose with
        // zero velocity. It returns before any sums or steps change, so this substep adds nothing
        // to the averages.
        if (!WorldObstacles.contains(
                region, envelope(result.state().position(), result.state().orientation(), properties, ballast))) {
            // Left the region whose obstacles were collected: halt
            stop();
            moving = false;
            return;
        }
        // Captured before state is replaced, so display forces are drawn from the pre-step
        // position.
        forceOrigin = state.position();
        displayForces = result.forces();
        state = result.state();
        wet = result.wetFractions();
        // Records the committed pose and wet fractions so later radiation loads see this substep.
        radiation.record(state, properties, TestPlatform.FLOATS, Vec3d.Y, wet);
        fluidSum = fluidSum.add(result.hydrostatics()).add(result.averageDrag()).add(result.inertia());
        for (AppliedForce load : pendingRadiation) fluidSum = fluidSum.add(load.wrench()); // radiation is fluid load
        contactSum = contactSum.add(result.contact());
        staticFriction += contact.staticFrictionW();
        pairFriction += contact.pairFrictionW();
        // Counts contact forces of this substep only, so the readout reflects the last committed
        // substep.
        contactPoints = (int) result.forces().stream()
                .filter(f -> f.kind() == AppliedForce.Kind.CONTACT)
                .count();
        FloatingBodyDynamics.DragDissipation d = result.dissipation();
        airPower += d.airW();
        waterPower += d.waterW();
        airSquare += d.airMeanSquareSpeed();
        waterSquare += d.waterMeanSquareSpeed();
        Thrust propeller = pendingThrust;
        thrustSum += propeller.thrustN();
        torqueSum += propeller.torqueNm();
        advanceSum += propeller.advanceMps();
        powerSum += propeller.shaftPowerW();
        immersionSum += propeller.immersion();
        lastThrust = propeller.force();
        steps++;
    }

    @Override
    public void correctPose(RigidBodyState corrected) {
        // Only replaces the state; entity position and clients are updated later in endTick's
        // publish.
        state = corrected;
    }

    @Override
    public void endTick() {
        setPos(state.position().x(), state.position().y(), state.position().z());
        setBoundingBox(envelope(state.position(), state.orientation(), properties, ballast));
        // Guards against division by zero when every substep was halted or none ran.
        double n = Math.max(steps, 1);
        // Averaged fluid load, offset by the body's weight
        fluidLoad = new Wrench(
                fluidSum.force().scale(1.0 / n).subtract(GRAVITY.scale(properties.massKg())),
                fluidSum.torque().scale(1.0 / n));
        contactLoad = new Wrench(contactSum.force().scale(1.0 / n), contactSum.torque().scale(1.0 / n));
        // Readouts are per-tick averages, while the force is the last substep's, used only for
        // display.
        thrust = new Thrust(
                lastThrust, thrustSum / n, torqueSum / n, advanceSum / n, powerSum / n, immersionSum / n);
        // Heat balance: convection to air and water plus friction heating
        double wetFraction = wet.stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0.0);
        ThermalFluidState air = environment.airAt(state.position(), seaLevel);
        ThermalFluidState water = environment.waterThermal();
        // Each float is treated as a sphere 0.90 m across for convection.
        double diameter = 0.90;
        double surface = thermalBody.temperatureKelvin();
        double g = 9.80665;
        // Ideal-gas expansion 1/T at the mean film temperature. At 293.15 K surface and 283.15 K
        // air it gives 2/576.3 ≈ 0.00347 per kelvin.
        double airExpansion = 2.0 / (surface + air.temperatureKelvin());
        // Convection scales with the float count and the dry share. At wet fraction 0.25, 75% of
        // the float area convects to air, at the RMS air speed over the tick.
        double airConductance = TestPlatform.FLOATS.size()
                * (1.0 - wetFraction)
                * HeatTransfer.sphereConductance(
                        air, airExpansion, diameter, Math.sqrt(airSquare / n), surface, g);
        double waterConductance = TestPlatform.FLOATS.size()
                * wetFraction
                * HeatTransfer.sphereConductance(
                        water, waterExpansion(water), diameter, Math.sqrt(waterSquare / n), surface, g);
        // Total drag power averaged per substep; it is reported separately from the share that
        // heats the body.
        dragDissipationW = (airPower + waterPower) / n;
        frictionHeatW = HeatTransfer.frictionHeatingW(
                        airConductance, air, airSquare / n, HeatTransfer.turbulentRecoveryFactor(air), airPower / n)
                + HeatTransfer.frictionHeatingW(
                        waterConductance,
                        water,
                        waterSquare / n,
                        HeatTransfer.turbulentRecoveryFactor(water),
                        waterPower / n);
        contactFrictionW = (staticFriction + pairFriction) / n;
        // Only part of static friction heat goes into the body, split by the frame and ground
        // effusivities; pair friction is counted in full.
        contactHeatW = staticFriction / n
                        * HeatTransfer.contactHeatPartition(
                                TestPlatform.FRAME_EFFUSIVITY, TestPlatform.GROUND_EFFUSIVITY)
                + pairFriction / n;
        // Advances the body temperature over one 0.05 s tick, exchanging with air and water and
        // adding friction heat.
        HeatTransfer.Result heat = HeatTransfer.reservoirs(
                thermalBody,
                List.of(
                        new HeatTransfer.Reservoir(air.temperatureKelvin(), airConductance),
                        new HeatTransfer.Reservoir(environment.waterKelvin(), waterConductance)),
                frictionHeatW + contactHeatW,
                0.05);
        thermalBody = heat.body();
        // Average heating power over the tick: energy change divided by 0.05 s.
        heatRateW = heat.energyChangeJ() / 0.05;
        publish();
        BodyCollisions.pushOut(this);
        PlatformDebug.display(this, sampler, startTime);
    }

    private Thrust propeller(WorldWaterSampler sampler, int seaLevel, double time) {
        Propeller p = TestPlatform.PROPELLER;
        // Hub position in the world at the current state.
        Vec3d hub = state.worldPoint(properties, p.positionLocal());
        // Blend water and air loads by the disk's wet fraction
        var disk = sampler.sample(hub, p.diameterM() / 2.0, waves.compiled(), waves.stillWaterY(), time);
        PropellerSolver.Load water = PropellerSolver.load(
                state, properties, p, propellerRps, environment.waterAt(disk.currentMps()));
        PropellerSolver.Load air =
                PropellerSolver.load(state, properties, p, propellerRps, environment.airAt(hub, seaLevel).fluid());
        // Linear blend: at f = 0.6, 60% of every water value and 40% of every air value are used.
        double f = disk.fraction();
        double g = 1.0 - f;
        Vec3d force = water.force().force().scale(f).add(air.force().force().scale(g));
        Vec3d couple =
                water.force().couple().scale(f).add(air.force().couple().scale(g));
        // No load is added when both the blended force and couple are exactly zero. The offset is
        // taken from the water solution.
        AppliedForce load = force.lengthSquared() == 0.0 && couple.lengthSquared() == 0.0
                ? null
                : new AppliedForce(
                        AppliedForce.Kind.THRUST,
                        water.force().offset(),
                        force,
                        couple);
        return new Thrust(
                load,
                f * water.thrustN() + g * air.thrustN(),
                f * water.torqueNm() + g * air.torqueNm(),
                f * water.advanceSpeedMps() + g * air.advanceSpeedMps(),
                f * water.shaftPowerW() + g * air.shaftPowerW(),
                f);
    }

    private void stop() {
        // Keeps the pose and zeroes linear velocity and angular momentum.
        state = new RigidBodyState(
                state.position(), Vec3d.ZERO, state.orientation(), Vec3d.ZERO);
    }

    private void publish() {
        Orientation q = state.orientation();
        // Swaps to Quaternionf's x, y, z, w order; the client tick swaps it back.
        entityData.set(
                ROTATION, new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()));
        entityData.set(
                BALLAST,
                new Vector3f((float) ballast.x(), (float) ballast.y(), (float) ballast.z()));
        entityData.set(PROPELLER, (float) propellerRps);
        setPos(
                state.position().x(),
                state.position().y(),
                state.position().z());
        setBoundingBox(envelope(state.position(), q, properties, ballast));
        // Velocity is converted to blocks per tick for the vanilla motion field.
        setDeltaMovement(MinecraftUnits.toBlocksPerTick(state.velocity()));
        // Flags the motion change so the vanilla tracker sends it to clients.
        hasImpulse = true;
    }

    @Override
    protected AABB makeBoundingBox() {
        // state is still null while the Entity constructor runs, before this class's field
        // initialisers, so a fixed box 2.6 m wide and 1.2 m tall is used then.
        if (state == null) {
            return new AABB(
                    getX() - 1.30,
                    getY() - 0.60,
                    getZ() - 1.30,
                    getX() + 1.30,
                    getY() + 0.60,
                    getZ() + 1.30);
        }
        // The client uses the synced ballast and its interpolated rotation
        Vec3d b = ballastLocal();
        // The client has only the synced ballast and its eased rotation, so it rebuilds properties
        // and uses clientRotation.
        RigidBodyProperties p =
                level().isClientSide
                        ? TestPlatform.properties(b)
                        : properties;
        Orientation q = level().isClientSide
                ? clientRotation
                : state.orientation();
        return envelope(new Vec3d(getX(), getY(), getZ()), q, p, b);
    }

    private boolean loaded(AABB box) {
        // Non-server levels are treated as loaded; on the server every chunk between the box
        // corners must be loaded.
        return !(level() instanceof ServerLevel server)
                || server.hasChunksAt(
                        BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ));
    }

    public static AABB envelope(
            Vec3d position, Orientation q, RigidBodyProperties p, Vec3d ballast) {
        // position is the centre of mass, so the model origin is found by removing the rotated
        // centre-of-mass offset.
        Vec3d origin = position.subtract(q.rotate(p.centerOfMassLocal()));
        AABB result = null;
        for (CollisionSphere s : TestPlatform.collisionShape(ballast)) {
            Vec3d c = origin.add(q.rotate(s.centerLocal()));
            double r = s.radiusM();
            AABB a = new AABB(
                    c.x() - r, c.y() - r, c.z() - r, c.x() + r, c.y() + r, c.z() + r);
            // The union of each sphere's cube; the result is null if the shape has no spheres.
            result = result == null ? a : result.minmax(a);
        }
        return result;
    }

    /** Largest distance from the centre of mass to the far side of a collision sphere. */
    private static double furthestReach(
            RigidBodyProperties p, List<CollisionSphere> shape) {
        // Example: a sphere centred 1.0 m from the centre of mass with radius 0.5 m gives a reach
        // of 1.5 m.
        double reach = 0.0;
        for (CollisionSphere s : shape)
            reach = Math.max(
                    reach,
                    s.centerLocal().subtract(p.centerOfMassLocal()).length() + s.radiusM());
        return reach;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // yaw and pitch are ignored because rotation comes through ROTATION. At least one step
        // keeps the 1/lerpSteps division in tick finite.
        targetPosition = new Vec3(x, y, z);
        lerpSteps = Math.max(1, steps);
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean isPushedByFluid(FluidType type) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    protected Entity.MovementEmission getMovementEmission() {
        return Entity.MovementEmission.NONE;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the server sends the report, and only for the main hand, so each click gives one
        // report.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND)
            for (Component line : report()) player.sendSystemMessage(line);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** All diagnostic lines sent on right-click. */
    public List<Component> report() {
        return List.of(
                diagnostics(), contactDiagnostics(), propellerDiagnostics(), waveDiagnostics(), thermalDiagnostics());
    }

    public Component diagnostics() {
        Vec3d omega = state.angularVelocity(properties);
        // Tilt is the angle between the body's up axis and world up. A rotated up with y = 0.5
        // gives 60°.
        double tilt =
                Math.toDegrees(Math.acos(Math.clamp(
                        state.orientation().rotate(Vec3d.Y).y(), -1.0, 1.0)));
        return Component.translatable(
                "command.aerocore.platform.info",
                getId(),
                f(tilt),
                f(state.velocity().length()),
                vector(omega),
                vector(properties.centerOfMassLocal()),
                vector(ballast),
                f(wet.get(0) * 100),
                f(wet.get(1) * 100),
                f(wet.get(2) * 100),
                f(wet.get(3) * 100),
                f(fluidLoad.force().y()),
                vector(fluidLoad.torque()));
    }

    public Component contactDiagnostics() {
        ContactMaterial m = TestPlatform.CONTACT_MATERIAL;
        return Component.translatable(
                "command.aerocore.platform.contact.info",
                contactPoints,
                vector(contactLoad.force()),
                vector(contactLoad.torque()),
                f(m.friction()),
                f(m.restitutionAt(1.0)),
                f(m.restitutionAt(5.0)));
    }

    public Component propellerDiagnostics() {
        double d = TestPlatform.PROPELLER.diameterM();
        // The advance ratio is undefined at zero shaft speed
        String ratio = propellerRps == 0.0 ? "-" : f(thrust.advanceMps() / (propellerRps * d));
        return Component.translatable(
                "command.aerocore.platform.propeller.info",
                f(propellerRps),
                f(thrust.advanceMps()),
                ratio,
                f(thrust.thrustN()),
                f(thrust.torqueNm()),
                f(thrust.shaftPowerW()),
                f(thrust.immersion() * 100));
    }

    public Component waveDiagnostics() {
        var region = waves.region();
        if (region == null || region.waves().isEmpty())
            return Component.translatable("command.aerocore.platform.waves.calm");
        // The first wave component is cast to LinearWave to show depth and single-wave data.
        LinearWave w = (LinearWave) region.waves().components().getFirst();
        Vec3d origin = modelOrigin();
        var sea = region.sea();
        // When a sea spectrum is attached, it is summarised with the component count; otherwise
        // the single wave is shown.
        if (sea != null)
            return Component.translatable(
                    "command.aerocore.platform.waves.sea",
                    f(sea.significantHeightM()),
                    f(sea.peakPeriodS()),
                    f(sea.gamma()),
                    f(Math.toDegrees(sea.directionRadians())),
                    f(sea.spreading()),
                    region.waves().components().size(),
                    f(w.depthM()),
                    f(region.stillWaterY()),
                    f(region.radiusM()),
                    f(region.weight(origin.x(), origin.z())));
        return Component.translatable(
                "command.aerocore.platform.waves.info",
                f(w.amplitudeM()),
                f(w.wavelengthM()),
                f(w.periodS()),
                f(w.phaseSpeedMps()),
                f(Math.toDegrees(w.directionRadians())),
                f(w.depthM()),
                f(region.stillWaterY()),
                f(region.radiusM()),
                f(region.weight(origin.x(), origin.z())));
    }

    /** Re-reads the wave region at the current position. */
    public void refreshWaves() {
        // Only the server has wave regions; on the client this does nothing.
        if (level() instanceof ServerLevel server) {
            Vec3d o = modelOrigin();
            waves = WaveRegions.of(server).at(server, o.x(), o.z());
            environment.setSea(waves);
        }
    }

    public Component thermalDiagnostics() {
        // The client has no generator, so it falls back to sea level 63.
        int seaLevel = level() instanceof ServerLevel server
                ? server.getChunkSource().getGenerator().getSeaLevel()
                : 63;
        ThermalFluidState air = environment.airAt(state.position(), seaLevel);
        // Water properties are shown for still water, with zero current.
        FluidState water = environment.waterAt(Vec3d.ZERO);
        return Component.translatable(
                "command.aerocore.platform.thermal.info",
                f(bodyTemperatureCelsius()),
                f(air.temperatureKelvin() - 273.15),
                f(environment.waterKelvin() - 273.15),
                f(air.pressurePa() / 1000.0),
                f(air.fluid().densityKgPerM3()),
                f(air.fluid().dynamicViscosityPaS() * 1e6),
                f(water.densityKgPerM3()),
                f(water.dynamicViscosityPaS() * 1000.0),
                f(heatRateW),
                f(dragDissipationW),
                f(frictionHeatW),
                f(contactFrictionW),
                f(contactHeatW));
    }

    private static String vector(Vec3d v) {
        return "(" + f(v.x()) + ", " + f(v.y()) + ", " + f(v.z()) + ")";
    }

    private static String f(double value) {
        // Locale.ROOT always prints a dot as the decimal separator, whatever the server locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Position is saved by Entity itself. Velocity and spin are not written, so a reload
        // restores the body at rest.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putDouble("BallastX", ballast.x());
        tag.putDouble("BallastY", ballast.y());
        tag.putDouble("BallastZ", ballast.z());
        Orientation q = state.orientation();
        tag.putDouble("Qw", q.w());
        tag.putDouble("Qx", q.x());
        tag.putDouble("Qy", q.y());
        tag.putDouble("Qz", q.z());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing double keys read as 0.0, so an absent ballast or quaternion loads as zeros.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        try {
            Vec3d b = new Vec3d(
                    tag.getDouble("BallastX"), tag.getDouble("BallastY"), tag.getDouble("BallastZ"));
            // Out-of-range ballast is clamped; invalid values fall back to the defaults below
            ballast = new Vec3d(
                    Math.clamp(b.x(), -3.0, 3.0),
                    Math.clamp(b.y(), -2.0, 10.0),
                    Math.clamp(b.z(), -3.0, 3.0));
            properties = TestPlatform.properties(ballast);
            Orientation q = new Orientation(
                    tag.getDouble("Qw"), tag.getDouble("Qx"), tag.getDouble("Qy"), tag.getDouble("Qz"));
            // Position comes from the entity position already read by Entity.
            state = new RigidBodyState(
                    new Vec3d(getX(), getY(), getZ()), Vec3d.ZERO, q, Vec3d.ZERO);
        } catch (IllegalArgumentException invalid) {
            ballast = TestPlatform.DEFAULT_BALLAST;
            properties = TestPlatform.properties(ballast);
            state = new RigidBodyState(
                    new Vec3d(getX(), getY(), getZ()),
                    Vec3d.ZERO,
                    Orientation.IDENTITY,
                    Vec3d.ZERO);
        }
        // Syncs the loaded pose, ballast and bounding box to clients.
        publish();
    }

    /** Thermal expansion coefficient of water by central difference. */
    private static double waterExpansion(ThermalFluidState water) {
        // The clamp keeps both probes, at t ± 0.5 K, within 273.15–353.15 K.
        double t = Math.clamp(water.temperatureKelvin(), 273.65, 352.65);
        double p = water.pressurePa();
        double up = Thermodynamics.liquidWater(
                        t + 0.5, p, Vec3d.ZERO)
                .fluid()
                .densityKgPerM3();
        double down = Thermodynamics.liquidWater(
                        t - 0.5, p, Vec3d.ZERO)
                .fluid()
                .densityKgPerM3();
        // β = −(1/ρ)(dρ/dT) over a 1 K span, using the mean of the two densities.
        return -(up - down) / (0.5 * (up + down));
    }
}
