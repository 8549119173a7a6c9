/*
 * Exercises the module side of the API against one test server started once for the whole class:
 * hand-written and builder-made sync modules, typed sync keys, per-module toggles and metrics,
 * status contributors and the datasync placeholders. Setup turns on every module id the tests
 * register and turns off kicking on pause. Each test registers through register, which runs on the
 * main thread, and closes or unregisters what it added. Data moves through join, quit and
 * joinRestored: a quit captures the active modules into storage and a restored join applies the
 * stored data back. The tests then check module state, loadModuleData results and command output.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.module.AbstractSyncModule;
import de.velnovex.datasynchronization.api.module.ModuleData;
import de.velnovex.datasynchronization.api.module.ModuleTask;
import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.SyncModuleMetrics;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Modules, sync keys and status contributors registered through the API and the placeholders. */
class ApiModuleTest {

    /**
     * One directory shared by every test in the class; the configuration test reads modules.yml
     * from it.
     */
    @TempDir
    static Path dir;
    /**
     * Server and API are shared by all tests, so each test must undo its registrations or they
     * show up in later ones.
     */
    static TestServer ts;
    static DataSynchronizationAPI api;

    @BeforeAll
    static void start() throws Exception {
        // Flat key/value pairs for TestServer.start. Kick-on-pause is off, which lets the
        // placeholder test pause an online player and still read player_paused for her.
        List<Object> pairs = new ArrayList<>(List.of("pause.kick-on-pause", false));
        // Each id gets a sync-modules.<id> entry set to true before the server starts, one per
        // module id the tests register.
        for (String id : List.of("full", "abs", "highprio", "lowprio", "dependent", "dependency", "singlekey", "multikeys", "togglemod")) {
            pairs.add("sync-modules." + id);
            pairs.add(true);
        }
        ts = TestServer.start(dir, pairs.toArray());
        api = ts.api();
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    /**
     * A 20 second limit turns a hung future into a TimeoutException instead of blocking the suite.
     */
    static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    /** Modules are registered and unregistered on the main thread, as a plug-in's onEnable does. */
    static Registration register(Supplier<Registration> registration) {
        // The AtomicReference carries the result out of the lambda; out.get() is only non-null if
        // onMain has run the task before it returns.
        AtomicReference<Registration> out = new AtomicReference<>();
        ts.onMain(() -> out.set(registration.get()));
        return out.get();
    }

    static Registration register(SyncModule module) {
        return register(() -> api.registerModule(module));
    }

    /** Sleeps; always true. */
    static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    static void close(Registration registration) {
        // Closing runs on the main thread too, matching how register adds the module.
        ts.onMain(registration::close);
    }

    /** A module written against the SyncModule interface itself. */
    static final class PointsModule implements SyncModule {
        /**
         * Live per-player state: capture reads points, apply writes them. calls records the
         * lifecycle hooks in order, and ticks counts runs of the scheduled task.
         */
        final Map<UUID, Integer> points = new ConcurrentHashMap<>();
        final List<String> calls = new CopyOnWriteArrayList<>();
        final AtomicInteger ticks = new AtomicInteger();

        @Override public String getId() { return "full"; }
        @Override public String getPluginName() { return "DataSynchronization"; }
        @Override public boolean isAvailable() { return true; }
        @Override public Map<String, Object> capture(Player player) {
            // A player with no entry is captured as 0.
            return Map.of("points", points.getOrDefault(player.getUniqueId(), 0));
        }
        @Override public void apply(Player player, Map<String, Object> data) {
            // Going through Number accepts whatever numeric type the data map holds.
            points.put(player.getUniqueId(), ((Number) data.get("points")).intValue());
        }
        @Override public void onEnable() { calls.add("enable"); }
        @Override public void onDisable() { calls.add("disable"); }
        @Override public List<ModuleTask> getScheduledTasks() {
            // The test waits until ticks exceeds 1, so the task must run repeatedly, not once.
            return List.of(ModuleTask.sync("tick", ticks::incrementAndGet, 1));
        }
        @Override public List<StatusEntry> getStatusEntries() {
            // The status test looks for this entry as the console line "  tracked: 1 players".
            return List.of(StatusEntry.ok("tracked", points.size() + " players"));
        }
        @Override public Map<String, Function<Player, String>> getPlaceholders() {
            // Resolved as %datasync_full_points%, which is the module id followed by this key.
            return Map.of("points", player -> String.valueOf(points.getOrDefault(player.getUniqueId(), 0)));
        }
    }

    @Test
    void moduleDataFollowsThePlayerAndTheHooksRun() throws Exception {
        PointsModule module = new PointsModule();
        Registration registration = register(module);
        assertSame(module, api.getModule("full"));
        assertTrue(api.getActiveModules().contains(module));
        // onEnable has run exactly once by the time register returns.
        assertEquals(List.of("enable"), module.calls);
        TestServer.await("the module's task", () -> module.ticks.get() > 1);

        UUID paul = ts.join("Paul").getUniqueId();
        module.points.put(paul, 42);
        // The papi command prefixes its answer with "[papi] ".
        assertEquals("[papi] 42", ts.server.execute("papi Paul %datasync_full_points%"));
        ts.quit("Paul");
        // Once Paul is offline the placeholder is left as raw text.
        assertEquals("[papi] %datasync_full_points%", ts.server.execute("papi Paul %datasync_full_points%"));
        // The quit captured 42 into storage.
        assertEquals(Map.of("points", 42), get(api.loadModuleData(paul, "full")));
        // With the map cleared, 42 can only come back through apply on the restored join.
        module.points.clear();
        ts.joinRestored("Paul");
        assertEquals(42, module.points.get(paul));
        // /datasync status is cached for 5 s, so it is asked again until the module's entry shows.
        TestServer.await("the module's status entry", () -> {
            int mark = ts.server.consoleMessages().size();
            ts.server.execute("datasync status --section sync modules");
            List<String> lines = ts.server.consoleMessages();
            // The subList reads only what this run printed. When the line is missing, !pause(250)
            // sleeps 250 ms and yields false, so each failed poll waits before the next try.
            return lines.subList(mark, lines.size()).contains("  tracked: 1 players") || !pause(250);
        });
        ts.quit("Paul");

        close(registration);
        // After close, the module is gone from the API, onDisable has run, and the tick count
        // stays the same over 300 ms.
        assertTrue(registration.isClosed());
        assertNull(api.getModule("full"));
        assertEquals(List.of("enable", "disable"), module.calls);
        int ticks = module.ticks.get();
        Thread.sleep(300);
        assertEquals(ticks, module.ticks.get(), "the task still runs after close");
    }

    /** The stored shape changed between version 1 ("pts") and version 2 ("points", ten times as much). */
    static final class CounterModule extends AbstractSyncModule {
        /**
         * Version 1 stores its value as "pts"; version 2 stores it as "points".
         */
        final int version;
        final Map<String, Object> defaults;
        final Map<UUID, Integer> values = new ConcurrentHashMap<>();
        final List<Map<String, Object>> applied = new CopyOnWriteArrayList<>();
        final List<Integer> migratedFrom = new CopyOnWriteArrayList<>();
        /**
         * Set by onConfigLoad and read by the test thread.
         */
        volatile ConfigurationSection config;

        CounterModule(String pluginName, int version, Map<String, Object> defaults) {
            super("abs", pluginName);
            this.version = version;
            this.defaults = defaults;
        }

        @Override public Map<String, Object> capture(Player player) {
            // The key follows the data version. For example, 4 is captured as {pts=4} under
            // version 1.
            return Map.of(version == 1 ? "pts" : "points", values.getOrDefault(player.getUniqueId(), 0));
        }
        @Override public void apply(Player player, Map<String, Object> data) {
            applied.add(data);
            values.put(player.getUniqueId(), ((Number) data.get(version == 1 ? "pts" : "points")).intValue());
        }
        @Override public int getDataVersion() { return version; }
        @Override public Map<String, Object> migrateData(Map<String, Object> stored, int fromVersion) {
            migratedFrom.add(fromVersion);
            // Reads "pts" whatever fromVersion is, so it only fits version 1 data. For example,
            // {pts=4} becomes {points=40}.
            return Map.of("points", ((Number) stored.get("pts")).intValue() * 10);
        }
        @Override public Map<String, Object> getDefaultConfig() { return defaults; }
        @Override public void onConfigLoad(ConfigurationSection section) { config = section; }
    }

    @Test
    void abstractModuleGetsItsConfigAndMigratesOlderData() throws Exception {
        // Its plug-in name matches no loaded plug-in, so registration must leave it inactive.
        CounterModule elsewhere = new CounterModule("NoSuchPlugin", 1, Map.of());
        Registration unavailable = register(elsewhere);
        assertFalse(api.getActiveModules().contains(elsewhere), "a module of a missing plug-in is active");
        close(unavailable);

        CounterModule v1 = new CounterModule("DataSynchronization", 1, Map.of("bonus", 5));
        Registration first = register(v1);
        assertTrue(api.getActiveModules().contains(v1));
        // The defaults (bonus 5) have been written into the module's section before onConfigLoad
        // is called.
        assertEquals(5, v1.config.getInt("bonus", -1));
        UUID abby = ts.join("Abby").getUniqueId();
        v1.values.put(abby, 4);
        ts.quit("Abby");
        close(first);

        CounterModule v2 = new CounterModule("DataSynchronization", 2, Map.of("bonus", 99));
        Registration second = register(v2);
        // The section from the first registration stays in place, so bonus is still 5, not 99. The
        // check also reads modules.yml on disk.
        assertEquals(5, v2.config.getInt("bonus", -1), "an existing section must not be overwritten");
        YamlConfiguration modulesYml = YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/DataSynchronization/modules.yml").toFile());
        assertEquals(5, modulesYml.getInt("abs.bonus", -1));
        // Abby's stored {pts=4} is from version 1, so it passes through migrateData from 1 and is
        // applied as {points=40}.
        ts.joinRestored("Abby");
        assertEquals(List.of(Map.of("points", 40)), v2.applied);
        assertEquals(List.of(1), v2.migratedFrom);
        ts.quit("Abby");
        // The next quit stores the version 2 data marked with __dataVersion 2.
        assertEquals(2, ((Number) get(api.loadModuleData(abby, "abs")).get("__dataVersion")).intValue());
        ts.joinRestored("Abby");
        // The second restore applies {points=40} again, and migratedFrom still holds only the
        // earlier call.
        assertEquals(List.of(Map.of("points", 40), Map.of("points", 40)), v2.applied);
        assertEquals(List.of(1), v2.migratedFrom, "data of the current version was migrated again");
        ts.quit("Abby");
        close(second);
    }

    @Test
    void builtModulesRunByPriorityOnceTheirDependenciesAreThere() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        // Priorities and values: low is 1 with n=2, high is 10 with n=1, and dependent is 5 with
        // n=3 and needs the module "dependency".
        SyncModule low = builtModule("lowprio", 1, 2, order).build();
        SyncModule high = builtModule("highprio", 10, 1, order).build();
        SyncModule dependent = builtModule("dependent", 5, 3, order).dependencies(Set.of("dependency")).build();
        List<Registration> registrations = new ArrayList<>();
        for (SyncModule module : List.of(low, high, dependent)) {
            registrations.add(register(module));
        }
        // dependent is registered, but it stays out of the active list until its dependency
        // exists.
        assertTrue(api.getRegisteredModules().contains(dependent));
        // Active modules come back by descending priority, high before low.
        assertEquals(List.of(high, low), ours(api.getActiveModules()));

        ts.join("Bert");
        ts.quit("Bert");
        // The quit captured only the two active modules, in priority order.
        assertEquals(List.of("capture highprio", "capture lowprio"), order);

        // Registering the missing dependency activates dependent, which takes its place between 10
        // and 1.
        registrations.add(register(SyncModule.builder().id("dependency").pluginName("DataSynchronization")
                .capture(player -> ModuleData.empty()).apply((player, data) -> { }).build()));
        assertEquals(List.of(high, dependent, low), ours(api.getActiveModules()));
        order.clear();
        ts.joinRestored("Bert");
        // Stored values 1 and 2 come back in priority order. dependent was inactive at the earlier
        // quit, so nothing of its was captured then, and it has no apply entry.
        assertEquals(List.of("apply highprio 1", "apply lowprio 2"), order);
        ts.quit("Bert");
        registrations.forEach(ApiModuleTest::close);
        // All three ids are gone after the closes. The filter ignores the "dependency" module.
        assertEquals(List.of(), ours(api.getRegisteredModules()));
    }

