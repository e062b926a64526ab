package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.drive.TorqueConverter;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;
import java.util.Objects;

/**
 * A transmission — manual, automatic, dual-clutch or CVT — between an engine output and the
 * downstream drivetrain.
 *
 * <p>Gear numbers: 0 neutral, −1 reverse, −2 park (automatic, dual-clutch and CVT only), n the
 * n-th forward gear. A CVT has a single forward "gear" whose ratio varies between its two limits.
 */
public final class TransmissionPart implements Part {
  /** The four kinds of transmission. */
  public enum Kind {MANUAL, AUTOMATIC, DUAL_CLUTCH, CVT}

  /**
   * @param kind which transmission this is
   * @param ratios forward ratios, finite and positive; a CVT's two limits, low then high
   * @param reverseRatio reverse ratio, negative
   * @param efficiency mesh efficiency, in (0, 1]
   * @param clutchNm clutch capacity, N·m
   * @param synchroniserNm synchroniser capacity, N·m
   * @param converter torque converter; required for an automatic or CVT
   * @param lockupNm converter lockup clutch capacity, N·m
   * @param shiftTimeS shift time, s
   * @param ratioRatePerS CVT ratio change rate, ratio-units/s
   * @param beltNm CVT belt capacity, N·m
   * @param inputInertiaKgM2 input shaft inertia, kg·m²
   * @param shaftInertiaKgM2 inertia of each intermediate shaft, kg·m²
   * @param outputInertiaKgM2 output shaft inertia, kg·m²
   * @param transverse true ⇒ the shafts spin about −Z instead of X
   */
  public record Spec(Kind kind, double[] ratios, double reverseRatio, double efficiency,
                     double clutchNm, double synchroniserNm, TorqueConverter converter,
                     double lockupNm, double shiftTimeS, double ratioRatePerS, double beltNm,
                     double inputInertiaKgM2, double shaftInertiaKgM2, double outputInertiaKgM2,
                     boolean transverse) {
    public Spec(final Kind kind, final double[] ratios, final double reverseRatio,
                final double efficiency, final double clutchNm, final double synchroniserNm,
                final TorqueConverter converter, final double lockupNm, final double shiftTimeS,
                final double ratioRatePerS, final double beltNm, final double inputInertiaKgM2,
                final double shaftInertiaKgM2, final double outputInertiaKgM2,
                final boolean transverse) {
      if (kind == null) throw new NullPointerException("kind");

      // The copy here and the cloning accessor keep the caller's array out of the spec; a null
      // array throws.
      final double[] copy = ratios.clone();
      if (copy.length == 0 || (kind == Kind.CVT && copy.length != 2))
        throw new IllegalArgumentException(
            "Ratios: the gears', or a CVT's lowest and highest");
      // The negated comparison also rejects NaN.
      for (final double r : copy)
        if (!(r > 0.0) || !Double.isFinite(r))
          throw new IllegalArgumentException("Forward ratios must be positive");
      // The negated conjunction makes NaN fail as well.
      if (!(reverseRatio < 0.0 && efficiency > 0.0 && efficiency <= 1.0))
        throw new IllegalArgumentException("Reverse ratio negative, efficiency in (0, 1]");
      // Only the automatic and CVT call converter(), so a manual or dual clutch may pass null.
      if ((kind == Kind.AUTOMATIC || kind == Kind.CVT) && converter == null)
        throw new IllegalArgumentException("An automatic or CVT needs its converter");
      if (!(inputInertiaKgM2 > 0.0 && shaftInertiaKgM2 > 0.0 && outputInertiaKgM2 > 0.0
          && shiftTimeS > 0.0))
        throw new IllegalArgumentException("Inertias and shift time must be positive");

      this.kind = kind;
      this.ratios = copy;
      this.reverseRatio = reverseRatio;
      this.efficiency = efficiency;
      this.clutchNm = clutchNm;
      this.synchroniserNm = synchroniserNm;
      this.converter = converter;
      this.lockupNm = lockupNm;
      this.shiftTimeS = shiftTimeS;
      this.ratioRatePerS = ratioRatePerS;
      this.beltNm = beltNm;
      this.inputInertiaKgM2 = inputInertiaKgM2;
      this.shaftInertiaKgM2 = shaftInertiaKgM2;
      this.outputInertiaKgM2 = outputInertiaKgM2;
      this.transverse = transverse;
    }

    @Override
    public double[] ratios() {return ratios.clone();}
  }

