/*
 * Drives the node-level /datasync subcommands through one server shared by the class and checks
 * their replies, the audit entries they leave and the cache and metrics state they change. The
 * server starts once with messaging off and an empty table prefix, and Cara's data is stored
 * before any test runs. Console commands go through replies, player commands through
 * playerReplies, and completions through tab. The server and its config.yml are shared, so a test
 * that rewrites the config (cache lifetime, messaging service) leaves that change in place for the
 * tests that run after it.
 */
package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.translation.Lang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static de.velnovex.datasynchronization.command.PlayerDataCommandsTest.audit;
import static de.velnovex.datasynchronization.command.PlayerDataCommandsTest.online;
import static de.velnovex.datasynchronization.command.PlayerDataCommandsTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The subcommands about the node itself: help, tab completion, reload, version, doctor, debug,
 * metrics, whoami, translations, cache, watch, search, benchmark and stats. Cara has stored data;
 * the table prefix is empty, which doctor reports.
 */
class ServerCommandsTest {

    /**
     * Static, so the one server started in start() keeps one plug-in folder for every test; tests
     * write config.yml and seed.json into it.
     */
    @TempDir
    static Path dir;
    private static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        // The key/value pairs override config: messaging none keeps the node alone, the empty
        // prefix is what doctor warns about, and there is one pipeline worker per available
        // processor.
        ts = TestServer.start(dir, "messaging-service", "none", "data.table-prefix", "",
                "pipeline.workers", Runtime.getRuntime().availableProcessors());
        // Gives Cara a stored row, which the completion of offline names, cache, search and stats
        // tests rely on.
        session(ts, "Cara", "set % level 3");
    }

    @AfterAll
    static void stop() {
        // ts stays null when start() threw, so closing is skipped rather than failing a second
        // time.
        if (ts != null) ts.close();
    }

    private static String replies(String line, String expect) {
        return ts.replies(line, expect);
    }

    /** Runs a command as the online player and returns its replies, once one contains {@code expect}. */
    private static String playerReplies(String name, String command, String expect) {
        StandInPlayer player = (StandInPlayer) ts.server.getPlayerExact(name);
        // Messages before mark belong to earlier commands, so only those after it are returned.
        int mark = player.messages().size();
        // The as prefix runs the command with the player as sender, so that player's permissions
        // decide the result.
        ts.server.execute("as " + name + " " + command);
        TestServer.awaitLine(player::messages, mark, expect);
        // An empty task on the main thread runs before the list is read, so replies sent after the
        // awaited line are included in the joined text.
        ts.onMain(() -> { });
        return String.join("\n", player.messages().subList(mark, player.messages().size()));
    }

    /**
     * Returns the completion line as "[tab] " followed by comma-separated candidates; a trailing
     * space in partial asks for the next argument.
     */
    private static String tab(String who, String partial) {
        return ts.server.execute("tab " + who + " " + partial);
    }

    @Test
    void helpListsOnlyTheCommandsTheSenderMayUse() {
        // Console help lists every command, and an unknown subcommand falls back to the same help.
        String all = replies("datasync", "DataSync commands");
        assertTrue(all.contains("/datasync restore <player> <#>") && all.contains("/datasync vault balance <player>"), all);
        assertTrue(replies("datasync bogus", "DataSync commands").contains("/datasync search <text>"));

        // Dora holds only two command permissions, so her help and completions shrink to those
        // two.
        online(ts, "Dora", "perm % datasync.command.history true", "perm % datasync.command.whoami true");
        String help = playerReplies("Dora", "datasync", "/datasync whoami");
        assertTrue(help.contains("/datasync history <player>"), help);
        assertFalse(help.contains("/datasync reload") || help.contains("vault balance"), help);
        // A command left out of the help is also refused when typed.
        playerReplies("Dora", "datasync reload", "You do not have permission to do that.");
        ts.quit("Dora");
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        online(ts, "Dora", "perm % datasync.command.history true", "perm % datasync.command.whoami true");
        // Root completion lists only the permitted subcommands.
        assertEquals("[tab] history, whoami", tab("Dora", "datasync "));
        // A subcommand the sender may not use completes to nothing.
        assertEquals("[tab] ", tab("Dora", "datasync purge "));
        // With an empty argument only the online Dora is offered, yet the prefix c below yields
        // the stored, offline Cara, matched regardless of case.
        assertEquals("[tab] Dora", tab("Dora", "datasync history "));
        assertEquals("[tab] Cara", tab("console", "datasync history c"));
        // saveandkick offers * besides the online names.
        assertEquals("[tab] *, Dora", tab("console", "datasync saveandkick "));
        assertEquals("[tab] version, view, view-confirm, vault", tab("console", "datasync v"));
        assertEquals("[tab] info, clear, refresh", tab("console", "datasync cache "));
        // Flag values complete too: --only in becomes inventory.
        assertEquals("[tab] inventory", tab("console", "datasync restore Cara 1 --only in"));
        // In a comma list only the last element is completed and the earlier ones are kept:
        // food,ex becomes food,experience.
        assertEquals("[tab] food,experience", tab("console", "datasync reset Cara --type food,ex"));
        // import completes file names from the plug-in folder, so the file is written there first.
        Files.writeString(dir.resolve("plugins/DataSynchronization/seed.json"), "{}");
        assertEquals("[tab] seed.json", tab("console", "datasync import se"));
        ts.quit("Dora");
    }

    @Test
    void reloadRereadsTheChosenParts() throws Exception {
        Path file = dir.resolve("plugins/DataSynchronization/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        // Changes the cache lifetime on disk only; the running node keeps 30 minutes until the
        // config part is reloaded, and the new 7 stays for later tests.
        config.set("cache.ttl-minutes", 7);
        config.save(file.toFile());

        // Part names are matched regardless of case (SCHEDULERS); leaving config out keeps the old
        // lifetime, as the next check shows.
        replies("datasync reload --only translations,SCHEDULERS", "Reloaded.");
        assertTrue(replies("datasync cache info", "Entries:").contains("Entry lifetime: 30 min"));
        replies("datasync reload --only config", "Reloaded.");
        assertTrue(replies("datasync cache info", "Entries:").contains("Entry lifetime: 7 min"));
        // The RELOAD audit entry lists the parts reloaded, here only config.
        assertEquals("config", audit(ts, "*", AuditEntry.Action.RELOAD));
        replies("datasync reload", "Reloaded.");
        // A bare reload covers all four parts, listed in this order.
        assertEquals("config,translations,modules,schedulers", audit(ts, "*", AuditEntry.Action.RELOAD));

        // Any unknown part is named in the reply, even a lone comma.
        replies("datasync reload --only config,bogus", "Unknown part \"bogus\"");
        replies("datasync reload --only ,", "Unknown part \",\"");
    }

    @Test
    void versionDoctorAndDebugDescribeThisNode() {
        String version = replies("datasync version", "Java: ");
        // Version reports the API, the storage backend with its table prefix, the messaging
        // service and the cache type.
        assertTrue(version.contains("API: 1.0.0 (1.0)") && version.contains("Storage: h2 (table prefix \"\")")
                && version.contains("Messaging: none") && version.contains("Cache: memory"), version);

        String doctor = replies("datasync doctor", "Config checks");
        // Each doctor check is marked ✔ or ⚠; the empty prefix set in start() produces the
        // warning.
        assertTrue(doctor.contains("✔ Storage h2 answered in") && doctor.contains("✔ Circuit breaker is closed.")
                && doctor.contains("⚠ The table prefix is empty."), doctor);
        // --quiet keeps the warnings and drops the heading and the passing checks.
        String quiet = replies("datasync doctor --quiet", "The table prefix is empty.");
        assertFalse(quiet.contains("Doctor") || quiet.contains("answered in") || quiet.contains("Cache memory"), quiet);

        String debug = replies("datasync debug", "Sharding is off. All data is in one h2 store.");
        // Without a topic, debug shows the sharding state and the queue fill against its capacity
        // of 10000.
        assertTrue(debug.contains("Queue: 0/10000") && debug.contains("Backend: none"), debug);
        online(ts, "Wes");
        // debug session reports this node's claim on an online player's session and the cluster
        // owner.
        assertTrue(replies("datasync debug session Wes", "Cluster owner: none").contains("Local claim: token="));
        replies("datasync debug bogus", "Unknown topic \"bogus\"");
        ts.server.execute("op Wes");
        // --watch repeats the pipeline topic every 2 seconds for up to 300 seconds; the test waits
        // only for the first report.
        assertTrue(playerReplies("Wes", "datasync debug pipeline --watch", "Coalesced saves:")
                .contains("Showing pipeline every 2 seconds for up to 300 seconds."));
        ts.quit("Wes");
    }

    @Test
    void doctorFlagsH2WithAMessagingServiceButNotWithAuto() throws Exception {
        Path file = dir.resolve("plugins/DataSynchronization/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        // Each value is written and the config reloaded; only redis together with H2 storage draws
        // the warning, auto does not, and the loop ends on none, the value start() set.
        for (String messaging : List.of("auto", "redis", "none")) {
            config.set("messaging-service", messaging);
            config.save(file.toFile());
            replies("datasync reload --only config", "Reloaded.");
            String doctor = replies("datasync doctor", "Config checks");
            assertEquals("redis".equals(messaging), doctor.contains("Storage is H2 (local file) but messaging is"), doctor);
        }
    }

    @Test
    void metricsCountSavesAndLoadsUntilReset() {
        // A session for Mia produces saves, so the counters are above zero before the reset.
        session(ts, "Mia", "set % level 2");
        assertFalse(replies("datasync metrics", "Pending operations:").contains("Saves: 0 "));
        replies("datasync metrics --reset", "Metrics reset.");
        // The reset is audited under the RELOAD action.
        assertEquals("metrics:reset (per-node counters + timing windows)", audit(ts, "*", AuditEntry.Action.RELOAD));
        String reset = replies("datasync metrics", "Pending operations:");
        assertTrue(reset.contains("Saves: 0 (0 failed)") && reset.contains("Loads: 0 (0 failed)"), reset);
        // One API read after the reset; it counts as a cache hit, so Mia's data is still cached
        // from the session.
        ts.api().getPlayerData(StandInServer.offlineUuid("Mia")).join();
        assertTrue(replies("datasync metrics", "Pending operations:").contains("(1 hits, 0 misses)"));
    }

    @Test
    void whoamiReportsRightsAndSessionState() {
        String console = replies("datasync whoami", "commands allowed");
        // The console holds every command: 39 of 39.
        assertTrue(console.contains("You are the console.") && console.contains("Admin: yes · commands allowed: 39/39"), console);
        // Three granted permissions give 3/39, and the allowed names appear as history, whoami,
        // search.
        online(ts, "Dora", "perm % datasync.command.history true", "perm % datasync.command.whoami true",
                "perm % datasync.command.search true");
        String dora = playerReplies("Dora", "datasync whoami", "editor open:");
        assertTrue(dora.contains("Admin: no · commands allowed: 3/39") && dora.contains("Allowed: history, whoami, search"), dora);
        // Dora is online with a session on this node, her sync is not paused and she has no view
        // open.
        assertTrue(dora.contains("Sync paused: no · session here: yes · view open: no"), dora);
        ts.quit("Dora");
    }

    @Test
    void translationsShowAndSwitchTheActiveLanguage() {
        String info = replies("datasync translations", "fallback: en");
        // Info names the active language, the loaded ones (de and pt_br among them) and the
        // fallback en.
        assertTrue(info.contains("Language: en") && info.contains("de") && info.contains("pt_br"), info);
        // The code is accepted in upper case, and the switch is audited as old->new.
        ts.server.execute("datasync translations set DE");
        assertEquals("de", Lang.manager().activeLanguage());
        assertEquals("translations:set en->de", audit(ts, "*", AuditEntry.Action.RELOAD));
        // Reloading translations goes back to en, so set changes only the running node, not the
        // configured language.
        ts.server.execute("datasync reload --only translations");
        assertEquals("en", Lang.manager().activeLanguage());

        // An unloaded code, a missing argument and an unknown action each answer with a message.
        replies("datasync translations set xx", "Language \"xx\" is not loaded.");
        replies("datasync translations set", "Usage: /datasync translations set");
        replies("datasync translations bogus", "Usage: /datasync translations [reload|set <lang>|info]");
    }

    @Test
    void cacheInfoClearAndRefresh() {
        UUID cara = StandInServer.offlineUuid("Cara");
        // Loads Cara into the cache so the clear below has an entry to remove.
        ts.api().getPlayerData(cara).join();
        int size = ts.api().getCacheSize();
        String info = replies("datasync cache info", "Entries:");
        assertTrue(info.contains("Type: memory") && info.contains("Entries: " + size), info);
        replies("datasync cache clear Cara", "Cleared the cache entry of Cara.");
        // Clearing one player removes exactly that one entry.
        assertEquals(size - 1, ts.api().getCacheSize());

        ts.api().getPlayerData(cara).join();
        // Without confirm the whole-cache clear only warns, and the entries stay.
        replies("datasync cache clear", "This clears the whole player data cache.");
        assertTrue(ts.api().getCacheSize() > 0);
        // With confirm the cache ends empty, audited with global scope.
        replies("datasync cache clear confirm", "Cleared the whole cache.");
        assertEquals(0, ts.api().getCacheSize());
        assertEquals("scope:global", audit(ts, "*", AuditEntry.Action.CACHE_CLEAR));

        // refresh reloads Cara from storage into the emptied cache, so its size is 1, and reports
        // telling the other servers.
        replies("datasync cache refresh Cara", "Reloaded the data of Cara from storage and told the other servers.");
        assertEquals(1, ts.api().getCacheSize());
        assertEquals("scope:player refresh cluster-broadcast", audit(ts, "Cara", AuditEntry.Action.CACHE_CLEAR));
        online(ts, "Nell");
        // Nell has only just joined and has no stored row yet, but the refresh is still broadcast.
        replies("datasync cache refresh Nell", "No stored data for Nell; the other servers were still told to refresh.");
        ts.quit("Nell");
        replies("datasync cache refresh", "Usage: /datasync cache refresh");
        replies("datasync cache bogus", "Usage: /datasync cache info");
    }

    @Test
    void watchShowsTheLoadsAndSavesOfWatchedPlayers() {
        online(ts, "Wes");
        // watch with a name toggles: the first call starts watching, a second stops it.
        replies("datasync watch Wes", "Watching Wes. You will see their loads and saves.");
        // Without a name it lists the watched players and shows the usage.
        assertTrue(replies("datasync watch", "Watching: Wes").contains("Usage: /datasync watch"));
        int mark = ts.server.consoleMessages().size();
        ts.quit("Wes");
        // Watch lines are tagged with the operation and its cause: the quit gives SAVED with QUIT,
        // the join LOADED with JOIN.
        TestServer.awaitLine(ts.server::consoleMessages, mark, "[watch] SAVED Wes cause=QUIT");
        online(ts, "Wes");
        TestServer.awaitLine(ts.server::consoleMessages, mark, "[watch] LOADED Wes cause=JOIN");
        replies("datasync watch Wes", "Stopped watching Wes.");

        replies("datasync watch Wes", "Watching Wes.");
        // off stops watching every player at once.
        replies("datasync watch off", "Stopped watching all players.");
        mark = ts.server.consoleMessages().size();
        ts.quit("Wes");
        // One main-thread turn after the quit, so any watch line from it would already be in the
        // console before asserting that none is.
        ts.onMain(() -> { });
        assertFalse(ts.server.consoleMessages().subList(mark, ts.server.consoleMessages().size())
                .stream().anyMatch(line -> line.contains("[watch]")));
    }

    @Test
    void searchFindsAuditEntriesAndErrorsNewestFirst() {
        // The snapshot note gives an audit entry carrying a unique marker.
        replies("datasync snapshot Cara --note marker-42", "Saved a snapshot of Cara");
        // Matching ignores case: MARKER-42 finds marker-42 in the default sources, audit and
        // errors.
        String audit = replies("datasync search MARKER-42", "Search \"MARKER-42\" in audit,errors · 1 matches · page 1/1");
        assertTrue(audit.contains("SAVE Cara by console on ") && audit.contains("manual snapshot (stored) note=marker-42"), audit);
        // A logged warning with the same marker lands in the errors source.
        ts.plugin.getLogger().warning("disk marker-42 slow");
        // Results are newest first: with one per page, page 1 holds the warning and page 2 the
        // older snapshot.
        String first = replies("datasync search marker-42 --limit 1", "2 matches · page 1/2");
        assertTrue(first.contains("WARNING on ") && first.contains("disk marker-42 slow"), first);
        assertTrue(replies("datasync search marker-42 2 --limit 1", "page 2/2").contains("SAVE Cara"));
        // --sources audit leaves the warning out.
        assertFalse(replies("datasync search marker-42 --sources audit", "1 matches").contains("WARNING"));

        replies("datasync search nothing-like-this", "No match for \"nothing-like-this\" in audit,errors.");
        replies("datasync search x --sources logs", "Unknown source \"logs\"");
        // A limit below 1 or a value that is not a number is rejected with its own message.
        replies("datasync search x --limit 0", "--limit must be at least 1.");
        replies("datasync search x --limit many", "\"many\" is not a number.");
        replies("datasync search", "Usage: /datasync search");
    }

    @Test
    void statsAndBenchmarkMeasureTheStore() {
        // Row count straight from the store, for comparison with the stats totals.
        int rows = ts.api().loadAllPlayerData().join().size();
        String stats = replies("datasync stats", "Cached entries:");
        assertTrue(stats.contains("Players: " + rows) && stats.contains("Largest:"), stats);
        // The largest list has at most 5 entries, fewer when the store holds fewer players.
        assertTrue(stats.contains("Largest " + Math.min(5, rows)) && stats.contains("1. "), stats);

        String bench = replies("datasync benchmark 3", "Load: min ");
        assertTrue(bench.contains("Benchmark 3 samples, 1 worker(s), times in ms") && bench.contains("Save: min "), bench);
        // The benchmark saves leave no extra rows behind.
        assertEquals(rows, ts.api().loadAllPlayerData().join().size());
        // A second run right away is refused until a wait has passed.
        replies("datasync benchmark 3", "before using /datasync benchmark again.");
        online(ts, "Wes", "op %");
        // The number check also answers a player sender.
        playerReplies("Wes", "datasync benchmark many", "\"many\" is not a number.");
        ts.quit("Wes");
    }
}
