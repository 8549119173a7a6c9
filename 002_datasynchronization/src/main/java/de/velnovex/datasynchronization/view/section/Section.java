package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.view.ItemFactory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * A {@code Section} renders a fixed chunk of the staff "inspector" GUI.
 *
 * Each section owns a contiguous range of slots starting at {@code startSlot} and spanning
 * {@code slotCount} entries.
 */
public interface Section {

    /**
     * Renders this section.
     *
     * @param inventory    the Bukkit inventory being filled
     * @param startSlot    first slot this section may write to
     * @param slotCount    how many consecutive slots this section owns
     * @param data         the persisted snapshot to render
     * @param currentData  the current data to compare against, otherwise null
     * @param compare      true if differences to {@code currentData} should be marked
     * @param items        shared {@link ItemFactory} for icon construction
     * @param livePlayer   the connected player when available, otherwise null —
     *                     used by sections that delegate rendering to module view hooks.
     */
    void render(Inventory inventory,
                int startSlot, int slotCount,
                PlayerData data,
                @Nullable PlayerData currentData,
                boolean compare,
                ItemFactory items,
                @Nullable Player livePlayer);
}
