/*
 * Renders a snapshot's attribute map into a block of GUI slots. The block is wiped with filler
 * first. Then either one barrier placeholder is drawn, or the map is walked in iteration order and
 * one icon is placed per entry. For each entry, iconFor picks the material, humaniseKey builds the
 * title and formatValue prints the numbers. When comparing, the current data's map is looked up by
 * the same raw key.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Lists every saved attribute as an icon with the base value in the
 * lore. When {@code compare} is on and current data is present, the
 * current value is added to the lore where it differs. When no attribute
 * map exists for this snapshot the section renders a "no data" placeholder
 * with enable hints.
 */
public final class AttributesSection implements Section {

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
        // The whole block is overwritten first, so slots past the last attribute show filler
        // instead of whatever the inventory held before.
        for (int i = 0; i < slotCount; i++) {
            inventory.setItem(startSlot + i, items.filler());
        }

        Map<String, Double> attrs = data.getAttributes();
        if (attrs == null || attrs.isEmpty()) {
            // Offset 13 is the centre of the second nine-slot row. The placeholder depends only on
            // the snapshot's map; a missing map on the current data just suppresses the comparison
            // lines.
            inventory.setItem(
                    startSlot + 13,
                    items.statIcon(Material.BARRIER,
                            Lang.get("view.section.attributes.no-data"),
                            List.of(Lang.get("view.section.attributes.enable-hint"),
                                    Lang.get("view.section.attributes.enable-hint-2")))
            );
            return;
        }

        // This stays null when compare is off or there is no current data. A current data object
        // whose getAttributes() is null is caught by the null check below.
        Map<String, Double> baseline = compare && currentData != null
                ? currentData.getAttributes()
                : null;

        // i is both the count of icons placed and the slot offset, so icons fill the block
        // contiguously from startSlot. Entries beyond slotCount are dropped without notice.
        int i = 0;
        for (Map.Entry<String, Double> entry : attrs.entrySet()) {
            if (i >= slotCount) {
                break;
            }
            String key = entry.getKey();
            // Map values must be non-null, since unboxing a null Double throws
            // NullPointerException.
            double value = entry.getValue();
            Material icon = iconFor(key);
            String label = humaniseKey(key);

            List<String> lore = new ArrayList<>();
            lore.add(Lang.get("view.section.attributes.base-value", "value", formatValue(value)));
            if (baseline != null && baseline.containsKey(key)) {
                double current = baseline.get(key);
                // The 1e-6 tolerance keeps floating-point noise from showing a current value: 0.1
                // against 0.1000000001 counts as equal. Keys absent from the baseline get no
                // current line at all.
                if (Math.abs(current - value) > 1e-6) {
                    lore.add(Lang.get("view.section.attributes.current-value",
                            "value", formatValue(current)));
                }
            }
            // The raw key is always the last lore line, after the base value and any current
            // value.
            lore.add(Lang.get("view.section.attributes.raw-key", "key", key));

            // The post-increment uses the current offset for this icon, then advances it for the
            // next entry.
            inventory.setItem(
                    startSlot + i++,
                    items.statIcon(icon,
                            Lang.get("view.section.attributes.label", "label", label),
                            lore)
            );
        }
    }

    /** Best-effort icon picker — keeps the section visually varied. */
    private static Material iconFor(String key) {
        // Strip the "minecraft:" namespace and the "generic." prefix.
        String simple = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
        // Only "minecraft:" and "generic." are stripped here, not "player.". That is why the
        // switch lists "player.max_health" and "player.jump_strength" explicitly. For example,
        // "minecraft:player.jump_strength" becomes "player.jump_strength", which maps to
        // SLIME_BLOCK.
        if (simple.startsWith("generic.")) {
            simple = simple.substring("generic.".length());
        }
        return switch (simple) {
            case "max_health", "player.max_health" -> Material.GOLDEN_APPLE;
            case "max_absorption" -> Material.GLISTERING_MELON_SLICE;
            case "follow_range" -> Material.ENDER_EYE;
            case "knockback_resistance" -> Material.IRON_CHESTPLATE;
            case "movement_speed" -> Material.FEATHER;
            case "flying_speed" -> Material.ELYTRA;
            case "attack_damage" -> Material.IRON_SWORD;
            case "attack_knockback" -> Material.STICK;
            case "attack_speed" -> Material.DIAMOND_SWORD;
            case "armor" -> Material.IRON_CHESTPLATE;
            case "armor_toughness" -> Material.NETHERITE_CHESTPLATE;
            case "luck" -> Material.RABBIT_FOOT;
            case "scale" -> Material.BLAZE_ROD;
            case "step_height" -> Material.LEATHER_BOOTS;
            case "jump_strength", "player.jump_strength" -> Material.SLIME_BLOCK;
            case "block_break_speed" -> Material.IRON_PICKAXE;
            case "block_interaction_range" -> Material.LEAD;
            case "entity_interaction_range" -> Material.FISHING_ROD;
            case "mining_efficiency" -> Material.NETHERITE_PICKAXE;
            case "oxygen_bonus" -> Material.CONDUIT;
            case "safe_fall_distance" -> Material.HAY_BLOCK;
            case "sneaking_speed" -> Material.PISTON;
            case "submerged_mining_speed" -> Material.TURTLE_HELMET;
            case "sweeping_damage_ratio" -> Material.DIAMOND_SWORD;
            case "water_movement_efficiency" -> Material.HEART_OF_THE_SEA;
            case "gravity" -> Material.ANVIL;
            case "burning_time" -> Material.FIRE_CHARGE;
            case "fall_damage_multiplier" -> Material.HAY_BLOCK;
            case "explosion_knockback_resistance" -> Material.OBSIDIAN;
            case "tempt_range" -> Material.CARROT_ON_A_STICK;
            // Any key not listed, including new or custom attributes, falls back to a book.
            default -> Material.BOOK;
        };
    }

    /** {@code "max_health"} → {@code "Max Health"}. */
    private static String humaniseKey(String key) {
        // Strip the "minecraft:" namespace and the "generic." / "player."
        // prefixes before splitting on underscores.
        String simple = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
        if (simple.startsWith("generic.")) {
            simple = simple.substring("generic.".length());
        }
        if (simple.startsWith("player.")) {
            simple = simple.substring("player.".length());
        }
        // Example: "minecraft:generic.max_health" becomes "max_health", then ["max", "health"],
        // then "Max Health". Only the first letter of each part is changed. Empty parts from
        // doubled or edge underscores are skipped, so "a__b" gives "A B".
        String[] parts = simple.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    private static String formatValue(double v) {
        // Values within 1e-6 of a whole number print without decimals, e.g. 20.0 gives "20" and
        // -0.0000001 gives "0". Others get three decimals, e.g. 0.1 gives "0.100". Locale.ROOT
        // keeps the dot as the separator.
        if (Math.abs(v - Math.round(v)) < 1e-6) {
            return Long.toString(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
