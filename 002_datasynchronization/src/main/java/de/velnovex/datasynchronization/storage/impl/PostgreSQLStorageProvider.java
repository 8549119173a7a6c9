/*
 * Builds the HikariCP pool configuration for PostgreSQL. It assembles a jdbc:postgresql URL from
 * the configured address and database, takes the username and password from config, and applies
 * the shared pool settings. It also reports the POSTGRESQL dialect to the base class.
 */
package de.velnovex.datasynchronization.storage.impl;

import com.zaxxer.hikari.HikariConfig;

import de.velnovex.datasynchronization.config.ConfigManager;

import java.util.logging.Logger;

public final class PostgreSQLStorageProvider extends SqlStorageProvider {

    public PostgreSQLStorageProvider(ConfigManager config, Logger logger) {
        super(config, logger);
    }

    @Override
    protected SqlSchema.Dialect dialect() {
        return SqlSchema.Dialect.POSTGRESQL;
    }

    @Override
    protected HikariConfig createHikariConfig() {
        String address = config.getDbAddress();
        // An address without a colon gets PostgreSQL's default port, so "dbhost" becomes
        // "dbhost:5432"; one that already contains a colon is used unchanged.
        if (!address.contains(":")) {
            address += ":5432";
        }

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("datasync-postgresql");
        hikariConfig.setDriverClassName("org.postgresql.Driver");
        hikariConfig.setJdbcUrl("jdbc:postgresql://" + address + "/" + config.getDbDatabase());
        hikariConfig.setUsername(config.getDbUsername());
        hikariConfig.setPassword(config.getDbPassword());
        applyPoolSettings(hikariConfig);
        return hikariConfig;
    }
}
