package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.CompiledWaves;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.WaveField;
import dev.mcmod.aerocore.neoforge.MinecraftUnits;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

/**
 * Samples the water around a spherical body: wet fraction, mean current, wet and pressure
 * centroids and mean wave acceleration, over a 7x7 grid of vertical columns through the sphere.
 * Open water surfaces may carry waves, wakes and wind drift.
 */
public final class WorldWaterSampler {

    /** One sampling: wet fraction, mean current, centroids and mean acceleration. */
    public record Contact(
        double fraction,
        Vec3d currentMps,
        Vec3d wetCentroidOffset,
        double pressureFraction,
        Vec3d pressureCentroidOffset,
        Vec3d accelerationMps2
    ) {}

    /**
     * open means the block has no collision shape. surfaceY is the cell's y plus its fluid height.
     */
    private record WaterCell(boolean water, boolean open, double surfaceY, Vec3d flow) {}
    /**
     * Unloaded positions read as SOLID: no water and not open, so they end a water stack and cap
     * it as a closed surface.
     */
    private static final WaterCell SOLID = new WaterCell(false, false, Double.NEGATIVE_INFINITY, Vec3d.ZERO);
    private static final WaterCell AIR = new WaterCell(false, true, Double.NEGATIVE_INFINITY, Vec3d.ZERO);
    /** Sample columns across the footprint of the equatorial disc. */
    private static final int COLUMNS = 7;
    /** Extra cells searched up for the top of a water stack. */
    private static final int SURFACE_SEARCH = 16;
    /** Scale from vanilla flow vectors to metres per second. */
    public static final double VANILLA_FLOW_MPS = 1.1200000000000003;

    private final ServerLevel level;
    /**
     * Entries are never evicted, so a sampler keeps the world as it first read each position.
     */
    private final Map<BlockPos, WaterCell> cells = new HashMap<>();
    /** Last compiled wave field, reused while the caller passes the same instance. */
    private WaveField compiledField = WaveField.NONE;
    private CompiledWaves compiled = CompiledWaves.NONE;
    /** Grid-phase scratch, grown to 49 grid points per wave component. */
    private double[] cos = new double[0];
    private double[] sin = new double[0];
    private final double[] kinematics = new double[6];
    /**
     * The eight slots follow the layout read at the segment call in sample.
     */
    private final double[] segment = new double[8];
    /** The three wake channels of the per-column query, reused across the hot loops. */
    private final double[] wake = new double[3];
    /** Second-order outputs [crest excess, x slope term, z slope term], reused per cell. */
    private final double[] second = new double[3];
    /** Entity whose own wake is ignored, -1 for none. */
    private int ownWake = -1;
    /** Region whose wind drifts the surfaces it owns, or null. */
    private WaveRegion drift;

    public WorldWaterSampler(ServerLevel level) {
        this.level = level;
    }

    /** Exclude one entity's own wake from the samples. */
    public WorldWaterSampler excludingWakeOf(int entityId) {
        ownWake = entityId;
        return this;
    }

    /** Bind a region whose wind drifts the open surfaces it owns; calm or null unbinds. */
    public WorldWaterSampler drifting(WaveRegion region) {
        // A calm region drifts nothing, so it is stored as unbound.
        drift = region == null || region.wind().calm() ? null : region;
        return this;
    }

    /** This column's wake channels; cleared when no ring applies. */
    private void wakeAt(double still, double x, double z) {
        // Channels are zeroed first, so any channel Wakes.sample leaves untouched reads as no
        // wake.
        wake[0] = 0.0;
        wake[1] = 0.0;
        wake[2] = 0.0;
        Wakes.sample(level, still, x, z, ownWake, wake);
    }

    /** Samples without waves. */
    public Contact sample(Vec3d center, double radiusM) {
        return sample(center, radiusM, WaveField.NONE, 0.0);
    }

    /** Samples with a wave field that moves every open column. */
    public Contact sample(Vec3d center, double radiusM, WaveField waves, double timeSeconds) {
        // NaN as the plane means no plane filter is applied.
        return sample(center, radiusM, waves, Double.NaN, timeSeconds);
    }

    /**
     * Samples with a wave field that only moves open columns whose still level is within 0.01 of
     * {@code wavePlaneY}; NaN lets every open column move.
     */
    public Contact sample(Vec3d center, double radiusM, WaveField waves, double wavePlaneY, double timeSeconds) {
        Objects.requireNonNull(waves, "waves");
        return sample(center, radiusM, compile(waves), wavePlaneY, timeSeconds);
    }

