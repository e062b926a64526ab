package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.ContactSolver;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/**
 * Contact outputs of the assembled-vehicle rigid body.
 *
 * <p>The solver reports every contact every tick; this turns them into two summaries: the
 * <b>structural</b> load (an impulse at an application point) and the <b>noise</b> source (power
 * into a material, with rolling, scraping and impact told apart by material).</p>
 *
 * <p>Impacts can be sent to the client, where {@link ClientListener}s receive them.</p>
 */
public final class VehicleContacts {

    private VehicleContacts() {}

    /** Closing speed at or above which a contact counts as an impact. */
    public static final double IMPACT_MPS = 0.6;
    /** Slide speed at or above which a contact counts as a scrape. */
    public static final double SCRAPE_MPS = 0.3;

    /** The acoustics layer's material axis, a byte on the wire. */
    public static final List<ContactMaterial> MATERIALS = List.of(
            ContactMaterial.STEEL_ON_ROCK, ContactMaterial.STEEL_ON_STEEL, ContactMaterial.STEEL_ON_WOOD,
            ContactMaterial.STEEL_ON_ICE, ContactMaterial.STEEL_ON_SAND, ContactMaterial.STEEL_ON_GRAVEL,
            ContactMaterial.STEEL_ON_SOIL, ContactMaterial.STEEL_ON_MUD, ContactMaterial.STEEL_ON_SNOW,
            ContactMaterial.STEEL_ON_WOOL, ContactMaterial.STEEL_ON_GLASS);

    /**
     * A material's position in MATERIALS is the byte sent on the wire, so reordering or inserting
     * entries changes what clients decode. A null or unlisted material gives -1.
     */
    public static int materialIndex(ContactMaterial m) {
        return m == null ? -1 : MATERIALS.indexOf(m);
    }

    /**
     * Inverse of materialIndex. Any index outside the list, including the -1 sentinel, gives null.
     */
    public static ContactMaterial material(int index) {
        return index >= 0 && index < MATERIALS.size() ? MATERIALS.get(index) : null;
    }

    /** One tick's impacts, summarised; material and body come from the strongest one. */
    public record Impact(Vec3d point, double impulseNs, double approachMps, int material, boolean body) {}

    /** The sliding one tick sheds, as the acoustics layer wants it — power into the material. */
    public record Scrape(Vec3d point, double powerW, double slideMps, int material, boolean body) {}

    /** Event carrying a vehicle's contact summary. */
    public static final class Contacted extends Event {
        private final PartVehicle vehicle;
        private final Impact impact;
        private final Scrape scrape;

        public Contacted(PartVehicle vehicle, Impact impact, Scrape scrape) {
            this.vehicle = vehicle;
            this.impact = impact;
            this.scrape = scrape;
        }

        public PartVehicle vehicle() { return vehicle; }
        public Impact impact() { return impact; }
        public Scrape scrape() { return scrape; }
    }

    /** Summarised per tick so many contacts collapse into one impact and one scrape. */
    static final class Tally {
        /**
         * The impact point is the impulse-weighted mean of contact points. wx/wy/wz hold point
         * times impulse and are divided by impactNs in impact().
         */
        double impactNs;
        double impactMps;
        double wx, wy, wz;
        /**
         * Starts at -1 so the first qualifying contact wins the strongest check even with zero
         * impulse.
         */
        double strongest = -1;
        int impactMaterial = -1;
        boolean impactBody;
        double scrapeJ;
        double scrapeMps;
        double sx, sy, sz;
        double scrapeWeight;
        // the heaviest scrape decides material and body
        double scrapeStrongest = -1;
        int scrapeMaterial = -1;
        boolean scrapeBody;

        /**
         * Must run before each tick's add calls, or totals and the strongest picks carry over into
         * the next tick.
         */
        void clear() {
            impactNs = impactMps = 0;
            wx = wy = wz = 0;
            strongest = -1;
            impactMaterial = -1;
            impactBody = false;
            scrapeJ = scrapeMps = 0;
            sx = sy = sz = 0;
            scrapeWeight = 0;
            scrapeStrongest = -1;
            scrapeMaterial = -1;
            scrapeBody = false;
        }

