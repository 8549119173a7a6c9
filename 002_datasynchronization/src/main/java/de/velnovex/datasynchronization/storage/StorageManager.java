/*
 * Coordinates player-data reads and writes across a cache provider, a storage backend, messaging
 * and a task pipeline. Loads try the cache, then a short-lived memo of known-absent players, then
 * join or start one shared backend load per player. Saves write the cache, then history, then the
 * live row, and on success may publish an update. Pipeline methods wrap these same load and save
 * paths in prioritized tasks. Three local maps (in-flight loads, absent players, history pages)
 * sit beside the cache provider, so every write path clears the entries it makes stale. init must
 * run before use and shutdown last.
 */
package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.pipeline.AsyncPipeline;
import de.velnovex.datasynchronization.pipeline.PipelinePriority;
import de.velnovex.datasynchronization.pipeline.PipelineTask;
import de.velnovex.datasynchronization.session.SessionOwnershipService;
import de.velnovex.datasynchronization.util.MetricsCollector;
import de.velnovex.datasynchronization.util.RabbitMQConnectionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

import redis.clients.jedis.JedisPool;

/**
 * Entry point for all synchronization storage/cache/messaging operations.
 *
 * Default load path is read-through (cache then backend). Default save path is
 * write-through (cache then backend). The pipeline is a separate, opt-in surface
 * ({@link #enqueueSave}/{@link #enqueueLoad}/{@link #enqueuePatchField}) for callers
 * that want the priority / abort-on-stale behavior.
 */
@Singleton
@SuppressWarnings("unused")
public final class StorageManager {

  /**
   * Bound for each withTimeout call; a purge chains two timed steps, so it can take up to twice
   * this.
   */
  private static final long OPERATION_TIMEOUT_SECONDS = 30;
  /**
   * Wait for the executor to drain on shutdown before forcing it; a further 5 seconds are allowed
   * after the forced stop.
   */
  private static final long SHUTDOWN_TIMEOUT_SECONDS = 10;
  /**
   * How long a backend miss is remembered: a miss at t=1000 ms makes loads return null without a
   * backend call until t=31000 ms.
   */
  private static final long NEGATIVE_CACHE_TTL_MILLIS = 30_000L;
  /**
   * TTL for cached history responses.
   */
  private static final long HISTORY_CACHE_TTL_MILLIS = 60_000L;

  private final Logger logger;
  private final StorageProvider storage;
  private final CacheProvider cache;
  private final MessagingService messaging;
  private final SessionOwnershipService sessionOwnership;
  private final AsyncPipeline pipeline;
  private final MetricsCollector metrics;
  private final boolean autoPush;
  private final int maxHistoryPerPlayer;
  /**
   * Executor handed to the storage backend and to bulk I/O; shutdown drains it before stopping
   * anything else.
   */
  private final ExecutorService executor;
  /**
   * Optional shared connections; this class uses them only to close them on shutdown.
   */
  private final @Nullable JedisPool jedisPool;
  private final @Nullable RabbitMQConnectionManager rabbitManager;
  private final BulkStorageIO bulkIO;

  /**
   * One pending backend load per player, so concurrent misses share a single future; entries
   * remove themselves on completion.
   */
  private final ConcurrentMap<UUID, CompletableFuture<PlayerData>> inFlightLoads = new ConcurrentHashMap<>();
  /**
   * Player to expiry time in epoch millis for backend misses; saves, syncs and cache clears remove
   * the entry, while a purge sets one.
   */
  private final ConcurrentMap<UUID, Long> negativeCache = new ConcurrentHashMap<>();
  // Short-TTL memo of the immutable history list for (uuid, limit). Keyed as
  // "uuid@limit" so independent page sizes don't evict each other. Backend calls
  // are avoided for repeat reads inside the TTL window.
  private final ConcurrentMap<String, CachedHistory> historyCache = new ConcurrentHashMap<>();

  /**
   * Entries hold an unmodifiable copy, so one cached list can be handed to several callers.
   */
  private record CachedHistory(List<Map.Entry<Long, PlayerData>> entries, long expiryMillis) {}

