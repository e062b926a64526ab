package dev.mcmod.aerocore.neoforge.vehicle;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveField;
import dev.mcmod.aerocore.api.WorldBox;
import dev.mcmod.aerocore.api.engine.Fuel;
import dev.mcmod.aerocore.api.ground.Ground;
import dev.mcmod.aerocore.api.vehicle.Coupling;
import dev.mcmod.aerocore.api.vehicle.Json;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.api.vehicle.VehicleDynamics;
import dev.mcmod.aerocore.api.vehicle.VehicleEnvironment;
import dev.mcmod.aerocore.api.vehicle.VehicleState;
import dev.mcmod.aerocore.api.vehicle.WakeSource;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;
import dev.mcmod.aerocore.neoforge.probe.BodyCollisions;
import dev.mcmod.aerocore.neoforge.probe.CoupledBody;
import dev.mcmod.aerocore.neoforge.probe.DebugBody;
import dev.mcmod.aerocore.neoforge.probe.EntityLoads;
import dev.mcmod.aerocore.neoforge.probe.EntityMasses;
import dev.mcmod.aerocore.neoforge.probe.PlatformDebug;
import dev.mcmod.aerocore.neoforge.probe.PlatformEnvironment;
import dev.mcmod.aerocore.neoforge.probe.SolidBody;
import dev.mcmod.aerocore.neoforge.probe.Wakes;
import dev.mcmod.aerocore.neoforge.probe.WaveRegions;
import dev.mcmod.aerocore.neoforge.probe.WorldObstacles;
import dev.mcmod.aerocore.neoforge.probe.WorldWaterSampler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * A vehicle built from parts that solves its own rigid-body physics: the
 * state is authoritative on the server, and the client follows it.
 *
 * <p>The blueprint is what syncs and persists. The compiled {@link Vehicle}
 * and the runtime {@link VehicleState} are derived from it and rebuilt on
 * load.
 */
public class PartVehicle extends Entity implements CoupledBody, SolidBody, DebugBody, Wakes.Source {

    /** Substeps per server tick. */
    public static final int SUBSTEPS = 10;

    /** Seconds per substep. */
    public static final double SUBSTEP = 0.005;
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Gravity at the surface, m/s². */
    private static final Vec3d GRAVITY = Vec3d.Y.scale(-9.80665);
    /** Above this a vehicle is going fast: it sweeps a corridor of boxes
     * instead of one region. */
    public static final double FAST_MPS = 80.0;
    /** At or past this speed the motion is treated as having run away. */
    public static final double MAX_MPS = 30_000.0;
    /** The turn allowance on the corridor, m: what rotation can add to the
     * margin, capped. */
    static final double MAX_TURN_MARGIN = 10.0;
    /** The corridor may never be this many blocks; the motion has run away. */
    static final double MAX_CORRIDOR_BLOCKS = 2.0e6;

    /** Synced blueprint JSON. */
    private static final EntityDataAccessor<String> BLUEPRINT =
            SynchedEntityData.defineId(PartVehicle.class, VehicleRegistry.LONG_TEXT.get());
    /** Body orientation quaternion, for client rendering. */
    private static final EntityDataAccessor<Quaternionf> ROTATION =
            SynchedEntityData.defineId(PartVehicle.class, EntityDataSerializers.QUATERNION);
    /** Server→client telemetry as JSON: controls, rotor speeds, shown values,
     * tanks, velocity and scrape. */
    private static final EntityDataAccessor<String> DISPLAY =
            SynchedEntityData.defineId(PartVehicle.class, VehicleRegistry.LONG_TEXT.get());
    /** The coupling: the leader's entity id and the spec, empty when free. */
    private static final EntityDataAccessor<String> LINK =
            SynchedEntityData.defineId(PartVehicle.class, VehicleRegistry.LONG_TEXT.get());

