/*
 * Exercises the overview and player-view GUIs on one shared server. ViewAdmin is an operator, and
 * Moderator holds only datasync.command.view, which lets the copy test compare the two. Clicks and
 * reads go through the GuiSupport helpers and TestServer.awaitLine, with a message mark so each
 * wait sees only new lines. seedTarget builds a target with two quit saves, giving the view
 * current data plus two snapshots to page through. Because the server and its data are shared and
 * test order is not fixed, each test uses its own target name. The overview test reads its player
 * count from the title instead of assuming one.
 */
package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.audit.AuditEntry;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

import static de.velnovex.datasynchronization.GuiSupport.click;
import static de.velnovex.datasynchronization.GuiSupport.clickAndWait;
import static de.velnovex.datasynchronization.GuiSupport.lore;
import static de.velnovex.datasynchronization.GuiSupport.name;
import static de.velnovex.datasynchronization.GuiSupport.openWith;
import static de.velnovex.datasynchronization.GuiSupport.title;
import static de.velnovex.datasynchronization.GuiSupport.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The overview and player-view GUIs, on an offline-mode server, as behind a proxy. */
class ViewGuiTest {

    @TempDir
    static Path dir;
    static TestServer ts;
    static StandInPlayer admin;
    static StandInPlayer mod;

