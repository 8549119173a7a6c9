package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.event.PlayerDataSaveEvent;
import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.api.exception.PlayerDataException;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.config.SyncSettings;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.pipeline.PipelinePriority;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * High-level service for capturing, applying, and managing player data.
 * Composes the sync-module pipeline with session ownership and the
 * storage layer's coalescing queue so all call sites that need "the
 * player's data saved" use the same flow.
 *
 * <p>Also owns the pause state: paused players are kept in memory,
 * persisted through {@link PausedPlayersStore} and shared with other
 * nodes through {@link PausedPlayersClusterSync}.
 */
@Singleton
public final class PlayerDataService {

    private final SyncModuleRegistry syncModuleRegistry;
    private final ConfigManager configManager;
    private final StorageManager storageManager;
    private final SessionOwnershipManager sessionManager;
    private final PausedPlayersStore pausedStore;
    private final PausedPlayersClusterSync pauseCluster;
    private final Messenger messenger;
    private final Logger logger;

    private final Map<UUID, PauseInfo> pausedPlayers = new ConcurrentHashMap<>();

    @Inject
    public PlayerDataService(final SyncModuleRegistry syncModuleRegistry,
                           final ConfigManager configManager,
                           final StorageManager storageManager,
                           final SessionOwnershipManager sessionManager,
                           final PausedPlayersStore pausedStore,
                           final PausedPlayersClusterSync pauseCluster,
                           final Messenger messenger,
                           final JavaPlugin plugin) {
        this.syncModuleRegistry = syncModuleRegistry;
        this.configManager = configManager;
        this.storageManager = storageManager;
        this.sessionManager = sessionManager;
        this.pausedStore = pausedStore;
        this.pauseCluster = pauseCluster;
        this.messenger = messenger;
        this.logger = plugin.getLogger();

        // Persisted pauses are only restored into memory. Nothing is published or kicked at
        // startup.
        this.pausedPlayers.putAll(pausedStore.load());
        if (!this.pausedPlayers.isEmpty()) {
            this.logger.info("Loaded " + this.pausedPlayers.size() + " paused player(s) from paused-players.json.");
        }
    }

    /** Subscribe to the cluster-wide pause sync channel. */
    public void startPauseClusterSync() {
        this.pauseCluster.start(this::onRemotePause, this::onRemoteResume, this::getPausedPlayers);
    }

    public void stopPauseClusterSync() {
        this.pauseCluster.stop();
    }

    // ── Capture / apply ─────────────────────────────────────────────────

    /** Captures all sync data from the player into a serializable snapshot. */
    @NotNull
    public PlayerData captureAll(@NotNull final Player player) throws IOException {
        // Settings are resolved on every call, so the player's game mode at capture or apply time
        // decides which flags are used.
        final SyncSettings settings = getEffectiveSettings(player);
        final PlayerData data = PlayerData.capture(player, settings);
        data.setModuleData(this.syncModuleRegistry.captureAll(player));
        return data;
    }

    /** Applies all sync data from the snapshot onto the player. */
    public void applyAll(@NotNull final Player player, @NotNull final PlayerData data) {
        final SyncSettings settings = getEffectiveSettings(player);
        data.apply(player, settings);
        this.syncModuleRegistry.applyAll(player, data.getModuleData());
    }

