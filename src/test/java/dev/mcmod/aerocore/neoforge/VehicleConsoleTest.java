/*
 * Runs part vehicles built from JSON blueprints through console commands on the shared server, and
 * passes network payloads through their registered codecs and server handlers as if a client sent
 * them. The setup copies the example boat and car blueprints into the server's blueprint folder,
 * with a truncated copy and a copy with seven faults, and fixes the wind at zero. After each test,
 * every part vehicle is discarded, the player dismounts and returns to the start. The helpers find
 * vehicles in a wide box and pick the one nearest the player. wire round-trips a payload through
 * its codec, and send hands it to the handler as from a given player.
 */
package dev.mcmod.aerocore.neoforge;

import static dev.mcmod.aerocore.neoforge.ConsoleServerTest.numbers;
import static dev.mcmod.aerocore.neoforge.ConsoleServerTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.vehicle.FarSounds;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleContacts;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleNetwork;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The part vehicle jobs, run as console lines through the stand-in server's start. */
class VehicleConsoleTest {
    /**
     * Set once in start and read by every helper.
     */
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        var server = ConsoleServerTest.server();
        level = server.overworld();
        // The example blueprints, and two that fail: one cut short, one with seven faults.
        Path folder = Files.createDirectories(server.getServerDirectory().resolve("aerocore/blueprints"));
        // Read relative to the working directory, from the run folder.
        String boat = Files.readString(Path.of("run/aerocore/blueprints/boat.json"));
        Files.writeString(folder.resolve("boat.json"), boat);
        Files.copy(Path.of("run/aerocore/blueprints/car.json"), folder.resolve("car.json"));
        // Keeps the text up to the "parts" key, so the JSON is left unclosed and malformed.
        Files.writeString(folder.resolve("cut.json"), boat.substring(0, boat.indexOf("\"parts\"")));
        // Each pair swaps a valid literal for an invalid one; String.replace changes every
        // occurrence of the literal.
        for (String[] fault : new String[][] {{"\"lengthM\": 4.0", "\"lengthM\": -4.0"}, {"\"maxTorqueNm\": 60.0", "\"maxTorqueNm\": -60.0"},
                {"\"diameterM\": 0.3", "\"diameterM\": -0.3"}, {"\"blades\": 3", "\"blades\": 0"}, {"\"chordM\": 0.25", "\"chordM\": -0.25"},
                {"\"ratio\": 1.0", "\"ratio\": 0.0"}, {"\"efficiency\": 0.97", "\"efficiency\": 2.0"}}) {
            // boat is reassigned, so the faults add up; cut.json already holds the unchanged
            // prefix.
            boat = boat.replace(fault[0], fault[1]);
        }
        Files.writeString(folder.resolve("faulty.json"), boat);
        // Still air, whatever another job set, so no boat drifts ashore.
        run("/aerocore wind set 0 0");
    }

    /** Every vehicle goes, and the player stands where the other jobs expect it. */
    @AfterEach
    void clear() {
        // Discards every vehicle in the wide box, whichever test spawned it.
        for (PartVehicle v : vehicles()) v.discard();
        // Dismounts the player after a test that seated it.
        player().stopRiding();
        run("/tick step 1", "/tp -8.5 63 0.5");
    }

    private static List<PartVehicle> vehicles() {
        // A box of ±10,000 blocks across and ±1000 blocks high, enough for every spawn point used
        // here.
        return level.getEntitiesOfClass(PartVehicle.class, new net.minecraft.world.phys.AABB(-1e4, -1e3, -1e4, 1e4, 1e3, 1e4));
    }

    private static ServerPlayer player() {
        // The server's first player, whom the console commands move.
        return level.players().get(0);
    }

    private static PartVehicle nearest() {
        var at = player().position();
        // Squared distance is enough for ordering; with no vehicle, orElseThrow fails the test.
        return vehicles().stream().min(java.util.Comparator.comparingDouble(v -> v.distanceToSqr(at))).orElseThrow();
    }

    @Test
    void spawnBuildsTheExampleBoatAndReportsEachFaultOfAFile() {
        // 200 kg hull, 80 kg helmsman, 25 kg motor, 3 kg propeller, and an aluminium rudder slab
        // 0.25 m chord, 0.4 m span, 12 % thick: 2700 kg/m³ · 0.25 · 0.4 · 0.03 m³ = 8.1 kg.
        assertEquals(List.of("Teleported Dev to 10.000000, 63.000000, 0.500000", "Spawned vehicle boat: 5 parts, 316.10 kg, 0 issues"),
                run("/tp 10 63 0.5", "/aerocore vehicle spawn boat"));
        List<String> out = run("/aerocore vehicle spawn bad+name", "/aerocore vehicle spawn nothing", "/aerocore vehicle spawn cut",
                "/aerocore vehicle spawn faulty");
        // The '+' is not among the allowed characters.
        assertEquals("A blueprint name is 1 to 64 letters, digits, _ . or -", out.get(0));
        assertTrue(out.get(1).startsWith("No blueprint at /") && out.get(1).endsWith("aerocore/blueprints/nothing.json"), out.get(1));
        assertTrue(out.get(2).startsWith("Blueprint is malformed: "), out.get(2));
        // Seven faults, only the first six listed.
        assertEquals("Blueprint is invalid: 7 issues", out.get(3));
        assertEquals("Issue in parts.hull.lengthM: Length must be positive", out.get(4));
        // Ten lines: one each for the first three spawns, the "invalid" header, then six issues at
        // indices 4 to 9.
        assertEquals(10, out.size(), out.toString());
        // Only the boat from the first spawn exists; no failed spawn added a vehicle.
        assertEquals(1, vehicles().size());
    }

    @Test
    void throttleDrivesTheBoatAtSeaAndTheCarOnLandWithinTheirMotorsEnergy() {
        // Before any spawn there is nothing to inspect.
        assertEquals(List.of("No vehicle is near"), run("/aerocore vehicle info"));
        // The boat is put at sea at x = 10 and the car on land at x = -40, each given full
        // throttle right after its spawn; then 100 ticks, or 5 s, pass.
        run("/tp 10 63 0.5", "/aerocore vehicle spawn boat", "/aerocore vehicle control throttle 1",
                "/tp -40 63 0.5", "/aerocore vehicle spawn car", "/aerocore vehicle control throttle 1", "/tick step 100");
        List<String> car = run("/aerocore vehicle info");
        // Index 0 is the teleport, so the boat's header is at index 1.
        List<String> boat = run("/tp 10 63 0.5", "/aerocore vehicle info");
        assertTrue(car.get(0).startsWith("Vehicle car (") && car.get(0).endsWith("controls {throttle=1.0}"), car.get(0));
        assertTrue(boat.get(1).startsWith("Vehicle boat ("), boat.get(1));
        assertTrue(boat.stream().anyMatch(l -> l.startsWith("Part propeller: rps ")), boat.toString());
        assertTrue(car.stream().anyMatch(l -> l.startsWith("Part rear: leftLoadN ")), car.toString());
        // Both gain speed, but no more than 5 s of the motor's rated power can give: ½ m v² ≤ P t.
        double carSpeed = numbers(car.get(0))[2], boatSpeed = numbers(boat.get(1))[2];
        // The car's bound is √(2 · 60000 · 5 / 910) = 25.7 m/s.
        assertTrue(carSpeed > 3.0 && carSpeed < Math.sqrt(2 * 60000 * 5 / 910.0), car.get(0));
        // The boat's bound is √(2 · 8000 · 5 / 316.1) = 15.9 m/s.
        assertTrue(boatSpeed > 1.0 && boatSpeed < Math.sqrt(2 * 8000 * 5 / 316.1), boat.get(1));
        // Two removes take the two vehicles and the third finds none.
        assertEquals(List.of("The vehicle is running", "Vehicle debug: 3", "Vehicle removed", "Vehicle removed", "No vehicle is near"),
                run("/aerocore vehicle resume", "/aerocore vehicle debug 3", "/aerocore vehicle remove", "/aerocore vehicle remove",
                        "/aerocore vehicle remove"));
    }

    @Test
    void aRiderIsSeatedAndCarriedAndOnlyTheFirstPassengerDrives() {
        run("/tp 10 63 0.5", "/aerocore vehicle spawn boat", "/tick step 100");
        PartVehicle boat = nearest();
        // Averaged over 60 ticks before anyone boards.
        double empty = wetVolume(boat);
        // Right-clicking with the main hand seats the player.
        boat.interact(player(), InteractionHand.MAIN_HAND);
        run("/tick step 100");
        assertSame(boat, player().getVehicle());
        // Seated 0.72 m below the helmsman's seat, and the hull floats 62 kg more: ΔV = m / ρ = 62 / 999.
        var s = boat.vehicleState().body();
        // The first seat lowered by SEATED_HIP_M is carried into world coordinates by the body's
        // state.
        Vec3d seat = s.worldPoint(boat.vehicle().properties(), boat.vehicle().seats().get(0).subtract(new Vec3d(0, PartVehicle.SEATED_HIP_M, 0)));
        assertEquals(0.0, seat.subtract(new Vec3d(player().getX(), player().getY(), player().getZ())).length(), 1e-9);
        // 62 / 999 = 0.0621 m³, to within 0.006 m³.
        assertEquals(62.0 / 999.0, wetVolume(boat) - empty, 0.006);
        // Controls from the first passenger are taken; from anyone else, and values past 1000, refused.
        ServerPlayer other = new ServerPlayer(level, "Other");
        // The rudder from a non-passenger is dropped; the next assert finds only the throttle.
        send(new VehicleNetwork.ControlsPayload(boat.getId(), Map.of("rudder", 0.5)), other);
        send(new VehicleNetwork.ControlsPayload(boat.getId(), Map.of("throttle", 1.0)), player());
        assertEquals(Map.of("throttle", 1.0), boat.controls());
        // A value past 1000 throws IllegalArgumentException out of send.
        assertThrows(IllegalArgumentException.class,
                () -> send(new VehicleNetwork.ControlsPayload(boat.getId(), Map.of("throttle", 2000.0)), player()));
    }

    /** The hull's wet volume over the next 60 ticks, on average: the boat still pitches a little. */
    private static double wetVolume(PartVehicle v) {
        double sum = 0;
        for (int i = 0; i < 60; i++) {
            run("/tick step 1");
            // The hull part's wet volume in m³, taken from the state's diagnostics.
            sum += v.vehicleState().diagnostics().get("hull").get("wetVolumeM3").doubleValue();
        }
        return sum / 60;
    }

    /** The payload over the wire, encoded and decoded by its registered codec, to the server's handler as from the player. */
    @SuppressWarnings("unchecked")
    private static void send(CustomPacketPayload payload, Player from) {
        // The server handler is looked up by the payload's type id; the cast lets any payload type
        // be passed.
        var handler = (IPayloadHandler<CustomPacketPayload>) PayloadRegistrar.SERVER_HANDLERS.get(payload.type().id());
        // The context implements only player(), which returns from, so the handler sees that
        // player as the sender.
        handler.handle(wire(payload), new IPayloadContext() {
            @Override
            public Player player() {
                return from;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T wire(T payload) {
        // The codec is looked up by the same type id as the handler.
        var codec = (StreamCodec<RegistryFriendlyByteBuf, T>) PayloadRegistrar.CODECS.get(payload.type().id());
        var buf = new RegistryFriendlyByteBuf();
        // Encoding into and decoding from the same buffer hands back a freshly decoded copy, so
        // the round trip itself is what gets checked.
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @Test
    void twoBoatsCoupleOnceAndUncoupleOnce() {
        // Two boats 4 blocks apart; the player ends beside the second, at z = 2.
        run("/tp 10 63 -2", "/aerocore vehicle spawn boat", "/tp 10 63 2", "/aerocore vehicle spawn boat", "/tick step 40");
        // The second couple is refused as ALREADY.
        assertEquals(List.of("Coupled boat behind boat", "Could not couple: ALREADY"), run("/aerocore vehicle couple", "/aerocore vehicle couple"));
        List<String> info = run("/tick step 20", "/aerocore vehicle info");
        // Index 0 is the step reply, so index 2 is the second info line.
        assertTrue(info.get(2).startsWith("Coupled behind boat, coupling force "), info.toString());
        assertEquals(List.of("Uncoupled", "This vehicle is not coupled"), run("/aerocore vehicle uncouple", "/aerocore vehicle uncouple"));
    }

    @Test
    void aSavedVehicleComesBackWithItsBlueprintStateControlsCouplingAndFault() {
        run("/tp 10 63 -2", "/aerocore vehicle spawn boat", "/tp 10 63 2", "/aerocore vehicle spawn boat", "/tick step 40",
                "/aerocore vehicle couple", "/aerocore vehicle control throttle 0.5", "/tick step 20");
        // The boat nearest the player at z = 2, the second one spawned.
        PartVehicle follower = nearest();
        var before = follower.vehicleState().body();
        // Saved and loaded again as the host does it on a chunk's unload and reload, the follower with a fault.
        List<CompoundTag> saved = vehicles().stream().map(v -> v.saveWithoutId(new CompoundTag())).toList();
        // Removed with the chunk-unload reason, as on unload.
        vehicles().forEach(v -> v.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK));
        run("/tick step 1");
        for (CompoundTag tag : saved) {
            // Only the follower's tag gets a Fault.
            if (tag.getUUID("UUID").equals(follower.getUUID())) tag.putString("Fault", "test: stopped");
            // A new entity of the registered type, filled from the saved tag.
            PartVehicle v = VehicleRegistry.PART_VEHICLE.get().create(level);
            v.load(tag);
            level.addFreshEntity(v);
        }
        PartVehicle back = nearest();
        // A different object from the one that was removed.
        assertNotEquals(follower, back);
        // Position and velocity come back exactly equal.
        assertEquals(before.position(), back.vehicleState().body().position());
        assertEquals(before.velocity(), back.vehicleState().body().velocity());
        List<String> info = run("/aerocore vehicle info");
        assertTrue(info.get(0).startsWith("Vehicle boat (") && info.get(0).endsWith("controls {throttle=0.5}"), info.get(0));
        assertEquals("Vehicle halted: test: stopped", info.get(1));
        assertTrue(info.get(2).startsWith("Coupled behind boat, "), info.toString());
        // The first resume clears the fault and the second finds it already running.
        assertEquals(List.of("Vehicle boat runs again", "The vehicle is running"), run("/aerocore vehicle resume", "/aerocore vehicle resume"));
        // A saved blueprint that no longer compiles leaves the entity, broken.
        CompoundTag broken = back.saveWithoutId(new CompoundTag());
        // The blueprint bytes are replaced by JSON that holds only a format field.
        broken.putByteArray("Blueprint", "{\"format\": 1}".getBytes(StandardCharsets.UTF_8));
        back.discard();
        PartVehicle v = VehicleRegistry.PART_VEHICLE.get().create(level);
        v.load(broken);
        level.addFreshEntity(v);
        List<String> out = run("/aerocore vehicle info");
        assertTrue(out.get(0).startsWith("Vehicle broke: "), out.toString());
    }

    @Test
    void impactAndFarSoundPayloadsCrossTheWireAndFarValuesAreMadeSafe() {
        var impact = new VehicleContacts.ImpactPayload(7, 1.5f, 63f, -2f, 840f, 3.5f, (byte) 2, true);
        // The decoded copy equals the original.
        assertEquals(impact, wire(impact));
        var far = new FarSounds.Far(3, new Vec3d(1, 2, 3), new Vec3d(0.5, 0, -0.5), new FarSounds.Signature(90, 1, 40));
        assertEquals(List.of(far), wire(new FarSounds.FarPayload(List.of(far))).far());
        // A non-finite position arrives as zero; past twelve entries, the rest are not read.
        var bad = new FarSounds.Far(4, new Vec3d(Double.NaN, 2, 3), Vec3d.ZERO, new FarSounds.Signature(90, 1, 40));
        // The NaN x comes back as 0.0.
        assertEquals(0.0, wire(new FarSounds.FarPayload(List.of(bad))).far().get(0).position().x());
        // Twenty copies are sent and only MAX_PER_PLAYER come back.
        assertEquals(FarSounds.MAX_PER_PLAYER, wire(new FarSounds.FarPayload(java.util.Collections.nCopies(20, far))).far().size());
    }
}
