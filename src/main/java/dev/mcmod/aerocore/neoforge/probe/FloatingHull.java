/*
 * Simulates a floating test hull as a Minecraft entity. On the server the hooks expect beginTick
 * first, then prepareSubstep and finishSubstep in pairs (with a contact result produced between
 * them), an optional correctPose, and endTick; on the client the entity only eases towards the
 * pose the server publishes. beginTick fixes the per-tick context that every sub-step reads: the
 * water sampler, the wave region, the swept region and the collision obstacles. Each sub-step's
 * loads come from sampled water, wave-radiation memory, the propeller, the rudder and entities
 * standing on deck. Committed steps are summed, and endTick averages them into the report fields
 * read by the chat diagnostics. publish pushes pose, controls, bounding box and motion into synced
 * entity data.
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
import dev.mcmod.aerocore.api.PropellerSolver;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.SurfaceForces;
import dev.mcmod.aerocore.api.TestHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveRadiation;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;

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

/**
 * A floating slender hull with a propeller and a rudder, stepped on the server from the sampled
 * Minecraft water; the client interpolates the pose the server publishes. Controls
 * ({@link #setPropellerRps}, {@link #setRudderDegrees}) publish back the same way.
 */
public final class FloatingHull extends Entity implements DebugBody, CoupledBody, SolidBody, Wakes.Source {
    /**
     * Built once from the hull stations and returned as solidBoxesLocal, so every hull shares one
     * immutable list.
     */
    private static final List<WorldBox> STRIPS = strips();

    /**
     * Orientation reaches clients as a quaternion; the client tick eases clientRotation towards
     * it.
     */
    private static final EntityDataAccessor<Quaternionf> ROTATION =
            SynchedEntityData.defineId(FloatingHull.class, EntityDataSerializers.QUATERNION);
    /**
     * Control values are synced as floats so the client-side getters can return them without
     * server state.
     */
    private static final EntityDataAccessor<Float> PROPELLER =
            SynchedEntityData.defineId(FloatingHull.class, EntityDataSerializers.FLOAT);
    /**
     * The rudder angle travels in radians, the same unit as rudderRadians.
     */
    private static final EntityDataAccessor<Float> RUDDER =
            SynchedEntityData.defineId(FloatingHull.class, EntityDataSerializers.FLOAT);

    /** Physics sub-steps per tick (h = 5 ms). */
    private static final int SUBSTEPS = 10;

    /** Number of hull segments carrying radiation memory. */
    private static final int RADIATION_SEGMENTS = 6;

    /**
     * setPropellerRps checks this bound in both directions, so the accepted range is -20 to 20
     * rev/s.
     */
    public static final double MAX_PROPELLER_RPS = 20.0;
    /**
     * Standard gravity pointing down world Y, passed to every prepared sub-step.
     */
    private static final Vec3d GRAVITY = Vec3d.Y.scale(-9.80665);

    /**
     * Computed for six segments and shared by loadsAt and recordAt, so the stored memory and the
     * applied loads refer to the same points.
     */
    private static final List<Vec3d> RADIATION_POINTS = HullDynamics.radiationPoints(TestHull.HULL, RADIATION_SEGMENTS);

    // --- Server physics state -------------------------------------------------------------

    private final RigidBodyProperties properties = TestHull.properties();
    /**
     * Starts at rest at the world origin with identity orientation; configure and
     * readAdditionalSaveData replace it.
     */
    private RigidBodyState state = new RigidBodyState(
            Vec3d.ZERO, Vec3d.ZERO, dev.mcmod.aerocore.api.Orientation.IDENTITY, Vec3d.ZERO);

    /** The hull's medium: water and air properties sampled where it floats. */
    private final PlatformEnvironment environment = new PlatformEnvironment();
    /**
     * Memory of past motion at the radiation points; 0.005 equals the sub-step length used in
     * prepareSubstep. loadsAt reads it before each step, and recordAt adds to it after a committed
     * one.
     */
    private final WaveRadiation.Memory radiation =
            new WaveRadiation.Memory(RADIATION_POINTS, 0.005);

    /**
     * CALM until a successful beginTick samples the wave region at the model origin.
     */
    private WaveRegions.Local waves = WaveRegions.Local.CALM;
    /**
     * Signed commanded speed in rev/s on the server, kept within ±20 by setPropellerRps.
     */
    private double propellerRps;

