package dev.mcmod.aerocore.api.aero;

/**
 * Two-dimensional airfoil analysis: a vortex-panel inviscid solution with a boundary-layer
 * march on each surface.
 *
 * <p>The laminar boundary layer uses the Thwaites and Holstein-Bohlen methods, transition
 * follows the Michel criterion or a near-separating laminar profile, and the turbulent
 * boundary layer uses Head's entrainment method. Lift is reduced for thickness and Reynolds
 * number and faded towards a flat-plate normal force as the flow separates.
 *
 * <p>{@link #inviscid(double)} solves the panel system once per angle so that many Reynolds
 * numbers can then be evaluated with only the boundary-layer march.
 */
public final class AirfoilAnalysis {

    public static final int PANELS = 160;
    /** Head's method breaks down past this H; we treat it as separation onset. */
    public static final double SEPARATION_H = 2.4;
    /** Critical pressure difference at the reference Reynolds number 6e6. */
    public static final double PDR_AT_6E6 = 15.0;
    public static final double PDR_EXPONENT = 0.1;
    /** Stall softness: width of the leading-edge lift fade as a fraction of the critical pressure difference. */
    public static final double STALL_WIDTH = 0.3;
    /**
     * Separation at or beyond this chordwise position counts as trailing-edge separation: the
     * momentum thickness keeps growing and the edge speed is read at the end of the surface.
     */
    private static final double FREEZE_BEFORE = 0.95;
    public static final double TRAILING_EDGE_SCALE = 2.0;
    /** Normal-force coefficient of a flat plate in fully separated flow at 90 degrees. */
    public static final double FLAT_PLATE_CD90 = 2.0;

    private final Airfoil airfoil;
    private final int n;
    private final double[] xn, yn;
    private final double[] xc, yc, len, theta, sin, cos;
    private final double[][] an, at;
    private final double[][] lu;
    private final int[] pivot;

