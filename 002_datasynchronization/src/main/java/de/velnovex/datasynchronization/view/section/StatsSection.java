/*
 * Renders a player stats panel into one section of a chest inventory. render first fills the
 * section's slot range with filler items, then writes five icons built by private helpers from the
 * stored PlayerData. Each helper puts the stored value in the item label through a Lang key. When
 * a live Player is passed, a helper adds a lore line only if the live value differs from the
 * stored one. ItemFactory supplies both the filler items and the stat icon items.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Fills the section with filler items and places five stat icons (health, food,
 * air, XP, game mode) at the start of the second row. When a live player is
 * given, differing live values are added to the lore.
 */
public final class StatsSection implements Section {

    @Override
    public void render(Inventory top, int offset, int slotCount, PlayerData d, @Nullable PlayerData c,
                       boolean compare, ItemFactory items, @Nullable Player live) {
        // Every slot from offset to offset+slotCount-1 gets filler, but the icons at offset+9
        // through offset+13 stay inside the section only when slotCount is at least 14.
        for (int i = 0; i < slotCount; i++) top.setItem(offset + i, items.filler());

        // Icons start one chest row (9 slots) below offset, so this assumes a 9-wide inventory. They
        // replace filler slots set above.
        int row = offset + 9;
        top.setItem(row,     healthIcon    (d, items, live));
        top.setItem(row + 1, foodIcon      (d, items, live));
        top.setItem(row + 2, airIcon       (d, items, live));
        top.setItem(row + 3, xpIcon        (d, items, live));
        top.setItem(row + 4, gamemodeIcon  (d, items, live));
    }

    private static ItemStack healthIcon(PlayerData d, ItemFactory items, @Nullable Player live) {
        // 20.0 is used when there is no live player or the player has no max-health attribute, so
        // the "max" shown comes from the live player while "value" comes from the stored data.
        double max = 20.0;
        if (live != null) {
            AttributeInstance attr = live.getAttribute(Attribute.MAX_HEALTH);
            if (attr != null) max = attr.getValue();
        }
        List<String> lore = new ArrayList<>();
        // The 0.01 tolerance hides rounding noise: stored 19.995 against live 20.0 differs by
        // 0.005, so no live line is added.
        if (live != null && Math.abs(live.getHealth() - d.getHealth()) > 0.01) {
            lore.add(Lang.get("view.section.stats.live",
                    "value", String.format("%.1f", live.getHealth())));
        }
        // The heart-scale line is shown only when the stored scale differs from 20.0 by more than
        // 0.01.
        if (Math.abs(d.getHealthScale() - 20.0) > 0.01) {
            lore.add(Lang.get("view.section.stats.heart-scale",
                    "value", String.format("%.1f", d.getHealthScale())));
        }
        return items.statIcon(Material.APPLE,
                Lang.get("view.section.stats.label-health",
                        Map.of("value", String.format("%.1f", d.getHealth()),
                                "max", String.format("%.1f", max))),
                lore);
    }

    private static ItemStack foodIcon(PlayerData d, ItemFactory items, @Nullable Player live) {
        List<String> lore = new ArrayList<>();
        // Saturation and exhaustion are always listed, with exhaustion shown to two decimals.
        lore.add(Lang.get("view.section.stats.saturation",
                "value", String.format("%.1f", d.getSaturation())));
        lore.add(Lang.get("view.section.stats.exhaustion",
                "value", String.format("%.2f", d.getExhaustion())));
        // Food levels are compared exactly, and the live line always uses 20 as the maximum.
        if (live != null && live.getFoodLevel() != d.getFoodLevel()) {
            lore.add(Lang.get("view.section.stats.live",
                    "value", live.getFoodLevel() + " / 20"));
        }
        return items.statIcon(Material.COOKED_BEEF,
                Lang.get("view.section.stats.label-food", "value", d.getFoodLevel()),
                lore);
    }

    private static ItemStack airIcon(PlayerData d, ItemFactory items, @Nullable Player live) {
        List<String> lore = new ArrayList<>();
        // The live line shows the live player's maximum air, while the label shows the stored
        // maximum.
        if (live != null && live.getRemainingAir() != d.getRemainingAir()) {
            lore.add(Lang.get("view.section.stats.live",
                    "value", live.getRemainingAir() + " / " + live.getMaximumAir()));
        }
        return items.statIcon(Material.WATER_BUCKET,
                Lang.get("view.section.stats.label-air",
                        Map.of("value", d.getRemainingAir(), "max", d.getMaximumAir())),
                lore);
    }

    private static ItemStack xpIcon(PlayerData d, ItemFactory items, @Nullable Player live) {
        // Exp is scaled by 100 and rounded, so a stored 0.456 gives 46.
        int percent = Math.round(d.getExp() * 100f);
        List<String> lore = new ArrayList<>();
        lore.add(Lang.get("view.section.stats.progress", "percent", percent));
        lore.add(Lang.get("view.section.stats.total-xp",
                "value", d.getTotalExperience()));
        // The death score line is shown only when the score is nonzero.
        if (d.getScore() != 0) {
            lore.add(Lang.get("view.section.stats.death-score", "value", d.getScore()));
        }
        // Only the level is compared, so a change in progress within the same level adds no live
        // line.
        if (live != null && live.getLevel() != d.getLevel()) {
            lore.add(Lang.get("view.section.stats.live",
                    "value", "level " + live.getLevel() + " (" + Math.round(live.getExp() * 100f) + "%)"));
        }
        return items.statIcon(Material.EXPERIENCE_BOTTLE,
                Lang.get("view.section.stats.label-level", "value", d.getLevel()),
                lore);
    }

    private static ItemStack gamemodeIcon(PlayerData d, ItemFactory items, @Nullable Player live) {
        // A null mode becomes the translated "unknown" text, which falls to the switch default and
        // is also used in the live comparison below.
        String mode = d.getGameMode() != null ? d.getGameMode() : Lang.get("view.section.stats.gamemode-unknown");
        Material m = switch (mode) {
            case "CREATIVE"  -> Material.GRASS_BLOCK;
            case "SPECTATOR" -> Material.ENDER_EYE;
            case "ADVENTURE" -> Material.MAP;
            // SURVIVAL and any unrecognised string share this icon.
            default          -> Material.DIAMOND_SWORD;
        };
        List<String> lore = new ArrayList<>();
        // The live enum name is compared case-sensitively with the stored string.
        if (live != null && !live.getGameMode().name().equals(mode)) {
            lore.add(Lang.get("view.section.stats.live", "value", live.getGameMode().name()));
        }
        return items.statIcon(m, Lang.get("view.section.stats.label-gamemode", "value", mode), lore);
    }
}
