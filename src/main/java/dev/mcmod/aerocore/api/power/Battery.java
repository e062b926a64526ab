package dev.mcmod.aerocore.api.power;

/**
 * Battery-electric power trains.
 *
 * <p>A battery stores a finite energy, delivers at most a maximum C-rate, and loses energy on the
 * way in and on the way out, split into the charge and discharge efficiencies.
 *
 * <p>Internally everything is in joules. Mass is carried alongside the capacity, so lead-acid and
 * nickel-iron differ by their specific energy.
 */
public record Battery(double capacityJ, double chargeEfficiency, double dischargeEfficiency,
                      double maxCRatePerHour, double massKg) {

    /** Joules per kilowatt-hour. */
    public static final double J_PER_KWH = 3.6e6;

    public Battery(double capacityJ, double chargeEfficiency, double dischargeEfficiency,
                   double maxCRatePerHour, double massKg) {
        // The negated form also rejects NaN in any field, since every comparison with NaN is
        // false.
        if (!(capacityJ > 0 && chargeEfficiency > 0 && chargeEfficiency <= 1
                && dischargeEfficiency > 0 && dischargeEfficiency <= 1
                && maxCRatePerHour > 0 && massKg > 0))
            throw new IllegalArgumentException(
                    "Battery: capacity, rate and mass positive, efficiencies in (0, 1]");
        this.capacityJ = capacityJ;
        this.chargeEfficiency = chargeEfficiency;
        this.dischargeEfficiency = dischargeEfficiency;
        this.maxCRatePerHour = maxCRatePerHour;
        this.massKg = massKg;
    }

    /** Nickel-iron: heavy and comparatively inefficient. 25 Wh/kg. */
    public static Battery nickelIron(double kWh) {
        // For example, 10 kWh gives 3.6e7 J and 10 * 1000 / 25 = 400 kg of cells.
        return new Battery(kWh * J_PER_KWH, 0.84, 0.84, 0.2, kWh * 1000 / 25);
    }

    /** Lead-acid: lighter and more efficient. 35 Wh/kg. */
    public static Battery leadAcid(double kWh) {
        return new Battery(kWh * J_PER_KWH, 0.91, 0.91, 0.2, kWh * 1000 / 35);
    }

    /** Maximum discharge power, W. */
    public double maxPowerW() {
        // The C-rate is per hour, so divide by 3600 s. At 0.2 C, 10 kWh (3.6e7 J) gives 2000 W.
        return maxCRatePerHour * capacityJ / 3600;
    }

    /** Round-trip efficiency. */
    public double roundTrip() {
        // For lead-acid this is 0.91 * 0.91, about 0.83.
        return chargeEfficiency * dischargeEfficiency;
    }
}
