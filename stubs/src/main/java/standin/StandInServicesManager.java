// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Service providers per service class, highest priority first. */
final class StandInServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
            list.add(registered);
            // Stable sort: among equal priorities the first registered stays first.
            list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
        }
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent(registered));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.get(service);
            return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<T>> out = new ArrayList<>();
            for (RegisteredServiceProvider<?> registered : providers.getOrDefault(service, List.of())) {
                out.add((RegisteredServiceProvider<T>) registered);
            }
            return out;
        }
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        synchronized (providers) {
            // Removes this plugin's providers but fires no ServiceUnregisterEvent for them, unlike
            // Bukkit's own services manager, which fires one for each provider it removes.
            providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin));
        }
    }
}
