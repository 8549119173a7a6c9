/*
 * Checks each storage method against a real server on loopback, with data.compression varied: a
 * player's items and level saved on quit must come back on the next join. The Mongo cases use
 * three in-memory Mongo servers on free ports, started once before all tests and shut down after
 * them. The sharded test picks one name for each of two shards with ShardRouter.modulo(2), looks
 * into each shard's collection directly and then rejoins both players.
 */
package de.velnovex.datasynchronization.storage;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.shard.ShardRouter;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bson.Document;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each storage-method against a real server on loopback (issue 12): what the plug-in saves on quit
 * it reads back on join. The cache is off, so the join reads from the back end.
 */
class StorageBackendsTest {

    /** Three in-process Mongo servers: one for storage-method mongodb, two for the shards. */
    static final List<MongoServer> MONGO = new ArrayList<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void startMongo() {
        for (int i = 0; i < 3; i++) {
            MongoServer server = new MongoServer(new MemoryBackend());
            // Port 0 lets the system choose a free port, which address() reads back.
            server.bind("127.0.0.1", 0);
            MONGO.add(server);
        }
    }

    @AfterAll
    static void stopMongo() {
        MONGO.forEach(MongoServer::shutdown);
    }

    static String address(MongoServer server) {
        InetSocketAddress socket = server.getLocalAddress();
        return "127.0.0.1:" + socket.getPort();
    }

    @ParameterizedTest
    @CsvSource({"h2, false", "mariadb, true", "postgresql, false", "mongodb, true"})
    void dataSavedOnQuitIsReadBackOnJoin(String method, boolean compression) throws Exception {
        // Mongo is given its in-memory server's address and empty credentials; the SQL methods get
        // the loopback address and the datasync user.
        boolean mongo = method.equals("mongodb");
        // A new name each run: rows of earlier runs stay in the SQL databases.
        String name = "S" + Integer.toHexString(ThreadLocalRandom.current().nextInt());
        try (TestServer ts = TestServer.start(dir, "storage-method", method, "cache.type", "none",
                "data.compression", compression,
                "data.address", mongo ? address(MONGO.get(0)) : "127.0.0.1",
                "data.database", "datasync",
                "data.username", mongo ? "" : "datasync",
                "data.password", mongo ? "" : "datasync")) {
            ts.join(name);
            ts.server.execute("give " + name + " DIAMOND 5");
            ts.server.execute("set " + name + " level 7");
            ts.quit(name);

            StandInPlayer again = ts.joinRestored(name);
            assertEquals(7, again.getLevel());
            assertEquals(new ItemStack(Material.DIAMOND, 5), again.getInventory().getItem(0));
        }
    }

    @Test
    void shardedMongoKeepsEachPlayerOnItsShard() throws Exception {
        // The loop tries Shardy0, Shardy1 and onward, storing each name under its shard, and stops
        // once both slots are filled.
        ShardRouter router = ShardRouter.modulo(2);
        String[] names = new String[2];
        for (int i = 0; names[0] == null || names[1] == null; i++) {
            String name = "Shardy" + i;
            names[router.shardFor(StandInServer.offlineUuid(name))] = name;
        }
        // Each shard is its own Mongo server, and both use a database named "shard".
        List<Map<String, Object>> nodes = List.of(
                Map.of("address", address(MONGO.get(1)), "database", "shard"),
                Map.of("address", address(MONGO.get(2)), "database", "shard"));
        try (TestServer ts = TestServer.start(dir, "storage-method", "mongodb", "cache.type", "none",
                "data.compression", true, "data.username", "", "data.password", "",
                "sharding.enabled", true, "sharding.nodes", nodes)) {
            for (String name : names) {
                ts.join(name);
                ts.server.execute("set " + name + " level 9");
                ts.quit(name);
            }
            for (int shard = 0; shard < 2; shard++) {
                // Shard n is on MONGO index n + 1, because index 0 serves the unsharded test.
                try (MongoClient client = MongoClients.create("mongodb://" + address(MONGO.get(shard + 1)))) {
                    MongoCollection<Document> stored = client.getDatabase("shard").getCollection("player_data");
                    Document own = stored.find(Filters.eq("_id", StandInServer.offlineUuid(names[shard]).toString())).first();
                    // The player's own document must exist with a "gz:"-prefixed payload; if it is
                    // missing, the null result fails the test.
                    assertTrue(own.getString("data").startsWith("gz:"), "compressed payload on shard " + shard);
                    // The other player's document must not be on this shard.
                    assertNull(stored.find(Filters.eq("_id", StandInServer.offlineUuid(names[1 - shard]).toString())).first());
                }
            }
            for (String name : names) {
                // With the cache off, each rejoin reads the level back from that player's shard.
                assertEquals(9, ts.joinRestored(name).getLevel());
            }
        }
    }
}
