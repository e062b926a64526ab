/*
 * Advances a rigid body's state (position, linear velocity, orientation and world-frame angular
 * momentum) through separate stages that each take and return a RigidBodyState. kick adds a
 * wrench's impulse, and drift moves position and orientation at constant momentum. drag and the
 * implicitVelocity overloads build a 6 x 6 symmetric system: the body's mass and world inertia,
 * plus one weighted term per drag point, point mass, added-mass matrix or line damper. They solve
 * it by Cholesky for the new linear and angular velocity, then store momentum from the hull
 * inertia alone, leaving position and orientation unchanged. driftWithPointMasses runs drift on a
 * combined body about the shared centre of mass and maps the result back.
 */
package dev.mcmod.aerocore.api;

import java.util.List;
import java.util.Objects;

public final class RigidBodyDynamics {
    private RigidBodyDynamics() {}

    /**
     * Drag at a world-frame lever arm from the body reference, acting on velocity relative to
     * fluidVelocity; the per-step coefficient is linearResistance plus quadraticResistance times
     * the current relative speed, so the quadratic part is frozen at that speed for the step.
     */
    public record PointDrag(Vec3d offset, Vec3d fluidVelocity, double linearResistance, double quadraticResistance) {
        public PointDrag {
            Objects.requireNonNull(offset);
            Objects.requireNonNull(fluidVelocity);
            Checks.nonnegative(linearResistance, "Linear drag");
            Checks.nonnegative(quadraticResistance, "Quadratic drag");
        }
    }

    /**
     * Extra mass carried rigidly at a world-frame offset; in the velocity solves it brings its own
     * momentum, m times the point velocity v + omega x offset before the kick.
     */
    public record PointMass(Vec3d offset, double massKg) {
        public PointMass {
            Objects.requireNonNull(offset);
            Checks.nonnegative(massKg, "Added mass");
        }
    }

    /**
     * Viscous damper along a line through offset, pulling the velocity component along direction
     * toward referenceSpeed.
     */
    public record LineDamper(
        Vec3d offset,
        Vec3d direction,
        double coefficient,
        double referenceSpeed
    ) {
        public LineDamper {
            Objects.requireNonNull(offset);
            Objects.requireNonNull(direction);
            // Normalising makes the coefficient per unit speed along the line, independent of the
            // supplied vector's length.
            direction = direction.normalized();
            Checks.nonnegative(coefficient, "Damping");
            if (!Double.isFinite(referenceSpeed)) {
                throw new IllegalArgumentException("Reference speed must be finite");
            }
        }

        public Vec3d force(Vec3d velocity) {
            // F = -c (d . v - ref) d; for d = (1,0,0), c = 2, v = (3,0,0) and ref = 1 this gives
            // (-4,0,0).
            return direction.scale(-coefficient * (direction.dot(velocity) - referenceSpeed));
        }
    }

    /** Participating point masses and point drags enter the same velocity solve. */
    public static RigidBodyState implicitVelocity(
        RigidBodyState state,
        RigidBodyProperties properties,
        Wrench load,
        List<PointDrag> points,
        List<PointMass> added,
        double dt
    ) {
        // Solves (M + sum of weighted J^T J) nu = p_kicked + sum of weighted J^T u for nu = (v,
        // omega), so drag and point masses act implicitly over the step.
        Checks.positive(dt, "Time step");
        RigidBodyState kicked = kick(state, properties, load, dt);
        // With no point masses this is exactly the drag stage applied to the kicked state.
        if (added.isEmpty()) return drag(kicked, properties, points, dt);
        double[][] matrix = massMatrix(state, properties);
        Vec3d momentum = kicked.velocity().scale(properties.massKg());
        double[] rhs = {
            momentum.x(), momentum.y(), momentum.z(),
            kicked.angularMomentum().x(), kicked.angularMomentum().y(), kicked.angularMomentum().z()
        };
        // Point masses use the pre-kick velocity, so the load impulse goes only into the hull's
        // momentum and each point mass carries its old momentum into the solve.
        Vec3d omega = state.angularVelocity(properties);
        for (PointMass point : added) {
            double[][] J = jacobian(point.offset());
            double[] velocity = values(state.velocity().add(omega.cross(point.offset())));
            accumulate(matrix, rhs, J, point.massKg(), velocity);
        }
        // Drag speeds come from the kicked state; for linear 2, quadratic 0.5, speed 4 and dt 0.1
        // the weight is (2 + 0.5 * 4) * 0.1 = 0.4.
        Vec3d kickedOmega = kicked.angularVelocity(properties);
        for (PointDrag point : points) {
            Vec3d r = point.offset();
            double speed = kicked.velocity().add(kickedOmega.cross(r))
                .subtract(point.fluidVelocity()).length();
            accumulate(matrix, rhs, jacobian(r),
                (point.linearResistance() + point.quadraticResistance() * speed) * dt,
                values(point.fluidVelocity()));
        }
        // Throws if the assembled matrix has a non-positive or non-finite pivot.
        double[] velocity = solvePositiveDefinite(matrix, rhs);
        // Momentum is rebuilt from the hull inertia only, so point-mass momentum is not kept in
        // the returned state.
        return new RigidBodyState(
            state.position(),
            new Vec3d(velocity[0], velocity[1], velocity[2]),
            state.orientation(),
            properties.inertia().applyWorld(state.orientation(),
                new Vec3d(velocity[3], velocity[4], velocity[5]))
        );
    }

