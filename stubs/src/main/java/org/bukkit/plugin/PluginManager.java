// Stand-in for the Paper server API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Loads plug-ins and dispatches events to their listeners. */
public interface PluginManager {

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    /**
     * Calls every handler of the event, by priority. Synchronous events must be fired on the
     * main thread, asynchronous ones off it.
     */
    void callEvent(Event event);

    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
