// Stand-in for the Paper server API.
package org.bukkit.plugin;

/** Priority of a service provider; the highest one is returned by getRegistration. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
