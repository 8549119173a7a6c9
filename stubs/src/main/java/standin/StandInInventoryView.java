// Part of the stand-in server (implements the Paper server API).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An open inventory: the top inventory above the player's inventory, plus the cursor item. Raw
 * slots 0..top-1 are the top inventory, the next 27 the player's slots 9-35, the last 9 the hot
 * bar (slots 0-8), as in Bukkit.
 */
public final class StandInInventoryView implements InventoryView {

    private final HumanEntity player;
    private final Inventory top;
    private ItemStack cursor;

    public StandInInventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) return rawSlot;
        int slot = rawSlot - size;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public String getTitle() {
        return top instanceof StandInInventory inventory ? inventory.getTitle() : "";
    }
}