  @Inject
  public StorageManager(JavaPlugin plugin, StorageProvider storage, CacheProvider cache,
                        MessagingService messaging, SessionOwnershipService sessionOwnership,
                        AsyncPipeline pipeline, MetricsCollector metrics, ConfigManager config,
                        @Nullable JedisPool jedisPool, @Nullable RabbitMQConnectionManager rabbitManager) {
    this.logger = plugin.getLogger();
    this.storage = storage;
    this.cache = cache;
    this.messaging = messaging;
    this.sessionOwnership = sessionOwnership;
    this.pipeline = pipeline;
    this.metrics = metrics;
    this.autoPush = config.isAutoPushUpdates();
    this.maxHistoryPerPlayer = config.getMaxHistoryPerPlayer();
    // Each submitted task gets its own virtual thread, so blocking backend calls don't use up a
    // fixed pool.
    this.executor = Executors.newVirtualThreadPerTaskExecutor();
    this.jedisPool = jedisPool;
    this.rabbitManager = rabbitManager;
    // Bulk I/O shares this executor and reads single players through loadPlayerData, so its reads
    // fill the same cache; the worker count goes in as a method reference and is read when called.
    this.bulkIO = new BulkStorageIO(
      storage, cache, executor, pipeline::workerCount, OPERATION_TIMEOUT_SECONDS,
      this::loadPlayerData, logger);
  }

  /**
   * Storage and cache failures propagate and abort startup; messaging and session ownership
   * failures only log a warning. The pipeline starts before the final storage health check, whose
   * failure is rethrown as a StorageException.
   */
  public void init() throws Exception {
    logger.fine("Verifying storage connection...");
    storage.init(executor);
    logger.fine("Storage OK.");

    logger.fine("Verifying cache connection...");
    cache.init();
    logger.fine("Cache OK.");

    // Wrapped in try-catch: messaging failure is non-fatal at init.
    try {
      logger.fine("Verifying messaging connection...");
      messaging.init();
      logger.fine("Messaging OK.");
    } catch (Exception e) {
      logger.warning("Messaging service failed to initialize, continuing without it: " + e.getMessage());
    }

    // Same pattern as messaging: a session ownership failure is non-fatal.
    try {
      logger.fine("Verifying session ownership service...");
      sessionOwnership.init();
      logger.fine("Session ownership OK.");
    } catch (Exception e) {
      logger.warning("Session ownership failed to initialize, continuing without it: " + e.getMessage());
    }

    // Started after storage and cache are initialised, since queued tasks call into both.
    pipeline.start();

    try {
      storage.healthCheck();
      logger.fine("Storage connectivity verified.");
    } catch (Exception e) {
      throw new StorageException("Storage verification failed – check your database connection: "
        + e.getMessage(), e);
    }

    logger.info("All systems initialized and verified.");
  }

  /**
   * Stops the local executor first, waiting up to 10 seconds and then forcing an interrupt with 5
   * more. After that it shuts down the pipeline, storage, session ownership, messaging and cache
   * in that order, and closes the broker connections last.
   */
  public void shutdown() {
    executor.shutdown();
    try {
      if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        int pending = inFlightLoads.size();
        logger.warning("Storage executor did not terminate within "
          + SHUTDOWN_TIMEOUT_SECONDS + "s (" + pending + " in-flight load(s) still pending). "
          + "Forcing shutdown — any unfinished saves are at risk of being interrupted.");
        executor.shutdownNow();
        if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
          logger.severe("Storage executor refused interrupt; threads may leak.");
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag after forcing the stop, so callers still see the interruption.
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
    // Futures left in the map are dropped here; callers holding them keep their own references.
    inFlightLoads.clear();

    pipeline.shutdown();
    storage.shutdown();
    sessionOwnership.shutdown();
    messaging.shutdown();
    cache.shutdown();
    // Close the shared broker connections, if any were provided.
    if (rabbitManager != null) {
      rabbitManager.shutdown();
    }
    // Skipped when the pool is already closed.
    if (jedisPool != null && !jedisPool.isClosed()) {
      jedisPool.close();
    }
  }

  // =================================================================
  // Default path — read-through cache + backend, write-through backend + cache
  // =================================================================

  public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
    // Resolution order is a cache hit, then an unexpired negative entry, which completes with
    // null, then a shared backend load. A failing cache read is logged and treated as a miss. Both
    // early returns record a hit and a zero-millisecond load.
    try {
      PlayerData cached = cache.get(uuid);
      if (cached != null) {
        metrics.recordCacheHit();
        metrics.recordLoad(0);
        return CompletableFuture.completedFuture(cached);
      }
    } catch (Exception e) {
      logger.warning("Cache read failed for " + uuid + ": " + e.getMessage());
    }

    // An expired entry is removed so the backend is asked again.
    Long negExpiry = negativeCache.get(uuid);
    if (negExpiry != null) {
      if (System.currentTimeMillis() < negExpiry) {
        metrics.recordCacheHit();
        metrics.recordLoad(0);
        return CompletableFuture.completedFuture(null);
      }
      negativeCache.remove(uuid);
    }

    // computeIfAbsent starts at most one backend load per player; a caller arriving during that
    // load gets the same future and records no miss.
    CompletableFuture<PlayerData> load = inFlightLoads.computeIfAbsent(uuid, this::fireBackendLoad);
    // A load that completed inside computeIfAbsent ran its self-removal before it was stored, so it
    // would stay mapped and answer every later miss with its old result; drop it here instead.
    if (load.isDone()) inFlightLoads.remove(uuid, load);
    return load;
  }

