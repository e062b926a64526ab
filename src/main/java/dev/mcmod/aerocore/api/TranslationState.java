/*
 * Holds a position and velocity pair; neither may be null.
 */
package dev.mcmod.aerocore.api;

import java.util.Objects;

public record TranslationState(Vec3d position, Vec3d velocity) {
    public TranslationState {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(velocity, "velocity");
    }
}
