package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.GroundContact;

import java.util.Objects;

/**
 * A tyre model: carcass geometry and vertical stiffness, rolling radius, contact-patch
 * length, and Magic Formula slip force curves, with a separate carcass model for
 * aircraft tyres.
 *
 * <p>The model is closed form and unit-consistent (N, m, s, kg). Road friction is the
 * {@linkplain GroundContact.Surface surface} peak coefficient times the
 * {@linkplain Tread tread} grip on that ground times the compound grip. Deformable
 * ground adds the {@linkplain GroundContact#rigidWheel soil} compaction resistance to
 * the rolling resistance.
 */
public final class Tyre {

    /** Passenger-car tires run bias or radial carcasses; jets run ribbed aircraft tires. */
    public enum Construction { RADIAL, BIAS, AIRCRAFT }

    /** Ground conditions that select which tread pattern does the gripping. */
    public enum Ground { DRY, WET, LOOSE, SNOW, ICE }

    /**
     * How the tread pattern weights the ground: the per-ground factors multiply the
     * surface friction, {@code stiffness} scales the slip and cornering stiffness,
     * {@code rolling} the rolling resistance and {@code drainage} the hydroplaning speed.
     */
    public enum Tread {
        //                      dry   wet   loose snow  ice   stiffness rolling drainage
        ROAD(                 1.00, 1.00, 1.00, 1.00, 1.00, 1.00,      1.00,   1.20),
        PERFORMANCE(          1.10, 1.05, 0.90, 0.60, 0.80, 1.15,      1.10,   1.10),
        WINTER(               0.90, 1.00, 1.05, 1.40, 1.50, 0.80,      1.10,   1.30),
        ALL_TERRAIN(          0.95, 0.90, 1.20, 1.15, 1.00, 0.85,      1.25,   1.30),
        MUD_TERRAIN(          0.85, 0.75, 1.40, 1.10, 0.90, 0.70,      1.50,   1.40),
        SLICK(                1.20, 0.50, 0.70, 0.30, 0.70, 1.25,      0.90,   1.00),
        AIRCRAFT_RIB(         0.85, 1.00, 0.90, 1.00, 1.00, 1.00,      1.00,   1.00);

        final double dry, wet, loose, snow, ice;
        final double stiffness, rolling, drainage;

        Tread(double dry, double wet, double loose, double snow, double ice,
              double stiffness, double rolling, double drainage) {
            this.dry = dry; this.wet = wet; this.loose = loose; this.snow = snow; this.ice = ice;
            this.stiffness = stiffness; this.rolling = rolling; this.drainage = drainage;
        }

        /** Tread grip on a ground condition (multiplies the surface friction). */
        public double grip(Ground ground) {
            // The switch has no default, so adding a Ground constant fails compilation here until
            // the tread gets a column for it.
            return switch (ground) {
                case DRY -> dry;
                case WET -> wet;
                case LOOSE -> loose;
                case SNOW -> snow;
                case ICE -> ice;
            };
        }

        /** Pattern stiffness factor on the slip and cornering stiffness. */
        public double stiffness() { return stiffness; }

        /** Pattern rolling-loss factor. */
        public double rolling() { return rolling; }

        /** Pattern water-evacuation factor (higher delays hydroplaning). */
        public double drainage() { return drainage; }
    }

