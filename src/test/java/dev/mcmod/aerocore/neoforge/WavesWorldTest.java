package dev.mcmod.aerocore.neoforge;

import static dev.mcmod.aerocore.neoforge.ConsoleServerTest.numbers;
import static dev.mcmod.aerocore.neoforge.ConsoleServerTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcmod.aerocore.api.SurfaceWind;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.probe.PhysicsProbe;
import dev.mcmod.aerocore.neoforge.probe.RowingBoats;
import dev.mcmod.aerocore.neoforge.probe.VanillaWater;
import dev.mcmod.aerocore.neoforge.probe.Wakes;
import dev.mcmod.aerocore.neoforge.probe.WaveNetwork;
import dev.mcmod.aerocore.neoforge.probe.WaveRegion;
import dev.mcmod.aerocore.neoforge.probe.WaveRegions;
import dev.mcmod.aerocore.neoforge.probe.WorldWaterSampler;
import dev.mcmod.aerocore.neoforge.probe.WorldWind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The wave and wind jobs, and the server side of the client's sea, fog and spray, run through the start over the sea. */
class WavesWorldTest {
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        level = ConsoleServerTest.server().overworld();
        // The first player in the overworld is the one the console lines move.
        player = level.players().get(0);
    }

    /** Each job starts over open sea, 100 blocks out, with no regions, no wind, clear skies and no natural seas. */
    @BeforeEach
    void toSea() {
        // Runs before every test, so no region, wind or weather from another job stays in place.
        run("/aerocore waves natural off", "/aerocore waves clear", "/aerocore wind set 0 0", "/weather clear", "/tp 100 63 0.5");
    }

    /** Back on land at the start, with the world's defaults. */
    @AfterEach
    void toLand() {
        // Returns the world to its defaults for the other test classes.
        run("/tp -8.5 63 0.5", "/aerocore waves clear", "/aerocore waves natural on", "/aerocore wind natural", "/weather clear");
    }

    private static List<WaveRegion> regions() {
        return WaveRegions.of(level).regions();
    }

    @Test
    void wavesPlacesListsEditsSurveysAndRemovesEachKind() {
        // k = 2π/20 = 0.314, kh = 4.36, ω² = 9.80665 · 0.314 · tanh 4.36 = 3.080, ω = 1.755 rad/s,
        // giving T = 3.58 s.
        List<String> out = run("/aerocore waves 0.5 20 0 32");
        // Airy dispersion at the surveyed depth: ω² = g k tanh(k h), h = 13.89 m, L = 20 m → T = 3.579 s.
        assertTrue(out.get(0).startsWith("Region 1 at (100.00, 0.50), radius 32.00 m, taper 8.00 m: amplitude 0.50 m, wavelength 20.00 m, period 3.58 s"), out.get(0));
        // Wind 10 m/s with the open sea upwind: the fully developed Pierson-Moskowitz sea, Hs = 0.2092 (1.05 U)² / g = 2.35 m, Tp = 7.67 s.
        out = run("/aerocore waves windsea 10 180");
        assertTrue(out.get(0).contains("open water unlimited: significant height 2.35 m, peak period 7.67 s"), out.get(0));
        // The wind sea took the place of the regular wave, since the two overlap.
        assertEquals(1, regions().size(), "the wind sea replaced the wave it overlaps");
        out = run("/aerocore waves wind 8 45", "/aerocore waves wind weather 90", "/aerocore waves survey", "/aerocore waves info");
        assertEquals(List.of("Wind set to 8.00 m/s, direction 45.00°", "Wind by weather set to 5.00, 10.00 and 15.00 m/s, direction 90.00°; now 5.00 m/s",
                "Surveyed 65 × 66 nodes, spacing 2.00 m, 0 on land"), out.subList(0, 3));
        assertTrue(out.get(3).contains("\nWind by weather: 5.00 m/s clear, 10.00 m/s rain, 15.00 m/s thunder, now 5.00 m/s, direction 90.00°; "), out.get(3));
        // The regions reach the player through wave_regions, encoded and decoded by its codec.
        var synced = (WaveNetwork.RegionsPayload) player.received.get(WaveNetwork.RegionsPayload.TYPE.id());
        // Clear weather gives the 5 m/s base.
        assertEquals(5.0, synced.regions().get(0).wind().speedMps());
        assertEquals(2.35, synced.regions().get(0).sea().significantHeightM(), 0.005);
        // The regions are saved data of the dimension: they come back from the saved tag.
        level.getDataStorage().save();
        level.getDataStorage().unload();
        // Unloading forces a reload from the saved tag. 64 m is the wind sea's radius.
        assertEquals(64.0, regions().get(0).radiusM());
        out = run("/aerocore waves survey clear", "/aerocore waves off", "/tp 300 63 0.5", "/aerocore waves sea 1 6 0", "/tp 500 63 0.5",
                "/aerocore waves calm 8", "/aerocore waves info", "/aerocore waves clear", "/aerocore waves info");
        assertEquals(List.of("Survey cleared", "Removed wave regions: 1"), out.subList(0, 2));
        assertTrue(out.get(6).startsWith("Region 1 at (300.00, 0.50), radius 64.00 m, taper 8.00 m: sea of significant height 1.00 m, peak period 6.00 s"), out.get(6));
        assertTrue(out.get(7).startsWith("Region 2 at (500.00, 0.50), radius 8.00 m: calm"), out.get(7));
        // The clear removes the two regions placed after the earlier "waves off".
        assertEquals(List.of("Removed wave regions: 2", "There are no wave regions"), out.subList(8, 10));
    }

    @Test
    void eachWavesErrorPrintsItsMessage() {
        // No region exists at x = 100 after the setup before each test.
        assertEquals(List.of("No wave region here", "No wave region here", "Removed wave regions: 0"),
                run("/aerocore waves wind 5 0", "/aerocore waves survey", "/aerocore waves off"));
        // Deeper than the breaking limit allows: Hs ≤ 0.78 h / 1.86 = 5.82 m at h = 13.89 m.
        assertEquals(List.of("That wind sea is too high for this water (5.82)"), run("/aerocore waves windsea 20 180"));
        // Amplitude 2 m is a height of 4 m on a 2 m wavelength, so H/L = 2.
        assertEquals(List.of("Invalid waves: Wave too steep for linear theory: H/L must be <= 0.1"), run("/aerocore waves 2 2 0"));
        assertTrue(regions().isEmpty(), "a rejected region registers nothing");
        // Sixteen calm regions of radius 4 m, centres 10 m apart, so none overlap. Sixteen is the
        // cap.
        for (int i = 0; i < 16; i++) run("/tp " + (100 + 10 * i) + " 63 0.5", "/aerocore waves calm 4");
        assertEquals(List.of("Too many wave regions in this level"), run("/tp 300 63 0.5", "/aerocore waves calm 4").subList(1, 2));
        // The start lies on land, where both placements fail.
        assertEquals(List.of("There is no water here", "There is no water here"),
                run("/tp -8.5 63 0.5", "/aerocore waves 1 20 0", "/aerocore waves windsea 10 0").subList(1, 3));
    }

    @Test
    void naturalSeasRiseAroundThePlayerEveryFortyTicks() {
        // Brings the game time to 38 mod 40. The two single steps below then land on 39 and 0, and
        // a region appears only on the tick at 0.
        long early = Math.floorMod(38 - level.getGameTime(), 40);
        if (early > 0) run("/tick step " + early);
        run("/aerocore wind set 5 180", "/aerocore waves natural on", "/tick step 1");
        assertTrue(regions().isEmpty(), "not before the fortieth tick");
        run("/tick step 1");
        WaveRegion sea = regions().get(0);
        assertTrue(sea.natural() && sea.centerX() == 104 && sea.centerZ() == 0 && sea.radiusM() == 128, sea.centerX() + " " + sea.radiusM());
        // Open sea upwind: the fetch-limited sea grows as U10 (JONSWAP), so a 5 m/s wind raises the design 15 m/s sea in their ratio over water.
        assertEquals(SurfaceWind.overWater(5) / SurfaceWind.overWater(15), sea.scale(), 1e-9);
        // When the world wind rises to the design's 15 m/s, SeaState lifts the sea toward it, with a third of the CEM growth
        // time t = 77.23 F^0.67 / (U^0.34 g^0.33) at the open sea's fetch class, F = 2^14 m: over 40 ticks (2 s) by 1 - exp(-2 / (t / 3)).
        double u = SurfaceWind.overWater(15), before = sea.scale();
        // 2^14 = 16384 m.
        assertEquals(16384, sea.sea().fetchM());
        run("/aerocore wind set 15 180", "/tick step 40");
        double growth = 77.23 * Math.pow(16384, 0.67) / (Math.pow(u, 0.34) * Math.pow(9.80665, 0.33));
        // The scale closes (1 - before) · exp(-2 / (t / 3)) of its gap toward 1.
        assertEquals(1 - (1 - before) * Math.exp(-2 / (growth / 3)), sea.scale(), 1e-9);
        // Compared by identity, not equality.
        assertTrue(regions().get(0) == sea, "kept while the player is near and the wind has not turned");
        // Natural seas are not saved, and leave when the player does.
        level.getDataStorage().save();
        level.getDataStorage().unload();
        // Natural regions are not in the saved data, so they are gone after the reload.
        assertTrue(regions().isEmpty());
        // The next 40-tick round creates one again.
        run("/tick step 40");
        assertEquals(1, regions().size());
        // 600 blocks west is far from the sea region.
        run("/tp -600 63 0.5", "/tick step 40");
        assertTrue(regions().isEmpty());
    }

    @Test
    void aWindSeaRelaxesTowardItsWeatherWind() {
        // The last console line sets all three weather winds to 5 m/s, half the sea's design wind.
        List<String> out = run("/aerocore waves windsea 10 180 1", "/aerocore waves wind weather 180 5 5 5", "/tick step 200");
        // 1000 m beyond a 64 m survey: median fetch F = 1065 m, Hs = 0.0016 U √(F/g) = 0.1667 m (JONSWAP).
        assertTrue(out.get(0).startsWith("Wind sea for 10.00 m/s (median fetch 1065.00 m), open water 1000.00 m: significant height 0.17 m"), out.get(0));
        // At 5 m/s the sea heads for half its height, with the time constant a third of the CEM growth time
        // t = 77.23 F^0.67 / (U^0.34 g^0.33) = 1774 s at 10 m/s: 200 ticks (10 s) later 0.5 + 0.5 exp(-10 / 591.4).
        double growth = 77.23 * Math.pow(1065, 0.67) / (Math.pow(10, 0.34) * Math.pow(9.80665, 0.33));
        // t = 1774 s, and t / 3 = 591.4 s. exp(-10 / 591.4) = 0.983, so the scale is 0.992.
        assertEquals(0.5 + 0.5 * Math.exp(-10 / (growth / 3)), regions().get(0).scale(), 1e-6);
        var synced = (WaveNetwork.ScalesPayload) player.received.get(WaveNetwork.ScalesPayload.TYPE.id());
        // The copy sent to the client agrees within 0.005.
        assertEquals(regions().get(0).scale(), synced.scales().get(0), 0.005);
    }

    @Test
    void worldWindIsFixedSavedSyncedAndReleasedToTheWeather() {
        assertEquals(List.of("Wind fixed at 12.00 m/s, direction -90.00°"), run("/aerocore wind set 12 -90"));
        var synced = (WorldWind.WindPayload) player.received.get(WorldWind.WindPayload.TYPE.id());
        assertEquals(12.0, synced.speedMps());
        // -90° is -π/2 rad.
        assertEquals(-Math.PI / 2, synced.directionRadians(), 1e-12);
        level.getDataStorage().save();
        level.getDataStorage().unload();
        // After the reload, the fixed wind comes back from saved data.
        assertTrue(run("/aerocore wind").get(0).startsWith("Wind (fixed): reference 12.00 m/s, direction -90.00°"));
        // Clear weather here, so this is the 5 m/s base under the swing.
        double natural = numbers(run("/aerocore wind natural").get(0))[0];
        // The weather sets the natural wind's base: 5 m/s clear, 10 rain, 15 thunder, under the same synoptic swing.
        double rain = numbers(run("/weather rain", "/aerocore wind").get(1))[0];
        double thunder = numbers(run("/weather thunder", "/aerocore wind").get(1))[0];
        // (The replies print two decimals.)
        assertEquals(2 * natural, rain, 0.015);
        assertEquals(3 * natural, thunder, 0.02);
    }

    @Test
    void aProbeRisesAndFallsWithARegularWave() throws InterruptedException {
        run("/aerocore waves 0.5 20 0 32");
        // The probe spawns only after the coastal field is ready, so it floats on the final
        // surface.
        awaitCoast();
        // 400 ticks (20 s) let it settle before recording.
        run("/aerocore probe spawn 250 0", "/tick step 400");
        PhysicsProbe probe = (PhysicsProbe) level.getEntities(EntityTypeTest.forClass(PhysicsProbe.class), p -> p.distanceToSqr(player) < 100).get(0);
        // 216 ticks (10.8 s) are a little more than three 3.58 s periods.
        double[] y = new double[216];
        double x0 = probe.getX();
        for (int i = 0; i < y.length; i++) {
            run("/tick step 1");
            y[i] = probe.getY();
        }
        // Still settling from its drop, the probe may drift: it then meets the crests at the encounter period L / (c - v).
        double drift = (probe.getX() - x0) / (y.length * 0.05);
        run("/aerocore probe clear");
        double low = Arrays.stream(y).min().orElseThrow(), high = Arrays.stream(y).max().orElseThrow();
        List<Integer> up = new ArrayList<>();
        // Upward crossings of the mid level, one per period.
        for (int i = 1; i < y.length; i++) if (y[i - 1] < (low + high) / 2 && y[i] >= (low + high) / 2) up.add(i);
        // A half-immersed 0.5 m sphere is small beside a 20 m wave: it heaves the wave's 2a = 1 m at its period, 3.58 s (c = 5.59 m/s).
        assertEquals(1.0, high - low, 0.1);
        // c = 20 / 3.579 = 5.59 m/s.
        assertEquals(20 / (20 / 3.579 - drift), (up.get(up.size() - 1) - up.get(0)) * 0.05 / (up.size() - 1), 0.1);
    }

    /** Waits for the region's coastal field, built off-thread, so the surface no longer changes under the test. */
    private static void awaitCoast() throws InterruptedException {
        // Gives up after 600 waits of 50 ms (30 s) and goes on regardless.
        for (int i = 0; i < 600 && regions().stream().anyMatch(WaveRegion::coastPending); i++) Thread.sleep(50);
    }

    /** A vanilla boat; its rower's forward key is what the client would set. */
    private static final class RowedBoat extends Boat {
        /**
         * The factory is never called, since boats here are built with new.
         */
        static final EntityType<Boat> TYPE = EntityType.Builder.<Boat>of((type, level) -> null, MobCategory.MISC).sized(1.375F, 0.5625F).build("minecraft:boat");
        boolean forward;

        RowedBoat(double x, double y, double z) {
            super(TYPE, level);
            setPos(x, y, z);
        }
        @Override
        public boolean aerocore$inputUp() {
            return forward;
        }
        /** The mean keel height over the last 100 of 200 ticks, each BoatPhysicsMixin's woven call (it floats the boat), then vanilla's move by the motion it left. */
        double meanBottom() {
            double sum = 0;
            for (int i = 0; i < 200; i++) {
                // Called by hand each step in place of the boat's own tick. It must report that it
                // floated the boat.
                assertTrue(RowingBoats.floatBoat(this));
                setPos(position().add(getDeltaMovement()));
                run("/tick step 1");
                if (i >= 100) sum += getY();
            }
            return sum / 100;
        }
    }

    @Test
    void aVanillaBoatFloatsAndRowsForward() {
        RowedBoat boat = new RowedBoat(120.5, 62.889, 10.5);
        // Archimedes on the 1.75 m × 1 m flat bottom: the 35 kg hull draws 35 / (998.2 · 1.75) = 0.0200 m of 20 °C water.
        assertEquals(62.8889 - 0.0200, boat.meanBottom(), 0.003);
        boat.forward = true;
        // The rider adds its 62 kg: 35 + 62 = 97 kg.
        new ServerPlayer(level, "Rower").startRiding(boat);
        // With a 62 kg rower it draws 97 / (998.2 · 1.75) = 0.0555 m, and the oars drive it along its bow (+z at yaw 0).
        assertEquals(62.8889 - 0.0555, boat.meanBottom(), 0.005);
        // Exactly 120.5: rowing at yaw 0 moves only along z.
        assertTrue(boat.getZ() > 15 && boat.getX() == 120.5, boat.position().toString());
        Vec3 seat = RowingBoats.tiltSeat(boat, new Vec3(0, 0.6, 0));
        // A turned seat keeps its 0.6 m length.
        assertTrue(seat != null && Math.abs(seat.length() - 0.6) < 1e-6, "BoatSeatMixin's seat turns with the trimmed hull");
    }

    /** A 0.5 m × 2 m entity whose fluid scan ends in EntityWaterMixin's woven call. */
    private static final class Bather extends Entity {
        static final EntityType<Bather> TYPE = EntityType.Builder.<Bather>of((type, level) -> null, MobCategory.MISC).sized(0.5F, 2.0F).build("aerocore:bather");

        Bather(double x, double y, double z) {
            super(TYPE, level);
            setPos(x, y, z);
        }
        @Override
        public void updateFluidHeightAndDoFluidPushing() {
            super.updateFluidHeightAndDoFluidPushing();
            // After vanilla's scan, the water heights are set from the wave surface.
            VanillaWater.afterFluidScan(this, forgeFluidTypeHeight);
        }
        double water() {
            return forgeFluidTypeHeight.getDouble(FluidType.WATER);
        }
    }

    @Test
    void entitiesAndBoatsFollowTheWaveSurface() throws InterruptedException {
        run("/aerocore waves 0.5 20 0 32");
        awaitCoast();
        // Feet 1.49 m below the still water at y = 62.89, eyes 0.21 m above it.
        Bather bather = new Bather(100.5, 61.4, 0.5);
        level.addFreshEntity(bather);
        RowedBoat boat = new RowedBoat(100.5, 62.5, 0.5);
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        // 72 ticks (3.6 s) cover one 3.58 s period.
        for (int i = 0; i < 72; i++) {
            run("/tick step 1");
            // Heights are taken from the box deflated by 1 mm, as vanilla's scan does.
            double surface = 61.401 + bather.water();
            low = Math.min(low, surface);
            high = Math.max(high, surface);
            // Eyes are in water exactly while the surface passes over them; the boat reads the same surface (BoatWaterMixin).
            assertEquals(surface > bather.getEyeY(), VanillaWater.eyeFluid(bather, FluidType.EMPTY) == FluidType.WATER);
            // NaN is the fallback, and the boat must read the wave surface rather than it.
            assertEquals(surface, VanillaWater.boatSurface(boat, Double.NaN), 1e-9);
        }
        bather.discard();
        // Over one period (3.58 s) the water at the bather spans the wave height 2a = 1 m; Stokes' second-order term lifts crest and trough alike.
        assertEquals(1.0, high - low, 0.02);
    }

    @Test
    void aMovingBoatLaysAWakeThatBodiesFloatOn() {
        // Wakes are computed on the same tick, so they are there to read below. The finally block
        // resets this for later tests.
        Wakes.synchronous = true;
        // Far from the other jobs' water: a wake makes its own zone of up to 128 m while it lasts.
        RowedBoat boat = new RowedBoat(140.5, 62.869, 1000.5);
        level.addFreshEntity(boat);
        try {
            for (int i = 0; i < 400; i++) {
                // 0.1 block per tick is 2 m/s at 20 ticks per second.
                boat.setPos(boat.getX(), boat.getY(), boat.getZ() + 0.1);
                run("/tick step 1");
            }
        } finally {
            boat.discard();
            Wakes.synchronous = false;
        }
        // Behind a hull at U = 2 m/s the transverse waves have the wavelength of their speed, 2 pi U² / g = 2.563 m.
        List<Double> crossings = new ArrayList<>();
        double x = boat.getX(), z = boat.getZ(), still = 62.8888889;
        // Scans 1.5 to 7.5 m astern in 1 cm steps. The first NaN product compares false, so it
        // adds no crossing.
        for (double dz = -1.5, last = Double.NaN; dz > -7.5; dz -= 0.01) {
            double eta = Wakes.elevation(level, still, x, z + dz, -1);
            if (eta * last < 0) crossings.add(dz);
            last = eta;
        }
        // Two zero crossings per wavelength: 2π · 2² / 9.80665 = 2.563 m.
        assertEquals(2 * Math.PI * 4 / 9.80665, 2 * (crossings.get(0) - crossings.get(crossings.size() - 1)) / (crossings.size() - 1), 0.1);
        // A 0.5 m sphere centred on the still water floats on it: wetter under a crest, drier over a trough,
        // by no more than 3 eta / 4r would give were the whole footprint raised alike.
        var sampler = new WorldWaterSampler(level);
        // 1.2 m apart, about half of 2.563 m, so one point sits near a crest and the other near a
        // trough.
        for (double dz : new double[] {-1.6, -2.8}) {
            double eta = Wakes.elevation(level, still, x, z + dz, -1);
            // The fraction wet beyond the half a centred sphere has in still water.
            double wet = sampler.sample(new Vec3d(x, still, z + dz), 0.5).fraction() - 0.5;
            // Raising the whole footprint by η wets πr²η / (4/3 πr³) = 3η / 4r more, which is 1.5
            // η at r = 0.5 m.
            assertTrue(Math.abs(eta) > 0.03 && wet / eta > 0 && wet / eta < 1.5, eta + " " + wet);
        }
    }
}
