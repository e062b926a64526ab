package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.Rayleigh;

import java.util.Objects;

/**
 * Reheat (afterburning): fuel burned in the duct behind the turbines. Heat is
 * added in Rayleigh flow from the reheat inlet Mach, capped by thermal choking
 * and by the stoichiometric fuel-air ratio, and the variable nozzle throat
 * opens to pass the hotter flow up to its maximum ratio.
 */
public final class Reheat {

	private Reheat() {}

	/**
	 * Reheat design: the temperature limit, the combustion efficiency, the
	 * duct inlet Mach and the largest ratio the nozzle throat may open to.
	 */
	public record Design(double maxTemperatureK, double efficiency, double inletMach,
			double maxThroatRatio) {

		/**
		 * The inlet Mach must stay under 0.6 so heating starts well subsonic.
		 */
		public Design(double maxTemperatureK, double efficiency, double inletMach, double maxThroatRatio) {
			if (!(maxTemperatureK > 0) || !(efficiency > 0) || efficiency > 1 || !(inletMach > 0)
					|| inletMach >= 0.6 || !(maxThroatRatio >= 1)) {
				throw new IllegalArgumentException("Reheat needs a temperature, an efficiency in (0, 1], "
						+ "an inlet Mach in (0, 0.6) and a throat ratio of at least 1");
			}
			this.maxTemperatureK = maxTemperatureK;
			this.efficiency = efficiency;
			this.inletMach = inletMach;
			this.maxThroatRatio = maxThroatRatio;
		}
	}

	/**
	 * One reheated state. {@code thermallyLimited} means the temperature was
	 * cut to the thermal choke; {@code throatLimited} means it was cut to what
	 * the largest nozzle throat can pass.
	 */
	public record Point(double thrustN, double fuelKgPerS, double temperatureK,
			double throatRatio, double exitSpeedMps, boolean thermallyLimited, boolean throatLimited) {}

	/** Reheat behind a mixed-exhaust turbofan. */
	public static Point turbofan(Turbofan.Sizing s, Turbofan.Point dry, Turbojet.Flight flight,
			Design r, double temperatureK) {
		if (s.design().exhaust() != Turbofan.Exhaust.MIXED) {
			throw new IllegalArgumentException("An afterburning turbofan mixes its streams first");
		}
		double[] in = Turbofan.nozzleInlet(s, dry, flight);
		// in[2] is the burnt-gas flow and in[3] its fuel-air ratio, so dividing by (1+f) recovers
		// the air.
		double air = in[2] / (1 + in[3]);
		Turbojet.Design core = s.design().core();
		return lit(core.fuel(), air, in[3], in[0], in[1], s.nozzleThroatM2(), core.convergentDivergent(),
				core.exitAreaRatio(), flight, r, temperatureK);
	}

	/** Reheat behind a turbojet, starting from its dry point and tailpipe loss. */
	public static Point turbojet(Turbojet.Sizing s, Turbojet.Point dry, Turbojet.Flight flight,
			Design r, double temperatureK) {
		Turbojet.Design d = s.design();
		// A zero dry airflow gives a zero dry fuel-air ratio instead of dividing by zero.
		double fo = dry.airflowKgPerS() > 0 ? dry.fuelKgPerS() / dry.airflowKgPerS() : 0.0;
		double flow = dry.airflowKgPerS() * (1 + fo);
		double pt = GasPath.retained(d.nozzlePressureRatio(),
				GasPath.corrected(flow, dry.tt5(), dry.pt5()) / s.tailpipeFlow()) * dry.pt5();
		return lit(d.fuel(), dry.airflowKgPerS(), fo, dry.tt5(), pt, s.nozzleThroatM2(),
				d.convergentDivergent(), d.exitAreaRatio(), flight, r, temperatureK);
	}

	/**
	 * Total fuel-air ratio after reheat that raises the stream from
	 * {@code tt} to {@code t7}, clamped between the dry ratio and stoichiometric.
	 */
	static double reheatFuelAir(Fuel fuel, double fo, double tt, double t7, double eta) {
		Gas p = GasPath.stoichiometric(fuel);
		Gas a = Gas.AIR;
		double afr = fuel.stoichiometricAirFuel();
		// Per kg of original air, fo·afr of air is consumed into fo·(1+afr) of products. For
		// example, fo 0.02 and afr 15 give 0.7 air and 0.32 products, totalling 1.02.
		double before = (1 - fo * afr) * a.enthalpy(tt) + fo * (1 + afr) * p.enthalpy(tt);
		double atT7 = (1 - fo * afr) * a.enthalpy(t7) + fo * (1 + afr) * p.enthalpy(t7);
		double df = (atT7 - before) / (eta * fuel.lowerHeatingValueJPerKg()
				+ afr * a.enthalpy(t7) - (1 + afr) * p.enthalpy(t7));
		// The result never falls below the dry ratio and never exceeds stoichiometric.
		return Math.clamp(fo + Math.max(0.0, df), fo, 1 / afr);
	}

