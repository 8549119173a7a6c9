/*
 * Drives the console's /datasync purge, move, export, import, reshard and module subcommands
 * against one TestServer that has the vault module enabled and is shared by the whole class. The
 * session, online and audit helpers come from PlayerDataCommandsTest. Each test uses its own
 * player names and checks the reply text and also the state afterwards: stored records, history,
 * audit entries and the JSON files written to the plugin folder. Commands that delete or overwrite
 * are run twice, first to get the confirmation prompt and then with confirm. Records from other
 * tests stay in storage, so counts are taken from storedIds and not fixed.
 */
package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.shard.ShardRouter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static de.velnovex.datasynchronization.command.PlayerDataCommandsTest.audit;
import static de.velnovex.datasynchronization.command.PlayerDataCommandsTest.online;
import static de.velnovex.datasynchronization.command.PlayerDataCommandsTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The subcommands that delete, move, export, import and re-shard stored records, and the module
 * commands, typed at the console. The vault module is enabled.
 */
class DataTransferCommandsTest {

    @TempDir
    static Path dir;
    private static TestServer ts;
    private static Path data;

    @BeforeAll
    static void start() throws Exception {
        // Enables the vault module so that the module commands find it registered.
        ts = TestServer.start(dir, "sync-modules.vault", true);
        // The plugin folder holds the export and import files and the H2 database file.
        data = dir.resolve("plugins/DataSynchronization");
    }

    @AfterAll
    static void stop() {
        // The null check keeps a failed start from adding a NullPointerException during teardown.
        if (ts != null) ts.close();
    }

    private static String replies(String line, String expect) {
        return ts.replies(line, expect);
    }

    private static UUID id(String name) {
        return StandInServer.offlineUuid(name);
    }

    private static PlayerData stored(String name) {
        return ts.api().getPlayerData(id(name)).join();
    }

    private static List<Integer> levels(String name) {
        // Reads up to 50 history entries as levels, in the order the API returns them. The later
        // List.of(3, 2) shows that this order is newest first.
        return ts.api().getPlayerHistory(id(name), 50).join().stream().map(e -> e.getValue().getLevel()).toList();
    }

    private static JsonObject json(String file) throws Exception {
        // file may include a subfolder, as in split/shard-0, and ".json" is appended.
        return JsonParser.parseString(Files.readString(data.resolve(file + ".json"))).getAsJsonObject();
    }

    private static Set<String> storedIds() {
        // Returns the UUIDs as strings, the same form as the keys in the export files.
        return ts.api().loadAllPlayerData().join().keySet().stream().map(UUID::toString).collect(Collectors.toSet());
    }

    private static int auditSize() {
        // The cast is needed because the audit log size is reached through the plugin class and
        // not the API interface.
        return ((DataSynchronization) ts.api()).getAuditLog().getSize();
    }

    @Test
    void purgeDeletesOnePlayersRecordAndHistoryOnceConfirmed() {
        session(ts, "Pete", "set % level 4");
        session(ts, "Quinn", "set % level 1");
        replies("datasync purge Pete", "This deletes all stored data and history of Pete.");
        // Only Pete has a pending prompt, so confirming a purge of Quinn is refused and Pete still
        // has level 4.
        replies("datasync purge Quinn confirm", "No matching pending confirmation");
        assertEquals(4, stored("Pete").getLevel());

        // A fresh prompt followed by confirm performs the deletion.
        replies("datasync purge Pete", "This deletes all stored data and history of Pete.");
        replies("datasync purge Pete confirm", "Deleted all stored data of Pete.");
        assertNull(stored("Pete"));
        // The history is deleted along with the record.
        assertEquals(List.of(), levels("Pete"));
        assertEquals("purge:single", audit(ts, "Pete", AuditEntry.Action.PURGE));
        assertEquals(1, stored("Quinn").getLevel());

        replies("datasync purge Nobody", "Player 'Nobody' has never played on this server.");
        // The usage reply also lists the --inactive form.
        assertTrue(replies("datasync purge", "Usage: /datasync purge <player>").contains("/datasync purge --inactive <days>"));
    }

