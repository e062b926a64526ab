package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.BuoyantSphere;
import dev.mcmod.aerocore.api.FloatingBodyDynamics;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.HydroSolver;
import dev.mcmod.aerocore.api.Immersion;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveField;
import dev.mcmod.aerocore.api.ground.Ground;

import java.util.Objects;

/**
 * Everything a vehicle can touch, in one place: water for hull points
 * ({@link HullDynamics.Environment}), water for envelope spheres
 * ({@link FloatingBodyDynamics.Environment}), the sea surface ({@link WaveField}), and the
 * ground ({@link Ground}).
 */
public interface VehicleEnvironment {

    /** Buoyancy/drag contact for one envelope sphere at its world centre. */
    FloatingBodyDynamics.Contact sphere(Vec3d centre, double radiusM);

    /** Water state at one hull point (world frame). */
    HullDynamics.Water point(Vec3d worldPoint);

    /** The sea surface (default: flat). */
    default WaveField waves() {
        return WaveField.NONE;
    }

    /** The ground ({@link Ground#NONE} by default). */
    default Ground ground() {
        return Ground.NONE;
    }

    /** This environment with the given ground layered over it. */
    default VehicleEnvironment withGround(Ground ground) {
        // Captured because inside the anonymous class "this" is the new environment, and calling
        // its own methods would recurse.
        VehicleEnvironment inner = this;
        // A null ground fails now, not at the first contact query.
        Objects.requireNonNull(ground, "ground");
        return new VehicleEnvironment() {
            @Override
            public FloatingBodyDynamics.Contact sphere(Vec3d centre, double radiusM) {
                return inner.sphere(centre, radiusM);
            }

            @Override
            public HullDynamics.Water point(Vec3d worldPoint) {
                return inner.point(worldPoint);
            }

            @Override
            public WaveField waves() {
                return inner.waves();
            }

            @Override
            public Ground ground() {
                // Replaces the inner ground rather than combining with it.
                return ground;
            }
        };
    }

    /** Compose from the two existing seams plus a surface. */
    static VehicleEnvironment of(FloatingBodyDynamics.Environment spheres,
                                 HullDynamics.Environment points,
                                 WaveField waves) {
        // ground() is not overridden, so composed environments have Ground.NONE.
        return new VehicleEnvironment() {
            @Override
            public FloatingBodyDynamics.Contact sphere(Vec3d centre, double radiusM) {
                return spheres.sample(centre, radiusM);
            }

            @Override
            public HullDynamics.Water point(Vec3d worldPoint) {
                return points.sample(worldPoint);
            }

            @Override
            public WaveField waves() {
                return waves;
            }
        };
    }

    /** Still water with its flat surface at {@code waterY}, with the given air above it. */
    static VehicleEnvironment calm(double waterY, FluidState water, FluidState air) {
        return of(
                (centre, radius) -> {
                    // The sphere sits at the origin and the water height is given relative to its
                    // centre. For example, waterY 64 and centre y 63 give a depth of 1.0, positive
                    // when the centre is below the surface.
                    Immersion immersion = HydroSolver.sphereImmersion(
                            new BuoyantSphere(Vec3d.ZERO, radius),
                            waterY - centre.y(),
                            Vec3d.Y);
                    return new FloatingBodyDynamics.Contact(
                            immersion.fraction(), immersion.centerOfBuoyancy(), air, water);
                },
                point -> HullDynamics.Water.calm(waterY, water, air),
                WaveField.NONE);
    }

    /**
     * A dry-land world: the given air and ground, with the water far below.
     */
    static VehicleEnvironment land(Ground ground, FluidState air) {
        // A calm water level far below, with the ground's contact layered over it.
        return calm(-10_000.0, FluidState.FRESH_WATER_20C, air)
                .withGround(ground);
    }
}
