package dev.mcmod.aerocore.api.body;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The inner silhouette of a body section. Every shape is a convex region, returned as the convex hull of
 * its outline points.
 */
public sealed interface SectionShape permits SectionShape.Rounded, SectionShape.Chined, SectionShape.Cabin {

    /** Outline points a rounded shape is sampled to before the convex hull is taken. */
    int POINTS = 32;

    double widthM();

    double heightM();

    double bottomM();

    /** The convex hull, as {@code (vertical, lateral)} points in metres. */
    List<double[]> outline();

    /** The shape grown about its centre height by a factor ({@code 1} returns a new, identical shape). */
    SectionShape scaled(double factor);

    /**
     * The shape raised by {@code heightM} with its height lowered by the same amount, so its top stays
     * put: the same silhouette, rebased onto a higher floor.
     */
    SectionShape raised(double heightM);

    default double topM() {
        return bottomM() + heightM();
    }

    default double centreM() {
        return bottomM() + 0.5 * heightM();
    }

    /** A width-by-height superellipse with independent upper and lower corner exponents and a floor offset. */
    record Rounded(double widthM, double heightM, double bottomM, double upperExponent, double lowerExponent)
            implements SectionShape {
        public Rounded {
            Require.positive(widthM, "Width");
            Require.positive(heightM, "Height");
            Require.finite(bottomM, "Bottom");
            if (!(upperExponent >= 1.0 && upperExponent <= 20.0 && lowerExponent >= 1.0 && lowerExponent <= 20.0))
                throw new IllegalArgumentException("Superellipse exponents are 1..20");
        }

        /** The plain ellipse. */
        public static Rounded ellipse(double widthM, double heightM, double bottomM) {
            return new Rounded(widthM, heightM, bottomM, 2.0, 2.0);
        }

        @Override
        public List<double[]> outline() {
            List<double[]> p = new ArrayList<>();
            double yc = centreM();
            for (int i = 0; i < POINTS; i++) {
                double t = 2.0 * Math.PI * i / POINTS;
                double c = Math.cos(t), s = Math.sin(t);
                // Sine runs positive over the upper half, so the upper exponent shapes the top
                // corners and the lower exponent shapes the bottom corners. An exponent of 2 gives
                // a true ellipse, and larger exponents give squarer corners.
                double n = s >= 0.0 ? upperExponent : lowerExponent;
                p.add(new double[] {
                        yc + 0.5 * heightM * Math.signum(s) * Math.pow(Math.abs(s), 2.0 / n),
                        0.5 * widthM * Math.signum(c) * Math.pow(Math.abs(c), 2.0 / n)
                });
            }
            return convex(p);
        }

        @Override
        public SectionShape scaled(double factor) {
            // The centre height stays fixed. For example, height 2 on bottom 0 scaled by 1.5 gives
            // height 3 on bottom -0.5, still centred at 1.
            return new Rounded(widthM * factor, heightM * factor, centreM() - 0.5 * heightM * factor,
                    upperExponent, lowerExponent);
        }

        @Override
        public SectionShape raised(double heightM) {
            // Height never drops below 5% of the old height, and the floor never rises above the
            // top less that margin. Raising height 2 on floor 0 by 1 gives a floor at 1 and height
            // 1, with the top still at 2. Raising it by 3 leaves a 0.1 sliver under the old top.
            return new Rounded(widthM, Math.max(this.heightM - heightM, 0.05 * this.heightM),
                    Math.min(bottomM + heightM, topM() - 0.05 * this.heightM), upperExponent, lowerExponent);
        }
    }

    /**
     * A hard-chine hull section: a V bottom rising from the keel at the dead-rise angle out to the chines
     * at the full width, then topsides flared out (or in) up to the deck.
     */
    record Chined(double widthM, double heightM, double bottomM, double deadriseDeg, double flareDeg)
            implements SectionShape {
        public Chined {
            Require.positive(widthM, "Chine beam");
            Require.positive(heightM, "Depth");
            Require.finite(bottomM, "Keel");
            if (!(deadriseDeg >= 0.0 && deadriseDeg < 60.0 && flareDeg >= -30.0 && flareDeg <= 45.0))
                throw new IllegalArgumentException("Deadrise is 0..60 deg, flare -30..45 deg");
        }

        /** The rise from keel to chine, the dead-rise run out across half the width. */
        public double chineHeightM() {
            // The chine height is capped at 95% of the depth so the topsides keep some height. For
            // example, width 2 at 45 degrees gives a rise of 1.
            return Math.min(0.5 * widthM * Math.tan(Math.toRadians(deadriseDeg)), 0.95 * heightM);
        }

        /** The deck's half-breadth, widened by the sheer flare above the chine. */
        public double sheerHalfBreadthM() {
            // Negative flare narrows the deck, but never below a half-breadth of 5% of the chine
            // beam.
            return Math.max(0.5 * widthM + (heightM - chineHeightM()) * Math.tan(Math.toRadians(flareDeg)),
                    0.05 * widthM);
        }

        @Override
        public List<double[]> outline() {
            double k = bottomM;
            double hc = k + chineHeightM();
            double top = k + heightM;
            double b = 0.5 * widthM;
            double bs = sheerHalfBreadthM();
            List<double[]> p = new ArrayList<>();
            // With zero dead-rise the keel lies on the line between the chines, and the hull drops
            // it as collinear.
            p.add(new double[] {k, 0.0});
            p.add(new double[] {hc, b});
            p.add(new double[] {top, bs});
            p.add(new double[] {top, -bs});
            p.add(new double[] {hc, -b});
            return convex(p);
        }

        @Override
        public SectionShape scaled(double factor) {
            return new Chined(widthM * factor, heightM * factor, centreM() - 0.5 * heightM * factor,
                    deadriseDeg, flareDeg);
        }

        @Override
        public SectionShape raised(double heightM) {
            return new Chined(widthM, Math.max(this.heightM - heightM, 0.05 * this.heightM),
                    Math.min(bottomM + heightM, topM() - 0.05 * this.heightM), deadriseDeg, flareDeg);
        }
    }

