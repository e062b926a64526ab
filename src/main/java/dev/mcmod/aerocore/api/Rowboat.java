package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rigid-body dynamics of a small rowing boat. Buoyancy comes from a grid of
 * cells over the flat bottom and the sides. The hull also feels wetted-surface
 * friction, wave resistance, cross-flow drag on lateral strips, added mass and
 * radiation forces, oar thrust and wind on the freeboard and the occupants.
 */
public final class Rowboat {

    // hull and engine
    /** Flat bottom, length and beam. */
    public static final double BOTTOM_LENGTH = 1.75, BOTTOM_BEAM = 1.0;
    /** Height of the flat floor above the keel. */
    public static final double FLOOR = 0.1875;
    /** Overall length, beam and depth of the hull. */
    public static final double LENGTH = 2.0, BEAM = 1.25, DEPTH = 0.5625;
    /** Hull mass and rower power. */
    public static final double HULL_MASS = 35.0, ROWER_POWER = 150.0;
    /** Blade area and drag coefficient, the drive share of a stroke cycle and strokes per second. */
    public static final double BLADE_AREA = 0.0585, BLADE_DRAG = 1.2, DRIVE_FRACTION = 0.45, STROKE_RATE = 0.4;
    /** Lateral distance of the blade from the centre line, set in the static block. */
    public static final double OAR_REACH;
    /** Handle speed during the drive. */
    public static final double HANDLE_SPEED = 1.3;
    /** Angle the oar sweeps through during the drive. */
    public static final double SWEEP_ARC = Math.toRadians(85.0);
    /** Mean blade speed over the sweep, set in the static block. */
    public static final double BLADE_SPEED;
    /** Seated height of an occupant. */
    public static final double SEATED_HEIGHT = 0.3;
    /** Front and side windage of a seated occupant, m2, and his mass. */
    public static final double WINDAGE = 0.9, PERSON_DRAG_FRONT = 0.35, PERSON_DRAG_SIDE = 0.25, PERSON_MASS = 75.0;
    /** Drag coefficient of the bottom against vertical motion. */
    public static final double HEAVE_DRAG = 1.0;

    private static final double G = 9.80665;
    private static final int SUBSTEPS = 10;

    /** Buoyancy cells {forward, lateral, length, width, height} and lateral drag strips {forward, length}. */
    private static final double[][] CELLS, STRIPS;
    /** The four points at which the radiation model acts, {forward, lateral}. */
    public static final double[][] RADIATION_POINTS;
    /** Hull shell panels {forward, lateral, height, area}, used to spread the hull mass. */
    private static final double[][] PANELS;

    /** Wave resistance depends only on (draft, speed, drift), so it is cached. */
    private static final Map<Long, Double> WAVE_RESISTANCE;

