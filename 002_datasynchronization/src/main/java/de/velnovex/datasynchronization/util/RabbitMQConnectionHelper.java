package de.velnovex.datasynchronization.util;

import com.rabbitmq.client.ConnectionFactory;

import de.velnovex.datasynchronization.config.ConfigManager;

/**
 * Builds the RabbitMQ {@link ConnectionFactory} from the {@code rabbitmq.*} settings, the
 * counterpart of {@link RedisConnectionFactory} for Redis.
 */
final class RabbitMQConnectionHelper {

    private RabbitMQConnectionHelper() {}

    /**
     * The timeout applies to connecting, the AMQP handshake and channel RPC replies. Automatic
     * recovery reconnects a dropped connection and its channels, retrying every reconnect delay.
     */
    static ConnectionFactory createFactory(ConfigManager config) {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.getRabbitHost());
        factory.setPort(config.getRabbitPort());
        factory.setUsername(config.getRabbitUsername());
        factory.setPassword(config.getRabbitPassword());
        factory.setVirtualHost(config.getRabbitVirtualHost());

        int timeoutMs = config.getRabbitTimeoutMs();
        factory.setConnectionTimeout(timeoutMs);
        factory.setHandshakeTimeout(timeoutMs);
        factory.setChannelRpcTimeout(timeoutMs);

        factory.setAutomaticRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(config.getRabbitReconnectDelayMs());
        return factory;
    }
}
