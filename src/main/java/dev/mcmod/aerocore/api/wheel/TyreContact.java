package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.GroundContact;

/**
 * Transient tire-ground contact: longitudinal and lateral carcass deflections relax
 * toward the patch slip over the relaxation lengths, and the forces come from the
 * steady-state curve ({@link Tyre#curve}) at the resulting slip. Below
 * {@link #LOW_SPEED} a damping force against the slip velocity fades in, since the
 * relaxation alone loses its damping near standstill.
 *
 * <p>Pure functions of their arguments: the caller carries the carcass deflection
 * state between steps.
 */
public final class TyreContact {

    /** Speed [m/s] below which the low-speed damping fades in. */
    public static final double LOW_SPEED = 3.0;
    /** Damping ratio of the low-speed damping. */
    public static final double LOW_DAMPING = 0.7;
    /** Bound on the combined normalized carcass deflection. */
    public static final double MAX_SLIP = 1.2;
    private static final double G = 9.80665;

    private TyreContact() {}

    /**
     * One relaxation step for a single contact patch.
     *
     * @param longitudinalN   force along the motion heading [N] (drive +, brake −)
     * @param lateralN        force toward +lateral [N]
     * @param aligningNm      self-aligning moment about up [N·m], trail-modulated
     * @param longitudinalPerMps ∂Fx/∂v at the solved state (feeds the implicit
     *                        longitudinal relaxation in the chassis solve)
     * @param lateralPerMps   ∂Fy/∂v at the solved state
     * @param rollingResistanceN rolling + compaction resistance [N]
     * @param peakFriction    ground peak coefficient
     * @param slipX           patch longitudinal slip after the carcass bounds
     * @param slipY           patch lateral slip after the carcass bounds
     */
    public record Step(double longitudinalN, double lateralN, double aligningNm,
                       double longitudinalPerMps, double lateralPerMps,
                       double rollingResistanceN, double peakFriction,
                       double slipX, double slipY) {}

    /**
     * One implicit Euler step of the carcass deflection. Below {@link #LOW_SPEED} a
     * damping force 2·ζ·√(k/σ·m), with m = Fz/g, fades in against the slip velocity.
     *
     * @param u,v            carcass deflection (x along the motion, y lateral) [m]
     * @param vx,vy          wheel frame velocity at the patch [m/s]
     * @param rollingMps     skin velocity of the rolling tire [m/s]
     * @param dt             implicit Euler step [s]
     */
    public static Step step(Tyre tyre, GroundContact.Surface surface, double loadN,
                            double vx, double vy, double rollingMps, double camberRad,
                            double u, double v, double dt) {
        // Zero, negative or NaN load yields an all-zero step.
        if (!(loadN > 0)) return new Step(0, 0, 0, 0, 0, 0, 0, 0, 0);
        double sigmaX = tyre.longitudinalRelaxationM(loadN);
        double sigmaY = tyre.lateralRelaxationM(loadN);
        // Only the longitudinal speed sets the decay, so pure sideways sliding relaxes nothing.
        double speed = Math.abs(vx);
        // Implicit relaxation: the deflection advances with the patch slip velocity and
        // the speed-dependent decay becomes a division.
        double uPrev = u - dt * (vx - rollingMps);
        double vPrev = v - dt * vy;
        // The denominators are at least 1, so the decay never overshoots for any dt; at standstill
        // the deflection just integrates the slip velocity.
        double denX = 1.0 + dt * speed / sigmaX;
        double denY = 1.0 + dt * speed / sigmaY;
        double[] bounded = bound(sigmaX, sigmaY, uPrev / denX, vPrev / denY);
        u = bounded[0]; v = bounded[1];
        double kappa = u / sigmaX;  // longitudinal slip ratio
        double alpha = v / sigmaY;  // sideslip angle
        Tyre.Curve curve = tyre.curve(surface, loadN, speed);
        double[] f = curve.forces(kappa, alpha + 0.12 * camberRad);
        double[] jb = curve.slopes(kappa, alpha + 0.12 * camberRad);
        // The cosine fade is 1 at standstill, 0.5 at 1.5 m/s and 0 from LOW_SPEED up, with zero
        // slope at both ends.
        double fade = speed < LOW_SPEED ? 0.5 * (1.0 + Math.cos(Math.PI * speed / LOW_SPEED)) : 0.0;
        double mass = loadN / G;
        double damX = fade * 2.0 * LOW_DAMPING * Math.sqrt(tyre.slipStiffness(loadN) / sigmaX * mass);
        double damY = fade * 2.0 * LOW_DAMPING * Math.sqrt(tyre.corneringStiffness(loadN) / sigmaY * mass);
        double fx = f[0] - damX * (vx - rollingMps);
        double fy = f[1] - damY * vy;
        // Force sensitivity to the slip velocity; the negative post-peak slope is
        // clamped to zero.
        double kappaFactor = Math.max(jb[0], 0.0) / sigmaX;
        double alphaFactor = Math.max(jb[1], 0.0) / sigmaY;
        // These are magnitudes of ∂F/∂v. A rise in vx lowers u by dt/denX per m/s, and the damping
        // adds its share directly.
        double vxBound = kappaFactor * dt / denX + damX;
        double vyBound = alphaFactor * dt / denY + damY;
        double limit = curve.mu * loadN;
        double resultant = Math.hypot(fx, fy);
        // The curve alone never exceeds µFz, so only the damping can push the resultant past the
        // friction circle.
        if (resultant > limit) {
            double s = limit / resultant;
            fx *= s; fy *= s;
            // Sliding on the friction circle: the force no longer responds to slip velocity.
            vxBound = 0;
            vyBound = 0;
        }
        double nx = kappa / curve.peakX;
        double ny = (alpha + 0.12 * camberRad) / curve.peakY;
        double n = Math.hypot(nx, ny);
        double trail = tyre.contactLengthM(loadN) / 6.0 * Math.max(0.0, 1.0 - n / 1.5);
        // The reported slips leave out the camber shift.
        return new Step(fx, fy, -trail * fy, vxBound, vyBound,
                tyre.rollingResistanceN(surface, loadN, vx), curve.mu, kappa, alpha);
    }

    /**
     * Advances the carcass deflections {u, v} by one step, as {@link #step} does.
     */
    public static double[] deflections(Tyre tyre, double loadN, double vx, double vy,
                                       double rollingMps, double u, double v, double dt) {
        // This must match step's update exactly, or the carried deflection drifts from the one
        // that produced the forces.
        if (!(loadN > 0)) return new double[]{0, 0};
        double sigmaX = tyre.longitudinalRelaxationM(loadN);
        double sigmaY = tyre.lateralRelaxationM(loadN);
        var speed = Math.abs(vx);
        double uPrev = u - dt * (vx - rollingMps);
        double vPrev = v - dt * vy;
        double nu = uPrev / (1.0 + dt * speed / sigmaX);
        double nv = vPrev / (1.0 + dt * speed / sigmaY);
        return bound(sigmaX, sigmaY, nu, nv);
    }

    /**
     * Scales the deflection so the combined normalized slip stays within {@link #MAX_SLIP}.
     */
    private static double[] bound(double sigmaX, double sigmaY, double u, double v) {
        // σ is always positive because the relaxation length is floored at a tenth of the radius.
        double s = Math.hypot(u / sigmaX, v / sigmaY);
        if (s <= MAX_SLIP) return new double[]{u, v};
        // Uniform scaling keeps the slip direction; s = 2.4 halves both deflections.
        double k = MAX_SLIP / s;
        return new double[]{u * k, v * k};
    }
}
