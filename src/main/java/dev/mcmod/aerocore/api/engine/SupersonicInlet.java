package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.ConicalShock;
import dev.mcmod.aerocore.api.gasdynamics.NormalShock;
import dev.mcmod.aerocore.api.gasdynamics.ObliqueShock;

import java.util.Objects;

/**
 * A supersonic inlet turns the free stream to subsonic at the compressor face.
 * The critical operating point is where the shock system ends in a terminal
 * normal shock and the stream behind it is subsonic.
 *
 * <p>Recovery follows the shock train: successive oblique shocks off the
 * ramps, a normal shock when a ramp turns more than an attached shock can,
 * then a terminal normal shock if the flow is still supersonic.
 *
 * <p>Capture follows the same wedges: below the design Mach number the first
 * wave stands ahead of the lip and part of the free stream spills.
 */
public final class SupersonicInlet {

    /**
     * Specific-heat ratio used for every shock relation in this class.
     */
    private static final double G = 1.4;

    private SupersonicInlet() {}

    public enum Kind {
        /** A pitot nose: one normal shock ahead of the lip. */
        PITOT,
        /** Oblique ramps turning the flow through weak shocks. */
        RAMPS,
        /** A conical spike launching the first shock from the nose. */
        CONE
    }

    /**
     * @param designMach     the Mach number the geometry is set for (design Mach)
     * @param angles         ramp or cone-half angles, radians (ignored by pitot)
     * @param subsonicRecovery total-pressure recovery of the subsonic duct, in (0, 1]
     */
    public record Design(Kind kind, double designMach, double[] angles,
                         double subsonicRecovery) {
        public Design(Kind kind, double designMach, double[] angles, double subsonicRecovery) {
            Objects.requireNonNull(kind, "kind");
            // A null angle array becomes empty, which a pitot inlet accepts; cloning keeps later
            // edits to the caller's array out of the record.
            angles = angles == null ? new double[0] : angles.clone();
            // The negated comparisons also reject NaN, which would pass a plain "designMach < 1"
            // test.
            if (!(designMach >= 1.0) || !(subsonicRecovery > 0) || subsonicRecovery > 1)
                throw new IllegalArgumentException("Design Mach >= 1 and a recovery in (0, 1]");
            if (kind == Kind.CONE && angles.length != 1)
                throw new IllegalArgumentException("A spike has one half-angle");
            if (kind == Kind.RAMPS && angles.length < 1)
                throw new IllegalArgumentException("A ramp inlet has at least one ramp");
            // Every angle must lie strictly between 0 and 40 degrees; NaN fails both tests.
            for (double a : angles)
                if (!(a > 0) || !(a < Math.toRadians(40)))
                    throw new IllegalArgumentException("Ramp and cone angles in (0, 40) degrees");
            this.kind = kind;
            this.designMach = designMach;
            this.angles = angles;
            this.subsonicRecovery = subsonicRecovery;
        }
    }

    /** The operating point at one flight Mach number. */
    public record Critical(double recovery, double captureRatio, double terminalMach) {}

    /** The operating-point schedule over supersonic Mach numbers. */
    public record Table(Design design, double[] mach, double[] recovery,
                        double[] capture, double[] terminal) {

        /** Tabulate every 0.05 Mach from 1.0 to {@code maxMach}, at least to 1.5. */
        public static Table of(Design d, double maxMach) {
            // Mach numbers below 1.5 are raised to 1.5, so the shortest table has 0.5 / 0.05 + 1 =
            // 11 rows, from 1.00 to 1.50.
            int n = (int) Math.ceil((Math.max(1.5, maxMach) - 1.0) / 0.05) + 1;
            double[] m = new double[n], r = new double[n], c = new double[n], t = new double[n];
            for (int i = 0; i < n; i++) {
                // Each row's Mach is computed from its index rather than by adding 0.05 each time,
                // so rounding does not build up along the table.
                m[i] = 1.0 + 0.05 * i;
                // Row 0 is evaluated just above Mach 1, because critical() at exactly 1.0 takes
                // the subsonic branch and its NaN capture would spread into every interpolation in
                // the first interval.
                Critical x = critical(d, i == 0 ? 1.0001 : m[i]);
                r[i] = x.recovery();
                c[i] = x.captureRatio();
                t[i] = x.terminalMach();
            }
            return new Table(d, m, r, c, t);
        }

        /** Linear interpolation of the operating point at any supersonic Mach number. */
        public Critical at(double flightMach) {
            // At or below Mach 1 only the duct recovery applies, capture is undefined (NaN), and
            // the terminal Mach is the flight Mach.
            if (flightMach <= 1.0) return new Critical(design.subsonicRecovery(), Double.NaN, flightMach);
            // The index is capped just short of the last row, so i + 1 stays in range; past the
            // table's end the result holds at the last row.
            double x = Math.min((flightMach - 1) / 0.05, mach.length - 1.000001);
            int i = (int) x;
            double w = x - i;
            return new Critical(lerp(recovery[i], recovery[i + 1], w),
                    lerp(capture[i], capture[i + 1], w), lerp(terminal[i], terminal[i + 1], w));
        }
    }

