package dev.mcmod.aerocore.api.mesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Compiles quads into flat buffers, sorted into runs by pass, then finish,
 * then the tag-8 flag, then lamp, each run spelling out one group.
 */
public final class MeshBaker {
    private MeshBaker() {}

    /** The whole mesh, without occlusion. */
    public static PackedMesh bake(MeshBuilder<?> mesh, Finish defaultFinish) {
        return bake(mesh.quads(), null, null, defaultFinish);
    }

    /**
     * Bake a subset of the quads. Inside a run the quads keep their original
     * order.
     *
     * @param keep which quads to include; null means all
     * @param ao   per-corner occlusion for exactly these quads, or null
     */
    public static PackedMesh bake(List<MeshBuilder.Quad> quads, boolean[] keep, AmbientOcclusion.Result ao,
            Finish defaultFinish) {
        // Indices are sorted, not quads, so keep and ao, both indexed by the original position,
        // still line up.
        var order = new ArrayList<Integer>();
        for (int i = 0; i < quads.size(); i++)
            if (keep == null || keep[i])
                order.add(i);
        // run key: pass, finish id, tag 8, lamp
        var byGroup = Comparator
            .comparingInt((Integer i) -> pass(quads.get(i)).ordinal())
            .thenComparing(i -> finishOf(quads.get(i), defaultFinish) == null ? "" : finishOf(quads.get(i), defaultFinish).id())
            .thenComparingInt(i -> quads.get(i).has(8) ? 1 : 0)
            .thenComparingInt(i -> quads.get(i).lamp());
        // List.sort is stable, so quads inside a run keep their original order. A null finish
        // sorts as "", before every id.
        order.sort(byGroup);

        int n = order.size();
        var position = new float[12 * n];
        var normal = new float[12 * n];
        var uv = new float[8 * n];
        var color = new int[4 * n];
        var light = new byte[4 * n];
        // 0xFF means unoccluded, the value every vertex keeps when no occlusion is given.
        Arrays.fill(light, (byte) 0xFF);
        var groups = new ArrayList<PackedMesh.Group>();
        int start = 0;
        for (int at = 0; at < n; at++) {
            int qi = order.get(at);
            var q = quads.get(qi);
            var finish = finishOf(q, defaultFinish);
            // The uv divides by this: 1 m of planar coordinate with the default 0.5 gives uv 2, so
            // the texture repeats twice.
            double tile = finish == null ? 0.5 : finish.tileM();
            var texCoords = q.uv() == null ? MeshBuilder.planar(q.normal(), q.a(), q.b(), q.c(), q.d()) : q.uv();
            for (int c = 0; c < 4; c++) {
                int v = 4 * at + c;
                position[3 * v] = (float) q.corner(c).x();
                position[3 * v + 1] = (float) q.corner(c).y();
                position[3 * v + 2] = (float) q.corner(c).z();
                normal[3 * v] = (float) q.normalAt(c).x();
                normal[3 * v + 1] = (float) q.normalAt(c).y();
                normal[3 * v + 2] = (float) q.normalAt(c).z();
                // metres / tileM, so repeat == world distance
                uv[2 * v] = (float) (texCoords[2 * c] / tile);
                uv[2 * v + 1] = (float) (texCoords[2 * c + 1] / tile);
                color[v] = q.colorAt(c);
                // Occlusion is clamped to [0, 1] and scaled to 0..255; the byte holds 255 as its
                // unsigned bits.
                if (ao != null)
                    light[v] = (byte) Math.round(255f * Math.max(0, Math.min(1, ao.at(qi, c))));
            }
            // a run ends where the sort key changes
            boolean last = at == n - 1
                    || byGroup.compare(qi, order.get(at + 1)) != 0;
            // Every quad in a run shares the sort key, so the run's last quad supplies the group's
            // fields.
            if (last) {
                groups.add(new PackedMesh.Group(
                        finish,
                        pass(q), q.has(8), start, at + 1 - start, q.lamp()));
                start = at + 1;
            }
        }
        return new PackedMesh(position, normal, uv, color, light, groups);
    }

