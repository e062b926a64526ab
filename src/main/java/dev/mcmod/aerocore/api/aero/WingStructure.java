package dev.mcmod.aerocore.api.aero;

import java.util.Objects;

/**
 * Analytic spar-box sizing of a wing: spar caps take the bending moment, the
 * two webs take the shear, and the skin and ribs are massed from the section
 * geometry. Also integrates the tip deflection of the box.
 */
public final class WingStructure {

    /** Spanwise stations of the integration. */
    public static final int STATIONS = 40;

    private WingStructure() {
    }

    /** The box: spar stations as chord fractions and the wall stock. */
    public record Box(
        double frontSpar,
        double rearSpar,
        double capThicknessM,
        double webThicknessM,
        double tipTaper,
        double skinThicknessM,
        double ribSpacingM,
        double ribThicknessM) {

        public Box {
            // The negated test also rejects NaN. A gap above 0.1 chord keeps the box width
            // positive, so the cap area in the stress division is never zero.
            if (!(frontSpar >= 0.05 && rearSpar <= 0.85 && rearSpar > frontSpar + 0.1)) {
                throw new IllegalArgumentException("Spar stations out of range");
            }
            if (!(capThicknessM > 0.0 && webThicknessM > 0.0
                && skinThicknessM > 0.0 && ribThicknessM > 0.0)) {
                throw new IllegalArgumentException("Thicknesses must be positive");
            }
            // A taper in (0, 1] scales the walls linearly from full stock at the root to tipTaper
            // at the tip, so they never reach zero thickness. Rib spacing divides the rib mass.
            if (!(tipTaper > 0.0 && tipTaper <= 1.0) || !(ribSpacingM > 0.05)) {
                throw new IllegalArgumentException("Taper or rib spacing out of range");
            }
        }
    }

    /** The stock: box density and modulus, and the skin density, which also
     *  prices the ribs. */
    public record Materials(double boxDensity, double boxModulusPa, double skinDensity) {

    }

    /**
     * What the walls must carry, and what carrying it weighs.
     *
     * @param rootShearN        root shear of one half
     * @param rootMomentNm      root bending moment of one half
     * @param capStressPa       worst spar-cap normal stress
     * @param capStressAt       spanwise station of the worst cap (0 root, 1 tip)
     * @param webShearPa        worst web shear stress
     * @param webShearAt        spanwise station of the worst web
     * @param capsKg            both caps, both halves when mirrored
     * @param websKg            both webs, both halves when mirrored
     * @param skinKg            skin outside the box, both halves when mirrored
     * @param ribsKg            every rib, both halves when mirrored
     * @param tipDeflectionM    tip deflection of one half
     */
    public record Result(
        double rootShearN,
        double rootMomentNm,
        double capStressPa,
        double capStressAt,
        double webShearPa,
        double webShearAt,
        double capsKg,
        double websKg,
        double skinKg,
        double ribsKg,
        double tipDeflectionM) {

        /** Total structural mass. */
        public double massKg() {
            return capsKg + websKg + skinKg + ribsKg;
        }
    }

