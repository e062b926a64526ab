/*
 * Registers two things under the "aerocore" namespace: a long-text entity-data serializer and the
 * part_vehicle entity type. It also hooks the vehicle payload handlers onto the mod event bus. The
 * deferred holders only resolve once register has attached their DeferredRegister to the mod bus,
 * so register has to run before the registry events fire.
 */
package dev.mcmod.aerocore.neoforge.vehicle;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The registry and wire side of assembled vehicles. */
public final class VehicleRegistry {

    private VehicleRegistry() {}

    /**
     * Byte limit for strings synced through {@link #LONG_TEXT}, for text too long for
     * {@link net.minecraft.network.syncher.EntityDataSerializers#STRING}.
     */
    public static final int MAX_TEXT_BYTES = 1 << 22;
    /**
     * Registry of custom entity-data serializers; it stays inert until
     * SERIALIZERS.register(modBus) runs.
     */
    public static final DeferredRegister<EntityDataSerializer<?>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, "aerocore");

    /**
     * Writes the UTF-8 bytes as a length-prefixed byte array, and on read rejects any array longer
     * than MAX_TEXT_BYTES (4,194,304). The limit counts bytes, not characters, so text of
     * three-byte characters fits only about 1.4 million of them.
     */
    public static final DeferredHolder<EntityDataSerializer<?>,
            EntityDataSerializer<String>> LONG_TEXT =
            SERIALIZERS.register("long_text", () -> EntityDataSerializer.forValueType(
                    StreamCodec.of(
                            (RegistryFriendlyByteBuf buf, String s) -> buf.writeByteArray(s.getBytes(StandardCharsets.UTF_8)),
                            (RegistryFriendlyByteBuf buf) -> new String(buf.readByteArray(MAX_TEXT_BYTES),
                                    StandardCharsets.UTF_8))));

    // -- entity type -------------------------------------------------------

    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "aerocore");

    /**
     * A 1×1 hitbox, tracked by clients within 10 chunks, with updates sent every tick and immune
     * to fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PartVehicle>> PART_VEHICLE =
            TYPES.register("part_vehicle", () -> EntityType.Builder.of(PartVehicle::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build("aerocore:part_vehicle"));

    // -- wiring ------------------------------------------------------------

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
        TYPES.register(modBus);
        // The method reference's parameter type, RegisterPayloadHandlersEvent, tells the bus which
        // event should call VehicleNetwork.register.
        modBus.addListener(VehicleNetwork::register);
    }
}
