package de.velnovex.datasynchronization.storage.impl;

import com.zaxxer.hikari.HikariConfig;

import de.velnovex.datasynchronization.config.ConfigManager;

import java.io.File;
import java.util.logging.Logger;

/**
 * H2 flat-file storage. No database server: data lives in a {@code datasync}
 * file inside the plugin's data folder. Operates in MySQL-compatibility mode.
 */
public final class H2StorageProvider extends SqlStorageProvider {

    private final File dataFolder;

    public H2StorageProvider(ConfigManager config, Logger logger, File dataFolder) {
        super(config, logger);
        this.dataFolder = dataFolder;
    }

    @Override
    protected SqlSchema.Dialect dialect() {
        return SqlSchema.Dialect.H2;
    }

    @Override
    protected HikariConfig createHikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("datasync-h2");
        hikariConfig.setDriverClassName("org.h2.Driver");
        // The absolute path keeps the database file in the plugin's data folder, whatever the
        // server's working directory is. MODE=MySQL makes H2 accept MySQL-style SQL, which the
        // shared SQL layer emits for the H2 dialect.
        hikariConfig.setJdbcUrl("jdbc:h2:file:"
                + dataFolder.getAbsolutePath() + "/datasync"
                + ";MODE=MySQL");
        applyPoolSettings(hikariConfig);
        return hikariConfig;
    }
}
