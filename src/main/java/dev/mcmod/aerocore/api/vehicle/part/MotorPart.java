/*
 * Drives one rotor about X from the throttle input. Each step reads the rotor speed and evaluates
 * the motor's torque curve there. The torque goes to the step together with a numerical slope of
 * the curve. Shaft and electrical power are then reported as diagnostics.
 */
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.ElectricMotor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * An electric motor driving one rotor about X. Each step it applies the {@link ElectricMotor#torque}
 * curve at the present speed, together with the curve's local slope, under the {@code "throttle"}
 * input.
 */
public final class MotorPart implements Part {

    private final PartDesign design;
    private final ElectricMotor motor;
    private final double rotorInertiaKgM2;
    private final double efficiency;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    public MotorPart(PartDesign design, ElectricMotor motor, double rotorInertiaKgM2, double efficiency,
                       MassProperties mass, List<DesignIssue> issues) {
        this.design = Objects.requireNonNull(design, "design");
        this.motor = Objects.requireNonNull(motor, "motor");
        this.rotorInertiaKgM2 = rotorInertiaKgM2;
        this.efficiency = efficiency;
        this.mass = Objects.requireNonNull(mass, "mass");
        this.issues = List.copyOf(issues);
    }

    public ElectricMotor motor() { return motor; }

    @Override public PartDesign design() { return design; }

    @Override public MassProperties mass() { return mass; }

    @Override public List<dev.mcmod.aerocore.api.CollisionSphere> collision() { return List.of(); }

    @Override public List<DesignIssue> issues() { return issues; }

    /**
     * A single rotor, so loads addresses it as index 0.
     */
    @Override public List<Rotor> rotors() { return List.of(new Rotor(Vec3d.X, rotorInertiaKgM2, true)); }

    @Override public List<String> inputs() { return List.of("throttle"); }

    @Override public void loads(PartStep step) {
        double throttle = step.input("throttle", 0);
        double omega = step.rotorSpeed(0);
        double torque = motor.torque(throttle, omega);

        /* Torque at the present speed and its central-difference slope. */
        double h = Math.max(1e-3, Math.abs(omega) * 1e-4);
        // Central difference: the torque change across omega ± h, divided by 2h.
        double slope = (motor.torque(throttle, omega + h) - motor.torque(throttle, omega - h)) / (2 * h);
        step.rotorTorque(0, torque, slope, false);

        double shaft = torque * omega;
        // Only the displayed value is clamped; torque used the raw throttle.
        step.diagnostic("throttle", Math.clamp(throttle, -1, 1));
        step.diagnostic("torqueNm", torque);
        // Converts rad/s to rpm by multiplying by 60/(2π), so 100 rad/s shows about 955 rpm.
        step.diagnostic("speedRpm", omega * 30 / Math.PI);
        step.diagnostic("shaftPowerW", shaft);
        // The constructor does not check efficiency before it is used here.
        step.diagnostic("electricPowerW", ElectricMotor.electricalPower(shaft, efficiency));
    }
}
