/*
 * Compiles a VehicleBlueprint into an immutable Vehicle. Each entry's part is compiled, its mount
 * is resolved through any chain of attachments, and the part masses are combined into one rigid
 * body. Each part's spheres, points, seats, deck boxes, tanks and rotors are then moved into the
 * vehicle frame and appended to flat lists in blueprint order. Installed records hold each part's
 * offsets into those lists and into the internal and shown state counts. Validation appends to one
 * shared issue list, and DesignException.throwIfInvalid runs between stages so a later stage runs
 * only when the earlier ones passed. Rotors are then grouped into shaft trains, freewheels link
 * whole trains, and at most one part's twisting frame becomes the Flex.
 */
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyProperties;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WorldBox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A blueprint compiled into a rigid body of parts. */
public final class Vehicle {
    /** A part in place. */
    public record Installed(
            int index,
            String id,
            Part part,
            Mount mount,
            Orientation rotation,
            List<Binding> bindings,
            int firstRotor,
            int firstRadiation,
            RigidBodyProperties partProperties,
            String slipstreamFrom,
            int firstInternal,
            int firstShown) {
    }

    /**
     * A rotor as it stands in the vehicle: its part, axis and position, its inertia,
     * whether it drives, which train it turns with, at what speed ratio, and
     * how well the gears carry the torque.
     */
    public record Rotor(
            int part,
            Vec3d axis,
            Vec3d position,
            double inertiaKgM2,
            boolean driver,
            int train,
            double ratio,
            double efficiency,
            double momentumKgM2) {
    }

    /** A freewheel between two trains: their speed factor and its efficiency. */
    public record Freewheel(int from, int to, double factor, double efficiency) {
    }

    /** A tank, with its centre in the vehicle frame. */
    public record Tank(int part, String id, Part.Tank tank, Vec3d centre) {
    }

    /** The vehicle's one twisting frame: its stations, stiffness and mass weights. */
    public record Flex(
            int part,
            double[] stationX,         // vehicle-frame x of each station
            double[][] twistNmPerRad,  // the frame's twist stiffness
            double[] weights) {        // the share of the mass carried by each station
    }

    /**
     * Built only by compile, which hands every list in through List.copyOf, so each getter returns
     * an unmodifiable list.
     */
    private final VehicleBlueprint blueprint;
    private final List<Installed> installed;
    private final MassProperties mass;
    private final RigidBodyProperties properties;
    private final List<CollisionSphere> collision;
    private final List<Vec3d> radiationPoints;
    private final List<Vec3d> seats;
    private final List<WorldBox> deck;
    private final List<Rotor> rotors;
    /**
     * Every rotor is given a train, so each Rotor.train lies in 0 to trains - 1.
     */
    private final int trains;
    private final List<Freewheel> freewheels;
    private final List<Tank> tanks;
    /**
     * The compile issue list as it stood when the last throwIfInvalid check passed.
     */
    private final List<DesignIssue> issues;
    /**
     * Null when no part has a frame.
     */
    private final Flex flex;

    private Vehicle(
            VehicleBlueprint blueprint,
            List<Installed> installed,
            MassProperties mass,
            RigidBodyProperties properties,
            List<CollisionSphere> collision,
            List<Vec3d> radiationPoints,
            List<Vec3d> seats,
            List<WorldBox> deck,
            List<Rotor> rotors,
            int trains,
            List<Freewheel> freewheels,
            List<Tank> tanks,
            List<DesignIssue> issues,
            Flex flex) {
        this.blueprint = blueprint;
        this.installed = installed;
        this.mass = mass;
        this.properties = properties;
        this.collision = collision;
        this.radiationPoints = radiationPoints;
        this.seats = seats;
        this.deck = deck;
        this.rotors = rotors;
        this.trains = trains;
        this.freewheels = freewheels;
        this.tanks = tanks;
        this.issues = issues;
        this.flex = flex;
    }

    public VehicleBlueprint blueprint() { return blueprint; }

