// Stand-in for the Paper server API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

/**
 * A fixed number of item slots. Empty slots read as null; items put in are copied, items read
 * out are the stored stacks (changing them changes the slot), as with Bukkit's mirrors.
 */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    /**
     * @return the item in the slot, or null if it is empty
     */
    ItemStack getItem(int index);

    /** Puts a copy of the item in the slot; null or air empties it. */
    void setItem(int index, ItemStack item);

    /**
     * Adds the items to the first partial stacks of the same kind, then to empty slots.
     *
     * @return what did not fit, keyed by the index of the argument
     * @throws IllegalArgumentException if an item is null
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    /** Every slot, null for the empty ones; the array has {@link #getSize()} entries. */
    ItemStack[] getContents();

    /**
     * Sets every slot from the array; slots past its end are emptied.
     *
     * @throws IllegalArgumentException if the array is larger than the inventory
     */
    void setContents(ItemStack[] items) throws IllegalArgumentException;

    /** Empties every slot. */
    void clear();

    /** The owner given when the inventory was made; may be null. */
    InventoryHolder getHolder();

    @Override
    ListIterator<ItemStack> iterator();
}
