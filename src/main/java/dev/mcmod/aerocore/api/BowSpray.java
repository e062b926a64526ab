/*
 * Builds spray descriptions for two hull regimes: a displacement bow driven by entrance angle and
 * Froude number, and a planing hull driven by trim and deadrise. Either builder returns NONE when
 * speed or a hull angle is not positive.
 */
package dev.mcmod.aerocore.api;

public record BowSpray(boolean breaking, double crestHeightM, double forwardMps,
        double lateralMps, double verticalMps) {
    public static final BowSpray NONE = new BowSpray(false, 0.0, 0.0, 0.0, 0.0);

    public static BowSpray displacementBow(
            double speed, double entranceHalfAngle, double draft, double gravity) {
        Checks.positive(draft, "Draft");
        Checks.positive(gravity, "Gravity");
        if (!(speed > 0.0)) {
            return NONE;
        }
        double a = Math.clamp(entranceHalfAngle, 0.001, Math.PI / 2.0);
        double froude = speed / Math.sqrt(gravity * draft);
        // The threshold is 1e-9 below pi/2, where tan/cos would overflow.
        double ratio = a >= 1.5707963257948965
                ? Double.POSITIVE_INFINITY : Math.tan(a) / Math.cos(a);
        // Capped at 0.5*v^2/g, the stagnation head of the incoming flow.
        double crest = speed * speed / gravity
                * Math.min(2.2 * ratio / (1.0 + froude), 0.5);
        // This is true exactly when the uncapped factor 2.2*ratio/(1+Fr) exceeds the 0.5 cap.
        boolean breaking = 2.2 * 2.0 * ratio > 1.0 + froude;
        return new BowSpray(breaking, crest, speed * (1.0 - Math.cos(a)),
                speed * Math.sin(a), Math.sqrt(2.0 * gravity * crest));
    }

    /** Planing spray-root angle, returned in radians. */
    public static double sprayRootAngle(double trim, double deadrise) {
        return Math.atan(Math.PI * Math.tan(trim)
                / (2.0 * Math.tan(deadrise)));
    }

    public static BowSpray planing(double speed, double trim, double deadrise, double gravity) {
        Checks.positive(gravity, "Gravity");
        if (!(speed > 0.0) || !(trim > 0.0) || !(deadrise > 0.0)) {
            return NONE;
        }
        double root = sprayRootAngle(trim, deadrise);
        double edge = 2.0 * root;
        double effective =
                Math.atan((1.0 - 2.0 / Math.PI) * Math.tan(deadrise));
        double vertical = speed * Math.sin(root)
                + speed * Math.cos(root) * Math.sin(root) * Math.sin(effective);
        // The crest height is the rise of a jet launched upward at the vertical speed, v^2/(2g).
        return new BowSpray(true, vertical * vertical / (2.0 * gravity),
                speed * (1.0 - Math.cos(edge)), speed * Math.sin(edge), vertical);
    }
}
