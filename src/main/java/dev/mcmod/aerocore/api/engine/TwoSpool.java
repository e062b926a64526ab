package dev.mcmod.aerocore.api.engine;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.clamp;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import dev.mcmod.aerocore.api.engine.Turbojet.Flight;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Two-spool gas turbine: a turbofan with separate or mixed exhaust, or a gas generator with a free power turbine. */
final class TwoSpool {

    // state vector x: ln of the high and low turbine pressure ratios, face flow relative to
    // design, ln of the core-to-mixer pressure ratio (mixed only), 100 x fuel-air ratio,
    // squared high and low spool speeds.
    static final int H = 0;
    static final int L = 1;
    static final int Q = 2;
    static final int M = 3;
    static final int F = 4;
    static final int WH = 5;
    static final int WL = 6;
    static final int N = 7;

    // Residual indices.
    static final int R_LPT = 0;
    static final int R_NOZZLE = 1;
    static final int R_FACE = 2;
    static final int R_MIXED = 3;
    static final int R_FUEL = 4;
    static final int R_HIGH = 5;
    static final int R_LOW = 6;

    static final double MIXER_MACH = 0.45;                         // mixing-plane Mach number
    static final double ACCEPTED = 1e-6;

    private static final double[] LOWER = {1e-7, 1e-7, 0, 1e-7, 0, 1e-4, 1e-4};
    private static final double[] UPPER = {Math.log(60), Math.log(60), 3, Math.log(1.89), 6.5, 4, 4};

    final Turbojet.Design core;
    final boolean fan;
    final boolean mixed;
    final double bypassRatio, fanRatio, boosterRatio;
    final double fanEfficiency, lowTurbineEfficiency;
    final double bypassRetention, mixerRetention, exhaustRatio;
    final Turbojet.Flight condition;

    /** Stoichiometric combustion products and the fuel's air-fuel ratio, for the gas mixtures. */
    private final Gas products;
    private final double afr;

    final GasPath.Mix air;

    final double a4, a45, a8, aBypass;
    final double a6;                                               // mixing-plane area
    final double fanWork, boosterWork, compressorWork, spoutingWork;
    final double faceFlow, burnerFlow, tailFlow, mixedFlow;        // design corrected flows at the match stations
    final double pt2Design;
    final double fuelDesign;                                        // design core fuel flow, kg/s

    final double[] designX;
    final State design;

