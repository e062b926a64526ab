package dev.mcmod.aerocore.api.manufacture;

/** Tool life, and what wearing a cutter out is worth.
 *
 *  Taylor's equation says a cutter given its life at one speed wears out at
 *  another by the power of that ratio: {@code V*T^n = C}. The exponent is what
 *  the tool is made of, and there are only a few worth telling apart. Here
 *  {@code C} is the speed that gives a one-minute life.
 *
 *  The life at the speed of maximum production is {@code (1/n - 1)} times the
 *  tool change time; the life at the speed of minimum cost adds the edge's cost,
 *  turned into time at the machine's cost rate, to the change time.
 *
 *  Pure functions over primitives, the Taylor constants imported as numbers. */
public final class ToolLife {
    private ToolLife() {}

    /** HSS single-point Taylor exponent */
    public static final double N_HSS = 0.125;
    /** carbide single-point Taylor exponent */
    public static final double N_CARBIDE = 0.25;
    /** ceramic single-point Taylor exponent */
    public static final double N_CERAMIC = 0.6;

    /** HSS single-point on steel, m/s for a one-minute life: 70 m/min */
    public static final double C_HSS_STEEL = 70.0 / 60.0;
    /** HSS single-point on non-steel work, m/s for a one-minute life: 120 m/min */
    public static final double C_HSS_NONSTEEL = 120.0 / 60.0;
    /** carbide single-point on steel, m/s for a one-minute life: 500 m/min */
    public static final double C_CARBIDE_STEEL = 500.0 / 60.0;
    /** carbide single-point on non-steel work, m/s for a one-minute life: 900 m/min */
    public static final double C_CARBIDE_NONSTEEL = 900.0 / 60.0;

    /** carbon tool steel: exponent, and m/s for a one-minute life on steel (20 m/min)
     *  and on non-steel work (70 m/min) */
    public static final double N_CARBON = 0.10;
    /**
     * With N_CARBON, 0.10.
     */
    public static final double C_CARBON_STEEL = 20.0 / 60.0;
    public static final double C_CARBON_NONSTEEL = 70.0 / 60.0;

    /** Taylor's law for one tool material and work material: the life a speed
     *  gives, and the speed a life asks for */
    public record Taylor(double n, double oneMinuteMps) {
        public Taylor {
            // The exponent must be strictly between 0 and 1, and C positive; NaN fails both.
            if (!(n > 0 && n < 1) || !(oneMinuteMps > 0))
                throw new IllegalArgumentException("Taylor n in (0, 1), C positive");
        }

        public double lifeS(final double speedMps) { return ToolLife.lifeS(speedMps, oneMinuteMps, n); }
        public double speedFor(final double lifeS) { return ToolLife.speedForLifeMps(lifeS, oneMinuteMps, n); }
    }

    /** the tool life at a speed, seconds */
    public static double lifeS(final double speedMps, final double oneMinuteMps, final double n) {
        check(speedMps, oneMinuteMps, n);
        // Carbide on steel at 250 m/min is half of C. With n = 0.25 that is 2^4 = 16 minutes, or
        // 960 s.
        return 60 * Math.pow(oneMinuteMps / speedMps, 1 / n);
    }

    /** the speed that gives a tool its life, {@code m/s} */
    public static double speedForLifeMps(final double lifeS, final double oneMinuteMps, final double n) {
        check(lifeS, oneMinuteMps, n);
        // The life is turned into minutes, because C is the one-minute speed.
        return oneMinuteMps / Math.pow(lifeS / 60, n);
    }

    /** the law two observed (speed, life) pairs imply */
    public static Taylor fit(final double speed1Mps, final double life1S,
                             final double speed2Mps, final double life2S) {
        // The 0.5 only lets the shared check test the speed and the life; the fitted exponent is
        // checked when the Taylor is built.
        check(speed1Mps, life1S, 0.5);
        check(speed2Mps, life2S, 0.5);
        // Equal speeds, equal lives, or a faster speed with a longer life give an n of zero,
        // infinite, NaN or negative. The Taylor constructor rejects every one of these.
        final double n = Math.log(speed1Mps / speed2Mps) / Math.log(life2S / life1S);
        // C is the speed that the first pair implies for a one-minute life.
        return new Taylor(n, speed1Mps * Math.pow(life1S / 60, n));
    }

    /** the life at the speed that maximises output per hour, seconds: {@code (1/n - 1)}
     *  times the tool change time */
    public static double maxProductionLifeS(final double n, final double changeS) {
        if (!(n > 0 && n < 1) || !(changeS >= 0))
            throw new IllegalArgumentException("Taylor n in (0, 1), change time not negative");
        // With n = 0.25 and a 120 s change, the life is 360 s.
        return (1 / n - 1) * changeS;
    }

    /** the life at the speed that minimises cost per part, seconds, given the
     *  machine costs {@code costPerS} per second: each edge's cost counts as
     *  extra change time */
    public static double minCostLifeS(final double n, final double changeS, final double edgeCost,
                                      final double costPerS) {
        if (!(costPerS > 0) || !(edgeCost >= 0))
            throw new IllegalArgumentException("Machine cost positive, edge cost not negative");
        // An edge costing 5 at 0.01 per second adds 500 s of change time. n is checked by
        // maxProductionLifeS.
        return maxProductionLifeS(n, changeS + edgeCost / costPerS);
    }

    private static void check(final double speed, final double life, final double n) {
        // The negated form also rejects NaN.
        if (!(speed > 0 && life > 0 && n > 0 && n < 1))
            throw new IllegalArgumentException("Speeds and lives positive, Taylor n in (0, 1)");
    }
}
