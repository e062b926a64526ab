/*
 * Shared argument guards. The negated tests reject NaN and infinities as well as out-of-range
 * values, throwing IllegalArgumentException prefixed with the given name.
 */
package dev.mcmod.aerocore.api;

final class Checks {
    private Checks() {
    }

    static void nonnegative(double value, String name) {
        if (!(Double.isFinite(value) && value >= 0.0)) {
            throw new IllegalArgumentException(name + " must be finite and nonnegative");
        }
    }

    static void positive(double value, String name) {
        if (!(Double.isFinite(value) && value > 0.0)) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }
}
