package dev.mcmod.aerocore.api.frame;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stiffness tests, load cases and the vehicle's standing cases for a frame.
 *
 * {@link FrameSolver} takes forces as they are. This class builds them out of what
 * is on a vehicle: the weight of the frame and what it carries, the wheels holding it
 * up, a ditch under one of them, and the loads braking and cornering put into it.
 */
public final class FrameAnalysis
{
	/** Vertical load of the bump case, in multiples of gravity. */
	public static final double BUMP_G = 2.5;

	/** Deceleration of the braking case, in multiples of gravity. */
	public static final double BRAKING_G = 0.8;

	/** Side acceleration of the cornering case, in multiples of gravity. */
	public static final double CORNERING_G = 0.8;

	/** How far the ditch case drops one wheel, in metres. */
	public static final double DITCH_DROP_M = 0.15;

	private static final double BALANCE = 1e-9;

	private FrameAnalysis()
	{
	}

	/** The total mass of the frame's members, in kilograms. */
	public static double massKg(final Frame frame)
	{
		double m = 0;
		for (int i = 0; i < frame.memberCount(); i++)
			m += frame.member(i).section().kgPerM(frame.member(i).material()) * frame.lengthM(i);
		return m;
	}

	/** The frame's mass per node, in kilograms: each member's mass split half to each end. */
	public static double[] nodeMassesKg(final Frame frame)
	{
		double[] out = new double[frame.nodeCount()];
		for (int i = 0; i < frame.memberCount(); i++)
		{
			Frame.Member m = frame.member(i);
			// Each half goes to one end, so the node masses sum to massKg.
			double half = 0.5 * m.section().kgPerM(m.material()) * frame.lengthM(i);
			out[m.a()] += half;
			out[m.b()] += half;
		}
		return out;
	}

	/**
	 * The torsional stiffness matrix between the stations, taken in order of x: entry
	 * [s][t] is the torque at station s per radian of twist at station t.
	 *
	 * A pair station is twisted by opposite vertical forces on its two nodes, a single
	 * node station by a moment about x. The rows sum to zero: twisting every station
	 * by the same angle takes no torque.
	 */
	public static double[][] twistStiffness(final Frame frame, final List<Station> stations)
	{
		// Sorting a copy keeps the caller's list in its own order.
		List<Station> st = new ArrayList<>(stations);
		st.sort(Comparator.comparingDouble(Station::xM));
		int n = st.size();
		if (n == 0)
			throw new IllegalArgumentException("A twist stiffness needs stations");

		for (Station s : st)
			check(frame, s);
		if (n == 1)
		{
			// A single station has nothing to twist against; the frame still has to
			// be connected.
			FrameSolver.requireConnected(frame);
			return new double[][] {{0}};
		}

		int nodes = frame.nodeCount();
		// Every freedom of station 0's left node is held, so twists are measured
		// relative to station 0.
		boolean[] fixed = new boolean[6 * nodes];
		// All six freedoms of one node are held, which removes every rigid-body mode so that the
		// factorisation is non-singular.
		int held = st.get(0).leftNode();
		Arrays.fill(fixed, held * 6, held * 6 + 6, true);
		FrameSolver solver = FrameSolver.factor(frame, null, fixed);

		// A unit torque at each station, reacted at station 0, gives one column of the
		// compliance matrix.
		double[][] c = new double[n - 1][n - 1];
		for (int s = 1; s < n; s++)
		{
			double[] f = new double[6 * nodes];
			torque(frame, st.get(s), 1.0, f);
			// The opposite torque at station 0 makes the load self-balancing. Station 0's other
			// node is still free, so its twist is subtracted below.
			torque(frame, st.get(0), -1.0, f);
			double[] u = solver.solve(f);
			double t0 = twist(frame, st.get(0), u);
			for (int t = 1; t < n; t++)
				c[t - 1][s - 1] = twist(frame, st.get(t), u) - t0;
		}

		// Compliance is symmetric by the reciprocal theorem, and the solve rounds it
		// off in the last digits: average the two halves.
		for (int i = 0; i < n - 1; i++)
		{
			// Only the off-diagonal pairs are averaged, and the diagonal is left as solved.
			for (int j = 0; j < i; j++)
			{
				double m = 0.5 * (c[i][j] + c[j][i]);
				c[i][j] = m;
				c[j][i] = m;
			}
		}
		// A null inverse means the compliance is singular, as happens when stations share nodes.
		double[][] kr = Dense.inverse(c);
		if (kr == null)
			throw new IllegalArgumentException("Two stations twist as one: give each station its own nodes");

		double[][] k = new double[n][n];
		// The inverse is symmetrised again before the balancing row and column are built.
		for (int s = 1; s < n; s++)
			for (int t = 1; t < n; t++)
				k[s][t] = 0.5 * (kr[s - 1][t - 1] + kr[t - 1][s - 1]);

		// Row and column zero balance the others, so that every row and column sums
		// to zero.
		double corner = 0;
		// For n = 2 with k[1][1] = K, this gives k[0][1] = k[1][0] = −K and k[0][0] = K.
		for (int t = 1; t < n; t++)
		{
			double sum = 0;
			for (int s = 1; s < n; s++)
				sum += k[s][t];
			k[0][t] = -sum;
			k[t][0] = -sum;
			corner += sum;
		}
		k[0][0] = corner;
		return k;
	}

