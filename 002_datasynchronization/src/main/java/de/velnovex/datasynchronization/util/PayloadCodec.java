package de.velnovex.datasynchronization.util;

import com.google.gson.Gson;

import de.velnovex.datasynchronization.data.PlayerData;

import java.util.Map;

/**
 * Turns a {@link PlayerData} map into the JSON payload string used by storage
 * backends, optionally compressed. Also provides the reverse direction
 * (decompress + parse to a map) for read paths.
 */
public final class PayloadCodec {

    private PayloadCodec() {}

    /**
     * Serialises a {@link PlayerData} to the format expected by backend
     * storage, passing {@code compressionEnabled} on to
     * {@link JsonPayloadCompression#encode}.
     */
    public static String encode(PlayerData data, Gson gson, boolean compressionEnabled) {
        String json = gson.toJson(data.toMap());
        // decode takes no compression flag, so payloads written with either setting are read
        // through the same call.
        return JsonPayloadCompression.encode(json, compressionEnabled);
    }

    /**
     * Deserialises a stored payload back into a raw {@link Map}, or {@code null}
     * for a null or empty payload.
     */
    public static java.util.Map<String, Object> decode(String stored, Gson gson) {
        // Null or empty input returns null instead of reaching the JSON parser.
        if (stored == null || stored.isEmpty()) return null;
        String json = JsonPayloadCompression.decode(stored);
        return gson.fromJson(json, JsonCodec.MAP_TYPE);
    }

    /** Convenience: decode + reconstruct a {@link PlayerData} (or {@code null}). */
    public static PlayerData toPlayerData(String stored, Gson gson) {
        if (stored == null || stored.isEmpty()) return null;
        // decode can still yield null, e.g. for a JSON "null" payload, so this is checked before
        // fromMap.
        java.util.Map<String, Object> map = decode(stored, gson);
        return map == null ? null : PlayerData.fromMap(map);
    }
}
