package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.NormalShock;
import dev.mcmod.aerocore.api.gasdynamics.ObliqueShock;
import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;
import dev.mcmod.aerocore.api.gasdynamics.Rayleigh;

import java.util.Objects;

/**
 * The ramjet: no compressor and no turbine. It captures air by its own forward
 * motion, decelerates it through a {@link SupersonicInlet}, burns fuel in a
 * Rayleigh-flow combustor with a flameholder loss, and expands the hot gas
 * through a fixed nozzle throat.
 *
 * <p>The throat is sized so that, at the design point, the engine's demand is a
 * margin above the inlet's supply. Away from the design point the ratio of
 * demand to supply decides the operating {@link Mode}: demand above supply is
 * supercritical, demand within 1% of supply is critical, demand below supply
 * is subcritical, and below 85% of supply the intake buzzes. Spillage is
 * charged as a momentum debit inside the thrust.
 */
public final class Ramjet {
	/** Fraction of the inlet supply below which a subcritical intake buzzes. */
	public static final double BUZZ = 0.85;

	private Ramjet() {}

	/** Operating mode at a supersonic point; subsonic flight is {@link #SUBSONIC}. */
	public enum Mode { SUBSONIC, SUPERCRITICAL, CRITICAL, SUBCRITICAL, BUZZ }

	/**
	 * The engine geometry, fixed by design: the intake it serves, the capture
	 * and combustor areas, the losses and efficiencies, the temperature limit,
	 * the nozzle and the fuel.
	 */
	public record Design(
			SupersonicInlet.Design inlet,
			double captureAreaM2,
			double combustorAreaM2,
			double flameholderLoss,
			double burnerEfficiency,
			double maxTemperatureK,
			double nozzlePressureRatio,
			boolean convergentDivergent,
			double exitAreaRatio,
			/** Multiple of the inlet supply that the engine demands at the design point. */
			double supercriticalMargin,
			Fuel fuel) {

		public Design {
			Objects.requireNonNull(inlet, "inlet");
			Objects.requireNonNull(fuel, "fuel");
			// The negated comparisons also reject NaN. The combustor must exceed half the capture
			// area.
			if (!(captureAreaM2 > 0) || !(combustorAreaM2 > 0.5 * captureAreaM2)
					|| !(flameholderLoss >= 0) || !(burnerEfficiency > 0) || burnerEfficiency > 1
					|| !(maxTemperatureK > 0) || !(nozzlePressureRatio > 0) || nozzlePressureRatio > 1
					|| !(supercriticalMargin >= 1)) {
				throw new IllegalArgumentException(
						"A ramjet needs a capture area, a combustor at least half its size, losses and efficiencies in range");
			}
			if (convergentDivergent && !(exitAreaRatio >= 1)) {
				throw new IllegalArgumentException(
						"A convergent-divergent nozzle needs an exit area ratio of at least 1");
			}
		}
	}

	/**
	 * Sizing at one design point: the nozzle throat area that makes this
	 * geometry's demand equal to the supercritical margin times the inlet
	 * supply, the solved design point and the inlet table used off-design.
	 */
	public record Sizing(
			Design design, Turbojet.Flight condition, double designTemperatureK,
			double throatAreaM2, Point point,
			/** The inlet table, built to at least Mach 6 or three above the design Mach. */
			SupersonicInlet.Table inlet) {}

	/** One solved operating point. */
	public record Point(
			double thrustN,
			double fuelKgPerS,
			double airflowKgPerS,
			/** Inlet total pressure recovery. */
			double recovery,
			/** Captured airflow over the full freestream tube through the capture area. */
			double captureRatio,
			Mode mode,
			/** Combustor inlet Mach, and its speed. */
			double combustorMach,
			double combustorSpeedMps,
			double equivalenceRatio,
			/** Combustor exit total temperature and pressure. */
			double tt4,
			double pt4,
			/** Nozzle exit speed. */
			double exitSpeedMps,
			/** Spillage momentum debit N (zero in subsonic flight); already inside {@link #thrustN}. */
			double spillageDragN) {

		public double tsfc() {
			// No positive thrust gives an infinite specific consumption rather than a negative or
			// undefined one.
			return thrustN > 0 ? fuelKgPerS / thrustN : Double.POSITIVE_INFINITY;
		}

		public double specificImpulse() {
			// Divides by standard gravity, so the result is in seconds. It is zero when no fuel
			// burns.
			return fuelKgPerS > 0 ? thrustN / (fuelKgPerS * 9.80665) : 0.0;
		}
	}

