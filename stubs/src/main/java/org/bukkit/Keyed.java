// Stand-in for the Paper server API.
package org.bukkit;

/**
 * Something identified by a {@link NamespacedKey}: materials, statistics, attributes, potion
 * effect types, entity types and advancements.
 */
public interface Keyed {

    /** Returns the key of this object, e.g. {@code minecraft:stone}. */
    NamespacedKey getKey();
}
