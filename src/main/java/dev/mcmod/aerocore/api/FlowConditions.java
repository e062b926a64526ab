/*
 * Describes a flow by its speed, Reynolds number and Mach number, all checked non-negative. of
 * derives them from a fluid, a speed and a positive length.
 */
package dev.mcmod.aerocore.api;

/** Non-dimensional description of a flow regime. */
public record FlowConditions(double speedMps, double reynoldsNumber, double machNumber) {
    public static final FlowConditions ZERO = new FlowConditions(0, 0, 0);
    public FlowConditions {
        Checks.nonnegative(speedMps, "Speed"); Checks.nonnegative(reynoldsNumber, "Reynolds number");
        Checks.nonnegative(machNumber, "Mach number");
    }

    /**
     * Re = ρvL/μ and Ma = v/c. Example: fresh water at 1 m/s over 1 m gives Re ≈ 996,000 and Ma ≈
     * 0.00067. FluidState's checks keep both divisors positive.
     */
    public static FlowConditions of(FluidState fluid, double speedMps, double characteristicLengthM) {
        Checks.nonnegative(speedMps, "Speed"); Checks.positive(characteristicLengthM, "Characteristic length");
        return new FlowConditions(speedMps,
            fluid.densityKgPerM3() * speedMps * characteristicLengthM / fluid.dynamicViscosityPaS(),
            speedMps / fluid.speedOfSoundMps());
    }
}
