package de.velnovex.datasynchronization.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Shared Gson instances and the {@code Map<String, Object>} type used to parse JSON objects.
 *
 * <p>Parsed numbers come back as {@link Double} (Gson's default for {@code Object}), so readers
 * go through {@link de.velnovex.datasynchronization.api.data.MapUtil} or {@link Number}. Both
 * Gson instances are immutable and thread-safe.
 */
public final class JsonCodec {

    /** Target type for parsing a JSON object into a {@code Map<String, Object>}. */
    public static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * NaN and infinite floats are written as literals instead of failing the whole save, since
     * player values such as health or exp can hold them.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create();
    private static final Gson PRETTY_GSON = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .setPrettyPrinting()
            .create();

    private JsonCodec() {}

    /** Compact Gson, for payloads and messages. */
    public static Gson gson() {
        return GSON;
    }

    /** Pretty-printing Gson, for files meant to be read by people. */
    public static Gson prettyGson() {
        return PRETTY_GSON;
    }

    /** Serialises to compact JSON. */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Parses a JSON object with the shared Gson.
     *
     * @return the parsed map, or {@code null} for null, blank or {@code "null"} input
     * @throws com.google.gson.JsonParseException for malformed JSON or a non-object value
     */
    public static @Nullable Map<String, Object> fromJsonMap(@Nullable String json) {
        return fromJsonMap(json, GSON);
    }

    /**
     * Same as {@link #fromJsonMap(String)}, with the given Gson.
     */
    public static @Nullable Map<String, Object> fromJsonMap(@Nullable String json, Gson gson) {
        if (json == null || json.isBlank()) return null;
        // Gson itself returns null for the literal "null".
        return gson.fromJson(json, MAP_TYPE);
    }
}
