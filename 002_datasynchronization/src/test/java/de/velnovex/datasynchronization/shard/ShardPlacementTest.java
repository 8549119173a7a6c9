/*
 * Checks that live sharding places players where the reshard export plans them. The first test has
 * a plain server export a two-shard plan, clears this test's tables on both shard databases, runs
 * the same six players through a sharded server, and compares the uuids in each shard's table with
 * the plan's keys. The second saves 400 players at once on a sharded server, then exports a
 * three-shard plan and a full export. The union of the plan files and the full file must each
 * equal the saved uuids. Helpers read JSON keys from the plug-in folder and run SQL on one shard's
 * database.
 */
package de.velnovex.datasynchronization.shard;

import com.google.gson.JsonParser;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.data.PlayerData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Live sharding over the MariaDB databases datasync_shard0 and datasync_shard1 puts each player
 * where {@code /datasync reshard 2 --export} plans them.
 */
class ShardPlacementTest {

    /**
     * Fixed names give the same offline uuids on every run, so the plan and the live server place
     * the same uuids.
     */
    private static final List<String> NAMES = List.of("Ann", "Ben", "Cat", "Dan", "Eve", "Fay");
    /** Own tables, so runs beside other tests on the same databases do not mix. */
    private static final String PREFIX = "shard_";
    /**
     * The shard index is appended, giving datasync_shard0 and datasync_shard1.
     */
    private static final String JDBC = "jdbc:mariadb://127.0.0.1:3306/datasync_shard";

    @TempDir
    Path dir;

    @Test
    void livePlacementEqualsReshardPlan() throws Exception {
        List<Set<String>> planned = new ArrayList<>();
        try (TestServer ts = TestServer.start(dir)) {
            joinAndQuitAll(ts);
            ts.run("datasync reshard 2 --export plan", "Exported " + NAMES.size() + " players into 2 files");
        }
        for (int shard = 0; shard < 2; shard++) {
            planned.add(keys("plan/shard-" + shard));
            assertFalse(planned.get(shard).isEmpty(), "the names should spread over both shards");
            // The drop leaves only rows from this run for the comparison below.
            sql(shard, "DROP TABLE IF EXISTS " + PREFIX + "player_data, " + PREFIX + "player_history");
        }

        try (TestServer ts = sharded(PREFIX)) {
            joinAndQuitAll(ts);
        }
        for (int shard = 0; shard < 2; shard++) {
            // Each shard's set of stored uuids must equal the set of keys the plan file gave it.
            assertEquals(planned.get(shard), sql(shard, "SELECT uuid FROM " + PREFIX + "player_data"), "shard " + shard);
        }
    }

    @Test
    void exportsHoldEveryPlayerOnceThoughBothShardsStreamAtOnce() throws Exception {
        for (int shard = 0; shard < 2; shard++) {
            // Drops this test's export_ tables so that only the 400 saves below are exported.
            sql(shard, "DROP TABLE IF EXISTS export_player_data, export_player_history");
        }
        Set<String> ids = new HashSet<>();
        try (TestServer ts = sharded("export_")) {
            List<CompletableFuture<?>> saves = new ArrayList<>();
            for (int i = 0; i < 400; i++) {
                UUID id = UUID.randomUUID();
                ids.add(id.toString());
                // Each save gets a distinct level, and all 400 run at the same time; the join
                // waits for every one of them.
                saves.add(ts.api().savePlayerData(id, PlayerData.fromMap(Map.of("level", i))));
            }
            CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new)).join();
            // A plan for three shards is exported even though two nodes hold the data.
            ts.run("datasync reshard 3 --export out3", "Exported 400 players into 3 files.");
            ts.run("datasync export all", "Exported 400 players to all.json.");
        }
        Set<String> perShard = new HashSet<>();
        // Set union merges the three files; the result is compared with the saved ids, as is
        // all.json.
        for (int shard = 0; shard < 3; shard++) perShard.addAll(keys("out3/shard-" + shard));
        assertEquals(ids, perShard);
        assertEquals(ids, keys("all"));
    }

    private TestServer sharded(String prefix) throws Exception {
        // Both nodes share the MariaDB address and credentials and differ only in database name.
        return TestServer.start(dir, "storage-method", "mariadb",
                "data.address", "127.0.0.1:3306", "data.username", "datasync", "data.password", "datasync",
                "data.table-prefix", prefix, "sharding.enabled", true,
                "sharding.nodes", List.of(Map.of("database", "datasync_shard0"), Map.of("database", "datasync_shard1")));
    }

    /** The top-level keys of a JSON file in the plug-in folder. */
    private Set<String> keys(String file) throws Exception {
        // The exports are JSON objects keyed by uuid string, so the key set is compared with uuid
        // strings.
        return JsonParser.parseString(Files.readString(dir.resolve("plugins/DataSynchronization/" + file + ".json")))
                .getAsJsonObject().keySet();
    }

    private static void joinAndQuitAll(TestServer ts) {
        for (String name : NAMES) {
            ts.join(name);
            ts.server.execute("give " + name + " DIAMOND 1");
            ts.quit(name);
        }
    }

    /** Runs the statement on the shard's database; the first column of a query's rows. */
    private static Set<String> sql(int shard, String statement) throws Exception {
        Set<String> rows = new HashSet<>();
        try (Connection conn = DriverManager.getConnection(JDBC + shard, "datasync", "datasync");
             Statement st = conn.createStatement()) {
            // execute returns true only for a query, so the DROP statements return an empty set.
            if (st.execute(statement)) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        rows.add(rs.getString(1));
                    }
                }
            }
        }
        return rows;
    }
}
