/*
 * Holds the changing simulation state of one vehicle for a fixed substep: its rigid-body pose and
 * momentum, train speeds, per-part internal states and displays, tank contents, supply factors,
 * pending jettisons and the forces and diagnostics of the last substep. Part data sits in flat
 * arrays, and each installed part owns a slice starting at its firstInternal or firstShown offset.
 * Changing the vehicle goes through separate, refitted, restyled or placed, which each build a new
 * state and copy across what still matches by part or tank id. toJson and fromJson persist the
 * pose, train speeds, internals and tanks.
 */
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveRadiation;
import dev.mcmod.aerocore.api.engine.Fuel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/** Rigid-body state plus every train speed, internal state and tank. */
public final class VehicleState {
    /**
     * The composition whose counts size every array here; it never changes, so switching vehicles
     * always produces a new state.
     */
    private final Vehicle vehicle;
    private final double dt;
    /**
     * The only field reassigned outside construction, through setBody.
     */
    private RigidBodyState body;

    /** Signed speed of each train, in radians per second. */
    final double[] trainSpeeds;

    /** Wave-radiation memory of the radiation points; null when there are none. */
    final WaveRadiation.Memory radiation;
    /**
     * One entry per radiation point, allocated even when there are none; restyled is the only
     * method that copies it into another state.
     */
    final double[] radii;

    /** Concatenated part internal states. */
    final double[] internals;

    /** Concatenated displays, in installed-part order. */
    final double[] shown;

    /**
     * Starts false in the constructor and is carried over only by restyled.
     */
    boolean primed;

    /** Per-tank mass and fuel; the volume is the part's fixed capacity. */
    final double[] tankKg;

    /**
     * Keeps the rule that a tank's fuel name is non-empty exactly when its mass is above zero; the
     * constructor, setTank, refitted and fromJson each write the name after the mass to hold it.
     */
    final String[] tankFuel;

    /** Supply factor of each part. */
    final double[] supply;

    /** Pending jettison requests, drained by takeJettisons. */
    final Set<String> jettisons = new LinkedHashSet<>();

    /** Forces of the last substep and the per-part diagnostics they produced. */
    List<AppliedForce> forces = List.of();
    /**
     * Keyed by part id, then by diagnostic name; separate, restyled and placed hand the same map
     * object to the new state.
     */
    Map<String, Map<String, Double>> diagnostics = Map.of();

    /**
     * Train speeds start at zero, supply at 1.0 and internals at each part's initial values. Each
     * tank is filled to its initial mass unless it names no fuel.
     */
    VehicleState(Vehicle vehicle, RigidBodyState body, double dt) {
        // Written so that a NaN substep is also rejected, since NaN <= 0 is false but isFinite is
        // not.
        if (dt <= 0.0 || !Double.isFinite(dt)) throw new IllegalArgumentException("Substep must be positive");
        this.vehicle = vehicle;
        this.body = body;
        this.dt = dt;
        trainSpeeds = new double[vehicle.trains()];
        // The radiation memory is built only when the vehicle has radiation points, so any code
        // reading it must check for null.
        radiation = vehicle.radiationPoints().isEmpty()
                ? null : new WaveRadiation.Memory(vehicle.radiationPoints(), dt);
        radii = new double[vehicle.radiationPoints().size()];
        internals = new double[vehicle.internals()];
        shown = new double[vehicle.shownValues()];
        tankKg = new double[vehicle.tanks().size()];
        tankFuel = new String[tankKg.length];
        for (int k = 0; k < tankKg.length; k++) {
            var t = vehicle.tanks().get(k).tank();
            tankKg[k] = t.fuel().isEmpty() ? 0 : t.initialKg();
            // A tank with an initial mass of zero gets an empty fuel name even if its part names a
            // fuel.
            tankFuel[k] = tankKg[k] > 0 ? t.fuel() : "";
        }
        supply = new double[vehicle.installed().size()];
        Arrays.fill(supply, 1.0);
        for (var i : vehicle.installed()) {
            var start = i.part().initialInternals();
            // Checks the length before copying, because a longer array would overwrite the next
            // part's slice and a shorter one would leave values unset.
            if (start.length != i.part().internalStates())
                throw new IllegalStateException("Part " + i.id() + " gives the wrong number of initial internals");
            System.arraycopy(start, 0, internals, i.firstInternal(), start.length);
        }
    }

    public Vehicle vehicle() {
        return vehicle;
    }

    public double dt() {
        return dt;
    }

