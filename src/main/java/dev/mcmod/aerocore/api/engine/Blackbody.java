package dev.mcmod.aerocore.api.engine;

/** Blackbody radiation: Planck's law over the visible band, projected through
 * the CIE 1931 colour-matching functions and the linear-sRGB matrix, gives the
 * RGB of a body at a temperature. {@link #argb} packs that colour and
 * {@link #radiance} gives the relative luminance from the same integral. Units
 * are SI throughout. */
public final class Blackbody {
    private Blackbody() {}

    private static final double H = 6.62607015e-34;   // Planck constant, J·s
    private static final double C = 299_792_458;      // speed of light, m/s
    private static final double K = 1.380649e-23;     // Boltzmann constant, J/K

    /** Spectral radiance of a blackbody (Planck's law per metre of wavelength). */
    static double planck(double lambdaM, double kelvin) {
        double a = 2 * H * C * C / Math.pow(lambdaM, 5);
        // expm1 keeps precision when the exponent is small (long wavelength or high temperature).
        // At very low temperature it overflows to infinity and the radiance becomes 0.
        return a / Math.expm1(H * C / (lambdaM * K * kelvin));
    }

    private static double g(double x, double mu, double s1, double s2) {
        // This is an asymmetric Gaussian: width s1 left of the peak mu, and s2 right of it.
        double t = (x - mu) / (x < mu ? s1 : s2);
        return Math.exp(-0.5 * t * t);
    }

    /** CIE 1931 2° colour-matching functions, Wyman–Sloan–Shirley analytic fit. */
    static double[] cmf(double nm) {
        double x = 1.056 * g(nm, 599.8, 37.9, 31.0) + 0.362 * g(nm, 442.0, 16.0, 26.7)
                - 0.065 * g(nm, 501.1, 20.4, 26.2);
        double y = 0.821 * g(nm, 568.8, 46.9, 40.5) + 0.286 * g(nm, 530.9, 16.3, 31.1);
        double z = 1.217 * g(nm, 437.0, 11.8, 36.0) + 0.681 * g(nm, 459.0, 26.0, 13.8);
        return new double[]{x, y, z};
    }

    /** CIE XYZ tristimulus of the blackbody at {@code kelvin}, 1 nm steps over 380–780 nm. */
    static double[] xyz(double kelvin) {
        double[] out = new double[3];
        for (int nm = 380; nm <= 780; nm++) {
            double b = planck(nm * 1e-9, kelvin);
            double[] c = cmf(nm);
            out[0] += b * c[0]; out[1] += b * c[1]; out[2] += b * c[2];
        }
        return out;
    }

    /** The body's sRGB (gamma-encoded, 0..1): XYZ through the linear-sRGB matrix,
     * negatives clipped (the gamut limit), brightest channel normalised out, and
     * the sRGB transfer curve applied. */
    public static double[] srgb(double kelvin) {
        // Below 500 K the colour is the 500 K colour. Absolute scale does not matter, because the
        // brightest channel is normalised out.
        double[] v = xyz(Math.max(500, kelvin));
        double r = 3.2406 * v[0] - 1.5372 * v[1] - 0.4986 * v[2];
        double g = -0.9689 * v[0] + 1.8758 * v[1] + 0.0415 * v[2];
        double b = 0.0557 * v[0] - 0.2040 * v[1] + 1.0570 * v[2];
        r = Math.max(0, r); g = Math.max(0, g); b = Math.max(0, b);
        double max = Math.max(r, Math.max(g, b));
        // If every channel clips to zero, black is returned instead of dividing by zero.
        if (max <= 0) return new double[]{0, 0, 0};
        return new double[]{encode(r / max), encode(g / max), encode(b / max)};
    }

    /** Packed 0xAARRGGBB at the given alpha, ready for a GUI blit. */
    public static int argb(double kelvin, int alpha) {
        double[] c = srgb(kelvin);
        // Alpha is masked to 8 bits. Channels are in 0..1, so each rounds into 0..255 and no shift
        // spills into its neighbour.
        return (alpha & 0xFF) << 24
                | (int) Math.round(255 * c[0]) << 16
                | (int) Math.round(255 * c[1]) << 8
                | (int) Math.round(255 * c[2]);
    }

    private static double encode(double linear) {
        // The curve is linear up to 0.0031308 and a power curve above; encode(1) = 1.055 - 0.055 =
        // 1.
        return linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
    }

    /** Luminance (CIE Y) of a body at {@code kelvin} relative to a
     * {@code referenceKelvin} body: the same integral {@link #argb} colours from. */
    public static double radiance(double kelvin, double referenceKelvin) {
        // Only the numerator is floored, at 300 K; the reference is used as given.
        return xyz(Math.max(300, kelvin))[1] / xyz(referenceKelvin)[1];
    }
}