    /** Wake designs by hull design JSON, least recently used first out,
     * bounded at 32. Synchronised because the warm-up thread and the tick
     * both use it. */
    private static final Map<String, CompletableFuture<Wakes.Design>> WAKES =
            Collections.synchronizedMap(new LinkedHashMap<String, CompletableFuture<Wakes.Design>>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<Wakes.Design>> eldest) {
            // Access order (the third constructor argument) makes each lookup refresh an entry, so
            // adding a 33rd design evicts the one used longest ago, not the oldest inserted.
            return size() > 32;
        }
    });
    /** One daemon thread for part tables and wake designs. */
    private static final ExecutorService WARM_UP = Executors.newSingleThreadExecutor(task -> {
        // One thread runs part tables and wake designs strictly one after another, in the order
        // they were queued.
        var thread = new Thread(task, "AeroCore vehicle warm-up");
        // A daemon thread does not keep the JVM alive when the server stops with builds still
        // queued.
        thread.setDaemon(true);
        return thread;
    });

    private VehicleBlueprint blueprint;
    private Vehicle vehicle;
    /** The vehicle the cached local box was computed for. */
    private Vehicle boxFor;
    private double[] boxLow;
    private double[] boxHigh;
    /** Builds the part tables off-thread; the body does not step until it
     * is done. */
    private CompletableFuture<Void> warm;
    private VehicleState state;


    /** Why the blueprint does not compile, shown to whoever placed it. */
    private String failure;
    /** Why the body stopped: set once, kept until someone resumes it. */
    private String fault;
    /** Held actuator values, by channel. */
    private final Map<String, Double> controls = new LinkedHashMap<>();
    /** Who owns it; not proof of sitting in a seat. */
    private UUID owner;
    /** Debug display mode, 0 to 7. */
    private int debugMode;
    private final PlatformEnvironment environment = new PlatformEnvironment();
    /** The sea under the vehicle this tick. */
    private WaveRegions.Local waves = WaveRegions.Local.CALM;
    private WorldWaterSampler sampler;
    private int seaLevel;
    private double startTime;
    /** The boxes this tick's motion may sweep, and the region around them. */
    private List<AABB> corridor = List.of();
    private AABB region;
    private boolean fast;
    private FloatingBodyDynamics.Collision collision;
    /** Server simulation this tick. */
    private boolean moving;
    /** The substep's prepared dynamics, held until the contact solve
     * finishes it. */
    private VehicleDynamics.Prepared pending;
    /** The pose the tick began with: what the entity and its riders are
     * placed by if the solve throws. */
    private RigidBodyState lastGood;
    /** How far below the seat point a seated rider is placed, m. */
    public static final double SEATED_HIP_M = 0.72;

    private final Set<UUID> seenBy = new HashSet<>();
    /** Loads that entities put on the body this tick. */
    private final EntityLoads entityLoads = new EntityLoads();
    /** The last substep's force list, kept for the debug renderer. */
    private List<AppliedForce> displayForces = List.of();
    private Vec3d forceOrigin = Vec3d.ZERO;
    /** The display JSON last sent, so only changes reach the wire. */
    private String published = "";

    /** Client-side copies of what the server synced. */
    private Orientation clientRotation = Orientation.IDENTITY;
    private Orientation previousClientRotation = Orientation.IDENTITY;
    private final Map<String, Double> clientControls = new LinkedHashMap<>();
    private double[] clientTankKg = new double[0];
    private String[] clientTankFuel = new String[0];
    private double[] clientRotorSpeeds = new double[0];
    private double[] rotorAngles = new double[0];
    private double[] previousRotorAngles = new double[0];
    private double[] syncedShown = new double[0];
    private double[] shown = new double[0];
    private double[] previousShown = new double[0];

    public PartVehicle(EntityType<? extends PartVehicle> type, Level level) {
        super(type, level);
        // The entity's own gravity would move the body a second time on top of the integrator's.
        setNoGravity(true); // the integrator owns gravity
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLUEPRINT, "");
        builder.define(ROTATION, new Quaternionf());
        builder.define(DISPLAY, "{}");
        builder.define(LINK, "");
    }

    // --- lifecycle ------------------------------------------------------------

    /**
     * Places a fresh vehicle body: compiles the blueprint, syncs it to
     * clients and positions the body. Throws if the blueprint does not
     * compile, so a bad design never reaches the tick loop.
     */
    public void setBlueprint(VehicleBlueprint blueprint, Vec3d origin, Orientation q) {
        // Compiling before any field is assigned means a throwing blueprint leaves this entity as
        // it was.
        Vehicle compiled = blueprint.compile();
        this.blueprint = blueprint;
        this.vehicle = compiled;
        this.failure = null;
        this.fault = null;
        this.state = compiled.newState(origin, q, SUBSTEP);
        entityData.set(BLUEPRINT, Json.write(blueprint.toJson()));
        warmUp();
        publish();
    }

    /**
     * Compiles a replacement blueprint without moving a restored body. On the
     * server, a design that no longer compiles is reported by the result and
     * leaves the current vehicle and entity data untouched.
     */
    public boolean replaceBlueprint(VehicleBlueprint next) {
        if (level().isClientSide || blueprint == null || vehicle == null || state == null) {
            return false;
        }
        Vehicle compiled;
        VehicleState kept;
        try {
            // Both the compile and the restyle run before any field changes, so a failure in
            // either keeps the old vehicle, state and synced JSON.
            compiled = next.compile();
            kept = state.restyled(compiled);
        } catch (RuntimeException e) {
            LOGGER.warn("Vehicle {} cannot take the new blueprint: {}", getId(), e.getMessage());
            return false;
        }
        this.blueprint = next;
        this.vehicle = compiled;
        this.state = kept;
        // A substep prepared for the old vehicle must never be finished against the new one.
        this.pending = null;
        entityData.set(BLUEPRINT, Json.write(next.toJson()));
        warmUp();
        publish();
        return true;
    }

    /**
     * Rebuilds the body to a new blueprint and refits every tank to it. Fuel
     * that no longer fits is returned, keyed by fuel; a blueprint that does
     * not compile changes nothing and returns null.
     *
     * @param densityKgPerM3 a fuel's liquid density, by fuel name
     */
    public Map<String, Double> refit(VehicleBlueprint next, ToDoubleFunction<String> densityKgPerM3) {
        if (level().isClientSide || blueprint == null || vehicle == null || state == null) {
            return null;
        }
        Vehicle compiled;
        VehicleState.Refitted r;
        try {
            compiled = next.compile();
            r = state.refitted(compiled, densityKgPerM3);
        } catch (RuntimeException e) {
            LOGGER.warn("Vehicle {} cannot be refitted: {}", getId(), e.getMessage());
            return null;
        }
        // Riders in seats the new design lacks get off.
        List<Entity> riders = getPassengers();
        // Riders are indexed by seat. Walking down from the end lets stopRiding shrink the list
        // without shifting an index still to be visited. With 4 riders and 2 new seats, riders 3
        // and 2 get off.
        for (int k = riders.size() - 1; k >= compiled.seats().size(); k--) {
            riders.get(k).stopRiding();
        }
        // Couplings do not survive a refit.
        uncoupleAll(Couplings.Reason.MOVED);
        this.blueprint = next;
        this.vehicle = compiled;
        this.state = r.state();
        this.failure = null;
        this.fault = null;
        this.pending = null;
        // If the next tick's physics fails, it restarts from the refitted pose, not one from
        // before the refit.
        this.lastGood = state.body();
        this.displayForces = List.of();
        entityData.set(BLUEPRINT, Json.write(next.toJson()));
        warmUp();
        publish();
        return r.spilledKg();
    }

    /**
     * {@link #refit(VehicleBlueprint, ToDoubleFunction)} with each fuel's
     * liquid density from {@link Fuel}, and water's for an unknown fuel.
     */
    public Map<String, Double> refit(VehicleBlueprint next) {
        return refit(next, fuel -> {
            Fuel f = Fuel.byName(fuel);
            return f == null ? 1000.0 : f.liquidDensityKgPerM3();
        });
    }

    /**
     * Moves the body to a pose in one step, uncoupling it first. Returns
     * false on the client or without a body.
     */
    public boolean place(Vec3d origin, Orientation q) {
        if (level().isClientSide || vehicle == null || state == null) {
            return false;
        }
        // A jump would stretch any coupling past its limit, so partners are released first.
        uncoupleAll(Couplings.Reason.MOVED);
        state = state.placed(origin, q);
        pending = null;
        // Resetting the last good pose keeps a failure on the next tick from sending the body back
        // to where it stood before the move.
        lastGood = state.body();
        displayForces = List.of();
        publish();
        return true;
    }

    /** Whether this vehicle builds its part tables off-thread. */
    protected boolean warmsUp() {
        return true;
    }

    /** Schedules the part-table build and the wake design; {@link #ready()}
     * reports when the tables are done. */
    protected void warmUp() {
        if (level().isClientSide || vehicle == null || !warmsUp()) {
            return;
        }
        // The task holds the vehicle current at scheduling time, so a later replacement does not
        // change which tables it builds.
        var it = vehicle;
        // Any earlier warm-up is no longer tracked; readiness follows only the newest one.
        warm = CompletableFuture.runAsync(it::warmUp, WARM_UP);
        wakeDesign();
    }

    // --- The power that is carried --------------------------------------------

    public int tankCount() {
        return vehicle == null ? 0 : vehicle.tanks().size();
    }

    /** Authoritative book on the server, the synced figure on the client. */
    public double tankKg(int tank) {
        if (!level().isClientSide && state != null) {
            return state.tankKg(tank);
        }
        // The synced arrays can be shorter than the tank count until the first display frame
        // arrives, so an out-of-range tank reads as empty.
        return tank < clientTankKg.length ? clientTankKg[tank] : 0.0;
    }

    public String tankFuel(int tank) {
        if (!level().isClientSide && state != null) {
            return state.tankFuel(tank);
        }
        return tank < clientTankFuel.length ? clientTankFuel[tank] : "";
    }

    /** The tank's capacity, fixed by the blocks it came from. */
    public double tankCapacityM3(int tank) {
        return vehicle == null ? 0.0 : vehicle.tanks().get(tank).tank().capacityM3();
    }

    /** Puts fuel on board. Returns what was taken: a tank holding one fuel
     * refuses another. */
    public double refuel(int tank, String fuel, double kg) {
        // Written as !(kg > 0) so that NaN is refused as well as zero and negatives.
        if (state == null || tank < 0 || tank >= tankCount() || !(kg > 0)) {
            return 0.0;
        }
        var have = state.tankFuel(tank);
        // A tank with an empty fuel name takes any fuel; one already holding a fuel takes only
        // that same fuel.
        if (!have.isEmpty() && !have.equals(fuel)) {
            return 0.0;
        }
        var f = Fuel.byName(fuel);
        var before = state.tankKg(tank);
        var after = state.setTank(tank, fuel, before + kg,
                f == null ? 1000.0 : f.liquidDensityKgPerM3());
        publish();
        // The difference is what was actually taken, after the capacity limit in setTank.
        return after - before;
    }

    /** The command's hand: puts the tank exactly here, whatever it held.
     * Returns what the tank holds after, capacity refusing the rest. */
    public double setTank(int tank, String fuel, double kg, double densityKgPerM3) {
        if (state == null || tank < 0 || tank >= tankCount()) {
            return 0.0;
        }
        // A negative amount is clamped to an empty tank.
        var now = state.setTank(tank, fuel, Math.max(0.0, kg), densityKgPerM3);
        publish();
        return now;
    }

    public boolean ready() {
        // With no warm-up scheduled the body is ready. A failed warm-up is not ready, and
        // beginTick turns it into a failure.
        return warm == null || (warm.isDone() && !warm.isCompletedExceptionally());
    }

    public VehicleBlueprint blueprint() {
        return blueprint;
    }

    public Vehicle vehicle() {
        return vehicle;
    }

    public VehicleState vehicleState() {
        return state;
    }

    /** Why this vehicle has no body: its blueprint does not compile. Null
     * when it does. */
    public String failure() {
        return failure;
    }

    /** Why the body stopped; null while it steps. {@link #resume()} clears
     * it. */
    public String fault() {
        return fault;
    }

    public void resume() {
        fault = null;
    }

    /** Sets who owns this body. */
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    /** Holds the actuator values the physics will read next tick; finite
     * values only, and no new channel past 64. */
    public void setControls(Map<String, Double> values) {
        for (var e : values.entrySet()) {
            Double v = e.getValue();
            // Non-finite values never reach the physics. Once 64 channels are held, existing
            // channels still update but new ones are dropped.
            if (v != null && Double.isFinite(v)
                    && (controls.size() < 64 || controls.containsKey(e.getKey()))) {
                controls.put(e.getKey(), v);
            }
        }
    }

    /** Holds one control value. */
    public void setControl(String channel, double value) {
        setControls(Map.of(channel, value));
    }

    public Map<String, Double> controls() {
        return Collections.unmodifiableMap(level().isClientSide ? clientControls : controls);
    }

    /** The first seat drives. */
    public boolean canControl(Player player) {
        // Only the passenger in seat 0 drives.
        return getFirstPassenger() == player;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        seenBy.add(player.getUUID());
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        seenBy.remove(player.getUUID());
    }

    /** Whether this body is being sent to this player. */
    public boolean seenBy(ServerPlayer player) {
        return seenBy.contains(player.getUUID());
    }

    /** Whether something touched the body on its last tick. */
    public boolean touching() {
        return touching;
    }

    /** Whether the default seated controls drive this body. */
    public boolean usesDefaultControls() {
        return true;
    }

    /** The body's velocity in m/s: exact on the server, rebuilt from the
     * synced motion on the client. */
    public Vec3d velocity() {
        if (!level().isClientSide) {
            return state == null ? Vec3d.ZERO : state.body().velocity();
        }
        if (clientVelocity != null) {
            return clientVelocity;
        }
        Vec3 m = getDeltaMovement();
        // Delta movement is in blocks per tick; times 20 ticks per second gives m/s, so 0.5
        // blocks/tick reads as 10 m/s.
        return new Vec3d(m.x * 20.0, m.y * 20.0, m.z * 20.0);
    }

    public VehicleContacts.Scrape scrape() {
        return level().isClientSide ? clientScrape : null;
    }

    public double rotorSpeed(int rotor) {
        if (!level().isClientSide) {
            return state == null ? 0.0 : state.rotorSpeed(rotor);
        }
        return rotor < clientRotorSpeeds.length ? clientRotorSpeeds[rotor] : 0.0;
    }

    /**
     * One value a part shows, by part id and the part's own index: exact on
     * the server, interpolated on the client.
     */
    public double shown(String partId, int i, float partialTick) {
        Vehicle.Installed it = vehicle == null ? null : vehicle.installed(partId);
        if (it == null || i < 0 || i >= it.part().shownValues()) {
            return 0.0;
        }
        if (!level().isClientSide) {
            return state == null ? 0.0 : state.shown(partId, i);
        }
        int k = it.firstShown() + i;
        if (k >= shown.length) {
            return 0.0;
        }
        // The clamp keeps a partial tick outside 0 to 1 from extrapolating past either sample.
        return previousShown[k] + (shown[k] - previousShown[k])
                * Math.clamp(partialTick, 0.0f, 1.0f);
    }

    /**
     * A rotor's blade angle in radians, for animating a model. The client
     * integrates it from the synced rotor speed.
     */
    public double rotorAngle(int rotor, float partialTick) {
        if (rotor >= rotorAngles.length) {
            return 0.0;
        }
        return previousRotorAngles[rotor]
                + (rotorAngles[rotor] - previousRotorAngles[rotor]) * partialTick;
    }

    /**
     * A part instance's summed bound input for one actuator role, so a display
     * can move a part with the controls that move the vehicle. Read from the
     * held controls on the server and the synced ones on the client.
     */
    public double input(String partId, String role) {
        Vehicle.Installed it = vehicle == null ? null : vehicle.installed(partId);
        if (it == null) {
            return 0.0;
        }
        double sum = 0;
        for (var b : it.bindings()) {
            if (b.role().equals(role)) {
                sum += b.offset() + b.scale()
                        * controls().getOrDefault(b.channel(), 0.0);
            }
        }
        return sum;
    }

    /**
     * Where a point in a part's own frame is this frame, placed like the
     * drawn model.
     */
    public Vec3d partPoint(Vehicle.Installed it, Vec3d local, float partialTick) {
        // Part mounts are in vehicle space, but the entity sits at the centre of mass, so the
        // mount is taken relative to it before rotating.
        Vec3d inVehicle = it.mount().position()
                .add(it.rotation().rotate(local))
                .subtract(centerOfMassLocal());
        Vec3 at = getPosition(partialTick);
        return new Vec3d(at.x, at.y, at.z)
                .add(drawnShift(partialTick))
                .add(visualOrientation(partialTick).rotate(inVehicle));
    }

    /** The same transform for a direction. */
    public Vec3d partDirection(Vehicle.Installed it, Vec3d local, float partialTick) {
        return visualOrientation(partialTick).rotate(it.rotation().rotate(local));
    }

    /**
     * Where the hull is this frame, as the model is drawn: interpolated
     * between the two orientations the client has seen.
     */
    public Orientation visualOrientation(float partialTick) {
        return level().isClientSide
                ? previousClientRotation.interpolate(clientRotation,
                        Math.clamp(partialTick, 0.0f, 1.0f))
                : poseOrientation();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!level().isClientSide) {
            return;
        }
        if (BLUEPRINT.equals(key)) {
            compileFromJson(entityData.get(BLUEPRINT));
        }
        if (DISPLAY.equals(key)) {
            readDisplay(entityData.get(DISPLAY));
        }
        if (LINK.equals(key)) {
            readLink(entityData.get(LINK));
        }
    }

    private void readLink(String text) {
        clientLeader = -1;
        clientCoupling = null;
        int space = text.indexOf(' ');
        // With no space, or a space at index 0, there is no leader id, so the link reads as free;
        // this includes the empty string sent for a free body.
        if (space <= 0) {
            return;
        }
        try {
            clientLeader = Integer.parseInt(text.substring(0, space));
            clientCoupling = Coupling.parse(text.substring(space + 1));
        } catch (RuntimeException e) {
            // A link that fails to parse leaves the client fully uncoupled, never with a leader
            // but no spec.
            clientLeader = -1;
            clientCoupling = null;
        }
    }

    private void compileFromJson(String json) {
        if (json.isEmpty()) {
            return;
        }
        try {
            blueprint = VehicleBlueprint.fromJsonText(json);
            vehicle = blueprint.compile();
            failure = null;
            // Every per-rotor and per-shown-value array is resized to the new vehicle, so
            // readDisplay and tick never index past it.
            int rotors = vehicle.rotors().size();
            clientRotorSpeeds = new double[rotors];
            rotorAngles = new double[rotors];
            previousRotorAngles = new double[rotors];
            int values = vehicle.shownValues();
            syncedShown = new double[values];
            shown = new double[values];
            previousShown = new double[values];
            // Start the wake design on the client too.
            wakeDesign();
        } catch (RuntimeException e) {
            // A client with no compiled vehicle draws no parts and returns zeros from the part
            // readers.
            vehicle = null;
            failure = e.getMessage();
            LOGGER.warn("Vehicle {} has a blueprint that does not compile: {}",
                    getId(), e.getMessage());
        }
    }

    private void readDisplay(String json) {
        try {
            // A frame that is not a JSON object throws here, before anything is cleared, and the
            // catch below keeps the previous values.
            var m = (Map<?, ?>) Json.parse(json);
            clientControls.clear();
            if (m.get("c") instanceof Map<?, ?> c) {
                c.forEach((k, v) -> {
                    if (v instanceof Number n) {
                        clientControls.put(String.valueOf(k), n.doubleValue());
                    }
                });
            }
            if (m.get("r") instanceof List<?> r) {
                // Capped at the local array length, so a frame for a larger design cannot overflow
                // the arrays.
                for (int i = 0; i < Math.min(r.size(), clientRotorSpeeds.length); i++) {
                    if (r.get(i) instanceof Number n) {
                        clientRotorSpeeds[i] = n.doubleValue();
                    }
                }
            }
            if (m.get("s") instanceof List<?> v) {
                for (int i = 0; i < Math.min(v.size(), syncedShown.length); i++) {
                    if (v.get(i) instanceof Number n) {
                        syncedShown[i] = n.doubleValue();
                    }
                }
            }
            if (m.get("v") instanceof List<?> v && v.size() == 3 && v.get(0) instanceof Number x
                    && v.get(1) instanceof Number y && v.get(2) instanceof Number z) {
                clientVelocity = new Vec3d(x.doubleValue(), y.doubleValue(), z.doubleValue());
            }
            clientScrape = null;
            // The scrape list is power, slide speed, the contact point's x, y and z relative to
            // the body, material, and an optional body flag, in the order publish writes them. The
            // point is passed first to the record.
            if (m.get("k") instanceof List<?> k && k.size() >= 6) {
                double[] n = new double[k.size()];
                for (int i = 0; i < n.length; i++) {
                    n[i] = k.get(i) instanceof Number x ? x.doubleValue() : 0.0;
                }
                clientScrape = new VehicleContacts.Scrape(
                        new Vec3d(n[2], n[3], n[4]), n[0], n[1],
                        (int) n[5], n.length > 6 && n[6] != 0.0);
            }
            // The tank arrays are replaced whole and sized from the frame. An entry that is not a
            // [kg, fuel] pair reads as 0 kg with an empty fuel name.
            if (m.get("f") instanceof List<?> f) {
                double[] kg = new double[f.size()];
                String[] fuel = new String[f.size()];
                for (int i = 0; i < f.size(); i++) {
                    if (f.get(i) instanceof List<?> t && t.size() == 2
                            && t.get(0) instanceof Number n) {
                        kg[i] = n.doubleValue();
                        fuel[i] = String.valueOf(t.get(1));
                    } else {
                        fuel[i] = "";
                    }
                }
                clientTankKg = kg;
                clientTankFuel = fuel;
            }
        } catch (RuntimeException ignored) {
        }
    }

    // --- ticking --------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Blend toward the synced orientation between updates.
            previousClientRotation = clientRotation;
            var q = entityData.get(ROTATION);
            // A zero quaternion carries no orientation and would break the interpolation, so it is
            // skipped.
            if (q.lengthSquared() > 0) {
                // Moving halfway to the synced orientation each tick leaves 1/8 of the gap after
                // three ticks, which smooths updates that arrive less often than ticks.
                clientRotation = clientRotation.interpolate(new Orientation(q.w, q.x, q.y, q.z), 0.5);
            }
            // Fast bodies are dead-reckoned from the last synced position and
            // velocity; slow ones lerp toward the synced position.
            Vec3d v = velocity();
            // m/s times 0.05 s per tick gives blocks per tick.
            Vec3 motion = new Vec3(v.x() * 0.05, v.y() * 0.05, v.z() * 0.05);
            // On the first client tick, before any lerpTo, the current position is the target. The
            // tick is set one back so dead reckoning advances a full tick at once.
            if (!targetKnown) {
                targetPosition = position();
                targetTick = tickCount - 1;
                targetKnown = true;
            }
            if (motion.length() * 20.0 >= FAST_MPS) {
                // Extrapolates from the last synced position by the ticks since it arrived, so
                // errors do not build up from tick to tick.
                setPos(targetPosition.add(motion.scale(tickCount - targetTick)));
                lerpSteps = 0;
            } else if (lerpSteps > 0) {
                // Moving 1/n of the remaining gap with n counting down lands exactly on the
                // target. With 3 steps the fractions are 1/3, 1/2, then 1.
                setPos(position().lerp(targetPosition, 1.0 / lerpSteps--));
            }
            // Shift the shown values for interpolation toward what the
            // server last sent.
            System.arraycopy(shown, 0, previousShown, 0, shown.length);
            // Both shown arrays were allocated together at the same length, so copying
            // shown.length is in range.
            System.arraycopy(syncedShown, 0, shown, 0, shown.length);
            for (int i = 0; i < rotorAngles.length; i++) {
                previousRotorAngles[i] = rotorAngles[i];
                // rad/s times 0.05 s per tick.
                rotorAngles[i] += clientRotorSpeeds[i] * 0.05;
                // Wrapping shifts the previous angle by the same whole turns,
                // so the interpolation across the boundary turns nothing.
                if (Math.abs(rotorAngles[i]) > 10_000.0) {
                    double wrap = 2.0 * Math.PI * Math.floor(rotorAngles[i] / (2.0 * Math.PI));
                    rotorAngles[i] -= wrap;
                    previousRotorAngles[i] -= wrap;
                }
            }
            // The client rebuilds the vanilla box each tick from the interpolated pose, so picking
            // and pushing match what is drawn.
            setBoundingBox(makeBoundingBox());
            if (vehicle != null) {
                // Keep entities out of the displayed body.
                BodyCollisions.trackClient(this);
                BodyCollisions.pushOut(this);
            }
            return;
        }
        // Removed once well below the world.
        if (getY() < level().getMinBuildHeight() - 64) {
            discard();
        }
    }

    // --- physics body ---------------------------------------------------------
    //
    // The server's solver steps this body through beginTick(), the substeps
    // (prepareSubstep(), finishSubstep()) and endTick().

    @Override
    public Entity entity() {
        return this;
    }

    @Override
    public boolean beginTick(ServerLevel server) {
        // A faulted body stays still until resume() clears the fault.
        if (isRemoved() || vehicle == null || state == null || fault != null) {
            return false;
        }
        // Taken before anything below can throw, so physicsFailed always has a pose from this
        // tick.
        lastGood = state.body();
        // Links are refreshed even while waiting for warm-up, so couplings stay current and are
        // checked for stretch.
        if (leaderId != null || !followers.isEmpty()) {
            links(server);
        }
        if (warm != null && !warm.isDone()) {
            // Not stepping until the part tables are built; sync so clients
            // show where it is.
            publish();
            return false;
        }
        if (warm != null && warm.isCompletedExceptionally()) {
            // handle turns the failure into its text, so the join cannot throw.
            failure = "Part tables could not be built: " + warm.handle((x, e) -> String.valueOf(e)).join();
            LOGGER.error("Vehicle {} stopped: {}", getId(), failure);
            // Dropping the vehicle and state makes every later tick return false at the first
            // check.
            vehicle = null;
            state = null;
            return false;
        }
        sampler = new WorldWaterSampler(server).excludingWakeOf(this.getId());
        seaLevel = server.getChunkSource().getGenerator().getSeaLevel();
        var s = state.body();
        double reach = 0.0;
        // Reach is the farthest sphere surface from the centre of mass.
        for (var c : vehicle.collision()) {
            reach = Math.max(reach, c.centerLocal()
                    .subtract(vehicle.properties().centerOfMassLocal()).length() + c.radiusM());
        }
        // The fastest speed a point on the hull gets from spinning. 2 rad/s with 5 m of reach
        // gives 10 m/s.
        double turning = s.angularVelocity(vehicle.properties()).length() * reach;
        // At most how far any point can move in one 0.05 s tick.
        double travel = (s.velocity().length() + turning) * 0.05;
        fast = s.velocity().length() >= FAST_MPS;
        // Written negated so that NaN speed also throws; the throw goes to the solver's failure
        // path.
        if (!(s.velocity().length() < MAX_MPS)) {
            throw new IllegalStateException(
                    "Speed " + s.velocity().length() + " m/s is beyond any vehicle's");
        }
        if (fast) {
            // Fast: one box per substep along the path, and the chunks
            // ahead held loaded.
            corridor = path(s, turning);
            // Total corridor volume in cubic blocks. It may count overlap between boxes twice.
            double blocks = 0;
            for (var box : corridor) {
                blocks += box.getXsize() * box.getYsize() * box.getZsize();
            }
            if (blocks > MAX_CORRIDOR_BLOCKS) {
                throw new IllegalStateException(
                        "A corridor of " + (long) blocks + " blocks: the motion has run away");
            }
            // The region is the union of all the corridor boxes.
            region = corridor.getFirst();
            for (var box : corridor) {
                region = region.minmax(box);
            }
            // Tickets are asked for before the load check, so chunks ahead start loading even on a
            // tick spent waiting for them.
            keepAhead(server, s);
            for (var box : corridor) {
                if (!loaded(box)) {
                    // A body waiting on chunks still syncs its pose so clients keep drawing it.
                    publish();
                    return false;
                }
            }
            collision = new FloatingBodyDynamics.Collision(
                    vehicle.collision(),
                    WorldObstacles.collect(this, corridor),
                    vehicle.contactMaterial());
        } else {
            // Slow: one region around the body, padded for a tick's travel.
            region = envelope(s.position(), s.orientation()).inflate(2.0 * travel + 1.0);
            corridor = List.of(region);
            if (!loaded(region)) {
                publish();
                return false;
            }
            collision = new FloatingBodyDynamics.Collision(
                    vehicle.collision(),
                    WorldObstacles.collect(this, region),
                    vehicle.contactMaterial());
        }
        // Game ticks times 0.05 s gives simulation seconds.
        startTime = server.getGameTime() * 0.05;
        // The sea at the body's origin for this tick.
        Vec3d origin = vehicle.origin(s);
        waves = WaveRegions.of(server).at(server, origin.x(), origin.z());
        environment.setSea(waves);
        sampler.drifting(waves.region());
        // The per-tick tallies and sample caches start empty each tick.
        entityLoads.beginTick();
        tally.clear();
        // Air and ground samples are cached per tick.
        air.clear();
        if (ground == null) {
            ground = new WorldGround(server);
        }
        ground.clear();
        moving = true;
        return true;
    }

    @Override
    public boolean active() {
        return moving;
    }

    @Override
    public boolean stepsWhereLoaded() {
        // Fast and coupled bodies keep stepping wherever their chunks are loaded, and tickets keep
        // those chunks loaded.
        return state != null
                && (state.body().velocity().length() >= FAST_MPS
                        || leaderId != null || !followers.isEmpty());
    }

    @Override
    public RigidBodyState physicsState() {
        return state.body();
    }

    @Override
    public RigidBodyProperties properties() {
        return vehicle.properties();
    }

    @Override
    public List<CollisionSphere> collisionShape() {
        return collision.shape();
    }

    @Override
    public ContactMaterial contactMaterial() {
        return vehicle.contactMaterial();
    }

    @Override
    public List<WorldBox> staticObstacles() {
        return collision.obstacles();
    }

    @Override
    public AABB physicsEnvelope() {
        return envelope(state.body().position(), state.body().orientation());
    }

    /** Air samples this tick, by block. */
    private final Map<Long, FluidState> air = new HashMap<>();
    private WorldGround ground;

    private FluidState airAt(Vec3d p) {
        long key = BlockPos.asLong((int) Math.floor(p.x()), (int) Math.floor(p.y()),
                (int) Math.floor(p.z()));
        // Samples are cached by block, so every point in a block this tick gets the air from the
        // first point sampled there.
        return air.computeIfAbsent(key, k -> environment.airAt(p, seaLevel).fluid());
    }

    /** One substep's view of the water, air, waves and ground around the body. */
    private VehicleEnvironment environment(double time) {
        WaveField field = waves.waves();
        return new VehicleEnvironment() {
            @Override
            public FloatingBodyDynamics.Contact sphere(Vec3d centre, double radius) {
                // The sea state fixed in beginTick is sampled at this substep's time.
                var c = sampler.sample(centre, radius, waves.compiled(), waves.stillWaterY(), time);
                FluidState air = airAt(centre);
                return new FloatingBodyDynamics.Contact(
                        c.fraction(), c.wetCentroidOffset(),
                        air, environment.waterAt(c.currentMps()),
                        c.pressureFraction(), c.pressureCentroidOffset(), c.accelerationMps2(),
                        // At the surface: neither dry nor fully under.
                        c.fraction() > 0.0 && c.fraction() < 1.0);
            }

            @Override
            public HullDynamics.Water point(Vec3d p) {
                var c = sampler.column(p, waves.compiled(), waves.stillWaterY(), time);
                FluidState air = airAt(p);
                FluidState liquid = environment.waterAt(c.currentMps());
                return new HullDynamics.Water(c.surfaceY(), c.slope(), c.stillY(),
                        c.decayWavenumber(), liquid.velocity(), c.accelerationMps2(),
                        liquid, air);
            }

            @Override
            public WaveField waves() {
                return field;
            }

            @Override
            public Ground ground() {
                return ground == null ? Ground.NONE : ground;
            }
        };
    }

    @Override
    public RigidBodyState prepareSubstep(int index) {
        // Substep k runs k × 0.005 s into the tick.
        double time = startTime + index * SUBSTEP;
        RigidBodyState s = state.body();
        // Updated each substep, so a failure restarts from the last substep that began.
        lastGood = s;
        // Entity loads, and each rider's weight at its seat.
        List<AppliedForce> external = new ArrayList<>(entityLoads.forces(s, vehicle.properties()));
        var riders = getPassengers();
        // Only riders in real seats add weight; any extra passengers are ignored.
        for (int k = 0; k < Math.min(riders.size(), vehicle.seats().size()); k++) {
            double mass = EntityMasses.massKg(riders.get(k));
            // A rider's weight acts at its seat, as a contact load on the body.
            external.add(new AppliedForce(AppliedForce.Kind.CONTACT,
                    s.worldOffset(vehicle.properties(), vehicle.seats().get(k)),
                    GRAVITY.scale(mass)));
        }
        pending = VehicleDynamics.prepare(vehicle, state, environment(time), controls,
                GRAVITY, external, time, SUBSTEP);
        // The prepared step is held in pending until finishSubstep gets the contact result for it.
        return pending.damped();
    }

    private final VehicleContacts.Tally tally = new VehicleContacts.Tally();
    /** Whether the last tick had an impact, so a lasting one is told again
     * only when it grows. */
    private boolean impacting;
    private boolean touched;
    /** Whether anything touched the body last tick. */
    private boolean touching;
    private double toldImpactNs;
    private Vec3d clientVelocity;
    private VehicleContacts.Scrape clientScrape;

    @Override
    public void finishSubstep(int index, ContactSolver.BodyResult contact) {
        RigidBodyState before = state.body();
        if (!contact.touches().isEmpty()) {
            // Contacts are added up over the tick; endTick reads the impact and scrape from the
            // total.
            tally.add(before.position(), contact.touches(), SUBSTEP);
            touched = true;
        }
        VehicleDynamics.Result result = VehicleDynamics.finish(pending, contact.state(),
                contact.wrench(), contact.forces(),
                // Static friction plus the pair friction of the same pass.
                contact.staticFrictionW() + contact.pairFrictionW(),
                collision);
        // World obstacles were collected only inside the corridor, so a pose outside it could have
        // passed through unseen blocks.
        if (!WorldObstacles.contains(corridor, envelope(
                result.state().position(), result.state().orientation()))) {
            // The step left the corridor: hold the body where it was,
            // stopped if it was slow.
            state.setBody(fast ? before : new RigidBodyState(
                    before.position(), Vec3d.ZERO, before.orientation(), Vec3d.ZERO));
            // Clearing moving makes active() false, which stops stepping for the rest of this
            // tick.
            moving = false;
            return;
        }
        forceOrigin = before.position();
        displayForces = result.forces();
    }

    @Override
    public void correctPose(RigidBodyState corrected) {
        state.setBody(corrected);
    }

    @Override
    public void endTick() {
        if (leaderId != null || !followers.isEmpty()) {
            // Coupled bodies hold their own chunk loaded. The path ticket times out after 40
            // ticks, so it is renewed every tick.
            var at = chunkPosition();
            ((ServerLevel) level()).getChunkSource().addRegionTicket(PATH, at, 0, at);
        }
        // Contacts go to the event bus every tick, impacts to tracking players.
        var impact = tally.impact();
        // The scrape is averaged over the 0.05 s tick.
        var scrape = tally.scrape(0.05);
        // Published every tick, even with no contact, so a scrape from last tick is cleared on
        // clients.
        publish(scrape);
        if (impact != null || scrape != null) {
            var event = new VehicleContacts.Contacted(this, impact, scrape);
            NeoForge.EVENT_BUS.post(event);
            if (impact != null) {
                // A lasting impact is sent again only when it doubles.
                boolean tell = !impacting || impact.impulseNs() >= 2.0 * toldImpactNs;
                if (tell) {
                    toldImpactNs = impact.impulseNs();
                    PacketDistributor.sendToPlayersTrackingEntity(this, new VehicleContacts.ImpactPayload(
                            getId(), (float) impact.point().x(), (float) impact.point().y(), (float) impact.point().z(),
                            (float) impact.impulseNs(), (float) impact.approachMps(), (byte) impact.material(),
                            impact.body()));
                }
            }
        }
        // The impact flag and the touch latch move to the next tick; touching then reports this
        // tick's contact.
        impacting = impact != null;
        touching = touched;
        touched = false;
        // Parts the dynamics asked to drop.
        var asked = state.takeJettisons();
        if (!asked.isEmpty()) {
            castOff(asked);
        }
        // Push entities out of the body's new pose.
        BodyCollisions.pushOut(this);
        PlatformDebug.display(this, sampler, startTime);
    }

    @Override
    public void physicsFailed(String phase, RuntimeException error) {
        // Restart from the last good pose, record why, and stop stepping.
        RigidBodyState pose = lastGood != null ? lastGood : state.body();
        // The fault stays until resume(), and it is saved with the entity.
        fault = phase + ": " + error;
        LOGGER.error("Vehicle {} ({}) at {} stopped: its physics failed in {}",
                getId(), blueprint.name(), pose.position(), phase, error);
        // A fresh state is built at the last good pose, so the broken dynamics state is not
        // reused.
        state = vehicle.newState(vehicle.origin(pose), pose.orientation(), SUBSTEP);
        moving = false;
        pending = null;
        displayForces = List.of();
        // Partners cannot be carried by a stopped body, so every coupling ends.
        uncoupleAll(Couplings.Reason.FAULT);
        publish();
    }

    // --- couplings ------------------------------------------------------------

    private UUID leaderId;
    private Coupling coupling;
    /** Where the leader was last seen, to tell an unloaded leader from a
     * missing one. */
    private Vec3d leaderSeen;
    /** Followers by id, with where each was last seen. */
    private final Map<UUID, Vec3d> followers = new LinkedHashMap<>();
    /** Ticks each missing partner has been waited for in loaded chunks. */
    private final Map<UUID, Integer> waited = new HashMap<>();
    private ContactSolver.JointResult lastJoint;
    /** The link word last sent, so only changes reach the wire. */
    private String publishedLink = "";

    /** The leader's entity id and the coupling as last synced. */
    private int clientLeader = -1;
    private Coupling clientCoupling;

    /** Couples a follower behind this vehicle, on the server. */
    public Couplings.Result couple(PartVehicle follower, Coupling how) {
        if (level().isClientSide) {
            throw new IllegalStateException("Couple on the server");
        }
        Objects.requireNonNull(how, "coupling");
        if (follower == this) {
            return Couplings.Result.CYCLE;
        }
        if (follower.level() != level()) {
            return Couplings.Result.OTHER_LEVEL;
        }
        if (!steppable() || !follower.steppable()) {
            return Couplings.Result.NOT_READY;
        }
        if (follower.leaderId != null) {
            return Couplings.Result.ALREADY;
        }
        // The follower must not already lead this vehicle, however far up.
        int k = 0;
        // Walks at most 64 leaders up the chain, so the search ends even if the synced links form
        // a loop.
        for (PartVehicle up = this; up != null && k < 64; up = up.leader(), k++) {
            if (up == follower) {
                return Couplings.Result.CYCLE;
            }
        }
        // The gap is measured between the hitch points in the two current poses.
        double gap = how.geometry(state.body(), vehicle.properties(), follower.state.body(),
                follower.vehicle.properties()).gap().length();
        if (gap > how.captureM()) {
            return Couplings.Result.TOO_FAR;
        }
        // Both sides record the link: the follower keeps the leader's id, and the leader lists the
        // follower with where it was seen.
        follower.leaderId = getUUID();
        follower.coupling = how;
        follower.leaderSeen = state.body().position();
        follower.lastJoint = null;
        followers.put(follower.getUUID(), follower.state.body().position());
        // The follower publishes so clients get its new LINK text.
        follower.publish();
        NeoForge.EVENT_BUS.post(new Couplings.Coupled(this, follower, how));
        return Couplings.Result.OK;
    }

    public boolean uncouple() {
        return uncouple(Couplings.Reason.COMMAND);
    }

    /** Lets go of this vehicle's leader. Returns whether it had one. */
    public boolean uncouple(Couplings.Reason reason) {
        if (level().isClientSide || leaderId == null) {
            return false;
        }
        PartVehicle leader = leader();
        UUID was = leaderId;
        if (leader != null) {
            // An unloaded leader keeps its entry; its next links() drops it once it sees the
            // follower no longer points back.
            leader.followers.remove(getUUID());
        }
        leaderId = null;
        coupling = null;
        leaderSeen = null;
        lastJoint = null;
        waited.remove(was);
        publish();
        // The leader may be null here when it is not loaded; the ids still identify both sides.
        NeoForge.EVENT_BUS.post(new Couplings.Uncoupled(leader, this, was, getUUID(), reason));
        return true;
    }

    /** Lets go of the leader and every follower. */
    public void uncoupleAll(Couplings.Reason reason) {
        if (level().isClientSide) {
            return;
        }
        uncouple(reason);
        // Copied because uncouple removes entries from followers during the loop.
        for (UUID id : List.copyOf(followers.keySet())) {
            PartVehicle f = byId(id);
            // A follower still pointing here ends its side itself, which also removes the entry.
            // Otherwise the entry is stale or the follower is not loaded, and this side ends it.
            if (f != null && getUUID().equals(f.leaderId)) {
                f.uncouple(reason);
                continue;
            }
            followers.remove(id);
            waited.remove(id);
            NeoForge.EVENT_BUS.post(new Couplings.Uncoupled(this, f, getUUID(), id, reason));
        }
    }

    public PartVehicle leader() {
        if (level().isClientSide) {
            // The client knows its leader only by the synced entity id.
            return clientLeader >= 0 && level().getEntity(clientLeader) instanceof PartVehicle p ? p : null;
        }
        return leaderId == null ? null : byId(leaderId);
    }

    /** The followers loaded now. */
    public List<PartVehicle> followers() {
        List<PartVehicle> out = new ArrayList<>();
        for (UUID id : followers.keySet()) {
            PartVehicle f = byId(id);
            if (f != null) {
                out.add(f);
            }
        }
        return out;
    }

    public Coupling coupling() {
        return level().isClientSide ? clientCoupling : coupling;
    }

    public Vec3d couplingForceN() {
        return lastJoint == null ? Vec3d.ZERO : lastJoint.forceN();
    }

    public double articulationRad() {
        return lastJoint == null ? 0.0 : lastJoint.yawRad();
    }

    private boolean steppable() {
        return vehicle != null && state != null && fault == null && ready() && !isRemoved();
    }

    private PartVehicle byId(UUID id) {
        return level() instanceof ServerLevel server && server.getEntity(id) instanceof PartVehicle p ? p : null;
    }

    /** Refreshes where partners were seen, breaks a coupling stretched past
     * 1 m, and takes the forwarded controls from the leader. */
    private void links(ServerLevel server) {
        for (UUID id : List.copyOf(followers.keySet())) {
            PartVehicle f = byId(id);
            if (f == null) {
                continue;
            }
            // A follower that now points at another leader is dropped.
            if (!getUUID().equals(f.leaderId)) {
                followers.remove(id);
                waited.remove(id);
                continue;
            }
            followers.put(id, f.position3());
            waited.remove(id);
        }
        if (leaderId == null) {
            return;
        }
        PartVehicle leader = byId(leaderId);
        if (leader == null) {
            return;
        }
        waited.remove(leaderId);
        leaderSeen = leader.position3();
        // Puts this follower back on the leader's list if the leader has lost the entry.
        leader.followers.putIfAbsent(getUUID(), position3());
        if (coupling == null || leader.state == null || leader.vehicle == null) {
            return;
        }
        double gap = coupling.geometry(leader.state.body(), leader.vehicle.properties(), state.body(),
                vehicle.properties()).gap().length();
        // A joint stretched past 1 m is treated as broken.
        if (gap > 1.0) {
            LOGGER.warn("Vehicle {} came {} m off its leader {}: uncoupled",
                    getId(), gap, leader.getId());
            uncouple(Couplings.Reason.BROKEN);
            return;
        }
        // A forwarded channel the leader does not hold is removed here too, so the follower never
        // keeps an old value.
        for (String channel : coupling.forwarded()) {
            Double value = leader.controls.get(channel);
            if (value != null) {
                controls.put(channel, value);
            } else {
                controls.remove(channel);
            }
        }
    }

    private Vec3d position3() {
        return state != null ? state.body().position() : new Vec3d(getX(), getY(), getZ());
    }

    @Override
    public UUID leaderId() {
        return leaderId;
    }

    @Override
    public Coupling leaderCoupling() {
        return coupling;
    }

    @Override
    public Collection<UUID> followerIds() {
        return followers.keySet();
    }

    @Override
    public void carried(ContactSolver.JointResult joint) {
        this.lastJoint = joint;
    }

    @Override
    public void groupWaits(ServerLevel level, Set<UUID> missing) {
        for (UUID id : missing) {
            Vec3d seen = id.equals(leaderId) ? leaderSeen : followers.get(id);
            // A partner last seen in an unloaded chunk is waiting to load, not gone, so its wait
            // count starts over.
            if (seen != null
                    && !level.hasChunkAt(BlockPos.containing(seen.x(), seen.y(), seen.z()))) {
                // A partner in an unloaded chunk is not missing.
                waited.remove(id);
                continue;
            }
            int ticks = waited.merge(id, 1, Integer::sum);
            // 200 ticks is 10 s at 20 ticks per second.
            if (ticks < 200) {
                continue;
            }
            waited.remove(id);
            if (id.equals(leaderId)) {
                uncouple(Couplings.Reason.REMOVED);
            } else if (followers.remove(id) != null) {
                NeoForge.EVENT_BUS.post(new Couplings.Uncoupled(this,
                        null, getUUID(), id, Couplings.Reason.REMOVED));
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Unloading keeps couplings; any other removal ends them.
        if (!level().isClientSide && reason != RemovalReason.UNLOADED_TO_CHUNK
                && reason != RemovalReason.UNLOADED_WITH_PLAYER) {
            uncoupleAll(Couplings.Reason.REMOVED);
        }
        super.remove(reason);
    }

    /**
     * How far the model is drawn off its own position so that it meets its
     * leader's hitch, on the client. Zero when free, or when the shift would
     * be 1 m or more.
     */
    public Vec3d drawnShift(float partialTick) {
        return drawnShift(partialTick, 0);
    }

    private Vec3d drawnShift(float partialTick, int depth) {
        // A depth past 64 stops the recursion if the synced leaders form a loop.
        if (!level().isClientSide || clientCoupling == null || vehicle == null || depth > 64) {
            return Vec3d.ZERO;
        }
        if (!(level().getEntity(clientLeader) instanceof PartVehicle leader)
                || leader.vehicle == null) {
            return Vec3d.ZERO;
        }
        Vec3 l = leader.getPosition(partialTick);
        Vec3 at = getPosition(partialTick);
        // The hitch is placed by the leader's own drawn pose, its shift
        // included, so a train's shifts add up down the line.
        Vec3d hitch = new Vec3d(l.x, l.y, l.z)
                .add(leader.drawnShift(partialTick, depth + 1))
                .add(leader.visualOrientation(partialTick)
                        .rotate(clientCoupling.leaderPoint().subtract(leader.centerOfMassLocal())));
        Vec3d centre = hitch.subtract(visualOrientation(partialTick)
                .rotate(clientCoupling.followerPoint().subtract(centerOfMassLocal())));
        Vec3d shift = centre.subtract(new Vec3d(at.x, at.y, at.z));
        // A shift of 1 m or more means the two synced poses disagree too much to bridge, so the
        // model is drawn at its own position.
        return shift.length() < 1.0 ? shift : Vec3d.ZERO;
    }

    /** Posted after parts were cast off: the vehicle as it is now, and each
     * dropped part. */
    public static final class Jettisoned extends Event {
        private final PartVehicle vehicle;
        private final List<Dropped> parts;

        /** A dropped part: where it left the hull, its attitude, its velocity
         * (the vehicle's at its mount point) and its tanks' contents by tank
         * name. */
        public record Dropped(VehicleBlueprint.Entry entry,
                Vec3d position, Orientation orientation, Vec3d velocity,
                Map<String, Double> tankKg, Map<String, String> tankFuel) {
        }

        public Jettisoned(PartVehicle vehicle, List<Dropped> parts) {
            this.vehicle = vehicle;
            this.parts = List.copyOf(parts);
        }

        /** The vehicle that lost them, already the body it is now. */
        public PartVehicle vehicle() {
            return vehicle;
        }

        public List<Dropped> parts() {
            return parts;
        }
    }

    /**
     * Drops the named parts: the rest of the blueprint becomes this vehicle,
     * riders in dropped seats get off, and a {@link Jettisoned} event tells
     * where each part went, with what its tanks held.
     *
     * @return whether anything left
     */
    public boolean castOff(Collection<String> ids) {
        if (level().isClientSide || blueprint == null || vehicle == null || state == null
                || ids.isEmpty()) {
            return false;
        }
        VehicleBlueprint.Split split = blueprint.without(ids);
        // None of the ids named an installed part.
        if (split.removed().isEmpty()) {
            return false;
        }
        // Nothing would be left.
        if (split.rest().parts().isEmpty()) {
            return false;
        }
        Vehicle rest;
        try {
            rest = split.rest().compile();
        } catch (RuntimeException e) {
            LOGGER.warn("Vehicle {} cannot cast off {}: {}", getId(), split.removed(), e.getMessage());
            return false;
        }
        RigidBodyState s = state.body();
        RigidBodyProperties p = vehicle.properties();
        Vec3d omega = s.angularVelocity(p);
        // Each dropped part leaves with the velocity of its mount point.
        List<Jettisoned.Dropped> dropped = new ArrayList<>();
        Set<Integer> goneSeats = new HashSet<>();
        int seat = 0;
        // Seats are counted across installed parts in order, each part's seats in turn, and that
        // count is taken as the rider index.
        for (var i : vehicle.installed()) {
            boolean gone = split.removed().contains(i.id());
            for (int k = 0; k < i.part().seats().size(); k++) {
                if (gone) {
                    goneSeats.add(seat);
                }
                seat++;
            }
            if (!gone) {
                continue;
            }
            Vec3d at = s.worldPoint(p, i.mount().position());
            // A point's velocity is v + ω × r. With ω = (0, 1, 0) rad/s and a mount 2 m along x,
            // this adds (0, 0, −2) m/s.
            Vec3d velocity = s.velocity()
                    .add(omega.cross(at.subtract(s.position())));
            Map<String, Double> kg = new LinkedHashMap<>();
            Map<String, String> fuel = new LinkedHashMap<>();
            for (int k = 0; k < vehicle.tanks().size(); k++) {
                var t = vehicle.tanks().get(k);
                // Tanks are matched to the part that installed them.
                if (t.part() == i.index()) {
                    kg.put(t.tank().name(), state.tankKg(k));
                    fuel.put(t.tank().name(), state.tankFuel(k));
                }
            }
            dropped.add(new Jettisoned.Dropped(blueprint.part(i.id()), at,
                    s.orientation().multiply(i.rotation()), velocity, kg, fuel));
        }
        var riders = getPassengers();
        // Walking down from the end keeps stopRiding from shifting lower rider indices.
        for (int k = riders.size() - 1; k >= 0; k--) {
            if (goneSeats.contains(k)) {
                riders.get(k).stopRiding();
            }
        }
        // The separated state is built from the old state before the fields are replaced.
        VehicleState next = state.separate(rest);
        // The rest is warmed up on this thread and warm is cleared, so ready() is true and the
        // body keeps stepping without waiting.
        rest.warmUp();
        this.blueprint = split.rest();
        this.vehicle = rest;
        this.state = next;
        this.warm = null;
        this.pending = null;
        entityData.set(BLUEPRINT, Json.write(blueprint.toJson()));
        publish();
        NeoForge.EVENT_BUS.post(new Jettisoned(this, dropped));
        return true;
    }

    /** One box per substep around the body's ballistic path this tick,
     * padded for turning and for gravity. */
    private List<AABB> path(RigidBodyState s, double turning) {
        AABB here = envelope(s.position(), s.orientation());
        double dt = SUBSTEP;
        double tick = 0.05;
        // Margin is 1 m, plus the turning distance in a tick capped at 10 m, plus g × tick², about
        // 0.025 m. Turning at 100 m/s adds 5 m.
        double margin = 1.0 + Math.min(turning * tick, MAX_TURN_MARGIN)
                + 9.80665 * tick * tick;
        List<AABB> boxes = new ArrayList<>();
        Vec3d from = Vec3d.ZERO;
        // SUBSTEPS × SUBSTEP is 0.05 s, one tick. Box k covers the envelope from the position
        // after substep k−1 to the position after substep k.
        for (int k = 1; k <= SUBSTEPS; k++) {
            double t = k * dt;
            Vec3d to = s.velocity().scale(t).add(GRAVITY.scale(0.5 * t * t));
            boxes.add(here.move(from.x(), from.y(), from.z())
                    .minmax(here.move(to.x(), to.y(), to.z()))
                    .inflate(margin));
            from = to;
        }
        return boxes;
    }

    /** Seconds of motion ahead whose chunks are held loaded by tickets. */
    static final double LOOK_AHEAD_S = 1.0;
    /** The most chunks ticketed ahead in one tick. */
    static final int MAX_AHEAD_CHUNKS = 48;

    private static final TicketType<ChunkPos> PATH =
            TicketType.create("aerocore_vehicle_path", Comparator.comparingLong(ChunkPos::toLong), 40);

    private void keepAhead(ServerLevel server, RigidBodyState s) {
        // Samples every 8 m along the ballistic track, ticketing the chunks
        // under the corners of the body's footprint.
        double speed = s.velocity().length();
        double step = 8.0;
        AABB box = envelope(s.position(), s.orientation());
        // Half the footprint's larger side plus 2 m, so the four corner samples cover the hull.
        double half = Math.max(box.getXsize(), box.getZsize()) / 2.0 + 2.0;
        // One sample per 8 m of the next second's travel, capped at 192. 400 m/s gives 50 samples.
        int samples = (int) Math.min(speed * LOOK_AHEAD_S / step, MAX_AHEAD_CHUNKS * 4.0);
        Set<Long> done = new HashSet<>();
        // Stops once 48 distinct chunks have been ticketed.
        for (int k = 0; k <= samples && done.size() < MAX_AHEAD_CHUNKS; k++) {
            // Time to cover k × 8 m at the current speed. This runs only when fast, so speed is at
            // least 80 m/s and never zero.
            double t = k * step / speed;
            Vec3d at = s.position().add(s.velocity().scale(t)).add(GRAVITY.scale(0.5 * t * t));
            for (int c = 0; c < 4; c++) {
                double x = at.x() + ((c & 1) == 0 ? -half : half);
                double z = at.z() + ((c & 2) == 0 ? -half : half);
                ChunkPos chunk = new ChunkPos(BlockPos.containing(x, at.y(), z));
                if (done.add(chunk.toLong())) {
                    server.getChunkSource().addRegionTicket(PATH, chunk, 0, chunk);
                }
            }
        }
    }

    /** Whether every chunk under the box has its blocks, without waiting a
     * tick for them. */
    private boolean loaded(AABB box) {
        // A level that is not a server level counts as loaded.
        return !(level() instanceof ServerLevel server)
                || server.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ));
    }

    private void publish() {
        publish(null);
    }

    private void publish(VehicleContacts.Scrape scrape) {
        if (state == null) {
            return;
        }
        var s = state.body();
        var q = s.orientation();
        entityData.set(ROTATION, new Quaternionf(
                (float) q.x(), (float) q.y(), (float) q.z(), (float) q.w()));
        setPos(s.position().x(), s.position().y(), s.position().z());
        // Keep the vanilla box around the hull.
        setBoundingBox(envelope(s.position(), q));
        setDeltaMovement(MinecraftUnits.toBlocksPerTick(s.velocity()));
        // Makes the movement change go out to clients this tick.
        hasImpulse = true; // deliver the movement packet to clients
        List<Object> speeds = new ArrayList<>();
        for (int r = 0; r < vehicle.rotors().size(); r++) {
            // Rounded through float, so changes too small for a float do not make a new frame.
            speeds.add((double) (float) state.rotorSpeed(r));
        }
        var display = new LinkedHashMap<String, Object>();
        display.put("c", new LinkedHashMap<>(controls));
        display.put("r", speeds);
        double[] values = state.shownValues();
        if (values.length > 0) {
            List<Object> list = new ArrayList<>();
            for (double v : values) {
                // Four decimals.
                list.add(Math.rint(v * 10_000) / 10_000.0);
            }
            display.put("s", list);
        }
        if (!vehicle.tanks().isEmpty()) {
            // Tank contents, kg to a tenth, with the fuel.
            List<Object> tanks = new ArrayList<>();
            for (int k = 0; k < vehicle.tanks().size(); k++) {
                tanks.add(List.of(Math.rint(state.tankKg(k) * 10.0) / 10.0, state.tankFuel(k)));
            }
            display.put("f", tanks);
        }
        // Velocity to a fiftieth of a m/s.
        var v = s.velocity();
        // 12.345 m/s becomes 12.34, since rint(617.25) is 617.
        display.put("v", List.of(Math.rint(v.x() * 50) / 50.0, Math.rint(v.y() * 50) / 50.0,
                Math.rint(v.z() * 50) / 50.0));
        if (scrape != null) {
            // Power, slide speed, point relative to the body, material and
            // whether it was against another body.
            var at = scrape.point().subtract(s.position());
            display.put("k", List.of(Math.rint(scrape.powerW()), Math.rint(scrape.slideMps() * 10) / 10.0,
                    Math.rint(at.x() * 10) / 10.0, Math.rint(at.y() * 10) / 10.0, Math.rint(at.z() * 10) / 10.0,
                    scrape.material(), scrape.body() ? 1 : 0));
        }
        // An unchanged frame is not sent again.
        String text = Json.write(display);
        // Comparing with the last text sent keeps unchanged frames off the wire.
        if (!text.equals(published)) {
            published = text;
            entityData.set(DISPLAY, text);
        }
        // The leader's entity id and the coupling spec.
        PartVehicle leader = coupling == null ? null : leader();
        String link = leader == null ? ""
                : leader.getId() + " " + coupling.write();
        if (!link.equals(publishedLink)) {
            publishedLink = link;
            entityData.set(LINK, link);
        }
    }

    // --- solid body pose ------------------------------------------------------

    @Override
    public Vec3d poseCenter() {
        return !level().isClientSide && state != null
                ? state.body().position()
                : new Vec3d(getX(), getY(), getZ());
    }

    @Override
    public Orientation poseOrientation() {
        return !level().isClientSide && state != null
                ? state.body().orientation()
                : clientRotation;
    }

    @Override
    public Vec3d centerOfMassLocal() {
        return vehicle == null ? Vec3d.ZERO : vehicle.properties().centerOfMassLocal();
    }

    /** Solid boxes in vehicle space: the deck. */
    @Override
    public List<WorldBox> solidBoxesLocal() {
        return vehicle == null ? List.of() : vehicle.deck();
    }

    @Override
    public Vec3d velocityAt(Vec3d point) {
        if (level().isClientSide || state == null) {
            return Vec3d.ZERO;
        }
        RigidBodyState s = state.body();
        return s.velocity().add(s.angularVelocity(vehicle.properties())
                .cross(point.subtract(s.position())));
    }

    @Override
    public void addEntityLoad(Vec3d localPoint, Vec3d worldForce) {
        if (level().isClientSide) {
            return;
        }
        entityLoads.add(localPoint, worldForce);
    }

    // --- geometry -------------------------------------------------------------

    @Override
    protected AABB makeBoundingBox() {
        if (vehicle == null) {
            return new AABB(getX() - 0.5, getY() - 0.5, getZ() - 0.5,
                    getX() + 0.5, getY() + 0.5, getZ() + 0.5);
        }
        return envelope(new Vec3d(getX(), getY(), getZ()), poseOrientation());
    }

    /**
     * The world box around the collision spheres and the deck, with the body's
     * centre of mass at a position and turned to an orientation; a unit box
     * when the vehicle has neither.
     */
    public AABB envelope(Vec3d position, Orientation q) {
        // Cached by vehicle identity; any replacement of the vehicle recomputes the local box.
        if (boxFor != vehicle) {
            double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (var c : vehicle.collision()) {
                Vec3d v = c.centerLocal();
                double[] xyz = {v.x(), v.y(), v.z()};
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], xyz[k] - c.radiusM());
                    hi[k] = Math.max(hi[k], xyz[k] + c.radiusM());
                }
            }
            // The deck's boxes count too.
            for (var b : vehicle.deck()) {
                double[] mn = {b.min().x(), b.min().y(), b.min().z()};
                double[] mx = {b.max().x(), b.max().y(), b.max().z()};
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], mn[k]);
                    hi[k] = Math.max(hi[k], mx[k]);
                }
            }
            boxLow = lo;
            boxHigh = hi;
            boxFor = vehicle;
        }
        double[] lo = boxLow, hi = boxHigh;
        // With no spheres and no deck, the low bound is still above the high one, so a unit box is
        // used.
        if (lo[0] > hi[0]) {
            return new AABB(position.x() - 0.5, position.y() - 0.5, position.z() - 0.5,
                    position.x() + 0.5, position.y() + 0.5, position.z() + 0.5);
        }
        Vec3d com = vehicle.properties().centerOfMassLocal();
        AABB result = null;
        // The world box encloses all eight rotated corners of the local box, so when turned it can
        // be larger than the hull.
        for (int corner = 0; corner < 8; corner++) {
            Vec3d local = new Vec3d(
                    (corner & 1) == 0 ? lo[0] : hi[0],
                    (corner & 2) == 0 ? lo[1] : hi[1],
                    (corner & 4) == 0 ? lo[2] : hi[2]);
            // The body position is the centre of mass, so corners are taken relative to it before
            // rotating.
            Vec3d w = position.add(q.rotate(local.subtract(com)));
            AABB a = new AABB(w.x(), w.y(), w.z(), w.x(), w.y(), w.z());
            result = result == null ? a : result.minmax(a);
        }
        return result;
    }

    // --- client motion --------------------------------------------------------

    /** The last synced position, and the tick it arrived. */
    private Vec3 targetPosition = Vec3.ZERO;

    private int lerpSteps;

    private int targetTick;
    private boolean targetKnown;

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        targetPosition = new Vec3(x, y, z);
        // At least one step, so the lerp fraction 1/lerpSteps never divides by zero.
        lerpSteps = Math.max(1, steps);
        // Where this sample put the body, so extrapolation starts from the
        // last synced position.
        targetTick = tickCount;
        targetKnown = true;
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
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    // --- riders ---------------------------------------------------------------

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return vehicle != null && getPassengers().size() < vehicle.seats().size();
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction move) {
        int index = getPassengers().indexOf(passenger);
        if (vehicle == null || index < 0 || index >= vehicle.seats().size()) {
            super.positionRider(passenger, move);
            return;
        }
        Vec3d seat = vehicle.seats().get(index);
        // The rider's origin sits this far below the seat point.
        Vec3d local = seat.subtract(new Vec3d(0, SEATED_HIP_M, 0));
        Vec3d w = toWorld(local);
        move.accept(passenger, w.x(), w.y(), w.z());
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player.isSecondaryUseActive()) {
            // Sneak-use reports the vehicle to the player.
            if (!level().isClientSide && player instanceof ServerPlayer sp) {
                VehicleCommands.report(sp.createCommandSourceStack(), this);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!canAddPassenger(player)) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide) {
            player.startRiding(this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** Each part's design JSON, weakly keyed by the part, so it is written
     * once and can key {@link #WAKES}. */
    private static final Map<Part, String> WAKE_KEYS = new WeakHashMap<>();

    @Override
    public Wakes.Design wakeDesign() {
        if (vehicle == null) {
            return null;
        }
        for (var it : vehicle.installed()) {
            var w = it.part().wake();
            if (w instanceof WakeSource.ThinShip ship) {
                String key;
                var design = it.part().design();
                // WeakHashMap is not thread-safe, so access is locked. An entry goes away once its
                // part is no longer reachable.
                synchronized (WAKE_KEYS) {
                    key = WAKE_KEYS.computeIfAbsent(it.part(), p -> Json.write(p.design().toJson()));
                }
                // One wake design per hull design, built off-thread; none
                // until it is ready.
                return WAKES.computeIfAbsent(key, k ->
                        CompletableFuture.supplyAsync(() -> {
                            var hull = ship.hull();
                            return Wakes.thinShip(hull, hull.particulars(hull.waterlineFor(ship.designVolumeM3())));
                        }, WARM_UP).exceptionally(error -> {
                            LOGGER.warn("No wake for hull design {}: {}", design.name(), error.toString());
                            return null;
                        })).getNow(null);
            }
            if (w instanceof WakeSource.Planing planing) {
                // Trim from the part's forward axis; wetted length from the
                // part's own diagnostics.
                Vec3d ahead = poseOrientation().rotate(it.rotation().rotate(Vec3d.X));
                // The forward axis's vertical part gives the pitch. The clamp keeps rounding past
                // ±1 from making asin NaN.
                double trim = Math.asin(Math.clamp(ahead.y(), -1.0, 1.0));
                double wetted = 0;
                if (state != null) {
                    var d = state.diagnostics().get(it.id());
                    if (d != null) {
                        wetted = d.getOrDefault(planing.wettedLengthDiagnostic(), 0.0);
                    }
                }
                return Wakes.planingBoat(planing.chineBeamM(), planing.deadriseRad(), wetted,
                        vehicle.properties().massKg() * 9.80665, trim);
            }
        }
        return null;
    }

    /** The first part that makes a wake. */
    private Vehicle.Installed wakePart() {
        for (var it : vehicle.installed()) {
            if (it.part().wake() != null) {
                return it;
            }
        }
        return null;
    }

    @Override
    public Vec3d wakeOrigin() {
        Vehicle.Installed it = vehicle == null ? null : wakePart();
        return toWorld(it == null ? Vec3d.ZERO : it.mount().position());
    }

    @Override
    public Vec3d wakeForward() {
        Vehicle.Installed it = vehicle == null ? null : wakePart();
        return poseOrientation().rotate(it == null ? Vec3d.X : it.rotation().rotate(Vec3d.X));
    }

    @Override
    public Vec3d wakeVelocity() {
        return !level().isClientSide && state != null
                ? state.body().velocity()
                : new Vec3d(getX() - xo, getY() - yo, getZ() - zo).scale(20.0);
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
        return state == null ? new Vec3d(getX(), getY(), getZ()) : vehicle.origin(state.body());
    }

    @Override
    public double bodyTemperatureCelsius() {
        return Double.NaN;
    }

    @Override
    public PlatformEnvironment environment() {
        return environment;
    }

    // --- persistence (the blueprint survives the relog) -------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        // With no compiled blueprint, the synced text is saved, so a design that does not compile
        // is kept.
        String json = blueprint != null ? Json.write(blueprint.toJson())
                : entityData.get(BLUEPRINT);
        // NBT strings carry a two-byte length that a large design can exceed; a byte array has no
        // such limit.
        tag.putByteArray("Blueprint", json.getBytes(StandardCharsets.UTF_8));
        if (state != null) {
            tag.putString("State", Json.write(state.toJson()));
        }
        if (fault != null) {
            tag.putString("Fault", fault);
        }
        var c = new CompoundTag();
        controls.forEach(c::putDouble);
        tag.put("Controls", c);
        if (leaderId != null && coupling != null) {
            // With no seen position the tag has no X, and reading it back gives null.
            var link = place(leaderSeen);
            link.putUUID("Leader", leaderId);
            link.putString("Spec", coupling.write());
            tag.put("Coupling", link);
        }
        if (!followers.isEmpty()) {
            var towing = new ListTag();
            followers.forEach((id, seen) -> {
                var f = place(seen);
                f.putUUID("Id", id);
                towing.add(f);
            });
            tag.put("Towing", towing);
        }
    }

    private static CompoundTag place(Vec3d at) {
        var t = new CompoundTag();
        if (at != null) {
            t.putDouble("X", at.x());
            t.putDouble("Y", at.y());
            t.putDouble("Z", at.z());
        }
        return t;
    }

    private static Vec3d place(CompoundTag t) {
        // No X key means no position was saved.
        return t.contains("X") ? new Vec3d(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")) : null;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        fault = tag.contains("Fault") ? tag.getString("Fault") : null;
        String json = new String(tag.getByteArray("Blueprint"), StandardCharsets.UTF_8);
        controls.clear();
        var c = tag.getCompound("Controls");
        for (String key : c.getAllKeys()) {
            controls.put(key, c.getDouble(key));
        }
        // Coupling fields are reset first so nothing is kept from before the load.
        leaderId = null;
        coupling = null;
        leaderSeen = null;
        followers.clear();
        if (tag.contains("Coupling")) {
            var link = tag.getCompound("Coupling");
            try {
                // The spec is parsed before the leader id is set, so a failure in either leaves
                // the body uncoupled.
                coupling = Coupling.parse(link.getString("Spec"));
                leaderId = link.getUUID("Leader");
                leaderSeen = place(link);
            } catch (RuntimeException e) {
                coupling = null;
                LOGGER.warn("Vehicle at {} has a coupling that cannot be read: {}",
                        blockPosition(), e.getMessage());
            }
        }
        // Type 10 is the compound tag; entries without an Id are skipped.
        for (var t : tag.getList("Towing", 10)) {
            var f = (CompoundTag) t;
            if (f.hasUUID("Id")) {
                followers.put(f.getUUID("Id"), place(f));
            }
        }
        // An entity saved with no blueprint loads with no body and no failure.
        if (json.isEmpty()) {
            return;
        }
        // Set before compiling, so clients still get the design and report their own failure if it
        // does not compile.
        entityData.set(BLUEPRINT, json);
        try {
            blueprint = VehicleBlueprint.fromJsonText(json);
            vehicle = blueprint.compile();
            failure = null;
            Vec3d origin = new Vec3d(getX(), getY(), getZ());
            state = tag.contains("State")
                    ? VehicleState.fromJson(vehicle, Json.parse(tag.getString("State")), SUBSTEP)
                    : vehicle.newState(origin, Orientation.IDENTITY, SUBSTEP);
            warmUp();
            publish();
        } catch (RuntimeException e) {
            // The entity stays, without a body, and says why.
            blueprint = null;
            vehicle = null;
            state = null;
            failure = e.getMessage();
            LOGGER.warn("Vehicle at {} keeps a blueprint that does not compile: {}",
                    blockPosition(), e.getMessage());
        }
    }
}
