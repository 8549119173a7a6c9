package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Self-contained synchronization module for a single feature.
 *
 * <p>Implement this interface - or {@link AbstractSyncModule} - to provide a custom module.
 */
public interface SyncModule
{

    /** @return unique module identifier, e.g. {@code "inventory"} */
    String getId( );

    /** @return the name of the plugin that owns this module */
    String getPluginName( );

    /**
     * Whether this module should currently be active.
     *
     * @return {@code true} if the module is currently usable
     */
    boolean isAvailable( );

    /**
     * Capture the current player state into a portable map.
     *
     * @param player the player whose state is captured
     * @return a map of synchronization values
     */
    Map<String, Object> capture( Player player );

    /**
     * Apply a previously captured state to a player.
     *
     * @param player the target player
     * @param data   the data previously created by {@link #capture(Player)}
     */
    void apply( Player player, Map<String, Object> data );

    /**
     * Lifecycle hook: the module is enabled.
     */
    default void onEnable( )
    {
    }

    /**
     * Lifecycle hook: the module is disabled.
     */
    default void onDisable( )
    {
    }

    /**
     * Lifecycle hook: a reload was requested.
     */
    default void onReload( )
    {
    }

    /**
     * Lifecycle hook: the module is shut down.
     */
    default void onShutdown( )
    {
    }

    /**
     * Optional status rows of this module. Default empty list.
     */
    default List<StatusEntry> getStatusEntries( )
    {
        // No status rows by default; the shared empty list is immutable, so return your own list
        // to add rows.
        return Collections.emptyList( );
    }

    /**
     * Optional commands exposed by this module. Default empty list.
     */
    default List<ModuleCommand> getCommands( )
    {
        // No commands by default; the returned empty list is immutable.
        return Collections.emptyList( );
    }

    /**
     * Default configuration for this module.
     *
     * <p>The map may contain nested maps to model a configuration section.
     *
     * <p>Example:
     *
     * <pre>{@code
     * public Map<String, Object> getDefaultConfig() {
     *     return Map.of(
     *         "enabled", true,
     *         "sync-xp", true,
     *         "sync-effects", false
     *     );
     * }
     * }</pre>
     *
     * @return default settings, default empty
     */
    default Map<String, Object> getDefaultConfig( )
    {
        // Empty means the module defines no default keys; nested maps become subsections.
        return Collections.emptyMap( );
    }

    /**
     * Called with the module's config section once it has been loaded.
     *
     * <h2>Example usage</h2>
     *
     * <pre><code>
     * &#64;Override
     * public void onConfigLoad(final ConfigurationSection section) {
     *     if (section == null) {
     *         return;
     *     }
     *
     *     this.syncXp = section.getBoolean("sync-xp", true);
     *     this.syncEffects = section.getBoolean("sync-effects", false);
     * }
     * </code></pre>
     *
     * @param section the module's config section, possibly {@code null}
     */
    default void onConfigLoad( final ConfigurationSection section )
    {
    }

    /**
     * Application priority of this module. Default = 0.
     */
    default int getPriority( )
    {
        // 0 is also the starting priority in SyncModuleBuilder, SyncKey and SyncKeys.
        return 0;
    }

    /**
     * Ids of modules this module depends on.
     *
     * <h2>Example usage</h2>
     *
     * <pre><code>
     * &#64;Override
     * public Set&lt;String&gt; getDependencies() {
     *     return Set.of("player-core");
     * }
     * </code></pre>
     *
     * @return module ids, default empty
     */
    default Set<String> getDependencies( )
    {
        // Entries are other modules' ids as returned by getId(), not plugin names.
        return Collections.emptySet( );
    }

    /**
     * Placeholders provided by this module, keyed by placeholder name.
     *
     * <h2>Example usage</h2>
     *
     * <pre><code>
     * &#64;Override
     * public Map&lt;String, Function&lt;Player, String&gt;&gt; getPlaceholders() {
     *     return Map.of(
     *         "is_online", player -&gt; player.isOnline() ? "true" : "false"
     *     );
     * }
     * </code></pre>
     *
     * @return map of {@code <name> -> resolver lambda}, default empty
     */
    default Map<String, Function<Player, String>> getPlaceholders( )
    {
        // Placeholder names map to resolvers called with the player; empty means the module
        // provides none.
        return Collections.emptyMap( );
    }

    /**
     * Periodic tasks attached to this module.
     *
     * <h2>Example usage</h2>
     *
     * <pre><code>
     * &#64;Override
     * public List&lt;ModuleTask&gt; getScheduledTasks() {
     *     return List.of(
     *         ModuleTask.async("dirty-player-cache-flush",
     *             this::flushDirtyCache,
     *             20L * 60L),   // every 60 s
     *
     *         ModuleTask.sync("scoreboard-tick",
     *             this::updateBoards,
     *             5L)           // every 250 ms
     *     );
     * }
     * </code></pre>
     *
     * @return list of declarative task descriptions, default empty
     */
    default List<ModuleTask> getScheduledTasks( )
    {
        // Intervals and delays are in ticks at 20 per second: 20L * 60L = 1200 ticks is 60 s, and
        // 5 ticks is 250 ms.
        return Collections.emptyList( );
    }

    /**
     * Version of the shape of this module's captured data; used together with
     * {@link #migrateData(Map, int)}.
     *
     * @return the current data-shape version, default {@code 1}
     */
    default int getDataVersion( )
    {
        // Raise this whenever the captured map's shape changes, and handle each older version in
        // migrateData.
        return 1;
    }

    /**
     * Migrates stored data from {@code fromVersion} to {@link #getDataVersion()}.
     * The default returns the data unchanged.
     *
     * @param storedData  stored map
     * @param fromVersion version of the stored data
     * @return the migrated map (may be the input as-is, or a new instance)
     */
    default Map<String, Object> migrateData( final Map<String, Object> storedData, final int fromVersion )
    {
        // Identity default: stored data of any version is returned unchanged, which only fits
        // while the shape never changes.
        return storedData;
    }

    /**
     * Optional view section this module contributes.
     *
     * @return the view section, or {@code null} if this module contributes nothing
     */
    @Nullable
    default ViewSection getViewSection( )
    {
        // Null means no view section, so callers must check before use.
        return null;
    }

    /**
     * Creates a fluent builder for a {@link SyncModule}.
     *
     * <h2>Example usage</h2>
     *
     * <pre><code>
     * SyncModule module = SyncModule.builder()
     *     .id("cps-counter")
     *     .pluginName("ClickCounterPlugin")
     *     .capture(player -&gt; ModuleData.of(
     *         "score", this.counts.get(player.getUniqueId())))
     *     .apply((player, data) -&gt; this.counts.put(
     *         player.getUniqueId(), data.getInt("score", 0)))
     *     .priority(10)
     *     .dataVersion(1)
     *     .build();
     * </code></pre>
     */
    @NotNull
    static SyncModuleBuilder builder( )
    {
        // Each call returns a new builder, so nothing is shared between modules built from
        // different calls.
        return new SyncModuleBuilder( );
    }
}
