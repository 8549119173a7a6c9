// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.util.Collection;

/** Registry of service providers (e.g. a Vault economy). */
public interface ServicesManager {

    /** Registers a provider and fires a ServiceRegisterEvent. */
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** @return the provider with the highest priority, or null */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** @return every provider of the service, highest priority first */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    void unregisterAll(Plugin plugin);
}