    private static de.velnovex.datasynchronization.api.module.SyncModuleBuilder builtModule(
            String id, int priority, int value, List<String> order) {
        // capture logs its id and returns n=value. apply logs the id and the n it received, with 0
        // if n is missing.
        return SyncModule.builder().id(id).pluginName("DataSynchronization").priority(priority)
                .capture(player -> {
                    order.add("capture " + id);
                    return ModuleData.of("n", value);
                })
                .apply((player, data) -> order.add("apply " + id + " " + data.getInt("n", 0)));
    }

    private static List<SyncModule> ours(java.util.Collection<SyncModule> modules) {
        // Keeps only the three priority-test ids, in the order of the given collection, so modules
        // from other tests and "dependency" don't affect the checks.
        return modules.stream().filter(module -> Set.of("lowprio", "highprio", "dependent").contains(module.getId())).toList();
    }

    @Test
    void syncKeysComeBackWithTheirTypesAfterTheStorageRoundTrip() throws Exception {
        Map<UUID, Integer> levels = new ConcurrentHashMap<>();
        Map<UUID, UUID> friends = new ConcurrentHashMap<>();
        Map<UUID, Character> grades = new ConcurrentHashMap<>();
        // The single key is stored under "value", as the loadModuleData check shows.
        Registration key = register(() -> api.syncKey("singlekey", Integer.class).pluginName("DataSynchronization")
                .capture(player -> levels.get(player.getUniqueId()))
                .apply((player, value) -> levels.put(player.getUniqueId(), value)).register());
        // Two typed keys in one module; available(() -> true) makes it active regardless of any
        // plug-in.
        Registration keys = register(() -> api.syncKeys("multikeys").available(() -> true)
                .key("friend", UUID.class, player -> friends.get(player.getUniqueId()),
                        (player, value) -> friends.put(player.getUniqueId(), value))
                .key("grade", Character.class, player -> grades.get(player.getUniqueId()),
                        (player, value) -> grades.put(player.getUniqueId(), value))
                .register());

        UUID kira = ts.join("Kira").getUniqueId();
        UUID friend = StandInServer.offlineUuid("Friend");
        levels.put(kira, 7);
        friends.put(kira, friend);
        grades.put(kira, 'B');
        ts.quit("Kira");
        assertEquals(Map.of("value", 7), get(api.loadModuleData(kira, "singlekey")));
        // In storage the UUID is held as its string while the Character stays 'B'. The restore
        // below must turn both back into their declared types.
        assertEquals(Map.of("friend", friend.toString(), "grade", 'B'), get(api.loadModuleData(kira, "multikeys")));

        levels.clear();
        friends.clear();
        grades.clear();
        // Clearing the cache makes the restored join read from storage, so the types really make
        // the round trip.
        api.clearCache(kira);
        ts.joinRestored("Kira");
        assertEquals(Integer.valueOf(7), levels.get(kira));
        assertEquals(friend, friends.get(kira));
        assertEquals(Character.valueOf('B'), grades.get(kira));
        ts.quit("Kira");

        close(key);
        close(keys);
        assertNull(api.getModule("singlekey"));
        assertNull(api.getModule("multikeys"));
    }

