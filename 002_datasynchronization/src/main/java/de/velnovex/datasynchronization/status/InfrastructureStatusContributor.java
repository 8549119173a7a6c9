/*
 * Builds the infrastructure section of the status display as six entries in a fixed order: server
 * name, storage backend with table prefix, cache details, messaging health, webhook state and
 * audit-log state. Every value is read from ConfigManager or the live services on each call, and
 * the sender argument is not used. Only the last three entries change severity: messaging is ok or
 * error depending on its health, while the webhook and the audit log are ok when enabled and info
 * when disabled.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.webhook.WebhookService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Reports the static infrastructure state of the plugin: server identity,
 * storage backend, cache type, messaging service, webhook, and audit log.
 *
 * <p><b>Read-only:</b> formats {@code ConfigManager} + service-state and
 * does not alter any plugin state.
 */
@Singleton
public final class InfrastructureStatusContributor implements StatusContributor {

    private final ConfigManager configManager;
    private final StorageManager storageManager;
    private final WebhookService webhookService;
    private final AuditLog auditLog;

    @Inject
    public InfrastructureStatusContributor(ConfigManager configManager,
                                            StorageManager storageManager,
                                            WebhookService webhookService,
                                            AuditLog auditLog) {
        this.configManager = configManager;
        this.storageManager = storageManager;
        this.webhookService = webhookService;
        this.auditLog = auditLog;
    }

    @Override public String getSectionName() { return Lang.get("status.section.infrastructure"); }
    @Override public int getOrder() { return 0; }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        List<StatusEntry> entries = new ArrayList<>();
        entries.add(StatusEntry.info(Lang.get("status.infrastructure.server-name"),
                configManager.getServerName()));
        // Map.of throws NullPointerException on a null value, so a null storage method or table
        // prefix from the config fails the whole section rather than printing an empty value.
        entries.add(StatusEntry.info(Lang.get("status.infrastructure.storage"),
                Lang.get("status.infrastructure.storage-value", Map.of(
                        "backend", configManager.getStorageMethod(),
                        "prefix", configManager.getTablePrefix()))));
        // Type and TTL in minutes come from the config, but the entry count comes from
        // StorageManager, so it is the live cache size at the moment of the call.
        entries.add(StatusEntry.info(Lang.get("status.infrastructure.cache"),
                Lang.get("status.infrastructure.cache-value", Map.of(
                        "type", configManager.getCacheType(),
                        "ttl", configManager.getCacheTtlMinutes(),
                        "entries", storageManager.getCacheSize()))));

        // Health is queried at call time. The configured service name is passed as "type" in both
        // the healthy and the unhealthy message, so the line names the service either way.
        boolean msgHealthy = storageManager.getMessaging().isHealthy();
        String msgLabel = Lang.get("status.infrastructure.messaging");
        String msgService = configManager.getMessagingService();
        entries.add(msgHealthy
                ? StatusEntry.ok(msgLabel,
                        Lang.get("status.infrastructure.messaging-healthy", "type", msgService))
                : StatusEntry.error(msgLabel,
                        Lang.get("status.infrastructure.messaging-unhealthy", "type", msgService)));

        String webhookLabel = Lang.get("status.infrastructure.webhook");
        // A disabled webhook is reported as info, not as a warning, because it is a normal
        // configuration.
        entries.add(webhookService.isEnabled()
                ? StatusEntry.ok(webhookLabel, Lang.get("status.state.enabled"))
                : StatusEntry.info(webhookLabel, Lang.get("status.state.disabled")));

        String auditLabel = Lang.get("status.infrastructure.audit-log");
        // Size and maximum are read only when the log is enabled. For example, 120 stored entries
        // with a limit of 1000 fill "entries"=120 and "max"=1000.
        if (auditLog.isEnabled()) {
            entries.add(StatusEntry.ok(auditLabel,
                    Lang.get("status.infrastructure.audit-log-value", Map.of(
                            "entries", auditLog.getSize(),
                            "max", auditLog.getMaxEntries()))));
        } else {
            entries.add(StatusEntry.info(auditLabel,
                    Lang.get("status.state.disabled")));
        }
        // A new mutable list is built on every call, so callers never share state between calls.
        return entries;
    }
}
