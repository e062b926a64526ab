package dev.mcmod.aerocore.api;

/// Maps the local section angle of attack to finite lift and drag coefficients.
@FunctionalInterface
public interface AirfoilPolar {
    AeroCoefficients sample(double angleOfAttackRadians);

    /// Samples with the full local flow state.  The default ignores the flow
    /// state; flow-dependent models override it so [AeroSolver#surface]
    /// can pass regime information.
    default AeroCoefficients sample(double angleOfAttackRadians, FlowConditions flowConditions) {
        // Single-argument polars ignore Reynolds number and Mach; AeroSolver always calls this
        // overload.
        return sample(angleOfAttackRadians);
    }
}
