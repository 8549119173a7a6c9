package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.edit.EditManager;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.status.StatusContributorRegistry;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.util.MetricsCollector;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;
import de.velnovex.datasynchronization.util.WatchRegistry;
import de.velnovex.datasynchronization.view.ViewListener;
import de.velnovex.datasynchronization.view.ViewManager;
import de.velnovex.datasynchronization.webhook.WebhookService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared state and helpers for the {@code /datasync} command and its subcommand handlers.
 *
 * <p>Aggregates the dependencies the subcommands need (storage, registry, audit log, view
 * manager, etc.), plus a small set of cross-cutting helpers: an async-then-sender-thread
 * future runner, an offline-player resolver, a per-(sender, subcommand) rate-limiter, and a
 * permission check.
 */
@Singleton
public final class CommandContext {

    private final JavaPlugin plugin;
    private final DataSynchronization dataSync;
    private final StorageManager storageManager;
    private final SyncModuleRegistry syncModuleRegistry;
    private final ConfigManager configManager;
    private final PlayerDataService playerDataService;
    private final AuditLog auditLog;
    private final StatusContributorRegistry statusRegistry;
    private final RecentErrorsHandler recentErrors;
    private final WatchRegistry watchRegistry;
    private final ViewManager viewManager;
    private final ViewListener viewListener;
    private final EditManager editManager;
    private final Messenger messenger;
    private final ConfirmationTokens confirmations;
    private final CommandTunables tunables;
    private final SessionOwnershipManager sessionManager;
    private final WebhookService webhookService;
    private final MetricsCollector metricsCollector;
    private final Logger logger;

    /**
     * Expiry is an absolute wall-clock time in milliseconds, compared against
     * System.currentTimeMillis() on each lookup.
     */
    private record CachedOfflinePlayer(OfflinePlayer player, long expiryMillis) {}

    /**
     * Keyed by the lower-cased name, so "Steve" and "steve" share one entry. It is written from
     * whichever thread runs each sender's scheduled task, hence the concurrent map.
     */
    private final ConcurrentMap<String, CachedOfflinePlayer> offlinePlayerCache = new ConcurrentHashMap<>();
    /**
     * Maps "sub:<player UUID>" or "sub:console" to the time of the last accepted invocation.
     */
    private final ConcurrentMap<String, Long> commandCooldowns = new ConcurrentHashMap<>();

    @Inject
    public CommandContext(
            JavaPlugin plugin,
            DataSynchronization dataSync,
            StorageManager storageManager,
            SyncModuleRegistry syncModuleRegistry,
            ConfigManager configManager,
            PlayerDataService playerDataService,
            AuditLog auditLog,
            StatusContributorRegistry statusRegistry,
            RecentErrorsHandler recentErrors,
            WatchRegistry watchRegistry,
            ViewManager viewManager,
            ViewListener viewListener,
            EditManager editManager,
            Messenger messenger,
            ConfirmationTokens confirmations,
            CommandTunables tunables,
            SessionOwnershipManager sessionManager,
            WebhookService webhookService,
            MetricsCollector metricsCollector) {
        this.plugin = plugin;
        this.dataSync = dataSync;
        this.storageManager = storageManager;
        this.syncModuleRegistry = syncModuleRegistry;
        this.configManager = configManager;
        this.playerDataService = playerDataService;
        this.auditLog = auditLog;
        this.statusRegistry = statusRegistry;
        this.recentErrors = recentErrors;
        this.watchRegistry = watchRegistry;
        this.viewManager = viewManager;
        this.viewListener = viewListener;
        this.editManager = editManager;
        this.messenger = messenger;
        this.confirmations = confirmations;
        this.tunables = tunables;
        this.sessionManager = sessionManager;
        this.webhookService = webhookService;
        this.metricsCollector = metricsCollector;
        this.logger = plugin.getLogger();
    }

    // ------------------------------------------------------------------
    //  Accessors
    // ------------------------------------------------------------------