    static {
        final double inboard = 0.6758;
        final double oarLength = inboard * 25.0 / 7.0;
        final double blade = oarLength - inboard - 0.225;
        OAR_REACH = 0.625 + blade;
        // Handle speed times the lever ratio blade/inboard gives the blade tip speed. The factor
        // sin(a/2)/(a/2) ≈ 0.911 is the mean cosine over the ±42.5° sweep. With oarLength ≈ 2.414
        // and blade ≈ 1.513 this makes BLADE_SPEED about 2.65 m/s and OAR_REACH about 2.138 m.
        BLADE_SPEED = HANDLE_SPEED / inboard * blade * Math.sin(SWEEP_ARC / 2.0) / (SWEEP_ARC / 2.0);
        RADIATION_POINTS = new double[][]{{0.4375, 0.25}, {0.4375, -0.25}, {-0.4375, 0.25}, {-0.4375, -0.25}};

        final List<double[]> cells = new ArrayList<>(), strips = new ArrayList<>();
        // seven stations along the flat bottom, four bottom cells and two side cells each
        for (int i = 0; i < 7; i++) {
            // Station centres run from −0.75 to 0.75 in 0.25 steps and cover the 1.75 m bottom.
            // The four bottom cells span the 1.0 m beam.
            final double x = -0.875 + 0.25 * (i + 0.5);
            strips.add(new double[]{x, 0.25});
            // The fifth entry is used as the cell's base height above the keel: 0 under the floor
            // and FLOOR for side and end cells. Side cells fill out to BEAM/2.
            for (int j = 0; j < 4; j++) cells.add(new double[]{x, -0.5 + 0.25 * (j + 0.5), 0.25, 0.25, 0.0});
            for (int side = -1; side <= 1; side += 2) cells.add(new double[]{x, side * 0.5625, 0.25, 0.125, 0.1875});
        }
        // bow and stern overhangs above the floor
        for (int side = -1; side <= 1; side += 2) {
            // End cells span 0.875 to 1.0 forward and aft, across the full 1.25 m beam.
            final double x = side * 0.9375;
            strips.add(new double[]{x, 0.125});
            for (int j = 0; j < 5; j++) cells.add(new double[]{x, -0.625 + 0.25 * (j + 0.5), 0.125, 0.25, 0.1875});
        }
        CELLS = cells.toArray(new double[0][]);
        STRIPS = strips.toArray(new double[0][]);
        final List<double[]> panels = new ArrayList<>();
        final double h = 0.125;
        for (double x = -BOTTOM_LENGTH / 2 + h / 2; x < BOTTOM_LENGTH / 2; x += h) for (double z = -BOTTOM_BEAM / 2 + h / 2; z < BOTTOM_BEAM / 2; z += h) panels.add(new double[]{x, z, 0.0, h * h});
        for (double y = FLOOR + h / 2; y < DEPTH; y += h) {
            for (double x = -LENGTH / 2 + h / 2; x < LENGTH / 2; x += h) for (int side = -1; side <= 1; side += 2) panels.add(new double[]{x, side * BEAM / 2, y, h * h});
            for (double z = -BEAM / 2 + h / 2; z < BEAM / 2; z += h) for (int side = -1; side <= 1; side += 2) panels.add(new double[]{side * LENGTH / 2, z, y, h * h});
        }
        PANELS = panels.toArray(new double[0][]);
        WAVE_RESISTANCE = new ConcurrentHashMap<>();
    }

    private Rowboat() {
    }

    /** An occupant: mass, position relative to the bottom centre and own moment of inertia. */
    public record Passenger(double massKg, double forwardM, double heightM, double ownInertiaKgM2) {
    }

    /** Oar effort per side as a share of rower power, and the stroke phase per side. */
    public record Oars(double left, double right, double leftPhase, double rightPhase) {
        /** Phase NaN is the steady bite. */
        public Oars(double left, double right) {
            this(left, right, Double.NaN, Double.NaN);
        }

        public static final Oars NONE = new Oars(0, 0);
    }

    /**
     * Thrust factor over the stroke cycle: a sine pulse during the drive that averages to one
     * over the whole cycle, nothing during the recovery. NaN phase is the steady mean.
     */
    public static double strokeFactor(final double phase) {
        if (Double.isNaN(phase)) return 1.0;
        final double p = phase - Math.floor(phase);
        // Over the drive the pulse integrates to exactly one, so multiplying a cycle-mean thrust
        // by it keeps that mean. With a drive fraction of 0.45 it peaks at about 3.49 at p = 0.225
        // and is zero for the remaining 0.55 of the cycle.
        return p < DRIVE_FRACTION ? Math.PI / 2 * Math.sin(Math.PI * p / DRIVE_FRACTION) / DRIVE_FRACTION : 0.0;
    }

    public record State(Vec3d bottom, Vec3d velocity, double yaw, double pitch,
                        double roll, double yawRate, double pitchRate, double rollRate) {
    }

    /** A water surface: {@code sample} writes height, x slope and z slope into the array. */
    public interface Water {
        void sample(double x, double z, double[] out);

        Vec3d velocity(double x, double z);
    }

    /** Wind at 10 m, an added gust and the air density. */
    public record Air(Vec3d wind10, Vec3d gust, double density) {
        public static final Air CALM = new Air(Vec3d.ZERO, Vec3d.ZERO, 1.225);

        public Air(Vec3d wind10, double density) {
            this(wind10, Vec3d.ZERO, density);
        }
    }

    /** State after a step and the step means of draft, thrust, resistance, wave resistance and wetted fraction. */
    public record Result(State state, double draftM, double thrustN, double resistanceN,
                         double waveResistanceN, double wetFraction, boolean swamped) {
    }

    /** Total mass, centre of gravity and moments of inertia about it. */
    public record Mass(double massKg, double forwardM, double heightM, double pitch, double roll, double yaw) {
    }