    @BeforeAll
    static void start() throws Exception {
        ts = TestServer.start(dir);
        admin = ts.join("ViewAdmin");
        ts.server.execute("op ViewAdmin");
        mod = ts.join("Moderator");
        // Moderator may open views but lacks the operator's other rights, which is why its
        // snapshot copy is cancelled in the copy test.
        ts.server.execute("perm Moderator datasync.command.view true");
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    /**
     * Two quit saves: snapshot #2 holds 5 diamonds at level 3, snapshot #1 and the current data
     * add 2 gold ingots at level 5 (plus a helmet and an ender-chest emerald). The player is online.
     */
    static StandInPlayer seedTarget(String name) {
        StandInPlayer player = ts.join(name);
        ts.server.execute("give " + name + " DIAMOND 5");
        ts.server.execute("set " + name + " level 3");
        ts.onMain(() -> {
            // Slot 39 is the helmet slot of the Bukkit player inventory. Direct inventory edits
            // are done inside onMain, on the main thread.
            player.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
            player.getEnderChest().setItem(4, new ItemStack(Material.EMERALD));
        });
        ts.quit(name);
        // The first quit stored 5 diamonds at level 3. After the second save, that entry becomes
        // snapshot #2.
        ts.joinRestored(name);
        ts.server.execute("give " + name + " GOLD_INGOT 2");
        ts.server.execute("set " + name + " level 5");
        // This save holds the diamonds, 2 gold ingots and level 5. It is both the current data and
        // snapshot #1.
        ts.quit(name);
        return ts.joinRestored(name);
    }

    static String say(StandInPlayer player, String command, String expect) {
        // Messages are counted before the command runs, so awaitLine matches only the reply to
        // this command. The matching line is returned.
        int mark = player.messages().size();
        ts.server.execute("as " + player.getName() + " " + command);
        return TestServer.awaitLine(player::messages, mark, expect);
    }

    static String bossBar(StandInPlayer player) {
        // Gives the plain text of the first boss bar, or "" when there is none, so contains()
        // checks fail with a message instead of throwing.
        return player.bossBars().stream().map(bar -> PlainTextComponentSerializer.plainText().serialize(bar.name()))
                .findFirst().orElse("");
    }

    static boolean shows(StandInPlayer viewer, Material material) {
        // Looks only at the content slots 9 to 44 of the viewer's top inventory.
        return IntStream.range(9, 45).mapToObj(top(viewer)::getItem)
                .anyMatch(item -> item != null && item.getType() == material);
    }

    @Test
    void playerViewTabsSnapshotsCompareScopeExportAndRefresh() throws Exception {
        StandInPlayer target = seedTarget("Tabs");
        // The diamonds that give put into the first inventory slot appear at view slot 36.
        openWith(ts, admin, "datasync view Tabs", "Tabs · current");
        assertEquals(Material.DIAMOND, top(admin).getItem(36).getType());
        assertTrue(bossBar(admin).contains("Tabs · current"), bossBar(admin));

        // Slots 46, 47 and 48 switch to the tabs showing the helmet, the ender-chest emerald and
        // the stats.
        clickAndWait(ts, admin, 46, "left");
        assertTrue(shows(admin, Material.IRON_HELMET));
        clickAndWait(ts, admin, 47, "left");
        assertTrue(shows(admin, Material.EMERALD));
        clickAndWait(ts, admin, 48, "left");
        assertEquals("Stats ✓", name(admin, 48));
        // Slot 49 steps through the extra tabs. The list ends with Potion Effects again, which
        // checks that the cycle wraps after Statistics.
        for (String more : List.of("Potion Effects", "Location & Bed Spawn", "Flight State", "Recipe Book",
                "Sync Modules", "Attributes", "Statistics", "Potion Effects")) {
            clickAndWait(ts, admin, 49, "left");
            assertEquals(more + " ✓", name(admin, 49));
        }
        // Returns to the inventory items, which the snapshot checks below read at slots 36 and 37.
        clickAndWait(ts, admin, 45, "left");

        // Slot 0 steps back in history: first to #1/2, then to #2/2, the oldest entry.
        clickAndWait(ts, admin, 0, "left");
        assertTrue(title(admin).contains("#1/2"), title(admin));
        clickAndWait(ts, admin, 0, "left");
        assertTrue(title(admin).contains("#2/2"), title(admin));
        // Snapshot #2 has no gold, so slot 37 holds a light gray pane. Slot 0 turns red once the
        // oldest snapshot is shown.
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, top(admin).getItem(37).getType());
        assertEquals(Material.RED_STAINED_GLASS_PANE, top(admin).getItem(0).getType());
        // Slot 7 steps forward again to #1, where the gold ingots sit at 37.
        clickAndWait(ts, admin, 7, "left");
        assertTrue(title(admin).contains("#1/2"), title(admin));
        assertEquals(Material.GOLD_INGOT, top(admin).getItem(37).getType());
        // Back on #2, the oldest snapshot, for the comparison with the current data.
        clickAndWait(ts, admin, 0, "left");

        // Snapshot #2 against the current data: the gold slot is marked.
        clickAndWait(ts, admin, 53, "left");
        // Slot 53 toggles comparison mode and becomes a redstone torch. The diamonds at 36 are the
        // same in both versions, so only 37 carries a warning.
        assertEquals(Material.REDSTONE_TORCH, top(admin).getItem(53).getType());
        assertTrue(lore(admin, 37).contains("⚠ Current: gold_ingot x2"), lore(admin, 37));
        assertFalse(lore(admin, 36).contains("⚠"));

        // Slot 50 limits the view to the inventory section, and the boss bar names that scope.
        clickAndWait(ts, admin, 50, "left");
        assertEquals(Material.TARGET, top(admin).getItem(50).getType());
        assertTrue(bossBar(admin).contains("#2/2 · scoped=inventory"), bossBar(admin));

        int mark = admin.messages().size();
        click(ts, admin, 52, "left");
        // The file name carries the player, the snapshot and the scope. The regex pulls it out so
        // the file can be read from the plugin's data folder.
        String line = TestServer.awaitLine(admin::messages, mark, "Exported inventory scope to snapshot-Tabs-snap2-inventory-");
        Matcher file = Pattern.compile("snapshot-\\S+\\.json").matcher(line);
        assertTrue(file.find(), line);
        Map<?, ?> exported = new Gson().fromJson(
                Files.readString(ts.plugin.getDataFolder().toPath().resolve(file.group())), Map.class);
        UUID uuid = target.getUniqueId();
        // Entry 1 of the two newest history entries is snapshot #2. The export maps the UUID to
        // only the scoped inventory section.
        PlayerData oldest = ts.api().getPlayerHistory(uuid, 2).join().get(1).getValue();
        assertEquals(Map.of(uuid.toString(), Map.of("inventory", oldest.getInventory())), exported);

        // A save of the target refreshes the open view; the pinned snapshot moves one back.
        mark = admin.messages().size();
        ts.quit("Tabs");
        TestServer.awaitLine(admin::messages, mark, "Refreshed the view of Tabs");
        // The new save adds a third history entry, so the same snapshot is now counted as #3 of 3.
        TestServer.await("view on #3/3", () -> title(admin).contains("#3/3"));
    }

