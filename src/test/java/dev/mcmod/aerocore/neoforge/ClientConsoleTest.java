package dev.mcmod.aerocore.neoforge;

import static dev.mcmod.aerocore.neoforge.ConsoleServerTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.mcmod.aerocore.api.acoustics.RoomAcoustics;
import dev.mcmod.aerocore.neoforge.client.ClientWaveRegions;
import dev.mcmod.aerocore.neoforge.client.PartVehicleRenderer;
import dev.mcmod.aerocore.neoforge.client.SkyRenderer;
import dev.mcmod.aerocore.neoforge.client.SprayRenderer;
import dev.mcmod.aerocore.neoforge.client.sound.Listening;
import dev.mcmod.aerocore.neoforge.mixin.WovenBoatRenderer;
import dev.mcmod.aerocore.neoforge.probe.RowingBoats;
import dev.mcmod.aerocore.neoforge.probe.SeaSurface;
import dev.mcmod.aerocore.neoforge.probe.WaveRegions;
import dev.mcmod.aerocore.neoforge.probe.WorldWind;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client jobs that run here, through the single-player start the console tests share. */
class ClientConsoleTest {
    /**
     * Starts the shared server before its directory is read, then copies in the example boat that
     * "/aerocore vehicle spawn boat" loads.
     */
    @BeforeAll
    static void start() throws IOException {
        ConsoleServerTest.start();
        // The example boat, which the session and the vehicle renderer spawn.
        Path folder = Files.createDirectories(ConsoleServerTest.server().getServerDirectory().resolve("aerocore/blueprints"));
        // Resolved against the working directory. REPLACE_EXISTING keeps a second copy into the
        // same server folder from failing with FileAlreadyExistsException.
        Files.copy(Path.of("run/aerocore/blueprints/boat.json"), folder.resolve("boat.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The server lives for the whole JVM, so every test's bodies, waves and wind are reset here.
     * The player goes back to -8.5 63 0.5, where the listening and ground tests expect to stand.
     */
    @AfterEach
    void toLand() {
        for (String kind : new String[] {"probe", "platform", "hull", "planing"}) run("/aerocore " + kind + " clear");
        run("/aerocore vehicle remove", "/aerocore waves clear", "/aerocore waves natural on", "/aerocore wind natural",
                "/tick step 1", "/tp -8.5 63 0.5 0 0");
    }

    /** The server jobs with a client: the client ticks through, holding the server's regions and wind. */
    @Test
    void aSessionKeepsTheClientsRegionsAndWindThoseOfTheServer() {
        // Natural waves go off first, so the only region left is the one set here. Each body
        // spawns 30 to 40 m from the last so none of them overlap.
        List<String> out = run("/aerocore waves natural off", "/tp 2100 61.4 0 0 0", "/aerocore probe spawn",
                "/tp 2130 61.4 0 0 0", "/aerocore platform spawn", "/tp 2160 61.4 0 0 0", "/aerocore hull spawn",
                "/tp 2200 61.4 0 0 0", "/aerocore planing spawn", "/tp 2240 61.4 0 0 0", "/aerocore vehicle spawn boat",
                "/aerocore waves 0.5 20 45 24", "/aerocore wind set 8 30", "/tick step 100");
        assertEquals("Stepping 100 ticks", out.get(out.size() - 1));
        // A command that throws replies with this prefix instead of failing the test.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("An unexpected error")), out.toString());
        ServerLevel level = ConsoleServerTest.server().overworld();
        assertEquals(1, WaveRegions.of(level).regions().size());
        assertEquals(WaveRegions.of(level).regions(), ClientWaveRegions.current());
        // The command takes degrees and the reference holds radians: 30° gives π/6.
        assertEquals(new WorldWind.Reference(8, Math.toRadians(30)), WorldWind.reference(Minecraft.getInstance().level));
    }

    /** A boat on the client, not rowed locally, heels on a beam sea (afterTick); BoatRendererMixin tilts its model so much, then restores the pose. */
    @Test
    void aBoatModelTiltsByTheHullsAttitude() throws ReflectiveOperationException {
        run("/aerocore waves natural off", "/tp 2100 63 0.5", "/aerocore waves 0.5 20 0 24");
        // A factory that returns null is enough, because this boat is only built here and never
        // spawned into the level.
        EntityType<Boat> type = EntityType.Builder.<Boat>of((t, l) -> null, MobCategory.MISC).sized(1.375F, 0.5625F).build("minecraft:boat");
        Boat boat = new Boat(type, Minecraft.getInstance().level);
        boat.setPos(2100.5, 62.87, 0.5);
        // The previous position is set to the current one, so interpolating at a partial tick does
        // not pull the boat back toward the origin.
        boat.xo = boat.getX();
        boat.yo = boat.getY();
        boat.zo = boat.getZ();
        float[] a = {0, 0};
        // Thirty ticks of a beam sea give the heel time to build.
        for (int i = 0; i < 30; i++) {
            run("/tick step 1");
            // BoatPhysicsMixin's woven call at the end of the boat's client tick.
            RowingBoats.afterTick(boat);
            a = RowingBoats.attitude(boat, 1);
        }
        // At least 0.01 rad of roll and pitch together, so a level boat fails.
        assertTrue(Math.abs(a[0]) + Math.abs(a[1]) > 0.01, Arrays.toString(a));
        PoseStack stack = new PoseStack();
        float[] heel = a;
        WovenBoatRenderer.render(boat, 1, stack, () -> {
            // The model's up axis leans from the vertical by the roll then the pitch: cos θ = cos pitch · cos roll.
            Vector3f up = stack.last().pose().transformDirection(new Vector3f(0, 1, 0));
            // min(1, …) keeps a y rounded just past 1 from turning acos into NaN.
            assertEquals(Math.acos(Math.cos(heel[0]) * Math.cos(heel[1])), Math.acos(Math.min(1, up.y)), 1e-4);
        });
        // Zero tolerance: the render must pop back to exactly the identity it started from.
        assertTrue(stack.last().pose().equals(new Matrix4f(), 0), "the pose after render is the one before");
    }

    /** A boat rowing at 2 m/s on the client's sea breaks its bow wave, and SprayRenderer throws drops from both bow shoulders. */
    @Test
    void aMovingBoatThrowsSprayFromItsBow() throws ReflectiveOperationException {
        Boat boat = new Boat(EntityType.Builder.<Boat>of((t, l) -> null, MobCategory.MISC).sized(1.375F, 0.5625F).build("minecraft:boat"),
                Minecraft.getInstance().level);
        boat.setPos(140.5, 62.869, 1000.5);
        for (int i = 0; i < 20; i++) {
            // 0.1 m per tick at 20 ticks/s is the 2 m/s of the title.
            boat.setPos(boat.getX(), boat.getY(), boat.getZ() + 0.1);
            // The boat's client tick, which vanilla moved by 0.1 m toward its bow (+z at yaw 0).
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(boat));
            run("/tick step 1");
        }
        // DROPLETS is private and static, so it is read by reflection.
        Field field = SprayRenderer.class.getDeclaredField("DROPLETS");
        field.setAccessible(true);
        List<?> drops = (List<?>) field.get(null);
        assertTrue(drops.size() >= 6, drops.toString());
        // The last tick's six: from the still water at the bow's half-width 0.625 m either side, up to 0.3 m aft of its 1 m forward reach.
        double[] sides = new double[2];
        // Only the last six are checked, since earlier ticks' drops have moved.
        for (Object d : drops.subList(drops.size() - 6, drops.size())) {
            double x = field(d, "x"), y = field(d, "y"), z = field(d, "z");
            assertEquals(0.625, Math.abs(x - 140.5), 1e-9);
            sides[x < 140.5 ? 0 : 1]++;
            assertTrue(z - boat.getZ() >= 0.7 && z - boat.getZ() <= 1.0, String.valueOf(z - boat.getZ()));
            assertEquals(62.8889, y, 1e-3);
        }
        // Three drops on each side of the centre line.
        assertEquals("[3.0, 3.0]", Arrays.toString(sides));
    }

    /**
     * Throws if the droplet has no field of this name, or if the field is not numeric.
     */
    private static double field(Object droplet, String name) throws ReflectiveOperationException {
        Field f = droplet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getDouble(droplet);
    }

    /** In VANILLA shading a spawned boat's five parts reach the buffers, within the hull's length, beam and depth. */
    @Test
    void aVehiclesPartsAreDrawnIntoTheBuffersInVanillaShading() throws InterruptedException {
        // The config is global, so it is restored in the finally block below, even when rendering
        // throws.
        AeroCoreClientConfig.PART_SHADING.set(AeroCoreClientConfig.PartShading.VANILLA);
        AeroCoreClientConfig.BEAUTIFY.set(false);
        run("/tp 10 63 0.5", "/aerocore vehicle spawn boat");
        PartVehicle boat = ConsoleServerTest.server().overworld().getEntitiesOfClass(PartVehicle.class, new AABB(0, 50, -10, 20, 70, 10)).get(0);
        PartVehicleRenderer renderer = new PartVehicleRenderer(new EntityRendererProvider.Context());
        List<Vector3f> drawn = new ArrayList<>();
        // Only positions are kept. Colour, UV, light and normal calls are swallowed.
        VertexConsumer out = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { drawn.add(new Vector3f(x, y, z)); return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        try {
            // The meshes bake off-thread; a frame draws the parts baked by then, so frames go on till ten draw alike.
            for (int frame = 0, same = 0, last = -1; frame < 300 && same < 10; frame++, Thread.sleep(10)) {
                drawn.clear();
                // Every render type goes to the same recorder. 0xF000F0 is full block and sky
                // light.
                renderer.render(boat, 0, 1, new PoseStack(), type -> out, 0xF000F0);
                same = drawn.size() == last ? same + 1 : 0;
                last = drawn.size();
            }
        } finally {
            AeroCoreClientConfig.PART_SHADING.set(AeroCoreClientConfig.PartShading.AUTO);
            AeroCoreClientConfig.BEAUTIFY.set(true);
        }
        // -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Vector3f v : drawn) for (int i = 0; i < 3; i++) {
            min[i] = Math.min(min[i], v.get(i));
            max[i] = Math.max(max[i], v.get(i));
        }
        // Bow to stern the hull's 2 m fore of its origin to the rudder's trailing edge, 2.35 + 0.75 · 0.25 m aft (the bow along +z at yaw 0);
        // the hull's beam 2 · 0.75 m; from the propeller's and rudder's tips 0.4 m down to the seat's top 0.3 + 0.08 m up.
        assertEquals(4.5375, max[2] - min[2], 1e-3);
        // 2 · 0.75 = 1.5 m.
        assertEquals(1.5, max[0] - min[0], 1e-3);
        // 0.4 + 0.3 + 0.08 = 0.78 m.
        assertEquals(0.78, max[1] - min[1], 1e-3);
    }

    /** The camera's water fog turns on at the server's wave surface; off the region it is vanilla's. */
    @Test
    void cameraFogTurnsAtTheServersWaveSurface() {
        run("/aerocore waves natural off", "/tp 2100 63 0.5", "/aerocore waves 0.5 20 0 24");
        ServerLevel server = ConsoleServerTest.server().overworld();
        ClientLevel level = Minecraft.getInstance().level;
        double surface = SeaSurface.surfaceY(server, WaveRegions.of(server).regions().get(0), 2100.5, 0.5, 0);
        // Still water at y = 62.89 over this sea, amplitude 0.5 m (a few cm more at a second-order crest).
        assertEquals(62.89, surface, 0.55);
        // 2 cm either side of the surface is enough to flip the answer.
        assertEquals(true, SeaSurface.submerged(level, 2100.5, surface - 0.02, 0.5, 0));
        assertEquals(false, SeaSurface.submerged(level, 2100.5, surface + 0.02, 0.5, 0));
        // At z = 40.5 the point is off the region, so null hands the fog back to vanilla.
        assertNull(SeaSurface.submerged(level, 2100.5, surface, 40.5, 0));
    }

    /** The clouds drift with the synced wind at 200 m. */
    @Test
    void cloudsDriftWithTheWindAt200Metres() {
        run("/aerocore wind set 10 90");
        double x = SkyRenderer.cloudOffsetX(1), z = SkyRenderer.cloudOffsetZ(1);
        run("/tick step 20");
        // Log law over z0 = 0.03 m: U(200 m) = 10 ln(200 / 0.03) / ln(10 / 0.03) = 15.157 m/s, for 20 ticks (1 s) toward +z.
        assertEquals(0.0, SkyRenderer.cloudOffsetX(1) - x, 1e-9);
        assertEquals(15.157, SkyRenderer.cloudOffsetZ(1) - z, 1e-3);
    }

    /** The dome is drawn after vanilla's sky with the sky shader, setting only uniforms it declares; its zenith is blue. */
    @Test
    void skyDomeIsDrawnAfterTheSkyWithABlueZenith() {
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, new Matrix4f(),
                new Matrix4f().perspective(1.2F, 16 / 9F, 0.05F, 512F), new DeltaTracker() {
                }, minecraft.gameRenderer.getMainCamera()));
        // The shader left bound after the event is the mod's sky shader.
        assertEquals("aerocore:aerocore_sky", RenderSystem.getShader().getName());
        // Rayleigh scattering: by day the zenith is more blue than red.
        float[] zenith = SkyRenderer.zenithColour(minecraft.level, 0);
        // Colour is ordered red, green, blue: index 2 is blue and index 0 is red.
        assertTrue(zenith[2] > zenith[0], Arrays.toString(zenith));
    }

