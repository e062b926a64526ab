package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;

import java.util.Objects;

/**
 * The spring, damper, travel and camber model of one corner.
 *
 * <p>{@link Spring} holds the spring rate and, when it also carries a strut piston, the gas chamber. A gas strut uses a polytropic exponent (1.12 for an oleo, 1.3 for an air spring).</p>
 *
 * <p>An optional {@link Levelling} valve scales the force of an air spring to steer the ride height.</p>
 *
 * <p>Bump stop is a stiff contact force past the travel end.</p>
 */
public final class Suspension {

    public static final double POLYTROPIC = 1.12;
    public static final double AIR_POLYTROPIC = 1.3;
    /**
     * This is a multiplier on the spring rate, not a force.
     */
    public static final double BUMP_STOP = 15.0;

    private final Geometry geometry;
    private final Spring spring;
    private final Damper damper;
    private final double travelM;
    private final double staticCamberRad;
    private final double designCompressionM;
    private final KinematicTable kinematics;
    private final Levelling levelling;

    public enum Type {
        // Independent.
        DOUBLE_WISHBONE,
        MULTI_LINK,
        MACPHERSON,
        TRAILING_ARM,
        SEMI_TRAILING_ARM,
        SWING_AXLE,
        // Beam and live axle.
        TWIST_BEAM,
        SOLID_PANHARD,
        SOLID_WATT,
        SOLID_LEAF;

        /** True when the axle moves as one (live axle). */
        public boolean solid() {
            return this == SOLID_PANHARD || this == SOLID_WATT || this == SOLID_LEAF;
        }
    }

    /**
     * Linkage geometry that gives roll centre height and camber gain.
     */
    public record Geometry(double rollCentreHeightM, double camberGainPerM, boolean solid) {

        /**
         * @param trackM            track width, m
         * @param wheelCentreM      tyre centre height, m
         * @param swingArmM         swing arm length, m (a default is used when not positive)
         * @param linkHeightM       instant-centre or locator height, m (a default is used when negative)
         * @param semiTrailingAngle hinge line sweep for {@link Type#SEMI_TRAILING_ARM}, rad
         */
        public static Geometry of(Type t, double trackM, double wheelCentreM, double swingArmM, double linkHeightM, double semiTrailingAngle) {
            Objects.requireNonNull(t, "type");
            double half = trackM / 2.0;
            return switch (t) {
                // Control-arm families: roll centre = instant-centre height scaled to the axle.
                case DOUBLE_WISHBONE, MULTI_LINK ->
                        lever(half, swingArmM > 0 ? swingArmM : 2.0, linkHeightM >= 0 ? linkHeightM : 0.08);
                case MACPHERSON -> lever(half, swingArmM > 0 ? swingArmM : 1.5, linkHeightM >= 0 ? linkHeightM : 0.10);
                // Trailing arm: roll centre on the ground and no camber gain.
                case TRAILING_ARM -> new Geometry(0.0, 0.0, false);
                // The effective swing arm is the arm length over the sine of the sweep; roll centre defaults to the wheel centre.
                case SEMI_TRAILING_ARM -> {
                    // A zero or negative sweep falls back to 20 degrees, which also keeps the sine
                    // away from zero.
                    double a = semiTrailingAngle > 0 ? semiTrailingAngle : Math.toRadians(20);
                    double rear = swingArmM > 0 ? swingArmM : 0.45;
                    // With the defaults, 0.45 / sin(20 deg) gives an effective arm of about 1.32
                    // m.
                    yield lever(half, rear / Math.sin(a), linkHeightM >= 0 ? linkHeightM : wheelCentreM);
                }
                // Swing axle: instant centre at the wheel centre height.
                case SWING_AXLE -> lever(half, swingArmM > 0 ? swingArmM : 0.7 * half, wheelCentreM);
                // Twist beam: camber gain of minus one over the track.
                case TWIST_BEAM -> new Geometry(linkHeightM >= 0 ? linkHeightM : 0.12, -1.0 / trackM, false);
                // The whole axle translates, so the roll centre is the locator height and there is no gain.
                case SOLID_PANHARD, SOLID_WATT -> new Geometry(linkHeightM >= 0 ? linkHeightM : wheelCentreM, 0.0, true);
                // Leaf spring: roll centre defaults a little above the wheel centre.
                case SOLID_LEAF -> new Geometry(linkHeightM >= 0 ? linkHeightM : wheelCentreM + 0.05, 0.0, true);
            };
        }