  /** Slip speed, rad/s, below which a dog engages. */
  public static final double SYNCED = 3.0;
  /** Time, s, a manual may synchronise before the shift reports as grinding. */
  public static final double GRIND = 0.6;
  /** Output speed, rad/s, below which park holds the output. */
  public static final double PAWL = 3.0;
  /** Drag on the intermediate shafts, N·m per rad/s. */
  static final double CHURN = 0.002;

  /** Internal state slots every kind reserves. */
  public static final int STATES = 7;

  private final PartDesign design;
  private final Spec spec;
  private final MassProperties mass;
  private final List<DesignIssue> issues;
  @Override public PartDesign design() {return design;}
  @Override public MassProperties mass() {return mass;}
  @Override public List<CollisionSphere> collision() {return List.of();}
  @Override public List<DesignIssue> issues() {return issues;}

  public TransmissionPart(final PartDesign design, final Spec spec, final MassProperties mass,
                          final List<DesignIssue> issues) {
    this.design = Objects.requireNonNull(design, "design");
    this.spec = Objects.requireNonNull(spec, "spec");
    this.mass = Objects.requireNonNull(mass, "mass");
    // List.copyOf throws on a null list or null elements and stores an unmodifiable copy.
    this.issues = List.copyOf(issues);
  }

  public Spec spec() {return spec;}

  @Override
  public List<Rotor> rotors() {
    // The shafts spin about X, or about −Z when mounted transversely
    final Vec3d ax = spec.transverse() ? Vec3d.Z.scale(-1.0) : Vec3d.X;
    // These switches list every Kind without a default, so a new kind fails compilation until each
    // one handles it.
    return switch (spec.kind()) {
      case MANUAL -> List.of(
        new Rotor("input", ax, spec.inputInertiaKgM2(), false),
        new Rotor("primary", ax, spec.shaftInertiaKgM2(), false),
        new Rotor("output", ax, spec.outputInertiaKgM2(), false));
      case CVT, AUTOMATIC -> List.of(
        new Rotor("input", ax, spec.inputInertiaKgM2(), false),
        new Rotor("turbine", ax, spec.shaftInertiaKgM2(), false),
        new Rotor("output", ax, spec.outputInertiaKgM2(), false));
      // Rotor indices 0 input, 1 odd, 2 even, 3 output; the rows and links rely on this order.
      case DUAL_CLUTCH -> List.of(
        new Rotor("input", ax, spec.inputInertiaKgM2(), false),
        new Rotor("odd", ax, spec.shaftInertiaKgM2(), false),
        new Rotor("even", ax, spec.shaftInertiaKgM2(), false),
        new Rotor("output", ax, spec.outputInertiaKgM2(), false));
    };
  }

  @Override
  public List<Link> links() {
    return spec.kind() == Kind.DUAL_CLUTCH
      // the input drives both shafts, each of which meshes with the output
      ? List.of(new Link(0, 1), new Link(0, 2), new Link(1, 3), new Link(2, 3), new Link(0, 3))
      : List.of(new Link(0, 1), new Link(1, 2), new Link(0, 2));
  }

  @Override
  public List<String> inputs() {
    return switch (spec.kind()) {
      case MANUAL -> List.of("gear", "clutch");
      case AUTOMATIC -> List.of("gear", "lockup");
      case DUAL_CLUTCH -> List.of("gear", "preselect", "clutch");
      case CVT -> List.of("gear", "ratio", "lockup");
    };
  }

  @Override
  public int internalStates() {return STATES;}

  @Override
  public double[] initialInternals() {
    // Every kind gets STATES slots; the dual clutch uses 0, 1, 4, 5 and 6, the others fewer, and
    // unused slots stay zero.
    final double[] s = new double[STATES];
    // No shift in progress at start
    if (spec.kind() == Kind.AUTOMATIC) s[2] = 1.0;
    if (spec.kind() == Kind.DUAL_CLUTCH) s[5] = 1.0;
    // A CVT starts at its lowest ratio
    if (spec.kind() == Kind.CVT) s[0] = spec.ratios()[0];
    return s;
  }

