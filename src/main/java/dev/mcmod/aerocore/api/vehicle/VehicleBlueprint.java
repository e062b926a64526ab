package dev.mcmod.aerocore.api.vehicle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A compound vehicle to assemble and fly, as pure, serialisable data.
 *
 * <p>A vehicle is <b>parts</b> (each a {@link PartDesign} wearing a {@link Mount}) and
 * <b>connections</b> between them. Attached parts hang off the part named by their mount;
 * {@link #compile()} turns the blueprint into a runnable {@link Vehicle}.</p>
 */
public record VehicleBlueprint(String name, List<Entry> parts, List<Connection> connections) {

    /**
     * One part placed in the vehicle.
     *
     * @param bindings optional bindings for this part. Empty for an ordinary part.
     */
    public record Entry(String id, PartDesign design, Mount mount, List<Binding> bindings) {
        /**
         * Null id, design or mount fails here, at construction, rather than later in check() or
         * compile().
         */
        public Entry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(design, "design");
            Objects.requireNonNull(mount, "mount");
            // Copied so later changes to the caller's list do not show here; List.copyOf also
            // rejects a null list or a null binding.
            bindings = List.copyOf(bindings);
        }

        /** An entry with no bindings. */
        public Entry(String id, PartDesign design, Mount mount) {
            this(id, design, mount, List.of());
        }
    }

    public VehicleBlueprint {
        Objects.requireNonNull(name, "name");
        // Both lists are copied into unmodifiable lists, so a blueprint never changes after
        // construction and without() can share entries.
        parts = List.copyOf(parts);
        connections = List.copyOf(connections);
    }

    /**
     * Every problem with this blueprint: each part's own {@link PartDesign#check} (paths under
     * {@code parts.<id>}), then the assembly's structure — ids ({@code parts}), every
     * connection's endpoints, ratio and efficiency ({@code connections[i]}). Empty when no
     * problem was found.
     */
    public java.util.List<DesignIssue> check() {
        java.util.List<DesignIssue> issues = new java.util.ArrayList<>();
        java.util.Set<String> ids = new java.util.HashSet<>();

        if (parts.isEmpty()) {
            issues.add(DesignIssue.invalid("parts", "A vehicle needs at least one part"));
        }
        for (Entry e : parts) {
            // A badly formed id is still added to the id set below, so connections naming it are
            // not reported a second time as missing parts.
            if (!e.id().matches("[A-Za-z0-9_.-]{1,64}")) {
                issues.add(DesignIssue.invalid("parts." + e.id(), "Part ids are 1 to 64 letters, digits, _ . -"));
            }
            // The first occurrence is accepted; every later repeat of the same id is reported once
            // more.
            if (!ids.add(e.id())) {
                issues.add(DesignIssue.invalid("parts." + e.id(), "Duplicate part id"));
            }
            for (DesignIssue i : e.design().check()) {
                issues.add(i.under("parts." + e.id()));
            }
        }

        // Connections are checked only after all part ids are collected, so a connection may name
        // parts in any order.
        for (int c = 0; c < connections.size(); c++) {
            String path = "connections[" + c + "]";
            Connection connection = connections.get(c);
            if (connection instanceof Connection.Shaft s) {
                if (!ids.contains(s.from())) issues.add(DesignIssue.invalid(path + ".from", "No part " + s.from()));
                if (!ids.contains(s.to())) issues.add(DesignIssue.invalid(path + ".to", "No part " + s.to()));
                if (s.from().equals(s.to())) issues.add(DesignIssue.invalid(path, "A shaft joins two different parts"));
                // A negative ratio passes; only zero, NaN and infinities are rejected.
                if (!Double.isFinite(s.ratio()) || s.ratio() == 0.0) {
                    issues.add(DesignIssue.invalid(path + ".ratio", "Gear ratio must be finite and not zero"));
                }
                // Written as negated comparisons so that NaN fails both and is reported.
                if (!(s.efficiency() > 0.0) || !(s.efficiency() <= 1.0)) {
                    issues.add(DesignIssue.invalid(path + ".efficiency", "Efficiency must be in (0, 1]"));
                }
            } else if (connection instanceof Connection.Slipstream slipstream) {
                if (!ids.contains(slipstream.propeller())) {
                    issues.add(DesignIssue.invalid(path + ".propeller", "No part " + slipstream.propeller()));
                }
                if (!ids.contains(slipstream.surface())) {
                    issues.add(DesignIssue.invalid(path + ".surface", "No part " + slipstream.surface()));
                }
            }
        }
        return issues;
    }

    /**
     * The result of cutting parts out of a vehicle: the blueprint that stays and the ids that
     * were removed.
     */
    public record Split(VehicleBlueprint rest, List<String> removed) {}

    /**
     * Removes every part in {@code rootIds} together with every part attached, at any depth,
     * to a removed part, and drops every connection touching a removed part. Unknown ids
     * change nothing. Returns what stays and what was removed.
     */
    public Split without(java.util.Collection<String> rootIds) {
        // Repeats until a pass adds nothing, so chains are removed whatever their order in parts.
        // With parts C on B on A listed as C, B, A and root A, pass 1 adds B, pass 2 adds C, and
        // pass 3 stops.
        Set<String> gone = new HashSet<>(rootIds);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Entry e : parts) {
                if (!gone.contains(e.id()) && e.mount().attached()
                        && gone.contains(e.mount().attachPart())) {
                    gone.add(e.id());
                    grew = true;
                }
            }
        }
        List<Entry> rest = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        // Unknown root ids never match a part, so removed lists only real parts, in blueprint
        // order.
        for (Entry e : parts) {
            if (gone.contains(e.id())) removed.add(e.id());
            else rest.add(e);
        }
        List<Connection> kept = new ArrayList<>();
        for (Connection c : connections) {
            // The switch has no default, so every new Connection kind needs its own case here.
            boolean touches = switch (c) {
                case Connection.Shaft s -> gone.contains(s.from()) || gone.contains(s.to());
                case Connection.Slipstream s -> gone.contains(s.propeller()) || gone.contains(s.surface());
            };
            if (!touches) kept.add(c);
        }
        return new Split(new VehicleBlueprint(name, rest, kept), removed);
    }

    /** The blueprint entry with this id, or {@code null}. */
    public Entry part(String id) {
        // With duplicate ids, the first entry wins.
        for (Entry e : parts) if (e.id().equals(id)) return e;
        return null;
    }

    /** Compiles this blueprint into a runnable {@link Vehicle}. */
    public Vehicle compile() {
        return Vehicle.compile(this);
    }

    /** The JSON model. */
    public Map<String, Object> toJson() {
        List<Object> list = new ArrayList<>();
        for (Entry e : parts) {
            Map<String, Object> m = Fields.object("id", e.id(), "design", e.design().toJson());
            // Mount fields sit flat beside id and design, which is also where Mount.fromJson reads
            // them.
            m.putAll(e.mount().toJson());
            // Bindings are left out when empty; fromJson reads a missing key as no bindings.
            if (!e.bindings().isEmpty()) {
                List<Object> b = new ArrayList<>();
                for (Binding binding : e.bindings()) b.add(binding.toJson());
                m.put("bindings", b);
            }
            list.add(m);
        }
        List<Object> links = new ArrayList<>();
        for (Connection c : connections) links.add(c.toJson());
        return Fields.object("format", 1, "name", name, "parts", list, "connections", links);
    }

    public String toJsonText() {
        return Json.pretty(toJson());
    }

    public static VehicleBlueprint fromJson(Object json) {
        Fields f = Fields.of(json, "vehicle");
        // A missing format counts as 1. Only newer formats are refused.
        int format = f.integer("format", 1);
        if (format > 1) throw new IllegalArgumentException("vehicle: made by a newer AeroCore (format " + format + ")");
        List<Entry> parts = new ArrayList<>();
        // Parts are required. Connections, name and bindings are optional.
        for (Fields p : f.objects("parts")) {
            List<Binding> bindings = new ArrayList<>();
            if (p.has("bindings")) {
                for (Fields b : p.objects("bindings")) bindings.add(Binding.fromJson(b));
            }
            parts.add(new Entry(p.string("id"), PartTypes.read(p.raw("design"), p.path() + ".design"),
                    Mount.fromJson(p), bindings));
        }
        List<Connection> connections = new ArrayList<>();
        if (f.has("connections")) {
            for (Fields c : f.objects("connections")) {
                connections.add(Connection.fromJson(c));
            }
        }
        // The parsed blueprint is not run through check() here.
        return new VehicleBlueprint(f.string("name", "vehicle"), parts, connections);
    }

    public static VehicleBlueprint fromJsonText(String text) {
        return fromJson(Json.parse(text));
    }
}
