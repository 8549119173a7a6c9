package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.ItemStackSerializer;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Four armour slots (helmet at col 1 through boots at col 4 of the
 * third row) plus the off-hand at col 6.
 * Stored armour array index 0 = boots, 3 = helmet.
 * Empty armour slots show a placeholder leather piece named after the
 * slot; an empty off-hand shows a shield placeholder.
 */
public final class ArmorSection implements Section {

    /**
     * Indexed by display position (helmet first), not by storage index; keep in step with
     * PLACEHOLDER_MATERIALS and displayOrder.
     */
    private static final String[] PLACEHOLDER_KEYS = {
            "view.section.armor.helmet",
            "view.section.armor.chestplate",
            "view.section.armor.leggings",
            "view.section.armor.boots",
    };

    private static final Material[] PLACEHOLDER_MATERIALS = {
            Material.LEATHER_HELMET,
            Material.LEATHER_CHESTPLATE,
            Material.LEATHER_LEGGINGS,
            Material.LEATHER_BOOTS,
    };

    /** Returns the icon for a slot — the saved item, or a placeholder. */
    private static ItemStack iconFor(
            @Nullable ItemStack saved,
            String placeholderName,
            Material placeholderMaterial,
            ItemFactory items
    ) {
        // Null and air both count as empty. The saved item is cloned, so later changes to the icon
        // do not touch the decoded array.
        if (saved != null && !saved.getType().isAir()) {
            return saved.clone();
        }
        return items.statIcon(
                placeholderMaterial,
                Lang.get("view.section.armor.empty-slot", "slot", placeholderName),
                List.of(Lang.get("view.section.armor.empty-slot-lore"))
        );
    }

    private static String describe(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return Lang.get("view.item.empty");
        }
        return item.getType().name().toLowerCase() + " x" + item.getAmount();
    }

    /**
     * Null and air compare equal, so an empty slot never shows a diff against a missing one.
     */
    private static boolean itemsEqual(@Nullable ItemStack a, @Nullable ItemStack b) {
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

    /**
     * Null for a missing, empty or undecodable value; the slots then show placeholders instead of
     * failing the render.
     */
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

    private static @Nullable ItemStack decodeSingle(@Nullable String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return ItemStackSerializer.fromBase64(base64);
        } catch (Exception ignored) {
            return null;
        }
    }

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
        // Armor + off-hand go on the third row (+18..+26).
        // Layout (col 0, col 5, col 7 and col 8 blank):
        //   . H C L B . O . .
        // Helmet at +19, boots at +22, off-hand at +24.
        int midRowStart = startSlot + 9 * 2;

        ItemStack[] armor    = decode(data.getArmor());
        ItemStack offHand    = decodeSingle(data.getOffHand());

        ItemStack[] currentArmor = compare && currentData != null ? decode(currentData.getArmor())      : null;
        ItemStack   currentOff   = compare && currentData != null ? decodeSingle(currentData.getOffHand()) : null;

        // The whole area is reset first so icons from a previously shown section do not remain.
        for (int i = 0; i < slotCount; i++) {
            inventory.setItem(startSlot + i, items.filler());
        }

        // Storage index is helmet=3, boots=0; read armor[3..0] left-to-right.
        //
        //   layout left-to-right: helmet, chestplate, leggings, boots
        int[] displayOrder = {3, 2, 1, 0}; // storage indices
        for (int i = 0; i < 4; i++) {
            int col = i + 1; // 1, 2, 3, 4 — leaves col 0 and col 5 blank
            int armorIdx = displayOrder[i];
            // A missing or short armour array shows placeholders for the absent slots.
            ItemStack saved = (armor != null && armorIdx < armor.length) ? armor[armorIdx] : null;
            String placeholderName = Lang.get(PLACEHOLDER_KEYS[i]);
            ItemStack icon = iconFor(saved, placeholderName, PLACEHOLDER_MATERIALS[i], items);
            // Only marked when the current armour decoded; without it no armour slot shows a diff.
            if (compare && currentArmor != null && armorIdx < currentArmor.length
                    && !itemsEqual(saved, currentArmor[armorIdx])) {
                icon = items.markDiff(icon, Lang.get("view.section.armor.diff-current",
                        "item", describe(currentArmor[armorIdx])));
            }
            inventory.setItem(midRowStart + col, icon);
        }

        // Off-hand at col 6.
        ItemStack offIcon = iconFor(offHand, Lang.get("view.section.armor.off-hand"),
                Material.SHIELD, items);
        // Only marked when the current data is known, like the armour slots above.
        if (compare && currentData != null && !itemsEqual(offHand, currentOff)) {
            offIcon = items.markDiff(offIcon, Lang.get("view.section.armor.diff-current",
                    "item", describe(currentOff)));
        }
        // Column 6 of the third row, i.e. startSlot + 24.
        inventory.setItem(midRowStart + 6, offIcon);
    }
}