  /**
   * Records the miss, counts the load as pending and times it. A found record is written to the
   * cache; a null result sets a negative entry for NEGATIVE_CACHE_TTL_MILLIS. Pending is
   * decremented in thenApply on success and in whenComplete on failure, timeouts included, so the
   * count falls on both outcomes.
   */
  private CompletableFuture<PlayerData> fireBackendLoad(UUID uuid) {
    metrics.recordCacheMiss();
    metrics.incrementPending();
    long start = System.currentTimeMillis();
    CompletableFuture<PlayerData> future = withTimeout(storage.loadPlayerData(uuid))
      .thenApply(data -> {
        metrics.recordLoad(System.currentTimeMillis() - start);
        metrics.decrementPending();
        if (data != null) {
          try { cache.put(uuid, data); }
          catch (Exception e) { logger.warning("Cache write failed for " + uuid + ": " + e.getMessage()); }
        } else {
          negativeCache.put(uuid, System.currentTimeMillis() + NEGATIVE_CACHE_TTL_MILLIS);
        }
        return data;
      })
      .whenComplete((data, ex) -> {
        if (ex != null) {
          metrics.recordFailedLoad();
          metrics.decrementPending();
        }
      });
    // Registered on the returned future, so the entry goes only after the cache and negative
    // updates above have run; remove(uuid, future) leaves a newer load for the same player in
    // place.
    future.whenComplete((r, ex) -> inFlightLoads.remove(uuid, future));
    return future;
  }

  /**
   * The public save always records a history snapshot before the live write.
   */
  public CompletableFuture<Void> savePlayerData(UUID uuid, PlayerData data) {
    return savePlayerData(uuid, data, true);
  }

  // =================================================================
  // Pipeline — opt-in priority / abort-on-stale surface
  // =================================================================

  public CompletableFuture<Void> enqueueSave(UUID uuid, PlayerData data, PipelinePriority priority) {
    return enqueueSave(uuid, data, priority, null);
  }

  public CompletableFuture<Void> enqueueSave(UUID uuid, PlayerData data, PipelinePriority priority,
                                              @Nullable Supplier<String> abortReason) {
    return enqueueSaveInternal(uuid, data, priority, abortReason, false);
  }

  public CompletableFuture<Void> enqueueSaveCoalescing(UUID uuid, PlayerData data, PipelinePriority priority,
                                                       @Nullable Supplier<String> abortReason) {
    return enqueueSaveInternal(uuid, data, priority, abortReason, true);
  }

