/*
 * Turns SyncKey and SyncKeys descriptions into SyncModule instances, registers them with the
 * SyncModuleRegistry and hands back a Registration that unregisters the module by id. On capture,
 * each value comes from the caller's capture function and goes through toWire, which turns UUIDs
 * into strings. It is stored under "value" for a single key, or under the entry's own key for a
 * group. On apply, each wire value is read back, coerced to the declared type and passed to the
 * apply function. Capture and apply failures are caught per key and logged, so one broken key
 * never stops the others.
 */
package de.velnovex.datasynchronization.sync;

import de.velnovex.datasynchronization.api.Registration;
import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.module.SyncKey;
import de.velnovex.datasynchronization.api.module.SyncKeys;
import de.velnovex.datasynchronization.api.module.SyncModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Internal adapter that turns a {@link SyncKey} or {@link SyncKeys} registration
 * into a {@link SyncModule} and registers it with the {@link SyncModuleRegistry}.
 */
public final class SyncKeyAdapter implements SyncKey.Adapter {

    /**
     * The single-key module both writes and reads its value under this one map key; a data map
     * whose value sits under any other key is ignored by apply.
     */
    private static final String SINGLE_VALUE_KEY = "value";

    private final SyncModuleRegistry registry;
    private final Logger logger;

    public SyncKeyAdapter(SyncModuleRegistry registry, Logger logger) {
        this.registry = registry;
        this.logger = logger;
    }

    @Override
    @NotNull
    public <T> Registration registerKey(@NotNull SyncKey<T> key) {
        Class<T> type = key.type();
        String moduleId = key.moduleId();
        // With no plugin name given, the module id is used. That same name then drives the default
        // availability check, so such a key counts as available only while a plugin with that
        // exact name is enabled.
        String pluginName = key.pluginNameOrNull() != null ? key.pluginNameOrNull() : moduleId;
        BooleanSupplier available = key.availableOrNull() != null
                ? key.availableOrNull()
                : defaultAvailable(pluginName);
        Function<Player, T> captureFn = key.captureFn();
        BiConsumer<Player, T> applyFn = key.applyFn();
        int priority = key.priorityValue();
        int dataVersion = key.dataVersionValue();

        SyncModule module = new SingleKeyModule<>(
                moduleId, pluginName, available, type,
                captureFn, applyFn, priority, dataVersion, logger
        );
        // The module is registered before the token exists; the token keeps only the id, so
        // closing it removes whatever module is registered under that id at that moment.
        registry.register(module);
        return closeToken(moduleId);
    }

    @Override
    @NotNull
    public Registration registerKeys(@NotNull SyncKeys keys) {
        String pluginName = keys.pluginNameOrNull() != null ? keys.pluginNameOrNull() : keys.moduleId();
        BooleanSupplier available = keys.availableOrNull() != null
                ? keys.availableOrNull()
                : defaultAvailable(pluginName);

        // Copying into a LinkedHashMap means later changes to the map from keys.entries() do not
        // alter the module. Capture and apply visit entries in the copy's iteration order, which
        // follows the source map's order.
        SyncModule module = new MultiKeyModule(
                keys.moduleId(), pluginName, available,
                new LinkedHashMap<>(keys.entries()),
                keys.priorityValue(), keys.dataVersionValue(), logger
        );
        registry.register(module);
        return closeToken(keys.moduleId());
    }

    /**
     * compareAndSet lets unregister run at most once, even if close is called repeatedly or from
     * several threads; every later call does nothing, and isClosed then reports true.
     */
    private Registration closeToken(String moduleId) {
        AtomicBoolean closed = new AtomicBoolean();
        return new Registration() {
            @Override public void close() {
                if (closed.compareAndSet(false, true)) {
                    registry.unregister(moduleId);
                }
            }
            @Override public boolean isClosed() {
                return closed.get();
            }
        };
    }

    private static BooleanSupplier defaultAvailable(String pluginName) {
        // Evaluated on every isAvailable call rather than once, so the answer follows plugins
        // being enabled or disabled after registration.
        return () -> Bukkit.getPluginManager().isPluginEnabled(pluginName);
    }

    /**
     * Coerces a wire-format value back to the declared type, repairing numeric
     * types, UUIDs stored as strings and single characters.
     */
    @SuppressWarnings("unchecked")
    static <T> T coerce(Object wire, Class<T> type) {
        // Null maps to null, which both apply paths treat as "skip". Values already of the
        // declared type are returned as they are.
        if (wire == null) return null;
        if (type.isInstance(wire)) return type.cast(wire);

        // Numeric coercion
        if (wire instanceof Number n) {
            // Narrowing follows Java's primitive conversions: Double 3.9 becomes Integer 3, and
            // Long 300 becomes Byte 44 because only the low eight bits survive.
            if (type == Integer.class) return type.cast(n.intValue());
            if (type == Long.class)     return type.cast(n.longValue());
            if (type == Double.class)   return type.cast(n.doubleValue());
            if (type == Float.class)    return type.cast(n.floatValue());
            if (type == Short.class)    return type.cast(n.shortValue());
            if (type == Byte.class)     return type.cast(n.byteValue());
        }

        // UUID stored as String in the snapshot map
        if (wire instanceof String s) {
            if (type == UUID.class) {
                // A malformed UUID string yields null instead of an exception, so the key is
                // simply not applied.
                try { return type.cast(UUID.fromString(s)); }
                catch (IllegalArgumentException ex) { return null; }
            }
            // Only the first character is kept, so "abc" becomes 'a'; an empty string falls
            // through to the unchecked cast below.
            if (type == Character.class && !s.isEmpty()) return type.cast(s.charAt(0));
        }

        // Last resort: hand the value back unchanged as T
        return (T) wire;
    }