  /** Shown values: gear, shift state, overall ratio. */
  @Override
  public int shownValues() {return 3;}

  /** The gear currently carrying torque. */
  public int engaged(final PartStep step) {
    return switch (spec.kind()) {
      case MANUAL, AUTOMATIC -> (int) step.internal(0);
      case DUAL_CLUTCH -> {
        // Shaft 1's gear is in slot 0 and shaft 2's in slot 1, hence active − 1.
        final int active = (int) step.internal(4);
        yield active == 0 ? 0 : (int) step.internal(active - 1);
      }
      // This is the CVT mode, so reverse reads −1 and park −2.
      case CVT -> (int) step.internal(1);
    };
  }

  /** Whether a shift is in progress. */
  public boolean shifting(final PartStep step) {
    return switch (spec.kind()) {
      case MANUAL -> step.internal(1) != 0.0;
      case AUTOMATIC -> step.internal(2) < 1.0;
      case DUAL_CLUTCH -> step.internal(5) < 1.0;
      case CVT -> false;
    };
  }

  /** The CVT's current ratio, NaN for the geared kinds. */
  public double cvtRatio(final PartStep step) {
    return spec.kind() == Kind.CVT ? step.internal(0) : Double.NaN;
  }

  /** Forward gears; a CVT counts as one. */
  public int gears() {
    return spec.kind() == Kind.CVT ? 1 : spec.ratios().length;
  }

  /** The ratio of a gear; any negative gear gives the reverse ratio. */
  public double ratio(final int gear) {
    // Gear 0 would index −1 and throw, so every caller keeps neutral out; park (−2) would silently
    // yield the reverse ratio, so callers keep it out as well.
    return gear < 0 ? spec.reverseRatio() : spec.ratios()[gear - 1];
  }

  /** The requested gear, rounded and clamped to {@code lowest .. gears()}; non-finite reads as neutral. */
  private int wanted(final PartStep step, final int lowest) {
    final double g = step.input("gear", 0.0);
    // Rounds after clamping: 2.6 with five gears gives 3, −3 with lowest −1 gives −1. For a CVT
    // the upper end is 1.
    return (int) Math.round(Math.clamp(Double.isFinite(g) ? g : 0.0, lowest, gears()));
  }

  @Override
  public void loads(final PartStep step) {
    switch (spec.kind()) {
      case MANUAL -> manual(step);
      case AUTOMATIC -> automatic(step);
      case DUAL_CLUTCH -> dualClutch(step);
      case CVT -> cvt(step);
    }
  }

  // ---- shared helpers ------------------------------------------------------------------

  /** A geared row between two rotors, carrying up to {@code cap} either way. */
  private void gearRow(final PartStep step, final int a, final int b, final double ratio,
                       final double cap) {
    step.row(new int[]{a, b}, new double[]{1.0, -ratio}, 0.0, -cap, cap, spec.efficiency());
  }

  /** A geared clutch row; with {@code exit} set it carries torque one way only. */
  private void elementRow(final PartStep step, final int a, final int b, final double ratio,
                          final double cap, final boolean exit) {
    // With exit set the upper bound is 0, so the row carries torque in one direction only.
    step.row(new int[]{a, b}, new double[]{1.0, -ratio}, 0.0, -cap, exit ? 0.0 : cap,
             spec.efficiency());
  }

  /** Whether going from forward gear {@code a} to forward gear {@code b} lowers the ratio. */
  private boolean upshift(final int a, final int b) {
    return a >= 1 && b >= 1 && ratio(b) < ratio(a);
  }

  // ---- manual ----------------------------------------------------------------------------