    public List<Installed> installed() { return installed; }

    public MassProperties mass() { return mass; }

    /**
     * Whole-vehicle mass, centre of mass in the vehicle frame, and inertia about that centre.
     */
    public RigidBodyProperties properties() { return properties; }
    /** Collision spheres in the vehicle frame. */
    public List<CollisionSphere> collision() { return collision; }
    /** Radiation points in the vehicle frame. */
    public List<Vec3d> radiationPoints() { return radiationPoints; }
    /** Seats in the vehicle frame. */
    public List<Vec3d> seats() { return seats; }
    /** Deck boxes in the vehicle frame. */
    public List<WorldBox> deck() { return deck; }

    /**
     * Ordered by installed part, so part i's k-th rotor sits at installed.get(i).firstRotor() + k.
     */
    public List<Rotor> rotors() { return rotors; }

    /** How many trains of rotors turn together. */
    public int trains() { return trains; }

    /**
     * Each freewheel's from and to are train indexes, not rotor indexes.
     */
    public List<Freewheel> freewheels() { return freewheels; }

    public List<Tank> tanks() { return tanks; }

    /** The frame's flex, or null if none is designed. */
    public Flex flex() { return flex; }

    public List<DesignIssue> issues() { return issues; }

    /** The vehicle's contact with the ground. */
    public ContactMaterial contactMaterial() { return ContactMaterial.STEEL_ON_ROCK; }

    /** Internal states to preserve, across all parts. */
    public int internals() {
        // Sums in installed order, the same order compile used to assign each part's firstInternal
        // offset.
        int n = 0;
        for (Installed i : installed) {
            n += i.part().internalStates();
        }
        return n;
    }

    /** Values to display, across all parts. */
    public int shownValues() {
        // Sums in installed order, matching the firstShown offsets compile assigned.
        int n = 0;
        for (Installed i : installed) {
            n += i.part().shownValues();
        }
        return n;
    }

    /** Warms up every part. */
    public void warmUp() {
        for (Installed i : installed) {
            i.part().warmUp();
        }
    }

    /** The part with this identifier, or null. */
    public Installed installed(String id) {
        // Linear scan that returns the first match in blueprint order.
        for (Installed i : installed) {
            if (i.id().equals(id)) {
                return i;
            }
        }
        return null;
    }

    /** A state from a world origin (the blueprint's) and a pose. */
    public VehicleState newState(Vec3d origin, Orientation q, double dt) {
        // The body is positioned at the centre of mass rather than at the blueprint origin: the
        // local centre is rotated by q and added to origin, and both vector arguments after it are
        // zero.
        RigidBodyState body = new RigidBodyState(
                origin.add(q.rotate(properties.centerOfMassLocal())), Vec3d.ZERO, q, Vec3d.ZERO);
        return new VehicleState(this, body, dt);
    }

    /** The world position of the vehicle's origin for a state. */
    public Vec3d origin(RigidBodyState s) {
        // The inverse of newState: mapping the local vehicle origin through the body gives back
        // the world origin that was passed in.
        return s.worldPoint(properties, Vec3d.ZERO);
    }

    /**
     * Each part's mount in the vehicle frame.  A mount on another part follows
     * that part's mount, all the way up.
     */
    static List<Mount> resolveMounts(
            List<VehicleBlueprint.Entry> entries,
            List<Part> parts,
            Map<String, Integer> index,
            List<DesignIssue> issues) {
        // A memo shared by every recursive call; a slot stays null until its entry is resolved, so
        // each chain is walked at most once.
        Mount[] resolved = new Mount[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            // A fresh visiting set for each top-level entry, holding the entries on the current
            // attach chain.
            resolve(i, entries, parts, index, issues, resolved, new HashSet<>());
        }
        List<Mount> out = new ArrayList<>();
        for (Mount m : resolved) {
            // Unresolved slots fall back to the origin mount.
            out.add(m == null ? Mount.ORIGIN : m);
        }
        return out;
    }

