package dev.mcmod.aerocore.api.engine;

/**
 * The non-cycle relationships behind the component calculations: how a component behaves for a
 * given diameter, speed and stage count, and the temperature, stress and torque limits around it.
 */
public final class Turbomachinery {

    private Turbomachinery() {
    }

    /**
     * Corrected mass flux of air at Mach 1, kg/(s·m²), referred to sea-level
     * standard temperature and pressure.
     */
    public static final double CHOKED_FLUX = 241.0;

    /** Corrected mass flux of air at Mach 0.7, kg/(s·m²). */
    public static final double MACH_07_FLUX = 219.0;

    /** Eye-to-tip diameter ratio of a centrifugal impeller. */
    public static final double EYE_RATIO = 0.6;

    /**
     * Tip speed at the blade tip of a rotor of this diameter: U = πDN/60.
     */
    public static double tipSpeed(double tipDiameterM, double rpm) {
        // For example, 0.5 m at 12000 rpm gives π × 0.5 × 200 ≈ 314 m/s.
        return Math.PI * tipDiameterM * rpm / 60;
    }

    /**
     * Annulus area of a compressor face. A centrifugal compressor's face is its
     * eye, 0.6 of the tip diameter.
     */
    public static double faceArea(boolean centrifugal, double tipDiameterM, double hubToTip) {
        // 0.60 is the same value as EYE_RATIO, so change both together.
        double outer = centrifugal ? 0.60 * tipDiameterM : tipDiameterM;
        // For example, a tip of 0.5 m with a hub-to-tip ratio of 0.4 gives π/4 × 0.25 × 0.84 ≈
        // 0.165 m².
        return Math.PI / 4 * outer * outer * (1 - hubToTip * hubToTip);
    }

    /** Slip factor of an impeller with this many blades: 1 − 0.63·π/Z. */
    public static double slipFactor(int blades) {
        // The numerator is 0.63·π. Blades must be positive: 20 blades give ≈ 0.901, and 0 gives
        // negative infinity.
        return 1 - 1.9792033717615696 / blades;
    }

    /** Stage loading Δh/U² of a compressor spreading this work over its stages. */
    public static double stageLoading(double workJPerKg, int stages, double tipSpeed) {
        // For example, 300 kJ/kg over 5 stages at 350 m/s gives 300000 / (5 × 122500) ≈ 0.49.
        return workJPerKg / (stages * tipSpeed * tipSpeed);
    }

    /** Work the stages can put in with slip at this tip speed, J/kg. */
    public static double slipLimitedWork(int stages, int blades, double tipSpeed) {
        return stages * slipFactor(blades) * tipSpeed * tipSpeed;
    }

    /** Rotating disc stress at this tip speed, Pa: (3 + ν)/8·ρU² with ν = 0.3. */
    public static double discStress(double density, double tipSpeed) {
        // 0.4125 is (3 + 0.3) / 8. For example, 8000 kg/m³ at 400 m/s gives 0.4125 × 8000 × 160000
        // = 528 MPa.
        return 0.4125 * density * tipSpeed * tipSpeed;
    }

    /**
     * Exit temperature of a compressor at this pressure ratio and polytropic
     * efficiency, from the gas's entropy function: φ(T₂) = φ(T₁) + R·ln(PR)/η.
     */
    public static double compressorExitTemperature(double pressureRatio, double polytropicEfficiency,
                                                   double inletTemperature) {
        Gas air = Gas.AIR;
        double phi = air.entropyFunction(inletTemperature)
                + air.gasConstant() * Math.log(pressureRatio) / polytropicEfficiency;
        return air.temperatureAtEntropy(phi);
    }

    /**
     * Actual specific work of a polytropic compressor, J/kg: Δh between the
     * exit and the inlet.
     */
    public static double compressorWork(double pressureRatio, double polytropicEfficiency, double inletTemperature) {
        double t2 = compressorExitTemperature(pressureRatio, polytropicEfficiency, inletTemperature);
        return Gas.AIR.enthalpy(t2) - Gas.AIR.enthalpy(inletTemperature);
    }

    /**
     * Relative Mach number at a blade tip from the tip speed, the axial Mach
     * number and the inlet total temperature, with γ = 1.4.
     */
    public static double relativeTipMach(double tipSpeed, double axialMach, double upstreamTemperature) {
        // The static temperature uses 1 + (γ − 1)/2·M², which is 1 + 0.2·M² at γ = 1.4.
        double tAxial = upstreamTemperature / (1 + 0.2 * axialMach * axialMach);
        double clx = axialMach * Math.sqrt(1.4 * Gas.AIR.gasConstant() * tAxial);
        double cu = tipSpeed;
        // With no inlet swirl, the relative tangential velocity is the whole tip speed, at right
        // angles to the axial velocity.
        double aFlow = Math.sqrt(clx * clx + cu * cu);
        return aFlow / Math.sqrt(1.4 * Gas.AIR.gasConstant() * tAxial);
    }