    /**
     * Size the box to the lift. The spanwise load is the average of a
     * chord-proportional and an elliptic distribution of the half-wing lift.
     * Box depth is 0.9 of the local section thickness; the webs carry the
     * shear, the caps the moment; ribs cross the span at the given pitch.
     *
     * @param planform the wing planform
     * @param rootThickness  relative section thickness at the root
     * @param tipThickness   relative section thickness at the tip
     * @param box            the box being judged
     * @param materials      the stock
     * @param liftN          total lift; negative clamps to zero
     */
    public static Result analyze(
        Wing.Planform planform,
        double rootThickness,
        double tipThickness,
        Box box,
        Materials materials,
        double liftN) {
        Objects.requireNonNull(planform, "planform");
        Objects.requireNonNull(box, "box");
        Objects.requireNonNull(materials, "materials");
        double semiSpan = planform.semiSpanM();
        // Loads are worked per half, so each half of a mirrored wing takes half the lift. The
        // masses are doubled again at the end.
        double fraction = planform.mirrored() ? 0.5 : 1.0;
        double totalLift = fraction * Math.max(liftN, 0.0);
        // Both distributions integrate to totalLift over the half span. The chord term does so
        // through the trapezoid area, and the ellipse because sqrt(1 - eta^2) integrates to pi/4
        // over 0..1.
        double semiArea = semiSpan * (planform.rootChordM() + planform.tipChordM()) / 2.0;
        int n = STATIONS;
        double dy = semiSpan / n;
        double[] y = new double[n];
        double[] load = new double[n];
        double[] localChord = new double[n];
        double[] localThickness = new double[n];
        for (int i = 0; i < n; i++) {
            // Stations sit at midpoints, so eta stays below one. With 40 stations over 10 m, dy is
            // 0.25 and y runs from 0.125 to 9.875.
            y[i] = (i + 0.5) * dy;
            double eta = y[i] / semiSpan;
            localChord[i] = planform.rootChordM() + (planform.tipChordM() - planform.rootChordM()) * eta;
            localThickness[i] = rootThickness + (tipThickness - rootThickness) * eta;
            double chordLoad = totalLift * localChord[i] / semiArea;
            double ellipse = 4.0 * totalLift / (Math.PI * semiSpan)
                * Math.sqrt(Math.max(0.0, 1.0 - eta * eta));
            load[i] = 0.5 * (chordLoad + ellipse);
        }
        // Shear and bending moment, integrated inward from the tip.
        double[] shear = new double[n];
        double[] moment = new double[n];
        double runningShear = 0.0;
        double runningMoment = 0.0;
        for (int i = n - 1; i >= 0; i--) {
            double force = load[i] * dy;
            // The moment takes the outboard shear over a full station and this station's force
            // over half a station. It must therefore be updated before the shear.
            runningMoment += runningShear * dy + force * dy / 2.0;
            runningShear += force;
            shear[i] = runningShear;
            moment[i] = runningMoment;
        }
        double worstCapStress = 0.0;
        double worstCapAt = 0.0;
        double worstWebShear = 0.0;
        double worstWebAt = 0.0;
        double capsMass = 0.0;
        double websMass = 0.0;
        double skinMass = 0.0;
        double ribsMass = 0.0;
        // Box depth per station, kept for the deflection integral.
        double[] averageDepth = new double[n];
        for (int i = 0; i < n; i++) {
            // frac is i/n, the inboard edge of the station, so reported locations run from 0 to
            // 0.975 and never reach the tip.
            double frac = (double) i / n;
            double taper = 1.0 + (box.tipTaper() - 1.0) * frac;
            double boxDepth = 0.9 * localThickness[i] * localChord[i];
            double boxWidth = (box.rearSpar() - box.frontSpar()) * localChord[i];
            double capThickness = box.capThicknessM() * taper;
            double webThickness = box.webThicknessM() * taper;
            double capArea = boxWidth * capThickness;
            // The two caps form a couple with an arm of boxDepth, each carrying moment / boxDepth.
            double capStress = moment[i] / (capArea * boxDepth);
            // The front and rear webs share the shear.
            double webStress = shear[i] / (2.0 * boxDepth * webThickness);
            // The strict comparison keeps the most inboard of equal peaks. With zero lift, both
            // locations stay at the root.
            if (capStress > worstCapStress) {
                worstCapStress = capStress;
                worstCapAt = frac;
            }
            if (webStress > worstWebShear) {
                worstWebShear = webStress;
                worstWebAt = frac;
            }
            averageDepth[i] = boxDepth;
            // Upper and lower caps.
            capsMass += 2.0 * capArea * dy * materials.boxDensity();
            websMass += 2.0 * boxDepth * webThickness * dy * materials.boxDensity();
            // The box width counts twice, top and bottom, because the caps cover it. The floor
            // keeps skin mass non-negative.
            double wetPerimeter = 2.04 * localChord[i] * Math.sqrt(1.0 + 2.0 * localThickness[i] * localThickness[i]);
            skinMass += Math.max(0.0, wetPerimeter - 2.0 * boxWidth) * box.skinThicknessM()
                * dy * materials.skinDensity();
            // dy / ribSpacing is the rib count per station; for example, 0.25 / 0.5 gives half a
            // rib.
            ribsMass += 0.685 * localThickness[i] * localChord[i] * localChord[i]
                * box.ribThicknessM() * materials.skinDensity() * dy / box.ribSpacingM();
        }
        // Double integral for the tip: slope from the curvature, deflection from
        // the slope.
        double slope = 0.0;
        double deflection = 0.0;
        for (int i = 0; i < n; i++) {
            double frac = (double) i / n;
            double taper = 1.0 + (box.tipTaper() - 1.0) * frac;
            double boxDepth = averageDepth[i];
            double boxWidth = (box.rearSpar() - box.frontSpar()) * localChord[i];
            double capArea = boxWidth * (box.capThicknessM() * taper);
            // Two caps sit at half the depth from the axis: 2 * A * (h/2)^2 = A * h^2 / 2.
            double equivalentEI = materials.boxModulusPa() * capArea * boxDepth * boxDepth / 2.0;
            double curvature = moment[i] / equivalentEI;
            // Euler steps start from a clamped root with zero slope. The slope is advanced first,
            // so deflection uses the slope at the outboard end of the station.
            slope += curvature * dy;
            deflection += slope * dy;
        }
        // Only the masses are doubled. Root loads, stresses and deflection stay per half.
        double multiplier = planform.mirrored() ? 2.0 : 1.0;
        return new Result(
            shear[0],
            moment[0],
            worstCapStress,
            worstCapAt,
            worstWebShear,
            worstWebAt,
            multiplier * capsMass,
            multiplier * websMass,
            multiplier * skinMass,
            multiplier * ribsMass,
            deflection
        );
    }
}
