package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * {@link Mesh} → Wavefront OBJ, the counterpart of {@link ObjReader}.
 * One MTL material per finish-and-tint; per-corner normals export as
 * given, identical positions, UVs and normals are shared, tint alpha
 * exports as {@code d}, and vertex colour is dropped. Pure — I/O
 * belongs to the caller.
 */
public final class ObjWriter {
    private ObjWriter() {}

    /** The two files one export writes. */
    public record Files(String obj, String mtl) {}

    /**
     * Writes {@code meshes} (object name → mesh) as one OBJ referencing
     * {@code mtlName}. Materials carry Kd for the tint and are named from
     * the finish id and tint, so a re-import sees the same names.
     */
    public static Files write(Map<String, ? extends MeshBuilder<?>> meshes, String mtlName) {
        StringBuilder obj = new StringBuilder();
        StringBuilder mtl = new StringBuilder();
        obj.append("# AeroCore mesh export\nmtllib ").append(mtlName).append('\n');
        Map<Vec3d, Integer> positions = new HashMap<>();
        Map<Vec3d, Integer> normals = new HashMap<>();
        Map<Long, Integer> uvs = new HashMap<>();
        Map<String, int[]> materials = new LinkedHashMap<>();   // material name → [argb]
        // OBJ indices are 1-based. Pre-incrementing makes the first v, vt and vn index 1.
        int[] counts = {0, 0, 0};                       // v, vt, vn
        for (var e : meshes.entrySet()) {
            obj.append("o ").append(e.getKey().isBlank() ? "mesh" : e.getKey().replace(' ', '_')).append('\n');
            String current = null;
            for (MeshBuilder.Quad q : e.getValue().quads()) {
                String material = materialName(q);
                // The first quad seen for a name supplies its colour. The name holds only RGB, so
                // alpha also comes from that first quad.
                materials.putIfAbsent(material, new int[]{q.color()});
                if (!material.equals(current)) {
                    obj.append("usemtl ").append(material).append('\n');
                    current = material;
                }
                // Exported UVs are fractions of the finish tile.
                double tile = q.finish() == null ? 0.5 : q.finish().tileM();
                // A padded triangle (d == c) is written with three corners.
                int corners = q.d().equals(q.c()) ? 3 : 4;
                StringBuilder face = new StringBuilder("f");
                float[] uv = q.uv() == null
                        ? MeshBuilder.planar(q.normal(), q.a(), q.b(), q.c(), q.d())
                        : q.uv();
                for (int i = 0; i < corners; i++) {
                    int p = index(positions, q.corner(i), obj, "v", counts, 0);
                    float u = (float) (uv[2 * i] / tile);
                    float v = (float) (uv[2 * i + 1] / tile);
                    // Keyed on exact float bits, so only bit-identical UV pairs share a vt. 0.0
                    // and −0.0 get separate entries.
                    long key = ((long) Float.floatToIntBits(u) << 32) | (Float.floatToIntBits(v) & 0xffffffffL);
                    Integer t = uvs.get(key);
                    if (t == null) {
                        t = ++counts[1];
                        uvs.put(key, t);
                        obj.append(String.format(Locale.ROOT, "vt %.6f %.6f%n", u, v));
                    }
                    int n = index(normals, q.normalAt(i), obj, "vn", counts, 2);
                    face.append(' ').append(p).append('/').append(t).append('/').append(n);
                }
                obj.append(face).append('\n');
            }
        }
        for (var m : materials.entrySet()) {
            int c = m.getValue()[0];
            mtl.append("newmtl ").append(m.getKey()).append('\n');
            // Kd takes bits 16–23, 8–15 and 0–7, and d takes the top byte. Example: 0xFF336699
            // gives Kd 0.2000 0.4000 0.6000, d 1.0000.
            mtl.append(String.format(Locale.ROOT, "Kd %.4f %.4f %.4f%n",
                    (c >> 16 & 0xff) / 255.0, (c >> 8 & 0xff) / 255.0, (c & 0xff) / 255.0));
            mtl.append("Ka 0 0 0\n");
            mtl.append(String.format(Locale.ROOT, "d %.4f%n", (c >>> 24 & 0xff) / 255.0));
        }
        return new Files(obj.toString(), mtl.toString());
    }

    /**
     * The OBJ material name of a quad: the finish id (or {@code plain})
     * with ':' and '/' replaced, followed by the RGB tint in hex.
     */
    public static String materialName(MeshBuilder.Quad q) {
        // Example: finish id "aero:hull/steel" with tint 0x80FF8800 gives
        // "aero_hull_steel_ff8800".
        return (q.finish() == null ? "plain" : q.finish().id().replace(':', '_').replace('/', '_'))
                + String.format(Locale.ROOT, "_%06x", q.color() & 0xffffff);
    }

    private static int index(Map<Vec3d, Integer> seen, Vec3d v, StringBuilder obj,
                             String tag, int[] counts, int slot) {
        Integer i = seen.get(v);
        if (i != null) return i;
        i = ++counts[slot];
        seen.put(v, i);
        obj.append(String.format(Locale.ROOT, "%s %.6f %.6f %.6f%n", tag, v.x(), v.y(), v.z()));
        return i;
    }
}
