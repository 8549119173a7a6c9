// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

/** Kinds of inventories; only the slot types are used by the stand-in. */
public enum InventoryType {
    ;

    /** The kind of slot that was clicked. */
    public enum SlotType {
        CONTAINER,
        ARMOR,
        QUICKBAR,
        OUTSIDE
    }
}
