package dev.mcmod.aerocore.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.dedicated.DedicatedServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console jobs, each run as console lines through the stand-in server's start. */
class ConsoleServerTest {
    /** Replies printed by the server since the last {@link #run}. */
    private static final List<String> OUT = new ArrayList<>();
    /**
     * One server per JVM, as the mod's state is per JVM like Minecraft's; the test classes of this package share it
     * (each leaves the player where the start puts it and removes what it spawned). It is the single-player start, so
     * the client's tests run on it too.
     */
    private static DedicatedServer server;

    @BeforeAll
    static void start() {
        server();
    }

    /** The shared server, started on first use in a folder of its own. */
    static synchronized DedicatedServer server() {
        // The mod's entry point joins the build with the last api gaps.
        assumeTrue(ConsoleServerTest.class.getClassLoader().getResource("dev/mcmod/aerocore/neoforge/AeroCore.class") != null);
        // synchronized together with the null check means the server starts at most once per JVM.
        if (server == null) {
            try {
                // A fresh temp folder each JVM, so no world carries over between runs. Printed
                // replies go to OUT.
                server = new DedicatedServer(Files.createTempDirectory("aerocore-server"), OUT::add, true);
                server.start();
            } catch (Exception e) {
                // Wrapped so the checked exception does not leak into every caller's signature.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The replies to {@code lines}, one per printed line. */
    static List<String> run(String... lines) {
        // Uses the field directly, so server() must have run first. Clearing here means only these
        // lines' replies come back.
        OUT.clear();
        for (String line : lines) server.execute(line);
        // Copied, so the next run's clear does not empty a list already returned.
        return List.copyOf(OUT);
    }

    /** The numbers of a reply, in order. */
    static double[] numbers(String reply) {
        // Matches an optional minus sign, digits and an optional decimal part. Removing "10 m²"
        // drops the wing area, so it never takes a slot in the result.
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(reply.replace("10 m²", "").replace("m³", ""));
        List<Double> found = new ArrayList<>();
        while (m.find()) found.add(Double.parseDouble(m.group()));
        return found.stream().mapToDouble(Double::doubleValue).toArray();
    }

    @Test
    void sampleGivesTheDynamicPressureOfSeaLevelAir() {
        List<String> out = run("/aerocore sample 30 5");
        assertEquals("Wing of 10 m² at 30.00 m/s, angle of attack 5.00°", out.get(0));
        assertTrue(out.get(1).startsWith("Lift ") && out.get(1).endsWith("flow attached"), out.get(1));
        // q = ½ ρ v² = 0.5 · 1.225 · 30² = 551.25 Pa.
        assertEquals(551.25, numbers(out.get(1))[2], 0.005);
    }

    @Test
    void airGivesTheStandardAtmosphereAtAltitude() {
        List<String> out = run("/aerocore air 1000 40 4");
        // ISA at 1000 m: 281.65 K, 89 875 Pa, 1.1117 kg/m³.
        double[] air = numbers(out.get(0));
        // Index 0 is skipped; the temperature, pressure and density come after it.
        assertEquals(281.65, air[1], 0.01);
        assertEquals(89875, air[2], 5);
        assertEquals(1.1117, air[3], 2e-4);
        // Mach 40 / √(1.4 · 287.05 · 281.65) = 0.1189.
        assertEquals(0.1189, numbers(out.get(1))[3], 1e-4);
    }

    @Test
    void waterFloatsAHalfImmersedSphere() {
        double[] w = numbers(run("/aerocore water 0.5 0").get(1));
        // Half of a 0.5 m sphere: V = 2/3 π r³ = 0.26180 m³, B = ρ g V with fresh water at 20 °C, centroid 3r/8 below.
        assertEquals(50.0, w[0], 1e-9);
        assertEquals(0.26180, w[1], 1e-5);
        assertEquals(998.2 * 9.80665 * 0.26180, w[2], 1.0);
        // 3r/8 = 3 · 0.5 / 8 = 0.1875 m, negative because the centroid sits below.
        assertEquals(-0.1875, w[3], 1e-4);
    }

    @Test
    void windReportsTheFixedReferenceOverGrass() {
        List<String> out = run("/aerocore wind set 10 90", "/aerocore wind");
        String info = out.get(out.size() - 1);
        assertTrue(info.startsWith("Wind (fixed): reference 10.00 m/s, direction 90.00°"), info);
        // Eyes 1.62 m above the grass; open grassland roughness z0 = 0.03 m.
        double[] n = numbers(info);
        assertEquals(1.62, n[2], 0.005);
        assertEquals(0.03, n[3], 1e-4);
    }

    @Test
    void groundIsSoilOnLandAndIceAfterSetblock() {
        // The block at -9 62 0 lies under the start point, so the second probe stands on ice.
        List<String> out = run("/aerocore ground", "/setblock -9 62 0 ice", "/aerocore ground");
        assertTrue(out.get(0).startsWith("Ground: soil, grip "), out.get(0));
        // The ray from 1 block up meets the grass top at y = 63, level ground.
        assertEquals("Ray down: ground 0.000 m below you at y = 63.000, slope 0.000°, surface soil", out.get(1));
        assertEquals("Changed the block at -9, 62, 0", out.get(2));
        assertTrue(out.get(3).startsWith("Ground: ice, grip ") && !out.get(3).contains("sinkage"), out.get(3));
    }

    @Test
    void aBadLineGetsBrigadiersUsageError() {
        // 300 is over the argument's maximum of 100. Brigadier replies with the limit and then the
        // command text up to the bad argument.
        assertEquals(List.of("Double must not be more than 100.0, found 300.0", "...re sample <--[HERE]"),
                run("/aerocore sample 300"));
    }
}
