/*
 * Simulates a free-floating sphere as a rigid body on the server and mirrors its pose to clients
 * for rendering. Each server tick runs in a fixed order: beginTick resyncs the solver state to the
 * entity and gathers the chunk region, obstacles and waves. Then prepareSubstep and finishSubstep
 * run as a pair for each substep, because finishSubstep consumes the preparation that
 * prepareSubstep stored in pending. Finally endTick averages the accumulated forces, moves the
 * entity and publishes rotation and velocity. On the client, tick eases the synced rotation and
 * position instead of simulating.
 */
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.BuoyantSphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveRadiation;
import dev.mcmod.aerocore.api.WorldBox;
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

/**
 * Free-floating measurement probe: a spherical rigid body of chosen mass whose
 * entire dynamic state is one {@link RigidBodyState}. It is its own
 * {@link CoupledBody} for fluid coupling and its own {@link SolidBody} for
 * collision, and reports the forces it measured when interacted with.
 */
public final class PhysicsProbe extends Entity implements CoupledBody, SolidBody {
    /**
     * The entity's position is the bottom of the sphere, and the solver's position is its center,
     * one radius higher.
     */
    public static final double RADIUS_M = 0.5;
    /**
     * configure rejects masses outside this range, while loading from save clamps into it.
     */
    public static final double MIN_MASS_KG = 50.0;
    public static final double MAX_MASS_KG = 2000.0;
    /**
     * At 0.05 s per tick, 12000 ticks is 600 s of life before tick discards the probe.
     */
    public static final int LIFETIME_TICKS = 12000;
    public static final ContactMaterial MATERIAL = ContactMaterial.STEEL_ON_ROCK;

    /** Buoyancy and collision geometry in body coordinates: one sphere each. */
    private static final List<BuoyantSphere> HULL = List.of(new BuoyantSphere(Vec3d.ZERO, RADIUS_M));
    /**
     * The collision sphere matches the buoyancy hull, so contact and flotation use the same 0.5 m
     * sphere.
     */
    private static final List<CollisionSphere> SHAPE = List.of(new CollisionSphere(Vec3d.ZERO, RADIUS_M));

    /**
     * Each tick's 0.05 s is split into 10 substeps of 0.005 s, which matches the step given to the
     * radiation memory.
     */
    private static final int SUBSTEPS = 10;
    private static final Vec3d GRAVITY = new Vec3d(0, -9.80665, 0);

    /**
     * Mass is synced so clients see the same value, and properties() derives inertia from it.
     */
    private static final EntityDataAccessor<Float> MASS =
            SynchedEntityData.defineId(PhysicsProbe.class, EntityDataSerializers.FLOAT);
    /**
     * Wet fraction from 0 to 1, written once per tick in endTick and shown as a percentage by
     * diagnostics.
     */
    private static final EntityDataAccessor<Float> WET =
            SynchedEntityData.defineId(PhysicsProbe.class, EntityDataSerializers.FLOAT);
    /** The solver's orientation, synced as a quaternion so clients can render it. */
    private static final EntityDataAccessor<Quaternionf> ROTATION =
            SynchedEntityData.defineId(PhysicsProbe.class, EntityDataSerializers.QUATERNION);

    /**
     * Solver state whose position is the sphere center in meters, not the entity's bottom
     * position.
     */
    private RigidBodyState state =
            new RigidBodyState(Vec3d.ZERO, Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO);
    private final WaveRadiation.Memory radiation = new WaveRadiation.Memory(List.of(Vec3d.ZERO), 0.005);

    /** Extra wind and extra water current applied to the probe. */
    private Vec3d windMps = Vec3d.ZERO;
    /**
     * Both are added on top of the sampled wind and water current in every substep's environment.
     */
    private Vec3d addedCurrentMps = Vec3d.ZERO;

    /** Last-tick force readout, force in newtons. */
    private Vec3d buoyancyN = Vec3d.ZERO;
    /**
     * Includes the radiation loads as well as the solver's averaged drag, averaged over the
     * substeps.
     */
    private Vec3d dragN = Vec3d.ZERO;
    /** Average solid contact force over the last tick. */
    private Vec3d contactN = Vec3d.ZERO;

    /**
     * Only stored, saved and restored here.
     */
    private UUID owner;
    /**
     * Remaining client ticks over which the position is eased toward lerpTarget.
     */
    private int lerpSteps;
    private Vec3 lerpTarget = Vec3.ZERO;

