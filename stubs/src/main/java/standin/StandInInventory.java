// Part of the stand-in server (implements the Paper server API).
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory with a fixed number of slots, an optional holder and a title (kept for display).
 * Items put in are copied; items read out are the stored stacks.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size < 0) throw new IllegalArgumentException("negative size " + size);
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** The title given at creation. */
    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return isEmpty(item) ? null : item;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = isEmpty(item) ? null : item.clone();
    }

    /** How many slots, from slot 0 on, {@link #addItem} may fill. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            // The cap is the item's own maximum, clipped to 64; Bukkit's addItem also honours the
            // inventory's adjustable maximum stack size.
            int max = Math.min(item.getMaxStackSize(), 64);
            // First top up stacks of the same kind, then use empty slots.
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        // The iterator walks a snapshot copy, so its set changes only that copy, whereas Bukkit's
        // inventory iterator writes set back into the inventory.
        return Arrays.asList(getContents()).listIterator();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{title=" + title + ", size=" + slots.length + "}";
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