    /** Same sampling with the field already compiled. */
    public Contact sample(
        Vec3d center,
        double radiusM,
        CompiledWaves fast,
        double wavePlaneY,
        double timeSeconds
    ) {
        // NaN and infinities fail the isFinite test, so only finite radii up to 10 m pass.
        if (!Double.isFinite(radiusM) || radiusM <= 0.0 || radiusM > 10.0) {
            throw new IllegalArgumentException("Water sampler radius must be in (0, 10] m");
        }
        Objects.requireNonNull(fast, "waves");
        if (!Double.isFinite(timeSeconds)) {
            throw new IllegalArgumentException("Time must be finite");
        }
        ensurePhases(fast.size());
        // Columns are scanned a wave amplitude beyond the body in both directions.
        double reach = fast.maxAmplitude();
        double wetArea = 0.0;
        double totalArea = 0.0;
        double pressureArea = 0.0;
        Vec3d currentIntegral = Vec3d.ZERO;
        Vec3d localAccelerationIntegral = Vec3d.ZERO;
        Vec3d wetCentroid = Vec3d.ZERO;
        Vec3d pressureCentroid = Vec3d.ZERO;
        // For example, a radius of 1.75 gives a step of 0.5, with column centres at -1.5, -1.0 …
        // 1.5.
        double step = 2.0 * radiusM / COLUMNS;
        // Phases for the whole grid are filled once, on the first wave-driven column.
        boolean phased = false;
        double correction = 0.0;
        int fits = fast.size();

        for (int ix = 0; ix < COLUMNS; ix++) {
            double x = -radiusM + (ix + 0.5) * step;
            for (int iz = 0; iz < COLUMNS; iz++) {
                double z = -radiusM + (iz + 0.5) * step;
                double inside = radiusM * radiusM - x * x - z * z;
                // The 12 grid points near the corners fall outside the disc, leaving 37 columns.
                // The centre column always lies inside, so totalArea > 0.
                if (inside <= 0.0) {
                    continue;
                }
                double half = Math.sqrt(inside);
                // Columns share one footprint, so each is weighted by its vertical chord length
                // alone.
                double area = 2.0 * half;
                totalArea += area;
                double bottom = center.y() - half;
                double top = center.y() + half;
                double wx = center.x() + x;
                double wz = center.z() + z;
                int cx = Mth.floor(wx);
                int cz = Mth.floor(wz);
                int startY = Mth.floor(bottom - reach);
                int endY = Mth.floor(top + reach);
                for (int y = startY; y <= endY; y++) {
                    if (!cell(cx, y, cz).water()) {
                        continue;
                    }
                    // The stack is walked up to its top. The outer y then resumes above it, so
                    // each stack is handled once.
                    int layerBottom = y;
                    // The walk can go up to SURFACE_SEARCH cells past endY to find the top of a
                    // deep stack.
                    while (y < endY + SURFACE_SEARCH && cell(cx, y + 1, cz).water()) {
                        y++;
                    }
                    WaterCell surface = cell(cx, y + 1, cz);
                    double still = cell(cx, y, cz).surfaceY();
                    // The surface is exposed only when the cell above is neither water nor solid.
                    boolean exposed = !surface.water() && surface.open();
                    boolean waved = !fast.isEmpty()
                        && exposed
                        && (Double.isNaN(wavePlaneY) || Math.abs(still - wavePlaneY) <= 0.01);
                    // Wakes only ride on an open surface.
                    if (exposed) {
                        wakeAt(still, wx, wz);
                    } else {
                        // This method reads only the elevation channel, so only that one is
                        // cleared.
                        wake[0] = 0.0;
                    }
                    double wakeElevation = wake[0];
                    // Grid phases are computed lazily, so a sample with no waved column skips the
                    // cost.
                    if (waved && !phased) {
                        double first = -radiusM + 0.5 * step;
                        fast.gridPhases(center.x() + first, center.z() + first, step, step, COLUMNS, COLUMNS, timeSeconds, cos, sin);
                        correction = fast.correctionHeight(cos, sin, 24 * fits);
                        phased = true;
                    }
                    int cellIndex = ix * COLUMNS + iz;
                    // Each grid point owns a run of fits consecutive phase entries, in row-major
                    // order.
                    int phaseOffset = cellIndex * fits;
                    if (waved) {
                        second[0] = fast.cheapSecondOrderHeight(sin, phaseOffset) + correction;
                    }
                    // Wake elevation is added whether or not the surface is waved.
                    double height = waved ? still + fast.elevation(cos, phaseOffset) + second[0] : still;
                    height += wakeElevation;
                    // Wind drift applies to open surfaces owned by the drift region.
                    boolean driven = exposed && drift != null && drift.ownsSurface(still);
                    double low = Math.max(bottom, layerBottom);
                    // The wet interval is the sphere's chord clipped to the layer bottom and to
                    // the moving surface.
                    double high = Math.min(top, height);
                    for (int y0 = layerBottom; y0 <= y && high > low; y0++) {
                        double a = Math.max(low, y0);
                        // Only the top cell uses high directly, so a crest above y + 1 extends
                        // that top slab. Lower cells stop at their block top.
                        double b = y0 == y ? high : Math.min(high, y0 + 1);
                        double dz = b - a;
                        // A slab that lies wholly outside the chord adds nothing.
                        if (dz <= 0.0) {
                            continue;
                        }
                        Vec3d point = new Vec3d(x, (a + b) / 2.0 - center.y(), z);
                        double weight = dz;
                        Vec3d current = cell(cx, y0, cz).flow();
                        if (driven) {
                            current = current.add(
                                drift.windDrift(level, wx, wz, height - (a + b) / 2.0));
                        }
                        double pressureWeight = weight;
                        if (waved) {
                            fast.segment(cos, sin, phaseOffset, a - still, b - still, segment);
                            // segment: [hPos, hNeg, dx, dy, dz, ax, ay, az]
                            current = current.add(new Vec3d(segment[2], segment[3], segment[4]));
                            localAccelerationIntegral = localAccelerationIntegral.add(
                                new Vec3d(segment[5], segment[6], segment[7]).scale(weight)
                            );
                            // Once the slab reaches the surface, the upper term is dropped.
                            double upper = b >= height ? 0.0 : segment[1] + wakeElevation - (b - still);
                            pressureWeight = segment[0] + wakeElevation - (a - still) - upper;
                        }
                        wetArea += weight;
                        pressureArea += pressureWeight;
                        currentIntegral = currentIntegral.add(current.scale(weight));
                        wetCentroid = wetCentroid.add(point.scale(weight));
                        pressureCentroid = pressureCentroid.add(point.scale(pressureWeight));
                    }
                }
            }
        }

        // The fraction is clamped to [0, 1], but pressureFraction below is not.
        double fraction = Math.clamp(wetArea / totalArea, 0.0, 1.0);
        Vec3d wetMean = wetArea == 0.0 ? Vec3d.ZERO : wetCentroid.scale(1.0 / wetArea);
        return new Contact(
            fraction,
            wetArea == 0.0 ? Vec3d.ZERO : currentIntegral.scale(1.0 / wetArea),
            wetMean,
            pressureArea / totalArea,
            pressureArea > 0.0 ? pressureCentroid.scale(1.0 / pressureArea) : wetMean,
            wetArea == 0.0 ? Vec3d.ZERO : localAccelerationIntegral.scale(1.0 / wetArea)
        );
    }

