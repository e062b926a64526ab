package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Contact shadows: a soft shadow laid on the ground under a vehicle, following its heading.
 * The ground is sampled on a 3x3 grid over the padded footprint; the shadow fades with the
 * height of the vehicle's bottom above the highest sample and is skipped when any sample misses.
 */
final class ContactShadows {

    private ContactShadows() {}

    /** The vehicle's ground footprint in its local frame, plus its bottom offset. */
    record Footprint(double x0, double x1, double z0, double z1, double bottom) {}

    /** Height above the ground at which the shadow has fully faded. */
    private static final double FADE = 3.0;
    private static final double REACH = 4.0;

    /** Cached ground samples per vehicle, refreshed when the vehicle moves or every
     *  {@link #RECHECK_TICKS} ticks. */
    private static final class Ground {
        double x;
        double y;
        double z;
        double yaw;
        /** Game time of the last sampling; starts far in the past so the first draw samples. */
        long tick = -4611686018427387904L;
        final double[] height = new double[9];
        /** Whether each sample hit a fluid. */
        final boolean[] water = new boolean[9];
        /** Whether each sample hit a block. */
        final boolean[] hit = new boolean[9];
    }
    /**
     * Entries go away once a vehicle is no longer referenced elsewhere.
     */
    private static final Map<PartVehicle, Ground> GROUND =
            new WeakHashMap<>();
    private static final long RECHECK_TICKS = 4;

    /** Draws the shadow for one vehicle, with vertices relative to {@code origin}. */
    static void draw(PartVehicle entity, Footprint f,
                     Vec3 at, double yaw,
                     Vec3 origin,
                     PoseStack pose,
                     MultiBufferSource buffers) {
        Level level = entity.level();
        var g = GROUND.computeIfAbsent(entity, e -> new Ground());
        long now = level.getGameTime();
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        // pad the footprint by 12% of its size plus 0.1 on each side
        double px = 0.12 * (f.x1() - f.x0()) + 0.1;
        double pz = 0.12 * (f.z1() - f.z0()) + 0.1;
        double x0 = f.x0() - px;
        double x1 = f.x1() + px;
        double z0 = f.z0() - pz;
        double z1 = f.z1() + pz;
        // 3x3 sample grid over the padded footprint, rotated by the heading
        double[][] points = new double[9][];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // i/2.0 steps 0, 0.5, 1: edges and centre line. Index 3*i+j runs with i along
                // local X.
                double lx = x0 + (x1 - x0) * i / 2.0;
                double lz = z0 + (z1 - z0) * j / 2.0;
                points[3 * i + j] = new double[] {
                    at.x + lx * c - lz * s, at.z + lx * s + lz * c};
            }
        }
        // re-sample when the vehicle moved or turned, or when the cached samples are stale
        boolean moved = Math.abs(at.x - g.x) + Math.abs(at.y - g.y) + Math.abs(at.z - g.z) > 0.05
            || Math.abs(yaw - g.yaw) > 0.01;
        // now < g.tick catches game time going backwards, which would otherwise keep stale
        // samples.
        if (moved || now - g.tick >= RECHECK_TICKS || now < g.tick) {
            g.x = at.x; g.y = at.y; g.z = at.z; g.yaw = yaw; g.tick = now;
            // each ray starts half a block above the vehicle's bottom and reaches 4.5 blocks down
            double top = at.y + f.bottom() + 0.5;
            for (int k = 0; k < 9; k++) {
                var from = new Vec3(points[k][0], top, points[k][1]);
                BlockHitResult hit = level.clip(new ClipContext(from,
                    from.add(0, -4.5, 0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY,
                    CollisionContext.empty()));
                g.hit[k] = hit.getType() == HitResult.Type.BLOCK;
                // NaN marks a miss. It is never used, because any miss returns before heights are
                // read.
                g.height[k] = g.hit[k] ? hit.getLocation().y : Double.NaN;
                // Fluid.ANY stops rays at fluid surfaces, so water counts as ground here.
                g.water[k] = g.hit[k]
                    && !level.getFluidState(hit.getBlockPos()).isEmpty();
            }
        }
        // any missed sample means no shadow; otherwise the highest sample is the ground
        double ground = Double.NEGATIVE_INFINITY;
        int water = 0;
        for (int k = 0; k < 9; k++) {
            if (!g.hit[k]) return;
            ground = Math.max(ground, g.height[k]);
            if (g.water[k]) ++water;
        }
        // Clamped at 0, so a bottom sunk below the ground gives full strength.
        double h = Math.max(0.0, at.y + f.bottom() - ground);
        if (h >= FADE) return;
        float sky = level.getBrightness(LightLayer.SKY,
            BlockPos.containing(at.x, ground + 0.5, at.z)) / 15f;
        // fades with height, darker in skylight, halved when most samples are on water
        float strength = (float)
            (0.5 * Math.pow(1 - h / FADE, 2) * (0.35 + 0.65 * sky) * (water > 4 ? 0.5 : 1));
        if (strength < 0.01f) return;
        VertexConsumer out = buffers.getBuffer(RenderType.entityShadow(texture()));
        var p = pose.last();
        int alpha = Math.clamp((int) (255 * strength), 0, 255);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                // Four quads over the 3x3 grid, corners (i,j), (i,j+1), (i+1,j+1), (i+1,j). Each
                // vertex sits at its own sample height, so the shadow follows steps.
                int[] corner = {3 * i + j, 3 * i + j + 1, 3 * (i + 1) + j + 1, 3 * (i + 1) + j};
                for (int k : corner) {
                    int ci = k / 3;
                    int cj = k % 3;
                    out.addVertex(p,
                            (float) (points[k][0] - origin.x),
                            (float) (g.height[k] + 0.015 - origin.y),
                            (float) (points[k][1] - origin.z))
                        .setColor(255, 255, 255, alpha)
                        .setUv(ci / 2f, cj / 2f).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0x00f000f0)
                        .setNormal(p, 0, 1, 0);
                }
            }
        }
    }

    /** The 64x64 soft shadow texture, created lazily on first draw. */
    private static ResourceLocation texture;

    private static ResourceLocation texture() {
        if (texture != null) return texture;
        int size = 64;
        var image = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double u = (x + 0.5) / size;
                double v = (y + 0.5) / size;
                // soft square blob: opaque inside, smooth falloff over 0.3 at each edge
                double a = edge(u) * edge(v);
                // Only the top byte is set: colour stays zero and the blob is pure alpha.
                image.setPixelRGBA(x, y, (int) Math.round(255 * a) << 24);
            }
        }
        texture = Minecraft.getInstance().getTextureManager().register(
            "aerocore_contact_shadow", new DynamicTexture(image));
        return texture;
    }

    private static double edge(double t) {
        // Smoothstep over the outer 0.3 on each side, opaque from 0.3 to 0.7. Example: t 0.15
        // gives a = 0.5, then 0.5.
        double a = Math.clamp(Math.min(t, 1 - t) / 0.3, 0, 1);
        return a * a * (3 - 2 * a);
    }
}
