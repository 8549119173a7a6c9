package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.scheduler.TaskWrapper;
import de.velnovex.datasynchronization.util.JsonCodec;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cluster-wide distribution of sync pauses held by {@link PlayerDataService}.
 *
 * <p><b>Channel:</b> {@value #CHANNEL} on the backend messaging service. If
 * the backend returns {@link MessagingSubscription#NOOP} for custom channels,
 * pauses stay local to this server.
 *
 * <p><b>Wire format</b> (JSON):
 *
 * <pre>
 *   { "type": "pause", "from": "lobby", "uuid": "...", "reason": "...", "pausedBy": "Admin",
 *     "pausedAtMillis": 1715380800000, "expiresAtMillis": 0, "to": "optional target server" }
 *   { "type": "resume", "from": "lobby", "uuid": "...", "resumeAtMillis": 1715380900000 }
 *   { "type": "sync-request", "from": "lobby" }
 * </pre>
 *
 * <p>Shortly after {@link #start} the server asks its peers for their current
 * pauses with a {@code sync-request}; each peer answers with one {@code pause}
 * message per local pause, addressed to the requester only ({@code to}), so it
 * catches up on pauses set while it was offline. The receiver applies remote
 * pauses only when newer, so replays are harmless. Local pauses are not
 * broadcast on start: a pause resumed elsewhere while this server was down
 * would otherwise come back on every server.
 *
 * <p>Messages sent by this server itself are dropped; handlers run on the
 * messaging backend's threads.
 */
@Singleton
public final class PausedPlayersClusterSync {

    public static final String CHANNEL = "datasync:pause";

    /** Delay of the start-up sync request; it runs once the server ticks, after our subscription is live. */
    private static final long SYNC_REQUEST_DELAY_TICKS = 40L;

    private final MessagingService messaging;
    private final Logger logger;
    private final String serverId;

    /** Subscription handle; closed by {@link #stop()}. */
    private MessagingSubscription subscription;
    /** Pending start-up sync request; cancelled by {@link #stop()}. */
    private TaskWrapper syncRequestTask;

    private volatile BiConsumer<UUID, PauseInfo> remotePause;
    private volatile ObjLongConsumer<UUID> remoteResume;
    private volatile Supplier<Map<UUID, PauseInfo>> snapshot;

    @Inject
    public PausedPlayersClusterSync(MessagingService messaging,
                                    ConfigManager config,
                                    JavaPlugin plugin) {
        this.messaging = messaging;
        this.logger = plugin.getLogger();
        String name = config.getServerName();
        // Same "unknown" fallback as the other cluster channels; it feeds the echo filter.
        this.serverId = (name == null || name.isEmpty()) ? "unknown" : name;
    }

    /**
     * Subscribes to the pause channel and schedules the start-up sync request.
     *
     * @param onRemotePause    called for a pause published by another server
     * @param onRemoteResume   called for a resume published by another server, with its timestamp
     * @param snapshotSupplier the local pauses, used to answer other servers' sync requests
     */
    public synchronized void start(BiConsumer<UUID, PauseInfo> onRemotePause,
                                   ObjLongConsumer<UUID> onRemoteResume,
                                   Supplier<Map<UUID, PauseInfo>> snapshotSupplier) {
        // Handlers are set before subscribing, so early messages are not dropped by handle().
        this.remotePause = onRemotePause;
        this.remoteResume = onRemoteResume;
        this.snapshot = snapshotSupplier;
        subscription = messaging.onCustomMessage(CHANNEL, this::handle);
        if (subscription == MessagingSubscription.NOOP) {
            logger.warning("Pause cluster sync disabled — messaging backend ("
                    + messaging.getClass().getSimpleName()
                    + ") does not support custom-channel broadcast. "
                    + "Pauses will not propagate to other servers.");
            return;
        }
        logger.info("Pause cluster sync ready (server-id: " + serverId + ").");
        // Deferred: some backends subscribe asynchronously, and replies sent before our
        // subscription is live would be lost.
        syncRequestTask = FoliaScheduler.runGlobalLater(() -> {
            Map<String, Object> body = new HashMap<>();
            body.put("type", "sync-request");
            body.put("from", serverId);
            publish(body);
        }, SYNC_REQUEST_DELAY_TICKS);
    }

    /** Cancels the pending sync request and closes the subscription. Idempotent. */
    public synchronized void stop() {
        if (syncRequestTask != null) {
            syncRequestTask.cancel();
            syncRequestTask = null;
        }
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }
    }

    /** Broadcasts a locally set pause. */
    public void publishPause(UUID uuid, PauseInfo info) {
        publish(pauseBody(uuid, info, null));
    }

    /** Broadcasts a local resume, stamped with {@code resumeAtMillis}. */
    public void publishResume(UUID uuid, long resumeAtMillis) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", "resume");
        body.put("from", serverId);
        body.put("uuid", uuid.toString());
        body.put("resumeAtMillis", resumeAtMillis);
        publish(body);
    }

    private Map<String, Object> pauseBody(UUID uuid, PauseInfo info, String to) {
        Map<String, Object> body = info.toMap();
        body.put("type", "pause");
        body.put("from", serverId);
        body.put("uuid", uuid.toString());
        if (to != null) body.put("to", to);
        return body;
    }

    private void publish(Map<String, Object> body) {
        try {
            // A failed publish is logged, not thrown; the local pause state is already updated.
            messaging.publishCustomMessage(CHANNEL, JsonCodec.toJson(body));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to publish pause-channel message", e);
        }
    }

    private void handle(String json) {
        Map<String, Object> msg;
        try {
            msg = JsonCodec.fromJsonMap(json);
        } catch (Exception e) {
            logger.warning("Malformed pause-channel message dropped: " + e.getMessage());
            return;
        }
        if (msg == null) return;
        String from = MapUtil.getString(msg, "from");
        // Self-origin: already applied locally.
        if (serverId.equals(from)) return;
        String to = MapUtil.getString(msg, "to");
        // Replies to another server's sync request.
        if (to != null && !serverId.equals(to)) return;

        try {
            String type = MapUtil.getString(msg, "type");
            if ("sync-request".equals(type)) {
                answerSyncRequest(from);
                return;
            }
            String uuidStr = MapUtil.getString(msg, "uuid");
            UUID uuid;
            try {
                uuid = UUID.fromString(String.valueOf(uuidStr));
            } catch (IllegalArgumentException bad) {
                uuid = null;
            }
            if (type == null || uuid == null) {
                logger.warning("Malformed pause-channel message from " + from + " dropped: missing type or bad uuid.");
                return;
            }
            switch (type) {
                case "pause" -> {
                    BiConsumer<UUID, PauseInfo> handler = remotePause;
                    if (handler == null) return;
                    handler.accept(uuid, PauseInfo.fromMap(msg));
                }
                case "resume" -> {
                    ObjLongConsumer<UUID> handler = remoteResume;
                    if (handler == null) return;
                    // A missing timestamp gives 0, which the receiver treats as an unconditional resume.
                    handler.accept(uuid, (long) MapUtil.getDouble(msg, "resumeAtMillis", 0));
                }
                default -> logger.warning("Unknown pause-channel message type '" + type + "' from "
                        + from + " — dropped.");
            }
        } catch (Exception e) {
            // Also catches handler failures, so message delivery keeps running.
            logger.log(Level.WARNING, "Failed to handle pause-channel message", e);
        }
    }

    /** Sends each local pause to the requesting server only. */
    private void answerSyncRequest(String requester) {
        Supplier<Map<UUID, PauseInfo>> supplier = snapshot;
        if (supplier == null || requester == null) return;
        for (Map.Entry<UUID, PauseInfo> e : new HashMap<>(supplier.get()).entrySet()) {
            publish(pauseBody(e.getKey(), e.getValue(), requester));
        }
    }
}
