package dev.mcmod.aerocore.api.mesh;

/**
 * The general {@link MeshBuilder}; a block that needs its own methods extends
 * {@link MeshBuilder} instead.
 */
public final class Mesh extends MeshBuilder<Mesh> {
    /**
     * Returning Mesh keeps the builder's self-typed copies as Mesh.
     */
    @Override protected Mesh create() { return new Mesh(); }

    /** A new mesh with {@code other}'s quads and lamps, for composing meshes. */
    public static Mesh of(MeshBuilder<?> other) {
        // Only the lists are new; the quads and lamps in them are the same objects as other's.
        var m = new Mesh();
        m.quads().addAll(other.quads());
        m.lamps().addAll(other.lamps());
        return m;
    }
}
