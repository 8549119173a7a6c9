package de.velnovex.datasynchronization.translation;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches {@code <dataFolder>/translations/} for file create / modify /
 * delete. Coalesces bursts (most editors emit several events per save)
 * into a single {@link TranslationManager#reload()} after
 * {@link #DEBOUNCE_NANOS} of quiet.
 *
 * <p>Call {@link #start()} to begin watching and {@link #close()} to stop.
 */
public final class TranslationWatcher implements AutoCloseable {

    /**
     * Each new event pushes the deadline forward, so a steady stream of saves delays the reload
     * until 250 ms pass with no events.
     */
    private static final long DEBOUNCE_NANOS = 250_000_000L; // 250 ms

    private final TranslationManager manager;
    private final Logger logger;
    private final Path dir;
    private WatchService watcher;
    private Thread thread;
    private volatile boolean running;
    /**
     * Holds the nanoTime deadline of a pending reload, or null when none is pending.
     */
    private final AtomicReference<Long> reloadDue = new AtomicReference<>(null);

    public TranslationWatcher(TranslationManager manager, Logger logger) {
        this.manager = manager;
        this.logger = logger;
        this.dir = manager.translationsDir();
    }

    public void start() {
        try {
            this.watcher = FileSystems.getDefault().newWatchService();
            // Registration is not recursive, so changes inside subdirectories raise no events.
            dir.register(watcher,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Translation watcher could not register on " + dir
                    + " \u2014 live reload disabled. Use /ds translations reload manually.", e);
            return;
        }
        this.running = true;
        this.thread = new Thread(this::runLoop, "DataSync-TranslationWatcher");
        // A daemon thread so the watcher never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void runLoop() {
        while (running) {
            WatchKey key;
            try {
                // Only block indefinitely when no reload is pending; otherwise keep polling so the debounce can fire.
                key = reloadDue.get() == null ? watcher.take() : watcher.poll(50L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ClosedWatchServiceException e) {
                // close() ends a blocked take() through ClosedWatchServiceException or the
                // interrupt.
                return;
            }
            if (key != null) {
                // Drain events but don't reload yet — we coalesce on the timer below.
                if (!key.pollEvents().isEmpty()) {
                    reloadDue.set(System.nanoTime() + DEBOUNCE_NANOS);
                }
                // Without reset the key stops delivering further events.
                key.reset();
            }
            // Now sleep and re-check whether the debounce window is up.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            Long due = reloadDue.get();
            if (due != null && System.nanoTime() >= due) {
                // Clears only the deadline just read, so a deadline replaced in the meantime is
                // kept for a later pass.
                if (reloadDue.compareAndSet(due, null)) {
                    try {
                        manager.reload();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Live reload of translations failed", e);
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        running = false;
        try { if (watcher != null) watcher.close(); } catch (IOException ignored) {}
        if (thread != null) thread.interrupt();
    }
}
