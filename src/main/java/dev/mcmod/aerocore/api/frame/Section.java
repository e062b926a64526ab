package dev.mcmod.aerocore.api.frame;

import java.util.Objects;

/**
 * The cross-section of a frame member: its area, its stiffnesses about the two bending axes and
 * about the beam axis, the distances to its farthest fibres, and its outline for drawing.
 *
 * <p>The named constructors cover a rectangular or round tube, a box, a channel and an I-beam.
 *
 * <p>Units are SI throughout: metres for lengths, square and fourth-power metres for the
 * properties. Convert from whatever unit the caller measures in at the boundary, not inside here.
 *
 * @param kind           how the section is shaped
 * @param areaM2         the cross-sectional area, in m²
 * @param iyM4           second moment of area about the vertical (y) axis through the centroid,
 *                       in m⁴
 * @param izM4           second moment of area about the horizontal (z) axis through the centroid,
 *                       in m⁴
 * @param torsionM4      the torsion constant, in m⁴. Equal to the polar second moment for a circle,
 *                       and smaller than it for anything that is not, so it cannot be read off
 *                       {@code iyM4 + izM4}
 * @param warpingM6      the warping constant, in m⁶ — resistance to the fore-and-aft warping an open
 *                       section's flanges suffer when it twists. Zero for the closed sections built
 *                       here
 * @param outerYM        the distance from the centroid to the farthest fibre vertically, in metres
 * @param outerZM        the distance from the centroid to the farthest fibre horizontally, in metres
 * @param closed         whether the section is a closed loop. Closed sections resist twisting by
 *                       shear flow around their walls; open sections resist it far more poorly
 * @param wallM          the governing wall thickness, in metres
 * @param enclosedAreaM2 the area a closed section's wall midline bounds, in m². Ignored for open
 *                       sections
 * @param outline        the outer outline and, for hollow sections, the hole, for drawing. Each loop
 *                       is a polygon as {@code (z, y)} pairs
 * @param sectorialM2    the largest sectorial coordinate of the profile, in m² — needed to turn an
 *                       open section's bimoment into its warping stress. Zero where it is not given
 */
