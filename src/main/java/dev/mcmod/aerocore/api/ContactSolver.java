package dev.mcmod.aerocore.api;

import dev.mcmod.aerocore.api.vehicle.Coupling;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Resolves collisions between rigid bodies and against the solid boxes of a world.
 * <p>
 * Bodies are approximated by {@link CollisionSphere} shapes, so every contact is derived
 * analytically from a sphere.  Contacts are resolved by sequential impulses on the body's six
 * degrees of freedom: normal impulses are clamped non-negative in accumulated form, friction is
 * clamped to the Coulomb cone and acts at the contact points, and restitution is applied in a
 * second pass to contacts approaching faster than {@link #RESTITUTION_THRESHOLD}.
 */
public final class ContactSolver {
    /** Penetration depth the position pass leaves uncorrected. */
    public static final double SLOP = 0.005;

    /**
     * Generates contacts for a body against solid axis-aligned boxes.
     * <p>
     * Contacts are derived per shape sphere and per obstacle box.  A sphere whose center lies
     * inside a box is pushed out through the nearest face that leads into free space.
     *
     * @param state      body state at the start of the step
     * @param properties body mass properties
     * @param shape      sphere decomposition of the hull
     * @param obstacles  resolved block boxes in world space
     * @param dt         step length in seconds; speculative contacts extend sweep distance travelled in one step
     */
    public static List<Contact> generate(RigidBodyState state, RigidBodyProperties properties,
                                         List<CollisionSphere> shape, List<WorldBox> obstacles, double dt) {
        // Zero is accepted: separate calls with dt = 0, leaving only SPECULATIVE_DISTANCE as
        // margin.
        Checks.nonnegative(dt, "Time step");
        Vec3d omega = state.angularVelocity(properties);
        List<Contact> contacts = new ArrayList<>();
        BoxIndex index = BoxIndex.of(obstacles);
        for (CollisionSphere s : shape) {
            Vec3d r = state.worldOffset(properties, s.centerLocal());
            Vec3d point = state.position().add(r);
            Vec3d velocity = state.velocity().add(omega.cross(r));
            // A contact a sweep could reach next tick must exist this one, so it is solved
            // speculatively at its predicted separation instead of being found after the fact.
            double margin = velocity.length() * dt + SPECULATIVE_DISTANCE;
            // Example: 4 m/s at dt 0.05 s gives a margin of 0.22 m, so a 0.5 m sphere searches
            // boxes within 0.72 m of its center.
            double reach = s.radiusM() + margin;
            Vec3d half = new Vec3d(reach, reach, reach);
            WorldBox bounds = new WorldBox(point.subtract(half), point.add(half));
            // Without an index every box is tested, and insideOther scans the whole list too.
            if (index == null) {
                for (WorldBox o : obstacles) {
                    if (o.intersects(bounds)) {
                        Contact c = sphereBox(point, r, s.radiusM(), o, obstacles, null, margin);
                        if (c != null) {
                            contacts.add(c);
                        }
                    }
                }
            } else {
                // near returns ascending indices, so contacts come out in the same order as the
                // linear scan.
                for (int i : index.near(bounds)) {
                    WorldBox o = obstacles.get(i);
                    if (o.intersects(bounds)) {
                        Contact c = sphereBox(point, r, s.radiusM(), o, obstacles, index, margin);
                        if (c != null) {
                            contacts.add(c);
                        }
                    }
                }
            }
        }
        return contacts;
    }

    /** Spatial hash for obstacle lookups, cached on the list the caller holds. */
    static final class BoxIndex {
        /** Lists shorter than this are scanned linearly. */
        private static final int SMALL = 24;
        /** Boxes spanning more cells than this are kept unhashed. */
        private static final int MOST_CELLS = 64;
        /** Queries spanning more cells than this return every box. */
        private static final int MOST_QUERY_CELLS = 4096;
        /**
         * Number of built indexes each thread keeps.
         */
        private static final int RECENT = 8;
        /** Most recently built indexes, newest first. */
        private static final ThreadLocal<Object[][]> CACHE = ThreadLocal.withInitial(
                () -> new Object[RECENT][]);

        /**
         * Maps a cell key to the ascending indices of hashed boxes touching that cell.
         */
        private final HashMap<Long, int[]> cells = new HashMap<>();
        /** Boxes spanning too many cells to hash, visited for every query. */
        private final int[] big;
        private final int size;

        static BoxIndex of(List<WorldBox> boxes) {
            // Below SMALL boxes the caller scans the list linearly, and null signals that.
            if (boxes.size() < SMALL) {
                return null;
            }
            // Each thread keeps its own entries, so lookups need no locking.
            Object[][] recent = CACHE.get();
            for (Object[] entry : recent) {
                // Entries match by list identity, not contents, so an index reflects the list as
                // it was when built. The weak reference keeps the cache from holding a dropped
                // list; its entry then never matches.
                if (entry != null && ((WeakReference<?>) entry[0]).get() == boxes) {
                    return (BoxIndex) entry[1];
                }
            }
            BoxIndex index = new BoxIndex(boxes);
            // Shifts every entry down one slot, dropping the oldest, so the new index goes first.
            System.arraycopy(recent, 0, recent, 1, RECENT - 1);
            recent[0] = new Object[]{new WeakReference<>(boxes), index};
            return index;
        }

        private BoxIndex(List<WorldBox> boxes) {
            size = boxes.size();
            HashMap<Long, ArrayList<Integer>> building = new HashMap<>();
            ArrayList<Integer> large = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                WorldBox b = boxes.get(i);
                long x0 = cell(b.min().x());
                long y0 = cell(b.min().y());
                long z0 = cell(b.min().z());
                long x1 = cell(b.max().x());
                long y1 = cell(b.max().y());
                long z1 = cell(b.max().z());
                // A box goes to big if it has a non-finite or out-of-range corner, or spans more
                // than MOST_CELLS cells. Big boxes are returned by every query. Example: a unit
                // block from (0,0,0) to (1,1,1) floors to cells 0 and 1 on each axis and is listed
                // in 8 cells.
                if (x0 == Long.MIN_VALUE || y0 == Long.MIN_VALUE || z0 == Long.MIN_VALUE
                        || x1 == Long.MIN_VALUE || y1 == Long.MIN_VALUE || z1 == Long.MIN_VALUE
                        || (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > MOST_CELLS) {
                    large.add(i);
                    continue;
                }
                for (long x = x0; x <= x1; x++) {
                    for (long y = y0; y <= y1; y++) {
                        for (long z = z0; z <= z1; z++) {
                            // Boxes are added in ascending index order, so each cell's array stays
                            // ascending.
                            building.computeIfAbsent(key(x, y, z), k -> new ArrayList<>()).add(i);
                        }
                    }
                }
            }
            for (var e : building.entrySet()) {
                cells.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
            }
            big = large.stream().mapToInt(Integer::intValue).toArray();
        }

        /** Grid cell of a coordinate, or {@code Long.MIN_VALUE} when it is non-finite or too large. */
        private static long cell(double v) {
            // Keeps the floor value representable as a long, with Long.MIN_VALUE reserved as the
            // out-of-range mark.
            return Double.isFinite(v) && Math.abs(v) < 1e9 ? (long) Math.floor(v) : Long.MIN_VALUE;
        }

        /** Truncation into 21 bits is harmless: collisions only force more candidates. */
        private static long key(long x, long y, long z) {
            // Each axis keeps its low 21 bits in two's complement, so -1 and 2,097,151 share a
            // key. Cells 2,097,152 apart collide, which only adds candidates that the caller's
            // intersection test discards.
            return ((x & 0x1FFFFFL) << 42) | ((y & 0x1FFFFFL) << 21) | (z & 0x1FFFFFL);
        }

        /** Candidate boxes whose cells the bounds touch, in ascending order. */
        int[] near(WorldBox bounds) {
            long x0 = cell(bounds.min().x());
            long y0 = cell(bounds.min().y());
            long z0 = cell(bounds.min().z());
            long x1 = cell(bounds.max().x());
            long y1 = cell(bounds.max().y());
            long z1 = cell(bounds.max().z());
            if (x0 == Long.MIN_VALUE || y0 == Long.MIN_VALUE || z0 == Long.MIN_VALUE
                    || x1 == Long.MIN_VALUE || y1 == Long.MIN_VALUE || z1 == Long.MIN_VALUE
                    || (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > MOST_QUERY_CELLS) {
                int[] all = new int[size];
                for (int i = 0; i < size; i++) {
                    all[i] = i;
                }
                return all;
            }
            int[] found = new int[16];
            int n = 0;
            for (long x = x0; x <= x1; x++) {
                for (long y = y0; y <= y1; y++) {
                    for (long z = z0; z <= z1; z++) {
                        int[] in = cells.get(key(x, y, z));
                        if (in == null) {
                            continue;
                        }
                        if (n + in.length > found.length) {
                            // Doubles the array, or grows straight to the needed length if that is
                            // larger.
                            found = Arrays.copyOf(found, Math.max(found.length * 2, n + in.length));
                        }
                        System.arraycopy(in, 0, found, n, in.length);
                        n += in.length;
                    }
                }
            }
            if (n + big.length > found.length) {
                found = Arrays.copyOf(found, n + big.length);
            }
            System.arraycopy(big, 0, found, n, big.length);
            n += big.length;
            // A box listed in several touched cells appears more than once. Sorting and then
            // dropping repeats leaves each index once, in the ascending order the linear scan
            // visits.
            Arrays.sort(found, 0, n);
            int unique = 0;
            for (int i = 0; i < n; i++) {
                if (unique == 0 || found[i] != found[unique - 1]) {
                    found[unique++] = found[i];
                }
            }
            return Arrays.copyOf(found, unique);
        }

        /** Candidate boxes whose cell contains the point: the only ones able to contain it. */
        int[] at(Vec3d point) {
            long x = cell(point.x());
            long y = cell(point.y());
            long z = cell(point.z());
            if (x == Long.MIN_VALUE || y == Long.MIN_VALUE || z == Long.MIN_VALUE) {
                // A non-finite point falls through to near, which then returns every box.
                return near(new WorldBox(point, point));
            }
            int[] in = cells.get(key(x, y, z));
            if (in == null) {
                // No hashed box covers this cell, so only the big boxes can contain the point.
                return big;
            }
            if (big.length == 0) {
                return in;
            }
            int[] both = Arrays.copyOf(in, in.length + big.length);
            System.arraycopy(big, 0, both, in.length, big.length);
            return both;
        }
    }

    /** Fraction of the remaining overlap corrected per position pass. */
    private static final double PROJECTION = 0.2;

    private static Contact sphereBox(Vec3d center, Vec3d r, double radius, WorldBox box,
                                     List<WorldBox> all, BoxIndex index, double margin) {
        Vec3d closest = box.closestPoint(center);
        Vec3d delta = center.subtract(closest);
        double d = delta.length();
        Vec3d normal;
        double separation;
        // Above 1e-9 the center is outside the box and the normal runs from the closest point to
        // the center. Otherwise the center is inside or on the surface, and the direction must
        // come from the faces.
        if (d > 1e-9) {
            separation = d - radius;
            // The caller's bounds test uses a box, so corner boxes beyond the sphere's speculative
            // reach can arrive here and are dropped.
            if (separation > margin) {
                return null;
            }
            normal = delta.scale(1 / d);
            // Steps 1e-6 outward from the closest point. If that lands inside a neighbouring box,
            // the closest point lies on a face shared with it rather than on exposed surface.
            if (insideOther(closest.add(normal.scale(1e-6)), box, all, index)) {
                // Buried against a seam: this surface is interior; the face holding outside
                // space owns the contact.
                return null;
            }
        } else {
            // Center inside the box: push out through the nearest face holding *outside*
            // space.  Faces leading into another box are skipped, and if every way out is
            // blocked the overall nearest face is used.
            double[] exits = {box.max().x() - center.x(), center.x() - box.min().x(),
                              box.max().y() - center.y(), center.y() - box.min().y(),
                              box.max().z() - center.z(), center.z() - box.min().z()};
            int best = -1;
            int fallback = 0;
            for (int i = 0; i < 6; i++) {
                if (exits[i] < exits[fallback]) {
                    fallback = i;
                }
                // Probes a point just beyond face i. This relies on FACES and exits being listed
                // in the same order: +X, -X, +Y, -Y, +Z, -Z.
                if (!insideOther(center.add(FACES[i].scale(exits[i] + 1e-6)), box, all, index)
                        && (best < 0 || exits[i] < exits[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                best = fallback;
            }
            normal = FACES[best];
            // The center must travel exits[best] to reach the face, plus the radius to clear it.
            // Example: a center 0.1 m below the top face with a 0.5 m radius gives separation -0.6
            // m.
            separation = -(exits[best] + radius);
        }
        // The contact point is the sphere's surface point facing the obstacle, relative to the
        // center of mass like r. solve substitutes its own material when this one is null.
        return new Contact(r.subtract(normal.scale(radius)), normal, separation, box.material());
    }

    /** Whether the point lies strictly inside another box, ignoring faces shared with one. */
    private static boolean insideOther(Vec3d point, WorldBox self, List<WorldBox> all, BoxIndex index) {
        if (index != null) {
            for (int i : index.at(point)) {
                WorldBox o = all.get(i);
                if (o != self && o.containsInterior(point)) {
                    return true;
                }
            }
            return false;
        }
        for (WorldBox o : all) {
            if (o != self && o.containsInterior(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order must match the exits array in sphereBox: +X, -X, +Y, -Y, +Z, -Z.
     */
    private static final Vec3d[] FACES = {
            Vec3d.X, Vec3d.X.scale(-1), Vec3d.Y, Vec3d.Y.scale(-1), Vec3d.Z, Vec3d.Z.scale(-1)
    };

    /** Outcome of one sequential-impulse solve. */
    public record Result(RigidBodyState state, Wrench wrench, List<AppliedForce> forces,
                         double frictionDissipationW) {
    }

    /**
     * Each pass visits every contact once, and in solveAll every joint too.
     */
    private static final int VELOCITY_ITERATIONS = 24;
    /** Largest correction of a single position pass, in metres. */
    private static final double MAX_PROJECTION = PROJECTION;

    /**
     * Resolves the contacts against one moving body, returning its new state and the
     * applied wrench.
     * <p>
     * Contacts are solved round-robin for {@value #VELOCITY_ITERATIONS} passes so impulses
     * at different points can settle against each other.  Normal impulses clamp at zero in
     * accumulated form; friction clamps its accumulated total against the Coulomb cone.
     *
     * @return {@code frictionDissipationW} is the power removed by the tangential impulses
     *     this step
     */
    public static Result solve(RigidBodyState state, RigidBodyProperties properties,
                               List<Contact> contacts, ContactMaterial material, double dt) {
        // dt must be positive because the bias and the reported forces divide by it.
        Checks.positive(dt, "Time step");
        Objects.requireNonNull(material, "material");
        // With no contacts the state passes through unchanged, with zero wrench and no forces.
        if (contacts.isEmpty()) {
            return new Result(state, Wrench.ZERO, List.of(), 0);
        }
        int count = contacts.size();
        MovingBody body = new MovingBody(state, properties);
        Vec3d[] tangent1 = new Vec3d[count];
        Vec3d[] tangent2 = new Vec3d[count];
        double[] normalMass = new double[count];
        double[] tangentMass1 = new double[count];
        double[] tangentMass2 = new double[count];
        double[] approach = new double[count];
        double[] bias = new double[count];

        double[] normalImpulse = new double[count];
        double[] tangentImpulse1 = new double[count];
        double[] tangentImpulse2 = new double[count];

        for (int i = 0; i < count; i++) {
            Contact c = contacts.get(i);
            Vec3d t1 = c.normal();
            // Here t1 holds the normal. A unit vector has at least one component no larger than
            // about 0.57735 in magnitude, and the chain picks such an axis, so the cross product
            // has length at least sqrt(2/3). Example: normal +Y picks X, giving tangents -Z and
            // -X.
            Vec3d ref = Math.abs(t1.x()) < 0.57735 ? Vec3d.X
                    : Math.abs(t1.y()) < 0.57735 ? Vec3d.Y : Vec3d.Z;
            tangent1[i] = t1.cross(ref).normalized();
            tangent2[i] = t1.cross(tangent1[i]);
            // Effective mass along a direction at the contact point: 1 / (1/m + (r x d) . I^-1 (r
            // x d)), with inertia from the start pose.
            normalMass[i] = 1 / body.inverseMass(c.offset(), t1);
            tangentMass1[i] = 1 / body.inverseMass(c.offset(), tangent1[i]);
            tangentMass2[i] = 1 / body.inverseMass(c.offset(), tangent2[i]);
            // Normal velocity before any impulse, negative while closing. Restitution later aims
            // for a rebound from this value.
            approach[i] = t1.dot(body.velocityAt(c.offset()));
            // Only a positive gap feeds the bias. It lets the body close at gap / dt so it just
            // touches by the step's end, and overlap is left to separate. Example: a 0.01 m gap at
            // dt 0.05 s allows 0.2 m/s of approach.
            bias[i] = Math.max(c.separationM(), 0) / dt;
        }

        for (int iteration = 0; iteration < VELOCITY_ITERATIONS; iteration++) {
            for (int i = 0; i < count; i++) {
                Contact c = contacts.get(i);
                Vec3d r = c.offset();
                double friction = (c.material() != null ? c.material() : material).friction();
                // Friction uses the normal impulse from the previous pass. In the first pass that
                // is zero, so the cone clamps friction to nothing until a normal impulse exists.
                if (friction > 0) {
                    Vec3d v = body.velocityAt(r);
                    double lambda1 = tangentImpulse1[i] - tangent1[i].dot(v) * tangentMass1[i];
                    double lambda2 = tangentImpulse2[i] - tangent2[i].dot(v) * tangentMass2[i];
                    // Clamp against the friction cone on the accumulated vector.
                    double maxF = friction * normalImpulse[i];
                    double mag = Math.hypot(lambda1, lambda2);
                    if (mag > maxF) {
                        double scale = mag > 0 ? maxF / mag : 0;
                        lambda1 *= scale;
                        lambda2 *= scale;
                    }
                    // Applies only the change in the accumulated total, so the cone bounds the sum
                    // rather than each pass.
                    body.applyImpulse(r, tangent1[i].scale(lambda1 - tangentImpulse1[i])
                            .add(tangent2[i].scale(lambda2 - tangentImpulse2[i])));
                    tangentImpulse1[i] = lambda1;
                    tangentImpulse2[i] = lambda2;
                }
                double vn = c.normal().dot(body.velocityAt(r));
                double candidate = normalImpulse[i] - (vn + bias[i]) * normalMass[i];
                // The accumulated normal impulse never goes below zero, so a contact can push but
                // never pull.
                candidate = Math.max(candidate, 0);
                body.applyImpulse(r, c.normal().scale(candidate - normalImpulse[i]));
                normalImpulse[i] = candidate;
            }
        }

        // Restitution enters as a second-pass target: re-solve with the approach scaled up,
        // then clamp the total normal impulse positive.
        for (int i = 0; i < count; i++) {
            Contact c = contacts.get(i);
            ContactMaterial m = c.material() != null ? c.material() : material;
            // Skipped unless restitution is positive, the contact carried load, and it approached
            // faster than RESTITUTION_THRESHOLD. The negated test also skips a NaN restitution.
            if (!(m.restitution() > 0) || normalImpulse[i] <= 0 || approach[i] >= -RESTITUTION_THRESHOLD) {
                continue;
            }
            double vn = c.normal().dot(body.velocityAt(c.offset()));
            // Targets a normal velocity of -e * approach. Example: an approach of -2 m/s with e
            // 0.5 targets a 1 m/s rebound.
            double candidate = normalImpulse[i]
                    - (vn + m.restitutionAt(approach[i]) * approach[i]) * normalMass[i];
            candidate = Math.max(candidate, 0);
            body.applyImpulse(c.offset(), c.normal().scale(candidate - normalImpulse[i]));
            normalImpulse[i] = candidate;
        }

        List<AppliedForce> forces = new ArrayList<>();
        Wrench total = Wrench.ZERO;
        double dissipation = 0;
        for (int i = 0; i < count; i++) {
            Contact c = contacts.get(i);
            // Accumulated impulses divided by dt give the average force over the step.
            Vec3d tangential = tangent1[i].scale(tangentImpulse1[i])
                    .add(tangent2[i].scale(tangentImpulse2[i]));
            Vec3d impulse = c.normal().scale(normalImpulse[i]).add(tangential);
            if (impulse.lengthSquared() != 0) {
                AppliedForce f = new AppliedForce(AppliedForce.Kind.CONTACT, c.offset(),
                        impulse.scale(1 / dt));
                forces.add(f);
                total = total.add(f.wrench());
                Vec3d vt = body.velocityAt(c.offset());
                Vec3d tangentVelocity = vt.subtract(c.normal().scale(c.normal().dot(vt)));
                // Negated so that friction opposing the slip counts as positive dissipation.
                dissipation -= tangential.dot(tangentVelocity) / dt;
            }
        }
        // Position and orientation are unchanged; only velocity and angular momentum carry the
        // impulses.
        return new Result(body.state(), total, List.copyOf(forces), dissipation);
    }

    private static final int POSITION_ITERATIONS = 3;

    /**
     * Corrects accumulated overlap without using friction or restitution.
     *
     * <p>Up to {@value #POSITION_ITERATIONS} passes regenerate the contacts and move the body
     * out of overlap by position-level impulses at the contact points; velocities and momenta
     * are left unchanged.
     */
    public static RigidBodyState separate(RigidBodyState state, RigidBodyProperties properties,
                                          List<CollisionSphere> shape, List<WorldBox> obstacles) {
        RigidBodyState current = state;
        double inverseMass = 1 / properties.massKg();
        for (int iteration = 0; iteration < POSITION_ITERATIONS; iteration++) {
            Vec3d translation = Vec3d.ZERO;
            Vec3d rotation = Vec3d.ZERO;
            boolean corrected = false;
            // Contacts are regenerated from the current pose with dt = 0, so only
            // SPECULATIVE_DISTANCE widens the search.
            for (Contact contact : generate(current, properties, shape, obstacles, 0)) {
                // Adds the first-order effect of corrections already made in this pass, so later
                // contacts do not repeat them.
                double separation = contact.separationM()
                        + contact.normal().dot(translation.add(rotation.cross(contact.offset())));
                // Only overlap deeper than SLOP is corrected, 0.2 of it per pass and at most 0.2
                // m. Example: separation -0.105 m gives a correction of -0.02 m, while separation
                // -0.004 m gives 0.
                double correction = Math.clamp(PROJECTION * (separation + SLOP), -MAX_PROJECTION, 0);
                if (correction == 0) {
                    continue;
                }
                Vec3d rn = contact.offset().cross(contact.normal());
                // Inertia comes from the pose at the start of this pass.
                Vec3d angular = properties.inertia().solveWorld(current.orientation(), rn);
                double denominator = inverseMass + rn.dot(angular);
                // A position-level impulse. Spread over mass and inertia, it moves the contact
                // point by -correction along the normal.
                double impulse = -correction / denominator;
                translation = translation.add(contact.normal().scale(impulse * inverseMass));
                rotation = rotation.add(angular.scale(impulse));
                corrected = true;
            }
            if (!corrected) {
                break;
            }
            // The rotation vector is applied on the world side of the current orientation.
            // Velocity and angular momentum pass through untouched.
            current = new RigidBodyState(current.position().add(translation), current.velocity(),
                    Orientation.rotationVector(rotation).multiply(current.orientation()),
                    current.angularMomentum());
        }
        return current;
    }

    /** One independently moving body entering the whole-contact-set solve. */
    public record Body(RigidBodyState state, RigidBodyProperties properties) {
        public Body {
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(properties, "properties");
        }
    }

    /**
     * A contact held jointly by {@link #solveAll solveAll}, between {@code a} and {@code b}
     * where {@code b} of {@code -1} means the static world.  The normal points out of
     * {@code a}; impulses pull {@code a} along it and push {@code b} against it.
     */
    public record PairContact(int a, int b, Vec3d offsetA, Vec3d offsetB, Vec3d normal,
                              double separationM, ContactMaterial material) {
        public PairContact {
            // b = -1 stands for the static world, and a body cannot touch itself.
            if (a < 0 || b < -1 || a == b) {
                throw new IllegalArgumentException("Contact needs a moving body and a distinct second body or -1");
            }
            Objects.requireNonNull(offsetA, "offsetA");
            Objects.requireNonNull(offsetB, "offsetB");
            Objects.requireNonNull(normal, "normal");
            Objects.requireNonNull(material, "material");
            if (Math.abs(normal.length() - 1) > UNIT_TOLERANCE) {
                throw new IllegalArgumentException("Contact normal must be a unit vector");
            }
            if (!Double.isFinite(separationM)) {
                throw new IllegalArgumentException("Separation must be finite");
            }
        }
    }

    /**
     * Outcome of the joint solve for one body: its new state, the wrench and forces applied
     * to it, the friction power dissipated against the static world and against other bodies,
     * and the contacts it took part in.
     */
    public record BodyResult(RigidBodyState state, Wrench wrench, List<AppliedForce> forces,
                             double staticFrictionW, double pairFrictionW, List<Touch> touches) {
        public BodyResult {
            // Stored as an unmodifiable list.
            touches = List.copyOf(touches);
        }

        /** Convenience for results without touches. */
        public BodyResult(RigidBodyState state, Wrench wrench, List<AppliedForce> forces,
                          double staticFrictionW, double pairFrictionW) {
            this(state, wrench, forces, staticFrictionW, pairFrictionW, List.of());
        }
    }

    /**
     * One contact as seen from one body, with {@code other} the index of the body touched,
     * or {@code -1} for the static world.
     */
    public record Touch(Vec3d offset, Vec3d normal, double approachMps, double normalImpulseNs,
                        double slideMps, int other, ContactMaterial material) {
    }

    /**
     * A coupling between two bodies of {@link #solveAll solveAll}: it holds the follower's
     * coupling point at the leader's, and the {@link Coupling}'s roll, pitch and yaw stops act
     * between the two.
     */
    public record Joint(int leader, int follower, Coupling coupling) {
        public Joint {
            if (leader < 0 || follower < 0 || leader == follower) {
                throw new IllegalArgumentException("A joint needs two distinct bodies");
            }
            Objects.requireNonNull(coupling, "coupling");
        }
    }

    /**
     * What one coupling reported this step.  The force and couple are those applied to the
     * follower; the angles and gap are the coupling's geometry at the start of the step.
     */
    public record JointResult(Vec3d forceN, Vec3d coupleNm, double pitchRad, double yawRad, double rollRad,
                              double gapM) {
    }

    /** The bodies and couplings of one {@link #solveAll(List, List, List, double) solve}. */
    public record Solution(List<BodyResult> bodies, List<JointResult> joints) {
    }

    /**
     * Combines two surface materials: the geometric mean of their friction, the larger
     * restitution and the smaller yield velocity.
     */
    public static ContactMaterial combine(ContactMaterial a, ContactMaterial b) {
        // Zero friction on either side gives zero. Example: 0.4 and 0.9 combine to 0.6.
        return new ContactMaterial(Math.sqrt(a.friction() * b.friction()),
                Math.max(a.restitution(), b.restitution()),
                Math.min(a.yieldVelocityMps(), b.yieldVelocityMps()));
    }

    /** Lifts per-body contacts onto body {@code a} of a pair solve against the world. */
    public static List<PairContact> tag(int a, List<Contact> contacts, ContactMaterial material) {
        List<PairContact> tagged = new ArrayList<>();
        for (Contact c : contacts) {
            // The static world side has no offset; a contact without its own material takes the
            // given one.
            tagged.add(new PairContact(a, -1, c.offset(), Vec3d.ZERO, c.normal(), c.separationM(),
                    c.material() != null ? c.material() : material));
        }
        return tagged;
    }

    /**
     * Generates contacts between two moving shape decompositions.
     * <p>
     * Spheres of {@code a} outside the bounding sphere of {@code b}'s shape are skipped before
     * the pairwise test.
     */
    public static List<PairContact> generatePair(int a, Body bodyA, List<CollisionSphere> shapeA,
                                                 int b, Body bodyB, List<CollisionSphere> shapeB,
                                                 ContactMaterial material, double dt) {
        Checks.nonnegative(dt, "Time step");
        List<PairContact> contacts = new ArrayList<>();
        Vec3d omegaA = bodyA.state().angularVelocity(bodyA.properties());
        Vec3d omegaB = bodyB.state().angularVelocity(bodyB.properties());
        int countB = shapeB.size();
        Vec3d[] offsetB = new Vec3d[countB];
        Vec3d[] velocityB = new Vec3d[countB];
        double[] xB = new double[countB];
        double[] yB = new double[countB];
        double[] zB = new double[countB];
        double[] speedB = new double[countB];
        for (int j = 0; j < countB; j++) {
            Vec3d rb = bodyB.state().worldOffset(bodyB.properties(), shapeB.get(j).centerLocal());
            Vec3d cb = bodyB.state().position().add(rb);
            offsetB[j] = rb;
            velocityB[j] = bodyB.state().velocity().add(omegaB.cross(rb));
            xB[j] = cb.x();
            yB[j] = cb.y();
            zB[j] = cb.z();
            speedB[j] = velocityB[j].length();
        }
        // Bound b's sphere centers about their centroid, so whole spheres of a can be
        // rejected with a single test.
        double mx = 0;
        double my = 0;
        double mz = 0;
        for (int j = 0; j < countB; j++) {
            mx += xB[j];
            my += yB[j];
            mz += zB[j];
        }
        // An empty shape leaves the centroid at the origin and boundB at 0, and the inner loop has
        // nothing to test.
        if (countB > 0) {
            mx /= countB;
            my /= countB;
            mz /= countB;
        }
        double boundB = 0;
        for (int j = 0; j < countB; j++) {
            double ex = xB[j] - mx;
            double ey = yB[j] - my;
            double ez = zB[j] - mz;
            // Each term covers a sphere plus its sweep this step, so every sphere of b stays
            // within boundB of the centroid.
            boundB = Math.max(boundB, Math.sqrt(ex * ex + ey * ey + ez * ez)
                    + shapeB.get(j).radiusM() + speedB[j] * dt);
        }
        for (CollisionSphere sa : shapeA) {
            Vec3d ra = bodyA.state().worldOffset(bodyA.properties(), sa.centerLocal());
            Vec3d ca = bodyA.state().position().add(ra);
            Vec3d va = bodyA.state().velocity().add(omegaA.cross(ra));
            double speedA = va.length();
            double fx = ca.x() - mx;
            double fy = ca.y() - my;
            double fz = ca.z() - mz;
            // A slightly widened bound keeps spheres on the tangent boundary from being rejected.
            double limit = (boundB + sa.radiusM() + speedA * dt + SPECULATIVE_DISTANCE)
                    * 1.000000001 + CIRCUMSCRIBED_FLOOR;
            // A non-finite limit skips the rejection and leaves the decision to the pairwise test.
            if (Double.isFinite(limit) && fx * fx + fy * fy + fz * fz > limit * limit) {
                continue;
            }
            for (int j = 0; j < countB; j++) {
                CollisionSphere sb = shapeB.get(j);
                double dx = ca.x() - xB[j];
                double dy = ca.y() - yB[j];
                double dz = ca.z() - zB[j];
                double reach = sa.radiusM() + sb.radiusM() + (speedA + speedB[j]) * dt
                        + SPECULATIVE_DISTANCE;
                // The sum of speeds bounds the relative speed, so this coarse test never rejects a
                // pair the exact margin below would keep. CIRCUMSCRIBED_SAFETY widens it slightly
                // against rounding.
                if (dx * dx + dy * dy + dz * dz > reach * reach * CIRCUMSCRIBED_SAFETY) {
                    continue;
                }
                Vec3d rb = offsetB[j];
                Vec3d delta = new Vec3d(dx, dy, dz);
                double distance = delta.length();
                // The separation rate between the bodies bounds how far the gap closes in
                // one step, so near-contact pairs are solved this step instead of during
                // the step in which they collide.
                double margin = va.subtract(velocityB[j]).length() * dt + SPECULATIVE_DISTANCE;
                double separation = distance - sa.radiusM() - sb.radiusM();
                if (separation > margin) {
                    continue;
                }
                // n points from b's sphere center toward a's, so a positive normal impulse pushes
                // them apart. Coincident centers get +Y.
                Vec3d n = distance > 1e-9 ? delta.scale(1 / distance) : Vec3d.Y;
                // The contact points are each sphere's surface point facing the other.
                contacts.add(new PairContact(a, b, ra.subtract(n.scale(sa.radiusM())),
                        rb.add(n.scale(sb.radiusM())), n, separation, material));
            }
        }
        return contacts;
    }

    /** Resolves every contact of every body at once, without couplings. */
    public static List<BodyResult> solveAll(List<Body> bodies, List<PairContact> contacts, double dt) {
        return solveAll(bodies, contacts, List.of(), dt).bodies();
    }

    /**
     * Resolves the contacts and the {@linkplain Coupling couplings} together.  Every contact
     * and joint row relaxes against the same iterated velocities.
     */
    public static Solution solveAll(List<Body> bodies, List<PairContact> contacts,
                                           List<Joint> joints, double dt) {
        Checks.positive(dt, "Time step");
        MovingBody[] moving = new MovingBody[bodies.size()];
        for (int i = 0; i < moving.length; i++) {
            moving[i] = new MovingBody(bodies.get(i).state(), bodies.get(i).properties());
        }
        int count = contacts.size();
        Vec3d[] tangent1 = new Vec3d[count];
        Vec3d[] tangent2 = new Vec3d[count];
        double[] normalMass = new double[count];
        double[] tangentMass1 = new double[count];
        double[] tangentMass2 = new double[count];
        double[] approach = new double[count];
        double[] bias = new double[count];
        double[] normalImpulse = new double[count];
        double[] tangentImpulse1 = new double[count];
        double[] tangentImpulse2 = new double[count];
        for (int i = 0; i < count; i++) {
            PairContact c = contacts.get(i);
            // PairContact already rejects negative indices; this catches indices past the body
            // list.
            if (c.a() >= moving.length || c.b() >= moving.length) {
                throw new IllegalArgumentException("Contact refers to a missing body");
            }
            Vec3d t1 = c.normal();
            Vec3d ref = Math.abs(t1.x()) < 0.57735 ? Vec3d.X
                    : Math.abs(t1.y()) < 0.57735 ? Vec3d.Y : Vec3d.Z;
            tangent1[i] = t1.cross(ref).normalized();
            tangent2[i] = t1.cross(tangent1[i]);
            normalMass[i] = 1 / inverseMass(moving, c, t1);
            tangentMass1[i] = 1 / inverseMass(moving, c, tangent1[i]);
            tangentMass2[i] = 1 / inverseMass(moving, c, tangent2[i]);
            approach[i] = t1.dot(relativeVelocity(moving, c));
            bias[i] = Math.max(c.separationM(), 0) / dt;
        }
        JointRows[] rows = new JointRows[joints.size()];
        for (int j = 0; j < rows.length; j++) {
            Joint joint = joints.get(j);
            if (joint.leader() >= moving.length || joint.follower() >= moving.length) {
                throw new IllegalArgumentException("Joint refers to a missing body");
            }
            // Joint geometry and its 3x3 mass matrix are fixed from the start poses before any
            // impulse.
            rows[j] = new JointRows(joint, moving[joint.leader()], moving[joint.follower()], dt);
        }
        for (int iteration = 0; iteration < VELOCITY_ITERATIONS; iteration++) {
            for (int i = 0; i < count; i++) {
                PairContact c = contacts.get(i);
                double friction = c.material().friction();
                if (friction > 0) {
                    Vec3d v = relativeVelocity(moving, c);
                    double lambda1 = tangentImpulse1[i] - tangent1[i].dot(v) * tangentMass1[i];
                    double lambda2 = tangentImpulse2[i] - tangent2[i].dot(v) * tangentMass2[i];
                    double maxF = friction * normalImpulse[i];
                    double mag = Math.hypot(lambda1, lambda2);
                    if (mag > maxF) {
                        double scale = mag > 0 ? maxF / mag : 0;
                        lambda1 *= scale;
                        lambda2 *= scale;
                    }
                    apply(moving, c, tangent1[i].scale(lambda1 - tangentImpulse1[i])
                            .add(tangent2[i].scale(lambda2 - tangentImpulse2[i])));
                    tangentImpulse1[i] = lambda1;
                    tangentImpulse2[i] = lambda2;
                }
                double vn = c.normal().dot(relativeVelocity(moving, c));
                double candidate = Math.max(normalImpulse[i] - (vn + bias[i]) * normalMass[i], 0);
                apply(moving, c, c.normal().scale(candidate - normalImpulse[i]));
                normalImpulse[i] = candidate;
            }
            // Joints relax after all contacts in each pass, against the velocities the contacts
            // just left.
            for (JointRows r : rows) {
                r.iterate();
            }
        }
        for (int i = 0; i < count; i++) {
            PairContact c = contacts.get(i);
            // Uses the coefficient at this contact's approach speed; a coefficient of zero or
            // below skips the bounce.
            double e = c.material().restitutionAt(approach[i]);
            if (e <= 0 || normalImpulse[i] <= 0 || approach[i] >= -RESTITUTION_THRESHOLD) {
                continue;
            }
            double vn = c.normal().dot(relativeVelocity(moving, c));
            double candidate = Math.max(normalImpulse[i]
                    - (vn + e * approach[i]) * normalMass[i], 0);
            apply(moving, c, c.normal().scale(candidate - normalImpulse[i]));
            normalImpulse[i] = candidate;
        }
        List<List<AppliedForce>> forces = new ArrayList<>();
        Wrench[] totals = new Wrench[moving.length];
        double[] staticFriction = new double[moving.length];
        double[] pairFriction = new double[moving.length];
        List<List<Touch>> touches = new ArrayList<>();
        for (int s = 0; s < moving.length; s++) {
            forces.add(new ArrayList<>());
            totals[s] = Wrench.ZERO;
            touches.add(new ArrayList<>());
        }
        for (int i = 0; i < count; i++) {
            PairContact c = contacts.get(i);
            Vec3d tangential = tangent1[i].scale(tangentImpulse1[i])
                    .add(tangent2[i].scale(tangentImpulse2[i]));
            Vec3d impulse = c.normal().scale(normalImpulse[i]).add(tangential);
            if (impulse.lengthSquared() == 0) {
                continue;
            }
            AppliedForce onA = new AppliedForce(AppliedForce.Kind.CONTACT, c.offsetA(),
                    impulse.scale(1 / dt));
            forces.get(c.a()).add(onA);
            totals[c.a()] = totals[c.a()].add(onA.wrench());
            Vec3d v = relativeVelocity(moving, c);
            Vec3d slip = v.subtract(c.normal().scale(c.normal().dot(v)));
            double power = -tangential.dot(slip) / dt;
            // Only contacts that carried normal load are reported as touches. b sees the same
            // touch with the normal reversed and its own offset.
            if (normalImpulse[i] > 0) {
                double slide = slip.length();
                touches.get(c.a()).add(new Touch(c.offsetA(), c.normal(), approach[i],
                        normalImpulse[i], slide, c.b(), c.material()));
                if (c.b() >= 0) {
                    touches.get(c.b()).add(new Touch(c.offsetB(),
                            c.normal().scale(-1), approach[i], normalImpulse[i], slide, c.a(),
                            c.material()));
                }
            }
            if (c.b() < 0) {
                // Friction against the static world is charged wholly to the moving body.
                staticFriction[c.a()] += power;
                continue;
            }
            AppliedForce onB = new AppliedForce(AppliedForce.Kind.CONTACT, c.offsetB(),
                    impulse.scale(-1 / dt));
            forces.get(c.b()).add(onB);
            totals[c.b()] = totals[c.b()].add(onB.wrench());
            // Halve it so the two bodies sum to the same total once.
            pairFriction[c.a()] += power / 2;
            pairFriction[c.b()] += power / 2;
        }
        List<JointResult> carried = new ArrayList<>();
        for (int j = 0; j < rows.length; j++) {
            JointRows r = rows[j];
            int l = joints.get(j).leader();
            int f = joints.get(j).follower();
            Vec3d couple = r.couple();
            // point is the accumulated impulse on the follower; the leader takes the opposite at
            // its own coupling point.
            if (r.point.lengthSquared() > 0) {
                AppliedForce onF = new AppliedForce(AppliedForce.Kind.CONTACT, r.rf,
                        r.point.scale(1 / dt));
                AppliedForce onL = new AppliedForce(AppliedForce.Kind.CONTACT, r.rl,
                        r.point.scale(-1 / dt));
                forces.get(f).add(onF);
                totals[f] = totals[f].add(onF.wrench());
                forces.get(l).add(onL);
                totals[l] = totals[l].add(onL.wrench());
            }
            if (couple.lengthSquared() > 0) {
                // A pure couple is location-independent, so it rides without a moment arm
                // on both bodies.
                AppliedForce onF = new AppliedForce(AppliedForce.Kind.CONTACT, Vec3d.ZERO,
                        Vec3d.ZERO, couple.scale(1 / dt));
                AppliedForce onL = new AppliedForce(AppliedForce.Kind.CONTACT, Vec3d.ZERO,
                        Vec3d.ZERO, couple.scale(-1 / dt));
                forces.get(f).add(onF);
                totals[f] = totals[f].add(onF.wrench());
                forces.get(l).add(onL);
                totals[l] = totals[l].add(onL.wrench());
            }
            // Angles and gap come from the start-of-step geometry; forces are impulses divided by
            // dt.
            carried.add(new JointResult(r.point.scale(1 / dt), couple.scale(1 / dt),
                    r.g.pitchRad(), r.g.yawRad(), r.g.rollRad(), r.g.gap().length()));
        }
        List<BodyResult> results = new ArrayList<>();
        // A body in no contact or joint keeps its state, with zero wrench and no forces.
        for (int s = 0; s < moving.length; s++) {
            results.add(new BodyResult(moving[s].state(), totals[s], List.copyOf(forces.get(s)),
                    staticFriction[s], pairFriction[s], touches.get(s)));
        }
        return new Solution(results, List.copyOf(carried));
    }

    /** Gap left uncorrected at a coupling point, in metres. */
    private static final double JOINT_SLOP = 0.0002;
    /**
     * Fraction of a coupling's gap or roll angle the velocity bias removes per step.
     */
    private static final double JOINT_BAUMGARTE = 0.2;
    /**
     * Cap on the gap-closing velocity bias, in m/s.
     */
    private static final double MAX_JOINT_BIAS = 0.5;
    /**
     * Fraction of the gap or excess roll closed per position pass.
     */
    private static final double JOINT_PROJECTION = 0.8;
    /** Per-pass position correction bound for couplings. */
    private static final double MAX_JOINT_PROJECTION = 0.02;

    /**
     * Roll excess, in radians, that position passes leave uncorrected.
     */
    private static final double ANGLE_SLOP = 0.001;
    /**
     * Cap on the angular bias in rad/s, equal in value to the point cap.
     */
    private static final double MAX_ANGULAR_BIAS = MAX_JOINT_BIAS;

    /**
     * One coupling's velocity-level rows: a coupled 3x3 point row holding the two coupling
     * points together, plus its angular stops.  Geometry is frozen at the step's start; only
     * velocities iterate.
     */
    private static final class JointRows {
        private final MovingBody leader;
        private final MovingBody follower;
        private final Coupling.Geometry g;
        private final Vec3d rl;
        private final Vec3d rf;
        private final Vec3d bias;
        private final double[] inverse;
        private final List<Angular> stops = new ArrayList<>();
        private Vec3d point = Vec3d.ZERO;

        private JointRows(Joint joint, MovingBody leader, MovingBody follower, double dt) {
            this.leader = leader;
            this.follower = follower;
            Coupling c = joint.coupling();
            g = c.geometry(leader.initial, leader.properties, follower.initial, follower.properties);
            rl = g.leaderOffset();
            rf = g.followerOffset();
            inverse = invert(block(leader, rl, follower, rf));
            double gap = g.gap().length();
            // Baumgarte bias: 0.2 of the gap past JOINT_SLOP per step, capped at MAX_JOINT_BIAS.
            // Example: a 0.0102 m gap at dt 0.05 s gives 0.04 m/s, and a 1 m gap would give about
            // 4 m/s, capped to 0.5 m/s.
            Vec3d b = gap > JOINT_SLOP
                    ? g.gap().scale(JOINT_BAUMGARTE * (gap - JOINT_SLOP) / gap / dt)
                    : Vec3d.ZERO;
            double speed = b.length();
            bias = speed > MAX_JOINT_BIAS ? b.scale(MAX_JOINT_BIAS / speed) : b;
            if (c.rollStopped()) {
                // The roll axis is normal to the yaw and pitch axes. When those are nearly
                // parallel there is no usable axis, and no roll row is added.
                Vec3d n = g.yawAxis().cross(g.pitchAxis());
                if (n.length() > 1e-6) {
                    Vec3d a = n.normalized();
                    double k = c.rollStiffnessNmPerRad();
                    double d = c.rollDampingNms();
                    // Only an infinitely stiff held roll becomes a rigid row. A held roll with
                    // finite stiffness gets a spring row and no limit rows.
                    if (c.rollHeld() && k == Double.POSITIVE_INFINITY) {
                        stops.add(Angular.held(a, g.rollRad(), dt));
                    } else if (k > 0 || d > 0) {
                        stops.add(Angular.spring(a, g.rollRad(), k, d, dt));
                    }
                    if (!c.rollHeld()) {
                        stops.add(Angular.upper(a, g.rollRad(), c.rollLimitRad(), dt));
                        stops.add(Angular.lower(a, g.rollRad(), c.rollLimitRad(), dt));
                    }
                }
            }
            // A limit of pi or more leaves the axis free.
            if (c.pitchLimitRad() < Math.PI) {
                stops.add(Angular.upper(g.pitchAxis(), g.pitchRad(), c.pitchLimitRad(), dt));
                stops.add(Angular.lower(g.pitchAxis(), g.pitchRad(), c.pitchLimitRad(), dt));
            }
            if (c.yawLimitRad() < Math.PI) {
                stops.add(Angular.upper(g.yawAxis(), g.yawRad(), c.yawLimitRad(), dt));
                stops.add(Angular.lower(g.yawAxis(), g.yawRad(), c.yawLimitRad(), dt));
            }
            // Masses are computed once every stop exists.
            for (Angular s : stops) {
                s.mass(leader, follower);
            }
        }

        private void iterate() {
            // Angular stops go first, then the point row.
            for (Angular s : stops) {
                s.iterate(leader, follower);
            }
            // Drives the follower point's velocity relative to the leader's to -bias in one
            // coupled solve, since the inverse block maps that velocity back to the needed
            // impulse.
            Vec3d v = follower.velocityAt(rf).subtract(leader.velocityAt(rl)).add(bias);
            Vec3d impulse = times(inverse, v).scale(-1);
            follower.applyImpulse(rf, impulse);
            leader.applyImpulse(rl, impulse.scale(-1));
            // The point row is an equality, so its accumulated impulse is never clamped.
            point = point.add(impulse);
        }

        /** Sum of the angular stops' accumulated impulses. */
        private Vec3d couple() {
            Vec3d sum = Vec3d.ZERO;
            for (Angular s : stops) {
                if (s.impulse != 0) {
                    sum = sum.add(s.axis.scale(s.impulse));
                }
            }
            return sum;
        }
    }

    /**
     * Row-major 3x3 matrix mapping an impulse at the two coupling points to the change of
     * their separation rate, so the held point is solved as one coupled impulse.
     */
    private static double[] block(MovingBody a, Vec3d ra, MovingBody b, Vec3d rb) {
        double[] k = new double[9];
        Vec3d[] axes = {Vec3d.X, Vec3d.Y, Vec3d.Z};
        for (int column = 0; column < 3; column++) {
            // Column i is the separation-rate change from a unit impulse along axis i. Both
            // bodies' responses add because they receive opposite impulses.
            Vec3d c = a.pointResponse(ra, axes[column]).add(b.pointResponse(rb, axes[column]));
            k[column] = c.x();
            k[3 + column] = c.y();
            k[6 + column] = c.z();
        }
        return k;
    }

    private static double[] invert(double[] m) {
        double a = m[0];
        double b = m[1];
        double c = m[2];
        double d = m[3];
        double e = m[4];
        double f = m[5];
        double g = m[6];
        double h = m[7];
        double i = m[8];
        // Cofactor inverse of a row-major 3x3 matrix.
        double ca = e * i - f * h;
        double cb = -(d * i - f * g);
        double cc = d * h - e * g;
        double det = a * ca + b * cb + c * cc;
        // A zero or non-finite determinant has no inverse, so it is reported instead of producing
        // infinite impulses.
        if (Math.abs(det) <= 0 || !Double.isFinite(det)) {
            throw new IllegalArgumentException("A joint between bodies with no effective mass");
        }
        double s = 1 / det;
        return new double[]{
                ca * s, -(b * i - c * h) * s, (b * f - c * e) * s,
                cb * s, (a * i - c * g) * s, -(a * f - c * d) * s,
                cc * s, -(a * h - b * g) * s, (a * e - b * d) * s,
        };
    }

    private static Vec3d times(double[] m, Vec3d v) {
        return new Vec3d(
                m[0] * v.x() + m[1] * v.y() + m[2] * v.z(),
                m[3] * v.x() + m[4] * v.y() + m[5] * v.z(),
                m[6] * v.x() + m[7] * v.y() + m[8] * v.z());
    }

    private static final class Angular {
        private final Vec3d axis;
        private final Type type;
        private final double target;
        private final double gamma;
        private double mass;
        private double impulse;

        private enum Type { HELD, SPRING, UPPER, LOWER }

        private Angular(Vec3d axis, Type type, double target, double gamma) {
            this.axis = axis;
            this.type = type;
            this.target = target;
            this.gamma = gamma;
        }

        static Angular held(Vec3d a, double angle, double dt) {
            // Drives the roll back at 0.2 of the current angle per step, clamped to plus or minus
            // MAX_ANGULAR_BIAS. Example: a roll of 0.1 rad at dt 0.05 s targets -0.4 rad/s.
            return new Angular(a, Type.HELD, Math.clamp(-JOINT_BAUMGARTE * angle / dt,
                    -MAX_ANGULAR_BIAS, MAX_ANGULAR_BIAS), 0);
        }

        /** Compliance as an effective mass, so finite stiffness remains stable at large steps. */
        static Angular spring(Vec3d a, double angle, double k, double d, double dt) {
            double softness = d + dt * k;
            // Soft-constraint form. The target rate reduces to -k * angle / (d + dt * k), and
            // gamma = 1 / (dt * (d + dt * k)) softens the row. Example: k = 1000, d = 10, dt =
            // 0.05 gives softness 60, gamma 1/3, and a target of about -16.7 rad/s per radian of
            // angle.
            return new Angular(a, Type.SPRING, -dt * k / softness * angle / dt,
                    1 / (dt * softness));
        }

        static Angular upper(Vec3d a, double angle, double limit, double dt) {
            double room = limit - angle;
            // Inside the limit the row is speculative: the angle may close on the limit at room /
            // dt, reaching it by the step's end but no faster. Past the limit it pushes back at
            // 0.2 of the excess per step, no faster than MAX_ANGULAR_BIAS. Example: limit 0.3 rad,
            // angle 0.28 rad, dt 0.05 s allows up to 0.4 rad/s, and angle 0.4 rad gives a target
            // of -0.4 rad/s.
            return new Angular(a, Type.UPPER,
                    room >= 0 ? room / dt : Math.max(JOINT_BAUMGARTE * room / dt, -MAX_ANGULAR_BIAS),
                    0);
        }

        static Angular lower(Vec3d a, double angle, double limit, double dt) {
            // Mirror of upper: room is the distance to the lower limit -limit, and it is zero or
            // negative while the angle is within the limits.
            double room = -limit - angle;
            return new Angular(a, Type.LOWER,
                    room <= 0 ? room / dt : Math.min(JOINT_BAUMGARTE * room / dt, MAX_ANGULAR_BIAS),
                    0);
        }

        void mass(MovingBody leader, MovingBody follower) {
            // Inverse angular inertia of both bodies about the axis, from their start-of-step
            // poses.
            double inverse = axis.dot(leader.spin(axis)) + axis.dot(follower.spin(axis));
            // Gamma is zero except for spring rows, so only springs have their effective mass
            // lowered.
            mass = 1 / (inverse + gamma);
        }

        void iterate(MovingBody leader, MovingBody follower) {
            double rate = axis.dot(follower.omega().subtract(leader.omega()));
            double candidate = switch (type) {
                case HELD -> impulse - (rate - target) * mass;
                // The gamma * impulse term makes the row yield in proportion to the impulse it
                // already carries, so finite stiffness acts as a spring rather than a rigid hold.
                case SPRING -> impulse - (rate - target + gamma * impulse) * mass;
                // An upper stop may only push the angle down, so its accumulated impulse stays at
                // or below zero. A lower stop is the mirror and stays at or above zero.
                case UPPER -> Math.min(impulse - (rate - target) * mass, 0);
                case LOWER -> Math.max(impulse - (rate - target) * mass, 0);
            };
            // Returning early leaves both bodies' cached omega intact; applying a zero change
            // would still clear it.
            if (candidate == impulse) {
                return;
            }
            Vec3d d = axis.scale(candidate - impulse);
            follower.applyAngular(d);
            leader.applyAngular(d.scale(-1));
            impulse = candidate;
        }
    }

    /**
     * Separates overlapping bodies by position corrections, without couplings.  Corrections
     * already made in a pass are counted in the separation of later contacts.
     */
    public static List<RigidBodyState> separateAll(List<Body> bodies,
                                                   Function<List<Body>, List<PairContact>> contacts) {
        return separateAll(bodies, contacts, List.of());
    }

    /**
     * Repairs overlap and the couplings beside it.  Each contact correction is shared by both
     * bodies through their effective masses, and each coupling closes its point gap and
     * unwinds its excess roll within the same passes.
     */
    public static List<RigidBodyState> separateAll(List<Body> bodies,
                                                   Function<List<Body>, List<PairContact>> contacts,
                                                   List<Joint> joints) {
        // Joint indices are checked once, up front. Contact indices meet only the list lookups
        // below.
        for (Joint j : joints) {
            if (j.leader() >= bodies.size() || j.follower() >= bodies.size()) {
                throw new IllegalArgumentException("Joint refers to a missing body");
            }
        }
        List<Body> current = new ArrayList<>(bodies);
        for (int iteration = 0; iteration < POSITION_ITERATIONS; iteration++) {
            Vec3d[] shift = new Vec3d[current.size()];
            Vec3d[] turn = new Vec3d[current.size()];
            java.util.Arrays.fill(shift, Vec3d.ZERO);
            java.util.Arrays.fill(turn, Vec3d.ZERO);
            boolean moved = false;
            // Contacts are regenerated from the updated bodies each pass.
            for (PairContact c : contacts.apply(current)) {
                Body a = current.get(c.a());
                Body b = c.b() < 0 ? null : current.get(c.b());
                Vec3d moveA = shift[c.a()].add(turn[c.a()].cross(c.offsetA()));
                Vec3d moveB = b == null ? Vec3d.ZERO
                        : shift[c.b()].add(turn[c.b()].cross(c.offsetB()));
                // Includes this pass's corrections of both bodies at their contact points, so a
                // later contact does not repeat them.
                double separation = c.separationM()
                        + c.normal().dot(moveA.subtract(moveB));
                double correction = Math.clamp(PROJECTION * (separation + SLOP), -MAX_PROJECTION, 0);
                if (correction == 0) {
                    continue;
                }
                Vec3d rnA = c.offsetA().cross(c.normal());
                Vec3d angularA = a.properties().inertia().solveWorld(
                        a.state().orientation(), rnA);
                // Both bodies share the correction through their combined inverse mass; the static
                // world adds nothing.
                double inverse = 1 / a.properties().massKg() + rnA.dot(angularA);
                Vec3d rnB = Vec3d.ZERO;
                Vec3d angularB = Vec3d.ZERO;
                if (b != null) {
                    rnB = c.offsetB().cross(c.normal());
                    angularB = b.properties().inertia().solveWorld(
                            b.state().orientation(), rnB);
                    inverse += 1 / b.properties().massKg() + rnB.dot(angularB);
                }
                double impulse = -correction / inverse;
                shift[c.a()] = shift[c.a()].add(c.normal().scale(impulse / a.properties().massKg()));
                turn[c.a()] = turn[c.a()].add(angularA.scale(impulse));
                if (b != null) {
                    // b moves opposite to a.
                    shift[c.b()] = shift[c.b()].subtract(c.normal().scale(impulse / b.properties().massKg()));
                    turn[c.b()] = turn[c.b()].subtract(angularB.scale(impulse));
                }
                moved = true;
            }
            // Joints run after the contacts and see their shifts.
            for (Joint j : joints) {
                moved |= separateJoint(current, j, shift, turn);
            }
            if (!moved) {
                break;
            }
            for (int k = 0; k < current.size(); k++) {
                RigidBodyState s = current.get(k).state();
                // Bodies that did not move in the pass keep their Body object.
                if (shift[k].lengthSquared() != 0 || turn[k].lengthSquared() != 0) {
                    current.set(k, new Body(new RigidBodyState(s.position().add(shift[k]),
                            s.velocity(), Orientation.rotationVector(turn[k]).multiply(s.orientation()),
                            s.angularMomentum()), current.get(k).properties()));
                }
            }
        }
        return current.stream().map(Body::state).toList();
    }

    /** One coupling's positional rows: the held origins meet and the stopped axes unwind. */
    private static boolean separateJoint(List<Body> current, Joint j, Vec3d[] shift, Vec3d[] turn) {
        int l = j.leader();
        int f = j.follower();
        Body bl = current.get(l);
        Body bf = current.get(f);
        Coupling c = j.coupling();
        Coupling.Geometry g = c.geometry(bl.state(), bl.properties(), bf.state(), bf.properties());
        // Used only for inertia at the current poses; no impulses are applied to them.
        MovingBody ml = new MovingBody(bl.state(), bl.properties());
        MovingBody mf = new MovingBody(bf.state(), bf.properties());
        boolean moved = false;
        // The origin gap, including this pass's corrections so far, closes through the pair's
        // effective mass, as the point rows do.
        Vec3d gap = g.gap().add(shift[f].add(turn[f].cross(g.followerOffset())))
                .subtract(shift[l].add(turn[l].cross(g.leaderOffset())));
        double length = gap.length();
        // Only a gap past the slop is corrected.
        if (length > JOINT_SLOP) {
            // Closes 0.8 of the gap past JOINT_SLOP per pass, at most 0.02 m. Example: a 0.05 m
            // gap closes by 0.02 m, and a 0.01 m gap by about 0.0078 m.
            double close = Math.min(JOINT_PROJECTION * (length - JOINT_SLOP), MAX_JOINT_PROJECTION);
            // Solving against the coupled mass matrix gives the impulse that moves the two points
            // together by close along the gap.
            Vec3d impulse = times(invert(block(ml, g.leaderOffset(), mf, g.followerOffset())),
                    gap.scale(-close / length));
            shift[f] = shift[f].add(impulse.scale(1 / bf.properties().massKg()));
            turn[f] = turn[f].add(mf.spin(g.followerOffset().cross(impulse)));
            shift[l] = shift[l].subtract(impulse.scale(1 / bl.properties().massKg()));
            turn[l] = turn[l].subtract(ml.spin(g.leaderOffset().cross(impulse)));
            moved = true;
        }
        boolean rigid = c.rollHeld() && c.rollStiffnessNmPerRad() == Double.POSITIVE_INFINITY;
        // A held roll with finite stiffness is left to the velocity rows and is not unwound here.
        if ((rigid || (c.rollStopped() && !c.rollHeld()))) {
            Vec3d n = g.yawAxis().cross(g.pitchAxis());
            if (n.length() > 1e-6) {
                Vec3d a = n.normalized();
                double roll = g.rollRad() + a.dot(turn[f].subtract(turn[l]));
                // A held coupling unwinds any angle; a stopped one unwinds only the part past
                // its limits.
                double excess = rigid ? roll : roll - Math.clamp(roll, -c.rollLimitRad(),
                        c.rollLimitRad());
                if (Math.abs(excess) > ANGLE_SLOP) {
                    double inverse = a.dot(ml.spin(a)) + a.dot(mf.spin(a));
                    // At most 0.02 rad per pass. Example: an excess of 0.1 rad gives 0.08, clamped
                    // to 0.02.
                    double impulse = -Math.clamp(JOINT_PROJECTION * excess, -MAX_JOINT_PROJECTION,
                            MAX_JOINT_PROJECTION) / inverse;
                    turn[f] = turn[f].add(mf.spin(a).scale(impulse));
                    turn[l] = turn[l].subtract(ml.spin(a).scale(impulse));
                    moved = true;
                }
            }
        }
        return moved;
    }

    private static Vec3d relativeVelocity(MovingBody[] moving, PairContact c) {
        Vec3d v = moving[c.a()].velocityAt(c.offsetA());
        // The static world is at rest, so a contact with b = -1 uses a's velocity alone.
        return c.b() < 0 ? v : v.subtract(moving[c.b()].velocityAt(c.offsetB()));
    }

    private static double inverseMass(MovingBody[] moving, PairContact c, Vec3d d) {
        double inverse = moving[c.a()].inverseMass(c.offsetA(), d);
        // The static world adds no inverse mass.
        return c.b() < 0 ? inverse : inverse + moving[c.b()].inverseMass(c.offsetB(), d);
    }

    private static void apply(MovingBody[] moving, PairContact c, Vec3d impulse) {
        moving[c.a()].applyImpulse(c.offsetA(), impulse);
        if (c.b() >= 0) {
            moving[c.b()].applyImpulse(c.offsetB(), impulse.scale(-1));
        }
    }

    /** One body's state under impulse accumulation, with world inertia from the start pose. */
    private static final class MovingBody {
        private final RigidBodyProperties properties;
        private final RigidBodyState initial;
        /**
         * Inverse of the start orientation, kept for the world-frame inertia solves.
         */
        private final Orientation inverse;
        private Vec3d velocity;
        private Vec3d momentum;
        private Vec3d omega;

        private MovingBody(RigidBodyState s, RigidBodyProperties p) {
            properties = p;
            initial = s;
            velocity = s.velocity();
            momentum = s.angularMomentum();
            inverse = s.orientation().inverse();
        }

        private Vec3d omega() {
            if (omega == null) {
                // Derived from momentum with the start-pose inertia, and cached until the next
                // impulse.
                omega = properties.inertia().solveWorld(initial.orientation(), inverse, momentum);
            }
            return omega;
        }

        private Vec3d velocityAt(Vec3d r) {
            return velocity.add(omega().cross(r));
        }

        private double inverseMass(Vec3d r, Vec3d d) {
            Vec3d rd = r.cross(d);
            return 1 / properties.massKg()
                    + rd.dot(properties.inertia().solveWorld(initial.orientation(), inverse, rd));
        }

        private void applyImpulse(Vec3d r, Vec3d impulse) {
            velocity = velocity.add(impulse.scale(1 / properties.massKg()));
            // r x impulse is the change in angular momentum about the center of mass.
            momentum = momentum.add(r.cross(impulse));
            // Clears the cached omega so the next read reflects the new momentum.
            omega = null;
        }

        /** A pure angular impulse, changing momentum without a linear part. */
        private void applyAngular(Vec3d impulse) {
            momentum = momentum.add(impulse);
            omega = null;
        }

        private Vec3d spin(Vec3d v) {
            return properties.inertia().solveWorld(initial.orientation(), inverse, v);
        }

        /** A unit impulse's effect on the coupling point's separation rate, per axis. */
        private Vec3d pointResponse(Vec3d r, Vec3d e) {
            // The linear part 1/m plus the rotational term (I^-1 (r x e)) x r.
            return e.scale(1 / properties.massKg()).add(spin(r.cross(e)).cross(r));
        }

        private RigidBodyState state() {
            // Position and orientation stay at the start pose; only velocity and momentum change.
            return new RigidBodyState(initial.position(), velocity, initial.orientation(),
                    momentum);
        }
    }

    /** Approach speed, in m/s, below which contacts do not bounce. */
    public static final double RESTITUTION_THRESHOLD = 0.5;

    /**
     * Extra reach, in metres, beyond what a body can sweep in one step.
     */
    private static final double SPECULATIVE_DISTANCE = 0.02;
    private static final double UNIT_TOLERANCE = 1e-9;
    /**
     * Relative widening of squared reach tests, so rounding does not drop boundary pairs.
     */
    private static final double CIRCUMSCRIBED_SAFETY = 1.000000000001;
    /**
     * Absolute floor added to the centroid limit for near-zero extents.
     */
    private static final double CIRCUMSCRIBED_FLOOR = 1e-9;
    private ContactSolver() {
    }

    /**
     * One surface touch, in the body it was generated in.
     *
     * @param offset        point of contact relative to the center of mass
     * @param normal        unit normal pointing out of the obstacle
     * @param separationM   signed gap; negative is overlap depth
     * @param material      the obstacle's surface response
     */
    public record Contact(Vec3d offset, Vec3d normal, double separationM, ContactMaterial material) {
        /**
         * A contact without its own material; solve substitutes the caller's.
         */
        public Contact(Vec3d offset, Vec3d normal, double separationM) {
            this(offset, normal, separationM, null);
        }

        public Contact {
            Objects.requireNonNull(offset, "offset");
            Objects.requireNonNull(normal, "normal");
            // Normals must be unit length to within 1e-9, since effective masses and impulses
            // assume it.
            if (Math.abs(normal.length() - 1) > 1e-9) {
                throw new IllegalArgumentException("Contact normal must be a unit vector");
            }
            if (!Double.isFinite(separationM)) {
                throw new IllegalArgumentException("Separation must be finite");
            }
        }
    }
}
