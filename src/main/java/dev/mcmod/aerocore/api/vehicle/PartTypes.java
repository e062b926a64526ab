package dev.mcmod.aerocore.api.vehicle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The registry of part types: it reads persisted part descriptions into designs and compiles
 * designs into parts. Each type id maps to a reader that turns a description's fields into its
 * design.
 */
public final class PartTypes {
    private static final Map<String, Function<Fields, PartDesign>> READERS = new LinkedHashMap<>();
    private static final int CACHE = 64;
    /** Compiled parts keyed by their persisted form; the least recently used go past {@link #CACHE}. */
    private static final Map<String, Part> COMPILED = Collections.synchronizedMap(
            new LinkedHashMap<String, Part>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Part> eldest) {
                    return size() > CACHE;
                }
            });

    private PartTypes() {
    }

    /** Registers a part type. The id must be namespaced and not yet registered. */
    public static synchronized void register(String type, Function<Fields, PartDesign> reader) {
        if (!type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Part type ids are namespace:path in lower case: " + type);
        if (READERS.containsKey(type))
            throw new IllegalArgumentException("Part type already registered: " + type);
        READERS.put(type, reader);
    }

    /** The registered part types, for authoring surfaces to list. */
    public static synchronized List<String> types() {
        return List.copyOf(READERS.keySet());
    }

    /** Reads a persisted part description into its design, naming {@code path} in any report. */
    public static PartDesign read(Object json, String path) {
        Fields f = Fields.of(json, path);
        int format = f.integer("format", PartDesign.FORMAT);
        if (format > PartDesign.FORMAT)
            throw new IllegalArgumentException(path + ": made by a newer AeroCore (format " + format + ")");
        String type = f.string("type");
        Function<Fields, PartDesign> reader;
        synchronized (PartTypes.class) {
            reader = READERS.get(type);
        }
        if (reader == null)
            throw new IllegalArgumentException(path + ".type: unknown part type " + type);
        return reader.apply(f);
    }

    /**
     * Compiles a design into the part it describes, caching repeated compiles by persisted form.
     */
    public static Part compile(PartDesign design) {
        String key = Json.write(design.toJson());
        Part part = COMPILED.get(key);
        if (part == null) {
            part = design.compile();
            COMPILED.put(key, part);
        }
        return part;
    }
}
