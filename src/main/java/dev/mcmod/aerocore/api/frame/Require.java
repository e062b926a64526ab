/*
 * Argument checks that throw IllegalArgumentException naming the value; FrameMaterial checks each
 * property with positive, and FrameSolver checks each spring with nonnegative.
 */
package dev.mcmod.aerocore.api.frame;

/** Shared argument checks for the frame model, one place for the messages. */
final class Require {

    private Require() {
    }

    static void positive(final double value, final String name) {
        // Negating the comparison rejects NaN too, since every comparison with NaN is false;
        // isFinite then rejects positive infinity.
        if (!(value > 0.0) || !Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be positive and finite");
        }
    }

    static void nonnegative(final double value, final String name) {
        if (!(value >= 0.0) || !Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be non-negative and finite");
        }
    }

    static void finite(final double value, final String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
