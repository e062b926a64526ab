package dev.mcmod.aerocore.api.gasdynamics;

/**
 * A one-dimensional gas state: the variables that survive the classical control-volume shocks and
 * heat addition. Fields use <b>SI units</b>.
 *
 * @param temperatureK  static temperature T in kelvins
 * @param pressurePa    static pressure p in pascals
 * @param speedMps      flow speed V in meters per second
 */
public record GasState(double temperatureK, double pressurePa, double speedMps) {

    public GasState {
        // NaN fails every comparison, so the isFinite checks are what reject NaN fields. Zero
        // speed is allowed, but zero temperature or pressure is not, because density divides by
        // both.
        if (temperatureK <= 0 || pressurePa <= 0 || speedMps < 0
                || !Double.isFinite(temperatureK) || !Double.isFinite(pressurePa)
                || !Double.isFinite(speedMps)) {
            throw new IllegalArgumentException(
                    "A gas state needs positive temperature and pressure and a finite nonnegative speed");
        }
    }

    /** Density from the ideal-gas law, in kilograms per cubic meter. */
    public double density(Thermo gas) {
        return pressurePa() / (gas.gasConstant() * temperatureK());
    }

    /** Mach number from this state's temperature and the gas's speed of sound. */
    public double mach(Thermo gas) {
        return speedMps() / gas.speedOfSound(temperatureK());
    }

    /** Mass flux rho V in kg/(m^2 s). Continuity fixes this across shocks and heat addition. */
    public double massFlux(Thermo gas) {
        return density(gas) * speedMps();
    }

    /**
     * Total (stagnation) temperature in kelvins, from the exact caloric curve rather than
     * Cp(T0 - T) — correct for hot products of combustion with strongly temperature-dependent Cp.
     */
    public double totalTemperature(Thermo gas) {
        // Stagnation keeps h + V^2/2 fixed. The total temperature is the static temperature whose
        // caloric enthalpy equals that sum.
        double h0 = gas.enthalpy(temperatureK()) + 0.5 * speedMps() * speedMps();
        return gas.temperatureAtEnthalpy(h0);
    }

    /**
     * Total (stagnation) pressure in pascals, including the entropy change of the irreversible
     * process that produced this state — so, measured downstream of a normal shock, it is the
     * classical p_02.
     */
    public double totalPressure(Thermo gas) {
        // Stagnating isentropically from this state gives p0/p = exp((phi(T0) - phi(T)) / R),
        // where phi is the gas's entropyFunction.
        double deltaS = gas.entropyFunction(totalTemperature(gas)) - gas.entropyFunction(temperatureK());
        return pressurePa() * Math.exp(deltaS / gas.gasConstant());
    }

    /** The momentum function p + rho V^2 in pascals, conserved by constant-area heat addition. */
    public double impulsePerArea(Thermo gas) {
        return pressurePa() + density(gas) * speedMps() * speedMps();
    }
}