  /**
   * abortReason is asked when the task runs, not at enqueue time: a non-null reason fails the task
   * with IllegalStateException and nothing is written, while null lets the save proceed. The
   * coalescing flag only chooses submitCoalescing over submit.
   */
  private CompletableFuture<Void> enqueueSaveInternal(UUID uuid, PlayerData data, PipelinePriority priority,
                                                       @Nullable Supplier<String> abortReason, boolean coalescing) {
    PipelineTask<Void> task = new PipelineTask<>(uuid, priority, () -> {
      if (abortReason != null) {
        String reason = abortReason.get();
        if (reason != null) {
          return CompletableFuture.failedFuture(new IllegalStateException("Save aborted for " + uuid + ": " + reason));
        }
      }
      return savePlayerData(uuid, data, true);
    });
    return coalescing ? pipeline.submitCoalescing(task) : pipeline.submit(task);
  }

  public CompletableFuture<PlayerData> enqueueLoad(UUID uuid, PipelinePriority priority) {
    // Runs the normal read-through load, so cache, negative entries and in-flight sharing apply
    // inside the task too.
    PipelineTask<PlayerData> task = new PipelineTask<>(uuid, priority, () -> loadPlayerData(uuid));
    return pipeline.submit(task);
  }

  /**
   * Patches a single field on a player's stored data via read-modify-write,
   * routed through the pipeline.
   * Fails the task with a clear error if no stored data exists yet.
   */
  public CompletableFuture<Void> enqueuePatchField(UUID uuid, String field, Object value,
                                                    PipelinePriority priority) {
    return enqueuePatchField(uuid, field, value, priority, null);
  }

  public CompletableFuture<Void> enqueuePatchField(UUID uuid, String field, Object value, PipelinePriority priority,
                                                    @Nullable Supplier<String> abortReason) {
    // The existing record comes from loadPlayerData, so it may be the cached copy. A null record,
    // including a negative-cache hit, fails the task. The abort check runs after the load.
    // Example: patching field "x" to 5 changes only the "x" key of the map before fromMap rebuilds
    // the data, which is then saved with history.
    PipelineTask<Void> task = new PipelineTask<>(uuid, priority, () ->
      loadPlayerData(uuid).thenCompose(existing -> {
        if (existing == null) {
          return CompletableFuture.failedFuture(new IllegalStateException(
            "Cannot patch field '" + field + "' for " + uuid + ": no stored data. "
              + "Player must have synced at least once."));
        }
        if (abortReason != null) {
          String reason = abortReason.get();
          if (reason != null) {
            return CompletableFuture.failedFuture(new IllegalStateException(
              "Patch aborted for " + uuid + ": " + reason));
          }
        }
        Map<String, Object> map = existing.toMap();
        map.put(field, value);
        return savePlayerData(uuid, PlayerData.fromMap(map), true);
      }));
    return pipeline.submit(task);
  }

  // =================================================================
  // Internal save path
  // =================================================================

  private CompletableFuture<Void> savePlayerData(UUID uuid, PlayerData data, boolean recordHistory) {
    // The cache is written before the backend; a cache failure is logged and the
    // backend write still proceeds.
    try {
      cache.put(uuid, data);
    } catch (Exception e) {
      logger.warning("Cache write failed for " + uuid + ": " + e.getMessage());
    }
    // A saved record is no longer absent, so any negative entry is removed.
    negativeCache.remove(uuid);

    // Any write to this player's data invalidates their cached history page(s).
    invalidateHistoryCache(uuid);

    // Pending count and start time cover the whole chain, history included.
    metrics.incrementPending();
    long start = System.currentTimeMillis();

    CompletableFuture<Void> chain;
    if (recordHistory) {
      // History save and cleanup run to completion before the live-data write.
      // History failure is non-fatal: it is logged and the live-data write proceeds.
      chain = storage.saveHistory(uuid, data, System.currentTimeMillis())
        .thenCompose(v -> storage.cleanupHistory(uuid, maxHistoryPerPlayer))
        .whenComplete((v, ex) -> invalidateHistoryCache(uuid))
        .exceptionally(ex -> {
          // Returning null turns any history failure into success, so the thenCompose below still
          // writes the live row. The invalidation just before runs on both outcomes and drops
          // pages a loadHistory may have memoized while the history write was in progress.
          logger.warning("History save/cleanup failed for " + uuid
            + ", proceeding with main save: " + ex.getMessage());
          return null;
        })
        .thenCompose(v -> storage.savePlayerData(uuid, data));
    } else {
      // Restore path: no history row, only the live write.
      chain = storage.savePlayerData(uuid, data);
    }

    // One 30-second bound covers history, cleanup and live write together, not each step.
    CompletableFuture<Void> future = withTimeout(chain);
    // A timeout or backend failure arrives here as ex; the cache already holds the new data at
    // this point and is not rolled back.
    future.whenComplete((result, ex) -> {
      if (ex != null) {
        metrics.recordFailedSave();
        metrics.decrementPending();
        logger.severe("Failed to save player data for " + uuid + ": " + ex.getMessage());
      } else {
        metrics.recordSave(System.currentTimeMillis() - start);
        metrics.decrementPending();
        // Publishing only happens on success; a publish failure is logged and does not fail the
        // returned future.
        if (autoPush) {
          try { messaging.publishUpdate(uuid); }
          catch (Exception e1) { logger.warning("Failed to publish update for " + uuid + ": " + e1.getMessage()); }
        }
      }
    });
    // The timed future is returned rather than the whenComplete stage, so an exception thrown
    // inside that callback does not change what callers see.
    return future;
  }

