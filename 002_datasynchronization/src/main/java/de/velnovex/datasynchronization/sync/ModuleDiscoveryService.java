package de.velnovex.datasynchronization.sync;

import de.velnovex.datasynchronization.api.module.SyncModule;

import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A service that discovers external {@link SyncModule} consumers.
 *
 * <h2>Discovery Methods</h2>
 * <p>This service combines two complementary mechanisms to find modules:</p>
 * <ul>
 *   <li><b>Service Loader</b> — implementations visible to the plugin's class loader
 *       are located via {@link ServiceLoader}.</li>
 *   <li><b>Bukkit ServiceManager</b> — Modules register themselves via
 *       {@code Bukkit.getServicesManager().register(SyncModule.class, ...)}.</li>
 * </ul>
 *
 * <p>Modules whose id is already registered are skipped. Services registered later
 * are picked up through {@link #onServiceRegister(ServiceRegisterEvent)}.</p>
 */
public final class ModuleDiscoveryService implements Listener {

    private final JavaPlugin plugin;
    private final SyncModuleRegistry registry;
    private final Logger logger;

    public ModuleDiscoveryService(JavaPlugin plugin, SyncModuleRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
        this.logger = plugin.getLogger();
    }

    /**
     * Scans for service implementations via {@link ServiceLoader}.
     *
     * @return the number of newly discovered modules
     */
    public int discoverViaServiceLoader() {
        int count = 0;
        try {
            // This class's loader sees plugin.jar, whose service file lists the built-in modules,
            // as well as everything its parent loaders see.
            ServiceLoader<SyncModule> loader = ServiceLoader.load(
                    SyncModule.class,
                    ModuleDiscoveryService.class.getClassLoader()
            );
            // The iterator is driven by hand so that a failure in next(), including
            // ServiceConfigurationError (an Error, not an Exception), skips just that provider
            // instead of ending the loop.
            for (Iterator<SyncModule> it = loader.iterator(); it.hasNext(); ) {
                SyncModule module;
                try {
                    module = it.next();
                } catch (Exception | ServiceConfigurationError e) {
                    // A single broken provider must not abort the scan — log and continue
                    logger.log(Level.WARNING,
                            "[Discovery] Failed to instantiate a ServiceLoader module, skipping", e);
                    continue;
                }

                // The first module registered under an id wins, and later modules with the same id
                // are skipped without replacing it.
                if (registry.getModule(module.getId()) != null) {
                    logger.fine("[Discovery] Skipping ServiceLoader module '"
                            + module.getId() + "' — already registered.");
                    continue;
                }

                logger.info("[Discovery] Auto-discovered module via ServiceLoader: "
                        + module.getId() + " (" + module.getPluginName() + ")");
                registry.register(module);
                count++;
            }
        } catch (Exception | ServiceConfigurationError e) {
            // Modules registered before the failure stay registered, and the returned count still
            // includes them.
            logger.log(Level.WARNING, "[Discovery] ServiceLoader scan failed", e);
        }
        return count;
    }

    /**
     * Scans the Bukkit ServiceManager for registered {@link SyncModule} implementations.
     *
     * @return the number of newly discovered modules
     */
    public int discoverViaBukkitServices() {
        int count = 0;
        try {
            Collection<RegisteredServiceProvider<SyncModule>> providers = Bukkit.getServicesManager()
                    .getRegistrations(SyncModule.class);
            for (RegisteredServiceProvider<SyncModule> provider : providers) {
                SyncModule module = provider.getProvider();
                // Same first-wins rule as the ServiceLoader scan. A provider whose id is already
                // taken is neither registered nor counted.
                if (registry.getModule(module.getId()) != null) {
                    logger.fine("[Discovery] Skipping Bukkit service module '"
                            + module.getId() + "' — already registered.");
                    continue;
                }
                logger.info("[Discovery] Auto-discovered module via Bukkit ServiceManager: "
                        + module.getId() + " (" + module.getPluginName()
                        + ") from plugin " + provider.getPlugin().getName());
                registry.register(module);
                count++;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "[Discovery] Bukkit ServiceManager scan failed", e);
        }
        return count;
    }

    /**
     * Bukkit event: a new service was registered. If it implements {@link SyncModule}
     * and is not yet known, register it.
     */
    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        var provider = event.getProvider();
        // The declared service class is checked first, so registrations of unrelated services
        // return without touching their provider instance.
        if (!SyncModule.class.isAssignableFrom(provider.getService())) return;

        var service = provider.getProvider();
        // The provider object itself must also be a SyncModule; otherwise nothing is registered.
        if (service instanceof SyncModule module) {
            if (registry.getModule(module.getId()) != null) {
                logger.fine("[Discovery] Ignoring late service registration for '"
                        + module.getId() + "' — already registered.");
                return;
            }
            logger.info("[Discovery] Late-discovered module via Bukkit ServiceManager: "
                    + module.getId() + " (" + module.getPluginName()
                    + ") from plugin " + provider.getPlugin().getName());
            // Late registrations return no count, so they never show up in any discoverAll total.
            registry.register(module);
        }
    }

    /**
     * Bukkit event: a plugin was enabled — refresh the registry's active snapshot.
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Refresh snapshot availability so newly enabled sources become visible
        registry.refreshActiveSnapshot();
    }

    /**
     * Runs all discovery mechanisms: ServiceLoader and Bukkit ServiceManager.
     *
     * @return the total number of modules discovered across all mechanisms
     */
    public int discoverAll() {
        int count = 0;
        // The ServiceLoader scan runs first, so when both mechanisms offer the same id, the
        // ServiceLoader instance is the one kept.
        count += discoverViaServiceLoader();
        count += discoverViaBukkitServices();
        // The total is a plain sum of new registrations, e.g. 2 from ServiceLoader plus 1 from
        // Bukkit gives 3.
        return count;
    }
}
