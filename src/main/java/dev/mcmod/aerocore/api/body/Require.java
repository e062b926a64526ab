/*
 * Static checks that throw IllegalArgumentException, naming the argument, when a double is not
 * positive, is negative, or is not finite.
 */
package dev.mcmod.aerocore.api.body;

/** Shared argument checks. */
final class Require {
    private Require() {}

    static void positive(double v, String what) {
        // The negated comparison also rejects NaN, because any comparison with NaN is false.
        if (!(v > 0) || !Double.isFinite(v))
            throw new IllegalArgumentException(what + " must be positive and finite");
    }

    static void nonnegative(double v, String what) {
        // Negative zero passes, since -0.0 >= 0 holds.
        if (!(v >= 0) || !Double.isFinite(v))
            throw new IllegalArgumentException(what + " must be non-negative and finite");
    }

    static void finite(double v, String what) {
        if (!Double.isFinite(v))
            throw new IllegalArgumentException(what + " must be finite");
    }
}
