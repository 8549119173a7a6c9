// Stand-in for the Paper server API.
package org.bukkit.event;

/** Marker for classes whose {@link EventHandler} methods are registered with the plugin manager. */
public interface Listener {
}
