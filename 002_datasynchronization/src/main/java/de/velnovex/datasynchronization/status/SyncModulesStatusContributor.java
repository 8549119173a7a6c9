/*
 * Lists every registered sync module with its state, optional activity metrics and any entries the
 * module supplies itself. Membership in the active set gives OK; otherwise an unavailable module
 * is WARNING and an available but inactive one is INFO. The state text follows the same order of
 * checks. Metrics are looked up by module id. A module whose own status method throws gets an
 * error line, while the remaining modules still render.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.SyncModuleMetrics;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

/**
 * {@link StatusContributor} for the "Sync Modules" section: module availability, per-module
 * capture/apply metrics, and any custom status entries provided by modules.
 */
@Singleton
@SuppressWarnings("ClassCanBeRecord")
public final class SyncModulesStatusContributor implements StatusContributor {

    private final SyncModuleRegistry syncModuleRegistry;

    @Inject
    public SyncModulesStatusContributor(SyncModuleRegistry syncModuleRegistry) {
        this.syncModuleRegistry = syncModuleRegistry;
    }

    @Override
    public String getSectionName() {
        return Lang.get("status.section.sync-modules");
    }

    @Override
    public int getOrder() {
        return 300;
    }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        Collection<SyncModule> allModules = syncModuleRegistry.getAllModules();

        // With no modules the section still returns one placeholder line, so the registry does not
        // drop the section.
        if (allModules.isEmpty()) {
            return List.of(StatusEntry.info("", Lang.get("status.sync-modules.empty")));
        }

        // Fast lookup: set of active module IDs
        Set<String> activeIds = new HashSet<>();
        // Building an id set first turns each per-module activity check into a hash lookup rather
        // than a scan of the active list.
        for (SyncModule m : syncModuleRegistry.getActiveModules()) {
            activeIds.add(m.getId());
        }

        Map<String, SyncModuleMetrics> allMetrics = syncModuleRegistry.getAllModuleMetrics();
        List<StatusEntry> entries = new ArrayList<>();

        for (SyncModule module : allModules) {
            boolean active = activeIds.contains(module.getId());
            // Being active takes precedence: a module in the active set is shown as active even if
            // isAvailable returns false.
            String state = active
                    ? Lang.get("status.state.active")
                    : !module.isAvailable()
                    ? Lang.get("status.state.unavailable")
                    : Lang.get("status.state.disabled");

            // Module header entry
            StringBuilder value = new StringBuilder();
            value.append(Lang.get("status.sync-modules.module-value",
                    Map.of("plugin", module.getPluginName(), "state", state)));

            // Append metrics inline if the module has activity
            SyncModuleMetrics m = allMetrics.get(module.getId());
            // Metrics appear only after at least one capture or apply. Capture and apply errors
            // are summed, so 2 and 1 give a suffix with count 3, and zero gives an empty string.
            // The averages use one decimal in the default locale.
            if (m != null && (m.captureCount() > 0 || m.applyCount() > 0)) {
                value.append(Lang.get("status.sync-modules.metrics", Map.of(
                        "captures", m.captureCount(),
                        "applies", m.applyCount(),
                        "errors", (m.captureErrors() + m.applyErrors()) > 0
                                ? Lang.get("status.sync-modules.errors-suffix", "count", (m.captureErrors() + m.applyErrors()))
                                : "",
                        "avg-cap", String.format("%.1f", m.avgCaptureMs()),
                        "avg-apply", String.format("%.1f", m.avgApplyMs()))));
            }

            StatusEntry.StatusLevel level = active
                    ? StatusEntry.StatusLevel.OK
                    : !module.isAvailable()
                    ? StatusEntry.StatusLevel.WARNING
                    : StatusEntry.StatusLevel.INFO;
            // The module id serves as the label, followed by plugin name and state.
            entries.add(new StatusEntry(module.getId(), value.toString(), level));

            // Module-provided status entries
            try {
                List<StatusEntry> moduleEntries = module.getStatusEntries();
                if (moduleEntries != null) {
                    for (StatusEntry entry : moduleEntries) {
                        if (entry != null) {
                            // Module entries are indented by prefixing two spaces to their label;
                            // value and level are kept as given.
                            entries.add(new StatusEntry(
                                    "  " + entry.label(),
                                    entry.value(),
                                    entry.level()));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.getLogger("DataSync").log(Level.WARNING,
                        "[SyncModule:" + module.getId() + "] getStatusEntries() threw an exception", e);
                // Entries from this module added before the exception remain, followed by this
                // error line.
                entries.add(StatusEntry.error("  status", Lang.get("status.sync-modules.error-loading")));
            }
        }

        return entries;
    }
}