    TwoSpool(Turbojet.Design core, boolean fan, double bypassRatio, double fanRatio,
             double boosterRatio, double fanEfficiency, double lowTurbineEfficiency,
             double bypassRetention, boolean mixed, double mixerRetention,
             double exhaustRatio, Turbojet.Flight flight) {
        this.core = core;
        this.fan = fan;
        this.mixed = fan && mixed && bypassRatio > 0;
        this.bypassRatio = fan ? bypassRatio : 0;
        this.fanRatio = fan ? fanRatio : 1;
        this.boosterRatio = fan ? boosterRatio : 1;
        this.fanEfficiency = fanEfficiency;
        this.lowTurbineEfficiency = lowTurbineEfficiency;
        this.bypassRetention = bypassRetention;
        this.mixerRetention = mixerRetention;
        this.exhaustRatio = exhaustRatio;
        this.condition = flight;
        this.products = GasPath.stoichiometric(core.fuel());
        this.afr = core.fuel().stoichiometricAirFuel();
        this.air = mix(0);
        Gas a = Gas.AIR;

        double tt2 = flight.totalTemperature(), ambient = flight.pressurePa();
        double pt2 = flight.totalPressure()
                * GasPath.inletRecovery(core.inletRecovery(), core.inlet(), flight.mach(), 1);
        double mc = core.airflowKgPerS();             // core air, kg/s
        double mb = this.bypassRatio * mc;

        double t13 = Turbomachinery.compressorExitTemperature(this.fanRatio, fanEfficiency, tt2);
        double t25 = Turbomachinery.compressorExitTemperature(
                this.boosterRatio, core.compressorEfficiency(), t13);
        fanWork = a.enthalpy(t13) - a.enthalpy(tt2);
        boosterWork = a.enthalpy(t25) - a.enthalpy(t13);
        double pt13 = this.fanRatio * pt2;                           // fan discharge
        double pt25 = this.boosterRatio * pt13;
        double t3 = Turbomachinery.compressorExitTemperature(
                core.pressureRatio(), core.compressorEfficiency(), t25);
        compressorWork = a.enthalpy(t3) - a.enthalpy(t25);
        double pt3 = core.pressureRatio() * pt25;

        double t4 = core.turbineInletK();
        double c = core.coolingBleed();
        double f = GasPath.fuelAirRatio(core.fuel(), t3, t4, core.burnerEfficiency());
        double pt4 = core.burnerPressureRatio() * pt3;
        GasPath.Mix hot = mix(f);

        double m4 = mc * (1 - c) * (1 + f);
        // Turbine gas per unit core air is (1 - c)(1 + f), so the compressor work per unit air is
        // spread over that much gas.
        double wtH = compressorWork / (core.mechanicalEfficiency() * (1 - c) * (1 + f));
        double t45 = hot.tAtH(hot.h(t4) - wtH);
        double lnH = (hot.phi(t4) - hot.phi(t45)) / (core.turbineEfficiency() * hot.r);
        // Sized so the design flow satisfies m4 = a4·flux·pt4, the same relation evaluate uses to
        // get m4.
        a4 = m4 / (hot.flux(t4, exp(lnH)) * pt4);

        double fo = f * (1 - c);                                  // fuel-air ratio once the cooling air rejoins
        GasPath.Mix mid = mix(fo);
        // Enthalpy per unit core air mixed back to 1 + fo. For c = 0.1 and f = 0.02, the hot share
        // is 0.9·1.02 = 0.918, plus 0.1 of cooling air, giving 1.018 = 1 + 0.018.
        double t45m = mid.tAtH(((1 - c) * (1 + f) * hot.h(t45) + c * a.enthalpy(t3))
                / (1 + fo));
        double pt45 = pt4 / exp(lnH);
        double m45 = mc * (1 + fo);
        double t5, lnL;
        if (fan) {
            // The low turbine drives the fan and the booster.
            double wtL = ((mc + mb) * fanWork + mc * boosterWork)
                    / (core.mechanicalEfficiency() * m45);
            t5 = mid.tAtH(mid.h(t45m) - wtL);
            lnL = (mid.phi(t45m) - mid.phi(t5)) / (lowTurbineEfficiency * mid.r);
        } else {
            // The power turbine expands to the pressure the exhaust ratio leaves for the nozzle.
            double pt5 = exhaustRatio * ambient / core.nozzlePressureRatio();
            // The 0.01% margin keeps ln(pt45/pt5) at least about 1e-4, clear of zero and of
            // LOWER[L].
            if (!(pt45 > 1.0001 * pt5)) {
                throw new IllegalArgumentException("The cycle does not close: the gas generator's"
                        + " turbine leaves no pressure for the power turbine");
            }
            lnL = log(pt45 / pt5);
            t5 = mid.turbineExit(t45m, lnL, lowTurbineEfficiency);
        }
        // Isentropic enthalpy drop over the low or power turbine at design. evaluate divides by
        // it, so the velocity ratio c0 is 1 at the design point.
        spoutingWork = mid.h(t45m) - mid.h(mid.turbineExit(t45m, lnL, 1.0));
        // Sized for the design flow, so R_LPT is zero at the design state.
        a45 = m45 / (mid.flux(t45m, exp(lnL)) * pt45);

        double pt5 = pt45 / exp(lnL);
        double lnM = 0, aB = 0, aSix = 0, mixFlow = 0, aEight;
        if (this.mixed) {
            // Core and bypass streams meet in one mixing plane, sized for the core stream
            // at the mixer Mach number.
            double p6 = staticAtMach(mid, t5, pt5, MIXER_MACH);
            double[] e6 = mid.expand(t5, pt5, p6);
            // Area from continuity: flow over density p/(R·T) times speed, with e6[0] used as the
            // static temperature and e6[1] as the speed.
            aSix = m45 / (p6 / (mid.r * e6[0]) * e6[1]);

            double pt16 = bypassRetention * pt13;
            if (!(pt16 > 1.0001 * p6)) {
                throw new IllegalArgumentException("The bypass air cannot enter the mixer: its"
                        + " pressure is below the core stream's there (raise the fan pressure ratio)");
            }
            // sonic(t)[1] is used as the sonic static-to-total pressure ratio. If that pressure is
            // above p6, the bypass stream would have to pass sound to reach it.
            if (air.sonic(t13)[1] * pt16 > p6) {
                throw new IllegalArgumentException("The bypass air would enter the mixer faster"
                        + " than sound (lower the fan pressure ratio)");
            }
            aB = mb / flowTo(air, t13, pt16, p6);

            lnM = log(pt5 / p6);
            double[] mixedOut = mixOut(mid, fo, mc, m45, mb, t5, pt5, t13, pt16, p6);
            double pt8 = mixerRetention * core.nozzlePressureRatio() * mixedOut[1];
            if (!(pt8 > 1.0001 * ambient)) {
                throw new IllegalArgumentException("The cycle does not close: the mixed stream has"
                        + " no pressure left for the nozzle");
            }
            aEight = GasPath.throatFor(mix(mixedOut[3]), mixedOut[2], mixedOut[0], pt8, ambient);
            mixFlow = GasPath.corrected(mixedOut[2], mixedOut[0], mixedOut[1]);
        } else {
            double pt8 = core.nozzlePressureRatio() * pt5;
            if (!(pt8 > 1.0001 * ambient)) {
                throw new IllegalArgumentException(fan
                        ? "The cycle does not close: the fan takes all the core's pressure and"
                                + " leaves none for the core jet (lower the fan pressure ratio or"
                                + " bypass ratio)"
                        : "The cycle does not close: the exhaust is below ambient");
            }
            aEight = GasPath.throatFor(mid, m45, t5, pt8, ambient);
            if (mb > 0) {
                double pt17 = bypassRetention * pt13;
                if (!(pt17 > 1.0001 * ambient)) {
                    throw new IllegalArgumentException("The fan's pressure ratio is too low to"
                            + " push the bypass air out");
                }
                aB = GasPath.throatFor(air, mb, t13, pt17, ambient);
            }
        }
        this.a8 = aEight;
        this.aBypass = aB;
        this.a6 = aSix;
        this.mixedFlow = mixFlow;
        faceFlow = GasPath.corrected(mc + mb, tt2, pt2);
        burnerFlow = GasPath.corrected(mc, t3, pt3);
        tailFlow = GasPath.corrected(m45, t5, pt5);
        pt2Design = pt2;
        fuelDesign = fo * mc;

        // Q and the squared speeds are 1 at design. WL is 0 without a fan, since the power
        // turbine's speed is passed separately. F holds 100·f, the burner fuel-air ratio before
        // the cooling air rejoins.
        designX = new double[] {lnH, lnL, 1, lnM, 100 * f, 1, fan ? 1 : 0};
        // The turbine inlet temperature is given here, so F is not an unknown and the NaN fuel
        // only makes the unused R_FUEL NaN.
        design = evaluate(flight, designX, t4, Double.NaN, 1);
    }

    GasPath.Mix mix(double fuelAirRatio) {
        return new GasPath.Mix(products, afr, fuelAirRatio);
    }