    /**
     * A cabin cross-section: a flat floor with rounded lower corners, sides at the full width up to the
     * belt line, then a taper in to a narrower roof.
     */
    record Cabin(double widthM, double heightM, double bottomM, double beltFraction, double roofWidthRatio,
            double cornerRadiusM) implements SectionShape {
        public Cabin {
            Require.positive(widthM, "Width");
            Require.positive(heightM, "Height");
            Require.finite(bottomM, "Floor");
            if (!(beltFraction > 0.2 && beltFraction <= 1.0 && roofWidthRatio > 0.2 && roofWidthRatio <= 1.0
                    && cornerRadiusM >= 0.0)) {
                throw new IllegalArgumentException(
                        "Belt line 0.2..1 of the height, roof 0.2..1 of the width, corner radius >= 0");
            }
        }

        @Override
        public List<double[]> outline() {
            double b = 0.5 * widthM;
            double y0 = bottomM;
            double belt = y0 + beltFraction * heightM;
            double top = y0 + heightM;
            double roof = b * roofWidthRatio;
            // The radius is held under 45% of the width and of the belt height, so the two arcs
            // never cross the centreline or pass the belt line.
            double r = Math.min(cornerRadiusM, Math.min(0.45 * widthM, 0.45 * (belt - y0)));
            List<double[]> p = new ArrayList<>();
            int arc = 4;
            for (int side : new int[] {1, -1}) {
                for (int i = 0; i <= arc; i++) {
                    double a = (0.5 * Math.PI) * i / arc;
                    // This quarter arc runs from the floor at b - r out to the side wall at height
                    // r. With r = 0 all five points coincide and are deduped.
                    p.add(new double[] {y0 + r - r * Math.cos(a), side * (b - r + r * Math.sin(a))});
                }
                p.add(new double[] {belt, side * b});
                p.add(new double[] {top, side * roof});
            }
            return convex(p);
        }

        @Override
        public SectionShape scaled(double factor) {
            return new Cabin(widthM * factor, heightM * factor, centreM() - 0.5 * heightM * factor, beltFraction,
                    roofWidthRatio, cornerRadiusM * factor);
        }

        @Override
        public SectionShape raised(double heightM) {
            double h = Math.max(this.heightM - heightM, 0.05 * this.heightM);
            // The belt fraction is rescaled so the belt stays the same distance above the new
            // floor, up to the roof. For example, height 2 with belt 0.5 raised by 0.5 gives belt
            // 0.667 of 1.5, still 1 m up.
            return new Cabin(widthM, h, Math.min(bottomM + heightM, topM() - 0.05 * this.heightM),
                    Math.min(1.0, beltFraction * this.heightM / h), roofWidthRatio, cornerRadiusM);
        }
    }

    /** Quantise, dedupe and Andrew-monotone-chain a point set into its convex hull. */
    static List<double[]> convex(List<double[]> points) {
        List<double[]> pts = new ArrayList<>();
        for (double[] v : points) {
            // Rounding to 1e-9 m makes trig results that should coincide, such as cos(pi/2),
            // compare equal so they can be deduped.
            pts.add(new double[] {Math.rint(v[0] * 1.0e9) / 1.0e9, Math.rint(v[1] * 1.0e9) / 1.0e9});
        }
        pts.sort(Comparator.comparingDouble((double[] v) -> v[0]).thenComparingDouble(v -> v[1]));
        // Exact duplicates are adjacent after the sort. Walking backwards keeps the indexes valid
        // while removing them.
        for (int i = pts.size() - 1; i > 0; i--) {
            if (pts.get(i)[0] == pts.get(i - 1)[0] && pts.get(i)[1] == pts.get(i - 1)[1]) pts.remove(i);
        }
        // Fewer than three distinct points are returned sorted, not as a hull.
        if (pts.size() < 3) return pts;
        List<double[]> hull = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (double[] v : pts) {
                while (hull.size() >= start + 2
                        && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), v) <= 1.0e-14) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(v);
            }
            // Each pass ends on the point the other pass starts from, so that point is dropped
            // once per pass.
            hull.remove(hull.size() - 1);
            Collections.reverse(pts);
        }
        return hull;
    }

    /**
     * This is the z component of (a - o) x (b - o), which is positive when o, a, b turn
     * counter-clockwise.
     */
    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }
}