    /**
     * Geometry, inflation, and compound of one fitted tire.
     *
     * @param sectionWidthM   section width B [m], bead to bead
     * @param aspectRatio     H/B sidewall fraction (typically 0.35–0.85)
     * @param rimDiameterM    rim diameter [m]
     * @param pressurePa      current inflation gauge pressure [Pa]
     * @param ratedPressurePa rated inflation pressure [Pa]; sets the aircraft tyre's
     *                        rated load and stiffness terms
     * @param compoundGrip    compound grip factor multiplying the surface friction
     *                        (1.0 = reference rubber)
     * @throws IllegalArgumentException on non-physical ranges
     */
    public record Spec(Construction construction, double sectionWidthM, double aspectRatio,
                       double rimDiameterM, double pressurePa, double ratedPressurePa,
                       Tread tread, double compoundGrip) {
        public Spec {
            Objects.requireNonNull(construction, "construction");
            Objects.requireNonNull(tread, "tread");
            // Each range test is negated so that NaN fails it along with out-of-range values; the
            // checks below work the same way.
            if (!(sectionWidthM > 0.02 && sectionWidthM < 2.0))
                throw new IllegalArgumentException("Section width must be 0.02-2 m");
            if (!(aspectRatio > 0.15 && aspectRatio <= 1.5))
                throw new IllegalArgumentException("Aspect ratio must be 0.15-1.5");
            if (!(rimDiameterM > 0.05 && rimDiameterM < 3.0))
                throw new IllegalArgumentException("Rim diameter must be 0.05-3 m");
            if (!(pressurePa > 1e4 && pressurePa < 3e6))
                throw new IllegalArgumentException("Pressure must be 10 kPa-3 MPa");
            if (!(ratedPressurePa > 1e4 && ratedPressurePa < 3e6))
                throw new IllegalArgumentException("Rated pressure must be 10 kPa-3 MPa");
            if (!(compoundGrip > 0.3 && compoundGrip < 2.0))
                throw new IllegalArgumentException("Compound grip must be 0.3-2");
        }
    }

    /**
     * Steady-state contact forces in the patch frame.
     *
     * @param longitudinalN drive (+) / brake (−) force along the heading [N]
     * @param lateralN      cornering force toward +lateral [N]
     * @param aligningNm    self-aligning moment about up [N·m]
     */
    public record Forces(double longitudinalN, double lateralN, double aligningNm) {}

    /**
     * Converts a rate in kg/mm into N/m: 9.80665 N per kilogram-force times 1000 mm per m.
     */
    private static final double KG_PER_MM = 9806.65;
    /**
     * Fraction of the section height past which the tyre bottoms out and the vertical
     * spring stiffens by {@link #BOTTOMING_STIFFENING}.
     */
    private static final double BOTTOMING = 0.70;
    private static final double BOTTOMING_STIFFENING = 20.0;
    private static final double CZ = 0.03;

    private final Spec spec;
    private final double height;
    private final double radius;
    /** Carcass spring rate at zero deflection [N/m]. */
    private final double rhyne;
    /** Rated load [N]; the reference for load sensitivity and the stiffness curves. */
    private final double nominal;

    /** Tire sized by the given spec. */
    public Tyre(Spec spec) {
        this.spec = Objects.requireNonNull(spec, "spec");
        // Example: a 0.205 m section at aspect 0.55 stands 0.11275 m tall.
        this.height = spec.sectionWidthM() * spec.aspectRatio();
        // On a 0.4064 m rim that gives 0.2032 + 0.1128 ≈ 0.316 m.
        this.radius = spec.rimDiameterM() / 2.0 + height;
        double area = (1.03 - 0.4 * spec.aspectRatio()) * spec.sectionWidthM(); // footprint [m²]
        double cz = 0.00028; // /mm — automotive; aircraft uses the dedicated spring curve below
        // Pressure in kPa and lengths in mm give a rate in kg/mm. For the example tyre at 220 kPa,
        // √(166 · 632) ≈ 324, so 220 · 0.00028 · 324 + 3.45 ≈ 23.4 kg/mm, about 2.3e5 N/m.
        this.rhyne = KG_PER_MM * ((spec.pressurePa() / 1e3) * cz
                * Math.sqrt(area * 1e3 * 2.0 * radius * 1e3) + 3.45);
        if (spec.construction() == Construction.AIRCRAFT) {
            double B = spec.sectionWidthM();
            double D = 2.0 * radius;
            this.nominal = 0.57 * spec.ratedPressurePa() * B * Math.sqrt(B * D);
        } else {
            // The rated load is the spring force at 16 % of the section height, so the linear
            // carcass deflects 0.16·height under it. The example gives about 4140 N at 18 mm.
            this.nominal = rhyne * 0.16 * height;
        }
    }

