// Stand-in for the Paper server API.
package org.bukkit.attribute;

/**
 * Something that has attributes, such as a player.
 */
public interface Attributable {

    /**
     * @return the instance of the attribute on this object, or null if it does not have it
     */
    AttributeInstance getAttribute(Attribute attribute);
}
