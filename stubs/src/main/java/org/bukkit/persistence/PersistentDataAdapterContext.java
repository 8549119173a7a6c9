// Stand-in for the Paper server API.
package org.bukkit.persistence;

/**
 * Handed to {@link PersistentDataType} conversions; creates nested containers.
 */
public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
