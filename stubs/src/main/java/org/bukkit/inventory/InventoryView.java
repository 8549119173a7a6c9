// Stand-in for the Paper server API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees with an inventory open: the opened (top) inventory above the player's own
 * (bottom) one, and the item on the cursor. Raw slots count through the top inventory first,
 * then the 27 main slots of the player inventory, then its 9 hot-bar slots.
 */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The item on the cursor, or null. */
    ItemStack getCursor();

    void setCursor(ItemStack item);

    /**
     * @return the inventory the raw slot belongs to, or null for a slot outside both
     */
    Inventory getInventory(int rawSlot);

    /** Turns a raw slot into the slot index of the inventory it belongs to. */
    int convertSlot(int rawSlot);

    /** Number of raw slots: top size plus the 36 storage slots of the player. */
    int countSlots();

    /** The title given when the top inventory was made. */
    String getTitle();
}
