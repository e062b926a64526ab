package dev.mcmod.aerocore.api.petroleum;

/**
 * The rock a well is drilled into: how much oil is in place, how fast it makes,
 * and how fast the producing mix comes up the tubing.
 *
 * <p>The shapes are textbook: Vogel's rate curve for a solution-gas-drive oil,
 * the radial productivity index, and a material balance that gives reservoir
 * pressure from produced volume.
 *
 * @param areaM2            drainage area of the well, square metres
 * @param payM              net pay under it, metres
 * @param porosity          fraction that is pore
 * @param oilSaturation     fraction of the pore that is oil
 * @param formationFactor   reservoir volume per volume at the surface, the FVF
 * @param permeabilityM2    rock permeability, square metres
 * @param viscosityPaS      reservoir oil viscosity, pascal-seconds
 * @param initialPressurePa pressure before anything was produced
 * @param abandonmentPressurePa the pressure the well is worked down to
 * @param recoveryFactor    fraction of the oil in place that ever comes up
 */
public record Reservoir(double areaM2, double payM, double porosity, double oilSaturation,
                        double formationFactor, double permeabilityM2, double viscosityPaS,
                        double initialPressurePa, double abandonmentPressurePa,
                        double recoveryFactor) {

    /** A millidarcy, in square metres. */
    public static final double MILLIDARCY_M2 = 9.869233e-16;
    /** Discharge coefficient a choke throttles at. */
    public static final double CHOKE_DISCHARGE = 0.85;

    public Reservoir {
        // Negated so that any NaN field fails too. Initial above abandonment pressure keeps
        // pressurePa falling as oil is produced.
        if (!(areaM2 > 0 && payM > 0 && porosity > 0 && porosity < 1 && oilSaturation > 0
                && oilSaturation <= 1 && formationFactor >= 1 && permeabilityM2 > 0
                && viscosityPaS > 0 && initialPressurePa > abandonmentPressurePa
                && abandonmentPressurePa >= 0 && recoveryFactor > 0 && recoveryFactor < 1))
            throw new IllegalArgumentException(
                    "Reservoir: positive sizes, fractions in range, initial above abandonment pressure");
    }

    /** Oil in place at surface conditions, cubic metres. */
    public double oilInPlaceM3() {
        // Dividing by the formation factor turns reservoir volume into surface volume.
        return areaM2 * payM * porosity * oilSaturation / formationFactor;
    }

    /** What the pool yields on the way to abandonment, cubic metres at
     *  surface. */
    public double recoverableM3() {
        return recoveryFactor * oilInPlaceM3();
    }

    /** Reservoir pressure once {@code producedM3} has come out, pascals: the
     *  pool's pressure falls straight from the initial one to the abandonment
     *  one over the recoverable oil, which is the material balance with no
     *  water and no gas cap to complicate it. */
    public double pressurePa(double producedM3) {
        // recoverableM3 is always positive here. A negative volume produced gives the initial
        // pressure, and anything past the recoverable oil stays at abandonment.
        double fraction = Math.clamp(producedM3 / recoverableM3(), 0, 1);
        return initialPressurePa - fraction * (initialPressurePa - abandonmentPressurePa);
    }

    /** Productivity index against the flowing bottom hole pressure, cubic
     *  metres per second per pascal: the radial pseudo-steady-state solution
     *  with {@code ln(r_e/r_w) - 3/4}. Surface volumes, through the formation
     *  factor. */
    public double productivityIndex(double drainageRadiusM, double wellRadiusM) {
        // Needs drainage radius above e^0.75 ≈ 2.12 times the well radius, or the denominator is
        // zero or negative.
        return 2 * Math.PI * permeabilityM2 * payM
                / (viscosityPaS * formationFactor * (Math.log(drainageRadiusM / wellRadiusM) - 0.75));
    }

    /** The pool's own rate into the borehole at the bottom hole pressure,
     *  cubic metres per second, by Vogel's curve. Greatest at zero bottom hole
     *  pressure, zero at or above the reservoir pressure. */
    public static double vogelRate(double productivityIndex, double reservoirPa, double bottomHolePa) {
        // Reservoir pressure at or below zero returns zero, which also avoids dividing by it.
        if (bottomHolePa >= reservoirPa || reservoirPa <= 0) return 0;
        // A negative bottom hole pressure counts as zero, so the rate never exceeds qMax.
        double x = Math.max(bottomHolePa, 0) / reservoirPa;
        // The 1.8 makes the curve's slope at the reservoir pressure equal the productivity index,
        // since 0.2 + 1.6 = 1.8.
        double qMax = productivityIndex * reservoirPa / 1.8;
        return qMax * (1 - 0.2 * x - 0.8 * x * x);
    }

    /** The rate through a choke at the wellhead, cubic metres per second:
     *  bisects on the bottom hole pressure where the Vogel inflow meets the
     *  orifice flow the pressure above the liquid column drives.
     *  @param chokeBoreM  orifice diameter; zero or less leaves the well unchoked */
    public double chokedRate(double productivityIndex, double depthM, double oilDensity,
                             double chokeBoreM, double producedM3) {
        // The unchoked rate at zero wellhead pressure. A bore of zero, a negative bore, a NaN bore
        // or a dead well return it unchanged.
        double open = naturalRate(productivityIndex, depthM, oilDensity, 0, producedM3);
        if (!(chokeBoreM > 0 && open > 0)) return open;
        double column = oilDensity * 9.81 * depthM;
        double reservoir = pressurePa(producedM3);
        double area = Math.PI / 4 * chokeBoreM * chokeBoreM;
        // open > 0 means column < reservoir. The orifice passes nothing at lo and the inflow is
        // zero at hi, so a crossing lies between them.
        double lo = column, hi = reservoir;
        for (int i = 0; i < 100; i++) {
            double p = 0.5 * (lo + hi);
            double inflow = vogelRate(productivityIndex, reservoir, p);
            double through = CHOKE_DISCHARGE * area
                    * Math.sqrt(2 * Math.max(p - column, 0) / oilDensity);
            // Inflow falls and orifice flow rises with p, so there is a single crossing; 100
            // halvings pin it down.
            if (inflow > through) lo = p; else hi = p;
        }
        return vogelRate(productivityIndex, reservoir, 0.5 * (lo + hi));
    }

    /** Rate the well flows on its own at a wellhead pressure, cubic metres
     *  per second: the Vogel inflow against the bottom hole pressure the
     *  column and the wellhead pressure between them ask for. */
    public double naturalRate(double productivityIndex, double depthM, double oilDensity,
                              double wellheadPa, double producedM3) {
        // The bottom hole pressure the well must overcome is the column plus the wellhead
        // pressure.
        double lift = oilDensity * 9.81 * depthM + wellheadPa;
        return vogelRate(productivityIndex, pressurePa(producedM3), lift);
    }
}