    public static Mass mass(final List<Passenger> pax) {
        double ribs = 0;
        for (final double[] panel : PANELS) ribs += panel[3];

        double mass = HULL_MASS;
        double spA = 0, spH = 0;
        for (final double[] panel : PANELS) {
            // Hull mass is spread over the shell panels in proportion to their area.
            final double w = HULL_MASS * panel[3] / ribs;
            spA += w * panel[0];
            spH += w * panel[2];
        }
        for (final Passenger p : pax) {
            mass += p.massKg();
            spA += p.massKg() * p.forwardM();
            spH += p.massKg() * p.heightM();
        }
        // The panels are symmetric about the centre line, so the CG has no lateral offset. An
        // empty list gives the bare hull.
        final double xCG = spA / mass, yCG = spH / mass;
        double pitchInertia = 0, rollInertia = 0, yawInertia = 0;
        for (final double[] panel : PANELS) {
            final double w = HULL_MASS * panel[3] / ribs;
            final double dx = panel[0] - xCG, z = panel[1], dy = panel[2] - yCG;
            pitchInertia += w * (dx * dx + dy * dy);
            rollInertia += w * (z * z + dy * dy);
            yawInertia += w * (dx * dx + z * z);
        }
        for (final Passenger p : pax) {
            final double dx = p.forwardM() - xCG, dy = p.heightM() - yCG;
            // Occupants sit on the centre line, so their roll and yaw arms have no lateral part.
            // Own inertia is added to all three axes.
            pitchInertia += p.massKg() * (dx * dx + dy * dy) + p.ownInertiaKgM2();
            rollInertia += p.massKg() * dy * dy + p.ownInertiaKgM2();
            yawInertia += p.massKg() * dx * dx + p.ownInertiaKgM2();
        }
        return new Mass(mass, xCG, yCG, pitchInertia, rollInertia, yawInertia);
    }

    /** Pressure forcing of the flat bottom at the given draft, for the wake models. */
    public static UnsteadyWake.Forcing wakeForcing(final double draft, final double density) {
        // The negated test also sends a NaN draft to no forcing.
        if (!(draft > 0)) return UnsteadyWake.Forcing.NONE;
        return UnsteadyWake.submerged(
                UnsteadyWake.parabolic(1.5 * density * G * draft, -BOTTOM_LENGTH / 2, BOTTOM_LENGTH / 2, BOTTOM_BEAM / 2),
                draft);
    }

    /** Still-water draft for a total mass, NaN if the hull cannot carry it. */
    public static double draft(final double massKg, final double density) {
        // up to the floor only the flat bottom displaces
        final double low = BOTTOM_LENGTH * BOTTOM_BEAM * FLOOR * density;
        // At density 1000 the floor holds 328 kg, so 185 kg (hull plus two 75 kg occupants) floats
        // at 0.106 m. The hull carries up to 1266 kg; beyond that the draft is NaN.
        if (massKg <= low) return massKg / (density * BOTTOM_LENGTH * BOTTOM_BEAM);
        // above it the full length and beam
        final double high = low + LENGTH * BEAM * (DEPTH - FLOOR) * density;
        return massKg > high ? Double.NaN : FLOOR + (massKg - low) / (density * LENGTH * BEAM);
    }