    /**
     * Converts a typed value to its wire form. UUIDs are converted to
     * String; everything else is passed through.
     */
    static Object toWire(Object value) {
        // The counterpart of coerce's String-to-UUID branch; other values, including null, pass
        // through unchanged.
        if (value instanceof UUID u) return u.toString();
        return value;
    }

    /**
     * Internal {@link SyncModule} that wraps a single {@link SyncKey}.
     *
     * <p>Stores the type token so {@link #apply} can coerce wire values back to
     * the declared type. Capture/apply exceptions are caught and logged.</p>
     */
    private static final class SingleKeyModule<T> implements SyncModule {

        private final String id;
        private final String pluginName;
        private final BooleanSupplier available;
        private final Class<T> type;
        private final Function<Player, T> captureFn;
        private final BiConsumer<Player, T> applyFn;
        private final int priority;
        private final int dataVersion;
        private final Logger logger;

        SingleKeyModule(String id, String pluginName, BooleanSupplier available, Class<T> type,
                        Function<Player, T> captureFn, BiConsumer<Player, T> applyFn,
                        int priority, int dataVersion, Logger logger) {
            this.id = id;
            this.pluginName = pluginName;
            this.available = available;
            this.type = type;
            this.captureFn = captureFn;
            this.applyFn = applyFn;
            this.priority = priority;
            this.dataVersion = dataVersion;
            this.logger = logger;
        }

        @Override public String getId() { return id; }
        @Override public String getPluginName() { return pluginName; }
        @Override public boolean isAvailable() { return available.getAsBoolean(); }
        @Override public int getPriority() { return priority; }
        @Override public int getDataVersion() { return dataVersion; }

        @Override
        public Map<String, Object> capture(Player player) {
            try {
                T value = captureFn.apply(player);
                // A null capture yields an empty map, so apply later finds no "value" entry and
                // returns without calling applyFn.
                if (value == null) return Collections.emptyMap();
                return Map.of(SINGLE_VALUE_KEY, toWire(value));
            } catch (Throwable t) {
                logger.warning("SyncKey '" + id + "' capture failed for " + player.getName() + ": " + t.getMessage());
                return Collections.emptyMap();
            }
        }

        @Override
        public void apply(Player player, Map<String, Object> data) {
            // Both a missing value and a failed coercion end here without calling applyFn, so the
            // player's state is left untouched.
            Object wire = data.get(SINGLE_VALUE_KEY);
            if (wire == null) return;
            try {
                T value = coerce(wire, type);
                if (value == null) return;
                applyFn.accept(player, value);
            } catch (Throwable t) {
                logger.warning("SyncKey '" + id + "' apply failed for " + player.getName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Internal {@link SyncModule} that wraps a {@link SyncKeys} group. Each
     * entry's captured value is stored under its string key in the module's
     * data map; on apply each entry is coerced independently and only entries
     * present in {@code data} are applied.
     */
    private static final class MultiKeyModule implements SyncModule {

        private final String id;
        private final String pluginName;
        private final BooleanSupplier available;
        private final Map<String, SyncKeys.Entry<?>> entries;
        private final int priority;
        private final int dataVersion;
        private final Logger logger;

        MultiKeyModule(String id, String pluginName, BooleanSupplier available,
                       Map<String, SyncKeys.Entry<?>> entries,
                       int priority, int dataVersion, Logger logger) {
            this.id = id;
            this.pluginName = pluginName;
            this.available = available;
            this.entries = entries;
            this.priority = priority;
            this.dataVersion = dataVersion;
            this.logger = logger;
        }

        @Override public String getId() { return id; }
        @Override public String getPluginName() { return pluginName; }
        @Override public boolean isAvailable() { return available.getAsBoolean(); }
        @Override public int getPriority() { return priority; }
        @Override public int getDataVersion() { return dataVersion; }

        @Override
        public Map<String, Object> capture(Player player) {
            // Entries whose capture returns null or throws are left out, so the result holds only
            // keys with real values.
            Map<String, Object> out = new HashMap<>(entries.size());
            for (Map.Entry<String, SyncKeys.Entry<?>> e : entries.entrySet()) {
                String key = e.getKey();
                try {
                    Object value = captureEntry(player, e.getValue());
                    if (value != null) out.put(key, toWire(value));
                } catch (Throwable t) {
                    logger.warning("SyncKeys '" + id + "' capture of '" + key + "' failed for "
                            + player.getName() + ": " + t.getMessage());
                }
            }
            return out;
        }

        @Override
        public void apply(Player player, Map<String, Object> data) {
            // The loop walks the declared entries, not the data map, so unknown keys in data are
            // ignored. Declared keys absent from data are skipped.
            for (Map.Entry<String, SyncKeys.Entry<?>> e : entries.entrySet()) {
                String key = e.getKey();
                Object wire = data.get(key);
                if (wire == null) continue;
                // Each entry gets its own try block, so a failing key is logged and the remaining
                // entries are still applied.
                try {
                    applyEntry(player, e.getValue(), wire);
                } catch (Throwable t) {
                    logger.warning("SyncKeys '" + id + "' apply of '" + key + "' failed for "
                            + player.getName() + ": " + t.getMessage());
                }
            }
        }

        @Nullable
        private <T> Object captureEntry(Player player, SyncKeys.Entry<T> entry) {
            return entry.captureFn().apply(player);
        }

        @SuppressWarnings("unchecked")
        private <T> void applyEntry(Player player, SyncKeys.Entry<T> entry, Object wire) {
            // The wildcard is bound to a single T here, so the coerced value and entry.applyFn()
            // agree on the type at compile time. If coerce returns null, the entry is skipped.
            T value = coerce(wire, entry.type());
            if (value == null) return;
            entry.applyFn().accept(player, value);
        }
    }
}
