package dev.mcmod.aerocore.api;

/// Coefficients returned by an airfoil section model.
///
/// `lift` and `drag` are multiplied by `0.5 * rho * V^2 * area`.
/// The pitching-moment coefficient is multiplied by that pressure, area, and
/// chord by [AeroSolver#surface].
public record AeroCoefficients(double lift, double drag, double pitchingMoment, boolean stalled) {
    /// Creates coefficients with no intrinsic pitching moment.
    public AeroCoefficients(double lift, double drag, boolean stalled) {
        this(lift, drag, 0.0D, stalled);
    }

    /**
     * Lift and moment may take either sign but must be finite; drag is checked separately because
     * a negative value would push the drag force along the motion in AeroSolver.
     */
    public AeroCoefficients {
        if (!Double.isFinite(lift)) {
            throw new IllegalArgumentException("Lift coefficient must be finite");
        }
        Checks.nonnegative(drag, "Drag coefficient");
        if (!Double.isFinite(pitchingMoment)) {
            throw new IllegalArgumentException("Moment coefficient must be finite");
        }
    }
}
