/*
 * Lumped-capacity heat models. Two steppers, reservoirs and exchange, advance body temperatures
 * exactly over a time step under constant conductances. The remaining methods compute the
 * conductances, heat rates and fractions those steps consume: recovery heating, effusivity
 * partition, sphere convection and finned-core rejection. Bodies are immutable records, so each
 * step returns new Body values.
 */
package dev.mcmod.aerocore.api;

import java.util.List;

public final class HeatTransfer {
    private HeatTransfer() {
    }

    public record Body(double temperatureKelvin, double heatCapacityJPerK) {
        public Body {
            Checks.positive(temperatureKelvin, "Temperature");
            Checks.positive(heatCapacityJPerK, "Heat capacity");
        }
    }

    public record Reservoir(double temperatureKelvin, double conductanceWPerK) {
        public Reservoir {
            Checks.positive(temperatureKelvin, "Temperature");
            Checks.nonnegative(conductanceWPerK, "Conductance");
        }
    }

    public record Result(Body body, double energyChangeJ, double externalEnergyJ, double heatFromReservoirsJ) {
    }

    public record Pair(Body first, Body second, double heatToFirstJ) {
    }

    /**
     * Sums every reservoir's conductance G and the net rate q = P + Σ G_i(T_i − T), then relaxes
     * toward T + q/G with time constant C/G. Example: C=1000, one reservoir G=10 at 310 K, body at
     * 300 K, P=0, dt=100 gives q=100 and delta = 10·(1−e⁻¹) ≈ 6.32 K. An empty list takes the
     * linear P·dt/C branch.
     */
    public static Result reservoirs(Body body, List<Reservoir> reservoirs, double powerW, double dt) {
        Checks.positive(dt, "Time step");
        if (!Double.isFinite(powerW)) throw new IllegalArgumentException("Power must be finite");
        double conductance = 0.0;
        double heatRate = powerW;
        for (Reservoir r : reservoirs) {
            conductance += r.conductanceWPerK();
            heatRate += r.conductanceWPerK() * (r.temperatureKelvin() - body.temperatureKelvin());
        }

        // Exact solution of the linear relaxation toward equilibrium over dt
        double delta = conductance == 0.0
                ? powerW * dt / body.heatCapacityJPerK()
                : (heatRate / conductance) * -Math.expm1(-conductance * dt / body.heatCapacityJPerK());
        // The new Body runs the same constructor checks, so a step that drives the temperature
        // non-positive fails here.
        Body next = new Body(body.temperatureKelvin() + delta, body.heatCapacityJPerK());
        double energy = body.heatCapacityJPerK() * delta;
        double external = powerW * dt;
        // Huge capacities or powers can make the products infinite even when delta is finite, so
        // these values are rejected rather than returned.
        if (!Double.isFinite(energy) || !Double.isFinite(external))
            throw new IllegalArgumentException("Thermal step overflow");
        // Reservoir heat is whatever stored energy the external power does not account for.
        return new Result(next, energy, external, energy - external);
    }

    public static double turbulentRecoveryFactor(ThermalFluidState fluid) {
        // The cube root of the Prandtl number: Pr 0.71 gives about 0.892.
        return Math.cbrt(fluid.prandtlNumber());
    }

    public static double recoveryTemperatureRise(
            ThermalFluidState fluid,
            double meanSquareSpeed,
            double recoveryFactor
    ) {
        Checks.nonnegative(meanSquareSpeed, "Mean square speed");
        Checks.nonnegative(recoveryFactor, "Recovery factor");
        // Example: factor 0.89, mean square speed 10000, cp 1005 gives a rise of about 4.43 K.
        return recoveryFactor * meanSquareSpeed / (2.0 * fluid.specificHeatCp());
    }

    public static double frictionHeatingW(
            double conductanceWPerK,
            ThermalFluidState fluid,
            double meanSquareSpeed,
            double recoveryFactor,
            double dissipatedPowerW
    ) {
        Checks.nonnegative(conductanceWPerK, "Conductance");
        Checks.nonnegative(dissipatedPowerW, "Dissipated power");
        // The min keeps friction heating from ever exceeding the power actually dissipated.
        return Math.min(
                conductanceWPerK
                        * recoveryTemperatureRise(fluid, meanSquareSpeed, recoveryFactor),
                dissipatedPowerW
        );
    }

    public static double effusivity(
            double conductivityWPerMK,
            double densityKgPerM3,
            double specificHeatJPerKgK
    ) {
        Checks.positive(conductivityWPerMK, "Conductivity");
        Checks.positive(densityKgPerM3, "Density");
        Checks.positive(specificHeatJPerKgK, "Specific heat");
        return Math.sqrt(conductivityWPerMK * densityKgPerM3 * specificHeatJPerKgK);
    }

