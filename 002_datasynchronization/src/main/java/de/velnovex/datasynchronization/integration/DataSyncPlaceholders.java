/*
 * Exposes the plugin's runtime state to PlaceholderAPI under the "datasync" identifier. Each
 * request is first matched against a fixed set of core keys read from config, storage, metrics and
 * session data. Anything unmatched is parsed as "moduleId_key" and delegated to that module's
 * placeholder functions. Module placeholder maps are memoized per module id, and the class listens
 * for module register and unregister events to evict the matching entry. Null is returned whenever
 * no value applies.
 */
package de.velnovex.datasynchronization.integration;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.event.SyncModuleRegisteredEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleUnregisteredEvent;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.util.MetricsCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI expansion for DataSynchronization.
 */
public final class DataSyncPlaceholders extends PlaceholderExpansion implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final StorageManager storageManager;
    private final MetricsCollector metrics;
    private final PlayerDataService playerDataService;
    private final SyncModuleRegistry syncModuleRegistry;
    private final SessionOwnershipManager sessionManager;
    // Cache module placeholder maps per module ID to avoid repeated getPlaceholders() calls.
    // Entries are dropped whenever a module is registered or unregistered.
    private final ConcurrentMap<String, Map<String, Function<Player, String>>> placeholderCache = new ConcurrentHashMap<>();

    public DataSyncPlaceholders(@NotNull JavaPlugin plugin,
                                 @NotNull ConfigManager configManager,
                                 @NotNull StorageManager storageManager,
                                 @NotNull MetricsCollector metrics,
                                 @NotNull PlayerDataService playerDataService,
                                 @NotNull SyncModuleRegistry syncModuleRegistry,
                                 @NotNull SessionOwnershipManager sessionManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.storageManager = storageManager;
        this.metrics = metrics;
        this.playerDataService = playerDataService;
        this.syncModuleRegistry = syncModuleRegistry;
        this.sessionManager = sessionManager;
        // Registering in the constructor makes eviction active as soon as the expansion exists.
        // Without it, a re-registered module would keep serving the placeholder map cached from
        // its previous instance.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onModuleRegistered(SyncModuleRegisteredEvent event) {
        // Evicting on registration matters when a module id is replaced: the next lookup rebuilds
        // the map from the newly registered module.
        placeholderCache.remove(event.getModule().getId());
    }

    @EventHandler
    public void onModuleUnregistered(SyncModuleUnregisteredEvent event) {
        placeholderCache.remove(event.getModule().getId());
    }

    @Override
    @NotNull
    public String getIdentifier() { return "datasync"; }

    @Override
    @NotNull
    public String getAuthor() { return "ExampleAuthor"; }

    @Override
    @NotNull
    public String getVersion() { return "1.0.0"; }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public boolean canRegister() { return true; }

    @Nullable
    @Override
    public String onPlaceholderRequest(@Nullable Player player, @NotNull String params) {
        // Core placeholders first; anything that yields null falls through to module placeholders.
        String coreResult = resolveCoreParam(player, params);
        // Core keys take precedence, so a module whose id and key combine into a core name can
        // never be reached. For example, module "cache" with key "size" is shadowed by
        // "cache_size".
        if (coreResult != null) {
            return coreResult;
        }
        return resolveModulePlaceholder(player, params);
    }

    @Nullable
    private String resolveCoreParam(@Nullable Player player, @NotNull String params) {
        return switch (params) {
            // Reports "initializing" whenever the plugin is not enabled, for example during
            // startup or after disable.
            case "status" -> plugin.isEnabled() ? "ready" : "initializing";
            case "storage" -> configManager.getStorageMethod();
            case "cache_type" -> configManager.getCacheType();
            case "cache_size" -> String.valueOf(storageManager.getCacheSize());
            case "messaging" -> configManager.getMessagingService();
            case "messaging_health" -> storageManager.getMessaging().isHealthy() ? "healthy" : "unhealthy";
            case "server_name" -> configManager.getServerName();
            case "total_saves" -> String.valueOf(metrics.getTotalSaves());
            case "total_loads" -> String.valueOf(metrics.getTotalLoads());
            case "failed_saves" -> String.valueOf(metrics.getFailedSaves());
            case "failed_loads" -> String.valueOf(metrics.getFailedLoads());
            // String.format uses the default locale, so the decimal separator may be a comma. For
            // example, 87.26 becomes "87.3%".
            case "cache_hit_rate" -> String.format("%.1f%%", metrics.getCacheHitRate());
            // The value is rounded to whole milliseconds, so 12.6 becomes "13ms".
            case "avg_save_ms" -> String.format("%.0fms", metrics.getAvgSaveMs());
            case "avg_load_ms" -> String.format("%.0fms", metrics.getAvgLoadMs());
            case "pending_ops" -> String.valueOf(metrics.getPendingOps());
            case "uptime" -> metrics.getFormattedUptime();
            case "retries" -> String.valueOf(metrics.getRetryCount());
            // Pipeline stats
            case "pipeline_queued" -> String.valueOf(storageManager.getPipeline().queuedSize());
            case "pipeline_running" -> String.valueOf(storageManager.getPipeline().runningSize());
            case "pipeline_max" -> String.valueOf(configManager.getPipelineMaxQueueDepth());
            // Shard info
            case "shards" -> String.valueOf(configManager.getShardConfig().shardCount());
            case "sharding_enabled" -> String.valueOf(configManager.getShardConfig().enabled());
            // Player-specific
            case "player_locked", "player_session_owned" ->
                player == null ? null : String.valueOf(sessionManager.currentLocal(player.getUniqueId()) != null);
            case "player_paused" -> player == null ? null : String.valueOf(playerDataService.isSyncPaused(player.getUniqueId()));
            default -> null;
        };
    }

    /**
     * Resolves module placeholders by parsing {@code "{moduleId}_{key}"} and delegating
     * to the module's registered placeholder map.
     */
    @Nullable
    private String resolveModulePlaceholder(@Nullable Player player, @NotNull String params) {
        // Splitting at the first underscore means a module id cannot contain an underscore, while
        // a key can. For example, "eco_balance_total" gives module "eco" and key "balance_total".
        int underscoreIdx = params.indexOf('_');
        // Rejects input with no underscore (index -1), a leading underscore (index 0) and a
        // trailing underscore, since each would leave an empty id or key.
        if (underscoreIdx <= 0 || underscoreIdx >= params.length() - 1) {
            return null;
        }

        String moduleId = params.substring(0, underscoreIdx);
        String key = params.substring(underscoreIdx + 1);

        SyncModule module = syncModuleRegistry.getModule(moduleId);
        // An unavailable module resolves to null, but any cached map for it is kept.
        if (module == null || !module.isAvailable()) {
            return null;
        }

        // Null-safe module placeholder lookup with caching.
        // A failing or null getPlaceholders() is cached as an empty map.
        Map<String, Function<Player, String>> placeholders = placeholderCache.computeIfAbsent(moduleId, id -> {
            try {
                Map<String, Function<Player, String>> fresh = module.getPlaceholders();
                return fresh != null ? fresh : Map.of();
            } catch (Exception e) {
                return Map.of();
            }
        });

        // An empty map cached after a failure keeps that module unresolved until a register or
        // unregister event evicts the entry.
        if (placeholders.isEmpty()) {
            return null;
        }

        Function<Player, String> resolver = placeholders.get(key);
        if (resolver == null) {
            return null;
        }

        // The check comes after the key lookup, so a module resolver is never called with a null
        // player.
        if (player == null) {
            return null;
        }

        // Exceptions from a module's resolver are swallowed and turned into null, so one failing
        // module cannot break placeholder parsing for the caller.
        try {
            return resolver.apply(player);
        } catch (Exception e) {
            return null;
        }
    }
}