  // =================================================================
  // History
  // =================================================================

  /**
   * Loads up to {@code limit} history snapshots for {@code uuid}.
   *
   * The returned list is memoized: a follow-up read for the same {@code (uuid, limit)}
   * within {@link #HISTORY_CACHE_TTL_MILLIS} returns the cached entries without a
   * backend roundtrip. Any save / invalidate path that touches the player's history
   * ({@link #savePlayerData}, the various pin/restore variants) eagerly clears the
   * matching cache entries.
   */
  public CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(UUID uuid, int limit) {
    // Example: player U with limit 10 is stored under "U@10", and limit 20 gets its own entry.
    String key = uuid + "@" + limit;
    CachedHistory cached = historyCache.get(key);
    long now = System.currentTimeMillis();
    if (cached != null) {
      if (now < cached.expiryMillis()) return CompletableFuture.completedFuture(cached.entries());
      // Two-argument remove drops only this expired entry, leaving any fresh one another thread
      // stored meanwhile.
      historyCache.remove(key, cached);
    }
    // Concurrent misses each go to the backend, with no in-flight sharing as for player loads. A
    // null or empty backend result is cached as an empty list.
    return withTimeout(storage.loadHistory(uuid, limit)).thenApply(entries -> {
      List<Map.Entry<Long, PlayerData>> snapshot = entries == null || entries.isEmpty()
        ? List.of()
        : Collections.unmodifiableList(new ArrayList<>(entries));
      historyCache.put(key, new CachedHistory(snapshot, System.currentTimeMillis() + HISTORY_CACHE_TTL_MILLIS));
      return snapshot;
    });
  }

  /** Drops all cached history pages for a player. No-op when nothing is memoized. */
  private void invalidateHistoryCache(UUID uuid) {
    // Scans every memoized key; the trailing "@" keeps the match to this player's keys.
    String prefix = uuid + "@";
    historyCache.keySet().removeIf(k -> k.startsWith(prefix));
  }

  /**
   * Marks (or unmarks) a history snapshot as pinned. Completes with whether the
   * backend reported an update.
   */
  public CompletableFuture<Boolean> setHistoryPinned(UUID uuid, long timestamp, boolean pinned) {
    // Only a reported update clears the player's history pages; false leaves them in place.
    return withTimeout(storage.setHistoryPinned(uuid, timestamp, pinned)).thenApply(updated -> {
      if (updated) invalidateHistoryCache(uuid);
      return updated;
    });
  }

  /**
   * Not memoized; each call reaches the backend.
   */
  public CompletableFuture<Set<Long>> loadPinnedHistoryTimestamps(UUID uuid) {
    return withTimeout(storage.loadPinnedHistoryTimestamps(uuid));
  }

  /**
   * Replaces the live player data with a historic snapshot, without recording a
   * new history entry. Routed through the pipeline at FORCESYNC priority.
   */
  public CompletableFuture<Void> restoreFromHistory(UUID uuid, PlayerData historicData) {
    // Saves without a history row, but still refreshes the cache, clears history pages and
    // publishes when auto-push is on.
    PipelineTask<Void> task = new PipelineTask<>(uuid, PipelinePriority.FORCESYNC,
      () -> savePlayerData(uuid, historicData, false));
    return pipeline.submit(task);
  }

