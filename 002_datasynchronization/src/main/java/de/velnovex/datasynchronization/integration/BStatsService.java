package de.velnovex.datasynchronization.integration;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.libs.bstats.bukkit.Metrics;
import de.velnovex.datasynchronization.libs.bstats.charts.SimplePie;
import de.velnovex.datasynchronization.libs.bstats.charts.SingleLineChart;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thin wrapper over bStats that sets up the {@link Metrics} object together
 * with the plugin's custom charts.
 *
 * <p>Use {@link #start()} on enable and {@link #shutdown()} on disable.
 *
 * <p>{@link #start()} catches {@link Throwable} so a failing bStats setup
 * never crashes the plugin on enable.
 */
public final class BStatsService {

    /** bStats numeric plugin id. */
    private static final int PLUGIN_ID = 31254;

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final SyncModuleRegistry moduleRegistry;
    private Metrics metrics;

    public BStatsService(JavaPlugin plugin,
                          ConfigManager config,
                          SyncModuleRegistry moduleRegistry) {
        this.plugin = plugin;
        this.config = config;
        this.moduleRegistry = moduleRegistry;
    }

    public void start() {
        try {
            // Metrics is created inside the try so that any bStats failure, including Errors,
            // lands in the catch below instead of aborting plugin enable.
            metrics = new Metrics(plugin, PLUGIN_ID);

            // Single-valued dimensions (one value per server) — ideal for SimplePie
            metrics.addCustomChart(new SimplePie("storage_backend", () -> safeLower(config.getStorageMethod())));
            metrics.addCustomChart(new SimplePie("cache_type", () -> safeLower(config.getCacheType())));
            metrics.addCustomChart(new SimplePie("messaging_service", () -> safeLower(config.getMessagingService())));
            // The lambdas read config each time bStats collects the chart, not at registration, so
            // changed config values are picked up.
            metrics.addCustomChart(new SimplePie("sharding_enabled", () -> config.getShardConfig().enabled() ? "true" : "false"));
            metrics.addCustomChart(new SimplePie("compression_enabled", () -> config.isStorageCompression() ? "true" : "false"));

            // Numeric values — SingleLineChart trends the number over time
            metrics.addCustomChart(new SingleLineChart("module_count", () -> moduleRegistry.getActiveModules().size()));
            // Reports 0 when sharding is disabled, whatever shardCount() is set to.
            metrics.addCustomChart(new SingleLineChart("shard_count", () ->
                    config.getShardConfig().enabled() ? config.getShardConfig().shardCount() : 0));
        } catch (Throwable t) {
            plugin.getLogger().fine("bStats init failed: " + t.getMessage());
            // A null field makes shutdown() a no-op after a failed start.
            metrics = null;
        }
    }

    /**
     * Safe to call without start() or more than once, because the field is cleared after the first
     * shutdown.
     */
    public void shutdown() {
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }

    /**
     * Charts always receive a value: a null setting is reported as "unknown".
     */
    private static String safeLower(String s) {
        return s == null ? "unknown" : s.toLowerCase();
    }
}
