// Stand-in for the Paper server API.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.Keyed;

/**
 * A server advancement with its named criteria.
 */
public interface Advancement extends Keyed {

    /** The names of all criteria of this advancement. */
    Collection<String> getCriteria();
}