    /**
     * A copy of {@code result} whose occlusion keeps only {@code keep} of its
     * darkening (1 = unchanged, 0 = no AO).
     */
    static AmbientOcclusion.Result softened(AmbientOcclusion.Result result, double keep) {
        // Cloned so the caller's result is left unchanged. For example, corner 0.6 with keep 0.5
        // becomes 0.8.
        var corners = result.corner().clone();
        for (int i = 0; i < corners.length; i++)
            corners[i] = (float) (1 - keep * (1 - corners[i]));
        return new AmbientOcclusion.Result(result.quads(), corners, result.enclosed());
    }

    private static Finish finishOf(MeshBuilder.Quad q, Finish fallback) {
        return q.finish() == null ? fallback : q.finish();
    }

    private static PackedMesh.Pass pass(MeshBuilder.Quad q) {
        // Translucency is checked first, so a translucent tag-16 quad is drawn in the translucent
        // pass.
        return q.translucent() ? PackedMesh.Pass.TRANSLUCENT
                : q.has(16) ? PackedMesh.Pass.DECAL
                : PackedMesh.Pass.SOLID;
    }

    /**
     * The mesh at every level from 0 to {@code lastLevel}. When the mesh has
     * stand-in quads and {@code lastLevel} is at least 2, the last level holds
     * only those.
     *
     * @param occlusion occlusion settings, or null for none
     * @param cull      whether enclosed and tag-4 quads are left out
     */
    public static PackedMesh[] levels(MeshBuilder<?> mesh, Finish defaultFinish,
                                      AmbientOcclusion.Settings occlusion, int lastLevel, boolean cull) {
        // Without splitting, pieces stays 1, so row 0 holds every level.
        return baked(mesh, defaultFinish, occlusion, lastLevel, cull, false)[0];
    }

    /**
     * {@link #levels} split into one copy per piece at every level; at the
     * stand-in level everything goes to piece 0 and the others are empty.
     *
     * @return [piece][level]
     */
    public static PackedMesh[][] pieces(MeshBuilder<?> mesh, Finish defaultFinish,
                                        AmbientOcclusion.Settings occlusion, int lastLevel, boolean cull) {
        return baked(mesh, defaultFinish, occlusion, lastLevel, cull, true);
    }

    /** Whether any quad in the mesh is cut onto a removable part. */
    public static boolean hasPieces(MeshBuilder<?> mesh) {
        for (var q : mesh.quads()) {
            if (q.piece() > 0) {
                return true;
            }
        }
        return false;
    }

