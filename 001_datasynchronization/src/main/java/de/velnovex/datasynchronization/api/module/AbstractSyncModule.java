package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;

import org.bukkit.Bukkit;

/**
 * Convenience base class providing the {@code id} + {@code pluginName} scaffolding and a default
 * {@link #isAvailable()} implementation that checks whether the owning plugin is enabled.
 *
 * <p>Implementors still need to provide {@code capture(Player)} and {@code apply(Player, Map)}.
 * All lifecycle and status defaults are inherited from {@link SyncModule}.
 */
public abstract class AbstractSyncModule implements SyncModule {

    private final String id;
    private final String pluginName;

    /**
     * The id and plugin name are fixed at construction, and their getters are final so subclasses
     * cannot change them.
     */
    protected AbstractSyncModule(@NotNull final String id, @NotNull final String pluginName) {
        this.id = id;
        this.pluginName = pluginName;
    }

    @Override
    public final String getId() {
        return this.id;
    }

    @Override
    public final String getPluginName() {
        return this.pluginName;
    }

    @Override
    public boolean isAvailable() {
        // Checked on every call, so the module becomes unavailable as soon as the owning plugin is
        // disabled.
        return Bukkit.getPluginManager().isPluginEnabled(this.pluginName);
    }
}
