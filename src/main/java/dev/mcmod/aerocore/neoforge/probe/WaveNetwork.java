/*
 * Sends wave state from server to clients as three client-bound payload types, all registered
 * under version "1": the full region list of a dimension, only the per-region scale values, and
 * wind through WorldWind. Full region lists go to one player on login, on dimension change and on
 * respawn, or to every player in a dimension through sync. syncScales sends only the scale list,
 * which is lighter. On the client, region and scale payloads go to consumers that can be swapped
 * out and that do nothing by default, so payloads that arrive before a handler is set are ignored.
 */
package dev.mcmod.aerocore.neoforge.probe;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S2C packets carrying wave state: region set, live heights and wind. */
public final class WaveNetwork {

    private WaveNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Each handler ignores the context and forwards the payload straight to its consumer or to
        // WorldWind.
        event.registrar("1")
                .playToClient(RegionsPayload.TYPE, RegionsPayload.STREAM_CODEC,
                        (payload, ctx) -> clientHandler.accept(payload))
                .playToClient(ScalesPayload.TYPE, ScalesPayload.STREAM_CODEC,
                        (payload, ctx) -> clientScales.accept(payload))
                .playToClient(WorldWind.WindPayload.TYPE, WorldWind.WindPayload.STREAM_CODEC,
                        (payload, ctx) -> WorldWind.accept(payload));
    }

    /**
     * volatile so that a consumer set later through a setter is seen by whatever thread runs the
     * registered lambda.
     */
    private static volatile Consumer<RegionsPayload> clientHandler = payload -> {
    };
    private static volatile Consumer<ScalesPayload> clientScales = payload -> {
    };

    /**
     * Replaces rather than adds: only the most recently set handler receives region payloads.
     */
    public static void setClientHandler(Consumer<RegionsPayload> handler) {
        clientHandler = handler;
    }

    public static void setClientScales(Consumer<ScalesPayload> handler) {
        clientScales = handler;
    }

    /** Push live region heights to everyone in the dimension. */
    public static void syncScales(ServerLevel level) {
        // Scales follow the order that regions() returns, so a client can pair value i with region
        // i as long as the region list has not changed since the last full sync.
        List<Double> scales = WaveRegions.of(level)
                .regions().stream().map(WaveRegion::scale).toList();
        PacketDistributor.sendToPlayersInDimension(level,
                new ScalesPayload(level.dimension().location(), scales));
    }

    /** Re-send a whole dimension's regions to every player currently in it. */
    public static void sync(ServerLevel level) {
        PacketDistributor.sendToPlayersInDimension(level, payload(level));
    }

    /**
     * If the player's level is not a ServerLevel, nothing is sent.
     */
    private static void send(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayer(player, payload(level));
        }
    }

    /**
     * The dimension id lets the client tell which dimension the region list belongs to.
     */
    private static RegionsPayload payload(ServerLevel level) {
        return new RegionsPayload(level.dimension().location(), WaveRegions.of(level).regions());
    }

    public record ScalesPayload(ResourceLocation dimension, List<Double> scales) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ScalesPayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("aerocore", "wave_scales"));
        /**
         * list(16) caps the list at 16 entries, and longer lists are rejected when encoded or
         * decoded, so a dimension with more than 16 regions cannot be synced.
         */
        public static final StreamCodec<FriendlyByteBuf, ScalesPayload> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, ScalesPayload::dimension,
                ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list(16)), ScalesPayload::scales,
                ScalesPayload::new);

        public ScalesPayload {
            // List.copyOf makes the list unmodifiable and throws on null elements, so a null scale
            // fails at construction rather than at encoding.
            scales = List.copyOf(scales);
        }

        @Override
        public CustomPacketPayload.Type<ScalesPayload> type() {
            return TYPE;
        }
    }

    public record RegionsPayload(ResourceLocation dimension, List<WaveRegion> regions)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<RegionsPayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("aerocore", "wave_regions"));

        /**
         * The region list uses the same 16-entry cap as the scale list, so the two payloads agree
         * on how many regions they can hold.
         */
        public static final StreamCodec<FriendlyByteBuf, RegionsPayload> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, RegionsPayload::dimension,
                WaveRegion.STREAM_CODEC.apply(ByteBufCodecs.list(16)),
                RegionsPayload::regions,
                RegionsPayload::new);

        public RegionsPayload {
            regions = List.copyOf(regions);
        }

        @Override
        public CustomPacketPayload.Type<RegionsPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "aerocore")
    public static final class Events {

        private Events() {
        }

        @SubscribeEvent
        public static void login(PlayerEvent.PlayerLoggedInEvent event) {
            // Each of these three events sends the player the full region set of the level they
            // are in once the event fires.
            if (event.getEntity() instanceof ServerPlayer player) {
                send(player);
            }
        }

        @SubscribeEvent
        public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                send(player);
            }
        }

        @SubscribeEvent
        public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                send(player);
            }
        }
    }
}
