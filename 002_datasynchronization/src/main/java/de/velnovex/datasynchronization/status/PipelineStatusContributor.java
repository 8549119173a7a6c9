/*
 * Builds the pipeline section of the status output from the storage layer's async pipeline, the
 * session ownership manager and the config. getStatusEntries reads the live queued and running
 * counts and the configured maximum depth. It then adds the worker count, the locally owned
 * session count and the sharding state, in that fixed order. Order 550 places the section between
 * contributors returning 300 and 600 when the registry sorts them.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.pipeline.AsyncPipeline;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@link StatusContributor} for pipeline queue, worker count, sessions owned, and sharding config.
 * Runs at order 550, between "Sync Modules" (300) and "Reliability" (600).
 */
@Singleton
@SuppressWarnings("ClassCanBeRecord")
public final class PipelineStatusContributor implements StatusContributor {

    /**
     * Supplies the async pipeline whose queued and running counts are read fresh on every call.
     */
    private final StorageManager storageManager;
    private final SessionOwnershipManager sessionManager;
    private final ConfigManager configManager;

    @Inject
    public PipelineStatusContributor(StorageManager storageManager,
                                     SessionOwnershipManager sessionManager,
                                     ConfigManager configManager) {
        this.storageManager = storageManager;
        this.sessionManager = sessionManager;
        this.configManager = configManager;
    }

    @Override
    public String getSectionName() {
        return Lang.get("status.section.pipeline");
    }

    @Override
    public int getOrder() {
        // Sort key for the registry, which renders lower values first.
        return 550;
    }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        List<StatusEntry> entries = new ArrayList<>();

        // Pipeline queue
        AsyncPipeline pipeline = storageManager.getPipeline();
        int queued = pipeline.queuedSize();
        int running = pipeline.runningSize();
        // The configured depth sets the warning threshold below: with max 1000 the entry becomes a
        // warning at 800 queued. With max 0 even an empty queue warns, because 0 >= 0.0 holds.
        int max = configManager.getPipelineMaxQueueDepth();

        String queueLabel = Lang.get("status.pipeline.queue");
        // Placeholders are passed by name in a map, so the translation may place queued, max and
        // running in any order.
        String queueValue = Lang.get("status.pipeline.queue-value",
                Map.of("queued", queued, "max", max, "running", running));

        // Warn once the queue reaches 80% of its configured depth
        StatusEntry queueEntry = queued >= max * 0.8
                ? StatusEntry.warning(queueLabel, queueValue)
                : StatusEntry.ok(queueLabel, queueValue);
        entries.add(queueEntry);

        // Worker count
        entries.add(StatusEntry.info(Lang.get("status.pipeline.workers"),
                String.valueOf(configManager.getPipelineWorkers())));

        // Sessions owned by this server
        entries.add(StatusEntry.info(Lang.get("status.pipeline.sessions-owned"),
                String.valueOf(sessionManager.localSessionCount())));

        // Sharding
        ShardConfig shards = configManager.getShardConfig();
        String shardLabel = Lang.get("status.pipeline.sharding");
        // Shard count and storage backend are read only when sharding is enabled; otherwise only
        // the disabled text is shown.
        if (shards.enabled()) {
            String shardValue = Lang.get("status.pipeline.sharding-value",
                    Map.of("count", shards.shardCount(),
                            "backend", configManager.getStorageMethod()));
            entries.add(StatusEntry.info(shardLabel, shardValue));
        } else {
            entries.add(StatusEntry.info(shardLabel,
                    Lang.get("status.pipeline.sharding-disabled")));
        }

        // Always holds exactly four entries: queue, workers, sessions and sharding.
        return entries;
    }
}