    /** Static pressure at which a stream of the given inlet condition runs at this Mach. */
    private static double staticAtMach(GasPath.Mix m, double tt, double pt, double mach) {
        // Bisect between the sonic static pressure and the total pressure.
        double lo = m.sonic(tt)[1] * pt, hi = pt;
        // Stops after 80 halvings or at a width of 1e-10·pt, whichever comes first.
        for (int i = 0; i < 80 && hi - lo > 1e-10 * pt; i++) {
            double p = 0.5 * (lo + hi);
            double[] e = m.expand(tt, pt, p);
            double cp = m.cp(e[0]);
            double sound = sqrt(cp / (cp - m.r) * m.r * e[0]);
            // Faster than the target means overexpanded, so the answer lies at a higher pressure.
            // The Mach must not exceed 1, or the result settles at the sonic bound.
            if (e[1] / sound > mach) {
                lo = p;
            } else {
                hi = p;
            }
        }
        return 0.5 * (lo + hi);
    }

    /**
     * Mass flow per unit area from the given total conditions to a downstream static
     * pressure. Zero when that pressure is not below the total, the choked value when it
     * is below the sonic pressure.
     */
    private static double flowTo(GasPath.Mix m, double tt, double pt, double p) {
        if (p >= pt) {
            return 0;
        }
        double[] star = m.sonic(tt);
        // At or below the sonic pressure the flow is choked and no longer depends on p.
        if (p <= star[1] * pt) {
            return star[2] * pt;
        }
        double[] e = m.expand(tt, pt, p);
        return p / (m.r * e[0]) * e[1];
    }

    /**
     * The fully mixed stream of core and bypass flow at static pressure p,
     * returned as {tt6, pt6, mdot6, fuelAirRatio6}.
     */
    private double[] mixOut(GasPath.Mix mid, double fo, double coreAir, double m45, double mb,
                            double t5, double pt5, double t13, double pt16, double p) {
        // Each stream's speed is capped at its sonic value. A stream whose total pressure is not
        // above p contributes no speed.
        double v6 = p < pt5 ? mid.expand(t5, pt5, max(p, mid.sonic(t5)[1] * pt5))[1] : 0;
        double v16 = p < pt16 ? air.expand(t13, pt16, max(p, air.sonic(t13)[1] * pt16))[1] : 0;
        double flow = m45 + mb;
        // Fuel over all air. For fo = 0.02, coreAir = 10 and mb = 5, this gives 0.2/15 = 0.0133.
        double fm = fo * coreAir / (coreAir + mb);
        GasPath.Mix mixd = mix(fm);
        // Total enthalpy and speed are both mass-averaged. The static temperature then takes off
        // the kinetic energy of that averaged speed.
        double ht = (m45 * mid.h(t5) + mb * air.h(t13)) / flow;
        double v = (m45 * v6 + mb * v16) / flow;
        double tt = mixd.tAtH(ht);
        double ts = mixd.tAtH(ht - v * v / 2);
        // Mixed total pressure, isentropically from p between ts and tt.
        return new double[] {tt, p * exp((mixd.phi(tt) - mixd.phi(ts)) / mixd.r), flow, fm};
    }

    static final class State {
        final double[] r = new double[N];
        double[] x;
        double thrust, coreThrust, bypassThrust;
        double fuel, f, core, bypass;
        double t2, pt2, t13, pt13, t25, pt25, t3, pt3, t4, pt4, t45, pt45, t5, pt5, pc;
        double fanPower, lowTurbinePower, compressorPower, highTurbinePower;
        double flow25, exitSpeed, exitPressure, exitArea;
        double shaftTorqueW;          // power turbine only, and zero otherwise
        double powerTurbineSpeed;     // relative power turbine speed
        boolean choked;
        /** {total temperature, total pressure, mass flow, fuel-air ratio} entering the main nozzle. */
        double[] nozzleInlet;
    }