	/** Sizes the throat at a supersonic design point. */
	public static Sizing size(Design d, Turbojet.Flight flight, double temperatureK) {
		// A design point at or below Mach 1 is rejected, because sizing needs a supersonic inlet
		// supply.
		if (!(flight.mach() > 1)) {
			throw new IllegalArgumentException("A ramjet is sized at a supersonic design point");
		}
		// The throat is kept between a millionth of the combustor area and just below it. Above
		// that the area law would have no subsonic solution.
		double lo = 1e-6 * d.combustorAreaM2(), hi = 0.999 * d.combustorAreaM2();
		SupersonicInlet.Critical c = SupersonicInlet.critical(d.inlet(), flight.mach());
		// Supply is freestream density times speed times capture area, reduced by the critical
		// capture ratio.
		double supply = flight.pressurePa() / (Gas.AIR.gasConstant() * flight.temperatureK())
				* flight.speedMps() * d.captureAreaM2() * c.captureRatio();
		double target = d.supercriticalMargin() * supply;
		// demand rises with the throat area: bisection in log area
		for (int i = 0; i < 200 && hi - lo > 1e-12 * d.combustorAreaM2(); i++) {
			// The geometric midpoint bisects in log area, because the bracket spans six decades.
			double a8 = Math.sqrt(lo * hi);
			if (demand(d, a8, flight, temperatureK, c.recovery()) < target) lo = a8; else hi = a8;
		}
		double a8 = Math.sqrt(lo * hi);
		SupersonicInlet.Table table = SupersonicInlet.Table.of(d.inlet(),
				Math.max(6, d.inlet().designMach() + 3));
		// at() reads only the design, throat and inlet table, so a sizing without a point is
		// enough to solve the design point.
		Sizing provisional = new Sizing(d, flight, temperatureK, a8, null, table);
		return new Sizing(d, flight, temperatureK, a8, at(provisional, flight, temperatureK), table);
	}

	/** Mass flow the geometry can pass at this inlet recovery. */
	private static double demand(Design d, double a8, Turbojet.Flight flight,
			double t4, double recovery) {
		double[] ch = chain(d, a8, flight, t4);
		return ch[0] * recovery * flight.totalPressure();
	}

