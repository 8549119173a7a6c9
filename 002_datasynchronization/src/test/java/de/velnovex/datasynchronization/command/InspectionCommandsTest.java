/*
 * Builds one shared server in which Alice has level 7 and five diamonds stored, Carol and Bob have
 * each played once, Carol's sync is paused from the console with a reason, and Bob is back online.
 * Each test then types one inspection subcommand and checks the good reply, followed by the error
 * reply for each kind of bad argument. The tests only read this fixture. The errors test adds log
 * records and the audit test writes an export file, but none of them changes stored player data.
 */
package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The inspection subcommands status, lookup, audit, errors and whois, typed at the console:
 * Alice has stored data, Carol is paused by the console, Bob is online.
 */
class InspectionCommandsTest {

    /**
     * Shared reply for a name with no record; lookup, audit and whois all give it for "Nobody".
     */
    private static final String NEVER_PLAYED = "Player 'Nobody' has never played on this server.";

    @TempDir
    static Path dir;
    private static TestServer ts;

    @BeforeAll
    static void start() throws Exception {
        // "node-a" is the name the status section prints and the audit and errors lines report as
        // the origin.
        ts = TestServer.start(dir, "server-name", "node-a");
        ts.join("Alice");
        ts.server.execute("set Alice level 7");
        ts.server.execute("give Alice DIAMOND 5");
        // Quitting stores Alice's level and diamonds, which is the record lookup later prints.
        ts.quit("Alice");
        // Each player must have played once so that commands find them instead of replying
        // NEVER_PLAYED.
        for (String name : List.of("Carol", "Bob")) {
            ts.join(name);
            ts.quit(name);
        }
        // Carol is paused while offline, and "griefing check" is the reason that status, audit and
        // whois look for later.
        ts.run("datasync pause Carol griefing check", "Paused the sync of Carol");
        // Bob comes back online with his stored data, so whois can report a session on this server
        // and no pause.
        ts.joinRestored("Bob");
    }

    @AfterAll
    static void stop() {
        // Skips closing if start failed before ts was assigned.
        if (ts != null) ts.close();
    }

    private static String replies(String line, String expect) {
        return ts.replies(line, expect);
    }

    @Test
    void statusShowsSectionsAndFiltersThem() {
        String all = replies("datasync status", "DataSync status");
        assertTrue(all.contains("── Infrastructure ──") && all.contains("Server name: node-a"), all);
        assertTrue(all.contains("── Paused players ──") && all.contains("griefing check"), all);

        // "PAUSED players" still selects the "Paused players" section, and the reply then leaves
        // out the overall header and every other section.
        String paused = replies("datasync status --section PAUSED players", "Paused players");
        assertFalse(paused.contains("DataSync status") || paused.contains("Infrastructure"), paused);
        assertTrue(paused.contains("griefing check"), paused);

        replies("datasync status --section nosuch", "No status section matches \"nosuch\".");
        // A bare --section with no value falls back to the usage line.
        replies("datasync status --section", "Usage: /datasync status");
    }

    @Test
    void lookupPrintsStoredRecordAsTextOrJson() {
        String text = replies("datasync lookup Alice", "Stored data Alice (" + StandInServer.offlineUuid("Alice") + ")");
        assertTrue(text.contains("Level: 7"), text);
        assertTrue(text.contains(PlayerData.K_INVENTORY + " (1): diamond x5"), text);

        // With --json the reply holds one JSON object. Parsing starts at the first '{' to skip any
        // text before it. Only the named sections appear, so level and inventory are present and
        // location is absent.
        String json = replies("datasync lookup Alice --section status,inventory --json", "\"" + PlayerData.K_LEVEL + "\"");
        JsonObject map = JsonParser.parseString(json.substring(json.indexOf('{'))).getAsJsonObject();
        assertEquals(7, map.get(PlayerData.K_LEVEL).getAsInt());
        assertTrue(map.has(PlayerData.K_INVENTORY), json);
        assertFalse(map.has(PlayerData.K_LOCATION), json);

        replies("datasync lookup Alice --section bogus", "Unknown section \"bogus\"");
        replies("datasync lookup Nobody", NEVER_PLAYED);
        replies("datasync lookup", "Usage: /datasync lookup");
    }

