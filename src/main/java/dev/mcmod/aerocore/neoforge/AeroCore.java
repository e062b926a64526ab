/*
 * Registers this mod's content and builds the /aerocore command tree, whose three built-in probes
 * run fixed test bodies through the physics solvers and report results in chat. The constructor
 * attaches registries and listeners to the mod bus, and the command listener to the game bus. When
 * commands are registered, the command subtrees from the probe and vehicle classes are attached,
 * then sample, air and water. Each probe builds its inputs, calls AeroSolver or HydroSolver, and
 * sends translatable messages formatted by format.
 */
package dev.mcmod.aerocore.neoforge;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import dev.mcmod.aerocore.api.AeroSolver;
import dev.mcmod.aerocore.api.AirState;
import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.BodyMotion;
import dev.mcmod.aerocore.api.BuoyantSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HydroSolver;
import dev.mcmod.aerocore.api.Immersion;
import dev.mcmod.aerocore.api.LiftingSurface;
import dev.mcmod.aerocore.api.SurfaceForces;
import dev.mcmod.aerocore.api.SymmetricAirfoil;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.Wrench;
import dev.mcmod.aerocore.neoforge.probe.GroundSurfaces;
import dev.mcmod.aerocore.neoforge.probe.HullCommands;
import dev.mcmod.aerocore.neoforge.probe.PlaningCommands;
import dev.mcmod.aerocore.neoforge.probe.PlatformCommands;
import dev.mcmod.aerocore.neoforge.probe.ProbeCommands;
import dev.mcmod.aerocore.neoforge.probe.ProbeEntities;
import dev.mcmod.aerocore.neoforge.probe.WaveCommands;
import dev.mcmod.aerocore.neoforge.probe.WaveNetwork;
import dev.mcmod.aerocore.neoforge.probe.WindCommands;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleCommands;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleRegistry;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Mod entry point: registers the client config, entities, vehicles, networking and the diagnostic commands. */
@Mod(AeroCore.MOD_ID)
public final class AeroCore {
    public static final String MOD_ID = "aerocore";