    public JavaPlugin plugin() { return plugin; }
    public DataSynchronization dataSync() { return dataSync; }
    public StorageManager storageManager() { return storageManager; }
    public SyncModuleRegistry syncModuleRegistry() { return syncModuleRegistry; }
    public ConfigManager configManager() { return configManager; }
    public PlayerDataService playerDataService() { return playerDataService; }
    public AuditLog auditLog() { return auditLog; }
    public StatusContributorRegistry statusRegistry() { return statusRegistry; }
    public RecentErrorsHandler recentErrors() { return recentErrors; }
    public WatchRegistry watchRegistry() { return watchRegistry; }
    public ViewManager viewManager() { return viewManager; }
    public ViewListener viewListener() { return viewListener; }
    public EditManager editManager() { return editManager; }
    public Messenger messenger() { return messenger; }
    public ConfirmationTokens confirmations() { return confirmations; }
    public CommandTunables tunables() { return tunables; }
    public SessionOwnershipManager sessionManager() { return sessionManager; }
    public WebhookService webhookService() { return webhookService; }
    public MetricsCollector metricsCollector() { return metricsCollector; }
    public Logger logger() { return logger; }

    // ------------------------------------------------------------------
    //  Async-then-sender-thread future helper
    // ------------------------------------------------------------------

    /**
     * Hops to the sender's scheduler when the future completes and runs {@code onSuccess}
     * (or sends {@code errorPrefix} plus the failure message) only if the sender is still
     * reachable.
     */
    public <T> void asyncThenMain(CommandSender sender,
                                  CompletableFuture<T> future,
                                  Consumer<T> onSuccess,
                                  String errorPrefix) {
        // The exceptionally stage is chained after thenAccept, so it also sees a failure thrown
        // while scheduling the success task. It does not see exceptions thrown later inside
        // onSuccess.
        future.thenAccept(result -> FoliaScheduler.runFor(sender, () -> {
            // Reachability is checked when the task runs on the sender's scheduler, not when the
            // future completes. A player who logs out in between gets nothing.
            if (canStillReach(sender)) onSuccess.accept(result);
        })).exceptionally(ex -> {
            FoliaScheduler.runFor(sender, () -> {
                if (canStillReach(sender)) {
                    // For a failed source future, ex arrives wrapped in a CompletionException. Its
                    // message is the cause's toString, e.g. "java.lang.IllegalStateException:
                    // timeout", and may be "null".
                    MessageUtil.sendError(sender, errorPrefix + ex.getMessage());
                }
            });
            // The return value is ignored. It only satisfies exceptionally's function type, and
            // the error is reported by the scheduled task.
            return null;
        });
    }

    /**
     * Whether the original sender is still reachable. Console is always reachable.
     */
    public static boolean canStillReach(CommandSender sender) {
        // Every non-player sender counts as reachable, not only the console.
        return !(sender instanceof Player p) || p.isOnline();
    }

    // ------------------------------------------------------------------
    //  Offline-player resolution
    // ------------------------------------------------------------------