    public Spec spec() { return spec; }

    /** Outer radius [m]. */
    public double radiusM() { return radius; }

    /** Section height [m]. */
    public double sectionHeightM() { return height; }

    /** Rated load [N] — the reference for the load sensitivity and stiffness curves. */
    public double nominalLoadN() { return nominal; }

    /** Static load capacity [N]. Automotive carcasses allow 35 % over the rated load;
     *  aircraft tires rate the limit itself. */
    public double maxLoadN() {
        return spec.construction() == Construction.AIRCRAFT ? nominal : 1.35 * nominal;
    }

    /** Vertical carcass force [N] at the given deflection [m]: linear spring (aircraft:
     *  pressure-based exponential curve), stiffening steeply past the bottoming limit. */
    public double verticalForceN(double deflectionM) {
        // Zero, negative and NaN deflection all give no force, so a tyre off the ground never
        // pulls the wheel down.
        if (!(deflectionM > 0.0)) return 0.0;
        double limit = BOTTOMING * height;
        if (spec.construction() == Construction.AIRCRAFT) {
            double B = spec.sectionWidthM();
            double D = 2.0 * radius;
            double czA = 0.08 * spec.ratedPressurePa();
            double rpe = (spec.pressurePa() + czA) * B * Math.sqrt(B * D);
            // The exponential part stops at the bottoming point, and the excess is added as the
            // linear term below.
            double zOverB = Math.min(deflectionM, limit) / B;
            // This is zero at z = 0. Its slope starts at 40 % of rpe·2.4/B and approaches the full
            // value as the exponential decays, matching verticalStiffness.
            double fz = rpe * 2.4 * (zOverB - 0.03 * (1.0 - Math.exp(-0.6 * zOverB / 0.03)));
            return deflectionM <= limit
                    ? fz
                    : fz + BOTTOMING_STIFFENING * rpe * 2.4 / B * (deflectionM - limit);
        }
        return deflectionM <= limit
                ? rhyne * deflectionM
                : rhyne * limit + BOTTOMING_STIFFENING * rhyne * (deflectionM - limit);
    }

    /** Vertical stiffness [N/m] at the given deflection [m], the derivative of
     *  {@link #verticalForceN}. Past the bottoming limit it is the bottoming slope. */
    public double verticalStiffness(double deflectionM) {
        double limit = BOTTOMING * height;
        if (spec.construction() == Construction.AIRCRAFT) {
            double B = spec.sectionWidthM();
            double D = 2.0 * radius;
            double czA = 0.08 * spec.ratedPressurePa();
            double rpe = (spec.pressurePa() + czA) * B * Math.sqrt(B * D);
            // Deflection is clamped to [0, limit], so zero or negative input returns the initial
            // slope rather than zero.
            double z = Math.max(0.0, Math.min(deflectionM, limit));
            double zOverB = z / B;
            double k = rpe * 2.4 / B * (1.0 - 0.6 * Math.exp(-0.6 * zOverB / 0.03));
            return deflectionM <= limit ? k : BOTTOMING_STIFFENING * rpe * 2.4 / B;
        }
        return deflectionM <= limit ? rhyne : BOTTOMING_STIFFENING * rhyne;
    }

