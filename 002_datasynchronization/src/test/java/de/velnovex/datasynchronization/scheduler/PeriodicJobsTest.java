/*
 * Tests two scheduled jobs on an H2-backed TestServer. The first picks a player whose uuid falls
 * into refresh slice 6, empties the cache and polls for up to 75 s until the periodic refresh
 * reads the player back in. The second moves one stored update time back, runs one auto-purge
 * cycle through reflection on the plug-in's private schedulers field, and then checks the purge
 * event, the stored rows and the audit entry.
 */
package de.velnovex.datasynchronization.scheduler;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.event.PurgeCause;
import de.velnovex.datasynchronization.audit.AuditEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The staggered cache refresh and auto-purge. */
class PeriodicJobsTest {

    @TempDir
    Path dir;

    /**
     * With sync-minutes 1 the refresh task runs every second over 60 slices; a player in slice 6 is
     * re-read into the cache about 7 s after the start (and every 60 s after that).
     */
    @Test
    void syncMinutesReReadsOnlinePlayersIntoTheCache() throws Exception {
        // Tries Sync0 to Sync999 and takes the first name whose offline uuid hash lands in slice 6
        // of 60. floorMod keeps negative hashes in 0..59, so a hash of -54 also gives 6.
        // orElseThrow fails the test if no name fits.
        String name = IntStream.range(0, 1000).mapToObj(i -> "Sync" + i)
                .filter(n -> Math.floorMod(StandInServer.offlineUuid(n).hashCode(), 60) == 6).findFirst().orElseThrow();
        try (TestServer ts = TestServer.start(dir, "sync-minutes", 1)) {
            ts.join(name);
            ts.quit(name);
            UUID uuid = ts.joinRestored(name).getUniqueId();
            // With the cache emptied, any later growth can only come from the refresh task.
            ts.api().clearCache(uuid);
            assertEquals(0, ts.api().getCacheSize());
            // 75 s leaves room for the first pass at about 7 s plus a full 60 s cycle.
            long end = System.currentTimeMillis() + 75_000;
            while (ts.api().getCacheSize() == 0) {
                if (System.currentTimeMillis() > end) {
                    fail("the online player was not re-read into the cache");
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * One cycle of the auto-purge task, run directly: its interval is at least an hour. The stored
     * update time of one player is moved three days back.
     */
    @Test
    void autoPurgeCycleRemovesPlayersInactiveForLongerThanTheLimit() throws Exception {
        try (TestServer ts = TestServer.start(dir, "auto-purge.enabled", true, "auto-purge.inactive-days", 1)) {
            UUID old = StandInServer.offlineUuid("Old");
            UUID fresh = StandInServer.offlineUuid("Fresh");
            for (String name : List.of("Old", "Fresh")) {
                ts.join(name);
                ts.quit(name);
            }
            String url = "jdbc:h2:file:" + ts.plugin.getDataFolder().getAbsolutePath() + "/datasync;MODE=MySQL";
            try (Connection db = DriverManager.getConnection(url, "", "");
                 PreparedStatement update = db.prepareStatement("UPDATE datasync_player_data SET updated_at = ? WHERE uuid = ?")) {
                // Three days is 3 × 86,400,000 = 259,200,000 ms back, beyond the one-day limit.
                update.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 3 * 86_400_000L));
                update.setString(2, old.toString());
                // Exactly one updated row proves that Old had a stored record.
                assertEquals(1, update.executeUpdate());
            }
            List<String> purged = new CopyOnWriteArrayList<>();
            // The listener is registered before the cycle runs so that the purge event is not
            // missed.
            ts.api().events().onPurged(event -> purged.add(event.getPlayerUuid() + " " + event.getCause()));

            // schedulers and runAutoPurgeCycle(int) are private, so both are reached by
            // reflection. The argument 1 is the same value as auto-purge.inactive-days.
            Field field = DataSynchronization.class.getDeclaredField("schedulers");
            field.setAccessible(true);
            Method cycle = PluginSchedulers.class.getDeclaredMethod("runAutoPurgeCycle", int.class);
            cycle.setAccessible(true);
            cycle.invoke(field.get(ts.api()), 1);

            TestServer.await("purged event", () -> purged.contains(old + " " + PurgeCause.AUTO_PURGE));
            // Fresh was updated just now, so Old is the only purge.
            assertEquals(1, purged.size());
            assertNull(ts.api().getPlayerData(old).join());
            Set<UUID> stored = ts.api().loadAllPlayerData().join().keySet();
            assertTrue(stored.contains(fresh));
            assertFalse(stored.contains(old));
            // The audit entry names auto-purge as the actor and records the day limit and the
            // count.
            assertTrue(((DataSynchronization) ts.api()).getAuditLog().queryAll(100).stream().anyMatch(entry ->
                    entry.getAction() == AuditEntry.Action.PURGE && entry.getPerformedBy().equals("auto-purge")
                            && entry.getDetails().equals("inactive>1d count=1")));
        }
    }
}