    @Test
    void purgeAndExportInactiveTakeTheRecordsOlderThanTheCutoff() throws Exception {
        session(ts, "Olga", "set % level 8");
        session(ts, "Otto", "set % level 9");
        // Opens the plugin's H2 file database directly in MySQL mode to backdate Olga's row.
        String url = "jdbc:h2:file:" + data.toAbsolutePath() + "/datasync;MODE=MySQL";
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement age = connection.prepareStatement("UPDATE datasync_player_data SET updated_at = ? WHERE uuid = ?")) {
            // Moves the timestamp back 10 days (10 × 86,400,000 ms). With a 5-day cutoff, only
            // Olga counts; Otto was just saved and does not.
            age.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 10 * 86_400_000L));
            age.setString(2, id("Olga").toString());
            // Exactly one row is updated, which confirms that the table name and the stored UUID
            // form match.
            assertEquals(1, age.executeUpdate());
        }

        replies("datasync export idle --inactive 5", "Exported 1 inactive players to idle.json.");
        assertEquals(Set.of(id("Olga").toString()), json("idle").keySet());
        // The dry run names Olga but keeps her record.
        String dry = replies("datasync purge --inactive 5 --dry-run", "Nothing was deleted.");
        assertTrue(dry.contains("Dry run: 1 players inactive for 5+ days would be deleted.") && dry.contains("Players: Olga"), dry);
        assertEquals(8, stored("Olga").getLevel());

        replies("datasync purge --inactive 5", "This deletes the data of 1 players inactive for 5+ days (e.g. Olga).");
        replies("datasync purge --inactive 5 confirm", "Deleted the data of 1 players (0 failed).");
        assertNull(stored("Olga"));
        assertEquals(9, stored("Otto").getLevel());
        // Bulk purges are audited under the "*" target.
        assertEquals("purge:inactive days=5 ok=1 failed=0", audit(ts, "*", AuditEntry.Action.PURGE));

        // After the purge no record is older than 5 days, so both the dry run and the export find
        // nothing.
        replies("datasync purge --inactive 5 --dry-run", "No player has been inactive for 5 days or more.");
        replies("datasync export idle --inactive 5", "No player has been inactive that long. Nothing exported.");
        replies("datasync purge --inactive soon", "\"soon\" is not a number of days.");
        replies("datasync purge --inactive 0", "Days must be at least 1.");
        replies("datasync purge --inactive", "Usage: /datasync purge --inactive");
    }

    @Test
    void moveCarriesARecordToAnEmptyUuid() {
        session(ts, "Mo", "set % level 6");
        session(ts, "Otis", "set % level 2");
        UUID mo = id("Mo");
        // A random UUID has no record, so it is a valid target for a move.
        UUID fresh = UUID.randomUUID();
        String dry = replies("datasync move " + mo + " " + fresh + " --dry-run", "Nothing was changed.");
        assertTrue(dry.contains("Target " + fresh + " has no data; the move can go ahead."), dry);
        // Otis already has data, so a move onto him would be refused; the --reason text is echoed
        // back.
        String conflict = replies("datasync move " + mo + " " + id("Otis") + " --dry-run --reason merge", "Nothing was changed.");
        assertTrue(conflict.contains("already has data; the move would be refused.") && conflict.contains("Reason: merge"), conflict);
        assertEquals(6, stored("Mo").getLevel());

        replies("datasync move " + mo + " " + fresh, "This moves all stored data from " + mo + " to " + fresh);
        replies("datasync move " + mo + " " + fresh + " confirm", "Moved the data of " + mo + " to " + fresh + ".");
        assertEquals(6, ts.api().getPlayerData(fresh).join().getLevel());
        assertNull(stored("Mo"));
        assertEquals("moved from " + mo, audit(ts, fresh.toString(), AuditEntry.Action.MOVE));

        replies("datasync move " + fresh + " " + id("Otis"), "This moves all stored data");
        // Without --dry-run, the refusal comes at confirm time.
        replies("datasync move " + fresh + " " + id("Otis") + " confirm", id("Otis") + " already has stored data.");
        // Mo's record is gone after the move.
        replies("datasync move " + mo + " " + fresh + " --dry-run", "No stored data for " + mo + ".");
        online(ts, "Wes");
        // A target that is online with the target UUID blocks the move.
        replies("datasync move " + fresh + " " + id("Wes"), "Wes is online with the target UUID.");
        ts.quit("Wes");
        replies("datasync move " + mo + " " + mo, "The two UUIDs are the same.");
        // Player names are not accepted in place of UUIDs.
        replies("datasync move Mo Otis", "Both arguments must be full UUIDs.");
        replies("datasync move " + mo, "Usage: /datasync move");
    }

    @Test
    void aV1ExportHoldsEveryRecordAndImportsBackAfterConfirmation() throws Exception {
        session(ts, "Ivy", "set % level 11");
        // This includes records from earlier tests, because the server is shared.
        Set<String> ids = storedIds();
        int count = ids.size();
        replies("datasync export plain", "Exported " + count + " players to plain.json.");
        JsonObject file = json("plain");
        assertEquals(ids, file.keySet());
        assertEquals(11, file.getAsJsonObject(id("Ivy").toString()).get("level").getAsInt());
        // The audit detail records the file name and the row count.
        assertEquals("file=plain.json count=" + count, audit(ts, "*", AuditEntry.Action.EXPORT));

        ts.api().purgePlayerData(id("Ivy")).join();
        // The extra key is not a UUID, so the import must skip it.
        file.add("not-a-uuid", new JsonObject());
        Files.writeString(data.resolve("plain.json"), file.toString());
        String dry = replies("datasync import plain --dry-run", "Nothing was written.");
        // Ivy was purged, so every valid player except Ivy overwrites existing data (count - 1),
        // and the key that is not a UUID is skipped.
        assertTrue(dry.contains("Valid players: " + count) && dry.contains("Would overwrite existing data: " + (count - 1))
                && dry.contains("Would be skipped: 1"), dry);
        assertNull(stored("Ivy"));

        replies("datasync import plain", "Importing plain.json (");
        // The import writes Ivy's level 11 back.
        replies("datasync import plain confirm", "Imported " + count + " players from plain.json. 1 entries were skipped.");
        assertEquals(11, stored("Ivy").getLevel());

        // ".." and "/" fall outside the allowed characters, so the name is rejected.
        replies("datasync import ../plain", "File names may only use letters, digits, _ and -.");
        replies("datasync import missing", "missing.json was not found in the plugin folder.");
        replies("datasync export x --inactive 0", "--inactive needs at least 1 day.");
        replies("datasync export x --history-limit 0", "--history-limit must be at least 1.");
        replies("datasync export", "Usage: /datasync export");
    }

    @Test
    void aV2ExportCarriesHistoryAndAuditsWhichTheImportMaySkip() throws Exception {
        // Three sessions store levels 1, 2 and 3, each with a history entry.
        for (int level = 1; level <= 3; level++) session(ts, "Vera", "set % level " + level);
        replies("datasync export full --with-history --with-audits --history-limit 2",
                "Exported " + storedIds().size() + " players to full.json (+ history, audits).");
        JsonObject file = json("full");
        // _meta lists the sections the file contains, in order.
        assertEquals("[\"players\",\"history\",\"audits\"]", file.getAsJsonObject("_meta").get("sections").toString());
        JsonObject vera = file.getAsJsonObject("players").getAsJsonObject(id("Vera").toString());
        assertEquals(3, vera.getAsJsonObject("data").get("level").getAsInt());
        // --history-limit 2 keeps two history entries.
        assertEquals(2, vera.getAsJsonArray("history").size());
        int audits = file.getAsJsonArray("audits").size();
        // A clean export has no errors section.
        assertFalse(file.has("errors"));

        ts.api().purgePlayerData(id("Vera")).join();
        int before = auditSize();
        replies("datasync import full --skip-history --skip-audits", "overwrites the stored data of every player in it.");
        replies("datasync import full --skip-history --skip-audits confirm", "players from full.json");
        assertEquals(3, stored("Vera").getLevel());
        // --skip-history leaves no history, and the audit log grows by one entry, the import's
        // own.
        assertEquals(List.of(), levels("Vera"));
        assertEquals(before + 1, auditSize());

        replies("datasync import full --skip-players", "overwrites the stored data");
        replies("datasync import full --skip-players confirm", "Imported 0 players from full.json");
        // The second import, with --skip-players, restores the two history levels and every
        // exported audit, plus one more import entry.
        assertEquals(List.of(3, 2), levels("Vera"));
        assertEquals(before + 1 + audits + 1, auditSize());
    }

    @Test
    void reshardPlansAndExportsTheLayoutThatRoutingWouldUse() throws Exception {
        session(ts, "Rhea", "set % level 5");
        Set<String> ids = storedIds();
        // The layout goes from the current single shard to 4 (the audit below starts "1->4").
        String plan = replies("datasync reshard 4 --export split", "Import each file into its new shard");
        assertTrue(plan.contains("Plan written to split/reshard-plan.json.") && plan.contains("Players: " + ids.size()), plan);
        assertTrue(plan.contains("Exported " + ids.size() + " players into 4 files."), plan);
        JsonObject written = json("split/reshard-plan");
        assertEquals(ids.size(), written.get("totalRows").getAsInt());
        Set<String> all = new HashSet<>();
        int moving = 0;
        for (int shard = 0; shard < 4; shard++) {
            Set<String> keys = json("split/shard-" + shard).keySet();
            assertEquals(keys.size(), written.getAsJsonObject("perTargetShard").getAsJsonObject("shard-" + shard).get("rows").getAsInt());
            // Each key must sit in the file of the shard that ShardRouter.modulo(4) routes it to.
            for (String key : keys) assertEquals(shard, ShardRouter.modulo(4).shardFor(UUID.fromString(key)));
            all.addAll(keys);
            // Every row sits on shard 0 today, so each row planned for shard 1, 2 or 3 has to
            // move.
            if (shard != 0) moving += keys.size();
        }
        assertEquals(ids, all);
        assertEquals(moving, written.get("rowsToMove").getAsInt());
        // The audit starts with the source and target counts, the total rows and the rows to move.
        assertTrue(audit(ts, "*", AuditEntry.Action.RESHARD).startsWith("1->4 rows=" + ids.size() + " move=" + moving));

        // Without --export, the plan goes into a folder named reshard- followed by digits, which
        // the regex captures.
        Matcher dirName = Pattern.compile("Plan written to (reshard-\\d+)/reshard-plan.json")
                .matcher(replies("datasync reshard 2", "Add --export <dir> to also write one file per new shard."));
        assertTrue(dirName.find());
        assertEquals(ids.size(), json(dirName.group(1) + "/reshard-plan").get("totalRows").getAsInt());

        replies("datasync reshard 1", "There are already 1 shards.");
        // The target count must be between 1 and 1024.
        replies("datasync reshard 1025", "The shard count must be between 1 and 1024.");
        replies("datasync reshard many", "\"many\" is not a number.");
        replies("datasync reshard 2 --export ../x", "\"../x\" is not a valid folder name.");
        replies("datasync reshard", "Usage: /datasync reshard");
    }

    @Test
    void moduleCommandsListToggleReloadExportAndImport() throws Exception {
        // Gives Val a balance of 42 that the vault module captures.
        session(ts, "Val", "eco % 42");
        String list = replies("datasync module list", "Page 1/1");
        // Two modules are listed: vault is enabled with priority 0, and advancements is disabled.
        assertTrue(list.contains("Sync modules (2, page 1/1)") && list.contains("vault (Vault) enabled priority=0")
                && list.contains("advancements (DataSync) disabled"), list);
        String info = replies("datasync module info vault", "Average apply:");
        // Captures is not 0, which shows that vault captured data during Val's session.
        assertTrue(info.contains("State: enabled") && info.contains("Data version: 1") && !info.contains("Captures: 0 "), info);

        replies("datasync module disable vault", "Module vault is now disabled.");
        assertFalse(ts.api().isModuleEnabled("vault"));
        assertTrue(replies("datasync module list", "Page 1/1").contains("vault (Vault) disabled"));
        // Module toggles are audited under the target module:vault.
        assertEquals("module-disabled", audit(ts, "module:vault", AuditEntry.Action.MODULE_TOGGLE));
        replies("datasync module enable vault", "Module vault is now enabled.");
        assertTrue(ts.api().isModuleEnabled("vault"));
        YamlConfiguration modules = YamlConfiguration.loadConfiguration(data.resolve("modules.yml").toFile());
        // Turning off negative balances and then reloading the module applies the new setting
        // without a restart.
        modules.set("vault.sync-negative-balances", false);
        modules.save(data.resolve("modules.yml").toFile());
        replies("datasync module reload vault", "Reloaded module vault.");
        assertEquals("module-reloaded", audit(ts, "module:vault", AuditEntry.Action.MODULE_TOGGLE));
        session(ts, "Neg", "eco % -5");
        ts.joinRestored("Neg");
        // Neg quit with -5. With negative balances off, the restored balance reads 0.00 through
        // the placeholder.
        assertEquals("[papi] 0.00", ts.server.execute("papi Neg %datasync_vault_balance%"));
        ts.quit("Neg");

        Matcher exported = Pattern.compile("Exported (\\d+) entries to money.json.")
                .matcher(replies("datasync module export vault money", "entries to money.json."));
        assertTrue(exported.find());
        JsonObject entries = json("money").getAsJsonObject("data");
        // The count in the reply equals the number of entries in the data object.
        assertEquals(Integer.parseInt(exported.group(1)), entries.size());
        assertEquals(42.0, entries.getAsJsonObject(id("Val").toString()).get("balance").getAsDouble());
        assertEquals("module=vault rows=" + entries.size(), audit(ts, "*", AuditEntry.Action.EXPORT));

        // Overwrites Val's balance with 5, so only the import can bring back 42.
        ts.api().saveModuleData(id("Val"), "vault", Map.of("balance", 5.0)).join();
        JsonObject file = json("money");
        // Adds a copy under a random UUID; the reply shows that the import skips this one entry.
        file.getAsJsonObject("data").add(UUID.randomUUID().toString(), entries.getAsJsonObject(id("Val").toString()));
        Files.writeString(data.resolve("money.json"), file.toString());
        replies("datasync module import vault money", "Imported " + entries.size() + " entries, skipped 1.");
        // The import restored 42.
        assertEquals(42.0, ((Number) ts.api().loadModuleData(id("Val"), "vault").join().get("balance")).doubleValue());

        replies("datasync module info nope", "No module \"nope\" is registered.");
        replies("datasync module reload nope", "No module \"nope\" is registered.");
        replies("datasync module export nope x", "No module \"nope\" is registered (use /datasync module list).");
        replies("datasync module export vault ../x", "File names may only use letters, digits, _ and -.");
        replies("datasync module import vault missing", "missing.json was not found in the plugin folder.");
        replies("datasync module list x", "\"x\" is not a page number.");
        replies("datasync module bogus", "Unknown action \"bogus\".");
    }
}