    /**
     * Applies {@code change} of the player's live data onto the player, so every section that the
     * change leaves alone keeps its live, possibly unsaved state.
     */
    public void applyOntoLive(@NotNull final Player player, @NotNull final UnaryOperator<PlayerData> change) {
        try {
            applyAll(player, change.apply(captureAll(player)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Captures the entire player state, fires a cancellable
     * {@link PlayerDataSaveEvent} so listeners can veto the save,
     * then enqueues the snapshot.
     *
     * <p>Returns {@code null} if an event listener cancels the save.
     * If the save fails, the returned future completes with {@code null}.
     */
    @Nullable
    public CompletableFuture<PlayerData> saveWithSession(@NotNull final Player player, @NotNull final SaveCause cause,
                                                            @NotNull final String context) {
        final UUID uuid = player.getUniqueId();
        final String playerName = player.getName();

        final PlayerData data;
        try {
            data = captureAll(player);
        } catch (final Exception e) {
            // Capture errors are thrown at once instead of through a future, and nothing is
            // enqueued.
            throw new PlayerDataException(uuid, "Failed to capture data for " + playerName, e);
        }

        // The event fires after capture and before enqueue, so a cancelling listener stops the
        // save and the method returns null instead of a future.
        final PlayerDataSaveEvent saveEvent = new PlayerDataSaveEvent(player, data, cause);
        Bukkit.getPluginManager().callEvent(saveEvent);
        if (saveEvent.isCancelled()) return null;

        if (this.sessionManager.currentLocal(uuid) == null) {
            // Not fatal: without a local session the save still goes through.
            this.logger.fine("Saving " + playerName + " (" + context + ") "
                + "without local session ownership — acceptable on single-server setups and admin-triggered saves.");
        }

        // Coalescing save, guarded by the session's fencing token.
        final Supplier<String> fencingGuard = this.sessionManager.fencingGuardFor(uuid);
        // The returned future never completes exceptionally. Any save failure is logged and turned
        // into a null result.
        return this.storageManager.enqueueSaveCoalescing(uuid, data, priorityFor(cause), fencingGuard)
            .thenApply(v -> data)
            .exceptionally(ex -> {
                this.logger.severe("Failed to save data for " + playerName + " during " + context
                    + ": " + ex.getMessage());
                return null;
            });
    }

    /**
     * Waits for any in-flight handoff if the player is held by another
     * server, then loads their data.
     */
    @NotNull
    public CompletableFuture<PlayerData> awaitAndLoad(@NotNull final Player player) {
        final UUID uuid = player.getUniqueId();
        // Loading starts only after the handoff future completes, always at FORCESYNC priority. If
        // the handoff fails, the load is skipped and the returned future fails too.
        return this.sessionManager.awaitHandoff(uuid)
            .thenCompose(v -> this.storageManager.enqueueLoad(uuid, PipelinePriority.FORCESYNC));
    }

    private PipelinePriority priorityFor(final SaveCause cause) {
        // There is no default branch, so a new SaveCause constant fails compilation until it gets
        // a priority here.
        return switch (cause) {
            case QUIT, SAVE_AND_KICK -> PipelinePriority.QUIT;
            case FORCE_SYNC, API   -> PipelinePriority.FORCESYNC;
            case SAVE_ALL        -> PipelinePriority.SAVEALL;
        };
    }

    // ── Pause ───────────────────────────────────────────────────────────

    /** Pauses sync for the given player and, if configured, kicks them when online. First call wins. */
    @Nullable
    public PauseInfo pause(@NotNull final UUID uuid, @NotNull final PauseInfo info) {
        // putIfAbsent makes the first pause win. A later call returns the existing info and skips
        // persisting, publishing and kicking.
        final PauseInfo existing = this.pausedPlayers.putIfAbsent(uuid, info);
        if (existing != null) return existing;
        this.pausedStore.save(this.pausedPlayers);
        this.pauseCluster.publishPause(uuid, info);
        kickIfOnlineAndConfigured(uuid, info);
        return null;
    }

    /** Resumes the player. Returns the previous {@link PauseInfo}, or null if they were not paused. */
    @Nullable
    public PauseInfo resume(@NotNull final UUID uuid) {
        final PauseInfo prev = this.pausedPlayers.remove(uuid);
        if (prev == null) return null;
        this.pausedStore.save(this.pausedPlayers);
        // The resume is stamped with the local clock so other nodes can ignore it if their own
        // pause is newer.
        this.pauseCluster.publishResume(uuid, System.currentTimeMillis());
        return prev;
    }

    /** Inbound from cluster — apply a pause without re-broadcasting (avoids loops). */
    private void onRemotePause(@NotNull final UUID uuid, @NotNull final PauseInfo remote) {
        final PauseInfo existing = this.pausedPlayers.get(uuid);
        // A remote pause replaces the local one only when strictly newer, and on equal timestamps
        // the local entry stays. It is never re-published here, so two nodes cannot bounce it back
        // and forth.
        if (existing != null && existing.pausedAtMillis() >= remote.pausedAtMillis()) return;
        this.pausedPlayers.put(uuid, remote);
        this.pausedStore.save(this.pausedPlayers);
        kickIfOnlineAndConfigured(uuid, remote);
    }

    /** Inbound from cluster — apply a resume if it's newer than our local pause. */
    private void onRemoteResume(@NotNull final UUID uuid, final long resumeAtMillis) {
        final PauseInfo existing = this.pausedPlayers.get(uuid);
        if (existing == null) return;
        // A non-positive resume timestamp resumes unconditionally. Otherwise a local pause newer
        // than the resume survives: paused at 2000 and resume stamped 1500 leaves the player
        // paused.
        if (resumeAtMillis > 0 && existing.pausedAtMillis() > resumeAtMillis) return;
        // A remote resume is not re-published, and nothing is sent to the player.
        this.pausedPlayers.remove(uuid);
        this.pausedStore.save(this.pausedPlayers);
    }

    private void kickIfOnlineAndConfigured(@NotNull final UUID uuid, @NotNull final PauseInfo info) {
        if (!this.configManager.isKickOnPause()) return;
        final Player target = Bukkit.getPlayer(uuid);
        if (target == null || !target.isOnline()) return;
        final Component reason =
            Component.text(
                    Lang.get("view.pause-kick.title",
                        "who", info.pausedBy()),
                    NamedTextColor.YELLOW)
                .appendNewline()
                .append(Component.text(info.reason(),
                    NamedTextColor.GRAY));
        // The kick runs on the player's own scheduler. Online is checked again because the player
        // may leave before the task runs.
        FoliaScheduler.runOnEntity(target, () -> {
            if (target.isOnline()) this.messenger.kick(target, reason);
        });
    }

    @Nullable
    public PauseInfo getPauseInfo(@NotNull final UUID uuid) { return this.pausedPlayers.get(uuid); }
    /**
     * This is a read-only view of the live map, so later pauses and resumes show through it.
     */
    public Map<UUID, PauseInfo> getPausedPlayers() { return Collections.unmodifiableMap(this.pausedPlayers); }

    /** Boolean-style adapter over {@link #pause} and {@link #resume}. */
    public boolean isSyncPaused(@NotNull final UUID uuid) { return this.pausedPlayers.containsKey(uuid); }
    public void setSyncPaused(@NotNull final UUID uuid, final boolean paused) {
        // A pause set here is recorded as paused by "api", without a reason. An existing pause is
        // left unchanged.
        if (paused) pause(uuid, PauseInfo.now(null, "api"));
        else resume(uuid);
    }

    // ── Internal ────────────────────────────────────────────────────────

    private SyncSettings getEffectiveSettings(final Player player) {
        final SyncSettings base = this.configManager.getSyncSettings();
        if (this.configManager.isSkipInventorySyncInCreative() && player.getGameMode() == GameMode.CREATIVE) {
            // In creative mode with the skip option on, the first four flags are forced off and
            // every other flag is copied from the configured settings.
            return new SyncSettings(
                false, false, false, false,
                base.isGamemode(), base.isExperience(), base.isHealth(),
                base.isFood(), base.isAir(), base.isPotionEffects(),
                base.isLocation(), base.isBedSpawn(), base.isFlight(),
                base.isRecipeBook(), base.isPersistentData(),
                base.isAttributes(), base.isStatistics()
            );
        }
        return base;
    }

}