	/**
	 * Bending stiffness, N/m: the downward load put on `loaded`, over the mean sag of
	 * its nodes, with the nodes of `rear` and `front` held rigidly in the vertical.
	 */
	public static double bendingStiffness(final Frame frame, final Station rear, final Station front, final Station loaded)
	{
		check(frame, rear);
		check(frame, front);
		check(frame, loaded);

		List<Support> supports = new ArrayList<>();
		LinkedHashSet<Integer> held = new LinkedHashSet<>();
		// The set merges nodes shared by rear and front, so each node gets one support. An
		// infinite rate is FIXED, so these nodes are held rigidly.
		for (Station s : List.of(rear, front))
			for (int node : nodes(s))
				held.add(node);
		for (int node : held)
			supports.add(Support.vertical(node, Double.POSITIVE_INFINITY));

		int[] at = nodes(loaded);
		for (int node : at)
			if (held.contains(node))
				throw new IllegalArgumentException("The loaded station rests on a support");

		// A one-kilonewton test load, shared equally between the loaded nodes.
		double load = 1000;
		double[] f = new double[6 * frame.nodeCount()];
		// With two loaded nodes, each takes −500 N in y, the vertical freedom.
		for (int node : at)
			f[node * 6 + 1] -= load / at.length;

		Held h = new Held(frame, supports);
		double[] u = h.solve(f);
		double sag = 0;
		for (int node : at)
			sag -= u[node * 6 + 1] / at.length;
		// The negated test also rejects a NaN sag.
		if (!(sag > 0))
			throw new IllegalStateException("The frame does not sag under its load");
		// For example, a mean sag of 2 mm gives 1000 / 0.002 = 500 000 N/m.
		return load / sag;
	}

	/**
	 * Supported on the given nodes, under loads that came from outside rather than
	 * from the frame's own mass.
	 */
	public static LoadResult loadCase(final Frame frame, final List<NodeLoad> nodeLoads, final List<Support> supports)
	{
		double[] f = new double[6 * frame.nodeCount()];
		for (NodeLoad l : nodeLoads)
		{
			frame.position(l.node());
			int b = l.node() * 6;
			f[b] += l.forceN().x();
			f[b + 1] += l.forceN().y();
			f[b + 2] += l.forceN().z();
			f[b + 3] += l.momentNm().x();
			f[b + 4] += l.momentNm().y();
			f[b + 5] += l.momentNm().z();
		}
		Held h = new Held(frame, supports);
		return h.result(f, h.solve(f));
	}

	/**
	 * The vehicle's standing cases: a bump, braking and cornering on all wheels, and,
	 * with four or more wheel nodes, a ditch under one wheel.
	 *
	 * The weight is the frame's own mass plus the carried masses, times gravity. The
	 * wheels hold the frame up as vertical springs; in the ditch a wheel may lift off,
	 * and the case is solved with the wheels that stay on the ground.
	 */
	public static StandardCases standardCases(final Frame frame, final List<Mass> carried, final List<Wheel> wheels, final double groundYM, final double gravity)
	{
		return standardCases(frame, carried, wheels, List.of(), groundYM, gravity);
	}