    /** Rudder angle in radians (command input). */
    private double rudderRadians;

    // Report values composed by the step.
    private double thrustN;
    /**
     * Together with thrustN, these are per-tick means that only endTick writes, so they lag the
     * physics by up to one tick.
     */
    private double torqueNm;
    private double resistanceN;
    private double surgeMps;
    private double wetVolume;
    private double rudderLiftN;
    private double dragPowerW;

    /** Mean contact wrench over the last tick. */
    private Wrench contactLoad = Wrench.ZERO;

    /**
     * One of eight debug displays, 0 to 7, as enforced by setDebugMode.
     */
    private int debugMode;
    /**
     * Forces from the last committed sub-step, drawn relative to forceOrigin.
     */
    private List<AppliedForce> displayForces = List.of();
    /**
     * Body position from before the last committed sub-step, because finishSubstep stores it
     * before replacing state.
     */
    private Vec3d forceOrigin = Vec3d.ZERO;

    /**
     * Player id saved under "Owner"; null when unset or absent from the save.
     */
    private UUID owner;
    /**
     * Client ticks left before reaching targetPosition; 0 means no position interpolation is
     * running.
     */
    private int lerpSteps;
    private Vec3 targetPosition = Vec3.ZERO;

    /** Client-side orientation for interpolation (synced as a quaternion, not a Euler heading). */
    private dev.mcmod.aerocore.api.Orientation clientRotation = dev.mcmod.aerocore.api.Orientation.IDENTITY;
    /**
     * Rotation from the previous client tick; visualOrientation blends from it to clientRotation
     * by the partial tick.
     */
    private dev.mcmod.aerocore.api.Orientation previousClientRotation = dev.mcmod.aerocore.api.Orientation.IDENTITY;

    // --- Stepping context -----------------------------------------------------------------

    private WorldWaterSampler sampler;
    /**
     * World generator sea level, the reference for sampling air around hull points.
     */
    private int seaLevel;
    /**
     * Game time in seconds at the tick start, at 0.05 s per tick; sub-step i adds i × 0.005 s to
     * it.
     */
    private double startTime;
    /**
     * Loaded box the hull may sweep this tick; a sub-step whose result leaves it halts the body.
     */
    private AABB region;
    /**
     * Hull spheres plus the static obstacles collected inside region, fixed for the whole tick.
     */
    private FloatingBodyDynamics.Collision collision;
    /**
     * Cleared when a sub-step's result leaves region, and reported through active().
     */
    private boolean moving;
    /**
     * Step prepared by prepareSubstep and consumed by finishSubstep, so the two calls must
     * alternate.
     */
    private HullDynamics.Prepared pending;
    /**
     * Propeller and rudder outputs of the pending step, added to the sums only when finishSubstep
     * commits it.
     */
    private double pendingThrust;
    private double pendingTorque;
    private double pendingRudder;

    // --- Tick aggregate -------------------------------------------------------------------

    private double thrustSum, torqueSum, resistanceSum, surgeSum, wetSum, rudderSum, powerSum;
    /**
     * Contact wrenches summed over committed sub-steps, reset in beginTick.
     */
    private Wrench contactSum = Wrench.ZERO;
    /**
     * Number of committed sub-steps, the divisor for every average in endTick.
     */
    private int steps;

    public FloatingHull(EntityType<? extends FloatingHull> type, Level level) {
        super(type, level);
        // Vanilla gravity is off because GRAVITY is applied inside the hull dynamics, and publish
        // sets the position from the physics state.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Identity quaternion and idle controls until the first publish.
        builder.define(ROTATION, new Quaternionf());
        builder.define(PROPELLER, 0.0F);
        builder.define(RUDDER, 0.0F);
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
        // Accepts modes 0 through 7; anything else throws and leaves the current mode unchanged.
        if (mode < 0 || mode > 7) {
            throw new IllegalArgumentException("Invalid debug mode");
        }
        this.debugMode = mode;
    }

    @Override
    public List<AppliedForce> displayForces() {
        return displayForces;
    }

    @Override
    public Vec3d forceOrigin() {
        return forceOrigin;
    }

