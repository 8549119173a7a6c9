/*
 * Summarizes the snapshot's discovered recipe keys in one knowledge-book tile at offset 13 of an
 * otherwise filler-covered range. The tile is titled with the total count and lists the first ten
 * keys in stored order.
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
 * Renders the player's discovered crafting recipes as a small dynamic list.
 */
public final class RecipesSection implements Section {

    @Override
    public void render(Inventory inventory, int startSlot, int slotCount,
                       PlayerData data, @Nullable PlayerData currentData, boolean compare,
                       ItemFactory items, @Nullable Player livePlayer) {
        for (int i = 0; i < slotCount; i++) inventory.setItem(startSlot + i, items.filler());

        List<String> recipes = data.getDiscoveredRecipes();
        // Null and empty lists both show the same empty tile.
        if (recipes == null || recipes.isEmpty()) {
            inventory.setItem(startSlot + 13,
                items.statIcon(Material.KNOWLEDGE_BOOK,
                    Lang.get("view.section.recipes.empty"), List.of()));
            return;
        }

        List<String> lore = new ArrayList<>();
        // With 25 recipes, 10 entry lines are listed and the line below reports 15 remaining.
        int show = Math.min(10, recipes.size());
        for (int i = 0; i < show; i++) {
            lore.add(Lang.get("view.section.recipes.entry", "key", recipes.get(i)));
        }
        if (recipes.size() > show) {
            lore.add(Lang.get("view.section.recipes.more",
                "remaining", recipes.size() - show));
        }

        inventory.setItem(startSlot + 13,
            items.statIcon(Material.KNOWLEDGE_BOOK,
                Lang.get("view.section.recipes.count", "count", recipes.size()),
                lore));
    }
}
