package de.velnovex.datasynchronization.audit;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;
import de.velnovex.datasynchronization.util.JsonCodec;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cross-server distribution for {@link AuditLog} entries.
 *
 * <p>{@link AuditLog#record(AuditEntry)} stores entries locally and
 * publishes each one on a backend channel; incoming entries from other
 * servers are absorbed into the local log.
 *
 * <p><b>Channel:</b> {@code datasync:audit} on the backend messaging
 * service. If the backend returns {@link MessagingSubscription#NOOP}
 * for custom channels, audit propagation degrades to local-only – the
 * log itself still works, just not cluster-wide.
 *
 * <p><b>Wire format</b> (JSON, same codec as the rest of the messaging
 * layer):
 *
 * <pre>
 *   {
 *     "ts": 1715380800000,
 *     "uuid": "...",
 *     "name": "PlayerName",
 *     "action": "SAVE",
 *     "server": "lobby",
 *     "by": "PlayerName",
 *     "details": "optional"
 *   }
 * </pre>
 *
 * <p>This class is intentionally minimal: outgoing entries are
 * appended via {@link AuditLog#record} (single source of truth)
 * and published from there; incoming entries from other servers
 * are handed to the handler passed to {@link #start}. Trim and query
 * logic stays in the log itself.
 */
@Singleton
public final class AuditClusterSync {

    public static final String CHANNEL = "datasync:audit";

    private final MessagingService messaging;
    private final ConfigManager config;
    private final Logger logger;
    private final String serverId;

    /** Subscription handle; closed by {@link #stop()}. */
    private MessagingSubscription subscription;

    /** Receives entries from other servers; set in {@link #start}. */
    private java.util.function.Consumer<AuditEntry> remoteHandler;

    @Inject
    public AuditClusterSync(MessagingService messaging,
                            ConfigManager config,
                            JavaPlugin plugin) {
        this.messaging = messaging;
        this.config = config;
        this.logger = plugin.getLogger();
        String name = config.getServerName();
        // An empty or missing server name becomes "unknown". The echo filter in handle() compares
        // incoming entries against this value.
        this.serverId = (name == null || name.isEmpty()) ? "unknown" : name;
    }

    /**
     * Wire up the cluster subscription. Safe to call when the
     * backend doesn't support custom channels: the returned no-op
     * subscription tells us we're operating in single-server mode and
     * we log that explicitly.
     *
     * @param onRemoteEntry called for every entry published by another server
     */
    public void start(java.util.function.Consumer<AuditEntry> onRemoteEntry) {
        // The handler is set before subscribing, so a message that arrives right after
        // subscription is not dropped by the null check in handle().
        this.remoteHandler = onRemoteEntry;
        subscription = messaging.onCustomMessage(CHANNEL, this::handle);
        // This is an identity check against the shared NOOP sentinel. Any other returned
        // subscription is treated as a live channel.
        if (subscription == MessagingSubscription.NOOP) {
            logger.warning("Audit cluster sync disabled — messaging backend ("
                    + messaging.getClass().getSimpleName()
                    + ") does not support custom-channel broadcast. "
                    + "Audit entries will not propagate to other servers.");
        } else {
            logger.info("Audit cluster sync ready (server-id: " + serverId + ").");
        }
    }

    /** Closes the cluster subscription, if any. Idempotent. */
    public void stop() {
        if (subscription != null) {
            subscription.close();
            // Clearing the field keeps stop() idempotent and lets a later start() subscribe again.
            subscription = null;
        }
    }

    /**
     * Publish a locally-recorded entry so other servers absorb it.
     * Callers route this through {@link AuditLog#record} – local
     * record stays the source of truth.
     */
    public void publish(AuditEntry entry) {
        // The keys must match the ones read in handle(). A HashMap accepts the null name and null
        // details of an entry.
        Map<String, Object> body = new HashMap<>();
        body.put("ts", entry.getTimestamp());
        body.put("uuid", entry.getPlayerUuid());
        body.put("name", entry.getPlayerName());
        body.put("action", entry.getAction().name());
        body.put("server", entry.getServer());
        body.put("by", entry.getPerformedBy());
        body.put("details", entry.getDetails());
        try {
            // A failed publish is logged, not thrown. AuditLog.record has already stored the entry
            // locally by this point.
            messaging.publishCustomMessage(CHANNEL, JsonCodec.toJson(body));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to publish audit-channel message", e);
        }
    }

    private void handle(String json) {
        Map<String, Object> msg;
        try {
            msg = JsonCodec.fromJsonMap(json);
        } catch (Exception e) {
            logger.warning("Malformed audit-channel message dropped: " + e.getMessage());
            return;
        }
        // Messages that decode to null, or that arrive before start(), are dropped.
        if (msg == null || remoteHandler == null) return;

        // Skip our own entries – we already logged them locally and a
        // round-trip via cluster would create a duplicate.
        String entryServer = MapUtil.getString(msg, "server");
        // A missing "server" field never equals serverId, so the message is handled as remote and
        // stored with server "unknown".
        if (serverId.equals(entryServer)) return;

        try {
            // The timestamp is read as a double and cast. A missing value gives 0, and any
            // fraction is cut off. Millisecond values such as 1715380800000 are below 2^53, so
            // they convert exactly.
            long ts = (long) MapUtil.getDouble(msg, "ts", 0);
            String uuid = MapUtil.getString(msg, "uuid");
            String name = MapUtil.getString(msg, "name");
            String actionStr = MapUtil.getString(msg, "action");
            String by = MapUtil.getString(msg, "by");
            String details = MapUtil.getString(msg, "details");
            // Only uuid and action are required. The name, by and details fields may be missing.
            if (uuid == null || actionStr == null) return;

            AuditEntry.Action action;
            try {
                // valueOf needs the exact constant name that publish() writes with name().
                // Constants that this server lacks are logged and dropped.
                action = AuditEntry.Action.valueOf(actionStr);
            } catch (IllegalArgumentException unknown) {
                // Action we don't recognise: log and drop rather than crash.
                logger.warning("Unknown audit action '" + actionStr + "' from "
                        + entryServer + " — dropped.");
                return;
            }

            // Server and performer default to "unknown", so a stored entry never has a null value
            // in either field.
            remoteHandler.accept(new AuditEntry(
                    ts, uuid, name, action,
                    entryServer != null ? entryServer : "unknown",
                    by != null ? by : "unknown",
                    details));
        } catch (Exception e) {
            // This also catches exceptions thrown by remoteHandler, so a failing handler cannot
            // break message delivery.
            logger.log(Level.WARNING, "Failed to handle audit-channel message", e);
        }
    }
}
