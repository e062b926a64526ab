/*
 * Represents one convex, counter-clockwise hull cross-section in (y, z) coordinates at a
 * longitudinal station, and computes its wetting against a waterline. The constructor checks and
 * copies the vertices into an Outline that also stores each edge's length. The rounded and ellipse
 * factories generate vertices, flip clockwise lists with orient, and then pass them through that
 * constructor. clip splits the outline at a straight waterline and integrates the wet polygon's
 * area, centroid, free-surface breadth, deepest point and wetted girth.
 */
package dev.mcmod.aerocore.api;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * One station of a hull: a convex, counter-clockwise cross-sectional outline of
 * (y, z) vertices at the longitudinal position {@code xM}.
 */
public record HullSection(double xM, List<double[]> vertices) {
	/** Exact cross-sectional wetting at a waterline. */
	public record Wet(
		double areaM2,
		double centroidY,
		double centroidZ,
		double waterlineBreadthM,
		double draftM,
		double girthM,
		double depthBelowLineM
	) {
		/**
		 * clip returns this when the wet part has fewer than three points or no positive area.
		 */
		public static final Wet DRY = new Wet(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

		/** True if the waterline cuts through the section. */
		public boolean piercing() {
			// A fully submerged section has no wet edge lying in the waterline, so it reports
			// false even though its area is positive.
			return waterlineBreadthM > 0.0;
		}
	}

	public HullSection {
		if (!Double.isFinite(xM)) throw new IllegalArgumentException("Station must be finite");
		Objects.requireNonNull(vertices, "vertices");
		if (vertices.size() < 3) throw new IllegalArgumentException("A section needs at least three vertices");
		List<double[]> copy = new ArrayList<>();
		for (double[] vertex : vertices) {
			if (vertex.length != 2 || !Double.isFinite(vertex[0]) || !Double.isFinite(vertex[1])) {
				throw new IllegalArgumentException("Vertices are finite (y, z) pairs");
			}
			copy.add(vertex.clone());
		}
		double area = signedArea(copy);
		// The shoelace sum is positive only for counter-clockwise order with y as the first axis;
		// the threshold also rejects near-zero areas.
		if (!(area > 1.0E-9)) throw new IllegalArgumentException("Section must be counter-clockwise with positive area");
		// Clipping against a half-plane assumes a convex outline, not merely a simple polygon.
		for (int i = 0; i < copy.size(); i++) {
			double[] a = copy.get(i);
			double[] b = copy.get((i + 1) % copy.size());
			double[] c = copy.get((i + 2) % copy.size());
			// Cross product of edges a→b and b→c; a negative value is a clockwise (reflex) turn.
			// For the square (0,0),(1,0),(1,1) it is 1·1 − 0·0 = 1. The tolerance lets collinear
			// points pass.
			double turn = (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]);
			if (turn < -1.0E-12) throw new IllegalArgumentException("Section must be convex");
		}
		// Every instance therefore holds an Outline, which the cast in clip depends on.
		vertices = new Outline(copy);
	}

	private static final class Outline extends AbstractList<double[]> implements RandomAccess {
		private final double[][] points;
		/**
		 * edges[i] is the length from point i to point i + 1, and the last entry wraps back to
		 * point 0.
		 */
		private final double[] edges;

		Outline(List<double[]> list) {
			points = list.toArray(new double[0][]);
			edges = new double[points.length];
			for (int i = 0; i < points.length; i++) {
				double[] a = points[i];
				double[] b = points[(i + 1) % points.length];
				edges[i] = Math.hypot(b[0] - a[0], b[1] - a[1]);
			}
		}

		@Override public double[] get(int index) { return points[index]; }
		@Override public int size() { return points.length; }
	}