    /** The last committed wave sampling, for command/debug reports. */
    @Override
    public WaveRegions.Local waves() {
        return waves;
    }

    /** Model-origin world position. */
    @Override
    public Vec3d modelOrigin() {
        // Maps local point zero through the pose, which gives the model origin; state.position()
        // holds the centre of mass instead.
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

    public Wrench contactLoad() {
        return contactLoad;
    }

    public double thrustN() {
        return thrustN;
    }

    public double resistanceN() {
        return resistanceN;
    }

    public double surgeSpeedMps() {
        return surgeMps;
    }

    public double wetVolumeM3() {
        return wetVolume;
    }

    public double propellerRps() {
        // On the client the synced float is read, so values there have float precision; the server
        // returns the exact double.
        return level().isClientSide ? (float) entityData.get(PROPELLER) : propellerRps;
    }

    public double rudderRadians() {
        return level().isClientSide ? (float) entityData.get(RUDDER) : rudderRadians;
    }

    public void setPropellerRps(double value) {
        // Rejects NaN and infinities as well as magnitudes above 20; a rejected value changes
        // nothing and syncs nothing.
        if (!Double.isFinite(value) || Math.abs(value) > MAX_PROPELLER_RPS) {
            throw new IllegalArgumentException("Propeller speed outside [-20, 20] rev/s");
        }
        this.propellerRps = value;
        publish();
    }

    public void setRudderDegrees(double degrees) {
        // Same guard for the rudder at ±35 degrees; the value is stored in radians, e.g. 35
        // becomes about 0.611.
        if (!Double.isFinite(degrees) || Math.abs(degrees) > 35.0) {
            throw new IllegalArgumentException("Rudder angle outside [-35, 35] deg");
        }
        this.rudderRadians = Math.toRadians(degrees);
        publish();
    }

    public void setVelocityMps(Vec3d velocity) {
        // Replaces only the linear velocity and keeps position, orientation and angular momentum;
        // publish then mirrors it as vanilla motion.
        this.state = new RigidBodyState(
                this.state.position(),
                velocity,
                this.state.orientation(),
                this.state.angularMomentum());
        publish();
    }

    /** Orientation for rendering, interpolated from the orientation the server published. */
    public dev.mcmod.aerocore.api.Orientation visualOrientation(float partialTick) {
        // The partial tick is clamped to [0, 1] before blending; the server returns the exact
        // physics orientation.
        return level().isClientSide
                ? previousClientRotation.interpolate(clientRotation, Math.clamp(partialTick, 0.0F, 1.0F))
                : state.orientation();
    }

    // --- Lifecycle ------------------------------------------------------------------------

    public void configure(UUID owner, Vec3d origin, double headingRadians) {
        this.owner = owner;
        // Places the body so its model origin sits at origin, yawed about world Y by
        // headingRadians given as a rotation vector along Y.
        this.state = TestHull.atModelOrigin(
                origin, dev.mcmod.aerocore.api.Orientation.rotationVector(Vec3d.Y.scale(headingRadians)));
        this.setCustomName(Component.translatable("entity.aerocore.floating_hull"));
        this.setCustomNameVisible(true);
        // Publishes at once so position, bounding box and synced rotation match the new state
        // before the first tick.
        publish();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Simulate on the server; ease the renderer towards the orientation the entity-data
            // sync delivers.
            previousClientRotation = clientRotation;
            Quaternionf q = entityData.get(ROTATION);
            // Moves halfway to the synced rotation each tick, so a sudden change in the published
            // pose is covered as 1/2, then 3/4, then 7/8 of the gap.
            clientRotation = clientRotation.interpolate(
                    new dev.mcmod.aerocore.api.Orientation(q.w, q.x, q.y, q.z), 0.5);
            if (lerpSteps > 0) {
                // A fraction of 1/lerpSteps with post-decrement lands exactly on the target: with
                // 3 steps the ticks move 1/3, then 1/2 of what remains, then all of it.
                setPos(position().lerp(targetPosition, 1.0 / lerpSteps--));
            }
            // Rebuilt from the current position and eased rotation so client collisions use the
            // rendered pose.
            setBoundingBox(makeBoundingBox());
            BodyCollisions.trackClient(this);
            BodyCollisions.pushOut(this);
            return;
        }
        // Server lifetime limit: the hull is removed after 12000 ticks (10 minutes at 20 ticks per
        // second) or once it is more than 20 blocks below the minimum build height.
        if (!isRemoved() && (tickCount >= 12000 || getY() < level().getMinBuildHeight() - 20)) {
            discard();
        }
    }

