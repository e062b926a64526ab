/*
 * Drives floating test bodies (a probe, a platform, a hull and a planing boat) through console
 * commands on the shared console server, and checks their replies and entity state against
 * hand-worked physics. The class setup starts the server and turns natural waves and wind off.
 * After each test, every body kind is cleared and the player is put back at the start. After all
 * tests, natural waves and wind are restored. Each test teleports to its own x offset before
 * spawning. It reads numbers out of reply text with field, or finds the spawned entity by a box
 * lookup in the overworld.
 */
package dev.mcmod.aerocore.neoforge;

import static dev.mcmod.aerocore.neoforge.ConsoleServerTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.probe.BodyCollisions;
import dev.mcmod.aerocore.neoforge.probe.FloatingPlatform;
import dev.mcmod.aerocore.neoforge.probe.PhysicsProbe;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test bodies as console lines through the start, on the server the console
 * tests share, in calm air and water. Each spawns from a player swimming in the sea, eyes at the surface (y = 63.02),
 * far from the others' wakes.
 */
class TestBodiesTest {
    /**
     * Standard gravity in m/s², used to turn the masses in kilograms into weights in newtons: 250
     * kg gives 250 · 9.80665 = 2451.66 N.
     */
    private static final double G = 9.80665;

    /** Calm air and water, whatever the other tests on the shared server left. */
    @BeforeAll
    static void start() throws Exception {
        ConsoleServerTest.start();
        // These settings stay on the shared server for every test in the class, until natural puts
        // them back.
        run("/aerocore waves natural off", "/aerocore wind set 0 0");
    }

    @AfterAll
    static void natural() {
        // Gives the tests of other classes the world's default seas and wind again.
        run("/aerocore waves natural on", "/aerocore wind natural");
    }

    @AfterEach
    void clear() {
        // Clears all four kinds whether or not the test spawned them, so that counts such as
        // "Removed 1 probes" in the next test start from zero.
        for (String kind : new String[] {"probe", "platform", "hull", "planing"}) run("/aerocore " + kind + " clear");
        // Steps one tick after the clears, then returns the player to the start point, facing yaw
        // 0 and pitch 0.
        run("/tick step 1", "/tp -8.5 63 0.5 0 0");
    }

