package dev.mcmod.aerocore.api.frame;

import dev.mcmod.aerocore.api.Vec3d;

/**
 * Euler–Bernoulli stiffness of one prismatic member in its 12-freedom form,
 * built from {@code (E·A, G·J, E·I, L)}.
 */
final class Beam {

    private Beam() {
    }

    /**
     * Direction cosines of a member's local axes, returned as a 3×3 row-major
     * rotation of global into local. x runs along the member, y is the part of
     * {@code up} across it, and z completes them.
     */
    static double[] rotation(final Frame frame, final int member) {
        // Row a of the result is local axis a in global components, so r times a global vector
        // gives its local components, and the transpose carries them back.
        final Vec3d[] axes = frame.axes(member);
        final double[] r = new double[9];
        for (int a = 0; a < 3; a++) {
            r[3 * a] = axes[a].x();
            r[3 * a + 1] = axes[a].y();
            r[3 * a + 2] = axes[a].z();
        }
        return r;
    }

    /**
     * The member's 12×12 stiffness in its own axes, row-major. Freedoms run
     * {@code u, v, w, θx, θy, θz} at one end and the same at the other; each
     * bending freedom pairs with the deflection measured in its plane, because
     * about y it is w that turns and about z it is v.
     */
    static double[] local(final Frame frame, final int member) {
        final Frame.Member m = frame.member(member);
        final double l = frame.lengthM(member);
        final double e = m.material().modulusPa();
        return local(e * m.section().areaM2(), frame.torsionNm2(member),
                e * m.section().iyM4(), e * m.section().izM4(), l);
    }

    /**
     * Every entry is written through set, so the result is symmetric. l must be nonzero, because
     * each term divides by it.
     */
    static double[] local(final double ea, final double gj, final double eiy,
            final double eiz, final double l) {
        final double[] k = new double[144];

        // Axial: EA/L.
        set(k, 0, 0, ea / l);
        set(k, 0, 6, -ea / l);
        set(k, 6, 6, ea / l);

        // Torsion: GJ/L.
        set(k, 3, 3, gj / l);
        set(k, 3, 9, -gj / l);
        set(k, 9, 9, gj / l);

        // Bending in x–y, about z: v pairs with θ about z, and the sign runs
        // opposite to w because a rotation about z throws v the other way.
        double a = 12.0 * eiz / (l * l * l);
        // With L = 2 and EIz = 8 these come to a = 12, b = 12, c = 16 and d = 8.
        double b = 6.0 * eiz / (l * l);
        double c = 4.0 * eiz / l;
        double d = 2.0 * eiz / l;
        set(k, 1, 1, a);
        set(k, 1, 5, b);
        set(k, 1, 7, -a);
        set(k, 1, 11, b);
        set(k, 5, 5, c);
        set(k, 5, 7, -b);
        set(k, 5, 11, d);
        set(k, 7, 7, a);
        set(k, 7, 11, -b);
        set(k, 11, 11, c);

        // Bending in x–z, about y, where w pairs with θ about y.
        a = 12.0 * eiy / (l * l * l);
        b = 6.0 * eiy / (l * l);
        c = 4.0 * eiy / l;
        d = 2.0 * eiy / l;
        set(k, 2, 2, a);
        set(k, 2, 4, -b);
        set(k, 2, 8, -a);
        set(k, 2, 10, -b);
        set(k, 4, 4, c);
        set(k, 4, 8, b);
        set(k, 4, 10, d);
        set(k, 8, 8, a);
        set(k, 8, 10, b);
        set(k, 10, 10, c);
        return k;
    }

    /**
     * Both halves are written at once. On the diagonal, where i equals j, the same cell is written
     * twice.
     */
    private static void set(final double[] k, final int i, final int j, final double v) {
        k[i * 12 + j] = v;
        k[j * 12 + i] = v;
    }

    /**
     * The stiffness carried to the global axes, {@code Kg = Tᵀ·Kl·T}, the rotation
     * applied to each of the 3×3 blocks a 12×12 holds. What the assembler sums.
     */
    static double[] toFrame(final double[] k, final double[] r) {
        // Translation and rotation at both ends turn by the same R, so T is four copies of R on
        // its diagonal and each 3×3 block is rotated on its own.
        final double[] out = new double[144];
        final double[] tmp = new double[9];
        for (int bi = 0; bi < 4; bi++) {
            for (int bj = 0; bj < 4; bj++) {
                // tmp = K_block · R
                for (int a = 0; a < 3; a++) {
                    for (int q = 0; q < 3; q++) {
                        double s = 0.0;
                        for (int b = 0; b < 3; b++) {
                            s += k[(3 * bi + a) * 12 + 3 * bj + b] * r[3 * b + q];
                        }
                        tmp[3 * a + q] = s;
                    }
                }
                // out = Rᵀ · tmp
                for (int p = 0; p < 3; p++) {
                    for (int q = 0; q < 3; q++) {
                        double s = 0.0;
                        for (int a = 0; a < 3; a++) {
                            s += r[3 * a + p] * tmp[3 * a + q];
                        }
                        out[(3 * bi + p) * 12 + 3 * bj + q] = s;
                    }
                }
            }
        }
        return out;
    }

    /**
     * The four end-force vectors a displacement makes, in the member's local axes,
     * as {@code f = k·u}.
     *
     * @param displacements one six-vector per node, global
     */
    static double[] endForces(final Frame frame, final int member, final double[] r,
            final double[] k, final double[] displacements) {
        final Frame.Member m = frame.member(member);
        // The member's 12 freedoms, into its own axes.
        final double[] ul = new double[12];
        for (int blk = 0; blk < 4; blk++) {
            // Blocks 0 and 1 are translation and rotation at end a, and 2 and 3 are the same at
            // end b. Node 4, block 3 reads from 4·6 + 3 = 27. Displacements are indexed by node
            // id, as FrameSolver.solve returns them.
            final int base = (blk < 2 ? m.a() : m.b()) * 6 + 3 * (blk % 2);
            for (int a = 0; a < 3; a++) {
                ul[3 * blk + a] = r[3 * a] * displacements[base]
                        + r[3 * a + 1] * displacements[base + 1]
                        + r[3 * a + 2] * displacements[base + 2];
            }
        }
        // k must be the local stiffness, not the one toFrame returns, because ul is already in the
        // member's axes.
        final double[] f = new double[12];
        for (int i = 0; i < 12; i++) {
            double s = 0.0;
            for (int j = 0; j < 12; j++) {
                s += k[i * 12 + j] * ul[j];
            }
            f[i] = s;
        }
        return f;
    }

    /** One of the force vectors {@link #endForces} returns, rotated to the global axes. */
    static Vec3d toFrame(final double[] v, final int blk, final double[] r) {
        final double a = v[3 * blk];
        final double b = v[3 * blk + 1];
        final double c = v[3 * blk + 2];
        // These are the columns of r, that is Rᵀ·v, taking local components back to global.
        return new Vec3d(r[0] * a + r[3] * b + r[6] * c,
                r[1] * a + r[4] * b + r[7] * c,
                r[2] * a + r[5] * b + r[8] * c);
    }
}
