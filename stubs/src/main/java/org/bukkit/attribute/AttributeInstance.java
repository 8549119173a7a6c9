// Stand-in for the Paper server API.
package org.bukkit.attribute;

/**
 * One attribute of one entity. The stand-in keeps no modifiers, so the value is the base value.
 */
public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    /** The effective value: base value plus modifiers. */
    double getValue();
}