	/**
	 * The combustor side of the engine for a given nozzle throat and exit
	 * total temperature: the mass flow per unit inlet total pressure, the
	 * combustor Mach numbers from the area law and Rayleigh heating, and the
	 * combined flameholder and Rayleigh total pressure ratio.
	 *
	 * @return {flowPerTotalPressure, combustorInletMach, combustorExitMach, lossPtRatio, f}
	 */
	private static double[] chain(Design d, double a8, Turbojet.Flight flight, double t4) {
		double tt0 = flight.totalTemperature();
		// If the target is not above the freestream total temperature, no fuel burns and the duct
		// runs cold.
		double f = t4 > tt0 ? GasPath.fuelAirRatio(d.fuel(), tt0, t4, d.burnerEfficiency()) : 0.0;
		GasPath.Mix hot = new GasPath.Mix(d.fuel(), f);
		double tExit = f > 0 ? t4 : tt0;
		double g = hot.gamma(0.5 * (tt0 + tExit));
		// Combustor area over the effective throat, which is the throat times the nozzle pressure
		// ratio. Clamping to at least 1 keeps a subsonic combustor exit Mach solvable.
		double ratio = d.combustorAreaM2() / (a8 * d.nozzlePressureRatio());
		double m4 = PerfectGas.machAtAreaRatio(Math.max(1.0, ratio), g, false);
		// Scaling the exit Rayleigh ratio by the heating ratio gives the inlet ratio. A value
		// above 1 would mean thermal choking, so it is capped at 1.
		double t0Ratio = Rayleigh.totalTemperatureRatio(m4, g) * tt0 / tExit;
		double m3 = Rayleigh.machAtTotalTemperatureRatio(Math.min(1.0, t0Ratio), g, false);
		double rayleigh = Rayleigh.totalPressureRatio(m4, g) / Rayleigh.totalPressureRatio(m3, g);
		// The flameholder removes a multiple of the dynamic pressure. That dynamic pressure is
		// 0.5·γ·M²·p, expressed over the total pressure. The result is floored at 5% so the flow
		// never vanishes.
		double holder = Math.max(0.05, 1.0 - d.flameholderLoss() * 0.5 * g * m3 * m3
				/ PerfectGas.totalToStaticPressure(m3, g));
		// Choked throat flow per unit total pressure, after both losses. Dividing by (1+f) turns
		// burnt-gas flow into airflow.
		double perPt = a8 * hot.sonic(tExit)[2] * d.nozzlePressureRatio() * holder * rayleigh / (1 + f);
		return new double[] { perPt, m3, m4, holder * rayleigh, f };
	}

	/**
	 * Solves the operating point at a flight condition and combustor exit
	 * total temperature, choosing the mode from the ratio of demand to inlet
	 * supply.
	 */
	public static Point at(Sizing s, Turbojet.Flight flight, double temperatureK) {
		Design d = s.design();
		double tt0 = flight.totalTemperature(), pt0 = flight.totalPressure();
		double mach = flight.mach();
		// Clamped between the freestream total temperature (no fuel) and the design limit.
		double t4 = Math.max(tt0, Math.min(temperatureK, d.maxTemperatureK()));
		// no hotter than a stoichiometric burn can reach
		double stoich = GasPath.burnerExit(d.fuel(), tt0, 1.0 / d.fuel().stoichiometricAirFuel(),
				d.burnerEfficiency());
		t4 = Math.min(t4, stoich);
		double[] ch = chain(d, s.throatAreaM2(), flight, t4);
		SupersonicInlet.Critical c = s.inlet().at(mach);
		double rho0 = flight.pressurePa() / (Gas.AIR.gasConstant() * flight.temperatureK());
		double v0 = flight.speedMps();
		double full = rho0 * v0 * d.captureAreaM2();

		double recovery, airflow, captured, spill = 0.0;
		Mode mode;
		if (mach <= 1.0) {
			recovery = c.recovery();
			airflow = ch[0] * recovery * pt0;
			// With no flight speed the full tube is zero, and the capture ratio is NaN.
			captured = full > 0 ? airflow / full : Double.NaN;
			mode = Mode.SUBSONIC;
		} else {
			double supply = full * c.captureRatio();
			double want = ch[0] * c.recovery() * pt0;
			// Supercritical means demand is at least 1.01× supply. Critical is within ±1%. Below
			// that the intake is subcritical, and under 0.85× it buzzes.
			if (want >= supply * (1 + 0.01)) {
				mode = Mode.SUPERCRITICAL;
				airflow = supply;
				// recovery drops to pass the supply, floored at half a normal shock's recovery
				double floor = NormalShock.of(mach, 1.4).totalPressureRatio()
						* d.inlet().subsonicRecovery() * 0.5;
				// Recovery falls until demand equals supply, that is ch[0]·recovery·pt0 = supply.
				recovery = Math.max(floor, supply / (ch[0] * pt0));
			} else if (want >= supply * (1 - 0.01)) {
				mode = Mode.CRITICAL;
				airflow = want;
				recovery = c.recovery();
			} else {
				airflow = want;
				recovery = c.recovery();
				mode = airflow < 0.85 * supply ? Mode.BUZZ : Mode.SUBCRITICAL;
			}
			captured = airflow / full;
			// spillage debit: air not captured leaves at the speed behind the first shock,
			// air spilled by a subcritical intake at the speed behind a normal shock
			double vFirst = firstShockSpeed(d.inlet(), flight);
			double vNormal = v0 * NormalShock.of(mach, 1.4).machBehind()
					* Math.sqrt(NormalShock.of(mach, 1.4).temperatureRatio()) / mach;
			// Each spilled stream is charged its mass times the speed it loses before spilling.
			spill = (full - supply) * (v0 - vFirst)
					+ Math.max(0.0, supply - airflow) * (v0 - vNormal);
		}

		double f = ch[4];
		double pt4 = ch[3] * recovery * pt0;
		GasPath.Mix hot = new GasPath.Mix(d.fuel(), f);
		double tExit = f > 0 ? t4 : tt0;
		double[] nz = GasPath.nozzle(hot, tExit, pt4 * d.nozzlePressureRatio(), flight.pressurePa(),
				s.throatAreaM2(), d.convergentDivergent(), d.exitAreaRatio());
		// FN = mdot0*(1+f)*V8 - mdot0*V0 + (p8 - p0)*A8 - spill
		double thrust = airflow * (1 + f) * nz[1] - airflow * v0
				+ (nz[2] - flight.pressurePa()) * nz[3] - spill;
		double g3 = Gas.AIR.gamma(tt0);
		double m3 = ch[1];
		// Combustor inlet static temperature uses the air γ, because the flow there is still
		// unburnt.
		double t3 = tt0 / PerfectGas.totalToStaticTemperature(m3, g3);
		double v3 = m3 * Math.sqrt(g3 * Gas.AIR.gasConstant() * t3);
		return new Point(thrust, f * airflow, airflow, recovery, captured, mode, m3, v3,
				f * d.fuel().stoichiometricAirFuel(), tExit, pt4, nz[1], spill);
	}