    // --- Native physics hooks ---------------------------------------------------------------

    @Override
    public boolean beginTick(ServerLevel server) {
        // Removed hulls are skipped; returning false means this tick is not stepped.
        if (isRemoved()) {
            return false;
        }
        // Leaves the hull's own wake out of the water it samples, so it does not respond to its
        // own waves.
        this.sampler = new WorldWaterSampler(server).excludingWakeOf(getId());
        this.seaLevel = server.getChunkSource().getGenerator().getSeaLevel();

        final List<CollisionSphere> shape = TestHull.collisionShape();

        // Sweep envelope: the farthest sphere reach from the centre of mass bounds how far the
        // rotation can carry the hull this tick.
        double reach = 0.0;
        // Example: a sphere of radius 0.5 centred 3 m from the centre of mass gives a reach of 3.5
        // m.
        for (CollisionSphere s : shape) {
            reach = Math.max(
                    reach, s.centerLocal().subtract(properties.centerOfMassLocal()).length() + s.radiusM());
        }
        // Distance bound for one 0.05 s tick: linear speed plus angular speed times reach. At 4
        // m/s and 0.5 rad/s with a 3.5 m reach, travel is (4 + 1.75) × 0.05 = 0.2875, so the
        // envelope grows by 1.575 on each side.
        double travel = (state.velocity().length()
                        + state.angularVelocity(properties).length() * reach)
                * 0.05;
        this.region = envelope(state.position(), state.orientation()).inflate(2.0 * travel + 1.0);

        // If any chunk under the region is unloaded, the hull is halted in place, synced, and the
        // tick is skipped.
        if (!loaded(region)) {
            stop();
            publish();
            return false;
        }

        this.collision =
                new FloatingBodyDynamics.Collision(shape, WorldObstacles.collect(this, region), TestHull.CONTACT_MATERIAL);
        // Simulation clock in seconds, the wave time base for all sub-steps of this tick.
        this.startTime = server.getGameTime() * 0.05;
        Vec3d origin = modelOrigin();
        // Waves are sampled once per tick at the model origin's horizontal position, then shared
        // by the environment and the sampler.
        this.waves = WaveRegions.of(server).at(server, origin.x(), origin.z());
        environment.setSea(waves);
        this.sampler.drifting(waves.region());

        // Sums restart each tick so that endTick averages only this tick's committed steps.
        thrustSum = resistanceSum = torqueSum = surgeSum = wetSum = rudderSum = powerSum = 0.0;
        contactSum = Wrench.ZERO;
        steps = 0;
        this.moving = true;
        // Opens the per-tick accumulation that addEntityLoad feeds.
        entityLoads.beginTick();
        return true;
    }

    @Override
    public Wakes.Design wakeDesign() {
        return Wakes.TEST_HULL;
    }

    @Override
    public Vec3d wakeOrigin() {
        // The wake starts at the world point of the local origin.
        return toWorld(Vec3d.ZERO);
    }

    @Override
    public Vec3d wakeForward() {
        // The hull's forward axis is body +X.
        return poseOrientation().rotate(Vec3d.X);
    }

    @Override
    public Vec3d wakeVelocity() {
        // The client derives velocity from the position change over one tick times 20; e.g. 0.1
        // moved in a tick gives 2 along that axis.
        return level().isClientSide
                ? new Vec3d(getX() - xo, getY() - yo, getZ() - zo).scale(20.0)
                : state.velocity();
    }

    @Override
    public Vec3d poseCenter() {
        // The client uses the entity position interpolated through lerpTo; the server uses the
        // physics position.
        return level().isClientSide ? new Vec3d(getX(), getY(), getZ()) : state.position();
    }

    @Override
    public dev.mcmod.aerocore.api.Orientation poseOrientation() {
        return level().isClientSide ? clientRotation : state.orientation();
    }

    @Override
    public Vec3d centerOfMassLocal() {
        return TestHull.CENTER_OF_MASS;
    }

