package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.config.ConfigManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Captures the most recent {@link Level#WARNING}-or-higher log records emitted
 * through {@code java.util.logging}.
 *
 * <p><b>Capacity:</b> {@value #BUFFER_SIZE} records. Older entries fall off as new
 * ones arrive.
 *
 * <p><b>Threading:</b> {@code publish} is lock-free via {@link ConcurrentLinkedDeque}.
 * {@code snapshot} copies the records head-to-tail.
 *
 * <p><b>Cluster sync:</b> when a {@link #remotePublisher} is wired up (by
 * {@code ErrorsClusterSync}), SEVERE records get forwarded to other servers.
 * Remote records arrive through {@link #injectRemote(Record)} and appear in
 * {@link #snapshot(int)} alongside local ones.
 *
 * <p>Forwarding is skipped when {@code remotePublisher} is {@code null}.
 */
@Singleton
public final class RecentErrorsHandler extends Handler {

    /** Maximum records kept in memory (local + remote combined). */
    public static final int BUFFER_SIZE = 100;

    /**
     * One captured warning. Server · timestamp · level · message.
     *
     * <p><b>Server field.</b> For local records ({@link #publish}), this is set
     * to the locally-configured server name from
     * {@link ConfigManager#getServerName()} captured at construction.
     * For records received from another server via {@link #injectRemote} the
     * server field carries that peer's name.
     */
    public record Record(long timestampMillis, String level, String message, String server) {}

    // Unbounded deque + an explicit size counter; the oldest entry is dropped
    // when the buffer is full.
    private final ConcurrentLinkedDeque<Record> buffer = new ConcurrentLinkedDeque<>();
    /**
     * This tracks the deque length because ConcurrentLinkedDeque.size() walks the whole deque.
     * Under concurrent adds it can briefly exceed BUFFER_SIZE.
     */
    private final AtomicInteger size = new AtomicInteger();

    /** Server stamped onto locally-originated records. */
    private final String localServerId;

    /**
     * Optional callback fired for SEVERE-level local records. Wired by
     * {@code ErrorsClusterSync}. {@code null} keeps the handler purely
     * local-scope.
     */
    private volatile Consumer<Record> remotePublisher;

    /**
     * Resolves the locally-configured server name from
     * {@link ConfigManager#getServerName()} so {@link #publish} stamps that as
     * {@link Record#server()}.
     */
    @Inject
    public RecentErrorsHandler(ConfigManager config) {
        // Only WARNING+ records land here.
        setLevel(Level.WARNING);
        String name = config.getServerName();
        // The "unknown" fallback matches ErrorsClusterSync's, so the server name stamped here
        // equals the one its loopback filter compares against.
        this.localServerId = (name == null || name.isEmpty()) ? "unknown" : name;
    }

    /**
     * Constructor without a {@link ConfigManager}; local records are stamped
     * with server {@code "unknown"}.
     */
    public RecentErrorsHandler() {
        setLevel(Level.WARNING);
        this.localServerId = "unknown";
    }

    /**
     * Wires (or clears) the local-SEVERE forwarding callback. Pass {@code null}
     * to disable forwarding.
     */
    public void setRemotePublisher(Consumer<Record> publisher) {
        this.remotePublisher = publisher;
    }

    @Override
    public void publish(LogRecord lr) {
        // The level threshold is rechecked here because this method can be called directly,
        // bypassing the handler's own level check.
        if (lr == null) return;
        // Defensive — only accept WARNING+ even if the handler's level was
        // lowered externally.
        if (lr.getLevel().intValue() < Level.WARNING.intValue()) return;

        // Substitute the message parameters via MessageFormat.
        String msg = lr.getMessage();
        if (msg == null) msg = "";
        Object[] params = lr.getParameters();
        // The template is formatted only when parameters exist: "Loaded {0} players" with [12]
        // becomes "Loaded 12 players". A message without parameters keeps its braces verbatim.
        if (params != null && params.length > 0) {
            try {
                msg = java.text.MessageFormat.format(msg, params);
            } catch (Exception ignored) {
                // Bad format string — fall back to the raw template so we
                // never crash on a malformed log call.
            }
        }

        Record rec = new Record(
                lr.getMillis(),
                lr.getLevel().getName(),
                msg,
                localServerId);
        addRecord(rec);

        // Forward SEVERE records to the cluster; lower levels stay local.
        Consumer<Record> pub = this.remotePublisher;
        // The field is read once so a concurrent setRemotePublisher(null) cannot clear it between
        // the check and the call. The match is on the name "SEVERE", so custom levels with other
        // names are never forwarded. The publisher runs synchronously on the logging thread.
        if (pub != null && Level.SEVERE.getName().equals(rec.level())) {
            pub.accept(rec);
        }
    }

    /**
     * Inserts a record that originated on a <em>different</em> server into the
     * local buffer. Bypasses {@link #publish} so the forwarder doesn't loop
     * the message back onto the cluster.
     */
    public void injectRemote(Record record) {
        if (record == null) return;
        // Remote records share the 100-entry buffer with local ones, so a burst from peers can
        // push local records out.
        addRecord(record);
    }

    /** Insertion shared by local + remote paths. Lock-free; drops oldest on overflow. */
    private void addRecord(Record rec) {
        // Newest entries go at the head and eviction takes from the tail. The 101st add raises
        // size to 101, then one pollLast brings it back to 100.
        buffer.addFirst(rec);
        int sz = size.incrementAndGet();
        // This is a loop, not a single check, because concurrent adders can overshoot the limit by
        // more than one before any of them trims.
        while (sz > BUFFER_SIZE) {
            // pollLast returns null when the deque has been emptied concurrently,
            // e.g. by close().
            if (buffer.pollLast() == null) break;
            sz = size.decrementAndGet();
        }
    }

    @Override public void flush() { /* nothing buffered locally */ }

    @Override public void close() {
        // clear and the counter reset are two separate steps, not one atomic action.
        buffer.clear();
        size.set(0);
    }

    /**
     * Returns a copy of the most recent {@code max} records, newest
     * first. Safe to call from any thread.
     */
    public List<Record> snapshot(int max) {
        // A negative max makes the initial capacity negative, which ArrayList rejects with
        // IllegalArgumentException. Zero returns an empty list.
        List<Record> out = new ArrayList<>(Math.min(max, buffer.size()));
        // Iteration is weakly consistent: records added or evicted during the copy may or may not
        // appear.
        for (Record r : buffer) {
            if (out.size() >= max) break;
            out.add(r);
        }
        return out;
    }
}
