package dev.mcmod.aerocore.api.light;

import java.util.Arrays;
import java.util.Objects;

/**
 * Coloured sectors around a light, as a pure function of bearing or
 * elevation. Colours blend componentwise across a feathered bound.
 */
public record SectorColours(Plane plane, double[] boundsRad, int[] argb,
                            double featherRad) {

  public enum Plane {
    /** Bounds are elevations. */
    ELEVATION,
    /** Bounds are bearings off the beam line. */
    AZIMUTH
  }

  public SectorColours {
    // n bounds split the range into n + 1 sectors.
    if (argb.length != boundsRad.length + 1) {
      throw new IllegalArgumentException("One colour more than bounds");
    }
    for (int i = 1; i < boundsRad.length; i++) {
      // Bounds must strictly ascend; the negated form also rejects NaN and duplicates.
      if (!(boundsRad[i] > boundsRad[i - 1])) {
        throw new IllegalArgumentException("Bounds must ascend");
      }
    }
    if (!(featherRad >= 0.0)) {
      throw new IllegalArgumentException("A feather is not negative");
    }
    // The arrays are copied after the checks, so the caller keeps no handle on the stored bounds.
    boundsRad = boundsRad.clone();
    argb = argb.clone();
  }

  /**
   * A single elevation transition: {@code red} below {@code settingRad},
   * {@code white} above, blended across {@code featherRad}.
   */
  public static SectorColours papi(double settingRad, double featherRad, int red, int white) {
    return new SectorColours(Plane.ELEVATION, new double[]{ settingRad },
        new int[]{ red, white }, featherRad);
  }

  /** The colour at a bearing. */
  public int colour(double azimuthRad, double elevationRad) {
    double a = plane == Plane.ELEVATION ? elevationRad : azimuthRad;
    int i = 0;
    while (i < boundsRad.length && a >= boundsRad[i]) i++;
    // Blend across a narrow band either side of each bound.
    double half = featherRad / 2.0;
    if (half > 0.0) {
      // Just above bound i-1, the blend runs from 0.5 at the bound up to 1 at half a feather away.
      if (i > 0 && a - boundsRad[i - 1] < half) {
        return mix(argb[i - 1], argb[i], 0.5 + 0.5 * (a - boundsRad[i - 1]) / half);
      }
      if (i < boundsRad.length && boundsRad[i] - a < half) {
        // Just below bound i, the blend runs from 0.5 at the bound down to 0 at half a feather
        // away.
        return mix(argb[i], argb[i + 1], 0.5 - 0.5 * (boundsRad[i] - a) / half);
      }
    }
    return argb[i];
  }

  static int mix(int c0, int c1, double t) {
    double s = Math.clamp(t, 0.0, 1.0);
    int out = 0;
    // All four bytes blend, alpha included. Mixing 0xFF000000 with 0xFFFFFFFF at 0.5 rounds 127.5
    // up and gives 0xFF808080.
    for (int shift = 0; shift <= 24; shift += 8) {
      int a = (c0 >>> shift) & 0xFF;
      int b = (c1 >>> shift) & 0xFF;
      out |= ((int) Math.round(a + (b - a) * s) & 0xFF) << shift;
    }
    return out;
  }

  /**
   * Equality compares array contents, so two separately built equal sectors match.
   */
  @Override public boolean equals(Object o) {
    return o instanceof SectorColours s && s.plane == plane
        && Arrays.equals(s.boundsRad, boundsRad)
        && Arrays.equals(s.argb, argb) && s.featherRad == featherRad;
  }

  @Override public int hashCode() {
    return Objects.hash(plane, Arrays.hashCode(boundsRad),
        Arrays.hashCode(argb), featherRad);
  }
}
