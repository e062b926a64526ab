package dev.mcmod.aerocore.api.wheel.kinematics;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.Objects;

/**
 * The precomputed wheel-position table: the upright's pose and derived geometry at
 * evenly spaced compressions, solved from the suspension's hardpoints.
 *
 * <p>The solver ({@link #of}) sweeps the compression from zero to {@link #RANGE} times
 * the travel. Each position's pose is found by Newton's method over the mechanism's
 * pose coordinates, seeded with the previous position. Derivatives such as jack and
 * motion ratio come from repeating the solve a small step above and below and
 * differencing.
 */
public final class KinematicTable
{
	/** Samples across {@link #RANGE} of the travel. */
	public static final int SAMPLES = 81;
	/** How far past the travel to map, as a multiple of the travel. */
	public static final double RANGE = 1.5;

	/** The displaced-position step used for the derivatives, in metres. */
	static final double H = 1e-4;

	/** One sampled suspension position. */
	public record Sample(
		double compressionM, Vec3d hub, Orientation upright, double camberRad, double toeRad,
		double frontJackTan, double sideTanContact, double sideTanHub, double motionRatio)
	{}

	/**
	 * The suspension's resting steer geometry.
	 *
	 * @param casterRad   caster angle
	 * @param kingpinRad  kingpin inclination
	 * @param scrubM      the scrub at the contact point, metres
	 * @param trailM      the mechanical trail at the contact point, metres
	 */
	public record SteeringAxis(double casterRad, double kingpinRad, double scrubM, double trailM) {}

	private final Hardpoints hardpoints;
	private final double tyreRadiusM;
	private final double designCompressionM;
	private final double lo;
	private final double hi;
	private final Sample[] samples;
	private final SteeringAxis axis;

	private KinematicTable(
		Hardpoints hardpoints, double tyreRadiusM, double designCompressionM,
		double lo, double hi, Sample[] samples, SteeringAxis axis)
	{
		this.hardpoints = hardpoints;
		this.tyreRadiusM = tyreRadiusM;
		this.designCompressionM = designCompressionM;
		this.lo = lo;
		this.hi = hi;
		this.samples = samples;
		this.axis = axis;
	}

	public Hardpoints hardpoints() { return this.hardpoints; }
	public double tyreRadiusM() { return this.tyreRadiusM; }
	public double designCompressionM() { return this.designCompressionM; }
	public double minCompressionM() { return this.lo; }
	public double maxCompressionM() { return this.hi; }

	/** The resting steer geometry. */
	public SteeringAxis steeringAxis() { return this.axis; }

	public List<Sample> samples() { return List.of(this.samples); }

	/**
	 * The roll centre height at the design position: the front-view jack there times
	 * the hub's design {@code z} offset.
	 */
	public double rollCentreHeightM()
	{
		return this.at(this.designCompressionM).frontJackTan() * this.hardpoints.hub().z();
	}