    /** Deflection [m] under the given static load [N]: vertical force is monotone, so the
     *  inverse is a bracketed bisection. */
    public double deflectionM(double loadN) {
        // Zero, negative or NaN load reads as no deflection.
        if (!(loadN > 0.0)) return 0.0;
        // hi starts at the section height and doubles. The bottoming branch grows without bound,
        // so any finite load is bracketed after a few doublings.
        double lo = 0.0, hi = height;
        while (verticalForceN(hi) < loadN) hi *= 2.0; // widen the bracket until it encloses the load
        // Sixty halvings shrink the bracket by 2^60, so a 0.11 m bracket ends near 1e-19 m, below
        // double resolution.
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (verticalForceN(mid) < loadN) lo = mid; else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    /** Effective rolling radius [m]: the outer radius less a third of the deflection. */
    public double effectiveRadiusM(double loadN) {
        // Example: the 4140 N rated load deflects the example tyre 18 mm, giving 0.316 − 0.006 =
        // 0.310 m.
        return radius - deflectionM(loadN) / 3.0;
    }

    /** Contact-patch length [m]. Automotive: load over footprint at the inflation
     *  pressure. Aircraft: chord of the tyre flattened by the carcass deflection. */
    public double contactLengthM(double loadN) {
        if (!(loadN > 0.0)) return 0.0;
        if (spec.construction() == Construction.AIRCRAFT) {
            double D = 2.0 * radius;
            // The geometric chord at a sag of t·D is 2D√(t − t²); the 1.7 factor takes 85 % of it.
            double t = Math.min(deflectionM(loadN) / D, 0.5);
            // Deflection ratio capped at one half, where the chord is longest.
            return 1.7 * D * Math.sqrt(t - t * t);
        }
        double area = (1.03 - 0.4 * spec.aspectRatio()) * spec.sectionWidthM();
        // Force over pressure times footprint width gives a length. 4140 N at 220 kPa over 0.166 m
        // gives about 0.113 m, capped at the outer diameter.
        return Math.min(loadN / (spec.pressurePa() * area), 2.0 * radius);
    }

    /** Cornering stiffness dFy/dα at slip angle zero [N/rad]. Aircraft tyres use a
     *  pressure and deflection fit. */
    public double corneringStiffness(double loadN) {
        double fz = Math.max(loadN, 0.0);
        if (spec.construction() == Construction.AIRCRAFT) {
            double B = spec.sectionWidthM();
            double D = 2.0 * radius;
            double t = deflectionM(fz) / D;
            // The two branches meet at t = 0.0875, both near 0.0376. Past that point the term
            // falls linearly to its 0.005 floor, reached near t = 0.184.
            double fz0Term = t <= 0.0875 ? 1.2 * t - 8.8 * t * t
                                         : Math.max(0.0674 - 0.34 * t, 0.005);
            return 69.0 * (spec.pressurePa() + 0.44 * spec.ratedPressurePa()) * B * B
                    * Math.max(fz0Term, 0.0);
        }
        double increment = spec.construction() == Construction.BIAS ? 0.7 : 1.0;
        // This is zero at zero load, peaks near 1.79 × rated load and falls after that. At rated
        // load the sine term is 0.871, so a radial ROAD tyre of aspect 0.55 gets about 16.5 ×
        // nominal per rad, roughly 68,000 N/rad in the example.
        return 19.0 * Math.pow(0.55 / spec.aspectRatio(), 0.4)
                * spec.tread().stiffness() * increment * nominal * Math.sin(1.8 * Math.atan(fz / (1.5 * nominal)));
    }

    /** Longitudinal stiffness dFx/dκ at slip ratio zero [N]. */
    public double slipStiffness(double loadN) {
        double fz = Math.max(loadN, 0.0);
        if (spec.construction() == Construction.AIRCRAFT)
            return 1.5 * corneringStiffness(fz); // Kx ≈ 1.5·Kα
        double dfz = fz / nominal - 1.0;
        double increment = spec.construction() == Construction.BIAS ? 0.8 : 1.0;
        // At rated load dfz is 0 and Kx = 21·Fz, about 87,000 N for the example tyre.
        return fz * Math.max(21.0 + 4.0 * dfz, 5.0) * spec.tread().stiffness() * increment;
    }

    /** Carcass lateral stiffness [N/m]. Aircraft tires derive it from pressure and
     *  deflection; automotive carcasses use 60 % of the vertical spring rate. */
    public double lateralStiffness(double loadN) {
        if (spec.construction() == Construction.AIRCRAFT) {
            double B = spec.sectionWidthM();
            // The deflection factor reaches its 0.2 floor once the deflection exceeds about 1.14
            // section widths.
            return 2.0 * B * (spec.pressurePa() + 0.24 * spec.ratedPressurePa())
                    * Math.max(1.0 - 0.7 * deflectionM(loadN) / B, 0.2);
        }
        return 0.6 * rhyne;
    }

    /** Lateral relaxation length σy [m]: cornering stiffness over lateral stiffness,
     *  bounded below at a tenth of the outer radius so the transient step stays
     *  numerically benign. */
    public double lateralRelaxationM(double loadN) {
        // At zero load the cornering stiffness is zero, so the floor keeps σ positive for the
        // divisions in TyreContact. Example: 68,500 / 137,700 ≈ 0.50 m, against a 0.032 m floor.
        return Math.max(corneringStiffness(loadN) / lateralStiffness(loadN), 0.1 * radius);
    }

    /** Longitudinal relaxation length σx [m]; half the lateral. */
    public double longitudinalRelaxationM(double loadN) {
        return 0.5 * lateralRelaxationM(loadN);
    }

    /** Maps the snapshot's ground type onto a traction condition. */
    public static Ground ground(GroundContact.Surface surface) {
        // The checks run in priority order: ice, snow, a "wet" prefix, then loose ground. Name
        // matching is case-sensitive, and a wet surface that carries soil counts as WET, not
        // LOOSE.
        String name = surface.name();
        if (surface == GroundContact.Surface.ICE || name.contains("ice")) return Ground.ICE;
        if (surface == GroundContact.Surface.SNOW || name.contains("snow")) return Ground.SNOW;
        if (name.startsWith("wet")) return Ground.WET;
        boolean loose = surface.soil() != null
                || surface == GroundContact.Surface.GRAVEL
                || name.contains("gravel") || name.contains("mud") || name.contains("sand")
                || name.contains("soil") || name.contains("dirt");
        return loose ? Ground.LOOSE : Ground.DRY;
    }

    /** Fraction of peak friction left at full slide; loose ground keeps more of it. */
    public static double slidingRatio(GroundContact.Surface surface) {
        // The name must match exactly, including case; any other name slides at 0.80.
        return switch (surface.name()) {
            case "tarmac" -> 0.72;
            case "wet tarmac" -> 0.80;
            case "gravel" -> 0.92;
            case "sand", "soil" -> 0.95;
            case "mud" -> 0.85;
            case "snow" -> 0.75;
            case "ice" -> 0.70;
            default -> 0.80;
        };
    }

    /** Hydroplaning onset speed [m/s]: rises with the square root of the inflation
     *  pressure and is scaled by the tread drainage. */
    public double hydroplaningSpeedMps() {
        // Example: 220 kPa gives 0.0558 · 469 ≈ 26.2 m/s, or about 31.4 m/s with ROAD drainage
        // 1.20.
        return 0.0558 * Math.sqrt(spec.pressurePa()) * spec.tread().drainage();
    }

    /** Peak friction coefficient µ for a surface under a load at a ground speed. */
    public double peakFriction(GroundContact.Surface surface, double loadN, double speedMps) {
        Ground g = ground(surface);
        // Surface peak 1.0, PERFORMANCE dry 1.10 and compound 1.0 give µ = 1.10. The 1e-3 floor
        // below keeps the logarithm finite at zero load. The clamp takes over above about 7.2× and
        // below about 0.23× the rated load.
        double mu = surface.grip().d() * spec.tread().grip(g) * spec.compoundGrip();
        // Load sensitivity: µ drops by 0.14 per doubling of load over the rated load, clamped.
        mu *= Math.clamp(1.0 - 0.14 * Math.log(Math.max(loadN, 1e-3) / nominal)
                / Math.log(2.0), 0.6, 1.3);
        if (g == Ground.WET) {
            // Smooth precursor instead of a hard onset: grip holds until ~70 % of the
            // hydroplaning speed, then fades to a residual floor.
            double vp = hydroplaningSpeedMps();
            // x is 0 at 70 % and 1 at 100 % of vp, for travel in either direction; at 85 % the
            // factor is 0.525. The 0.05 floor equals 1 − 0.95, so the factor holds there at every
            // speed past vp.
            double x = (Math.abs(speedMps) / vp - 0.7) / 0.3;
            if (x > 0.0) mu *= Math.max(1.0 - 0.95 * Math.min(x, 1.0), 0.05);
        }
        return mu;
    }

    /**
     * Steady-state combined slip forces, not clamped to the friction circle (the step
     * operator clamps what it commits).
     */
    public Forces forces(GroundContact.Surface surface, double loadN,
                         double sx, double sy, double camberRad, double speedMps) {
        Curve c = curve(surface, loadN, speedMps);
        // Effective slip angle: camber thrust adds to the geometric sideslip.
        double[] f = c.forces(sx, sy + 0.12 * camberRad);
        // Aligning moment: a pneumatic trail of a sixth of the contact length, fading
        // as the combined normalized slip grows past the peak.
        double nx = sx / c.peakX;
        // This uses the same camber-shifted slip as the force call, so the trail fades with the
        // slip that produced Fy.
        double ny = (sy + 0.12 * camberRad) / c.peakY;
        double n = Math.hypot(nx, ny);
        // The trail is a sixth of the patch at zero slip, half that at n = 0.75, and zero from n =
        // 1.5 on.
        double trail = contactLengthM(loadN) / 6.0 * Math.max(0.0, 1.0 - n / 1.5);
        return new Forces(f[0], f[1], -trail * f[1]);
    }

    /** The slip-curve fit for one patch and ground — built once and sampled for forces
     *  inside the step operators. */
    Curve curve(GroundContact.Surface surface, double loadN, double speedMps) {
        // Negative load is clamped to zero, so the curve gives zero force rather than reversed
        // force.
        double fz = Math.max(loadN, 0.0);
        // Both stiffnesses are floored at 1e-6 because the curve divides by them, and zero load
        // gives zero cornering stiffness.
        return new Curve(fz, peakFriction(surface, fz, speedMps),
                slidingRatio(surface), Math.max(slipStiffness(fz), 1e-6),
                Math.max(corneringStiffness(fz), 1e-6));
    }

    /**
     * Magic Formula fit for one load and ground: the shape factor C is iterated against
     * the surface's sliding ratio and the slip stiffness, and each slip axis is
     * normalized by its peak slip so both axes share one combined curve.
     */
    static final class Curve {
        final double load;
        final double mu, c, yPeak, peakX, peakY;
        final double kx, ky;

        Curve(double fz, double mu, double slideRatio, double slipStiffness, double corneringStiffnessV) {
            this.load = fz;
            this.mu = mu;
            this.kx = slipStiffness;
            this.ky = corneringStiffnessV;
            // This is floored so the peak-slip terms never divide by zero when the load or µ is
            // zero.
            double muFz = Math.max(mu * fz, 1e-9);
            double r = Math.clamp(slideRatio, 0.3, 0.999);
            // The starting shape factor comes from the sliding ratio, using sin(C·π/2) = r at full
            // slide. Tarmac's r = 0.72 gives C ≈ 1.487.
            double cc = 2.0 - (2.0 / Math.PI) * Math.asin(r);
            // The loop runs a fixed eight passes with no convergence test. C stays clamped to
            // [1.01, 1.99], which keeps y finite and positive.
            for (int i = 0; i < 8; i++) {
                // y puts the curve peak at n = 1, since C·atan(y) = π/2.
                double y = Math.tan(Math.PI / (2.0 * cc));
                double kappaM = kx / (y * cc * muFz);
                cc = Math.clamp((Math.PI - Math.asin(r)) / Math.atan(y * kappaM), 1.01, 1.99);
            }
            this.c = cc;
            this.yPeak = Math.tan(Math.PI / (2.0 * cc));
            // peakX is chosen so the slope at zero slip, µFz·C·y/peakX, equals kx; peakY does the
            // same for ky.
            this.peakX = yPeak * cc * muFz / kx;
            this.peakY = yPeak * cc * muFz / ky;
        }

        /** g(n) = sin(C·atan(y·n)) / n with the limit g(0) = C·y. */
        private double over(double n) {
            // Below 1e-9 the limit C·y is used instead of dividing by a near-zero n.
            return n < 1e-9 ? c * yPeak : Math.sin(c * Math.atan(yPeak * n)) / n;
        }

        /** d g / d n — drives the Jacobians the implicit step solves. */
        private double overSlope(double n) {
            // g is even in n, so its slope at zero is zero; the cutoff also avoids dividing by n².
            if (n < 1e-6) return 0.0;
            double g = Math.sin(c * Math.atan(yPeak * n));
            double dg = Math.cos(c * Math.atan(yPeak * n)) * c * yPeak
                    / (1.0 + yPeak * yPeak * n * n);
            return (dg * n - g) / (n * n);
        }

        /** {Fx, Fy} at slip {sx, sy}. */
        double[] forces(double sx, double sy) {
            double nx = sx / peakX, ny = sy / peakY;
            double n = Math.hypot(nx, ny);
            double g = over(n) * mu * load;
            // The resultant is µFz·sin(C·atan(y·n)), exactly µFz at n = 1 and never more. Each
            // component gets a share in proportion to its normalized slip.
            return new double[]{g * nx, g * ny};
        }

        /** {∂Fx/∂sx, ∂Fy/∂sy} at slip {sx, sy}. */
        double[] slopes(double sx, double sy) {
            double nx = sx / peakX, ny = sy / peakY;
            double n = Math.hypot(nx, ny);
            double g = over(n);
            double dg = overSlope(n);
            double muFz = mu * load;
            // Product rule on g(n)·nx, with ∂n/∂nx = nx/n; at zero slip only g remains.
            double jx = n < 1e-9 ? g : g + dg * nx * nx / n;
            double jy = n < 1e-9 ? g : g + dg * ny * ny / n;
            // The chain rule converts back from normalized slip to raw slip.
            return new double[]{muFz * jx / peakX, muFz * jy / peakY};
        }
    }

    /**
     * Rolling resistance [N]: an empirical pressure, load and speed fit scaled by the
     * tread, the surface relative to tarmac and the carcass construction, plus the
     * soil's compaction resistance on deformable ground.
     */
    public double rollingResistanceN(GroundContact.Surface surface, double loadN, double speedMps) {
        if (!(loadN > 0.0)) return 0.0;
        double v = Math.abs(speedMps);
        double kpa = spec.pressurePa() / 1e3;
        double beta = spec.construction() == Construction.BIAS ? 1.2 : 1.0;
        // Example: 220 kPa and 4140 N at standstill give about 36 N before the factors below.
        double firm = Math.pow(kpa, -0.3947) * Math.pow(loadN, 0.9468)
                * (0.113 + 0.000189 * v + 0.00000224 * v * v);
        // The surface factor is relative to tarmac, so TARMAC contributes 1; bias carcasses roll
        // 20 % harder.
        double resistance = firm * spec.tread().rolling() * surface.rollingResistance()
                / GroundContact.Surface.TARMAC.rollingResistance() * beta;
        if (surface.soil() != null) {
            // Deformable ground adds its compaction resistance.
            resistance += GroundContact
                    .rigidWheel(surface.soil(), loadN, 2.0 * radius, spec.sectionWidthM()).compactionN();
        }
        return resistance;
    }

    /** Tire mass [kg] from the annulus between rim and outer diameter. */
    public double massKg() {
        double D = 2.0 * radius, a = spec.rimDiameterM();
        // Example: D = 0.632 m, rim 0.406 m and width 0.205 m give about 9.1 kg.
        return 60.0 * Math.PI * (D * D - a * a) * spec.sectionWidthM();
    }

    /**
     * Wheel rotational inertia [kg·m²] about its axle, taking 0.85·R as the effective
     * radius of the mass.
     */
    public double inertiaKgM2() {
        // Example: 9.1 kg at 0.85 · 0.316 m gives about 0.65 kg·m².
        return massKg() * Math.pow(0.85 * radius, 2);
    }
}