    public RigidBodyState body() {
        return body;
    }

    public void setBody(RigidBodyState body) {
        this.body = body;
    }

    public double trainSpeed(int train) {
        return trainSpeeds[train];
    }

    public void setTrainSpeed(int train, double radPerSecond) {
        if (!Double.isFinite(radPerSecond)) throw new IllegalArgumentException("Speed must be finite");
        trainSpeeds[train] = radPerSecond;
    }

    /** Speed of one rotor derived from its train. */
    public double rotorSpeed(int rotor) {
        var r = vehicle.rotors().get(rotor);
        return r.ratio() * trainSpeeds[r.train()];
    }

    /**
     * Finds the part by a linear scan over the installed parts. The first part with a matching id
     * wins, and the index is checked against that part's own count before the flat array is read.
     */
    public double internal(String partId, int i) {
        for (var p : vehicle.installed()) if (p.id().equals(partId)) {
            if (i < 0 || i >= p.part().internalStates()) throw new IndexOutOfBoundsException("Internal state " + i);
            return internals[p.firstInternal() + i];
        }
        throw new IllegalArgumentException("No part " + partId);
    }

    public void setInternal(String partId, int i, double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Internal state must be finite");
        var p = vehicle.installed(partId);
        if (p == null) throw new IllegalArgumentException("No part " + partId);
        if (i < 0 || i >= p.part().internalStates()) throw new IndexOutOfBoundsException("Internal state " + i);
        internals[p.firstInternal() + i] = value;
    }

    /** One displayed value of an installed part. */
    public double shown(String partId, int i) {
        var p = vehicle.installed(partId);
        if (p == null) throw new IllegalArgumentException("No part " + partId);
        if (i < 0 || i >= p.part().shownValues()) throw new IndexOutOfBoundsException("Shown value " + i);
        return shown[p.firstShown() + i];
    }

    /** A copy of every displayed value, in installed-part order. */
    public double[] shownValues() {
        // Returns a clone, so callers cannot change the live displays through it.
        return shown.clone();
    }

    /** Restores persisted displays, ignoring non-finite or unknown values. */
    public void setShownValues(double[] values) {
        for (int i = 0; i < Math.min(values.length, shown.length); i++) {
            if (Double.isFinite(values[i])) shown[i] = values[i];
        }
    }

    public double tankKg(int tank) {
        return tankKg[tank];
    }

    public String tankFuel(int tank) {
        return tankFuel[tank];
    }

    /** Total mass left across all tanks. */
    public double fuelKg() {
        double kg = 0;
        for (double t : tankKg) kg += t;
        return kg;
    }

    /** The supply factor last applied to one part. */
    public double fuelSupply(int part) {
        return supply[part];
    }

    /** Loads a tank to a mass at a fuel density (kg/m³), limited to capacity. */
    public double setTank(int tank, String fuel, double kg, double densityKgPerM3) {
        if (kg < 0 || !Double.isFinite(kg) || densityKgPerM3 <= 0)
            throw new IllegalArgumentException("Fuel mass nonnegative, density positive");
        double max = vehicle.tanks().get(tank).tank().capacityM3() * densityKgPerM3;
        tankKg[tank] = fuel.isEmpty() ? 0 : Math.min(kg, max);
        tankFuel[tank] = tankKg[tank] > 0 ? fuel : "";
        return tankKg[tank];
    }

    /** Jettison requests fired since last drained, in request order. */
    public List<String> takeJettisons() {
        var out = List.copyOf(jettisons);
        jettisons.clear();
        return out;
    }

    /**
     * Continues the motion with a changed vehicle: the new centre of mass keeps its
     * velocity and the body its angular velocity, parts with an unchanged layout
     * keep their values and tanks keep their fuel by id.
     */
    public VehicleState separate(Vehicle next) {
        var s = body;
        var p = vehicle.properties();
        var q = next.properties();
        Vec3d omega = s.angularVelocity(p);
        // Finds where the new centre of mass lies in the world by placing its local position on
        // the current pose.
        Vec3d com = s.worldPoint(p, q.centerOfMassLocal());
        // Velocity of a point on a rigid body, v + ω × r, where r runs from the old body position
        // to the new centre of mass.
        Vec3d velocity = s.velocity().add(omega.cross(com.subtract(s.position())));
        // The orientation is kept, and the angular momentum is recomputed from the new inertia so
        // that the angular velocity stays the same.
        var out = new VehicleState(next, new RigidBodyState(com, velocity, s.orientation(),
                q.inertia().applyWorld(s.orientation(), omega)), dt);
        carryParts(out);
        var tanks = tankIndex();
        for (int k = 0; k < next.tanks().size(); k++) {
            var was = tanks.get(next.tanks().get(k).id());
            if (was != null) {
                out.tankKg[k] = tankKg[was];
                out.tankFuel[k] = tankFuel[was];
            }
        }
        out.diagnostics = diagnostics;
        return out;
    }