    public static double contactHeatPartition(double bodyEffusivity, double otherEffusivity) {
        Checks.positive(bodyEffusivity, "Body effusivity");
        Checks.positive(otherEffusivity, "Other effusivity");
        // Yields the body's share in (0, 1); equal effusivities split heat 0.5 each.
        return bodyEffusivity / (bodyEffusivity + otherEffusivity);
    }

    public static double sphereForcedNusselt(double reynolds, double prandtl) {
        Checks.nonnegative(reynolds, "Reynolds number");
        Checks.positive(prandtl, "Prandtl number");
        // At zero Reynolds number this falls to 2, the conduction limit for a sphere.
        return 2.0 + (0.4 * Math.sqrt(reynolds) + 0.06 * Math.pow(reynolds, 2.0 / 3.0))
                * Math.pow(prandtl, 0.4);
    }

    public static double sphereNaturalNusselt(double rayleigh, double prandtl) {
        Checks.nonnegative(rayleigh, "Rayleigh number");
        Checks.positive(prandtl, "Prandtl number");
        return 2.0 + 0.589 * Math.pow(rayleigh, 0.25)
                / Math.pow(1.0 + Math.pow(0.469 / prandtl, 0.5625), 4.0 / 9.0);
    }

    public static double sphereConductance(
            ThermalFluidState fluid,
            double thermalExpansion,
            double diameterM,
            double speedMps,
            double surfaceKelvin,
            double gravity
    ) {
        Checks.positive(diameterM, "Diameter");
        Checks.nonnegative(speedMps, "Speed");
        double rho = fluid.fluid().densityKgPerM3();
        double mu = fluid.fluid().dynamicViscosityPaS();
        double nu = mu / rho;
        double pr = fluid.prandtlNumber();
        double reynolds = speedMps * diameterM / nu;
        // Absolute values make the Rayleigh number independent of whether the surface is hotter or
        // colder than the fluid.
        double rayleigh = gravity * Math.abs(thermalExpansion)
                * Math.abs(surfaceKelvin - fluid.temperatureKelvin())
                * Math.pow(diameterM, 3.0) * pr / (nu * nu);
        // Example of the blend below: forced 3 and natural 4 give cbrt(91) ≈ 4.50, so the larger
        // mode dominates.
        double forced = sphereForcedNusselt(reynolds, pr);
        double natural = sphereNaturalNusselt(rayleigh, pr);
        // Combine forced and natural convection as a cubic blend
        double nusselt = Math.cbrt(
                forced * forced * forced + natural * natural * natural
        );
        // h = Nu·k/D, multiplied by the sphere area πD², gives a conductance in W/K.
        return nusselt * fluid.thermalConductivityWPerMK()
                / diameterM * Math.PI * diameterM * diameterM;
    }

    public static double finnedCoreRejection(
            double surfaceAreaM2,
            double frontalAreaM2,
            double flowLengthM,
            double airSpeedMps,
            double hotKelvin,
            double airKelvin,
            double airDensity,
            double airViscosity,
            double airConductivity
    ) {
        // No heat is rejected unless the core is hotter than the air and air is flowing.
        if (hotKelvin <= airKelvin || airSpeedMps <= 0) return 0.0;
        double nu = airViscosity / airDensity;
        double re = airSpeedMps * flowLengthM / nu;
        double pr = 0.71;
        // Laminar flat-plate average coefficient over the flow length, with the Prandtl number
        // fixed at 0.71 for air.
        double h = 0.664 * airConductivity / flowLengthM * Math.sqrt(re) * Math.cbrt(pr);
        // Air heat capacity rate, using 1005 J/(kg K) for air
        double cAir = airDensity * airSpeedMps * frontalAreaM2 * 1005.0;
        // Effectiveness 1 − exp(−NTU) with NTU = hA/C_air, so rejection approaches C_air·ΔT as the
        // surface area grows.
        double effectiveness = 1.0 - Math.exp(-h * surfaceAreaM2 / cAir);
        return effectiveness * cAir * (hotKelvin - airKelvin);
    }

    public static Pair exchange(Body a, Body b, double conductanceWPerK, double dt) {
        Checks.nonnegative(conductanceWPerK, "Conductance");
        Checks.positive(dt, "Time step");
        // The temperature gap decays at rate G·(1/Ca + 1/Cb). Example: Ca=Cb=100 at 300 K and 400
        // K with very large G·dt gives heat → 100/0.02 = 5000 J, leaving both at 350 K.
        double inverseCapacity = 1.0 / a.heatCapacityJPerK() + 1.0 / b.heatCapacityJPerK();
        double heat = (b.temperatureKelvin() - a.temperatureKelvin()) / inverseCapacity
                * -Math.expm1(-conductanceWPerK * inverseCapacity * dt);
        // A gains exactly what B loses, so total stored energy is conserved.
        return new Pair(
                new Body(a.temperatureKelvin() + heat / a.heatCapacityJPerK(), a.heatCapacityJPerK()),
                new Body(b.temperatureKelvin() - heat / b.heatCapacityJPerK(), b.heatCapacityJPerK()),
                heat
        );
    }
}
