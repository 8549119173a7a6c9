/*
 * Checks how other code reaches the public API and what the API reports.
 * DataSynchronizationProvider hands out the API only while a TestServer is running, and an API
 * reference kept past the server's close reports not ready and throws on use. A second test starts
 * a server with explicit config pairs and compares them with the SyncConfiguration,
 * SyncDataSettings and SyncMetrics values the API returns. Each test gets its own temporary
 * folder.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.exception.ApiNotAvailableException;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Getting the API and reading configuration and metrics through it. */
class ApiProviderTest {

    /**
     * JUnit creates a fresh folder for each test, and TestServer.start puts the server's files
     * there, so the two tests share no stored data.
     */
    @TempDir
    Path dir;

    @Test
    void apiIsOnlyAvailableWhileThePluginIsEnabled() throws Exception {
        // No server has started yet, so the provider has nothing to return and throws.
        assertThrows(ApiNotAvailableException.class, DataSynchronizationProvider::get);
        // A plugin object that is built directly but never enabled reports not ready and refuses
        // calls such as events.
        DataSynchronizationAPI notStarted = new DataSynchronization();
        assertFalse(notStarted.isReady());
        assertThrows(ApiNotAvailableException.class, notStarted::events);

        DataSynchronizationAPI api;
        // try-with-resources closes the server when the block ends, which is what the asserts
        // after the block depend on.
        try (TestServer ts = TestServer.start(dir)) {
            api = DataSynchronizationProvider.get();
            assertTrue(api.isReady());
            assertEquals("1.0.0", api.getAPIVersion());
            assertEquals(1, api.getAPIVersionMajor());
            assertEquals(0, api.getAPIVersionMinor());
            // No player has joined yet, so the cache is empty.
            assertEquals(0, api.getCacheSize());
        }
        // The API reference taken inside the block still exists here, but the provider, isReady
        // and getCacheSize all show that it is unusable once the server is closed.
        assertThrows(ApiNotAvailableException.class, DataSynchronizationProvider::get);
        assertFalse(api.isReady());
        assertThrows(ApiNotAvailableException.class, api::getCacheSize);
    }

    @Test
    void configurationAndMetricsReflectTheServer() throws Exception {
        // Keys and values alternate in pairs. Settings left out of the list, such as the h2
        // storage type, keep their defaults.
        try (TestServer ts = TestServer.start(dir,
                "server-name", "api-node", "cache.ttl-minutes", 12, "messaging-service", "none",
                "auto-push-updates", false, "data.pool-settings.maximum-pool-size", 13,
                "data.pool-settings.minimum-idle", 3, "data.pool-settings.maximum-lifetime", 600000,
                "data.pool-settings.connection-timeout", 4000, "data.table-prefix", "api_",
                "history.max-entries-per-player", 7, "auto-purge.inactive-days", 45,
                "auto-purge.check-interval-hours", 6, "kick-on-failed-sync.enabled", true,
                "skip-inventory-sync-in-creative", true, "sync-minutes", 5, "sync-modules.apimod", true,
                "sync-data.armor", false, "sync-data.air", false, "sync-data.bed-spawn", false)) {
            DataSynchronizationAPI api = ts.api();
            assertEquals(new SyncConfiguration("h2", "memory", 12, "none", false, "api-node", 13, 3,
                    600000L, 4000L, "api_", 7, false, 45, 6, true, true, 5, Set.of("apimod")), api.getConfiguration());
            assertEquals("api-node", api.getServerName());
            assertEquals("h2", api.getStorageType());
            // The record holds exactly three false flags, matching the three sync-data switches
            // turned off above.
            assertEquals(new SyncDataSettings(true, false, true, true, true, true, true, true, false, true, true, false),
                    api.getSyncDataSettings());

            // A join, a quit and a restored join cause at least one save and one load, so the
            // counters are checked with lower bounds and not exact numbers.
            ts.join("Mia");
            ts.quit("Mia");
            ts.joinRestored("Mia");
            SyncMetrics metrics = api.getMetrics();
            // The metrics string is the failure message, so a failed assert shows every counter.
            assertTrue(metrics.totalSaves() >= 1 && metrics.totalLoads() >= 1, metrics.toString());
            assertEquals(0, metrics.failedSaves() + metrics.failedLoads());
            assertTrue(metrics.uptimeMs() > 0 && !metrics.formattedUptime().isEmpty(), metrics.toString());
        }
    }
}
