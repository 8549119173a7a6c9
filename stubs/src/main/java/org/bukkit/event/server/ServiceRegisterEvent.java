// Stand-in for the Paper server API.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Fired when a service provider has been registered with the services manager. */
public class ServiceRegisterEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final RegisteredServiceProvider<?> provider;

    public ServiceRegisterEvent(RegisteredServiceProvider<?> registeredProvider) {
        // As on Paper: asynchronous when the service is registered off the main thread.
        super(!org.bukkit.Bukkit.isPrimaryThread());
        this.provider = registeredProvider;
    }

    public RegisteredServiceProvider<?> getProvider() {
        return provider;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
