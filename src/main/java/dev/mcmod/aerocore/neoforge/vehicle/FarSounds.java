package dev.mcmod.aerocore.neoforge.vehicle;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Tells clients about loud vehicles they cannot see, so their sound can be
 * played from afar. The server scans every few ticks and sends each player
 * the loudest sources in range; the client keeps them for a short while.
 */
@EventBusSubscriber(modid = "aerocore")
public final class FarSounds {

    private FarSounds() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Server ticks between scans. */
    public static final int EVERY_TICKS = 5;

    /** Most sources sent to one player at once. */
    public static final int MAX_PER_PLAYER = 12;

    /** Client ticks a heard source is kept without an update. */
    public static final int KEEP_TICKS = 15;

    /** Upper bound of a source's range, in metres. */
    public static final double MAX_M = 1500.0;

    /** Reference level used by {@link #rangeM}. */
    public static final double HEARD_DB = 30.0;

    /** Sources quieter than this are not sent. */
    public static final double LOUD_DB = 90.0;

    /** Set through {@link #provide}; while null the scan does nothing. */
    private static volatile Function<PartVehicle, Signature> provider;

    /** A source's emitted level, noise model ({@code kind}) and rate. */
    public record Signature(double levelDb, int kind, double rateHz) {
    }

    public static void provide(Function<PartVehicle, Signature> signatures) {
        provider = signatures;
    }

    /** One source heard from outside the listener's view. */
    public record Far(int key, Vec3d position, Vec3d velocity, Signature signature) {
    }

