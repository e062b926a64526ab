package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.Objects;

/**
 * Blade-element rotor model with a dynamic mean inflow and first-harmonic flapping.
 *
 * <p>Each of {@value #AZIMUTHS} azimuth sectors is split into {@value #STATIONS} equal radial strips
 * from the root cutout to the tip. Section coefficients come from {@link SectionPolar}, blended
 * linearly from the root to the tip airfoil. Chord is linearly tapered and twist is linear, zero at
 * 0.75R.
 *
 * <p><b>Inflow</b>: the induced velocity varies over the disc around the mean inflow {@code vi}
 * with Drees-type shape factors:
 *
 * <pre>v(r, ψ) = vi·(1 + k_x·r·rel_rear + k_y·r·rel_side)
 *χ = atan2(μ, λ),   k_x = 4/3·(1 − cosχ − 1.8·μ²)/sinχ,
 *k_y = −2·μ</pre>
 *
 * with μ capped at {@value #DREES_MU_MAX} in the shape factors. The mean inflow lags towards the
 * momentum-theory target.
 *
 * <p><b>Tip loss</b>: CL is zeroed outboard of a station estimated from the previous inflow,
 * never below {@value #TIP_LOSS_MIN}.
 *
 * <p><b>Ground effect</b>: the induced velocity is scaled by {@code 1 − k²/(1+(vh/vi)²)} with
 * {@code k = R/(4z)} capped.
 *
 * <p><b>Flapping</b>: per-azimuth flap moments are resolved into {@code M₀, M₁c, M₁s} and advance
 * the coning and cyclic flap angles each evaluation.
 *
 * <p>The {@link State} returned in {@link Loads#next} is fed into the next evaluation.
 */
public final class HelicopterRotor {

    /** Blade azimuth sectors (every 30°) and radial strip elements per blade. */
    public static final int AZIMUTHS = 12;
    public static final int STATIONS = 10;
    /** Empirical factor applied to the momentum-theory induced velocity. */
    public static final double INDUCED_FACTOR = 1.15;
    /** Cap on the advance ratio used in the Drees inflow shape factors. */
    public static final double DREES_MU_MAX = 0.5;
    /** Lowest tip-loss station, as a fraction of radius. */
    public static final double TIP_LOSS_MIN = 0.9;

    /** Lifting rotor geometry + airfoil + hub inertias. */
    public record Geometry(
            /** Blade count, 2..8. */
            int blades,
            /** Rotor radius, metres. */
            double radiusM,
            /** Root cutout as a fraction of radius, [0.05, 0.5). */
            double rootCutout,
            /** Linearly tapered chord endpoints, metres. */
            double rootChordM, double tipChordM,
            /** Linear blade twist across the span, degrees, zero at 0.75R. */
            double twistDeg,
            /** Root and tip section airfoils. */
            Airfoil root, Airfoil tip,
            /** Flap-hinge offset as a fraction of radius, [0, rootCutout). */
            double hingeOffset,
            /** Blade mass, kg. */
            double bladeMassKg,
            /** Hub spring stiffness about the flap axis, N·m/rad. */
            double flapSpringNmPerRad,
            /** True for a clockwise rotor; its loads are solved mirrored. */
            boolean clockwise) {

        public Geometry {
            if (blades < 2 || blades > 8) throw new IllegalArgumentException("Blade count must be 2..8");
            // Negated comparisons make NaN inputs fail validation.
            if (!(radiusM > 0.0 && rootCutout >= 0.05 && rootCutout < 0.5))
                throw new IllegalArgumentException("Radius or root cutout out of range");
            if (!(rootChordM > 0.0 && tipChordM > 0.0)) throw new IllegalArgumentException("Chords must be positive");
            if (!(Math.abs(twistDeg) <= 30.0)) throw new IllegalArgumentException("Twist out of range");
            if (!(hingeOffset >= 0.0 && hingeOffset < rootCutout))
                throw new IllegalArgumentException("Hinge offset must be in [0, cutout)");
            if (!(bladeMassKg > 0.0 && flapSpringNmPerRad >= 0.0))
                throw new IllegalArgumentException("Blade mass must be positive, spring non-negative");
            Objects.requireNonNull(root, "root");
            Objects.requireNonNull(tip, "tip");
        }

        /** Chord at radial station {@code x} ∈ (cutout, 1). */
        public double chordAt(double x) {
            return rootChordM + (tipChordM - rootChordM) * (x - rootCutout) / (1.0 - rootCutout);
        }

        /** Disc solidity using the chord at 75% radius. */
        public double solidity() {
            return blades * chordAt(0.75) / (Math.PI * radiusM);
        }

        /** Swept disc area, m². */
        public double diskAreaM2() {
            return Math.PI * radiusM * radiusM;
        }

        /** Rigid-blade flap moment of inertia about the hinge, kg·m². */
        public double flapInertia() {
            double l = radiusM * (1.0 - hingeOffset);
            // Uniform rod about its end: m·l²/3, with l measured from the hinge.
            return bladeMassKg * l * l / 3.0;
        }

        /** Blade first mass moment about the hinge (0.5·m·l), kg·m. */
        public double flapMassMoment() {
            return bladeMassKg * radiusM * (1.0 - hingeOffset) / 2.0;
        }
    }

