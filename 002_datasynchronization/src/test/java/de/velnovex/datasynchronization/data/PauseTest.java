/*
 * Tests pause and resume on one server shared by the class: a paused player's quit stores nothing,
 * a timed pause ends by itself, and a pause survives a restart. The restart test replaces ts with
 * the restarted server, so tests run after it and stop() use that one.
 */
package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.TestServer;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /datasync pause and resume: a paused player's data is neither loaded nor saved. */
class PauseTest {

    @TempDir
    static Path dir;
    /**
     * Not final, because pauseSurvivesDisableAndEnable replaces it.
     */
    static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        ts = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    @Test
    void pausedQuitSavesNothingUntilResumed() {
        UUID uuid = StandInServer.offlineUuid("Alice");
        ts.join("Alice");
        ts.server.execute("give Alice DIAMOND 1");
        // This quit stores the diamond, which later joins must restore.
        ts.quit("Alice");

        StandInPlayer alice = ts.joinRestored("Alice");
        ts.server.execute("give Alice EMERALD 1");
        // The words after the name become the pause reason.
        ts.run("datasync pause Alice testing", "Paused the sync of Alice");
        assertTrue(ts.api().isSyncPaused(uuid));
        // pause.kick-on-pause: the pause kicks her, and that quit must not store the emerald.
        TestServer.await("pause kick", () -> !alice.isOnline());
        ts.run("datasync resume Alice", "Resumed the sync of Alice");
        assertFalse(ts.api().isSyncPaused(uuid));

        StandInPlayer back = ts.joinRestored("Alice");
        // Only the diamond from before the pause came back; slot 1, where the emerald was, is
        // empty.
        assertEquals(Material.DIAMOND, back.getInventory().getItem(0).getType());
        assertNull(back.getInventory().getItem(1));
        // After the resume, quits save again: the gold ingot fills slot 1.
        ts.server.execute("give Alice GOLD_INGOT 1");
        ts.quit("Alice");
        assertEquals(Material.GOLD_INGOT, ts.joinRestored("Alice").getInventory().getItem(1).getType());
        ts.server.quit("Alice");
    }

    @Test
    void timedPauseResumesByItself() {
        UUID uuid = StandInServer.offlineUuid("Bob");
        ts.join("Bob");
        ts.quit("Bob");
        // With --duration 1s the await polls until the pause lapses.
        ts.run("datasync pause Bob --duration 1s", "Paused the sync of Bob for 1s");
        assertTrue(ts.api().isSyncPaused(uuid));
        TestServer.await("timed resume of Bob", () -> !ts.api().isSyncPaused(uuid));
    }

    @Test
    void pauseSurvivesDisableAndEnable() throws Exception {
        UUID uuid = StandInServer.offlineUuid("Carol");
        ts.join("Carol");
        ts.quit("Carol");
        ts.run("datasync pause Carol kept over restart", "Paused the sync of Carol");
        // The pause and its reason are still there after the restart, so pauses outlast the
        // running node.
        ts = ts.restart();
        assertTrue(ts.api().isSyncPaused(uuid));
        assertTrue(ts.run("datasync pause --list", "Carol").contains("kept over restart"));
    }
}