    public record FarPayload(List<Far> far) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FarPayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("aerocore", "far_sounds"));

        /**
         * Per entry: int key, double position, float velocity, then the
         * signature as float level, var-int kind and float rate.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FarPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.far().size());
                    for (Far f : p.far()) {
                        buf.writeInt(f.key());
                        buf.writeDouble(f.position().x());
                        buf.writeDouble(f.position().y());
                        buf.writeDouble(f.position().z());
                        buf.writeFloat((float) f.velocity().x());
                        buf.writeFloat((float) f.velocity().y());
                        buf.writeFloat((float) f.velocity().z());
                        buf.writeFloat((float) f.signature().levelDb());
                        buf.writeVarInt(f.signature().kind());
                        buf.writeFloat((float) f.signature().rateHz());
                    }
                },
                buf -> {
                    // At most MAX_PER_PLAYER entries are read, however large the sent count, so a
                    // bad count cannot force a huge list. The server caps its lists at the same
                    // limit, so a payload it built is never cut short.
                    int n = Math.min(buf.readVarInt(), MAX_PER_PLAYER);
                    List<Far> far = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        int key = buf.readInt();
                        // Reads must follow the writer's order exactly: three position doubles,
                        // then velocity and signature as floats with a var-int kind in between.
                        Vec3d position = new Vec3d(finite(buf.readDouble()), finite(buf.readDouble()), finite(buf.readDouble()));
                        Vec3d velocity = new Vec3d(finite(buf.readFloat()), finite(buf.readFloat()), finite(buf.readFloat()));
                        far.add(new Far(key, position, velocity, new Signature(finite(buf.readFloat()), buf.readVarInt(), finite(buf.readFloat()))));
                    }
                    return new FarPayload(far);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Values from the network: non-finite ones become zero, the rest is clamped. */
    private static double finite(double v) {
        // NaN or infinity becomes 0, and anything past ±3.0E7 is pinned to the bound, e.g. 5.0E7
        // becomes 3.0E7.
        return Double.isFinite(v) ? Math.clamp(v, -3.0E7, 3.0E7) : 0.0;
    }

    /** Distance in metres at which a source of the given level is still sent, capped at {@link #MAX_M}. */
    public static double rangeM(double levelDb) {
        // Example: 90 dB gives 10^((90 - 11 - 30) / 20) = 10^2.45, about 282 m, while 120 dB gives
        // about 8913 m, capped to 1500.
        return Math.min(MAX_M, Math.pow(10.0, (levelDb - 11.0 - HEARD_DB) / 20.0));
    }

    /**
     * Players who were sent sources last time; they get one empty list once
     * nothing is in range, so their client drops what it had.
     */
    private static final Set<UUID> TOLD = new HashSet<>();

    private static long ticks;

    /** Payloads sent so far. */
    public static volatile int sends;

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        Function<PartVehicle, Signature> signatures = provider;
        // The counter only advances while a provider is set, so the first tick after provide
        // always scans.
        if (signatures == null || ticks++ % EVERY_TICKS != 0) {
            return;
        }
        // Rebuilt on every scan and swapped into TOLD at the end, so TOLD only ever reflects the
        // latest scan.
        Set<UUID> toldNow = new HashSet<>();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            List<ServerPlayer> players = level.players();
            if (players.isEmpty()) {
                continue;
            }
            Map<ServerPlayer, List<Far>> lists = new HashMap<>();
            for (PartVehicle vehicle : level.getEntities(EntityTypeTest.forClass(PartVehicle.class), x -> !x.isRemoved())) {
                Signature signature;
                // A provider that throws for one vehicle only drops that vehicle from this scan;
                // the rest are still sent.
                try {
                    signature = signatures.apply(vehicle);
                } catch (RuntimeException e) {
                    LOGGER.debug("AeroCore: no far signature for {}", vehicle, e);
                    continue;
                }
                // Null means no signature, and anything under LOUD_DB is dropped, so every sent
                // source has a range of at least about 282 m.
                if (signature == null || signature.levelDb() < LOUD_DB) {
                    continue;
                }
                double range = rangeM(signature.levelDb());
                // Compares squared distances, so no square root is taken per player.
                for (ServerPlayer player : players) {
                    // Skip players who already see the vehicle, ride it, or are out of range.
                    if (vehicle.seenBy(player) || vehicle.hasPassenger(player)
                            || player.distanceToSqr(vehicle) > range * range) {
                        continue;
                    }
                    // The client keys its map by this value, so a later entry with the same key
                    // replaces the earlier one.
                    lists.computeIfAbsent(player, k -> new ArrayList<>()).add(new Far(
                            vehicle.getUUID().hashCode(),
                            new Vec3d(vehicle.getX(), vehicle.getY(), vehicle.getZ()),
                            vehicle.velocity(), signature));
                }
            }
            for (ServerPlayer player : players) {
                List<Far> list = lists.getOrDefault(player, List.of());
                // An empty list is sent once after a non-empty one. Such a player is not added to
                // toldNow, so nothing more is sent until something is heard again.
                if (list.isEmpty() && !TOLD.contains(player.getUUID())) {
                    continue; // heard nothing, and already knows it.
                }
                // Loudest at the player, not in the world.
                List<Far> sorted = new ArrayList<>(list);
                // Ranks by level minus 20·log10(distance), with distance floored at 1 m, negated
                // for loudest first. Example: 100 dB at 100 m scores 60 and beats 110 dB at 1000
                // m, which scores 50.
                sorted.sort(Comparator.comparingDouble(f -> -(f.signature().levelDb() - 20.0 * Math.log10(Math.max(1,
                        player.position().distanceTo(new Vec3(f.position().x(), f.position().y(), f.position().z()))))))); // level at player
                if (sorted.size() > MAX_PER_PLAYER) {
                    sorted = sorted.subList(0, MAX_PER_PLAYER);
                }
                // Copies out of the subList view into a list that cannot change after sending.
                PacketDistributor.sendToPlayer(player, new FarPayload(List.copyOf(sorted)));
                sends++;
                if (!sorted.isEmpty()) {
                    toldNow.add(player.getUUID());
                }
            }
        }
        TOLD.clear();
        TOLD.addAll(toldNow);
    }

    /** The last entry received for one source, and the client tick it arrived. */
    private record Heard(Far far, long tick) {
    }

    private static final Map<Integer, Heard> HEARD = new HashMap<>();

    private static long clientTicks;

    static void received(FarPayload p) {
        for (Far f : p.far()) {
            // A fresh entry for a key resets its age to zero.
            HEARD.put(f.key(), new Heard(f, clientTicks));
        }
    }

    /** Ages sources and drops those not updated for {@link #KEEP_TICKS}. */
    public static void clientTick() {
        clientTicks++;
        // An entry stays while its age is at most KEEP_TICKS. One received at tick 100 is still
        // there at 115 and goes when the count reaches 116.
        HEARD.values().removeIf(h -> clientTicks - h.tick() > KEEP_TICKS);
    }

    public static Collection<Far> heard() {
        List<Far> out = new ArrayList<>(HEARD.size());
        for (Heard h : HEARD.values()) {
            out.add(h.far());
        }
        return out;
    }

    /** Client ticks since the source was last received, or {@link Long#MAX_VALUE} if unknown. */
    public static long age(int key) {
        Heard h = HEARD.get(key);
        return h == null ? Long.MAX_VALUE : clientTicks - h.tick();
    }

    public static void forget() {
        HEARD.clear();
    }

    @EventBusSubscriber(modid = "aerocore", value = Dist.CLIENT)
    public static final class Client {
        private Client() {
        }

        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            // Without a level everything is forgotten, and the counter does not advance.
            if (Minecraft.getInstance().level == null) {
                forget();
                return;
            }
            clientTick();
        }
    }
}