  // Internals: 0 engaged gear, 1 gear being synchronised, 2 time spent synchronising
  private void manual(final PartStep step) {
    final int want = wanted(step, -1);
    int g = (int) step.internal(0);
    int into = (int) step.internal(1);
    double waited = step.internal(2);
    final double dt = step.dt();

    int phase = 0;
    if (want != g) {
      // The old gear leaves at once, so the primary runs free while the new one synchronises.
      g = 0;
      if (want != 0) {
        final double ratio = ratio(want);
        // Slip referred through the ratio: ratio 3, output 10 rad/s, primary 31 rad/s gives 1,
        // below SYNCED, so the dog drops in.
        final double rel = step.rotorSpeed(1) - ratio * step.rotorSpeed(2);
        // A changed target restarts the grind timer.
        if (into != want) {
          into = want;
          waited = 0.0;
        }
        if (Math.abs(rel) < SYNCED) {
          // Synced: the dog drops in this step
          g = want;
          into = 0;
          waited = 0.0;
        } else {
          // Not yet synced: the synchroniser pulls the shafts together; reverse has a weaker one
          final double cap = want < 0 ? 0.25 * spec.synchroniserNm() : spec.synchroniserNm();
          step.clutch(1, 2, ratio, cap);
          waited += dt;
          // Phase 2 reports grinding once synchronising has lasted longer than GRIND.
          phase = waited > GRIND ? 2 : 1;
        }
      } else {
        into = 0;
        waited = 0.0;
      }
    }

    if (g != 0) gearRow(step, 1, 2, ratio(g), Double.POSITIVE_INFINITY);

    // Pedal 0: clutch fully engaged
    final double c = Math.clamp(step.input("clutch", 0.0), 0.0, 1.0);
    // Capacity falls linearly with the pedal: 0.25 on a 300 N·m clutch leaves 225 N·m; 1 releases
    // fully.
    step.clutch(0, 1, 1.0, (1.0 - c) * spec.clutchNm());

    // Drag proportional to speed, with −CHURN as its slope: 100 rad/s gives −0.2 N·m.
    step.rotorTorque(1, -CHURN * step.rotorSpeed(1), -CHURN, false);

    step.setInternal(0, g);
    step.setInternal(1, into);
    step.setInternal(2, waited);
    report(step, g, phase, g == 0 ? 0.0 : ratio(g));
  }

  // ---- converter coupling ----------------------------------------------------------------

  /** The torque converter and its lockup clutch between rotors 0 and 1. */
  private void converter(final PartStep step) {
    final double p = step.rotorSpeed(0);
    final double t = step.rotorSpeed(1);
    final double hp = Math.max(0.5, 0.001 * Math.abs(p));
    final double ht = Math.max(0.5, 0.001 * Math.abs(t));
    final var c = spec.converter();
    final double[] f = c.torques(p, t);
    // Step is 0.1 % of speed with a 0.5 rad/s floor: 3000 rad/s gives 3, 100 rad/s gives 0.5. dp
    // and dt are slopes against pump and turbine speed (dt is not the time step), in the order
    // torquePair takes them.
    final double[] dp = slope(c, p + hp, t, p - hp, t, hp);
    final double[] dt = slope(c, p, t + ht, p, t - ht, ht);
    step.torquePair(0, 1, f[0], f[1], dp[0], dt[0], dp[1], dt[1]);

    final double lock = Math.clamp(step.input("lockup", 0.0), 0.0, 1.0);
    if (lock > 0.0) step.clutch(0, 1, 1.0, lock * spec.lockupNm());

    // A stopped pump reports 0 rather than dividing by zero.
    step.diagnostic("converterSpeedRatio", p != 0.0 ? t / p : 0.0);
  }

  /** Central difference of the converter torques between two operating points {@code 2h} apart. */
  private static double[] slope(final TorqueConverter c, final double p1, final double t1,
                                final double p0, final double t0, final double h) {
    final double[] a = c.torques(p1, t1);
    final double[] b = c.torques(p0, t0);
    return new double[]{(a[0] - b[0]) / (2.0 * h), (a[1] - b[1]) / (2.0 * h)};
  }

  // ---- automatic -------------------------------------------------------------------------

  /** Park: holds the output once it is nearly stopped. */
  private void park(final PartStep step) {
    // Above PAWL the hold is zero, so park only catches a nearly stopped output.
    step.hold(2, Math.abs(step.rotorSpeed(2)) < PAWL ? Double.POSITIVE_INFINITY : 0.0);
  }