        /**
         * Only contacts closing fast enough are counted as impacts — the solver also reports
         * steady resting contact every tick.
         */
        void add(Vec3d com, List<ContactSolver.Touch> touches, double dt) {
            for (var t : touches) {
                Vec3d p = com.add(t.offset());
                // approachMps is negative while surfaces close. For example, approachMps -0.8
                // gives closing 0.8, which counts as an impact, while -0.4 does not.
                double closing = -t.approachMps();
                if (closing >= IMPACT_MPS) {
                    impactNs += t.normalImpulseNs();
                    impactMps = Math.max(impactMps, closing);
                    wx += p.x() * t.normalImpulseNs();
                    wy += p.y() * t.normalImpulseNs();
                    wz += p.z() * t.normalImpulseNs();
                    if (t.normalImpulseNs() > strongest) {
                        strongest = t.normalImpulseNs();
                        impactMaterial = materialIndex(t.material());
                        // A non-negative other() marks the contact as a body; a negative one does
                        // not.
                        impactBody = t.other() >= 0;
                    }
                }
                // Checked independently, so one touch can add to both the impact and the scrape.
                if (t.slideMps() >= SCRAPE_MPS) {
                    // friction work: mu * normal impulse * slide speed
                    double watts = t.material().friction() * t.normalImpulseNs() * t.slideMps();
                    scrapeJ += watts;
                    scrapeMps = Math.max(scrapeMps, t.slideMps());
                    sx += p.x() * watts;
                    sy += p.y() * watts;
                    sz += p.z() * watts;
                    scrapeWeight += watts;
                    if (watts > scrapeStrongest) {
                        scrapeStrongest = watts;
                        scrapeMaterial = materialIndex(t.material());
                        scrapeBody = t.other() >= 0;
                    }
                }
            }
        }

        Impact impact() {
            // Gives null when no contact qualified this tick, which also keeps the point division
            // away from zero.
            return impactNs <= 0 ? null
                    : new Impact(new Vec3d(wx / impactNs, wy / impactNs, wz / impactNs),
                            impactNs, impactMps, impactMaterial, impactBody);
        }

        Scrape scrape(double tickSeconds) {
            // Gives null when nothing scraped. Otherwise the tick's sum is divided by the tick
            // length: 1.5 over a 0.05 s tick gives powerW 30. tickSeconds must be non-zero.
            if (scrapeWeight <= 0) return null;
            return new Scrape(new Vec3d(sx / scrapeWeight, sy / scrapeWeight, sz / scrapeWeight),
                    scrapeJ / tickSeconds, scrapeMps, scrapeMaterial, scrapeBody);
        }
    }

    /** Server -> client: one vehicle impact. */
    public record ImpactPayload(int entityId, float x, float y, float z, float impulseNs,
                                float approachMps, byte material, boolean body) implements CustomPacketPayload {

        public static final Type<ImpactPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("aerocore", "vehicle_impact"));
        /**
         * Writer and reader must keep the same field order. Material travels as one signed byte,
         * so -1 survives but indices above 127 would come back negative.
         */
        public static final StreamCodec<FriendlyByteBuf, ImpactPayload> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeVarInt(v.entityId());
                    buf.writeFloat(v.x());
                    buf.writeFloat(v.y());
                    buf.writeFloat(v.z());
                    buf.writeFloat(v.impulseNs());
                    buf.writeFloat(v.approachMps());
                    buf.writeByte(v.material());
                    buf.writeBoolean(v.body());
                },
                buf -> new ImpactPayload(buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The values were narrowed to float for the wire, so they carry float precision after
         * widening back.
         */
        public Impact impact() {
            return new Impact(new Vec3d(x, y, z), impulseNs, approachMps, material, body);
        }
    }

    /** Client-side receiver of vehicle impacts. */
    public interface ClientListener {
        void impact(PartVehicle vehicle, Impact impact);
    }

    /**
     * Copy-on-write lets listeners register while received iterates, with no concurrent
     * modification error.
     */
    private static final List<ClientListener> CLIENT = new CopyOnWriteArrayList<>();

    public static void listen(ClientListener listener) {
        CLIENT.add(listener);
    }

    static void received(PartVehicle vehicle, Impact impact) {
        // Listeners run in registration order. An exception from one stops the ones after it.
        for (var l : CLIENT) l.impact(vehicle, impact);
    }
}