    /**
     * Adds a world-frame six-degree-of-freedom added-mass matrix. It must be
     * symmetric; positive definiteness remains the caller's physical contract.
     */
    public static RigidBodyState implicitVelocity(
        RigidBodyState state,
        RigidBodyProperties properties,
        Wrench load,
        double[][] addedMass,
        double dt
    ) {
        Checks.positive(dt, "Time step");
        // Entries must agree with their transpose within 1e-9 * (1 + |a_ij|), and are added to the
        // matrix in the same pass; a failure throws before anything leaves this method.
        if (addedMass.length != 6) throw new IllegalArgumentException("Added mass must be 6 x 6");
        double[][] matrix = massMatrix(state, properties);
        Vec3d omega = state.angularVelocity(properties);
        // Pre-step velocity: the added mass contributes A nu to the right side, so it carries its
        // current momentum like the hull does.
        double[] nu = {state.velocity().x(), state.velocity().y(), state.velocity().z(), omega.x(), omega.y(), omega.z()};
        // Adding F dt and torque dt here matches what kick would give, m v + F dt, without
        // building an intermediate state.
        Vec3d momentum = state.velocity().scale(properties.massKg()).add(load.force().scale(dt));
        Vec3d angular = state.angularMomentum().add(load.torque().scale(dt));
        double[] rhs = {momentum.x(), momentum.y(), momentum.z(), angular.x(), angular.y(), angular.z()};
        for (int i = 0; i < 6; i++) {
            if (addedMass[i].length != 6) throw new IllegalArgumentException("Added mass must be 6 x 6");
            for (int j = 0; j < 6; j++) {
                if (!Double.isFinite(addedMass[i][j])
                    || Math.abs(addedMass[i][j] - addedMass[j][i]) > 1e-9 * (1.0 + Math.abs(addedMass[i][j]))) {
                    throw new IllegalArgumentException("Added mass must be finite and symmetric");
                }
                matrix[i][j] += addedMass[i][j];
                rhs[i] += addedMass[i][j] * nu[j];
            }
        }
        double[] velocity = solvePositiveDefinite(matrix, rhs);
        return new RigidBodyState(
            state.position(), new Vec3d(velocity[0], velocity[1], velocity[2]), state.orientation(),
            properties.inertia().applyWorld(state.orientation(), new Vec3d(velocity[3], velocity[4], velocity[5]))
        );
    }

    /** The full matrix and point-mass participation can be used in the same coupled solve. */
    public static RigidBodyState implicitVelocity(
        RigidBodyState state,
        RigidBodyProperties properties,
        Wrench load,
        double[][] addedMass,
        List<PointDrag> points,
        List<PointMass> added,
        double dt
    ) {
        // Delegates with an empty damper list, so both forms share one assembly.
        return implicitVelocity(state, properties, load, addedMass, points, added, List.of(), dt);
    }