	/** Rounded rectangle with a bilge radius at both lower corners. */
	public static HullSection rounded(double xM, double halfBeamM, double keelY, double deckY, double bilgeRadiusM, int segments) {
		Checks.positive(halfBeamM, "Half-beam");
		if (!(deckY > keelY)) throw new IllegalArgumentException("Top must be above keel");
		Checks.nonnegative(bilgeRadiusM, "Bilge radius");
		// The radius is capped at the half-beam and the full height. With half-beam 1, height 0.5
		// and bilge 2, the radius becomes 0.5.
		double radius = Math.min(bilgeRadiusM, Math.min(halfBeamM, deckY - keelY));
		List<double[]> points = new ArrayList<>();
		points.add(new double[]{deckY, halfBeamM});
		if (radius > 0.0) {
			// A segment count of zero or less still gives one chord per bilge.
			int count = Math.max(1, segments);
			// Right bilge from the side down to the keel, then left bilge from the keel up to the side.
			for (int i = 0; i <= count; i++) {
				double a = Math.PI * 0.5 * i / count;
				// At a = 0 this is (keelY + r, halfBeam) on the side; at a = π/2 it is (keelY,
				// halfBeam − r) on the bottom.
				points.add(new double[]{keelY + radius - radius * Math.sin(a), halfBeamM - radius + radius * Math.cos(a)});
			}
			for (int i = 0; i <= count; i++) {
				double a = Math.PI * 0.5 * i / count;
				// When r equals the half-beam, this arc starts on the previous arc's last point.
				// When r equals the height, the first arc starts on the deck point. dedupe removes
				// both repeats.
				points.add(new double[]{keelY + radius - radius * Math.cos(a), -halfBeamM + radius - radius * Math.sin(a)});
			}
		} else {
			points.add(new double[]{keelY, halfBeamM});
			points.add(new double[]{keelY, -halfBeamM});
		}
		points.add(new double[]{deckY, -halfBeamM});
		return new HullSection(xM, dedupe(orient(points)));
	}

	public static HullSection ellipse(double xM, double halfBeamM, double centerY, double halfHeightM, int vertices) {
		Checks.positive(halfBeamM, "Half-beam");
		Checks.positive(halfHeightM, "Half-height");
		// With y = c + h·sin and z = b·cos, the points run clockwise in (y, z), so orient reverses
		// them.
		if (vertices < 8) throw new IllegalArgumentException("Use at least eight vertices");
		List<double[]> points = new ArrayList<>();
		for (int i = 0; i < vertices; i++) {
			double angle = 2.0 * Math.PI * i / vertices;
			points.add(new double[]{centerY + halfHeightM * Math.sin(angle), halfBeamM * Math.cos(angle)});
		}
		return new HullSection(xM, orient(points));
	}

	public double area() {
		return signedArea(vertices);
	}

	public double maxHalfBreadth() {
		double most = 0.0;
		// Measures the largest |z| from the centreline z = 0, not half the width between the
		// extreme points.
		for (double[] v : vertices) most = Math.max(most, Math.abs(v[1]));
		return most;
	}

	public double minY() {
		double low = Double.POSITIVE_INFINITY;
		for (double[] v : vertices) low = Math.min(low, v[0]);
		return low;
	}

	public double maxY() {
		double high = Double.NEGATIVE_INFINITY;
		for (double[] v : vertices) high = Math.max(high, v[0]);
		return high;
	}

