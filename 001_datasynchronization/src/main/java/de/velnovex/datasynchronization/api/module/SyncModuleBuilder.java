/*
 * Collects a module's id, owning plugin, lambdas and settings, then builds a BuilderBackedModule.
 * Setters only store their values; dependencies and defaultConfig are copied as they arrive.
 * build() checks the four required values and substitutes a plugin-enabled check when no
 * availability supplier was set. Unset optional values fall back to the field defaults.
 */
package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class SyncModuleBuilder {

    private String id;
    private String pluginName;
    private BooleanSupplier available;
    private Function<Player, ModuleData> captureFn;
    private BiConsumer<Player, ModuleData> applyFn;
    /**
     * These defaults match those of the SyncModule interface: priority 0, data version 1, and
     * empty dependencies and config.
     */
    private int priority = 0;
    private int dataVersion = 1;
    private Set<String> dependencies = Collections.emptySet();
    private Map<String, Object> defaultConfig = Collections.emptyMap();

    SyncModuleBuilder() {}

    @NotNull
    public SyncModuleBuilder id(@NotNull final String id) {
        // Setters do not check for null; a missing or null id is only caught in build().
        this.id = id;
        return this;
    }

    @NotNull
    public SyncModuleBuilder pluginName(@NotNull final String pluginName) {
        this.pluginName = pluginName;
        return this;
    }

    @NotNull
    public SyncModuleBuilder available(@NotNull final BooleanSupplier available) {
        this.available = available;
        return this;
    }

    @NotNull
    public SyncModuleBuilder capture(@NotNull final Function<Player, ModuleData> fn) {
        this.captureFn = fn;
        return this;
    }

    @NotNull
    public SyncModuleBuilder apply(@NotNull final BiConsumer<Player, ModuleData> fn) {
        this.applyFn = fn;
        return this;
    }

    @NotNull
    public SyncModuleBuilder priority(final int priority) {
        this.priority = priority;
        return this;
    }

    @NotNull
    public SyncModuleBuilder dataVersion(final int version) {
        this.dataVersion = version;
        return this;
    }

    @NotNull
    public SyncModuleBuilder dependencies(@NotNull final Set<String> ids) {
        // Set.copyOf throws NullPointerException on a null set or null element, collapses
        // duplicates and takes an immutable snapshot, so later changes to the caller's set do not
        // reach the module.
        this.dependencies = Set.copyOf(ids);
        return this;
    }

    @NotNull
    public SyncModuleBuilder defaultConfig(@NotNull final Map<String, Object> cfg) {
        // The LinkedHashMap copy keeps the caller's key order and detaches from the caller's map;
        // a null map throws NullPointerException.
        this.defaultConfig = new LinkedHashMap<>(cfg);
        return this;
    }

    @NotNull
    public SyncModule build() {
        // Checks run in this order, so only the first missing value is reported, as a
        // NullPointerException carrying that message.
        Objects.requireNonNull(this.id, "id is required");
        Objects.requireNonNull(this.pluginName, "pluginName is required");
        Objects.requireNonNull(this.captureFn, "capture function is required");
        Objects.requireNonNull(this.applyFn, "apply function is required");

        // The fallback lambda reads this.pluginName from the builder each time it runs. A later
        // pluginName(...) call on the same builder therefore changes which plugin an already built
        // module checks.
        BooleanSupplier availFn = this.available != null
                ? this.available
                : () -> Bukkit.getPluginManager().isPluginEnabled(this.pluginName);

        // Each build() creates a new module, but modules built from one builder share the same
        // dependency set and config map instances.
        return new BuilderBackedModule(
                this.id,
                this.pluginName,
                availFn,
                this.captureFn,
                this.applyFn,
                this.priority,
                this.dataVersion,
                this.dependencies,
                this.defaultConfig);
    }
}
