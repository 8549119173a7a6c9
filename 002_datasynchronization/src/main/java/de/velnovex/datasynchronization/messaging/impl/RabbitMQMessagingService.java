package de.velnovex.datasynchronization.messaging.impl;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.MessageProperties;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;
import de.velnovex.datasynchronization.util.RabbitMQConnectionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * RabbitMQ messaging via fanout exchange, using a channel created by
 * {@link RabbitMQConnectionManager}.
 *
 * <p>The messaging channel ref is volatile — if it ever closes, all subsequent publishes
 * are dropped until {@link #shutdown()} + {@link #init()} recycle the channel.
 * {@link #warnChannelClosed(String)} surfaces that state via a rate-limited WARNING so a
 * prolonged outage shows up in logs.
 */
public final class RabbitMQMessagingService implements MessagingService {

    /** Suppress repeat "channel closed" warnings within this window. */
    private static final long CLOSED_WARN_THROTTLE_MS = 60_000L;

    private final ConfigManager config;
    private final Logger logger;
    private final RabbitMQConnectionManager connectionManager;
    // Per-topic RabbitMQ consumer tags (custom topics only). CopyOnWriteArrayList
    // mirrors `handlers` so cancel/iterate are safe against concurrent subscribe.
    private final List<String> customConsumerTags = new CopyOnWriteArrayList<>();
    private volatile Channel channel;
    private String exchange;

    private final CopyOnWriteArrayList<Consumer<UUID>> handlers = new CopyOnWriteArrayList<>();
    /** Last WARN timestamp for "channel closed" — throttles repeat warnings during a long outage. */
    private final AtomicLong lastClosedWarnMs = new AtomicLong();

    public RabbitMQMessagingService(ConfigManager config, Logger logger, RabbitMQConnectionManager connectionManager) {
        this.config = config;
        this.logger = logger;
        this.connectionManager = connectionManager;
    }


    @Override
    public void init() throws Exception {
        // Separate exchange namespace for messaging
        this.exchange = config.getRabbitExchange() + ".messaging";

        this.channel = connectionManager.createChannel();
        // Durable fanout exchange: every bound queue gets a copy of each message, and the exchange
        // survives broker restarts.
        channel.exchangeDeclare(exchange, "fanout", true);

        // Use a unique queue per server so each node receives all messages
        String queueName = exchange + "." + config.getServerName();
        channel.queueDeclare(queueName, true, false, false, null);
        channel.queueBind(queueName, exchange, "");

        // Malformed bodies are dropped; a failing handler is logged and the remaining handlers
        // still run.
        DeliverCallback deliverCallback = (consumerTag, delivery) -> {
            UUID uuid;
            try {
                String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                uuid = UUID.fromString(message);
            } catch (Exception e) {
                logger.warning("Discarded malformed RabbitMQ sync message: " + e.getMessage());
                return;
            }
            for (Consumer<UUID> h : handlers) {
                try {
                    h.accept(uuid);
                } catch (Exception hx) {
                    logger.warning("Sync update handler failed: " + hx.getMessage());
                }
            }
        };

        // Auto-ack is on: a message counts as delivered once handed over, so one a handler failed
        // on is not redelivered.
        channel.basicConsume(queueName, true, deliverCallback, consumerTag -> {
        });
        logger.fine("RabbitMQ messaging service initialized (queue: " + queueName + ").");
    }

    @Override
    public void shutdown() {
        // Only close the channel we opened,
        // and cancel any custom-topic consumers we registered on it.
        Channel ch = channel;
        // The channel field is kept after closing; it then reports closed, so publishes warn and
        // drop until init opens a new channel.
        if (ch != null && ch.isOpen()) {
            for (String tag : customConsumerTags) {
                try { ch.basicCancel(tag); } catch (IOException e) {
                    logger.warning("Error cancelling RabbitMQ consumer " + tag + ": " + e.getMessage());
                }
            }
            // Cleared so a later shutdown does not cancel stale tags, and so handles returned by
            // onCustomMessage find nothing to remove and skip their cancel.
            customConsumerTags.clear();
            try {
                ch.close();
            } catch (Exception e) {
                logger.warning("Error closing RabbitMQ messaging channel: " + e.getMessage());
            }
        }
    }

    @Override
    public void publishUpdate(UUID uuid) {
        Channel ch = channel;
        if (ch == null || !ch.isOpen()) {
            warnChannelClosed("publishUpdate");
            return;
        }
        try {
            ch.basicPublish(exchange, "", MessageProperties.PERSISTENT_TEXT_PLAIN,
                    uuid.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Failed to publish messaging update via RabbitMQ: " + e.getMessage());
        }
    }

    /**
     * Rate-limited WARN — a closed channel fails every publish, so logging
     * each failure floods the console during an outage. The first failure in the
     * throttle window emits; the rest stay silent until the window elapses.
     */
    private void warnChannelClosed(String op) {
        long now = System.currentTimeMillis();
        long last = lastClosedWarnMs.get();
        // The timestamp starts at 0, so the first call always logs. Example: a warning at t=10,000
        // suppresses calls until t=70,000.
        if (now - last < CLOSED_WARN_THROTTLE_MS) {
            return;
        }
        // Among concurrent callers that pass the window check, only the one whose compare-and-set
        // wins logs.
        if (lastClosedWarnMs.compareAndSet(last, now)) {
            logger.warning("RabbitMQ messaging channel is closed — " + op + " dropped. " +
                    "Broker connectivity lost; run /datasync reload to re-init after the broker is back.");
        }
    }

    @Override
    public Runnable addUpdateHandler(Consumer<UUID> handler) {
        handlers.add(handler);
        return () -> handlers.remove(handler);
    }

    @Override
    public boolean isHealthy() {
        Channel ch = channel;
        return ch != null && ch.isOpen();
    }

    // ── Custom messaging channels ───────────────────────────────────────────

    @Override
    public void publishCustomMessage(String customChannel, String data) {
        Channel ch = channel;
        if (ch == null || !ch.isOpen()) {
            warnChannelClosed("publishCustomMessage(" + customChannel + ")");
            return;
        }
        // Each custom channel gets its own exchange: with a configured exchange X, channel "chat"
        // becomes "X.messaging.custom.chat".
        String customExchange = exchange + ".custom." + customChannel;
        try {
            // Idempotent declaration so the exchange exists before publishing.
            ch.exchangeDeclare(customExchange, "fanout", true);
            ch.basicPublish(customExchange, "", MessageProperties.PERSISTENT_TEXT_PLAIN,
                    data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Failed to publish custom message on '" + customChannel + "': " + e.getMessage());
        }
    }

    @Override
    public MessagingSubscription onCustomMessage(String customChannel, Consumer<String> listener) {
        Channel ch = channel;
        if (ch == null || !ch.isOpen()) {
            // No channel means no subscription; the listener is not attached later when the
            // channel reopens.
            return MessagingSubscription.NOOP;
        }
        String customExchange = exchange + ".custom." + customChannel;
        try {
            ch.exchangeDeclare(customExchange, "fanout", true);

            // Per-server queue — every server gets its own copy of each message
            // (fanout semantics), matching the main sync queue pattern.
            String queueName = customExchange + "." + config.getServerName();
            ch.queueDeclare(queueName, true, false, false, null);
            ch.queueBind(queueName, customExchange, "");

            DeliverCallback deliverCallback = (consumerTag, delivery) -> {
                try {
                    String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                    listener.accept(message);
                } catch (Exception e) {
                    logger.warning("Failed to handle custom message on '" + customChannel + "': " + e.getMessage());
                }
            };
            String consumerTag = ch.basicConsume(queueName, true, deliverCallback, tag -> {});
            customConsumerTags.add(consumerTag);

            return () -> {
                // remove returns true only once, so repeated closes, or a close after shutdown
                // cleared the tags, never cancel twice.
                if (customConsumerTags.remove(consumerTag)) {
                    Channel current = channel;
                    if (current != null && current.isOpen()) {
                        try { current.basicCancel(consumerTag); } catch (IOException ignored) {}
                    }
                }
            };
        } catch (IOException e) {
            logger.warning("Failed to set up custom message listener for '" + customChannel + "': " + e.getMessage());
            return MessagingSubscription.NOOP;
        }
    }
}