    /**
     * Face Mach number for a corrected flow through an area, found by bisection;
     * 1 when the flux reaches choking.
     */
    public static double faceMach(double correctedFlow, double area) {
        double target = correctedFlow / area;
        double lo = 0;
        double hi = 1;
        // Fluxes at or above choking return 1 without bisecting, since the flux cannot exceed its
        // value at Mach 1.
        if (target >= CHOKED_FLUX) {
            return 1;
        }
        // The flux rises monotonically over [0, 1], so bisection converges. Sixty halvings narrow
        // the bracket below double resolution.
        for (int i = 0; i < 60; i++) {
            double m = 0.5 * (lo + hi);
            if (fluxAt(m) < target) {
                lo = m;
            } else {
                hi = m;
            }
        }
        return 0.5 * (lo + hi);
    }

    /** Corrected mass flux of air at a Mach number, γ = 1.4. */
    private static double fluxAt(double mach) {
        // The exponent −3 is −(γ + 1) / (2(γ − 1)) at γ = 1.4.
        return 101325.0 / Math.sqrt(288.15) * Math.sqrt(1.4 / Gas.AIR.gasConstant()) * mach
                * Math.pow(1 + 0.2 * mach * mach, -3.0);
    }

    /**
     * Blade metal temperature for a gas and coolant temperature and a cooling
     * effectiveness.
     */
    public static double bladeMetalTemperature(double gasTemperature, double coolantTemperature,
                                               double thermalFactor) {
        // For example, gas at 1600 K, coolant at 800 K and an effectiveness of 0.5 give 1200 K.
        return gasTemperature - thermalFactor * (gasTemperature - coolantTemperature);
    }

    /**
     * Maximum gas inlet temperature for a surface limit and blade cooling
     * effectiveness.
     */
    public static double maxGasTemperature(double limitTemperature, double coolantTemperature,
                                           double thermalFactor) {
        // This inverts bladeMetalTemperature. For example, a 1200 K limit with 800 K coolant at
        // 0.5 gives 1600 K. An effectiveness of 1 divides by zero.
        return (limitTemperature - thermalFactor * coolantTemperature) / (1 - thermalFactor);
    }

    /** Net torque on a spool: the power surplus over angular velocity. */
    public static double spoolTorque(double turbinePower, double compressionPower, double omega) {
        // A positive result accelerates the spool. An omega of 0 gives a non-finite torque.
        return (turbinePower - compressionPower) / omega;
    }

    /**
     * Turbine efficiency relative to its peak against the speed ratio normalised
     * to the design value: 1 at a ratio of 1, falling off on either side.
     */
    public static double turbineSpeedEfficiency(double speedRatio) {
        double x = speedRatio;
        // Both branches reach 1 at a ratio of 1 with zero slope, so the curve is smooth there. A
        // ratio of 0.5 gives 0.75, and 2 gives 0.5.
        return x <= 1 ? 2 * x - x * x : 1 - 0.5 * (x - 1) * (x - 1);
    }

    /**
     * Fan stage total-pressure ratio from tip speed, stage loading Δh₀/U²,
     * polytropic efficiency and inlet total temperature: the exit temperature
     * from h at (h₀₁ + Δh₀), then PR = exp(η·Δφ/R).
     */
    public static double fanStagePressureRatio(double tipSpeed, double stageLoading,
                                               double polytropicEfficiency, double inletTemperature) {
        Gas air = Gas.AIR;
        double dh0 = stageLoading * tipSpeed * tipSpeed;
        double t2 = air.temperatureAtEnthalpy(air.enthalpy(inletTemperature) + dh0);
        return Math.exp(polytropicEfficiency * (air.entropyFunction(t2) - air.entropyFunction(inletTemperature))
                / air.gasConstant());
    }

    /**
     * Fan stage loading from the stage pressure ratio: the polytropic work
     * over U².
     */
    public static double fanStageLoading(double pressureRatio, double tipSpeed,
                                         double polytropicEfficiency, double inletTemperature) {
        // This inverts fanStagePressureRatio for the same efficiency and inlet temperature, since
        // both use Δφ = R·ln(PR)/η.
        return compressorWork(pressureRatio, polytropicEfficiency, inletTemperature) / (tipSpeed * tipSpeed);
    }

    /** Efficiency of a gear train at 0.985 per mesh. */
    public static double gearboxEfficiency(int meshStages) {
        // A negative mesh count counts as none. For example, 3 meshes give ≈ 0.956.
        return Math.pow(0.985, Math.max(0, meshStages));
    }

    /**
     * Output shaft torque of a transfer gearbox, N·m: input torque × drive
     * ratio × the train's mesh efficiency.
     */
    public static double gearboxOutputTorque(double inputTorque, double driveRatio, double meshEfficiency) {
        // For example, 100 N·m through a ratio of 2 at 0.97 gives 194 N·m.
        return inputTorque * driveRatio * meshEfficiency;
    }
}