    private static PackedMesh[][] baked(MeshBuilder<?> mesh, Finish defaultFinish,
                                        AmbientOcclusion.Settings occlusion, int lastLevel, boolean cull,
                                        boolean byPiece) {
        // stand-in quads (tag 32) are baked apart from the rest
        var main = new ArrayList<MeshBuilder.Quad>();
        var standIns = new ArrayList<MeshBuilder.Quad>();
        // Pieces are counted only when splitting; a piece number of k needs k + 1 rows.
        int pieces = 1;
        boolean far = false;
        boolean cabin = false;
        for (var q : mesh.quads()) {
            (q.has(32) ? standIns : main).add(q);
            if (byPiece)
                pieces = Math.max(pieces, q.piece() + 1);
            far |= q.near() > 0;
            cabin |= q.has(64);
        }
        // the near slot is the mesh drawn at level 0, the far slot every
        // later level
        var nearSet = main;
        var farSet = main;
        if (far) {
            nearSet = new ArrayList<>();
            farSet = new ArrayList<>();
            for (var q : main) {
                // Quads with near > 0 never pass the level-0 test, so only near == 0 quads are
                // worth occluding here.
                if (q.near() == 0)
                    nearSet.add(q);
                // Past level 0, detail + level <= 3 needs detail <= 2, so near == 0 quads with a
                // higher detail could never be drawn here.
                if (q.near() > 0 || q.detail() + 1 <= 3)
                    farSet.add(q);
            }
        }
        // occlusion is computed once per slot; every level cuts its own
        // subset out of that
        var near = occlusion == null || nearSet.isEmpty() ? null : AmbientOcclusion.both(nearSet, occlusion);
        var farAo = occlusion == null || farSet.isEmpty() ? null
                : !far ? (near == null ? null : near.coarse()) : AmbientOcclusion.compute(farSet, occlusion);
        // the far levels keep half of the occlusion's darkening
        var soft = farAo == null ? null : softened(farAo, 0.5);

        var out = new PackedMesh[pieces][lastLevel + 1];
        for (int level = 0; level <= lastLevel; level++) {
            // the stand-in level is baked whole into piece 0, without occlusion
            if (!standIns.isEmpty() && lastLevel >= 2 && level == lastLevel) {
                var all = new boolean[standIns.size()];
                Arrays.fill(all, true);
                out[0][level] = bake(standIns, all, null, defaultFinish);
                for (int p = 1; p < pieces; p++)
                    out[p][level] = PackedMesh.EMPTY;
                continue;
            }
            var ao = level == 0 ? (near == null ? null : near.fine()) : soft;
            // With occlusion, its own quad list is used so that enclosed[i] and ao.at(i, c) refer
            // to the same quad i.
            var quads = ao != null ? ao.quads() : (level == 0 ? nearSet : farSet);
            // past level 0 a mesh with cabin quads gets its glass darkened
            if (level > 0 && cabin)
                quads = shut(quads);
            var keep = new boolean[quads.size()];
            for (int i = 0; i < keep.length; i++) {
                var q = quads.get(i);
                // For example, a detail-2 quad is drawn at levels 0 and 1, and a near-1 quad from
                // level 1 onward.
                boolean inLevel = q.near() <= level && q.detail() + level <= 3
                        // cabin quads are drawn only at level 0
                        && (level <= 0 || !q.has(64));
                // Tag-4 quads go whenever culling is on. Enclosed quads go too, except cabin quads
                // at level 0.
                boolean hidden = cull && (q.has(4)
                        || (ao != null && ao.enclosed()[i] && (level != 0 || !q.has(64))));
                keep[i] = inLevel && !hidden;
            }
            for (int p = 0; p < pieces; p++) {
                var mine = keep;
                // With a single piece, every piece shares keep as is.
                if (pieces > 1) {
                    mine = new boolean[keep.length];
                    for (int i = 0; i < keep.length; i++)
                        mine[i] = keep[i] && quads.get(i).piece() == p;
                }
                // The full list goes in with a mask, so quad indices keep matching ao.
                out[p][level] = bake(quads, mine, ao, defaultFinish);
            }
        }
        return out;
    }

    /**
     * The quads with every translucent tag-128 quad recoloured to 11/20 of its
     * brightness at full alpha; the rest unchanged.
     */
    private static List<MeshBuilder.Quad> shut(List<MeshBuilder.Quad> quads) {
        var out = new ArrayList<MeshBuilder.Quad>(quads.size());
        for (var q : quads) {
            if (!q.has(128) || !q.translucent()) {
                out.add(q);
                continue;
            }
            var colors = q.colors();
            int[] scaled = null;
            // When per-corner colours are null, they stay null.
            if (colors != null) {
                scaled = new int[4];
                for (int c = 0; c < 4; c++)
                    scaled[c] = shutColour(colors[c]);
            }
            out.add(new MeshBuilder.Quad(q.a(), q.b(), q.c(), q.d(), shutColour(q.color()),
                    q.normal(), q.normals(), scaled, q.uv(), q.finish(), q.tags()));
        }
        return out;
    }

    private static int shutColour(int argb) {
        // Integer division floors: a channel of 201 gives 110. Alpha is forced to 0xff.
        int r = (argb >>> 16 & 0xff) * 11 / 20;
        int g = (argb >>> 8 & 0xff) * 11 / 20;
        int b = (argb & 0xff) * 11 / 20;
        return 0xff000000 | r << 16 | g << 8 | b;
    }
}