    /** Carries internals, displays and train speeds for parts kept unchanged. */
    private void carryParts(VehicleState out) {
        var next = out.vehicle;
        var old = new HashMap<String, Vehicle.Installed>();
        for (var i : vehicle.installed()) old.put(i.id(), i);
        boolean[] set = new boolean[next.trains()];
        for (var i : next.installed()) {
            var was = old.get(i.id());
            if (was == null
                    || was.part().internalStates() != i.part().internalStates()
                    || was.part().shownValues() != i.part().shownValues()) continue;
            System.arraycopy(internals, was.firstInternal(), out.internals,
                    i.firstInternal(), i.part().internalStates());
            System.arraycopy(shown, was.firstShown(), out.shown,
                    i.firstShown(), i.part().shownValues());
            // The first kept rotor on each train sets that train's speed.
            for (int k = 0; k < Math.min(i.part().rotors().size(), was.part().rotors().size()); k++) {
                var r = next.rotors().get(i.firstRotor() + k);
                if (set[r.train()] || r.ratio() == 0) continue;
                // Divides the old rotor speed by the new ratio so that the rotor keeps spinning at
                // the same speed. For example, a rotor at 60 rad/s with a new ratio of 2 sets its
                // train to 30 rad/s. A zero ratio is skipped to avoid dividing by zero.
                out.trainSpeeds[r.train()] = rotorSpeed(was.firstRotor() + k) / r.ratio();
                set[r.train()] = true;
            }
        }
    }

    /**
     * Maps tank id to old index; if an id repeats, the later index overwrites the earlier one.
     */
    private Map<String, Integer> tankIndex() {
        var tanks = new HashMap<String, Integer>();
        for (int k = 0; k < vehicle.tanks().size(); k++) tanks.put(vehicle.tanks().get(k).id(), k);
        return tanks;
    }

    /** A refitted state together with the fuel spilled per tank id. */
    public record Refitted(VehicleState state, Map<String, Double> spilledKg) {
        public Refitted {
            // Map.copyOf makes the map unmodifiable and rejects null keys or values. Its iteration
            // order is unspecified, so the insertion order built in refitted is not kept.
            spilledKg = Map.copyOf(spilledKg);
        }

        public double spilledTotalKg() {
            double kg = 0;
            for (double v : spilledKg.values()) kg += v;
            return kg;
        }
    }

    /**
     * Transfers what survives a changed composition: the pose, the train speeds,
     * internal states and displays of parts with an unchanged layout, and as much
     * fuel as the remaining tanks hold. Fuel that does not fit is reported by tank id.
     */
    public Refitted refitted(Vehicle next, ToDoubleFunction<String> densityKgPerM3) {
        var out = next.newState(origin(), body.orientation(), dt);
        carryParts(out);
        var tanks = tankIndex();
        var spilled = new LinkedHashMap<String, Double>();
        for (int k = 0; k < next.tanks().size(); k++) {
            var t = next.tanks().get(k);
            var was = tanks.get(t.id());
            // Clears every new tank first, so a tank absent from the old vehicle starts empty
            // rather than with its initial fuel.
            out.tankKg[k] = 0;
            out.tankFuel[k] = "";
            if (was == null || tankKg[was] <= 0) continue;
            double density = densityKgPerM3.applyAsDouble(tankFuel[was]);
            // A non-positive or non-finite density falls back to 1000 kg/m³. For example, 0.1 m³
            // at 800 kg/m³ holds 80 kg, so 100 kg keeps 80 and spills 20.
            double max = t.tank().capacityM3() * (density > 0 && Double.isFinite(density) ? density : 1000);
            out.tankKg[k] = Math.min(tankKg[was], max);
            out.tankFuel[k] = out.tankKg[k] > 0 ? tankFuel[was] : "";
            // The 1e-12 margin keeps rounding noise out of the spill report.
            if (tankKg[was] > out.tankKg[k] + 1e-12) {
                spilled.put(t.id(), tankKg[was] - out.tankKg[k]);
            }
        }
        for (int k = 0; k < vehicle.tanks().size(); k++) {
            // Tanks missing from the new vehicle spill all their fuel.
            String id = vehicle.tanks().get(k).id();
            // Tanks that exist in both vehicles were handled above, so only ids that are wholly
            // absent are reported here, and only when they held fuel.
            if (tankKg[k] > 0 && next.tanks().stream().noneMatch(t -> t.id().equals(id))) {
                spilled.put(id, tankKg[k]);
            }
        }
        var parts = new HashMap<String, Integer>();
        for (var i : vehicle.installed()) parts.put(i.id(), i.index());
        for (var i : next.installed()) {
            var was = parts.get(i.id());
            if (was != null) out.supply[i.index()] = supply[was];
        }
        for (var id : jettisons) if (next.installed(id) != null) out.jettisons.add(id);
        return new Refitted(out, spilled);
    }