    /** Blade pitch inputs: collective and first-harmonic cyclic. */
    public record Controls(
            /** Collective blade pitch at the 0.75R reference station, radians. */
            double collective,
            /** Cyclic pitch amplitude on cos ψ, radians. */
            double cyclicCos,
            /** Cyclic pitch amplitude on sin ψ, radians. */
            double cyclicSin) {

        public static final Controls ZERO = new Controls(0.0, 0.0, 0.0);

        /**
         * Stick mixer: {@code longitudinal, lateral} are clamped to {@code [-1, 1]} and scaled by
         * {@code cyclicTravel}, the full cyclic travel. The lateral component flips sign for a
         * clockwise rotor.
         */
        public static Controls fromSticks(double collective, double longitudinal, double lateral,
                double cyclicTravel, boolean clockwise) {
            double lon = Math.clamp(longitudinal, -1.0, 1.0);
            double lat = Math.clamp(lateral, -1.0, 1.0);
            // Lateral stick drives cyclicCos and longitudinal drives cyclicSin, both negated.
            return new Controls(collective, -lat * cyclicTravel * (clockwise ? -1 : 1), -lon * cyclicTravel);
        }
    }

    /** Rotor persistent state threaded across evaluations. */
    public record State(
            /** Mean induced velocity, m/s. */
            double inducedMps,
            /** Coning and cyclic flapping β₀, β₁c, β₁s, radians. */
            double beta0, double beta1c, double beta1s) {
        public static final State START = new State(0.0, 0.0, 0.0, 0.0);
    }

    /** One evaluation's results plus the advanced state. */
    public record Loads(
            /** Rotor force at the hub, N. */
            Vec3d force,
            /** Hub moment with the yaw component zeroed, N·m. */
            Vec3d moment,
            /** Aerodynamic torque about the shaft, N·m. */
            double torqueNm,
            /** Thrust, the Y component of the rotor force, N. */
            double thrustN,
            /** Aerodynamic power = torque·ω, W. */
            double powerW,
            /** Thrust and power coefficients (CT, CP). */
            double ct, double cp,
            State next,
            /** Fraction of blade-element evaluations flagged as stalled, [0, 1]. */
            double stalledShare) {
    }

    private final Geometry g;
    private final SectionPolar rootPolar, tipPolar;
    private final double[] x = new double[STATIONS];      // radial station (fraction of R)
    private final double[] chord = new double[STATIONS];
    private final double[] weight = new double[STATIONS]; // root→tip blend weight
    private final double dx;
    private final double liftSlope; // mean section lift slope at Re 3e6, for the Lock number

