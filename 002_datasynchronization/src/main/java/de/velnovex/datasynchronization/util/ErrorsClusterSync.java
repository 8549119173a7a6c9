package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cluster-wide forwarding of recently logged {@link java.util.logging.Level#SEVERE}
 * records. Errors piggyback on the messaging service's <em>custom channel
 * broadcast</em> via
 * {@link MessagingService#onCustomMessage(String, java.util.function.Consumer)}
 * on channel {@value #CHANNEL}.
 *
 * <p>If the active {@link MessagingService} does not implement custom-channel
 * broadcast, the feature is a graceful no-op — the class logs once and stays
 * inactive. Callers don't need to branch on the backend type themselves.
 */
@Singleton
public final class ErrorsClusterSync {

    public static final String CHANNEL = "datasync:errors";

    private final MessagingService messaging;
    private final RecentErrorsHandler errorsHandler;
    private final Logger logger;
    /** This server's identifier — used to filter out loopback echoes. */
    private final String serverId;

    private MessagingSubscription subscription;

    @Inject
    public ErrorsClusterSync(MessagingService messaging,
                             RecentErrorsHandler errorsHandler,
                             ConfigManager config,
                             JavaPlugin plugin) {
        this.messaging = messaging;
        this.errorsHandler = errorsHandler;
        this.logger = plugin.getLogger();
        String name = config.getServerName();
        // Servers whose names match, including two with no name (both become "unknown"), treat
        // each other's messages as loopback and drop them.
        this.serverId = (name == null || name.isEmpty()) ? "unknown" : name;
    }

    /** Subscribe to the channel and wire the handler's remote-publisher callback. */
    public void start() {
        subscription = messaging.onCustomMessage(CHANNEL, this::handle);
        // The NOOP sentinel is compared by identity. Any other subscription means the backend
        // accepted the channel.
        if (subscription == MessagingSubscription.NOOP) {
            logger.warning("Errors cluster sync disabled — messaging backend ("
                    + messaging.getClass().getSimpleName()
                    + ") does not support custom-channel broadcast. "
                    + "SEVERE log records will not propagate to other servers.");
            // Don't wire the publisher — leave recentErrors in local-only mode.
            return;
        }
        // The publisher is wired only after the subscription exists. Without broadcast support,
        // SEVERE records stay in the local buffer only.
        errorsHandler.setRemotePublisher(this::publish);
        logger.info("Errors cluster sync ready (SEVERE-only, server-id: " + serverId + ").");
    }

    /** Unsubscribe + clear the publisher callback. Idempotent. */
    public void stop() {
        // The publisher is cleared before unsubscribing, so SEVERE records logged during shutdown
        // are not broadcast. The null check makes repeated calls harmless.
        errorsHandler.setRemotePublisher(null);
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }
    }

    /** Marshals the record and broadcasts it on the channel. */
    public void publish(RecentErrorsHandler.Record record) {
        Map<String, Object> body = new HashMap<>();
        body.put("ts", record.timestampMillis());
        body.put("level", record.level());
        body.put("message", record.message());
        // Keep the record's originator id; fall back to this server's id.
        body.put("server", record.server() != null ? record.server() : serverId);
        try {
            messaging.publishCustomMessage(CHANNEL, JsonCodec.toJson(body));
        } catch (Exception e) {
            // This is logged at WARNING, not SEVERE. RecentErrorsHandler forwards only SEVERE
            // records, so a failed broadcast cannot trigger another broadcast through it.
            logger.log(java.util.logging.Level.WARNING, "Failed to publish errors-channel message", e);
        }
    }

    private void handle(String json) {
        Map<String, Object> msg;
        try {
            // A payload that does not parse is dropped with a warning. The exception never reaches
            // the messaging backend's listener thread.
            msg = JsonCodec.fromJsonMap(json);
        } catch (Exception e) {
            logger.warning("Malformed errors-channel message dropped: " + e.getMessage());
            return;
        }
        if (msg == null) return;
        // Loopback filter — drop messages this server published itself.
        String entryServer = MapUtil.getString(msg, "server");
        if (serverId.equals(entryServer)) return;

        try {
            // The timestamp is read as a double and cast, so any fractional part is truncated
            // toward zero.
            long ts = (long) MapUtil.getDouble(msg, "ts", 0.0);
            String level = MapUtil.getString(msg, "level");
            String message = MapUtil.getString(msg, "message");
            // Level and message are required. A missing server name is recorded as "unknown"
            // instead of rejecting the entry.
            if (level == null || message == null) return;
            errorsHandler.injectRemote(new RecentErrorsHandler.Record(
                    ts, level, message, entryServer != null ? entryServer : "unknown"));
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING, "Failed to handle errors-channel message", e);
        }
    }
}