        private static Geometry lever(double half, double arm, double ic) {
            // Example: half track 0.75 m, arm 2.0 m and instant centre 0.08 m give a roll centre
            // of 0.03 m and a gain of -0.5 rad/m.
            return new Geometry(ic * half / arm, -1.0 / arm, false);
        }
    }

    /**
     * One spring: a coil ({@link #rateNPerM} only) or a gas strut (piston area and chamber too).
     *
     * @param gasVolumeM3   chamber volume at full extension, m^3
     * @param gasPressurePa absolute chamber pressure at full extension, Pa
     * @param polytropic    gas exponent, 1 to 1.67
     */
    public record Spring(double rateNPerM, double preloadN, double pistonAreaM2, double gasVolumeM3, double gasPressurePa, double polytropic) {

        public Spring {
            // The negated form also rejects NaN, which would pass a plain comparison. The same
            // holds for the other range checks in this file.
            if (!(rateNPerM >= 0 && preloadN >= 0 && pistonAreaM2 >= 0 && gasVolumeM3 >= 0 && gasPressurePa >= 0)) {
                throw new IllegalArgumentException("Spring values must not be negative");
            }
            if (!(polytropic >= 1.0 && polytropic <= 1.67)) {
                throw new IllegalArgumentException("A polytropic exponent is 1 to 1.67");
            }
        }

        public Spring(double rateNPerM, double preloadN, double pistonAreaM2, double gasVolumeM3, double gasPressurePa) {
            this(rateNPerM, preloadN, pistonAreaM2, gasVolumeM3, gasPressurePa, POLYTROPIC);
        }

        public static Spring coil(double rateNPerM, double preloadN) {
            return new Spring(rateNPerM, preloadN, 0, 0, 0);
        }

        public static Spring oleo(double pistonAreaM2, double gasVolumeM3, double extendedPressurePa) {
            return new Spring(0, 0, pistonAreaM2, gasVolumeM3, extendedPressurePa);
        }

        /** An air spring, using the air polytropic exponent. */
        public static Spring air(double areaM2, double volumeM3, double extendedPressurePa) {
            return new Spring(0, 0, areaM2, volumeM3, extendedPressurePa, AIR_POLYTROPIC);
        }

        public boolean gas() {
            // Both area and volume must be positive. A spring with pressure but no chamber volume
            // acts as a coil.
            return pistonAreaM2 > 0 && gasVolumeM3 > 0;
        }

        public double force(double c) {
            return force(c, 1.0);
        }

        /**
         * Spring force at a compression.
         *
         * <p>A gas strut follows {@code P * V^n = const}, so the force grows as the piston steals volume:</p>
         * <pre>
         *   V(c) = max(gasVolumeM3 - pistonAreaM2 * c, 0.02 * gasVolumeM3)
         *   F(c) = scale * pistonAreaM2 * P0 * (V0 / V(c))^n - 101325 * pistonAreaM2
         * </pre>
         * The ambient pressure on the other side of the piston is subtracted.
         * <p>{@code scale} multiplies the gas pressure term; a coil ignores it.</p>
         */
        public double force(double c, double scale) {
            if (gas()) {
                // The volume floor of 2% of the full-extension volume caps the pressure ratio at
                // 50^n, about 80 for n = 1.12, and keeps the volume positive if the piston would
                // sweep the whole chamber. Extension below zero is treated as full extension.
                double volume = Math.max(gasVolumeM3 - pistonAreaM2 * Math.max(c, 0), 0.02 * gasVolumeM3);
                // Example: A = 0.005 m^2 and P0 = 1e6 Pa at c = 0 gives 5000 - 506.6 = 4493 N. The
                // result is negative when scale * P0 is below 101325 Pa.
                return scale * gasPressurePa * pistonAreaM2 * Math.pow(gasVolumeM3 / volume, polytropic) - 101325.0 * pistonAreaM2;
            }
            // Preload acts from zero compression, and extension below zero never drops the force
            // under it.
            return preloadN + rateNPerM * Math.max(c, 0);
        }

        /** dForce/dCompression. */
        public double rate(double c) {
            return rate(c, 1.0);
        }