	/**
	 * The same cases with pins as well: vertical springs like the wheels, which never
	 * lift off in the ditch.
	 */
	public static StandardCases standardCases(final Frame frame, final List<Mass> carried, final List<Wheel> wheels, final List<Wheel> pins, final double groundYM, final double gravity)
	{
		Require.finite(groundYM, "Ground height");
		Require.positive(gravity, "Gravity");

		// Member masses are split to the nodes, carried masses are added, and gravity turns the
		// result into newtons per node.
		double[] weight = nodeMassesKg(frame);
		for (Mass m : carried)
		{
			frame.position(m.node());
			weight[m.node()] += m.kg();
		}
		for (int i = 0; i < weight.length; i++)
			weight[i] *= gravity;

		Map<Integer, Double> rates = new LinkedHashMap<>();
		for (Wheel w : wheels)
		{
			frame.position(w.node());
			// Wheels on the same node merge into one support whose rate is their sum.
			rates.merge(w.node(), w.rateNpm(), Double::sum);
		}
		Map<Integer, Double> pinRates = new LinkedHashMap<>();
		for (Wheel p : pins)
		{
			frame.position(p.node());
			if (rates.containsKey(p.node()))
				throw new IllegalArgumentException("A pin's node carries a wheel");
			pinRates.merge(p.node(), p.rateNpm(), Double::sum);
		}
		// Fewer than three vertical supports cannot hold pitch and roll.
		if (rates.size() + pinRates.size() < 3)
			throw new IllegalArgumentException(pinRates.isEmpty()
				? "The standard cases need three or more wheel nodes"
				: "The standard cases need three or more wheel and pin nodes");
		int[] at = rates.keySet().stream().mapToInt(Integer::intValue).toArray();

		List<Support> supports = new ArrayList<>();
		for (int node : at)
			supports.add(Support.vertical(node, rates.get(node)));
		List<Support> pinned = new ArrayList<>();
		for (Map.Entry<Integer, Double> p : pinRates.entrySet())
			pinned.add(Support.vertical(p.getKey(), p.getValue()));
		supports.addAll(pinned);

		// What carries the frame's weight, wheels first and pins after. A wheel's
		// tyre force acts at ground level, its arm below the node; a pin's arm is zero.
		int[] carriers = new int[at.length + pinned.size()];
		double[] arms = new double[carriers.length];
		// Arm is the node's height above the ground. Pins keep an arm of zero from the array's
		// initial value.
		for (int i = 0; i < at.length; i++)
			{ carriers[i] = at[i]; arms[i] = frame.position(at[i]).y() - groundYM; }
		for (int i = 0; i < pinned.size(); i++)
			carriers[at.length + i] = pinned.get(i).node();

		Held all = new Held(frame, supports);

		double[] bumpLoads = vertical(weight, BUMP_G);
		LoadResult bump = all.result(bumpLoads, all.solve(bumpLoads));

		double[] still = vertical(weight, 1.0);
		// Resting wheel loads (internal minus load, vertical) seed the tyre iterations.
		double[] stillLoads = wheelLoads(all, still, all.solve(still), carriers);

		// Braking and cornering start from the loads at rest and iterate the tyre
		// forces with the load transfer they cause.
		LoadResult braking = tyreCase(all, weight, carriers, stillLoads, arms, 0, BRAKING_G);
		LoadResult cornering = tyreCase(all, weight, carriers, stillLoads, arms, 2, CORNERING_G);

		LoadResult ditch = null;
		if (at.length >= 4)
		{
			// The wheel with the largest x drops, the one with the smaller z on a tie.
			int dropped = 0;
			for (int i = 1; i < at.length; i++)
			{
				Vec3d p = frame.position(at[i]);
				Vec3d q = frame.position(at[dropped]);
				if (p.x() > q.x() || (p.x() == q.x() && p.z() < q.z()))
					dropped = i;
			}
			double[] k = new double[at.length];
			for (int i = 0; i < at.length; i++)
				k[i] = rates.get(at[i]);
			ditch = ditch(all, at, k, dropped, still, pinned);
		}
		return new StandardCases(bump, ditch, braking, cornering);
	}