    @Test
    void shiftClickCopiesSnapshotItemsOnlyWithPermission() {
        StandInPlayer target = seedTarget("CopySource");
        openWith(ts, admin, "datasync view CopySource", "CopySource · current");
        int mark = admin.messages().size();
        // A shift-click on the current data is refused with "Copy blocked" and gives Admin
        // nothing.
        click(ts, admin, 36, "shift_left");
        TestServer.awaitLine(admin::messages, mark, "Copy blocked");
        assertFalse(holds(admin, Material.DIAMOND));

        // After one step back to snapshot #1, the same shift-click puts the 5 diamonds into
        // Admin's first slot and writes a VIEW_COPY audit entry naming #1.
        clickAndWait(ts, admin, 0, "left");
        mark = admin.messages().size();
        click(ts, admin, 36, "shift_left");
        TestServer.awaitLine(admin::messages, mark, "Copied 5x diamond");
        assertEquals(new ItemStack(Material.DIAMOND, 5), admin.getInventory().getItem(0));
        // Queries the audit log by the target's UUID string, limited to 50 entries.
        List<AuditEntry> audit = ((DataSynchronization) ts.api()).getAuditLog().query(target.getUniqueId().toString(), 50);
        assertTrue(audit.stream().anyMatch(entry -> entry.getAction() == AuditEntry.Action.VIEW_COPY
                && entry.getDetails().contains("item=diamond amount=5 snapshot=#1")), audit.toString());

        openWith(ts, mod, "datasync view CopySource", "CopySource · current");
        clickAndWait(ts, mod, 0, "left");
        // Moderator's shift-click reply ends in "cancelled", and no diamonds reach its inventory.
        assertTrue(click(ts, mod, 36, "shift_left").endsWith("cancelled"));
        assertFalse(holds(mod, Material.DIAMOND));
        // Both views are closed so later tests that share these players start with nothing open.
        ts.server.execute("close ViewAdmin");
        ts.server.execute("close Moderator");
    }

    @Test
    void applySectionOfASnapshotAfterViewConfirm() {
        StandInPlayer target = seedTarget("ApplyTarget");
        // The oldest inventory, diamonds only, is captured before the coming save shifts the
        // snapshot numbers.
        String oldestInventory = ts.api().getPlayerHistory(target.getUniqueId(), 2).join().get(1).getValue().getInventory();
        openWith(ts, admin, "datasync view ApplyTarget", "ApplyTarget · current");
        // Two steps back select snapshot #2, and slot 50 limits it to the inventory section.
        clickAndWait(ts, admin, 0, "left");
        clickAndWait(ts, admin, 0, "left");
        clickAndWait(ts, admin, 50, "left");
        int mark = admin.messages().size();
        // Slot 51 asks for a confirmation that names the snapshot and section.
        click(ts, admin, 51, "left");
        TestServer.awaitLine(admin::messages, mark, "Apply snapshot #2 (only inventory) to ApplyTarget?");
        // A save before the confirmation shifts the snapshot numbers; unsaved progress follows it.
        ts.run("datasync saveall --filter ^ApplyTarget$", "Saved 1 players.");
        // Level 6 is set after the save, so it stays unsaved progress when the snapshot is
        // applied.
        ts.server.execute("set ApplyTarget level 6");

        say(admin, "datasync view-confirm", "Applied the snapshot (selected section only).");
        // Polled because the apply reaches the online player after the confirm reply.
        TestServer.await("gold removed from ApplyTarget", () -> target.getInventory().getItem(1) == null);
        assertEquals(new ItemStack(Material.DIAMOND, 5), target.getInventory().getItem(0));
        // Only the inventory was applied: the gold is gone and the diamonds remain, while the
        // unsaved level 6 is kept. The stored data holds the old inventory and the saved level 5.
        assertEquals(6, target.getLevel());
        PlayerData stored = ts.api().getPlayerData(target.getUniqueId()).join();
        assertEquals(oldestInventory, stored.getInventory());
        assertEquals(5, stored.getLevel());

        // The first confirm consumed the pending request, so a second one finds nothing.
        say(admin, "datasync view-confirm", "Nothing to confirm");
    }