    /** Compile once per distinct field instance. */
    private CompiledWaves compile(WaveField waves) {
        // The cache is matched by identity: an equal but distinct field is compiled again.
        if (waves != compiledField) {
            compiledField = waves;
            compiled = new CompiledWaves(waves);
        }
        return compiled;
    }

    private void ensurePhases(int fits) {
        if (cos.length < 49 * fits) {
            cos = new double[49 * fits];
            sin = new double[49 * fits];
        }
    }

    /**
     * The water surface state above one point: surface height and slope, the still-water level,
     * the mean wavenumber, current and acceleration. {@link #NONE} when no surface is found.
     */
    public record Column(
        double surfaceY,
        Vec3d slope,
        double stillY,
        double decayWavenumber,
        Vec3d currentMps,
        Vec3d accelerationMps2
    ) {
        public static final Column NONE =
            new Column(Double.NaN, Vec3d.ZERO, Double.NaN, 0.0, Vec3d.ZERO, Vec3d.ZERO);
    }

    /** Uncompiled convenience of {@link #column(Vec3d, CompiledWaves, double, double)}. */
    public Column column(Vec3d anchor, WaveField waves, double wavePlaneY, double timeSeconds) {
        // An empty field returns without compiling, so the cached compiled field is kept.
        return column(anchor, waves.isEmpty() ? CompiledWaves.NONE : compile(waves), wavePlaneY, timeSeconds);
    }

