package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.config.ConfigManager;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Centralised construction of a {@link JedisPool} from the plugin's
 * {@link ConfigManager}:
 *
 * <pre>{@code
 * JedisPool pool = RedisConnectionFactory.createPool(configManager);
 * }</pre>
 */
public final class RedisConnectionFactory {

    private RedisConnectionFactory() {}

    /**
     * Builds a fully-configured pool — host, port, timeout, credentials,
     * and max-pool-size — from the running plugin's {@link ConfigManager}.
     * Picks {@code JedisPool(config, host, port, timeout)},
     * {@code JedisPool(config, host, port, timeout, password)}, or the
     * 6-arg ACL form depending on which items are configured.
     */
    public static JedisPool createPool(ConfigManager config) {
        String host = resolveHost(config);
        int port = resolvePort(config);

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // The configured maximum caps how many connections the pool opens at once.
        poolConfig.setMaxTotal(config.getRedisMaxPoolSize());

        String username = config.getRedisUsername();
        String password = config.getRedisPassword();
        int timeout = config.getRedisTimeoutMs();

        // A username takes precedence, and the password is passed with it unchanged. The
        // password-only form is used only when no username is set.
        if (username != null && !username.isEmpty()) {
            // Redis 6+ ACL form.
            return new JedisPool(poolConfig, host, port, timeout, username, password);
        }
        // Reached only without a username; with neither value set the pool connects
        // unauthenticated.
        if (password != null && !password.isEmpty()) {
            // Legacy single-password form.
            return new JedisPool(poolConfig, host, port, timeout, password);
        }
        return new JedisPool(poolConfig, host, port, timeout);
    }

    /**
     * A connection made with the pool's settings but outside its limit, for a blocking subscribe:
     * each subscription holds its connection for as long as it runs, so taking them from the pool
     * would leave none for publishing once max-pool-size subscriptions exist. Closing it
     * disconnects it.
     */
    public static Jedis subscriberConnection(JedisPool pool) throws Exception {
        return pool.getFactory().makeObject().getObject();
    }

    /** Exposed helper for callers that need just the host. */
    public static String resolveHost(ConfigManager config) {
        return parseAddress(config.getRedisAddress())[0];
    }

    /** Exposed helper for callers that need just the port. */
    public static int resolvePort(ConfigManager config) {
        // A non-numeric port throws NumberFormatException here, at pool creation.
        return Integer.parseInt(parseAddress(config.getRedisAddress())[1]);
    }

    /**
     * The address is split at the first colon only: "cache:6380" yields host "cache" and port
     * "6380". An address without a colon uses port 6379.
     */
    private static String[] parseAddress(String address) {
        if (address.contains(":")) {
            return address.split(":", 2);
        }
        return new String[]{address, "6379"};
    }
}