    public HelicopterRotor(Geometry geometry) {
        g = Objects.requireNonNull(geometry, "geometry");
        rootPolar = SectionPolar.of(geometry.root());
        // Equal airfoils share one polar, and section() relies on that identity.
        tipPolar = geometry.root().equals(geometry.tip()) ? rootPolar : SectionPolar.of(geometry.tip());
        dx = (1.0 - geometry.rootCutout()) / STATIONS;
        for (int j = 0; j < STATIONS; j++) {
            // Stations sit at strip midpoints. For example, cutout 0.1 gives dx = 0.09 and
            // stations 0.145 … 0.955.
            x[j] = geometry.rootCutout() + (j + 0.5) * dx;
            chord[j] = geometry.chordAt(x[j]);
            // The blend weight runs from 0 at the cutout to 1 at the tip. At the midpoints it only
            // spans 0.05 … 0.95.
            weight[j] = (x[j] - geometry.rootCutout()) / (1.0 - geometry.rootCutout());
        }
        double s = 0.0;
        double re = 3.0e6;
        s += 0.5 * (rootPolar.liftSlope(re) + tipPolar.liftSlope(re));
        liftSlope = s;
    }

    public Geometry geometry() {
        return g;
    }

    /**
     * Lock number γ — ratio of aerodynamic to inertial flap moments:
     * {@code γ = ρ·a₀·c·R⁴/Iᵦ} with the blade-mean lift slope.
     */
    public double lockNumber(double density) {
        return density * liftSlope * g.chordAt(0.75) * Math.pow(g.radiusM(), 4) / g.flapInertia();
    }

    /**
     * ν_β² — flap frequency ratio squared: 1 plus the hinge-offset and hub-spring
     * contributions over the flap inertia.
     */
    public double flapFrequencySquared(double omega) {
        // ω² is floored so the spring term stays finite at ω = 0.
        double w2 = Math.max(omega * omega, 1e-6);
        return 1.0 + (g.hingeOffset() * g.radiusM() * g.flapMassMoment()
                + g.flapSpringNmPerRad() / w2) / g.flapInertia();
    }

    /**
     * Full evaluation: sector-wise blade elements → aggregated loads → inflow and flapping advance.
     *
     * @param hubVelocity body-frame velocity of the rotor hub, m/s
     * @param hubRate     body angular velocity, rad/s
     * @param omega       rotor spin speed, rad/s
     * @param previous    state from the previous evaluation, or {@code null} to start fresh
     * @param dt          seconds since the previous evaluation (≤ 0 ⇒ inflow jumps to its target)
     */
    public Loads loads(Vec3d hubVelocity, Vec3d hubRate, double omega, Wing.Air air,
            Controls controls, double heightM, State previous, double dt) {
        // Clockwise rotors are solved in a mirrored frame (Z flipped) and the loads mirrored back.
        boolean mirror = g.clockwise();
        // A mirror in Z flips the Z component of a velocity but the X and Y components of an
        // angular rate, because angular rate is an axial vector. The moment is mirrored back the
        // same way below.
        Vec3d u = mirror ? new Vec3d(hubVelocity.x(), hubVelocity.y(), -hubVelocity.z()) : hubVelocity;
        Vec3d w = mirror ? new Vec3d(-hubRate.x(), -hubRate.y(), hubRate.z()) : hubRate;
        // A negative ω is treated as 0.
        Loads l = solve(u, w, Math.max(omega, 0.0), air, controls, heightM,
                previous == null ? State.START : previous, dt);
        if (!mirror) return l;
        State n = l.next();
        return new Loads(new Vec3d(l.force().x(), l.force().y(), -l.force().z()),
                new Vec3d(-l.moment().x(), -l.moment().y(), l.moment().z()),
                l.torqueNm(), l.thrustN(), l.powerW(), l.ct(), l.cp(), n, l.stalledShare());
    }