    /**
     * The surface column near a point, searched from three blocks above to eight below it.
     * Without waves on that surface the still level plus wake is returned.
     */
    public Column column(Vec3d anchor, CompiledWaves waves, double wavePlaneY, double timeSeconds) {
        int x = Mth.floor(anchor.x());
        int z = Mth.floor(anchor.z());
        int startY = Mth.floor(anchor.y());
        // The scan runs downward, so the highest surface in the window wins. Unlike stillSurface,
        // this surface need not be open.
        for (int y = startY + 3; y >= startY - 8; y--) {
            if (cell(x, y, z).water() && !cell(x, y + 1, z).water()) {
                double stillY = cell(x, y, z).surfaceY();
                WaterCell open = cell(x, y + 1, z);
                boolean waved = !waves.isEmpty()
                    && open.open()
                    && (Double.isNaN(wavePlaneY) || Math.abs(stillY - wavePlaneY) <= 0.01);
                // Current at the point's height, clamped to 64 blocks below the surface.
                int currentY = Math.clamp(startY, y - 64, y);
                // If the chosen cell is not water, the surface cell's flow is used instead.
                Vec3d current = cell(x, currentY, z).water() ? cell(x, currentY, z).flow() : cell(x, y, z).flow();
                // Wakes only ride on an open surface.
                if (open.open()) {
                    wakeAt(stillY, anchor.x(), anchor.z());
                } else {
                    wake[0] = 0.0;
                    wake[1] = 0.0;
                    wake[2] = 0.0;
                }
                Vec3d wakeSlope = new Vec3d(wake[1], 0.0, wake[2]);
                if (open.open() && drift != null && drift.ownsSurface(stillY)) {
                    current = current.add(
                        drift.windDrift(level, anchor.x(), anchor.z(), stillY - anchor.y()));
                }
                if (!waved) {
                    // Without waves, stillY is NaN and the wavenumber and acceleration are zero.
                    // Only the wake moves the surface.
                    return new Column(stillY + wake[0], wakeSlope, Double.NaN, 0.0, current, Vec3d.ZERO);
                }
                ensurePhases(waves.size());
                waves.phases(anchor.x(), anchor.z(), timeSeconds, cos, sin);
                // The depth argument is the anchor's offset from still water, which is negative
                // when submerged.
                waves.kinematics(cos, sin, anchor.y() - stillY, kinematics);
                double[] slope = waves.slope(sin);
                waves.secondOrder(cos, sin, 0, second);
                double surfaceY = stillY + waves.elevation(cos) + second[0] + wake[0];
                Vec3d slopeXZ = new Vec3d(slope[0] + second[1], 0.0, slope[1] + second[2]).add(wakeSlope);
                return new Column(
                    surfaceY,
                    slopeXZ,
                    stillY,
                    waves.meanWavenumber(),
                    current.add(new Vec3d(kinematics[0], kinematics[1], kinematics[2])),
                    new Vec3d(kinematics[3], kinematics[4], kinematics[5])
                );
            }
        }
        return Column.NONE;
    }

    /** The still-water level of the open surface near a position, or NaN. */
    public double stillSurface(BlockPos anchor) {
        for (int y = anchor.getY() + 3; y >= anchor.getY() - 8; y--) {
            WaterCell cell = cell(anchor.getX(), y, anchor.getZ());
            WaterCell above = cell(anchor.getX(), y + 1, anchor.getZ());
            if (cell.water() && !above.water() && above.open()) {
                return cell.surfaceY();
            }
        }
        return Double.NaN;
    }

    /**
     * Depth of the water continuously connected below a surface level; infinite when it runs
     * deeper than 64 blocks.
     */
    public double depthBelow(BlockPos column, double surfaceY) {
        // The epsilon keeps a surface that lies exactly on a block edge in the block below it. For
        // example, 64.0 and 63.875 both start at y = 63.
        int surface = Mth.floor(surfaceY - 1.0e-6);
        // At most 64 cells are checked, so the cost stays bounded.
        for (int y = surface; y > surface - 64; y--) {
            if (!cell(column.getX(), y, column.getZ()).water()) {
                // Depth is measured to the top of the first non-water cell. For example, surface
                // 63.875 with water down to y = 60 gives 3.875.
                return surfaceY - (y + 1);
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Cached classification of one block position. */
    private WaterCell cell(int x, int y, int z) {
        return cells.computeIfAbsent(new BlockPos(x, y, z), this::read);
    }

    private WaterCell read(BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return SOLID;
        }
        // A waterlogged block with a collision shape counts as water but is not open.
        boolean open = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        FluidState fluid = level.getFluidState(pos);
        // Other fluids are classified like dry blocks.
        if (!fluid.is(FluidTags.WATER)) {
            return open ? AIR : SOLID;
        }
        return new WaterCell(
            true,
            open,
            pos.getY() + fluid.getHeight(level, pos),
            MinecraftUnits.fromMinecraft(fluid.getFlow(level, pos)).scale(VANILLA_FLOW_MPS)
        );
    }
}