    /** Line dampers are solved in the same coupled velocity matrix. */
    public static RigidBodyState implicitVelocity(
        RigidBodyState state,
        RigidBodyProperties properties,
        Wrench load,
        double[][] addedMass,
        List<PointDrag> points,
        List<PointMass> added,
        List<LineDamper> dampers,
        double dt
    ) {
        Checks.positive(dt, "Time step");
        RigidBodyState kicked = kick(state, properties, load, dt);
        double[][] matrix = massMatrix(state, properties);
        Vec3d momentum = kicked.velocity().scale(properties.massKg());
        double[] rhs = {
            momentum.x(), momentum.y(), momentum.z(),
            kicked.angularMomentum().x(), kicked.angularMomentum().y(), kicked.angularMomentum().z()
        };
        Vec3d omega = state.angularVelocity(properties);
        // A null matrix skips added mass here, unlike the five-argument overload, which needs one.
        if (addedMass != null) {
            if (addedMass.length != 6) throw new IllegalArgumentException("Added mass must be 6 x 6");
            double[] nu = {
                state.velocity().x(), state.velocity().y(), state.velocity().z(), omega.x(), omega.y(), omega.z()
            };
            for (int i = 0; i < 6; i++) {
                if (addedMass[i].length != 6) throw new IllegalArgumentException("Added mass must be 6 x 6");
                for (int j = 0; j < 6; j++) {
                    if (!Double.isFinite(addedMass[i][j])
                        || Math.abs(addedMass[i][j] - addedMass[j][i]) > 1e-9 * (1.0 + Math.abs(addedMass[i][j]))) {
                        throw new IllegalArgumentException("Added mass must be finite and symmetric");
                    }
                    matrix[i][j] += addedMass[i][j];
                    rhs[i] += addedMass[i][j] * nu[j];
                }
            }
        }
        // Same pre-kick momentum treatment for point masses as in the list-only overload.
        for (PointMass point : added) {
            accumulate(matrix, rhs, jacobian(point.offset()), point.massKg(),
                values(state.velocity().add(omega.cross(point.offset()))));
        }
        Vec3d kickedOmega = kicked.angularVelocity(properties);
        for (PointDrag point : points) {
            Vec3d r = point.offset();
            double speed = kicked.velocity().add(kickedOmega.cross(r)).subtract(point.fluidVelocity()).length();
            accumulate(matrix, rhs, jacobian(r),
                (point.linearResistance() + point.quadraticResistance() * speed) * dt,
                values(point.fluidVelocity()));
        }
        // Each damper adds w g g^T and w g ref, with g = (d, r x d); g . nu equals d . (v + omega
        // x r), the line speed at the offset.
        for (LineDamper damper : dampers) {
            Vec3d direction = damper.direction();
            Vec3d moment = damper.offset().cross(direction);
            double[] g = {direction.x(), direction.y(), direction.z(), moment.x(), moment.y(), moment.z()};
            // Weight is coefficient times dt, so the damper acts as an implicit impulse over the
            // step.
            double w = damper.coefficient() * dt;
            for (int row = 0; row < 6; row++) {
                rhs[row] += w * g[row] * damper.referenceSpeed();
                for (int col = 0; col < 6; col++) matrix[row][col] += w * g[row] * g[col];
            }
        }
        double[] velocity = solvePositiveDefinite(matrix, rhs);
        return new RigidBodyState(
            state.position(), new Vec3d(velocity[0], velocity[1], velocity[2]), state.orientation(),
            properties.inertia().applyWorld(state.orientation(), new Vec3d(velocity[3], velocity[4], velocity[5]))
        );
    }

    /**
     * Integrates the hull together with participating rigid point masses as one rigid body around
     * the system centre of mass, then transports the result back to the hull reference.
     */
    public static RigidBodyState driftWithPointMasses(
        RigidBodyState state, RigidBodyProperties properties, List<PointMass> added, double dt
    ) {
        // Zero spin: no body-frame momentum is added to the conserved total.
        return driftWithPointMasses(state, properties, added, Vec3d.ZERO, dt);
    }

    public static RigidBodyState driftWithPointMasses(
        RigidBodyState state, RigidBodyProperties properties, List<PointMass> added,
        Vec3d spin, double dt
    ) {
        // Sums extra mass and its first moment about the hull reference.
        double extra = 0.0;
        Vec3d moment = Vec3d.ZERO;
        for (PointMass point : added) {
            extra += point.massKg();
            moment = moment.add(point.offset().scale(point.massKg()));
        }
        // A zero total, from an empty list or zero masses, falls back to plain drift with the hull
        // alone.
        if (extra == 0.0) return drift(state, properties, spin, dt);

        double total = properties.massKg() + extra;
        Orientation orientation = state.orientation();
        Orientation inverse = orientation.inverse();
        // World offset of the combined centre; hull 90 kg at the reference and 10 kg at (1,0,0)
        // give 10 / 100 = (0.1,0,0).
        Vec3d centerShift = moment.scale(1.0 / total);
        Vec3d centerBody = inverse.rotate(centerShift);
        // Builds the combined inertia about that centre from the hull and each point, using
        // body-frame offsets.
        InertiaTensor inertia = properties.inertia().shifted(properties.massKg(), centerBody);
        for (PointMass point : added) {
            inertia = inertia.shifted(point.massKg(),
                inverse.rotate(point.offset()).subtract(centerBody));
        }
        RigidBodyProperties system = new RigidBodyProperties(
            total, properties.centerOfMassLocal().add(centerBody), inertia
        );
        // The virtual body sits at the combined centre with that point's velocity v + omega x c
        // and has momentum from the combined inertia at the same omega, so it starts spinning at
        // the hull's rate.
        Vec3d omega = state.angularVelocity(properties);
        RigidBodyState virtual = new RigidBodyState(
            state.position().add(centerShift), state.velocity().add(omega.cross(centerShift)),
            orientation, inertia.applyWorld(orientation, omega)
        );
        RigidBodyState drifted = drift(virtual, system, spin, dt);
        Orientation driftedOrientation = drifted.orientation();
        Vec3d driftedOmega = drifted.angularVelocity(system);
        // The centre offset is rotated by the new orientation and subtracted, moving position and
        // velocity back to the hull reference.
        Vec3d centerDrifted = driftedOrientation.rotate(centerBody);
        return new RigidBodyState(
            drifted.position().subtract(centerDrifted),
            drifted.velocity().subtract(driftedOmega.cross(centerDrifted)),
            driftedOrientation,
            properties.inertia().applyWorld(driftedOrientation, driftedOmega)
        );
    }