    private Loads solve(Vec3d u, Vec3d rate, double omega, Wing.Air air, Controls c,
            double heightM, State s, double dt) {
        double R = g.radiusM(), A = g.diskAreaM2(), rho = air.densityKgM3();
        double om = Math.max(omega, 1e-3);
        double tipSpeed = om * R;
        double vh2 = u.x() * u.x() + u.z() * u.z(), vh = Math.sqrt(vh2);
        double vc = u.y();
        // With no edgewise speed the heading defaults to +X.
        double cn = vh > 1e-6 ? u.x() / vh : 1.0, sn = vh > 1e-6 ? -u.z() / vh : 0.0;
        double vi = Math.max(s.inducedMps(), 0.0);      // current mean inflow
        double lambda0 = (vc + vi) / tipSpeed;
        double muX = vh / tipSpeed;
        // Drees in-plane inflow shape factors.
        double chi = Math.atan2(muX, Math.max(lambda0, 1e-6));
        double muShape = Math.min(muX, DREES_MU_MAX);
        // kx divides by sin χ, so it is forced to 0 when χ ≤ 1e-3 (μ = 0, pure axial flow). There
        // the fore-aft inflow variation vanishes and only ky, which is also 0 at μ = 0, could act.
        double kx = chi > 1e-3 ? (4.0 / 3.0) * (1.0 - Math.cos(chi) - 1.8 * muShape * muShape) / Math.sin(chi) : 0.0;
        double ky = -2.0 * muShape;
        double ge = groundFactor(heightM, vh, vi);
        double ctGuess = previousCt(s, rho, A, tipSpeed);
        // Tip-loss station B = 1 − √(2·CT)/blades, floored at 0.9. For example, CT = 0.008 with 3
        // blades gives 1 − 0.126/3 ≈ 0.958.
        double tipLoss = Math.max(1.0 - Math.sqrt(2.0 * Math.max(ctGuess, 0.0)) / g.blades(), TIP_LOSS_MIN);
        double e = g.hingeOffset() * R;                // hinge location on the span
        double b0 = s.beta0(), b1c = s.beta1c(), b1s = s.beta1s();

        double[] force = new double[3], moment = new double[3];
        double torque = 0.0, m0 = 0, m1c = 0, m1s = 0;
        int stalled = 0, total = 0;
        // Each of the 12 sectors stands for blades/12 blades, so summing all sectors gives the
        // whole rotor. For example, 4 blades weights each sector by 1/3.
        double perAzimuth = g.blades() / (double) AZIMUTHS;
        for (int k = 0; k < AZIMUTHS; k++) {
            // Sector centres are at 15°, 45°, … 345°.
            double psi = 2 * Math.PI * (k + 0.5) / AZIMUTHS;
            double cp = Math.cos(psi), sp = Math.sin(psi);
            double beta = b0 + b1c * cp + b1s * sp;
            // This is dβ/dψ·Ω for β = β₀ + β₁c·cosψ + β₁s·sinψ.
            double dbeta = om * (-b1c * sp + b1s * cp);   // dβ/dt
            double cb = Math.cos(beta), sb = Math.sin(beta);
            // span direction, in-plane tangential, flapped span and blade normal — body frame, hub at
            // origin
            double[] er = {-cp, 0.0, sp}, t = {sp, 0.0, cp};
            double[] eb = {er[0] * cb, sb, er[2] * cb};
            double[] nf = {-er[0] * sb, cb, -er[2] * sb};
            // pitch: collective + cyclic about the 0.75R reference
            double theta0 = c.collective() + c.cyclicCos() * cp + c.cyclicSin() * sp;
            // These are the cos and sin of the azimuth measured from the edgewise velocity
            // heading, i.e. rel_rear and rel_side in the Drees field.
            double xiRel = Math.cos(psi) * cn + Math.sin(psi) * sn;
            double laRel = Math.sin(psi) * cn - Math.cos(psi) * sn;
            double[] blade = new double[3];
            double flap = 0.0;                                   // flap moment about the hinge at this azimuth
            for (int j = 0; j < STATIONS; j++) {
                double r = x[j] * R, arm = r - e;              // force arm about the hinge
                // The element lies at the hinge (e along er) plus arm along the flapped span.
                double[] p = {e * er[0] + arm * eb[0], arm * eb[1], e * er[2] + arm * eb[2]};
                double[] rot = {om * p[2], 0.0, -om * p[0]};       // omega x p (omega=+Y)
                double[] hr = cross(new double[] {rate.x(), rate.y(), rate.z()}, p);
                double induced = ge * vi * (1.0 + kx * x[j] * xiRel + ky * x[j] * laRel);
                // The relative wind is the negative of the element's velocity: hub translation,
                // body rotation, spin and flapping. The induced velocity then pushes it further
                // along −Y.
                double wx = -(u.x() + hr[0] + rot[0] + arm * dbeta * nf[0]);
                double wy = -(u.y() + hr[1] + rot[1] + arm * dbeta * nf[1]) - induced;
                double wz = -(u.z() + hr[2] + rot[2] + arm * dbeta * nf[2]);
                double ut = -(wx * t[0] + wy * t[1] + wz * t[2]);
                double up = wx * nf[0] + wy * nf[1] + wz * nf[2];
                double speed2 = ut * ut + up * up;
                // Near-zero relative wind is skipped before the division by speed. These elements
                // also do not count toward stalledShare.
                if (speed2 < 1e-12) continue;
                double speed = Math.sqrt(speed2);
                double pitch = theta0 + Math.toRadians(g.twistDeg()) * (x[j] - 0.75) / (1.0 - g.rootCutout());
                double alpha = pitch + Math.atan2(up, ut);               // total AoA vs wind axis
                double[] co = section(j, alpha, speed, air);          // CL, CD, confidence
                // Tip loss removes only lift; profile drag outboard of B is kept.
                double cl = (x[j] > tipLoss) ? 0.0 : co[0];               // tip-loss station
                if (co[2] < 0.7) stalled++;
                total++;
                // f is the unit drag direction along the relative wind. lift = f × eb is
                // perpendicular to both the wind and the flapped span.
                double[] f = {(-ut * t[0] + up * nf[0]) / speed, (-ut * t[1] + up * nf[1]) / speed,
                        (-ut * t[2] + up * nf[2]) / speed};
                double[] lift = cross(f, eb);
                // This is dynamic pressure times strip area: chord × dx·R.
                double q = 0.5 * rho * speed2 * chord[j] * dx * R;
                double[] df = {q * (cl * lift[0] + co[1] * f[0]),
                        q * (cl * lift[1] + co[1] * f[1]),
                        q * (cl * lift[2] + co[1] * f[2])};
                for (int i = 0; i < 3; i++) blade[i] += df[i];
                double[] pm = cross(p, df);
                // Aerodynamic drag gives a negative Y moment against the spin, so negating it
                // makes torque positive under a driving load.
                torque -= perAzimuth * pm[1];
                // flap moment about the hinge from the force normal to the flapped blade
                flap += arm * (df[0] * nf[0] + df[1] * nf[1] + df[2] * nf[2]);
            }
            for (int i = 0; i < 3; i++) force[i] += perAzimuth * blade[i];
            double[] hm = cross(new double[] {e * er[0], 0.0, e * er[2]}, blade);
            // The hub spring reacts β about the flap axis, which lies along t.
            double spring = g.flapSpringNmPerRad() * beta;  // hub restoring moment on β (τ·t)
            for (int i = 0; i < 3; i++) moment[i] += perAzimuth * (hm[i] - spring * t[i]);
            // These are first-harmonic Fourier coefficients of the per-blade hinge moment: the
            // mean, then 2/N·Σcosψ and 2/N·Σsinψ. They are not scaled by perAzimuth.
            m0 += flap / AZIMUTHS;
            m1c += 2.0 * flap * cp / AZIMUTHS;
            m1s += 2.0 * flap * sp / AZIMUTHS;
        }
        // Y is the shaft axis; the yaw reaction is carried by the torque, not the hub moment.
        double thrust = force[1];
        moment[1] = 0.0;
        // Uses om, floored at 1e-3, so ω = 0 still divides by a non-zero tip speed.
        double ct = thrust / (rho * A * tipSpeed * tipSpeed);

        // Axial momentum fixed point used only as the target of the inflow dynamics; in-plane
        // components enter through the Drees field above.
        double viTarget = inducedTarget(thrust, rho, A, vh, vc, vi);
        double vm = Math.sqrt(vh2 + (vc + vi) * (vc + vi));              // momentum-theory mean wake speed
        // Inflow time constant τ = 0.849·R/(4·vm), with vm floored at 0.5 m/s. For example, R = 5
        // m and vm = 10 m/s give τ ≈ 0.106 s.
        double tau = 0.849 * R / (4.0 * Math.max(vm, 0.5)); // inflow time constant
        // Implicit first-order lag. The gain dt/(τ+dt) stays in (0, 1) for any dt > 0, so large
        // steps cannot overshoot the target.
        double viNext = dt > 0.0 ? vi + (dt / (tau + dt)) * (viTarget - vi) : viTarget;
        State next;
        // Tests the raw ω, not om. At or below 1 rad/s flapping is reset to zero instead of
        // advanced.
        if (omega > 1.0) {       // flap dynamics only where the rotor is genuinely spinning
            double ib = g.flapInertia(), w2 = omega * omega, nu2 = flapFrequencySquared(omega), gamma = lockNumber(rho);
            // Residuals of the steady flap equations. The coning one subtracts blade weight times
            // the mass moment. The cyclic ones add the 2·p/Ω and 2·r/Ω body-rate terms.
            double r0 = nu2 * b0 - (m0 - 9.81 * g.flapMassMoment()) / (ib * w2); // gravity coning bias
            double r1c = (nu2 - 1.0) * b1c - m1c / (ib * w2) - 2.0 * rate.x() / omega;
            double r1s = (nu2 - 1.0) * b1s - m1s / (ib * w2) + 2.0 * rate.z() / omega;
            // cyclic pair solved as a 2x2 system coupled through γ/8
            double d = nu2 - 1.0, k8 = gamma / 8.0;
            double det = d * d + k8 * k8;
            // Flapping takes one full correction step per evaluation, independent of dt. The
            // coning step alone sets β₀ to its steady value for the current moment.
            double db0 = -r0 / nu2;
            // Solves d·Δ1c + k8·Δ1s = −r1c and −k8·Δ1c + d·Δ1s = −r1s in closed form. det = d² +
            // k8².
            double db1c = -(d * r1c - k8 * r1s) / det;
            double db1s = -(k8 * r1c + d * r1s) / det;
            next = new State(viNext, clampFlap(b0 + db0), clampFlap(b1c + db1c), clampFlap(b1s + db1s));
        } else {
            next = new State(viNext, 0.0, 0.0, 0.0);
        }
        // Raw ω is used here, so power and CP are exactly 0 at ω = 0 even though torque was
        // computed with the floored speed.
        double power = torque * omega;
        double cp = power / (rho * A * Math.pow(tipSpeed, 3.0));
        return new Loads(new Vec3d(force[0], force[1], force[2]),
                new Vec3d(moment[0], 0.0, moment[2]), torque, thrust, power,
                ct, cp, next, total == 0 ? 0.0 : (double) stalled / total);
    }

