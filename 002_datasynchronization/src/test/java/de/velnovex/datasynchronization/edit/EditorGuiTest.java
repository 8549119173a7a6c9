/*
 * Drives the inventory, ender-chest and stats editors of /datasync edit through clicks on a server
 * shared by the class, with an opped admin as the editor. Each test stores a target's data by join
 * and quit, opens an editor with openWith, changes slots, then presses save or cancel and reads
 * back the stored PlayerData, the online player and the audit log. Opening an editor first writes
 * a backup snapshot to the player's history.
 */
package de.velnovex.datasynchronization.edit;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.TestServer;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.util.ItemStackSerializer;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static de.velnovex.datasynchronization.GuiSupport.click;
import static de.velnovex.datasynchronization.GuiSupport.name;
import static de.velnovex.datasynchronization.GuiSupport.openWith;
import static de.velnovex.datasynchronization.GuiSupport.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The editor GUIs: items moved and stats clicked, then saved or cancelled. */
class EditorGuiTest {

    @TempDir
    static Path dir;
    static TestServer ts;
    static StandInPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        ts = TestServer.start(dir);
        // Joined once for the class; every editor opens in this player's view.
        admin = ts.join("EditorAdmin");
        ts.server.execute("op EditorAdmin");
    }

    @AfterAll
    static void stop() {
        ts.close();
    }

    static PlayerData stored(String name) {
        // Reads the data back through the API after a save.
        return ts.api().getPlayerData(StandInServer.offlineUuid(name)).join();
    }

    static ItemStack[] items(String base64) throws Exception {
        // Stored inventories are Base64 strings; this decodes them so slots can be compared.
        return ItemStackSerializer.arrayFromBase64(base64);
    }

    /** Moves the stack of one editor slot to another with two left clicks; both pass. */
    static void move(int from, int to) {
        // The first click picks the stack up and the second puts it down; neither may be
        // cancelled, unlike clicks on frame slots.
        assertFalse(click(ts, admin, from, "left").endsWith("cancelled"));
        assertFalse(click(ts, admin, to, "left").endsWith("cancelled"));
    }

    @Test
    void inventoryAndEnderChestEditsAreSavedOrDiscarded() throws Exception {
        StandInPlayer target = ts.join("EdInv");
        ts.server.execute("give EdInv DIAMOND 5");
        ts.onMain(() -> target.getEnderChest().setItem(4, new ItemStack(Material.EMERALD, 3)));
        ts.quit("EdInv");
        StandInPlayer online = ts.joinRestored("EdInv");
        UUID uuid = online.getUniqueId();
        // History size before opening, to show that opening adds one snapshot.
        int history = ts.api().getPlayerHistory(uuid, 50).join().size();

        openWith(ts, admin, "datasync edit EdInv inventory", "Edit inventory: EdInv");
        // The inventory editor has 54 slots, with 52 as save, 53 as cancel and 45 in the frame.
        assertEquals(54, top(admin).getSize());
        assertEquals(history + 1, ts.api().getPlayerHistory(uuid, 50).join().size(), "backup snapshot first");
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(admin).getItem(0));
        move(0, 5);
        int mark = admin.messages().size();
        // Cancel drops the move, so the stored diamonds stay in slot 0.
        click(ts, admin, 53, "left");
        TestServer.awaitLine(admin::messages, mark, "Editor closed. Nothing was saved.");
        assertEquals(new ItemStack(Material.DIAMOND, 5), items(stored("EdInv").getInventory())[0]);

        // inv is accepted as a short form of inventory.
        openWith(ts, admin, "datasync edit EdInv inv", "Edit inventory: EdInv");
        // A level change made while the editor is open must survive the save below.
        ts.server.execute("set EdInv level 4");
        assertTrue(click(ts, admin, 45, "left").endsWith("cancelled"), "frame slot");
        // Slot 54 is the first slot of the admin's own inventory under the 54-slot editor;
        // shift-clicking from there is cancelled.
        assertTrue(click(ts, admin, 54, "shift_left").endsWith("cancelled"), "shift-click in own inventory");
        click(ts, admin, 0, "left");
        // A drag whose slots include the frame slot 46 is cancelled as a whole.
        assertTrue(ts.server.execute("drag EditorAdmin 40 46").endsWith("cancelled"), "drag over the frame");
        // Together with the click on slot 0 this moves the diamonds from 0 to 5.
        click(ts, admin, 5, "left");
        mark = admin.messages().size();
        click(ts, admin, 52, "left");
        TestServer.awaitLine(admin::messages, mark, "Saved the inventory of EdInv.");
        ItemStack[] saved = items(stored("EdInv").getInventory());
        assertNull(saved[0]);
        assertEquals(new ItemStack(Material.DIAMOND, 5), saved[5]);
        // The saved inventory is also pushed to the online player; the await allows for that to
        // happen later.
        TestServer.await("edit applied to the online player", () -> online.getInventory().getItem(0) == null);
        assertEquals(new ItemStack(Material.DIAMOND, 5), online.getInventory().getItem(5));
        // Only the inventory was saved, so level 4, set on the live player, is not overwritten.
        assertEquals(4, online.getLevel(), "unsaved level kept");
        // The EDIT audit entry lists each changed slot as before→after, with - for empty.
        assertTrue(((DataSynchronization) ts.api()).getAuditLog().query(uuid.toString(), 50).stream()
                .anyMatch(entry -> entry.getAction() == AuditEntry.Action.EDIT
                        && entry.getDetails().equals("inventory: main[0]:diamond×5→- main[5]:-→diamond×5")));

        openWith(ts, admin, "datasync edit EdInv ec", "Edit ender chest: EdInv");
        // The ender-chest editor has 36 slots: the chest's 27 plus controls, with 35 cancel, 34
        // save and 30 a frame slot.
        assertEquals(36, top(admin).getSize());
        move(4, 10);
        mark = admin.messages().size();
        click(ts, admin, 35, "left");
        TestServer.awaitLine(admin::messages, mark, "Nothing was saved.");
        assertEquals(Material.EMERALD, items(stored("EdInv").getEnderChest())[4].getType());
        openWith(ts, admin, "datasync edit EdInv enderchest", "Edit ender chest: EdInv");
        assertTrue(click(ts, admin, 30, "left").endsWith("cancelled"), "frame slot");
        move(4, 10);
        mark = admin.messages().size();
        click(ts, admin, 34, "left");
        TestServer.awaitLine(admin::messages, mark, "Saved the enderchest of EdInv.");
        ItemStack[] chest = items(stored("EdInv").getEnderChest());
        assertNull(chest[4]);
        assertEquals(new ItemStack(Material.EMERALD, 3), chest[10]);
    }

    @Test
    void statClicksStepClampResetAndSave() {
        ts.join("EdStats");
        ts.server.execute("set EdStats level 7");
        ts.quit("EdStats");

        openWith(ts, admin, "datasync edit EdStats stats", "Edit stats: EdStats");
        // Left click on food raises it, but it stops at the maximum, 20.
        click(ts, admin, 11, "left");
        assertEquals("Food Level: 20", name(admin, 11), "clamped at the maximum");
        // shift_right and right together lower food by 6, from 20 to 14.
        click(ts, admin, 11, "shift_right");
        click(ts, admin, 11, "right");
        assertEquals("Food Level: 14", name(admin, 11));
        click(ts, admin, 9, "shift_left");
        click(ts, admin, 20, "right");
        assertEquals("XP Progress: 0.00", name(admin, 20), "clamped at the minimum");
        // Middle click resets the XP level from 7 to its default, 0.
        click(ts, admin, 18, "middle");
        assertEquals("XP Level: 0", name(admin, 18), "reset to the default");
        click(ts, admin, 0, "right");
        click(ts, admin, 2, "left");
        assertTrue(click(ts, admin, 1, "left").endsWith("cancelled"));

        int mark = admin.messages().size();
        // Save stores every stat change at once.
        click(ts, admin, 52, "left");
        TestServer.awaitLine(admin::messages, mark, "Saved the stats of EdStats.");
        PlayerData data = stored("EdStats");
        assertEquals(14, data.getFoodLevel());
        assertEquals(25.0, data.getHealth());
        assertEquals(0, data.getLevel());
        assertEquals("SPECTATOR", data.getGameMode());
        assertTrue(data.isAllowFlight());
    }
}
