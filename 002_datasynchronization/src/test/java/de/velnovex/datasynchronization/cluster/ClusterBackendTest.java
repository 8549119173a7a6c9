/*
 * Runs the plugin's cache, messaging and session-ownership back ends against Redis and RabbitMQ on
 * localhost. The TestServer acts as node-a, and Peer builds node-b from the same service classes
 * with a copy of node-a's config. Each parameterized test picks one back end, has players join and
 * quit on node-a, and checks that node-b sees node-a's writes and that node-a acts on what node-b
 * writes. forgetBrokerState clears the players' Redis keys and the per-node RabbitMQ queues before
 * and after every test, so one run does not see another's state. For the plugin-message transport,
 * relay forwards messages the way a BungeeCord proxy would.
 */
package de.velnovex.datasynchronization.cluster;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.cache.impl.RabbitMQCacheProvider;
import de.velnovex.datasynchronization.cache.impl.RedisCacheProvider;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.impl.PluginMessageMessagingService;
import de.velnovex.datasynchronization.messaging.impl.RabbitMQMessagingService;
import de.velnovex.datasynchronization.messaging.impl.RedisMessagingService;
import de.velnovex.datasynchronization.session.SessionOwnership;
import de.velnovex.datasynchronization.session.SessionOwnershipService;
import de.velnovex.datasynchronization.session.impl.RabbitMQSessionOwnershipService;
import de.velnovex.datasynchronization.session.impl.RedisSessionOwnershipService;
import de.velnovex.datasynchronization.util.RabbitMQConnectionManager;
import de.velnovex.datasynchronization.util.RedisConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cache, messaging and session back ends against the Redis and RabbitMQ servers on loopback. The
 * stand-in server runs node-a; node-b is the project's own service classes wired by hand against
 * the same servers (one stand-in server per JVM).
 */
class ClusterBackendTest {

    /**
     * node-a gets this exchange and channel through its config pairs. Peer copies that config.yml,
     * so node-b uses the same names.
     */
    private static final String EXCHANGE = "datasync-test";
    private static final String REDIS_CHANNEL = "datasync-test:sync";
    /**
     * Every player name used below. forgetBrokerState deletes the keys of these players only.
     */
    private static final List<String> PLAYERS = List.of("Carol", "Dave", "Alice", "Erin", "Frank");
    /**
     * Passed as the TTL argument to node-b's cache providers.
     */
    private static final long TTL = 60_000;

    @TempDir
    Path dir;