    /** The ear's rays see the client's world: the room is measured on the client ticks, and walls occlude. */
    @Test
    void listeningMeasuresTheRoomAndCountsTheBlocksBetween() {
        // Client ticks run so the room gets measured.
        run("/tick step 10");
        // On open land the sky takes every upward ray.
        assertNotSame(RoomAcoustics.OUTDOORS, Listening.room());
        assertTrue(Listening.room().openShare() > 0.5, Listening.room().toString());
        run("/setblock -6 63 0 stone", "/setblock -5 63 0 stone");
        // Two stone blocks on the line from the ear to a source 6 m east.
        assertEquals(2, Listening.between(Minecraft.getInstance().level, new Vec3(-8.5, 63.5, 0.5), new Vec3(-2.5, 63.5, 0.5)));
        // Restores open land for later tests.
        run("/setblock -6 63 0 air", "/setblock -5 63 0 air");
    }

    /** Mods, AeroCore, Config opens NeoForge's configuration screen, its two options labelled. */
    @Test
    void configOpensTheConfigurationScreenWithLabelledOptions() throws IOException {
        ModContainer mod = ModList.get().getModContainerById(AeroCore.MOD_ID).orElseThrow();
        IConfigScreenFactory factory = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // A null parent screen is accepted here.
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(mod, null));
        JsonObject lang;
        // If the resource is missing, in is null and reading it throws.
        try (var in = getClass().getClassLoader().getResourceAsStream("assets/aerocore/lang/en_us.json")) {
            lang = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String option : new String[] {"partShading", "beautify"}) assertTrue(lang.has("aerocore.configuration." + option), option);
    }
}
