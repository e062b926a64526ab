package dev.mcmod.aerocore.api.wheel.kinematics;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.wheel.Suspension;

import java.util.List;
import java.util.Objects;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

/**
 * The geometry of one suspension corner: the fixed points that decide how the wheel moves.
 * Coordinates are in metres.
 */
public sealed interface Hardpoints {


    /** The wheel centre. */
    Vec3d hub();

    /** A link between two points: one end on the body, the other on the upright. */
    record Link(Vec3d body, Vec3d upright) {
        public Link {
            Objects.requireNonNull(body);
            Objects.requireNonNull(upright);
        }

        public double length() {
            return body.subtract(upright).length();
        }
    }

    /** Two arms, each with two hinges on the body and a ball joint on the upright, a tie-rod and a spring. */
    record DoubleWishbone(
            Vec3d hub,
            Vec3d lowerFront, Vec3d lowerRear, Vec3d lowerBall,
            Vec3d upperFront, Vec3d upperRear, Vec3d upperBall,
            Vec3d tieInner, Vec3d tieOuter,
            Vec3d springBody, Vec3d springArm) implements Hardpoints {
        public DoubleWishbone {
            for (var v : new Vec3d[]{hub, lowerFront, lowerRear, lowerBall, upperFront, upperRear,
                    upperBall, tieInner, tieOuter, springBody, springArm}) Objects.requireNonNull(v);
        }
    }

    /** One lower arm and a strut in place of the upper arm. */
    record MacPherson(
            Vec3d hub,
            /** The strut's top mount on the body. */
            Vec3d strutTop,
            /** Where the strut meets the upright. */
            Vec3d strutLower,
            Vec3d lowerFront, Vec3d lowerRear, Vec3d lowerBall,
            Vec3d tieInner, Vec3d tieOuter) implements Hardpoints {
        public MacPherson {
            for (var v : new Vec3d[]{hub, strutTop, strutLower, lowerFront, lowerRear, lowerBall,
                    tieInner, tieOuter}) Objects.requireNonNull(v);
            if (strutTop.subtract(strutLower).length() < 0.05)
                throw new IllegalArgumentException("A strut needs its top and a lower point apart");
        }
    }

    /** Five links from body to upright, and the spring's two ends. */
    record MultiLink(
            Vec3d hub,
            List<Link> links,
            Vec3d springBody, Vec3d springUpright) implements Hardpoints {
        public MultiLink {
            Objects.requireNonNull(hub);
            Objects.requireNonNull(springBody);
            Objects.requireNonNull(springUpright);
            // List.copyOf rejects a null list or null links and cannot be modified afterwards. The
            // size is checked on the copy.
            links = List.copyOf(links);
            if (links.size() != 5)
                throw new IllegalArgumentException("A multi-link has five links");
        }
    }

    /** An arm on two body pivots carrying the wheel, the spring between arm and body. */
    record TrailingArm(
            Vec3d hub,
            /** The arm's two pivots on the body. */
            Vec3d pivotA, Vec3d pivotB,
            Vec3d springBody, Vec3d springArm) implements Hardpoints {
        public TrailingArm {
            for (var v : new Vec3d[]{hub, pivotA, pivotB, springBody, springArm})
                Objects.requireNonNull(v);
            if (pivotA.subtract(pivotB).length() < 0.01)
                throw new IllegalArgumentException("A trailing arm needs two pivots apart");
        }
    }

    /** A solid axle located by upper and lower links and a lateral locator. */
    record SolidAxle(
            Vec3d hub,
            /** The height of the lateral locator. */
            double locatorY,
            Vec3d upperBody, Vec3d upperAxle,
            Vec3d lowerBody, Vec3d lowerAxle,
            Vec3d springBody, Vec3d springAxle) implements Hardpoints {
        public SolidAxle {
            for (var v : new Vec3d[]{hub, upperBody, upperAxle, lowerBody, lowerAxle, springBody,
                    springAxle})
                Objects.requireNonNull(v);
            if (!Double.isFinite(locatorY))
                throw new IllegalArgumentException("The locator's height must be finite");
        }
    }

    /**
     * The double wishbone's two arms and tie-rod written as five links.
     */
    static MultiLink asMultiLink(DoubleWishbone d) {
        // Both lower links end at lowerBall, and both upper links at upperBall. The order is lower
        // front, lower rear, upper front, upper rear, tie-rod.
        return new MultiLink(d.hub(),
                List.of(new Link(d.lowerFront(), d.lowerBall()),
                        new Link(d.lowerRear(), d.lowerBall()),
                        new Link(d.upperFront(), d.upperBall()),
                        new Link(d.upperRear(), d.upperBall()),
                        new Link(d.tieInner(), d.tieOuter())),
                d.springBody(), d.springArm());
    }

