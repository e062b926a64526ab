package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

/**
 * Hydrostatics for a hull built from stacked station sections along X.
 *
 * <p>Each section stands for a strip reaching halfway to its neighbours, and
 * volumes, moments and areas are summed strip by strip.
 */
public final class SlenderHull {

    private final List<HullSection> sections;
    /**
     * Strip length per section, tiling the span from first to last x. Example: x = 0, 1, 3 gives
     * strips 0.5, 1.5, 1.0, summing to the length 3.
     */
    private final double[] strip;

    public SlenderHull(List<HullSection> sections) {
        Objects.requireNonNull(sections, "sections");
        if (sections.size() < 3) {
            throw new IllegalArgumentException("A hull needs at least three sections");
        }
        for (int i = 1; i < sections.size(); i++) {
            // The negated comparison also rejects NaN and repeated x, so every strip length is
            // positive.
            if (!(sections.get(i).xM() > sections.get(i - 1).xM())) {
                throw new IllegalArgumentException("Sections must be in increasing x");
            }
        }
        // The strips below are computed from the argument, which holds the same sections as this
        // copy.
        this.sections = List.copyOf(sections);

        int n = sections.size();
        this.strip = new double[n];
        for (int i = 0; i < n; i++) {
            // End strips stop at their own section, so they are half as wide as an interior strip
            // with the same spacing.
            double back = i == 0 ? sections.get(0).xM()
                    : 0.5 * (sections.get(i - 1).xM() + sections.get(i).xM());
            double front = i == n - 1 ? sections.get(n - 1).xM()
                    : 0.5 * (sections.get(i).xM() + sections.get(i + 1).xM());
            strip[i] = front - back;
        }
    }

    /**
     * Parametric hull: rounded sections whose half beam and bilge radius are scaled by
     * the fullness w(s), clamped to [0.01, 1], with s running from -1 (aft) to 1 (forward).
     */
    public static SlenderHull tapered(
            double length,
            double halfBeam,
            double keelY,
            double topY,
            double bilgeRadius,
            int stations,
            DoubleUnaryOperator fullness) {
        Checks.positive(length, "Length");
        if (stations < 5) {
            throw new IllegalArgumentException("Use at least five stations");
        }
        var list = new ArrayList<HullSection>();
        for (int i = 0; i < stations; i++) {
            // Stations are evenly spaced in s; five stations give s = -1, -0.5, 0, 0.5, 1.
            double s = -1 + 2.0 * i / (stations - 1);
            // The 0.01 floor keeps every section a nonzero shape even where the fullness returns
            // 0.
            double w = Math.max(0.01, Math.clamp(fullness.applyAsDouble(s), 0.0, 1.0));
            // Thin sections get a shallower keel, but never less than 15% of the full depth.
            double keel = topY - (topY - keelY) * Math.max(0.15, Math.sqrt(w));
            // x = s·length/2 centres the hull on x = 0, from -length/2 aft to +length/2 forward.
            list.add(HullSection.rounded(
                    s * length / 2, halfBeam * w, keel, topY, bilgeRadius * w, 6));
        }
        return new SlenderHull(list);
    }

    public List<HullSection> sections() {
        return sections;
    }

    public int stations() {
        return sections.size();
    }

    /** Strip length represented by {@code i}; the strips tile [first x, last x] exactly. */
    public double stripLength(int i) {
        return strip[i];
    }

    public double xAft() {
        return sections.getFirst().xM();
    }

    public double xForward() {
        return sections.getLast().xM();
    }

    public double length() {
        return xForward() - xAft();
    }

    /** @return volume enclosed by the whole hull (no draft limit). */
    public double totalVolume() {
        double v = 0.0;
        for (int i = 0; i < sections.size(); i++) {
            // Midpoint rule: each section's area is taken as constant across its strip.
            v += sections.get(i).area() * strip[i];
        }
        return v;
    }

    /** @return volume displaced below {@code y}. */
    public double volumeBelow(double y) {
        double v = 0.0;
        for (int i = 0; i < sections.size(); i++) {
            // Only the part of each section below y counts, weighted by its strip length.
            v += sections.get(i).clip(1, 0, y).areaM2() * strip[i];
        }
        return v;
    }

