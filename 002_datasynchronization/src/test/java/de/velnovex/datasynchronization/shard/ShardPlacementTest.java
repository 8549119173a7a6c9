package de.velnovex.datasynchronization.shard;

import com.google.gson.JsonParser;

import de.velnovex.datasynchronization.TestServer;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Live sharding over the MariaDB databases datasync_shard0 and datasync_shard1 puts each player
 * where {@code /datasync reshard 2 --export} plans them.
 */
class ShardPlacementTest {

    private static final List<String> NAMES = List.of("Ann", "Ben", "Cat", "Dan", "Eve", "Fay");
    /** Own tables, so runs beside other tests on the same databases do not mix. */
    private static final String PREFIX = "t2shard_";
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
            Path file = dir.resolve("plugins/DataSynchronization/plan/shard-" + shard + ".json");
            planned.add(JsonParser.parseString(Files.readString(file)).getAsJsonObject().keySet());
            assertFalse(planned.get(shard).isEmpty(), "the names should spread over both shards");
            sql(shard, "DROP TABLE IF EXISTS " + PREFIX + "player_data, " + PREFIX + "player_history");
        }

        try (TestServer ts = TestServer.start(dir, "storage-method", "mariadb",
                "data.address", "127.0.0.1:3306", "data.username", "datasync", "data.password", "datasync",
                "data.table-prefix", PREFIX, "sharding.enabled", true,
                "sharding.nodes", List.of(Map.of("database", "datasync_shard0"), Map.of("database", "datasync_shard1")))) {
            joinAndQuitAll(ts);
        }
        for (int shard = 0; shard < 2; shard++) {
            assertEquals(planned.get(shard), sql(shard, "SELECT uuid FROM " + PREFIX + "player_data"), "shard " + shard);
        }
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
