/*
 * Builds a standard-atmosphere sample for a geopotential altitude between -500 and 32000 m.
 * Temperature and pressure are found layer by layer, then turned into density, Sutherland
 * viscosity and speed of sound, with the given wind attached to the fluid.
 */
package dev.mcmod.aerocore.api;

public final class Atmosphere {
    public static final double GRAVITY_MPS2 = 9.80665D;
    private static final double GAS_CONSTANT = 287.05287D;
    private static final double LAPSE = -0.0065D;
    /// Stratosphere: isothermal to 20 km, then +1 K/km to 32 km.
    private static final double UPPER_LAPSE = 0.0010D;

    private Atmosphere() {
    }

    public record Sample(double temperatureKelvin, double pressurePa, FluidState fluid) { }

    public static Sample atAltitude(double geopotentialAltitudeM, Vec3d wind) {
        // Standard atmosphere: 0–11 km troposphere, 11–20 km isothermal
        // stratosphere, 20–32 km stratospheric warming.
        if (!Double.isFinite(geopotentialAltitudeM)
            || geopotentialAltitudeM < -500.0D
            || geopotentialAltitudeM > 32_000.0D) {
            throw new IllegalArgumentException("Geopotential altitude must be in [-500, 32000] m");
        }
        // Clamping at 11 km makes the lapse formula give tropopause values above it: 288.15 −
        // 0.0065·11000 = 216.65 K.
        double h = Math.min(geopotentialAltitudeM, 11_000.0D);
        double temperature = 288.15D + LAPSE * h;
        double pressure = 101325.0D
            * Math.pow(temperature / 288.15D,
                -GRAVITY_MPS2 / (GAS_CONSTANT * LAPSE));
        if (geopotentialAltitudeM > 11_000.0D) {
            double h11 = 11_000.0D;
            double dz = Math.min(geopotentialAltitudeM, 20_000.0D) - h11;
            // The isothermal layer decays pressure exponentially over at most 9 km.
            pressure *= Math.exp(-GRAVITY_MPS2 * dz / (GAS_CONSTANT * temperature));
        }
        if (geopotentialAltitudeM > 20_000.0D) {
            double dz = geopotentialAltitudeM - 20_000.0D;
            double t20 = temperature;
            temperature = t20 + UPPER_LAPSE * dz;
            // The warming layer uses the power law for a positive lapse, starting from the
            // temperature at 20 km.
            pressure *= Math.pow(temperature / t20, -GRAVITY_MPS2 / (UPPER_LAPSE * GAS_CONSTANT));
        }
        // Ideal-gas density; at sea level, 101325 / (287.05287·288.15) ≈ 1.225 kg/m³.
        double density = pressure / (GAS_CONSTANT * temperature);
        // Sutherland's law for dynamic viscosity.
        double dynamicViscosity = 1.458e-6D * Math.pow(temperature, 1.5D) / (temperature + 110.4D);
        return new Sample(temperature, pressure,
            new FluidState(density, dynamicViscosity, Math.sqrt(1.4D * GAS_CONSTANT * temperature), wind));
    }
}
