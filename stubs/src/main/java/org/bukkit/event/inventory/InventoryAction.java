// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

/** What a click does to the cursor and the clicked slot. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    CLONE_STACK
}
