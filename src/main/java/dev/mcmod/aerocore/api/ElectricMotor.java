package dev.mcmod.aerocore.api;

/**
 * Simple electric motor. Torque is limited both by maximum torque and by rated
 * power divided by shaft speed; the available torque is zero at or beyond
 * maximum speed.
 */
public record ElectricMotor(double maxTorqueNm, double maxPowerW, double maxSpeedRpm) {
    public ElectricMotor {
        if (!(maxTorqueNm > 0.0 && maxPowerW > 0.0 && maxSpeedRpm > 0.0)) {
            throw new IllegalArgumentException(
                    "Motor torque, power and speed must be positive");
        }
    }

    public double available(double speed) {
        double w = Math.abs(speed);
        // This converts rpm to rad/s. For example, 30 rpm is pi rad/s.
        double top = maxSpeedRpm * Math.PI / 30.0;
        if (w >= top) {
            return 0.0;
        }
        // The floor avoids division by zero, so full torque is available at standstill. The power
        // limit takes over above maxPowerW / maxTorqueNm.
        return Math.min(maxTorqueNm, maxPowerW / Math.max(w, 1.0e-9));
    }

    /** Driving torque [N m], or regenerative loading when opposite the shaft speed. */
    public double torque(double command, double speed) {
        double u = Math.clamp(command, -1.0, 1.0);
        if (u == 0.0) {
            return 0.0;
        }
        // Zero speed counts as driving. When the command opposes the speed, the maximum-speed
        // cutoff does not apply.
        boolean driving = speed == 0.0 || Math.signum(u) == Math.signum(speed);
        double magnitude = driving ? available(speed)
                : Math.min(maxTorqueNm, maxPowerW / Math.max(Math.abs(speed), 1.0e-9));
        return u * magnitude;
    }

    /** Returns electrical power; positive values draw power, negative values regenerate. */
    public static double electricalPower(double shaftPowerW, double efficiency) {
        // For example, with efficiency 0.9, drawing 1000 W of shaft power takes about 1111 W, and
        // regenerating 1000 W returns 900 W.
        return shaftPowerW >= 0.0 ? shaftPowerW / efficiency : shaftPowerW * efficiency;
    }
}
