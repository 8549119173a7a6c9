/*
 * Configures Guice for the plugin. Objects created at startup, namely the plugin, core, config
 * manager, messenger and chat prompter, are bound as fixed instances. Backend services are built
 * by singleton @Provides methods, each choosing an implementation from config strings. A shared
 * JedisPool and a shared RabbitMQ connection manager are created only when the cache or messaging
 * type names them, and may be null. The cache, messaging and session-ownership providers take both
 * and fall back to in-memory or no-op variants when theirs is missing. Storage always comes back
 * wrapped in ResilientStorageProvider.
 */
package de.velnovex.datasynchronization.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.cache.impl.MemoryCacheProvider;
import de.velnovex.datasynchronization.cache.impl.NoOpCacheProvider;
import de.velnovex.datasynchronization.cache.impl.RabbitMQCacheProvider;
import de.velnovex.datasynchronization.cache.impl.RedisCacheProvider;
import de.velnovex.datasynchronization.cache.impl.TieredCacheProvider;
import de.velnovex.datasynchronization.command.CommandTunables;
import de.velnovex.datasynchronization.command.ConfirmationTokens;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.chat.ChatPrompter;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.messaging.impl.NoOpMessagingService;
import de.velnovex.datasynchronization.messaging.impl.PluginMessageMessagingService;
import de.velnovex.datasynchronization.messaging.impl.RabbitMQMessagingService;
import de.velnovex.datasynchronization.messaging.impl.RedisMessagingService;
import de.velnovex.datasynchronization.pipeline.AsyncPipeline;
import de.velnovex.datasynchronization.session.SessionOwnershipService;
import de.velnovex.datasynchronization.session.impl.NoOpSessionOwnershipService;
import de.velnovex.datasynchronization.session.impl.RabbitMQSessionOwnershipService;
import de.velnovex.datasynchronization.session.impl.RedisSessionOwnershipService;
import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.storage.impl.H2StorageProvider;
import de.velnovex.datasynchronization.storage.impl.MariaDBStorageProvider;
import de.velnovex.datasynchronization.storage.impl.MongoDBStorageProvider;
import de.velnovex.datasynchronization.storage.impl.PostgreSQLStorageProvider;
import de.velnovex.datasynchronization.storage.impl.ResilientStorageProvider;
import de.velnovex.datasynchronization.storage.impl.ShardedMongoStorageProvider;
import de.velnovex.datasynchronization.storage.impl.ShardedSqlStorageProvider;
import de.velnovex.datasynchronization.storage.impl.SqlSchema;
import de.velnovex.datasynchronization.util.MetricsCollector;
import de.velnovex.datasynchronization.util.RabbitMQConnectionManager;
import de.velnovex.datasynchronization.util.RedisConnectionFactory;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

import redis.clients.jedis.JedisPool;

/**
 * Guice DI module that wires all plugin components as singletons.
 */
public final class DataSyncModule extends AbstractModule {

    private final JavaPlugin plugin;
    private final DataSynchronization dataSync;
    private final ConfigManager configManager;
    private final Messenger messenger;
    private final ChatPrompter chatPrompter;
    private final Logger logger;

    public DataSyncModule(JavaPlugin plugin, DataSynchronization dataSync,
                          ConfigManager configManager, Messenger messenger,
                          ChatPrompter chatPrompter) {
        this.plugin = plugin;
        this.dataSync = dataSync;
        this.configManager = configManager;
        this.messenger = messenger;
        this.chatPrompter = chatPrompter;
        // Taken once from the plugin so that every provider below logs through the plugin's
        // logger.
        this.logger = plugin.getLogger();
    }

    @Override
    protected void configure() {
        bind(JavaPlugin.class).toInstance(plugin);
        bind(DataSynchronization.class).toInstance(dataSync);
        bind(ConfigManager.class).toInstance(configManager);
        bind(Messenger.class).toInstance(messenger);
        bind(ChatPrompter.class).toInstance(chatPrompter);
        // Both tunables and the confirmation tokens are built here from
        // CommandTunables.defaults(), not from the config.
        bind(CommandTunables.class).toInstance(CommandTunables.defaults());
        // The token TTL comes from its own defaults() call rather than from the instance bound on
        // the previous line, so the two agree only while both use the defaults.
        bind(ConfirmationTokens.class).toInstance(
                new ConfirmationTokens(CommandTunables.defaults().confirmTtl()));
    }

