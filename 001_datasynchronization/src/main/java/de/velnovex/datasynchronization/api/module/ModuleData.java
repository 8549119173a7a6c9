package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only view over the data a module captures for one player.
 *
 * <ul>
 *   <li><b>typed getters</b> ({@link #getInt}, {@link #getString}, {@link #getSection}…) instead of casting every value,</li>
 *   <li><b>safe accessors</b> that return the default you give for a missing or mistyped key.</li>
 * </ul>
 *
 * <h2>How to use it</h2>
 *
 * <pre><code>
 * // Capture
 * return ModuleData.of(
 *     "from",  0,
 *     "until", 36);
 *
 * // Apply - read with fallbacks
 * int until = data.getInt("until", 36);
 *
 * // Build a new snapshot
 * return ModuleData.builder().putAll(data.toMap()).put("until", data.getInt("until", 36) + 1).build();
 * </code></pre>
 */
public interface ModuleData {

    boolean has(String key);

    /**
     * @return the raw stored value for {@code key}, or {@code null} if absent
     */
    @Nullable
    Object get(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    double getDouble(String key, double defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    @Nullable
    String getString(String key, @Nullable String defaultValue);

    @NotNull
    List<?> getList(String key);

    /**
     * Returns a nested view for {@code key}, or an empty view when there is no nested map.
     */
    @NotNull
    ModuleData getSection(String key);

    @NotNull
    Map<String, Object> toMap();

    /**
     * Empty singleton.
     */
    @NotNull
    static ModuleData empty() {
        return DefaultModuleData.EMPTY;
    }

    /**
     * {@code ModuleData.of("from", 0, "until", 36)}.
     */
    @NotNull
    static ModuleData of(@NotNull Object... keyValuePairs) {
        // An odd count would leave a key without a value, e.g. of("a", 1, "b").
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("ModuleData.of requires an even number of arguments");
        }
        // LinkedHashMap keeps argument order; a repeated key keeps its first position but takes
        // the last value.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            Object k = keyValuePairs[i];
            if (!(k instanceof String key)) {
                throw new IllegalArgumentException("ModuleData.of keys must be strings, got " + k);
            }
            // Values may be null; the pair is still stored, so has() reports the key.
            m.put(key, keyValuePairs[i + 1]);
        }
        return new DefaultModuleData(m);
    }

    @NotNull
    static ModuleData wrap(@Nullable Map<String, Object> raw) {
        // Null and empty maps both collapse to the shared EMPTY instance.
        if (raw == null || raw.isEmpty()) return empty();
        // The map is kept as given, not copied, so later changes to raw show through this view.
        return new DefaultModuleData(raw);
    }

    @NotNull
    static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link ModuleData}.
     */
    final class Builder {

        private final Map<String, Object> map = new LinkedHashMap<>();

        private Builder() {
        }

        @NotNull
        public Builder put(@NotNull String key, @Nullable Object value) {
            this.map.put(key, value);
            return this;
        }

        @NotNull
        public Builder putAll(@Nullable Map<String, ?> entries) {
            // A null map adds nothing; later keys overwrite earlier ones.
            if (entries != null) this.map.putAll(entries);
            return this;
        }

        @NotNull
        public ModuleData build() {
            // Copying here means a builder reused after build() cannot change earlier results.
            return new DefaultModuleData(new LinkedHashMap<>(this.map));
        }
    }
}