    public PhysicsProbe(EntityType<? extends PhysicsProbe> type, Level level) {
        super(type, level);
        // Gravity is applied by the physics step, not by the vanilla gravity pass.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The 250 kg default equals the fallback mass used when a save lacks a usable value.
        builder.define(MASS, 250.0f);
        builder.define(WET, 0.0f);
        builder.define(ROTATION, new Quaternionf());
    }

    public double massKg() {
        return entityData.get(MASS);
    }

    public double wetFraction() {
        return entityData.get(WET);
    }

    public Vec3d velocityMps() {
        return state.velocity();
    }

    /** Angular velocity implied by the state's angular momentum. */
    public Vec3d angularVelocity() {
        return state.angularVelocity(properties());
    }

    public Vec3d contactForceN() { return contactN; }
    public Vec3d windMps() { return windMps; }
    public Vec3d addedCurrentMps() { return addedCurrentMps; }
    public UUID owner() { return owner; }

    /** The probe's center of mass in simulation meters. */
    public Vec3d centerM() {
        // For an entity at Y 64.0 the center is at 64.5, since the sphere sits on its bottom
        // point.
        return new Vec3d(getX(), getY() + RADIUS_M, getZ());
    }

    /** Mass properties of a uniform solid sphere, I = (2/5)mr². */
    @Override
    public RigidBodyProperties properties() {
        double mass = massKg();
        // For the default 250 kg: 0.4 × 250 × 0.25 = 25 kg·m² about every axis.
        double inertia = 0.4 * mass * RADIUS_M * RADIUS_M;
        return new RigidBodyProperties(mass, Vec3d.ZERO,
                new InertiaTensor(inertia, inertia, inertia, 0, 0, 0));
    }

    /** The renderer's pose: the solver state on the server, interpolated on the client. */
    public Orientation visualOrientation(float partialTick) {
        // The client blends the previous and current eased rotations by the clamped partial tick,
        // while the server returns the exact solver orientation.
        return level().isClientSide
                ? previousClientRotation.interpolate(clientRotation, Math.clamp(partialTick, 0f, 1f))
                : state.orientation();
    }

    /** Spawn configuration: mass, ownership and a launch velocity in m/s. */
    public void configure(double massKg, UUID owner, Vec3d velocityMps) {
        // The negated finite check also rejects NaN and infinities, which would pass the range
        // comparisons.
        if (!Double.isFinite(massKg) || massKg < MIN_MASS_KG || massKg > MAX_MASS_KG) {
            throw new IllegalArgumentException("Probe mass must be in [50, 2000] kg");
        }
        entityData.set(MASS, (float) massKg);
        this.owner = owner;
        // Mass is stored before the velocity is set, so the rebuilt state uses the new mass when
        // properties() is next called.
        setVelocityMps(velocityMps);
        setCustomName(Component.translatable("entity.aerocore.physics_probe.label",
                format(massKg)));
        setCustomNameVisible(true);
    }

    public void setVelocityMps(Vec3d velocityMps) {
        // Position is rebuilt from the entity's current center, keeping orientation and angular
        // momentum. Vanilla motion is set in blocks per tick so clients see the launch.
        state = new RigidBodyState(centerM(), velocityMps, state.orientation(), state.angularMomentum());
        setDeltaMovement(MinecraftUnits.toBlocksPerTick(velocityMps));
        hasImpulse = true;
    }

    public void setWindMps(Vec3d windMps) {
        this.windMps = windMps;
    }