    private static Mount resolve(
            int i,
            List<VehicleBlueprint.Entry> entries,
            List<Part> parts,
            Map<String, Integer> index,
            List<DesignIssue> issues,
            Mount[] resolved,
            Set<Integer> visiting) {
        // Already resolved, possibly as the parent of an earlier entry.
        if (resolved[i] != null) {
            return resolved[i];
        }
        VehicleBlueprint.Entry e = entries.get(i);
        Mount m = e.mount();
        // An unattached mount is already given in the vehicle frame.
        if (!m.attached()) {
            resolved[i] = m;
            return m;
        }
        String path = "parts." + e.id() + ".attach";
        Integer parent = index.get(m.attachPart());
        if (parent == null) {
            issues.add(DesignIssue.invalid(
                    path, "No part " + m.attachPart() + " to attach to"));
            // On any attach error the entry falls back to its own offset without the attachment,
            // so resolution can go on and report further issues.
            return resolved[i] = m.detached();
        }
        // Each part has one parent, so the visiting set is exactly the chain from the top-level
        // entry. For A attached to B attached to A, resolving A visits A, then B, then A again;
        // the add fails, one issue is recorded, and A is temporarily given its detached mount.
        if (!visiting.add(i)) {
            issues.add(DesignIssue.invalid(
                    path, "Parts are attached to each other in a ring"));
            return resolved[i] = m.detached();
        }
        Part host = parts.get(parent);
        // The host is null for an entry whose part failed to compile.
        Mount point = host == null ? null : host.mountPoints().get(m.attachPoint());
        if (point == null) {
            issues.add(DesignIssue.invalid(path,
                    "Part " + m.attachPart() + " has no mount point " + m.attachPoint()
                            + (host == null ? "" : " (has " + host.mountPoints().keySet() + ")")));
            return resolved[i] = m.detached();
        }
        Mount base = resolve(parent, entries, parts, index, issues, resolved, visiting);
        // Composes outward: the parent's resolved vehicle-frame mount, then the host's mount
        // point, then this entry's own offset.
        return resolved[i] = base.then(point).then(m.detached());
    }

    /** Own validation, parts' likewise (namespaced), then submechanisms. */
    static Vehicle compile(VehicleBlueprint blueprint) {
        // Blueprint-level checks run first, and compilation stops before any part is compiled if
        // they fail.
        List<DesignIssue> issues = new ArrayList<>(blueprint.check());
        DesignException.throwIfInvalid(issues);

        List<VehicleBlueprint.Entry> entries = blueprint.parts();
        List<Part> parts = new ArrayList<>();
        for (VehicleBlueprint.Entry e : entries) {
            // Each part's failure is caught so every part's issues are gathered in one pass.
            try {
                Part part = PartTypes.compile(e.design());
                parts.add(part);
                for (DesignIssue i : part.issues()) {
                    issues.add(i.under("parts." + e.id()));
                }
                for (Binding b : e.bindings()) {
                    // Each binding must name one of the part's inputs.
                    if (!part.inputs().contains(b.role())) {
                        issues.add(DesignIssue.invalid(
                                "parts." + e.id() + ".bindings." + b.role(),
                                "This part has no input " + b.role()
                                        + " (has " + part.inputs() + ")"));
                    }
                }
            } catch (DesignException failed) {
                for (DesignIssue i : failed.issues()) {
                    issues.add(i.under("parts." + e.id()));
                }
                // The null placeholder keeps parts aligned with entries by index.
                parts.add(null);
            }
        }
        DesignException.throwIfInvalid(issues);

        // Maps each id to its entry index; a repeated id keeps the later index.
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            index.put(entries.get(i).id(), i);
        }
        List<Mount> mounts = resolveMounts(entries, parts, index, issues);
        DesignException.throwIfInvalid(issues);