	/** Half of the section breadth at a given height, interpolated across the intersected edges. */
	public double halfBreadthAt(double y) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < vertices.size(); i++) {
			double[] a = vertices.get(i);
			double[] b = vertices.get((i + 1) % vertices.size());
			// Skips edges with both ends on the same side of y, and horizontal edges. An edge
			// ending exactly at y still counts, because the product is then zero.
			if ((a[0] - y) * (b[0] - y) > 0.0 || a[0] == b[0]) continue;
			double t = (y - a[0]) / (b[0] - a[0]);
			double z = a[1] + t * (b[1] - a[1]);
			min = Math.min(min, z);
			max = Math.max(max, z);
		}
		// A convex outline has at most two distinct crossings. A square spanning z from −1 to 1
		// gives 1.0. Outside the section, or at a single touching vertex, the result is 0.
		return max > min ? 0.5 * (max - min) : 0.0;
	}

	/**
	 * Clips the section against the waterline half-plane
	 * {@code normalY * y + normalZ * z < offset} (after normalizing the normal)
	 * and integrates the wet part.
	 */
	public Wet clip(double normalY, double normalZ, double offset) {
		double length = Math.hypot(normalY, normalZ);
		if (!(length > 0.0)) throw new IllegalArgumentException("Waterline normal must be nonzero");
		double ny = normalY / length;
		double nz = normalZ / length;
		// After normalizing, da and db are signed distances to the line, and negative means wet.
		offset /= length;
		List<double[]> wet = new ArrayList<>();
		double girth = 0.0;
		double area6x = 0.0;
		double centroidY = 0.0;
		double centroidZ = 0.0;
		double breadth = 0.0;
		double depth = 0.0;
		int edgeCount = vertices.size();
		double[] edgeLengths = ((Outline) vertices).edges;
		for (int i = 0; i < edgeCount; i++) {
			double[] a = vertices.get(i);
			double[] b = vertices.get((i + 1) % edgeCount);
			double da = ny * a[0] + nz * a[1] - offset;
			double db = ny * b[0] + nz * b[1] - offset;
			// A vertex lying exactly on the line is not added here. It enters through the crossing
			// branch with t = 0 or t = 1 when it sits next to a wet vertex.
			if (da < 0.0) {
				wet.add(a);
				depth = Math.max(depth, -da);
			}
			if ((da < 0.0) != (db < 0.0)) {
				// With da = −1 and db = 3, t = 0.25, so the cut point is a quarter of the way
				// along the edge.
				double t = da / (da - db);
				wet.add(new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
			}
			double edgeLength = edgeLengths[i];
			if (da < 0.0 && db < 0.0) {
				girth += edgeLength;
			} else if (da < 0.0 || db < 0.0) {
				// Only the submerged fraction of an edge crossing the waterline counts.
				double wetted = da < 0.0 ? da / (da - db) : db / (db - da);
				girth += edgeLength * wetted;
			}
		}
		if (wet.size() < 3) return Wet.DRY;
		for (int i = 0; i < wet.size(); i++) {
			double[] a = wet.get(i);
			double[] b = wet.get((i + 1) % wet.size());
			// The shoelace terms sum to twice the area, and the centroid terms are later divided
			// by 6A.
			double cross = a[0] * b[1] - b[0] * a[1];
			area6x += cross;
			centroidY += (a[0] + b[0]) * cross;
			centroidZ += (a[1] + b[1]) * cross;
			// Cut points come from interpolation and land within this tolerance of the line, so
			// the chord between them is the one counted as breadth.
			boolean aOnLine = Math.abs(ny * a[0] + nz * a[1] - offset) < 1.0E-12;
			boolean bOnLine = Math.abs(ny * b[0] + nz * b[1] - offset) < 1.0E-12;
			// Only an edge lying in the waterline is on the free surface.
			if (aOnLine && bOnLine) breadth += Math.hypot(b[0] - a[0], b[1] - a[1]);
		}
		double area = 0.5 * area6x;
		if (!(area > 0.0)) return Wet.DRY;
		centroidY /= 6.0 * area;
		centroidZ /= 6.0 * area;
		// The last field is the centroid's distance below the waterline.
		return new Wet(area, centroidY, centroidZ, breadth, depth, girth, offset - (ny * centroidY + nz * centroidZ));
	}

	private static double signedArea(List<double[]> points) {
		double sum = 0.0;
		for (int i = 0; i < points.size(); i++) {
			double[] a = points.get(i);
			double[] b = points.get((i + 1) % points.size());
			sum += a[0] * b[1] - b[0] * a[1];
		}
		return 0.5 * sum;
	}

	private static List<double[]> orient(List<double[]> points) {
		// Lists with zero or positive area are returned unchanged.
		if (signedArea(points) < 0.0) {
			List<double[]> reversed = new ArrayList<>(points);
			Collections.reverse(reversed);
			return reversed;
		}
		return points;
	}

	private static List<double[]> dedupe(List<double[]> points) {
		List<double[]> result = new ArrayList<>();
		for (double[] point : points) {
			double[] last = result.isEmpty() ? null : result.get(result.size() - 1);
			// Each point is compared only with the last point kept, so only consecutive repeats
			// are removed.
			if (last == null || Math.hypot(last[0] - point[0], last[1] - point[1]) > 1.0E-12) result.add(point);
		}
		// Drop a closing point that repeats the first one.
		if (result.size() > 1 && Math.hypot(result.get(0)[0] - result.get(result.size() - 1)[0], result.get(0)[1] - result.get(result.size() - 1)[1]) < 1.0E-12) {
			result.remove(result.size() - 1);
		}
		return result;
	}
}
