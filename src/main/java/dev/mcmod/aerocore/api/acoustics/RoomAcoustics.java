package dev.mcmod.aerocore.api.acoustics;

import java.util.List;

/**
 * Room acoustics estimated from cast rays: each ray is weighted by the patch area it represents
 * and the cosine at which it hits, giving volume, surface, mean free path, open share and per-band
 * Eyring reverberation times, and from those the reverb parameters and the wet/dry ratio.
 */
public final class RoomAcoustics {

    private RoomAcoustics() {}

    /** One ray's report: how far it travelled and what stopped it. */
    public record Ray(double distanceM, Surface surface, double cosine) {
        /**
         * Cosine 1 means a head-on hit.
         */
        public Ray(double distanceM, Surface surface) { this(distanceM, surface, 1.0); }
    }

    /** The estimated room. */
    public record Room(double volumeM3, double surfaceM2, double[] absorption, double openShare,
                       double[] rt60S, double meanFreePathM) {

        /** One is fully enclosed, zero is fully open. */
        public double enclosure() { return 1.0 - openShare; }

        /** Mid-band reverberation time. [s] */
        public double rt60() { return 0.5 * (rt60S[2] + rt60S[3]); }

        /** Highest-band over mid-band decay time. */
        public double hfRatio() { return rt60S[5] / Math.max(0.001, rt60()); }

        /** Distance at which direct and reverberant sound are equal in level. [m] */
        public double criticalDistanceM(double directivityFactor) {
            // The 0.05 s floor keeps rooms with zero decay time, such as OUTDOORS, finite.
            return 0.057 * Math.sqrt(directivityFactor * volumeM3 / Math.max(0.05, rt60()));
        }
    }

    /**
     * Fully open and fully absorbing, with zero volume and decay.
     */
    public static final Room OUTDOORS = new Room(0, 0, new double[]{1, 1, 1, 1, 1, 1}, 1,
            new double[]{0, 0, 0, 0, 0, 0}, Double.POSITIVE_INFINITY);

    /**
     * Estimates the room from cast rays. A ray that hits an OPEN surface or reaches the range
     * counts as escaped and fully absorbing. Each ray is weighted by r^2 divided by the hit cosine;
     * air absorption is included in the Eyring formula.
     */
    public static Room estimate(List<Ray> rays, double rangeM, double temperatureK, double humidityPercent, double pressurePa) {
        if (rays.isEmpty()) return OUTDOORS;
        double weightSum = 0, cubeSum = 0, open = 0;
        double[] absorb = new double[Surface.BANDS.length];
        for (Ray ray : rays) {
            // The negated comparison also counts a NaN distance as escaped.
            boolean escaped = ray.surface() == Surface.OPEN || !(ray.distanceM() < rangeM);
            double r = escaped ? rangeM : Math.max(0.25, ray.distanceM());
            // Dividing by the cosine, clamped to [0.05, 1], lets a grazing hit count up to 20
            // times a head-on one.
            double w = r * r / (escaped ? 1 : Math.max(0.05, Math.min(1.0, Math.abs(ray.cosine()))));
            weightSum += w;
            cubeSum += r * r * r;
            if (escaped) open += w;
            for (int b = 0; b < absorb.length; b++) absorb[b] += w * (escaped ? 1 : ray.surface().absorption(b));
        }
        int n = rays.size();
        for (int b = 0; b < absorb.length; b++) absorb[b] /= weightSum;
        // With every ray hitting head-on at 2 m: volume 33.5 m³, surface 50.3 m², mean free path
        // 4V/S ≈ 2.67 m.
        double volume = (4.0 / 3.0) * Math.PI * cubeSum / n;
        double surface = 4.0 * Math.PI * weightSum / n;
        double openShare = open / weightSum;
        double[] rt60 = new double[absorb.length];
        for (int b = 0; b < absorb.length; b++) {
            // Air absorption in dB/m converted to the intensity attenuation m used in Eyring's 4mV.
            double m = Propagation.absorptionDbPerM(Surface.BANDS[b], temperatureK, humidityPercent, pressurePa) / 4.343;
            // The cap keeps log(1 − alpha) finite when every ray escaped.
            double alpha = Math.min(0.995, absorb[b]);
            rt60[b] = 0.161 * volume / (-surface * Math.log(1 - alpha) + 4 * m * volume);
        }
        return new Room(volume, surface, absorb, openShare, rt60, 4.0 * volume / surface);
    }

    /** Reverb parameters derived from a room and clamped. */
    public record Reverb(double decayS, double hfRatio, double density, double diffusion,
                         double gain, double gainHf, double reflectionsGain, double reflectionsDelayS,
                         double lateGain, double lateDelayS) {}

    public static final Reverb DRY = new Reverb(0.1, 1, 1, 1, 0, 1, 0, 0, 0, 0);

    public static Reverb reverb(Room room, double soundMps) {
        double closed = room.enclosure();
        // Nearly open spaces and empty volumes get no reverb.
        if (closed < 0.05 || room.volumeM3() <= 0) return DRY;
        double rt = Math.max(0.1, Math.min(20, room.rt60()));
        // Mean free path converted to a travel time in seconds.
        double path = room.meanFreePathM() / soundMps;
        double hf = 0.5 * (room.absorption()[4] + room.absorption()[5]);
        return new Reverb(rt, Math.max(0.1, Math.min(2, room.hfRatio())), 1, 0.5 + 0.5 * closed,
                0.32 * closed, Math.max(0.1, Math.min(1, 1.0 - hf)),
                Math.min(3.16, 0.05 + closed * (1 - room.absorption()[3])), Math.min(0.3, path),
                Math.min(10, 1.26 * closed), Math.min(0.1, 1.5 * path));
    }

    /**
     * The wet over dry level ratio: the distance in critical distances, scaled by the room's
     * enclosure and clamped; zero in the open.
     */
    public static double wetOverDry(Room room, double distanceM, double directivityFactor) {
        if (room.enclosure() < 0.05) return 0;
        double rc = room.criticalDistanceM(directivityFactor);
        // E.g. fully enclosed, 6 m away, critical distance 3 m gives 2. rc is floored at 0.3 m.
        return Math.max(0.1, Math.min(4, room.enclosure() * distanceM / Math.max(0.3, rc)));
    }
}