    /**
     * Mod-bus registrations (entity types, vehicles, network) must be added during construction,
     * before those bus events fire. RegisterCommandsEvent is posted on NeoForge.EVENT_BUS, not on
     * modBus, so that listener goes there.
     */
    public AeroCore(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, AeroCoreClientConfig.SPEC);
        ProbeEntities.TYPES.register(modBus);
        VehicleRegistry.register(modBus);
        modBus.addListener(WaveNetwork::register);
        NeoForge.EVENT_BUS.addListener(AeroCore::registerCommands);
    }

    /**
     * Every node along each chain has its own executes, so trailing arguments are optional and
     * missing ones take the literal defaults. For example, "/aerocore sample 20" runs sample(20,
     * 5), and "/aerocore water" runs water(0.5, 0). The argument bounds are enforced by Brigadier
     * before any lambda runs.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("aerocore")
                .then(ProbeCommands.tree())
                .then(PlatformCommands.tree())
                .then(WaveCommands.tree())
                .then(WindCommands.tree())
                .then(GroundSurfaces.tree())
                .then(HullCommands.tree())
                .then(PlaningCommands.tree())
                .then(VehicleCommands.tree())
                .then(Commands.literal("sample")
                        .executes(context -> sample(context.getSource(), 30.0, 5.0))
                        .then(Commands.argument("speed_mps", DoubleArgumentType.doubleArg(0.0, 100.0))
                                .executes(context -> sample(
                                        context.getSource(), DoubleArgumentType.getDouble(context, "speed_mps"), 5.0))
                                .then(Commands.argument("angle_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                                        .executes(context -> sample(
                                                context.getSource(),
                                                DoubleArgumentType.getDouble(context, "speed_mps"),
                                                DoubleArgumentType.getDouble(context, "angle_degrees"))))))
                .then(Commands.literal("air")
                        .executes(context -> air(context.getSource(), 0.0, 30.0, 5.0))
                        .then(Commands.argument("altitude_m", DoubleArgumentType.doubleArg(-500.0, 20000.0))
                                .executes(context -> air(
                                        context.getSource(), DoubleArgumentType.getDouble(context, "altitude_m"), 30.0, 5.0))
                                .then(Commands.argument("speed_mps", DoubleArgumentType.doubleArg(0.0, 100.0))
                                        .executes(context -> air(
                                                context.getSource(),
                                                DoubleArgumentType.getDouble(context, "altitude_m"),
                                                DoubleArgumentType.getDouble(context, "speed_mps"), 5.0))
                                        .then(Commands.argument("angle_degrees", DoubleArgumentType.doubleArg(-180.0, 180.0))
                                                .executes(context -> air(
                                                        context.getSource(),
                                                        DoubleArgumentType.getDouble(context, "altitude_m"),
                                                        DoubleArgumentType.getDouble(context, "speed_mps"),
                                                        DoubleArgumentType.getDouble(context, "angle_degrees")))))))
                .then(Commands.literal("water")
                        .executes(context -> water(context.getSource(), 0.5, 0.0))
                        .then(Commands.argument("radius_m", DoubleArgumentType.doubleArg(0.001, 10.0))
                                .executes(context -> water(
                                        context.getSource(), DoubleArgumentType.getDouble(context, "radius_m"), 0.0))
                                .then(Commands.argument("center_depth_m", DoubleArgumentType.doubleArg(-100.0, 100.0))
                                        .executes(context -> water(
                                                context.getSource(),
                                                DoubleArgumentType.getDouble(context, "radius_m"),
                                                DoubleArgumentType.getDouble(context, "center_depth_m")))))));
    }

    /**
     * Builds a velocity of the given speed tilted downward by the angle in the X-Y plane. For
     * speed 30 and angle 5°, it is (29.89, -2.61, 0). A zero second Vec3d is passed to BodyMotion.
     */
    private static int sample(CommandSourceStack source, double speed, double angleDegrees) {
        double angle = Math.toRadians(angleDegrees);
        BodyMotion motion = new BodyMotion(
                new Vec3d(speed * Math.cos(angle), -speed * Math.sin(angle), 0.0),
                Vec3d.ZERO);
        // The surface uses X and Y as its two axis arguments and the default symmetric airfoil, so
        // only speed and angle vary between runs.
        LiftingSurface wing = new LiftingSurface(
                Vec3d.ZERO, Vec3d.X, Vec3d.Y, 10.0, SymmetricAirfoil.DEFAULT);
        SurfaceForces result = AeroSolver.surface(motion, AirState.STILL_SEA_LEVEL, wing);
        // Lift and drag are recomputed here as dynamic pressure times wing area times coefficient,
        // rather than read from a force in the result.
        double lift = result.dynamicPressurePa() * wing.areaM2() * result.coefficients().lift();
        double drag = result.dynamicPressurePa() * wing.areaM2() * result.coefficients().drag();
        // The false argument keeps the message from being broadcast to other operators.
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.sample.input", format(speed), format(angleDegrees)), false);
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.sample.output",
                format(lift),
                format(drag),
                format(result.dynamicPressurePa()),
                Component.translatable(result.coefficients().stalled()
                        ? "command.aerocore.stalled"
                        : "command.aerocore.attached")), false);
        // Brigadier treats the returned 1 as a single successful execution.
        return 1;
    }

    /**
     * Locale.ROOT forces a dot decimal separator whatever the server locale, so 29.886 prints as
     * "29.89".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Same wing test as sample, but the air state comes from Atmosphere.atAltitude, so density and
     * the resulting forces vary with altitude.
     */
    private static int air(CommandSourceStack source, double altitude, double speed, double angleDegrees) {
        Atmosphere.Sample environment = Atmosphere.atAltitude(altitude, Vec3d.ZERO);
        double angle = Math.toRadians(angleDegrees);
        BodyMotion motion = new BodyMotion(
                new Vec3d(speed * Math.cos(angle), -speed * Math.sin(angle), 0.0), Vec3d.ZERO);
        // Unlike sample, this uses the six-argument LiftingSurface constructor with an extra 1.0,
        // so its results need not match sample's at sea level.
        LiftingSurface wing = new LiftingSurface(
                Vec3d.ZERO, Vec3d.X, Vec3d.Y, 10.0, 1.0, SymmetricAirfoil.DEFAULT);
        // Passing environment.fluid() instead of AirState.STILL_SEA_LEVEL is what makes the
        // altitude argument matter.
        SurfaceForces result = AeroSolver.surface(motion, environment.fluid(), wing);
        // Density gets four decimals because it is small enough that two would hide the change
        // between nearby altitudes.
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.air.environment",
                format(altitude),
                format(environment.temperatureKelvin()),
                format(environment.pressurePa()),
                String.format(Locale.ROOT, "%.4f", environment.fluid().densityKgPerM3())), false);
        // The Reynolds number is printed without decimals and the Mach number with four, since the
        // first is large and the second well below one at these speeds.
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.air.flow",
                format(speed),
                format(angleDegrees),
                String.format(Locale.ROOT, "%.0f", result.flow().reynoldsNumber()),
                String.format(Locale.ROOT, "%.4f", result.flow().machNumber())), false);
        // Reuses the sample output key, so both probes print lift, drag, pressure and stall state
        // in the same layout.
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.sample.output",
                format(result.dynamicPressurePa() * wing.areaM2()
                        * result.coefficients().lift()),
                format(result.dynamicPressurePa() * wing.areaM2()
                        * result.coefficients().drag()),
                format(result.dynamicPressurePa()),
                Component.translatable(result.coefficients().stalled()
                        ? "command.aerocore.stalled"
                        : "command.aerocore.attached")), false);
        return 1;
    }

    /**
     * Places a sphere at the origin and asks HydroSolver how much of it lies submerged for the
     * given centre depth, with +Y as the up direction.
     */
    private static int water(CommandSourceStack source, double radius, double depth) {
        BuoyantSphere sphere = new BuoyantSphere(Vec3d.ZERO, radius);
        // Gravity is passed as standard gravity, 9.80665 m/s², pointing along -Y, matching the
        // Vec3d.Y up direction given here.
        Immersion immersion = HydroSolver.sphereImmersion(sphere, depth, Vec3d.Y);
        Wrench result = HydroSolver.buoyancy(
                FluidState.FRESH_WATER_20C, immersion, Vec3d.Y.scale(-9.80665));
        // The input line echoes the radius and depth actually used, including defaults.
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.water.input", format(radius), format(depth)), false);
        // The fraction is scaled to a percentage, so 0.5 prints as "50.00". Only the vertical
        // force component and the vertical centre of buoyancy are shown.
        source.sendSuccess(() -> Component.translatable(
                "command.aerocore.water.output",
                format(100.0 * immersion.fraction()),
                String.format(Locale.ROOT, "%.5f", immersion.displacedVolumeM3()),
                format(result.force().y()),
                String.format(Locale.ROOT, "%.4f", immersion.centerOfBuoyancy().y())), false);
        // Always reports one success, whatever the immersion result.
        return 1;
    }
}
