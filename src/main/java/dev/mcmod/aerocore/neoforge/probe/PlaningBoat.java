/*
 * Runs a rigid-body planing-hull simulation behind a game entity. The server drives it through
 * callbacks: beginTick builds the per-tick water sampler, wave region, obstacle set and bounding
 * region. Each prepareSubstep gathers wave-radiation, propeller, rudder and entity loads and hands
 * them to PlaningDynamics, keeping the prepared step in pending, which the matching finishSubstep
 * needs. finishSubstep commits the new state and adds diagnostics into sums, and endTick averages
 * those sums. publish copies orientation, controls, wetted length and pose into synced entity
 * data, which clients read and interpolate for rendering, wakes and collisions.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.PlaningDynamics;
import dev.mcmod.aerocore.api.PropellerSolver;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.SurfaceForces;
import dev.mcmod.aerocore.api.TestHull;
import dev.mcmod.aerocore.api.TestPlaningBoat;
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

/** Entity-layer shell of the planing-boat exemplar. */
public final class PlaningBoat extends Entity implements DebugBody, CoupledBody, SolidBody, Wakes.Source {
    /**
     * Built once at class load from the hull stations: hull-local boxes that serve as this body's
     * solid shape.
     */
    private static final List<WorldBox> STRIPS = strips();