    public Refitted refitted(Vehicle next) {
        // Looks up the liquid density of each fuel by name; a name the Fuel lookup does not know
        // falls back to 1000 kg/m³.
        return refitted(next, fuel -> {
            var f = Fuel.byName(fuel);
            return f == null ? 1000.0 : f.liquidDensityKgPerM3();
        });
    }

    /**
     * Swaps in a composition with the same layout while preserving the dynamic
     * state. Any change to mass properties, parts, tanks or radiation points is rejected.
     */
    public VehicleState restyled(Vehicle next) {
        if (!next.properties().equals(vehicle.properties()))
            throw new IllegalArgumentException("Restyling cannot change the mass properties");
        var a = vehicle.installed();
        var b = next.installed();
        // Compares the totals first, so the per-part and per-tank loops below can index both
        // vehicles without running out of range.
        boolean same = a.size() == b.size()
                && next.trains() == vehicle.trains()
                && next.internals() == vehicle.internals()
                && next.shownValues() == vehicle.shownValues()
                && next.rotors().size() == vehicle.rotors().size()
                && next.tanks().size() == vehicle.tanks().size()
                && next.radiationPoints().equals(vehicle.radiationPoints());
        for (int i = 0; same && i < a.size(); i++) {
            var x = a.get(i);
            var y = b.get(i);
            same = x.id().equals(y.id())
                    && x.firstInternal() == y.firstInternal()
                    && x.firstShown() == y.firstShown()
                    && x.firstRotor() == y.firstRotor()
                    && x.part().internalStates() == y.part().internalStates()
                    && x.part().shownValues() == y.part().shownValues()
                    && x.part().rotors().size() == y.part().rotors().size();
        }
        // Tank ids are compared by position, so merely reordering the tanks is rejected.
        for (int k = 0; same && k < next.tanks().size(); k++)
            same = next.tanks().get(k).id().equals(vehicle.tanks().get(k).id());
        if (!same) throw new IllegalArgumentException(
                "Restyling cannot change the parts, shafts, tanks or floats");
        // The new state shares the same body object, which is possible because the mass properties
        // are equal.
        VehicleState out = new VehicleState(next, body, dt);
        System.arraycopy(trainSpeeds, 0, out.trainSpeeds, 0, trainSpeeds.length);
        System.arraycopy(internals, 0, out.internals, 0, internals.length);
        System.arraycopy(shown, 0, out.shown, 0, shown.length);
        System.arraycopy(tankKg, 0, out.tankKg, 0, tankKg.length);
        System.arraycopy(tankFuel, 0, out.tankFuel, 0, tankFuel.length);
        System.arraycopy(supply, 0, out.supply, 0, supply.length);
        System.arraycopy(radii, 0, out.radii, 0, radii.length);
        // Unlike the other transitions, this one also copies the radiation memory, the primed flag
        // and the last forces.
        if (radiation != null) out.radiation.copyFrom(radiation);
        out.primed = primed;
        out.jettisons.addAll(jettisons);
        out.forces = forces;
        out.diagnostics = diagnostics;
        return out;
    }

    /** Moves the vehicle to a new pose, keeping speeds, internals, displays, tanks and supply. */
    public VehicleState placed(Vec3d origin, Orientation q) {
        VehicleState out = vehicle.newState(origin, q, dt);
        System.arraycopy(trainSpeeds, 0, out.trainSpeeds, 0, trainSpeeds.length);
        System.arraycopy(internals, 0, out.internals, 0, internals.length);
        System.arraycopy(shown, 0, out.shown, 0, shown.length);
        System.arraycopy(tankKg, 0, out.tankKg, 0, tankKg.length);
        System.arraycopy(tankFuel, 0, out.tankFuel, 0, tankFuel.length);
        System.arraycopy(supply, 0, out.supply, 0, supply.length);
        out.jettisons.addAll(jettisons);
        out.diagnostics = diagnostics;
        return out;
    }