        // Mass first: the whole's centre and inertia
        List<MassProperties> masses = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            Mount m = mounts.get(i);
            // Each part's mass is moved into the vehicle frame before combining.
            masses.add(parts.get(i).mass().transformed(m.position(), m.rotation()));
        }
        MassProperties total = MassProperties.combine(masses);
        InertiaTensor inertia = null;
        // The negated comparison also catches a NaN total, not only zero or negative mass.
        if (!(total.massKg() > 0.0)) {
            issues.add(DesignIssue.invalid("parts", "The vehicle has no mass"));
        } else {
            try {
                // inertia() signals a degenerate mass layout with IllegalArgumentException.
                inertia = total.inertia();
            } catch (IllegalArgumentException degenerate) {
                issues.add(DesignIssue.invalid("parts",
                        "All the mass lies on one line or point; the vehicle cannot rotate stably"));
            }
        }
        DesignException.throwIfInvalid(issues);
        // inertia is non-null here, because both failure branches added an issue and the check
        // above threw.
        RigidBodyProperties properties =
                new RigidBodyProperties(total.massKg(), total.centre(), inertia);

        Map<String, String> slipstreams = new HashMap<>();
        for (Connection c : blueprint.connections()) {
            if (c instanceof Connection.Slipstream s) {
                // put returns the earlier propeller when a surface is listed twice. The map keeps
                // the later one, but the issue stops compilation at the final check.
                if (slipstreams.put(s.surface(), s.propeller()) != null) {
                    issues.add(DesignIssue.invalid("connections",
                            "Part " + s.surface() + " is in more than one slipstream"));
                }
            }
        }

        List<Installed> installed = new ArrayList<>();
        List<CollisionSphere> collision = new ArrayList<>();
        List<Vec3d> radiation = new ArrayList<>();
        List<Vec3d> seats = new ArrayList<>();
        List<WorldBox> deck = new ArrayList<>();
        List<Tank> tanks = new ArrayList<>();
        List<Rotor> rotors = new ArrayList<>();
        int internals = 0;
        int shown = 0;
        for (int i = 0; i < entries.size(); i++) {
            VehicleBlueprint.Entry e = entries.get(i);
            Part part = parts.get(i);
            Mount m = mounts.get(i);
            Orientation r = m.rotation();
            Orientation inverse = r.inverse();
            // The whole's mass as seen from this part's frame
            MassProperties seen = MassProperties.of(total.massKg(), Vec3d.ZERO, inertia)
                    .transformed(Vec3d.ZERO, inverse);
            RigidBodyProperties partProperties = new RigidBodyProperties(total.massKg(),
                    inverse.rotate(total.centre().subtract(m.position())), seen.inertia());
            // Offsets are read before this part's items are appended. For parts with 2 rotors and
            // then 1 rotor, firstRotor is 0 and then 2.
            installed.add(new Installed(i, e.id(), part, m, r, e.bindings(),
                    rotors.size(), radiation.size(), partProperties,
                    slipstreams.get(e.id()), internals, shown));
            // Running totals that become the next part's firstInternal and firstShown.
            internals += part.internalStates();
            shown += part.shownValues();
            for (CollisionSphere s : part.collision()) {
                // The mount is rigid, so only the centre moves and the radius is kept.
                collision.add(new CollisionSphere(m.apply(s.centerLocal()), s.radiusM()));
            }
            for (Vec3d p : part.radiationPoints()) {
                radiation.add(m.apply(p));
            }
            for (Vec3d p : part.seats()) {
                seats.add(m.apply(p));
            }
            for (WorldBox b : part.deck()) {
                deck.add(transformed(b, m));
            }
            for (Part.Tank t : part.tanks()) {
                // Tank ids are the part id and the tank name joined by a dot.
                tanks.add(new Tank(i, e.id() + "." + t.name(), t, m.apply(t.centre())));
            }
            for (Part.Rotor pr : part.rotors()) {
                // Each rotor sits at its part's mount position with only its axis rotated. Train
                // -1, ratio 1 and efficiency 1 are placeholders that trains() overwrites.
                rotors.add(new Rotor(i, r.rotate(pr.axis()), m.position(), pr.inertiaKgM2(),
                        pr.driver(), -1, 1.0, 1.0, pr.momentumKgM2()));
            }
        }

        List<Freewheel> freewheels = new ArrayList<>();
        // Rewrites the rotors list in place with train data and fills freewheels.
        int trains = trains(blueprint, installed, rotors, index, issues, freewheels);
        // masses are the vehicle-frame part masses from the first loop, so station weights use
        // each part's placed centre.
        Flex flex = flex(installed, masses, issues);
        DesignException.throwIfInvalid(issues);

        return new Vehicle(blueprint, List.copyOf(installed), total, properties,
                List.copyOf(collision), List.copyOf(radiation), List.copyOf(seats),
                List.copyOf(deck), List.copyOf(rotors), trains, List.copyOf(freewheels),
                List.copyOf(tanks), List.copyOf(issues), flex);
    }

    /** The vehicle's one twisting frame, if it has one. */
    private static Flex flex(
            List<Installed> installed, List<MassProperties> masses, List<DesignIssue> issues) {
        // Keeps the first part whose frame passes every check; any later frame is reported.
        Installed with = null;
        for (Installed i : installed) {
            if (i.part().frame() == null) {
                continue;
            }
            if (with != null) {
                issues.add(DesignIssue.invalid("parts." + i.id(),
                        "A vehicle twists as one frame: " + with.id() + " has one already"));
                continue;
            }
            Mount m = i.mount();
            // The frame must be unrotated, within 1e-9 degrees on each angle, because its stations
            // are only shifted along the vehicle x axis below.
            if (Math.abs(m.yawDeg()) > 1e-9 || Math.abs(m.pitchDeg()) > 1e-9
                    || Math.abs(m.rollDeg()) > 1e-9) {
                issues.add(DesignIssue.invalid("parts." + i.id() + ".mount",
                        "A twisting frame is mounted square: not turned"));
                continue;
            }
            // The part needs at least one internal state per station. A shortfall is a part
            // defect, so it throws rather than adding a design issue.
            if (i.part().internalStates() < i.part().frame().stations()) {
                throw new IllegalStateException("Part " + i.id() + " keeps no twist states");
            }
            with = i;
        }
        if (with == null) {
            return null;
        }
        FrameTwist f = with.part().frame();
        // Cloned so that shifting by the mount's x leaves the part's own station array untouched.
        double[] x = f.stationX().clone();
        for (int k = 0; k < x.length; k++) {
            x[k] += with.mount().position().x();
        }
        double[] w = new double[x.length];
        double sum = 0;
        for (MassProperties m : masses) {
            // Each part's mass is spread over the stations by the shape at its centre's x, then
            // accumulated weighted by that mass.
            double[] sh = FrameFlex.shape(x, m.centre().x());
            for (int k = 0; k < w.length; k++) {
                w[k] += sh[k] * m.massKg();
            }
            sum += m.massKg();
        }
        for (int k = 0; k < w.length; k++) {
            // A massless design's twist weighs the stations alike
            w[k] = sum > 0 ? w[k] / sum : 1.0 / w.length;
        }
        // The stiffness array is passed on as the part's own, not copied.
        return new Flex(with.index(), x, f.twistNmPerRad(), w);
    }

    /** A rotor's port: its name, or its index when it has none. */
    private static String port(Installed i, int k) {
        String name = i.part().rotors().get(k).name();
        // A rotor with an empty name is shown by its local index, as "#2" for the third rotor.
        return name.isEmpty() ? "#" + k : name;
    }

    private static WorldBox transformed(WorldBox b, Mount m) {
        // Starts inverted so the first corner sets both bounds.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // The three low bits of c pick min or max on x, y and z. For example, c = 5 (binary 101)
        // is max x, min y, max z.
        for (int c = 0; c < 8; c++) {
            Vec3d corner = new Vec3d(
                    (c & 1) == 0 ? b.min().x() : b.max().x(),
                    (c & 2) == 0 ? b.min().y() : b.max().y(),
                    (c & 4) == 0 ? b.min().z() : b.max().z());
            Vec3d v = m.apply(corner);
            double[] xyz = {v.x(), v.y(), v.z()};
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], xyz[k]);
                hi[k] = Math.max(hi[k], xyz[k]);
            }
        }
        // The result is the axis-aligned box enclosing all eight transformed corners, so a turned
        // box grows to cover itself; the material is kept.
        return new WorldBox(new Vec3d(lo[0], lo[1], lo[2]), new Vec3d(hi[0], hi[1], hi[2]),
                b.material());
    }

    /** Unions shaft trains from the blueprint's connections. */
    private static int trains(
            VehicleBlueprint blueprint,
            List<Installed> installed,
            List<Rotor> rotors,
            Map<String, Integer> index,
            List<DesignIssue> issues,
            List<Freewheel> freewheels) {
        // Freewheel shafts become Links between trains; rigid shafts become Edges inside a train.
        record Link(int from, int to, double ratio, double efficiency) {
        }
        List<Link> links = new ArrayList<>();
        record Edge(int a, int b, double ratio, double efficiency) {
        }
        // One edge list per vehicle rotor index.
        List<List<Edge>> adjacency = new ArrayList<>();
        for (int k = 0; k < rotors.size(); k++) {
            adjacency.add(new ArrayList<>());
        }
        for (int c = 0; c < blueprint.connections().size(); c++) {
            if (!(blueprint.connections().get(c) instanceof Connection.Shaft s)) {
                continue;
            }
            Installed from = installed.get(index.get(s.from()));
            Installed to = installed.get(index.get(s.to()));
            // The message names the from part if it has no rotor, otherwise the to part.
            if (from.part().rotors().isEmpty() || to.part().rotors().isEmpty()) {
                issues.add(DesignIssue.invalid("connections[" + c + "]",
                        "A shaft joins parts that turn ("
                                + (from.part().rotors().isEmpty() ? s.from() : s.to())
                                + " has no rotor)"));
                continue;
            }
            // A negative port means the named rotor was not found on that part.
            int a = from.part().port(s.fromPort());
            int b = to.part().port(s.toPort());
            if (a < 0 || b < 0) {
                Installed missing = a < 0 ? from : to;
                List<String> names = new ArrayList<>();
                for (Part.Rotor r : missing.part().rotors()) {
                    if (!r.name().isEmpty()) {
                        names.add(r.name());
                    }
                }
                issues.add(DesignIssue.invalid(
                        "connections[" + c + "]." + (a < 0 ? "fromPort" : "toPort"),
                        "Part " + missing.id() + " has no rotor "
                                + (a < 0 ? s.fromPort() : s.toPort())
                                + " (has " + names + ")"));
                continue;
            }
            if (s.freewheel()) {
                // Local port indexes become vehicle rotor indexes by adding each part's
                // firstRotor.
                links.add(new Link(from.firstRotor() + a, to.firstRotor() + b, s.ratio(),
                        s.efficiency()));
            } else {
                Edge e = new Edge(from.firstRotor() + a, to.firstRotor() + b, s.ratio(),
                        s.efficiency());
                // Listed at both ends so the breadth-first walk can cross an edge in either
                // direction.
                adjacency.get(e.a()).add(e);
                adjacency.get(e.b()).add(e);
            }
        }
        // Trains of rotors; speed ratio and efficiency follow the edges from each root
        double[] ratio = new double[rotors.size()];
        double[] efficiency = new double[rotors.size()];
        int[] train = new int[rotors.size()];
        Arrays.fill(train, -1);
        int trains = 0;
        // Drivers come first, so any train that holds a driver is rooted at its first driver, with
        // ratio 1 measured against it.
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < rotors.size(); k++) {
            if (rotors.get(k).driver()) {
                order.add(k);
            }
        }
        for (int k = 0; k < rotors.size(); k++) {
            if (!rotors.get(k).driver()) {
                order.add(k);
            }
        }
        // Marks each edge as walked, so it is not followed back from its other end.
        var used = new java.util.HashSet<Edge>();
        for (int root : order) {
            if (train[root] >= 0) {
                continue;
            }
            // Each rotor not yet reached starts a new train numbered from 0.
            int t = trains++;
            train[root] = t;
            ratio[root] = 1.0;
            efficiency[root] = 1.0;
            var queue = new ArrayDeque<>(List.of(root));
            while (!queue.isEmpty()) {
                int k = queue.poll();
                for (Edge e : adjacency.get(k)) {
                    if (!used.add(e)) {
                        continue;
                    }
                    int other = e.a() == k ? e.b() : e.a();
                    // Walking from a to b divides by the edge ratio, and walking from b to a
                    // multiplies. With a at 1 and ratio 2, b gets 0.5, and walking back gives 0.5
                    // × 2 = 1, so ratio[k] is the rotor's speed relative to the train root.
                    double speed = e.a() == k ? ratio[k] / e.ratio() : ratio[k] * e.ratio();
                    // Reaching an already placed rotor through an unwalked edge means the shafts
                    // close a loop.
                    if (train[other] >= 0) {
                        issues.add(DesignIssue.invalid("connections",
                                "Shafts form a loop through "
                                        + installed.get(rotors.get(other).part()).id()
                                        + "; loops are not supported"));
                        continue;
                    }
                    train[other] = t;
                    ratio[other] = speed;
                    // Efficiency compounds along the chain of gears
                    efficiency[other] = efficiency[k] * e.efficiency();
                    queue.add(other);
                }
            }
        }
        // The rotors are replaced by copies carrying their final train, ratio and efficiency.
        for (int k = 0; k < rotors.size(); k++) {
            Rotor r = rotors.get(k);
            rotors.set(k, new Rotor(r.part(), r.axis(), r.position(), r.inertiaKgM2(),
                    r.driver(), train[k], ratio[k], efficiency[k], r.momentumKgM2()));
        }
        // Rotors a part couples itself must not also be joined by shafts
        for (Installed i : installed) {
            for (Part.Link l : i.part().links()) {
                int n = i.part().rotors().size();
                // Out-of-range or self links are a part defect, so it throws.
                if (l.a() < 0 || l.a() >= n || l.b() < 0 || l.b() >= n || l.a() == l.b()) {
                    throw new IllegalStateException("Part " + i.id() + " links rotors "
                            + l.a() + " and " + l.b() + " of " + n);
                }
                // Rotors in the same train are already joined by shafts, which clashes with the
                // part's own coupling.
                if (train[i.firstRotor() + l.a()] == train[i.firstRotor() + l.b()]) {
                    issues.add(DesignIssue.invalid("connections",
                            "Shafts join " + i.id() + "'s rotors " + port(i, l.a())
                                    + " and " + port(i, l.b())
                                    + ", which the part couples itself"));
                }
            }
        }
        for (Link l : links) {
            // A freewheel inside a single train would close a loop.
            if (train[l.from()] == train[l.to()]) {
                issues.add(DesignIssue.invalid("connections",
                        "A freewheel joins rotors already geared together; loops are not supported"));
                continue;
            }
            // The factor follows the same divide-by-ratio rule as an edge walked from its a end.
            // With ratio[from] = 1, ratio[to] = 0.5 and a link ratio of 2, the factor is 1 / (2 ×
            // 0.5) = 1: the to train's root speed driven per unit of the from train's root speed.
            freewheels.add(new Freewheel(train[l.from()], train[l.to()],
                    ratio[l.from()] / (l.ratio() * ratio[l.to()]), l.efficiency()));
        }
        // Every rotor has been placed, so this count bounds every train index.
        return trains;
    }
}
