/*
 * Read-only accessors over a String-keyed map, with lenient type conversion. Each typed getter
 * looks up the key once. It returns a converted value when the stored type fits, and otherwise the
 * caller's default. Nested maps are exposed as further views through getSection, and toMap hands
 * out a detached copy.
 */
package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.MapUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class DefaultModuleData implements ModuleData {

    /**
     * A single shared instance, returned by ModuleData.empty() and by wrap() for null or empty
     * input.
     */
    static final ModuleData EMPTY = new DefaultModuleData(Collections.emptyMap());

    /**
     * The map is stored without a copy, so later changes to the map that was passed in show up in
     * reads.
     */
    private final Map<String, Object> map;

    DefaultModuleData(Map<String, Object> map) {
        this.map = map;
    }

    @Override public boolean has(String key) {return map.containsKey(key);}

    @Override
    public @Nullable Object get(String key) {
        return map.get(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Object v = map.get(key);
        // Any Number is narrowed, for example 3.9 gives 3. The String "5" is not parsed and yields
        // the default.
        return v instanceof Number n ? n.intValue() : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Object v = map.get(key);
        return v instanceof Number n ? n.longValue() : defaultValue;
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        Object v = map.get(key);
        return v instanceof Number n ? n.doubleValue() : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = map.get(key);
        if (v instanceof Boolean b) return b;
        // A number counts as true when its int value is non-zero: 2 gives true, 0.5 narrows to 0
        // and gives false.
        if (v instanceof Number n) return n.intValue() != 0;
        // Boolean.parseBoolean ignores case, so "TRUE" gives true; "yes" gives false, not the
        // default.
        if (v instanceof String s) return Boolean.parseBoolean(s);
        return defaultValue;
    }

    @Override
    public @Nullable String getString(String key, @Nullable String defaultValue) {
        Object v = map.get(key);
        // Non-string values are converted with toString(), for example 36 gives "36". An absent
        // key and a stored null both return the default.
        return v == null ? defaultValue : Objects.toString(v);
    }

    @Override
    public @NotNull List<?> getList(String key) {
        Object v = map.get(key);
        // A value that is not a List yields an immutable empty list, never null.
        return v instanceof List<?> list ? list : Collections.emptyList();
    }

    @Override
    public @NotNull ModuleData getSection(String key) {
        Map<String, Object> nested = MapUtil.getMap(map, key);
        // When MapUtil.getMap returns null, the shared empty view is used. An empty nested map
        // also maps to it through wrap().
        return nested != null ? ModuleData.wrap(nested) : ModuleData.empty();
    }

    @Override
    public @NotNull Map<String, Object> toMap() {
        // The copy is a HashMap, so the insertion order of a LinkedHashMap source is not kept, and
        // edits to it do not affect this view.
        return new HashMap<>(map);
    }
}