    @Override
    public List<WorldBox> solidBoxesLocal() {
        return STRIPS;
    }

    @Override
    public Vec3d velocityAt(Vec3d point) {
        // The client has no physics state and reports zero; the server uses v + ω × r about the
        // centre of mass.
        return level().isClientSide
                ? Vec3d.ZERO
                : state.velocity().add(state.angularVelocity(properties).cross(point.subtract(state.position())));
    }

    /** Loads from entities standing on the hull, accumulated per tick. */
    private final EntityLoads entityLoads = new EntityLoads();

    @Override
    public void addEntityLoad(Vec3d localPoint, Vec3d worldForce) {
        // Only the server accumulates these loads; client calls are ignored.
        if (!level().isClientSide) {
            entityLoads.add(localPoint, worldForce);
        }
    }

    /** One solid box per body station spanning its deck breadth and hull height. */
    private static List<WorldBox> strips() {
        java.util.ArrayList<WorldBox> boxes = new java.util.ArrayList<>();
        SlenderHull hull = TestHull.HULL;
        // Each box spans the station's strip length centred on its x, rises from the section's
        // lowest point to the 0.45 deck height the envelope also uses, and reaches the widest half
        // breadth on both sides.
        for (int i = 0; i < hull.stations(); i++) {
            HullSection s = hull.sections().get(i);
            double half = 0.5 * hull.stripLength(i);
            double width = s.maxHalfBreadth();
            boxes.add(new WorldBox(
                    new Vec3d(s.xM() - half, s.minY(), -width), new Vec3d(s.xM() + half, 0.45, width)));
        }
        return java.util.List.copyOf(boxes);
    }

    @Override
    public boolean active() {
        return moving;
    }

    @Override
    public List<CollisionSphere> collisionShape() {
        // Valid only after a beginTick that built collision, since collision is null before that.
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
        // A 5 ms step; ten of them make the 0.05 s tick that startTime advances by.
        double dt = 0.005;
        double time = startTime + i * dt;

        // Water sampled at each hull point the dynamics asks for.
        HullDynamics.Environment waterAt = point -> {
            // Each query samples the water column at that point and time, using this tick's
            // compiled waves and still-water level.
            WorldWaterSampler.Column c =
                    sampler.column(point, waves.compiled(), waves.stillWaterY(), time);
            // Air is sampled relative to the sea level; the water state carries the sampled
            // current.
            FluidState air = environment.airAt(point, seaLevel).fluid();
            FluidState water = environment.waterAt(c.currentMps());
            return new HullDynamics.Water(
                    c.surfaceY(),
                    c.slope(),
                    c.stillY(),
                    c.decayWavenumber(),
                    water.velocity(),
                    c.accelerationMps2(),
                    water,
                    air);
        };

        // Wave-radiation memory loads at the current state.
        double rho = environment.waterThermal().fluid().densityKgPerM3();
        // A mutable copy, so propeller, rudder and entity loads can be appended.
        java.util.List<dev.mcmod.aerocore.api.AppliedForce> loads =
                new java.util.ArrayList<>(radiation.loadsAt(state, properties, RADIATION_POINTS, Vec3d.Y, rho));

        // Propeller: driven at the sampled water velocity of the disk and scaled by its immersion
        // so the thrust fades as it clears the water.
        Vec3d hub = state.worldPoint(properties, TestHull.PROPELLER.positionLocal());
        // Immersion is sampled across the propeller disk radius.
        WorldWaterSampler.Contact disk =
                sampler.sample(hub, TestHull.PROPELLER.diameterM() / 2.0, waves.compiled(), waves.stillWaterY(), time);
        PropellerSolver.Load prop =
                PropellerSolver.load(state, properties, TestHull.PROPELLER, propellerRps, environment.waterAt(disk.currentMps()));
        double immersion = disk.fraction();
        // A zero force and couple add nothing, and a propeller fully out of the water (fraction 0)
        // adds nothing. At half immersion both force and couple are halved.
        if (immersion > 0.0
                && (prop.force().force().lengthSquared() > 0.0
                        || prop.force().couple().lengthSquared() > 0.0)) {
            loads.add(new AppliedForce(
                    AppliedForce.Kind.THRUST,
                    prop.force().offset(),
                    prop.force().force().scale(immersion),
                    prop.force().couple().scale(immersion)));
        }

        // Rudder: lift in the propeller slipstream, scaled by its own immersion.
        Vec3d rudderPoint = state.worldPoint(properties, TestHull.RUDDER.positionLocal());
        // Immersion is sampled over half the rudder span.
        WorldWaterSampler.Contact blade =
                sampler.sample(rudderPoint, TestHull.RUDDER.spanM() / 2.0, waves.compiled(), waves.stillWaterY(), time);
        // The rudder receives the propeller thrust already reduced by the propeller's immersion as
        // its slipstream input.
        SurfaceForces rudder = TestHull.RUDDER.load(
                state,
                properties,
                rudderRadians,
                environment.waterAt(blade.currentMps()),
                prop.thrustN() * immersion,
                TestHull.PROPELLER.diameterM());
        // Only the rudder force is applied, at the rudder's offset.
        Vec3d rudderForce = rudder.wrench().force().scale(blade.fraction());
        if (rudderForce.lengthSquared() > 0.0) {
            loads.add(new AppliedForce(
                    AppliedForce.Kind.LIFT,
                    state.worldOffset(properties, TestHull.RUDDER.positionLocal()),
                    rudderForce));
        }

        // Entity loads gathered this tick are recomputed at the current pose and applied on every
        // sub-step.
        loads.addAll(entityLoads.forces(state, properties));

        // Retained for the report once the step commits.
        pendingThrust = prop.thrustN() * immersion;
        pendingTorque = prop.torqueNm() * immersion;
        // The sideways rudder force along body Z, reported as rudder lift.
        pendingRudder = rudderForce.dot(state.orientation().rotate(Vec3d.Z));

        // The damped state of the prepared step is handed back to the caller, and finishSubstep
        // later receives the contact result for it.
        this.pending = HullDynamics.prepare(state, properties, TestHull.model(), waterAt, GRAVITY, loads, dt);
        return pending.damped();
    }

