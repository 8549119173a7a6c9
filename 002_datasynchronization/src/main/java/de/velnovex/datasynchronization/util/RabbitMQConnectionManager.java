package de.velnovex.datasynchronization.util;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import de.velnovex.datasynchronization.config.ConfigManager;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Shared RabbitMQ connection manager for multiple publishers.
 */
public final class RabbitMQConnectionManager {

    private final Logger logger;
    /**
     * volatile so that shutdown's null assignment is seen by threads calling createChannel or
     * isOpen.
     */
    private volatile Connection connection;

    public RabbitMQConnectionManager(ConfigManager config, Logger logger) throws IOException, TimeoutException {
        this.logger = logger;
        // The connection opens in the constructor, so a connection failure propagates and no
        // manager exists without one.
        this.connection = RabbitMQConnectionHelper.createFactory(config).newConnection("DataSync-Shared");
        logger.info("Shared RabbitMQ connection established.");
    }

    /**
     * Creates a new channel on the shared connection.
     * Each thread should create its own channel.
     *
     * @return a new Channel instance
     * @throws IOException if the connection is closed or channel creation fails
     */
    public Channel createChannel() throws IOException {
        // The field is read once so the open check and createChannel use the same connection even
        // if shutdown runs concurrently.
        Connection conn = connection;
        if (conn == null || !conn.isOpen()) {
            throw new IOException("Shared RabbitMQ connection is closed");
        }
        return conn.createChannel();
    }

    /**
     * Checks if the shared connection is open.
     *
     * @return true if the connection is open
     */
    public boolean isOpen() {
        Connection conn = connection;
        return conn != null && conn.isOpen();
    }

    /**
     * Closes the shared connection and releases all resources.
     */
    public void shutdown() {
        Connection conn = connection;
        if (conn != null && conn.isOpen()) {
            try {
                conn.close();
            } catch (IOException e) {
                logger.warning("Error closing shared RabbitMQ connection: " + e.getMessage());
            }
        }
        // This is cleared even when the connection was already closed. Later createChannel calls
        // throw, and calling shutdown again does nothing.
        connection = null;
    }
}