    /** Limits flap angles to ±0.5 rad. */
    private static double clampFlap(double b) {
        return Math.clamp(b, -0.5, 0.5);
    }

    /** Thrust coefficient estimated from the previous inflow (for tip loss). */
    private double previousCt(State s, double rho, double A, double tipSpeed) {
        double vi = Math.max(s.inducedMps(), 0.0);
        return 2.0 * vi * vi / (tipSpeed * tipSpeed); // momentum-theory CT at current inflow
    }

    /**
     * Cheeseman–Bennett-style ground effect factor on the induced velocity:
     * {@code 1 − k²/(1+(vh/vi)²)}, {@code k = R/(4z)} capped at 0.5; 0.75 at or below the ground.
     */
    private double groundFactor(double heightM, double vh, double vi) {
        // NaN or +∞ height means no ground effect, and −∞ counts as on the ground. For a finite
        // height, k = R/(4z). For example, R = 5 and z = 5 give 1 − 0.0625 = 0.9375 in hover. The
        // 0.5 cap makes 0.75 the hover floor for z ≤ R/2, matching the on-ground value.
        if (!Double.isFinite(heightM) || heightM <= 0.0) return heightM <= 0.0 ? 0.75 : 1.0;
        double k = Math.min(g.radiusM() / (4.0 * heightM), 0.5);
        // With negligible inflow the ratio is 0, giving the full hover effect.
        double ratio = vi > 1e-6 ? vh / vi : 0.0;
        return 1.0 - k * k / (1.0 + ratio * ratio);
    }