    @Override
    public void finishSubstep(int i, ContactSolver.BodyResult contact) {
        // Combines the prepared step with the contact result; static and pair friction power are
        // passed as one sum.
        HullDynamics.Result result = HullDynamics.finish(
                pending, contact.state(), contact.wrench(), contact.forces(), contact.staticFrictionW() + contact.pairFrictionW(), collision);
        // If the new pose leaves the loaded region, the step is dropped: velocities are zeroed,
        // the previous pose is kept, and nothing is recorded or summed.
        if (!WorldObstacles.contains(region, envelope(result.state().position(), result.state().orientation()))) {
            stop();
            this.moving = false;
            return;
        }
        this.forceOrigin = state.position();
        this.displayForces = result.forces();
        // Record this step's actual water-plane breadth.
        radiation.recordAt(
                result.state(),
                properties,
                RADIATION_POINTS,
                Vec3d.Y,
                HullDynamics.segmentRadii(TestHull.HULL, RADIATION_SEGMENTS, result.waterlineBreadth()));

        // Commits the step; the sums grow only for committed steps.
        this.state = result.state();
        thrustSum += pendingThrust;
        torqueSum += pendingTorque;
        rudderSum += pendingRudder;
        resistanceSum += result.resistanceN();
        surgeSum += result.surgeSpeedMps();
        wetSum += result.wetVolumeM3();
        powerSum += result.dragPowerW();
        contactSum = contactSum.add(result.contact());
        steps++;
    }

    @Override
    public void correctPose(RigidBodyState corrected) {
        // Replaces the whole state, velocities included, with the corrected one.
        this.state = corrected;
    }

    // --- Completion -----------------------------------------------------------------------

    @Override
    public void endTick() {
        // With no committed steps the divisor is 1, so the averages never divide by zero.
        double n = Math.max(steps, 1);
        thrustN = thrustSum / n;
        torqueNm = torqueSum / n;
        resistanceN = resistanceSum / n;
        surgeMps = surgeSum / n;
        wetVolume = wetSum / n;
        rudderLiftN = rudderSum / n;
        dragPowerW = powerSum / n;
        // The contact load is the mean wrench, with force and torque each divided by the step
        // count.
        this.contactLoad = new Wrench(contactSum.force().scale(1.0 / n), contactSum.torque().scale(1.0 / n));
        // Syncs the final pose and controls once per tick.
        publish();

        BodyCollisions.pushOut(this);
        PlatformDebug.display(this, sampler, startTime);
    }

