package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.mcmod.aerocore.api.mesh.PackedMesh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Uploads each face group's mesh once and draws it from then on.
 *
 * <p>Each piece is drawn from its own vertex buffer, with its pose, normal
 * matrix and light passed to the shader as uniforms.
 */
public final class PartGpu {
    private PartGpu() {}

    /**
     * One piece handed to the shader - the mesh and its group, its pose, and
     * the packed light it is lit by.
     */
    record Job(PackedMesh mesh, int group, PoseStack.Pose pose, int light) {}

    private static final class Held {
        /** Weak, so the buffers of a freed mesh can be closed. */
        final WeakReference<PackedMesh> mesh;

        final VertexBuffer[] buffers;

        Held(WeakReference<PackedMesh> mesh, VertexBuffer[] buffers) {
            this.mesh = mesh;
            this.buffers = buffers;
        }
    }

    /**
     * Held keeps only a weak reference to its mesh, so the entry does not pin its own key. ALL
     * keeps the Held alive so its buffers can still be closed after the mesh is collected.
     */
    private static final Map<PackedMesh, Held> HELD = new WeakHashMap<>();

    /** a strong list, so a sweep can close them all */
    private static final List<Held> ALL = new ArrayList<>();

    /**
     * Set by {@link #clear()}; the buffers are closed at the next draw, on the
     * render thread.
     */
    private static volatile boolean clearing;

    /** Switch for the one-call draw path. */
    public static volatile boolean enabled = true;

    private static final Matrix4f IDENTITY = new Matrix4f();

    /** Closes every held buffer - at the next draw, where the context is current. */
    static void clear() {
        // Only sets a flag, because VertexBuffer.close must run on the render thread.
        clearing = true;
    }

    /** Whether this shader has the part pose, normal matrix and light uniforms. */
    static boolean takes(ShaderInstance shader) {
        return (shader != null && shader.getUniform("PartPose") != null && shader.getUniform("PartNormalMat") != null && shader.getUniform("PartLight") != null);
    }

    /** Draws the jobs through {@code type}, in one draw call each. {@code false} when the shader cannot - nothing is drawn. */
    static boolean draw(RenderType type, List<Job> jobs) {
        // Sweeps before any buffer is looked up, so no job draws a buffer that is about to be
        // closed.
        sweep();
        type.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        // The render state is undone before returning false, so the caller can draw these jobs
        // another way.
        if (!takes(shader)) {
            type.clearRenderState();
            return false;
        }
        Uniform pose = shader.getUniform("PartPose");
        Uniform normal = shader.getUniform("PartNormalMat");
        Uniform light = shader.getUniform("PartLight");
        Matrix4f view = RenderSystem.getModelViewMatrix();
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        Matrix4f normalMatrix = new Matrix4f();
        int calls = 0;
        // Default uniforms are set once per batch. Per job, only the three part uniforms change.
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, view, projection, Minecraft.getInstance().getWindow());
        shader.apply();
        for (Job j : jobs) {
            VertexBuffer vb = buffer(j.mesh(), j.group());
            if (vb == null) {
                continue;
            }
            calls++;
            pose.set(j.pose().pose());
            normal.set(normalMatrix.set(j.pose().normal()));
            // Split the packed light into its low (block) and high (sky) halves.
            light.set(j.light() & 0xFFFF, (j.light() >> 16) & 0xFFFF);
            pose.upload();
            normal.upload();
            light.upload();
            vb.bind();
            vb.draw();
        }
        shader.clear();
        VertexBuffer.unbind();
        PartStats.calls(calls);
        // Reset the cached locations, so nothing else drawing through the type
        // inherits these matrices.
        pose.set(IDENTITY);
        normal.set(IDENTITY);
        light.set(-1, -1);
        type.clearRenderState();
        return true;
    }

    /** The uploaded buffer for a face group, made and held on first use. */
    private static VertexBuffer buffer(PackedMesh mesh, int group) {
        Held h = HELD.get(mesh);
        if (h == null) {
            // The array is sized by the mesh's group count, so group must lie in
            // 0..groups().size()-1.
            h = new Held(new WeakReference<>(mesh), new VertexBuffer[mesh.groups().size()]);
            HELD.put(mesh, h);
            ALL.add(h);
        }
        if (h.buffers[group] == null) {
            // An empty group uploads nothing and stays null, so it is skipped again on every draw.
            h.buffers[group] = upload(mesh, mesh.groups().get(group));
        }
        return h.buffers[group];
    }

    /** Uploads a group's vertices and closes {@code bytes} however that goes. */
    private static VertexBuffer upload(PackedMesh m, PackedMesh.Group g) {
        if (g.count() == 0) {
            return null;
        }
        // Four vertices per quad, e.g. 10 quads take 40 vertices times the NEW_ENTITY vertex size.
        ByteBufferBuilder bytes = new ByteBufferBuilder(g.count() * 4 * DefaultVertexFormat.NEW_ENTITY.getVertexSize());
        try {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
            float[] p = m.positions();
            float[] n = m.normals();
            float[] uv = m.uvs();
            int[] c = m.colors();
            // v counts vertices: quad q owns 4q..4q+3, with three position floats, three normal
            // floats and two uv floats each.
            for (int v = g.first() * 4, end = (g.first() + g.count()) * 4; v < end; v++) {
                // Bake the quad shade into the color.
                int col = c[v];
                // e.g. light 204 gives shade 0.8, and red 200 becomes (int)(160 + 0.5) = 160.
                // Alpha is never shaded.
                float shade = m.light(v) / 255f;
                b.addVertex(p[3 * v], p[3 * v + 1], p[3 * v + 2])
                    .setColor((int) (((col >> 16) & 0xFF) * shade + 0.5f), (int) (((col >> 8) & 0xFF) * shade + 0.5f), (int) ((col & 0xFF) * shade + 0.5f), (col >>> 24) & 0xFF)
                    .setUv(uv[2 * v], uv[2 * v + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(n[3 * v], n[3 * v + 1], n[3 * v + 2]);
            }
            MeshData data = b.build();
            if (data == null) {
                return null;
            }
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vb.bind();
            vb.upload(data);
            VertexBuffer.unbind();
            return vb;
        } finally {
            bytes.close();
        }
    }

    /**
     * Frees the buffers of meshes that are gone - and every one of them after
     * {@link #clear()}.
     *
     * <p>Runs on the render thread, where the buffers were made.
     */
    private static void sweep() {
        boolean all = clearing;
        clearing = false;
        Iterator<Held> it = ALL.iterator();
        while (it.hasNext()) {
            Held h = it.next();
            if (all || h.mesh.get() == null) {
                for (VertexBuffer vb : h.buffers) {
                    if (vb != null) {
                        vb.close();
                    }
                }
                it.remove();
            }
        }
        if (all) {
            // Without this, buffer() would hand back Held entries whose buffers were just closed.
            HELD.clear();
        }
    }

    /** How many meshes are uploaded. */
    static int held() {
        return ALL.size();
    }
}
