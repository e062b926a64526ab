package dev.mcmod.aerocore.api.gasdynamics;

import java.util.function.DoubleUnaryOperator;

/**
 * Aerodynamic heating — how hot a surface moving through this atmosphere gets before it radiates
 * as much as it is heated.
 *
 * <p>Two correlations cover it: a flat-plate Stanton-number correlation evaluated at the Eckert
 * reference temperature for convective heating, and the Sutton–Graves relation for
 * stagnation-point heating.
 */
public final class AeroHeating {

    static final double GAMMA = 1.4;
    static final double R = 287.05287;
    /**
     * Equals GAMMA·R / (GAMMA − 1) = 3.5·R. The literal must change whenever GAMMA or R does.
     */
    static final double CP = 1004.6850450000002;   // GAMMA * R / (GAMMA - 1)
    static final double PRANDTL = 0.71;
    static final double RECOVERY = 0.89;        // the recovery factor, about Pr^(1/3)
    static final double SIGMA = 5.670374e-8;     // Stefan–Boltzmann constant

    /** The Sutton–Graves coefficient: {@code k = 1.7415e-4}. */
    public static final double SUTTON_GRAVES = 1.7415e-4;

    private AeroHeating() {}

    // --- flat-plate convective heating --------------------------------------------------

    /**
     * The adiabatic wall (recovery) temperature — the temperature an insulated surface settles
     * at. {@code T_aw = T∞(1 + r·(γ−1)/2·M²)}.
     *
     * @param airK the static air temperature, in K
     * @param mach the local Mach number
     * @return the recovery temperature, in K
     */
    public static double recoveryTemperature(double airK, double mach) {
        // For example, 220 K at Mach 2 gives 220·(1 + 0.89·0.2·4) ≈ 376.6 K.
        return airK * (1 + RECOVERY * (GAMMA - 1) / 2 * mach * mach);
    }

    /** The dynamic viscosity (Sutherland) at temperature {@code t}, in Pa·s. */
    static double viscosity(double t) {
        // Sutherland's law with 1.716e-5 Pa·s at 273.15 K and a constant of 110.4 K. It returns
        // exactly the reference value at 273.15 K.
        return 1.716e-5 * Math.pow(t / 273.15, 1.5)
                * (273.15 + 110.4) / (t + 110.4);
    }

    /**
     * The convective heat-transfer coefficient of a flat plate at distance {@code x} from its
     * leading edge, in W/(m²·K). {@code h = St·ρ*·V·cp}, with
     * {@code St = 0.0296·Re^(−0.2)·Pr^(−2/3)} and the Reynolds number taken at the reference state
     * {@code ρ* = ρ∞·T∞/T*}, {@code T* = 0.28T∞ + 0.5Tw + 0.22Taw}, μ{@code (T*)} from Sutherland.
     * The heat flux is this times {@code (Taw − Tw)}.
     *
     * @param densityKgM3 the ambient density, in kg/m³
     * @param airK        the static air temperature, in K
     * @param speedMps    the local speed, in m/s
     * @param x           the distance from the leading edge, in m (floored to a small positive value)
     * @param wallK       the wall temperature, in K
     * @return the heat-transfer coefficient, in W/(m²·K)
     */
    public static double flatPlateCoefficient(double densityKgM3, double airK, double speedMps, double x, double wallK) {
        // Speed of sound √(γRT). airK must be positive, or the Mach number is not finite.
        double mach = speedMps / Math.sqrt(GAMMA * R * airK);
        double tr = recoveryTemperature(airK, mach);
        // Film properties at the Eckert reference temperature.
        double ts = 0.28 * airK + 0.5 * wallK + 0.22 * tr;
        // At fixed static pressure the ideal-gas density scales as 1/T.
        double rhoS = densityKgM3 * airK / ts;          // ρ* at T*, holding the static pressure
        double mu = viscosity(ts);
        // Flooring x at 1 mm keeps Re off zero, where Re^−0.2 would be infinite.
        double re = rhoS * speedMps * Math.max(x, 1e-3) / mu;
        double st = 0.0296 * Math.pow(re, -0.2) * Math.pow(PRANDTL, -2.0 / 3.0);
        // cp is held constant rather than evaluated at T*.
        return st * rhoS * speedMps * CP;
    }

    // --- stagnation-point heating -------------------------------------------------------

