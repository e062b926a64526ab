package dev.mcmod.aerocore.api.manufacture;

/** Plasma and laser cutting: arc and beam processes, with the energy accounting.
 *
 *  The specific energy of a cut is what the material must be given to be removed:
 *  sensible heat up to melting, the latent heat of melting and of vaporising the
 *  share that boils off, less whatever an oxygen assist supplies by burning it.
 *  That energy, times the mass removed per second, is the power the beam must put
 *  in. Pierce time is what a heavily pierced pattern pays on top of the cut.
 *
 *  Pure functions over primitives. */
public final class ThermalCutting {
    private ThermalCutting() {}

    /** the energy released per kilogram of iron oxidised, J/kg */
    public static final double IRON_OXIDATION_J_PER_KG = 4.870624048706241E06;

    /** energy a kilogram of material must take on to be removed: sensible heat to its melting
     *  point, the latent heat of fusion, and vaporisation for the share that is boiled off */
    public static double meltJPerKg(double specificHeat, double fromK, double meltingK,
                                    double fusionJPerKg, double vaporisedShare, double vaporisationJPerKg) {
        // The melting point must lie above the starting temperature. Negative latent heats count
        // as zero rather than throwing.
        if (!(specificHeat > 0) || !(meltingK > fromK) || !(vaporisedShare >= 0) || !(vaporisedShare <= 1))
            throw new IllegalArgumentException("Bad melt");
        return specificHeat * (meltingK - fromK) + Math.max(fusionJPerKg, 0)
                + vaporisedShare * Math.max(vaporisationJPerKg, 0);
    }

    /** with an oxygen assist the beam need not supply all of the heat: the burnt share of
     *  each kilogram gives up {@link #IRON_OXIDATION_J_PER_KG}, and what is left is the beam's */
    public static double withOxygenJPerKg(double meltJPerKg, double burntShare) {
        if (!(burntShare >= 0) || !(burntShare <= 1))
            throw new IllegalArgumentException("Burnt share in [0, 1]");
        // Burning the whole of a kilogram with a 0.5 share subtracts half of the oxidation energy
        // from the melt energy.
        final double e = meltJPerKg - burntShare * ThermalCutting.IRON_OXIDATION_J_PER_KG;
        // Throwing here means speedMps is never handed a zero or negative energy, which would give
        // an infinite or negative speed.
        if (!(e > 0)) throw new IllegalArgumentException("The oxygen cannot supply all of the heat");
        return e;
    }

    /** cut speed the beam sustains: power over the specific energy times the mass per metre
     *  of the kerf and the plate, losses dealt off the beam before it touches the work */
    public static double speedMps(double powerW, double efficiency, double kerfM,
                                  double thicknessM, double density, double energyJPerKg) {
        // Efficiency may reach exactly 1 but not exceed it.
        if (!(powerW > 0) || !(efficiency > 0) || efficiency > 1 || !(kerfM > 0)
                || !(thicknessM > 0) || !(density > 0) || !(energyJPerKg > 0))
            throw new IllegalArgumentException("Power, efficiency, sizes, density and energy must be positive");
        // At 1 kW, 7850 kg/m³, a 0.2 mm kerf, 1 mm plate and 1 MJ/kg, one metre takes 1570 J, so
        // the cut runs at about 0.64 m/s.
        return efficiency * powerW / (density * kerfM * thicknessM * energyJPerKg);
    }

    /** time a part takes: the cut itself plus, per pierce, the dwell before the beam goes
     *  through, which a heavily pierced pattern pays in full */
    public static double cutS(double lengthM, double speedMps, int pierces, double pierceS) {
        if (!(speedMps > 0)) throw new IllegalArgumentException("Speed must be positive");
        // Negative lengths, pierce counts and dwells count as zero.
        return Math.max(lengthM, 0) / speedMps + Math.max(pierces, 0) * Math.max(pierceS, 0);
    }

    /** power an arc cutter draws: its voltage times the current it allows itself */
    public static double arcW(double volts, double currentA) {
        return Math.max(volts, 0) * Math.max(currentA, 0);
    }
}