    /** Residuals and performance of one state vector, at a given turbine inlet temperature
     *  or, when that is NaN, at the fuel-air ratio held in x. */
    State evaluate(Flight fl, double[] x, double t4Given, double fuel, double powerTurbineSpeed) {
        State s = new State();
        s.x = x.clone();
        s.powerTurbineSpeed = powerTurbineSpeed;
        Gas a = Gas.AIR;
        Turbojet.Design d = core;
        double c = d.coolingBleed(), em = d.mechanicalEfficiency();
        // Negative trial values from the solver are read as zero. The low speed is ignored without
        // a fan.
        double wl = fan ? max(0, x[WL]) : 0, wh = max(0, x[WH]), q = max(0, x[Q]);

        double tt2 = fl.totalTemperature(), ambient = fl.pressurePa();
        double pt2 = fl.totalPressure() * GasPath.inletRecovery(d.inletRecovery(), d.inlet(), fl.mach(), q);

        // Fan and booster on the low spool.
        double t13 = a.temperatureAtEnthalpy(a.enthalpy(tt2) + fanWork * wl);
        // Pressure ratio from the polytropic efficiency: ln ratio = efficiency·Δphi/R.
        double pf = exp(fanEfficiency * (a.entropyFunction(t13) - a.entropyFunction(tt2)) / a.gasConstant());
        double t25 = a.temperatureAtEnthalpy(a.enthalpy(t13) + boosterWork * wl);
        double pbst = exp(d.compressorEfficiency()
                * (a.entropyFunction(t25) - a.entropyFunction(t13)) / a.gasConstant());
        double pt13 = pf * pt2, pt25 = pbst * pt13;

        // High spool compressor.
        double t3 = a.temperatureAtEnthalpy(a.enthalpy(t25) + compressorWork * wh);
        double pc = exp(d.compressorEfficiency()
                * (a.entropyFunction(t3) - a.entropyFunction(t25)) / a.gasConstant());
        double pt3 = pc * pt25;

        // Either the fuel-air ratio is an unknown or the turbine inlet temperature is given.
        double f, t4;
        if (Double.isNaN(t4Given)) {
            f = max(0, x[F] / 100);
            // With no fuel the burner exit stays at the compressor delivery temperature.
            t4 = f > 0 ? GasPath.burnerExit(d.fuel(), t3, f, d.burnerEfficiency()) : t3;
        } else {
            t4 = max(t4Given, t3);
            f = GasPath.fuelAirRatio(d.fuel(), t3, t4, d.burnerEfficiency());
        }
        // x[F] is rewritten with the ratio actually used, so a converged state carries it into the
        // next warm start.
        s.x[F] = 100 * f;
        GasPath.Mix hot = mix(f);

        double lnH = max(LOWER[H], x[H]), lnL = max(LOWER[L], x[L]);
        double flux4 = hot.flux(t4, exp(lnH));
        double k = GasPath.corrected(a4 * flux4 / ((1 - c) * (1 + f)), t3, 1) / burnerFlow;
        // Burner pressure loss from the throughflow Mach number (clamped for the
        // unphysical branch that an infeasible guess can wander into).
        double pb = Math.max(0.3, 2 / (1 + sqrt(1 + 4 * (1 - d.burnerPressureRatio()) * k * k)));
        double pt4 = pb * pt3;
        double m4 = a4 * flux4 * pt4;
        double mc = m4 / ((1 - c) * (1 + f));

        // High-pressure turbine, then the cooling air rejoins the stream.
        double t45 = hot.turbineExit(t4, lnH, d.turbineEfficiency());
        double wtH = hot.h(t4) - hot.h(t45);
        double fo = f * (1 - c);
        GasPath.Mix mid = mix(fo);
        double t45m = mid.tAtH(((1 - c) * (1 + f) * hot.h(t45) + c * a.enthalpy(t3)) / (1 + fo));
        double pt45 = pt4 / exp(lnH);
        double m45 = mc * (1 + fo);

        double t5, wtL;
        if (fan) {
            // Low-pressure turbine work from its pressure ratio.
            t5 = mid.turbineExit(t45m, lnL, lowTurbineEfficiency);
            wtL = mid.h(t45m) - mid.h(t5);
        } else {
            // The power turbine's efficiency follows its speed relative to the spouting velocity.
            double poly = mid.h(t45m) - mid.h(mid.turbineExit(t45m, lnL, lowTurbineEfficiency));
            // Velocity ratio against the design spouting drop, 1 at design. A NaN speed makes the
            // turbine run at this ratio.
            double c0 = sqrt(max(0, mid.h(t45m) - mid.h(mid.turbineExit(t45m, lnL, 1)))
                    / spoutingWork);
            double n = Double.isNaN(powerTurbineSpeed) ? c0 : max(0, powerTurbineSpeed);
            s.powerTurbineSpeed = n;
            // Capped at 3. A turbine turning with no spouting velocity takes the cap.
            double ratio = min(c0 > 1e-9 ? n / c0 : n > 0 ? 3 : 0, 3);
            wtL = Turbomachinery.turbineSpeedEfficiency(ratio) * poly;
            t5 = mid.tAtH(mid.h(t45m) - wtL);
            // Shaft torque, kept finite as the speed goes to zero.
            s.shaftTorqueW = ratio <= 1
                    ? (c0 > 1e-9 ? em * m45 * poly * (2 - ratio) / c0 : 0)
                    : em * m45 * wtL / n;
        }
        double pt5 = pt45 / exp(lnL);

        // Reference flow for the residuals, scaled with the inlet conditions and the
        // spool speeds, floored so the residuals stay finite at low speed.
        double scale = (pt2 / pt2Design) * sqrt(condition.totalTemperature() / tt2);
        // The 0.03 floor keeps mRef, and the residuals divided by it, finite as both speeds go to
        // zero.
        double mRef = core.airflowKgPerS() * scale * max(0.03, sqrt(max(wh, wl)));
        s.r[R_LPT] = mismatch(a45 * mid.flux(t45m, exp(lnL)) * pt45, m45, mRef);

        double bypassGross = 0, mb = 0, coreGross, gross;
        double[] nz;
        if (mixed) {
            double p6 = pt5 / exp(max(LOWER[M], x[M]));
            s.r[R_NOZZLE] = mismatch(a6 * flowTo(mid, t5, pt5, p6), m45, mRef);
            double pt16 = GasPath.retained(bypassRetention, q) * pt13;
            mb = aBypass * flowTo(air, t13, pt16, p6);
            double[] out = mixOut(mid, fo, mc, m45, mb, t5, pt5, t13, pt16, p6);
            GasPath.Mix mixd = mix(out[3]);
            double pt8 = GasPath.retained(mixerRetention * d.nozzlePressureRatio(),
                    GasPath.corrected(out[2], out[0], out[1]) / mixedFlow) * out[1];
            nz = GasPath.nozzle(mixd, out[0], pt8, ambient, a8, d.convergentDivergent(), d.exitAreaRatio());
            s.nozzleInlet = new double[] {out[0], pt8, out[2], out[3]};
            s.r[R_MIXED] = mismatch(nz[0], out[2], mRef);
            // One jet carries both streams.
            gross = out[2] * nz[1] + (nz[2] - ambient) * nz[3];
            coreGross = gross;
        } else {
            double pt8 = GasPath.retained(d.nozzlePressureRatio(),
                    GasPath.corrected(m45, t5, pt5) / tailFlow) * pt5;
            // Only a fan's core nozzle may be convergent-divergent. A power-turbine exhaust is
            // always convergent.
            nz = GasPath.nozzle(mid, t5, pt8, ambient, a8, fan && d.convergentDivergent(), d.exitAreaRatio());
            s.nozzleInlet = new double[] {t5, pt8, m45, fo};
            s.r[R_NOZZLE] = mismatch(nz[0], m45, mRef);
            coreGross = m45 * nz[1] + (nz[2] - ambient) * nz[3];
            if (aBypass > 0) {
                double pt17 = GasPath.retained(bypassRetention, q) * pt13;
                double[] bz = GasPath.nozzle(air, t13, pt17, ambient, aBypass, false, 1);
                // Bypass flow is whatever the bypass nozzle passes. It is not an unknown.
                mb = bz[0];
                bypassGross = mb * bz[1] + (bz[2] - ambient) * bz[3];
            }
            gross = coreGross + bypassGross;
        }

        // Face flow must match q, which also sets the inlet recovery above.
        s.r[R_FACE] = GasPath.corrected(mc + mb, tt2, pt2) / faceFlow - q;
        double fuelFlow = fo * mc;
        // Scaled by design fuel, with a 3% floor on the squared speed.
        s.r[R_FUEL] = (fuelFlow - fuel) / (fuelDesign * scale * max(0.03, wh));

        // Shaft powers, W.
        s.highTurbinePower = em * m4 * wtH;
        s.compressorPower = mc * compressorWork * wh;
        s.lowTurbinePower = em * m45 * wtL;
        s.fanPower = (mc + mb) * fanWork * wl + mc * boosterWork * wl;
        // Power residuals scaled by a reference compressor power.
        double pRef = core.airflowKgPerS() * compressorWork * scale
                * max(0.03, pow(max(wh, wl), 1.5));
        s.r[R_HIGH] = (s.highTurbinePower - s.compressorPower) / pRef;
        s.r[R_LOW] = (s.lowTurbinePower - s.fanPower) / pRef;

        double ram = (mc + mb) * fl.speedMps();
        s.thrust = gross - ram;
        // A mixed jet counts all its thrust as core thrust.
        s.coreThrust = mixed ? s.thrust : coreGross - mc * fl.speedMps();
        s.bypassThrust = mixed ? 0 : bypassGross - mb * fl.speedMps();
        s.fuel = fuelFlow;
        s.f = f;
        s.core = mc;
        s.bypass = mb;
        s.t2 = tt2;
        s.pt2 = pt2;
        s.t13 = t13;
        s.pt13 = pt13;
        s.t25 = t25;
        s.pt25 = pt25;
        s.t3 = t3;
        s.pt3 = pt3;
        s.t4 = t4;
        s.pt4 = pt4;
        s.t45 = t45m;
        s.pt45 = pt45;
        s.t5 = t5;
        s.pt5 = pt5;
        s.pc = pc;
        s.flow25 = GasPath.corrected(mc, t25, pt25);
        s.exitSpeed = nz[1];
        s.exitPressure = nz[2];
        s.exitArea = nz[3];
        s.choked = nz[4] > 0.5;
        return s;
    }

