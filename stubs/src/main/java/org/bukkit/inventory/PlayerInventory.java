// Stand-in for the Paper server API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A player's 41 slots: 0-8 hot bar, 9-35 main storage, 36-39 boots, leggings, chest plate and
 * helmet, 40 off hand.
 */
public interface PlayerInventory extends Inventory {

    /** Boots, leggings, chest plate, helmet; null for empty slots. */
    ItemStack[] getArmorContents();

    /**
     * Sets boots, leggings, chest plate and helmet from the array; missing entries empty the
     * slot.
     *
     * @throws IllegalArgumentException if the array has more than 4 entries
     */
    void setArmorContents(ItemStack[] items);

    /** The off-hand item; an AIR stack when the slot is empty, as in Bukkit. */
    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    @Override
    HumanEntity getHolder();
}