    /** Forces produced on the last substep. */
    public List<AppliedForce> forces() {
        return forces;
    }

    /** Every per-part diagnostic of the last substep. */
    public Map<String, Map<String, Double>> diagnostics() {
        return diagnostics;
    }

    /** Origin of the vehicle for the current body pose. */
    public Vec3d origin() {
        return vehicle.origin(body);
    }

    /**
     * Writes the orientation as [w, x, y, z]. Displays, supply, jettisons and radiation memory are
     * not written.
     */
    public Map<String, Object> toJson() {
        var q = body.orientation();
        var speeds = new ArrayList<Object>();
        var parts = new ArrayList<Object>();
        for (double s : trainSpeeds) speeds.add(s);
        for (double s : internals) parts.add(s);
        var tanks = new ArrayList<Object>();
        for (int k = 0; k < tankKg.length; k++)
            tanks.add(Fields.object("fuel", tankFuel[k], "kg", tankKg[k]));
        return Fields.object("position", Fields.vector(body.position()),
                "velocity", Fields.vector(body.velocity()),
                "orientation", List.of(q.w(), q.x(), q.y(), q.z()),
                "angularMomentum", Fields.vector(body.angularMomentum()),
                "trainSpeeds", speeds, "internals", parts, "tanks", tanks);
    }

    /**
     * Velocity and angular momentum default to zero when absent. Every other section that is
     * missing or mismatched leaves the constructor's defaults in place.
     */
    public static VehicleState fromJson(Vehicle vehicle, Object json, double dt) {
        var f = Fields.of(json, "state");
        var q = f.list("orientation");
        if (q.size() != 4) throw new IllegalArgumentException("state.orientation: expected [w, x, y, z]");
        double[] c = new double[4];
        for (int i = 0; i < 4; i++) {
            if (!(q.get(i) instanceof Number n))
                throw new IllegalArgumentException("state.orientation: expected numbers");
            c[i] = n.doubleValue();
        }
        // Normalises the quaternion, so [2, 0, 0, 0] becomes [1, 0, 0, 0]. Writing the test as
        // !(norm > 0) also rejects a NaN norm.
        double norm = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2] + c[3] * c[3]);
        if (!(norm > 0)) throw new IllegalArgumentException("state.orientation: zero quaternion");
        var orientation = new Orientation(c[0] / norm, c[1] / norm, c[2] / norm, c[3] / norm);
        var state = new VehicleState(vehicle, new RigidBodyState(f.vec("position"),
                f.vec("velocity", Vec3d.ZERO), orientation,
                f.vec("angularMomentum", Vec3d.ZERO)), dt);
        var speeds = f.list("trainSpeeds", List.of());
        // A shorter list fills only the first trains, and non-numeric or non-finite entries keep
        // their zero.
        for (int i = 0; i < Math.min(speeds.size(), state.trainSpeeds.length); i++)
            if (speeds.get(i) instanceof Number n && Double.isFinite(n.doubleValue()))
                state.trainSpeeds[i] = n.doubleValue();
        if (f.has("tanks")) {
            var tanks = f.objects("tanks");
            // Tanks are restored only when the count matches exactly, because they are matched by
            // position.
            if (tanks.size() == state.tankKg.length) {
                for (int k = 0; k < tanks.size(); k++) {
                    double kg = tanks.get(k).number("kg", 0.0);
                    // A negative or non-finite mass empties the tank and, through the next line,
                    // clears its fuel name.
                    state.tankKg[k] = Double.isFinite(kg) && kg > 0 ? kg : 0;
                    state.tankFuel[k] = state.tankKg[k] > 0 ? tanks.get(k).string("fuel", "") : "";
                }
            }
        }
        var parts = f.list("internals", List.of());
        // Internals are restored only when the length matches exactly, since a flat list cannot be
        // split into part slices otherwise.
        if (parts.size() == state.internals.length) for (int i = 0; i < parts.size(); i++)
            if (parts.get(i) instanceof Number n && Double.isFinite(n.doubleValue()))
                state.internals[i] = n.doubleValue();
        return state;
    }
}
