package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.AeroCoefficients;
import dev.mcmod.aerocore.api.AirfoilPolar;
import dev.mcmod.aerocore.api.FlowConditions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An analysed airfoil: a whole polar carpet over angle of attack, Reynolds
 * number and Mach number, flap sweeps included, evaluated with
 * interpolation only.
 *
 * <p>
 * The shape is analysed once over a grid of angles and Reynolds numbers;
 * queries interpolate the tables. Results are cached per airfoil.
 *
 * <p>
 * Compressibility enters through a Prandtl-Glauert correction of the
 * attached lift, an earlier onset of separation once the pressure peak
 * reaches the sonic level {@link #SONIC_PEAK}, transonic wave drag past
 * the critical Mach number, and a blend into linearised supersonic
 * coefficients above Mach 0.95.
 */
public final class SectionPolar implements AirfoilPolar {

    /** Reynolds breakpoints of the tabulation. */
    public static final double[] REYNOLDS = {
            50e3, 100e3, 200e3, 500e3, 1e6, 2e6, 5e6, 1e7, 3e7
    };
    /**
     * This is used wherever a Reynolds number is not finite.
     */
    public static final double DEFAULT_REYNOLDS = 3e6;
    /** Angle of attack tabulated either side of zero. */
    public static final int RANGE_DEG = 32;
    /** Analysed data is blended into the flat plate from here up to {@link #RANGE_DEG}. */
    public static final int BLEND_DEG = 26;
    public static final double SONIC_PEAK = 1.35;
    public static final double LOCK = 20.0;
    /** Ratio of specific heats of air. */
    private static final double GAMMA = 1.4;

    private static final double STEP = Math.toRadians(1);
    private static final double MACH_STEP = 0.05;
    /**
     * This gives 21 Mach samples, 0 to 1.0 in steps of 0.05.
     */
    private static final int MACHS = (int) Math.round(1 / MACH_STEP) + 1;
    /** Maximum number of airfoils cached at once. */
    private static final int CACHE = 128;

    /**
     * Access order plus removeEldestEntry makes this an LRU of at most CACHE entries. Get reorders
     * entries in access-order mode, so every access must hold the POLARS lock.
     */
    private static final Map<Airfoil, SectionPolar> POLARS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Airfoil, SectionPolar> e) {
            return size() > CACHE;
        }
    };

    private final Airfoil airfoil;
    private final double thickness;

    // Tabulations, angle index i at (i - RANGE_DEG) * STEP.
    private final int na = 2 * RANGE_DEG + 1;
    private final double[] clInv = new double[na];
    private final double[] cmInv = new double[na];
    private final double[] cpMin = new double[na];
    /** Critical Mach at this angle from the inviscid pressure peak. */
    private final double[] mcr = new double[na];
    /** Trailing-edge separation fraction, per Reynolds number then angle. */
    private final double[][] sep = new double[REYNOLDS.length][na];
    /** Drag left after removing the pressure drag, per Reynolds number then angle. */
    private final double[][] friction = new double[REYNOLDS.length][na];
    /** Viscous lift-slope factor per Reynolds number. */
    private final double[] kv = new double[REYNOLDS.length];
    /** Angle from zero lift up to maximum lift, per Reynolds number. */
    private final double[] stallUp = new double[REYNOLDS.length];
    /** Angle from zero lift down to minimum lift, per Reynolds number. */
    private final double[] stallDown = new double[REYNOLDS.length];

    private final double[] clMax = new double[REYNOLDS.length];
    private final double[] clMin = new double[REYNOLDS.length];
    private final double[] cd0 = new double[REYNOLDS.length];
    private final double alpha0;
    /** Per side (0 upper, 1 lower), per free-stream Mach
        {@code j * MACH_STEP} (index 0 unused): the reciprocal of the
        angle from zero lift at which the peak local speed reaches
        {@code SONIC_PEAK / mach}, interpolated between the two samples
        that straddle it (zero if it is never reached). */
    private final double[][] sonic = new double[2][MACHS];

    public static SectionPolar of(Airfoil airfoil) {
        Objects.requireNonNull(airfoil, "airfoil");
        synchronized (POLARS) {
            SectionPolar cached = POLARS.get(airfoil);
            if (cached != null)
                return cached;
        }
        // The analysis runs outside the lock so other lookups are not blocked. Two threads may
        // both build; putIfAbsent keeps the first, and both callers get that one instance.
        SectionPolar built = new SectionPolar(airfoil);
        synchronized (POLARS) {
            SectionPolar existing = POLARS.putIfAbsent(airfoil, built);
            return existing != null ? existing : built;
        }
    }

    private SectionPolar(Airfoil airfoil) {
        this.airfoil = airfoil;
        thickness = airfoil.thickness();

        AirfoilAnalysis analysis = new AirfoilAnalysis(airfoil);
        double[][] cl = new double[REYNOLDS.length][na];
        double[][] cd = new double[REYNOLDS.length][na];
        for (int i = 0; i < na; i++) {
            AirfoilAnalysis.Inviscid inv = analysis.inviscid(angle(i));
            clInv[i] = inv.clInviscid;
            cmInv[i] = inv.moment;
            cpMin[i] = inv.cpMin();
            mcr[i] = criticalMach(cpMin[i]);
            for (int r = 0; r < REYNOLDS.length; r++) {
                AirfoilAnalysis.Point p = inv.at(REYNOLDS[r]);
                sep[r][i] = p.separation();
                cl[r][i] = p.cl();
                cd[r][i] = p.cd();
                double ca = Math.cos(p.alpha());
                double sa = Math.sin(p.alpha());
                // Friction is stored as total drag minus the separated-flow pressure drag, floored
                // at 1e-4. analysed() adds the pressure drag back at the query's separation, so
                // pressureDrag and the force build-up in analysed() must keep the same formulas.
                friction[r][i] = Math.max(1e-4, p.cd()
                        - pressureDrag(p.attachedCl(), p.separation(), p.alpha(), ca, sa));
            }
        }

        // Zero-lift angle: the crossing of the inviscid lift.
        double z = 0;
        for (int i = 0; i < na - 1; i++)
            if (clInv[i] <= 0 && clInv[i + 1] > 0) {
                // Linear interpolation between the straddling samples. Without any upward
                // crossing, alpha0 stays zero.
                z = angle(i) + STEP * (-clInv[i]) / (clInv[i + 1] - clInv[i]);
                break;
            }
        alpha0 = z;

        for (int r = 0; r < REYNOLDS.length; r++) {
            kv[r] = AirfoilAnalysis.viscousFactor(thickness, REYNOLDS[r]);
            int up = 0, down = 0;
            double best = -1e9, worst = 1e9, least = 1e9;
            for (int i = 0; i < na; i++) {
                // Mostly separated samples are excluded from the maximum, the minimum and the
                // minimum drag alike.
                if (sep[r][i] < 0.3)
                    continue;       // mostly separated: not a candidate for the lift peak
                if (angle(i) >= alpha0 && cl[r][i] > best) {
                    best = cl[r][i];
                    up = i;
                }
                if (angle(i) <= alpha0 && cl[r][i] < worst) {
                    worst = cl[r][i];
                    down = i;
                }
                least = Math.min(least, cd[r][i]);
            }
            clMax[r] = best;
            clMin[r] = worst;
            cd0[r] = least;
            // The one-degree floor keeps the stall distances positive for the kappa product.
            stallUp[r] = Math.max(STEP, angle(up) - alpha0);
            stallDown[r] = Math.max(STEP, alpha0 - angle(down));
        }

        // For each side and Mach number, the angle from zero lift at which
        // the peak local speed reaches SONIC_PEAK / mach, stored as its
        // reciprocal.
        for (int side = 0; side < 2; side++)
            for (int m = 1; m < MACHS; m++) {
                double mach = m * MACH_STEP;
                double need = SONIC_PEAK / mach;
                double found = 0;
                // Start is the fractional index of alpha0. The upper side begins at the first
                // sample above it (i0 + 1), the lower side at i0, and each walks outward.
                double start = (alpha0 - angle(0)) / STEP; // axis index start
                int i0 = (int) Math.floor(start);
                for (int k = 0; k < na; k++) {              // walk outward from alpha0
                    int i = side == 0 ? i0 + 1 + k : i0 - k;
                    if (i < 0 || i >= na)
                        break;
                    // Sqrt(1 - Cp) is the incompressible peak-to-free-stream speed ratio. At Mach
                    // 0.5, need is 2.7, so this triggers once cpMin is at or below 1 - 7.29 =
                    // -6.29.
                    if (Math.sqrt(1 - cpMin[i]) >= need) {
                        int j = side == 0 ? i - 1 : i + 1;
                        double a = angle(i); // kept when there is no neighbour to interpolate with
                        if (j >= 0 && j < na) {
                            double vi = Math.sqrt(1 - cpMin[i]);
                            double vj = Math.sqrt(1 - cpMin[j]);
                            // This is a linear inverse interpolation against the inner neighbour
                            // for the angle where the speed equals need. Equal speeds keep the
                            // sample angle, which avoids dividing by zero.
                            a = vi == vj ? a
                                    : angle(j)
                                            + (angle(i) - angle(j)) * (need - vj)
                                                    / (vi - vj);
                        }
                        // The 0.25 * STEP floor caps the reciprocal at about 229 per radian when
                        // the sonic angle sits on alpha0.
                        found = 1 / Math.max(Math.abs(a - alpha0), 0.25 * STEP);
                        break;
                    }
                }
                // This stays zero when the level is never reached, so kappa then stays one.
                sonic[side][m] = found;
            }
    }

    private static double angle(int i) {
        return (i - RANGE_DEG) * STEP;
    }

    /**
     * Pressure drag of the Kirchhoff separated-flow model at separation
     * fraction {@code f}.
     */
    private static double pressureDrag(double attachedCl, double f, double alpha, double ca, double sa) {
        double factor = Math.pow((1 + Math.sqrt(f)) / 2, 2);
        double cn = attachedCl * ca * factor;
        double cc = attachedCl * sa * Math.sqrt(f);
        double plate = (1 - f) * AirfoilAnalysis.flatPlateNormal(alpha);
        if (plate > Math.abs(cn))
            cn = Math.copySign(plate, cn == 0 ? alpha : cn);
        return Math.max(0, cn * sa - cc * ca);
    }

    /**
     * Critical Mach number from a minimum pressure coefficient:
     * Karman-Tsien compressibility correction compared with the sonic
     * pressure coefficient, bisected since the correction has no closed
     * inverse. Returns 1 when there is no suction peak.
     */
    public static double criticalMach(double cpMin) {
        if (cpMin >= -1e-6)
            return 1.0;
        double lo = 0.01, hi = 0.999;
        // Sixty halvings of the 0.989 wide bracket leave an interval far below double resolution.
        // The result always lies in [0.01, 0.999].
        for (int k = 0; k < 60; k++) {
            double m = 0.5 * (lo + hi);
            double b = Math.sqrt(1 - m * m);
            double cp = cpMin / (b + m * m / (1 + b) * cpMin / 2);
            // Pressure coefficient at which the local flow turns sonic.
            double star = 2 / (GAMMA * m * m)
                    * (Math.pow((2 + (GAMMA - 1) * m * m) / (GAMMA + 1), GAMMA / (GAMMA - 1)) - 1);
            // A non-positive Karman-Tsien denominator means the correction has broken down under
            // strong suction, so it counts as supercritical like Cp below Cp*.
            boolean supercritical = b + m * m / (1 + b) * cpMin / 2 <= 0 || cp <= star;
            if (supercritical)
                hi = m;
            else
                lo = m;
        }
        return 0.5 * (lo + hi);
    }

    public Airfoil airfoil() {
        return airfoil;
    }

    /**
     * The angle of zero lift: sign reversal of the inviscid lift
     * coefficient.
     */
    public double zeroLiftAngle() {
        return alpha0;
    }

    /**
     * Lift-curve slope near zero lift, per radian: the inviscid slope
     * scaled by the viscous factor at the requested Reynolds number.
     */
    public double liftSlope(double reynolds) {
        double k = AirfoilAnalysis.viscousFactor(thickness,
                Double.isFinite(reynolds) ? reynolds : DEFAULT_REYNOLDS);
        // Central difference over 4 deg around zero lift.
        double a = alpha0 - 2 * STEP, b = alpha0 + 2 * STEP;
        return k * (inviscid(clInv, b) - inviscid(clInv, a)) / (b - a);
    }

    /**
     * Maximum lift coefficient of the not mostly separated samples,
     * Reynolds-interpolated.
     */
    public double maxLift(double reynolds) {
        return re(reynolds).of(clMax);
    }

    /** Minimum (most negative) lift coefficient. */
    public double minLift(double reynolds) {
        return re(reynolds).of(clMin);
    }

    /**
     * Angle of maximum lift: the zero-lift angle plus the
     * Reynolds-interpolated distance to the lift peak.
     */
    public double stallAngle(double reynolds) {
        return alpha0 + re(reynolds).of(stallUp);
    }

    /**
     * Minimum drag coefficient, Reynolds-interpolated.
     */
    public double minimumDrag(double reynolds) {
        return re(reynolds).of(cd0);
    }

    /**
     * Critical Mach number at {@code alpha}: where the local flow first
     * reaches sonic. Interpolated over the inviscid pressure map; {@code
     * 1.0} means never supercritical before sonic free stream, and angles
     * outside the analysed range give 0.3.
     */
    public double criticalMachAt(double alpha) {
        double a = wrap(alpha);
        return Math.abs(a) > RANGE_DEG * STEP ? 0.3 : inviscid(mcr, a);
    }

    /**
     * Coefficients at the default Reynolds number and Mach zero.
     */
    @Override
    public AeroCoefficients sample(double alpha) {
        return sample(alpha, DEFAULT_REYNOLDS, 0.0);
    }

    @Override
    public AeroCoefficients sample(double alpha, FlowConditions flow) {
        return sample(alpha, flow.reynoldsNumber(), flow.machNumber());
    }

    /** Coefficients at an explicit Reynolds number and Mach number. */
    public AeroCoefficients sample(double alpha, double reynolds, double mach) {
        double[] c = coefficients(alpha, reynolds, mach);
        // The flag is true while the separation fraction stays below 0.7.
        return new AeroCoefficients(c[0], c[1], c[2], c[3] < 0.7);
    }

    /** [cl, cd, cm, separation] at the clamped Reynolds number. */
    double[] coefficients(double alpha, double reynolds, double mach) {
        double a = wrap(alpha);
        double m = Double.isFinite(mach) ? Math.max(0, mach) : 0;
        Interp re = re(Double.isFinite(reynolds) ? reynolds : DEFAULT_REYNOLDS);
        double cdFric = re.of(cd0);
        double[] out;
        if (Math.abs(a) >= RANGE_DEG * STEP)
            out = flatPlate(a, re, cdFric);
        else {
            // Passing 0.95 here plus the 0.9 cap inside keeps beta at least sqrt(0.19) = 0.436.
            out = analysed(a, re, Math.min(m, 0.95));
            if (Math.abs(a) > BLEND_DEG * STEP) {
                // The weight runs 0 at 26 deg to 1 at 32 deg; 29 deg gives 0.5.
                double w = (Math.abs(a) - BLEND_DEG * STEP) / ((RANGE_DEG - BLEND_DEG) * STEP);
                double[] plate = flatPlate(a, re, cdFric);
                for (int k = 0; k < 4; k++)
                    out[k] += w * (plate[k] - out[k]);
            }
            // Transonic wave drag: fourth power of the excess over the
            // critical Mach, capped at the thickness wave drag at Mach 1.2.
            double over = Math.max(0, Math.min(m, 1) - inviscid(mcr, a));
            // The cap equals supersonic()'s thickness wave drag at Mach 1.2, since sqrt(1.2^2 - 1)
            // = sqrt(0.44). For example, t = 0.12 gives about 0.116, while an excess of 0.1 adds
            // 20e-4 = 0.002.
            out[1] += Math.min(20 * over * over * over * over,
                    16.0 / 3.0 * thickness * thickness / Math.sqrt(0.44));
        }
        if (m > 0.95) {
            double w = Math.min(1, (m - 0.95) / 0.25);
            // Evaluating at Mach 1.2 or above keeps sqrt(M^2 - 1) at least 0.663, never zero. The
            // weight runs 0 at 0.95 to 1 at 1.2, and the separation entry is not blended.
            double[] sup = supersonic(a, Math.max(m, 1.2), cdFric);
            for (int k = 0; k < 3; k++)
                out[k] += w * (sup[k] - out[k]);
        }
        return out;
    }

    /**
     * Fully attached lift at a Reynolds number and Mach number, without
     * separation: viscous-scaled inviscid lift with a Prandtl-Glauert
     * correction (Mach clamped to 0.9).
     */
    public double attachedLift(double alpha, double reynolds, double mach) {
        // Angles beyond the analysed range take the edge lift.
        double a = Math.clamp(wrap(alpha), -RANGE_DEG * STEP, RANGE_DEG * STEP);
        double m = Double.isFinite(mach) ? Math.clamp(mach, 0, 0.9) : 0;
        double k = AirfoilAnalysis.viscousFactor(thickness,
                Double.isFinite(reynolds) ? reynolds : DEFAULT_REYNOLDS);
        return k * inviscid(clInv, a) / Math.sqrt(1 - m * m);
    }

    private double[] analysed(double a, Interp re, double mach) {
        double beta = Math.sqrt(1 - Math.min(mach, 0.9) * Math.min(mach, 0.9));
        double k = AirfoilAnalysis.viscousFactor(thickness, re.value);
        // Attached lift and moment, viscous-scaled and Prandtl-Glauert
        // corrected.
        double clAtt = k * inviscid(clInv, a) / beta;
        double cmAtt = k * inviscid(cmInv, a) / beta;

        // With compressibility, separation is read at a stretched angle so
        // that stall moves to where the pressure peak reaches the sonic
        // level, if that comes earlier.
        boolean up = a >= alpha0;
        double kappa = 1;
        if (mach > 0) {
            double s = mach / MACH_STEP;
            // Capping at MACHS - 2 keeps i + 1 in range. The caller limits mach to 0.95, so s is
            // at most 19.
            int i = Math.min((int) s, MACHS - 2);
            double inv = sonic[up ? 0 : 1][i] + (s - i) * (sonic[up ? 0 : 1][i + 1] - sonic[up ? 0 : 1][i]);
            // Kappa is the stall distance times the reciprocal sonic distance. If the peak turns
            // sonic before stall, kappa exceeds one and stretches the angle, so the separation
            // table reaches its stall value at the sonic angle. With stall 15 deg and sonic 10 deg
            // from zero lift, kappa is 1.5, and 10 deg reads separation at 15 deg. Kappa never
            // drops below one, so compressibility never delays stall.
            kappa = Math.max(1, re.of(up ? stallUp : stallDown) * inv);
        }
        double at = alpha0 + (a - alpha0) * kappa;

        // A stretched angle beyond the table counts as fully separated.
        double f = Math.abs(at) >= RANGE_DEG * STEP ? 0 : re.of(sep, at);
        double fric = re.of(friction, a);
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        // Kirchhoff factor ((1 + sqrt f) / 2)^2 is 1 attached, 0.25 fully separated, and about
        // 0.729 at f = 0.5.
        double factor = Math.pow((1 + Math.sqrt(f)) / 2, 2);
        double cn = clAtt * ca * factor;
        double cc = clAtt * sa * Math.sqrt(f);
        double plate = (1 - f) * AirfoilAnalysis.flatPlateNormal(a);
        // The normal force never falls below the separated share of the flat plate. The sign
        // follows cn, or the angle when cn is exactly zero.
        if (plate > Math.abs(cn))
            cn = Math.copySign(plate, cn == 0 ? a : cn);
        double cl = cn * ca + cc * sa;
        double cd = fric + Math.max(0, cn * sa - cc * ca);
        // The separated part moves the centre of pressure aft, weighted by (1 - f)^2.
        double cm = cmAtt * factor - cn * 0.25 * (1 - f) * (1 - f);
        return new double[] {
                cl, cd, cm, f
        };
    }

    /**
     * Flat-plate coefficients for angles beyond {@link #RANGE_DEG}, with a
     * reattached branch near reversed flow.
     */
    private double[] flatPlate(double a, Interp re, double cdFric) {
        double abs = Math.abs(a);
        double s = Math.sin(a);
        double c = Math.cos(a);
        double cn = Math.copySign(AirfoilAnalysis.flatPlateNormal(a), s);
        // Near reversed flow the trailing edge leads and the flow can
        // reattach, giving lift at a reduced slope.
        double f = 0;
        double reversed = Math.PI - abs;
        if (reversed < Math.toRadians(30)) {
            // F is 1 within 4 deg of reversed flow and 0 beyond 10 deg; 7 deg gives 0.5.
            f = Math.clamp(1 - (reversed - Math.toRadians(4)) / Math.toRadians(6), 0, 1);
            double slope = 0.8 * liftSlope(re.value);
            double attached = slope * s;
            double factor = Math.pow((1 + Math.sqrt(f)) / 2, 2);
            double sepCn = attached * factor;
            double plate = (1 - f) * Math.abs(cn);
            // The larger of the reattached and separated-plate normal forces is kept.
            cn = Math.abs(sepCn) >= plate ? sepCn : Math.copySign(plate, s);
        }
        double ct = cdFric * c;
        // Centre of pressure: 40% chord up to 30 deg, moving to mid chord
        // at 90 deg and to three quarters chord at 180 deg.
        double xcp = abs <= Math.PI / 2 ? 0.40 + 0.10 * Math.clamp((abs - Math.toRadians(30)) / Math.toRadians(60), 0, 1)
                : 0.50 + 0.25 * (abs - Math.PI / 2) / (Math.PI / 2);
        double cl = cn * c - ct * s;
        // Drag never falls below half the minimum drag.
        double cd = Math.max(cdFric * 0.5, cn * s + ct * c);
        return new double[] {
                cl, cd, -cn * (xcp - 0.25), f
        };
    }

    /**
     * Linearised supersonic coefficients, the normal force capped at the
     * flat-plate value.
     */
    private double[] supersonic(double a, double mach, double cdFric) {
        double b = Math.sqrt(mach * mach - 1);
        double s = Math.sin(a);
        double c = Math.cos(a);
        // Small-angle form 4 alpha / sqrt(M^2 - 1): 2 deg at Mach 1.2 gives about 0.21. Abs(cos)
        // keeps the sign tied to sin in reversed flow.
        double cn = 4 * s * Math.abs(c) / b;
        double plate = AirfoilAnalysis.flatPlateNormal(a);
        if (Math.abs(cn) > plate)
            cn = Math.copySign(plate, s);
        // Thickness wave drag.
        double thick = 16.0 / 3.0 * thickness * thickness / b;
        return new double[] {
                cn * c, cdFric + thick + Math.abs(cn * s), -0.25 * cn
        };
    }

    /**
     * Flap construction: efficiency is one up to {@code linearDeg},
     * falling with a 0.6 power beyond; {@code maxLiftShare} is the part of
     * the lift increment added on top of the section, {@code drag} scales
     * the flap drag and {@code extension} the chord extension.
     */
    public enum FlapType {
        PLAIN(10, 0.70, 0.9, 0),
        SPLIT(10, 0.70, 1.7, 0),
        SLOTTED(20, 0.85, 0.7, 0),
        FOWLER(20, 0.90, 0.5, 0.8);

        final double linearDeg;
        final double maxLiftShare;
        final double drag;
        final double extension;

        FlapType(double linearDeg, double maxLiftShare, double drag, double extension) {
            this.linearDeg = linearDeg;
            this.maxLiftShare = maxLiftShare;
            this.drag = drag;
            this.extension = extension;
        }
    }

    /**
     * Effectiveness tau from the flap fraction,
     * {@code tau = 1 - (theta - sin theta) / pi} with
     * {@code theta = acos(2 cf - 1)}.
     */
    public static double flapEffectiveness(double chordFraction) {
        // Cf = 0.25 gives theta = 2.094 and tau = 0.609; cf = 1 gives 1; cf = 0 gives 0.
        double th = Math.acos(Math.clamp(2 * chordFraction - 1, -1, 1));
        return 1 - (th - Math.sin(th)) / Math.PI;
    }

    /**
     * Deflection efficiency {@code eta}: one up to the type's linear
     * angle, declining as {@code (linearDeg / delta)^0.6} beyond.
     */
    public static double flapEfficiency(FlapType type, double deflection) {
        double d = Math.toDegrees(Math.abs(deflection));
        // A slotted flap at 40 deg gives 0.5^0.6 = 0.66.
        return d <= type.linearDeg ? 1 : Math.pow(type.linearDeg / d, 0.6);
    }

    /**
     * Coefficients with a deflected flap ({@link #coefficients} plus the
     * flap increments).
     */
    public AeroCoefficients flapped(double alpha, double reynolds, double mach, FlapType type,
            double chordFraction, double delta) {
        double[] c = flappedCoefficients(alpha, reynolds, mach, type, chordFraction, delta);
        return new AeroCoefficients(c[0], c[1], c[2], c[3] < 0.7);
    }

    double[] flappedCoefficients(double alpha, double reynolds, double mach, FlapType type,
            double chordFraction, double delta) {
        // NaN or non-positive chord fractions, zero or non-finite deflection, and a null type fall
        // back to the plain section.
        if (type == null || delta == 0 || !(chordFraction > 0) || !Double.isFinite(delta))
            return coefficients(alpha, reynolds, mach);
        double cf = Math.min(chordFraction, 0.6);
        double tau = flapEffectiveness(cf);
        double eta = flapEfficiency(type, delta);
        double shift = tau * eta * delta;
        double slope = liftSlope(Double.isFinite(reynolds) ? reynolds : DEFAULT_REYNOLDS);
        double increment = slope * shift;
        // Part of the shift goes into the angle of attack; the rest is
        // added as lift, faded out at high angles.
        double keep = type.maxLiftShare;
        // Only (1 - keep) of the shift rotates the polar, stall included; the rest is added as
        // lift below.
        double[] base = coefficients(alpha + (1 - keep) * shift, reynolds, mach);
        double a = Math.abs(wrap(alpha));
        // Fade is 1 up to 25 deg and 0 from 60 deg; 42.5 deg gives 0.5.
        double fade = Math.clamp(1 - (a - Math.toRadians(25)) / Math.toRadians(35), 0, 1);
        // Chord extension scales the coefficients.
        double ext = 1 + type.extension * cf * Math.min(1, Math.abs(delta) / Math.toRadians(30));
        // Thin-airfoil pitching-moment increment of the flap.
        double th = Math.acos(Math.clamp(2 * cf - 1, -1, 1));
        double dcm = -0.5 * Math.sin(th) * (1 - Math.cos(th)) * eta * delta;
        double dcd = type.drag * Math.pow(cf, 1.38) * Math.pow(Math.sin(delta), 2);
        return new double[] {
                (base[0] + keep * increment * fade) * ext,
                (base[1] + dcd) * ext,
                (base[2] + dcm * fade) * ext * ext,
                base[3]
        };
    }

    private static double wrap(double a) {
        if (!Double.isFinite(a))
            return 0;
        // IEEEremainder returns [-pi, pi]; -pi is mapped to pi, so the result lies in (-pi, pi].
        // Non-finite angles become 0.
        double w = Math.IEEEremainder(a, 2 * Math.PI);
        return w <= -Math.PI ? w + 2 * Math.PI : w;
    }

    private double inviscid(double[] table, double a) {
        // The upper clamp keeps i + 1 inside the table. Angles outside the analysed range take the
        // edge value.
        double s = Math.clamp((a - angle(0)) / STEP, 0, na - 1 - 1e-6);
        int i = (int) s;
        return table[i] + (s - i) * (table[i + 1] - table[i]);
    }

    private Interp re(double reynolds) {
        return new Interp(reynolds);
    }

    /** Piecewise-log-linear blend between the two bracketing Reynolds numbers. */
    private final class Interp {
        final double value, w;
        final int i;

        Interp(double reynolds) {
            // Reynolds numbers outside 50e3 to 3e7 take the end values.
            value = Math.clamp(reynolds, REYNOLDS[0], REYNOLDS[REYNOLDS.length - 1]);
            int k = 0;
            // Stopping at length - 2 keeps k + 1 valid for the top bracket.
            while (k < REYNOLDS.length - 2 && value > REYNOLDS[k + 1])
                k++;
            i = k;
            // Log fraction between breakpoints. 3e6 lies ln 1.5 / ln 2.5 = 0.44 of the way from
            // 2e6 to 5e6.
            w = Math.clamp(
                    Math.log(value / REYNOLDS[k]) / Math.log(REYNOLDS[k + 1] / REYNOLDS[k]),
                    0, 1);
        }

        double of(double[] perRe) {
            return perRe[i] + w * (perRe[i + 1] - perRe[i]);
        }

        double of(double[][] table, double a) {
            double lo = inviscid(table[i], a);
            double hi = inviscid(table[i + 1], a);
            return lo + w * (hi - lo);
        }
    }
}