	/** Compute the table. Throws {@link LinkageLockException} for a broken geometry. */
	public static KinematicTable of(Hardpoints hardpoints, double tyreRadiusM, double designCompressionM, double travelM)
	{
		Objects.requireNonNull(hardpoints, "hardpoints");
		if (!(tyreRadiusM > 0) || !(travelM > 0) || !(designCompressionM >= 0))
		{
			throw new IllegalArgumentException("Radius and travel must be positive");
		}
		Mechanism m = Mechanism.of(hardpoints, tyreRadiusM);
		double top = KinematicTable.RANGE * travelM;
		double[] cs = new double[KinematicTable.SAMPLES];
		for (int i = 0; i < KinematicTable.SAMPLES; i++)
		{
			// Evenly spaced from zero to RANGE times the travel; travel 0.1 m gives a top of 0.15
			// m and a spacing of 0.15 / 80 = 0.001875 m.
			cs[i] = top * i / (KinematicTable.SAMPLES - 1);
		}

		// Walk outward from the design position in each direction, seeding each position
		// with the last. A lock past the travel on the compression side shortens the
		// range; any other lock makes the suspension unbuildable.
		Sample[] out = new Sample[KinematicTable.SAMPLES];
		// The downward walk either fills every sample below the design position or throws, so the
		// table always starts at index 0.
		int first = 0;
		int last = KinematicTable.SAMPLES - 1;
		// The all-zero pose is the hardpoints' own pose, which is the design compression (dz = 0).
		double[] q = new double[m.unknowns()];
		double[] start = q.clone();
		for (int i = 0; i < KinematicTable.SAMPLES; i++)
		{
			// Only samples at or above the design position are solved here, each seeded with the
			// pose of the sample before it.
			if (cs[i] < designCompressionM)
			{
				continue;
			}
			try
			{
				q = m.solve(q, cs[i] - designCompressionM);
				out[i] = m.sample(q, cs[i], cs[i] - designCompressionM);
			}
			catch (LinkageLockException e)
			{
				// The 1e-9 tolerance keeps a sample that lands on the travel, after rounding, on
				// the fatal side.
				if (cs[i] <= travelM + 1e-9)
				{
					throw new LinkageLockException(cs[i], e.getMessage());
				}
				// The range is cut to the last solved sample, and the unsolved entries above it
				// are left out of the copy.
				last = i - 1;
				break;
			}
		}
		// Restart from the design pose, because q now holds the highest solved pose.
		q = start;
		for (int i = KinematicTable.SAMPLES - 1; i >= 0; i--)
		{
			if (cs[i] >= designCompressionM)
			{
				continue;
			}
			try
			{
				q = m.solve(q, cs[i] - designCompressionM);
				out[i] = m.sample(q, cs[i], cs[i] - designCompressionM);
			}
			catch (LinkageLockException e)
			{
				throw new LinkageLockException(cs[i], e.getMessage());
			}
		}
		// Fewer than two kept samples leaves nothing to interpolate between.
		if (last < first + 1)
		{
			throw new LinkageLockException(designCompressionM, "the links bind at the design position");
		}

		Sample[] kept = new Sample[last - first + 1];
		System.arraycopy(out, first, kept, 0, kept.length);
		return new KinematicTable(hardpoints, tyreRadiusM, designCompressionM, cs[first],
			cs[last], kept, m.axis());
	}

	/**
	 * The toe after moving the hub by {@code dy} from rest, solved in five steps.
	 */
	static double toe(Hardpoints hardpoints, double tyreRadiusM, double dy)
	{
		Mechanism m = Mechanism.of(hardpoints, tyreRadiusM);
		double[] q = new double[m.unknowns()];
		// Moving in five equal steps (dy = 0.05 gives 0.01 each) keeps every seed near its
		// solution.
		for (int i = 1; i <= 5; i++)
		{
			q = m.solve(q, dy * i / 5.0);
		}
		// The design-frame Z axis, carried by the upright, is the axle direction.
		Vec3d axle = m.rotation(q).rotate(Vec3d.Z);
		return Math.atan2(axle.x(), axle.z());
	}

	/** The pose, interpolated; the ends hold. */
	public Sample at(double c)
	{
		if (this.samples.length == 1 || c <= this.lo)
		{
			return this.samples[0];
		}
		if (c >= this.hi)
		{
			return this.samples[this.samples.length - 1];
		}
		// This is the fractional sample index. With lo 0, hi 0.15 and 81 samples, c = 0.0375 gives
		// f = 20 and t = 0.
		double f = (c - this.lo) / (this.hi - this.lo) * (this.samples.length - 1);
		// The clamp keeps i + 1 in range when f rounds up to the last index.
		int i = Math.min((int) f, this.samples.length - 2);
		double t = f - i;
		Sample a = this.samples[i];
		Sample b = this.samples[i + 1];
		return new Sample(
			c, lerp(a.hub, b.hub, t),
			a.upright.interpolate(b.upright, t),
			a.camberRad + t * (b.camberRad - a.camberRad),
			a.toeRad + t * (b.toeRad - a.toeRad),
			a.frontJackTan + t * (b.frontJackTan - a.frontJackTan),
			a.sideTanContact + t * (b.sideTanContact - a.sideTanContact),
			a.sideTanHub + t * (b.sideTanHub - a.sideTanHub),
			a.motionRatio + t * (b.motionRatio - a.motionRatio));
	}

