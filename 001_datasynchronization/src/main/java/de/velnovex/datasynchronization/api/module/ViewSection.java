package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ViewSection {
    /**
     * Render this section for the given player.
     * Returns the items that should be placed in the section's slots.
     *
     * @param player   the viewing player
     * @param viewId   the view identifier
     * @param session  the current session data
     * @return list of items for this section's slots
     */
    @NotNull List<ItemStack> render(@NotNull Player player, @Nullable String viewId, @Nullable Map<String, Object> session);
}
