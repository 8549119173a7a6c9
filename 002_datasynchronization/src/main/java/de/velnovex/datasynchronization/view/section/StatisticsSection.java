/*
 * Presents a snapshot's statistics map as a summary tile followed by the highest-valued entries,
 * each as its own icon. render covers the range with filler, writes the totals into the first
 * slot, then sorts the entries and places them from the second slot on. For each entry, iconFor
 * picks a material, using materialFromKey for keyed stats, and humaniseKey with prettifyPart
 * builds the readable label. formatLong renders every number with fixed grouping.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Renders the player's vanilla statistics as a list of stat icons.
 *
 * The first slot holds an overview tile; after it, up to {@link #TOP_ENTRIES} statistics
 * (highest values first) are placed, limited by the section's slot count.
 */
public final class StatisticsSection implements Section {

    /**
     * Upper bound on stat tiles after the summary slot; the summary's showing count uses it too.
     */
    private static final int TOP_ENTRIES = 20;

    @Override
    public void render(Inventory inventory, int startSlot, int slotCount,
                       PlayerData data, @Nullable PlayerData currentData, boolean compare,
                       ItemFactory items, @Nullable Player livePlayer) {
        for (int i = 0; i < slotCount; i++) inventory.setItem(startSlot + i, items.filler());

        Map<String, Long> stats = data.getStatistics();
        // Missing or empty statistics show a barrier at offset 13 with three hint lines instead of
        // a summary.
        if (stats == null || stats.isEmpty()) {
            inventory.setItem(startSlot + 13,
                items.statIcon(Material.BARRIER, Lang.get("view.section.statistics.no-data"),
                    List.of(
                        Lang.get("view.section.statistics.enable-hint"),
                        Lang.get("view.section.statistics.enable-hint-2"),
                        Lang.get("view.section.statistics.enable-hint-3")
                    )));
            return;
        }

        // Header summary tile at slot startSlot — we deliberately use the first slot of the
        // block for a count/summary chip, leaving 20 slots for stat entries.
        long totalEntries = stats.size();
        // The sum adds every value in the map, not only the displayed ones.
        long totalValue = stats.values().stream().mapToLong(Long::longValue).sum();
        inventory.setItem(startSlot,
            items.statIcon(Material.BOOK,
                Lang.get("view.section.statistics.overview-title"),
                List.of(
                    Lang.get("view.section.statistics.overview-entries", "count", totalEntries),
                    Lang.get("view.section.statistics.overview-sum", "sum", formatLong(totalValue)),
                    Lang.get("view.section.statistics.overview-showing", "count", Math.min(TOP_ENTRIES, totalEntries))
                )));

        // Sort descending by value, then by key.
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(stats.entrySet());
        // Highest value comes first, and ties are broken by ascending key; for example, {a=5, b=9,
        // c=5} orders as b, a, c.
        sorted.sort(Comparator.<Map.Entry<String, Long>>comparingLong(Map.Entry::getValue).reversed()
            .thenComparing(Map.Entry::getKey));

        // Starting at 1 skips the summary tile at startSlot.
        int cursor = 1;
        for (Map.Entry<String, Long> entry : sorted) {
            if (cursor >= slotCount) break;
            // cursor - 1 counts the entries placed so far. At most 20 tiles follow the summary
            // even when slotCount is larger, and fewer when slotCount is smaller.
            if (cursor - 1 >= TOP_ENTRIES) break;
            String rawKey = entry.getKey();
            Material icon = iconFor(rawKey);
            String label = humaniseKey(rawKey);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.get("view.section.statistics.value", "value", formatLong(entry.getValue())));
            // The raw key stays in the lore so the exact stored name is visible next to the
            // readable label.
            lore.add(Lang.get("view.section.statistics.raw-key", "key", rawKey));
            inventory.setItem(startSlot + cursor++, items.statIcon(icon,
                Lang.get("view.section.statistics.label", "label", label),
                lore));
        }
    }

    private static Material iconFor(String key) {
        // Keyed statistics ("stat/sub"): prefer the sub-key's material, else pick by category.
        int slash = key.indexOf('/');
        // A key with a slash is treated as keyed, and the part after the first slash is tried as a
        // material; for example, "mine_block/minecraft:stone" shows stone.
        if (slash >= 0) {
            String stat = key.substring(0, slash);
            String sub = key.substring(slash + 1);
            Material m = materialFromKey(sub);
            if (m != null) return m;
            // When the sub-key is not a material, a stat part containing "kill" or "mob" gets a
            // zombie head; any other gets paper.
            if (stat.contains("kill") || stat.contains("mob")) return Material.ZOMBIE_HEAD;
            return Material.PAPER;
        }
        // Top-level statistics
        String simple = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
        return switch (simple) {
            case "play_one_minute", "total_world_time", "play_time" -> Material.CLOCK;
            case "deaths" -> Material.SKELETON_SKULL;
            case "mob_kills" -> Material.ZOMBIE_HEAD;
            case "player_kills" -> Material.PLAYER_HEAD;
            case "damage_dealt", "damage_dealt_absorbed", "damage_dealt_resisted" -> Material.IRON_SWORD;
            case "damage_taken", "damage_absorbed", "damage_resisted", "damage_blocked_by_shield" -> Material.SHIELD;
            case "walk_one_cm", "crouch_one_cm", "sprint_one_cm" -> Material.LEATHER_BOOTS;
            case "swim_one_cm", "walk_under_water_one_cm", "walk_on_water_one_cm" -> Material.WATER_BUCKET;
            case "fly_one_cm" -> Material.ELYTRA;
            case "boat_one_cm" -> Material.OAK_BOAT;
            case "horse_one_cm" -> Material.SADDLE;
            case "minecart_one_cm" -> Material.MINECART;
            case "fall_one_cm" -> Material.FEATHER;
            case "jump" -> Material.SLIME_BLOCK;
            case "leave_game" -> Material.BARRIER;
            case "time_since_death", "time_since_rest" -> Material.CLOCK;
            case "sneak_time" -> Material.PISTON;
            case "fish_caught" -> Material.FISHING_ROD;
            case "animals_bred" -> Material.WHEAT;
            case "raid_trigger", "raid_win" -> Material.WHITE_BANNER;
            case "interact_with_beacon" -> Material.BEACON;
            case "interact_with_anvil" -> Material.ANVIL;
            case "interact_with_brewingstand" -> Material.BREWING_STAND;
            case "interact_with_furnace" -> Material.FURNACE;
            case "inspect_hopper" -> Material.HOPPER;
            case "open_chest" -> Material.CHEST;
            case "open_enderchest" -> Material.ENDER_CHEST;
            case "trigger_trapped_chest" -> Material.TRAPPED_CHEST;
            case "sleep_in_bed" -> Material.RED_BED;
            case "enchant_item" -> Material.ENCHANTING_TABLE;
            case "eat_cake_slice" -> Material.CAKE;
            case "drop" -> Material.HOPPER;
            // Top-level statistics not listed above fall back to paper.
            default -> Material.PAPER;
        };
    }

    @Nullable
    private static Material materialFromKey(String key) {
        try {
            // fromString returns null for malformed text, and a key without a namespace is read
            // under the default one.
            NamespacedKey nk = NamespacedKey.fromString(key);
            if (nk == null) return null;
            return Registry.MATERIAL.get(nk);
        } catch (Exception e) {
            // Lookup failures of any kind become null so that iconFor can fall back to its
            // category icons.
            return null;
        }
    }

    private static String humaniseKey(String key) {
        // "stat/minecraft:foo" → "Stat · Foo"; "stat_name" → "Stat Name"
        String[] parts = key.split("/", 2);
        StringBuilder sb = new StringBuilder();
        sb.append(prettifyPart(parts[0]));
        if (parts.length > 1) sb.append(" · ").append(prettifyPart(parts[1]));
        return sb.toString();
    }

    private static String prettifyPart(String s) {
        if (s.startsWith("minecraft:")) s = s.substring("minecraft:".length());
        // Empty pieces from doubled or edge underscores are skipped below. Only each word's first
        // letter is uppercased, and the rest is kept as is.
        String[] words = s.split("_");
        StringBuilder out = new StringBuilder(s.length());
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }

    private static String formatLong(long v) {
        // Locale.ROOT fixes comma grouping regardless of the server locale; for example, 1234567
        // becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", v);
    }
}