	/**
	 * The hub's displacement from its design position at a compression, in {@code x}
	 * and {@code z} only; {@code y} is zero.
	 */
	public Vec3d hubOffset(double c)
	{
		Vec3d h = this.at(c).hub;
		Vec3d d = this.hardpoints.hub();
		// y is dropped because the hub height follows from the compression itself.
		return new Vec3d(h.x() - d.x(), 0, h.z() - d.z());
	}

	/**
	 * A design-frame point carried rigidly with the upright to a sample's pose.
	 */
	public Vec3d onUpright(Sample s, Vec3d designPoint)
	{
		// The offset from the design hub is rotated with the upright and then added to the hub's
		// position in the sample.
		return s.hub.add(s.upright.rotate(designPoint.subtract(this.hardpoints.hub())));
	}

	private static Vec3d lerp(Vec3d a, Vec3d b, double t)
	{
		return a.add(b.subtract(a).scale(t));
	}

	/**
	 * Pose coordinates of the upright relative to its rest pose, and the equations
	 * they must satisfy.
	 */
	private abstract static class Mechanism
	{
		final Hardpoints hp;
		final Vec3d hub0;

		/** The rest-frame contact point below the hub: the ground. */
		final Vec3d contact0;

		Mechanism(Hardpoints hp, double tyreRadiusM)
		{
			this.hp = hp;
			this.hub0 = hp.hub();
			this.contact0 = this.hub0.subtract(new Vec3d(0, tyreRadiusM, 0));
		}

		static Mechanism of(Hardpoints hp, double tyreRadiusM)
		{
			return switch (hp)
			{
				case Hardpoints.DoubleWishbone d -> new Links(d, tyreRadiusM,
					Hardpoints.asMultiLink(d).links(), null)
				{
					@Override
					double springLength(double[] q)
					{
						Vec3d ball = this.point(q, d.lowerBall());
						// The lower wishbone swings rigidly about its body pivots, so the spring
						// mount follows the ball's swing.
						Vec3d arm = aboutAxis(d.lowerFront(), d.lowerRear(), d.lowerBall(), ball, d.springArm());
						return arm.subtract(d.springBody()).length();
					}

					@Override
					SteeringAxis axis()
					{
						return steering(d.lowerBall(), d.upperBall(), this.hub0, this.contact0);
					}
				};
				case Hardpoints.MultiLink ml -> new Links(ml, tyreRadiusM, ml.links(), null)
				{
					@Override
					double springLength(double[] q)
					{
						return this.point(q, ml.springUpright()).subtract(ml.springBody()).length();
					}
				};
				case Hardpoints.MacPherson mp -> new Links(mp, tyreRadiusM,
					List.of(
						new Hardpoints.Link(mp.lowerFront(), mp.lowerBall()),
						new Hardpoints.Link(mp.lowerRear(), mp.lowerBall()),
						new Hardpoints.Link(mp.tieInner(), mp.tieOuter())),
					mp)
				{
					@Override
					double springLength(double[] q)
					{
						return this.point(q, mp.strutLower()).subtract(mp.strutTop()).length();
					}

					@Override
					SteeringAxis axis()
					{
						return steering(mp.lowerBall(), mp.strutTop(), this.hub0, this.contact0);
					}
				};
				case Hardpoints.TrailingArm t -> new Arm(t, tyreRadiusM);
				case Hardpoints.SolidAxle s -> new Solid(s, tyreRadiusM);
			};
		}

		abstract int unknowns();

		abstract double[] residuals(double[] q, double dz);

		abstract Orientation rotation(double[] q);

		abstract Vec3d translation(double[] q);

		abstract double springLength(double[] q);

