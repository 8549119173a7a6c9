// Stand-in for the Paper server API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/**
 * The meta of a player head: whose head it is.
 */
public interface SkullMeta extends ItemMeta {

    /** The player whose head this is, or null. */
    OfflinePlayer getOwningPlayer();

    /** Sets the owner; null removes it. Always succeeds. */
    boolean setOwningPlayer(OfflinePlayer owner);
}
