package dev.mcmod.aerocore.api.ground;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.Objects;

/**
 * The limit the air meets. Ground is a question to ask, and the geometry is
 * in the questioner's hands: a plane, boxes, or several combined. The
 * contract is one cast and one answer.
 */
@FunctionalInterface
public interface Ground {

  /** The first thing in the way: where, what it faces, what it is, coming how. */
  record Hit(Vec3d point, Vec3d normal, double distanceM, GroundContact.Surface surface,
             Vec3d velocity) {
    public Hit {
      Objects.requireNonNull(point, "point");
      Objects.requireNonNull(normal, "normal");
      Objects.requireNonNull(surface, "surface");
      Objects.requireNonNull(velocity, "velocity");
      // The normal is normalized here, so callers may pass any length.
      normal = normal.normalized();
      // A miss is null, never an infinite or negative distance.
      if (distanceM < 0.0 || !Double.isFinite(distanceM)) {
        throw new IllegalArgumentException("Hit distance must be finite and not negative");
      }
    }

    /** A strike on static geometry. */
    public Hit(Vec3d point, Vec3d normal, double distanceM, GroundContact.Surface surface) {
      this(point, normal, distanceM, surface, Vec3d.ZERO);
    }
  }

  /** Nothing to hit. */
  Ground NONE = (from, direction, maxM) -> null;

  /** The first geometry the ray meets within {@code maxM}, or null. */
  Hit cast(Vec3d from, Vec3d direction, double maxM);

  /** A flat earth at {@code y}. */
  static Ground flat(double y, GroundContact.Surface surface) {
    return plane(new Vec3d(0.0, y, 0.0), Vec3d.Y, surface);
  }

  /** A plane through {@code point} with a chosen up. */
  static Ground plane(Vec3d point, Vec3d normal, GroundContact.Surface surface) {
    Objects.requireNonNull(surface, "surface");
    // With a unit normal, the dot product below is the signed height above the plane.
    Vec3d n = normal.normalized();
    return (from, direction, maxM) -> {
      double height = n.dot(from.subtract(point));
      // A start on or below the plane is already in contact, at distance zero.
      if (height <= 0.0) return new Hit(from, n, 0.0, surface);
      double closing = -n.dot(direction);
      // Moving parallel to the plane or away from it never hits.
      if (closing <= 0.0) return null;
      // t is measured in multiples of the direction vector, so it is metres only for a unit
      // direction.
      double t = height / closing;
      return t > maxM ? null : new Hit(from.add(direction.scale(t)), n, t, surface);
    };
  }

  /**
   * Two floors at one altitude: one surface where {@code z} is negative, the
   * other elsewhere.
   */
  static Ground split(double y, GroundContact.Surface negativeZ, GroundContact.Surface positiveZ) {
    Ground low = flat(y, negativeZ);
    return (from, direction, maxM) -> {
      Hit hit = low.cast(from, direction, maxM);
      // The surface is chosen by the hit point, and z exactly zero counts as positiveZ.
      return hit == null || hit.point().z() < 0.0 ? hit
          : new Hit(hit.point(), hit.normal(), hit.distanceM(), positiveZ, hit.velocity());
    };
  }

  /** Axis-aligned solid boxes. */
  static Ground boxes(List<BoxGround.Box> boxes) {
    return new BoxGround(boxes);
  }

  /** The nearest of several grounds. */
  static Ground nearest(Ground... grounds) {
    List<Ground> all = List.of(grounds);
    return (from, direction, maxM) -> {
      Hit best = null;
      for (var g : all) {
        Hit hit = g.cast(from, direction, best == null ? maxM : best.distanceM());
        // On equal distance the earlier ground in the list keeps the hit.
        if (hit != null && (best == null || hit.distanceM() < best.distanceM())) best = hit;
      }
      return best;
    };
  }
}
