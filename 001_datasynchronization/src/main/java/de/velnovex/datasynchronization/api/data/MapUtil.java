package de.velnovex.datasynchronization.api.data;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Typed reads from a deserialized {@code Map} tree.
 *
 * <p>The maps usually come from a JSON parser, so every number arrives as a {@link Double}. The
 * numeric getters therefore accept any {@link Number} and return the given default when the key
 * is missing or holds something else. Stateless and thread-safe.
 */
public final class MapUtil {

    private MapUtil() {}

    /**
     * @return the value as a String, {@code toString()} for non-String values, or {@code null}
     *         when the key is missing or maps to null
     */
    public static @Nullable String getString(Map<String, ?> map, String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    public static int getInt(Map<String, ?> map, String key, int defaultValue) {
        // intValue truncates, so a stored 3.9 gives 3.
        return map.get(key) instanceof Number n ? n.intValue() : defaultValue;
    }

    public static float getFloat(Map<String, ?> map, String key, float defaultValue) {
        return map.get(key) instanceof Number n ? n.floatValue() : defaultValue;
    }

    public static double getDouble(Map<String, ?> map, String key, double defaultValue) {
        return map.get(key) instanceof Number n ? n.doubleValue() : defaultValue;
    }

    /**
     * Accepts a Boolean, a Number (true when nonzero after truncation) or the Strings
     * {@code "true"}/{@code "false"} in any case. Anything else gives the default.
     */
    public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
        Object v = map.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.intValue() != 0;
        if (v instanceof String s) {
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return defaultValue;
    }

    /**
     * @return the list itself (not a copy), or {@code null} when the key is missing or not a list
     */
    public static @Nullable List<?> getList(Map<String, ?> map, String key) {
        return map.get(key) instanceof List<?> list ? list : null;
    }

    /**
     * @return the nested map itself (not a copy), or {@code null} when the key is missing or not
     *         a map
     */
    public static @Nullable Map<String, Object> getMap(Map<String, ?> map, String key) {
        return castMap(map.get(key));
    }

    /**
     * Casts without copying or checking the keys; JSON objects only have String keys.
     *
     * @return the same object typed as a map, or {@code null} when it is not a map
     */
    @SuppressWarnings("unchecked")
    public static @Nullable Map<String, Object> castMap(@Nullable Object value) {
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }
}
