/*
 * Covers start-up and shutdown, a translation reload and circuit-breaker auditing; each test
 * starts its own TestServer in a fresh temporary folder. The shutdown test restarts the server
 * while players are still online and rejoins them to prove their data was saved. The translation
 * test edits en.yml on disk and polls a console command for the new text. The breaker test drives
 * a MariaDB-backed server into failures with a held table lock and a renamed table. The helper
 * actions() reads the details of audit entries through the plug-in's AuditLog.
 */
package de.velnovex.datasynchronization.listener;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.audit.AuditLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start-up and shutdown, translation hot reload and the circuit-breaker audit. */
class LifecycleTest {

    @TempDir
    Path dir;

    /**
     * Looks at no more than 1000 entries and keeps the details of those with the given action.
     */
    static List<String> actions(TestServer ts, AuditEntry.Action action) {
        AuditLog audit = ((DataSynchronization) ts.api()).getAuditLog();
        return audit.queryAll(1000).stream().filter(entry -> entry.getAction() == action)
                .map(AuditEntry::getDetails).toList();
    }

    @Test
    void startupIsAuditedAndShutdownSavesEveryOnlinePlayer() throws Exception {
        TestServer ts = TestServer.start(dir);
        try {
            // The default storage is H2, and the STARTUP entry's details name it.
            assertTrue(actions(ts, AuditEntry.Action.STARTUP).stream().anyMatch(d -> d.contains("storage=h2")));
            ts.join("DownA");
            ts.join("DownB");
            ts.server.execute("give DownA DIAMOND 3");
            ts.server.execute("set DownB level 9");
            // The players are still online at the restart, so their items and level can only come
            // from the shutdown save. The variable is reassigned so that the finally block closes
            // the new server.
            ts = ts.restart();
            StandInPlayer a = ts.joinRestored("DownA");
            StandInPlayer b = ts.joinRestored("DownB");
            assertEquals(new ItemStack(Material.DIAMOND, 3), a.getInventory().getItem(0));
            assertEquals(9, b.getLevel());
        } finally {
            ts.close();
        }
    }

    @Test
    void editedTranslationFileIsReloadedWhileRunning() throws Exception {
        try (TestServer ts = TestServer.start(dir)) {
            ts.run("datasync view", "The view GUI can only be opened by a player.");
            Path en = ts.plugin.getDataFolder().toPath().resolve("translations/en.yml");
            // The replace has to match the quoted YAML value exactly; if it does not, the file is
            // unchanged and the await times out.
            Files.writeString(en, Files.readString(en).replace("'The view GUI can only be opened by a player.'",
                    "'Only players open the view.'"));
            // The reload happens while the server is running, so the command is reissued on each
            // poll until the new text appears.
            TestServer.await("reloaded text", () -> {
                int mark = ts.server.consoleMessages().size();
                ts.server.execute("datasync view");
                List<String> lines = ts.server.consoleMessages();
                return lines.subList(mark, lines.size()).stream().anyMatch(l -> l.contains("Only players open the view."));
            });
        }
    }

    /**
     * Five operations fail (history table renamed away) while a sixth, started earlier, waits on a
     * table lock; the breaker opens, and closes when the sixth then succeeds.
     */
    @Test
    void circuitBreakerOpeningAndClosingIsAudited() throws Exception {
        String url = "jdbc:mariadb://127.0.0.1:3306/datasync";
        // Two sessions are needed: LOCK TABLES belongs to the session that takes it, and the
        // rename must run from a different session.
        try (Connection lock = DriverManager.getConnection(url, "datasync", "datasync");
             Connection admin = DriverManager.getConnection(url, "datasync", "datasync");
             Statement locker = lock.createStatement();
             Statement ddl = admin.createStatement()) {
            // Removes tables that earlier runs may have left under the cb_ prefix.
            ddl.execute("DROP TABLE IF EXISTS cb_player_data, cb_player_history, cb_history_off");
            try (TestServer ts = TestServer.start(dir, "storage-method", "mariadb", "data.address", "127.0.0.1:3306",
                    "data.database", "datasync", "data.username", "datasync", "data.password", "datasync",
                    "data.table-prefix", "cb_")) {
                // The write lock blocks other sessions on cb_player_data, so the read started next
                // hangs until the unlock. That read is the sixth operation, and it was started
                // before any failure.
                locker.execute("LOCK TABLES cb_player_data WRITE");
                CompletableFuture<?> waiting = ts.api().getPlayerData(UUID.randomUUID());
                ddl.execute("RENAME TABLE cb_player_history TO cb_history_off");
                // The history table is gone, so these five reads fail; their futures are not kept.
                IntStream.range(0, 5).forEach(i -> ts.api().getPlayerHistory(UUID.randomUUID(), 10));
                TestServer.await("breaker open", () -> actions(ts, AuditEntry.Action.BREAKER_STATE).contains("open"));
                // The breaker has not closed yet because the locked read is still waiting.
                assertFalse(actions(ts, AuditEntry.Action.BREAKER_STATE).contains("closed"));

                // The table is restored before the unlock so that the waiting read and every later
                // operation can succeed.
                ddl.execute("RENAME TABLE cb_history_off TO cb_player_history");
                locker.execute("UNLOCK TABLES");
                waiting.join();
                TestServer.await("breaker closed", () -> actions(ts, AuditEntry.Action.BREAKER_STATE).contains("closed"));
                // A new read completes once the breaker has closed.
                ts.api().getPlayerData(UUID.randomUUID()).join();
            } finally {
                // Unlocking again in finally releases the lock even when the test fails before the
                // unlock above.
                locker.execute("UNLOCK TABLES");
                ddl.execute("DROP TABLE IF EXISTS cb_player_data, cb_player_history, cb_history_off");
            }
        }
    }
}