    @Provides
    @Singleton
    StorageProvider provideStorageProvider(ConfigManager config, MetricsCollector metrics) {
        ShardConfig shards = config.getShardConfig();
        StorageProvider raw;

        // With sharding on, the storage method selects the sharded variant of the same backend:
        // the three SQL backends share ShardedSqlStorageProvider with different dialects, and
        // mongodb gets its own sharded provider.
        if (shards.enabled()) {
            // Sharding spreads the configured backend across multiple shards.
            raw = switch (config.getStorageMethod()) {
                case "mariadb" -> new ShardedSqlStorageProvider(config, logger, SqlSchema.Dialect.MARIADB, shards);
                case "postgresql" -> new ShardedSqlStorageProvider(config, logger, SqlSchema.Dialect.POSTGRESQL, shards);
                case "mongodb" -> new ShardedMongoStorageProvider(config, logger, shards);
                // Any other storage method, including an unknown one, runs sharded SQL with the H2
                // dialect, in line with the unsharded default below.
                default -> new ShardedSqlStorageProvider(config, logger, SqlSchema.Dialect.H2, shards);
            };
            // Logs the shard count together with the raw storage-method string, so an unknown
            // value shows up here even though H2 was chosen.
            logger.info("Sharding enabled: " + shards.shardCount() + " shard(s) for "
                    + config.getStorageMethod() + ".");
        } else {
            raw = switch (config.getStorageMethod()) {
                case "mariadb" -> new MariaDBStorageProvider(config, logger);
                case "postgresql" -> new PostgreSQLStorageProvider(config, logger);
                case "mongodb" -> new MongoDBStorageProvider(config, logger);
                // Any value other than mariadb, postgresql or mongodb selects H2 with no warning;
                // only this provider is given the plugin's data folder.
                default -> new H2StorageProvider(config, logger, plugin.getDataFolder());
            };
        }
        // Both branches end here, so anything injecting StorageProvider receives the resilient
        // wrapper with the chosen backend and the metrics collector inside.
        return new ResilientStorageProvider(raw, logger, metrics);
    }

    /*
     * Single shared JedisPool, reused by the cache, messaging and session
     * ownership services. Null when no Redis-backed component is configured.
     */
    @Provides
    @Singleton
    @Nullable
    JedisPool provideJedisPool(ConfigManager config) {
        // A pool is needed for a redis cache, for redis messaging, or for a tiered cache, whose
        // second tier is Redis. Messaging set to auto with a redis cache is already covered by the
        // cache check.
        boolean needsRedis = "redis".equals(config.getCacheType())
                || "redis".equals(config.getMessagingService())
                || "tiered".equals(config.getCacheType());
        // Returning null is allowed because the method and every parameter that receives it are
        // marked @Nullable.
        if (!needsRedis) return null;
        logger.info("Creating shared Redis connection pool ("
                + RedisConnectionFactory.resolveHost(config) + ":"
                + RedisConnectionFactory.resolvePort(config) + ").");
        // Being a singleton, this pool is built once and handed to every consumer: cache,
        // messaging and session ownership.
        return RedisConnectionFactory.createPool(config);
    }

    /*
     * Single shared RabbitMQ connection, reused by the cache, messaging and
     * session ownership services. Null when not configured or when the
     * connection cannot be created.
     */
    @Provides
    @Singleton
    @Nullable
    RabbitMQConnectionManager provideRabbitMQConnectionManager(ConfigManager config) {
        // There is no tiered case here: only a rabbitmq cache or rabbitmq messaging asks for the
        // connection.
        boolean needsRabbit = "rabbitmq".equals(config.getCacheType())
                || "rabbitmq".equals(config.getMessagingService());
        if (!needsRabbit) return null;
        try {
            return new RabbitMQConnectionManager(config, logger);
        } catch (Exception e) {
            logger.severe("Failed to create shared RabbitMQ connection: " + e.getMessage());
            return null;
        }
    }

