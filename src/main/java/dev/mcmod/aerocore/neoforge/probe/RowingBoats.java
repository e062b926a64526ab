package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.BowSpray;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Rowboat;
import dev.mcmod.aerocore.api.UnsteadyWake;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveRadiation;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;
import dev.mcmod.aerocore.neoforge.mixin.BoatAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rowboat physics for vanilla boats: floats them on wave regions, wakes and block water, drives
 * them from the paddle inputs, and keeps pitch and roll for rendering.
 *
 * <p>Server and client run the same {@link #step} on the water and riders each side sees.
 */
public final class RowingBoats {

    /**
     * Used by other classes. Nothing in this file reads it.
     */
    public static final float PADDLE_STEP = 0.12566371F;

    private static final double RHO = FluidState.FRESH_WATER_20C.densityKgPerM3();
    /**
     * One game tick in seconds (20 ticks per second). Per-tick motion is divided by this to get a
     * rate, so a 0.01 change per tick is 0.2 per second.
     */
    private static final double DT = 0.05;

    private static final double SEATED_INERTIA = 5.5; // kg·m², seated rider.
    private static final int SLEEP_TICKS = 40;        // two seconds of still water before resting.

    /** Per-boat rowing state. */
    private static final class Physics {
        double pitch, roll;
        double pitchRate, rollRate, yawRate;
        /** {@code pitch}/{@code roll} as of the previous tick, for the interpolated view. */
        double prevPitch, prevRoll;
        /** Hull velocity in m/s, carried between ticks. */
        Vec3d velocity;
        /** The motion our step wrote last tick. A change in the boat's <i>actual</i> motion comes
         *  from outside—terrain, collisions, riders—and arrives as new momentum. */
        Vec3 expected = Vec3.ZERO;
        /** The hull's radiation memory, persisted because it is state, not velocity. */
        WaveRadiation.Memory memory;
        int quiet;
        boolean asleep; // resting in still water.
        /** Whether this tick's motion came from {@link #step} (else vanilla owns the boat). */
        boolean simulated;
        Rowboat.Result last;
    }

    /** Server and client keep independent states, so an integrated server and its client never
     *  share one. */
    private static final Map<Boat, Physics> SERVER_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Weak keys let a boat's state go when the boat itself is dropped. The map is wrapped because
     * it is read from several entry points.
     */
    private static final Map<Boat, Physics> CLIENT_STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<Boat, Physics> states(Boat boat) {
        return boat.level().isClientSide ? CLIENT_STATES : SERVER_STATES;
    }

    private RowingBoats() {}

    private static Physics physics(Boat boat) {
        // Only the first lookup creates state. Velocity starts from the boat's current motion.
        return states(boat).computeIfAbsent(boat, b -> {
            Physics p = new Physics();
            p.velocity = MinecraftUnits.toMetersPerSecond(b.getDeltaMovement());
            return p;
        });
    }

    // ---- the boat -----------------------------------------------------------------------

    /** Riders load the boat—seated riders at the thwart, others standing in the hull. */
    static List<Rowboat.Passenger> passengers(Boat boat) {
        List<Entity> riders = boat.getPassengers();
        List<Rowboat.Passenger> list = new ArrayList<>();
        for (int i = 0; i < riders.size(); i++) {
            Entity e = riders.get(i);
            // A lone rider sits at the centre. With two or more, the first rider sits 0.2 forward
            // and every later one sits 0.6 aft.
            double forward = riders.size() > 1 ? i == 0 ? 0.2 : -0.6 : 0.0;
            if (riders.size() > 1 && e instanceof Animal) forward += 0.2; // animals sit further forward
            double mass = EntityMasses.massKg(e);
            if (seated(e)) {
                list.add(new Rowboat.Passenger(mass, forward, 0.4875, SEATED_INERTIA));
            } else {
                double w = e.getBbWidth(), h = e.getBbHeight();
                // A standing rider's centre is half its height above 0.1875. Its inertia is that
                // of a uniform w×h box, m(w²+h²)/12. For example, 30 kg at 0.9 × 1.4 gives
                // 30·2.77/12 ≈ 6.9 kg·m².
                list.add(new Rowboat.Passenger(mass, forward, 0.1875 + h / 2.0,
                        mass * (w * w + h * h) / 12.0));
            }
        }
        return list;
    }

    /** Who sits rather than stands. */
    private static boolean seated(Entity e) {
        return e instanceof Player
                || e instanceof AbstractVillager
                || e instanceof AbstractIllager
                || e instanceof Zombie
                || e instanceof AbstractSkeleton
                || e instanceof AbstractPiglin
                || e instanceof Witch;
    }

    public static double draft(Boat boat) {
        double draft = Rowboat.draft(Rowboat.mass(passengers(boat)).massKg(), RHO);
        // Falls back to 0.5625 when the loaded draft comes out NaN.
        return Double.isNaN(draft) ? 0.5625 : draft;
    }

    /**
     * The boat's wake source design for {@link Wakes}: the hull forcing at its loaded draft, and
     * a displacement bow wave from {@link BowSpray#displacementBow}.
     */
    public static Wakes.Design wakeDesign(Boat boat) {
        double draft = draft(boat);
        UnsteadyWake.Forcing forcing = Rowboat.wakeForcing(draft, RHO);
        return new Wakes.Design() {
            @Override public UnsteadyWake.Forcing forcing() {
                return forcing;
            }

            @Override public double spacing() {
                return 0.25;
            }

            @Override public Wakes.Bow bow(double speed) {
                // Uses a bow half-angle of π/2 and standard gravity.
                return new Wakes.Bow(1.0, 0.625,
                        BowSpray.displacementBow(speed, Math.PI / 2.0, draft, 9.80665));
            }
        };
    }

    // ---- the world ----------------------------------------------------------------------

    /** The water the hull floats on: the governing wave region plus other boats' wakes, or the
     *  block water surface where no region governs. See {@link SeaSurface}. */
    private static Rowboat.Water water(Boat boat) {
        Level level = boat.level();
        double t = SeaSurface.time(level);
        double bottom = boat.getY();
        int id = boat.getId();
        // These buffers are shared by every sample call on this instance, so sample does not
        // allocate.
        double[] wake = new double[3];
        double[] sea = new double[3];
        return new Rowboat.Water() {
            @Override public void sample(double x, double z, double[] out) {
                // Regions are searched from one block below the hull bottom to 0.5625 above it.
                // The same band is used in air() and floatBoat.
                var region = SeaSurface.governing(level, x, z, bottom - 1.0, bottom + 0.5625);
                if (region != null) {
                    region.surface(x, z, t, sea);
                    double eta = sea[0], sx = sea[1], sz = sea[2];

                    // The wake buffer is cleared first because it keeps the previous call's
                    // values.
                    wake[0] = wake[1] = wake[2] = 0.0;
                    Wakes.sample(level, region.stillWaterY(), x, z, id, wake);
                    // Height is still water plus the wave elevation plus other boats' wakes. The
                    // two gradient terms add the same way.
                    out[0] = region.stillWaterY() + eta + wake[0];
                    out[1] = sx + wake[1];
                    out[2] = sz + wake[2];
                } else {
                    // NaN when no block water is in reach, which floatBoat treats as no water.
                    // Block water has zero slope.
                    out[0] = vanillaSurface(level, x, z, bottom);
                    out[1] = out[2] = 0.0;
                }
            }
            @Override public Vec3d velocity(double x, double z) {
                var region = SeaSurface.governing(level, x, z, bottom - 1.0, bottom + 0.5625);
                if (region == null) return Vec3d.ZERO;
                return SeaSurface.waterVelocity(level, region, x, bottom, z,
                        SeaSurface.surfaceY(level, region, x, z, t, id), t);
            }
        };
    }

    /** The top of the block water under {@code (x, z)} near the hull, or NaN if there is none. */
    private static double vanillaSurface(Level level,
            double x, double z, double bottom) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // Scans from one block above the hull top down to one block below its bottom, and the
        // first water from the top wins. For example, bottom 62.3 scans y = 63 down to 61.
        int top = Mth.floor(bottom + 0.5625 + 1.0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= Mth.floor(bottom - 1.0); y--) {
            pos.set(bx, y, bz);
            net.minecraft.world.level.material.FluidState fluid = level.getFluidState(pos);
            if (fluid.is(FluidTags.WATER)) return y + fluid.getHeight(level, pos);
        }
        return Double.NaN;
    }

    private static Rowboat.Air air(Boat boat) {
        Level level = boat.level();
        double t = SeaSurface.time(level);
        var region = SeaSurface.governing(level, boat.getX(), boat.getZ(),
                boat.getY() - 1.0, boat.getY() + 0.5625);
        if (region != null) {
            return new Rowboat.Air(region.meanWind(level, boat.getX(), boat.getZ()),
                    region.gust(level, boat.getX(), boat.getZ(), t), Rowboat.Air.CALM.density());
        }
        // Outside regions, wind is taken at the conventional 10 m height above the loaded
        // waterline.
        double waterline = boat.getY() + draft(boat);
        return new Rowboat.Air(WorldWind.mean(level, boat.getX(), waterline + 10.0, boat.getZ()),
                WorldWind.gust(level, boat.getX(), waterline + 10.0, boat.getZ(), t), Rowboat.Air.CALM.density());
    }

    /** The hull's own wave as recorded by {@link Wakes}, or no wake if none is recorded. */
    private static Rowboat.Water ownWake(Boat boat) {
        UnsteadyWake.Snapshot snap = Wakes.snapshot(boat.level(), boat.getId());
        // With no recorded snapshot, a single shared all-zero wake is used.
        if (snap == null) return NO_WAKE;
        return new Rowboat.Water() {
            @Override public void sample(double x, double z, double[] out) {
                snap.sample(x, z, out);
            }
            @Override public Vec3d velocity(double x, double z) {
                return Vec3d.ZERO;
            }
        };
    }

    private static final Rowboat.Water NO_WAKE = new Rowboat.Water() {
        @Override public void sample(double x, double z, double[] out) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
        }
        @Override public Vec3d velocity(double x, double z) {
            return Vec3d.ZERO;
        }
    };

    // ---- the controls ---------------------------------------------------------------------

    private static final double TILT_RANGE = 64.0;

    private static Rowboat.Oars oars(Boat boat) {
        // Only a player at the controls rows. Any other controller leaves the oars idle.
        if (!(boat.getControllingPassenger() instanceof Player)) {
            return Rowboat.Oars.NONE;
        }
        var in = (BoatAccessor) boat;
        boolean up = in.aerocore$inputUp(), down = in.aerocore$inputDown();
        boolean left = in.aerocore$inputLeft(), right = in.aerocore$inputRight();
        double turn = (left ? 1 : 0) - (right ? 1 : 0); // +1 turns the bow port
        // Drive is ±1 only when exactly one of forward and back is held. Both or neither give 0.
        double drive = up && !down ? 1.0 : down && !up ? -1.0 : 0.0;
        if (drive == 0) {
            // Turning in place works one oar at half power.
            if (turn > 0) return phased(boat, new Rowboat.Oars(0.0, 0.5));   // pull the right oar
            if (turn < 0) return phased(boat, new Rowboat.Oars(0.5, 0.0));
            return Rowboat.Oars.NONE;
        }
        double l = 0.5, r = 0.5;
        // While driving, one oar eases to 0.2 to turn. Which oar eases is mirrored when reversing.
        if (turn > 0) { if (drive > 0) l = 0.2; else r = 0.2; }   // ease one oar to turn while driving
        if (turn < 0) { if (drive > 0) r = 0.2; else l = 0.2; }
        // Scaling by drive makes reverse strokes negative.
        return phased(boat, new Rowboat.Oars(drive * l, drive * r));
    }

    /** Attaches the paddle animation phases, in cycles, to the oars that are working. */
    private static Rowboat.Oars phased(Boat boat, Rowboat.Oars oars) {
        float[] paddles = ((BoatAccessor) boat).aerocore$paddlePositions();
        // Paddle angles in radians become fractions of a cycle. An idle oar gets a NaN phase.
        double left = paddles[0] / (2 * Math.PI), right = paddles[1] / (2 * Math.PI);
        return new Rowboat.Oars(oars.left(), oars.right(),
                oars.left() != 0 ? left : Double.NaN, oars.right() != 0 ? right : Double.NaN);
    }

    // ---- the tick ----------------------------------------------------------------------

    /**
     * Advance one tick of rowboat physics if {@code boat} floats. Returns {@code true} when this
     * class moved the boat this tick; {@code false} on land, under flowing water, or with no water
     * surface at the hull, where vanilla moves the boat and the state is reset.
     */
    public static boolean floatBoat(Boat boat) {
        Physics p = physics(boat);
        // Cleared every tick, so controlsBoat reports true only after this tick succeeds.
        p.simulated = false;
        var access = (BoatAccessor) boat;
        if (access.aerocore$status() == Boat.Status.UNDER_FLOWING_WATER
                || access.aerocore$status() == Boat.Status.ON_LAND) {
            forget(boat, p);
            return false;
        }
        Level level = boat.level();
        Rowboat.Water water = water(boat);
        double[] probe = new double[3];
        water.sample(boat.getX(), boat.getZ(), probe);
        // Vanilla takes over when the surface is NaN or more than half a block below the hull
        // bottom.
        if (Double.isNaN(probe[0]) || probe[0] < boat.getY() - 0.5) {
            // No water surface at the hull; vanilla handles the boat.
            forget(boat, p);
            return false;
        }

        // New momentum arrives from outside. Our own step writes expected, and any difference
        // is what the world pushed with.
        Vec3 now = boat.getDeltaMovement();
        // Subtracting the motion written last tick leaves only what terrain, collisions or riders
        // added. That difference is per tick, so it is divided by DT.
        p.velocity = p.velocity.add(
                MinecraftUnits.fromMinecraft(now.subtract(p.expected)).scale(1.0 / DT));

        Rowboat.Oars oars = oars(boat);
        boolean region = SeaSurface.governing(level, boat.getX(), boat.getZ(),
                boat.getY() - 1.0, boat.getY() + 0.5625) != null;
        // Only block water with no region, no wakes anywhere and no oar input may let a boat
        // sleep.
        boolean still = !region && Wakes.maxElevation(level) == 0 && oars == Rowboat.Oars.NONE;
        double motion = p.velocity.length() + Math.abs(p.pitchRate)
                + Math.abs(p.rollRate) + Math.abs(p.yawRate);
        // Any motion resets the count. Sleep begins on the 41st consecutive quiet tick.
        p.quiet = still && motion < 0.002 ? p.quiet + 1 : 0;
        // The previous attitude is saved before the early return so interpolation stays level
        // while asleep.
        p.prevPitch = p.pitch;
        p.prevRoll = p.roll;
        if (p.quiet > SLEEP_TICKS) {
            p.asleep = true;
            p.memory = null; // the next wave meets a hull at rest
            p.velocity = Vec3d.ZERO;
            p.pitchRate = p.rollRate = p.yawRate = 0;
            // Motion and expected are both zeroed so that next tick's difference is only an
            // outside push.
            boat.setDeltaMovement(Vec3.ZERO);
            p.expected = Vec3.ZERO;
            access.aerocore$setDeltaRotation(0);
            p.simulated = true; // keep vanilla buoyancy off, or the resting boat bobs
            return true;
        }
        p.asleep = false;

        Rowboat.Result result = step(boat, p, water, oars);
        Rowboat.State s = result.state();
        Vec3 displacement = new Vec3(
                s.bottom().x() - boat.getX(),
                s.bottom().y() - boat.getY(),
                s.bottom().z() - boat.getZ());
        // The step returns a target position. The difference from the current position becomes
        // this tick's motion, and it is kept as expected for next tick's comparison.
        boat.setDeltaMovement(displacement);
        p.expected = displacement;

        // Hand the heading change to vanilla as this tick's rotation delta.
        float yaw = (float) Math.toDegrees(s.yaw());
        // Wrapping keeps the delta within ±180°, so crossing the ±180 seam is not a full turn.
        access.aerocore$setDeltaRotation(Mth.wrapDegrees(yaw - boat.getYRot()));
        boat.setYRot(yaw);
        // Paddle animation is set only on the client and only for a player driver.
        if (level.isClientSide && boat.getControllingPassenger() instanceof Player) {
            // Animate the paddles that are actually rowing.
            boat.setPaddleState(oars.left() != 0, oars.right() != 0);
        }
        p.simulated = true;
        return true;
    }

    /**
     * Advance the per-boat state by one tick. Shared by the server and the client.
     */
    private static Rowboat.Result step(Boat boat, Physics p,
            Rowboat.Water water, Rowboat.Oars oars) {
        // Memory is null on first use and after forget or sleep, so radiation restarts from rest.
        if (p.memory == null) {
            // Radiation patches at the hull's fixed points, built on first use.
            java.util.List<dev.mcmod.aerocore.api.Vec3d> points = new java.util.ArrayList<>();
            for (double[] q : Rowboat.RADIATION_POINTS) points.add(new dev.mcmod.aerocore.api.Vec3d(q[0], 0, q[1]));
            p.memory = new WaveRadiation.Memory(points, DT);
            double radius = Math.sqrt(0.13926057520540844);
            p.memory.setRadii(new double[]{radius, radius, radius, radius});
        }

        // Yaw comes from the entity, not from the stored state. Pitch, roll and all rates come
        // from the state.
        Rowboat.State s = new Rowboat.State(
                new Vec3d(boat.getX(), boat.getY(), boat.getZ()), p.velocity,
                Math.toRadians(boat.getYRot()), p.pitch, p.roll,
                p.yawRate, p.pitchRate, p.rollRate);
        Rowboat.Result result = Rowboat.step(s, passengers(boat), oars, water,
                ownWake(boat), air(boat), RHO, DT, p.memory);

        Rowboat.State n = result.state();
        // Only velocity, attitude and rates are kept. Position and yaw go back to the entity in
        // floatBoat, or are dropped in afterTick.
        p.velocity = n.velocity();
        p.pitch = n.pitch();
        p.roll = n.roll();
        p.pitchRate = n.pitchRate();
        p.rollRate = n.rollRate();
        p.yawRate = n.yawRate();
        p.last = result;
        return result;
    }

    /** Hands the boat back to vanilla: the attitude settles and the motion is relearned from it. */
    private static void forget(Boat boat, Physics p) {
        // Saving first lets the renderer interpolate the decay. At ×0.8 per tick, ten ticks leave
        // about 11% of the tilt.
        p.prevPitch = p.pitch;
        p.prevRoll = p.roll;
        p.pitch *= 0.8;
        p.roll *= 0.8;
        p.pitchRate = 0;
        p.rollRate = 0;
        p.yawRate = 0;
        p.memory = null;
        p.quiet = 0;
        // Relearning velocity and expected from vanilla's motion avoids a spurious momentum kick
        // when simulation resumes.
        p.velocity = MinecraftUnits.toMetersPerSecond(boat.getDeltaMovement());
        p.expected = boat.getDeltaMovement();
    }

    /** Whether we drove {@code boat}'s motion this tick. */
    public static boolean controlsBoat(Boat boat) {
        Physics p = states(boat).get(boat);
        return p != null && p.simulated;
    }

    /** For boats on the client not controlled locally: steps pitch and roll from the boat's
     *  observed motion, leaving the displacement to vanilla. */
    public static void afterTick(Boat boat) {
        // The server, and the client boat it controls itself, go through floatBoat instead.
        if (!boat.level().isClientSide || boat.isControlledByLocalInstance()) return;
        Physics p = physics(boat);
        p.prevPitch = p.pitch;
        p.prevRoll = p.roll;
        // Only step boats within 64 blocks of a player.
        boolean near = false;
        for (Player player : boat.level().players()) {
            // Squared distances are compared to avoid a square root.
            near |= player.distanceToSqr(boat) < 64.0 * 64.0;
        }
        if (!near) {
            p.pitch *= 0.8;
            p.roll *= 0.8;
            p.pitchRate = 0;
            p.rollRate = 0;
            return;
        }
        Rowboat.Water water = water(boat);
        double[] probe = new double[3];
        water.sample(boat.getX(), boat.getZ(), probe);
        if (Double.isNaN(probe[0]) || probe[0] < boat.getY() - 0.5) {
            p.pitch *= 0.8;
            p.roll *= 0.8;
            p.pitchRate = 0;
            p.rollRate = 0;
            return;
        }
        // Velocity and yaw rate are inferred from the last tick's change in position and rotation.
        p.velocity = new Vec3d(boat.getX() - boat.xo, boat.getY() - boat.yo, boat.getZ() - boat.zo)
                .scale(1.0 / DT);
        p.yawRate = Math.toRadians(Mth.wrapDegrees(boat.getYRot() - boat.yRotO)) / DT;
        // The result's displacement is unused here. Only the attitude and rates are kept.
        step(boat, p, water, Rowboat.Oars.NONE);
    }

    // ---- the presentation --------------------------------------------------------------------

    /** {@code {pitch, roll}} in radians for the mixin to hand to the renderer. */
    public static float[] attitude(Boat boat, float partialTick) {
        Physics p = states(boat).get(boat);
        // A boat with no state renders level.
        if (p == null) return new float[]{0, 0};
        return new float[]{
                (float) Mth.lerp(partialTick, p.prevPitch, p.pitch),
                (float) Mth.lerp(partialTick, p.prevRoll, p.roll)};
    }

    /**
     * The tilt as a world-space rotation, or {@code null} when the boat is level: roll about the
     * boat's forward axis, then pitch about its side axis, both taken from the view yaw.
     */
    public static Quaternionf tilt(Boat boat, float partialTick) {
        float[] a = attitude(boat, partialTick);
        // Null only when both angles are exactly zero.
        if (a[0] == 0 && a[1] == 0) return null;
        double yaw = Math.toRadians(boat.getViewYRot(partialTick));
        // Horizontal forward and right axes from the view yaw. At yaw 0, forward is (0,0,1) and
        // right is (−1,0,0).
        float fx = (float) -Math.sin(yaw), fz = (float) Math.cos(yaw);
        float rx = (float) -Math.cos(yaw), rz = (float) -Math.sin(yaw);
        return new Quaternionf()
                .rotateAxis(a[1], fx, 0, fz)
                .rotateAxis(a[0], rx, 0, rz);
    }

    /** A seat offset rotated by the boat's tilt, or {@code null} when the boat is level. */
    public static Vec3 tiltSeat(Boat boat, Vec3 v) {
        // A partial tick of 1 uses this tick's attitude without interpolation.
        Quaternionf q = tilt(boat, 1f);
        if (q == null) return null;
        Vector3f r = q.transform(new Vector3f(
                (float) v.x, (float) v.y, (float) v.z));
        return new Vec3(r.x, r.y, r.z);
    }

    /**
     * The camera roll in degrees so the horizon agrees with the hull: the hull's heel projected
     * onto the view direction.
     */
    public static float cameraRoll(Boat boat, float viewYaw, float partialTick) {
        float[] a = attitude(boat, partialTick);
        double delta = Math.toRadians(viewYaw - boat.getViewYRot(partialTick));
        // Looking along the hull gives pure roll, and looking 90° to the side gives pure pitch.
        return (float) Math.toDegrees(a[1] * Math.cos(delta) + a[0] * Math.sin(delta));
    }

    public static Rowboat.Result last(Boat boat) {
        Physics p = states(boat).get(boat);
        // Null when the boat has no state or has not been stepped.
        return p == null ? null : p.last;
    }
}