		/** The resting steer geometry — all NaN unless there is a steering axis. */
		SteeringAxis axis()
		{
			return new SteeringAxis(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		}

		/**
		 * Front-view jack from the contact path — {@code z} travel per unit of
		 * {@code y} travel. The solid axle overrides this.
		 */
		double frontJack(Vec3d dContact)
		{
			return dContact.z() / dContact.y();
		}

		/** An axle carries no camber or toe of its own. */
		boolean square()
		{
			return false;
		}

		/** A design-frame point's place at a pose. */
		Vec3d point(double[] q, Vec3d design)
		{
			return this.hub0.add(this.translation(q)).add(this.rotation(q).rotate(design.subtract(this.hub0)));
		}

		/** Newton's method from a seed, with a numeric Jacobian and a clamped step. */
		double[] solve(double[] q0, double dz)
		{
			int n = this.unknowns();
			double[] q = q0.clone();
			// Each step solves J dq = f and subtracts dq. q mixes metres and radians.
			for (int it = 0; it < 40; it++)
			{
				double[] f = this.residuals(q, dz);
				double norm = 0;
				for (double v : f)
				{
					norm = Math.max(norm, Math.abs(v));
				}
				if (norm < 1e-13)
				{
					return q;
				}
				double[][] j = new double[n][n];
				for (int k = 0; k < n; k++)
				{
					double[] a = q.clone();
					double[] b = q.clone();
					// A central difference with a 1e-7 step on each side, so the divisor is 2e-7.
					a[k] += 1e-7;
					b[k] -= 1e-7;
					double[] fa = this.residuals(a, dz);
					double[] fb = this.residuals(b, dz);
					for (int r = 0; r < n; r++)
					{
						j[r][k] = (fa[r] - fb[r]) / 2e-7;
					}
				}
				double[] dq = gauss(j, f);
				if (dq == null)
				{
					// Here the compression is the offset from design; of() rethrows with the
					// absolute value.
					throw new LinkageLockException(dz, "the links are square to their motion");
				}
				// Clamp the step so no coordinate moves more than 0.2 at once.
				double scale = 1;
				double step = 0;
				for (double v : dq)
				{
					step = Math.max(step, Math.abs(v));
				}
				if (step > 0.2)
				{
					// If the largest component of dq is 0.5, then scale = 0.4 and every component
					// is shrunk alike.
					scale = 0.2 / step;
				}
				for (int k = 0; k < n; k++)
				{
					q[k] -= scale * dq[k];
				}
			}
			double[] f = this.residuals(q, dz);
			double norm = 0;
			for (double v : f)
			{
				norm = Math.max(norm, Math.abs(v));
			}
			// After 40 iterations a looser tolerance of 1e-9 is still accepted.
			if (norm < 1e-9)
			{
				return q;
			}
			throw new LinkageLockException(dz, "no position holds all the links");
		}

		/** One analyzed position, with the derivatives by central difference. */
		Sample sample(double[] q, double c, double dz)
		{
			// Both displaced poses are seeded from q, so the derivatives span 2H = 2e-4 m of hub
			// travel.
			double[] up = this.solve(q, dz + KinematicTable.H);
			double[] down = this.solve(q, dz - KinematicTable.H);
			Vec3d hub = this.hub0.add(this.translation(q));
			Orientation r = this.rotation(q);
			Vec3d dContact = this.point(up, this.contact0).subtract(this.point(down, this.contact0));
			Vec3d dHub = this.translation(up).subtract(this.translation(down));
			double camber = 0;
			double toe = 0;
			if (!this.square())
			{
				Vec3d axle = r.rotate(Vec3d.Z);
				// The clamp keeps rounding just past ±1 out of asin's NaN range.
				camber = Math.asin(Math.clamp(-axle.y(), -1.0, 1.0));
				toe = Math.atan2(axle.x(), axle.z());
			}
			// The sign makes a spring that shortens under compression give a positive ratio. A
			// shortening of 1e-4 m over 2e-4 m gives 0.5.
			double ratio = -(this.springLength(up) - this.springLength(down)) / (2 * KinematicTable.H);
			return new Sample(c, hub, r, camber, toe, this.frontJack(dContact),
				dContact.x() / dContact.y(), dHub.x() / dHub.y(), ratio);
		}
	}

	/**
	 * An upright on links: each holds its rest length; a strut also keeps its lower
	 * point on the strut axis; the hub height is set directly.
	 */
	private abstract static class Links extends Mechanism
	{
		final List<Hardpoints.Link> links;
		final double[] lengths;
		final Hardpoints.MacPherson strut;
		final Vec3d strutAxis;
		final Vec3d across1;
		final Vec3d across2;

