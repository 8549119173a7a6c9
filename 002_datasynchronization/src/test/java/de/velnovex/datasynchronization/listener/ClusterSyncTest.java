/*
 * Runs the plug-in's cluster features between two nodes that share one Redis server. One node is a
 * started TestServer; the other is a peer that start() assembles from the same messaging, audit,
 * watch and error-sync classes. The static fields hold both nodes for every test, so start() must
 * finish wiring both and see every subscription before any test runs, and stop() takes the peer
 * down before the server. Each test acts on one node and polls the other with TestServer.await
 * until the effect shows there: a published player update, audit entries, watch notices or SEVERE
 * log records. Subscriber counts read through the peer's pool are how start() knows each side is
 * listening.
 */
package de.velnovex.datasynchronization.listener;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.audit.AuditClusterSync;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.impl.RedisMessagingService;
import de.velnovex.datasynchronization.util.ErrorsClusterSync;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;
import de.velnovex.datasynchronization.util.RedisConnectionFactory;
import de.velnovex.datasynchronization.util.WatchClusterSync;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes over Redis 127.0.0.1:6379: the server under test ("sync-node") and a
 * peer ("sync-peer") built by hand from the project's own classes, as another server would run them.
 */
class ClusterSyncTest {

    /**
     * Set as redis.channel on both nodes; start() waits until it has at least one subscriber.
     */
    private static final String CHANNEL = "clustersync:sync";

    @TempDir
    static Path dir;
    static TestServer ts;
    static AuditLog audit;
    static JedisPool pool;
    static RedisMessagingService peerMessaging;
    static AuditLog peerAudit;
    static AuditClusterSync peerAuditSync;
    static WatchClusterSync peerWatch;
    static RecentErrorsHandler peerErrors;
    static ErrorsClusterSync peerErrorsSync;
    static final List<String> peerWatchEvents = new CopyOnWriteArrayList<>();

    /** The peer node's plug-in: only its folder, config and logger are used. */
    public static final class PeerPlugin extends JavaPlugin {
    }

    @BeforeAll
    static void start() throws Exception {
        // auto-push-updates is false so that a stored patch is not sent to online players on its
        // own; the first test depends on that to show that only a published update applies the
        // change.
        ts = TestServer.start(dir, "server-name", "sync-node", "messaging-service", "redis",
                "redis.address", "127.0.0.1", "redis.channel", CHANNEL, "auto-push-updates", false);
        // The cast reaches the node's AuditLog, which the API type does not expose.
        audit = ((DataSynchronization) ts.api()).getAuditLog();

        Path peerFolder = dir.resolve("peer");
        // The bundled config.yml from the test class path is the peer's base, so only the keys set
        // below differ from the defaults.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                ClusterSyncTest.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        yaml.set("server-name", "sync-peer");
        yaml.set("messaging-service", "redis");
        yaml.set("redis.address", "127.0.0.1");
        yaml.set("redis.channel", CHANNEL);
        // The file is written before the plug-in is loaded and before ConfigManager.load, which
        // reads these values.
        yaml.save(peerFolder.resolve("config.yml").toFile());
        JavaPlugin peer = ts.server.load(PeerPlugin.class,
                "name: SyncPeer\nversion: 1.0\nmain: " + PeerPlugin.class.getName() + "\n", peerFolder);
        ConfigManager config = new ConfigManager(peer);
        config.load();

        pool = RedisConnectionFactory.createPool(config);
        // Counts are taken before the peer subscribes, because the node may already listen on
        // these custom channels. Waiting for before+1 proves the peer's own subscription: if the
        // node counts 1 on the audit channel, the peer is ready once the count reaches 2.
        String[] channels = {AuditClusterSync.CHANNEL, WatchClusterSync.CHANNEL, ErrorsClusterSync.CHANNEL};
        long[] before = new long[channels.length];
        for (int i = 0; i < channels.length; i++) {
            before[i] = subscribers("datasync:custom:" + channels[i]);
        }
        peerMessaging = new RedisMessagingService(pool, config, peer.getLogger());
        peerMessaging.init();
        peerAuditSync = new AuditClusterSync(peerMessaging, config, peer);
        // The AuditLog is handed the sync so that its local records are published. start() then
        // routes each incoming entry to recordRemote on the same log.
        peerAudit = new AuditLog(peer, config, peerAuditSync);
        peerAuditSync.start(peerAudit::recordRemote);
        peerWatch = new WatchClusterSync(peerMessaging, config, peer);
        // The listener flattens each notice into one string, which the watch test matches on its
        // uuid prefix, its tag and its "@sync-node" suffix.
        peerWatch.start((uuid, tag, name, detail, from) ->
                peerWatchEvents.add(uuid + " " + tag + " " + name + " " + detail + " @" + from));
        peerErrors = new RecentErrorsHandler(config);
        peerErrorsSync = new ErrorsClusterSync(peerMessaging, peerErrors, config, peer);
        peerErrorsSync.start();
        for (int i = 0; i < channels.length; i++) {
            String channel = "datasync:custom:" + channels[i];
            long least = before[i] + 1;
            TestServer.await("peer subscribed to " + channel, () -> subscribers(channel) >= least);
        }
        // The node must be listening on the main channel before the update test publishes to it.
        TestServer.await("node subscribed to " + CHANNEL, () -> subscribers(CHANNEL) >= 1);
    }