    /**
     * Resolves an {@link OfflinePlayer} by name, calling the lookup on storage's executor
     * and dispatching {@code onResolved} back on the sender's scheduler.
     *
     * <p>Online players short-circuit the executor hop. Successful resolutions are cached for
     * {@link CommandTunables#offlinePlayerCacheTtl()}.
     */
    public void withOfflinePlayer(CommandSender sender, String name, Consumer<OfflinePlayer> onResolved) {
        // When the player is online, both this path and the cache hit below call onResolved
        // synchronously on the caller's thread. A miss calls it later on the sender's scheduler.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            onResolved.accept(online);
            return;
        }
        // Locale.ROOT keeps the cache key independent of the server's default locale.
        String cacheKey = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // Sweeping on every call bounds the map to names resolved within the last TTL window.
        offlinePlayerCache.values().removeIf(entry -> now >= entry.expiryMillis);
        CachedOfflinePlayer cached = offlinePlayerCache.get(cacheKey);
        if (cached != null && now < cached.expiryMillis) {
            onResolved.accept(cached.player);
            return;
        }
        // The by-name lookup can block, so it runs on the storage executor instead of the sender's
        // thread.
        CompletableFuture
                .supplyAsync(() -> Bukkit.getOfflinePlayer(name), storageManager.getExecutor())
                .thenAccept(target -> FoliaScheduler.runFor(sender, () -> {
                    if (!canStillReach(sender)) return;
                    // A lookup by name returns an object even for unknown names. Such names are
                    // rejected and never cached, so each retry repeats the lookup.
                    if (!target.hasPlayedBefore() && !target.isOnline()) {
                        MessageUtil.sendError(sender, "Player '" + name + "' has never played on this server.");
                        return;
                    }
                    // The TTL counts from the moment of resolution, not from the request. With the
                    // default of 5 minutes, an entry resolved at t lives until t + 300000 ms.
                    offlinePlayerCache.put(cacheKey, new CachedOfflinePlayer(target,
                            System.currentTimeMillis() + tunables.offlinePlayerCacheTtl().toMillis()));
                    onResolved.accept(target);
                }))
                .exceptionally(ex -> {
                    FoliaScheduler.runFor(sender, () -> {
                        if (canStillReach(sender)) {
                            // String.valueOf turns a null exception message into the text "null"
                            // instead of passing null to Lang.
                            MessageUtil.sendError(sender, Lang.get("common.resolve-failed", "error", String.valueOf(ex.getMessage())));
                        }
                    });
                    // The result is unused. The error has already been handed to the sender's
                    // scheduler.
                    return null;
                });
    }

    // ------------------------------------------------------------------
    //  Rate limiting + permission checks
    // ------------------------------------------------------------------

    /**
     * Returns {@code true} if the (sender, subcommand) pair has passed the cooldown window
     * and is allowed to proceed.
     *
     * @param sender         the command sender
     * @param sub            the subcommand name (e.g. {@code "save"}, {@code "restore"})
     * @param cooldownMs     minimum milliseconds between successive invocations of this
     *                       subcommand by the same sender
     * @return {@code true} if the call should proceed, {@code false} if a cooldown error
     *         has already been sent
     */
    public boolean rateLimitCheck(CommandSender sender, String sub, long cooldownMs) {
        // All non-player senders share the single "console" bucket for each subcommand.
        String key = sub + ":" + (sender instanceof Player p ? p.getUniqueId() : "console");
        long now = System.currentTimeMillis();
        // Entries older than an hour are dropped to keep the map bounded
        long staleBefore = now - 3_600_000L;
        // This sweep also drops any timestamp older than an hour, so a cooldownMs above 3600000
        // effectively ends after one hour.
        commandCooldowns.values().removeIf(stamp -> stamp < staleBefore);
        Long last = commandCooldowns.get(key);
        if (last != null && now < last + cooldownMs) {
            // Ceiling division, so the message never says 0 seconds. 1500 ms left gives (1500 +
            // 999) / 1000 = 2, and 1 ms left gives 1.
            long remaining = (last + cooldownMs - now + 999) / 1000;
            MessageUtil.sendError(sender, Lang.get("common.cooldown",
                    Map.of("sub", sub, "seconds", remaining)));
            return false;
        }
        // Only accepted calls record a timestamp, so rejected attempts do not extend the cooldown.
        commandCooldowns.put(key, now);
        return true;
    }

    /**
     * Checks whether {@code sender} holds either {@code datasync.command.<sub>} or the
     * umbrella {@code datasync.admin} permission.
     */
    public boolean hasPerm(CommandSender sender, String sub) {
        // The admin node grants every subcommand, in addition to the per-subcommand node.
        return sender.hasPermission("datasync.command." + sub) || sender.hasPermission("datasync.admin");
    }
}