		Links(Hardpoints hp, double tyreRadiusM, List<Hardpoints.Link> links, Hardpoints.MacPherson strut)
		{
			super(hp, tyreRadiusM);
			this.links = links;
			this.strut = strut;
			this.lengths = new double[links.size()];
			for (int i = 0; i < links.size(); i++)
			{
				this.lengths[i] = links.get(i).length();
			}
			if (strut != null)
			{
				this.strutAxis = strut.strutTop().subtract(strut.strutLower()).normalized();
				// The reference axis is chosen so that it is never nearly parallel to the strut,
				// which keeps the cross product well conditioned.
				Vec3d any = Math.abs(this.strutAxis.x()) < 0.9 ? Vec3d.X : Vec3d.Y;
				this.across1 = this.strutAxis.cross(any).normalized();
				this.across2 = this.strutAxis.cross(this.across1).normalized();
			}
			else
			{
				// Without a strut, the links plus the height equation must fill all six residuals.
				this.strutAxis = this.across1 = this.across2 = null;
			}
		}

		@Override
		int unknowns()
		{
			return 6;
		}

		@Override
		Orientation rotation(double[] q)
		{
			return Orientation.rotationVector(new Vec3d(q[3], q[4], q[5]));
		}

		@Override
		Vec3d translation(double[] q)
		{
			return new Vec3d(q[0], q[1], q[2]);
		}

		@Override
		double[] residuals(double[] q, double dz)
		{
			double[] f = new double[6];
			int i = 0;
			// links.size() + (strut ? 2 : 0) + 1 must equal 6. Fewer leaves zero rows and a
			// singular Jacobian, and more overruns f.
			for (int k = 0; k < this.links.size(); k++)
			{
				Hardpoints.Link l = this.links.get(k);
				f[i++] = this.point(q, l.upright()).subtract(l.body()).length() - this.lengths[k];
			}
			if (this.strut != null)
			{
				Orientation r = this.rotation(q);
				Vec3d d = this.strut.strutTop().subtract(this.point(q, this.strut.strutLower()));
				// The two components across the rotated strut axis vanish only when the top lies
				// on the strut line.
				f[i++] = d.dot(r.rotate(this.across1));
				f[i++] = d.dot(r.rotate(this.across2));
			}
			// y is vertical, so the hub's vertical displacement is pinned to dz.
			f[i] = q[1] - dz;
			return f;
		}
	}

	/** A trailing arm: the hub rotates on its pivots. */
	private static final class Arm extends Mechanism
	{
		final Hardpoints.TrailingArm t;
		final Vec3d axis;

		Arm(Hardpoints.TrailingArm t, double tyreRadiusM)
		{
			super(t, tyreRadiusM);
			this.t = t;
			this.axis = t.pivotB().subtract(t.pivotA()).normalized();
		}

		@Override
		int unknowns()
		{
			return 1;
		}

		@Override
		Orientation rotation(double[] q)
		{
			// The single unknown is the swing angle about the pivot axis, in radians.
			return Orientation.rotationVector(this.axis.scale(q[0]));
		}

		@Override
		Vec3d translation(double[] q)
		{
			Vec3d from = this.hub0.subtract(this.t.pivotA());
			// The hub swings about pivotA; the result is its offset from the design hub.
			return this.t.pivotA().add(this.rotation(q).rotate(from)).subtract(this.hub0);
		}

		@Override
		double[] residuals(double[] q, double dz)
		{
			return new double[] {this.translation(q).y() - dz};
		}

		@Override
		double springLength(double[] q)
		{
			return this.point(q, this.t.springArm()).subtract(this.t.springBody()).length();
		}
	}

	/** A rigid axle: two locating links, a rotation about {@code z}, and the hub height. */
	private static final class Solid extends Mechanism
	{
		final Hardpoints.SolidAxle s;
		final double upper;
		final double lower;

		Solid(Hardpoints.SolidAxle s, double tyreRadiusM)
		{
			super(s, tyreRadiusM);
			this.s = s;
			this.upper = s.upperAxle().subtract(s.upperBody()).length();
			this.lower = s.lowerAxle().subtract(s.lowerBody()).length();
		}

		@Override
		int unknowns()
		{
			return 3;
		}

		@Override
		Orientation rotation(double[] q)
		{
			return Orientation.rotationVector(new Vec3d(0, 0, q[2]));
		}

