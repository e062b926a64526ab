package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.NormalShock;
import dev.mcmod.aerocore.api.gasdynamics.ObliqueShock;

import java.util.Objects;

/**
 * A combined cycle: a turbojet inside a supersonic inlet, with a bypass door
 * from the diffuser to the reheat section. Below the opening Mach number the
 * core takes everything and the bypass is shut; above it the door opens on a
 * schedule and the bypass air joins the core stream ahead of the afterburner.
 */
public final class TurboRamjet {

    private TurboRamjet() {}

    /**
     * @param captureAreaM2   the inlet capture area
     * @param bypassOpenMach  where the door starts opening
     * @param bypassFullMach  where it is fully open
     * @param maxBypassRatio  bypass airflow over core airflow, fully open
     * @param bleedShare      exponent share of the core pressure ratio the
     *                        bypass air is taken at
     */
    public record Design(Turbojet.Design core, Reheat.Design afterburner,
                         SupersonicInlet.Design inlet, double captureAreaM2,
                         double bypassOpenMach, double bypassFullMach,
                         double maxBypassRatio, double bleedShare,
                         double bypassRecovery) {
        public Design(Turbojet.Design core, Reheat.Design afterburner,
                      SupersonicInlet.Design inlet, double captureAreaM2,
                      double bypassOpenMach, double bypassFullMach,
                      double maxBypassRatio, double bleedShare,
                      double bypassRecovery) {
            Objects.requireNonNull(core, "core");
            Objects.requireNonNull(afterburner, "afterburner");
            Objects.requireNonNull(inlet, "inlet");
            // The negated comparisons reject NaN. Requiring the full Mach above the opening Mach
            // keeps the schedule's divisor positive.
            if (!(captureAreaM2 > 0) || !(bypassFullMach > bypassOpenMach) || !(maxBypassRatio >= 0)
                    || !(bleedShare >= 0) || bleedShare > 1
                    || !(bypassRecovery > 0) || bypassRecovery > 1)
                throw new IllegalArgumentException(
                        "A turbo-ramjet needs a capture area, a bypass schedule and recoveries in range");
            this.core = core;
            this.afterburner = afterburner;
            this.inlet = inlet;
            this.captureAreaM2 = captureAreaM2;
            this.bypassOpenMach = bypassOpenMach;
            this.bypassFullMach = bypassFullMach;
            this.maxBypassRatio = maxBypassRatio;
            this.bleedShare = bleedShare;
            this.bypassRecovery = bypassRecovery;
        }

        /** Bypass airflow over core airflow at this flight Mach. */
        public double bypassRatio(double mach) {
            // The bypass ratio ramps linearly between the two Mach numbers. For example, opening
            // at 2.0, full at 3.0 and a maximum of 0.5 give 0.2 at Mach 2.4, 0 below 2.0 and 0.5
            // above 3.0.
            return maxBypassRatio * Math.clamp((mach - bypassOpenMach)
                    / (bypassFullMach - bypassOpenMach), 0, 1);
        }
    }

    public record Sizing(Design design, Turbojet.Sizing core, SupersonicInlet.Table inlet) {}

    /** One operating point with everything on the books. */
    public record Point(double thrustN, double fuelKgPerS,
                        double coreAirflowKgPerS, double bypassAirflowKgPerS,
                        double recovery, double captureRatio,
                        double spillageDragN,
                        Turbojet.Point core, Reheat.Point reheat,
                        boolean bypassBlocked) {}

    /** Size the core at sea-level static conditions and build the inlet schedule. */
    public static Sizing size(Design d) {
        // The inlet table reaches at least Mach 4, or one Mach number past design. A design Mach
        // of 3.2, for example, tabulates to 4.2.
        return new Sizing(d,
                Turbojet.size(d.core(), Turbojet.Flight.sea(0)),
                SupersonicInlet.Table.of(d.inlet(), Math.max(4.0, d.inlet().designMach() + 1.0)));
    }

    /**
     * One free-running point at the requested turbine temperature. When the
     * core and bypass ask for more air than the inlet supplies, the recovery
     * is lowered in proportion and the core is matched again, at most four
     * times.
     */
    public static Point at(Sizing s, Turbojet.Flight flight, double turbineInletK, double reheatK) {
        Design d = s.design();
        double mach = flight.mach();
        SupersonicInlet.Critical c = s.inlet().at(mach);

        // Free-stream mass flow through the capture area.
        double full = flight.pressurePa()
                / (Gas.AIR.gasConstant() * flight.temperatureK()) * flight.speedMps() * d.captureAreaM2();
        // At or below Mach 1 the inlet capture is NaN, so the supply is taken as unlimited and the
        // loop never lowers the recovery.
        double supply = mach > 1.0 ? full * c.captureRatio() : Double.POSITIVE_INFINITY;

        double recovery = c.recovery();
        double beta = d.bypassRatio(mach);
        Turbojet.Point core = null;
        // After four passes the last core point stands, even if demand still exceeds supply.
        for (int i = 0; i < 4; i++) {
            core = Turbojet.equilibrium(s.core(), flight, turbineInletK,
                    recovery * flight.totalPressure());
            double demand = core.airflowKgPerS() * (1 + beta);
            // A relative tolerance of 1e-4 stops the loop once demand is close enough to supply.
            if (demand <= supply * (1 + 1e-4)) break;
            // Demand of 110 kg/s against a supply of 100 kg/s scales the recovery by 100/110,
            // about 0.91.
            recovery *= supply / demand;
        }
        return assemble(s, flight, core, recovery, full, reheatK);
    }