    /**
     * Axial momentum fixed point solved by Newton iteration and scaled by {@link #INDUCED_FACTOR};
     * in descent with {@code −2 < vc/v_hover < 0} it is blended with an empirical vortex-ring fit,
     * fading out with edgewise speed.
     */
    static double inducedTarget(double thrust, double rho, double A, double vh, double vc, double guess) {
        if (thrust <= 0.0 || rho <= 0.0) return 0.0;
        double hover = Math.sqrt(thrust / (2.0 * rho * A));
        // The state holds the scaled inflow, so INDUCED_FACTOR is divided out before
        // warm-starting.
        double v = Math.max(guess / INDUCED_FACTOR, 0.5 * hover);     // warm start from state
        for (int k = 0; k < 30; k++) {
            double m = Math.sqrt(vh * vh + (vc + v) * (vc + v));
            // Newton iteration on f(v) = v − T/(2ρA·√(vh² + (vc+v)²)).
            double f = v - thrust / (2.0 * rho * A * Math.max(m, 1e-6));
            double df = 1.0 + thrust / (2.0 * rho * A)
                    * (vc + v) / Math.pow(Math.max(m, 1e-6), 3);
            // The slope is floored at 0.2 so steps stay bounded where vc + v changes sign.
            double step = f / Math.max(df, 0.2);                      // under-relax near vi+vc = 0
            v = Math.max(v - step, 0.0);
            // Stops when the step falls below 1e-6 of the hover inflow, or after 30 iterations.
            if (Math.abs(step) < 1e-6 * hover) break;
        }
        v *= INDUCED_FACTOR;
        // vortex-ring correction for xr = vc/v_hover ∈ (−2, 0)
        double xr = vc / hover;
        if (xr < 0.0 && xr > -2.0) {
            // At xr = 0 this gives 1.15·v_hover, the same scale as INDUCED_FACTOR. At xr = −2 it
            // gives about 1.18·v_hover.
            double ring = hover * (1.15 - 1.125 * xr - 1.372 * xr * xr
                    - 1.718 * xr * xr * xr - 0.655 * xr * xr * xr * xr);
            // blend weight falls off with edgewise speed
            double w = Math.clamp(1.0 - vh / hover, 0.0, 1.0);
            v = w * ring + (1.0 - w) * v;
        }
        return v;
    }

