package dev.mcmod.aerocore.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.Propagation;
import dev.mcmod.aerocore.api.acoustics.RoomAcoustics;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.aerocore.neoforge.probe.BlockMaterials;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Feeds the listener: measures the room around the camera and hands its reverb to {@link Efx}, counts the blocks
 * between two points, and estimates how clear air absorbs high frequencies over distance.
 */
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class Listening {
    private Listening() {}

    /** Rays fired around the ear, spread evenly over a Fibonacci sphere. */
    public static final int RAYS = 32;

    /** Scan every this many ticks. */
    public static final int EVERY_TICKS = 10;

    /** The most obstructing blocks counted along a path. */
    public static final int MAX_BLOCKS = 3;

    /** The farthest a ray reaches, in metres. */
    public static final double RANGE_M = 48.0;

    /** Ray directions around the ear, precomputed; {@link dev.mcmod.aerocore.api.acoustics.RoomAcoustics} does the
     * physics.
     */
    private static final Vec3[] DIRECTIONS = new Vec3[RAYS];

    static {
        // This is the golden angle, about 2.400 rad (137.5°), which keeps successive rays from
        // lining up.
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < RAYS; i++) {
            // The half-step offset keeps rays off the poles. With 32 rays, y runs from 0.96875
            // down to -0.96875.
            double y = 1 - 2 * (i + 0.5) / RAYS; // From the top of the sphere to the bottom.
            // This is the radius of the latitude circle at y, which keeps each direction unit
            // length.
            double r = Math.sqrt(1 - y * y);
            double t = golden * i;
            DIRECTIONS[i] = new Vec3(r * Math.cos(t), y, r * Math.sin(t));
        }
    }

    private static volatile RoomAcoustics.Room room = RoomAcoustics.OUTDOORS;
    private static volatile RoomAcoustics.Reverb reverb = RoomAcoustics.DRY;

    private static long ticks;

    /** Whether the room is measured at all. */
    private static volatile boolean scanning = true;

    public static RoomAcoustics.Room room() {
        return room;
    }

    public static RoomAcoustics.Reverb reverb() {
        return reverb;
    }

    /** Turns scanning on or off; off resets to the outdoors and a dry reverb. */
    public static void scan(boolean on) {
        scanning = on;
        if (!on) {
            room = RoomAcoustics.OUTDOORS;
            reverb = RoomAcoustics.DRY;
            Efx.room(reverb);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!scanning || mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        // Ticks only count while scanning and unpaused, and count 0 already scans. So the first
        // counted tick measures, then every 10th.
        if (ticks++ % EVERY_TICKS != 0) {
            return;
        }
        Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        List<RoomAcoustics.Ray> rays = new ArrayList<>(RAYS);
        for (Vec3 d : DIRECTIONS) {
            Vec3 to = ear.add(d.scale(RANGE_M));
            BlockHitResult hit = mc.level.clip(new ClipContext(
                    ear, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() != HitResult.Type.BLOCK) {
                // A ray that hits nothing is recorded as open air at full range.
                rays.add(new RoomAcoustics.Ray(RANGE_M, Surface.OPEN));
                continue;
            }
            BlockState s = mc.level.getBlockState(hit.getBlockPos());
            Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            rays.add(new RoomAcoustics.Ray(hit.getLocation().distanceTo(ear),
                    Surface.of(BlockMaterials.of(s)),
                    Math.abs(n.dot(d)))); // How squarely the ray meets the surface.
        }
        // The air where the listener stands.
        BlockPos here = BlockPos.containing(ear);
        // Base temperature maps to Celsius as -10 + 30t, clamped to [-30, 45], then to kelvin. For
        // example, t = 0.8 gives 14 °C, or 287.15 K.
        double temperatureK = 273.15 + Math.clamp(-10f + 30f * mc.level.getBiome(here).value().getBaseTemperature(), -30f, 45f);
        // Relative humidity in percent: 100 in rain, 70 otherwise.
        double humidity = mc.level.isRainingAt(here) ? 100 : 70;
        RoomAcoustics.Room r =
                RoomAcoustics.estimate(rays, RANGE_M, temperatureK, humidity, 101325.0);
        room = r;
        reverb = RoomAcoustics.reverb(r, Propagation.speedOfSound(temperatureK));
        Efx.room(reverb);
    }

    /** Collider blocks between two points, walking the ray, counted up to {@link #MAX_BLOCKS}. */
    public static int between(ClientLevel level, Vec3 from, Vec3 to) {
        int n = 0;
        Vec3 at = from;
        Vec3 step = to.subtract(from);
        double length = step.length();
        // Points less than 1 mm apart count no blocks, and this also avoids dividing by a zero
        // length.
        if (length < 1e-3) {
            return 0;
        }
        // Unit direction: step blocks forward by parameter until we reach the goal.
        Vec3 dir = step.scale(1 / length);
        for (int k = 0; k < MAX_BLOCKS; k++) {
            BlockHitResult hit = level.clip(new ClipContext(at, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.BLOCK) {
                break;
            }
            n++;
            // Step past this block in 0.1-block steps, at most 1.8 blocks.
            BlockPos p = hit.getBlockPos();
            // The nudge puts the probe just inside the hit block, so the loop below starts inside
            // p.
            Vec3 probe = hit.getLocation().add(dir.scale(1e-4));
            double past = 0;
            // The cap of 1.8 covers the longest chord through one block, which is √3 ≈ 1.73.
            while (past < 1.8 && BlockPos.containing(probe).equals(p)) {
                probe = probe.add(dir.scale(0.1));
                past += 0.1;
            }
            at = probe;
            // The walk stops once it has passed the goal.
            if (at.distanceTo(from) >= length) {
                break;
            }
        }
        return n;
    }

    /** What the blocks between cost the sound: factors of 0.55 and 0.30 per block, up to {@link #MAX_BLOCKS}. */
    public static float[] occlusion(int blocks) {
        int b = Math.min(MAX_BLOCKS, Math.max(0, blocks));
        // For example, 2 blocks give 0.3025 gain and 0.09 HF, and 3 blocks give 0.166 and 0.027.
        // Counts above 3 are capped and negative counts become 0.
        return new float[] {(float) Math.pow(0.55, b), (float) Math.pow(0.30, b)};
    }

    /** Clear-air high-frequency gain at 5 kHz over the distance, at the given temperature and humidity and at
     * sea-level pressure.
     */
    public static float airHf(double distanceM, double temperatureK, double humidityPercent) {
        double db = Propagation.absorptionDbPerM(5_000, temperatureK, humidityPercent, 101325.0)
                * Math.max(0, distanceM);
        // The dB loss becomes an amplitude factor, so 6 dB gives about 0.50. The 0.001 floor
        // matches Efx's HF floor.
        return (float) Math.max(0.001, Math.pow(10, -db / 20));
    }
}
