package de.velnovex.datasynchronization.audit;

import de.velnovex.datasynchronization.config.ConfigManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * In-memory audit log that records all data synchronization operations.
 * Entries are stored in a bounded buffer and can be queried by player or globally.
 */
@Singleton
public final class AuditLog {

    private final Logger logger;
    private final String serverName;
    /**
     * The newest entry sits at the head and the oldest is evicted from the tail. Iterating from
     * the head therefore yields newest-first results.
     */
    private final ConcurrentLinkedDeque<AuditEntry> buffer = new ConcurrentLinkedDeque<>();
    /**
     * The count is kept separately because the deque's size() is not constant-time. It may briefly
     * differ from the deque during concurrent adds.
     */
    private final AtomicInteger size = new AtomicInteger(0);
    private final int maxEntries;
    private final boolean enabled;
    /** Cross-server propagation. See {@link AuditClusterSync}. */
    private final AuditClusterSync clusterSync;

    @Inject
    public AuditLog(JavaPlugin plugin, ConfigManager config, AuditClusterSync clusterSync) {
        this.logger = plugin.getLogger();
        this.serverName = config.getServerName();
        this.maxEntries = config.getAuditLogMaxEntries();
        this.enabled = config.isAuditLogEnabled();
        this.clusterSync = clusterSync;
    }

    /**
     * Record an audit entry produced on THIS server. Stored locally and
     * broadcast on the cluster channel so other servers absorb it.
     */
    public void record(AuditEntry entry) {
        // When the log is disabled, entries are neither stored nor published.
        if (!enabled) return;
        // The entry is stored before publishing, so a failed broadcast never loses the local
        // record.
        addLocal(entry);
        clusterSync.publish(entry);
    }

    /**
     * Absorb an audit entry from another server. Stored locally but NOT
     * re-published (the originating server already broadcast it).
     */
    public void recordRemote(AuditEntry entry) {
        if (!enabled) return;
        addLocal(entry);
    }

    private void addLocal(AuditEntry entry) {
        buffer.addFirst(entry);
        int currentSize = size.incrementAndGet();
        // Each adder evicts from the tail until the count it sees is at most maxEntries. For
        // example, with maxEntries 1000, the 1001st add removes the oldest entry and the count
        // returns to 1000. With maxEntries at 0 or below, every add is evicted at once.
        evictIfNeeded(currentSize);
    }

    /**
     * Record an audit entry with the current server name and current time.
     */
    public void record(String playerUuid, String playerName, AuditEntry.Action action,
                       String performedBy, String details) {
        AuditEntry entry = new AuditEntry(System.currentTimeMillis(), playerUuid, playerName,
                action, serverName, performedBy, details);
        record(entry);
    }

    /**
     * Query all entries for a specific player, newest first.
     *
     * @param playerUuid the player UUID
     * @param limit      maximum number of entries to return
     * @return list of matching entries
     */
    public List<AuditEntry> query(String playerUuid, int limit) {
        List<AuditEntry> result = new ArrayList<>();
        Iterator<AuditEntry> it = buffer.iterator();
        // A limit of 0 or less returns an empty list. The iterator is weakly consistent, so
        // entries added concurrently may or may not appear.
        while (it.hasNext() && result.size() < limit) {
            AuditEntry entry = it.next();
            if (entry.getPlayerUuid().equals(playerUuid)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Query all entries globally, newest first.
     *
     * @param limit maximum number of entries to return
     * @return list of entries
     */
    public List<AuditEntry> queryAll(int limit) {
        List<AuditEntry> result = new ArrayList<>();
        Iterator<AuditEntry> it = buffer.iterator();
        while (it.hasNext() && result.size() < limit) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * Get the current number of entries in the buffer.
     *
     * @return entry count
     */
    public int getSize() {
        // The result is clamped at zero because the counter can trail the deque while adds and
        // evictions interleave.
        return Math.max(0, size.get());
    }

    /**
     * Whether the audit log is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the configured maximum number of entries.
     *
     * @return max entries
     */
    public int getMaxEntries() {
        return maxEntries;
    }

    /**
     * No-op shutdown hook. The audit log runs no threads of its own.
     */
    public void shutdown() {
        // Nothing to stop; buffer is garbage collected with the plugin.
    }

    private void evictIfNeeded(int currentSize) {
        while (currentSize > maxEntries) {
            AuditEntry removed = buffer.pollLast();
            // Stops evicting if another thread has already emptied the deque while the counter
            // still reads high.
            if (removed == null) break;
            currentSize = size.decrementAndGet();
        }
    }
}
