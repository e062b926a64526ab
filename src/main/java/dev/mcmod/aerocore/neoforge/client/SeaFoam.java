package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.api.BowSpray;
import dev.mcmod.aerocore.api.CoastalWaves;
import dev.mcmod.aerocore.api.CompiledWaves;
import dev.mcmod.aerocore.api.LinearWave;
import dev.mcmod.aerocore.api.Whitecaps;
import dev.mcmod.aerocore.neoforge.probe.SeaSurface;
import dev.mcmod.aerocore.neoforge.probe.Wakes;
import dev.mcmod.aerocore.neoforge.probe.WaveRegion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Client-side foam coverage on wave surfaces: a grid of samples per tile
/// near the eye, set where crests break or surf runs, stamped by boat bow
/// spray and wakes, and decaying over time.
@EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
public final class SeaFoam {
  /// Tile edge in blocks.
  public static final int TILE = 16;

  /// Sample spacing in blocks.
  public static final double SPACING = 1.0;

  /// Samples per tile edge, corner to corner.
  public static final int POINTS = (int) Math.round(TILE / SPACING) + 1;

  /// Distance from the eye within which tiles are kept up to date.
  private static final double FOAM_RANGE = 40;

  /// Lowest bow crest, in meters, that throws foam.
  private static final double MIN_CREST_M = 0.03;
  /// Weakest coastal breaking fraction that counts as surf.
  private static final double MIN_SURF = 0.01;
  /// Cap on the coastal breaking fraction.
  private static final double MAX_SURF = 0.5;

  /// Ticks a patch survives without being used.
  private static final int FORGET_TICKS = 40;
  /// Ticks between rebuilds of a patch's baked data.
  private static final int REBUILD_TICKS = 20;

  private record Key(WaveRegion region, int x, int z) {
  }

  private static final class Patch {
    /// Foam coverage per sample, 0 to 1.
    final float[] foam = new float[POINTS * POINTS];
    long tick = Long.MIN_VALUE;
    long used;
    /// Tick of the last build.
    long built = Long.MIN_VALUE;
    float[] weight;
    /// Whitecap threshold factor per sample at the local wind.
    float[] threshold;
    /// Coastal envelope per sample and component, row-major in
    /// (sample, component); null away from the coast.
    float[] envRe, envIm;
    /// Surf threshold per sample in standard deviations of elevation; NaN
    /// where there is no surf, null where there is none in the whole patch.
    float[] surf;
    /// The coastal waves the envelopes were baked from.
    CoastalWaves coast;
    /// The surface mask the patch was built against, compared by identity.
    boolean[] mask;
    /// Component count at the last build.
    int components;
  }

  private static final Map<Key, Patch> PATCHES = new HashMap<>();
  /// Patch builds allowed per client tick.
  private static final int BUILDS_PER_TICK = 4;
  private static int builds;

  private record Migration(List<WaveRegion> before, List<WaveRegion> after) {
  }

  private static final Queue<Migration> MIGRATIONS = new ConcurrentLinkedQueue<>();

  /// Queues a change of the region list; applied at the next client tick.
  static void migrate(List<WaveRegion> before, List<WaveRegion> after) {
    MIGRATIONS.add(new Migration(List.copyOf(before), List.copyOf(after)));
  }

  private static void applyMigration(Migration m) {
    var next = new HashMap<Key, Patch>();
    for (var e : PATCHES.entrySet()) {
      var key = e.getKey();
      var kept = m.after().indexOf(key.region());
      if (kept >= 0) {
        // Region still present: rekey to its new instance.
        next.put(new Key(m.after().get(kept), key.x(), key.z()), e.getValue());
        continue;
      }
      for (var n : m.after()) {
        if (m.before().contains(n)
            || Math.abs(n.stillWaterY() - key.region().stillWaterY()) > 0.01) {
          continue;
        }
        var dx = Math.max(0.0, Math.max(key.x() - n.centerX(),
            n.centerX() - key.x() - TILE));
        var dz = Math.max(0.0, Math.max(key.z() - n.centerZ(),
            n.centerZ() - key.z() - TILE));
        if (!(Math.hypot(dx, dz) >= n.radiusM())) {
          next.putIfAbsent(new Key(n, key.x(), key.z()), e.getValue());
          break;
        }
      }
    }
    PATCHES.clear();
    PATCHES.putAll(next);
  }

