package dev.mcmod.aerocore.api.wheel;

/** Source of a normalized brake demand; {@link #memory()} sizes the state array passed to it. */
@FunctionalInterface
public interface BrakeControl {
    double demand(double speedMps, double slip, double timeS, double[] memory, double dt);
    /**
     * Zero means the control gets an empty state array.
     */
    default int memory() { return 0; }
}
