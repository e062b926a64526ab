package dev.mcmod.aerocore.api.mesh;

import java.util.List;

/**
 * Baked vertex arrays for rendering: per vertex a position, normal, UV,
 * colour and light byte, plus the groups that split them by finish and
 * render pass.
 */
public final class PackedMesh {
    /** Render pass a group is drawn in. */
    public enum Pass { SOLID, TRANSLUCENT, DECAL }

    /** One span of the vertex arrays with its finish and render pass. */
    public record Group(Finish finish, Pass pass, boolean hot, int first, int count,
                        /** the attached lamp's index, or −1 */
                        int lamp) {
        public Group(Finish finish, Pass pass, boolean hot, int first, int count) {
            this(finish, pass, hot, first, count, -1);
        }
    }

    /**
     * Shared empty instance; bounds() on it returns six zeros.
     */
    public static final PackedMesh EMPTY = new PackedMesh(
            new float[0], new float[0], new float[0], new int[0], new byte[0], java.util.List.of());

    private final float[] position, normal, uv;
    private final int[] color;                    // per vertex
    private final byte[] light;                   // per vertex
    private final java.util.List<Group> groups;

    PackedMesh(float[] position, float[] normal, float[] uv, int[] color,
               byte[] light, java.util.List<Group> groups) {
        this.position = position; this.normal = normal; this.uv = uv;
        this.color = color; this.light = light;
        // Only the group list is copied. The accessors hand out the stored arrays themselves.
        this.groups = java.util.List.copyOf(groups);
    }

    /**
     * Colour holds one int per vertex and four vertices per quad, so 8 colours make 2 quads.
     */
    public int quads() { return color.length / 4; }
    public java.util.List<Group> groups() { return groups; }
    public float[] positions() { return position; }
    public float[] normals() { return normal; }
    public float[] uvs() { return uv; }
    public int[] colors() { return color; }

    /** Light byte for vertex {@code v}, as an unsigned value 0..255. */
    public int light(int v) { return light[v] & 0xFF; }

    /** True when no quads were baked. */
    public boolean isEmpty() { return color.length == 0; }

    /** Local-space bounds ({@code minX, minY, minZ, maxX, maxY, maxZ});
     *  all zero when empty. */
    public float[] bounds() {
        if (isEmpty()) return new float[6];
        // Sentinels that the first vertex replaces. They are never returned, because empty meshes
        // exit above.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Positions are packed x,y,z with a stride of 3.
        for (int i = 0; i < position.length; i += 3) {
            for (int a = 0; a < 3; a++) {
                b[a] = Math.min(b[a], position[i + a]);
                b[3 + a] = Math.max(b[3 + a], position[i + a]);
            }
        }
        return b;
    }
}