        /** {@code d/dc [P0 * A * (V0 / V)^n] = n * A^2 * P0 * (V0 / V)^n / V}. */
        public double rate(double c, double scale) {
            if (gas()) {
                double volume = Math.max(gasVolumeM3 - pistonAreaM2 * Math.max(c, 0), 0.02 * gasVolumeM3);
                return polytropic * scale * gasPressurePa * pistonAreaM2 * pistonAreaM2 / volume
                        * Math.pow(gasVolumeM3 / volume, polytropic);
            }
            return rateNPerM;
        }
    }

    /**
     * A levelling valve for an air spring: it steers the spring scale so the compression follows a target set by an input.
     *
     * <p>At input 0 the target is {@code lowM} more compression than the design point, at input 1 it is {@code highM} less; at 0.5 it is the design point.</p>
     */
    public record Levelling(double lowM, double highM, double fillPerS, double ventPerS, double deadbandM) {

        public Levelling {
            if (!(lowM >= 0 && highM >= 0 && fillPerS > 0 && ventPerS > 0 && deadbandM > 0)) {
                throw new IllegalArgumentException("Levelling values: heights and deadband not negative, rates positive");
            }
        }

        /** Compression target at an input in 0..1: the design compression plus the drop or lift from the input. */
        public double target(double designCompressionM, double input) {
            double u = Math.clamp(input, 0.0, 1.0);
            // Example: design 0.10 m, lowM 0.05, highM 0.03. Input 0 gives 0.15, input 0.25 gives
            // 0.125, input 0.5 gives 0.10 and input 1 gives 0.07.
            return designCompressionM + lowM * Math.max(0, 1.0 - 2.0 * u) - highM * Math.max(0, 2.0 * u - 1.0);
        }

        /**
         * One proportional step of the fill and vent valves, returning the new spring scale.
         *
         * <p>Nothing happens inside the deadband; the result is kept between 0.1 and 10.</p>
         */
        public double next(double scale, double c, double target, double dt) {
            double s = scale;
            double err = c - target;
            if (err > deadbandM) {
                // More compression than the target means the spring is too soft, so the scale
                // rises. The rate ramps from zero at the deadband edge to full at five deadbands.
                // Example: deadband 0.005 m and error 0.015 m give half the fill rate.
                s += fillPerS * dt * Math.min(1.0, (err - deadbandM) / (4 * deadbandM));
            } else if (err < -deadbandM) {
                s -= ventPerS * dt * Math.min(1.0, (-err - deadbandM) / (4 * deadbandM));
            }
            // These bounds keep the gas term from reaching zero or growing without limit.
            return Math.clamp(s, 0.1, 10.0);
        }
    }

    /**
     * A damper whose coefficient is the sum of a linear term and an orifice term that grows with the speed:
     * <pre>
     *   coefficient(v) = bump + orifice * |v|              for v &gt;= 0 (bump)
     *   coefficient(v) = rebound + orifice * r * |v|       for v &lt; 0 (rebound)
     * </pre>
     *
     * @param reboundNsPerM    low-speed rebound coefficient
     * @param orificeNs2PerM2  bump orifice term, N.s^2/m^2
     * @param orificeRebound   rebound orifice term as a multiple of the bump
     */
    public record Damper(double bumpNsPerM, double reboundNsPerM, double orificeNs2PerM2, double orificeRebound) {

        public Damper {
            if (!(bumpNsPerM >= 0 && reboundNsPerM >= 0 && orificeNs2PerM2 >= 0 && orificeRebound >= 0)) {
                throw new IllegalArgumentException("Damping must not be negative");
            }
        }

        /** A linear (viscous) damper with no orifice term. */
        public static Damper linear(double bumpNsPerM, double reboundNsPerM) {
            return new Damper(bumpNsPerM, reboundNsPerM, 0.0, 0.0);
        }

        /**
         * An orifice coefficient from Bernoulli: the flow through an orifice of area {@code a0} is driven by a damper piston of area {@code aD}, so {@code k = rho*aD^3 / (2*(0.9*a0)^2)}. Rebound is scaled by {@code reboundMultiple}, and {@code linear} is the linear term for both strokes.
         */
        public static Damper orifice(double pistonAreaM2, double orificeAreaM2, double oilDensity, double reboundMultiple, double linear) {
            // Example: oil 850 kg/m^3, piston 1e-3 m^2, orifice 1e-5 m^2 gives about 5247
            // N.s^2/m^2.
            double k = oilDensity * Math.pow(pistonAreaM2, 3) / (2.0 * Math.pow(0.9 * orificeAreaM2, 2));
            return new Damper(linear, linear, k, reboundMultiple);
        }