    @Test
    void togglesSwitchTheModuleAndMetricsCountItsWork() throws Exception {
        Registration registration = register(SyncModule.builder().id("togglemod").pluginName("DataSynchronization")
                .capture(player -> ModuleData.of("n", 1)).apply((player, data) -> { }).build());
        // A newly registered module starts with every counter at zero.
        assertEquals(new SyncModuleMetrics("togglemod", 0, 0, 0, 0, 0, 0), api.getModuleMetrics("togglemod"));
        ts.join("Tom");
        ts.quit("Tom");
        ts.joinRestored("Tom");
        SyncModuleMetrics metrics = api.getModuleMetrics("togglemod");
        // One capture from the quit and one apply from the restored join.
        assertEquals(1, metrics.captureCount());
        assertEquals(1, metrics.applyCount());
        assertEquals(metrics, api.getAllModuleMetrics().get("togglemod"));
        // An unknown id gives null, not a zeroed record.
        assertNull(api.getModuleMetrics("nosuchmodule"));

        api.setModuleEnabled("togglemod", false);
        assertFalse(api.isModuleEnabled("togglemod"));
        assertTrue(api.getDisabledModules().contains("togglemod"));
        assertFalse(api.getActiveModules().contains(api.getModule("togglemod")));
        ts.quit("Tom");
        // The quit while disabled leaves captureCount at 1.
        assertEquals(1, api.getModuleMetrics("togglemod").captureCount(), "a disabled module was captured");

        api.setModuleEnabled("togglemod", true);
        assertTrue(api.isModuleEnabled("togglemod"));
        assertFalse(api.getDisabledModules().contains("togglemod"));
        assertTrue(api.getActiveModules().contains(api.getModule("togglemod")));
        // One call looks for the enable entry in the audit, the other for the disable entry.
        ts.run("datasync audit --action module_toggle", "module-enabled");
        ts.run("datasync audit --action module_toggle", "module-disabled");
        close(registration);
    }

