package dev.mcmod.aerocore.neoforge.vehicle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Vehicle networking for what is ASSEMBLED.
 *
 * <p>The registry side lives in {@link VehicleRegistry}. Handled here:</p>
 * <ul>
 *   <li><b>controls</b> — sent by the client to the server;</li>
 *   <li><b>far sounds</b> and <b>impacts</b> — sent by the server to the client.</li>
 * </ul>
 */
public final class VehicleNetwork {

    /** Upper bound on control channels per packet, so a forged count cannot allocate without limit. */
    public static final int MAX_CHANNELS = 64;
    /** Control names like {@code "throttle"} — anything near this is not a control. */
    public static final int MAX_NAME = 64;
    /**
     * Largest absolute control value the server decoder accepts. Encoding does not check it, so
     * larger values fail only on decode.
     */
    public static final double MAX_VALUE = 1000.0;

    private VehicleNetwork() {}

    static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string for these payloads to be
        // accepted.
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(
                ControlsPayload.TYPE, ControlsPayload.STREAM_CODEC,
                (p, ctx) -> {
                    // On a server-bound payload, the context player is the sender.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // The entity id comes from the client, so the lookup may give null or a
                        // non-vehicle; both are ignored.
                        Entity ship = sp.level().getEntity(p.entityId());
                        // only a player allowed to control the vehicle may set its controls
                        if (ship instanceof PartVehicle pv && pv.canControl(sp)) {
                            pv.setControls(p.controls());
                        }
                    }
                });
        r.playToClient(
                FarSounds.FarPayload.TYPE, FarSounds.FarPayload.CODEC,
                (p, ctx) -> FarSounds.received(p));
        r.playToClient(
                VehicleContacts.ImpactPayload.TYPE, VehicleContacts.ImpactPayload.STREAM_CODEC,
                (p, ctx) -> {
                    // If the client does not know the entity, for example when it is out of
                    // tracking range, the impact is dropped.
                    Entity ship = ctx.player().level().getEntity(p.entityId());
                    if (ship instanceof PartVehicle pv) {
                        VehicleContacts.received(pv, p.impact());
                    }
                });
    }

    /** Client -> server: this tick's controls for a ship. */
    public record ControlsPayload(int entityId, Map<String, Double> controls)
            implements CustomPacketPayload {

        public static final Type<ControlsPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("aerocore", "vehicle_controls"));

        public static final StreamCodec<FriendlyByteBuf, ControlsPayload> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeVarInt(v.entityId());
                    // The count must equal the entries written. The server rejects counts above
                    // MAX_CHANNELS, so a map larger than 64 fails on decode.
                    buf.writeVarInt(v.controls().size());
                    v.controls().forEach((k, x) -> {
                        // Names longer than MAX_NAME make the write throw on the sending side.
                        buf.writeUtf(k, MAX_NAME);
                        buf.writeDouble(x);
                    });
                },
                buf -> {
                    int ship = buf.readVarInt();
                    int n = buf.readVarInt();
                    // a forged count straight into a map could exhaust memory
                    if (n < 0 || n > MAX_CHANNELS) {
                        throw new IllegalArgumentException("Too many control channels");
                    }
                    // Keeps wire order. A repeated name keeps its last value.
                    var map = new LinkedHashMap<String, Double>();
                    for (int i = 0; i < n; i++) {
                        String k = buf.readUtf(MAX_NAME);
                        double x = buf.readDouble();
                        // NaN, infinite or huge values would poison the simulation state
                        if (!Double.isFinite(x) || Math.abs(x) > MAX_VALUE) {
                            throw new IllegalArgumentException("Control value out of range");
                        }
                        map.put(k, x);
                    }
                    return new ControlsPayload(ship, map);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // -- client -> server sending ------------------------------------------

    /** Send this tick's controls for a ship. */
    public static void send(PartVehicle vehicle, Map<String, Double> controls) {
        // Map.copyOf freezes the caller's map at send time and throws on null keys or values.
        PacketDistributor.sendToServer(new ControlsPayload(vehicle.getId(), Map.copyOf(controls)));
    }
}
