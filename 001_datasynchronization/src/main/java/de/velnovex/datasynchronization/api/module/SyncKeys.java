package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.Registration;
import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * Bag of multiple typed data slices a plugin syncs as one logical module.
 *
 * <p>Where {@link SyncKey} defines one typed slice, this builder bundles <b>several</b>
 * named slices under one module id. At least one {@link #key} is required before
 * {@link #register()}.
 *
 * <h2>How to use it</h2>
 *
 * <pre><code>
 * new SyncKeys("loadouts", adapter)
 *     .pluginName("LoadoutPlugin")
 *     .dataVersion(1)
 *     .key("loadout_1", Integer.class,
 *         p -&gt; Loadouts.get(p, 1),
 *         (p, d) -&gt; Loadouts.set(p, 1, d))
 *     .register();
 * </code></pre>
 */
public final class SyncKeys {

    private final String moduleId;
    private final SyncKey.Adapter adapter;
    /**
     * LinkedHashMap keeps declaration order; re-adding a name replaces its entry but keeps its
     * original position.
     */
    private final Map<String, Entry<?>> entries = new LinkedHashMap<>();

    private String pluginName;
    private BooleanSupplier available;
    private int priority;
    /**
     * As in SyncKey, priority and dataVersion apply to the whole module, not to single slices.
     */
    private int dataVersion = 1;

    /**
     * Create a builder for one bundled module.
     */
    public SyncKeys(@NotNull final String moduleId, @NotNull final SyncKey.Adapter adapter) {
        this.moduleId = Objects.requireNonNull(moduleId, "moduleId");
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    @NotNull
    public SyncKeys pluginName(@NotNull final String name) {
        this.pluginName = Objects.requireNonNull(name);
        return this;
    }

    @NotNull
    public SyncKeys available(@NotNull final BooleanSupplier available) {
        this.available = Objects.requireNonNull(available);
        return this;
    }

    @NotNull
    public SyncKeys priority(final int priority) {
        this.priority = priority;
        return this;
    }

    @NotNull
    public SyncKeys dataVersion(final int version) {
        this.dataVersion = version;
        return this;
    }

    /**
     * Add one named slice; a later slice with the same name replaces the earlier one.
     *
     * @param name    slice name within this module
     * @param type    expected value type
     * @param capture lambda producing the slice value for a player
     * @param apply   lambda writing the slice value back to a player
     */
    @NotNull
    public <T> SyncKeys key(@NotNull final String name,
                            @NotNull final Class<T> type,
                            @NotNull final Function<Player, T> capture,
                            @NotNull final BiConsumer<Player, T> apply) {
        // All four arguments are required; a null throws NullPointerException before anything is
        // stored.
        Objects.requireNonNull(name, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(capture, "capture");
        Objects.requireNonNull(apply, "apply");
        // Each Entry keeps its own type parameter, so slices in one module can hold different
        // types.
        this.entries.put(name, new Entry<>(type, capture, apply));
        return this;
    }

    @NotNull
    public String moduleId() {return this.moduleId;}

    @Nullable
    public String pluginNameOrNull() {return this.pluginName;}

    @Nullable
    public BooleanSupplier availableOrNull() {return this.available;}

    /**
     * The Value suffix avoids clashing with the priority(int) and dataVersion(int) setters.
     */
    public int priorityValue() {return this.priority;}

    public int dataVersionValue() {return this.dataVersion;}

    /**
     * Read-only view of the registered slices, in declaration order.
     */
    @NotNull
    public Map<String, Entry<?>> entries() {return Collections.unmodifiableMap(this.entries);}

    /**
     * @return the registration handle returned by the adapter
     */
    @NotNull
    public Registration register() {
        // Registration needs at least one slice; pluginName and available may still be null when
        // the adapter is called.
        if (this.entries.isEmpty()) {
            throw new IllegalStateException("SyncKeys '" + this.moduleId + "' requires at least one .key(...) before register()");
        }
        // The adapter gets this builder; entries() gives it a read-only view that still reflects
        // later key() calls.
        return this.adapter.registerKeys(this);
    }

    /**
     * One named slice of a {@link SyncKeys} module.
     */
    public static final class Entry<T> {
        private final Class<T> type;
        private final Function<Player, T> capture;
        private final BiConsumer<Player, T> apply;

        /**
         * Package-private, so Entry instances come only from key(), which has already rejected
         * null arguments.
         */
        Entry(final Class<T> type,
              final Function<Player, T> capture,
              final BiConsumer<Player, T> apply) {
            this.type = type;
            this.capture = capture;
            this.apply = apply;
        }

        @NotNull
        public Class<T> type() {return this.type;}

        @NotNull
        public Function<Player, T> captureFn() {return this.capture;}

        @NotNull
        public BiConsumer<Player, T> applyFn() {return this.apply;}
    }
}