    /** Session and cache keys of the test players and the per-node queues left by an earlier run. */
    @BeforeEach
    @AfterEach
    void forgetBrokerState() throws Exception {
        // Connects to Redis on its default port. Both keys are built from the offline UUID of each
        // name.
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            for (String name : PLAYERS) {
                UUID uuid = StandInServer.offlineUuid(name);
                jedis.del("datasync:session:" + uuid, "datasync:cache:" + uuid);
            }
        }
        // A default ConnectionFactory connects to a local broker. Queue names are the exchange, an
        // optional kind suffix and the node, for example datasync-test.messaging.node-b.
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            for (String kind : List.of("", ".messaging", ".session")) {
                for (String node : List.of("node-a", "node-b")) {
                    channel.queueDelete(EXCHANGE + kind + "." + node);
                }
            }
        }
    }

    /**
     * Starts node-a.
     */
    private TestServer start(Object... config) throws IOException {
        // The fixed node-a pairs come first and the test's own pairs follow; toArray flattens both
        // into the single varargs list that TestServer.start reads as alternating keys and values.
        return TestServer.start(dir, Stream.concat(Stream.of("server-name", "node-a", "redis.channel", REDIS_CHANNEL,
                "rabbitmq.exchange", EXCHANGE), Stream.of(config)).toArray());
    }

    @ParameterizedTest
    @ValueSource(strings = {"memory", "none", "redis", "rabbitmq", "tiered"})
    void dataSavedThroughTheCacheIsReadBack(String type) throws Exception {
        // try-with-resources closes in reverse order, so node-b's services shut down before
        // node-a.
        try (TestServer ts = start("cache.type", type); Peer peer = new Peer(ts)) {
            // Only redis, tiered and rabbitmq share data between the nodes, so only they get a
            // node-b cache. For memory and none, the test ends after the local round trip.
            CacheProvider shared = switch (type) {
                case "redis", "tiered", "rabbitmq" -> peer.cache(type);
                default -> null;
            };
            ts.join("Carol");
            ts.server.execute("give Carol DIAMOND 5");
            ts.server.execute("set Carol level 7");
            ts.quit("Carol");
            if (!type.equals("redis") && !type.equals("tiered")) {
                // Redis counts every datasync:cache key on the server, so only the local caches are counted.
                String entries = ts.run("datasync cache info", "Entries:");
                // The none type keeps nothing, so it shows 0 entries. The memory and rabbitmq
                // types hold only Carol, so they show 1.
                assertTrue(entries.endsWith(type.equals("none") ? "Entries: 0" : "Entries: 1"), entries);
            }
            StandInPlayer carol = ts.joinRestored("Carol");
            assertEquals(new ItemStack(Material.DIAMOND, 5), carol.getInventory().getItem(0));
            assertEquals(7, carol.getLevel());
            if (shared == null) {
                return;
            }
            // The shared cache holds what node-a saved, and node-a serves what node-b put there.
            UUID carolId = carol.getUniqueId();
            // node-a's save reaches node-b's cache asynchronously, so the test polls for it.
            TestServer.await("Carol in node-b's cache", () -> shared.get(carolId) != null);
            Map<String, Object> data = shared.get(carolId).toMap();
            assertEquals(7, PlayerData.fromMap(data).getLevel());
            // Carol's record is copied under Dave's UUID with level 42. Dave's join can only show
            // 42 and five diamonds if node-a reads what node-b wrote.
            data.put(PlayerData.K_LEVEL, 42);
            shared.put(StandInServer.offlineUuid("Dave"), PlayerData.fromMap(data));
            if (type.equals("rabbitmq")) {
                // With rabbitmq the entry reaches node-a's local cache by message. Waiting for a
                // size of 2 (Carol and Dave) keeps the join from loading before the entry arrives.
                TestServer.await("Dave in node-a's cache", () -> ts.api().getCacheSize() == 2);
            }
            StandInPlayer dave = ts.joinRestored("Dave");
            assertEquals(42, dave.getLevel());
            assertEquals(new ItemStack(Material.DIAMOND, 5), dave.getInventory().getItem(0));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"redis", "rabbitmq", "pluginmsg"})
    void updatePublishedByOneNodeReachesTheOther(String transport) throws Exception {
        try (TestServer ts = start("messaging-service", transport); Peer peer = new Peer(ts)) {
            MessagingService other = peer.messaging(transport);
            // The set is concurrent because the handler runs on back-end threads while the test
            // polls the set.
            Set<UUID> received = ConcurrentHashMap.newKeySet();
            other.addUpdateHandler(received::add);
            if (transport.equals("redis")) {
                try (Jedis jedis = peer.pool().getResource()) {
                    // Redis pub/sub does not deliver messages to a channel before anyone
                    // subscribes, so the test waits until both nodes' subscriptions are counted.
                    TestServer.await("both nodes subscribed", () -> jedis.pubsubNumSub(REDIS_CHANNEL).get(REDIS_CHANNEL) == 2);
                }
            }
            ts.join("Carol"); // carries the plug-in messages
            ts.join("Alice");
            ts.server.execute("give Alice DIAMOND 5");
            ts.quit("Alice");
            UUID alice = StandInServer.offlineUuid("Alice");
            // relay always returns true, so each poll first forwards any pending plugin messages,
            // and the result depends only on whether Alice's UUID arrived.
            TestServer.await("node-a's save announced to node-b", () -> relay() && received.contains(alice));

            // node-b's update makes node-a apply the stored data to the player online there.
            StandInPlayer player = ts.joinRestored("Alice");
            ts.server.execute("give Alice DIAMOND 3");
            // The restored five diamonds plus the three given make 8. After node-b's update,
            // node-a reapplies the stored 5, which is what the wait below checks.
            assertEquals(8, player.getInventory().getItem(0).getAmount());
            other.publishUpdate(alice);
            TestServer.await("node-b's update applied on node-a",
                    () -> relay() && player.getInventory().getItem(0).getAmount() == 5);
        }
    }

    /**
     * Plays the proxy for plug-in messages: each "Forward" request sent through a player is
     * delivered as the proxy delivers it, to every listener of this server (node-a and node-b).
     */
    private static boolean relay() {
        // The loops run over copies because messages are removed from each player's live list
        // inside the loop.
        for (Player online : List.copyOf(Bukkit.getOnlinePlayers())) {
            StandInPlayer player = (StandInPlayer) online;
            for (StandInPlayer.PluginMessage message : List.copyOf(player.pluginMessages())) {
                // Each message is removed before it is parsed, so messages that are not Forward
                // requests are dropped as well and nothing is handled twice on the next poll.
                player.pluginMessages().remove(message);
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.data()));
                    // A BungeeCord Forward request holds "Forward", the target server, the
                    // sub-channel, a short length and the payload. The proxy delivers the
                    // sub-channel, the length and the payload.
                    if (!message.channel().equals("BungeeCord") || !in.readUTF().equals("Forward")) {
                        continue;
                    }
                    in.readUTF(); // target server
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(in.readUTF()); // sub-channel
                    byte[] data = new byte[in.readShort()];
                    in.readFully(data);
                    out.writeShort(data.length);
                    out.write(data);
                    // The message is dispatched back through the same player, so every listener on
                    // this server receives it, both node-a's and node-b's.
                    Bukkit.getMessenger().dispatchIncomingMessage(player, "BungeeCord", bytes.toByteArray());
                } catch (IOException e) {
                    // The exception is wrapped because relay runs inside await's lambda, which
                    // cannot throw checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        }
        return true;
    }

    @ParameterizedTest
    @ValueSource(strings = {"redis", "rabbitmq"})
    void claimIsHeldUntilReleasedThenHandedOver(String backend) throws Exception {
        boolean redis = backend.equals("redis");
        // The short session heartbeat keeps the waits for a dropped claim short.
        try (TestServer ts = start("messaging-service", backend, "session.heartbeat-millis", 500); Peer peer = new Peer(ts)) {
            SessionOwnershipService other = peer.sessions(backend);
            UUID erin = StandInServer.offlineUuid("Erin");
            ts.join("Erin");
            ts.server.execute("give Erin DIAMOND 1");
            String held = awaitSession(ts, "Erin", "Local claim: token=");
            // The regex uses (?s) so that .* spans the lines of the multi-line reply, and the
            // digits after token= are kept as the fencing token.
            long token = Long.parseLong(held.replaceAll("(?s).*Local claim: token=(\\d+).*", "$1"));
            if (redis) {
                assertTrue(held.contains("Cluster owner: node-a (token " + token + ")"), held);
                // On Redis, node-b cannot claim a player that node-a holds, so the claim returns
                // null.
                assertNull(other.claim(erin, "node-b").join());
            }
            // node-b waits for the handoff until node-a releases the claim on quit.
            TestServer.await("node-b waits for node-a", () -> !other.awaitHandoff(erin).isDone());
            // The wait above means node-b already sees node-a's claim. This future must complete
            // only once node-a releases the claim when Erin quits.
            CompletableFuture<Void> handoff = other.awaitHandoff(erin);
            ts.quit("Erin");
            // The timeout fails the test if the release does not arrive within 3 seconds.
            handoff.get(3, TimeUnit.SECONDS);
            SessionOwnership taken = other.claim(erin, "node-b").join();
            assertNotNull(taken);
            if (redis) {
                // A later claim gets a higher fencing token than the claim node-a held.
                assertTrue(taken.fencingToken() > token);
                assertTrue(awaitSession(ts, "Erin", "Cluster owner: node-b (token " + taken.fencingToken() + ")")
                        .contains("Local claim: none"));
            }

            // The other way round: node-a's join loads only once node-b has released the player.
            TestServer.await("node-a waits for node-b", () -> !ts.api().awaitSessionHandoff(erin).isDone());
            StandInPlayer player = ts.join("Erin");
            // While node-b holds Erin, node-a's join must not load. After a 1-second pause, slot 0
            // is still empty.
            Thread.sleep(1000);
            assertNull(player.getInventory().getItem(0));
            if (redis) {
                assertTrue(awaitSession(ts, "Erin", "Cluster owner: node-b").contains("Local claim: none"));
            }
            other.release(taken);
            // Erin must be restored within 3 seconds of the release, which shows that the release
            // triggered the load and the handoff timeout did not.
            long released = System.currentTimeMillis();
            TestServer.await("Erin restored", () -> player.getInventory().getItem(0) != null);
            assertTrue(System.currentTimeMillis() - released < 3000, "restored by the release, not the handoff timeout");

            // node-a does not wait for a claim of its own (on Redis one left from before a restart).
            ts.quit("Erin");
            if (redis) {
                try (Jedis jedis = peer.pool().getResource()) {
                    // This writes a claim naming node-a with a 10-second expiry, the kind of key
                    // left from before a restart.
                    jedis.psetex("datasync:session:" + erin, 10_000L, "node-a|1");
                }
            }
            long rejoined = System.currentTimeMillis();
            ts.joinRestored("Erin");
            // The rejoin finishes quickly, so node-a does not wait on a claim in its own name.
            assertTrue(System.currentTimeMillis() - rejoined < 3000, "node-a waited for itself");

            // A newer claim (on Redis after node-a's key lapsed) drops node-a's claim at its next heartbeat.
            UUID frank = StandInServer.offlineUuid("Frank");
            ts.join("Frank");
            awaitSession(ts, "Frank", "Local claim: token=");
            if (redis) {
                try (Jedis jedis = peer.pool().getResource()) {
                    // Deleting Frank's key acts like node-a's key lapsing, so node-b's Redis claim
                    // can succeed.
                    jedis.del("datasync:session:" + frank);
                }
            }
            SessionOwnership newer = other.claim(frank, "node-b").join();
            assertNotNull(newer);
            // Polls until node-a's heartbeat notices the newer claim and drops its own.
            String dropped = awaitSession(ts, "Frank", "Local claim: none");
            if (redis) {
                assertTrue(dropped.contains("Cluster owner: node-b (token " + newer.fencingToken() + ")"), dropped);
            }
        }
    }

    /** Repeats /datasync debug session until its reply contains {@code fragment}; returns the reply. */
    private static String awaitSession(TestServer ts, String player, String fragment) {
        // A one-element array carries the last reply out of the lambda, because a lambda can only
        // capture effectively final locals.
        String[] reply = new String[1];
        TestServer.await("debug session " + player + " showing " + fragment, () -> {
            // The mark restricts the reply to the console lines written after this command. The
            // wait for the "Cluster owner" line keeps the reply from being joined before that line
            // is printed.
            int mark = ts.server.consoleMessages().size();
            ts.server.execute("datasync debug session " + player);
            TestServer.awaitLine(ts.server::consoleMessages, mark, "Cluster owner");
            List<String> lines = ts.server.consoleMessages();
            reply[0] = String.join("\n", lines.subList(mark, lines.size()));
            return reply[0].contains(fragment);
        });
        return reply[0];
    }

    /** A plug-in for node-b's own config.yml (server-name node-b) and plug-in channels. */
    public static final class PeerPlugin extends JavaPlugin {
    }

    /** node-b: the project's service classes wired by hand, as DataSyncModule wires them. */
    private static final class Peer implements AutoCloseable {
        private final JavaPlugin plugin;
        private final ConfigManager config;
        /**
         * push adds to the head and pop takes from the head, so services close in reverse order of
         * creation, for example a cache before the pool or RabbitMQ connection it uses.
         */
        private final Deque<Runnable> closers = new ArrayDeque<>();
        /**
         * The pool and the RabbitMQ manager are created on first use, so a test that needs only
         * one broker never connects to the other.
         */
        private JedisPool pool;
        private RabbitMQConnectionManager rabbit;

        Peer(TestServer ts) throws IOException {
            // node-b's config is node-a's config.yml with only server-name changed, so the broker
            // settings, exchange and channel match.
            Path folder = ts.dir.resolve("node-b");
            Files.createDirectories(folder);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                    ts.dir.resolve("plugins/DataSynchronization/config.yml").toFile());
            yaml.set("server-name", "node-b");
            yaml.save(folder.resolve("config.yml").toFile());
            // PeerPlugin is loaded into the same server as a second plugin, with a minimal
            // plugin.yml and node-b's folder.
            plugin = ts.server.load(PeerPlugin.class,
                    "name: Peer\nversion: '1'\nmain: " + PeerPlugin.class.getName() + "\n", folder);
            config = new ConfigManager(plugin);
            config.load();
        }

        JedisPool pool() {
            if (pool == null) {
                pool = RedisConnectionFactory.createPool(config);
                closers.push(pool::close);
            }
            return pool;
        }

        RabbitMQConnectionManager rabbit() throws Exception {
            if (rabbit == null) {
                rabbit = new RabbitMQConnectionManager(config, plugin.getLogger());
                closers.push(rabbit::shutdown);
            }
            return rabbit;
        }

        CacheProvider cache(String type) throws Exception {
            // rabbitmq gets the RabbitMQ provider, and every other type, tiered included, gets the
            // Redis provider.
            CacheProvider cache = type.equals("rabbitmq")
                    ? new RabbitMQCacheProvider(config, plugin.getLogger(), TTL, rabbit())
                    : new RedisCacheProvider(pool(), plugin.getLogger(), TTL);
            cache.init();
            closers.push(cache::shutdown);
            return cache;
        }

        MessagingService messaging(String transport) throws Exception {
            MessagingService messaging = switch (transport) {
                case "redis" -> new RedisMessagingService(pool(), config, plugin.getLogger());
                case "rabbitmq" -> new RabbitMQMessagingService(config, plugin.getLogger(), rabbit());
                // Any transport other than redis or rabbitmq sends plugin messages through the
                // server as node-b's plugin.
                default -> new PluginMessageMessagingService(plugin, plugin.getLogger());
            };
            messaging.init();
            closers.push(messaging::shutdown);
            return messaging;
        }

        SessionOwnershipService sessions(String backend) throws Exception {
            // The Redis service takes the node name directly, while the RabbitMQ service is given
            // the config, whose server-name is node-b.
            SessionOwnershipService sessions = backend.equals("redis")
                    ? new RedisSessionOwnershipService(pool(), plugin.getLogger(), 10_000, 500, "node-b")
                    : new RabbitMQSessionOwnershipService(config, plugin.getLogger(), rabbit(), 10_000, 500);
            sessions.init();
            closers.push(sessions::shutdown);
            return sessions;
        }

        @Override
        public void close() {
            // The loop drains the stack, so the services close in reverse order of creation.
            while (!closers.isEmpty()) {
                closers.pop().run();
            }
        }
    }
}
