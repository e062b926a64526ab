package dev.mcmod.aerocore.api;

import java.util.Objects;

/** Immutable drag element in the body's local frame. */
public record DragBody(Vec3d offset, double areaM2, double dragCoefficient) {
    public DragBody {
        Objects.requireNonNull(offset, "offset");
        Checks.positive(areaM2, "Body reference area");
        // A zero drag coefficient is allowed, but the area must be positive.
        Checks.nonnegative(dragCoefficient, "Body drag coefficient");
    }
}