  /// Per region: acceleration deviation of its waves and their significant height.
  private static final Map<WaveRegion, double[]> THRESHOLDS = new ConcurrentHashMap<>();
  /// Scratch phase buffers, grown as needed.
  private static double[] cos = new double[0], sin = new double[0];

  private SeaFoam() {
  }

  /// Foam samples of the region's tile at (tx, tz), or null if there is none.
  public static float[] patch(WaveRegion region, int tx, int tz) {
    var p = PATCHES.get(new Key(region, tx, tz));
    return p == null ? null : p.foam;
  }

  /// Acceleration deviation of the region's waves and their significant
  /// height (from the sea state, or 4√m₀), cached per region.
  private static double[] statistics(WaveRegion region) {
    return THRESHOLDS.computeIfAbsent(region, r -> {
      // No waves: nothing to measure.
      if (r.waves().isEmpty()) {
        return new double[]{0.0, 0.0};
      }
      var m0 = 0.0;
      for (var w : r.waves().components()) {
        m0 += 0.5 * w.amplitudeM() * w.amplitudeM();
      }
      return new double[]{
        new CompiledWaves(r.waves()).accelerationDeviation(),
        r.sea() != null ? r.sea().significantHeightM() : 4.0 * Math.sqrt(m0),
      };
    });
  }

  /// Wind speed driving whitecaps at a point: the region's mean wind,
  /// weighted and sheltered, or the local mean wind when the region is calm.
  static double whitecapWind(WaveRegion region, ClientLevel level, double x, double z) {
    if (!region.wind().calm()) {
      return region.wind().mean(level) * region.weight(x, z) * region.shelter(x, z);
    }
    return region.meanWind(level, x, z).length();
  }

  /// Expected foam coverage at a point: whitecap coverage or coastal surf,
  /// whichever is larger.
  static double meanFoam(
      WaveRegion region, double x, double z, double whitecapWind) {
    if (region.waves().isEmpty() || region.weight(x, z) <= 0.0) {
      return 0.0;
    }
    var surf = 0.0;
    var coast = region.coast();
    if (coast != null) {
      var b = Math.min(coast.breaking(x, z), MAX_SURF);
      if (b > MIN_SURF) {
        surf = b;
      }
    }
    return Math.max(Whitecaps.coverage(Math.max(whitecapWind, 0.0)), surf);
  }

