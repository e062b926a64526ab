/*
 * Answers ray casts against a fixed list of axis-aligned boxes and returns the closest hit. The
 * public cast passes the best distance found so far as the limit for each per-box slab test, so
 * every later box can only report a nearer hit. A hit carries the entry point and the outward
 * normal of the face struck. A ray that starts inside a box gets distance zero and the normal of
 * the face nearest the start. The stairs helper builds one box per step, each running to the far
 * end of the flight.
 */
package dev.mcmod.aerocore.api.ground;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Solid boxes: buildings, stairs, decks. The ground to use when none of the
 * analytic surfaces fit.
 */
public final class BoxGround implements Ground {

  /** An axis-aligned solid, with the surface that forms its faces. */
  public record Box(Vec3d min, Vec3d max, GroundContact.Surface surface) {
    public Box {
      Objects.requireNonNull(min, "min");
      Objects.requireNonNull(max, "max");
      Objects.requireNonNull(surface, "surface");
      if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
        throw new IllegalArgumentException("Box minimum must not exceed maximum");
      }
    }
  }

  private final List<Box> boxes;

  public BoxGround(List<Box> boxes) {
    // List.copyOf gives an unmodifiable snapshot and throws on null elements.
    this.boxes = List.copyOf(boxes);
  }

  public List<Box> boxes() {
    return boxes;
  }

  /** A straight flight of {@code steps} steps climbing along {@code x}. */
  public static List<Box> stairs(double x0, double y0, double z0, double z1,
                                 double run, double rise, int steps, GroundContact.Surface surface) {
    var out = new ArrayList<Box>();
    for (int i = 0; i < steps; i++) {
      // Each step box runs from its own start to the end of the flight and is one rise taller than
      // the last. With x0=0, run=0.3, rise=0.2 and three steps, box 1 spans x 0.3..0.9 and y
      // 0..0.4.
      out.add(new Box(new Vec3d(x0 + i * run, y0, z0),
          new Vec3d(x0 + steps * run, y0 + (i + 1) * rise, z1), surface));
    }
    return out;
  }

  @Override
  public Hit cast(Vec3d from, Vec3d d, double maxM) {
    Hit best = null;
    for (var b : boxes) {
      // Shrinking the limit lets a box beyond the current best return null early.
      Hit hit = cast(b, from, d, best == null ? maxM : best.distanceM());
      if (hit != null && (best == null || hit.distanceM() < best.distanceM())) best = hit;
    }
    return best;
  }

  /**
   * Slab intersection. A start inside the box returns the nearest face at
   * distance zero.
   */
  private static Hit cast(Box b, Vec3d from, Vec3d d, double maxM) {
    double[] o = {from.x(), from.y(), from.z()};
    double[] v = {d.x(), d.y(), d.z()};
    double[] lo = {b.min().x(), b.min().y(), b.min().z()};
    double[] hi = {b.max().x(), b.max().y(), b.max().z()};
    double enter = Double.NEGATIVE_INFINITY;
    double exit = Double.POSITIVE_INFINITY;
    int axis = -1;
    for (int k = 0; k < 3; k++) {
      // A ray parallel to this slab can only hit if its origin already lies between the two
      // planes.
      if (v[k] == 0.0) {
        if (o[k] < lo[k] || o[k] > hi[k]) return null;
      } else {
        double t1 = (lo[k] - o[k]) / v[k];
        double t2 = (hi[k] - o[k]) / v[k];
        double near = Math.min(t1, t2);
        double far = Math.max(t1, t2);
        // The slab entered last bounds the entry, so its axis names the face struck.
        if (near > enter) {
          enter = near;
          axis = k;
        }
        exit = Math.min(exit, far);
      }
    }
    // Rejects a ray that misses, a box wholly behind the start, or an entry past the limit.
    if (enter > exit || exit < 0.0 || enter > maxM) return null;
    if (enter <= 0.0) {
      // Started inside: surface normal from the nearest face.
      int face = 0;
      double nearest = Double.POSITIVE_INFINITY;
      double sign = 1.0;
      for (int k = 0; k < 3; k++) {
        // Strict comparison makes ties keep the earlier axis, and the min face before the max
        // face.
        if (o[k] - lo[k] < nearest) { nearest = o[k] - lo[k]; face = k; sign = -1.0; }
        if (hi[k] - o[k] < nearest) { nearest = hi[k] - o[k]; face = k; sign = 1.0; }
      }
      return new Hit(from, unit(face, sign), 0.0, b.surface());
    }
    // The outward normal opposes the ray's component along the entry axis.
    return new Hit(from.add(d.scale(enter)),
        unit(axis, -Math.signum(v[axis])), enter, b.surface());
  }

  private static Vec3d unit(int axis, double sign) {
    return switch (axis) {
      case 0 -> new Vec3d(sign, 0.0, 0.0);
      case 1 -> new Vec3d(0.0, sign, 0.0);
      default -> new Vec3d(0.0, 0.0, sign);
    };
  }
}