    @Test
    void statusContributorsAddTheirSectionUntilRemoved() {
        StatusContributor network = new StatusContributor() {
            @Override public String getSectionName() { return "Network"; }
            // An order of -100 puts this section ahead of the others.
            @Override public int getOrder() { return -100; }
            @Override public List<StatusEntry> getStatusEntries(CommandSender sender) {
                return List.of(StatusEntry.ok("cluster", "online"), StatusEntry.warning("lag", "high"));
            }
        };
        Registration registration = api.registerStatusContributor(network);
        int mark = ts.server.consoleMessages().size();
        ts.run("datasync status", "lag: high");
        List<String> lines = ts.server.consoleMessages();
        // Only this command's output is searched, and section headers are the lines containing
        // "──".
        List<String> headers = lines.subList(mark, lines.size()).stream().filter(line -> line.contains("──")).toList();
        assertEquals("── Network ──", headers.get(0).strip(), "a lower order comes first");
        assertTrue(lines.subList(mark, lines.size()).stream().anyMatch(line -> line.contains("cluster: online")));

        // Closing the registration removes the section. unregisterStatusContributor has the same
        // effect on a second registration.
        registration.close();
        ts.run("datasync status --section Network", "No status section matches");
        api.registerStatusContributor(network);
        ts.run("datasync status --section Network", "cluster: online");
        api.unregisterStatusContributor(network);
        ts.run("datasync status --section Network", "No status section matches");
    }