    /** Flow mismatch, scaled by a reference flow. */
    private static double mismatch(double passed, double delivered, double ref) {
        // Equals (passed - delivered)(passed + delivered)/(2·ref²), close to (passed -
        // delivered)/ref near a match. For 10.1 against 10 with ref 10: 2.01/200 = 0.01005.
        return (passed * passed - delivered * delivered) / (2 * ref * ref);
    }

    /**
     * Each unknown pairs with the residual of the same number (H with R_LPT, L with R_NOZZLE, Q
     * with R_FACE, M with R_MIXED, F with R_FUEL, WH with R_HIGH, WL with R_LOW), because solve
     * reads both through one index list. Renumbering one set without the other breaks the square
     * system.
     */
    private boolean[] unknowns(boolean fuelGiven, boolean equilibrium) {
        boolean[] u = new boolean[N];
        u[Q] = true;
        u[L] = true;
        u[H] = true;
        u[M] = mixed;
        // The fuel-air ratio is unknown only when no turbine inlet temperature is given. The
        // speeds are unknown only at equilibrium, and the low speed only with a fan, so a power
        // turbine never balances R_LOW.
        u[F] = fuelGiven;
        u[WH] = equilibrium;
        u[WL] = equilibrium && fan;
        return u;
    }

    State solve(Flight fl, double[] guess, double t4, double fuel, double powerTurbineSpeed,
                boolean equilibrium) {
        boolean[] u = unknowns(Double.isNaN(t4), equilibrium);
        int n = 0;
        int[] idx = new int[N];
        for (int i = 0; i < N; i++) {
            if (u[i]) {
                idx[n++] = i;
            }
        }
        double[] x = guess.clone();
        for (int i = 0; i < n; i++) {
            x[idx[i]] = clamp(x[idx[i]], LOWER[idx[i]], UPPER[idx[i]]);
        }
        State s = evaluate(fl, x, t4, fuel, powerTurbineSpeed);
        double norm = norm(s, idx, n), squares = squares(s, idx, n);
        for (int it = 0; it < 40; it++) {
            if (norm < 1e-10) {
                return s;
            }
            double[][] jac = new double[n][n];
            for (int j = 0; j < n; j++) {
                int k = idx[j];
                // Forward-difference step relative to |x|, at least 1e-8. It is reversed when
                // stepping up would leave the upper bound.
                double step = 1e-7 * max(0.1, Math.abs(x[k]));
                if (x[k] + step > UPPER[k]) {
                    step = -step;
                }
                double[] xs = x.clone();
                xs[k] += step;
                State t = evaluate(fl, xs, t4, fuel, powerTurbineSpeed);
                for (int i = 0; i < n; i++) {
                    jac[i][j] = (t.r[idx[i]] - s.r[idx[i]]) / step;
                }
            }
            double[] rhs = new double[n];
            for (int i = 0; i < n; i++) {
                rhs[i] = -s.r[idx[i]];
            }
            // gauss overwrites jac and rhs. Null means a singular or NaN pivot, and the solve
            // gives up.
            double[] dx = gauss(jac, rhs);
            if (dx == null) {
                return null;
            }
            double lambda = 1;
            State best = null;
            double[] bestX = null;
            // Up to 12 halvings, so the smallest trial step is 1/2048 of Newton's.
            for (int ls = 0; ls < 12; ls++, lambda *= 0.5) {
                double[] xt = x.clone();
                for (int i = 0; i < n; i++) {
                    int k = idx[i];
                    xt[k] = clamp(x[k] + lambda * dx[i], LOWER[k], UPPER[k]);
                }
                State t = evaluate(fl, xt, t4, fuel, powerTurbineSpeed);
                double st = squares(t, idx, n);
                // Requires a sufficient decrease in the sum of squares. Non-finite trials are
                // never taken.
                if (Double.isFinite(st) && st < (1 - 1e-4 * lambda) * squares) {
                    best = t;
                    bestX = xt;
                    norm = norm(t, idx, n);
                    squares = st;
                    break;
                }
            }
            if (best == null) {
                // When no step helps, the looser ACCEPTED tolerance decides instead of 1e-10.
                return norm < ACCEPTED ? s : null;
            }
            x = bestX;
            s = best;
        }
        return norm < ACCEPTED ? s : null;
    }