  // Internals: 0 current gear, 1 previous gear, 2 shift progress (1 = done)
  private void automatic(final PartStep step) {
    converter(step);
    final int want = wanted(step, -2);
    int level = (int) step.internal(0);
    int held = (int) step.internal(1);
    double progress = step.internal(2);

    if (want != level) {
      // Only a shift that finished hands its gear over as the outgoing one
      held = progress >= 1.0 ? level : held;
      level = want;
      progress = 0.0;
    }
    // Advances by dt over the shift time: a 0.4 s shift in 0.05 s steps ends after eight steps;
    // the first step of a shift is already partly engaged.
    progress = Math.min(1.0, progress + step.dt() / spec.shiftTimeS());

    // During the shift both clutches carry, the incoming one rising as the outgoing one falls
    final boolean overlap = progress < 1.0 && held != 0 && held != -2 && held != level;
    // An upshift makes the outgoing clutch one-way, a downshift the incoming one; upshift() needs
    // two forward gears, so shifts involving reverse are neither.
    final boolean exit = overlap && upshift(held, level);
    final boolean down = overlap && upshift(level, held);
    if (level != 0 && level != -2)
      elementRow(step, 1, 2, ratio(level), spec.clutchNm() * progress, down);
    if (overlap)
      elementRow(step, 1, 2, ratio(held), spec.clutchNm() * (1.0 - progress), exit);
    if (level == -2) park(step);

    step.rotorTorque(1, -CHURN * step.rotorSpeed(1), -CHURN, false);

    step.setInternal(0, level);
    step.setInternal(1, held);
    step.setInternal(2, progress);
    report(step, level, progress < 1.0 ? 1 : 0,
           level != 0 && level != -2 ? ratio(level) : 0.0);
  }

  // ---- dual clutch -----------------------------------------------------------------------

  /** The shaft carrying a gear: 0 none, 1 odd forward gears, 2 even gears and reverse. */
  private static int shaft(final int gear) {
    if (gear == 0 || gear == -2) return 0;
    return gear >= 0 && gear % 2 != 0 ? 1 : 2;
  }

  // Internals: 0 gear on shaft 1, 1 gear on shaft 2, 4 active shaft, 5 shift progress,
  // 6 previously active shaft
  private void dualClutch(final PartStep step) {
    final int want = wanted(step, -2);
    // Indexed by shaft number; slot 0 stays 0 so shaft() results index it directly.
    final int[] g = {0, (int) step.internal(0), (int) step.internal(1)};
    int live = (int) step.internal(4);
    int prev = (int) step.internal(6);
    double n = step.internal(5);
    final double dt = step.dt();

    // By default the next gear up is preselected on the other shaft
    final double pre = step.input("preselect", want >= 1 ? want + 1 : 0.0);
    final int preselect = (int) Math.round(
      Math.clamp(Double.isFinite(pre) ? pre : 0.0, -1.0, (double) gears()));
    final int main = shaft(want);
    final int spare = main == 1 ? 2 : 1;
    final int[] target = {0, g[1], g[2]};
    if (main != 0) target[main] = want;
    // A preselect counts only when it lands on the other shaft and a drive gear is wanted; in
    // neutral or park both shafts keep their gears.
    if (main != 0 && shaft(preselect) == spare) target[spare] = preselect;

    int phase = 0;
    for (int s = 1; s <= 2; s++) {
      // A shaft whose clutch is still engaging or releasing keeps its gear
      final boolean busy = (s == live && n > 0.0 && (s != main || n < 1.0))
          || (s == prev && n < 1.0);
      if (target[s] != g[s] && !busy) {
        g[s] = 0;
        if (target[s] != 0) {
          final double ratio = ratio(target[s]);
          final double rel = step.rotorSpeed(s) - ratio * step.rotorSpeed(3);
          if (Math.abs(rel) < SYNCED) {
            g[s] = target[s];
          } else {
            step.clutch(s, 3, ratio, spec.synchroniserNm());
            phase = 1;
          }
        }
      }
    }

    // Once the wanted gear is in on its shaft, hand over to that shaft's clutch
    if (main != 0 && g[main] == want && live != main) {
      prev = live;
      live = main;
      n = 0.0;
    }
    // Neutral and park open both clutches at once: n is 1, so the previous shaft gets no fading
    // capacity.
    if (main == 0) {
      prev = live;
      live = 0;
      n = 1.0;
    }
    n = Math.min(1.0, n + dt / spec.shiftTimeS());

    // Here 1 means engaged and the default is engaged, the opposite sense to the manual pedal;
    // neutral and park force 0.
    final double command = main == 0 ? 0.0 : Math.clamp(step.input("clutch", 1.0), 0.0, 1.0);
    final double[] cap = {0.0, 0.0, 0.0};
    final boolean[] oneWay = {false, false, false};
    if (live != 0) cap[live] += spec.clutchNm() * command * n;
    // Same fade as the automatic; on an upshift the outgoing shaft turns one-way, otherwise the
    // incoming one.
    if (prev != 0 && prev != live && n < 1.0) {
      cap[prev] += spec.clutchNm() * command * (1.0 - n);
      final boolean up = upshift(g[prev], g[live]);
      oneWay[up ? prev : live] = true;
    }
    // Each clutch couples the input to its shaft 1:1 with efficiency 1, unlike the gear rows.
    step.row(new int[]{0, 1}, new double[]{1.0, -1.0}, 0.0, -cap[1], oneWay[1] ? 0.0 : cap[1], 1.0);
    step.row(new int[]{0, 2}, new double[]{1.0, -1.0}, 0.0, -cap[2], oneWay[2] ? 0.0 : cap[2], 1.0);

    // Both shafts may carry a gear at once; the clutch capacities decide which one passes torque.
    for (int s = 1; s <= 2; s++) {
      if (g[s] != 0) gearRow(step, s, 3, ratio(g[s]), Double.POSITIVE_INFINITY);
      step.rotorTorque(s, -CHURN * step.rotorSpeed(s), -CHURN, false);
    }
    // Rotor 3 is the output here, so park is applied inline rather than through park(), which
    // holds rotor 2.
    if (want == -2)
      step.hold(3, Math.abs(step.rotorSpeed(3)) < PAWL ? Double.POSITIVE_INFINITY : 0.0);

    step.setInternal(0, g[1]);
    step.setInternal(1, g[2]);
    step.setInternal(4, live);
    step.setInternal(5, n);
    step.setInternal(6, prev);
    final int shown = live == 0 ? 0 : g[live];
    // Shifting is reported while the clutches hand over or a synchroniser is working.
    report(step, shown, !(n < 1.0) && phase != 1 ? 0 : 1, shown == 0 ? 0.0 : ratio(shown));
  }