    /** The number after {@code label} in a reply. */
    private static double field(String reply, String label) {
        // Matches the label literally, then a space, an optional opening parenthesis and a signed
        // integer or decimal as group 1. For example, "wind set to (1.00" with label "wind set to"
        // gives 1.00. Only the first match counts, and exponents or a leading plus sign do not
        // match.
        Matcher m = Pattern.compile(Pattern.quote(label) + " \\(?(-?\\d+(\\.\\d+)?)").matcher(reply);
        // A missing label fails the test with the whole reply in the message, instead of throwing
        // later at group.
        assertTrue(m.find(), label + " in " + reply);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void probeFloatsAndRightClickInspects() {
        // One reply per command here: index 1 is the spawn and index 3 is the inspect reply read
        // below.
        List<String> out = run("/tp 10 61.4 0 0 0", "/aerocore probe spawn", "/tick step 100", "/aerocore probe inspect");
        // Compares only the first 21 characters, "Spawned physics probe", so whatever the reply
        // adds after them is ignored.
        assertEquals("Spawned physics probe", out.get(1).substring(0, 21));
        String info = out.get(3);
        // 250 kg in a 0.5 m sphere floats with 250 / (998.2 · 0.5236) = 47.8 % of its volume wet; buoyancy = weight.
        assertEquals(47.8, field(info, "wet"), 5.0);
        // The weight is exact to within 0.01 N: 250 · 9.80665 = 2451.66 N.
        assertEquals(250 * G, field(info, "weight"), 0.01);
        // Buoyancy may differ from weight by up to 10 %, which is 245.2 N.
        assertEquals(250 * G, field(info, "buoyancy"), 0.1 * 250 * G);
        // Right-click on it (it lies 2.5 blocks ahead of the eyes) sends the same line.
        assertEquals(List.of(info), run("/use"));
        // Only the tail is checked; the wind is echoed with two decimals.
        assertTrue(run("/aerocore probe wind 1 0 2").get(0).endsWith(": wind set to (1.00, 0.00, 2.00) m/s"));
        // Exactly one probe goes, since the teardown left none from earlier tests.
        assertEquals(List.of("Removed 1 probes"), run("/aerocore probe clear"));
    }

    @Test
    void probeHeavesWithTheHemispheresAddedMassAndDamping() {
        // 200 ticks, 10 s, to settle before the rest height is read.
        run("/tp 10 61.4 0 0 0", "/aerocore probe spawn", "/tick step 200");
        // The box around x = 10 holds only this test's probe, so get(0) takes it.
        PhysicsProbe probe = ConsoleServerTest.server().overworld().getEntitiesOfClass(PhysicsProbe.class,
                new AABB(0, 50, -10, 20, 70, 20)).get(0);
        double rest = probe.physicsState().position().y();
        // A 0.3 m/s downward kick starts the free heave.
        probe.setVelocityMps(new Vec3d(0, -0.3, 0));
        // 90 ticks of 0.05 s each give 4.5 s, about three of the expected 27-tick periods.
        double[] y = new double[90];
        for (int t = 0; t < y.length; t++) {
            run("/tick step 1");
            y[t] = probe.physicsState().position().y() - rest;
        }
        int first = 0, second = 0;
        // The first trough is the lowest sample among ticks 0 to 39, since first starts at 0.
        for (int t = 1; t < 40; t++) if (y[t] < y[first]) first = t;
        // The next trough is sought 10 to 39 ticks after the first; with a 27-tick period this
        // window holds it.
        for (int t = first + 10; t < first + 40; t++) if (y[t] < y[second]) second = t;
        // Waterplane radius a = 0.5 m; at ka = ω²a/g ≈ 1.09 Hulme's (1982) hemisphere has added mass 0.42 and damping
        // 0.23 of ρ·2/3·π·a³ = 261 kg: ω = √(ρ g π a² / (250 + 109 kg)) = 4.63 rad/s, a period of 1.36 s (27 ticks),
        // ζ = 0.23 · 261 · 4.63 / (2 · 359 · 4.63) = 0.084, so each cycle keeps exp(-2π · 0.084) = 0.59 of the amplitude.
        assertEquals(27, second - first, 2);
        // Both troughs are negative, so their ratio is the positive share of amplitude kept over
        // one cycle.
        assertEquals(0.59, y[second] / y[first], 0.05);
    }

    @Test
    void probesRestOnLandAndPushEachOther() {
        ServerLevel level = ConsoleServerTest.server().overworld();
        // Index 3 is the inspect reply, after the teleport, spawn and step.
        String info = run("/tp -8.5 63 -20 0 0", "/aerocore probe spawn", "/tick step 60", "/aerocore probe inspect").get(3);
        // On the grass the ground carries the weight less the air's buoyancy: 2451.66 - 1.225 · g · 0.5236 = 2445.37 N.
        assertEquals(2445.37, field(info, "contact"), 1.0);
        // Taken before the second spawn, so the box holds only the probe that has come to rest.
        PhysicsProbe resting = level.getEntitiesOfClass(PhysicsProbe.class, new AABB(-20, 50, -30, 0, 70, 0)).get(0);
        // The second probe lands 3.5 blocks toward -z of the first.
        run("/tp -8.5 63 -23.5 0 0", "/aerocore probe spawn 250 4", "/tick step 30");
        // Pushed away from the newcomer, the resting probe must move toward +z at more than 0.5
        // m/s.
        assertTrue(resting.velocityMps().z() > 0.5, resting.velocityMps().toString());
    }

    @Test
    void platformFloatsAndIsReconfigured() {
        List<String> out = run("/tp 300 61.4 0 0 0", "/aerocore platform spawn", "/tick step 100", "/aerocore platform inspect");
        // Three command replies plus a five-line inspect reply at indices 3 to 7; the propeller
        // line is index 5 and the sea line index 6.
        assertEquals(8, out.size(), out.toString());
        String info = out.get(3);
        // Takes the text between "floats wet " and the next comma and splits it on spaces, for
        // example "41.2% 43.0%". Each share, without its %, must be strictly between 0 and 100.
        for (String wet : info.replaceAll(".*floats wet ([^,]*),.*", "$1").split(" ")) {
            double share = Double.parseDouble(wet.replace("%", ""));
            assertTrue(share > 0 && share < 100, info);
        }
        // Frame 300 kg + ballast 200 kg: the fluid carries the weight, (300 + 200) · g = 4903 N.
        assertEquals(500 * G, field(info, "fluid lift"), 0.1 * 500 * G);
        assertTrue(out.get(5).startsWith("Propeller: 0.000 rev/s"), out.get(5));
        assertTrue(out.get(6).startsWith("Sea: ") || out.get(6).startsWith("Calm"), out.get(6));
        // The replies come back as one flat list with some commands adding more than one line:
        // ballast at 1, tilt at 3, propeller at 4, water at 5, wind at 6 and wave at 7.
        out = run("/aerocore platform ballast 0 -0.5 0", "/aerocore platform tilt 10 0", "/aerocore platform propeller 5",
                "/aerocore platform thermal water 10", "/aerocore platform wind 1 0 0", "/aerocore platform waves 0.2 16 0");
        assertEquals("Platform changed", out.get(0));
        assertTrue(out.get(1).contains("ballast (0.000, -0.500, 0.000)"), out.get(1));
        assertEquals(10.0, field(out.get(3), "tilt"), 1e-3);
        assertTrue(out.get(4).startsWith("Propeller: 5.000 rev/s"), out.get(4));
        assertEquals(10.0, field(out.get(5), "water"), 1e-3);
        assertEquals("wind set to (1.0, 0.0, 0.0) m/s", out.get(6));
        assertTrue(out.get(7).startsWith("Wave: amplitude 0.200 m, wavelength 16.000 m"), out.get(7));
        // The reset's second reply line shows the tilt back at zero.
        assertEquals(0.0, field(run("/aerocore platform reset").get(1), "tilt"), 1e-3);
        assertEquals("Calm water here", run("/aerocore platform waves off").get(0));
        assertEquals(List.of("Removed 1 platforms"), run("/aerocore platform clear"));
    }

    @Test
    void hullFloatsGainsSpeedAndTurns() {
        List<String> out = run("/tp 600 61.4 0 0 0", "/aerocore hull spawn", "/tick step 100", "/aerocore hull inspect");
        String info = out.get(3);
        // At rest the hull displaces its own weight.
        assertEquals(100.0, field(info, "displacement"), 5.0);
        assertTrue(field(info, "speed") < 0.1, info);
        // Baseline heading for the straight run and the turn.
        double heading = field(info, "heading");
        out = run("/aerocore hull propeller 10", "/tick step 100", "/aerocore hull inspect");
        // Index 2 is the first inspect line; after 5 s under propeller 10 the speed must exceed
        // 1.5.
        assertTrue(field(out.get(2), "speed") > 1.5, out.get(2));
        assertEquals(heading, field(out.get(2), "heading"), 3.0);
        // Thrust on the second inspect line exceeds the resistance on the first.
        assertTrue(field(out.get(3), "thrust") > field(out.get(2), "resistance"), out.toString());
        out = run("/aerocore hull rudder 20", "/tick step 100", "/aerocore hull inspect");
        assertTrue(out.get(0).contains("rudder 20.00°"), out.get(0));
        // Under 20° of rudder for 5 s the heading must swing more than 30° and the yaw rate exceed
        // 5.
        assertTrue(Math.abs(field(out.get(2), "heading") - heading) > 30, out.get(2));
        assertTrue(Math.abs(field(out.get(2), "yaw rate")) > 5, out.get(2));
    }

    @Test
    void planingBoatFloatsAndDrives() {
        List<String> out = run("/tp 900 61.4 0 0 0", "/aerocore planing spawn", "/tick step 100", "/aerocore planing inspect");
        String info = out.get(3);
        assertTrue(field(info, "speed") < 0.2, info);
        assertTrue(field(info, "wetted length") > 0, info);
        assertTrue(out.get(4).startsWith("Propeller 0.00 rev/s"), out.get(4));
        // Index 3 is the inspect reply, after the propeller, rudder and step replies.
        out = run("/aerocore planing propeller 8", "/aerocore planing rudder 10", "/tick step 60", "/aerocore planing inspect");
        assertTrue(field(out.get(3), "speed") > 1.0, out.get(3));
        assertEquals(List.of("Removed 1 planing boats"), run("/aerocore planing clear"));
    }

    @Test
    void debugOverlayReachesTheOwnerNearby() {
        run("/tp 1200 61.4 0 0 0", "/aerocore hull spawn");
        // The replies include, after the step, the bracketed lines sent to the owner, such as
        // particles and the action bar.
        List<String> out = run("/aerocore hull debug all", "/tick step 20");
        assertEquals("Platform debug view: all", out.get(0));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[particles] 1 x ")), out.toString());
        assertTrue(out.contains("[action bar] Debug legend: in world axes, -"), out.toString());
        assertTrue(run("/aerocore hull debug relative", "/tick step 20")
                .contains("[action bar] Debug legend: relative to the platform, -"));
        // Out of 32 blocks the owner sees nothing.
        assertTrue(run("/tp 1200 61.4 -40 0 0", "/tick step 20").stream().noneMatch(l -> l.startsWith("[")));
        // Back within range, so that the next check shows that switching off, not distance, stops
        // the output.
        run("/tp 1200 61.4 0 0 0");
        // After off, the 20 ticks add no bracketed lines.
        assertEquals(List.of("Platform debug view: off", "Stepping 20 ticks"), run("/aerocore hull debug off", "/tick step 20"));
    }

    @Test
    void entityOnTheDeckIsStoppedLoadsAndIsCarried() {
        run("/tp 1500 61.4 0 0 0", "/aerocore platform spawn", "/tick step 100");
        ServerLevel level = ConsoleServerTest.server().overworld();
        FloatingPlatform platform = (FloatingPlatform) level.getEntitiesOfClass(FloatingPlatform.class,
                new AABB(1490, 50, -10, 1510, 70, 20)).get(0);
        // Lift with the bare platform, the baseline for the zombie's load.
        double lift = field(run("/aerocore platform inspect").get(0), "fluid lift");
        // A zombie 0.1 above the deck top moves 0.5 down: the deck (top 0.25 above the model origin) stops it.
        Vec3d top = platform.toWorld(new Vec3d(0, 0.25, 0));
        // Entity is abstract, so an empty anonymous subclass is needed to make one.
        Entity zombie = new Entity(EntityType.ZOMBIE, level) {
        };
        zombie.setPos(top.x(), top.y() + 0.1, top.z());
        level.addFreshEntity(zombie);
        // The requested 0.5 m fall is cut to the 0.1 m gap above the deck.
        Vec3 move = BodyCollisions.clip(zombie, new Vec3(0, -0.5, 0));
        assertEquals(-0.1, move.y, 0.01);
        // The clipped move is applied by hand so that the zombie stands on the deck top.
        zombie.setPos(zombie.position().add(move));
        Vec3d before = platform.poseCenter();
        // 40 ticks, 2 s, under propeller 10.
        run("/aerocore platform propeller 10", "/tick step 40");
        // Carried: the zombie keeps its place on the deck as the platform moves.
        Vec3d moved = platform.poseCenter().subtract(before);
        assertTrue(Math.hypot(moved.x(), moved.z()) > 0.3, moved.toString());
        // The feet in the platform's frame: y 0.25 is the deck top, and x and z of 0 are the spot
        // above the origin where it was set down.
        Vec3d feet = platform.toLocal(new Vec3d(zombie.getX(), zombie.getY(), zombie.getZ()));
        assertEquals(0.25, feet.y(), 0.05);
        assertEquals(0.0, Math.hypot(feet.x(), feet.z()), 0.05);
        // Standing, it loads the platform with its 62 kg.
        assertEquals(lift + 62 * G, field(run("/aerocore platform inspect").get(0), "fluid lift"), 0.3 * 62 * G);
        // Removed by hand, since the teardown clears only the test bodies.
        zombie.discard();
    }

    @Test
    void errorPathsPrintTheirMessages() {
        // Each row holds the command word, its plural in replies and its per-level limit.
        String[][] kinds = {{"probe", "probes", "32"}, {"platform", "platforms", "16"}, {"hull", "hulls", "8"},
                {"planing", "planing boats", "8"}};
        run("/tp 1800 61.4 0 0 0");
        for (String[] k : kinds) {
            // Checked before any spawn of that kind.
            assertEquals(List.of("None of your " + k[1] + " is near"), run("/aerocore " + k[0] + " inspect"));
            int limit = Integer.parseInt(k[2]);
            for (int i = 0; i < limit; i++) assertTrue(run("/aerocore " + k[0] + " spawn").get(0).startsWith("Spawned"));
            // One past the limit is refused.
            assertEquals("Too many " + k[1] + " in this level", run("/aerocore " + k[0] + " spawn").get(0));
            // subList(0, 1) keeps the clear reply and drops the step's.
            assertEquals(List.of("Removed " + limit + " " + k[1]), run("/aerocore " + k[0] + " clear", "/tick step 1").subList(0, 1));
        }
        // Blocked by a block in the way, by the world border and, for a change of the platform, by unloaded chunks.
        assertEquals(List.of("Changed the block at 1800, 63, 3", "There is no room for a probe there"),
                run("/setblock 1800 63 3 stone", "/aerocore probe spawn"));
        run("/setblock 1800 63 3 air");
        // Close to the world border at x = 29,999,990.
        assertEquals("There is no room for a hull there", run("/tp 29999990 61.4 0", "/aerocore hull spawn").get(1));
        // Index 2 is the reply to the reset, not to the spawn.
        assertEquals("There is no room for a platform there",
                run("/tp 1800 330 0", "/aerocore platform spawn", "/aerocore platform reset").get(2));
    }
}
