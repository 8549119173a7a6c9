// Stand-in for the Paper server API.
package org.bukkit.persistence;

/**
 * Something that carries a {@link PersistentDataContainer}: players and item meta.
 */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
