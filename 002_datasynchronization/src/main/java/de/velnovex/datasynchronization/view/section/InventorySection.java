/*
 * Turns a snapshot's serialized inventory into a 4×9 grid of display items, with main storage
 * first and the hotbar last. render decodes the saved data through decode, and in compare mode the
 * current data too. It maps each grid cell to an inventory index and places either a cloned item
 * or the empty filler via safeDisplay. When comparing, itemsEqual decides which cells get marked,
 * and describe supplies the current item's text for the marker.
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
 * Renders a player's 36 storage slots in a 4-row block starting at {@code startSlot}.
 *
 * <pre>
 *   row 1  ← storage slots 9-17
 *   row 2  ← storage slots 18-26
 *   row 3  ← storage slots 27-35
 *   row 4  ← hotbar (slots 0-8)
 * </pre>
 *
 * In compare mode, slots that differ from the current data are marked with the current item.
 */
public final class InventorySection implements Section {

    @Override
    public void render(Inventory inventory, int startSlot, int slotCount,
                       PlayerData data, @Nullable PlayerData currentData, boolean compare,
                       ItemFactory items, @Nullable Player livePlayer) {
        // A missing, empty or undecodable blob yields null here, so broken data renders the same
        // way as no data.
        ItemStack[] saved = decode(data.getInventory());
        // The current array is decoded only when comparing against real current data; otherwise it
        // stays null and no cell is marked.
        ItemStack[] current = compare && currentData != null ? decode(currentData.getInventory()) : null;

        if (saved == null) {
            // Nothing was captured — leave a polite placeholder.
            for (int i = 0; i < slotCount; i++) inventory.setItem(startSlot + i, items.emptySlotFiller());
            return;
        }

        for (int guiRow = 0; guiRow < 4; guiRow++) {
            for (int col = 0; col < 9; col++) {
                // The grid spans 36 cells from startSlot whatever slotCount is; for example, row
                // 3, column 4 lands on startSlot + 31.
                int guiSlot = startSlot + guiRow * 9 + col;
                // Row 0, column 0 maps to inventory index 9, while row 3, column 4 maps to hotbar
                // index 4.
                int invSlot = guiRow < 3
                    ? 9 + guiRow * 9 + col    // rows 1-3 → slots 9-35 (storage)
                    : col;                    // row 4   → slots 0-8   (hotbar)

                // An array shorter than 36 leaves the trailing indices empty instead of throwing.
                ItemStack savedItem = invSlot < saved.length ? saved[invSlot] : null;
                ItemStack display = safeDisplay(savedItem, items);

                if (compare && current != null && invSlot < current.length) {
                    ItemStack currentItem = current[invSlot];
                    // Null and air count as equal, so an empty saved slot against an air stack is
                    // not marked as changed.
                    if (!itemsEqual(savedItem, currentItem)) {
                        display = items.markDiff(display, Lang.get(
                            "view.section.inventory.diff-current",
                            "item", describe(currentItem)));
                    }
                }
                inventory.setItem(guiSlot, display);
            }
        }
    }

    private static ItemStack safeDisplay(@Nullable ItemStack item, ItemFactory items) {
        // Null and air both show the empty filler; real items are cloned so the GUI is not handed
        // the decoded instance itself.
        if (item == null || item.getType().isAir()) return items.emptySlotFiller();
        return item.clone();
    }

    private static String describe(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) return Lang.get("view.item.empty");
        // Produces text such as "diamond_sword x3" from the lower-cased material name and the
        // stack size.
        return item.getType().name().toLowerCase() + " x" + item.getAmount();
    }

    private static boolean itemsEqual(@Nullable ItemStack a, @Nullable ItemStack b) {
        boolean aEmpty = a == null || a.getType().isAir();
        boolean bEmpty = b == null || b.getType().isAir();
        if (aEmpty && bEmpty) return true;
        if (aEmpty != bEmpty) return false;
        // Both sides are non-empty at this point, so the result comes from ItemStack.equals.
        return Objects.equals(a, b);
    }

    @Nullable
    private static ItemStack[] decode(@Nullable String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        // Any exception from deserialization is swallowed and reported as null, which render
        // treats as no captured inventory.
        try { return ItemStackSerializer.arrayFromBase64(base64); }
        catch (Exception e) { return null; }
    }
}
