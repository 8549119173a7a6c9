// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.Collection;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human: inventories, game mode, hunger and the recipe book.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    /**
     * Opens the inventory as the top of a new view, closing any view open before.
     *
     * @return the new view
     */
    InventoryView openInventory(Inventory inventory);

    /** The open view; the player's own inventory view when nothing else is open. */
    InventoryView getOpenInventory();

    /** Closes the open view, firing {@link org.bukkit.event.inventory.InventoryCloseEvent}. */
    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    float getExhaustion();

    void setExhaustion(float value);

    /**
     * @return how many of the recipes were newly discovered
     */
    int discoverRecipes(Collection<NamespacedKey> recipes);

    /**
     * @return how many of the recipes had been discovered
     */
    int undiscoverRecipes(Collection<NamespacedKey> recipes);

    /** A copy of the discovered recipe keys. */
    Set<NamespacedKey> getDiscoveredRecipes();
}