    private static double lerp(double a, double b, double w) {
        return a + w * (b - a);
    }

    /**
     * The critical point: the shock train ending in a terminal normal shock.
     */
    public static Critical critical(Design d, double mach) {
        if (!(mach >= 0) || !Double.isFinite(mach))
            throw new IllegalArgumentException("Mach must be finite and nonnegative");
        // With no supersonic flow there are no shocks, so the duct recovery is the whole recovery.
        if (mach <= 1.0) return new Critical(d.subsonicRecovery(), Double.NaN, mach);

        double recovery = 1.0;
        double m = mach;
        switch (d.kind()) {
            case RAMPS -> {
                for (double a : d.angles()) {
                    // Once the flow is subsonic, the remaining ramps add no further shocks.
                    if (m <= 1.0) break;
                    double[] max = ObliqueShock.maxDeflection(m, G);
                    if (a > max[0]) {
                        // Beyond the limiting turn the shock detaches, a normal
                        // shock stands ahead of the lip, and the ramps have
                        // nothing left to do.
                        NormalShock n = NormalShock.of(m, G);
                        recovery *= n.totalPressureRatio();
                        m = n.machBehind();
                        break;
                    }
                    ObliqueShock s = ObliqueShock.of(m, a, G, false);
                    recovery *= s.totalPressureRatio();
                    // The Mach number behind this shock is the one ahead of the next ramp.
                    m = s.machBehind();
                }
            }
            case CONE -> {
                try {
                    // A spike has exactly one half-angle, which the constructor checks; the cone
                    // sees the free stream directly.
                    ConicalShock c = ConicalShock.of(mach, d.angles()[0], G);
                    recovery *= c.totalPressureRatio();
                    // The Mach number on the cone surface feeds the terminal shock below.
                    m = c.surfaceMach();
                } catch (IllegalArgumentException detached) {
                    // Past attachment the conical wave is gone and the head
                    // shock is a normal wave off the spike.
                    NormalShock n = NormalShock.of(mach, G);
                    recovery *= n.totalPressureRatio();
                    m = n.machBehind();
                }
            }
            // A pitot inlet reaches the terminal shock straight from the free stream.
            default -> {}
        }
        // The terminal normal shock; a pitot inlet has only this one.
        if (m > 1.0) recovery *= NormalShock.of(m, G).totalPressureRatio();
        // The reported terminal Mach is the Mach number ahead of the terminal shock; it is 1 or
        // below when no terminal shock stood.
        return new Critical(recovery * d.subsonicRecovery(),
                captureRatio(d, mach), m);
    }