  /**
   * Writes a snapshot row to history WITHOUT touching the live-data row.
   * Routed through the pipeline at FORCESYNC priority.
   */
  public CompletableFuture<Void> snapshotOnly(UUID uuid, PlayerData data) {
    // Leaves the cache and the live row alone. Unlike the save path, a history or cleanup failure
    // fails the task. History pages are cleared before the write and again afterwards, so a page
    // read in between is not kept.
    PipelineTask<Void> task = new PipelineTask<>(uuid, PipelinePriority.FORCESYNC, () -> {
      invalidateHistoryCache(uuid);
      return withTimeout(
        storage.saveHistory(uuid, data, System.currentTimeMillis())
          .thenCompose(v -> storage.cleanupHistory(uuid, maxHistoryPerPlayer))
          .whenComplete((v, ex) -> invalidateHistoryCache(uuid))
      );
    });
    return pipeline.submit(task);
  }

  /**
   * Bypasses the cache, the in-flight map and the pipeline, so it always reads the backend, even
   * while a shared load runs. The result refills the cache or sets a negative entry, and no load
   * metrics are recorded.
   */
  public CompletableFuture<PlayerData> forceSyncPlayer(UUID uuid) {
    try { cache.invalidate(uuid); } catch (Exception e) { logger.warning("Cache invalidation failed for " + uuid + ": " + e.getMessage()); }
    negativeCache.remove(uuid);
    invalidateHistoryCache(uuid);

    return withTimeout(storage.loadPlayerData(uuid)).thenApply(data -> {
      if (data != null) { try { cache.put(uuid, data); } catch (Exception e1) { logger.warning("Cache write failed for " + uuid + ": " + e1.getMessage()); } }
      else { negativeCache.put(uuid, System.currentTimeMillis() + NEGATIVE_CACHE_TTL_MILLIS); }
      return data;
    });
  }

  /**
   * The negative entry is set before deleting, so loads during the purge return null without
   * reaching the backend. History is deleted only after the live-row delete succeeds, and each
   * step has its own timeout.
   */
  public CompletableFuture<Void> purgePlayerData(UUID uuid) {
    try { cache.invalidate(uuid); } catch (Exception e) { logger.warning("Cache invalidation failed for " + uuid + ": " + e.getMessage()); }
    negativeCache.put(uuid, System.currentTimeMillis() + NEGATIVE_CACHE_TTL_MILLIS);
    invalidateHistoryCache(uuid);
    return withTimeout(storage.deletePlayerData(uuid))
      .thenCompose(v -> withTimeout(storage.deleteHistory(uuid)))
      .whenComplete((v, ex) -> invalidateHistoryCache(uuid));
  }

  /**
   * Unlike the other cache calls, a provider failure is not caught here and reaches the caller.
   */
  public int getCacheSize() {
    return cache.size();
  }

  /**
   * Local negative and history entries are cleared even when the provider clear fails.
   */
  public void clearCache() {
    try { cache.clear(); }
    catch (Exception e) { logger.warning("Cache clear failed: " + e.getMessage()); }
    negativeCache.clear();
    historyCache.clear();
  }

  public void clearCache(UUID uuid) {
    try { cache.invalidate(uuid); }
    catch (Exception e) { logger.warning("Cache invalidation failed for " + uuid + ": " + e.getMessage()); }
    negativeCache.remove(uuid);
    invalidateHistoryCache(uuid);
  }

  public MessagingService getMessaging() {
    return messaging;
  }

  public SessionOwnershipService getSessionOwnershipService() {
    return sessionOwnership;
  }

  public AsyncPipeline getPipeline() {
    return pipeline;
  }

  public MetricsCollector getMetrics() {
    return metrics;
  }

  /**
   * Exposes the executor that shutdown stops; tasks submitted after shutdown are rejected by the
   * executor.
   */
  public ExecutorService getExecutor() {
    return executor;
  }

  public StorageProvider getStorageProvider() {
    return storage;
  }

  // =================================================================
  // Management queries
  // =================================================================

