package dev.mcmod.aerocore.api;

/**
 * Unit quaternion in Hamilton convention. Components are stored in wxyz order
 * and transform vectors from body/local coordinates into world/global coordinates.
 */
public record Orientation(double w, double x, double y, double z) {
    public static final Orientation IDENTITY = new Orientation(1, 0, 0, 0);

    public Orientation {
        // Nested hypot gives the 4-component norm without overflow or underflow. Every instance is
        // scaled to unit length, and zero-length or non-finite input is rejected.
        double length = Math.hypot(Math.hypot(w, x), Math.hypot(y, z));
        if (!Double.isFinite(length) || length < 1.0e-12) throw new IllegalArgumentException("Invalid quaternion");
        w /= length;
        x /= length;
        y /= length;
        z /= length;
    }

    /** Exact quaternion of a world-frame rotation vector, with a series fallback near zero. */
    public static Orientation rotationVector(Vec3d radians) {
        double angle = radians.length();
        // sin(a/2)/a divides 0 by 0 at a = 0, so the series 1/2 - a²/48 is used for tiny angles.
        double scale = angle < 1.0e-8 ? 0.5 - angle * angle / 48.0 : Math.sin(angle / 2.0) / angle;
        return new Orientation(Math.cos(angle / 2.0), radians.x() * scale, radians.y() * scale, radians.z() * scale);
    }

    public Orientation multiply(Orientation b) {
        return new Orientation(
                w * b.w - x * b.x - y * b.y - z * b.z,
                w * b.x + x * b.w + y * b.z - z * b.y,
                w * b.y - x * b.z + y * b.w + z * b.x,
                w * b.z + x * b.y - y * b.x + z * b.w);
    }

    /**
     * The conjugate is the inverse only because the constructor keeps every instance at unit
     * length.
     */
    public Orientation inverse() { return new Orientation(w, -x, -y, -z); }

    /** Rotates a vector using the optimized v + w*t + q x t form. */
    public Vec3d rotate(Vec3d v) {
        Vec3d q = new Vec3d(x, y, z);
        Vec3d t = q.cross(v).scale(2.0);
        return v.add(t.scale(w)).add(q.cross(t));
    }

    /** Advances the orientation by a world-space angular velocity held constant over the given time. */
    public Orientation advanceWorld(Vec3d omega, double seconds) {
        // Left multiplication applies the step in the world frame because omega is a world-space
        // vector.
        return rotationVector(omega.scale(seconds)).multiply(this);
    }

    /** Shortest-path normalized interpolation. */
    public Orientation interpolate(Orientation b, double t) {
        if (!Double.isFinite(t) || t < 0.0 || t > 1.0)
            throw new IllegalArgumentException("Interpolation must be in [0,1]");
        double dot = w * b.w + x * b.x + y * b.y + z * b.z;
        // q and -q are the same rotation. Flipping b when the dot product is negative blends along
        // the shorter arc, and the constructor renormalizes the blend.
        double sign = dot < 0.0 ? -1.0 : 1.0;
        return new Orientation(
                w * (1.0 - t) + sign * b.w * t,
                x * (1.0 - t) + sign * b.x * t,
                y * (1.0 - t) + sign * b.y * t,
                z * (1.0 - t) + sign * b.z * t);
    }
}