    /**
     * Evaluation at a steady hub velocity with zero hub rate: iterates the inflow and flap state
     * until it settles (at most 400 steps).
     */
    public Loads trimmed(Vec3d hubVelocity, double omega, Wing.Air air, Controls controls, double heightM) {
        State s = State.START;
        Loads l = null;
        for (int k = 0; k < 400; k++) {
            // Fixed 0.05 s steps. The loop runs at least once, so l is never null.
            l = loads(hubVelocity, Vec3d.ZERO, omega, air, controls, heightM, s, 0.05);
            State n = l.next();
            // Inflow change is relative once |vi| > 1, otherwise absolute. Flap changes are
            // absolute radians.
            double change = Math.abs(n.inducedMps() - s.inducedMps()) / Math.max(1.0, Math.abs(n.inducedMps()))
                    + Math.abs(n.beta0() - s.beta0()) + Math.abs(n.beta1c() - s.beta1c())
                    + Math.abs(n.beta1s() - s.beta1s());
            s = n;
            if (change < 1e-7) break;
        }
        // The returned loads were computed from the state before the final update.
        return l;
    }

    /**
     * Section evaluation at station {@code j}: {@code [CL, CD, confidence]}, linearly blended
     * between root and tip polars (confidence takes the lower of the two).
     */
    private double[] section(int j, double alpha, double speed, Wing.Air air) {
        double re = air.densityKgM3() * speed * chord[j] / air.viscosityPaS();
        double mach = speed / air.soundMps();
        double[] a = rootPolar.coefficients(alpha, re, mach);
        // The polar's confidence is at index 3. When root and tip share one polar, the second
        // lookup is skipped.
        if (tipPolar == rootPolar) return new double[] {a[0], a[1], a[3]};
        double[] b = tipPolar.coefficients(alpha, re, mach);
        double t = weight[j];
        return new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]),
                Math.min(a[3], b[3])};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }
}
