// Stand-in for the Paper server API.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers of one event class (and of its subclasses that declare no list of their own).
 * Every list ever created is remembered, so a plug-in's handlers can be removed from all of them
 * when it is disabled.
 */
public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public void register(RegisteredListener listener) {
        handlers.add(listener);
    }

    /** @return the handlers in call order: by priority, LOWEST first, then in registration order */
    public RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> sorted = new ArrayList<>(handlers);
        sorted.sort((a, b) -> a.getPriority().compareTo(b.getPriority()));
        return sorted.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.handlers.removeIf(h -> h.getPlugin() == plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL_LISTS) {
            list.handlers.removeIf(h -> h.getListener() == listener);
        }
    }
}