  // ---- CVT -------------------------------------------------------------------------------

  // Internals: 0 current ratio, 1 mode (the clamped gear request)
  private void cvt(final PartStep step) {
    converter(step);
    final int mode = wanted(step, -2);
    final double low = spec.ratios()[0];
    final double high = spec.ratios()[1];
    double r = step.internal(0);
    double aim = step.input("ratio", r);
    // min and max accept the two limits in either order; a non-finite aim holds the current ratio.
    aim = Math.clamp(Double.isFinite(aim) ? aim : r, Math.min(low, high), Math.max(low, high));
    // The ratio moves toward the aim at a limited rate
    final double move = spec.ratioRatePerS() * step.dt();
    // At most rate × dt per step: 0.5 per s at 0.05 s moves 0.025. The rate must not be negative,
    // or Math.clamp gets inverted bounds and throws.
    r += Math.clamp(aim - r, -move, move);
    // Only modes 1 and −1 drive; reverse scales the belt ratio, so r 2 with reverse −3 gives −6.
    // Neutral and park add no row.
    final double total = mode == 1 ? r : mode == -1 ? spec.reverseRatio() * r : 0.0;
    if (total != 0.0) gearRow(step, 1, 2, total, spec.beltNm());
    if (mode == -2) park(step);

    step.rotorTorque(1, -CHURN * step.rotorSpeed(1), -CHURN, false);

    step.setInternal(0, r);
    step.setInternal(1, mode);
    // In drive the shown gear value is the current ratio itself.
    report(step, mode == 1 ? r : mode, 0, total);
  }

  /** Shows and logs the gear, the shift state and the overall ratio. */
  private static void report(final PartStep step, final double gear, final int state,
                             final double ratio) {
    step.show(0, gear);
    step.show(1, state);
    step.show(2, ratio);
    step.diagnostic("gear", gear);
    step.diagnostic("state", state);
    step.diagnostic("ratio", ratio);
  }
}