	/** Flies the engine at a fuel flow, bisecting the fuel-to-temperature map. */
	public static Point withFuel(Sizing s, Turbojet.Flight flight, double fuelKgPerS) {
		double tt0 = flight.totalTemperature();
		double lo = tt0, hi = s.design().maxTemperatureK();
		// Non-positive fuel flow returns the cold duct.
		if (fuelKgPerS <= 0) return at(s, flight, tt0); // no fuel: the cold duct
		// A fuel flow beyond what the temperature limit burns is capped at that limit's point.
		if (at(s, flight, hi).fuelKgPerS() <= fuelKgPerS) return at(s, flight, hi);
		// Bisection assumes fuel flow rises with exit temperature.
		for (int i = 0; i < 60 && hi - lo > 1e-3; i++) {
			double t = 0.5 * (lo + hi);
			if (at(s, flight, t).fuelKgPerS() < fuelKgPerS) lo = t; else hi = t;
		}
		return at(s, flight, 0.5 * (lo + hi));
	}

	/** Speed behind the first shock of the inlet; a detached oblique shock falls back to a normal one. */
	private static double firstShockSpeed(SupersonicInlet.Design in, Turbojet.Flight flight) {
		double mach = flight.mach();
		double v0 = flight.speedMps();
		if (in.kind() == SupersonicInlet.Kind.PITOT) {
			NormalShock n = NormalShock.of(mach, 1.4);
			return v0 * n.machBehind() * Math.sqrt(n.temperatureRatio()) / mach;
		}
		try {
			// Uses the first ramp angle. A detached shock throws IllegalArgumentException, which
			// selects the normal-shock fallback.
			ObliqueShock o = ObliqueShock.of(mach, in.angles()[0], 1.4, false);
			return v0 * o.machBehind() * Math.sqrt(o.temperatureRatio()) / mach;
		}
		catch (IllegalArgumentException detached) {
			NormalShock n = NormalShock.of(mach, 1.4);
			return v0 * n.machBehind() * Math.sqrt(n.temperatureRatio()) / mach;
		}
	}
}
