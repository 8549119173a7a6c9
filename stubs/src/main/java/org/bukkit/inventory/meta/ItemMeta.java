// Stand-in for the Paper server API.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * The extra data of an item: display name, lore, flags, glint override and persistent data.
 * {@link org.bukkit.inventory.ItemStack#getItemMeta()} hands out copies; changes take effect
 * through {@link org.bukkit.inventory.ItemStack#setItemMeta(ItemMeta)}.
 */
public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    /** The custom name, or null. */
    Component displayName();

    /** Sets the custom name; null removes it. */
    void displayName(Component displayName);

    boolean hasLore();

    /** A copy of the lore lines, or null if there is no lore. */
    List<Component> lore();

    /** Replaces the lore; null or an empty list removes it. */
    void lore(List<? extends Component> lore);

    /**
     * The lore as legacy text with {@code §} colour codes, or null if there is no lore.
     *
     * @deprecated in Paper in favour of {@link #lore()}
     */
    @Deprecated
    List<String> getLore();

    void addItemFlags(ItemFlag... flags);

    /** A copy of the flags set. */
    Set<ItemFlag> getItemFlags();

    /** True or false to force the glint on or off; null when not overridden. */
    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);
}
