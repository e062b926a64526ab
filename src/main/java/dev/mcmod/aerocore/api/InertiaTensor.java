package dev.mcmod.aerocore.api;

/**
 * A symmetric body-frame inertia tensor. The off-diagonal terms are the matrix
 * entries, i.e. the negated products of inertia.
 */
public record InertiaTensor(double xx, double yy, double zz, double xy, double xz, double yz) {
	public InertiaTensor {
		// The determinant is expanded along the first row, and the check below needs it to be
		// positive.
		double determinant = xx * (yy * zz - yz * yz) - xy * (xy * zz - yz * xz) + xz * (xy * yz - yy * xz);
		// Positive definite: all leading principal minors must be positive.
		if (!Double.isFinite(xx + yy + zz + xy + xz + yz)
			|| xx <= 0.0
			|| xx * yy - xy * xy <= 0.0
			|| !Double.isFinite(determinant)
			|| determinant <= 0.0) {
			throw new IllegalArgumentException("Inertia must be finite and positive definite");
		}
	}

	public static InertiaTensor box(double massKg, Vec3d sizeM) {
		Checks.positive(massKg, "Mass");
		Checks.positive(sizeM.x(), "Width");
		Checks.positive(sizeM.y(), "Height");
		Checks.positive(sizeM.z(), "Depth");
		// Axes through the box centre, m(b² + c²) / 12. For example, 12 kg and 1 × 2 × 3 give xx =
		// 13, yy = 10, zz = 5.
		return new InertiaTensor(
			massKg * (sizeM.y() * sizeM.y() + sizeM.z() * sizeM.z()) / 12.0,
			massKg * (sizeM.x() * sizeM.x() + sizeM.z() * sizeM.z()) / 12.0,
			massKg * (sizeM.x() * sizeM.x() + sizeM.y() * sizeM.y()) / 12.0,
			0.0,
			0.0,
			0.0
		);
	}

	public Vec3d apply(Vec3d v) {
		return new Vec3d(xx * v.x() + xy * v.y() + xz * v.z(), xy * v.x() + yy * v.y() + yz * v.z(), xz * v.x() + yz * v.y() + zz * v.z());
	}

	public Vec3d solve(Vec3d v) {
		// These are the cofactors of the symmetric matrix. The divisor is the determinant, which
		// the constructor keeps positive.
		double c00 = yy * zz - yz * yz;
		double c01 = xz * yz - xy * zz;
		double c02 = xy * yz - xz * yy;
		double c11 = xx * zz - xz * xz;
		double c12 = xy * xz - xx * yz;
		double c22 = xx * yy - xy * xy;
		return new Vec3d(
			c00 * v.x() + c01 * v.y() + c02 * v.z(),
			c01 * v.x() + c11 * v.y() + c12 * v.z(),
			c02 * v.x() + c12 * v.y() + c22 * v.z()
		).scale(1.0 / (xx * c00 + xy * c01 + xz * c02));
	}

	public InertiaTensor add(InertiaTensor other) {
		return new InertiaTensor(xx + other.xx, yy + other.yy, zz + other.zz, xy + other.xy, xz + other.xz, yz + other.yz);
	}

	/** Parallel-axis shift by the offset {@code newOrigin} for a body of the given mass. */
	public InertiaTensor shifted(double massKg, Vec3d newOrigin) {
		Checks.nonnegative(massKg, "Mass");
		// Adds the point-mass tensor of massKg at newOrigin. For example, mass 2 at (1, 0, 0) adds
		// 2 to yy and zz and leaves xx unchanged.
		return new InertiaTensor(
			xx + massKg * (newOrigin.y() * newOrigin.y() + newOrigin.z() * newOrigin.z()),
			yy + massKg * (newOrigin.x() * newOrigin.x() + newOrigin.z() * newOrigin.z()),
			zz + massKg * (newOrigin.x() * newOrigin.x() + newOrigin.y() * newOrigin.y()),
			xy - massKg * newOrigin.x() * newOrigin.y(),
			xz - massKg * newOrigin.x() * newOrigin.z(),
			yz - massKg * newOrigin.y() * newOrigin.z()
		);
	}

	public Vec3d applyWorld(Orientation attitude, Vec3d worldVector) {
		// Applies R I Rᵀ: rotate into the body frame, apply the tensor, then rotate back.
		return attitude.rotate(apply(attitude.inverse().rotate(worldVector)));
	}

	/** Solves I_world x = v for a world-frame vector. */
	public Vec3d solveWorld(Orientation attitude, Vec3d worldVector) {
		return attitude.rotate(solve(attitude.inverse().rotate(worldVector)));
	}

	/** Same as {@link #solveWorld(Orientation, Vec3d)} with a precomputed inverse attitude. */
	public Vec3d solveWorld(Orientation attitude, Orientation cachedInverse, Vec3d worldVector) {
		// cachedInverse must be attitude's inverse, or the result is silently wrong.
		return attitude.rotate(solve(cachedInverse.rotate(worldVector)));
	}
}