    /** As above on a quasi-steady core point, for transients. */
    public static Point quasiSteady(Sizing s, Turbojet.RunningLines lines, Turbojet.Flight flight,
                                    double speedFraction, double coreFuelKgPerS, double reheatK) {
        Turbojet.Point core = Turbojet.quasiSteady(s.core(), lines, flight, speedFraction, coreFuelKgPerS);
        double full = flight.pressurePa()
                / (Gas.AIR.gasConstant() * flight.temperatureK()) * flight.speedMps() * s.design().captureAreaM2();
        // On a transient the recovery is read back from the core's own compressor-face pressure.
        return assemble(s, flight, core, core.pt2() / flight.totalPressure(), full, reheatK);
    }

    private static Point assemble(Sizing s, Turbojet.Flight flight, Turbojet.Point core,
                                  double recovery, double full, double reheatK) {
        Design d = s.design();
        double mach = flight.mach();
        double v0 = flight.speedMps();
        double coreAir = core.airflowKgPerS();
        double bypass = d.bypassRatio(mach) * coreAir;
        Turbojet.Design cd = d.core();

        // ---- The bypass door: the air is taken at a share of the core
        // compression, stepped down by the door's own recovery. It is blocked
        // when its total pressure falls below that of the core stream at the
        // tailpipe.
        double bleedRatio = Math.pow(Math.max(1.0, core.pressureRatio()), d.bleedShare());
        double tb = Turbomachinery.compressorExitTemperature(
                bleedRatio, cd.compressorEfficiency(), core.tt2());
        double ptb = core.pt2() * bleedRatio * d.bypassRecovery();
        // With no core air the fuel-air ratio is zero, which avoids dividing by zero.
        double fo = coreAir > 0.0 ? core.fuelKgPerS() / coreAir : 0.0;
        double coreFlow = coreAir * (1 + fo);
        // This tailpipe pressure is both the threshold for blocking and the core's input to the
        // pressure mix.
        double ptCore = GasPath.retained(cd.nozzlePressureRatio(),
                GasPath.corrected(coreFlow, core.tt5(), core.pt5())
                        / s.core().tailpipeFlow()) * core.pt5();
        // The door counts as blocked only when the schedule asks for bypass air.
        boolean blocked = bypass > 0 && ptb < ptCore;
        if (bypass <= 0 || blocked) {
            bypass = 0;
        }

        // ---- With the door open the bypass air mixes with the core stream
        // to one pressure and temperature, and one reheat section burns on
        // the mixed stream; otherwise the plain turbojet reheat applies.
        Reheat.Point reheat;
        if (bypass <= 0) {
            reheat = Reheat.turbojet(s.core(), core, flight, d.afterburner(), reheatK);
        } else {
            double air = coreAir + bypass;
            // The core fuel is spread over the combined air, so the mixed stream is leaner than
            // the core stream.
            double fm = core.fuelKgPerS() / air;
            // Mass-weighted enthalpy mix: the core stream at its burned
            // fuel-air ratio, the bypass air at the door temperature.
            GasPath.Mix out = new GasPath.Mix(cd.fuel(), fo);
            GasPath.Mix mixed = new GasPath.Mix(cd.fuel(), fm);
            double ht = (coreFlow * out.h(core.tt5()) + bypass * Gas.AIR.enthalpy(tb))
                    / (coreFlow + bypass);
            double tt = mixed.tAtH(ht);
            // The mixed total pressure is mass-weighted, like the enthalpy.
            double pt = (coreFlow * ptCore + bypass * ptb) / (coreFlow + bypass);
            reheat = Reheat.lit(cd.fuel(), air, fm, tt, pt, s.core().nozzleThroatM2(),
                    cd.convergentDivergent(), cd.exitAreaRatio(), flight, d.afterburner(), reheatK);
        }

        // ---- Capture. Air the engine does not take spills around the lip
        // and costs drag at the speed lost across the first wave.
        double taken = coreAir + bypass;
        double spill = 0.0;
        double captured = Double.NaN;
        // At or below Mach 1 there is no spill drag and capture is undefined.
        if (mach > 1.0) {
            double supply = full * s.inlet().at(mach).captureRatio();
            // Spilled mass flow times the velocity lost across the first wave gives newtons. For
            // example, full 100, supply 90 and taken 80 kg/s spill 20 kg/s; at a 100 m/s loss that
            // costs 2000 N.
            spill = Math.max(0.0, full - Math.min(supply, taken))
                    * (v0 - firstShockSpeed(d.inlet(), flight));
            captured = taken / full;
        }
        // The reported thrust is net of spill drag; the fuel figure is core plus reheat.
        return new Point(reheat.thrustN() - spill,
                core.fuelKgPerS() + reheat.fuelKgPerS(),
                coreAir, bypass, recovery, captured, spill, core, reheat, blocked);
    }

    /** The flow speed behind the first wave, for the spill accounting. */
    private static double firstShockSpeed(SupersonicInlet.Design in, Turbojet.Flight flight) {
        double mach = flight.mach();
        double v0 = flight.speedMps();
        try {
            if (in.kind() == SupersonicInlet.Kind.RAMPS) {
                ObliqueShock o = ObliqueShock.of(mach, in.angles()[0], 1.4, false);
                // The speed behind the wave is M2 times a2, with a2 = a0 sqrt(T2/T1) and a0 = v0 /
                // M.
                return v0 * o.machBehind() * Math.sqrt(o.temperatureRatio()) / mach;
            }
            if (in.kind() == SupersonicInlet.Kind.CONE) {
                ObliqueShock o = ObliqueShock.of(mach, in.angles()[0], 1.4, false);
                return v0 * o.machBehind() * Math.sqrt(o.temperatureRatio()) / mach;
            }
        } catch (IllegalArgumentException detached) { /* normal wave below */ }
        NormalShock n = NormalShock.of(mach, 1.4);
        return v0 * n.machBehind() * Math.sqrt(n.temperatureRatio()) / mach;
    }
}
