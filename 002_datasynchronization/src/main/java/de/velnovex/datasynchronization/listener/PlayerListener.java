/*
 * Loads a player's stored data when they join and saves it when they quit, skipping both while
 * sync is paused for that player or while they are in a blacklisted world. On join, acquiring
 * session ownership and loading data start side by side. Loaded data is applied on the player's
 * own scheduler only if a cancellable load event is not cancelled. A failed load is logged, sent
 * to the webhook and audit log, and can kick the player. On quit, the save goes through the
 * session-aware save, and session ownership is released on every exit path: paused, blacklisted,
 * no save started, async success or failure, or a synchronous exception.
 */
package de.velnovex.datasynchronization.listener;

import de.velnovex.datasynchronization.api.ErrorCategory;
import de.velnovex.datasynchronization.api.event.FailCause;
import de.velnovex.datasynchronization.api.event.LoadCause;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataLoadedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSavedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSyncFailedEvent;
import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.webhook.WebhookService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Listens to player join and quit events to load and save player data.
 * <p>
 * On join, the data is loaded through {@link PlayerDataService#awaitAndLoad}
 * and applied on the player's scheduler.
 */
@Singleton
public final class PlayerListener implements Listener {

    /**
     * Collaborators are injected once and shared by every join and quit handled by this singleton.
     * The logger is taken from the plugin in the constructor.
     */
    private final JavaPlugin plugin;
    private final PlayerDataService playerDataService;
    private final SessionOwnershipManager sessionManager;
    private final ConfigManager configManager;
    private final AuditLog auditLog;
    private final WebhookService webhookService;
    private final Messenger messenger;
    private final Logger logger;

    @Inject
    public PlayerListener(JavaPlugin plugin, PlayerDataService playerDataService,
                          SessionOwnershipManager sessionManager,
                          ConfigManager configManager, AuditLog auditLog,
                          WebhookService webhookService, Messenger messenger) {
        this.plugin = plugin;
        this.playerDataService = playerDataService;
        this.sessionManager = sessionManager;
        this.configManager = configManager;
        this.auditLog = auditLog;
        this.webhookService = webhookService;
        this.messenger = messenger;
        this.logger = plugin.getLogger();
    }

    /**
     * HIGHEST runs after the LOWEST to HIGH listeners for the same join, so earlier plugins have
     * already seen the player before the load starts.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Notify ops/admins if a newer plugin version is available
        notifyOpOfUpdate(player);

        // The update notice above is sent before this check, so privileged players still get it
        // while sync is paused or their world is blacklisted.
        if (playerDataService.isSyncPaused(player.getUniqueId())) {
            logger.info("Sync paused for " + player.getName() + ", skipping data load.");
            return;
        }
        String world = player.getWorld().getName();
        // Only the world the player spawns into counts here. Moving to another world later does
        // not trigger a load.
        if (configManager.isWorldBlacklisted(world)) {
            logger.info("Skipping data load for " + player.getName() + " — world '" + world + "' is in sync-blacklist.");
            return;
        }

        // Acquire session ownership — informational for joins. A null result
        // means a peer still owns the session; the load proceeds regardless.
        sessionManager.acquireAsync(player.getUniqueId()).thenAccept(acquired -> {
            if (acquired == null) {
                logger.warning("Session for " + player.getName()
                        + " is still owned by a peer — proceeding with load; "
                        + "peer writes will be rejected by fencing on save.");
            }
            // Even if we couldn't acquire, fall through to the load below.
        });

        // The load is not chained after acquireAsync, so the ownership warning can be logged
        // before or after the data is applied.
        playerDataService.awaitAndLoad(player).thenAccept(data -> {
            // A null result means there is nothing to apply: no event fires, no audit entry is
            // written and nothing is logged.
            if (data == null) return;
            // The future completes on some other thread, so applying is moved onto the player's
            // entity scheduler. The online check covers a quit between the load finishing and this
            // task running.
            FoliaScheduler.runOnEntity(player, () -> {
                if (!player.isOnline()) return;
                // Listeners can cancel the load event. Then nothing is applied, and neither the
                // loaded event nor the audit entry is produced.
                PlayerDataLoadEvent loadEvent = new PlayerDataLoadEvent(player, data, LoadCause.JOIN);
                Bukkit.getPluginManager().callEvent(loadEvent);
                if (loadEvent.isCancelled()) return;
                playerDataService.applyAll(player, data);
                Bukkit.getPluginManager().callEvent(new PlayerDataLoadedEvent(player, data, LoadCause.JOIN));
                auditLog.record(player.getUniqueId().toString(), player.getName(),
                        AuditEntry.Action.LOAD, "system", "join");
                logger.info("Restored data for " + player.getName() + ".");
            });
        }).exceptionally(ex -> {
            // Reached when awaitAndLoad fails or the thenAccept stage throws. The exception
            // arrives wrapped in a CompletionException, so getMessage usually contains the cause's
            // class name followed by its message.
            logger.severe("Failed to load data for " + player.getName() + ": " + ex.getMessage());
            webhookService.send(WebhookService.WebhookEvent.SYNC_FAILURE, 
                "Sync Load Failed", "Player: " + player.getName() + "\nError: " + ex.getMessage());
            // Auditing, the failure event and the kick all need the live player. They run on the
            // entity scheduler and are skipped entirely if the player has already left.
            FoliaScheduler.runOnEntity(player, () -> {
                if (!player.isOnline()) return;
                auditLog.record(player.getUniqueId().toString(), player.getName(), 
                        AuditEntry.Action.SYNC_FAIL, "system", "LOAD_FAILED: " + ex.getMessage());
                Bukkit.getPluginManager().callEvent(
                        new PlayerDataSyncFailedEvent(player, FailCause.LOAD_FAILED, ex, ErrorCategory.UNKNOWN, 0));

                if (configManager.isKickOnFailedSync()) {
                    String configMessage = configManager.getKickOnFailedSyncMessage();
                    // A null or empty configured message falls back to the translated default. For
                    // example, an empty kick-on-failed-sync message uses
                    // view.failed-sync-kick.message.
                    String kickTxt = (configMessage == null || configMessage.isEmpty())
                            ? Lang.get("view.failed-sync-kick.message")
                            : configMessage;
                    // Parse with MiniMessage
                    messenger.kick(player, parseKickMessage(kickTxt));
                    auditLog.record(player.getUniqueId().toString(), player.getName(),
                            AuditEntry.Action.KICK, "system", "failed-sync");
                    webhookService.send(WebhookService.WebhookEvent.PLAYER_KICKED,
                            "Player Kicked", "Player " + player.getName() + " was kicked due to failed data sync.");
                }
            });
            // Returning null completes the chain normally, so the failure stops here and is not
            // rethrown anywhere.
            return null;
        });
    }

    /**
     * The save is read from the player while they are still attached at quit. Running at HIGHEST
     * lets lower-priority quit listeners change the player's state first.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Session ownership is released even when the save is skipped, so this server does not
        // keep holding the session after the player has gone.
        if (playerDataService.isSyncPaused(player.getUniqueId())) {
            logger.info("Sync paused for " + player.getName() + ", skipping data save.");
            sessionManager.release(player.getUniqueId());
            return;
        }
        String world = player.getWorld().getName();
        if (configManager.isWorldBlacklisted(world)) {
            logger.info("Skipping data save for " + player.getName() + " — world '" + world + "' is in sync-blacklist.");
            sessionManager.release(player.getUniqueId());
            return;
        }
        try {
            // saveWithSession can return null when it starts no save, and it can also throw
            // synchronously. Both cases are handled below, each releasing the session.
            CompletableFuture<PlayerData> saveFuture =
                    playerDataService.saveWithSession(player, SaveCause.QUIT, "quit");

            if (saveFuture == null) {
                // No save was started — release session ownership
                sessionManager.release(player.getUniqueId());
                return;
            }

            // Guarantee session release on both success and failure
            saveFuture.thenAcceptAsync(savedData -> {
                // This runs off the main thread even when the save completed before this stage was
                // attached, since the saved event is asynchronous. It carries only the UUID because
                // the player has already quit.
                auditLog.record(player.getUniqueId().toString(), player.getName(),
                        AuditEntry.Action.SAVE, "system", "quit");
                Bukkit.getPluginManager().callEvent(new PlayerDataSavedEvent(player.getUniqueId(), savedData, SaveCause.QUIT));
            }).exceptionally(ex -> {
                // Catches a failed save as well as any exception from the audit or saved-event
                // stage above. A failed audit write is therefore also reported as a save failure.
                logger.severe("Failed to save data for " + player.getName() + " during quit (async): " + ex.getMessage());
                auditLog.record(player.getUniqueId().toString(), player.getName(), 
                        AuditEntry.Action.SYNC_FAIL, "system", "SAVE_FAILED: " + ex.getMessage());
                webhookService.send(WebhookService.WebhookEvent.SYNC_FAILURE, 
                    "Sync Save Failed", "Player: " + player.getName() + "\nError: " + ex.getMessage());
                // The failure event is posted through the global scheduler rather than the
                // player's entity scheduler, but it still carries the Player object.
                FoliaScheduler.runGlobal(() -> Bukkit.getPluginManager().callEvent(
                        new PlayerDataSyncFailedEvent(player, FailCause.SAVE_FAILED, ex, ErrorCategory.UNKNOWN, 0)));
                return null;
            }).whenComplete((ignored, ignored2) -> {
                // Always release session ownership — regardless of success or failure
                sessionManager.release(player.getUniqueId());
            });
        } catch (Exception e) {
            // Only exceptions thrown before a future exists land here. This path writes no audit
            // entry, webhook message or failure event; it only logs and releases the session.
            logger.severe("Failed to save data for " + player.getName() + " during quit: " + e.getMessage());
            // Release session ownership on synchronous failure too
            sessionManager.release(player.getUniqueId());
        }
    }

    /**
     * Parses a kick message string with MiniMessage. A null or empty string
     * yields an empty component.
     */
    private static net.kyori.adventure.text.Component parseKickMessage(String raw) {
        // Non-empty input is read as MiniMessage markup. For example, "<red>Sync failed" becomes
        // red text.
        if (raw == null || raw.isEmpty()) return net.kyori.adventure.text.Component.empty();
        return net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(raw);
    }

    /** Sends a post-join update notice to ops/admins when an update is available. */
    @SuppressWarnings("deprecation")
    private void notifyOpOfUpdate(Player player) {
        // Any one of op status, datasync.admin or datasync.command.version is enough to receive
        // the notice.
        if (!player.isOp() && !player.hasPermission("datasync.admin")
                && !player.hasPermission("datasync.command.version")) return;
        de.velnovex.datasynchronization.integration.UpdateChecker checker =
                de.velnovex.datasynchronization.integration.UpdateChecker.instance();
        // With no checker instance, no notice is sent and nothing is scheduled.
        if (checker == null) return;
        // The state snapshot is taken here, so the scheduled task shows the same latest version
        // that passed this check.
        de.velnovex.datasynchronization.integration.UpdateChecker.State s = checker.current();
        if (!s.updateAvailable()) return;
        de.velnovex.datasynchronization.scheduler.FoliaScheduler.runOnEntity(player, () -> {
            if (!player.isOnline()) return;
            // Catching Throwable keeps a missing translation key or malformed template from
            // breaking the join. Such failures are dropped without logging.
            try {
                String msg = de.velnovex.datasynchronization.translation.Lang.get(
                        "update-checker.join-notice",
                        java.util.Map.of(
                                "current", checker.currentVersion(),
                                "latest", s.latestVersion(),
                                "url", de.velnovex.datasynchronization.integration.UpdateChecker.RESOURCE_URL));
                player.sendMessage(
                        net.kyori.adventure.text.minimessage.MiniMessage.miniMessage()
                                .deserialize(msg));
            } catch (Throwable ignored) { /* never blow up on join */ }
        });
    }
}
