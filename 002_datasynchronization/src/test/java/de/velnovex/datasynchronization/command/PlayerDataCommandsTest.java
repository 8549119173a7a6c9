/*
 * Exercises the per-player data subcommands on one shared server. Each test uses its own player
 * names and quits or kicks them all, so one test's players never show up in another's. The helpers
 * drive play and read results back. online joins a player and runs console lines. session adds a
 * quit, which stores the record and a history snapshot. stored, history, levels and audit fetch
 * the record, the snapshots and the audit details through the API and audit log. Each test checks
 * the success path first, then the replies to malformed or impossible arguments.
 */
package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.audit.AuditEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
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

/**
 * The subcommands that save, apply, snapshot, restore and compare one player's data, typed at
 * the console. Every test has its own players and leaves nobody online.
 */
class PlayerDataCommandsTest {

    /**
     * Created once for the class, so every test writes into the same server data directory.
     */
    @TempDir
    static Path dir;
    private static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        ts = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        if (ts != null) ts.close();
    }

    private static String replies(String line, String expect) {
        return ts.replies(line, expect);
    }

    /**
     * The player joins, with the stored data applied if there is any (else once the session is
     * held), and the runner lines run, "%" standing for the name.
     */
    static StandInPlayer online(TestServer ts, String name, String... lines) {
        UUID id = StandInServer.offlineUuid(name);
        StandInPlayer player;
        // A stored record decides the join path. joinRestored brings the player in with that data
        // applied. A first-time player instead joins, and the test waits until this server owns
        // the session, so the runner lines do not race the session setup.
        if (ts.api().getPlayerData(id).join() != null) {
            player = ts.joinRestored(name);
        } else {
            player = ts.join(name);
            TestServer.await("session of " + name, () -> ts.api().isSessionOwned(id));
        }
        // "%" becomes the name, so "set % level 6" for Sam runs "set Sam level 6".
        for (String line : lines) ts.server.execute(line.replace("%", name));
        return player;
    }

    private static StandInPlayer online(String name, String... lines) {
        return online(ts, name, lines);
    }

    /** One play session: join, the runner lines, quit (which stores the data and a snapshot). */
    static void session(TestServer ts, String name, String... lines) {
        online(ts, name, lines);
        ts.quit(name);
    }

    private static void session(String name, String... lines) {
        session(ts, name, lines);
    }

    /** The details of the newest audit entry of that action for the target: a player name, or the key itself. */
    static String audit(TestServer ts, String target, AuditEntry.Action action) {
        // A target of word characters only is a player name and becomes their offline UUID.
        // Anything else, such as "*", is used as the key itself, which is how bulk entries are
        // found.
        String key = target.matches("\\w+") ? StandInServer.offlineUuid(target).toString() : target;
        // Reads up to 1000 entries for the key and returns the details of the first entry with the
        // action, or null when none match.
        return ((DataSynchronization) ts.api()).getAuditLog().query(key, 1000).stream()
                .filter(entry -> entry.getAction() == action)
                .map(AuditEntry::getDetails).findFirst().orElse(null);
    }

    private static PlayerData stored(String name) {
        return ts.api().getPlayerData(StandInServer.offlineUuid(name)).join();
    }

    private static List<Map.Entry<Long, PlayerData>> history(String name) {
        // Up to 50 snapshots, in the order the assertions treat as newest first.
        return ts.api().getPlayerHistory(StandInServer.offlineUuid(name), 50).join();
    }

    private static List<Integer> levels(String name) {
        return history(name).stream().map(entry -> entry.getValue().getLevel()).toList();
    }

    @Test
    void saveAllSavesTheOnlinePlayersTheFilterMatches() {
        online("Sam", "set % level 6");
        online("Sue", "set % level 8");
        // The lowercase filter ^sa selects Sam but not Sue, so case is ignored in the match. Only
        // Sam is saved, and Sue still has no stored record.
        assertTrue(replies("datasync saveall --filter ^sa", "Saved 1 players.").contains("Saving 1 players..."));
        assertEquals(6, stored("Sam").getLevel());
        assertNull(stored("Sue"));

        replies("datasync saveall", "Saved 2 players.");
        assertEquals(8, stored("Sue").getLevel());
        // The bulk save is audited under the "*" key with its counts, 2 saved and 0 failed.
        assertEquals("saveall ok=2 failed=0 total=2", audit(ts, "*", AuditEntry.Action.SAVE));

        replies("datasync saveall --filter [", "\"[\" is not a valid regex");
        replies("datasync saveall --filter ^x", "No online player matches the filter.");
        ts.quit("Sam");
        ts.quit("Sue");
        // With both players gone, a bulk save has nobody to save.
        replies("datasync saveall", "No players are online.");
    }

    @Test
    void saveAndKickKicksOnlyAfterTheSave() {
        online("Kim", "set % level 7");
        // The words after --message, "Back soon", form the kick message.
        replies("datasync saveandkick Kim --message Back soon", "Saved and kicked Kim.");
        // The kick follows the save, so the test waits for Kim to leave before reading the stored
        // level.
        TestServer.await("Kim kicked", () -> ts.server.getPlayerExact("Kim") == null);
        assertEquals(7, stored("Kim").getLevel());
        assertEquals("saveandkick:single", audit(ts, "Kim", AuditEntry.Action.KICK));

        // Kim comes back with the stored level 7.
        online("Kim");
        online("Lou", "set % level 2");
        // "*" means every online player, here Kim and Lou; the count of 2 depends on no other test
        // leaving a player online.
        replies("datasync saveandkick *", "Saving 2 players; each is kicked once their save is done.");
        TestServer.await("everyone kicked", () -> ts.server.getOnlinePlayers().isEmpty());
        assertEquals(2, stored("Lou").getLevel());
        assertEquals("saveandkick:bulk", audit(ts, "Lou", AuditEntry.Action.KICK));

        replies("datasync saveandkick Kim", "Kim is not online.");
        replies("datasync saveandkick --message hi", "Usage: /datasync saveandkick");
    }

    @Test
    void forceSyncAppliesTheStoredRecordToTheLivePlayer() {
        // The stored level is 4. Finn then comes back and is raised to 20 live, so forcesync must
        // bring him back down to 4.
        session("Finn", "set % level 4");
        StandInPlayer finn = online("Finn", "set % level 20");
        replies("datasync forcesync Finn", "Applied the stored data to Finn.");
        TestServer.await("stored level applied", () -> finn.getLevel() == 4);
        assertEquals("command", audit(ts, "Finn", AuditEntry.Action.FORCE_SYNC));
        // A second forcesync right away is refused with a wait message.
        replies("datasync forcesync Finn", "before using /datasync forcesync again.");

        // Opping Finn lets him run the command himself through "as Finn", which checks the
        // player-sender path.
        ts.server.execute("op Finn");
        ts.run("as Finn datasync forcesync Ghost", "Ghost is not online.");
        ts.run("as Finn datasync forcesync", "Usage: /datasync forcesync");
        ts.quit("Finn");
    }

    @Test
    void snapshotWritesHistoryButNotTheLiveRecord() {
        session("Hana", "set % level 2");
        online("Hana", "set % level 6");
        // A snapshot of an online player captures the live level 6 into history. The stored record
        // keeps the level 2 from the earlier quit, so history reads 6 then 2.
        replies("datasync snapshot Hana --note before event", "Saved a snapshot of Hana to their history.");
        assertEquals(List.of(6, 2), levels("Hana"));
        assertEquals(2, stored("Hana").getLevel());
        assertEquals("manual snapshot note=before event", audit(ts, "Hana", AuditEntry.Action.SAVE));
        ts.quit("Hana");

        // After the quit, the stored record and a new snapshot both hold 6. The offline snapshot
        // then copies that stored 6 again, so history reads 6, 6, 6, 2.
        assertTrue(replies("datasync snapshot Hana", "Saved a snapshot of Hana")
                .contains("Hana is offline; saving a snapshot of their stored data..."));
        assertEquals(List.of(6, 6, 6, 2), levels("Hana"));
        assertEquals("manual snapshot (stored)", audit(ts, "Hana", AuditEntry.Action.SAVE));

        replies("datasync snapshot Nobody", "Player 'Nobody' has never played on this server.");
        replies("datasync snapshot --note x", "Usage: /datasync snapshot");
    }

    @Test
    void historyListsNewestFirstInPagesAndPinsSnapshots() throws Exception {
        // The session gives the level 1 snapshot, and the loop saves levels 2 to 12, making 12
        // snapshots in all. History pages hold ten entries, so #1 (level 12) to #10 are on page 1,
        // and #11 and #12 (level 1) are on page 2.
        session("Pia", "set % level 1");
        for (int level = 2; level <= 12; level++) {
            ts.api().savePlayerData(StandInServer.offlineUuid("Pia"),
                    de.velnovex.datasynchronization.data.PlayerData.fromMap(Map.of("level", level))).join();
            Thread.sleep(2); // distinct saved-at times
        }
        String first = replies("datasync history Pia", "Click an entry to preview it.");
        assertTrue(first.contains("#1 ") && first.contains("· level 12 ·") && first.contains("#10 "), first);
        assertTrue(first.contains("History Pia · 12 snapshots · page 1/2"), first);
        assertFalse(first.contains("#11 "), first);
        String second = replies("datasync history Pia 2", "Click an entry to preview it.");
        assertTrue(second.contains("History Pia · 12 snapshots · page 2/2"), second);
        assertTrue(second.contains("#11 ") && second.contains("#12 ") && second.contains("· level 1 ·"), second);

        replies("datasync history Pia pin 2", "Pinned snapshot #2 of Pia. History cleanup keeps it.");
        assertEquals("pin #2", audit(ts, "Pia", AuditEntry.Action.PIN));
        // Pinning a snapshot that is already pinned reports no change.
        replies("datasync history Pia pin 2", "Nothing changed; the snapshot already had that state.");
        // A pinned entry is listed with a pin marker before its number.
        assertTrue(replies("datasync history Pia", "Click an entry").contains("📌 #2 "));
        replies("datasync history Pia unpin 2", "Unpinned snapshot #2 of Pia.");
        assertFalse(replies("datasync history Pia", "Click an entry").contains("📌"));

        // 13 is past the 12 snapshots, and the reply names the real count.
        replies("datasync history Pia pin 13", "Pia has no snapshot #13 (there are 12).");
        replies("datasync history Pia unpin 0", "\"0\" is not a snapshot number.");
        replies("datasync history Pia soon", "\"soon\" is not a page number.");
        replies("datasync history", "Usage: /datasync history");
    }

    @Test
    void restoreWritesASnapshotWholeOrInPartsOnceConfirmed() {
        session("Rita", "set % level 3");
        session("Rita", "set % level 5", "give % DIAMOND 4");
        // The newest snapshot, #1, holds level 5 and the four diamonds; #2 holds level 3 and no
        // diamonds.
        String diamonds = history("Rita").get(0).getValue().getInventory();

        String preview = replies("datasync restore Rita 2 --preview", "Nothing was changed.");
        // Going from #1's data to #2 changes the level and the inventory, so the preview lists 2
        // changes and leaves the stored level at 5.
        assertTrue(preview.contains("Restore preview Rita · snapshot #2 · 2 changes"), preview);
        assertTrue(preview.contains("level: 5 → 3"), preview);
        assertEquals(5, stored("Rita").getLevel());

        // Confirm is only accepted after the same restore has been asked for once without it.
        replies("datasync restore Rita 2 --only experience confirm", "No matching pending confirmation");
        replies("datasync restore Rita 2 --only experience", "This replaces experience of Rita with snapshot #2.");
        // Only experience is restored, so the level drops to 3 while the stored inventory keeps
        // the diamonds.
        replies("datasync restore Rita 2 --only experience confirm", "Restored experience of Rita from snapshot #2.");
        assertEquals(3, stored("Rita").getLevel());
        assertEquals(diamonds, stored("Rita").getInventory());

        StandInPlayer rita = online("Rita");
        // A full restore of #1 brings the online player back to level 5 with the diamonds.
        replies("datasync restore Rita 1", "This replaces all data of Rita with snapshot #1.");
        replies("datasync restore Rita 1 confirm", "Restored Rita from snapshot #1.");
        TestServer.await("snapshot #1 applied", () -> rita.getLevel() == 5);
        assertEquals("snapshot #1 (full)", audit(ts, "Rita", AuditEntry.Action.RESTORE));

        // The apple is given live and never saved. Restoring #2 with its inventory excepted sets
        // level 3 but keeps the live items, the diamond in slot 0 and the apple in slot 1.
        ts.server.execute("give Rita APPLE 1");
        replies("datasync restore Rita 2 --except inventory", "with snapshot #2.");
        replies("datasync restore Rita 2 --except inventory confirm", "from snapshot #2.");
        TestServer.await("snapshot #2 but its inventory applied", () -> rita.getLevel() == 3);
        assertEquals(Material.DIAMOND, rita.getInventory().getItem(0).getType());
        assertEquals(Material.APPLE, rita.getInventory().getItem(1).getType(), "unsaved item kept");
        assertEquals(diamonds, stored("Rita").getInventory());
        // Restores add no snapshots, so history still holds only the two session entries.
        assertEquals(List.of(5, 3), levels("Rita"));

        replies("datasync restore Rita x", "\"x\" is not a snapshot number.");
        replies("datasync restore Rita 0", "Snapshot numbers start at 1.");
        replies("datasync restore Rita 1 --only bogus", "Unknown type \"bogus\"");
        // 9 is past the 2 snapshots Rita has.
        replies("datasync restore Rita 9 --preview", "Rita has only 2 snapshot(s).");
        replies("datasync restore Rita", "Usage: /datasync restore");
        ts.quit("Rita");
    }

    @Test
    void diffAndCompareListTheFieldsThatDiffer() {
        session("Dina", "set % level 3");
        session("Dina", "set % level 5", "give % DIAMOND 1");
        session("Cara", "set % level 3");
        session("Cora", "set % level 3");

        // #1 is the newer level 5 with a diamond and #2 is level 3, so the diff shows level going
        // 5 → 3 and an inventory change.
        String diff = replies("datasync diff Dina 1 2", "Diff Dina #1 → #2 (2 differences)");
        assertTrue(diff.contains("level: 5 → 3") && diff.contains("inventory:"), diff);
        assertFalse(replies("datasync diff Dina 1 2 --section level", "(1 differences)").contains("inventory:"));
        String compare = replies("datasync compare Dina Cara", "Compare Dina → Cara (2 differences)");
        assertTrue(compare.contains("level: 5 → 3"), compare);
        // "inv" selects the inventory section alone, leaving 1 difference and no level line.
        assertFalse(replies("datasync compare Dina Cara --section inv", "(1 differences)").contains("level:"));
        replies("datasync compare Cara Cora", "Cara and Cora have identical stored data.");

        replies("datasync diff Dina 2 2", "Pick two different snapshots.");
        replies("datasync diff Dina 1 x", "Snapshot numbers must be whole numbers.");
        replies("datasync diff Dina 0 1", "Snapshot numbers start at 1.");
        replies("datasync diff Dina 1 3", "Dina has only 2 snapshot(s).");
        replies("datasync compare Cara Cara", "Pick two different players.");
        // Nell is online but has never quit, so nothing is stored for her.
        online("Nell");
        replies("datasync compare Cara Nell", "No stored data for Nell.");
        ts.quit("Nell");
        replies("datasync compare Cara", "Usage: /datasync compare");
    }

    @Test
    void resetPutsTheChosenFieldsBackToDefaults() {
        session("Rex", "set % level 12", "set % health 7", "give % DIAMOND 3");
        // The stored record has level 12, health 7 and diamonds; the apple exists only on the live
        // player.
        StandInPlayer rex = online("Rex", "give % APPLE 2");
        // The first call only describes the reset; the same line with confirm performs it.
        replies("datasync reset Rex --type experience,health --reason test run", "This resets experience, health of Rex to defaults.");
        replies("datasync reset Rex --type experience,health --reason test run confirm", "Reset experience, health of Rex.");
        // The defaults are level 0 and health 20.0, both in the stored record and on the live
        // player. The live inventory, diamond and unsaved apple alike, is left alone.
        assertEquals(0, stored("Rex").getLevel());
        assertEquals(20.0, stored("Rex").getHealth());
        TestServer.await("defaults applied", () -> rex.getLevel() == 0 && rex.getHealth() == 20.0);
        assertEquals(Material.DIAMOND, rex.getInventory().getItem(0).getType());
        assertEquals(Material.APPLE, rex.getInventory().getItem(1).getType(), "unsaved item kept");
        // A reset adds no snapshot; history still holds only the session's level 12.
        assertEquals(List.of(12), levels("Rex"));
        assertEquals("reset: experience,health reason=test run", audit(ts, "Rex", AuditEntry.Action.RESET));

        replies("datasync reset Rex --type bogus", "Unknown type \"bogus\"");
        // A type given without --type gets the usage line.
        replies("datasync reset Rex experience", "Usage: /datasync reset");
        ts.quit("Rex");
    }

    @Test
    void testReportsTheRoundTripWithoutStoringAnything() {
        online("Tess", "give % DIAMOND 3", "effect % speed 600 1");
        // The round trip runs on the online player and stores nothing, so Tess still has no stored
        // record afterwards.
        String single = replies("datasync test Tess", "No data lost in the round trip.");
        assertTrue(single.contains("Round-trip test Tess") && single.contains("Capture: "), single);
        // With --count 3 the reply adds timing figures over the three runs.
        assertTrue(replies("datasync test Tess --count 3", "No data lost").contains("capture (3 runs, ms): min "));
        assertNull(stored("Tess"));

        replies("datasync test Tess --count many", "\"many\" is not a number.");
        replies("datasync test Ghost", "Ghost must be online for this test.");
        replies("datasync test --count 2", "Usage: /datasync test");
        ts.quit("Tess");
    }
}