    /**
     * Upper-left block is m times identity; lower-right is the world inertia, built column by
     * column by applying it to each unit axis.
     */
    private static double[][] massMatrix(RigidBodyState state, RigidBodyProperties properties) {
        double[][] matrix = new double[6][6];
        for (int i = 0; i < 3; i++) matrix[i][i] = properties.massKg();
        for (int j = 0; j < 3; j++) {
            Vec3d[] axes = {Vec3d.X, Vec3d.Y, Vec3d.Z};
            double[] column = values(properties.inertia().applyWorld(state.orientation(), axes[j]));
            for (int i = 0; i < 3; i++) matrix[3 + i][3 + j] = column[i];
        }
        return matrix;
    }

    /**
     * J nu = v + omega x r for nu = (v, omega): the velocity of the point at world offset r.
     */
    private static double[][] jacobian(Vec3d r) {
        return new double[][] {
            {1, 0, 0, 0, r.z(), -r.y()},
            {0, 1, 0, -r.z(), 0, r.x()},
            {0, 0, 1, r.y(), -r.x(), 0}
        };
    }

    /**
     * Adds weight J^T J and weight J^T flow; J^T J is symmetric positive semidefinite, so a
     * non-negative weight keeps the matrix positive definite.
     */
    private static void accumulate(
        double[][] matrix, double[] rhs, double[][] jacobian, double weight, double[] flow
    ) {
        for (int row = 0; row < 6; row++) {
            for (int k = 0; k < 3; k++) rhs[row] += weight * jacobian[k][row] * flow[k];
            for (int col = 0; col < 6; col++) {
                for (int k = 0; k < 3; k++) {
                    matrix[row][col] += weight * jacobian[k][row] * jacobian[k][col];
                }
            }
        }
    }

    /**
     * Velocity gains F dt / m and momentum gains torque dt; position and orientation are
     * untouched.
     */
    public static RigidBodyState kick(
        RigidBodyState state,
        RigidBodyProperties properties,
        Wrench wrench,
        double dt
    ) {
        Checks.positive(dt, "Time step");
        return new RigidBodyState(
            state.position(),
            state.velocity().add(wrench.force().scale(dt / properties.massKg())),
            state.orientation(),
            state.angularMomentum().add(wrench.torque().scale(dt))
        );
    }

    /**
     * Implicit drag alone, with the same assembly as implicitVelocity inlined; relative speeds
     * come from the given state.
     */
    public static RigidBodyState drag(
        RigidBodyState state,
        RigidBodyProperties properties,
        List<PointDrag> points,
        double dt
    ) {
        Checks.positive(dt, "Time step");
        // With no points the same state instance is returned, without a solve.
        if (points.isEmpty()) return state;

        double[][] matrix = new double[6][6];
        for (int i = 0; i < 3; i++) matrix[i][i] = properties.massKg();
        for (int j = 0; j < 3; j++) {
            Vec3d[] axes = {Vec3d.X, Vec3d.Y, Vec3d.Z};
            double[] column = values(properties.inertia().applyWorld(state.orientation(), axes[j]));
            for (int i = 0; i < 3; i++) matrix[3 + i][3 + j] = column[i];
        }
        Vec3d momentum = state.velocity().scale(properties.massKg());
        double[] rhs = {
            momentum.x(), momentum.y(), momentum.z(),
            state.angularMomentum().x(), state.angularMomentum().y(), state.angularMomentum().z()
        };
        Vec3d omega = state.angularVelocity(properties);
        for (PointDrag point : points) {
            Vec3d r = point.offset();
            double speed = state.velocity().add(omega.cross(r)).subtract(point.fluidVelocity()).length();
            double cdt = (point.linearResistance() + point.quadraticResistance() * speed) * dt;
            double[][] jacobian = {
                {1, 0, 0, 0, r.z(), -r.y()},
                {0, 1, 0, -r.z(), 0, r.x()},
                {0, 0, 1, r.y(), -r.x(), 0}
            };
            double[] flow = values(point.fluidVelocity());
            for (int row = 0; row < 6; row++) {
                for (int k = 0; k < 3; k++) rhs[row] += cdt * jacobian[k][row] * flow[k];
                for (int col = 0; col < 6; col++) {
                    for (int k = 0; k < 3; k++) {
                        matrix[row][col] += cdt * jacobian[k][row] * jacobian[k][col];
                    }
                }
            }
        }

        double[] velocity = solvePositiveDefinite(matrix, rhs);
        Vec3d linear = new Vec3d(velocity[0], velocity[1], velocity[2]);
        Vec3d angular = new Vec3d(velocity[3], velocity[4], velocity[5]);
        return new RigidBodyState(
            state.position(), linear, state.orientation(),
            properties.inertia().applyWorld(state.orientation(), angular)
        );
    }