  /// Updates the patches near the eye, stamps boat foam and forgets unused
  /// patches.
  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    var minecraft = Minecraft.getInstance();
    var level = minecraft.level;
    if (level == null) {
      PATCHES.clear();
      THRESHOLDS.clear();
      MIGRATIONS.clear();
      return;
    }
    Migration m;
    while ((m = MIGRATIONS.poll()) != null) {
      applyMigration(m);
    }
    // Drained before the pause check so migrations do not pile up while paused.
    if (minecraft.isPaused()) {
      return;
    }
    builds = BUILDS_PER_TICK;
    var regions = ClientWaveRegions.current();
    if (regions.isEmpty()) {
      PATCHES.clear();
      THRESHOLDS.clear();
      return;
    }
    // Drop statistics of regions no longer present.
    THRESHOLDS.keySet().retainAll(regions);
    var eye = minecraft.gameRenderer.getMainCamera().getPosition();
    var tick = level.getGameTime();
    var t = SeaSurface.time(level);
    for (var region : regions) {
      var r = region.radiusM();
      var x0 = Math.floorDiv(Mth.floor(Math.max(region.centerX() - r,
          eye.x - FOAM_RANGE)), TILE) * TILE;
      var z0 = Math.floorDiv(Mth.floor(Math.max(region.centerZ() - r,
          eye.z - FOAM_RANGE)), TILE) * TILE;
      var x1 = Mth.floor(Math.min(region.centerX() + r, eye.x + FOAM_RANGE));
      var z1 = Mth.floor(Math.min(region.centerZ() + r, eye.z + FOAM_RANGE));
      for (var tx = x0; tx <= x1; tx += TILE) {
        for (var tz = z0; tz <= z1; tz += TILE) {
          var p = PATCHES.computeIfAbsent(new Key(region, tx, tz), k -> new Patch());
          update(p, region, level, tx, tz, t, tick);
        }
      }
    }
    // Boats stamp bow spray and wakes into existing patches.
    for (var moving : Wakes.moving(level)) {
      boat(regions, moving, tick);
    }
    var it = PATCHES.values().iterator();
    while (it.hasNext()) {
      if (tick - it.next().used > FORGET_TICKS) {
        it.remove();
      }
    }
  }

  private static void update(
      Patch p,
      WaveRegion region,
      ClientLevel level,
      int tx, int tz,
      double t, long tick) {
    p.used = tick;
    if (p.tick == tick) {
      return;
    }
    // Existing patches update on alternate ticks, checkerboarded by tile.
    if (p.tick != Long.MIN_VALUE && (Math.floorDiv(tx, TILE)
        + Math.floorDiv(tz, TILE) + tick & 1L) != 0L) {
      return;
    }
    var dt = p.tick == Long.MIN_VALUE ? 0.0 : (tick - p.tick) * 0.05;
    p.tick = tick;
    var decay = (float) Math.exp(-dt / 3.5);
    for (var i = 0; i < p.foam.length; i++) {
      p.foam[i] *= decay;
    }
    var deviation = statistics(region)[0] * region.scale();
    var waves = region.compiled();
    var mask = WaveSurfaceRenderer.surfaceMask(region, tx, tz);
    if (waves.isEmpty() || mask == null) {
      return;
    }
    var coast = region.coast();
    if (p.weight == null || p.coast != coast || p.mask != mask
        || p.components != waves.size() || tick - p.built >= REBUILD_TICKS) {
      if (builds > 0) {
        builds--;
        build(p, region, level, waves, coast, mask, tx, tz, tick);
      } else if (p.weight == null || p.components != waves.size()) {
        // No usable bake yet: wait. A stale one is still used.
        return;
      }
    }
    // Nothing can break here.
    if (!(deviation > 0.0) && p.surf == null) {
      return;
    }
    var n = waves.size();
    var count = POINTS * POINTS * n;
    if (cos.length < count) {
      cos = new double[count];
      sin = new double[count];
    }
    waves.gridPhases(tx, tz, SPACING, SPACING, POINTS, POINTS, t, cos, sin);
    for (var q = 0; q < POINTS * POINTS; q++) {
      var w = p.weight[q];
      if (w == 0.0) {
        continue;
      }
      var o = q * n;
      if (p.envRe != null) {
        for (var c = 0; c < n; c++) {
          var mr = p.envRe[o + c];
          var mi = p.envIm[o + c];
          var re = cos[o + c];
          var im = sin[o + c];
          // Apply the coastal envelope to each phase.
          cos[o + c] = mr * re - mi * im;
          sin[o + c] = mr * im + mi * re;
        }
      }
      var threshold = deviation * p.threshold[q];
      // Whitecap: downward acceleration beyond the local threshold.
      if (deviation > 0.0 && Double.isFinite(threshold)
          && w * waves.verticalAcceleration(cos, o) < -threshold) {
        p.foam[q] = 1.0f;
        continue;
      }
      // Surf: elevation above the breaking quantile.
      if (p.surf != null && !Float.isNaN(p.surf[q])) {
        var sigma = w * Math.sqrt(waves.variance(cos, sin, o));
        if (sigma > 0.0 && w * waves.elevation(cos, o) > sigma * p.surf[q]) {
          p.foam[q] = 1.0f;
        }
      }
    }
  }

  /// Bakes a patch's per-sample weight, whitecap threshold, coastal
  /// envelopes and surf thresholds.
  private static void build(
      Patch p, WaveRegion region, ClientLevel level, CompiledWaves waves,
      CoastalWaves coast, boolean[] mask, int tx, int tz, long tick) {
    var n = waves.size();
    var points = POINTS * POINTS;
    p.components = n;
    // Envelopes only where the coast changes the waves inside this tile.
    var coastal = coast != null && coast.components() == n
        && coast.changedIn(tx, tz, tx + TILE, tz + TILE);
    p.weight = new float[points];
    p.threshold = new float[points];
    p.envRe = coastal ? new float[points * n] : null;
    p.envIm = coastal ? new float[points * n] : null;
    p.surf = null;
    var re = new double[n];
    var im = new double[n];
    for (var i = 0; i < POINTS; i++) {
      for (var k = 0; k < POINTS; k++) {
        var q = i * POINTS + k;
        var x = tx + i * SPACING;
        var z = tz + k * SPACING;
        var cell = mask[Math.min(i, TILE - 1) * TILE + Math.min(k, TILE - 1)];
        if (!cell) {
          continue;
        }
        p.weight[q] = (float) region.weight(x, z);
        p.threshold[q] = (float) Whitecaps.thresholdAtWind(1.0, whitecapWind(region, level, x, z));
        if (!coastal) {
          continue;
        }
        coast.envelopes(x, z, re, im, null, null, null, null);
        for (var c = 0; c < n; c++) {
          p.envRe[q * n + c] = (float) re[c];
          p.envIm[q * n + c] = (float) im[c];
        }
        var b = Math.min(coast.breaking(x, z), MAX_SURF);
        if (!(b > MIN_SURF)) {
          continue;
        }
        if (p.surf == null) {
          p.surf = new float[points];
          Arrays.fill(p.surf, Float.NaN);
        }
        p.surf[q] = (float) Whitecaps.inverseNormal(1.0 - b);
      }
    }
    p.coast = coast;
    p.mask = mask;
    p.built = tick;
  }

  /// Step along the wake, in blocks.
  private static final double FLECK = 1.0;

  /// Stamps breaking bow crests on both sides of a moving boat and white
  /// water along the stretch it covered this tick.
  private static void boat(List<WaveRegion> regions, Wakes.Moving m, long tick) {
    var bow = m.design().bow(m.speed());
    var spray = bow.spray();
    var fx = m.dirX();
    var fz = m.dirZ();
    var lx = -fz;
    var lz = fx;
    if (spray.breaking() && spray.crestHeightM() >= MIN_CREST_M) {
      var radius = Math.max(1.0, 2 * spray.crestHeightM());
      var share = Math.min(1.0, spray.crestHeightM() / radius);
      for (var side = -1; side <= 1; side += 2) {
        var off = bow.halfWidthM() + spray.crestHeightM();
        stamp(regions, m, tick,
            m.originX() + fx * (bow.forwardM() - radius) + lx * side * off,
            m.originZ() + fz * (bow.forwardM() - radius) + lz * side * off,
            radius, share);
      }
    }
    var width = m.design().whiteWaterWidth(m.speed());
    if (width > 0.0) {
      var travel = m.speed() * 0.05;
      for (var d = 0.0; d <= travel; d += FLECK) {
        stamp(regions, m, tick,
            m.originX() - fx * d, m.originZ() - fz * d, width / 2, 1.0);
      }
    }
  }

  /// Raises foam to at least `share` within a disc around (x, z).
  private static void stamp(
      List<WaveRegion> regions, Wakes.Moving m, long tick,
      double x, double z, double radius, double share) {
    for (var dx = -radius; dx <= radius; dx += SPACING) {
      for (var dz = -radius; dz <= radius; dz += SPACING) {
        if (dx * dx + dz * dz > radius * radius) {
          continue;
        }
        var px = x + dx;
        var pz = z + dz;
        // Only the water surface the boat floats on.
        var region = SeaSurface.regionAt(regions, px, pz);
        if (region == null || !region.ownsSurface(m.stillY())) {
          continue;
        }
        var tx = Math.floorDiv(Mth.floor(px), TILE) * TILE;
        var tz = Math.floorDiv(Mth.floor(pz), TILE) * TILE;
        var p = PATCHES.get(new Key(region, tx, tz));
        if (p == null) {
          continue;
        }
        var i = (int) Math.round((px - tx) / SPACING);
        var k = (int) Math.round((pz - tz) / SPACING);
        if (i >= 0 && i < POINTS && k >= 0 && k < POINTS) {
          p.foam[i * POINTS + k] = Math.max(p.foam[i * POINTS + k], (float) share);
        }
      }
    }
  }
}
