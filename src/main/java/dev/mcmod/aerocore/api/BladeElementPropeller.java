/*
 * Turns a hydrodynamic pitch angle into thrust and torque coefficients for a propeller of unit
 * diameter. It splits the blade span into equal annuli and solves for each annulus's inflow angle.
 * The solver scans a residual for sign changes, bisects each bracket, and keeps the root nearest
 * the undisturbed flow angle. Section forces at that angle are summed into the totals. Angles
 * beyond ±pi/2 reuse the solution for the angle shifted by pi, and tabulate simply calls sample on
 * an even grid.
 */
package dev.mcmod.aerocore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A blade-element-momentum propeller model.
 *
 * <p>The inflow equations are solved on several radial annuli with Prandtl
 * hub and tip losses, using the configured section polar. Backing states are
 * obtained by mirroring the ahead solution.</p>
 */
public record BladeElementPropeller(
        int blades,
        double hubRatio,
        double chordRatio,
        double pitchRatio,
        AirfoilPolar section,
        int annuli) implements PropellerModel {

    /**
     * Ready-made section polar that callers may pass as the section component.
     */
    public static final AirfoilPolar THIN_SECTION =
            new SymmetricAirfoil(2.0 * Math.PI, Math.toRadians(12.0),
            Math.toRadians(10.0), 0.01, 1.0e12, 1.0);
    /**
     * Number of equal cells across (-pi/2, pi/2) that are scanned for sign changes. Samples sit at
     * cell midpoints, so with an even count phi is never exactly 0 or ±pi/2.
     */
    private static final int SCAN = 96;
    /**
     * Fifty halvings shrink a bracket of width pi/96 by 2^50, which is below double resolution for
     * these angles.
     */
    private static final int BISECTIONS = 50;

    /**
     * Because hub = hubRatio * 0.5, the hub radius stays below 0.25 against a tip radius of 0.5,
     * so every annulus has positive width.
     */
    public BladeElementPropeller {
        if (blades < 2 || blades > 12) {
            throw new IllegalArgumentException("Blade count must be 2..12");
        }
        if (!Double.isFinite(hubRatio) || hubRatio <= 0.0 || hubRatio >= 0.5) {
            throw new IllegalArgumentException("Hub ratio must be in (0, 0.5)");
        }
        if (!Double.isFinite(chordRatio) || chordRatio <= 0.0 || chordRatio > 1.0) {
            throw new IllegalArgumentException("Chord ratio must be in (0, 1]");
        }
        if (!Double.isFinite(pitchRatio) || pitchRatio <= 0.0 || pitchRatio > 3.0) {
            throw new IllegalArgumentException("Pitch ratio must be in (0, 3]");
        }
        Objects.requireNonNull(section, "section");
        if (annuli < 4 || annuli > 200) {
            throw new IllegalArgumentException("Annulus count must be 4..200");
        }
    }

    @Override
    public PropellerCoefficients sample(double beta) {
        if (!Double.isFinite(beta) || Math.abs(beta) > Math.PI) {
            throw new IllegalArgumentException("Hydrodynamic pitch angle must be in [-pi, pi]");
        }
        // For example, beta = 3pi/4 is evaluated as ahead(-pi/4) and then negated, so ahead only
        // ever sees angles in [-pi/2, pi/2].
        if (beta > Math.PI / 2.0) {
            return ahead(beta - Math.PI).negate();
        }
        if (beta < -Math.PI / 2.0) {
            return ahead(beta + Math.PI).negate();
        }
        return ahead(beta);
    }

    public PropellerTable tabulate(int points) {
        if (points < 3) {
            throw new IllegalArgumentException("Need at least three table points");
        }
        List<PropellerTable.Point> table = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // The last point is pinned to exactly pi to avoid rounding drift. With 5 points the
            // grid is -pi, -pi/2, 0, pi/2, pi.
            double beta = i == points - 1 ? Math.PI
                    : -Math.PI + 2.0 * Math.PI * i / (points - 1);
            table.add(new PropellerTable.Point(beta, sample(beta)));
        }
        return new PropellerTable(table);
    }

    private PropellerCoefficients ahead(double beta) {
        double advance = Math.sin(beta);
        // With these choices the section at 0.35 (70 percent of the 0.5 tip radius) moves at
        // cos(beta) while the axial speed is sin(beta). The resultant there therefore has unit
        // speed for every beta.
        double omega = 2.0 * Math.cos(beta) / 0.7;
        double tip = 0.5;
        double hub = hubRatio * tip;
        double width = (tip - hub) / annuli;
        double thrust = 0.0;
        double torque = 0.0;
        for (int i = 0; i < annuli; i++) {
            // Midpoint rule: each annulus is evaluated at its centre radius and weighted by its
            // width.
            double r = hub + (i + 0.5) * width;
            double[] load = annulus(r, advance, omega);
            thrust += load[0] * width;
            torque += load[1] * width;
        }
        // Equals 0.5 * pi * 0.5^2, the unit dynamic pressure times the disk area. Torque is
        // divided by the same value.
        double reference = Math.PI / 8.0;
        return new PropellerCoefficients(thrust / reference, torque / reference);
    }

    private double[] annulus(double r, double advance, double omega) {
        double tangential = omega * r;
        // Geometric blade angle, with pitchRatio taken as the advance per turn for the
        // unit-diameter blade.
        double pitch = Math.atan(pitchRatio / (2.0 * Math.PI * r));
        double solidity = blades * chordRatio / (2.0 * Math.PI * r);
        // At beta = ±pi/2 the rotation vanishes, so no solve is attempted.
        double phi = tangential > 1.0e-12
                ? inflowAngle(r, advance, tangential, pitch, solidity) : Double.NaN;
        double axial;
        double swirl;
        // Also reached when the scan finds no acceptable root; the undisturbed velocities are then
        // used without induction.
        if (Double.isNaN(phi)) {
            axial = advance;
            swirl = tangential;
            phi = Math.atan2(axial, swirl);
        } else {
            // k[1] reduces the rotational speed, and the axial speed follows from the solved
            // inflow angle.
            swirl = tangential / (1.0 + factors(phi, r, pitch, solidity)[1]);
            axial = swirl * Math.tan(phi);
        }
        AeroCoefficients c = section.sample(wrap(pitch - phi));
        double normal = c.lift() * Math.cos(phi) - c.drag() * Math.sin(phi);
        double tangent = c.lift() * Math.sin(phi) + c.drag() * Math.cos(phi);
        // Dynamic pressure of the local inflow times the total blade chord.
        double scale = 0.5 * (axial * axial + swirl * swirl)
                * blades * chordRatio;
        // Returns thrust and torque per unit radius; ahead multiplies these by the annulus width.
        return new double[] {scale * normal, scale * tangent * r};
    }

    private double inflowAngle(double r, double advance, double tangential,
            double pitch, double solidity) {
        // Angle of the flow with no induction; among several roots, the one closest to this wins.
        double target = Math.atan2(advance, tangential);
        double best = Double.NaN;
        double previous = Double.NaN;
        double previousPhi = 0.0;
        for (int i = 0; i < SCAN; i++) {
            double phi = -Math.PI / 2.0 + (i + 0.5) * Math.PI / SCAN;
            double value = residual(phi, r, advance, tangential, pitch, solidity);
            // A sign flip between neighbouring samples brackets a root. NaN samples break the
            // bracket.
            if (!Double.isNaN(previous) && !Double.isNaN(value)
                    && previous < 0.0 != value < 0.0) {
                double root = bisect(previousPhi, phi, previous,
                        r, advance, tangential, pitch, solidity);
                // bisect returns NaN for brackets it rejects, so those never replace a found root.
                if (!Double.isNaN(root) && (Double.isNaN(best)
                        || Math.abs(root - target) < Math.abs(best - target))) {
                    best = root;
                }
            }
            previous = value;
            previousPhi = phi;
        }
        return best;
    }

    private double bisect(double low, double high, double lowValue, double r,
            double advance, double tangential, double pitch, double solidity) {
        for (int i = 0; i < BISECTIONS; i++) {
            double middle = 0.5 * (low + high);
            double value = residual(middle, r, advance, tangential, pitch, solidity);
            if (Double.isNaN(value)) {
                return Double.NaN;
            }
            // Keeps the half whose ends still differ in sign.
            if (value < 0.0 == lowValue < 0.0) {
                low = middle;
                lowValue = value;
            } else {
                high = middle;
            }
        }
        double root = 0.5 * (low + high);
        double residual = residual(root, r, advance, tangential, pitch, solidity);
        // The tolerance scales with the flow speeds. A sign flip caused by a jump rather than a
        // zero leaves a large residual here and is rejected.
        return Math.abs(residual)
                <= 1.0e-7 * (tangential + Math.abs(advance)) ? root : Double.NaN;
    }

    private double residual(double phi, double r, double advance,
            double tangential, double pitch, double solidity) {
        double[] k = factors(phi, r, pitch, solidity);
        // The negated test also returns NaN when k[1] itself is NaN.
        if (!(1.0 + k[1] > 0.0)) {
            return Double.NaN;
        }
        return tangential / (1.0 + k[1]) * (Math.sin(phi) - k[0])
                - advance * Math.cos(phi);
    }

    private double[] factors(double phi, double r, double pitch, double solidity) {
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        // Keeps the divisions below finite and preserves the sign of phi.
        if (sin == 0.0) {
            sin = Math.copySign(1.0e-12, phi);
        }
        AeroCoefficients c = section.sample(wrap(pitch - phi));
        double normal = c.lift() * cos - c.drag() * sin;
        double tangent = c.lift() * sin + c.drag() * cos;
        double loss = loss(r, sin);
        // k[0] = sigma*Cn/(4F|sin phi|) and k[1] additionally divides by cos phi. Cos phi is
        // nonzero because callers keep phi strictly inside (-pi/2, pi/2).
        double denominator = 4.0 * loss * Math.abs(sin);
        return new double[] {
                solidity * normal / denominator,
                solidity * tangent / (denominator * cos)
        };
    }

    private double loss(double r, double sinPhi) {
        double tip = 0.5;
        double hub = hubRatio * tip;
        double s = Math.abs(sinPhi);
        // Prandtl factor 2/pi*acos(exp(-B*d/(2*r*|sin phi|))). It tends to 0 as r nears the tip
        // and to 1 for small |sin phi|.
        double tipLoss = (2.0 / Math.PI) * Math.acos(Math.exp(
                -blades * (tip - r) / (2.0 * r * s)));
        double hubLoss = (2.0 / Math.PI) * Math.acos(Math.exp(
                -blades * (r - hub) / (2.0 * hub * s)));
        // The floor keeps the denominator in factors away from zero near the tip.
        return Math.max(tipLoss * hubLoss, 1.0e-4);
    }

    private static double wrap(double angle) {
        // IEEEremainder maps into [-pi, pi], and the clamp guards the edges against rounding. For
        // example, 3pi/2 becomes -pi/2.
        double wrapped = Math.IEEEremainder(angle, 2.0 * Math.PI);
        return Math.clamp(wrapped, -Math.PI, Math.PI);
    }
}
