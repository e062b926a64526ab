package dev.mcmod.aerocore.api.light;

import java.util.Arrays;
import java.util.Objects;

/**
 * How a light varies in time: steady, flashing, or alternating colours.
 */
public record LightSignal(Kind kind, double periodS, double onS, double startS,
                          int[] colours) {

  public enum Kind { STEADY, FLASH, ALTERNATE }

  /**
   * Period and on-time are both 1, so the shared steady signal passes the constructor check.
   */
  private static final LightSignal STEADY = new LightSignal(Kind.STEADY, 1.0, 1.0, 0.0, new int[0]);

  public LightSignal {
    // The negated form also rejects NaN. An on-time equal to the period gives a light that is
    // always lit.
    if (!(periodS > 0.0 && onS > 0.0 && !(onS > periodS) && Double.isFinite(startS))) {
      throw new IllegalArgumentException("A light signal needs 0 < on <= period and a finite start");
    }
    // colours must not be null. It is copied, so the caller's array can change freely.
    colours = colours.clone();
    if (kind == Kind.ALTERNATE && colours.length == 0) {
      throw new IllegalArgumentException("Alternating needs colours");
    }
  }

  public static LightSignal steady() { return STEADY; }

  /** Flashing every period for {@code onS}, starting at {@code startS}. */
  public static LightSignal flash(double periodS, double onS, double startS) {
    return new LightSignal(Kind.FLASH, periodS, onS, startS, new int[0]);
  }

  /**
   * A coded sequence: {@code index} of {@code of} flashers firing in turn
   * across {@code periodS}. Each flash lasts its slot, at most 25 ms.
   */
  public static LightSignal sequence(double periodS, int index, int of) {
    if (of < 1 || index < 0 || index >= of) {
      throw new IllegalArgumentException("Flasher " + index + " of " + of);
    }
    double slot = periodS / of;
    // With a 1 s period and 4 flashers, each slot is 0.25 s, the flash is 0.025 s, and flasher 2
    // starts at 0.5 s.
    return new LightSignal(Kind.FLASH, periodS, Math.min(slot, 0.025), index * slot, new int[0]);
  }

  public static LightSignal alternate(double periodS, double onS, int... argb) {
    return new LightSignal(Kind.ALTERNATE, periodS, onS, 0.0, argb);
  }

  /** Intensity fraction at this moment, 0..1. */
  public double level(double timeS) {
    return peak(timeS, timeS);
  }

  /** Whether the light is on anywhere in [fromS, toS]: 1 if so, else 0. */
  public double peak(double fromS, double toS) {
    if (kind == Kind.STEADY) return 1.0;
    // A reversed interval is swapped rather than rejected.
    if (toS < fromS) { double t = fromS; fromS = toS; toS = t; }
    if (toS - fromS >= periodS) return 1.0;  // spans a whole cycle
    // k is the cycle holding fromS. Checking cycles k to k+2 covers any interval shorter than a
    // period.
    double k = Math.floor((fromS - startS) / periodS);
    for (double j = k; j <= k + 2.0; j++) {
      double on = startS + j * periodS;
      double off = on + onS;
      // Each flash is lit over [on, off): on at its start, off at its end.
      if (on <= toS && off > fromS) return 1.0;
    }
    return 0.0;
  }

  /** The colour to display, or the light's own when only to flash. */
  public int colour(double timeS, int own) {
    if (kind != Kind.ALTERNATE) return own;
    // floorMod keeps the index in range for times before startS. onS plays no part in the colour.
    long turn = (long) Math.floor((timeS - startS) / periodS);
    return colours[Math.floorMod(turn, colours.length)];
  }

  /**
   * Equality and hashing compare array contents, not array identity.
   */
  @Override public boolean equals(Object o) {
    return o instanceof LightSignal s && s.kind == kind && s.periodS == periodS
        && s.onS == onS && s.startS == startS && Arrays.equals(s.colours, colours);
  }

  @Override public int hashCode() {
    return Objects.hash(kind, periodS, onS, startS, Arrays.hashCode(colours));
  }

  @Override public String toString() {
    return "LightSignal[" + kind + ", " + periodS + " s, on " + onS + " s, start " + startS + " s]";
  }
}