    /**
     * Finds the waterline that displaces the requested volume.
     *
     * @throws IllegalArgumentException if the hull cannot displace that much (it would sink)
     */
    public double waterlineFor(double volumeM3) {
        Checks.positive(volumeM3, "Displaced volume");
        // Bracket the waterline between the lowest keel point and the highest top of any section.
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (var s : sections) {
            low = Math.min(low, s.minY());
            high = Math.max(high, s.maxY());
        }
        // At or above the full-depth volume the bisection bracket holds no root.
        if (volumeM3 >= volumeBelow(high)) {
            throw new IllegalArgumentException("Hull cannot displace that volume; it would sink");
        }
        // The cross-sectional area grows monotonically with draft, so volume(y) is monotonic.
        for (int i = 0; i < 80; i++) {
            double mid = 0.5 * (low + high);
            if (volumeBelow(mid) < volumeM3) low = mid; else high = mid;
        }
        return 0.5 * (low + high);
    }

    public record Particulars(
            double waterlineY,
            double lengthM,
            double beamM,
            double draftM,
            double volumeM3,
            double blockCoefficient,
            double prismaticCoefficient,
            double midshipCoefficient,
            double waterplaneCoefficient,
            double lcbPercent,
            double wettedAreaM2,
            double xForwardM,
            double xAftM,
            double centreOfBuoyancyX) {}

    /**
     * Form coefficients over the wet stations only; dry stations are skipped, so keel and extent
     * come from wet sections. Throws if nothing is wet.
     */
    public Particulars particulars(double waterlineY) {
        double volume = 0, moment = 0, wetted = 0, waterplane = 0, maxArea = 0;
        double beam = 0, keel = Double.POSITIVE_INFINITY;
        double forward = Double.NEGATIVE_INFINITY, aft = Double.POSITIVE_INFINITY;
        for (int i = 0; i < sections.size(); i++) {
            var s = sections.get(i);
            var w = s.clip(1, 0, waterlineY);
            if (w.areaM2() <= 0) {
                continue;
            }
            volume += w.areaM2() * strip[i];
            // First moment about x = 0, giving the centre of buoyancy once divided by the volume.
            moment += w.areaM2() * strip[i] * s.xM();
            wetted += w.girthM() * strip[i];
            waterplane += w.waterlineBreadthM() * strip[i];
            maxArea = Math.max(maxArea, w.areaM2());
            beam = Math.max(beam, w.waterlineBreadthM());
            keel = Math.min(keel, s.minY());
            forward = Math.max(forward, s.xM());
            aft = Math.min(aft, s.xM());
        }
        if (volume <= 0) {
            throw new IllegalArgumentException("Hull is dry at that waterline");
        }
        // The wet length reaches out to the strip edges of the first and last wet stations.
        int first = 0, last = sections.size() - 1;
        while (sections.get(first).clip(1, 0, waterlineY).areaM2() <= 0) first++;
        while (sections.get(last).clip(1, 0, waterlineY).areaM2() <= 0) last--;
        // Extend half the gap to the next, dry station; at the hull ends there is no extension.
        double xf = sections.get(last).xM()
                + (last == sections.size() - 1
                        ? 0 : 0.5 * (sections.get(last + 1).xM() - sections.get(last).xM()));
        double xa = sections.get(first).xM()
                - (first == 0
                        ? 0 : 0.5 * (sections.get(first).xM() - sections.get(first - 1).xM()));
        double length = xf - xa;
        double draft = waterlineY - keel;
        double xb = moment / volume;
        // Block coefficient V/(L·B·T), using the wet length, the widest waterline breadth and the
        // draft from the lowest wet keel.
        double block = volume / (length * beam * draft);
        double midship = maxArea / (beam * draft);
        // The prismatic coefficient is block/midship, which is V/(Amax·L).
        return new Particulars(
                waterlineY, length, beam, draft, volume,
                block,
                block / midship,
                midship,
                waterplane / (length * beam),
                100.0 * (xb - 0.5 * (xf + xa)) / length,
                wetted,
                xf,
                xa,
                xb);
    }

    /**
     * Half breadth of the hull at station x, depthBelowWaterline beneath the
     * waterline, linearly interpolated between stations. 0 outside the skeleton.
     */
    public double halfBreadth(double x, double depthBelowWaterline, double waterlineY) {
        // Beyond either end, or above the waterline, the breadth is 0.
        if (x < xAft() || x > xForward() || depthBelowWaterline < 0) {
            return 0.0;
        }
        // Start at 1 so a = i-1 exists; the size-1 stop keeps b in range. x at xAft gives t = 0.
        int i = 1;
        while (i < sections.size() - 1 && sections.get(i).xM() < x) {
            i++;
        }
        var a = sections.get(i - 1);
        var b = sections.get(i);
        // Sections in strictly increasing x keep this denominator nonzero and t in [0, 1].
        double t = (x - a.xM()) / (b.xM() - a.xM());
        double y = waterlineY - depthBelowWaterline;
        return (1 - t) * a.halfBreadthAt(y) + t * b.halfBreadthAt(y);
    }
}
