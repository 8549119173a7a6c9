// Stand-in for the Paper server API.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.RegisteredServiceProvider;

/** An event about a service registration. */
public abstract class ServiceEvent extends Event {

    private final RegisteredServiceProvider<?> provider;

    public ServiceEvent(RegisteredServiceProvider<?> provider) {
        // As on Paper: asynchronous when the service is registered off the main thread.
        super(!org.bukkit.Bukkit.isPrimaryThread());
        this.provider = provider;
    }

    public RegisteredServiceProvider<?> getProvider() {
        return provider;
    }
}
