package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cluster-wide fan-out for watch events. The per-server {@link WatchRegistry}
 * only observes local sync events; this bridge uses the messaging service's
 * custom-channel transport to publish/subscribe a small JSON envelope across all servers.
 *
 * <p>Channel: {@value #CHANNEL}. Payload:
 * <pre>
 * { "from":"srv-id", "uuid":"&lt;target-uuid&gt;", "tag":"SAVED", "name":"Alice", "detail":"cause=PERIODIC_FLUSH" }
 * </pre>
 *
 * <p>On the receiving end the message is handed to the {@link RemoteHandler} together
 * with the originating server id; messages sent by this server itself are ignored.
 */
@Singleton
public final class WatchClusterSync {

    /** Custom-channel name. */
    public static final String CHANNEL = "datasync:watch";

    /** Callback for watch events received from other servers. */
    public interface RemoteHandler {
        /**
         * Called when another server published a watch-relevant event. {@code tag} is
         * a styled MiniMessage string; {@code detail} is the human-readable suffix (cause).
         */
        void onRemoteEvent(UUID uuid, String tag, String playerName, String detail, String fromServer);
    }

    private final MessagingService messaging;
    private final Logger logger;
    private final String serverId;

    private MessagingSubscription subscription;
    private RemoteHandler remoteHandler;

    @Inject
    public WatchClusterSync(MessagingService messaging, ConfigManager config, JavaPlugin plugin) {
        this.messaging = messaging;
        this.logger = plugin.getLogger();
        String id = config.getServerName();
        // A null or empty server name falls back to "unknown". Two unnamed servers then share this
        // id, and each drops the other's messages as self-origin in handle.
        this.serverId = (id == null || id.isEmpty()) ? "unknown" : id;
    }

    /** Begin listening for remote watch-relevant events. */
    public void start(RemoteHandler handler) {
        // The handler is stored before subscribing. Otherwise messages arriving right after
        // subscription would be dropped by the null check in handle.
        this.remoteHandler = handler;
        this.subscription = messaging.onCustomMessage(CHANNEL, this::handle);
        // This is an identity check against the NOOP sentinel. A backend without custom channels
        // still returns normally, so the warning is the only sign that events stay local.
        if (subscription == MessagingSubscription.NOOP) {
            logger.warning("Watch cluster sync disabled — messaging backend ("
                    + messaging.getClass().getSimpleName()
                    + ") does not support custom-channel broadcast. Watch events will not propagate to other servers.");
        } else {
            logger.info("Watch cluster sync ready (server-id: " + serverId + ").");
        }
    }

    public void stop() {
        // Calling stop twice, or before start, does nothing.
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }
    }

    /** Broadcast a watch-relevant event to peers. */
    public void publish(UUID uuid, String tag, String playerName, String detail) {
        Map<String, Object> body = new HashMap<>();
        body.put("from", serverId);
        body.put("uuid", uuid.toString());
        body.put("tag", tag);
        body.put("name", playerName);
        body.put("detail", detail);
        try {
            // Failures are logged, not thrown, so the local event listener that calls publish
            // keeps running.
            messaging.publishCustomMessage(CHANNEL, JsonCodec.toJson(body));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to publish watch-channel message", e);
        }
    }

    private void handle(String json) {
        Map<String, Object> msg;
        try {
            msg = JsonCodec.fromJsonMap(json);
        } catch (Exception e) {
            logger.warning("Malformed watch-channel message dropped: " + e.getMessage());
            return;
        }
        // Unparseable-to-null messages and messages received before start are ignored silently.
        if (msg == null || remoteHandler == null) return;
        String from = MapUtil.getString(msg, "from");
        // serverId is never null. A message without "from" is therefore not treated as self-origin
        // and is forwarded with a null fromServer.
        if (serverId.equals(from)) return; // self-origin — already handled locally by WatchRegistry
        try {
            String uuidStr = MapUtil.getString(msg, "uuid");
            String tag = MapUtil.getString(msg, "tag");
            // uuid and tag are required. name and detail may be null and are passed through as
            // null.
            if (uuidStr == null || tag == null) return;
            UUID uuid;
            try { uuid = UUID.fromString(uuidStr); }
            catch (IllegalArgumentException ignored) { return; }
            String name = MapUtil.getString(msg, "name");
            String detail = MapUtil.getString(msg, "detail");
            remoteHandler.onRemoteEvent(uuid, tag, name, detail, from);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to handle watch-channel message", e);
        }
    }
}