    /** Zeroes the velocities while keeping the pose. */
    private void stop() {
        // Used when the hull must halt, either because its region is unloaded or because a step
        // left it.
        this.state = new RigidBodyState(
                this.state.position(), Vec3d.ZERO, this.state.orientation(), Vec3d.ZERO);
    }

    /** Syncs pose, controls and bounding box to the entity. */
    private void publish() {
        dev.mcmod.aerocore.api.Orientation q = this.state.orientation();
        // JOML takes (x, y, z, w), while the client rebuilds Orientation as (w, x, y, z); the two
        // orders must stay matched.
        entityData.set(ROTATION, new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()));
        entityData.set(PROPELLER, (float) this.propellerRps);
        entityData.set(RUDDER, (float) this.rudderRadians);
        // The entity position is the centre-of-mass position.
        this.setPos(this.state.position().x(), this.state.position().y(), this.state.position().z());
        // The bounding box is the rotated hull envelope rather than a fixed-size box.
        this.setBoundingBox(envelope(this.state.position(), q));
        // Mirror the body's velocity as the entity's vanilla motion.
        this.setDeltaMovement(MinecraftUnits.toBlocksPerTick(this.state.velocity()));
        // Marks the motion as changed so vanilla sends it to clients.
        this.hasImpulse = true;
    }

    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        // state is null while the Entity constructor runs, before this class's field initializers;
        // a fixed box 7 wide and 2 tall around the position is used then.
        if (state == null) {
            return new net.minecraft.world.phys.AABB(
                    getX() - 3.5, getY() - 1.0, getZ() - 3.5, getX() + 3.5, getY() + 1.0, getZ() + 3.5);
        }
        // Afterwards the box follows the pose; clients use their eased rotation.
        return envelope(
                new Vec3d(getX(), getY(), getZ()), level().isClientSide ? clientRotation : state.orientation());
    }

    /** World bounding box of the oriented hull box at a pose — also the sweep envelope. */
    public static net.minecraft.world.phys.AABB envelope(Vec3d position, dev.mcmod.aerocore.api.Orientation q) {
        // position is the centre of mass, so the model origin is found by removing the rotated
        // centre-of-mass offset.
        Vec3d origin = position.subtract(q.rotate(TestHull.CENTER_OF_MASS));
        // The hull box in model coordinates: 3.75 aft to 3.0 forward, 0.7 below to 0.45 above, 0.7
        // to each side.
        double x0 = -3.75, x1 = 3.0, y0 = -0.7, y1 = 0.45, z = 0.7;
        net.minecraft.world.phys.AABB result = null;
        // All eight corners are rotated and merged into the smallest axis-aligned box holding the
        // rotated hull box; with no rotation it spans 6.75 in x, 1.15 in y and 1.4 in z.
        for (double x : new double[] {x0, x1}) {
            for (double y : new double[] {y0, y1}) {
                for (double s : new double[] {-z, z}) {
                    Vec3d c = origin.add(q.rotate(new Vec3d(x, y, s)));
                    net.minecraft.world.phys.AABB a =
                            new net.minecraft.world.phys.AABB(c.x(), c.y(), c.z(), c.x(), c.y(), c.z());
                    result = result == null ? a : result.minmax(a);
                }
            }
        }
        return result;
    }

    private boolean loaded(AABB box) {
        // Off the server this reports loaded; on the server every chunk between the min and max
        // corners must be loaded.
        return !(level() instanceof ServerLevel server) || server.hasChunksAt(
                BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ));
    }

    /**
     * Client position interpolation only; yaw and pitch are not used because orientation arrives
     * through ROTATION.
     */
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        targetPosition = new Vec3(x, y, z);
        // At least one step, so the divisor in tick stays positive.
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
    protected net.minecraft.world.entity.Entity.MovementEmission getMovementEmission() {
        return net.minecraft.world.entity.Entity.MovementEmission.NONE;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the server answers, and only for the main hand, so one click gives one report.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            report().forEach(player::sendSystemMessage);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public List<Component> report() {
        return List.of(diagnostics(), controlDiagnostics());
    }

    public Component diagnostics() {
        SlenderHull.Particulars d = TestHull.model().design();
        Vec3d up = state.orientation().rotate(Vec3d.Y);
        Vec3d ahead = state.orientation().rotate(Vec3d.X);
        Vec3d level = new Vec3d(ahead.x(), 0.0, ahead.z());
        // Heel is the tilt of body up towards the level side axis (level forward × world Y); with
        // the bow straight up or down there is no level forward, and heel reads 0. Clamping keeps
        // asin in range against rounding.
        double heel = level.lengthSquared() < 1.0e-9
                ? 0.0
                : Math.toDegrees(Math.asin(Math.clamp(up.dot(level.normalized().cross(Vec3d.Y)), -1.0, 1.0)));
        // Trim is the bow's elevation: ahead.y = 0.5 gives 30 degrees.
        double trim = Math.toDegrees(Math.asin(Math.clamp(ahead.y(), -1.0, 1.0)));
        // Heading is measured from world +Z; a bow along +X gives atan2(-1, 0) = -90 degrees.
        double heading = Math.toDegrees(Math.atan2(-ahead.x(), ahead.z()));
        // Froude number from surge speed and design length: 2 m/s on a 10 m hull gives 2 / √98.07
        // ≈ 0.20.
        double froude = Math.abs(surgeMps) / Math.sqrt(9.80665 * d.lengthM());
        return Component.translatable(
                "command.aerocore.hull.info",
                getId(),
                f(state.velocity().length()),
                f(surgeMps),
                f(froude),
                f(heading),
                f(Math.toDegrees(-state.angularVelocity(properties).y())),
                f(heel),
                f(trim),
                f(wetVolume / TestHull.model().designVolume() * 100.0),
                f(resistanceN),
                f(dragPowerW));
    }

    public Component controlDiagnostics() {
        // The advance ratio shows "-" at zero rev/s instead of dividing by zero; 1 m/s at 10 rev/s
        // with a 0.2 m propeller gives J = 0.5.
        double d = TestHull.PROPELLER.diameterM();
        // Advance ratio J = V / (nD).
        String advance = propellerRps == 0.0 ? "-" : f(surgeMps / (propellerRps * d));
        // Shaft power is 2π n Q: 10 rev/s at 5 N·m gives about 314 W.
        return Component.translatable(
                "command.aerocore.hull.controls",
                f(propellerRps),
                advance,
                f(thrustN),
                f(torqueNm),
                f(2.0 * Math.PI * propellerRps * torqueNm),
                f(Math.toDegrees(rudderRadians)),
                f(rudderLiftN),
                vector(contactLoad.force()));
    }

    private static String vector(Vec3d v) {
        return "(" + f(v.x()) + ", " + f(v.y()) + ", " + f(v.z()) + ")";
    }

    private static String f(double value) {
        // Locale.ROOT keeps a decimal point regardless of the server locale; values show two
        // decimals.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The owner is written only when it is set.
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        // Only the orientation is stored here, so velocities are not saved.
        dev.mcmod.aerocore.api.Orientation q = this.state.orientation();
        tag.putDouble("Qw", q.w());
        tag.putDouble("Qx", q.x());
        tag.putDouble("Qy", q.y());
        tag.putDouble("Qz", q.z());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without "Owner" clears the owner to null.
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        try {
            // An orientation the constructor rejects falls back to identity.
            dev.mcmod.aerocore.api.Orientation q = new dev.mcmod.aerocore.api.Orientation(
                    tag.getDouble("Qw"), tag.getDouble("Qx"), tag.getDouble("Qy"), tag.getDouble("Qz"));
            // A loaded hull starts at rest at the entity's saved position.
            this.state = new RigidBodyState(new Vec3d(getX(), getY(), getZ()), Vec3d.ZERO, q, Vec3d.ZERO);
        } catch (IllegalArgumentException invalid) {
            this.state = new RigidBodyState(new Vec3d(getX(), getY(), getZ()), Vec3d.ZERO, dev.mcmod.aerocore.api.Orientation.IDENTITY, Vec3d.ZERO);
        }
        // Publishes so the synced data and bounding box reflect the loaded pose.
        publish();
    }
}
