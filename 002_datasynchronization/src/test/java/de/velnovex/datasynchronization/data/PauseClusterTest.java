/*
 * Checks that sync pauses and resumes cross in both directions between a full TestServer named
 * node-a and a second node built by hand from a RedisMessagingService and a
 * PausedPlayersClusterSync. Both use the Redis server at REDIS, which has to be running. A pause
 * set on node-a before the peer starts reaches the peer through the peer's start-up sync; later
 * pauses and resumes from either side arrive as messages, and the test polls until each one shows.
 */
package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.impl.RedisMessagingService;
import de.velnovex.datasynchronization.util.RedisConnectionFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.JedisPool;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pauses shared over Redis. The other node is played by a second RedisMessagingService and
 * PausedPlayersClusterSync, configured from their own plug-in folder with another server name.
 */
class PauseClusterTest {

    /**
     * Both nodes use this address; only their server-name differs.
     */
    private static final String REDIS = "127.0.0.1:6379";

    /** The other node's plug-in: only a data folder, config and logger for the hand-wired services. */
    public static final class PeerNode extends JavaPlugin {
    }

    @TempDir
    Path dir;

    @Test
    void pausesAndResumesCrossBetweenNodes() throws Exception {
        try (TestServer ts = TestServer.start(dir, "messaging-service", "redis",
                "redis.address", REDIS, "server-name", "node-a")) {
            UUID early = StandInServer.offlineUuid("Early");
            UUID remote = StandInServer.offlineUuid("Remote");
            // The join and quit give Early stored data before the pause.
            ts.join("Early");
            ts.quit("Early");
            ts.run("datasync pause Early set before peer", "Paused the sync of Early");

            Path peerFolder = Files.createDirectories(dir.resolve("peer"));
            // The peer's config needs only its own server-name and the shared Redis address.
            Files.writeString(peerFolder.resolve("config.yml"),
                    "server-name: node-b\nredis:\n  address: \"" + REDIS + "\"\n");
            // Loads PeerNode with an inline plugin.yml so it has a data folder, config and logger.
            JavaPlugin peer = ts.server.load(PeerNode.class,
                    "name: PeerNode\nversion: 1\nmain: " + PeerNode.class.getName() + "\n", peerFolder);
            ConfigManager peerConfig = new ConfigManager(peer);
            peerConfig.load();
            JedisPool pool = RedisConnectionFactory.createPool(peerConfig);
            RedisMessagingService messaging = new RedisMessagingService(pool, peerConfig, peer.getLogger());
            messaging.init();
            PausedPlayersClusterSync peerSync = new PausedPlayersClusterSync(messaging, peerConfig, peer);
            Map<UUID, PauseInfo> seenByPeer = new ConcurrentHashMap<>();
            try {
                // Pauses reported to the peer go into seenByPeer and resumes remove them; Map::of
                // gives an empty map for the third argument.
                peerSync.start(seenByPeer::put, (uuid, at) -> seenByPeer.remove(uuid), Map::of);
                // The peer's start-up sync request is answered with node-a's pauses.
                TestServer.await("catch-up of node-a's pause", () -> seenByPeer.containsKey(early));
                // The reason and the sender who paused travel with the pause.
                assertEquals("set before peer", seenByPeer.get(early).reason());
                assertEquals("console", seenByPeer.get(early).pausedBy());

                ts.run("datasync resume Early", "Resumed the sync of Early");
                TestServer.await("resume reaching node-b", () -> !seenByPeer.containsKey(early));
                ts.run("datasync pause Early again", "Paused the sync of Early");
                TestServer.await("pause reaching node-b", () -> seenByPeer.containsKey(early));

                // Now the peer publishes, and node-a must apply a pause for a player that never
                // joined it.
                peerSync.publishPause(remote, PauseInfo.now("maintenance", "peer-admin"));
                TestServer.await("pause from node-b applied", () -> ts.api().isSyncPaused(remote));
                assertTrue(ts.run("datasync pause --list", "peer-admin").contains("maintenance"));
                peerSync.publishResume(remote, System.currentTimeMillis());
                TestServer.await("resume from node-b applied", () -> !ts.api().isSyncPaused(remote));
            } finally {
                // Torn down in reverse order of creation: the sync before the messaging service it
                // uses, and the pool last.
                peerSync.stop();
                messaging.shutdown();
                pool.close();
            }
        }
    }
}
