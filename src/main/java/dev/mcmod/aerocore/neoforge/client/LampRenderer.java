package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mcmod.aerocore.api.mesh.Lamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the lamps of parts: additive glow billboards and glints, a faint cone down each nearby
 * beam, and a light pool where that beam first hits a block.
 */
final class LampRenderer {
    /** Most beams that get a cone and a pool, nearest first. */
    private static final int MAX_POOLS = 8;
    /** A beam further than this gets no cone or pool. */
    private static final double POOL_RANGE = 48;
    /** Longest cone drawn, in metres. */
    private static final double CONE_LENGTH = 14;

    /** Glints further than this are not drawn. */
    private static final double GLINT_RANGE = 256;

    /** Most glints drawn per frame. */
    private static final int MAX_GLINTS = 384;

    private LampRenderer() {}

    /** Draws the given lamps; their poses are relative to the camera. */
    static void draw(MultiBufferSource.BufferSource buffers, List<PartLayers.LampDraw> lamps) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Without a level there is no sky darkness to read and no blocks for pools, so nothing is
        // drawn.
        if (level == null) return;
        float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);

        // How dark the sky is, from 0 in daylight to 1 at night.
        float dark = Math.clamp((1f - level.getSkyDarken(partial)) / 0.8f, 0f, 1f);
        Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();

        // 1. Glows and glints, drawn additively with the halo texture.
        RenderType haloType = type(texture(true));
        RenderType plainType = type(texture(false));
        VertexConsumer out = buffers.getBuffer(haloType);
        List<PartLayers.LampDraw> beams = new ArrayList<>();
        int glints = 0;
        for (PartLayers.LampDraw d : lamps) {
            Lamp lamp = d.lamp();
            Matrix4f m = d.pose().pose();
            Matrix3f n = d.pose().normal();
            Vector3f at = m.transformPosition(
                (float) lamp.at().x(), (float) lamp.at().y(), (float) lamp.at().z(), new Vector3f());
            Vector3f axis = n.transform(
                (float) lamp.axis().x(), (float) lamp.axis().y(), (float) lamp.axis().z(), new Vector3f()).normalize();
            float distance = at.length();
            // The near limit keeps the division below away from zero; lamps past 512 m draw
            // nothing at all.
            if (distance < 0.001f || distance > 512f) continue;

            // Poses are camera-relative, so the eye is the origin and this is the unit vector from
            // lamp to eye.
            Vector3f toEye = new Vector3f(at).negate().div(distance);
            // Cosine between the lamp axis and the line to the eye: 1 when the lamp points
            // straight at the viewer.
            float facing = axis.dot(toEye);
            float mask = sector(lamp.sectorDeg(), facing);

            // Glints: small sprites, limited by range, count and whether they face the eye.
            if (d.glint()) {
                // Glints skip the sector mask and never reach the cone and pool pass; only their
                // front half shows.
                if (distance > GLINT_RANGE || glints >= MAX_GLINTS || facing <= 0f) continue;
                // Glints vanish by day, when dark is 0. Level 1 at night with facing 0.25 gives 1
                // × 0.5 × 1 × 0.5 = 0.25.
                float strength = Math.min(1.5f, d.level()) * 0.5f * dark * (float) Math.pow(facing, 0.5);
                if (strength <= 0.01f) continue;
                // Counted only once it passes the strength test, so dim glints do not use up the
                // cap.
                glints++;
                // The floor keeps a distant glint a few pixels wide.
                float size = (float) Math.max(3.0 * lamp.radiusM(), 0.002 * distance);
                Vector3f star = new Vector3f(at).add(new Vector3f(toEye).mul(0.05f));
                billboard(out, star, toEye, size, lamp.argb(), strength);
                continue;
            }

            // Never below a quarter by day: a level of 2 is capped at 1.5, giving 1.5 × 0.25 =
            // 0.375 at noon before the sector mask.
            float strength = Math.min(1.5f, d.level()) * (0.25f + 0.75f * dark) * mask;
            if (strength > 0.01f) {
                // Sized to stay a few pixels wide at range, and moved a little toward the eye.
                float size = (float) Math.max(5.0 * lamp.radiusM() * Math.max(1f, d.level()),
                    0.0025 * distance);
                Vector3f centre = new Vector3f(at).add(new Vector3f(toEye).mul((float) (lamp.radiusM() * 1.5)));
                billboard(out, centre, toEye, size, lamp.argb(), strength);
            }

            // Only beams under 48 m away, once dark passes 0.2, get a cone and a pool.
            if (lamp.kind() == Lamp.Kind.BEAM && dark > 0.2f && distance < POOL_RANGE) beams.add(d);
        }
        // Flushes the glows before the cones switch render type; the halo type is fetched again
        // for the pools.
        buffers.endBatch(haloType);

        // 2. Beam cones and the pools they cast, nearest beams first.
        if (beams.isEmpty()) return;
        // Nearest first, so the MAX_POOLS cap keeps the closest beams; distances are recomputed on
        // each comparison.
        beams.sort(Comparator.comparingDouble((PartLayers.LampDraw b) ->
            b.pose().pose().transformPosition(
                (float) b.lamp().at().x(), (float) b.lamp().at().y(), (float) b.lamp().at().z(),
                new Vector3f()).length()));
        VertexConsumer cone = buffers.getBuffer(plainType);
        for (int i = 0, n = Math.min(MAX_POOLS, beams.size()); i < n; i++) cone(cone, beams.get(i), dark);
        buffers.endBatch(plainType);

        VertexConsumer pool = buffers.getBuffer(haloType);
        for (int i = 0, n = Math.min(MAX_POOLS, beams.size()); i < n; i++)
            pool(pool, beams.get(i), dark, eye, level);
        buffers.endBatch(haloType);
    }

    /**
     * How much of a lamp's light goes in a direction with the given cosine to its axis,
     * feathered over 5 degrees on each side of the sector edge.
     */
    static float sector(double sectorDeg, float cos) {
        // 359 degrees or more counts as all round, with no feathered edge.
        if (sectorDeg >= 359) return 1f;
        // For a 120 degree sector, cosines above cos 55° ≈ 0.574 get full light and those below
        // cos 65° ≈ 0.423 get none.
        double half = Math.toRadians(sectorDeg / 2);
        double feather = Math.toRadians(5);
        // Clamped to pi so the edges of a wide sector stay in range.
        double inner = Math.cos(Math.min(Math.PI, half - feather));
        // Near 360 degrees, half + feather passes pi and is clamped, so outer becomes -1 and only
        // light straight behind is cut.
        double outer = Math.cos(Math.min(Math.PI, half + feather));
        // Inner always exceeds outer here, because sectors of 359 degrees and up returned early,
        // so the division below is never by zero.
        if (cos >= inner) return 1f;
        if (cos <= outer) return 0f;
        // Linear between the two edges.
        return (float) ((cos - outer) / (inner - outer));
    }

    /** A camera-facing quad through {@code c}, tinted by the lamp colour and strength. */
    private static void billboard(
        VertexConsumer out, Vector3f c, Vector3f toEye, float size, int argb, float strength
    ) {
        // Horizontal side vector; looking straight up or down makes it zero, so the x axis stands
        // in.
        Vector3f right = new Vector3f(toEye).cross(0, 1, 0);
        if (right.lengthSquared() < 1.0e-6f) right.set(1, 0, 0);
        right.normalize().mul(size);
        // Both half-extents are size long, so the quad is 2 × size across.
        Vector3f up = new Vector3f(right).cross(toEye).normalize().mul(size);
        // Each shift brings a channel into the low byte for scaled; the alpha byte is never read.
        int r = scaled(argb >> 16, strength), g = scaled(argb >> 8, strength);
        int b = scaled(argb, strength);
        vertex(out, c.x - right.x - up.x, c.y - right.y - up.y, c.z - right.z - up.z, 0, 1, r, g, b);
        vertex(out, c.x + right.x - up.x, c.y + right.y - up.y, c.z + right.z - up.z, 1, 1, r, g, b);
        vertex(out, c.x + right.x + up.x, c.y + right.y + up.y, c.z + right.z + up.z, 1, 0, r, g, b);
        vertex(out, c.x - right.x + up.x, c.y - right.y + up.y, c.z - right.z + up.z, 0, 0, r, g, b);
    }

    /** A faint twelve-sided cone from the emitter along the axis, fading to black at its far end. */
    private static void cone(VertexConsumer out, PartLayers.LampDraw d, float dark) {
        Lamp lamp = d.lamp();
        Matrix4f m = d.pose().pose();
        Matrix3f n = d.pose().normal();
        Vector3f at = m.transformPosition(
            (float) lamp.at().x(), (float) lamp.at().y(), (float) lamp.at().z(), new Vector3f());
        Vector3f axis = n.transform(
            (float) lamp.axis().x(), (float) lamp.axis().y(), (float) lamp.axis().z(), new Vector3f()).normalize();
        float length = (float) Math.min(CONE_LENGTH, lamp.rangeM());
        // Radius of the far rim, taking beamDeg as the angle from axis to edge: 10 degrees over 14
        // m gives about 2.47 m.
        float spread = (float) (length * Math.tan(Math.toRadians(lamp.beamDeg())));
        Vector3f u = new Vector3f(axis).cross(0, 1, 0);
        if (u.lengthSquared() < 1.0e-6f) u.set(1, 0, 0);
        u.normalize();
        // u and w are unit vectors at right angles to the axis and to each other, spanning the
        // rim.
        Vector3f w = new Vector3f(axis).cross(u).normalize();
        // At most 0.22 at full dark, so the cone stays faint.
        float strength = 0.22f * dark * Math.min(1f, d.level());
        int r = scaled(lamp.argb() >> 16, strength), g = scaled(lamp.argb() >> 8, strength);
        int b = scaled(lamp.argb(), strength);
        Vector3f end = new Vector3f(axis).mul(length).add(at);
        int sides = 12;
        for (int k = 0; k < sides; k++) {
            double a0 = Math.TAU * k / sides, a1 = Math.TAU * (k + 1) / sides;
            Vector3f p0 = new Vector3f(u).mul((float) Math.cos(a0) * spread)
                .add(new Vector3f(w).mul((float) Math.sin(a0) * spread)).add(end);
            Vector3f p1 = new Vector3f(u).mul((float) Math.cos(a1) * spread)
                .add(new Vector3f(w).mul((float) Math.sin(a1) * spread)).add(end);
            // The apex is sent twice, so each side is a quad collapsed to a triangle, as the QUADS
            // mode needs four vertices.
            vertex(out, at.x, at.y, at.z, 0.5f, 0.5f, r, g, b);
            vertex(out, at.x, at.y, at.z, 0.5f, 0.5f, r, g, b);
            // Black rim vertices add nothing under additive blending, so the cone fades toward its
            // end; UV 0.5 samples the flat white texture.
            vertex(out, p0.x, p0.y, p0.z, 0.5f, 0.5f, 0, 0, 0);
            vertex(out, p1.x, p1.y, p1.z, 0.5f, 0.5f, 0, 0, 0);
        }
    }

    /** A bright quad laid on the first block or fluid face hit along the axis. */
    private static void pool(
        VertexConsumer out, PartLayers.LampDraw d, float dark, Vec3 eye, Level level
    ) {
        Lamp lamp = d.lamp();
        Matrix4f m = d.pose().pose();
        Matrix3f n = d.pose().normal();
        Vector3f at = m.transformPosition(
            (float) lamp.at().x(), (float) lamp.at().y(), (float) lamp.at().z(), new Vector3f());
        Vector3f axis = n.transform(
            (float) lamp.axis().x(), (float) lamp.axis().y(), (float) lamp.axis().z(), new Vector3f()).normalize();
        // The ray runs in world space, so the camera position is added back.
        Vec3 from = eye.add(at.x, at.y, at.z);
        // The ray runs the lamp's full range, unlike the cone, which stops at 14 m.
        Vec3 to = from.add(axis.x * lamp.rangeM(), axis.y * lamp.rangeM(), axis.z * lamp.rangeM());
        BlockHitResult hit = level.clip(new ClipContext(
            from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.ANY, CollisionContext.empty()));
        // A miss leaves no pool.
        if (hit.getType() != HitResult.Type.BLOCK) return;
        double travelled = hit.getLocation().distanceTo(from);
        if (travelled < 0.3) return; // too close to the face to show a pool
        // With a range of 20 m and a hit at 5 m this gives 0.9 × 0.75² ≈ 0.51 at full dark.
        float strength = (float) (0.9 * dark * Math.min(1f, d.level())
            * Math.pow(1 - travelled / lamp.rangeM(), 2)); // brighter near the lamp
        if (strength < 0.01f) return;

        Vector3f face = new Vector3f(
            hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ());
        // A hair off the wall so it does not z-fight the face it is painted on.
        Vec3 c = hit.getLocation().subtract(eye).add(face.x * 0.02, face.y * 0.02, face.z * 0.02);
        // Half-width grows with distance: a 10 degree beam hitting at 10 m gives 10 × 0.176 × 1.4
        // + 0.3 ≈ 2.77 m.
        float size = (float) (travelled * Math.tan(Math.toRadians(lamp.beamDeg())) * 1.4 + 0.3);
        // On floors and ceilings face × up is zero, so the x axis is used instead.
        Vector3f u = new Vector3f(face).cross(0, 1, 0);
        if (u.lengthSquared() < 1.0e-6f) u.set(1, 0, 0);
        u.normalize().mul(size);
        Vector3f w = new Vector3f(face).cross(u).normalize().mul(size);
        int r = scaled(lamp.argb() >> 16, strength), g = scaled(lamp.argb() >> 8, strength);
        int b = scaled(lamp.argb(), strength);
        float x = (float) c.x, y = (float) c.y, z = (float) c.z;
        vertex(out, x - u.x - w.x, y - u.y - w.y, z - u.z - w.z, 0, 1, r, g, b);
        vertex(out, x + u.x - w.x, y + u.y - w.y, z + u.z - w.z, 1, 1, r, g, b);
        vertex(out, x + u.x + w.x, y + u.y + w.y, z + u.z + w.z, 1, 0, r, g, b);
        vertex(out, x - u.x + w.x, y - u.y + w.y, z - u.z + w.z, 0, 0, r, g, b);
    }

    /** Cached per texture so a render type is not created for every lamp every frame. */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    private static final int LIGHT_ALPHA = 1;

    /**
     * One additive, unculled type per texture that writes colour but not depth, so overlapping
     * glows add up instead of hiding each other.
     */
    private static RenderType type(ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture, t -> RenderType.create(
            "aerocore_lamp", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
            false, true, RenderType.CompositeState.builder()
                .setTextureState(new RenderStateShard.TextureStateShard(t, true, false))
                .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .createCompositeState(false)));
    }

    private static int scaled(int channel, float strength) {
        // Rounds to nearest and clamps, since strength can reach 1.5: channel 200 gives 255 at 1.5
        // and 100 at 0.5.
        return Math.clamp((int) ((channel & 255) * strength + 0.5f), 0, 255);
    }

    private static void vertex(VertexConsumer out, float x, float y, float z, float u, float v,
        int r, int g, int b) {
        // 0xF000F0 is full block and sky light, so lamps stay bright in the dark.
        out.addVertex(x, y, z).setColor(r, g, b, 1).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    static ResourceLocation haloTexture() {
        // Registers the halo on first call.
        return texture(true);
    }

    private static ResourceLocation halo, white;

    private static ResourceLocation texture(boolean soft) {
        // Each texture is made and registered once, then its key is reused.
        if (soft && halo != null) return halo;
        if (!soft && white != null) return white;
        int size = soft ? 64 : 4;
        NativeImage image = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // Offsets from the image centre, taken at pixel centres: r is 0 at the centre, 1 at
            // the middle of an edge and about 1.41 in a corner.
            double dx = (x + 0.5) / size - 0.5, dy = (y + 0.5) / size - 0.5;
            // The curve below, less 0.0067 and scaled by 1 / 0.9933, is 255 at the centre and 0
            // from r ≈ 0.94 outward, where (r / 0.42)² = 5.
            double r = 2 * Math.sqrt(dx * dx + dy * dy);
            // The halo falls to zero before the edge, so the quad's corners stay black.
            int v = soft ? (int) Math.round(255 * Math.max(0, Math.exp(-Math.pow(r / 0.42, 2)) - 0.0067)
                / 0.9933) : 255;
            // Opaque grey: brightness sits in RGB, which is what additive blending adds.
            image.setPixelRGBA(x, y, 0xFF000000 | v << 16 | v << 8 | v);
        }
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath(
            "aerocore", soft ? "lamp_halo" : "lamp_white");
        Minecraft.getInstance().getTextureManager().register(key, new DynamicTexture(image));
        if (soft) halo = key; else white = key;
        return key;
    }
}