    private static double squares(State s, int[] idx, int n) {
        double m = 0;
        for (int i = 0; i < n; i++) {
            m += s.r[idx[i]] * s.r[idx[i]];
        }
        // NaN residuals count as infinite, so such a state is never accepted.
        return Double.isNaN(m) ? Double.POSITIVE_INFINITY : m;
    }

    private static double norm(State s, int[] idx, int n) {
        double m = 0;
        for (int i = 0; i < n; i++) {
            m = max(m, abs(s.r[idx[i]]));
        }
        return Double.isNaN(m) ? Double.POSITIVE_INFINITY : m;
    }

    private static double[] gauss(double[][] a, double[] b) {
        int n = b.length;
        for (int col = 0; col < n; col++) {
            int p = col;
            for (int i = col + 1; i < n; i++) {
                if (abs(a[i][col]) > abs(a[p][col])) {
                    p = i;
                }
            }
            // The negated test also rejects a NaN pivot.
            if (!(abs(a[p][col]) > 1e-14)) {
                return null;
            }
            double[] tr = a[col];
            a[col] = a[p];
            a[p] = tr;
            double tb = b[col];
            b[col] = b[p];
            b[p] = tb;
            for (int i = col + 1; i < n; i++) {
                double m = a[i][col] / a[col][col];
                for (int j = col; j < n; j++) {
                    a[i][j] -= m * a[col][j];
                }
                b[i] -= m * b[col];
            }
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double sum = b[i];
            for (int j = i + 1; j < n; j++) {
                sum -= a[i][j] * x[j];
            }
            x[i] = sum / a[i][i];
        }
        return x;
    }

    /** Equilibrium at a turbine inlet temperature: from the guess if it converges, else
     *  stepped from the design point. */
    State equilibrium(Flight fl, double t4, double powerTurbineSpeed, double[] guess) {
        if (guess != null) {
            State s = solve(fl, guess, t4, 0, powerTurbineSpeed, true);
            if (s != null) {
                return s;
            }
        }
        // Start from the design point scaled to this inlet temperature and step the
        // turbine inlet temperature to the target.
        double theta = fl.totalTemperature() / condition.totalTemperature();
        double[] x = designX.clone();
        x[WH] *= theta;
        x[WL] *= theta;
        double start = core.turbineInletK() * theta;
        // Steps of at most 4% of the design temperature. From 1600 K to 1200 K: ceil(400/64) = 7,
        // plus 1, gives 8 steps and 9 solves.
        int steps = 1 + (int) ceil(Math.abs(t4 - start) / (0.04 * core.turbineInletK()));
        State s = null;
        for (int i = 0; i <= steps; i++) {
            s = solve(fl, x, start + (t4 - start) * i / steps, 0, powerTurbineSpeed, true);
            if (s == null) {
                // Any failed step ends the march, so no partial state is returned.
                throw new IllegalArgumentException("No equilibrium at "
                        + Math.round(t4) + " K in this flight condition");
            }
            x = s.x;
        }
        return s;
    }

    /** Column indices of a running line row. */
    static final int C_LOW = 0, C_HIGH = 1, C_FUEL = 2, C_T4 = 3, C_FLOW25 = 4, C_PC = 5, C_X = 6;
    static final int COLUMNS = C_X + N;
    /** Lowest corrected high-spool speed a running line is extended to. */
    static final double MIN_HIGH_SPEED = 0.45;

    record Line(double mach, double[][] rows) {
        double[] column(int k) {
            double[] c = new double[rows.length];
            for (int i = 0; i < rows.length; i++) {
                c[i] = rows[i][k];
            }
            return c;
        }
    }

    /** Corrected row stored for interpolation and tabulation. */
    private static double[] row(State s) {
        // Standard sea-level reference, 288.15 K and 101325 Pa.
        double theta = s.t2 / 288.15, delta = s.pt2 / 101325;
        double[] r = new double[COLUMNS];
        r[0] = sqrt(max(0, s.x[WL]) / theta);
        r[C_HIGH] = sqrt(max(0, s.x[WH]) / theta);
        r[C_FUEL] = s.fuel / (delta * sqrt(theta));
        r[C_T4] = s.t4 / theta;
        r[C_FLOW25] = s.flow25;
        r[C_PC] = s.pc;
        System.arraycopy(s.x, 0, r, C_X, N);
        r[C_X + WH] = s.x[WH] / theta;
        r[C_X + WL] = s.x[WL] / theta;
        return r;
    }

    /**
     * The equilibrium running line at one flight condition, stepped down in turbine inlet
     * temperature from above full power and returned in order of rising high-spool speed.
     */
    Line line(Flight fl) {
        // Starts 8% above design, raised further when ambient is hotter than 216.65 K.
        double t4max = core.turbineInletK() * 1.08 * Math.max(1, fl.temperatureK() / 216.65);
        State s = equilibrium(fl, t4max, Double.NaN, null);
        List<double[]> rows = new ArrayList<>();
        rows.add(row(s));
        double step = 0.01 * core.turbineInletK();
        // Steps of 1% of the design temperature, down to 1.15 times the inlet total temperature.
        for (double t4 = t4max - step; t4 > 1.15 * fl.totalTemperature(); t4 -= step) {
            State next = solve(fl, s.x, t4, 0, Double.NaN, true);
            if (next == null) {
                break;
            }
            double[] r = row(next);
            // Speed must fall strictly, so the reversed table rises strictly in C_HIGH, which
            // interpolate's search relies on.
            if (r[C_HIGH] >= rows.getLast()[C_HIGH] - 1e-9) {
                break;   // the speed no longer falls
            }
            s = next;
            rows.add(r);
            if (r[C_HIGH] < MIN_HIGH_SPEED) {
                break;   // the line is not extended below this speed
            }
        }
        if (rows.size() < 3) {
            throw new IllegalArgumentException("No running line: the engine cannot hold itself up below full power");
        }
        double[][] table = rows.reversed().toArray(double[][]::new);
        return new Line(fl.mach(), table);
    }