        /** The damping coefficient (N.s/m) at a given shaft speed. */
        public double coefficient(double velocityMps) {
            double base = velocityMps >= 0 ? bumpNsPerM : reboundNsPerM;
            double orif = orificeNs2PerM2 * (velocityMps >= 0 ? 1.0 : orificeRebound);
            // Multiplying by the speed gives a force with a linear and a quadratic part. A speed
            // of exactly zero counts as bump.
            return base + orif * Math.abs(velocityMps);
        }
    }

    public Suspension(Geometry geometry, Spring spring, Damper damper, double travelM, double staticCamberRad, double designCompressionM) {
        this(geometry, spring, damper, travelM, staticCamberRad, designCompressionM, null, null);
    }

    public Suspension(Geometry geometry, Spring spring, Damper damper, double travelM, double staticCamberRad, double designCompressionM, KinematicTable kinematics) {
        this(geometry, spring, damper, travelM, staticCamberRad, designCompressionM, kinematics, null);
    }

    public Suspension(Geometry geometry, Spring spring, Damper damper, double travelM, double staticCamberRad, double designCompressionM, KinematicTable kinematics, Levelling levelling) {
        this.geometry = Objects.requireNonNull(geometry, "geometry");
        this.spring = Objects.requireNonNull(spring, "spring");
        this.damper = Objects.requireNonNull(damper, "damper");
        // The finiteness test also rejects NaN and infinity.
        if (travelM <= 0 || !Double.isFinite(travelM)) {
            throw new IllegalArgumentException("Travel must be positive");
        }
        // Levelling acts by scaling the gas pressure term, which a coil ignores.
        if (levelling != null && !spring.gas()) {
            throw new IllegalArgumentException("A levelling valve needs an air spring");
        }
        this.travelM = travelM;
        this.staticCamberRad = staticCamberRad;
        this.designCompressionM = designCompressionM;
        this.kinematics = kinematics;
        this.levelling = levelling;
    }

    public Geometry geometry() {
        return geometry;
    }

    public Spring spring() {
        return spring;
    }

    public Damper damper() {
        return damper;
    }

    public double travelM() {
        return travelM;
    }

    public double staticCamberRad() {
        return staticCamberRad;
    }

    public double designCompressionM() {
        return designCompressionM;
    }

    /** The kinematic lookup, or null to use the linear {@link Geometry} model. */
    public KinematicTable kinematics() {
        return kinematics;
    }

    /** The pneumatic levelling valve, or null for a fixed-height spring. */
    public Levelling levelling() {
        return levelling;
    }

    /**
     * The total strut force at a compression, including the bump stop past the travel.
     *
     * <p>Past the travel the spring is held at its travel-end value and the bump stop adds a stiff linear force.</p>
     */
    public double force(double c) {
        return force(c, 1.0);
    }

    /** Spring plus bump stop, with the gas spring scaled by levelling. */
    public double force(double c, double scale) {
        double f = spring.force(Math.min(c, travelM), scale);
        if (c > travelM) {
            // The stop stiffness is 15 times the spring rate at the travel end, floored at 1000
            // N/m so a spring with little rate still gets a stop. Example: 30000 N/m at the end
            // gives 450000 N/m, so 1 cm past the travel adds 4500 N.
            double norm = Math.max(spring.rate(travelM, scale), 1000.0);
            f += BUMP_STOP * norm * (c - travelM);
        }
        return f;
    }

    public double rate(double c) {
        return rate(c, 1.0);
    }

    public double rate(double c, double scale) {
        if (c > travelM) {
            // Uses the same floored norm as force(c, scale).
            double norm = Math.max(spring.rate(travelM, scale), 1000.0);
            return spring.rate(travelM, scale) + BUMP_STOP * norm;
        }
        return spring.rate(c, scale);
    }

    /**
     * The camber to the body at a compression: the static camber plus the linkage change. From the kinematic lookup when present, else linear gain over the design compression.
     */
    public double camberToBody(double c) {
        if (kinematics != null) {
            // The table value is added to the static camber, so it is a change from static.
            return staticCamberRad + kinematics.at(c).camberRad();
        }
        // At the design compression this returns exactly the static camber.
        return staticCamberRad + geometry.camberGainPerM() * (c - designCompressionM);
    }