    /**
     * The stagnation-point convective heating — the Sutton–Graves relation, for the hottest spot
     * on a blunt nose: {@code q = k·√(ρ/Rn)·V³}, scaled down by the wall-to-stagnation enthalpy
     * ratio so a hot nose takes less heat.
     *
     * @param densityKgM3   the ambient density, in kg/m³
     * @param airK          the static air temperature, in K
     * @param speedMps      the freestream speed, in m/s
     * @param noseRadiusM   the nose radius of curvature, in m (floored to a small positive value)
     * @param wallK         the nose wall temperature, in K
     * @return the stagnation heat flux, in W/m²
     */
    public static double stagnationHeatFlux(double densityKgM3, double airK, double speedMps, double noseRadiusM,
                                            double wallK) {
        // Total enthalpy per kilogram, cp·T + V²/2.
        double h0 = CP * airK + 0.5 * speedMps * speedMps;
        // The enthalpy factor is clamped at zero, so a wall hotter than stagnation takes no heat
        // rather than negative heat. The nose radius is floored at 1 mm.
        return SUTTON_GRAVES * Math.sqrt(densityKgM3 / Math.max(noseRadiusM, 1e-3))
                * Math.pow(speedMps, 3) * Math.max(0, 1 - CP * wallK / h0);
    }

    // --- radiative equilibrium ----------------------------------------------------------

    /**
     * The radiative-equilibrium temperature of a flat-plate surface — where convected heat in
     * balances {@code emissivity·σ·(Tw⁴ − T∞⁴)} radiated out, bisected between the air temperature
     * and the recovery temperature.
     *
     * @param densityKgM3 the ambient density, in kg/m³
     * @param airK        the static air temperature, in K
     * @param speedMps    the local speed, in m/s
     * @param x           the distance from the leading edge, in m
     * @param emissivity  the surface emissivity, clamped to 0.05..1
     * @return the equilibrium wall temperature, in K
     */
    public static double surfaceTemperature(double densityKgM3, double airK, double speedMps, double x,
                                            double emissivity) {
        double tr = recoveryTemperature(airK, speedMps / Math.sqrt(GAMMA * R * airK));
        // The root is bracketed. At airK radiation is zero and heat in is nonnegative; at the
        // recovery temperature convection is zero and radiation positive.
        return equilibrium(airK, tr, emissivity,
                tw -> flatPlateCoefficient(densityKgM3, airK, speedMps, x, tw) * (tr - tw));
    }

    /**
     * The radiative-equilibrium temperature of a blunt nose at the stagnation point, where the
     * Sutton–Graves heat in balances the radiation out, bisected between the air temperature and
     * the stagnation temperature {@code T∞ + V²/(2·cp)}.
     *
     * @param densityKgM3 the ambient density, in kg/m³
     * @param airK        the static air temperature, in K
     * @param speedMps    the freestream speed, in m/s
     * @param noseRadiusM the nose radius of curvature, in m
     * @param emissivity  the surface emissivity, clamped to 0.05..1
     * @return the equilibrium nose temperature, in K
     */
    public static double noseTemperature(double densityKgM3, double airK, double speedMps, double noseRadiusM,
                                         double emissivity) {
        // Stagnation temperature with full recovery. It bounds the bisection from above.
        double t0 = airK + 0.5 * speedMps * speedMps / CP;
        return equilibrium(airK, t0, emissivity,
                tw -> stagnationHeatFlux(densityKgM3, airK, speedMps, noseRadiusM, tw));
    }

    /** Bisect the wall temperature at which heat in equals heat out: the crossing of {@code heatIn − emit}. */
    private static double equilibrium(double airK, double hi, double emissivity,
                                      DoubleUnaryOperator heatIn) {
        // The lower bound of 0.05 keeps the radiation term from vanishing.
        double e = Math.clamp(emissivity, 0.05, 1.0);
        double lo = airK;
        // Keeps the bracket from inverting when the upper guess lies below the air temperature.
        double top = Math.max(hi, airK);
        // Sixty halvings shrink the bracket by 2⁶⁰ ≈ 1e18. A 3000 K span ends near 3e-15 K, below
        // double resolution.
        for (int k = 0; k < 60; k++) {
            double tw = 0.5 * (lo + top);
            double net = heatIn.applyAsDouble(tw) - e * SIGMA * (Math.pow(tw, 4) - Math.pow(airK, 4));
            if (net > 0) lo = tw; else top = tw;                   // net>0: still heating — run hotter
        }
        return 0.5 * (lo + top);
    }
}