    /** One running line per flight Mach at the design ambient. Stops at the first Mach
     *  without a line, unless no line has been found yet. */
    List<Line> lines(double[] machs) {
        Flight c = condition;
        double sound = sqrt(1.4 * Gas.AIR.gasConstant() * c.temperatureK());
        List<Line> out = new ArrayList<>();
        for (double m : machs) {
            // A later Mach that fails truncates the list, keeping it ascending and gap-free.
            try {
                out.add(line(new Flight(c.temperatureK(), c.pressurePa(), m * sound)));
            } catch (IllegalArgumentException e) {
                if (out.isEmpty()) {
                    throw e;
                }
                break;
            }
        }
        return out;
    }

    /** Operating point at a Mach number and one key column value, blended between the
     *  lines either side of it. */
    static double[] at(List<Line> lines, double mach, int key, double value) {
        int i = 0;
        // Expects lines in ascending Mach. Past either end, the clamped weight holds the end line.
        // An empty list throws.
        while (i < lines.size() - 2 && mach > lines.get(i + 1).mach()) {
            i++;
        }
        double[] below = interpolate(lines.get(i), key, value);
        if (lines.size() == 1) {
            return below;
        }
        // Blend weight from the ram pressure ratios of the two lines.
        double r = ram(mach), lo = ram(lines.get(i).mach()), hi = ram(lines.get(i + 1).mach());
        // Weighted linearly in ram pressure ratio rather than in Mach.
        double w = clamp((r - lo) / (hi - lo), 0, 1);
        double[] above = interpolate(lines.get(i + 1), key, value);
        double[] out = new double[COLUMNS];
        for (int k = 0; k < COLUMNS; k++) {
            out[k] = (1 - w) * below[k] + w * above[k];
        }
        return out;
    }

    private static double ram(double m) {
        // For example, Mach 0.8 gives 1.128^3.5 ≈ 1.524.
        return pow(1 + 0.2 * m * m, 3.5);   // isentropic ram pressure ratio
    }

    static double[] interpolate(Line line, int key, double value) {
        double[][] rows = line.rows();
        double first = rows[0][key];
        // Flows and speeds scale with n, pressure-ratio rises, logs and squared speeds with n²,
        // and q with n. Temperature and F stay at the first row's values. A non-positive value
        // gives n = 0.
        if (value < first) {   // below the lowest row: scale the first row down
            double n = max(0, value) / first;
            double[] out = rows[0].clone();
            out[0] = rows[0][0] * n;
            out[C_HIGH] = rows[0][C_HIGH] * n;
            out[C_FUEL] = rows[0][C_FUEL] * n;
            out[C_FLOW25] = rows[0][C_FLOW25] * n;
            out[C_PC] = 1 + (rows[0][C_PC] - 1) * n * n;
            for (int k : new int[] {H, L, M, WH, WL}) {
                out[C_X + k] = rows[0][C_X + k] * n * n;
            }
            out[C_X + Q] = rows[0][C_X + Q] * n;
            return out;
        }
        int i = 0;
        // Needs rows ascending in the key column. Values beyond the top use the last segment.
        while (i < rows.length - 2 && value > rows[i + 1][key]) {
            i++;
        }
        double t = (value - rows[i][key]) / (rows[i + 1][key] - rows[i][key]);
        t = Math.min(t, 3);   // limits extrapolation past the last segment
        double[] out = new double[COLUMNS];
        for (int k = 0; k < COLUMNS; k++) {
            out[k] = rows[i][k] + t * (rows[i + 1][k] - rows[i][k]);
        }
        return out;
    }

