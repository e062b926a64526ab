/*
 * Parses Wavefront OBJ text line by line into one combined Mesh plus one mesh per object or group
 * name. Vertex, texture and normal statements append to running lists, and each face resolves its
 * indices against those lists as they stand at that line, so data must come before the faces that
 * use it. Faces are fan-split into quads, tagged with the current usemtl material and added to
 * both the group's mesh and the combined one. Bad numbers, indices or faces raise
 * IllegalArgumentException naming the line.
 */
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Wavefront OBJ import: triangles, quads, polygons (as a fan),
 * negative indices, objects/groups, and {@code usemtl} names. UVs are
 * scaled by the caller's factor; each {@code usemtl} name resolves to a
 * {@link Finish} and tint through the caller's table.
 */
public final class ObjReader {
    private ObjReader() {}

    /** A {@code usemtl} binding: finish + tint. */
    public record Material(Finish finish, int color) {}

    /**
     * A material table keyed by the OBJ/MTL material name. Only names actually
     * referenced by {@code usemtl} reach the function, and results are cached.
     */
    public static Function<String, Material> plain(double tileM) {
        // Each name gets a new Finish with that name and tile size, and a tint with all four bytes
        // 0xFF.
        return name -> new Material(new Finish(name, tileM), 0xFFFFFFFF);
    }

    /** Mesh plus group views. */
    public record Result(Mesh mesh, Map<String, Mesh> groups,
                         Set<String> materials, int polygons, boolean vertexColours,
                         boolean missingMaterial) {
        /** One group's mesh, or an empty one. */
        public Mesh group(String name) { return groups.getOrDefault(name, new Mesh()); }
    }

    /**
     * Wraps the text in a StringReader and delegates to the Reader overload.
     */
    public static Result read(String text, Function<String, Material> materials, double uvScale) {
        return read(new StringReader(text), materials, uvScale);
    }

