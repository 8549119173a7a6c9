/*
 * Exercises the player-data calls of the API against one shared test server: reads of stored data,
 * history and snapshots, writes such as patch, import, module data, restore, merge and purge,
 * cache and force sync, bulk save, file export and import, and session ownership. Setup turns off
 * kicking on pause and blacklists world_nether for sync. Tests write either with savePlayerData or
 * through a player's quit, read back with getPlayerData, and check the audit lines the API left by
 * running /datasync audit.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.api.data.Snapshot;
import de.velnovex.datasynchronization.api.exception.PlayerDataException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Player data, cache, bulk, pause and session calls of the API. */
class ApiPlayerDataTest {

    /**
     * One storage directory shared by all tests; the export files are written into it too.
     */
    @TempDir
    static Path dir;
    static TestServer ts;
    static DataSynchronizationAPI api;

    @BeforeAll
    static void start() throws Exception {
        // world_nether is blacklisted for the session test's final quit.
        ts = TestServer.start(dir, "pause.kick-on-pause", false, "sync-blacklist.worlds", List.of("world_nether"));
        api = ts.api();
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    static <T> T get(CompletableFuture<T> future) throws Exception {
        // Waits at most 20 seconds, so a hung future fails the test.
        return future.get(20, TimeUnit.SECONDS);
    }

    static int level(UUID uuid) throws Exception {
        // getPlayerData yields null for a player with no data, so this throws NullPointerException
        // in that case.
        return get(api.getPlayerData(uuid)).getLevel();
    }

    static UUID saveLevel(String name, int level) throws Exception {
        // Works without a join: it uses the name's offline UUID and stores a record with only the
        // level set.
        UUID uuid = StandInServer.offlineUuid(name);
        get(api.savePlayerData(uuid, PlayerData.builder().level(level).build()));
        return uuid;
    }

    /** The audit lines the API wrote, through /datasync audit. */
    static String apiAudit() {
        int mark = ts.server.consoleMessages().size();
        // Filters to entries made through the API, up to 500 of them.
        ts.run("datasync audit --by api --limit 500", "Audit log");
        // An empty main-thread task runs before the console is read, so output queued ahead of it
        // is already there.
        ts.onMain(() -> { });
        List<String> lines = ts.server.consoleMessages();
        return String.join("\n", lines.subList(mark, lines.size()));
    }

    @Test
    void readsStoredDataHistoryAndSnapshots() throws Exception {
        UUID rita = ts.join("Rita").getUniqueId();
        // Two sessions, stored at level 3 and then level 4, leave two history entries.
        ts.server.execute("set Rita level 3");
        ts.quit("Rita");
        ts.joinRestored("Rita");
        ts.server.execute("set Rita level 4");
        ts.quit("Rita");

        assertEquals(4, level(rita));
        List<Map.Entry<Long, PlayerData>> history = get(api.getPlayerHistory(rita, 10));
        // History is newest first, with non-increasing timestamps.
        assertEquals(List.of(4, 3), history.stream().map(entry -> entry.getValue().getLevel()).toList());
        assertTrue(history.get(0).getKey() >= history.get(1).getKey());
        List<Snapshot> snapshots = get(api.getPlayerSnapshots(rita, 1));
        assertEquals(1, snapshots.size());
        Snapshot newest = snapshots.get(0);
        assertEquals(rita, newest.playerUuid());
        // The newest snapshot carries the same timestamp as the newest history entry.
        assertEquals(history.get(0).getKey(), newest.timestampMillis());
        assertEquals(4, newest.data().getLevel());
        assertFalse(newest.age().isNegative());

        assertEquals(4, get(api.loadAllPlayerData()).get(rita).getLevel());
        long now = System.currentTimeMillis();
        // Rita was last active before now+60 s, so she counts as inactive since then; she was
        // active after now-60 s, so she does not count for that cutoff.
        assertTrue(get(api.findInactivePlayersSince(now + 60_000)).contains(rita));
        assertFalse(get(api.findInactivePlayersSince(now - 60_000)).contains(rita));
        assertEquals(4, ((Number) get(api.exportPlayerData(rita)).get("level")).intValue());

        UUID nobody = UUID.randomUUID();
        // An unknown player gives null or an empty list, not a failure.
        assertNull(get(api.getPlayerData(nobody)));
        assertNull(get(api.exportPlayerData(nobody)));
        assertNull(get(api.loadModuleData(nobody, "moddata")));
        assertEquals(List.of(), get(api.getPlayerHistory(nobody, 5)));

        // A load that finishes at once must not stay behind as the player's in-flight load and
        // answer every later cache miss with its old result (it did in about a third of the cases).
        for (int i = 0; i < 20; i++) {
            UUID fresh = UUID.randomUUID();
            assertNull(get(api.getPlayerData(fresh)));
            get(api.savePlayerData(fresh, PlayerData.builder().level(i).build()));
            // Dropping the cache makes the next read miss it. Each pass must then see its own
            // value: for i=7, level 7.
            api.clearCache(fresh);
            assertEquals(i, level(fresh));
        }
    }

    @Test
    void writesReachStorageAndTheAuditLog() throws Exception {
        UUID wanda = saveLevel("Wanda", 9);
        get(api.patchPlayerField(wanda, "level", 11));
        // The patch changed the stored level from 9 to 11.
        assertEquals(11, level(wanda));
        // Patching a player with no data fails, with an IllegalStateException as the cause.
        ExecutionException noData = assertThrows(ExecutionException.class,
                () -> get(api.patchPlayerField(UUID.randomUUID(), "level", 1)));
        assertInstanceOf(IllegalStateException.class, noData.getCause());

        // Ivy gets Wanda's exported record, so her level reads 11.
        UUID ivy = StandInServer.offlineUuid("Ivy");
        get(api.importPlayerData(ivy, get(api.exportPlayerData(wanda))));
        assertEquals(11, level(ivy));

        get(api.saveModuleData(wanda, "moddata", Map.of("k", 1)));
        // Module data is stored beside the player record and leaves the level unchanged. After the
        // save, the API no longer holds Wanda's session.
        assertEquals(Map.of("k", 1), get(api.loadModuleData(wanda, "moddata")));
        assertEquals(11, level(wanda));
        assertFalse(api.isSessionOwned(wanda), "saveModuleData kept the session it took");
        // Saving module data for an unknown player fails.
        assertThrows(ExecutionException.class, () -> get(api.saveModuleData(UUID.randomUUID(), "moddata", Map.of())));

        List<Map.Entry<Long, PlayerData>> history = get(api.getPlayerHistory(wanda, 10));
        // Two entries at 11 follow the first save at 9, newest first.
        assertEquals(List.of(11, 11, 9), history.stream().map(entry -> entry.getValue().getLevel()).toList());
        get(api.restoreSnapshot(wanda, history.get(2).getValue()));
        // Restores the oldest entry, level 9. The history count stays at 3, so the restore wrote
        // no entry of its own.
        assertEquals(9, level(wanda));
        assertEquals(3, get(api.getPlayerHistory(wanda, 10)).size(), "a restore wrote history");

        UUID sam = saveLevel("Sam", 20);
        get(api.mergePlayerData(wanda, sam, MergeStrategies.KEEP_TARGET));
        // KEEP_TARGET keeps Wanda's 9; KEEP_SOURCE takes Sam's 20.
        assertEquals(9, level(wanda));
        get(api.mergePlayerData(wanda, sam, MergeStrategies.KEEP_SOURCE));
        assertEquals(20, level(wanda));
        ExecutionException noSource = assertThrows(ExecutionException.class,
                () -> get(api.mergePlayerData(wanda, UUID.randomUUID(), MergeStrategies.KEEP_SOURCE)));
        // Merging from a missing source fails with a PlayerDataException.
        assertInstanceOf(PlayerDataException.class, noSource.getCause());

        get(api.purgePlayerData(sam));
        // A purge removes both the record and its history.
        assertNull(get(api.getPlayerData(sam)));
        assertEquals(List.of(), get(api.getPlayerHistory(sam, 5)));

        String audit = apiAudit();
        for (String expected : List.of("SAVE " + wanda + " by api on", "patch:level", "IMPORT " + ivy,
                "RESTORE " + wanda, "MERGE " + wanda, "source=" + sam, "PURGE " + sam)) {
            assertTrue(audit.contains(expected), expected + " missing in\n" + audit);
        }
    }

    @Test
    void forceSyncFillsTheCacheWithoutTouchingThePlayer() throws Exception {
        StandInPlayer fay = ts.join("Fay");
        // The live player sits at level 5 while storage holds 8.
        ts.server.execute("set Fay level 5");
        saveLevel("Fay", 8);
        api.clearCache();
        assertEquals(0, api.getCacheSize());
        // Force sync returns the stored 8 and fills the cache with one entry. After the main
        // thread drains, the online player still has level 5.
        assertEquals(8, get(api.forceSyncPlayer(fay.getUniqueId())).getLevel());
        assertEquals(1, api.getCacheSize());
        ts.onMain(() -> { });
        assertEquals(5, fay.getLevel());
        // Clearing one player's cache empties it, and the next read fills it again from storage.
        api.clearCache(fay.getUniqueId());
        assertEquals(0, api.getCacheSize());
        assertEquals(8, level(fay.getUniqueId()));
        assertEquals(1, api.getCacheSize());
        ts.quit("Fay");

        String audit = apiAudit();
        // The audit must show the force sync and cache clears at both global and player scope.
        for (String expected : List.of("FORCE_SYNC " + fay.getUniqueId(), "scope:global", "scope:player")) {
            assertTrue(audit.contains(expected), expected + " missing in\n" + audit);
        }
    }

    @Test
    void saveAllSavesEveryOnlinePlayerButThePausedOnes() throws Exception {
        UUID pat = ts.join("Pat").getUniqueId();
        UUID sal = ts.join("Sal").getUniqueId();
        UUID sue = ts.join("Sue").getUniqueId();
        for (String name : List.of("Pat", "Sal", "Sue")) {
            ts.server.execute("set " + name + " level 12");
        }
        // Pat is paused, so the bulk save must skip him.
        api.setSyncPaused(pat, true);
        assertTrue(api.isSyncPaused(pat));

        List<String> progress = new CopyOnWriteArrayList<>();
        // Two players are saved. The total counts all three online players, while only two
        // progress calls arrive, at 2/3 and 3/3; sorting keeps the check independent of callback
        // order.
        assertEquals(2, get(api.saveAllOnlinePlayers((current, total) -> progress.add(current + "/" + total))));
        assertEquals(List.of("2/3", "3/3"), progress.stream().sorted().toList());
        assertEquals(12, level(sal));
        assertEquals(12, level(sue));
        // Pat was skipped, so nothing is stored for him.
        assertNull(get(api.getPlayerData(pat)));

        api.setSyncPaused(pat, false);
        assertFalse(api.isSyncPaused(pat));
        for (String name : List.of("Pat", "Sal", "Sue")) {
            ts.quit(name);
        }
        String audit = apiAudit();
        assertTrue(audit.contains("PAUSE " + pat) && audit.contains("RESUME " + pat), audit);
    }

    @Test
    void exportAndImportMoveEveryRecordThroughAFile() throws Exception {
        saveLevel("Eli", 31);
        UUID ona = saveLevel("Ona", 32);
        // Storage is shared across tests, so the count includes other tests' records.
        int stored = get(api.loadAllPlayerData()).size();
        File file = dir.resolve("export.json").toFile();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        assertEquals(stored, get(api.exportToFile(file, (current, total) -> progress.add(current))));
        // Progress reports every record, from 1 to stored, in order.
        assertEquals(IntStream.rangeClosed(1, stored).boxed().toList(), progress);
        assertEquals(stored, get(api.exportToFile(dir.resolve("export-2.json").toFile())));

        get(api.purgePlayerData(ona));
        // Ona is purged, so only the file can bring her back.
        String json = Files.readString(file.toPath());
        // Puts an entry with a key that is not a UUID at the start of the JSON object. The import
        // result then holds stored and 1, and Ona returns at level 32.
        Files.writeString(file.toPath(), json.replaceFirst("\\{", "{\"not-a-uuid\": {},"));
        assertArrayEquals(new int[] {stored, 1}, get(api.importFromFile(file)));
        assertEquals(32, level(ona));
    }

    @Test
    void sessionCallsClaimAndReleaseThePlayer() throws Exception {
        // Ghost never joins, so session ownership is driven only by the API calls.
        UUID ghost = StandInServer.offlineUuid("Ghost");
        assertFalse(api.isSessionOwned(ghost));
        api.acquireSession(ghost);
        // The handoff wait completes while this server owns the session.
        assertTrue(api.isSessionOwned(ghost));
        get(api.awaitSessionHandoff(ghost));
        api.releaseSession(ghost);
        assertFalse(api.isSessionOwned(ghost));
        api.acquireSession(ghost);
        // A forced release is audited as SESSION_FORCE_RELEASE.
        api.forceReleaseSession(ghost);
        assertFalse(api.isSessionOwned(ghost));
        assertTrue(apiAudit().contains("SESSION_FORCE_RELEASE " + ghost));

        UUID olga = ts.join("Olga").getUniqueId();
        // On a join the session is taken without blocking the join, so the test waits for it; a
        // quit releases it the same way.
        TestServer.await("Olga's session", () -> api.isSessionOwned(olga));
        ts.quit("Olga");
        TestServer.await("Olga's session released", () -> !api.isSessionOwned(olga));

        ts.join("Olga");
        TestServer.await("Olga's session", () -> api.isSessionOwned(olga));
        // Olga leaves from a blacklisted world, and her session must still be released.
        ts.server.execute("set Olga world world_nether");
        ts.server.quit("Olga");
        TestServer.await("released on a quit in a blacklisted world", () -> !api.isSessionOwned(olga));
    }
}
