/*
 * Shows a snapshot's 27-slot ender chest. Both the saved chest and, when comparing, the current
 * chest are decoded from Base64 strings into item arrays. The first 27 slots are prefilled with
 * empty-slot fillers and the saved items are laid over them one-to-one by index. A saved item that
 * differs from the current item at the same index is passed through items.markDiff, with a lore
 * line describing the current item.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.ItemStackSerializer;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * 27-slot ender chest read from {@code data.getEnderChest()}. The compare
 * toggle diffs per-slot against the current ender chest; empty cells use
 * the storage-slot filler.
 */
public final class EnderChestSection implements Section {

    @Override
    public void render(
            Inventory inventory,
            int startSlot,
            int slotCount,
            PlayerData data,
            @Nullable PlayerData currentData,
            boolean compare,
            ItemFactory items,
            @Nullable Player livePlayer
    ) {
        ItemStack[] saved = decode(data.getEnderChest());
        ItemStack[] current = compare && currentData != null
                ? decode(currentData.getEnderChest())
                : null;

        for (int i = 0; i < slotCount; i++) {
            // The chest area and the rest of the block use different fillers. This keeps the 27
            // cells recognisable even when nothing could be decoded.
            inventory.setItem(startSlot + i, i < 27 ? items.emptySlotFiller() : items.filler());
        }

        // A null array means the field was missing, empty or failed to decode. The grid is then
        // left as empty-slot fillers.
        if (saved == null) return;

        // Only the first 27 entries are drawn. A shorter array leaves its missing cells as
        // fillers.
        for (int i = 0; i < 27 && i < saved.length; i++) {
            ItemStack savedItem = saved[i];
            ItemStack display = safeDisplay(savedItem, items);
            // Indices beyond the current array's length are never marked as different.
            if (compare && current != null && i < current.length
                    && !itemsEqual(savedItem, current[i])) {
                display = items.markDiff(display,
                        Lang.get("view.section.enderchest.diff-current",
                                "item", describe(current[i])));
            }
            inventory.setItem(startSlot + i, display);
        }
    }

    private static ItemStack safeDisplay(@Nullable ItemStack item, ItemFactory items) {
        // A copy is placed, so the inventory stack and the decoded array element are separate
        // objects.
        return item == null || item.getType().isAir()
                ? items.emptySlotFiller()
                : item.clone();
    }

    private static String describe(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return Lang.get("view.item.empty");
        }
        // Gives a short text such as "diamond x3", built from the material name in lower case and
        // the stack amount.
        return item.getType().name().toLowerCase() + " x" + item.getAmount();
    }

    private static boolean itemsEqual(@Nullable ItemStack a, @Nullable ItemStack b) {
        // Null and air both count as empty, so they compare equal. Two non-empty stacks fall to
        // ItemStack.equals, which also compares amount and meta.
        boolean aEmpty = a == null || a.getType().isAir();
        boolean bEmpty = b == null || b.getType().isAir();
        if (aEmpty && bEmpty) {
            return true;
        }
        if (aEmpty != bEmpty) {
            return false;
        }
        return Objects.equals(a, b);
    }

    /** Returns null on empty / decode failure — caller treats null as "no data". */
    private static @Nullable ItemStack[] decode(@Nullable String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return ItemStackSerializer.arrayFromBase64(base64);
        } catch (Exception ignored) {
            return null;
        }
    }
}