    @Provides
    @Singleton
    CacheProvider provideCacheProvider(ConfigManager config, @Nullable JedisPool jedisPool,
                                        @Nullable RabbitMQConnectionManager rabbitManager) {
        // Minutes converted to milliseconds, e.g. 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms;
        // every cache implementation below except the no-op one receives this value.
        long ttlMillis = config.getCacheTtlMinutes() * 60 * 1000L;
        return switch (config.getCacheType()) {
            // provideJedisPool builds a pool whenever the cache type is redis, so this branch
            // receives the shared pool.
            case "redis" -> new RedisCacheProvider(jedisPool, logger, ttlMillis);
            // rabbitManager is null here if creating the connection failed in
            // provideRabbitMQConnectionManager.
            case "rabbitmq" -> new RabbitMQCacheProvider(config, logger, ttlMillis, rabbitManager);
            case "tiered" -> {
                // Without a pool the tiered setting drops to a single in-memory tier and logs a
                // warning rather than failing.
                if (jedisPool == null) {
                    logger.warning("cache.type=tiered requires Redis (cache.type or messaging-service"
                            + " set to redis to spin up the shared pool). Falling back to memory-only cache.");
                    yield new MemoryCacheProvider(ttlMillis);
                }
                // A memory tier and a Redis tier, both built with the same TTL and the Redis tier
                // on the shared pool.
                yield new TieredCacheProvider(
                        new MemoryCacheProvider(ttlMillis),
                        new RedisCacheProvider(jedisPool, logger, ttlMillis)
                );
            }
            // Only the exact string none disables caching; any other unrecognized value falls to
            // the memory cache on the next line.
            case "none" -> new NoOpCacheProvider();
            default -> new MemoryCacheProvider(ttlMillis);
        };
    }

    @Provides
    @Singleton
    MessagingService provideMessagingService(ConfigManager config, @Nullable JedisPool jedisPool,
                                              @Nullable RabbitMQConnectionManager rabbitManager) {
        String type = config.getMessagingService();
        // auto follows the cache type only for redis and rabbitmq. For example, a tiered cache
        // with auto messaging resolves to none and gets NoOpMessagingService, even though a Redis
        // pool exists.
        if ("auto".equals(type)) {
            // "auto" picks the transport matching the cache type, if any.
            String cacheType = config.getCacheType();
            if ("redis".equals(cacheType)) {
                type = "redis";
            } else if ("rabbitmq".equals(cacheType)) {
                type = "rabbitmq";
            } else {
                type = "none";
            }
        }
        return switch (type) {
            // The pool is present here, since both explicit redis messaging and auto resolved from
            // a redis cache trigger its creation.
            case "redis" -> new RedisMessagingService(jedisPool, config, logger);
            case "rabbitmq" -> new RabbitMQMessagingService(config, logger, rabbitManager);
            // Plugin messaging needs neither shared connection and works through the plugin
            // instance alone.
            case "pluginmsg" -> new PluginMessageMessagingService(plugin, logger);
            // Covers none, the resolved auto fallback, and any unrecognized string.
            default -> new NoOpMessagingService();
        };
    }

    @Provides
    @Singleton
    SessionOwnershipService provideSessionOwnershipService(ConfigManager config,
                                                           @Nullable JedisPool jedisPool,
                                                           @Nullable RabbitMQConnectionManager rabbitManager) {
        // TTL and heartbeat interval are passed to whichever implementation is chosen, the no-op
        // one included.
        long ttl = config.getSessionTtlMillis();
        long hb = config.getSessionHeartbeatMillis();
        String cacheType = config.getCacheType();
        String messagingType = config.getMessagingService();
        // Redis takes precedence when both Redis and RabbitMQ are named. The raw messaging string
        // is tested, so a tiered cache with auto messaging matches neither branch and ends with
        // the no-op service despite its pool.
        if (("redis".equals(cacheType) || "redis".equals(messagingType)) && jedisPool != null) {
            return new RedisSessionOwnershipService(jedisPool, logger, ttl, hb, config.getServerName());
        }
        // A RabbitMQ setting whose connection failed, leaving rabbitManager null, skips this
        // branch and also falls through to the no-op service.
        if (("rabbitmq".equals(cacheType) || "rabbitmq".equals(messagingType)) && rabbitManager != null) {
            return new RabbitMQSessionOwnershipService(
                    config, logger, rabbitManager, ttl, hb);
        }
        // No shared broker available: fall back to the no-op service.
        return new NoOpSessionOwnershipService(ttl, hb);
    }

    @Provides
    @Singleton
    AsyncPipeline provideAsyncPipeline(ConfigManager config) {
        // Worker count and maximum queue depth both come straight from the config; the pipeline is
        // built once as a singleton.
        return new AsyncPipeline(logger, config.getPipelineWorkers(), config.getPipelineMaxQueueDepth());
    }
}