  public CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffTimestamp) {
    // Pass-through queries get the same timeout but no caching.
    return withTimeout(storage.findInactivePlayersSince(cutoffTimestamp));
  }

  public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
    return withTimeout(storage.loadAllPlayerData());
  }

  // =================================================================
  // History queries (overview enrichment)
  // =================================================================

  /** @see StorageProvider#getAllHistorySizes() */
  public CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
    return withTimeout(storage.getAllHistorySizes());
  }

  /** @see StorageProvider#countPlayerData() */
  public CompletableFuture<Long> countPlayerData() {
    return withTimeout(storage.countPlayerData());
  }

  /** @see StorageProvider#loadOverviewPage(int, int, de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort) */
  public CompletableFuture<List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow>> loadOverviewPage(
      int offset, int limit, de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort sort) {
    return withTimeout(storage.loadOverviewPage(offset, limit, sort));
  }

  /** @see StorageProvider#loadOverviewPageAfter(de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewCursor, int, de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort) */
  public CompletableFuture<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewPageResult> loadOverviewPageAfter(
      de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewCursor cursor,
      int limit,
      de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort sort) {
    return withTimeout(storage.loadOverviewPageAfter(cursor, limit, sort));
  }

  /** @see StorageProvider#getHistorySizesFor(Collection) */
  public CompletableFuture<Map<UUID, Long>> getHistorySizesFor(Collection<UUID> uuids) {
    return withTimeout(storage.getHistorySizesFor(uuids));
  }

  // =================================================================
  // Bulk Export / Import — delegated to BulkStorageIO
  // =================================================================

  public CompletableFuture<Integer> exportToFile(File file) {
    // The export overloads all delegate to bulkIO; this one passes null for both the filter and
    // the callback.
    return bulkIO.exportToFile(file, null, null);
  }

  public CompletableFuture<Integer> exportToFile(File file, ProgressCallback callback) {
    return bulkIO.exportToFile(file, null, callback);
  }

  public CompletableFuture<Integer> exportToFile(File file, Predicate<UUID> uuidFilter, ProgressCallback callback) {
    return bulkIO.exportToFile(file, uuidFilter, callback);
  }

  public CompletableFuture<Integer> exportToFile(File file, @Nullable Predicate<UUID> uuidFilter,
                                                  @Nullable ProgressCallback callback, ExportOptions options) {
    return bulkIO.exportToFile(file, uuidFilter, callback, options);
  }

  public CompletableFuture<int[]> importFromFile(File file) {
    return importFromFile(file, null, ImportOptions.DEFAULT);
  }

  public CompletableFuture<int[]> importFromFile(File file, ProgressCallback callback) {
    return importFromFile(file, callback, ImportOptions.DEFAULT);
  }

  public CompletableFuture<int[]> importFromFile(File file, @Nullable ProgressCallback callback,
                                                  ImportOptions options) {
    // The rows go to storage directly: the negative and history entries must go with the cache,
    // or a player purged before the import still reads as absent.
    return bulkIO.importFromFile(file, callback, options).whenComplete((counts, ex) -> clearCache());
  }

  /**
   * Dry-run counterpart to {@link #importFromFile(File)} — see {@link BulkStorageIO#dryRunImportFromFile(File)}.
   */
  public CompletableFuture<int[]> dryRunImportFromFile(File file) {
    // Only delegates; no cache clear follows, unlike importFromFile.
    return bulkIO.dryRunImportFromFile(file);
  }

  public CompletableFuture<Integer> exportModuleData(File file, String moduleId,
                                                      @Nullable ProgressCallback callback) {
    return bulkIO.exportModuleData(file, moduleId, callback);
  }

  public CompletableFuture<int[]> importModuleData(File file, String moduleId,
                                                    @Nullable ProgressCallback callback) {
    return bulkIO.importModuleData(file, moduleId, callback);
  }

  /**
   * orTimeout completes the given future itself with a TimeoutException after 30 seconds and
   * returns it; nothing here cancels the work behind that future.
   */
  private <T> CompletableFuture<T> withTimeout(CompletableFuture<T> future) {
    return future.orTimeout(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }
}
