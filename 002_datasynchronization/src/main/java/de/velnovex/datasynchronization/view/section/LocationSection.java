/*
 * Covers its slot range with filler and then places two icons, one for the saved position and one
 * for the bed spawn. Each icon is built by locationIcon from a nullable serialized location.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Renders the saved location + bed spawn data for a snapshot.
 */
public final class LocationSection implements Section {

    @Override
    public void render(Inventory inventory, int startSlot, int slotCount,
                       PlayerData data, @Nullable PlayerData currentData, boolean compare,
                       ItemFactory items, @Nullable Player livePlayer) {
        // Filler goes down first so that the two icons below overwrite it. The icons land at
        // offsets 11 and 15 whatever slotCount is.
        for (int i = 0; i < slotCount; i++) inventory.setItem(startSlot + i, items.filler());

        inventory.setItem(startSlot + 11, locationIcon(data.getLocation(),
            Lang.get("view.section.location.label-location"), Material.COMPASS, items));
        inventory.setItem(startSlot + 15, locationIcon(data.getBedSpawnLocation(),
            Lang.get("view.section.location.label-bed-spawn"), Material.RED_BED, items));
    }

    private static ItemStack locationIcon(
            @Nullable de.velnovex.datasynchronization.api.data.PlayerData.SerializedLocation loc,
            String label, Material material, ItemFactory items) {
        // A null location still gets its icon, but with a not-set title and explanatory lore
        // instead of coordinates.
        if (loc == null) {
            return items.statIcon(material,
                Lang.get("view.section.location.not-set", "label", label),
                List.of(Lang.get("view.section.location.no-location-lore")));
        }
        // Coordinates are rounded to one decimal using the default locale, so -3.27 becomes
        // "-3.3". The world name is shown as stored.
        return items.statIcon(material,
            Lang.get("view.section.location.label", "label", label),
            List.of(
                Lang.get("view.section.location.world", "world", loc.world()),
                Lang.get("view.section.location.x", "value", String.format("%.1f", loc.x())),
                Lang.get("view.section.location.y", "value", String.format("%.1f", loc.y())),
                Lang.get("view.section.location.z", "value", String.format("%.1f", loc.z()))
            ));
    }
}
