// Stand-in for the Paper server API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Calls one handler method of a listener. */
public interface EventExecutor {

    void execute(Listener listener, Event event) throws Exception;
}