		@Override
		Vec3d translation(double[] q)
		{
			return new Vec3d(q[0], q[1], 0);
		}

		@Override
		double[] residuals(double[] q, double dz)
		{
			return new double[] {
				this.point(q, this.s.upperAxle()).subtract(this.s.upperBody()).length() - this.upper,
				this.point(q, this.s.lowerAxle()).subtract(this.s.lowerBody()).length() - this.lower,
				q[1] - dz,
			};
		}

		@Override
		double springLength(double[] q)
		{
			return this.point(q, this.s.springAxle()).subtract(this.s.springBody()).length();
		}

		/**
		 * Set by the locator rather than the contact path: {@code (locatorY -
		 * contact.y) / hub.z}.
		 */
		@Override
		double frontJack(Vec3d dContact)
		{
			// This is constant, so it is the same at every compression.
			return (this.s.locatorY() - this.contact0.y()) / this.hub0.z();
		}

		@Override
		boolean square()
		{
			return true;
		}
	}

	/** {@code onArm} carried by the rotation taking {@code ball0} to {@code ball} about the arm's axis. */
	static Vec3d aboutAxis(Vec3d front, Vec3d rear, Vec3d ball0, Vec3d ball, Vec3d onArm)
	{
		Vec3d u = front.subtract(rear).normalized();
		Vec3d a = ball0.subtract(rear);
		Vec3d b = ball.subtract(rear);
		// Both points are projected onto the plane normal to the axis, and the signed angle
		// between them is taken.
		Vec3d a1 = a.subtract(u.scale(a.dot(u)));
		Vec3d b1 = b.subtract(u.scale(b.dot(u)));
		double angle = Math.atan2(a1.cross(b1).dot(u), a1.dot(b1));
		return rear.add(Orientation.rotationVector(u.scale(angle)).rotate(onArm.subtract(rear)));
	}

	/** The steer geometry of the axis through {@code lower} and {@code upper}, measured at the contact. */
	static SteeringAxis steering(Vec3d lower, Vec3d upper, Vec3d hub, Vec3d contact)
	{
		Vec3d d = upper.subtract(lower);
		// t is where the axis line reaches the contact height. The intersection g gives scrub in z
		// and trail in x.
		double t = (contact.y() - lower.y()) / d.y();
		Vec3d g = lower.add(d.scale(t));
		return new SteeringAxis(
			Math.atan2(-d.x(), d.y()),
			Math.atan2(-d.z(), d.y()),
			contact.z() - g.z(),
			g.x() - contact.x());
	}

	/** Solve {@code a * x = b} — `null` when singular. */
	static double[] gauss(double[][] a0, double[] b0)
	{
		int n = b0.length;
		// Rows and b are copied, so the caller's arrays are left unchanged.
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
		{
			a[i] = a0[i].clone();
		}
		double[] b = b0.clone();
		double scale = 0;
		for (double[] row : a)
		{
			for (double v : row)
			{
				scale = Math.max(scale, Math.abs(v));
			}
		}
		for (int c = 0; c < n; c++)
		{
			int p = c;
			for (int r = c + 1; r < n; r++)
			{
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
				{
					p = r;
				}
			}
			// The threshold is relative to the largest entry. The 1e-30 floor makes an all-zero
			// matrix return null.
			if (Math.abs(a[p][c]) <= 1e-10 * Math.max(scale, 1e-30))
			{
				return null;
			}
			// Partial pivoting: the row with the largest magnitude in this column is swapped up.
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			double tb = b[c];
			b[c] = b[p];
			b[p] = tb;
			for (int r = c + 1; r < n; r++)
			{
				double f = a[r][c] / a[c][c];
				if (f != 0)
				{
					for (int k = c; k < n; k++)
					{
						a[r][k] -= f * a[c][k];
					}
					b[r] -= f * b[c];
				}
			}
		}
		double[] x = new double[n];
		for (int r = n - 1; r >= 0; r--)
		{
			double s = b[r];
			for (int k = r + 1; k < n; k++)
			{
				s -= a[r][k] * x[k];
			}
			x[r] = s / a[r][r];
		}
		return x;
	}
}
