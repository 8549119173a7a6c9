/*
 * Turns the storage provider's circuit-breaker state into at most one status entry for the status
 * view. getStatusEntries asks StorageManager for the current provider on every call, so it reports
 * whatever provider is installed at that moment. Only a ResilientStorageProvider yields an entry:
 * an error while the breaker is open, a warning when it is closed but failures have been counted,
 * and ok otherwise.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.storage.impl.ResilientStorageProvider;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Reports the storage backend's circuit-breaker state — open / closed,
 * remaining open time, and consecutive-failure count when applicable.
 *
 * <p><b>Read-only:</b> queries {@link ResilientStorageProvider} state and
 * formats it as status entries.
 */
@Singleton
public final class CircuitBreakerStatusContributor implements StatusContributor {

    private final StorageManager storageManager;

    @Inject
    public CircuitBreakerStatusContributor(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override public String getSectionName() { return Lang.get("status.section.circuit-breaker"); }
    @Override public int getOrder() { return 100; }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        StorageProvider provider = storageManager.getStorageProvider();
        // Other provider types expose no breaker state, so this section returns an empty list for
        // them (see the final return).
        if (provider instanceof ResilientStorageProvider resilient) {
            boolean open = resilient.isCircuitBreakerOpen();
            int failures = resilient.getConsecutiveFailures();
            String label = Lang.get("status.circuit-breaker.label");
            // Open is checked before the failure count, so an open breaker shows as an error even
            // when failures is above zero.
            if (open) {
                // Integer division truncates, so 2500 ms remaining shows as 2 seconds and anything
                // under 1000 ms shows as 0.
                long remainSec = resilient.getCircuitBreakerRemainingMs() / 1000;
                return List.of(StatusEntry.error(label,
                        Lang.get("status.circuit-breaker.open",
                                "seconds", remainSec)));
            } else if (failures > 0) {
                return List.of(StatusEntry.warning(label,
                        Lang.get("status.circuit-breaker.closed-failures", "count", failures)));
            } else {
                return List.of(StatusEntry.ok(label,
                        Lang.get("status.circuit-breaker.closed-healthy")));
            }
        }
        return Collections.emptyList();
    }
}