    static Vec3d forward(final double yaw) {
        // At yaw 0 forward is +z and starboard is −x; right is forward × up.
        return new Vec3d(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    static Vec3d right(final double yaw) {
        return new Vec3d(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /** World offset of a hull point given forward, lateral (starboard) and vertical hull coordinates. */
    static Vec3d offset(final double yaw, final double pitch, final double roll, final double along, final double across, final double up) {
        final double cp = Math.cos(pitch), sp = Math.sin(pitch), cr = Math.cos(roll), sr = Math.sin(roll);
        final Vec3d bow = forward(yaw), stbd = right(yaw);
        // Positive pitch raises the bow, and positive roll lowers the starboard side.
        return bow.scale(along * cp - up * sp).add(stbd.scale(across * cr + up * sr))
                .add(Vec3d.Y.scale(up * cp * cr + along * sp - across * sr));
    }

    public static Result step(final State state, final List<Passenger> pax, final Oars oars, final Water sea,
            final Water ownWake, final double density, final double dt,
            final WaveRadiation.Memory memory) {
        return step(state, pax, oars, sea, ownWake, Air.CALM, density, dt, memory);
    }

    public static Result step(final State state, final List<Passenger> pax, final Oars oars, final Water sea,
            final Water ownWake, final Air air, final double density, final double dt,
            final WaveRadiation.Memory memory) {
        final Mass mass = mass(pax);

        // surface height and slopes under each cell, sampled once at the start of the step
        final double[] heights = new double[CELLS.length];
        final double[] slopeX = new double[CELLS.length], slopeZ = new double[CELLS.length];
        final double[] out = new double[3];
        final double[] ownX = new double[CELLS.length], ownZ = new double[CELLS.length];
        final double still = draft(mass.massKg(), density);
        // 1.5 ρ g d is the peak of a parabola whose mean over the bottom length is 2/3 of the
        // peak, so the mean pressure is the hydrostatic ρ g d. A hull whose still draft is NaN
        // uses the full DEPTH instead.
        final double peak = 1.5 * density * G * (Double.isNaN(still) ? DEPTH : still);
        final Vec3d bottom0 = state.bottom();
        for (int i = 0; i < CELLS.length; i++) {
            // Cells are placed with yaw only, ignoring pitch, roll and cell height.
            final Vec3d p = bottom0.add(offset(state.yaw(), 0, 0, CELLS[i][0], CELLS[i][1], 0));
            // A surface that writes no height leaves NaN, and the cell is then skipped as dry.
            out[0] = Double.NaN;
            out[1] = 0;
            out[2] = 0;
            sea.sample(p.x(), p.z(), out);
            heights[i] = out[0];
            slopeX[i] = out[1];
            slopeZ[i] = out[2];
            // The own wake is sampled only under bottom cells, the only ones given a wake push
            // below.
            if (ownWake != null && CELLS[i][4] == 0) {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                ownWake.sample(p.x(), p.z(), out);
                ownX[i] = out[1];
                ownZ[i] = out[2];
            }
        }
        final Vec3d flow = sea.velocity(bottom0.x(), bottom0.z());
        final double h0 = mass.heightM();
        final double a0 = mass.forwardM();
        // The radiation forces are read once, before this step's velocities are recorded, and are
        // held for all substeps.
        final double[] radiation = memory.verticalForces(density);
        double addedTotal = 0, addedPitch = 0, addedRoll = 0;
        final double[] radii = new double[4];
        State x = state;
        double thrustSum = 0, resistanceSum = 0, waveSum = 0, wetSum = 0, draftSum = 0;
        boolean swamped = false;
        // For example, dt = 0.05 gives 5 ms substeps.
        final double h = dt / SUBSTEPS;
        final Vec3d[] cellPoint = new Vec3d[CELLS.length];
        for (int step = 0; step < SUBSTEPS; step++) {
            final Vec3d f = forward(x.yaw());
            final Vec3d r = right(x.yaw());
            final Vec3d cg = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), a0, 0, h0));
            // Pitch turns about starboard, roll about forward, and a positive yawRate turns about
            // −Y. The yaw update below uses the matching sign.
            final Vec3d omega = r.scale(x.pitchRate()).add(f.scale(x.rollRate())).add(Vec3d.Y.scale(-x.yawRate()));
            Vec3d force = new Vec3d(0, -mass.massKg() * G, 0);
            Vec3d torque = Vec3d.ZERO;
            double volume = 0, wetArea = 0, wetCells = 0, immersedSum = 0, immersedArea = 0;
            Vec3d ownForce = Vec3d.ZERO;
            final double[] quarterWet = new double[4];

            // buoyancy, slope push and heave drag per cell
            for (int i = 0; i < CELLS.length; i++) {
                final double[] cell = CELLS[i];
                final Vec3d point = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), cell[0], cell[1], cell[4]));
                cellPoint[i] = point;
                final double surface = heights[i];
                if (Double.isNaN(surface)) continue;
                final double area = cell[2] * cell[3];
                // A cell fills at most to the gunwale, DEPTH minus its base height. Once any cell
                // is full the step stays marked swamped; the flag changes no force.
                final double depth = Math.clamp(surface - point.y(), 0.0, DEPTH - cell[4]);
                if (depth <= 0) continue;
                if (depth >= DEPTH - cell[4]) swamped = true;
                final double v = area * depth;
                volume += v;
                wetCells += area;
                if (cell[4] == 0) {
                    immersedSum += depth * area;
                    immersedArea += area;
                }
                final Vec3d rel = x.velocity().add(omega.cross(point.subtract(cg))).subtract(flow);
                final double w = rel.y();
                final Vec3d load = new Vec3d(-density * G * v * slopeX[i],
                        density * G * v - 0.5 * density * HEAVE_DRAG * area * w * Math.abs(w),
                        -density * G * v * slopeZ[i]);
                // The load acts at the middle of the submerged column.
                final Vec3d at = point.add(Vec3d.Y.scale(depth / 2)).subtract(cg);
                force = force.add(load);
                torque = torque.add(at.cross(load));
                if (cell[4] == 0) {
                    // Quarter index 0 to 3 must follow the order of RADIATION_POINTS: fore
                    // starboard, fore port, aft starboard, aft port. The midship station at
                    // forward 0 counts as aft.
                    final int quarter = (cell[0] > 0 ? 0 : 2) + (cell[1] > 0 ? 0 : 1);
                    quarterWet[quarter] += area;
                }
                if (ownWake != null && cell[4] == 0) {
                    // the hull's own pressure on its own wake slope is the wave resistance
                    final double pressure = peak * (1 - Math.pow(2 * cell[0] / BOTTOM_LENGTH, 2)) * area;
                    final Vec3d push = new Vec3d(-pressure * ownX[i], 0, -pressure * ownZ[i]);
                    force = force.add(push);
                    torque = torque.add(point.subtract(cg).cross(push));
                    ownForce = ownForce.add(push);
                }
                wetArea += cell[4] == 0 ? area : 0;
            }
            final double draft = immersedArea > 0 ? immersedSum / immersedArea : 0;
            draftSum += draft;
            // wetted sides below the floor, around the perimeter of the flat bottom
            wetArea += 5.5 * Math.min(draft, FLOOR);
            // All cells together cover 2.5 m², the full LENGTH × BEAM planform (1.75 bottom,
            // 0.4375 sides, 0.3125 ends), so this is the wetted share of the planform.
            wetSum += wetCells / 2.5;

