package de.velnovex.datasynchronization;

import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Reading the open GUI of a stand-in player and clicking in it, for the GUI tests. */
public final class GuiSupport {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private GuiSupport() {
    }

    public static Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /** The title of the open inventory as plain text. */
    public static String title(Player player) {
        return PLAIN.serialize(LegacyComponentSerializer.legacySection().deserialize(player.getOpenInventory().getTitle()));
    }

    /** The plain display name of the item in the slot of the open inventory, "" when none. */
    public static String name(Player player, int slot) {
        ItemStack item = top(player).getItem(slot);
        ItemMeta meta = item == null || !item.hasItemMeta() ? null : item.getItemMeta();
        return meta == null || meta.displayName() == null ? "" : PLAIN.serialize(meta.displayName());
    }

    /** The plain lore of the item in the slot of the open inventory, lines joined by " | ". */
    public static String lore(Player player, int slot) {
        ItemStack item = top(player).getItem(slot);
        List<Component> lore = item == null || !item.hasItemMeta() ? null : item.getItemMeta().lore();
        return lore == null ? "" : lore.stream().map(PLAIN::serialize).collect(Collectors.joining(" | "));
    }

    /** Clicks a slot of the open inventory; returns the runner's "[click] ..." line. */
    public static String click(TestServer ts, Player player, int slot, String kind) {
        return ts.server.execute("click " + player.getName() + " " + slot + " " + kind);
    }

    /** Clicks a slot and waits until the plug-in has opened another inventory. */
    public static void clickAndWait(TestServer ts, Player player, int slot, String kind) {
        Inventory before = top(player);
        click(ts, player, slot, kind);
        TestServer.await("another inventory after click on " + slot, () -> top(player) != before);
    }

    /** Runs the command as the player and waits until an inventory whose title contains the text is open. */
    public static void openWith(TestServer ts, Player player, String command, String titleFragment) {
        ts.server.execute("as " + player.getName() + " " + command);
        TestServer.await("inventory \"" + titleFragment + "\"", () -> title(player).contains(titleFragment));
    }
}
