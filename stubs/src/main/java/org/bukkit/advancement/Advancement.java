// Stand-in for the Paper server API.
package org.bukkit.advancement;

import org.bukkit.Keyed;

/**
 * A server advancement, known by its key.
 */
public interface Advancement extends Keyed {
}