    /**
     * The fraction of the free stream the inlet takes in. At or above its
     * design Mach, and always for a pitot inlet, capture is total; below the
     * design point the first wave stands off the lip and part of the stream
     * spills, and a detached wave is treated as a normal one.
     *
     * @return the captured fraction, in [0, 1]
     */
    public static double captureRatio(Design d, double mach) {
        // Design Mach is tested first, so a pitot inlet, which has no angles, never reaches the
        // angle lookup below.
        if (mach >= d.designMach() || d.kind() == Kind.PITOT) return 1.0;
        // Only the first ramp or the spike sets the first wave, so only the first angle matters
        // for capture.
        double theta = d.angles()[0];
        if (d.kind() == Kind.CONE) {
            double beta;
            try {
                beta = ConicalShock.of(mach, theta, G).waveAngle();
            } catch (IllegalArgumentException e) {
                // Detached: treated as a normal wave.
                double rn = wedge(Math.PI / 2,
                        ConicalShock.of(d.designMach(), theta, G).waveAngle(), theta);
                // The plane ratio is squared here as well, to stay consistent with the attached
                // cone case.
                return rn * rn;
            }
            double betaDesign = ConicalShock.of(d.designMach(), theta, G).waveAngle();
            // Axisymmetric capture goes with the square of the plane ratio.
            double r = wedge(beta, betaDesign, theta);
            return r * r;
        }
        double beta;
        try {
            beta = ObliqueShock.of(mach, theta, G, false).waveAngle();
        } catch (IllegalArgumentException e) {
            // Detached: treated as a normal wave.
            beta = Math.PI / 2;
        }
        double betaDesign = ObliqueShock.of(d.designMach(), theta, G, false).waveAngle();
        // A plane inlet's capture is the plane ratio itself, with no squaring.
        return wedge(beta, betaDesign, theta);
    }

    /**
     * The shock-shadow ratio, area is square to it for a cone wave: the
     * fraction of a plane free stream whose streamtubes pass inside a turn
     * of {@code theta} behind a shock at {@code beta}, measured downstream.
     */
    private static double wedge(double beta, double betaDesign, double theta) {
        double tb = Math.tan(beta);
        double tt = Math.tan(theta);
        double td = Math.tan(betaDesign);
        if (!Double.isFinite(tb)) return 1 - tt / td;  // a normal wave
        // When beta equals betaDesign the ratio is exactly 1. As beta approaches a normal wave it
        // tends to 1 - tan(theta)/tan(betaDesign). For example, tan(theta) = 0.2 and
        // tan(betaDesign) = 0.5 give 0.6. The result is clamped to [0, 1].
        return Math.clamp(tb * (1 - tt / td) / (tb - tt), 0, 1);
    }

    /**
     * The ramp-angle sequence whose oblique shocks all share one normal Mach
     * component, found by bisection on that component.
     *
     * @param designMach Mach in front of the ramps
     * @param ramps      number of ramps
     * @return the ramp angles, radians, first ramp outermost
     */
    public static double[] optimalRamps(double designMach, int ramps) {
        if (!(designMach > 1) || ramps < 1)
            throw new IllegalArgumentException("Design Mach > 1 and at least one ramp");
        // The bisection bracket on the shared normal Mach component runs from just above 1 (a weak
        // wave) up to the design Mach.
        double lo = 1 + 1e-9, hi = designMach;
        double[] angles = new double[ramps];
        // The loop stops after 200 halvings or once the bracket is narrower than 1e-12.
        for (int it = 0; it < 200 && hi - lo > 1e-12; it++) {
            double mn = 0.5 * (lo + hi);
            double m = designMach;
            boolean ok = true;
            for (int i = 0; i < ramps; i++) {
                // The component must stay below the local Mach number for asin to give a wave; if
                // it does not, this trial component is too high.
                if (m <= mn) { ok = false; break; }
                // This is the wave angle whose normal component, m sin(beta), equals mn.
                double beta = Math.asin(mn / m);
                angles[i] = ObliqueShock.deflection(m, beta, G);
                m = ObliqueShock.ofWaveAngle(m, beta, G).machBehind();
            }
            // If the whole chain works and the last Mach is still at least mn, the component can
            // rise; otherwise it must fall.
            if (ok && !(m < mn)) lo = mn; else hi = mn;
        }
        // The angles are rebuilt at the final midpoint, because the last trial may have been
        // rejected or stopped partway through the array.
        double mn = 0.5 * (lo + hi);
        double m = designMach;
        for (int i = 0; i < ramps; i++) {
            double beta = Math.asin(mn / m);
            angles[i] = ObliqueShock.deflection(m, beta, G);
            m = ObliqueShock.ofWaveAngle(m, beta, G).machBehind();
        }
        return angles;
    }
}
