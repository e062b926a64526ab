/*
 * Bundles the temperature, pressure, specific heat and conductivity of a fluid with its
 * FluidState, and derives the Prandtl number from them.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

/** A fluid state with temperature, pressure and thermal properties. */
public record ThermalFluidState(
        double temperatureKelvin,
        double pressurePa,
        double specificHeatCp,
        double thermalConductivityWPerMK,
        FluidState fluid) {
    /**
     * Each of the four scalars is checked by Checks.positive and the fluid must not be null.
     */
    public ThermalFluidState {
        Checks.positive(temperatureKelvin, "Temperature");
        Checks.positive(pressurePa, "Pressure");
        Checks.positive(specificHeatCp, "Specific heat");
        Checks.positive(thermalConductivityWPerMK, "Conductivity");
        Objects.requireNonNull(fluid);
    }

    /**
     * Dry air from Thermodynamics.dryAir always yields 0.710 here, because its conductivity is
     * built as mu·cp / 0.710.
     */
    public double prandtlNumber() {
        return specificHeatCp * fluid.dynamicViscosityPaS() / thermalConductivityWPerMK;
    }
}