    /**
     * The BufferedReader is closed by try-with-resources, which also closes the given source.
     */
    public static Result read(Reader source, Function<String, Material> materials, double uvScale) {
        List<Vec3d> positions = new ArrayList<>();
        List<Vec3d> normals = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        Mesh all = new Mesh();
        Map<String, Mesh> groups = new LinkedHashMap<>();
        Set<String> used = new LinkedHashSet<>();
        // Stays null until the first usemtl, and faces before it count as missing a material; the
        // group starts as the empty name.
        Material material = null;
        String group = "";
        int polygons = 0;
        boolean colours = false;
        boolean missing = false;
        // Calls the materials function at most once per distinct name; a null result is not
        // stored, so the material becomes null.
        Map<String, Material> cache = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(source)) {
            String line;
            int number = 0;
            // The counter includes blank and comment lines, so error messages match the file's own
            // line numbers.
            while ((line = in.readLine()) != null) {
                number++;
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] t = line.split("\\s+");
                switch (t[0]) {
                    case "v" -> {
                        positions.add(new Vec3d(num(t, 1, number), num(t, 2, number), num(t, 3, number)));
                        // Seven or more tokens mean a vertex carries a colour; only this flag is
                        // kept, and the colour values are not read.
                        if (t.length >= 7) colours = true;
                    }
                    // A missing v coordinate defaults to 0, and both coordinates are multiplied by
                    // uvScale.
                    case "vt" -> uvs.add(new float[]{
                            (float) (num(t, 1, number) * uvScale),
                            (float) ((t.length > 2 ? num(t, 2, number) : 0.0) * uvScale)});
                    case "vn" -> normals.add(MeshBuilder.unit(
                            new Vec3d(num(t, 1, number), num(t, 2, number), num(t, 3, number))));
                    case "usemtl" -> {
                        // Takes the rest of the line after the first space, so names containing
                        // spaces stay whole.
                        String name = t.length > 1 ? line.substring(line.indexOf(' ') + 1).strip() : "";
                        used.add(name);
                        material = cache.computeIfAbsent(name, materials);
                    }
                    // Both object and group statements just switch the target group name.
                    case "o", "g" -> group = t.length > 1 ? line.substring(line.indexOf(' ') + 1).strip() : "";
                    case "f" -> {
                        int n = t.length - 1;
                        if (n < 3) throw new IllegalArgumentException(
                                "OBJ line " + number + ": a face needs three corners");
                        // Counts only faces with more than four corners, the ones the fan splits
                        // further.
                        if (n > 4) polygons++;
                        // A face without a material is still kept; the gap is reported.
                        if (material == null) missing = true;
                        Vec3d[] p = new Vec3d[n];
                        Vec3d[] nn = new Vec3d[n];
                        float[][] tex = new float[n][];
                        boolean haveNormals = true, haveUv = true;
                        for (int i = 0; i < n; i++) {
                            // The -1 limit keeps empty fields, so "1//3" splits to "1", "", "3"
                            // and the normal stays in slot 2.
                            String[] idx = t[i + 1].split("/", -1);
                            p[i] = positions.get(index(idx[0], positions.size(), number));
                            // One corner without a UV (or, below, a normal) drops that attribute
                            // for the whole face.
                            if (idx.length > 1 && !idx[1].isEmpty())
                                tex[i] = uvs.get(index(idx[1], uvs.size(), number));
                            else haveUv = false;
                            if (idx.length > 2 && !idx[2].isEmpty())
                                nn[i] = normals.get(index(idx[2], normals.size(), number));
                            else haveNormals = false;
                        }
                        Mesh target = groups.computeIfAbsent(group, k -> new Mesh());
                        // Fan triangulation, two fan triangles per quad; an odd
                        // leftover triangle repeats its last corner.
                        for (int i = 1; i + 1 < n; i += 2) {
                            // Example: n=3 gives corners {0,1,2,2}, a triangle padded with d equal
                            // to c; n=4 gives {0,1,2,3}; n=5 gives {0,1,2,3} and then {0,3,4,4}.
                            int k = Math.min(i + 2, n - 1);
                            int[] ix = {0, i, i + 1, k};
                            Vec3d[] cp = new Vec3d[4];
                            Vec3d[] cn = haveNormals ? new Vec3d[4] : null;
                            float[] uv = haveUv ? new float[8] : null;
                            for (int c = 0; c < 4; c++) {
                                cp[c] = p[ix[c]];
                                if (cn != null) cn[c] = nn[ix[c]];
                                if (uv != null) {
                                    uv[2 * c] = tex[ix[c]][0];
                                    uv[2 * c + 1] = tex[ix[c]][1];
                                }
                            }
                            // The normal comes from the diagonals; when they are parallel or zero
                            // it falls back to the first two edges from corner 0.
                            Vec3d face = cp[2].subtract(cp[0]).cross(cp[3].subtract(cp[1]));
                            if (face.lengthSquared() < 1.0e-30)
                                face = cp[1].subtract(cp[0]).cross(cp[2].subtract(cp[0]));
                            Vec3d unit = MeshBuilder.unit(face);
                            // Faces without a material get a white tint and no finish.
                            int color = material == null ? 0xFFFFFFFF : material.color();
                            Finish finish = material == null ? null : material.finish();
                            MeshBuilder.Quad q = new MeshBuilder.Quad(cp[0], cp[1], cp[2], cp[3],
                                    color, unit, cn, null, uv, finish, 0);
                            // The same quad object goes into both the group's mesh and the
                            // combined mesh.
                            target.quads().add(q);
                            all.quads().add(q);
                        }
                    }
                    default -> { /* other statements are ignored */ }
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Groups and used names keep first-seen order because the backing collections are linked.
        return new Result(all, Collections.unmodifiableMap(groups),
                Collections.unmodifiableSet(used), polygons, colours, missing);
    }

    /**
     * A missing token or unparsable text becomes an IllegalArgumentException that names the line.
     */
    private static double num(String[] t, int i, int line) {
        if (i >= t.length) throw new IllegalArgumentException("OBJ line " + line + ": missing a number");
        try { return Double.parseDouble(t[i]); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(
                "OBJ line " + line + ": not a number: " + t[i]); }
    }

    private static int index(String s, int count, int line) {
        try {
            int i = Integer.parseInt(s);
            // Positive indices are 1-based, and negative ones count back from the current end.
            // With 10 entries, 3 gives 2 and -1 gives 9. Zero and anything outside 0..count-1 are
            // rejected.
            int at = i > 0 ? i - 1 : count + i;           // negative: relative to the end
            if (i == 0 || at < 0 || at >= count)
                throw new IllegalArgumentException(
                        "OBJ line " + line + ": index out of range: " + s);
            return at;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("OBJ line " + line + ": not an index: " + s);
        }
    }
}