    /**
     * Zero spin, so the stored momentum is the whole conserved total.
     */
    public static RigidBodyState drift(RigidBodyState state, RigidBodyProperties properties, double dt) {
        return drift(state, properties, Vec3d.ZERO, dt);
    }

    public static RigidBodyState drift(
        RigidBodyState state, RigidBodyProperties properties, Vec3d spin, double dt
    ) {
        Checks.positive(dt, "Time step");
        // The body-frame spin momentum is part of the conserved total; the stored momentum excludes it.
        Vec3d total = state.angularMomentum().add(state.orientation().rotate(spin));
        // Position moves with constant velocity, while orientation advances under constant total
        // momentum.
        Orientation orientation = driftRotation(state.orientation(), total, spin, properties.inertia(), dt, 0);
        return new RigidBodyState(
            state.position().add(state.velocity().scale(dt)),
            state.velocity(),
            orientation,
            total.subtract(orientation.rotate(spin))
        );
    }

    /**
     * Implicit midpoint rotation: omega is iterated at the half-step orientation until |omega
     * change| * dt < 1e-12, for at most 24 rounds.
     */
    private static Orientation driftRotation(
        Orientation initial, Vec3d momentum, Vec3d spin, InertiaTensor inertia, double dt, int depth
    ) {
        Vec3d omega = inertia.solveWorld(initial, momentum.subtract(initial.rotate(spin)));
        for (int i = 0; i < 24; i++) {
            Orientation midpoint = initial.advanceWorld(omega, dt / 2.0);
            Vec3d next = inertia.solveWorld(midpoint, momentum.subtract(midpoint.rotate(spin)));
            if (next.subtract(omega).length() * dt < 1e-12) {
                return initial.advanceWorld(next, dt);
            }
            omega = next;
        }
        // Without convergence the step is split into two halves, each of which may split again;
        // after 10 levels (dt / 1024) it throws.
        if (depth >= 10) {
            throw new IllegalArgumentException("Rotation step failed to converge; reduce time step or angular momentum");
        }
        Orientation half = driftRotation(initial, momentum, spin, inertia, dt / 2.0, depth + 1);
        return driftRotation(half, momentum, spin, inertia, dt / 2.0, depth + 1);
    }

    private static double[] values(Vec3d v) {
        return new double[] {v.x(), v.y(), v.z()};
    }

    // Cholesky for a 6 x 6 symmetric positive-definite mass matrix.
    private static double[] solvePositiveDefinite(double[][] matrix, double[] rhs) {
        double[][] lower = new double[6][6];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j <= i; j++) {
                double value = matrix[i][j];
                for (int k = 0; k < j; k++) value -= lower[i][k] * lower[j][k];
                if (i == j) {
                    // A zero, negative or non-finite pivot means the matrix is not positive
                    // definite.
                    if (!Double.isFinite(value) || value <= 0.0) {
                        throw new IllegalArgumentException("Singular drag system");
                    }
                    lower[i][j] = Math.sqrt(value);
                } else {
                    lower[i][j] = value / lower[j][j];
                }
            }
        }
        double[] solution = rhs.clone();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < i; j++) solution[i] -= lower[i][j] * solution[j];
            solution[i] /= lower[i][i];
        }
        for (int i = 5; i >= 0; i--) {
            for (int j = i + 1; j < 6; j++) solution[i] -= lower[j][i] * solution[j];
            solution[i] /= lower[i][i];
        }
        return solution;
    }
}