    @Test
    void auditFiltersEntriesAndExportsThem() throws Exception {
        // The player, the action list and the actor filter all apply together, and only Carol's
        // pause passes, giving 1 entry.
        String carol = replies("datasync audit Carol --action pause,resume --by console",
                "Audit log Carol · 1 entries · page 1/1");
        assertTrue(carol.contains("PAUSE Carol by console on node-a griefing check"), carol);
        // Every fixture entry is only moments old, so a --until 1h window holds none.
        replies("datasync audit --until 1h", "No audit entries match.");

        // "GRIEFING" still matches "griefing check", so --contains ignores case. The export lands
        // in plugins/DataSynchronization with ".json" added.
        replies("datasync audit --contains GRIEFING --since 1h --export carol-audit",
                "Exported 1 audit entries to carol-audit.json.");
        JsonArray rows = JsonParser.parseString(Files.readString(
                dir.resolve("plugins/DataSynchronization/carol-audit.json"))).getAsJsonArray();
        assertEquals(1, rows.size());
        assertEquals("PAUSE", rows.get(0).getAsJsonObject().get("action").getAsString());
        assertEquals("Carol", rows.get(0).getAsJsonObject().get("playerName").getAsString());

        replies("datasync audit --action bogus", "Unknown action \"bogus\"");
        replies("datasync audit --since soon", "\"soon\" is not a valid --since value");
        replies("datasync audit --limit 0", "\"0\" is not a valid --limit");
        // A name with dots and a slash is refused before anything is written.
        replies("datasync audit --export ../x", "File names may only use letters");
        replies("datasync audit Nobody", NEVER_PLAYED);
    }

    @Test
    void errorsListLocalAndPeerRecords() {
        // Finds the handler on the plugin's logger that collects recent records; orElseThrow fails
        // the test if there is none.
        RecentErrorsHandler handler = (RecentErrorsHandler) Arrays.stream(ts.plugin.getLogger().getHandlers())
                .filter(RecentErrorsHandler.class::isInstance).findFirst().orElseThrow();
        // A record from another node, dated one second ago, stands beside the local warning logged
        // next, which is newer.
        handler.injectRemote(new RecentErrorsHandler.Record(System.currentTimeMillis() - 1000,
                "SEVERE", "peer disk full", "node-b"));
        ts.plugin.getLogger().warning("local cache slow");

        // A count of 1 keeps only the newest record, which is the local warning.
        String newest = replies("datasync errors 1", "Recent errors · 1 records");
        assertTrue(newest.contains("WARNING on node-a:") && newest.contains("local cache slow"), newest);
        // Both the severe level and the "disk" text filter leave only the record from node-b.
        String severe = replies("datasync errors --level severe --contains disk", "Recent errors · 1 records");
        assertTrue(severe.contains("SEVERE on node-b: peer disk full"), severe);
        replies("datasync errors --contains zzz", "No recent warnings or errors match.");

        replies("datasync errors --level INFO", "\"INFO\" is not a level.");
        replies("datasync errors --since x", "\"x\" is not a valid --since value");
        replies("datasync errors --limit -3", "\"-3\" is not a valid --limit");
        // A count of 0 as the positional argument gets the usage line, while a bad --limit gets
        // its own message.
        replies("datasync errors 0", "Usage: /datasync errors");
    }

    @Test
    void whoisReportsOnlinePausedAndSessionState() {
        // Waits until the reply includes the cluster owner line.
        String carol = replies("datasync whois Carol", "Cluster owner:");
        assertTrue(carol.contains("Who is Carol (" + StandInServer.offlineUuid("Carol") + ")"), carol);
        assertTrue(carol.contains("Online on this server: no"), carol);
        // Carol is paused and offline, so there is no session here.
        assertTrue(carol.contains("Sync paused: yes · session here: no"), carol);
        assertTrue(carol.contains("Paused by console at ") && carol.contains(": griefing check"), carol);

        String bob = replies("datasync whois Bob", "Cluster owner:");
        assertTrue(bob.contains("Online on this server: yes"), bob);
        // Bob is online and not paused, so his reply holds no "Paused by" line.
        assertTrue(bob.contains("Sync paused: no · session here: yes"), bob);
        assertFalse(bob.contains("Paused by"), bob);

        replies("datasync whois Nobody", NEVER_PLAYED);
        replies("datasync whois", "Usage: /datasync whois");
    }
}
