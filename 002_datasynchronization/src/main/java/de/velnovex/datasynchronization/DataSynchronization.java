package de.velnovex.datasynchronization;

import com.google.inject.Guice;
import com.google.inject.Injector;

import de.velnovex.datasynchronization.api.DataSynchronizationProvider;
import de.velnovex.datasynchronization.api.event.LoadCause;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadEvent;
import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.api.impl.EventBusImpl;
import de.velnovex.datasynchronization.audit.AuditClusterSync;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.command.DataSyncCommand;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.edit.EditListener;
import de.velnovex.datasynchronization.edit.EditManager;
import de.velnovex.datasynchronization.inject.DataSyncModule;
import de.velnovex.datasynchronization.integration.BStatsService;
import de.velnovex.datasynchronization.integration.DataSyncPlaceholders;
import de.velnovex.datasynchronization.integration.UpdateChecker;
import de.velnovex.datasynchronization.listener.PlayerListener;
import de.velnovex.datasynchronization.messaging.chat.ChatPrompter;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.messaging.chat.PaperChatPrompter;
import de.velnovex.datasynchronization.messaging.chat.PaperMessenger;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.scheduler.PluginSchedulers;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.status.StatusContributorRegistry;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncKeyAdapter;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.TranslationManager;
import de.velnovex.datasynchronization.translation.TranslationWatcher;
import de.velnovex.datasynchronization.util.ErrorsClusterSync;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;
import de.velnovex.datasynchronization.util.WatchClusterSync;
import de.velnovex.datasynchronization.util.WatchRegistry;
import de.velnovex.datasynchronization.view.ViewListener;
import de.velnovex.datasynchronization.view.ViewManager;
import de.velnovex.datasynchronization.webhook.WebhookService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central bootstrap class for the DataSynchronization plugin.
 * Initializes all managers, subsystems, and services.
 */
public final class DataSynchronization extends DataSynchronizationApiImpl {

    // How long disable() waits for the online players' shutdown saves.
    private static final long SHUTDOWN_SAVE_DEADLINE_SECONDS = 20L;

    // ─── Subsystems ──────────────────────────────────────────────────────
    private AuditClusterSync auditClusterSync;
    private WatchClusterSync watchClusterSync;
    private WebhookService webhookService;

    // Dependencies needing explicit teardown
    private RecentErrorsHandler errorsHandler;
    private ErrorsClusterSync errorsClusterSync;
    private WatchRegistry watchRegistry;
    private ViewManager viewManager;
    // In-game data editor GUI.
    private EditManager editManager;
    // Presentation seams; the chat prompter is closed in disable().
    private Messenger messenger;
    private ChatPrompter chatPrompter;
    // Owner of the delayed/periodic work; cancelAll() stops all of it.
    private PluginSchedulers schedulers;
    private BStatsService bStatsService;
    private UpdateChecker updateChecker;
    private TranslationManager translationManager;
    // Watches the language files for changes.
    private TranslationWatcher translationWatcher;
    // Unsubscribe handle for the circuit-breaker listener; run in disable().
    private Runnable circuitBreakerUnsubscribe;
    private Runnable supersessionUnsubscribe;
    // Unsubscribe handle for the messaging update listener; run in disable().
    private Runnable messagingUpdateUnsubscribe;

    // ─── Lifecycle ───────────────────────────────────────────────────────