public record Section(
        Kind kind,
        double areaM2,
        double iyM4,
        double izM4,
        double torsionM4,
        double warpingM6,
        double outerYM,
        double outerZM,
        boolean closed,
        double wallM,
        double enclosedAreaM2,
        double[][] outline,
        double sectorialM2) {

    /** Vertices used to approximate a round profile. */
    private static final int ROUND_POINTS = 32;

    /** A shape family; round tubes also bend alike in every direction. */
    public enum Kind {
        RECT_TUBE, BOX, ROUND_TUBE, CHANNEL, I_BEAM, CUSTOM
    }

    /**
     * The stress from a torque: the Saint-Venant shear, plus the warping normal stress that appears
     * when warping is restrained.
     *
     * @param shearPa   the Saint-Venant shear stress, in Pa
     * @param warpingPa the warping normal stress, in Pa; zero where warping is free
     */
    public record TorsionStress(double shearPa, double warpingPa) {}

    /** A section without a sectorial coordinate. */
    public Section(Kind kind, double areaM2, double iyM4, double izM4, double torsionM4, double warpingM6,
                   double outerYM, double outerZM, boolean closed, double wallM, double enclosedAreaM2,
                   double[][] outline) {
        this(kind, areaM2, iyM4, izM4, torsionM4, warpingM6, outerYM, outerZM, closed, wallM, enclosedAreaM2,
                outline, 0.0);
    }

    public Section {
        // Every value is checked before any field is set, so a Section never exists with a zero
        // area or stiffness. The negated tests elsewhere in this file also reject NaN.
        Require.nonnegative(sectorialM2, "Sectorial coordinate");
        Objects.requireNonNull(kind, "kind");
        Require.positive(areaM2, "Area");
        Require.positive(iyM4, "Iy");
        Require.positive(izM4, "Iz");
        Require.positive(torsionM4, "Torsion constant");
        Require.nonnegative(warpingM6, "Warping constant");
        Require.positive(outerYM, "Farthest fibre along y");
        Require.positive(outerZM, "Farthest fibre along z");
        Require.positive(wallM, "Wall");
        Require.nonnegative(enclosedAreaM2, "Enclosed area");
        // Torsion shear for a closed section divides by this area, so a closed section needs a
        // positive one. An open section may pass zero.
        if (closed && !(enclosedAreaM2 > 0)) {
            throw new IllegalArgumentException("A closed section encloses an area");
        }
        Objects.requireNonNull(outline, "outline");
        // Keeps a private copy, so later edits to the caller's arrays never reach the record. An
        // empty outline, or an empty loop, passes the checks below.
        outline = copy(outline);
        for (double[] loop : outline) {
            if (loop.length % 2 != 0) throw new IllegalArgumentException("An outline loop is (z, y) pairs");
            for (double v : loop) Require.finite(v, "Outline point");
        }
    }

    /** @return the outline, defensively copied. */
    public double[][] outline() {
        // Hands out a fresh copy, so callers cannot change the stored outline.
        return copy(outline);
    }

    /**
     * The mass per metre of the member: its area times the material's density.
     *
     * @param material the material the member is made of
     * @return the mass per metre of length, in kg/m
     */
    public double kgPerM(FrameMaterial material) {
        return areaM2 * material.densityKgM3();
    }

    /**
     * The torsional stiffness GJ of a member whose ends are held from warping. An open section with
     * a warping constant is stiffened by the restraint; a closed section, or one without warping,
     * keeps its Saint-Venant stiffness.
     *
     * @param material the material the member is made of
     * @param lengthM  the member length, in metres
     * @return the effective torsional stiffness, in N·m²
     */
    public double restrainedTorsionNm2(FrameMaterial material, double lengthM) {
        Require.positive(lengthM, "Length");
        double gj = material.shearModulusPa() * torsionM4;
        // Also keeps a zero warping constant out of the division below.
        if (closed || warpingM6 == 0.0) return gj;
        // u = (L/2)·√(GJ / (E·Cw)). A short or warping-stiff member has a small u and a stiffened
        // GJ. A long one has u large, the share near one, and plain GJ.
        double u = 0.5 * lengthM * Math.sqrt(gj / (material.modulusPa() * warpingM6));
        // For example, u = 0.1 gives a share of about 0.00332, so the restrained stiffness is
        // about 301·GJ.
        return gj / unrestrainedShare(u);
    }

    /** The free-warping share of the uniform torsion, 1 − tanh(u)/u — zero for a short member, approaching one for a long one. */
    static double unrestrainedShare(double u) {
        // Below 0.01 the first dropped series term is of order u⁸, far below double precision
        // relative to u²/3.
        if (u < 1e-2) {
            // Series about zero, where the closed form loses precision to cancellation.
            double u2 = u * u;
            // This is the Taylor series of 1 − tanh(u)/u: u²/3 − 2u⁴/15 + 17u⁶/315.
            return u2 / 3 - 2 * u2 * u2 / 15 + 17 * u2 * u2 * u2 / 315;
        }
        return 1.0 - Math.tanh(u) / u;
    }

    /**
     * The Saint-Venant shear stress a torque puts into the section, at its worst point.
     *
     * <p>A closed section carries it as a shear flow around its wall: {@code τ = T / (2·Ω·t)}, with
     * {@code Ω} the enclosed area. An open one carries it across its plate thickness:
     * {@code τ = T·t / J}.
     *
     * @param torqueNm the torque about the beam axis, in N·m
     * @return the worst shear stress, in Pa
     */
    public double torsionShearPa(double torqueNm) {
        // The result is a magnitude; the sign of the torque is dropped.
        double t = Math.abs(torqueNm);
        // Each branch relies on wallM being the thickness that governs it. That is the thinnest
        // wall for a box, and the thickest plate for an open section.
        return closed
                ? t / (2.0 * enclosedAreaM2 * wallM)
                : t * wallM / torsionM4;
    }

    /**
     * The stress from a torque on a member of the given length whose ends are held from warping to
     * the extent {@code jointFactor} (0 free, 1 fully restrained). For an open section with warping
     * data, part of the torque is carried by warping: the Saint-Venant share gives the shear and the
     * bimoment gives the warping normal stress {@code σ = B·ω / Iw}. Otherwise the whole torque is
     * carried as Saint-Venant shear.
     *
     * @param material    the material the member is made of
     * @param lengthM     the member length, in metres
     * @param jointFactor the warping restraint at the ends, 0..1
     * @param torqueNm    the torque about the beam axis, in N·m
     * @return the shear and warping stresses
     */
    public TorsionStress torsionStress(FrameMaterial material, double lengthM, double jointFactor,
                                       double torqueNm) {
        Require.positive(lengthM, "Length");
        // Written negated so that a NaN joint factor is rejected too.
        if (!(jointFactor >= 0.0 && jointFactor <= 1.0)) {
            throw new IllegalArgumentException("The joint factor is 0..1");
        }
        double t = Math.abs(torqueNm);
        // Any missing ingredient means no warping share can be computed, so the whole torque goes
        // to Saint-Venant shear.
        if (closed || warpingM6 == 0.0 || sectorialM2 == 0.0 || jointFactor == 0.0) {
            return new TorsionStress(torsionShearPa(t), 0.0);
        }
        double gj = material.shearModulusPa() * torsionM4;
        double kappa = Math.sqrt(gj / (material.modulusPa() * warpingM6));
        double u = 0.5 * kappa * lengthM;
        // The Saint-Venant share is T·(1 − j·sech u). With j = 1 and u = 1 (sech 1 ≈ 0.648), shear
        // carries about 35% of the torque.
        double stVenant = t * (1.0 - jointFactor + jointFactor * (1.0 - 1.0 / Math.cosh(u)));
        // B = j·T·tanh(u)/κ, in N·m². It grows toward j·T/κ for a long member.
        double bimoment = jointFactor * t * Math.tanh(u) / kappa;
        // The warping stress is B·ω/Cw, which in SI units comes out in Pa.
        return new TorsionStress(stVenant * wallM / torsionM4, bimoment * sectorialM2 / warpingM6);
    }

    /**
     * The bending stress at the worst fibre, from bending about each axis at once. Round sections
     * bend alike in every direction, so their stress depends only on the resultant of both moments.
     *
     * @param momentYNm the moment about the y axis, in N·m
     * @param momentZNm the moment about the z axis, in N·m
     * @return the bending stress at the farthest fibre, in Pa
     */
    public double bendingPa(double momentYNm, double momentZNm) {
        // This relies on iy = iz and outerY = outerZ, which roundTube always sets.
        if (kind == Kind.ROUND_TUBE) {
            return Math.hypot(momentYNm, momentZNm) * outerYM / izM4;
        }
        // Adds the two peak stresses as if both meet at one corner fibre. The moment about y uses
        // the horizontal extent and iy.
        return Math.abs(momentYNm) * outerZM / iyM4
                + Math.abs(momentZNm) * outerYM / izM4;
    }

    /**
     * A rectangular tube, {@code widthM} wide in the horizontal direction and {@code heightM} tall,
     * with walls {@code wallM} thick.
     *
     * @param widthM  the outer width, in metres
     * @param heightM the outer height, in metres
     * @param wallM   the wall thickness, in metres
     * @return the section
     */
    public static Section rectTube(double widthM, double heightM, double wallM) {
        return box(Kind.RECT_TUBE, widthM, heightM, wallM, wallM);
    }

    /**
     * A rectangular box whose side walls and top and bottom walls need not be the same thickness.
     *
     * @param widthM   the outer width, in metres
     * @param heightM  the outer height, in metres
     * @param webM     the wall on the two sides, in metres
     * @param flangeM  the wall on the top and bottom, in metres
     * @return the section
     */
    public static Section box(double widthM, double heightM, double webM, double flangeM) {
        return box(Kind.BOX, widthM, heightM, webM, flangeM);
    }

    private static Section box(Kind kind, double b, double h, double tw, double tf) {
        Require.positive(b, "Width");
        Require.positive(h, "Height");
        Require.positive(tw, "Web");
        Require.positive(tf, "Flange");
        // Both inner dimensions must stay positive, so a wall equal to half the width or height is
        // rejected.
        if (!(2 * tw < b && 2 * tf < h)) {
            throw new IllegalArgumentException("A tube's walls must leave it hollow");
        }
        double bi = b - 2 * tw;
        double hi = h - 2 * tf;
        // For example, 0.1 × 0.05 m with 5 mm walls gives 0.005 − 0.09·0.04 = 0.0014 m².
        double area = b * h - bi * hi;
        double iz = (b * h * h * h - bi * hi * hi * hi) / 12.0;
        double iy = (h * b * b * b - hi * bi * bi * bi) / 12.0;
        double bm = b - tw;              // width between the wall midlines
        double hm = h - tf;
        double am = bm * hm;             // the area its wall midline encloses
        // Bredt's constant, 4·Am² / ∮ds/t. The top and bottom midlines have length bm and
        // thickness tf; the sides have length hm and thickness tw.
        double j = 4.0 * am * am / (2.0 * bm / tf + 2.0 * hm / tw);
        // The thinnest wall carries the highest shear stress, so it governs.
        return new Section(kind, area, iy, iz, j, 0.0, h / 2.0, b / 2.0, true,
                Math.min(tw, tf), am,
                new double[][]{rectangle(b / 2, h / 2, true), rectangle(bi / 2, hi / 2, false)});
    }

    /**
     * A circular tube of the given outer diameter and wall thickness.
     *
     * @param diameterM the outer diameter, in metres
     * @param wallM     the wall thickness, in metres
     * @return the section
     */
    public static Section roundTube(double diameterM, double wallM) {
        Require.positive(diameterM, "Diameter");
        Require.positive(wallM, "Wall");
        // A wall of exactly half the diameter is allowed and yields a solid bar, with di = 0.
        if (!(wallM <= diameterM / 2)) {
            throw new IllegalArgumentException("A tube's wall is at most half its diameter");
        }
        double di = diameterM - 2 * wallM;
        double area = Math.PI * (diameterM * diameterM - di * di) / 4.0;
        double i = Math.PI * (Math.pow(diameterM, 4) - Math.pow(di, 4)) / 64.0;
        // Area bounded by the wall midline, whose diameter is d − t.
        double am = Math.PI * (diameterM - wallM) * (diameterM - wallM) / 4.0;
        // A solid bar (di = 0) gets no hole loop.
        double[][] loops = di > 0
                ? new double[][]{circle(diameterM / 2, true), circle(di / 2, false)}
                : new double[][]{circle(diameterM / 2, true)};
        // For a circle the torsion constant equals the polar moment, iy + iz = 2i.
        return new Section(Kind.ROUND_TUBE, area, i, i, 2.0 * i, 0.0,
                diameterM / 2, diameterM / 2, true, wallM, am, loops);
    }

    /**
     * A channel (C-section) opening to the right (+z): a web of height {@code heightM} on the
     * left, two flanges of width {@code flangeM} projecting from its top and bottom edges, all of
     * {@code wallM} thickness.
     *
     * <p>Because the section is open, it has no enclosed area: its torsion constant is small and it
     * carries a {@link #warpingM6 warping constant}.
     */
    public static Section channel(double heightM, double flangeM, double wallM) {
        double h = heightM, b = flangeM, t = wallM;
        Require.positive(h, "Height");
        Require.positive(b, "Flange width");
        Require.positive(t, "Wall");
        // The wall must be less than half the height and less than the flange width, so the web
        // gap and the flange projection both stay positive.
        if (!(2 * t < h && t < b)) {
            throw new IllegalArgumentException("A channel's wall must be thinner than its web and flanges");
        }
        double fl = b - t;     // flange length beyond the web
        double area = h * t + 2 * fl * t;
        // Centroid, measured from the web's outer face.
        double zc = (h * t * t / 2 + 2 * fl * t * (t + fl / 2)) / area;

        // Second moment about the z axis: the web plus the two flanges, offset by their arm.
        double arm = (h - t) / 2;                                       // flange centreline to section mid-height
        // Each flange adds its own t³ term plus its area times arm², with arm = (h − t)/2.
        double iz = t * h * h * h / 12 + 2 * (fl * t * t * t / 12 + fl * t * arm * arm);
        // Second moment about the y axis through the centroid, by the parallel-axis theorem:
        // web centred at z = t/2, flanges at z = t + fl/2.
        double iy = h * t * t * t / 12 + h * t * sq(t / 2 - zc)
                + 2 * (t * fl * fl * fl / 12 + t * fl * sq((t + fl / 2) - zc));

        double hm = h - t;                 // web midline height
        double bm = b - t / 2;             // flange midline width
        // Open thin-walled torsion constant: Σ(length·t³/3) over the midlines of the web and both
        // flanges.
        double j = (hm + 2 * bm) * t * t * t / 3;
        // Closed-form warping constant of a thin-walled channel.
        double cw = t * bm * bm * bm * hm * hm * (3 * bm + 2 * hm) / (12 * (6 * bm + hm));
        // shearCentre is the shear centre's distance from the web midline; the sectorial
        // coordinate passed below follows from it.
        double y0 = h / 2, y1 = h / 2 - t, shearCentre = 3 * bm * bm / (6 * bm + hm);
        // The profile is traced from the web's outer face at z = 0, then shifted by −zc so the
        // centroid lands on the origin.
        double[] loop = shift(new double[]{
                0, -y0, b, -y0, b, -y1, t, -y1, t, y1, b, y1, b, y0, 0, y0}, -zc);
        // The centroid lies toward the web, so the farthest horizontal fibre is whichever of zc
        // and b − zc is larger.
        return new Section(Kind.CHANNEL, area, iy, iz, j, cw,
                h / 2, Math.max(zc, b - zc), false, t, 0, new double[][]{loop},
                hm * (bm - shearCentre) / 2);
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * An I-beam (W-section): two horizontal flanges of width {@code flangeWidthM} tying together a
     * vertical web of thickness {@code webM}, the whole {@code heightM} tall and the flanges of
     * thickness {@code flangeM}.
     */
    public static Section iBeam(double heightM, double flangeWidthM, double webM, double flangeM) {
        double h = heightM, b = flangeWidthM, tw = webM, tf = flangeM;
        Require.positive(h, "Height");
        Require.positive(b, "Flange width");
        Require.positive(tw, "Web");
        Require.positive(tf, "Flange");
        // The flanges must leave a web of positive height, and the web must be narrower than the
        // flanges.
        if (!(2 * tf < h && tw < b)) {
            throw new IllegalArgumentException("An I-beam's web and flanges must leave it an I");
        }
        double hw = h - 2 * tf;
        double area = 2 * b * tf + hw * tw;
        double iz = (b * h * h * h - (b - tw) * hw * hw * hw) / 12.0;
        double iy = 2 * tf * b * b * b / 12.0 + hw * tw * tw * tw / 12.0;
        double ho = h - tf;              // distance between the flange midlines
        // Uses the flange midline distance ho for the web length, not the clear height hw.
        double j = (2 * b * tf * tf * tf + ho * tw * tw * tw) / 3.0;
        double cw = tf * b * b * b * ho * ho / 24.0;     // symmetric I-section
        double z0 = b / 2, z1 = tw / 2, y0 = h / 2, y1 = h / 2 - tf;
        // The profile is symmetric about both axes, so it is already centred and needs no shift.
        double[] loop = {-z0, -y0, z0, -y0, z0, -y1, z1, -y1, z1, y1, z0, y1,
                z0, y0, -z0, y0, -z0, y1, -z1, y1, -z1, -y1, -z0, -y1};
        // The flange tips carry the largest sectorial coordinate, ho·b/4.
        return new Section(Kind.I_BEAM, area, iy, iz, j, cw, h / 2, b / 2, false,
                Math.max(tw, tf), 0, new double[][]{loop}, ho * b / 4);
    }

    /**
     * Outer loops wind counter-clockwise in (z, y) and holes clockwise; circle and the traced
     * profiles follow the same rule.
     */
    private static double[] rectangle(double halfZ, double halfY, boolean outside) {
        return outside
                ? new double[]{-halfZ, -halfY, halfZ, -halfY, halfZ, halfY, -halfZ, halfY}
                : new double[]{-halfZ, -halfY, -halfZ, halfY, halfZ, halfY, halfZ, -halfY};
    }

    private static double[] circle(double r, boolean outside) {
        double[] loop = new double[2 * ROUND_POINTS];
        for (int i = 0; i < ROUND_POINTS; i++) {
            double a = 2 * Math.PI * (outside ? i : -i) / ROUND_POINTS;
            loop[2 * i] = r * Math.cos(a);
            loop[2 * i + 1] = r * Math.sin(a);
        }
        return loop;
    }

    /**
     * Shifts in place and returns the same array.
     */
    private static double[] shift(double[] loop, double dz) {
        for (int i = 0; i < loop.length; i += 2) loop[i] += dz;
        return loop;
    }

    private static double[][] copy(double[][] loops) {
        double[][] out = new double[loops.length][];
        for (int i = 0; i < loops.length; i++) {
            // A shallow clone per loop is a full copy, since the loops hold only doubles. A null
            // loop is rejected here.
            out[i] = Objects.requireNonNull(loops[i], "outline loop").clone();
        }
        return out;
    }
}