    @Test
    void placeholdersResolveThroughPlaceholderApi() {
        ts.join("Pia");
        UUID pia = StandInServer.offlineUuid("Pia");
        // Each name must resolve to something non-blank, not be echoed back as %datasync_...%.
        for (String name : List.of("status", "storage", "cache_type", "cache_size", "messaging", "messaging_health",
                "server_name", "total_saves", "total_loads", "failed_saves", "failed_loads", "cache_hit_rate",
                "avg_save_ms", "avg_load_ms", "pending_ops", "uptime", "retries", "pipeline_queued",
                "pipeline_running", "pipeline_max", "shards", "sharding_enabled", "player_locked",
                "player_session_owned", "player_paused")) {
            String resolved = papi("Pia", name);
            assertFalse(resolved.isBlank() || resolved.startsWith("%datasync_"), name + " -> " + resolved);
        }
        assertEquals("ready", papi("Pia", "status"));
        // Expected values for this server's setup.
        assertEquals("h2", papi("Pia", "storage"));
        assertEquals("memory", papi("Pia", "cache_type"));
        assertEquals("auto", papi("Pia", "messaging"));
        assertEquals("healthy", papi("Pia", "messaging_health"));
        assertEquals(api.getServerName(), papi("Pia", "server_name"));
        assertEquals("10000", papi("Pia", "pipeline_max"));
        assertEquals("false", papi("Pia", "sharding_enabled"));
        // While Pia is online, her session is owned and locked here.
        assertEquals("true", papi("Pia", "player_session_owned"));
        assertEquals("true", papi("Pia", "player_locked"));
        assertEquals("false", papi("Pia", "player_paused"));
        api.setSyncPaused(pia, true);
        assertEquals("true", papi("Pia", "player_paused"));
        // Resuming keeps the pause from carrying into other checks.
        api.setSyncPaused(pia, false);
        // An unknown key is left as raw placeholder text.
        assertEquals("%datasync_nosuch_key%", papi("Pia", "nosuch_key"));
        ts.quit("Pia");
        // After the quit, player placeholders no longer resolve.
        assertEquals("%datasync_player_paused%", papi("Pia", "player_paused"));
    }

    private static String papi(String player, String name) {
        // Strips the "[papi] " prefix that the command puts before every answer.
        return ts.server.execute("papi " + player + " %datasync_" + name + "%").substring("[papi] ".length());
    }
}