    @Test
    void overviewPagesSortsAndOpensTheClickedHead() {
        ts.join("Small");
        ts.quit("Small");
        // Small's exported data is imported 40 times under random UUIDs, pushing the list past one
        // page of 36 heads.
        Map<String, Object> small = ts.api().exportPlayerData(
                ts.server.getOfflinePlayer("Small").getUniqueId()).join();
        for (int i = 0; i < 40; i++) {
            ts.api().importPlayerData(UUID.randomUUID(), small).join();
        }
        StandInPlayer big = ts.join("Big");
        ts.onMain(() -> {
            // 36 paper items with lore of over 300 characters make Big's stored data the largest,
            // so sorting by data size puts Big first at slot 9.
            for (int slot = 0; slot < 36; slot++) {
                ItemStack item = new ItemStack(Material.PAPER);
                ItemMeta meta = item.getItemMeta();
                meta.lore(List.of(Component.text("x".repeat(300) + slot)));
                item.setItemMeta(meta);
                big.getInventory().setItem(slot, item);
            }
        });
        ts.quit("Big");

        openWith(ts, admin, "datasync view", "Players (");
        // The total count N is read from the title because earlier tests may have stored other
        // players.
        Matcher count = Pattern.compile("Players \\((\\d+)\\) · 1/2").matcher(title(admin));
        assertTrue(count.find(), title(admin));
        assertEquals(36, heads());
        clickAndWait(ts, admin, 53, "left");
        assertTrue(title(admin).endsWith("2/2"), title(admin));
        // Page 2 holds the remaining N minus 36 heads; for example, N = 48 gives 12. On the last
        // page, slot 53 is a gray pane.
        assertEquals(Integer.parseInt(count.group(1)) - 36, heads());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top(admin).getItem(53).getType());
        clickAndWait(ts, admin, 45, "left");
        assertTrue(title(admin).endsWith("1/2"), title(admin));

        // Slot 47 cycles the sort order: the first click gives Last seen, the second Data size.
        clickAndWait(ts, admin, 47, "left");
        assertTrue(name(admin, 47).contains("Last seen"), name(admin, 47));
        clickAndWait(ts, admin, 47, "left");
        assertTrue(name(admin, 47).contains("Data size"), name(admin, 47));
        assertEquals("Big", name(admin, 9));

        // Clicking a head opens that player's view on the current data, with Big's paper at slot
        // 36.
        click(ts, admin, 9, "left");
        TestServer.await("player view of Big", () -> title(admin).contains("Big · current"));
        assertEquals(Material.PAPER, top(admin).getItem(36).getType());

        // A purge drops the cached count and pages: the overview shows one player less at once.
        ts.run("datasync purge Small", "This deletes all stored data and history of Small");
        ts.run("datasync purge Small confirm", "Deleted all stored data of Small.");
        // The count drops to N minus 1 as soon as the overview reopens.
        openWith(ts, admin, "datasync view", "Players (" + (Integer.parseInt(count.group(1)) - 1) + ")");
    }

    static boolean holds(StandInPlayer player, Material material) {
        // Scans the player's whole inventory contents, not just the view slots.
        return Arrays.stream(player.getInventory().getContents()).anyMatch(item -> item != null && item.getType() == material);
    }

    static long heads() {
        // Counts player heads in the content slots of the view Admin has open.
        return IntStream.range(9, 45).mapToObj(top(admin)::getItem)
                .filter(item -> item != null && item.getType() == Material.PLAYER_HEAD).count();
    }
}