    public void enable(JavaPlugin plugin) {
        // The plugin reference is set first, and disable() checks it for null before logging, so
        // teardown copes with an enable that failed at any later step.
        this.plugin = plugin;

        // Initialize the Folia-aware scheduler facade before anything schedules
        FoliaScheduler.init(plugin);

        // ─── Platform Detection ─────────────────────────────────────────────
        plugin.getLogger().info("Platform: " + Bukkit.getName() + " " + Bukkit.getVersion()
                + " (Folia: " + FoliaScheduler.isFolia() + ")");

        // Paper-backed presentation seams, created before the configuration is loaded.
        this.messenger = new PaperMessenger();
        this.chatPrompter = new PaperChatPrompter(plugin);

        // 1. Load configuration
        configManager = new ConfigManager(plugin);
        configManager.load();
        configManager.logConfigWarnings(plugin.getLogger());

        // This needs both the loaded configuration and the messenger, so it cannot move above
        // configManager.load() or the messenger's creation.
        de.velnovex.datasynchronization.util.MessageUtil.init(configManager, messenger);

        // Load the translations in the configured language (fallback "en") before any
        // subsystem is constructed; Lang is usable from here on.
        translationManager = new de.velnovex.datasynchronization.translation.TranslationManager(plugin);
        // "en" is the fallback language when the configured one cannot be used.
        translationManager.load(configManager.getLanguage(), "en");
        de.velnovex.datasynchronization.translation.Lang.init(translationManager);
        // Hot-reload external edits to the language files while running.
        translationWatcher = new de.velnovex.datasynchronization.translation.TranslationWatcher(
                translationManager, plugin.getLogger());
        translationWatcher.start();

        // 2. Initialize Guice injector
        Injector injector;
        try {
            // Any failure while building the injector or initialising storage disables the plugin
            // and returns. Every later field stays null, which is why disable() null-checks each
            // one.
            injector = Guice.createInjector(new DataSyncModule(plugin, this, configManager, messenger, chatPrompter));
            storageManager = injector.getInstance(StorageManager.class);
            storageManager.init();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize: " + e.getMessage(), e);
            Bukkit.getPluginManager().disablePlugin(plugin);
            return;
        }

        // 3. Initialize module registry and adapter
        syncModuleRegistry = injector.getInstance(SyncModuleRegistry.class);
        // The adapter wraps the registry, so it must be created after the registry has been
        // obtained.
        syncKeyAdapter = new SyncKeyAdapter(syncModuleRegistry, plugin.getLogger());

        // 3a. Auto-discover modules
        var discoveryService = new de.velnovex.datasynchronization.sync.ModuleDiscoveryService(plugin, syncModuleRegistry);
        // This only covers plugins already loaded. The service stays registered as a listener to
        // pick up plugins that load later.
        int discovered = discoveryService.discoverAll();
        plugin.getLogger().info("Module auto-discovery complete: " + discovered + " module(s) found.");
        // Listen for plugins loaded later
        org.bukkit.Bukkit.getPluginManager().registerEvents(discoveryService, plugin);

        // 3b. Initialize and register status contributors
        statusContributorRegistry = injector.getInstance(StatusContributorRegistry.class);
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.InfrastructureStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.CircuitBreakerStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.PlayersStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.SyncModulesStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.SyncDataTogglesStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.PerformanceStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.PipelineStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.ReliabilityStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.SystemStatusContributor.class));
        statusContributorRegistry.register(injector.getInstance(
                de.velnovex.datasynchronization.status.PausedPlayersStatusContributor.class));

        // 3c. Audit log and watch cluster propagation, webhook dispatcher
        auditLog = injector.getInstance(AuditLog.class);
        auditClusterSync = injector.getInstance(AuditClusterSync.class);
        // The audit log must exist before its cluster sync starts, because remote entries are
        // passed straight to auditLog::recordRemote.
        auditClusterSync.start(auditLog::recordRemote);
        watchClusterSync = injector.getInstance(WatchClusterSync.class);
        WatchRegistry watchRegistry = injector.getInstance(WatchRegistry.class);
        watchClusterSync.start(watchRegistry::notifyRemote);
        webhookService = injector.getInstance(WebhookService.class);
        webhookService.init();
        // Wire circuit breaker state → audit log + webhook
        var storageProvider = injector.getInstance(de.velnovex.datasynchronization.storage.StorageProvider.class);
        // Only the resilient provider exposes circuit-breaker events. With any other provider no
        // listener is attached, and circuitBreakerUnsubscribe stays null.
        if (storageProvider instanceof de.velnovex.datasynchronization.storage.impl.ResilientStorageProvider rsp) {
            // Keep the unsubscribe handle so disable() can detach this listener.
            this.circuitBreakerUnsubscribe = rsp.addCircuitBreakerListener(opened -> {
                // System-wide entries use "*" for both leading fields and "system" as the actor,
                // the same as the STARTUP and SHUTDOWN records.
                auditLog.record("*", "*", de.velnovex.datasynchronization.audit.AuditEntry.Action.BREAKER_STATE,
                        "system", opened ? "open" : "closed");
                if (opened) {
                    webhookService.send(WebhookService.WebhookEvent.CIRCUIT_BREAKER_OPEN,
                            "Circuit Breaker OPEN",
                            "Database is unreachable. All operations will fail for 30 seconds.");
                } else {
                    webhookService.send(WebhookService.WebhookEvent.CIRCUIT_BREAKER_CLOSED,
                            "Circuit Breaker CLOSED",
                            "Database connection restored. Operations resuming normally.");
                }
            });
        }

        // 3.5 Initialize services that depend on StorageManager + SyncModuleRegistry
        try {
            playerDataService = injector.getInstance(PlayerDataService.class);
            sessionManager = injector.getInstance(SessionOwnershipManager.class);
            // When this server loses a player's session claim, cancel any save still
            // queued for that player in the storage pipeline.
            this.supersessionUnsubscribe = sessionManager.addSupersessionListener(uuid -> {
                int dropped = storageManager.getPipeline().cancelAllFor(uuid,
                        "session superseded — save under old claim cancelled");
                // It logs only when something was actually cancelled, so supersessions with an
                // empty queue stay silent.
                if (dropped > 0) {
                    plugin.getLogger().warning("Cancelled " + dropped + " queued pipeline task(s) for "
                            + uuid + " after session supersession.");
                }
            });
            // The remote-update handler is attached before the periodic tasks start.
            setupMessagingHandler(playerDataService);
            // Subscribe to remote pause/unpause events.
            playerDataService.startPauseClusterSync();

            // Periodic tasks; the reference is kept so reload and disable can restart or
            // cancel them.
            schedulers = new PluginSchedulers(plugin, storageManager, auditLog, playerDataService);
            schedulers.start(configManager);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize messaging/schedulers: " + e.getMessage(), e);
            Bukkit.getPluginManager().disablePlugin(plugin);
            return;
        }

        // 4. Register command, events, and cleanup
        try {
            // Listeners
            Bukkit.getPluginManager().registerEvents(injector.getInstance(PlayerListener.class), plugin);
            // Capture recent log records; registered on the plugin logger so only this
            // plugin's records are seen.
            this.errorsHandler = injector.getInstance(RecentErrorsHandler.class);
            // This handler is removed again in disable(). Without that, a reload would leave a
            // stale handler on the logger.
            plugin.getLogger().addHandler(this.errorsHandler);
            // Cluster-wide error visibility.
            this.errorsClusterSync = injector.getInstance(ErrorsClusterSync.class);
            this.errorsClusterSync.start();

            // Player watch registry.
            this.watchRegistry = injector.getInstance(WatchRegistry.class);
            Bukkit.getPluginManager().registerEvents(this.watchRegistry, plugin);

            // Public event bus.
            this.eventBus = new EventBusImpl();
            this.eventBus.register(plugin);

            // Inventory GUI framework
            this.viewManager = injector.getInstance(ViewManager.class);
            Bukkit.getPluginManager().registerEvents(injector.getInstance(ViewListener.class), plugin);
            // In-game data editor.
            this.editManager = injector.getInstance(EditManager.class);
            Bukkit.getPluginManager().registerEvents(injector.getInstance(EditListener.class), plugin);

            // Command executor + tab completer
            DataSyncCommand command = injector.getInstance(DataSyncCommand.class);
            PluginCommand datasync = plugin.getCommand("datasync");
            // getCommand returns null when the command is not declared in the plugin descriptor.
            // In that case the plugin runs without a bound /datasync.
            if (datasync != null) {
                datasync.setExecutor(command);
                datasync.setTabCompleter(command);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to register events/commands: " + e.getMessage(), e);
            Bukkit.getPluginManager().disablePlugin(plugin);
            return;
        }

        // 5. PlaceholderAPI integration (soft-depend — skipped when absent)
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new DataSyncPlaceholders(plugin, configManager, storageManager,
                        injector.getInstance(de.velnovex.datasynchronization.util.MetricsCollector.class),
                        playerDataService, syncModuleRegistry, sessionManager).register();
                plugin.getLogger().info("PlaceholderAPI integration registered.");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to register PlaceholderAPI integration: " + e.getMessage());
            }
        }

        // bStats metrics.
        this.bStatsService = new BStatsService(plugin, configManager, syncModuleRegistry);
        this.bStatsService.start();

        // Update checker, only when enabled in the config.
        if (configManager.isUpdateCheckerEnabled()) {
            // updateChecker stays null when the check is disabled, and disable() clears the static
            // registration either way.
            this.updateChecker = new UpdateChecker(plugin, plugin.getPluginMeta().getVersion());
            UpdateChecker.register(this.updateChecker);
            // The check runs on the plugin schedulers.
            schedulers.startUpdateChecker(this.updateChecker);
        }

        // 6. Mark ready & expose API
        ready = true;
        // The public API is registered last, so consumers never obtain a partly built instance.
        DataSynchronizationProvider.register(this);

        plugin.getLogger().info("DataSynchronization has been enabled.");
        auditLog.record("*", "*", de.velnovex.datasynchronization.audit.AuditEntry.Action.STARTUP,
                "system", "version=" + plugin.getPluginMeta().getVersion()
                        + " storage=" + configManager.getStorageMethod()
                        + " server=" + configManager.getServerName());
    }

    public void disable() {
        // The shutdown entry is written first, while the audit log is still running. The audit log
        // itself is shut down near the end. It is null if enable failed before step 3c.
        if (auditLog != null) {
            auditLog.record("*", "*", de.velnovex.datasynchronization.audit.AuditEntry.Action.SHUTDOWN,
                    "system", "disable");
        }
        // Clearing ready and unregistering the API happen before any teardown, so API callers stop
        // reaching subsystems that are going away.
        ready = false;
        DataSynchronizationProvider.unregister();

        // Close open GUIs and editors before storage goes away.
        if (viewManager != null) viewManager.closeAll();
        if (editManager != null) editManager.closeAll();

        // Stop the error cluster sync and detach the error-capture handler.
        if (errorsClusterSync != null) { errorsClusterSync.stop(); errorsClusterSync = null; }
        if (errorsHandler != null && plugin != null) {
            plugin.getLogger().removeHandler(errorsHandler);
            errorsHandler = null;
        }

        // Detach the circuit-breaker and supersession listeners.
        if (circuitBreakerUnsubscribe != null) {
            circuitBreakerUnsubscribe.run();
            circuitBreakerUnsubscribe = null;
        }
        if (supersessionUnsubscribe != null) {
            supersessionUnsubscribe.run();
            supersessionUnsubscribe = null;
        }

        // Detach the messaging update listener.
        if (messagingUpdateUnsubscribe != null) {
            messagingUpdateUnsubscribe.run();
            messagingUpdateUnsubscribe = null;
        }

        // Cancel all scheduled tasks.
        if (schedulers != null) {
            // Periodic work is cancelled before the shutdown saves, so no scheduled task starts
            // alongside them.
            schedulers.cancelAll();
        }
        if (bStatsService != null) { bStatsService.shutdown(); bStatsService = null; }
        UpdateChecker.clear();
        updateChecker = null;

        // Stop the translation file watcher.
        if (translationWatcher != null) { translationWatcher.close(); translationWatcher = null; }

        // Save every online player before stopping storage, waiting at most
        // SHUTDOWN_SAVE_DEADLINE_SECONDS for the saves.
        if (playerDataService != null) {
            Collection<? extends Player> online = Bukkit.getOnlinePlayers();
            if (!online.isEmpty()) {
                List<CompletableFuture<?>> saves = new ArrayList<>(online.size());
                for (Player p : online) {
                    // Save with session verification.
                    saves.add(scheduleSaveWithSession(p, SaveCause.SAVE_ALL, "shutdown"));
                }
                try {
                    // This blocks the disabling thread for up to 20 seconds. A single failed save
                    // makes get() throw ExecutionException, which lands in the generic branch
                    // below. Saves still running after the deadline are not cancelled, and
                    // teardown continues anyway.
                    CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new))
                            .get(SHUTDOWN_SAVE_DEADLINE_SECONDS, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // This counts every finished future, including ones that completed
                    // exceptionally. For example, 7 finished out of 10 logs "7/10 players saved."
                    long done = saves.stream().filter(CompletableFuture::isDone).count();
                    if (plugin != null) plugin.getLogger().warning(
                            "Shutdown save deadline hit (" + SHUTDOWN_SAVE_DEADLINE_SECONDS + "s): "
                                    + done + "/" + saves.size() + " players saved.");
                } catch (InterruptedException e) {
                    // Re-set the interrupt flag and bail out of save wait.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    if (plugin != null) plugin.getLogger().warning(
                            "Shutdown saves failed: " + e.getMessage());
                }
            }
        }

        // Each teardown step is independent — one failure must not strand storage,
        // the pipeline, or the cluster channels. shutdownQuietly logs and continues.
        shutdownQuietly("pause cluster sync", () -> {
            if (playerDataService != null) playerDataService.stopPauseClusterSync();
        });
        shutdownQuietly("audit cluster sync", () -> {
            if (auditClusterSync != null) auditClusterSync.stop();
        });
        shutdownQuietly("watch cluster sync", () -> {
            if (watchClusterSync != null) watchClusterSync.stop();
        });
        shutdownQuietly("sync modules", () -> {
            if (syncModuleRegistry != null) syncModuleRegistry.shutdownAll();
        });
        shutdownQuietly("webhook service", () -> {
            if (webhookService != null) webhookService.shutdown();
        });
        shutdownQuietly("audit log", () -> {
            if (auditLog != null) auditLog.shutdown();
        });
        shutdownQuietly("session manager", () -> {
            if (sessionManager != null) sessionManager.shutdown();
        });
        shutdownQuietly("storage manager", () -> {
            if (storageManager != null) storageManager.shutdown();
        });
        // Release the chat prompter.
        shutdownQuietly("chat prompter", () -> {
            if (chatPrompter != null) chatPrompter.close();
        });
        // Backstop: cancel any remaining plugin tasks so nothing outlives the plugin.
        shutdownQuietly("FoliaScheduler", FoliaScheduler::cancelAll);

        if (plugin != null) {
            plugin.getLogger().info("DataSynchronization has been disabled.");
        }
    }

    /**
     * Runs {@code step} and logs+swallows any throwable, so the remaining teardown steps
     * always execute.
     */
    private void shutdownQuietly(String service, Runnable step) {
        try {
            step.run();
        } catch (Throwable t) {
            // Log to plugin logger; if plugin is already gone, swallow silently.
            if (plugin != null) {
                plugin.getLogger().log(Level.WARNING,
                        "Error while shutting down " + service + " — continuing.", t);
            }
        }
    }

    // ─── Messaging ───────────────────────────────────────────────────────

    private void setupMessagingHandler(PlayerDataService dataService) {
        // Keep the subscription handle so disable() can unsubscribe.
        this.messagingUpdateUnsubscribe = storageManager.getMessaging().addUpdateHandler(uuid ->
            storageManager.forceSyncPlayer(uuid).thenAccept(data -> {
                if (data == null) return;
                Player player = Bukkit.getPlayer(uuid);
                // Bukkit.getPlayer returns null once the player has left this server.
                if (player == null || !player.isOnline()) return;

                // Marshal back to the player's owning region via the shared Folia-aware facade.
                FoliaScheduler.runOnEntity(player, () -> {
                    // The task runs later on the entity's scheduler, so the player may have
                    // disconnected since the check above.
                    if (!player.isOnline()) return;
                    // Listeners may cancel applying the remote data.
                    PlayerDataLoadEvent loadEvent =
                            new PlayerDataLoadEvent(player, data, LoadCause.REMOTE_SYNC);
                    Bukkit.getPluginManager().callEvent(loadEvent);
                    // A cancelled load event skips applying the data, and no loaded event is
                    // fired.
                    if (loadEvent.isCancelled()) return;

                    // Data is applied on the player's owning region, and the loaded event fires
                    // only after it has been applied.
                    dataService.applyAll(player, data);
                    Bukkit.getPluginManager().callEvent(
                            new de.velnovex.datasynchronization.api.event.PlayerDataLoadedEvent(player, data, LoadCause.REMOTE_SYNC));
                    plugin.getLogger().info("Remote sync applied for " + player.getName() + ".");
                });
            }).exceptionally(ex -> {
                // This catches failures from forceSyncPlayer and from scheduling the apply task.
                // It logs them and swallows them, so one player's failure does not affect the
                // handler.
                plugin.getLogger().warning("Remote sync failed for " + uuid + ": " + ex.getMessage());
                return null;
            }));
    }

    // ─── Reload ──────────────────────────────────────────────────────────

    /** Reload every component. */
    public void reload() {
        // Reloading every component means CONFIG, TRANSLATIONS, SCHEDULERS and MODULES, in the
        // order fixed by the method below.
        reload(java.util.EnumSet.allOf(ReloadComponent.class));
    }

    /** A component a narrowed reload may target. */
    public enum ReloadComponent { CONFIG, TRANSLATIONS, MODULES, SCHEDULERS }

    /** Reload only the selected components. */
    public void reload(java.util.Set<ReloadComponent> components) {
        // Reload is only allowed after a complete enable. Before that, fields such as schedulers
        // and syncModuleRegistry may still be null.
        ensureReady();
        // Steps run in this fixed order whatever the set's iteration order is. CONFIG goes first
        // so the translation and scheduler steps read the fresh values.
        if (components.contains(ReloadComponent.CONFIG)) {
            configManager.load();
            configManager.logConfigWarnings(plugin.getLogger());
            // Same init contract as enable(): keep MessageUtil bound to the live ConfigManager.
            de.velnovex.datasynchronization.util.MessageUtil.init(configManager, messenger);
        }
        // The active language is taken from configManager, so TRANSLATIONS without CONFIG keeps
        // the previously loaded language setting.
        if (components.contains(ReloadComponent.TRANSLATIONS) && translationManager != null) {
            // Re-read the active language from config, then reload the translations.
            translationManager.setActiveLanguage(configManager.getLanguage());
            translationManager.reload();
        }
        if (components.contains(ReloadComponent.SCHEDULERS)) {
            // Restart the scheduled tasks with the fresh config (cancel-then-start).
            schedulers.cancelAll();
            schedulers.start(configManager);
        }
        if (components.contains(ReloadComponent.MODULES)) {
            syncModuleRegistry.reloadAll();
        }
        plugin.getLogger().info("DataSynchronization reloaded: " + components);
    }

    // ─── Accessors ───────────────────────────────────────────────────────

    public JavaPlugin getPlugin() { return plugin; }
    /**
     * This returns null until step 3c of enable() has run.
     */
    public AuditLog getAuditLog() { return auditLog; }
    public WebhookService getWebhookService() { return webhookService; }
}
