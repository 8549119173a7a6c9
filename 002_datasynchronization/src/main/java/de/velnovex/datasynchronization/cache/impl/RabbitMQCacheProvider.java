/*
 * Replicates PlayerData cache writes between servers over a RabbitMQ fanout exchange, while all
 * reads are served from a private MemoryCacheProvider. init declares the exchange and a per-server
 * queue, then starts a consumer that passes each message to handleIncomingMessage, which decodes a
 * {uuid, data} JSON envelope and stores it locally. put writes locally and then publishes the same
 * envelope; invalidate and clear touch only the local cache and send nothing. init sets channel,
 * exchange and consumerTag, which publish and shutdown read, so puts made before init are not
 * published.
 */
package de.velnovex.datasynchronization.cache.impl;

import com.google.gson.Gson;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.MessageProperties;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.RabbitMQConnectionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Cache that synchronizes PlayerData across servers via a RabbitMQ fanout
 * exchange. Each server publishes cache updates to the exchange; every other
 * server consumes them into a local {@link MemoryCacheProvider}.
 * <p>
 * Update flow:
 * <ol>
 *   <li>{@link #put(UUID, PlayerData)} stores locally and publishes to RabbitMQ</li>
 *   <li>Other servers consume the message and update their local cache</li>
 *   <li>{@link #get(UUID)} always hits the local cache (no network round-trip)</li>
 * </ol>
 * <p>
 * Uses a single shared {@link Channel} for both publishing and consuming.
 */
public final class RabbitMQCacheProvider implements CacheProvider {

    private final ConfigManager config;
    private final Logger logger;
    private final Gson gson;

    private final MemoryCacheProvider localCache;
    private final RabbitMQConnectionManager connectionManager;

    private volatile Channel channel;
    private volatile String exchange;
    private volatile String consumerTag;

    /**
     * ttlMillis goes to the local MemoryCacheProvider, so entries from local puts and from
     * received messages both expire counted from when this server stores them.
     */
    public RabbitMQCacheProvider(ConfigManager config, Logger logger, long ttlMillis,
                                 RabbitMQConnectionManager connectionManager) {
        this.config = config;
        this.logger = logger;
        this.gson = JsonCodec.gson();
        this.localCache = new MemoryCacheProvider(ttlMillis);
        this.connectionManager = connectionManager;
    }

    @Override
    public void init() throws Exception {
        localCache.init();

        this.exchange = config.getRabbitExchange();

        this.channel = connectionManager.createChannel();

        // The exchange is a durable fanout, so every bound queue gets each message, including this
        // server's own queue; a server therefore also receives and re-stores its own updates.
        channel.exchangeDeclare(exchange, "fanout", true);

        String serverName = config.getServerName();
        String queueName = exchange + "." + serverName;
        // The queue is durable, not exclusive and not auto-deleted, so it and its binding outlive
        // this connection, and persistent messages published while the server is down wait in it.
        channel.queueDeclare(queueName, true, false, false, null);
        channel.queueBind(queueName, exchange, "");

        DeliverCallback deliverCallback = (consumerTag, delivery) -> {
            try {
                String json = new String(delivery.getBody(), StandardCharsets.UTF_8);
                handleIncomingMessage(json);
            } catch (Exception e) {
                logger.warning("Failed to process RabbitMQ cache message: " + e.getMessage());
            }
        };

        // autoAck is true, so a message counts as delivered once it is handed to this consumer;
        // one that fails in the callback is logged and not redelivered.
        this.consumerTag = channel.basicConsume(queueName, true, deliverCallback, consumerTag -> {
        });

        logger.info("RabbitMQ cache initialized (queue: " + queueName + ").");
    }

    private void handleIncomingMessage(String json) {
        Map<String, Object> envelope = JsonCodec.fromJsonMap(json, gson);
        if (envelope == null) {
            return;
        }

        String uuidStr = MapUtil.getString(envelope, "uuid");
        Map<String, Object> dataMap = MapUtil.getMap(envelope, "data");
        // Envelopes that fail to parse or lack either field are dropped without a log entry.
        if (uuidStr == null || dataMap == null) {
            return;
        }

        try {
            java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
            PlayerData data = PlayerData.fromMap(dataMap);
            localCache.put(uuid, data);
        } catch (Exception e) {
            logger.warning("Failed to deserialize RabbitMQ cache message: " + e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // The consumer is cancelled before the channel closes; the local cache is shut down in
        // every case, even when the channel is null or already closed.
        Channel ch = this.channel;
        if (ch != null && ch.isOpen()) {
            String tag = this.consumerTag;
            if (tag != null) {
                try {
                    ch.basicCancel(tag);
                } catch (IOException e) {
                    logger.warning("Error cancelling RabbitMQ cache consumer: " + e.getMessage());
                }
            }
            try {
                ch.close();
            } catch (Exception e) {
                logger.warning("Error closing RabbitMQ cache channel: " + e.getMessage());
            }
        }
        localCache.shutdown();
    }

    @Override
    public void put(UUID uuid, PlayerData data) {
        // The entry is stored locally first, so a skipped or failed publish still leaves this
        // server's cache updated.
        localCache.put(uuid, data);
        publish(uuid, data);
    }

    @Override
    public PlayerData get(UUID uuid) {
        return localCache.get(uuid);
    }

    @Override
    public void invalidate(UUID uuid) {
        localCache.invalidate(uuid);
    }

    @Override
    public void clear() {
        localCache.clear();
    }

    @Override
    public int size() {
        return localCache.size();
    }

    private void publish(UUID uuid, PlayerData data) {
        Channel ch = this.channel;
        // Publishing is skipped rather than retried when init has not run or the channel has
        // closed, and other servers then never see this update.
        if (ch == null || !ch.isOpen()) {
            logger.warning("RabbitMQ channel is not available, cache update not published.");
            return;
        }

        try {
            Map<String, Object> envelope = new HashMap<>();
            envelope.put("uuid", uuid.toString());
            envelope.put("data", data.toMap());

            byte[] body = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            // The routing key is empty, which fanout ignores; the persistent delivery mode lets
            // the message survive a broker restart in the durable queue.
            ch.basicPublish(exchange, "", MessageProperties.PERSISTENT_TEXT_PLAIN, body);
        } catch (IOException e) {
            logger.warning("Failed to publish cache update via RabbitMQ: " + e.getMessage());
        }
    }
}
