// Stand-in for the Paper server API.
package org.bukkit.event;

/**
 * Base of all events. An event is synchronous (fired on the main thread) unless it was created
 * with {@code isAsync = true}.
 */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