    /**
     * Synced orientation. publish writes it in x, y, z, w order and the client tick reads it back
     * as an Orientation in w, x, y, z order.
     */
    private static final EntityDataAccessor<Quaternionf> ROTATION = SynchedEntityData.defineId(
            PlaningBoat.class, EntityDataSerializers.QUATERNION);
    private static final EntityDataAccessor<Float> PROPELLER = SynchedEntityData.defineId(
            PlaningBoat.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RUDDER = SynchedEntityData.defineId(
            PlaningBoat.class, EntityDataSerializers.FLOAT);
    /**
     * Synced so that wettedLengthM, and therefore wakeDesign, also works on clients.
     */
    private static final EntityDataAccessor<Float> WETTED = SynchedEntityData.defineId(
            PlaningBoat.class, EntityDataSerializers.FLOAT);

    /**
     * Ten substeps of the 0.005 s used in prepareSubstep make 0.05 s, one game tick.
     */
    private static final int SUBSTEPS = 10;
    private static final int RADIATION_SEGMENTS = 6;
    /**
     * One shared list feeds the Memory, loadsAt and recordAt, so all three refer to the same
     * points.
     */
    private static final List<Vec3d> RADIATION_POINTS =
            HullDynamics.radiationPoints(TestPlaningBoat.HULL.hull(), RADIATION_SEGMENTS);
    /**
     * Per-boat radiation history; its 0.005 equals the substep length used in prepareSubstep.
     */
    private final WaveRadiation.Memory radiation = new WaveRadiation.Memory(
            RADIATION_POINTS, 0.005);
    /**
     * Standard gravity in m/s², pointing down along -Y.
     */
    private static final Vec3d GRAVITY = Vec3d.Y.scale(-9.80665);

    /**
     * Forces other entities apply between ticks. Only the server adds to it, beginTick resets it,
     * and every substep includes them.
     */
    private final EntityLoads entityLoads = new EntityLoads();
    private final RigidBodyProperties properties = TestPlaningBoat.properties();
    /**
     * Placeholder at rest at the origin until configure or readAdditionalSaveData replaces it.
     */
    private RigidBodyState state = new RigidBodyState(
            Vec3d.ZERO, Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO);
    private final PlatformEnvironment environment = new PlatformEnvironment();
    private WaveRegions.Local waves = WaveRegions.Local.CALM;

    /**
     * propellerRps and rudderRadians are control inputs; the rest are per-tick averages written by
     * endTick and shown by the diagnostics.
     */
    private double propellerRps, rudderRadians, thrustN, torqueNm;
    private double frictionN, surgeMps, wettedLength, ventilation;
    private double rudderLiftN, dragPowerW;
    private Wrench contactLoad = Wrench.ZERO;
    private int debugMode;
    private List<AppliedForce> displayForces = List.of();
    private Vec3d forceOrigin = Vec3d.ZERO;
    private UUID owner;
    /**
     * Client-only interpolation state, filled from lerpTo and the synced rotation.
     */
    private int lerpSteps;
    private Vec3 targetPosition = Vec3.ZERO;
    private Orientation clientRotation = Orientation.IDENTITY;
    private Orientation previousClientRotation = Orientation.IDENTITY;

    /**
     * Per-tick scratch set in beginTick and read by the substep callbacks.
     */
    private WorldWaterSampler sampler;
    private int seaLevel;
    private double startTime;
    private AABB region;
    private FloatingBodyDynamics.Collision collision;
    private boolean moving;
    private PlaningDynamics.Prepared pending;
    /**
     * Values computed by prepareSubstep, added to the sums only when finishSubstep commits the
     * step.
     */
    private double pendingThrust, pendingTorque, pendingRudder;
    private double thrustSum, torqueSum, frictionSum, surgeSum, wetSum,
            ventSum, rudderSum, powerSum;

    public PlaningBoat(EntityType<? extends PlaningBoat> type, Level level) {
        super(type, level);
        // Motion comes only from the rigid-body state through publish, so vanilla gravity must not
        // move the entity as well.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ROTATION, new Quaternionf());
        builder.define(PROPELLER, 0f);
        builder.define(RUDDER, 0f);
        builder.define(WETTED, 0f);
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
    public int debugMode() {
        return debugMode;
    }

    public void setDebugMode(int mode) {
        // Accepts modes 0 through 7 inclusive.
        if (mode < 0 || mode > 7) {
            throw new IllegalArgumentException("Invalid debug mode");
        }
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

    @Override
    public WaveRegions.Local waves() {
        return waves;
    }

    @Override
    public Vec3d modelOrigin() {
        return state.worldPoint(properties, Vec3d.ZERO);
    }

    @Override
    public RigidBodyState physicsState() {
        return state;
    }

    @Override
    public RigidBodyProperties properties() {
        return properties;
    }

    @Override
    public PlatformEnvironment environment() {
        return environment;
    }

    @Override
    public double bodyTemperatureCelsius() {
        return Double.NaN;
    }

    public double thrustN() {
        return thrustN;
    }

    public double surgeSpeedMps() {
        return surgeMps;
    }

    /** Wetted length averaged over the last tick, in metres. */
    public double wettedLengthM() {
        // Clients read the float synced by publish; the server returns its own double.
        return level().isClientSide ? entityData.get(WETTED) : wettedLength;
    }

    public double propellerRps() {
        return level().isClientSide ? entityData.get(PROPELLER) : propellerRps;
    }

    public double rudderRadians() {
        return level().isClientSide ? entityData.get(RUDDER) : rudderRadians;
    }

    public void setPropellerRps(double value) {
        // Rejects NaN, infinities and magnitudes above 45 rev/s. publish sends the new value to
        // clients at once, and it also rewrites the pose from state.
        if (!Double.isFinite(value) || Math.abs(value) > 45.0) {
            throw new IllegalArgumentException("Propeller speed outside [-45, 45] rev/s");
        }
        propellerRps = value;
        publish();
    }

    public void setRudderDegrees(double degrees) {
        if (!Double.isFinite(degrees) || Math.abs(degrees) > 35.0) {
            throw new IllegalArgumentException("Rudder angle outside [-35, 35] deg");
        }
        // Stored and synced in radians. For example, 35° becomes about 0.611 rad.
        rudderRadians = Math.toRadians(degrees);
        publish();
    }

    public Orientation visualOrientation(float partialTick) {
        // On the client, blends last tick's rotation toward this tick's by partialTick, clamped to
        // [0, 1]. The server returns the physics orientation directly.
        return level().isClientSide
                ? previousClientRotation.interpolate(clientRotation, Math.clamp(partialTick, 0f, 1f))
                : state.orientation();
    }

    public void configure(UUID owner, Vec3d origin, double headingRadians) {
        this.owner = owner;
        // The heading becomes a rotation vector about +Y whose length is headingRadians; publish
        // then moves the entity onto the new state.
        state = TestPlaningBoat.atModelOrigin(
                origin, Orientation.rotationVector(Vec3d.Y.scale(headingRadians)));
        setCustomName(Component.translatable("entity.aerocore.planing_boat"));
        setCustomNameVisible(true);
        publish();
    }

    // ---- Wake design ----
    @Override
    public Wakes.Design wakeDesign() {
        // Trim is the pitch of the body's forward axis. For example, ahead.y = 0.0872 gives about
        // 0.0873 rad (5°). The clamp keeps asin defined when rounding pushes the component past
        // ±1. The weight argument is mass times standard gravity.
        Vec3d ahead = poseOrientation().rotate(Vec3d.X);
        double trim = Math.asin(Math.clamp(ahead.y(), -1.0, 1.0));
        return Wakes.planingBoat(
                1.2, TestPlaningBoat.DEADRISE, wettedLengthM(),
                TestPlaningBoat.MASS * 9.80665, trim);
    }

    @Override
    public Vec3d wakeOrigin() {
        return toWorld(Vec3d.ZERO);
    }

    @Override
    public Vec3d wakeForward() {
        return poseOrientation().rotate(Vec3d.X);
    }

    @Override
    public Vec3d wakeVelocity() {
        // On clients, one tick of displacement times 20 ticks per second gives speed per second;
        // the server uses the simulated velocity.
        return level().isClientSide
                ? new Vec3d(getX() - xo, getY() - yo, getZ() - zo).scale(20.0)
                : state.velocity();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The previous rotation is kept so visualOrientation can blend between ticks; the
            // current one moves halfway toward the synced value each tick.
            previousClientRotation = clientRotation;
            Quaternionf q = entityData.get(ROTATION);
            clientRotation = clientRotation.interpolate(
                    new Orientation(q.w, q.x, q.y, q.z), 0.5);
            if (lerpSteps > 0) {
                // Moves a shrinking fraction of the remaining gap. With 3 steps it moves 1/3, then
                // 1/2, then all of it, so it lands exactly on the target.
                setPos(position().lerp(targetPosition, 1.0 / lerpSteps--));
            }
            // The bounding box depends on rotation, so it is rebuilt every client tick.
            setBoundingBox(makeBoundingBox());
            BodyCollisions.trackClient(this);
            BodyCollisions.pushOut(this);
            return;
        }
        // Server side: discards after 240 × 50 = 12000 ticks, or once more than 20 blocks below
        // the minimum build height. The isRemoved check avoids discarding twice.
        if (!isRemoved() && (tickCount >= 240 * 50 || getY() < level().getMinBuildHeight() - 20)) {
            discard();
        }
    }

    // ---- Physics callbacks ----
    @Override
    public Vec3d poseCenter() {
        // The server uses state.position, which envelope treats as the centre-of-mass point.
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
        return TestPlaningBoat.CENTER_OF_MASS;
    }

    @Override
    public List<WorldBox> solidBoxesLocal() {
        return STRIPS;
    }

    @Override
    public Vec3d velocityAt(Vec3d point) {
        // Rigid-body point velocity v + ω × (p − x). Clients hold no physics state, so they return
        // zero.
        return level().isClientSide
                ? Vec3d.ZERO
                : state.velocity().add(state.angularVelocity(properties)
                        .cross(point.subtract(state.position())));
    }

    @Override
    public void addEntityLoad(Vec3d localPoint, Vec3d worldForce) {
        // Loads are kept only on the server, where the integrator uses them.
        if (!level().isClientSide) {
            entityLoads.add(localPoint, worldForce);
        }
    }

    private static List<WorldBox> strips() {
        List<WorldBox> boxes = new ArrayList<>();
        SlenderHull hull = TestPlaningBoat.HULL.hull();
        // One box per group of four stations, taking its depth and half-breadth from the first
        // section of the group, with its top fixed at 0.75. With 10 stations, i = 0, 4 and 8, and
        // the last box ends at boundary(10) because of the min.
        for (int i = 0; i < hull.stations(); i += 4) {
            HullSection s = hull.sections().get(i);
            double back = TestPlaningBoat.HULL.boundary(i);
            double front = TestPlaningBoat.HULL.boundary(Math.min(hull.stations(), i + 4));
            boxes.add(new WorldBox(new Vec3d(back, s.minY(), -s.maxHalfBreadth()),
                    new Vec3d(front, 0.75, s.maxHalfBreadth())));
        }
        // The copy is immutable, so the shared static list cannot be altered through
        // solidBoxesLocal.
        return List.copyOf(boxes);
    }

    // ---- Common physics integrator callbacks ----
    private Wrench contactSum = Wrench.ZERO;
    private int steps;

    @Override
    public boolean beginTick(ServerLevel server) {
        if (isRemoved()) {
            return false;
        }
        // A new sampler each tick, excluding wakes tied to this entity's id.
        sampler = new WorldWaterSampler(server).excludingWakeOf(getId());
        seaLevel = server.getChunkSource().getGenerator().getSeaLevel();
        List<CollisionSphere> shape = TestPlaningBoat.collisionShape();
        double reach = 0.0;
        // reach is the farthest collision-sphere surface from the centre of mass.
        for (CollisionSphere s : shape) {
            reach = Math.max(reach, s.centerLocal().subtract(properties.centerOfMassLocal()).length()
                    + s.radiusM());
        }
        // Bounds how far any shape point can travel in one 0.05 s tick. For example, with v = 10
        // m/s, ω = 0.5 rad/s and reach = 4 m, travel = (10 + 2) × 0.05 = 0.6 m, and the region
        // grows by 2.2 m.
        double travel = (state.velocity().length()
                + state.angularVelocity(properties).length() * reach) * 0.05;
        region = envelope(state.position(), state.orientation()).inflate(2.0 * travel + 1.0);
        // If chunks are missing, the boat is frozen in place, synced, and the tick is reported as
        // not run.
        if (!loaded(region)) {
            stop();
            publish();
            return false;
        }
        // Obstacles are collected once for the whole region. finishSubstep rejects any step whose
        // envelope leaves that region.
        collision = new FloatingBodyDynamics.Collision(
                shape, WorldObstacles.collect(this, region), TestHull.CONTACT_MATERIAL);
        // Game time in ticks × 0.05 gives wave time in seconds.
        startTime = server.getGameTime() * 0.05;
        Vec3d origin = modelOrigin();
        // Waves are looked up once per tick at the model origin.
        waves = WaveRegions.of(server).at(server, origin.x(), origin.z());
        environment.setSea(waves);
        sampler.drifting(waves.region());
        thrustSum = torqueSum = frictionSum = surgeSum = wetSum = ventSum = rudderSum = powerSum = 0;
        contactSum = Wrench.ZERO;
        steps = 0;
        // Set each tick; finishSubstep clears it when the body leaves the region.
        moving = true;
        entityLoads.beginTick();
        return true;
    }

    @Override
    public boolean active() {
        return moving;
    }

    @Override
    public List<CollisionSphere> collisionShape() {
        return collision.shape();
    }

    @Override
    public ContactMaterial contactMaterial() {
        return TestHull.CONTACT_MATERIAL;
    }

    @Override
    public List<WorldBox> staticObstacles() {
        return collision.obstacles();
    }

    @Override
    public AABB physicsEnvelope() {
        return envelope(state.position(), state.orientation());
    }

    @Override
    public RigidBodyState prepareSubstep(int i) {
        double dt = 0.005;
        // Substep time. For example, i = 3 samples the waves at startTime + 0.015 s.
        double t = startTime + i * dt;
        // The lambda captures t, so every hull query during this substep sees waves at the same
        // instant.
        HullDynamics.Environment water = point -> {
            WorldWaterSampler.Column c = sampler.column(
                    point, waves.compiled(), waves.stillWaterY(), t);
            FluidState air = environment.airAt(point, seaLevel).fluid();
            FluidState liquid = environment.waterAt(c.currentMps());
            return new HullDynamics.Water(
                    c.surfaceY(), c.slope(), c.stillY(), c.decayWavenumber(),
                    liquid.velocity(), c.accelerationMps2(), liquid, air);
        };
        double rho = environment.waterThermal().fluid().densityKgPerM3();
        List<AppliedForce> loads = new ArrayList<>();
        // Scaled by one minus the previous tick's averaged ventilation. For example, 0.2 leaves
        // 80% of each radiation force and couple.
        for (AppliedForce f : radiation.loadsAt(state, properties, RADIATION_POINTS, Vec3d.Y, rho)) {
            loads.add(new AppliedForce(f.kind(), f.offset(),
                    f.force().scale(1.0 - ventilation), f.couple().scale(1.0 - ventilation)));
        }
        Vec3d hub = state.worldPoint(properties, TestPlaningBoat.PROPELLER.positionLocal());
        // The sample radius is half the propeller diameter; fraction() is used as the immersed
        // share of the disk.
        WorldWaterSampler.Contact disk = sampler.sample(hub,
                TestPlaningBoat.PROPELLER.diameterM() / 2.0, waves.compiled(), waves.stillWaterY(), t);
        PropellerSolver.Load screw = PropellerSolver.load(
                state, properties, TestPlaningBoat.PROPELLER, propellerRps,
                environment.waterAt(disk.currentMps()));
        double immersion = disk.fraction();
        // Thrust and couple are scaled by immersion, so 0.5 halves both. Nothing is added when the
        // disk is dry or the screw produces no load.
        if (immersion > 0.0
                && (screw.force().force().lengthSquared() > 0.0 || screw.force().couple().lengthSquared() > 0.0)) {
            loads.add(new AppliedForce(AppliedForce.Kind.THRUST, screw.force().offset(),
                    screw.force().force().scale(immersion), screw.force().couple().scale(immersion)));
        }
        Vec3d rudderPoint = state.worldPoint(properties, TestPlaningBoat.RUDDER.positionLocal());
        WorldWaterSampler.Contact blade = sampler.sample(
                rudderPoint, TestPlaningBoat.RUDDER.spanM() / 2.0, waves.compiled(), waves.stillWaterY(), t);
        // The rudder sees the immersed thrust as slipstream input. Only its force, scaled by blade
        // immersion, is applied, at the rudder offset.
        SurfaceForces rudder = TestPlaningBoat.RUDDER.load(
                state, properties, rudderRadians, environment.waterAt(blade.currentMps()),
                screw.thrustN() * immersion, TestPlaningBoat.PROPELLER.diameterM());
        Vec3d rudderForce = rudder.wrench().force().scale(blade.fraction());
        if (rudderForce.lengthSquared() > 0.0) {
            loads.add(new AppliedForce(AppliedForce.Kind.LIFT,
                    state.worldOffset(properties, TestPlaningBoat.RUDDER.positionLocal()), rudderForce));
        }
        loads.addAll(entityLoads.forces(state, properties));
        pendingThrust = screw.thrustN() * immersion;
        pendingTorque = screw.torqueNm() * immersion;
        // Rudder lift is recorded as its component along the body's +Z axis.
        pendingRudder = rudderForce.dot(state.orientation().rotate(Vec3d.Z));
        // pending is kept for finishSubstep; the damped state goes on to contact solving.
        pending = PlaningDynamics.prepare(state, properties, TestPlaningBoat.HULL, water, GRAVITY, loads, dt);
        return pending.damped();
    }

    @Override
    public void finishSubstep(int i, ContactSolver.BodyResult contact) {
        // Friction power passed on is the sum of static and pair friction.
        PlaningDynamics.Result result = PlaningDynamics.finish(
                pending, contact.state(), contact.wrench(), contact.forces(),
                contact.staticFrictionW() + contact.pairFrictionW(), collision);
        // A step that would leave the tick's region is discarded. The state keeps its old pose at
        // rest, and the sums and steps are left unchanged.
        if (!WorldObstacles.contains(region, envelope(result.state().position(), result.state().orientation()))) {
            stop();
            moving = false;
            return;
        }
        // Recorded before state is replaced, so displayed forces originate at the pre-step
        // position.
        forceOrigin = state.position();
        displayForces = result.forces();
        PlaningDynamics.Diagnostics d = result.diagnostics();
        // Radiation memory records the committed state, with radii from this step's waterline
        // breadth.
        radiation.recordAt(
                result.state(), properties, RADIATION_POINTS, Vec3d.Y,
                HullDynamics.segmentRadii(TestPlaningBoat.HULL.hull(), RADIATION_SEGMENTS, d.waterlineBreadth()));
        state = result.state();
        thrustSum += pendingThrust;
        torqueSum += pendingTorque;
        rudderSum += pendingRudder;
        frictionSum += d.frictionN();
        surgeSum += d.surgeMps();
        wetSum += d.wettedLengthM();
        ventSum += d.ventilation();
        powerSum += d.dragPowerW();
        contactSum = contactSum.add(result.contact());
        steps++;
    }

    @Override
    public void correctPose(RigidBodyState corrected) {
        // Replaces the pose only; the per-tick sums are untouched.
        state = corrected;
    }

    @Override
    public void endTick() {
        // Averages over committed substeps. At least 1 is used as divisor, so a tick with none
        // yields zeros instead of NaN. For example, a thrust sum of 5000 N over 10 steps gives 500
        // N.
        double n = Math.max(steps, 1);
        thrustN = thrustSum / n;
        torqueNm = torqueSum / n;
        frictionN = frictionSum / n;
        surgeMps = surgeSum / n;
        wettedLength = wetSum / n;
        ventilation = ventSum / n;
        rudderLiftN = rudderSum / n;
        dragPowerW = powerSum / n;
        contactLoad = new Wrench(contactSum.force().scale(1.0 / n), contactSum.torque().scale(1.0 / n));
        publish();
        BodyCollisions.pushOut(this);
        PlatformDebug.display(this, sampler, startTime);
    }

    private void stop() {
        // Keeps position and orientation and zeros both linear and angular velocity.
        state = new RigidBodyState(state.position(), Vec3d.ZERO, state.orientation(), Vec3d.ZERO);
    }

    private void publish() {
        Orientation q = state.orientation();
        // JOML's Quaternionf constructor takes x, y, z, w; the components are narrowed to float
        // for syncing.
        entityData.set(ROTATION, new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()));
        entityData.set(PROPELLER, (float) propellerRps);
        entityData.set(RUDDER, (float) rudderRadians);
        entityData.set(WETTED, (float) wettedLength);
        setPos(state.position().x(), state.position().y(), state.position().z());
        // The box comes from the rotated hull envelope instead of a fixed size.
        setBoundingBox(envelope(state.position(), q));
        // Velocity is converted to per-tick units, and hasImpulse marks the motion for sending to
        // clients.
        setDeltaMovement(MinecraftUnits.toBlocksPerTick(state.velocity()));
        hasImpulse = true;
    }

    @Override
    protected AABB makeBoundingBox() {
        // state is still null while the Entity superclass constructor runs, because field
        // initializers have not executed yet, so a fixed 7 × 2 × 7 box is used then.
        if (state == null) {
            return new AABB(getX() - 3.5, getY() - 1, getZ() - 3.5,
                    getX() + 3.5, getY() + 1, getZ() + 3.5);
        }
        return envelope(new Vec3d(getX(), getY(), getZ()),
                level().isClientSide ? clientRotation : state.orientation());
    }

    public static AABB envelope(Vec3d position, Orientation q) {
        // Shifts from the centre-of-mass position back to the body origin.
        Vec3d origin = position.subtract(q.rotate(TestPlaningBoat.CENTER_OF_MASS));
        double x0 = -0.7;
        double x1 = 6.0;
        double y0 = -0.45;
        double y1 = 0.75;
        double z = 0.6;
        AABB result = null;
        // Takes the min/max of the eight rotated corners of the local box x ∈ [−0.7, 6], y ∈
        // [−0.45, 0.75], z ∈ [−0.6, 0.6].
        for (double x : new double[] {x0, x1}) {
            for (double y : new double[] {y0, y1}) {
                for (double s : new double[] {-z, z}) {
                    Vec3d c = origin.add(q.rotate(new Vec3d(x, y, s)));
                    AABB a = new AABB(c.x(), c.y(), c.z(), c.x(), c.y(), c.z());
                    result = result == null ? a : result.minmax(a);
                }
            }
        }
        return result;
    }

    private boolean loaded(AABB box) {
        // Non-server levels count as loaded; on the server, the chunks spanning the box's two
        // corners must all be present.
        return !(level() instanceof ServerLevel server)
                || server.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ));
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // Yaw and pitch are ignored because rotation comes from ROTATION. At least one step is
        // stored, so tick never divides by zero.
        targetPosition = new Vec3(x, y, z);
        lerpSteps = Math.max(1, steps);
    }

    @Override
    public boolean isPushedByFluid() {
        // Vanilla fluid pushing is off; water forces come only from the hull model.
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
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Server only and main hand only, so a click sends the report once.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            for (Component line : report()) {
                player.sendSystemMessage(line);
            }
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public List<Component> report() {
        return List.of(diagnostics(), controlDiagnostics());
    }

    public Component diagnostics() {
        Vec3d up = state.orientation().rotate(Vec3d.Y);
        Vec3d ahead = state.orientation().rotate(Vec3d.X);
        Vec3d level = new Vec3d(ahead.x(), 0.0, ahead.z());
        // The flattened forward axis crossed with +Y gives a horizontal athwartships axis, and
        // up·axis is the sine of heel. With the bow pointing straight up or down there is no
        // horizontal forward, so heel is shown as 0.
        double heel = level.lengthSquared() < 1e-9
                ? 0.0
                : Math.toDegrees(Math.asin(Math.clamp(up.dot(level.normalized().cross(Vec3d.Y)), -1.0, 1.0)));
        double trim = Math.toDegrees(Math.asin(Math.clamp(ahead.y(), -1.0, 1.0)));
        // Forward +Z reads 0°, and forward −X gives atan2(1, 0) = 90°.
        double heading = Math.toDegrees(Math.atan2(-ahead.x(), ahead.z()));
        double cv = Math.abs(surgeMps) / Math.sqrt(11.76798);
        double knotsPerRootFoot = (Math.abs(surgeMps) / 0.514444)
                / Math.sqrt(19.68503937007874);
        return Component.translatable("command.aerocore.planing.info",
                getId(), f(state.velocity().length()), f(surgeMps), f(cv), f(knotsPerRootFoot),
                f(heading), f(Math.toDegrees(-state.angularVelocity(properties).y())),
                f(heel), f(trim), f(wettedLength / 1.2),
                f(ventilation * 100.0), f(frictionN), f(dragPowerW));
    }

    public Component controlDiagnostics() {
        double d = TestPlaningBoat.PROPELLER.diameterM();
        // Advance ratio V/(nD), shown as "-" when the propeller is stopped to avoid dividing by
        // zero. For example, 6 m/s at 20 rev/s with a 0.3 m diameter gives 1.00.
        String ratio = propellerRps == 0.0 ? "-" : f(surgeMps / (propellerRps * d));
        return Component.translatable("command.aerocore.hull.controls",
                f(propellerRps), ratio, f(thrustN), f(torqueNm),
                f(2.0 * Math.PI * propellerRps * torqueNm), f(Math.toDegrees(rudderRadians)),
                f(rudderLiftN), vector(contactLoad.force()));
    }

    private static String vector(Vec3d v) {
        return "(" + f(v.x()) + ", " + f(v.y()) + ", " + f(v.z()) + ")";
    }

    private static String f(double value) {
        // Locale.ROOT keeps the decimal point independent of the server's locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Owner is optional and is written only when set.
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        // Only owner and orientation are stored here; velocities are not saved, so a reloaded boat
        // starts at rest.
        Orientation q = state.orientation();
        tag.putDouble("Qw", q.w());
        tag.putDouble("Qx", q.x());
        tag.putDouble("Qy", q.y());
        tag.putDouble("Qz", q.z());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // If the Orientation constructor rejects the stored components, the identity orientation
        // is used instead.
        try {
            Orientation q = new Orientation(
                    tag.getDouble("Qw"), tag.getDouble("Qx"),
                    tag.getDouble("Qy"), tag.getDouble("Qz"));
            // The position comes from the entity position, which publish keeps equal to
            // state.position.
            state = new RigidBodyState(new Vec3d(getX(), getY(), getZ()), Vec3d.ZERO, q, Vec3d.ZERO);
        } catch (IllegalArgumentException invalid) {
            state = new RigidBodyState(
                    new Vec3d(getX(), getY(), getZ()), Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO);
        }
        // Pushes the restored orientation and pose to synced data and the bounding box.
        publish();
    }
}