            // added mass and radiation forces at the four quarter points
            addedTotal = 0;
            addedPitch = 0;
            addedRoll = 0;
            for (int q = 0; q < 4; q++) {
                final double a = RADIATION_POINTS[q][0];
                final double c = RADIATION_POINTS[q][1];
                // Each quarter's wet bottom area becomes a disc of equal area, and the added mass
                // is half the water in a hemisphere of that radius. A fully wet fore quarter of
                // 0.375 m² gives r ≈ 0.345 m and about 43 kg. The memory records the radii of the
                // last substep.
                radii[q] = Math.sqrt(quarterWet[q] / Math.PI);
                final double added = 0.5 * density * 2.0 / 3.0 * Math.PI * Math.pow(radii[q], 3);
                addedTotal += added;
                addedPitch += added * (a - a0) * (a - a0);
                addedRoll += added * c * c;
                final Vec3d point = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), a, c, 0));
                final Vec3d load = Vec3d.Y.scale(radiation[q]);
                force = force.add(load);
                torque = torque.add(point.subtract(cg).cross(load));
            }

            // With no immersed volume there is no friction, cross-flow drag or oar thrust. The
            // sums still divide by SUBSTEPS, so dry substeps count as zero in the means.
            if (volume > 0) {
                // friction and wave resistance
                final Vec3d rel = x.velocity().subtract(flow);
                final Vec3d horizontal = new Vec3d(rel.x(), 0, rel.z());
                final double speed = horizontal.length();
                final double along = rel.dot(f);
                double friction = 0;
                double wave = 0;
                if (speed > 1e-6) {
                    // Reynolds number uses the fore-and-aft speed only and always the fresh-water
                    // viscosity. Only the density follows the argument.
                    final double reynolds = Math.abs(along) * BOTTOM_LENGTH * density
                            / FluidState.FRESH_WATER_20C.dynamicViscosityPaS();
                    // Mean draft counts bottom cells only and is zero when only cells above the
                    // floor are wet. The 1 mm floor keeps the form factor and the cross-flow
                    // argument finite. A 0.1 m draft gives a diameter of 0.505 m.
                    final double diameter = Math.sqrt(8 * Math.max(draft, 0.001) / Math.PI);
                    friction = 0.5 * density * wetArea * HullResistance.ittc1957(reynolds)
                            * HullResistance.hoernerFormFactor(diameter / BOTTOM_LENGTH) * speed * speed;
                    // Drift runs from 0 to π/2 whatever the sign of along, and min guards against
                    // rounding above 1.
                    final double drift = Math.acos(Math.min(1, Math.abs(along) / speed));
                    // With an own wake the resistance already acts through the per-cell pushes, so
                    // the table is skipped to avoid counting it twice.
                    wave = ownWake != null ? 0 : waveResistance(Math.max(draft, 0.001), speed, drift, density);
                    final Vec3d drag = horizontal.scale(-(friction + wave) / speed);
                    final Vec3d at = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), 0, 0, draft / 2)).subtract(cg);
                    force = force.add(drag);
                    torque = torque.add(at.cross(drag));
                }
                if (ownWake != null && speed > 1e-6) {
                    // This is for the result only: the drag component of the own-wake pushes,
                    // which were already added to force per cell.
                    wave = -ownForce.dot(horizontal) / speed;
                }
                resistanceSum += friction + wave;
                waveSum += wave;

                // lateral cross-flow drag per strip
                final double cd = HullManoeuvring.hoernerCrossFlow(1.0 / (2 * Math.max(draft, 0.001)));
                for (final double[] strip : STRIPS) {
                    final Vec3d point = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), strip[0], 0, draft / 2));
                    final double lateral = x.velocity().add(omega.cross(point.subtract(cg))).subtract(flow).dot(r);
                    // Strip lengths add up to 2.0 m, the full LENGTH. Each strip's area is draft
                    // times its length.
                    final Vec3d drag = r.scale(-0.5 * density * cd * draft * strip[1] * lateral * Math.abs(lateral));
                    force = force.add(drag);
                    torque = torque.add(point.subtract(cg).cross(drag));
                }

                // oars
                double thrust = 0;
                for (int side = -1; side <= 1; side += 2) {
                    final double share = side < 0 ? oars.left() : oars.right();
                    if (share == 0) continue;
                    final Vec3d blade = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), 0, side * OAR_REACH, draft));
                    // The sign of the share makes a backing oar see the boat's speed in its own
                    // pull direction.
                    final double speedAlong = x.velocity().add(omega.cross(blade.subtract(cg))).subtract(flow).dot(f)
                            * Math.signum(share);
                    // Phase is in cycles and is advanced to the middle of each substep. The result
                    // carries no phase, so the caller advances it between steps. NaN stays NaN and
                    // gives the steady mean.
                    final double phase = (side < 0 ? oars.leftPhase() : oars.rightPhase()) + STROKE_RATE * h * (step + 0.5);
                    final double t = Math.signum(share) * oarThrust(Math.abs(share) * ROWER_POWER, speedAlong, density)
                            * strokeFactor(phase);
                    final Vec3d push = f.scale(t);
                    force = force.add(push);
                    torque = torque.add(blade.subtract(cg).cross(push));
                    thrust += t;
                }
                thrustSum += thrust;
            }

            // wind on the freeboard and on the occupants
            final double windSpeed = air.wind10().length();
            if (windSpeed > 0 || air.gust().length() > 0) {
                // With no 10 m wind there is no profile direction, so only the gust acts.
                final Vec3d direction = windSpeed > 0 ? air.wind10().scale(1 / windSpeed) : Vec3d.ZERO;
                final double freeboard = Math.max(0, DEPTH - draft);
                if (freeboard > 0) {
                    final Vec3d point = x.bottom()
                            .add(offset(x.yaw(), x.pitch(), x.roll(), 0, 0, draft + freeboard / 2));
                    final Vec3d push = windLoad(air, direction, windSpeed, freeboard / 2, point, x, omega, cg, f, r,
                            1.125 * freeboard, 1.8 * freeboard);
                    force = force.add(push);
                    torque = torque.add(point.subtract(cg).cross(push));
                }
                for (final Passenger p : pax) {
                    // Area scales with mass to the 2/3 power, as for bodies of one shape. A 60 kg
                    // occupant gets about 0.86 of the nominal areas.
                    final double scale = Math.pow(p.massKg() / PERSON_MASS, 2.0 / 3.0);
                    final double height = p.heightM() + 0.15;
                    final Vec3d point = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), p.forwardM(), 0, height));
                    final Vec3d push = windLoad(air, direction, windSpeed, height - draft, point, x, omega, cg, f, r,
                            PERSON_DRAG_FRONT * scale, PERSON_DRAG_SIDE * scale);
                    force = force.add(push);
                    torque = torque.add(point.subtract(cg).cross(push));
                }
            }

            // integrate; added mass acts on heave, pitch and roll only
            final double mz = mass.massKg() + addedTotal;
            // Added mass enters only heave and the pitch and roll inertia. Surge, sway and yaw use
            // the bare mass.
            final Vec3d acceleration = new Vec3d(force.x() / mass.massKg(), force.y() / mz, force.z() / mass.massKg());
            final Vec3d velocity = x.velocity().add(acceleration.scale(h));
            final double pitchRate = x.pitchRate() + torque.dot(r) / (mass.pitch() + addedPitch) * h;
            final double rollRate = x.rollRate() + torque.dot(f) / (mass.roll() + addedRoll) * h;
            final double yawRate = x.yawRate() - torque.dot(Vec3d.Y) / mass.yaw() * h;
            final double yaw = x.yaw() + yawRate * h;
            final double pitch = x.pitch() + pitchRate * h;
            final double roll = x.roll() + rollRate * h;
            final Vec3d cgNext = cg.add(velocity.scale(h));
            // The CG advances with the new velocity and the bottom is placed from it at the new
            // attitude, so the hull turns about the CG. Velocity is updated before position.
            final Vec3d bottomNext = cgNext.subtract(offset(yaw, pitch, roll, a0, 0, h0));
            x = new State(bottomNext, velocity, yaw, pitch, roll, yawRate, pitchRate, rollRate);
        }

        // vertical velocities at the radiation points feed the radiation memory
        final double[] w = new double[4];
        final Vec3d f = forward(x.yaw());
        final Vec3d r = right(x.yaw());
        final Vec3d cg = x.bottom().add(offset(x.yaw(), x.pitch(), x.roll(), a0, 0, h0));
        final Vec3d omega = r.scale(x.pitchRate()).add(f.scale(x.rollRate())).add(Vec3d.Y.scale(-x.yawRate()));
        for (int q = 0; q < 4; q++) {
            final Vec3d point = x.bottom()
                    .add(offset(x.yaw(), x.pitch(), x.roll(), RADIATION_POINTS[q][0], RADIATION_POINTS[q][1], 0));
            w[q] = x.velocity().add(omega.cross(point.subtract(cg))).y();
        }
        memory.record(w, radii);
        return new Result(x, draftSum / SUBSTEPS, thrustSum / SUBSTEPS, resistanceSum / SUBSTEPS, waveSum / SUBSTEPS,
                wetSum / SUBSTEPS, swamped);
    }

    /** Quadratic wind drag on an area, split into the fore-and-aft and the lateral component. */
    private static Vec3d windLoad(final Air air, final Vec3d direction, final double u10, final double height,
            final Vec3d point, final State x, final Vec3d omega, final Vec3d cg, final Vec3d f, final Vec3d r,
            final double endArea, final double sideArea) {
        final Vec3d moving = x.velocity().add(omega.cross(point.subtract(cg)));
        // The gust is added after the 10 m wind is brought to the given height, so the gust itself
        // is not scaled. Only horizontal motion of the point counts.
        final Vec3d relative = direction.scale(u10 > 0 ? SeaWind.speedAt(u10, height) : 0).add(air.gust())
                .subtract(new Vec3d(moving.x(), 0, moving.z()));
        final double along = relative.dot(f);
        final double across = relative.dot(r);
        return f.scale(0.5 * air.density() * endArea * along * Math.abs(along))
                .add(r.scale(0.5 * air.density() * sideArea * across * Math.abs(across)));
    }

    /**
     * Mean oar thrust for a rower power at a boat speed: the blade slip that absorbs the drive
     * power, solved by Newton iteration and capped by the blade speed.
     */
    public static double oarThrust(final double power, final double speed, final double density) {
        if (!(power > 0)) return 0;
        final double u = Math.max(0, speed);
        // Power goes in only during the drive, so the drive power is the mean power over
        // DRIVE_FRACTION. The return multiplies by DRIVE_FRACTION again to give the cycle-mean
        // thrust.
        final double drive = power / DRIVE_FRACTION;
        final double k = 0.5 * density * BLADE_DRAG * BLADE_AREA;
        // This is the exact root for a boat at rest. With 150 W the drive power is 333 W, k = 35.1
        // and v ≈ 2.12 m/s, giving 0.45·35.1·2.12² ≈ 71 N.
        double v = Math.cbrt(drive / k);
        for (int i = 0; i < 40; i++) {
            // The blade moves through the water at boat speed plus slip v, so the power it absorbs
            // is the drag k·v² times (u + v).
            final double residual = k * v * v * (u + v) - drive;
            final double derivative = k * (2 * v * u + 3 * v * v);
            final double next = v - residual / derivative;
            if (Math.abs(next - v) < 1e-10) {
                v = next;
                break;
            }
            // The floor keeps v positive, so the derivative 2vu + 3v² stays positive and the next
            // division is defined.
            v = Math.max(next, 1e-9);
        }
        // At or above BLADE_SPEED the blade cannot outrun the water and thrust is zero. A negative
        // boat speed was taken as zero above.
        v = Math.min(v, BLADE_SPEED - u);
        return v > 0 ? DRIVE_FRACTION * k * v * v : 0;
    }

    /** Wave resistance, bilinear in speed (0.05 m/s bins) and drift (15 degree bins) over the cached table. */
    public static double waveResistance(final double draft, final double speed, final double drift, final double density) {
        if (speed > 0.05 && draft > 0) {
            final double u = speed / 0.05;
            // Example: draft 0.1, speed 1.23 and drift 20° give draft key 20, speed bin 24 with
            // fraction 0.6, and drift bin 1 with fraction 0.33. Capping the bin at 5 keeps the
            // upper neighbour at 90°.
            final double b = Math.clamp(drift, 0.0, Math.PI / 2) / Math.toRadians(15.0);
            final int iu = (int) u;
            final int ib = Math.min(5, (int) b);
            final double fu = u - iu;
            final double fb = b - ib;
            final long t = Math.round(draft / 0.005);
            final double r00 = cached(t, iu, ib, density);
            final double r10 = cached(t, iu + 1, ib, density);
            final double r01 = cached(t, iu, ib + 1, density);
            final double r11 = cached(t, iu + 1, ib + 1, density);
            return (r00 * (1 - fb) + r01 * fb) * (1 - fu) + (r10 * (1 - fb) + r11 * fb) * fu;
        }
        return 0;
    }

    /** Table entry computed for fresh water and scaled to the density. */
    private static double cached(final long draftKey, final int speedKey, final int driftKey, final double density) {
        // Bins up to 0.05 m/s are zero, so the interpolation ramps up from zero between 0.05 and
        // 0.10 m/s.
        if (speedKey <= 1) return 0;
        // Drift takes the low 8 bits, speed bits 8 to 31 and draft the rest. Keys stay distinct
        // while driftKey < 256 and speedKey < 2^24.
        final long key = draftKey << 32 ^ (long) speedKey << 8 ^ driftKey;
        // Entries are stored for density 1000 and scaled linearly, so all densities share one
        // entry.
        return WAVE_RESISTANCE.computeIfAbsent(key,
                k -> havelock(draftKey * 0.005, speedKey * 0.05, Math.toRadians(15 * driftKey), 1000.0)).doubleValue()
                * density / 1000.0;
    }

    /** Havelock wave resistance of the bottom pressure patch moving at a drift angle. */
    public static double havelock(final double draft, final double speed, final double drift, final double density) {
        final double c = Math.cos(drift);
        final double s = Math.sin(drift);
        // 1 / (2π)²
        final double scale = 0.025330295910584444;
        final UnsteadyWake.Forcing forcing = wakeForcing(draft, density);
        final KelvinWake.PressureTransform moving = (alpha, beta, out) -> {
            // This rotates the wavenumber by the drift angle into the hull frame, where the
            // pressure patch is defined.
            forcing.transform(alpha * c - beta * s, alpha * s + beta * c, speed, out);
            out[0] *= scale;
            out[1] *= scale;
        };
        // Half the diagonal of the flat bottom, about 1.008 m, encloses the patch at any drift.
        final double reach = Math.hypot(BOTTOM_LENGTH, BOTTOM_BEAM) / 2;
        return KelvinWake.pressure(moving, -reach, reach, reach, density, speed, G, 0.1, 4.0).resistance(density);
    }
}
