// Part of the stand-in server (implements the Paper server API).
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's 41 slots: 0-35 storage (0-8 hot bar), 36-39 boots, leggings, chest plate, helmet,
 * 40 off hand. {@link #addItem} only fills the storage slots.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private static final int STORAGE = 36;
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Player");
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) armor[i] = getItem(ARMOR + i);
        return armor;
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        if (items == null) items = new ItemStack[0];
        if (items.length > 4) throw new IllegalArgumentException("Invalid armor contents length " + items.length);
        for (int i = 0; i < 4; i++) setItem(ARMOR + i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }
}
