/*
 * Shows a snapshot's potion effects in a slot block. The block is cleared with filler, then either
 * a glass-bottle placeholder is drawn or one icon per effect is placed in list order until the
 * block is full. humanize turns the effect type into the title, and formatDuration turns the tick
 * count into the lore line.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Renders saved potion effects — one potion icon per effect, lore
 * describing duration + amplifier. The compare toggle is ignored.
 */
public final class EffectsSection implements Section {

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
        for (int i = 0; i < slotCount; i++) {
            inventory.setItem(startSlot + i, items.filler());
        }

        // The fully qualified name is needed because the imported PlayerData is a different class
        // from the api.data one that declares SerializedPotionEffect.
        List<de.velnovex.datasynchronization.api.data.PlayerData.SerializedPotionEffect> effects = data.getPotionEffects();
        if (effects == null || effects.isEmpty()) {
            inventory.setItem(
                    startSlot + 13,
                    items.statIcon(Material.GLASS_BOTTLE,
                            Lang.get("view.section.effects.no-data"),
                            List.of())
            );
            return;
        }

        // Effects past slotCount are not shown. Icons sit contiguously from startSlot in the
        // list's order.
        for (int i = 0; i < effects.size() && i < slotCount; i++) {
            de.velnovex.datasynchronization.api.data.PlayerData.SerializedPotionEffect e = effects.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.get("view.section.effects.duration",
                    "value", formatDuration(e.duration())));
            // The amplifier is zero-based, so adding one shows the level: amplifier 0 displays as
            // 1 and amplifier 1 as 2.
            lore.add(Lang.get("view.section.effects.amplifier",
                    "value", e.amplifier() + 1));
            inventory.setItem(
                    startSlot + i,
                    items.statIcon(Material.POTION,
                            Lang.get("view.section.effects.label",
                                    "label", humanize(e.type())),
                            lore)
            );
        }
    }

    /** Converts {@code "minecraft:speed"} → {@code "Speed"}. */
    private static String humanize(String type) {
        if (type == null) {
            return Lang.get("view.section.effects.unknown");
        }
        // Only the text after the first colon is kept. Each word then gets an upper-case first
        // letter and lower-case rest, with underscores and spaces turned into a space. For
        // example, "minecraft:JUMP_BOOST" becomes "Jump Boost". Consecutive separators give
        // consecutive spaces.
        String simple = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
        StringBuilder sb = new StringBuilder(simple.length());
        boolean upperNext = true;
        for (char c : simple.toCharArray()) {
            if (c == '_' || c == ' ') {
                sb.append(' ');
                upperNext = true;
            } else if (upperNext) {
                sb.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /** Format a duration in ticks as "M:SS"; negative or an hour and more shows "∞". */
    private static String formatDuration(int ticks) {
        // At 20 ticks per second, 72000 ticks is one hour. Example: 1250 ticks is 62 seconds,
        // which prints "1:02". Leftover ticks below a full second are dropped by the integer
        // division.
        if (ticks < 0 || ticks >= 20 * 60 * 60) {
            return "∞";
        }
        int seconds = ticks / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
