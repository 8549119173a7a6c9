// Stand-in for the Paper server API.
package org.bukkit.inventory;

/**
 * Owner of an inventory: a player, or a plug-in's own marker for GUI inventories.
 */
public interface InventoryHolder {

    Inventory getInventory();
}