    public AirfoilAnalysis(Airfoil airfoil) {
        this.airfoil = airfoil;
        double[][] nodes = airfoil.nodes(PANELS);
        n = nodes.length - 1;
        xn = new double[n + 1];
        yn = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            xn[i] = nodes[i][0];
            yn[i] = nodes[i][1];
        }
        xc = new double[n];
        yc = new double[n];
        len = new double[n];
        theta = new double[n];
        sin = new double[n];
        cos = new double[n];
        for (int j = 0; j < n; j++) {
            xc[j] = 0.5 * (xn[j] + xn[j + 1]);
            yc[j] = 0.5 * (yn[j] + yn[j + 1]);
            double dx = xn[j + 1] - xn[j], dy = yn[j + 1] - yn[j];
            len[j] = Math.hypot(dx, dy);
            theta[j] = Math.atan2(dy, dx);
            sin[j] = Math.sin(theta[j]);
            cos[j] = Math.cos(theta[j]);
        }
        // Column n holds the influence of the single vortex strength shared by all panels; columns
        // 0..n-1 hold one strength per panel. Java zero-fills the arrays, so the += below
        // accumulates from zero.
        an = new double[n][n + 1];
        at = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double flog, ftan;
                // A panel's own centre sees an angle of pi across the panel and no log term.
                if (i == j) {
                    flog = 0;
                    ftan = Math.PI;
                } else {
                    double xi = xc[i] - xn[j], xip = xc[i] - xn[j + 1];
                    double yi = yc[i] - yn[j], yip = yc[i] - yn[j + 1];
                    flog = 0.5 * Math.log((xip * xip + yip * yip) / (xi * xi + yi * yi));
                    ftan = Math.atan2(yip * xi - xip * yi, xip * xi + yip * yi);
                }
                double ct = Math.cos(theta[i] - theta[j]), st = Math.sin(theta[i] - theta[j]);
                an[i][j] = (st * flog + ct * ftan) / (2 * Math.PI);
                at[i][j] = (st * ftan - ct * flog) / (2 * Math.PI);
                an[i][n] += (ct * flog - st * ftan) / (2 * Math.PI);
                at[i][n] += (st * flog + ct * ftan) / (2 * Math.PI);
            }
        }
        // The Kutta row closes the system; the matrix depends only on the geometry, so each
        // alpha only changes the right-hand side.
        double[][] a = new double[n + 1][n + 1];
        for (int i = 0; i < n; i++)
            System.arraycopy(an[i], 0, a[i], 0, n + 1);
        for (int j = 0; j <= n; j++)
            a[n][j] = at[0][j] + at[n - 1][j];
        pivot = new int[n + 1];
        // decompose overwrites and row-swaps a in place, so a must not be reused after this.
        lu = decompose(a, pivot);
    }

    public Airfoil airfoil() {
        return airfoil;
    }

    private static double[][] decompose(double[][] a, int[] p) {
        int n = a.length;
        for (int i = 0; i < n; i++)
            p[i] = i;
        for (int c = 0; c < n; c++) {
            int best = c;
            for (int i = c + 1; i < n; i++)
                if (Math.abs(a[i][c]) > Math.abs(a[best][c]))
                    best = i;
            double[] t = a[c];
            a[c] = a[best];
            a[best] = t;
            int tp = p[c];
            p[c] = p[best];
            p[best] = tp;
            for (int i = c + 1; i < n; i++) {
                // The multiplier is stored where the eliminated entry was, giving a unit-diagonal
                // lower factor in the same array.
                double f = a[i][c] /= a[c][c];
                for (int j = c + 1; j < n; j++)
                    a[i][j] -= f * a[c][j];
            }
        }
        return a;
    }

    private double[] solve(double[] b) {
        int m = n + 1;
        double[] x = new double[m];
        for (int i = 0; i < m; i++)
            x[i] = b[pivot[i]];
        for (int i = 0; i < m; i++)
            for (int j = 0; j < i; j++)
                x[i] -= lu[i][j] * x[j];
        for (int i = m - 1; i >= 0; i--) {
            for (int j = i + 1; j < m; j++)
                x[i] -= lu[i][j] * x[j];
            x[i] /= lu[i][i];
        }
        return x;
    }

    /** Surface tangential speeds at the given angle, with the Kutta condition on the last row. */
    private double[] tangential(double alpha) {
        double[] b = new double[n + 1];
        for (int i = 0; i < n; i++)
            b[i] = -Math.sin(alpha - theta[i]);
        // Free-stream part of the Kutta row.
        b[n] = -Math.cos(alpha - theta[0]) - Math.cos(alpha - theta[n - 1]);
        double[] q = solve(b);
        double[] vt = new double[n];
        for (int i = 0; i < n; i++) {
            // Free-stream tangential component plus the induced speed from every column of at.
            double v = Math.cos(alpha - theta[i]);
            for (int j = 0; j <= n; j++)
                v += at[i][j] * q[j];
            vt[i] = v;
        }
        return vt;
    }

    public record Point(double alpha, double cl, double cd, double cm, double cpMin,
                        double attachedCl, double upperSeparation, double lowerSeparation,
                        double upperTransition, double lowerTransition, double separation) {
    }

    /** One solved boundary layer: station arrays plus the trailing-edge state. */
    record Layer(double[] s, double[] ue, double[] deltaStar, double thetaTe, double hTe,
                 double ueTe, double separationX, double transitionX, int separatedFrom) {
    }

    /**
     * Marches one surface outward from stagnation: Thwaites laminar with the Holstein-Bohlen
     * shape factor, transition by the Michel criterion or a near-separating laminar profile,
     * then Head's turbulent method until H exceeds {@link #SEPARATION_H}. x is the chordwise
     * coordinate of each station.
     */
    static Layer layer(double[] s, double[] ue, double[] x, double reynolds) {
        int m = s.length;
        // Speeds are relative to a unit free stream and lengths to the chord, so nu is 1/Re.
        double nu = 1 / reynolds;
        double[] dstar = new double[m];
        double integral = 0, sPrev = 0, uPrev = 0, th = 0;
        double h = 2.59, y = 0;
        boolean turbulent = false, separated = false;
        // A value of 1 means no separation or transition was found before the end of the surface;
        // separatedFrom = m means the same.
        double separationX = 1, transitionX = 1;
        int separatedFrom = m;
        for (int k = 0; k < m; k++) {
            double u = Math.max(ue[k], 1e-6);
            double ds = s[k] - sPrev;
            if (!turbulent) {
                // Trapezoid on u^5. At the first station sPrev and uPrev are 0, so the integral
                // starts at the stagnation point.
                integral += 0.5 * (Math.pow(uPrev, 5) + Math.pow(u, 5)) * ds;
                th = Math.sqrt(0.45 * nu * integral / Math.pow(u, 6));
                // The first station assumes u grows linearly from zero at the stagnation point.
                double dudx = k == 0 ? u / s[0] : (u - uPrev) / ds;
                // Clamped to the range where the shape-factor fit is applied. The -0.09 test below
                // fires just before this lower limit.
                double lambda = Math.clamp(th * th / nu * dudx, -0.1, 0.25);
                h = lambda >= 0 ? 2.61 - 3.75 * lambda + 5.24 * lambda * lambda
                        : 2.088 + 0.0731 / (lambda + 0.14);
                double reX = u * s[k] / nu, reTheta = u * th / nu;
                // The Michel criterion is only tested once Re_x exceeds 10000.
                boolean michel = reX > 10000 && reTheta > 1.174 * (1 + 22400 / reX) * Math.pow(reX, 0.46);
                if (michel || lambda <= -0.09) {
                    turbulent = true;
                    transitionX = x[k];
                    // The turbulent march restarts from H = 1.4, with Y = u * theta * H1 built
                    // from the current theta.
                    h = 1.4;
                    y = u * th * h1(h);
                }
            } else if (!separated) {
                // Substeps are at most 0.002 long. For example, ds = 0.005 gives ceil(2.5) = 3
                // substeps of about 0.00167.
                int sub = Math.max(1, (int) Math.ceil(ds / 0.002));
                double hs = ds / sub;
                for (int q = 0; q < sub; q++) {
                    double u0 = uPrev + (u - uPrev) * q / sub, u1 = uPrev + (u - uPrev) * (q + 1) / sub;
                    double du = (u1 - u0) / hs;
                    double[] d1 = head(th, y, u0, du, nu);
                    // Midpoint step: the slopes at the half step drive the full step.
                    double[] mid = {th + 0.5 * hs * d1[0], y + 0.5 * hs * d1[1]};
                    double[] d2 = head(mid[0], mid[1], 0.5 * (u0 + u1), du, nu);
                    // The floors keep theta and Y positive, so y / (u * theta) stays finite.
                    th = Math.max(1e-9, th + hs * d2[0]);
                    y = Math.max(1e-12, y + hs * d2[1]);
                    h = hOf(y / (u1 * th));
                    // After separation, theta and H stay frozen unless separation lies at or
                    // beyond FREEZE_BEFORE.
                    if (h > SEPARATION_H) {
                        separated = true;
                        separationX = x[k];
                        separatedFrom = k;
                        h = SEPARATION_H;
                        break;
                    }
                }
            } else if (separationX >= FREEZE_BEFORE) {
                // Separated near the trailing edge: hold H and keep growing the momentum thickness.
                double du = (u - uPrev) / ds;
                // The max keeps theta from shrinking in accelerating flow.
                th = Math.max(th, th * (1 - (h + 2) * du / Math.max(u, 1e-6) * ds));
            }
            dstar[k] = h * th;
            sPrev = s[k];
            uPrev = u;
        }
        // Early separation reads the edge speed at the station before it; the max guards
        // separatedFrom = 0.
        double ueEnd = separated && separationX < FREEZE_BEFORE
                ? ue[Math.max(separatedFrom - 1, 0)] : ue[m - 1];
        return new Layer(s, ue, dstar, th, Math.min(h, SEPARATION_H), Math.max(ueEnd, 1e-6),
                separationX, transitionX, separatedFrom);
    }

    /**
     * Right-hand sides of Head's entrainment method: dTheta/ds and dY/ds, with
     * Y = u * theta * H1, and skin friction from a fit in the shape factor and Re_theta.
     */
    private static double[] head(double th, double y, double u, double dudx, double nu) {
        // The floor keeps h1 - 3 positive for the entrainment power law.
        double h1 = Math.max(3.32, y / (u * th));
        double hh = hOf(h1);
        // Re_theta is floored at 50 so the friction fit stays finite for thin layers.
        double reTheta = Math.max(u * th / nu, 50);
        // This is the Ludwieg-Tillmann skin-friction fit.
        double cf = 0.246 * Math.pow(10, -0.678 * hh) * Math.pow(reTheta, -0.268);
        // Momentum integral: dTheta/ds = cf/2 - (H + 2) * theta / u * du/ds.
        double dth = cf / 2 - (hh + 2) * th / u * dudx;
        double dy = u * 0.0306 * Math.pow(h1 - 3, -0.6169);
        return new double[]{dth, dy};
    }

    /** H1 = (delta - delta*) / theta from the shape factor. */
    static double h1(double h) {
        return h <= 1.6
                ? 0.8234 * Math.pow(h - 1.1, -1.287) + 3.3
                : 1.5501 * Math.pow(h - 0.6778, -3.064) + 3.3;
    }

    /** Approximate inverse of {@link #h1}; returns 3 at the lower limit of H1. */
    static double hOf(double h1) {
        // Below the fit's lower limit H1 of 3.3, H is returned as 3.
        if (h1 <= 3.3001) return 3;
        return h1 >= 5.3
                ? 0.86 * Math.pow(h1 - 3.3, -0.777) + 1.1
                : 1.1538 * Math.pow(h1 - 3.3, -0.326) + 0.6778;
    }

    /** Inviscid panel solution at one angle of attack, reusable for any Reynolds number. */
    public final class Inviscid {
        final double alpha;
        final double clInviscid;
        final double moment;
        final double cpMinUpper;
        final double cpMinLower;
        final double cpTe;
        final double[] vt;
        final int stag;

        private Inviscid(double alpha) {
            this.alpha = alpha;
            vt = tangential(alpha);
            stag = stagnation(vt);
            double fx = 0;
            double fy = 0;
            double m = 0;
            double minU = 0;
            double minL = 0;
            for (int i = 0; i < n; i++) {
                // Pressure coefficient for a unit free-stream speed.
                double cp = 1 - vt[i] * vt[i];
                // The panel normal is the panel direction rotated by +90 degrees.
                double nx = -sin[i];
                double ny = cos[i];
                fx += -cp * nx * len[i];
                fy += -cp * ny * len[i];
                // Moment about (0.25, 0).
                m += -cp * len[i] * ((xc[i] - 0.25) * ny - yc[i] * nx);
                // The first half of the panels is taken as the lower surface. Both minima start at
                // 0, so neither exceeds 0.
                if (i < n / 2) minL = Math.min(minL, cp);
                else minU = Math.min(minU, cp);
            }
            // Rotates body-axis forces to lift normal to the free stream.
            clInviscid = fy * Math.cos(alpha) - fx * Math.sin(alpha);
            moment = -m;
            cpMinUpper = minU;
            cpMinLower = minL;
            // Trailing-edge pressure is the mean of the first and last panels.
            cpTe = 0.5 * (1 - vt[0] * vt[0] + (1 - vt[n - 1] * vt[n - 1]));
        }

        public double cl() {
            return clInviscid;
        }

        public double cpMin() {
            return Math.min(cpMinUpper, cpMinLower);
        }

        public Point at(double reynolds) {
            return point(this, reynolds);
        }
    }

    /** Validated angle-only reuse API for callers that sample many Reynolds numbers. */
    public Inviscid inviscid(double alpha) {
        if (!Double.isFinite(alpha))
            throw new IllegalArgumentException("Angle must be finite");
        return new Inviscid(alpha);
    }

    public Point analyze(double alpha, double reynolds) {
        return inviscid(alpha).at(reynolds);
    }

    private Point point(Inviscid inv, double reynolds) {
        if (reynolds <= 0 || !Double.isFinite(reynolds))
            throw new IllegalArgumentException("Reynolds number must be positive");
        double alpha = inv.alpha;
        var layers = layers(inv.vt, inv.stag, reynolds);
        var upper = layers[0];
        var lower = layers[1];

        double ca = Math.cos(alpha);
        double sa = Math.sin(alpha);
        double kv = viscousFactor(airfoil.thickness(), reynolds);
        double clAttached = kv * inv.clInviscid;
        double cmAttached = kv * inv.moment;

        // Attached fraction: the smaller of the trailing-edge separation on the loaded side and
        // the leading-edge pressure-difference limit.
        boolean upperSide = inv.clInviscid >= 0;
        // Separation at x = 0.5 or earlier gives 0, and at 1 it gives 1. For example, separationX
        // = 0.8 gives 0.6.
        double fTe = Math.max(0, 1 - 2 * (1 - (upperSide ? upper.separationX() : lower.separationX())));
        // Pressure rise from the suction peak to the trailing edge on the loaded side.
        double dcp = inv.cpTe - (upperSide ? inv.cpMinUpper : inv.cpMinLower);
        double critical = criticalPressureDifference(reynolds);
        // With critical = 15, this fades from 1 at dcp = 15 to 0 at dcp = 19.5.
        double fLe = Math.clamp(1 - (dcp - critical) / (STALL_WIDTH * critical), 0, 1);
        double f = Math.min(fTe, fLe);

        double cn = clAttached * ca;
        double cc = clAttached * sa;
        // Normal and chordwise forces fade as the flow separates.
        double factor = Math.pow((1 + Math.sqrt(f)) / 2, 2);
        double cnSep = cn * factor;
        double ccSep = cc * Math.sqrt(f);

        // Separated flow keeps at least the flat-plate share of normal force.
        double plate = (1 - f) * flatPlateNormal(alpha);
        if (plate > Math.abs(cnSep))
            cnSep = Math.copySign(plate, cnSep == 0 ? alpha : cnSep);

        double cl = cnSep * ca + ccSep * sa;
        double cdPressure = Math.max(0, cnSep * sa - ccSep * ca);
        double cdFriction = squireYoung(upper) + squireYoung(lower);
        // The extra nose-down term grows as (1 - f)^2.
        double cm = cmAttached * factor - cnSep * 0.25 * (1 - f) * (1 - f);
        return new Point(alpha, cl, cdFriction + cdPressure, cm, inv.cpMin(),
                clAttached, upper.separationX(), lower.separationX(), upper.transitionX(),
                lower.transitionX(), f);
    }

    /**
     * Normal-force coefficient of a flat plate in fully separated flow; at ninety degrees it
     * reaches {@link #FLAT_PLATE_CD90}.
     */
    public static double flatPlateNormal(double alpha) {
        double s = Math.abs(Math.sin(alpha));
        // At 90 degrees s = 1, which gives 2. At 30 degrees s = 0.5, which gives 1 / 0.78, about
        // 1.28.
        return 2 * s / (0.56 + 0.44 * s);
    }

    /** Lift reduction factor for thickness and Reynolds number, kept between 0.6 and 1. */
    public static double viscousFactor(double thickness, double reynolds) {
        // At Re = 6e6, f = 1.04, so a thickness of 0.12 gives about 0.875.
        double f = 1.04 + 0.3 * Math.log10(6.0e6 / Math.clamp(reynolds, 1.0e4, 1.0e9));
        return Math.clamp(1 - thickness * f, 0.6, 1.0);
    }

    /** Critical pressure difference for leading-edge stall, scaled with Reynolds number and clamped to [4, 16]. */
    public static double criticalPressureDifference(double reynolds) {
        // For example, Re = 6e5 gives 15 * 0.1^0.1, about 11.9. Re = 1e9 would give about 25 and
        // is clamped to 16.
        return Math.clamp(PDR_AT_6E6 * Math.pow(Math.clamp(reynolds, 1.0e4, 1.0e9) / 6.0e6, PDR_EXPONENT),
                4, 16);
    }

    private static double squireYoung(Layer l) {
        // Squire-Young drag from the trailing-edge momentum thickness, edge speed and shape
        // factor.
        return 2 * l.thetaTe() * Math.pow(l.ueTe(), (l.hTe() + 5) / 2);
    }

    /**
     * First panel where the tangential speed changes from negative to non-negative; falls back
     * to the middle panel.
     */
    private int stagnation(double[] vt) {
        int best = n / 2;
        for (int i = 0; i < n - 1; i++)
            if (vt[i] < 0 && vt[i + 1] >= 0)
                return i;
        return best;
    }

    /**
     * Splits the surface at the stagnation point and marches the upper and lower boundary
     * layers outward from it.
     */
    private Layer[] layers(double[] vt, int stag, double reynolds) {
        // stagnation point interpolated linearly between the two panel centres
        double t = vt[stag] / (vt[stag] - vt[stag + 1]);
        double sStag = t * dist(stag, stag + 1);
        // The upper surface uses panels stag+1..n-1, and the lower surface uses stag down to 0.
        int nu = n - 1 - stag, nl = stag + 1;
        double[] su = new double[nu], uu = new double[nu], xu = new double[nu];
        double[] sl = new double[nl], ul = new double[nl], xl = new double[nl];
        double acc = dist(stag, stag + 1) - sStag;
        for (int k = 0; k < nu; k++) {
            int i = stag + 1 + k;
            if (k > 0) acc += dist(i - 1, i);
            // The floor keeps u / s[0] finite at the first station.
            su[k] = Math.max(acc, 1e-6);
            uu[k] = Math.max(vt[i], 1e-6);
            xu[k] = xc[i];
        }
        acc = sStag;
        for (int k = 0; k < nl; k++) {
            int i = stag - k;
            if (k > 0) acc += dist(i + 1, i);
            sl[k] = Math.max(acc, 1e-6);
            // Negated so the lower-surface speeds are positive in the marching direction.
            ul[k] = Math.max(-vt[i], 1e-6);
            xl[k] = xc[i];
        }
        return new Layer[]{layer(su, uu, xu, reynolds), layer(sl, ul, xl, reynolds)};
    }

    private double dist(int i, int j) {
        return Math.hypot(xc[i] - xc[j], yc[i] - yc[j]);
    }

    /** Inviscid lift only. */
    public double inviscidCl(double alpha) {
        return inviscid(alpha).cl();
    }

}
