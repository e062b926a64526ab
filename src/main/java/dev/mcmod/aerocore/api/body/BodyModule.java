package dev.mcmod.aerocore.api.body;

import java.util.Objects;

/**
 * One segment of a body: how it grows out of the segment before it
 * ({@code length}, {@code fullness}, {@code step}) and the section it ends in
 * ({@code rear}).
 *
 * @param name     the module's name
 * @param lengthM  the module's length, metres, positive
 * @param rear     the section at the module's rear end
 * @param fullness the fullness of the transition, {@code [0.25, 4]}
 * @param stepM    the step at the module's front, non-negative
 * @param sillM    the sill height of an open module; positive infinity for a
 *                 closed one
 */
public record BodyModule(String name, double lengthM, SectionShape rear, double fullness,
                         double stepM, double sillM) {

    /**
     * The explicit canonical constructor checks every argument before assigning it.
     */
    public BodyModule(String name, double lengthM, SectionShape rear, double fullness,
                      double stepM, double sillM) {
        Objects.requireNonNull(name, "name");
        Require.positive(lengthM, "Module length");
        Objects.requireNonNull(rear, "rear");
        // The negated form also rejects NaN.
        if (!(fullness >= 0.25 && fullness <= 4)) {
            throw new IllegalArgumentException("Fullness is 0.25..4");
        }
        Require.nonnegative(stepM, "Step");
        // Any non-NaN sill passes, including negative values. Both infinities count as closed in
        // open().
        if (Double.isNaN(sillM)) {
            throw new IllegalArgumentException("Sill must be a height or infinite");
        }
        this.name = name;
        this.lengthM = lengthM;
        this.rear = rear;
        this.fullness = fullness;
        this.stepM = stepM;
        this.sillM = sillM;
    }

    /** A closed module at unit fullness with no step. */
    public static BodyModule straight(String name, double lengthM, SectionShape rear) {
        return new BodyModule(name, lengthM, rear, 1.0, 0, Double.POSITIVE_INFINITY);
    }

    /** Whether this module has a finite sill. */
    public boolean open() {
        return Double.isFinite(sillM);
    }
}