    /**
     * The result of one step of the tyre and suspension in series: the force on the body, its slope, and the state needed to work out the next compression.
     *
     * @param springForce    the suspension spring force at the step's compression, N
     * @param damping        the damper coefficient used, N.s/m (zero when topped out)
     * @param tyreRate       the tyre vertical rate, N/m
     * @param tyreForceN     the tyre vertical force at the deflection, N
     * @param suspensionRate the suspension rate at the step's compression, N/m (zero when topped out)
     */
    public record Step(double forceN, double slopeNsPerM, double compression, double tyreDeflection, double tyreForceN,
                       double suspensionRate, double damping, double tyreRate,
                       double springForce, double extra, boolean toppedOut) {

        /**
         * The suspension compression after the step, never below zero; zero when topped out.
         *
         * @param rate the penetration rate, m/s
         * @param dt   the timestep, seconds
         */
        public double compression(double rate, double dt) {
            if (toppedOut) {
                return 0;
            }
            double total = tyreRate + suspensionRate + damping / dt;
            // Passing a new penetration rate lets the caller redo the compression with the stored
            // rates.
            double idx = compression + (tyreForceN - springForce - extra + tyreRate * dt * rate) / total;
            return Math.max(idx, 0);
        }
    }

    /**
     * Evaluate the strut plus the tyre under it for one step.
     *
     * @param tyre         the tyre rolling on this corner
     * @param penetrationM tyre penetration into the ground, m
     * @param rate         penetration rate, m/s
     * @param compressionM last step's suspension compression, m
     * @param extraN       any other force loading the strut, N
     */
    public Step step(Tyre tyre, double penetrationM, double rate, double compressionM, double extraN, double dt) {
        // The damper speed iteration starts from the penetration rate.
        return step(tyre, penetrationM, rate, compressionM, rate, extraN, dt);
    }

    /**
     * Evaluate one corner with a separate starting guess for the damper speed.
     *
     * @param ownRate the damper speed the iteration starts from, m/s
     */
    public Step step(Tyre tyre, double penetrationM, double rate, double compressionM, double ownRate, double extraN, double dt) {
        return step(tyre, penetrationM, rate, compressionM, ownRate, extraN, dt, 1.0);
    }

    /**
     * {@link #step(Tyre, double, double, double, double, double, double)} with the spring force and rate scaled by {@code stiffnessScale} (levelling).
     */
    public Step step(Tyre tyre, double penetrationM, double rate, double compressionM, double ownRate, double extraN, double dt, double stiffnessScale) {
        // Negative compression from the last step is treated as fully extended.
        double c = Math.max(compressionM, 0);
        double deflection = penetrationM - c;
        // The tyre carries no load and has no rate unless it is deflected.
        double kt = deflection > 0 ? tyre.verticalStiffness(deflection) : 0;
        double ft = deflection > 0 ? tyre.verticalForceN(deflection) : 0;

        double ks = rate(c, stiffnessScale);
        double fs = force(c, stiffnessScale);

        // Fixed-point iteration for the damper speed, starting from ownRate.
        double x = ownRate;
        for (int i = 0; i < 4; i++) {
            // Fixed-point solve for the damper speed, because the damper coefficient depends on
            // the speed it produces. Each pass turns the implicit compression change into m/s by
            // dividing by dt. The loop always runs four passes with no convergence test. The 1e-9
            // keeps the divisor non-zero when the tyre is off the ground and the strut has no rate
            // or damping.
            x = (ft - fs - extraN + kt * dt * rate) / (kt + ks + damper.coefficient(x) / dt + 1e-9) / dt;
        }
        double ns = damper.coefficient(x);
        double total = kt + ks + ns / dt;
        // Implicit step of tyre and strut in series: the force imbalance is spread over the tyre
        // rate, the spring rate and the damping per step. Step.compression repeats this formula,
        // so the two must change together.
        double idx = c + (ft - fs - extraN + kt * dt * rate) / total;
        if (idx < 0) {
            // The suspension would extend past zero: topped out, only the tyre acts.
            double rest = ft + kt * c;
            // Zero suspension rate and damping, plus toppedOut, make Step.compression return 0 for
            // this step.
            return new Step(rest, kt * dt, c, deflection, ft, 0, 0, kt, fs, extraN, true);
        }

        // Share of the tyre force imbalance passed through the suspension.
        double slew = (ks + ns / dt) / total;
        double f = fs + extraN + slew * (ft - fs - extraN);
        double slope = slew * kt * dt;

        return new Step(f, slope, c, deflection, ft, ks, ns, kt, fs, extraN, false);
    }
}