	/** Reheat exit temperature reached at a total fuel-air ratio, by bisection. */
	static double reheatTemperature(Fuel fuel, double fo, double tt, double f7, double eta) {
		// 3500 K bounds the search. Bisection assumes the fuel-air ratio rises with temperature.
		double lo = tt, hi = 3500.0;
		for (int i = 0; i < 80 && hi - lo > 1e-6; i++) {
			double t = 0.5 * (lo + hi);
			if (reheatFuelAir(fuel, fo, tt, t, eta) < f7) {
				lo = t;
			} else {
				hi = t;
			}
		}
		return 0.5 * (lo + hi);
	}

	/**
	 * The reheat exit state at a temperature: the throat area it needs over
	 * the dry throat, and the total pressure after Rayleigh heating.
	 *
	 * @return {throatRatio, pt7}
	 */
	private static double[] state(Fuel fuel, double air, double fo, double tt, double pt,
			Turbojet.Flight flight, Design r, double t7, double a8) {
		double f7 = reheatFuelAir(fuel, fo, tt, t7, r.efficiency());
		GasPath.Mix hot = new GasPath.Mix(fuel, f7);
		double gMean = hot.gamma(0.5 * (tt + t7));
		double m7 = Rayleigh.machAtTotalTemperatureRatio(
				Math.min(1.0, Rayleigh.totalTemperatureRatio(r.inletMach(), gMean) * t7 / tt),
				gMean, false);
		double pt7 = pt * Rayleigh.totalPressureRatio(m7, gMean)
				/ Rayleigh.totalPressureRatio(r.inletMach(), gMean);
		double throat = GasPath.throatFor(hot, air * (1 + f7), t7, pt7, flight.pressurePa());
		return new double[] { throat / a8, pt7 };
	}

	/** Lights the augmentor at one exhaust total temperature and settles the variable throat. */
	static Point lit(Fuel fuel, double air, double fo, double tt, double pt, double a8,
			boolean cd, double exitRatio, Turbojet.Flight flight, Design r, double temperatureK) {
		Objects.requireNonNull(fuel, "fuel");
		// With no airflow or no pressure to expand, only ram drag remains, and the throat stays at
		// its dry size.
		if (!(air > 0) || !(pt > flight.pressurePa())) {
			// no flow to burn or no pressure to expand: only the ram drag remains
			return new Point(-(air > 0 ? air : 0.0) * flight.speedMps(), 0.0, tt, 1.0, 0.0,
					false, false);
		}
		double target = Math.max(tt, Math.min(temperatureK, r.maxTemperatureK()));
		boolean thermal = false, throat = false;
		// the thermal ceiling: heat addition that chokes the duct from the inlet Mach
		double gIn = new GasPath.Mix(fuel, fo).gamma(tt);
		// Temperature at which the duct exit reaches Mach 1 from the inlet Mach. A 0.1% margin is
		// kept below it.
		double limit = tt / Rayleigh.totalTemperatureRatio(r.inletMach(), gIn);
		if (target > 0.999 * limit) {
			target = 0.999 * limit;
			thermal = true;
		}
		// no richer than stoichiometric: cap at the temperature that ratio reaches
		double fStoich = 1.0 / fuel.stoichiometricAirFuel();
		// If the target needs stoichiometric fuel or more, it is lowered to the temperature
		// stoichiometric burning reaches.
		if (reheatFuelAir(fuel, fo, tt, target, r.efficiency()) >= fStoich - 1e-12) {
			target = reheatTemperature(fuel, fo, tt, fStoich, r.efficiency());
		}
		double[] st = state(fuel, air, fo, tt, pt, flight, r, target, a8);
		if (st[0] > r.maxThroatRatio()) {
			// the temperature the largest throat allows, by bisection
			double lo = tt, hi = target;
			for (int i = 0; i < 80 && hi - lo > 1e-4; i++) {
				double t = 0.5 * (lo + hi);
				if (state(fuel, air, fo, tt, pt, flight, r, t, a8)[0] > r.maxThroatRatio()) {
					hi = t;
				} else {
					lo = t;
				}
			}
			target = lo;
			throat = true;
			st = state(fuel, air, fo, tt, pt, flight, r, target, a8);
		}
		double f7 = reheatFuelAir(fuel, fo, tt, target, r.efficiency());
		GasPath.Mix hot = new GasPath.Mix(fuel, f7);
		double flow7 = air * (1 + f7);
		double pt7 = st[1];
		double[] nz = GasPath.nozzle(hot, target, pt7, flight.pressurePa(), a8 * st[0],
				cd, exitRatio);
		// Unlike the ramjet, there is no spillage debit here.
		double thrust = flow7 * nz[1] - air * flight.speedMps()
				+ (nz[2] - flight.pressurePa()) * nz[3];
		// Fuel flow reports only the reheat increment above the dry fuel.
		return new Point(thrust, air * (f7 - fo), target, st[0], nz[1], thermal, throat);
	}
}