    @AfterAll
    static void stop() {
        // The finally block closes the server even if a peer component throws while stopping. The
        // syncs stop before the messaging service shuts down, and the pool closes last because
        // both the messaging service and subscribers() draw connections from it.
        try {
            peerErrorsSync.stop();
            peerWatch.stop();
            peerAuditSync.stop();
            peerMessaging.shutdown();
            pool.close();
        } finally {
            ts.close();
        }
    }

    /**
     * Asks Redis with PUBSUB NUMSUB; getOrDefault gives 0 when the reply has no entry for the
     * channel.
     */
    static long subscribers(String channel) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.pubsubNumSub(channel).getOrDefault(channel, 0L);
        }
    }

    /**
     * Returns at most 50 entries for the uuid's string form.
     */
    static List<AuditEntry> entries(AuditLog log, UUID uuid) {
        return log.query(uuid.toString(), 50);
    }

    @Test
    void updatePublishedByAPeerIsAppliedToTheOnlinePlayer() throws Exception {
        // Join, quit and a restored join leave the player online with a stored record that the
        // patch below can change.
        ts.join("RemoteUpdate");
        ts.quit("RemoteUpdate");
        StandInPlayer player = ts.joinRestored("RemoteUpdate");
        ts.api().patchPlayerField(player.getUniqueId(), "level", 42).join();
        // The pause gives any automatic application time to happen, so a level of 0 shows that
        // none did.
        Thread.sleep(300);
        assertEquals(0, player.getLevel(), "stored data alone is not applied");

        // Publishing from the peer is what must make the node reload the record and set level 42
        // on the online player.
        peerMessaging.publishUpdate(player.getUniqueId());
        TestServer.await("remote update applied", () -> player.getLevel() == 42);
    }

    @Test
    void auditEntriesCrossBetweenNodesOnceAndOnlyWithKnownActions() {
        UUID local = UUID.randomUUID();
        UUID remote = UUID.randomUUID();
        UUID bogus = UUID.randomUUID();
        audit.record(local.toString(), "AuditLocal", AuditEntry.Action.SAVE, "node-admin", "from node");
        TestServer.await("node entry at the peer", () -> !entries(peerAudit, local).isEmpty());
        AuditEntry absorbed = entries(peerAudit, local).get(0);
        assertEquals("sync-node", absorbed.getServer());
        assertEquals("from node", absorbed.getDetails());

        // A raw message with an action name the node cannot know. The node must drop it, which is
        // checked once the peer's real entry has arrived.
        peerMessaging.publishCustomMessage(AuditClusterSync.CHANNEL, "{\"ts\":1,\"uuid\":\"" + bogus
                + "\",\"action\":\"NO_SUCH_ACTION\",\"server\":\"sync-peer\",\"by\":\"x\"}");
        peerAudit.record(remote.toString(), "AuditRemote", AuditEntry.Action.PURGE, "peer-admin", "from peer");
        TestServer.await("peer entry at the node", () -> !entries(audit, remote).isEmpty());
        assertEquals("sync-peer", entries(audit, remote).get(0).getServer());
        assertEquals(AuditEntry.Action.PURGE, entries(audit, remote).get(0).getAction());
        assertTrue(entries(audit, bogus).isEmpty(), "unknown action dropped");

        // A second round trip: by then each node has also seen the echo of its own entry.
        UUID marker = UUID.randomUUID();
        // Both nodes record the same marker uuid, so each must end with two entries: its own and
        // the other's.
        audit.record(marker.toString(), null, AuditEntry.Action.SAVE, "node-admin", "marker");
        peerAudit.record(marker.toString(), null, AuditEntry.Action.SAVE, "peer-admin", "marker");
        // When both markers have crossed, each node has also handled the earlier traffic. A count
        // of exactly 1 for the local and remote uuids then shows that no node stored its own entry
        // a second time when the echo came back.
        TestServer.await("markers crossed", () -> entries(audit, marker).size() == 2 && entries(peerAudit, marker).size() == 2);
        assertEquals(1, entries(audit, local).size());
        assertEquals(1, entries(peerAudit, remote).size());
    }

    @Test
    void watchNoticesReachLocalWatchersAndTheCluster() {
        StandInPlayer watcher = ts.join("Watcher");
        // Makes Watcher an operator before it runs the watch command.
        ts.server.execute("op Watcher");
        ts.join("Watched");
        // Quitting first lets the restored join below load stored data, which produces the LOADED
        // notice with cause=JOIN.
        ts.quit("Watched");
        UUID watched = StandInServer.offlineUuid("Watched");
        ts.run("as Watcher datasync watch Watched", "Watching Watched.");

        // The mark makes awaitLine look only at messages that arrive after this point.
        int mark = watcher.messages().size();
        ts.joinRestored("Watched");
        String line = TestServer.awaitLine(watcher::messages, mark, "[watch] LOADED Watched cause=JOIN");
        // A notice raised on this node carries no "@server" suffix; a remote one does, as the
        // SAVED line below shows.
        assertFalse(line.contains("@"), line);
        TestServer.await("LOADED at the peer", () -> peerWatchEvents.stream().anyMatch(event ->
                event.startsWith(watched + " ") && event.contains("LOADED") && event.endsWith("cause=JOIN @sync-node")));

        mark = watcher.messages().size();
        // The tag carries color markup and no name is passed, yet the node's line reads plain
        // "SAVED Watched" and ends with the peer's name.
        peerWatch.publish(watched, "<color:#00fb9a>SAVED</color>", null, "cause=QUIT");
        TestServer.awaitLine(watcher::messages, mark, "[watch] SAVED Watched cause=QUIT @sync-peer");
    }

    @Test
    void severeRecordsCrossBetweenNodes() {
        // The nonce keeps this run's records apart from records left by other tests or runs.
        String nonce = Long.toString(System.nanoTime());
        // A WARNING is logged next to the SEVERE record so the test can show that only SEVERE
        // records cross.
        ts.plugin.getLogger().warning("local-warn-" + nonce);
        ts.plugin.getLogger().severe("local-severe-" + nonce);
        TestServer.await("SEVERE record at the peer", () -> peerErrors.snapshot(100).stream()
                .anyMatch(r -> r.message().endsWith("local-severe-" + nonce) && r.server().equals("sync-node")));
        // This is checked only after the SEVERE record has arrived, so the warning logged before
        // it has had the same chance to cross.
        assertTrue(peerErrors.snapshot(100).stream().noneMatch(r -> r.message().contains("local-warn-" + nonce)));

        // The record's fourth field is null, yet the node's errors command lists it as coming from
        // sync-peer.
        peerErrorsSync.publish(new RecentErrorsHandler.Record(System.currentTimeMillis(), "SEVERE", "peer-severe-" + nonce, null));
        // Each poll reruns the command and scans only the console lines written after the mark.
        TestServer.await("peer record in /datasync errors", () -> {
            int mark = ts.server.consoleMessages().size();
            ts.server.execute("datasync errors --contains peer-severe-" + nonce);
            List<String> lines = ts.server.consoleMessages();
            return lines.subList(mark, lines.size()).stream().anyMatch(l -> l.contains("SEVERE on sync-peer: peer-severe-" + nonce));
        });
    }
}