    /**
     * Build hardpoints for a layout from the wheel's simple measurements, placing the instant
     * centre where {@link Suspension.Geometry} puts it.
     */
    static Hardpoints fromSimple(Suspension.Type type, double trackM, Vec3d hub, double tyreRadiusM,
                                        double swingArmM, double linkHeightM, double sweepRad) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(hub, "hub");
        // The negated form also rejects NaN.
        if (!(trackM > 0) || !(tyreRadiusM > 0))
            throw new IllegalArgumentException("Track and tyre radius must be positive");
        var g = Suspension.Geometry.of(type, trackM, tyreRadiusM, swingArmM, linkHeightM, sweepRad);
        // Every fixed offset below is multiplied by k; a 0.31 m tyre gives k = 1, and a 0.62 m
        // tyre gives k = 2, which doubles every offset.
        double k = tyreRadiusM / 0.31; // proportions scale with the tyre radius against a 0.31 m reference
        double ground = hub.y() - tyreRadiusM;
        double half = trackM / 2;
        // The instant centre, at the swing-arm length given by the camber gain and the height
        // that matches the roll centre.
        double length = g.camberGainPerM() != 0 ? -1 / g.camberGainPerM() : Double.POSITIVE_INFINITY;
        // By similar triangles, the line from the contact patch through the instant centre reaches
        // the roll-centre height at the half-track. With a roll centre of 0.1 m, a length of 2 m
        // and a half-track of 0.8 m, this gives a height of 0.25 m. A zero camber gain makes the
        // length infinite and the height 0.
        double icHeight = Double.isFinite(length) ? g.rollCentreHeightM() * length / half : 0;
        // The instant centre lies length metres toward -z from the hub, so an infinite length puts
        // it at negative infinity.
        double icZ = hub.z() - length;
        double icY = ground + icHeight;
        return switch (type) {
            case DOUBLE_WISHBONE, MULTI_LINK -> {
                Vec3d lowerBall = hub.add(new Vec3d(0, -0.13 * k, -0.02 * k));
                Vec3d upperBall = hub.add(new Vec3d(0, 0.17 * k, -0.06 * k));
                Vec3d lowerInner = toward(lowerBall, icZ, icY, 0.38 * k);
                Vec3d upperInner = toward(upperBall, icZ, icY, 0.28 * k);
                Vec3d tieOuter = hub.add(new Vec3d(-0.13 * k, 0.02 * k, -0.07 * k));
                // The first guess puts the inner tie-rod point on the inner pivots' line, where
                // the line aimed from the outer point at the instant centre crosses it.
                Vec3d tieInner = tieInner(tieOuter, icZ, icY, lowerInner, upperInner);
                var springArm = lowerInner.add(lowerBall.subtract(lowerInner).scale(0.6));
                var springBody = springArm.add(new Vec3d(0, 0.32 * k, -0.04 * k));
                var lf = lowerInner.add(new Vec3d(0.14 * k, 0, 0));
                var lr = lowerInner.add(new Vec3d(-0.14 * k, 0, 0));
                var uf = upperInner.add(new Vec3d(0.11 * k, 0, 0));
                var ur = upperInner.add(new Vec3d(-0.11 * k, 0, 0));
                // Adjust the inner tie-rod point so toe stays level through bump and droop.
                tieInner = levelled(tieOuter, tieInner, tyreRadiusM, 0.05 * k,
                        q -> new DoubleWishbone(hub, lf, lr, lowerBall, uf, ur, upperBall, q,
                                tieOuter, springBody, springArm));
                // The corner is rebuilt with the levelled tie-rod point; the lambda's instances
                // only serve to evaluate toe.
                var d = new DoubleWishbone(hub, lf, lr, lowerBall, uf, ur, upperBall, tieInner,
                        tieOuter, springBody, springArm);
                // A multi-link is laid out as a double wishbone and then written as its five
                // links.
                yield type == Suspension.Type.DOUBLE_WISHBONE ? d : asMultiLink(d);
            }
            case MACPHERSON -> {
                Vec3d lowerBall = hub.add(new Vec3d(0, -0.12 * k, -0.04 * k));
                Vec3d lowerInner = toward(lowerBall, icZ, icY, 0.36 * k);
                var strutLower = hub.add(new Vec3d(0, 0.12 * k, -0.1 * k));
                // The strut top at a fixed height, placed so the line through it perpendicular to
                // the strut passes the instant centre; of the two roots, the one nearer the
                // strut's lower point.
                double yT = hub.y() + 0.58 * k;
                // Setting the strut direction's dot product with the vector from strut top to
                // instant centre to zero gives a quadratic zT² − sum·zT + strutLower.z·icZ − c =
                // 0. Its discriminant reduces to the expression on the next lines.
                double c = (icY - yT) * (yT - strutLower.y());
                double sum = icZ + strutLower.z();
                double disc = (icZ - strutLower.z()) * (icZ - strutLower.z()) + 4 * c;
                // An infinite instant centre keeps the strut vertical, and a negative discriminant
                // has no real root, so the top is set 0.1·k back from the lower point.
                double zT = !Double.isFinite(icZ) ? strutLower.z() : disc >= 0
                        ? 0.5 * (sum + Math.sqrt(disc))
                        : strutLower.z() - 0.1 * k;
                if (disc >= 0) {
                    // With an infinite instant centre this comparison is false, because the other
                    // root is NaN or infinite, so the vertical top stands.
                    zT = Math.abs(0.5 * (sum - Math.sqrt(disc)) - strutLower.z())
                                    < Math.abs(zT - strutLower.z())
                            ? 0.5 * (sum - Math.sqrt(disc)) : zT;
                }
                var strutTop = new Vec3d(hub.x(), yT, zT);
                var lf = lowerInner.add(new Vec3d(0.14 * k, 0, 0));
                var lr = lowerInner.add(new Vec3d(-0.14 * k, 0, 0));
                var tieOuter = hub.add(new Vec3d(-0.13 * k, 0.02 * k, -0.08 * k));
                // Inner tie-rod point from the arm and strut lines, then levelled.
                var tieInner = tieInner(tieOuter, icZ, icY, lowerInner, strutTop);
                tieInner = levelled(tieOuter, tieInner, tyreRadiusM, 0.05 * k,
                        q -> new MacPherson(hub, strutTop, strutLower, lf, lr, lowerBall, q,
                                tieOuter));
                yield new MacPherson(hub, strutTop, strutLower, lf, lr, lowerBall, tieInner,
                        tieOuter);
            }
            case TRAILING_ARM -> new TrailingArm(hub,
                    hub.add(new Vec3d(0.45 * k, 0, -0.32 * k)),
                    hub.add(new Vec3d(0.45 * k, 0, -0.05 * k)),
                    hub.add(new Vec3d(-0.05 * k, 0.4 * k, -0.15 * k)),
                    hub.add(new Vec3d(0.05 * k, 0, -0.15 * k)));
            case SEMI_TRAILING_ARM, SWING_AXLE, TWIST_BEAM -> {
                // The pivot positions below are built from the swing-arm length and cannot be
                // placed at infinity.
                if (!Double.isFinite(length))
                    throw new IllegalArgumentException("This layout needs a finite swing-arm length");
                // The pivot line's sweep: transverse for a swing axle, from the swing-arm length
                // for a twist beam, otherwise the given sweep or 20 degrees.
                double sweep = type == Suspension.Type.SWING_AXLE ? Math.PI / 2
                        : type == Suspension.Type.TWIST_BEAM ? Math.atan2(0.45, length)
                        : sweepRad > 0 ? sweepRad : Math.toRadians(20);
                Vec3d a, b;
                // Above 89 degrees, tan(sweep) would push the pivots out toward infinity, so the
                // line is built as exactly transverse.
                if (sweep > Math.toRadians(89)) {
                    // A transverse pivot line: pivots either side of the instant centre along x.
                    a = new Vec3d(hub.x() + 0.12 * k, icY, icZ);
                    b = new Vec3d(hub.x() - 0.12 * k, icY, icZ);
                } else {
                    double t = Math.tan(sweep);
                    // The x offset shrinks linearly with distance to the instant centre. At z =
                    // icZ it is zero, so the extended pivot line passes through the instant
                    // centre.
                    a = new Vec3d(hub.x() + (length - 0.4 * k) * t, icY, hub.z() - 0.4 * k);
                    b = new Vec3d(hub.x() + (length - 0.1 * k) * t, icY, hub.z() - 0.1 * k);
                }
                yield new TrailingArm(hub, a, b,
                        hub.add(new Vec3d(-0.05 * k, 0.4 * k, -0.15 * k)),
                        hub.add(new Vec3d(0.05 * k, 0, -0.15 * k)));
            }
            // The lateral locator sits at the roll-centre height above the ground.
            case SOLID_PANHARD, SOLID_WATT, SOLID_LEAF -> new SolidAxle(hub,
                    ground + g.rollCentreHeightM(),
                    hub.add(new Vec3d(0.5 * k, 0.15 * k, -0.25 * k)),
                    hub.add(new Vec3d(0, 0.15 * k, -0.25 * k)),
                    hub.add(new Vec3d(0.55 * k, -0.1 * k, -0.3 * k)),
                    hub.add(new Vec3d(0, -0.1 * k, -0.3 * k)),
                    hub.add(new Vec3d(0, 0.35 * k, -0.2 * k)),
                    hub.add(new Vec3d(0, 0.05 * k, -0.2 * k)));
        };
    }

    /**
     * Scale the inner tie-rod point along its line from the outer one, by secant iteration, so
     * that the toe at opposite wheel travels cancels. Keeps the start point if the iteration
     * leaves range, does not improve on it, or the linkage locks.
     */
    private static Vec3d levelled(Vec3d outer, Vec3d start, double radius, double dy,
            Function<Vec3d, Hardpoints> with) {
        var along = start.subtract(outer);
        DoubleUnaryOperator f = s -> {
            // Each trial builds a whole corner, so one evaluation costs two toe solves.
            var h = with.apply(outer.add(along.scale(s)));
            return KinematicTable.toe(h, radius, dy) + KinematicTable.toe(h, radius, -dy);
        };
        try {
            double s0 = 1, s1 = 1.05, f0 = f.applyAsDouble(s0), f1 = f.applyAsDouble(s1);
            // The loop stops after 12 steps, on a residual of 1e-9, or when f1 equals f0, which
            // would divide by zero.
            for (int i = 0; i < 12 && Math.abs(f1) > 1e-9 && f1 != f0; i++) {
                double s2 = s1 - f1 * (s1 - s0) / (f1 - f0);
                // This test is also false for NaN, so a non-finite step keeps the start point.
                if (!(s2 > 0.3 && s2 < 3.0)) return start; // out of range: keep the start point
                s0 = s1; f0 = f1; s1 = s2; f1 = f.applyAsDouble(s1);
            }
            // A result is only accepted if it beats the unscaled point, s = 1.
            return Math.abs(f1) < Math.abs(f.applyAsDouble(1)) ? outer.add(along.scale(s1)) : start;
        } catch (LinkageLockException e) {
            return start;
        }
    }

    /** The point at the given distance from the ball joint toward the instant centre; along -z if that direction is undefined. */
    private static Vec3d toward(Vec3d ball, double icZ, double icY, double distance) {
        double dz = icZ - ball.z(), dy = icY - ball.y();
        double l = Math.hypot(dz, dy);
        // An infinite or coincident instant centre gives no direction, so the point is placed
        // straight along -z.
        if (!Double.isFinite(l) || l == 0) return ball.add(new Vec3d(0, 0, -distance));
        // Only y and z move; x stays at the ball joint's.
        return new Vec3d(ball.x(), ball.y() + dy / l * distance, ball.z() + dz / l * distance);
    }

    /**
     * Where the line from the outer tie-rod point toward the instant centre crosses the line
     * through the two inner points, in the y-z plane; midway in z between the inner points if the
     * lines are parallel.
     */
    private static Vec3d tieInner(Vec3d outer, double icZ, double icY, Vec3d innerA, Vec3d innerB) {
        double z1 = outer.z(), y1 = outer.y();
        // With the instant centre at infinity, the aim line runs level toward -z; 100 m only sets
        // its direction.
        double z2 = Double.isFinite(icZ) ? icZ : outer.z() - 100, y2 = Double.isFinite(icZ) ? icY : outer.y();
        double z3 = innerA.z(), y3 = innerA.y(), z4 = innerB.z(), y4 = innerB.y();
        double den = (z1 - z2) * (y3 - y4) - (y1 - y2) * (z3 - z4);
        if (Math.abs(den) < 1e-12) return new Vec3d(outer.x(), y1, 0.5 * (z3 + z4));
        // t measures along the outer-to-instant-centre line and may fall outside 0 to 1.
        double t = ((z1 - z3) * (y3 - y4) - (y1 - y3) * (z3 - z4)) / den;
        return new Vec3d(outer.x(), y1 + t * (y2 - y1), z1 + t * (z2 - z1));
    }
}
