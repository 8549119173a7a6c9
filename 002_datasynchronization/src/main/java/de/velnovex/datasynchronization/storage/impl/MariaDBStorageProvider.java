package de.velnovex.datasynchronization.storage.impl;

import com.zaxxer.hikari.HikariConfig;

import de.velnovex.datasynchronization.config.ConfigManager;

import java.util.logging.Logger;

/**
 * MariaDB storage using the MariaDB JDBC driver. Uses the
 * {@code dbAddress}/{@code dbDatabase}/{@code dbUsername}/{@code dbPassword}
 * config fields; the port defaults to 3306 when the address has none.
 */
public final class MariaDBStorageProvider extends SqlStorageProvider {

    public MariaDBStorageProvider(ConfigManager config, Logger logger) {
        super(config, logger);
    }

    @Override
    protected SqlSchema.Dialect dialect() {
        return SqlSchema.Dialect.MARIADB;
    }

    @Override
    protected HikariConfig createHikariConfig() {
        String address = config.getDbAddress();
        // Any colon counts as an explicit port: "host" becomes "host:3306", while "host:3307" is
        // used unchanged. An address containing colons for any other reason never gets the default
        // port.
        if (!address.contains(":")) {
            address += ":3306";
        }

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("datasync-mariadb");
        hikariConfig.setDriverClassName("org.mariadb.jdbc.Driver");
        hikariConfig.setJdbcUrl("jdbc:mariadb://" + address + "/" + config.getDbDatabase());
        hikariConfig.setUsername(config.getDbUsername());
        hikariConfig.setPassword(config.getDbPassword());
        applyPoolSettings(hikariConfig);
        return hikariConfig;
    }
}
