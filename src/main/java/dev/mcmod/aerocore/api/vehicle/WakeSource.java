package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.SlenderHull;

/** Exactly one wake regime of a hull. */
public sealed interface WakeSource permits WakeSource.ThinShip, WakeSource.Planing {
    /** Thin-ship wake of a slender hull at its design volume. */
    record ThinShip(SlenderHull hull, double designVolumeM3) implements WakeSource {}

    /** Planing wake from the chine beam and deadrise angle. */
    record Planing(double chineBeamM, double deadriseRad, String wettedLengthDiagnostic)
            implements WakeSource {}
}
