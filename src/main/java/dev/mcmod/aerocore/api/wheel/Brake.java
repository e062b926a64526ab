package dev.mcmod.aerocore.api.wheel;

import java.util.Objects;

/**
 * Friction brake with temperature-dependent lining friction, optional drum self-energization and a lumped rotor
 * temperature model.
 */

public final class Brake {
    /** Lining friction coefficient while cold. */
    public static final double COLD_MU = 0.40;
    static final double IRON_C = 419.0, ROTOR_SHARE = 0.9, EMISSIVITY = 0.55;
    static final double SIGMA = 5.670374e-8, AIR_K = 0.0263, AIR_NU = 1.57e-5;
    public enum Type {
        /** Disc brake without self-energization. */
        DISC(2.0, 0.0),
        /** Ventilated disc with doubled convective cooling. */
        VENTED_DISC(2.0, 0.0),
        /** Leading-trailing shoe drum. */
        DRUM_LEADING_TRAILING(6.0, 0.90),
        /** Both shoes leading; stronger self-energization but saturates sooner. */
        DRUM_TWO_LEADING(7.0, 0.75),
        /** Duo-servo drum with the strongest self-energization. */
        DRUM_DUO_SERVO(9.0, 0.55);
        final double gain;
        /** Friction coefficient at which self-energization saturates; zero disables it. */
        final double lock;
        Type(double gain, double lock) {
            this.gain = gain;
            this.lock = lock;
        }

        /**
         * The denominator is at least 0.0975 because r is capped at 0.95. For
         * DRUM_LEADING_TRAILING at mu 0.40, r² ≈ 0.198, giving a factor of about 6·0.4/0.802 ≈
         * 2.99.
         */
        public double factor(double mu) {
            if (lock == 0) return gain * mu;
            double r = Math.min(mu / lock, 0.95);
            return gain * mu / (1 - r * r);
        }
    }

    private final Type type;
    private final double maxTorqueNm, rotorMassKg, rotorDiameterM, areaM2;

    /** Values are the full-demand torque, rotor iron mass, rotor diameter and cooling area. */
    public Brake(Type type, double maxTorqueNm, double rotorMassKg, double rotorDiameterM, double areaM2) {
        this.type = Objects.requireNonNull(type, "type");
        // The negated form also rejects NaN. A zero maximum torque is allowed.
        if (!(maxTorqueNm >= 0 && rotorMassKg > 0 && rotorDiameterM > 0 && areaM2 > 0))
            throw new IllegalArgumentException("Brake values must be positive");
        this.maxTorqueNm = maxTorqueNm;
        this.rotorMassKg = rotorMassKg;
        this.rotorDiameterM = rotorDiameterM;
        this.areaM2 = areaM2;
    }

    public Type type() {
        return type;
    }

    public double maxTorqueNm() {
        return maxTorqueNm;
    }

    public double rotorMassKg() {
        return rotorMassKg;
    }

    /** Lining friction coefficient as a continuous function of temperature in Kelvin. */
    public static double liningFriction(double temperatureK) {
        double c = temperatureK - 273.15;
        // The factor is 1 up to 250 °C, falls linearly to 0.75 at 450 °C, then to 0.55 at 650 °C,
        // and stays at 0.55 beyond that.
        double f = c <= 250 ? 1.0 : c <= 450 ? 1.0 - 0.25 * (c - 250) / 200 : Math.max(0.75 - 0.20 * (c - 450) / 200, 0.55);
        return COLD_MU * f;
    }

    /** Braking torque for a normalized demand, scaled by the current friction relative to cold friction. */
    public double torqueNm(double demand, double temperatureK) {
        double d = Math.clamp(demand, 0, 1);
        // Dividing by the cold factor makes full demand on a cold brake give exactly maxTorqueNm.
        // A faded drum loses more than the drop in mu alone.
        return d == 0 ? 0 : d * maxTorqueNm * type.factor(liningFriction(temperatureK)) / type.factor(COLD_MU);
    }

    /** Convective heat transfer coefficient from a Reynolds-number crossflow correlation, at least 8 W/(m^2K). */
    public double convection(double speedMps) {
        double re = Math.abs(speedMps) * rotorDiameterM / AIR_NU;
        // The larger of the two correlations is used.
        double h = AIR_K / rotorDiameterM * Math.max(0.7 * Math.pow(re, 0.55), 0.04 * Math.pow(re, 0.8));
        return Math.max(type == Type.VENTED_DISC ? 2 * h : h, 8.0);
    }

    /**
     * Implicit step of the rotor temperature. The rotor absorbs 90% of the heat and loses it by convection and
     * linearized radiation using the Stefan-Boltzmann constant.
     */
    public double temperatureK(double temperatureK, double heatW, double speedMps, double airK, double dt) {
        // The radiation term times (t - airK) equals εσ(t⁴ - airK⁴). The temperature is floored at
        // 1 K.
        double t = Math.max(temperatureK, 1), radiation = EMISSIVITY * SIGMA * (t * t + airK * airK) * (t + airK), loss = (convection(speedMps) + radiation) * areaM2, capacity = rotorMassKg * IRON_C;
        // This is a backward Euler step, so it is stable for any dt. Negative heat is ignored, and
        // with no heat the result tends to airK.
        return (t * capacity + dt * (ROTOR_SHARE * Math.max(heatW, 0) + loss * airK)) / (capacity + dt * loss);
    }
}