	// One wheel drops into the ditch, and the wheels the frame stands on are searched
	// for: a wheel on the ground must push the frame up, and a lifted wheel must not
	// end up below the ground. Each round toggles the wheel that is most wrong and
	// still leaves the frame held, until every wheel is right.
	private static LoadResult ditch(final Held all, final int[] at, final double[] rates,
		final int dropped, final double[] still, final List<Support> pinned)
	{
		double total = 0;
		for (int i = 1; i < still.length; i += 6)
			total += Math.abs(still[i]);
		// The tolerance scales with the total vertical weight, so the test does not depend on
		// units or vehicle size.
		double tolerance = 1e-9 * total;
		boolean[] off = new boolean[at.length];
		Standing s = stand(all, at, rates, dropped, still, off, pinned);
		if (s == null)
			throw new IllegalArgumentException("The wheels do not hold the frame");
		// There are at most 4 × wheels + 1 rounds. A round in which no toggle leaves the frame
		// held ends the search, and the method falls through to the throw.
		for (int round = 0; round <= 4 * at.length; round++)
		{
			double[] wrong = new double[at.length];
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < at.length; i++)
			{
				int b = at[i] * 6 + 1;
				// A wheel on the ground is wrong when its reaction (internal minus load) is
				// negative, that is, when it pulls the frame down.
				if (!off[i])
					wrong[i] = -(s.internal()[b] - still[b]);
				else
				{
					// An off wheel's ground sits DITCH_DROP_M lower if it is the dropped wheel,
					// else at zero. A positive sink means the node has gone through its ground.
					// The force its spring would then push with measures how wrong lifting it was.
					// A rigid wheel has no finite force, so it is given Double.MAX_VALUE and is
					// always tried first.
					double sink = (i == dropped ? -DITCH_DROP_M : 0) - s.u()[b];
					wrong[i] = sink <= 0 ? 0 : (rates[i] == Double.POSITIVE_INFINITY
						? Double.MAX_VALUE : rates[i] * sink);
				}
				if (wrong[i] > tolerance)
					order.add(i);
			}
			if (order.isEmpty())
				return s.held().result(still, s.u());
			// The largest violation is tried first.
			order.sort((p, q) -> Double.compare(wrong[q], wrong[p]));
			Standing next = null;
			for (int i : order)
			{
				// Toggles are tried largest violation first. The first one whose supports still
				// hold the frame is kept, and the others are restored.
				off[i] = !off[i];
				next = stand(all, at, rates, dropped, still, off, pinned);
				if (next != null)
					break;
				off[i] = !off[i];
			}
			if (next == null)
				break;
			s = next;
		}
		throw new IllegalStateException("The ditch finds no set of wheels for the frame to stand on");
	}

	/** A set of wheels the frame stands on, its displacements and its internal forces. */
	private record Standing(Held held, double[] u, double[] internal) {}

	// The frame at rest on the wheels not marked off, with the dropped wheel lowered
	// if it touches; null if those supports do not hold the frame.
	private static Standing stand(final Held all, final int[] at, final double[] rates,
		final int dropped, final double[] still, final boolean[] off, final List<Support> pinned)
	{
		// With no wheel off, the existing factorisation is reused instead of building a new one.
		Held h = all;
		boolean any = false;
		for (boolean o : off)
			any |= o;
		if (any)
		{
			List<Support> touching = new ArrayList<>();
			for (int i = 0; i < at.length; i++)
				if (!off[i])
					touching.add(Support.vertical(at[i], rates[i]));
			// Pins never lift.
			touching.addAll(pinned);
			h = new Held(all.frame, touching);
		}
		double[] f = still.clone();
		double[] shift = new double[still.length];
		if (!off[dropped])
		{
			int b = at[dropped] * 6 + 1;
			if (rates[dropped] == Double.POSITIVE_INFINITY)
			{
				// A rigid wheel is held exactly DITCH_DROP_M lower: the forces that
				// displacement takes are moved to the load side.
				shift[b] = -DITCH_DROP_M;
				// The internal forces of the prescribed shift alone are taken off the load. The
				// solve then returns the remaining displacement with that freedom at zero, and the
				// shift is added back after the solve.
				double[] pushed = h.internal(shift, null);
				for (int i = 0; i < f.length; i++)
					f[i] -= pushed[i];
			}
			else
				f[b] -= rates[dropped] * DITCH_DROP_M;
		}
		double[] u;
		try
		{
			u = h.solve(f);
		}
		catch (IllegalArgumentException unheld)
		{
			// A support set that leaves the loads driving a rigid-body mode counts as not holding
			// the frame.
			return null;
		}
		for (int i = 0; i < u.length; i++)
			u[i] += shift[i];
		return new Standing(h, u, h.internal(u, null));
	}

	private static LoadResult tyreCase(final Held h, final double[] weight, final int[] wheels,
		final double[] start, final double[] arms, final int axis, final double g)
	{
		double total = 0;
		for (double w : weight)
			total += w;
		double[] loads = start.clone();
		double[] f = null;
		double[] u = null;
		for (int iteration = 0; iteration < 20; iteration++)
		{
			f = vertical(weight, 1.0);
			// The inertial force of each node's weight acts along the axis. The tyre forces below
			// oppose it, at g times each carrier's vertical load. The wheels hold only the
			// vertical, so these must balance along x or z, or Held.solve refuses the loads.
			for (int k = 0; k < weight.length; k++)
				f[k * 6 + axis] += g * weight[k];
			for (int i = 0; i < wheels.length; i++)
			{
				int b = wheels[i] * 6;
				double tyre = -g * loads[i];
				// The tyre force acts at r = (0, −arm, 0) from the node. Then r × (Fx, 0, 0) = (0,
				// 0, arm·Fx), and r × (0, 0, Fz) = (−arm·Fz, 0, 0).
				double arm = arms[i];
				f[b + axis] += tyre;
				// The tyre force acts `arm` below the node, which adds a moment about it.
				if (axis == 0)
					f[b + 5] += arm * tyre;
				else
					f[b + 3] -= arm * tyre;
			}
			u = h.solve(f);
			double[] next = wheelLoads(h, f, u, wheels);
			double change = 0;
			for (int i = 0; i < wheels.length; i++)
				change = Math.max(change, Math.abs(next[i] - loads[i]));
			loads = next;
			// The loop stops when no wheel load moves by more than 1e-12 of the total weight.
			// After 20 iterations the last solve is returned as it stands.
			if (change <= 1e-12 * total)
				break;
		}
		return h.result(f, u);
	}

	private static double[] vertical(final double[] weight, final double g)
	{
		double[] f = new double[weight.length * 6];
		for (int k = 0; k < weight.length; k++)
			f[k * 6 + 1] = -g * weight[k];
		return f;
	}

	private static double[] wheelLoads(final Held h, final double[] loads, final double[] u,
		final int[] wheels)
	{
		double[] internal = h.internal(u, null);
		double[] out = new double[wheels.length];
		for (int i = 0; i < wheels.length; i++)
			out[i] = internal[wheels[i] * 6 + 1] - loads[wheels[i] * 6 + 1];
		return out;
	}

	private static void check(final Frame frame, final Station s)
	{
		// Both positions are fetched before the single-node return, so both indices pass through
		// position even for a single-node station.
		Vec3d l = frame.position(s.leftNode());
		Vec3d r = frame.position(s.rightNode());
		if (s.single())
			return;
		double dz = r.z() - l.z();
		// The inequality also rejects NaN. Nodes closer than 1 µm across count as one.
		if (!(dz > 1e-6))
			throw new IllegalArgumentException("A station's right node must lie to starboard of its left");
		// The x offset must stay within 1e-3 of the spacing. A 1 m wide station allows 1 mm.
		if (Math.abs(r.x() - l.x()) > 1e-3 * dz)
			throw new IllegalArgumentException("A station's two nodes must stand at the same x");
	}

	private static int[] nodes(final Station s)
	{
		return s.single() ? new int[] {s.leftNode()} : new int[] {s.leftNode(), s.rightNode()};
	}

	private static void torque(final Frame frame, final Station s, final double torqueNm, final double[] f)
	{
		if (s.single())
		{
			f[s.leftNode() * 6 + 3] += torqueNm;
			return;
		}
		double dz = frame.position(s.rightNode()).z() - frame.position(s.leftNode()).z();
		// Forces of ±T/dz a distance dz apart make a couple of T. For example, T = 1 N·m and dz =
		// 0.5 m give +2 N on the left and −2 N on the right.
		f[s.leftNode() * 6 + 1] += torqueNm / dz;
		f[s.rightNode() * 6 + 1] -= torqueNm / dz;
	}

	private static double twist(final Frame frame, final Station s, final double[] u)
	{
		if (s.single())
			return u[s.leftNode() * 6 + 3];
		double dz = frame.position(s.rightNode()).z() - frame.position(s.leftNode()).z();
		// This is the small-angle twist: the left node rising against the right, over their
		// spacing.
		return (u[s.leftNode() * 6 + 1] - u[s.rightNode() * 6 + 1]) / dz;
	}

	/**
	 * A frame set to stand on the given supports.
	 *
	 * The rigid-body modes the supports leave free are found once. Loads that would
	 * drive one of them are refused; for the rest, the solver holds just enough
	 * freedoms of a reference node near the centroid to stay non-singular.
	 */
	private static final class Held
	{
		final Frame frame;
		final FrameSolver solver;
		final int[] supported;
		// The rigid-body modes no support holds, about the centroid with lengths
		// scaled by lc.
		final double[][] free;
		final Vec3d origin;
		final double lc;

		Held(final Frame frame, final List<Support> supports)
		{
			this.frame = frame;
			int n = frame.nodeCount();
			if (n == 0)
				throw new IllegalArgumentException("A frame needs nodes");
			double[] springs = new double[6 * n];
			boolean[] fixed = new boolean[6 * n];
			LinkedHashSet<Integer> nodes = new LinkedHashSet<>();
			for (Support s : supports)
			{
				frame.position(s.node());
				nodes.add(s.node());
				for (int d = 0; d < 6; d++)
				{
					double r = s.rate(d);
					// Support.FIXED is positive infinity, so an infinite spring rate is held
					// rigidly rather than added as a spring.
					if (r == Support.FIXED)
						fixed[s.node() * 6 + d] = true;
					else
						springs[s.node() * 6 + d] += r;
				}
			}
			// Each node is listed once, in the order supports first name it. Its reaction is
			// reported in that order.
			supported = nodes.stream().mapToInt(Integer::intValue).toArray();

			double x = 0;
			double y = 0;
			double z = 0;
			for (Vec3d p : frame.nodes())
			{
				x += p.x();
				y += p.y();
				z += p.z();
			}
			origin = new Vec3d(x / n, y / n, z / n);
			double reach = 0;
			int reference = 0;
			for (int i = 0; i < n; i++)
			{
				double d = frame.position(i).subtract(origin).length();
				reach = Math.max(reach, d);
				// The strict comparison keeps the lowest index on a tie for the node nearest the
				// centroid.
				if (d < frame.position(reference).subtract(origin).length())
					reference = i;
			}
			// If every node sits at one point, the reach is zero and a length scale of 1 is used
			// instead.
			lc = reach > 1e-9 ? reach : 1.0;

			// How the rigid-body modes move each held freedom; modes with no weight
			// here are left free by the supports.
			double[][] held = new double[6][6];
			double[] row = new double[6];
			for (int i = 0; i < 6 * n; i++)
			{
				if (fixed[i] || springs[i] > 0)
				{
					modeRow(i / 6, i % 6, row);
					for (int a = 0; a < 6; a++)
						for (int b = 0; b < 6; b++)
							held[a][b] += row[a] * row[b];
				}
			}
			double[][] vectors = new double[6][6];
			// This is a 6×6 Gram matrix of the held freedoms. Its eigenvectors with near-zero
			// eigenvalues, below 1e-10 of the largest, are the rigid-body modes no support
			// resists. With no supports at all, every value is zero and all six modes are free.
			double[] values = Dense.eigen(held, vectors);
			double top = 0;
			for (double v : values)
				top = Math.max(top, v);
			List<double[]> loose = new ArrayList<>();
			for (int k = 0; k < 6; k++)
			{
				if (values[k] > 1e-10 * top)
					continue;
				double[] q = new double[6];
				for (int a = 0; a < 6; a++)
					q[a] = vectors[a][k];
				loose.add(q);
			}
			free = loose.toArray(new double[0][]);

			// Held for the solve only, never listed as a support: one freedom of the
			// reference node per free mode.
			boolean[] all = fixed.clone();
			// These freedoms are held for the factorisation only. They take no reaction, because
			// solve has already refused loads that would need one.
			for (int d : holding(reference))
				all[reference * 6 + d] = true;
			solver = FrameSolver.factor(frame, springs, all);
		}

		// How each of the six rigid-body modes moves freedom d of a node.
		private void modeRow(final int node, final int d, final double[] row)
		{
			Arrays.fill(row, 0);
			// Lengths are scaled by lc so that the translation and rotation columns are of
			// comparable size in the eigen test.
			Vec3d r = frame.position(node).subtract(origin).scale(1 / lc);
			switch (d)
			{
				// A translation freedom moves by t + θ × r. For example, ux = tx + θy·rz − θz·ry.
				// A rotation freedom moves only with its own θ.
				case 0 -> { row[0] = 1; row[4] = r.z(); row[5] = -r.y(); }
				case 1 -> { row[1] = 1; row[3] = -r.z(); row[5] = r.x(); }
				case 2 -> { row[2] = 1; row[3] = r.y(); row[4] = -r.x(); }
				default -> row[d] = 1;
			}
		}

		// Picks, by elimination with full pivoting, one freedom of the reference node
		// for each free mode.
		private int[] holding(final int reference)
		{
			int m = free.length;
			double[][] g = new double[6][m];
			double[] row = new double[6];
			for (int d = 0; d < 6; d++)
			{
				modeRow(reference, d, row);
				for (int k = 0; k < m; k++)
				{
					double s = 0;
					for (int a = 0; a < 6; a++)
						s += row[a] * free[k][a];
					g[d][k] = s;
				}
			}
			boolean[] rowUsed = new boolean[6];
			boolean[] colUsed = new boolean[m];
			int[] out = new int[m];
			// Elimination with full pivoting picks m rows of the reference node's mode responses
			// that are independent. Holding those freedoms removes each free mode exactly once.
			for (int step = 0; step < m; step++)
			{
				int pr = -1;
				int pc = -1;
				double best = -1;
				for (int r = 0; r < 6; r++)
				{
					if (rowUsed[r])
						continue;
					for (int c = 0; c < m; c++)
						if (!colUsed[c] && Math.abs(g[r][c]) > best)
						{
							best = Math.abs(g[r][c]);
							pr = r;
							pc = c;
						}
				}
				out[step] = pr;
				rowUsed[pr] = true;
				colUsed[pc] = true;
				for (int r = 0; r < 6; r++)
				{
					if (rowUsed[r])
						continue;
					double factor = g[r][pc] / g[pr][pc];
					for (int c = 0; c < m; c++)
						g[r][c] -= factor * g[pr][c];
				}
			}
			return out;
		}

		double[] solve(final double[] loads)
		{
			double size = 0;
			// Moments are divided by lc, which gives them the same scale as forces in the mode
			// test.
			for (int i = 0; i < loads.length; i++)
				size += (i % 6 < 3 ? Math.abs(loads[i]) : Math.abs(loads[i]) / lc);
			double[] row = new double[6];
			for (double[] q : free)
			{
				double work = 0;
				for (int i = 0; i < loads.length; i++)
				{
					if (loads[i] == 0)
						continue;
					modeRow(i / 6, i % 6, row);
					double move = 0;
					for (int a = 0; a < 6; a++)
						move += row[a] * q[a];
					work += (i % 6 < 3 ? loads[i] : loads[i] / lc) * move;
				}
				// Nonzero virtual work in a free mode means the loads would accelerate the frame
				// as a rigid body, so they are refused.
				if (Math.abs(work) > 1e-9 * size)
					throw new IllegalArgumentException("The supports do not hold these loads: they would move the frame as a rigid body");
			}
			return solver.solve(loads);
		}

		double[] internal(final double[] u, List<MemberResult> members)
		{
			double[] out = new double[6 * frame.nodeCount()];
			for (int m = 0; m < frame.memberCount(); m++)
			{
				Frame.Member mem = frame.member(m);
				double[] r = Beam.rotation(frame, m);
				double[] f = Beam.endForces(frame, m, r, Beam.local(frame, m), u);
				// Summing every member's end forces gives, per node, the force the frame resists.
				// A support's reaction is this minus the applied load.
				for (int blk = 0; blk < 4; blk++)
				{
					Vec3d v = Beam.toFrame(f, blk, r);
					// Blocks 0 and 1 are force and moment at end A, 2 and 3 at end B.
					int b = (blk < 2 ? mem.a() : mem.b()) * 6 + (blk % 2) * 3;
					out[b] += v.x();
					out[b + 1] += v.y();
					out[b + 2] += v.z();
				}
				if (members != null)
				{
					Section s = mem.section();
					Section.TorsionStress torsion = s.torsionStress(mem.material(),
						frame.lengthM(m), mem.jointFactor(), f[9]);
					// Axial stress comes from end B, and bending stress from the worse of the two
					// ends. Warping adds to the normal stress.
					double axial = Math.abs(f[6]) / s.areaM2();
					double sigma = axial
						+ Math.max(s.bendingPa(f[4], f[5]), s.bendingPa(f[10], f[11]))
						+ torsion.warpingPa();
					double tau = torsion.shearPa();
					// For example, σ = 100 MPa and τ = 50 MPa give √(10000 + 7500) ≈ 132 MPa.
					double vonMises = Math.sqrt(sigma * sigma + 3.0 * tau * tau);
					members.add(new MemberResult(m,
						new EndForces(new Vec3d(f[0], f[1], f[2]), new Vec3d(f[3], f[4], f[5])),
						new EndForces(new Vec3d(f[6], f[7], f[8]), new Vec3d(f[9], f[10], f[11])),
						vonMises, vonMises / mem.material().yieldPa()));
				}
			}
			return out;
		}

		LoadResult result(final double[] loads, final double[] u)
		{
			List<MemberResult> members = new ArrayList<>(frame.memberCount());
			double[] internal = internal(u, members);
			List<Reaction> reactions = new ArrayList<>(supported.length);
			for (int node : supported)
			{
				int b = node * 6;
				reactions.add(new Reaction(node,
					new Vec3d(internal[b] - loads[b], internal[b + 1] - loads[b + 1], internal[b + 2] - loads[b + 2]),
					new Vec3d(internal[b + 3] - loads[b + 3], internal[b + 4] - loads[b + 4], internal[b + 5] - loads[b + 5])));
			}
			return new LoadResult(u, loads, reactions, members);
		}
	}

	/**
	 * A cross-section of the frame at x that a test is carried out at: two nodes
	 * across it at the same x, the left one to port, or a single node.
	 */
	public record Station(double xM, int leftNode, int rightNode)
	{
		public Station
		{
			Require.finite(xM, "Station x");
			if (leftNode < 0 || rightNode < 0)
				throw new IllegalArgumentException("A station's nodes are node indices");
		}

		/** A section with two nodes across it, the left one at port. */
		public static Station pair(final double xM, final int leftNode, final int rightNode)
		{
			if (leftNode == rightNode)
				throw new IllegalArgumentException("A pair station has two nodes");
			return new Station(xM, leftNode, rightNode);
		}

		/** A section with a single node, twisted by its rotation about x. */
		public static Station node(final double xM, final int node)
		{
			return new Station(xM, node, node);
		}

		public boolean single()
		{
			return leftNode == rightNode;
		}
	}

	/**
	 * A node held by springs, one rate per freedom: 0 leaves the freedom free, and
	 * {@link Support#FIXED} holds it rigidly.
	 */
	public record Support(int node, double xNpm, double yNpm, double zNpm, double rxNmRad, double ryNmRad, double rzNmRad)
	{
		public static final double FIXED = Double.POSITIVE_INFINITY;

		public Support
		{
			if (node < 0)
				throw new IllegalArgumentException("A support's node is a node index");
			// The negated test rejects NaN and negative rates. Infinity is allowed and means
			// FIXED.
			for (double r : new double[] {xNpm, yNpm, zNpm, rxNmRad, ryNmRad, rzNmRad})
				if (!(r >= 0))
					throw new IllegalArgumentException("A support's rates are 0 (free) or more (FIXED)");
		}

		public static Support fixed(final int node)
		{
			return new Support(node, FIXED, FIXED, FIXED, FIXED, FIXED, FIXED);
		}

		/** Ball-jointed: position held, rotation left to the frame. */
		public static Support pinned(final int node)
		{
			return new Support(node, FIXED, FIXED, FIXED, 0, 0, 0);
		}

		/** Standing on a ground that holds only the vertical: a wheel. */
		public static Support vertical(final int node, final double rateNpm)
		{
			return new Support(node, 0, rateNpm, 0, 0, 0, 0);
		}

		double rate(final int freedom)
		{
			return switch (freedom)
			{
				case 0 -> xNpm;
				case 1 -> yNpm;
				case 2 -> zNpm;
				case 3 -> rxNmRad;
				case 4 -> ryNmRad;
				default -> rzNmRad;
			};
		}
	}

	/** A force and a moment applied at one node. */
	public record NodeLoad(int node, Vec3d forceN, Vec3d momentNm)
	{
		public NodeLoad
		{
			if (node < 0)
				throw new IllegalArgumentException("A load's node is a node index");
			Objects.requireNonNull(forceN, "force");
			Objects.requireNonNull(momentNm, "moment");
		}

		public static NodeLoad force(final int node, final Vec3d forceN)
		{
			return new NodeLoad(node, forceN, Vec3d.ZERO);
		}
	}

	/** Forces holding one member together at one of its ends, its own axes the way that member lies. */
	public record EndForces(Vec3d forceN, Vec3d momentNm)
	{
	}

	/** The stresses one member is under, and how close they take it to its material's yield. */
	public record MemberResult(int member, EndForces atA, EndForces atB, double vonMisesPa, double usage)
	{
		/** Axial force at B; negative is compression. */
		public double axialN()
		{
			return atB.forceN().x();
		}

		/** Torque about the member's own axis at B. */
		public double torqueNm()
		{
			return atB.momentNm().x();
		}
	}

	/** The force and moment a support takes at its node, in the frame's axes. */
	public record Reaction(int node, Vec3d forceN, Vec3d momentNm)
	{
	}

	/** Everything a loaded frame is under. */
	public record LoadResult(double[] displacements, double[] loads, List<Reaction> reactions, List<MemberResult> members)
	{
		public LoadResult
		{
			// Arrays and lists are copied in and cloned out, so a caller holds no reference into a
			// result.
			displacements = displacements.clone();
			loads = loads.clone();
			reactions = List.copyOf(reactions);
			members = List.copyOf(members);
		}

		public double[] displacements()
		{
			return displacements.clone();
		}

		public double[] loads()
		{
			return loads.clone();
		}

		public Vec3d displacement(final int node)
		{
			return new Vec3d(displacements[node * 6], displacements[node * 6 + 1], displacements[node * 6 + 2]);
		}

		public Vec3d rotation(final int node)
		{
			return new Vec3d(displacements[node * 6 + 3], displacements[node * 6 + 4], displacements[node * 6 + 5]);
		}

		public double maxUsage()
		{
			double u = 0;
			for (MemberResult m : members)
				u = Math.max(u, m.usage());
			return u;
		}

		public int worstMember()
		{
			// With no members, this returns −1.
			int worst = -1;
			for (MemberResult m : members)
				if (worst < 0 || m.usage() > members.get(worst).usage())
					worst = m.member();
			return worst;
		}
	}

	/** A mass carried at a node besides the frame's own — a tank, a drum, a seat. */
	public record Mass(int node, double kg)
	{
		public Mass
		{
			if (node < 0)
				throw new IllegalArgumentException("A mass's node is a node index");
			Require.nonnegative(kg, "Mass");
		}
	}

	/**
	 * A wheel standing on its node, vertically only.
	 *
	 * Several wheels on one node are one stiffer wheel: their rates add up.
	 */
	public record Wheel(int node, double rateNpm)
	{
		public Wheel
		{
			if (node < 0)
				throw new IllegalArgumentException("A wheel's node is a node index");
			// An infinite rate passes, giving a rigid wheel, which the ditch case handles
			// separately.
			if (!(rateNpm > 0))
				throw new IllegalArgumentException("A wheel's rate must be positive");
		}
	}

	/**
	 * The standing cases, each solved on its own support set; the ditch is null when
	 * there are fewer than four wheel nodes.
	 */
	public record StandardCases(LoadResult bump, LoadResult ditch, LoadResult braking, LoadResult cornering)
	{
		public double maxUsage()
		{
			double u = Math.max(bump.maxUsage(), Math.max(braking.maxUsage(), cornering.maxUsage()));
			return ditch != null ? Math.max(u, ditch.maxUsage()) : u;
		}
	}
}
