package dev.mcmod.aerocore.api;

/**
 * The Preetham clear sky in Perez form, the CIE overcast gradation, and conversion
 * from CIE xyY to linear and encoded sRGB.
 */
public final class SkyModel {
    public static final double D65_X = 0.3127;
    public static final double D65_Y = 0.3290;
    private SkyModel() {
    }
    public static double perez(double[] c, double theta, double gamma) {
        // c[1]/cos(theta) diverges at the horizon, so callers keep theta below π/2.
        return (1 + c[0] * Math.exp(c[1] / Math.cos(theta)))
                * (1 + c[2] * Math.exp(c[3] * gamma) + c[4] * Math.cos(gamma) * Math.cos(gamma));
    }
    /**
     * A clear sky: distribution coefficients for luminance and the two chromaticities,
     * and the zenith values the gradations are normalised against.
     */
    public record Clear(double turbidity, double sunZenith, double[] luminance, double[] chromaX, double[] chromaY, double zenithLuminance, double zenithX, double zenithY) {
        /** The sky's mean luminance over the upper hemisphere. */
        public double meanLuminance() {
            double total = 0;
            double weight = 0;
            int nt = 16;
            int nphi = 32;
            double sx = Math.sin(sunZenith);
            double sy = Math.cos(sunZenith);
            for (int i = 0; i < nt; i++) {
                double theta = (i + 0.5) / nt * (Math.PI / 2);
                // The sin θ weight makes each cell count by its solid angle.
                double w = Math.sin(theta);
                for (int j = 0; j < nphi; j++) {
                    double azimuth = (j + 0.5) / nphi * (2 * Math.PI);
                    // This is the cosine of the angle to the sun, with the sun placed at azimuth
                    // 0.
                    double cosGamma = Math.sin(theta) * Math.cos(azimuth) * sx + Math.cos(theta) * sy;
                    double gamma = Math.acos(Math.clamp(cosGamma, -1, 1));
                    total += w * xyY(theta, gamma)[0];
                    weight += w;
                }
            }
            return total / weight;
        }
        /** The sky's CIE xyY at a point theta from the zenith and gamma from the sun, normalised to the zenith. */
        public double[] xyY(double theta, double gamma) {
            // The cap keeps 1/cos finite at the horizon.
            double t = Math.min(theta, Math.PI / 2 - 1e-3);
            return new double[]{
                    zenithLuminance * perez(luminance, t, gamma) / perez(luminance, 0, sunZenith),
                    zenithX * perez(chromaX, t, gamma) / perez(chromaX, 0, sunZenith),
                    zenithY * perez(chromaY, t, gamma) / perez(chromaY, 0, sunZenith)};
        }
    }
    /**
     * The clear-sky model for a turbidity and a sun zenith angle in radians.
     */
    public static Clear clear(double turbidity, double sunZenith) {
        // Out-of-range turbidity and sun angles are clamped, not rejected. The sun is held at or
        // above the horizon.
        double t = Math.clamp(turbidity, 1.7, 10);
        double s = Math.clamp(sunZenith, 0, Math.PI / 2);
        /* Turbidity-linear distribution coefficients for luminance and the two chromaticities. */
        double[] lum = {
                0.1787 * t - 1.4630,
                -0.3554 * t + 0.4275,
                -0.0227 * t + 5.3251,
                0.1206 * t - 2.5771,
                -0.0670 * t + 0.3703};
        double[] cx = {
                -0.0193 * t - 0.2592,
                -0.0665 * t + 0.0008,
                -0.0004 * t + 0.2125,
                -0.0641 * t - 0.8989,
                -0.0033 * t + 0.0452};
        double[] cy = {
                -0.0167 * t - 0.2608,
                -0.0950 * t + 0.0092,
                -0.0079 * t + 0.2102,
                -0.0441 * t - 1.6537,
                -0.0109 * t + 0.0529};
        double chi = (4.0 / 9.0 - t / 120.0) * (Math.PI - 2 * s);
        double yz = (4.0453 * t - 4.9710) * Math.tan(chi) - 0.2155 * t + 2.4192;
        /* Zenith chromaticities: cubics in the sun zenith, quadratic in turbidity. */
        double s2 = s * s;
        double s3 = s2 * s;
        double t2 = t * t;
        double xz = t2 * (0.00166 * s3 - 0.00375 * s2 + 0.00209 * s)
                + t * (-0.02903 * s3 + 0.06377 * s2 - 0.03202 * s + 0.00394)
                + (0.11693 * s3 - 0.21196 * s2 + 0.06052 * s + 0.25886);
        double ychrom = t2 * (0.00275 * s3 - 0.00610 * s2 + 0.00317 * s)
                + t * (-0.04214 * s3 + 0.08970 * s2 - 0.04153 * s + 0.00516)
                + (0.15346 * s3 - 0.26756 * s2 + 0.06670 * s + 0.26688);
        // The floor keeps the zenith luminance positive.
        return new Clear(t, s, lum, cx, cy, Math.max(yz, 1e-3), xz, ychrom);
    }
    /** The CIE overcast luminance gradation, brightest at the zenith. */
    public static double overcast(double theta) {
        // The gradation is 1 at the zenith and 1/3 at the horizon, and stays 1/3 below it.
        return (1 + 2 * Math.cos(Math.min(theta, Math.PI / 2))) / 3;
    }
    /**
     * An xyY sample as linear RGB.
     */
    public static double[] linearRgb(double x, double y, double luminance) {
        // The floor avoids dividing by zero. luminance is used directly as Y.
        double yy = Math.max(y, 1e-6);
        double bigX = x / yy * luminance;
        double bigZ = (1 - x - y) / yy * luminance;
        // Colours outside the gamut give negative or above-1 components; encode clamps them.
        return new double[]{
                3.2406 * bigX - 1.5372 * luminance - 0.4986 * bigZ,
                -0.9689 * bigX + 1.8758 * luminance + 0.0415 * bigZ,
                0.0557 * bigX - 0.2040 * luminance + 1.0570 * bigZ};
    }
    /** Encodes a linear component to display sRGB. */
    public static double encode(double linear) {
        double v = Math.clamp(linear, 0, 1);
        // The linear segment near black and the power curve above meet at 0.0031308.
        return v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
    }
}