    public void setAddedCurrentMps(Vec3d addedCurrentMps) {
        this.addedCurrentMps = addedCurrentMps;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The old eased rotation is kept so visualOrientation can interpolate across the
            // frame.
            previousClientRotation = clientRotation;
            Quaternionf q = entityData.get(ROTATION);
            // Moves halfway toward the synced quaternion each tick, smoothing jumps between
            // updates.
            clientRotation = clientRotation.interpolate(
                    new Orientation(q.w, q.x, q.y, q.z), 0.5);
            if (lerpSteps > 0) {
                // Fractions 1/n, 1/(n-1), …, 1 make the position land exactly on the target at the
                // last step. With 3 steps the fractions are 1/3, then 1/2, then 1.
                setPos(position().lerp(lerpTarget, 1.0 / lerpSteps));
                lerpSteps--;
            }
            BodyCollisions.trackClient(this);
            BodyCollisions.pushOut(this);
            return;
        }
        // Expire after the lifetime or once fallen below the world.
        if (!isRemoved() && (tickCount >= LIFETIME_TICKS || getY() < level().getMinBuildHeight() - 16)) {
            discard();
        }
    }

    // ---- server physics ----

    private WaveRegions.Local waves = WaveRegions.Local.CALM;
    /**
     * Set true by a successful beginTick and false when a substep leaves the region, and reported
     * through active().
     */
    private boolean moving;
    /**
     * Written by prepareSubstep and read by the matching finishSubstep.
     */
    private FloatingBodyDynamics.Prepared pending;
    private List<AppliedForce> pendingRadiation = List.of();
    private Vec3d dragSum = Vec3d.ZERO;
    private Vec3d buoyancySum = Vec3d.ZERO;
    private Vec3d contactSum = Vec3d.ZERO;
    /**
     * Count of accepted substeps, used as the averaging divisor and to time the final wet sample.
     */
    private int steps;
    private WorldWaterSampler sampler;
    private double startTime;
    private int seaLevel;
    /**
     * Obstacles are collected only inside this box, so a step that would leave it cannot be
     * collision-checked.
     */
    private AABB region;
    private FloatingBodyDynamics.Collision collision;

    @Override
    public Entity entity() {
        return this;
    }

    @Override
    public boolean beginTick(ServerLevel server) {
        if (isRemoved()) return false;
        RigidBodyProperties properties = properties();
        // Resync the solver body to the entity at the tick's start.
        state = new RigidBodyState(centerM(), state.velocity(), state.orientation(), state.angularMomentum());
        sampler = new WorldWaterSampler(server);
        seaLevel = server.getChunkSource().getGenerator().getSeaLevel();
        // Estimated travel in one 0.05 s tick, counting spin at half a meter of lever arm. At 10
        // m/s and no spin that is 0.5 m, so the box is inflated by 2 × 0.5 + 1 = 2 m.
        double travel = (state.velocity().length() + state.angularVelocity(properties).length() * 0.5) * 0.05;
        region = getBoundingBox().inflate(2.0 * travel + 1.0);
        // If any chunk in the region is unloaded, the body is halted and published unchanged, and
        // the tick is skipped.
        if (!server.hasChunksAt(BlockPos.containing(region.minX, region.minY, region.minZ),
                BlockPos.containing(region.maxX, region.maxY, region.maxZ))) {
            stop();
            publish();
            return false;
        }
        // Obstacles are gathered once per tick, and every substep collides against this same set.
        collision = new FloatingBodyDynamics.Collision(SHAPE, WorldObstacles.collect(this, region), MATERIAL);
        waves = WaveRegions.of(server).at(server, state.position().x(), state.position().z());
        sampler.drifting(waves.region());
        // Game ticks converted to seconds, used as the wave time base for the substeps.
        startTime = server.getGameTime() * 0.05;
        dragSum = Vec3d.ZERO;
        buoyancySum = Vec3d.ZERO;
        contactSum = Vec3d.ZERO;
        steps = 0;
        moving = true;
        entityLoads.beginTick();
        return true;
    }

    @Override
    public Vec3d poseCenter() {
        // Clients have no solver state, so they report the entity center and eased rotation.
        return level().isClientSide ? centerM() : state.position();
    }

    @Override
    public Orientation poseOrientation() {
        return level().isClientSide ? clientRotation : state.orientation();
    }

    @Override
    public Vec3d centerOfMassLocal() {
        return Vec3d.ZERO;
    }

    /**
     * Solid box with a half-extent of 0.35 m around the body origin, offered to other bodies. It
     * is separate from the collision sphere.
     */
    private static final List<WorldBox> CUBE =
            List.of(new WorldBox(new Vec3d(-0.35, -0.35, -0.35),
                    new Vec3d(0.35, 0.35, 0.35)));

    @Override
    public List<WorldBox> solidBoxesLocal() {
        return CUBE;
    }

    @Override
    public Vec3d velocityAt(Vec3d point) {
        // Rigid-body point velocity v + ω × r, where r is measured from the solver center. It is
        // zero on the client.
        return level().isClientSide ? Vec3d.ZERO
                : state.velocity().add(state.angularVelocity(properties()).cross(point.subtract(state.position())));
    }

    private final EntityLoads entityLoads = new EntityLoads();

    @Override
    public void addEntityLoad(Vec3d bodyPosition, Vec3d force) {
        // Loads are collected on the server only and turned into forces in every prepareSubstep.
        if (!level().isClientSide) entityLoads.add(bodyPosition, force);
    }

    @Override
    public boolean active() {
        return moving;
    }

    @Override
    public dev.mcmod.aerocore.api.RigidBodyState physicsState() {
        return state;
    }

    @Override
    public List<CollisionSphere> collisionShape() {
        return SHAPE;
    }

    @Override
    public ContactMaterial contactMaterial() {
        return MATERIAL;
    }

    @Override
    public List<WorldBox> staticObstacles() {
        // collision is assigned only by a beginTick that found its chunks loaded, so this is valid
        // only after such a call.
        return collision.obstacles();
    }

    @Override
    public net.minecraft.world.phys.AABB physicsEnvelope() {
        // Axis-aligned cube that bounds the sphere around the solver center.
        Vec3d c = state.position();
        return new net.minecraft.world.phys.AABB(c.x() - RADIUS_M, c.y() - RADIUS_M, c.z() - RADIUS_M,
                c.x() + RADIUS_M, c.y() + RADIUS_M, c.z() + RADIUS_M);
    }

    @Override
    public dev.mcmod.aerocore.api.RigidBodyState prepareSubstep(int substep) {
        double dt = 0.05 / SUBSTEPS;
        // Substep 3 samples the waves at startTime + 0.015 s.
        double time = startTime + substep * dt;
        // Each queried sphere gets its submerged fraction and pressure data from the world water
        // sampler. Air density comes from altitude above sea level, clamped to −500…20000 m.
        FloatingBodyDynamics.Environment fluids = (center, radius) -> {
            WorldWaterSampler.Contact c =
                    sampler.sample(center, radius, waves.compiled(), waves.stillWaterY(), time);
            Vec3d wind = windMps.add(waves.windAt(center.x(), center.y(), center.z()));
            FluidState air = Atmosphere.atAltitude(Math.clamp(center.y() - seaLevel, -500, 20000), wind).fluid();
            FluidState water = FluidState.FRESH_WATER_20C.withVelocity(c.currentMps().add(addedCurrentMps));
            // The final flag is true only when the sphere is partly submerged, neither dry nor
            // fully under.
            return new FloatingBodyDynamics.Contact(c.fraction(), c.wetCentroidOffset(),
                    air, water, c.pressureFraction(), c.pressureCentroidOffset(),
                    c.accelerationMps2(), c.fraction() > 0.0 && c.fraction() < 1.0);
        };
        RigidBodyProperties properties = properties();
        double rho = FluidState.FRESH_WATER_20C.densityKgPerM3();
        // The radiation loads are kept separately because finishSubstep counts them into the drag
        // readout.
        pendingRadiation = radiation.loads(state, properties, HULL, Vec3d.Y, rho);
        List<AppliedForce> loads = new ArrayList<>(pendingRadiation);
        loads.addAll(radiation.diffractionLoads(state, properties, HULL, rho, waves.waves(), time));
        loads.addAll(entityLoads.forces(state, properties));
        pending = FloatingBodyDynamics.prepare(state, properties, HULL, fluids, GRAVITY, -1.0, loads, dt);
        // The damped state is what the contact step receives before finishSubstep completes the
        // substep.
        return pending.damped();
    }

    @Override
    public void finishSubstep(int substep, ContactSolver.BodyResult contact) {
        // Static and pair friction are combined into one value before being passed on.
        FloatingBodyDynamics.Result result = FloatingBodyDynamics.finish(
                pending, contact.state(), contact.wrench(), contact.forces(),
                contact.staticFrictionW() + contact.pairFrictionW(), collision);
        Vec3d center = result.state().position();
        net.minecraft.world.phys.AABB next = new net.minecraft.world.phys.AABB(
                center.x() - RADIUS_M, center.y() - RADIUS_M, center.z() - RADIUS_M,
                center.x() + RADIUS_M, center.y() + RADIUS_M, center.z() + RADIUS_M);
        // A step that would leave the collected region is rejected. The body keeps its previous
        // pose with zero motion, and later substeps see it as inactive.
        if (!WorldObstacles.contains(region, next)) {
            stop();
            moving = false;
            return;
        }
        // The radiation memory is updated only with accepted states, after the state is replaced.
        state = result.state();
        radiation.record(state, properties(), HULL, Vec3d.Y, result.wetFractions());
        // Radiation loads are counted as drag in the readout.
        for (AppliedForce load : pendingRadiation) dragSum = dragSum.add(load.force());
        for (AppliedForce force : result.forces()) {
            if (force.kind() == AppliedForce.Kind.BUOYANCY) buoyancySum = buoyancySum.add(force.force());
        }
        dragSum = dragSum.add(result.averageDrag().force());
        contactSum = contactSum.add(result.contact().force());
        steps++;
    }

    @Override
    public void correctPose(dev.mcmod.aerocore.api.RigidBodyState corrected) {
        state = corrected;
    }

    @Override
    public void endTick() {
        // Dividing by at least 1 keeps the averages finite when no substep was accepted.
        double n = Math.max(steps, 1);
        double dt = 0.05 / SUBSTEPS;
        dragN = dragSum.scale(1.0 / n);
        buoyancyN = buoyancySum.scale(1.0 / n);
        contactN = contactSum.scale(1.0 / n);
        // Converts the solver center back to the entity's bottom position.
        setPos(state.position().x(), state.position().y() - RADIUS_M, state.position().z());
        // Sampled at the time of the last accepted substep, so the reading matches the final pose.
        entityData.set(WET, (float) sampler
                .sample(centerM(), RADIUS_M, waves.compiled(), waves.stillWaterY(), startTime + steps * dt)
                .fraction());
        publish();
        BodyCollisions.pushOut(this);
    }

    private void stop() {
        // Zeroes linear velocity and angular momentum but keeps position and orientation.
        state = new RigidBodyState(state.position(), Vec3d.ZERO, state.orientation(), Vec3d.ZERO);
    }

    private void publish() {
        Orientation q = state.orientation();
        // Quaternionf takes x, y, z, w in that order, and the client reverses this when rebuilding
        // the Orientation from w, x, y, z.
        entityData.set(ROTATION, new Quaternionf(
                (float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()));
        setDeltaMovement(MinecraftUnits.toBlocksPerTick(state.velocity()));
        hasImpulse = true;
    }

    private Orientation clientRotation = Orientation.IDENTITY;
    private Orientation previousClientRotation = Orientation.IDENTITY;

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        lerpTarget = new Vec3(x, y, z);
        // At least one step prevents the 1 / lerpSteps division in tick from being by zero.
        lerpSteps = Math.max(1, steps);
        setRot(yaw, pitch);
    }

    @Override
    public boolean isPushedByFluid() {
        // Vanilla fluid pushing is off because water forces come only from the physics step.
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
        // Replies only on the server and only for the main hand, so one click sends one message.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            player.sendSystemMessage(diagnostics());
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public Component diagnostics() {
        // Buoyancy's vertical part is listed next to the weight m × 9.80665 for comparison.
        return Component.translatable("command.aerocore.probe.info",
                getId(),
                format(massKg()),
                format(velocityMps().length()),
                format(velocityMps().y()),
                format(angularVelocity().length()),
                format(100.0 * wetFraction()),
                format(buoyancyN.y()),
                format(massKg() * 9.80665),
                format(dragN.length()),
                format(contactN.length()));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putDouble("MassKg", massKg());
        // The owner is written only when set, and loading treats a missing UUID as no owner.
        if (owner != null) tag.putUUID("Owner", owner);
        writeVector(tag, "VelocityMps", velocityMps());
        writeVector(tag, "WindMps", windMps);
        writeVector(tag, "CurrentMps", addedCurrentMps);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing mass falls back to 250 kg. A non-finite mass also falls back, and an
        // out-of-range one is clamped instead of letting configure throw.
        double mass = tag.contains("MassKg") ? tag.getDouble("MassKg") : 250.0;
        configure(Double.isFinite(mass) ? Math.clamp(mass, MIN_MASS_KG, MAX_MASS_KG) : 250.0,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                readVector(tag, "VelocityMps"));
        // These are assigned after configure, which does not touch them.
        windMps = readVector(tag, "WindMps");
        addedCurrentMps = readVector(tag, "CurrentMps");
    }

    private static void writeVector(CompoundTag tag, String key, Vec3d vector) {
        CompoundTag value = new CompoundTag();
        value.putDouble("x", vector.x());
        value.putDouble("y", vector.y());
        value.putDouble("z", vector.z());
        tag.put(key, value);
    }

    private static Vec3d readVector(CompoundTag tag, String key) {
        // A missing key yields an empty compound whose doubles read as 0, giving a zero vector.
        CompoundTag value = tag.getCompound(key);
        double x = value.getDouble("x");
        double y = value.getDouble("y");
        double z = value.getDouble("z");
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return Vec3d.ZERO;
        // Each component is limited to ±100 m/s, so a save holding (250, 0, 0) loads as (100, 0,
        // 0).
        return new Vec3d(Math.clamp(x, -100, 100),
                Math.clamp(y, -100, 100), Math.clamp(z, -100, 100));
    }

    private static String format(double value) {
        // Locale.ROOT always uses a dot as the decimal separator, whatever the default locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
