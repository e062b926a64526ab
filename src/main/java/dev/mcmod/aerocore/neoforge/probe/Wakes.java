package dev.mcmod.aerocore.neoforge.probe;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.BowSpray;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.TestHull;
import dev.mcmod.aerocore.api.UnsteadyWake;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Wakes of moving surface vessels: one {@link UnsteadyWake} per tracked source, stepped
 * once per level tick, normally on a background worker.
 *
 * <h2>Concurrency contract</h2>
 * <ul>
 *   <li><b>Source registry</b>: written by {@link #update} on the ticking thread, read by
 *       {@link #endTick} and the samplers. Guarded by the {@link LevelWakes} monitor.</li>
 *   <li><b>Solvers</b>: advanced only by the jobs {@link #endTick} hands out; readers
 *       take {@link UnsteadyWake.Snapshot}s.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "aerocore")
public final class Wakes {
    /** Grid edge cells. */
    public static final int GRID = 128;
    /** Below this speed over ground (m/s) a ship lays no wake. */
    public static final double MIN_SPEED = 1.0;

    /** Surface elevation (metres) below which a fading wake is declared asleep and its
     *  grid released. */
    private static final double QUIET_ELEVATION = 2e-4;

    /** Ticks a source may be silent before it is treated as gone. */
    private static final int UNSEEN_TICKS = 2;

    /** Worker batches that may be outstanding at once; further ticks skip their steps. */
    private static final int MAX_PENDING = 4;

    /** Fraction of the grid size by which the grid centre is led ahead of a moving source. */
    private static final double LEAD_FRACTION = 0.25;

    /** Fraction of the gap to its target that the lead offset closes each tick. */
    private static final double LEAD_RATE = 1.0 - Math.exp(-1.0 / 60.0);

    /** Block alignment of wake zone centres. */
    private static final int ZONE_GRID = 16;
    /** Step that wake zone radii are rounded up to. */
    private static final int ZONE_STEP = 32;

    /** Density of the water the wakes are solved on. */
    private static final double RHO = FluidState.FRESH_WATER_20C.densityKgPerM3();
    private static final double G = 9.80665;

    /**
     * How a source's wake is shaped: the forcing the solver is driven with, the grid
     * spacing it runs at, and the bow description for the spray.
     */
    public interface Design {
        /** The pressure the solver marches through. */
        UnsteadyWake.Forcing forcing();
        /** Grid spacing in metres. */
        double spacing();
        /** The bow description for this speed. */
        Bow bow(double speed);
        /** White-water width in metres for this speed; zero where the hull does not break. */
        default double whiteWaterWidth(double speed) { return 0.0; }
    }

    /** Where the bow sits ahead of the origin, how wide it is, and the spray it throws. */
    public record Bow(double forwardM, double halfWidthM, BowSpray spray) {
    }

    /** A source laying a wake this tick: origin, unit course, speed, waterline and design. */
    public record Moving(double originX, double originZ, double dirX, double dirZ, double speed, double stillY,
            Design design) {
    }

    /** An entity that describes its own wake. */
    public interface Source {
        Design wakeDesign();

        Vec3d wakeOrigin();

        Vec3d wakeForward();

        Vec3d wakeVelocity();
    }

    /** Forcing of the test hull, built on first use. */
    private static final class ThinShip {
        static final double SPACING = 0.5;
        static final UnsteadyWake.Forcing FORCING;

        static {
            SlenderHull hull = TestHull.HULL;
            SlenderHull.Particulars d = TestHull.model().design();
            FORCING = UnsteadyWake.thinShip((x, depth) -> hull.halfBreadth(x, depth, d.waterlineY()),
                d.xAftM(), d.xForwardM(), d.draftM(), 60, 12, RHO, 7.5398223686155035);
        }
    }

    public static final Design TEST_HULL = new Design() {
        @Override public UnsteadyWake.Forcing forcing() { return ThinShip.FORCING; }
        @Override public double spacing() { return ThinShip.SPACING; }

        @Override public Bow bow(double speed) {
            var d = TestHull.model().design();
            double step = 0.3; // distance aft of the stem at which the flare is measured
            double halfBeam = TestHull.HULL.halfBreadth(d.xForwardM(), 0.0, d.waterlineY());
            double setback = TestHull.HULL.halfBreadth(d.xForwardM() - step, 0.0, d.waterlineY());
            // Angle whose tangent is the change in half-breadth per metre aft of the stem. It is
            // positive where the hull widens aft.
            double turn = Math.atan((setback - halfBeam) / step);
            return new Bow(d.xForwardM(), halfBeam, BowSpray.displacementBow(speed, turn, d.draftM(), G));
        }
    };

    /**
     * A wake design for a slender displacement hull, forced by its waterline breadths.
     */
    public static Design thinShip(SlenderHull hull, SlenderHull.Particulars d) {
        // Twelve cells per hull length, kept within [0.25, 1] m.
        double spacing = Math.clamp(d.lengthM() / 12.0, 0.25, 1.0);
        UnsteadyWake.Forcing forcing = UnsteadyWake.thinShip(
            (x, depth) -> hull.halfBreadth(x, depth, d.waterlineY()),
            d.xAftM(), d.xForwardM(), d.draftM(), 60, 12, RHO,
            3.7699111843077517 / spacing);
        return new Design() {
            @Override public UnsteadyWake.Forcing forcing() { return forcing; }
            @Override public double spacing() { return spacing; }
            @Override public Bow bow(double speed) {
                // A 6 m hull measures the flare 0.3 m aft of the stem, and never less than 0.05 m.
                double step = Math.max(0.05, d.lengthM() / 20.0);
                double halfBeam = hull.halfBreadth(d.xForwardM(), 0.0, d.waterlineY());
                double setback = hull.halfBreadth(d.xForwardM() - step, 0.0, d.waterlineY());
                double turn = Math.atan((setback - halfBeam) / step);
                return new Bow(d.xForwardM(), halfBeam,
                    BowSpray.displacementBow(speed, turn, d.draftM(), G));
            }
        };
    }

    /** A planing craft whose wake is forced by its weight spread evenly over the wetted planform. */
    public static Design planingBoat(double beam, double deadrise, double wettedLength,
            double weightN, double trim) {
        // The floor keeps the pressure below finite when the wetted length is zero or negative.
        double length = Math.max(0.25, wettedLength);
        double halfSpan = beam / 2.0;
        // Weight spread over the wetted rectangle: 5000 N over 2 m by 1.5 m gives about 1667 Pa.
        var forcing = UnsteadyWake.rectangle(weightN / (length * beam), 0.0, length, halfSpan);
        return new Design() {
            @Override public UnsteadyWake.Forcing forcing() { return forcing; }
            @Override public double spacing() { return 0.75; }

            // Breaks across the whole beam once the beam Froude number reaches 1.5.
            @Override public double whiteWaterWidth(double speed) {
                // With a 1.5 m beam, sqrt(G × beam) is about 3.84 m/s, so breaking starts near
                // 5.75 m/s.
                return speed / Math.sqrt(G * beam) >= 1.5 ? beam : 0.0;
            }

            @Override public Bow bow(double speed) {
                // Written negated so that a NaN trim also gives no spray.
                if (!(trim > 0.0)) {
                    return new Bow(length, halfSpan, BowSpray.NONE);
                }
                // where the chines leave the water
                double chine = Math.max(0.0, length - beam * Math.tan(deadrise) / (Math.PI * Math.tan(trim)));
                // Clamped at zero so the bow never lies behind the origin.
                return new Bow(chine, halfSpan, BowSpray.planing(speed, trim, deadrise, G));
            }
        };
    }

    private static final class Tracked {
        Design design;
        UnsteadyWake solver;
        double originX;
        double originZ;
        double dirX = 1;
        double dirZ;
        /**
         * NaN until the source is first found on water.
         */
        double stillY = Double.NaN;
        double velocityX; // metres per second over ground
        double velocityZ;
        double leadX;
        double leadZ; // offset of the grid centre ahead of the origin, chased at LEAD_RATE
        double centreX;
        double centreZ;
        /**
         * Sentinel for a source never yet seen.
         */
        long seen = Long.MIN_VALUE;
        /**
         * Starts asleep so the first job resets the grid around the source.
         */
        boolean asleep = true;
        boolean reported; // the last update found still water under the origin
    }

    private static final class LevelWakes {
        final Map<Integer, Tracked> sources = new HashMap<>();
        volatile List<WaveRegion> zones = List.of();
        /** Largest wake elevation as of the last level tick, so readers can answer
         *  "no wake, nothing to do" before touching the sources map. */
        volatile double maxElevation;
    }

    private static final class Job {
        final UnsteadyWake solver;
        final double centreX;
        final double centreZ;
        final UnsteadyWake.Load load;
        final boolean reset;

        Job(UnsteadyWake solver, double centreX, double centreZ, UnsteadyWake.Load load,
                boolean reset) {
            this.solver = solver;
            this.centreX = centreX;
            this.centreZ = centreZ;
            this.load = load;
            this.reset = reset;
        }
    }

    /**
     * Weak keys let an unloaded level's wakes be collected once nothing else holds the level.
     */
    private static final Map<Level, LevelWakes> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicInteger PENDING = new AtomicInteger();

    private Wakes() {
    }

    private static LevelWakes of(Level level) {
        synchronized (LEVELS) {
            return LEVELS.computeIfAbsent(level, l -> new LevelWakes());
        }
    }

    /**
     * Records one source's position, heading and velocity for this tick. A null velocity
     * is estimated from the origin's movement since the source was last seen.
     */
    public static void update(Level level, int id, Design design, Vec3d origin,
            Vec3d forward, Vec3d velocity) {
        // Non-finite input is dropped before any state changes. A null velocity is allowed and
        // triggers the estimate.
        if (!finite(origin) || !finite(forward) || velocity != null && !finite(velocity)) {
            return;
        }
        double fx = forward.x();
        double fz = forward.z();
        double length = Math.hypot(fx, fz);
        // A heading with no horizontal part skips the whole update, so the source is not marked
        // seen.
        if (length <= 1e-6)
            return;
        LevelWakes wakes = of(level);
        long tick = level.getGameTime();
        // NaN means there is no water under the origin. It is looked up before taking the lock.
        double still = SeaSurface.stillSurface(level, origin.x(), origin.y(), origin.z());
        synchronized (wakes) {
            Tracked s = wakes.sources.get(id);
            if (s == null) {
                // A source is first tracked only when it is found on water.
                if (Double.isNaN(still))
                    // Never seen on water and not on water now: nothing to track.
                    return;
                s = new Tracked();
                s.originX = origin.x();
                s.originZ = origin.z();
                wakes.sources.put(id, s);
            }
            // Without a reported velocity, difference the origin over the ticks since it
            // was last seen and smooth the result.
            final double alpha = 0.3;
            double velX, velZ;
            if (velocity != null) {
                velX = velocity.x();
                velZ = velocity.z();
            } else {
                // The sentinel is tested first because tick minus Long.MIN_VALUE would overflow.
                long elapsed = s.seen == Long.MIN_VALUE ? 0 : tick - s.seen;
                // A tick is 0.05 s, so the displacement since the last sighting is divided by the
                // elapsed seconds: 0.5 m over 2 ticks gives 5 m/s. With nothing elapsed, the
                // previous estimate stands.
                double rawX = elapsed > 0 ? (origin.x() - s.originX) / (elapsed * 0.05) : s.velocityX;
                double rawZ = elapsed > 0 ? (origin.z() - s.originZ) / (elapsed * 0.05) : s.velocityZ;
                // Exponential smoothing with alpha 0.3. Starting from rest with a raw 5 m/s, the
                // estimate reads 1.5 m/s, then 2.55 m/s on the next tick.
                velX = s.velocityX + alpha * (rawX - s.velocityX);
                velZ = s.velocityZ + alpha * (rawZ - s.velocityZ);
            }
            s.velocityX = velX;
            s.velocityZ = velZ;
            s.design = design;
            s.originX = origin.x();
            s.originZ = origin.z();
            s.dirX = fx / length;
            s.dirZ = fz / length;
            if (!Double.isNaN(still))
                s.stillY = still;
            s.seen = tick;
            // A source counts as present only while its latest update found water under the
            // origin. The waterline above is kept from the last time it did.
            s.reported = !Double.isNaN(still);
        }
    }

    private static boolean finite(Vec3d v) {
        return Double.isFinite(v.x()) && Double.isFinite(v.y()) && Double.isFinite(v.z());
    }

    /** Sources laying a wake this tick: recently seen, at least {@link #MIN_SPEED}, with a
     *  design and a waterline. */
    public static List<Moving> moving(Level level) {
        LevelWakes wakes = LEVELS.get(level);
        if (wakes == null)
            return List.of();
        long tick = level.getGameTime();
        List<Moving> result = new ArrayList<>();
        synchronized (wakes) {
            for (var tracked : wakes.sources.values()) {
                double speed = Math.hypot(tracked.velocityX, tracked.velocityZ);
                // Uses the smoothed velocity, so a source reaches MIN_SPEED gradually after a
                // sudden start.
                if (tick - tracked.seen <= UNSEEN_TICKS && speed >= MIN_SPEED && tracked.design != null
                        && !Double.isNaN(tracked.stillY)) {
                    result.add(new Moving(tracked.originX, tracked.originZ, tracked.dirX, tracked.dirZ,
                        speed, tracked.stillY, tracked.design));
                }
            }
        }
        return result;
    }

    /**
     * Adds every wake's contribution at a point to {@code out}, as
     * {@code {elevation, slopeX, slopeZ}}. Source {@code exclude} and sources on a
     * different waterline are skipped.
     */
    public static void sample(Level level, double stillY, double x, double z, int exclude, double[] out) {
        LevelWakes wakes = LEVELS.get(level);
        // The volatile maximum lets a calm level return without taking the lock. It may lag the
        // solvers by up to a tick.
        if (wakes == null || wakes.maxElevation == 0.0)
            return;
        double[] local = new double[3];
        synchronized (wakes) {
            for (var entry : wakes.sources.entrySet()) {
                var tracked = entry.getValue();
                // Waterlines within 0.01 m are treated as the same surface.
                if (entry.getKey() == exclude || tracked.solver == null
                        || Math.abs(tracked.stillY - stillY) > 0.01)
                    continue;
                var snapshot = tracked.solver.snapshot();
                if (snapshot.maxElevation() == 0.0)
                    continue;
                snapshot.sample(x, z, local);
                out[0] += local[0];
                out[1] += local[1];
                out[2] += local[2];
            }
        }
    }

    /** One source's wake, or null when it has none. */
    public static UnsteadyWake.Snapshot snapshot(Level level, int id) {
        LevelWakes wakes = LEVELS.get(level);
        if (wakes == null)
            return null;
        synchronized (wakes) {
            Tracked tracked = wakes.sources.get(id);
            return tracked != null && tracked.solver != null ? tracked.solver.snapshot() : null;
        }
    }

    /** Summed wake elevation at a point; see {@link #sample}. */
    public static double elevation(Level level, double stillY, double x, double z, int exclude) {
        double[] out = new double[3];
        sample(level, stillY, x, z, exclude, out);
        return out[0];
    }

    public static double maxElevation(Level level) {
        LevelWakes wakes = LEVELS.get(level);
        return wakes == null ? 0.0 : wakes.maxElevation;
    }

    /** The finest grid spacing among wakes on this waterline overlapping the box, or
     *  positive infinity when none does. */
    public static double finestSpacing(Level level, double stillY, double minX, double minZ,
            double maxX, double maxZ) {
        LevelWakes wakes = LEVELS.get(level);
        if (wakes == null || wakes.maxElevation == 0.0)
            return Double.POSITIVE_INFINITY;
        double finest = Double.POSITIVE_INFINITY;
        synchronized (wakes) {
            for (var tracked : wakes.sources.values()) {
                if (tracked.solver == null || Math.abs(tracked.stillY - stillY) > 0.01)
                    continue;
                var snapshot = tracked.solver.snapshot();
                double half = snapshot.halfSize();
                if (snapshot.maxElevation() > 0.0
                        && minX < snapshot.centreX() + half && maxX > snapshot.centreX() - half
                        && minZ < snapshot.centreZ() + half && maxZ > snapshot.centreZ() - half)
                    finest = Math.min(finest, tracked.design.spacing());
            }
        }
        return finest;
    }

    public static List<WaveRegion> zones(Level level) {
        LevelWakes wakes = LEVELS.get(level);
        return wakes == null ? List.of() : wakes.zones;
    }

    /**
     * Adds the wakes on the region's waterline to a {@code points × points} grid starting
     * at {@code (x0, z0)} with step {@code s}, indexed {@code i * points + k}.
     */
    public static void addToGrid(Level level, WaveRegion region, double x0, double z0, double s,
            int points, double t, double[] height, double[] slopeX, double[] slopeZ) {
        LevelWakes wakes = LEVELS.get(level);
        if (wakes == null || wakes.maxElevation == 0.0)
            return;
        // The far edge of the grid is (points - 1) × s from its start. For example 17 points at 2
        // m span 32 m.
        double span = (points - 1) * s;
        List<UnsteadyWake.Snapshot> near = new ArrayList<>();
        // Snapshots are gathered under the lock and sampled outside it, keeping the lock short.
        synchronized (wakes) {
            for (var tracked : wakes.sources.values()) {
                if (tracked.solver == null || Math.abs(tracked.stillY - region.stillWaterY()) > 0.01)
                    continue;
                var snapshot = tracked.solver.snapshot();
                double half = snapshot.halfSize();
                if (snapshot.maxElevation() > 0.0
                        && x0 < snapshot.centreX() + half && x0 + span > snapshot.centreX() - half
                        && z0 < snapshot.centreZ() + half && z0 + span > snapshot.centreZ() - half)
                    near.add(snapshot);
            }
        }
        if (near.isEmpty())
            return;
        double[] out = new double[3];
        for (var snapshot : near) {
            for (int i = 0; i < points; i++) {
                for (int k = 0; k < points; k++) {
                    snapshot.sample(x0 + i * s, z0 + k * s, out);
                    if (out[0] != 0.0 || out[1] != 0.0 || out[2] != 0.0) {
                        int p = i * points + k;
                        height[p] += out[0];
                        slopeX[p] += out[1];
                        slopeZ[p] += out[2];
                    }
                }
            }
        }
    }

    private static void endTick(Level level) {
        LevelWakes wakes = LEVELS.get(level);
        if (wakes == null)
            return;
        final long tick = level.getGameTime();
        List<WaveRegion> persistent = SeaSurface.persistentRegions(level);
        final List<WaveRegion> zones = new ArrayList<>();

        List<Job> jobs = new ArrayList<>();
        double maxNow = 0.0;
        synchronized (wakes) {
            for (Iterator<Tracked> iterator = wakes.sources.values().iterator(); iterator.hasNext();) {
                var tracked = iterator.next();
                // Present means seen within UNSEEN_TICKS and last reported on water. An absent
                // source keeps its wake until that wake is calm.
                boolean present = tick - tracked.seen <= UNSEEN_TICKS && tracked.reported;
                var snapshot = tracked.solver == null ? null : tracked.solver.snapshot();
                double maxNowUnderTracked = snapshot == null ? 0.0 : snapshot.maxElevation();
                // Gone and calm: drop the source.
                if ((!present && maxNowUnderTracked < QUIET_ELEVATION)) {
                    iterator.remove();
                    continue;
                }
                maxNow = Math.max(maxNow, maxNowUnderTracked);
                job(tracked, present, maxNowUnderTracked, jobs);
                // A wake outside every persistent wave region gets its own zone, snapped to
                // the block grid.
                if ((snapshot != null && maxNowUnderTracked > 0)) {
                    double reach = snapshot.halfSize() * Math.sqrt(2); // diagonal to a corner
                    if (SeaSurface.regionAt(persistent, snapshot.centreX(), snapshot.centreZ()) == null) {
                        double x = snapshot.centreX();
                        double z = snapshot.centreZ();
                        // The radius is rounded up to a multiple of 32 with a 16 m margin, capped
                        // at 128. A reach of 45.3 gives ceil(61.3 / 32) × 32 = 64.
                        double half = Math.min(128.0,
                            Math.ceil((reach + 16.0) / ZONE_STEP) * ZONE_STEP);
                        // floorDiv rounds towards negative infinity, so x = -3.2 lands in the cell
                        // starting at -16, centred at -8.
                        double cx = Math.floorDiv(Mth.floor(x), ZONE_GRID) * ZONE_GRID + 8.0;
                        double cz = Math.floorDiv(Mth.floor(z), ZONE_GRID) * ZONE_GRID + 8.0;
                        var zone = new WaveRegion(cx, cz, half, tracked.stillY, WaveField.NONE);
                        // Two wakes that snap to an equal zone list it only once.
                        if (!zones.contains(zone))
                            zones.add(zone);
                    }
                }
            }
        }

        // Published after the lock is released. Readers see the volatile fields of the tick that
        // has just ended.
        wakes.maxElevation = maxNow;
        wakes.zones = List.copyOf(zones);

        if (jobs.isEmpty())
            return;
        if (synchronous) {
            run(jobs);
            return;
        }
        // Once MAX_PENDING batches are queued, this tick's jobs are discarded rather than queued.
        // The solvers fall behind game time instead of the queue growing.
        if (PENDING.get() >= MAX_PENDING)
            return; // the worker is behind: skip this tick's steps
        PENDING.incrementAndGet();
        // The worker is single-threaded, so batches run in submission order and a grid's reset
        // always precedes its steps.
        WORKER.execute(() -> {
            try {
                run(jobs);
            } finally {
                // Releases the slot even if the batch throws an Error.
                PENDING.decrementAndGet();
            }
        });
    }

    /** Decides what this tick asks of a source's solver; the solver itself is only
     *  touched by the jobs. */
    private static void job(Tracked tracked, boolean present, double maxNow, List<Job> jobs) {
        Design design = tracked.design;
        if (design == null)
            return;
        double speed = Math.hypot(tracked.velocityX, tracked.velocityZ);
        // This threshold is 0.05 m/s, far below MIN_SPEED. A slowly drifting source keeps its grid
        // while it no longer lays a new wake.
        boolean moving = present && speed > MIN_SPEED * 0.05;
        // A change in design spacing while present needs a new grid. If the source is not moving,
        // the grid is dropped instead.
        if (tracked.solver == null || (present && tracked.solver.spacing() != design.spacing())) {
            if (!moving) {
                tracked.solver = null;
                return;
            }
            tracked.solver = new UnsteadyWake(GRID, design.spacing(), Double.POSITIVE_INFINITY,
                RHO, G, MIN_SPEED * 0.05);
            tracked.asleep = true; // the first job resets the new grid around the source
        }
        // Only a present source that has stopped, is calm and was stepped before gives up its
        // grid. An absent one keeps stepping until endTick drops it.
        if (!moving && !tracked.asleep && maxNow < QUIET_ELEVATION && present) {
            // Stopped and calm: release the grid.
            tracked.solver = null;
            return;
        }
        // The grid centre is led ahead along the velocity, up to LEAD_FRACTION of its size.
        double size = GRID * design.spacing();
        // The lead grows with speed up to 1 m/s. At 0.5 m spacing the grid is 64 m, so the full
        // lead is 16 m, and 8 m at 0.5 m/s.
        double lead = Math.min(1.0, speed);
        double offsetX = speed > 1e-6 ? tracked.velocityX / speed * LEAD_FRACTION * size * lead : 0;
        double offsetZ = speed > 1e-6 ? tracked.velocityZ / speed * LEAD_FRACTION * size * lead : 0;
        // The solver is loaded with the speed along the heading. Sideways drift does not count,
        // and the value is negative when moving astern.
        UnsteadyWake.Load load = (present
            ? new UnsteadyWake.Load(design.forcing(), tracked.originX, tracked.originZ,
                tracked.dirX, tracked.dirZ, tracked.velocityX * tracked.dirX
                    + tracked.velocityZ * tracked.dirZ)
            : null);
        // A fresh or reawakened grid is reset around the origin with no lead. Later steps then
        // move the centre from there.
        if (tracked.asleep) {
            tracked.leadX = 0;
            tracked.leadZ = 0;
            tracked.asleep = false;
            tracked.centreX = tracked.originX;
            tracked.centreZ = tracked.originZ;
            jobs.add(new Job(tracked.solver, tracked.centreX, tracked.centreZ, load, true));
        } else if (present) {
            // LEAD_RATE is about 0.0165, a time constant of 60 ticks. After 3 s roughly 63% of a
            // change in the target lead has been closed, so the grid does not jump when the course
            // changes.
            tracked.leadX += (offsetX - tracked.leadX) * LEAD_RATE;
            tracked.leadZ += (offsetZ - tracked.leadZ) * LEAD_RATE;
            tracked.centreX = tracked.originX + tracked.leadX;
            tracked.centreZ = tracked.originZ + tracked.leadZ;
            jobs.add(new Job(tracked.solver, tracked.centreX, tracked.centreZ, load, false));
        } else {
            // An absent source's wake is stepped unforced at its last centre so it decays in
            // place.
            jobs.add(new Job(tracked.solver, tracked.centreX, tracked.centreZ, null, false));
        }
    }

    private static void run(List<Job> jobs) {
        try {
            // A RuntimeException ends the whole batch, so the remaining jobs in it are not run
            // this tick.
            for (var job : jobs) {
                if (job.reset)
                    job.solver.reset(job.centreX, job.centreZ, job.load);
                else
                    job.solver.step(job.centreX, job.centreZ, job.load);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Wake step failed", e);
        }
    }

    /** When set, wake steps run on the ticking thread instead of the worker. */
    public static volatile boolean synchronous;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AeroCore wakes");
        // Daemon so the worker never keeps the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity instanceof Source source) {
            update(entity.level(), entity.getId(), source.wakeDesign(), source.wakeOrigin(),
                source.wakeForward(), source.wakeVelocity());
        } else if (entity instanceof Boat boat) {
            // Yaw 0 faces +Z, so the heading is (-sin yaw, 0, cos yaw). Boats report no velocity,
            // so update estimates it from their movement.
            double yaw = Math.toRadians(boat.getYRot());
            update(boat.level(), boat.getId(), RowingBoats.wakeDesign(boat),
                new Vec3d(boat.getX(), boat.getY(), boat.getZ()),
                new Vec3d(-Math.sin(yaw), 0.0, Math.cos(yaw)), null);
        }
    }

    @SubscribeEvent
    public static void levelTick(LevelTickEvent.Post event) {
        endTick(event.getLevel());
    }
}