    /** Compressor pressure ratio on the running lines at a corrected flow, by bisection
     *  on the corrected high-spool speed. */
    static double lineCompressorRatio(List<Line> lines, double mach, double flow25) {
        Line l = lines.getFirst();
        // Bisection assumes flow rises with speed, searched up to 1.5 times the first line's top
        // speed.
        double lo = 0, hi = l.rows()[l.rows().length - 1][C_HIGH] * 1.5;
        for (int it = 0; it < 50; it++) {
            double mid = 0.5 * (lo + hi);
            if (at(lines, mach, C_HIGH, mid)[C_FLOW25] < flow25) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return at(lines, mach, C_HIGH, 0.5 * (lo + hi))[C_PC];
    }

    /**
     * Corrected flow on the running lines at a compressor pressure ratio, by bisection
     * on the corrected high-spool speed.
     */
    static double lineFlowAtRatio(List<Line> lines, double mach, double pc) {
        Line l = lines.getFirst();
        double lo = 0, hi = l.rows()[l.rows().length - 1][C_HIGH] * 1.5;
        for (int it = 0; it < 50; it++) {
            double m = 0.5 * (lo + hi);
            if (at(lines, mach, C_HIGH, m)[C_PC] < pc) {
                lo = m;
            } else {
                hi = m;
            }
        }
        return at(lines, mach, C_HIGH, 0.5 * (lo + hi))[C_FLOW25];
    }

    /** Starting state vector read off the running lines at the given spool speeds. */
    double[] guessFromLine(List<Line> lines, Flight fl, double lowSpeed, double highSpeed, double fuel) {
        double theta = fl.totalTemperature() / 288.15;
        double[] r = at(lines, fl.mach(), C_HIGH, Math.max(0, highSpeed) / sqrt(theta));
        double[] x = Arrays.copyOfRange(r, C_X, C_X + N);
        // Actual, not corrected, squared speeds replace the stored corrected ones.
        x[WH] = highSpeed * highSpeed;
        x[WL] = fan ? lowSpeed * lowSpeed : 0;
        if (fuel <= 0) {
            x[F] = 0;
        }
        return x;
    }

    /**
     * Whether compression at these spool speeds lifts the inlet total pressure above the
     * ambient pressure.
     */
    boolean flows(Flight fl, double wl, double wh) {
        Gas a = Gas.AIR;
        double tt2 = fl.totalTemperature(), ec = core.compressorEfficiency();
        double r = a.gasConstant();
        double t13 = a.temperatureAtEnthalpy(a.enthalpy(tt2) + fanWork * wl);
        double t25 = a.temperatureAtEnthalpy(a.enthalpy(t13) + boosterWork * wl);
        double t3 = a.temperatureAtEnthalpy(a.enthalpy(t25) + compressorWork * wh);
        double lnRise = (fanEfficiency * (a.entropyFunction(t13) - a.entropyFunction(tt2))
                + ec * (a.entropyFunction(t3) - a.entropyFunction(t13))) / r;
        // No inlet recovery here. Only rises above ambient by more than 1e-6 count.
        return fl.totalPressure() * exp(lnRise) > fl.pressurePa() * 1.000001;
    }

    /**
     * State at given spool speeds and fuel flow: solved from the warm start if one is
     * given, else from the running lines, else marched in fuel flow from a state at the
     * line's turbine inlet temperature. Null where the core cannot flow or nothing converges.
     */
    State quasiSteady(List<Line> lines, Flight fl, double lowSpeed, double highSpeed,
                      double fuel, double powerTurbineSpeed, double[] warm) {
        double wl = fan ? lowSpeed * lowSpeed : 0, wh = highSpeed * highSpeed;
        if (!flows(fl, wl, wh)) {
            return null;
        }
        // A warm start is used only when it is a full-length, all-finite vector.
        if (warm != null && warm.length == N && Arrays.stream(warm).allMatch(Double::isFinite)) {
            double[] x = warm.clone();
            x[WH] = wh;
            x[WL] = wl;   // the speeds are given, not unknowns
            if (fuel <= 0) {
                x[F] = 0;
            }
            State s = solve(fl, x, Double.NaN, fuel, powerTurbineSpeed, false);
            if (s != null) {
                return s;
            }
        }
        double[] g = guessFromLine(lines, fl, lowSpeed, highSpeed, fuel);
        State s = solve(fl, g, Double.NaN, fuel, powerTurbineSpeed, false);
        if (s != null) {
            return s;
        }
        // Solve at the line's turbine inlet temperature, then march the fuel flow to the target.
        double theta = fl.totalTemperature() / 288.15;
        double[] row = at(lines, fl.mach(), C_HIGH, Math.max(0, highSpeed) / sqrt(theta));
        State from = solve(fl, g, row[C_T4] * theta, 0, powerTurbineSpeed, false);
        return from == null ? null : march(fl, from, fuel, powerTurbineSpeed, 0);
    }

    private State march(Flight fl, State from, double fuel, double powerTurbineSpeed, int depth) {
        State s = from;
        double start = from.fuel;
        // Quarters the fuel change. A failed quarter is split again, down to depth 3, so the
        // finest step is 1/256 of the total.
        for (int i = 1; i <= 4; i++) {
            double target = start + (fuel - start) * i / 4;
            State next = solve(fl, s.x, Double.NaN, target, powerTurbineSpeed, false);
            if (next == null) {
                if (depth >= 3) {
                    return null;
                }
                next = march(fl, s, target, powerTurbineSpeed, depth + 1);
                if (next == null) {
                    return null;
                }
            }
            s = next;
        }
        return s;
    }

    /**
     * Choked flow parameter at a turbine inlet temperature, per unit of burner air.
     */
    double parameter(double f, double t4) {
        return mix(f).sonic(t4)[2] / (1 + f);
    }

    /**
     * The fuel flow that gives a turbine inlet temperature t4, from the compressor
     * delivery temperature t3 and the current turbine inlet temperature t4Now, fuel-air
     * ratio fNow and core flow coreFlow.
     */
    double fuelForTurbineInlet(double t3, double t4Now, double fNow, double coreFlow, double t4) {
        if (!(t4 > t3) || coreFlow <= 0) {
            return 0;
        }
        double f = GasPath.fuelAirRatio(core.fuel(), t3, t4, core.burnerEfficiency());
        // Assumes a choked turbine inlet at unchanged pressure, so core flow scales with the flow
        // parameter.
        return f * (1 - core.coolingBleed()) * coreFlow * parameter(f, t4) / parameter(fNow, t4Now);
    }

    /**
     * The fuel flow that holds the compressor on the running line's flow at its pressure
     * ratio reduced by the surge margin used; zero where no fuel is needed for that.
     */
    double fuelForSurgeMargin(List<Line> lines, double mach, double t3, double t4Now, double fNow,
                              double coreFlow, double pc, double flow25, double used) {
        if (coreFlow <= 0 || flow25 <= 0) {
            return 0;
        }
        // Ratio of target to current flow. For pc = 20 and used = 0.15, the line is read at 17.39.
        double goal = lineFlowAtRatio(lines, mach, pc / (1 + used)) / flow25;
        double now = parameter(fNow, t4Now);
        // Even with no fuel the flow would already be at or below the goal.
        if (parameter(0, t3) / now <= goal) {
            return 0;
        }
        // The parameter goes as 1/sqrt(t4), so the first guess is t4Now/goal². Goal 0.9 from 1500
        // K gives 1852 K. It is held between t3 and 2400 K.
        double t4 = clamp(t4Now / (goal * goal), t3 + 1e-6, 2400.0);
        double f = 0;
        for (int k = 0; k < 12; k++) {
            f = GasPath.fuelAirRatio(core.fuel(), t3, t4, core.burnerEfficiency());
            double ratio = parameter(f, t4) / now / goal;
            if (abs(ratio - 1) < 1e-9) {
                break;
            }
            t4 = clamp(t4 * ratio * ratio, t3 + 1e-6, 2400.0);
        }
        return f * (1 - core.coolingBleed()) * coreFlow * goal;
    }
}
