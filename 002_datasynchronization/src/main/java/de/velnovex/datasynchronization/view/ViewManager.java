package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.event.PlayerDataPurgeEvent;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Singleton. Tracks each open viewer (online observer) per UUID and
 * exposes a per-page overview cache so all viewers can share the result of a
 * single underlying database query.
 *
 * <h3>Cursor-based pagination</h3>
 * <p>Pages are loaded with cursor seeks instead of offsets. The flow is:
 *
 * <pre>
 *   page request
 *       │
 *       ▼
 *   look up pageCache[(page, sort)]         // hot path: O(1), in-memory
 *       │ hit ─────────► return entries
 *       │ miss
 *       ▼
 *   compute start cursor by walking the chain of cached pages
 *       backwards from `page` until we either find a hit, or reach
 *       page 1 (whose cursor is always {@code START}).
 *       │
 *       ▼
 *   issue *one* {@code loadOverviewPageAfter(cursor, size, sort)} per
 *   intermediate page, populating {@code pageCache} as we go. The final
 *   walk target is the requested page; its freshly-loaded entries are
 *   returned to the caller.
 * </pre>
 *
 * Net effect: the first request for page N may cost up to N DB roundtrips
 * (each page's cursor has to be warmed), but while the cached pages are
 * fresh, later requests for any page within that range are served from
 * memory, until the TTL expires or {@link #invalidateOverviewCache()}
 * fires (e.g. on a purge).
 */
@Singleton
public final class ViewManager implements Listener {

    /**
     * Time-to-live for cached pages and the cached row count. Short enough
     * that data stays roughly fresh but long enough to share work across
     * all viewers opening the overview at once.
     */
    private static final long OVERVIEW_TTL_MILLIS = 20_000L;

    private final JavaPlugin plugin;
    private final StorageManager storageManager;
    private final ItemFactory items;
    private final ViewRenderer renderer;

    private final ConcurrentMap<UUID, ViewSession> sessions = new ConcurrentHashMap<>();

    /** Single-shot total row count cache. */
    private final AtomicReference<CachedCount> cachedCount = new AtomicReference<>();

    /**
     * Cache key includes both the page AND the sort because the same player
     * appears on different pages depending on the active sort. Without this
     * a sort switch would surface stale data.
     */
    private final ConcurrentMap<PageKey, CachedPage> pageCache = new ConcurrentHashMap<>();

    /** Bumped on every invalidation so loads started earlier do not repopulate the cache. */
    private final AtomicLong cacheGeneration = new AtomicLong();

    /**
     * Coalesces concurrent loads on the same {@link PageKey}. Two viewers
     * paging to the same deep page at the same moment would otherwise
     * fire two separate cursor walks against the database.
     */
    private final ConcurrentMap<PageKey, CompletableFuture<List<ViewRenderer.OverviewEntry>>> pagesInFlight =
        new ConcurrentHashMap<>();

    private record CachedCount(long total, long expiresAtMillis) {
    }

    /**
     * Cached entries for a single page plus the cursor that lets us chain to
     * the next page without an OFFSET. {@code nextCursor} is captured at the
     * point the page was loaded from the database.
     */
    private record CachedPage(
        List<ViewRenderer.OverviewEntry> entries,
        OverviewPlayerDataStorage.OverviewCursor nextCursor,
        long expiresAtMillis
    ) {
    }

    private record PageKey(int page, OverviewSortMode sort) {
    }

    @Inject
    public ViewManager(
        JavaPlugin plugin,
        StorageManager storageManager,
        SyncModuleRegistry moduleRegistry,
        Messenger messenger
    ) {
        this.plugin = plugin;
        this.storageManager = storageManager;
        this.items = new ItemFactory(plugin, messenger);
        this.renderer = new ViewRenderer(items, moduleRegistry, messenger);
        // Registration happens here so onPurge receives events as soon as the manager exists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public ItemFactory items() {
        return items;
    }

    public StorageManager storage() {
        return storageManager;
    }

    public ViewRenderer renderer() {
        return renderer;
    }

    /**
     * Plugin instance this manager was created with.
     */
    public JavaPlugin plugin() {
        return plugin;
    }

    @Nullable
    public ViewSession sessionFor(CommandSender sender) {
        if (sender instanceof Player p) {
            return sessions.get(p.getUniqueId());
        }
        return null;
    }

    @Nullable
    public ViewSession sessionFor(UUID viewerUuid) {
        return sessions.get(viewerUuid);
    }

    /**
     * Walks {@link Inventory#getHolder()} to find the live session associated
     * with an open view inventory. Returns {@code null} when the inventory
     * is not one of ours, or when the holder belongs to a viewer this
     * manager has no session for.
     */
    @Nullable
    public ViewSession sessionForInventory(Inventory inventory) {
        if (inventory == null) return null;
        if (inventory.getHolder() instanceof ViewRenderer.ViewHolder holder) {
            // Sessions are looked up by the holder's owner key, so a holder whose viewer has no
            // session yields null.
            return sessions.get(holder.ownerKey());
        }
        return null;
    }

    public void putSession(Player viewer, ViewSession session) {
        // Replaces any session the viewer already had. There is at most one session per viewer
        // UUID.
        sessions.put(viewer.getUniqueId(), session);
    }

    public void removeSession(UUID viewerUuid) {
        sessions.remove(viewerUuid);
    }

    public boolean hasSession(Player viewer) {
        return sessions.containsKey(viewer.getUniqueId());
    }

    /**
     * This returns the map's live entry view, not a snapshot.
     */
    public Collection<Map.Entry<UUID, ViewSession>> allSessions() {
        return sessions.entrySet();
    }

    // ----- Overview pagination -----

    /**
     * Convenience: load a complete overview page (page entries + total page
     * count + adjusted page index).
     */
    public CompletableFuture<OverviewPage> buildOverviewPage(int page, OverviewSortMode sort) {
        // The count and page loads are started together and run concurrently.
        final int pageSize = ViewLayout.CONTENT_SIZE;
        CompletableFuture<Long> countFuture = loadCount();
        CompletableFuture<List<ViewRenderer.OverviewEntry>> pageFuture = loadPage(page, sort, pageSize);
        return countFuture.thenCombine(pageFuture, (total, entries) -> {
            // Ceiling division with a floor of one page. With 36 per page, a total of 0 gives 1
            // page, 36 gives 1 and 37 gives 2.
            int totalPages = (int) Math.max(1, (total + pageSize - 1) / pageSize);
            // Only the reported page index is clamped. The entries still come from the requested
            // page, so a page past the end yields an empty list.
            int clamped = Math.max(1, Math.min(page, totalPages));
            return new OverviewPage(entries, clamped, totalPages, total);
        });
    }

    public record OverviewPage(
        List<ViewRenderer.OverviewEntry> entries,
        int currentPage,
        int totalPages,
        long totalRows
    ) {
    }

    private CompletableFuture<Long> loadCount() {
        CachedCount cached = cachedCount.get();
        long now = System.currentTimeMillis();
        // Count loads are not coalesced. Concurrent misses each issue their own count query.
        if (cached != null && cached.expiresAtMillis > now) {
            return CompletableFuture.completedFuture(cached.total);
        }
        return storageManager.countPlayerData().thenApply(total -> {
            // Expiry is measured from when the query completes, not from when it was requested.
            cachedCount.set(new CachedCount(total, System.currentTimeMillis() + OVERVIEW_TTL_MILLIS));
            return total;
        });
    }

    /**
     * Returns the entries for the requested page, populating both the page
     * cache and any intermediate caches the cursor walk traversed. See the
     * class-level docs for the algorithm sketch.
     */
    private CompletableFuture<List<ViewRenderer.OverviewEntry>> loadPage(int page, OverviewSortMode sort, int pageSize) {
        // Page numbers below 1 are treated as page 1.
        final int targetPage = Math.max(1, page);
        final PageKey key = new PageKey(targetPage, sort);

        CachedPage cached = pageCache.get(key);
        long now = System.currentTimeMillis();
        // On a hit, every caller receives the same cached list instance.
        if (cached != null && cached.expiresAtMillis > now) {
            return CompletableFuture.completedFuture(cached.entries);
        }

        // Find the closest cached page strictly before the target so we
        // only have to walk *forward* by one cursor advance per missing
        // page rather than re-fetch the entire prefix.
        int startFrom = 1;
        OverviewPlayerDataStorage.OverviewCursor startCursor = OverviewPlayerDataStorage.OverviewCursor.START;
        // Scans backwards, skipping expired pages. At worst it does targetPage - 1 lookups and
        // falls back to page 1 with the START cursor.
        for (int p = targetPage - 1; p >= 1; p--) {
            CachedPage cp = pageCache.get(new PageKey(p, sort));
            if (cp != null && cp.expiresAtMillis > now) {
                startFrom = p + 1;
                startCursor = cp.nextCursor;
                break;
            }
        }

        final int startFromFinal = startFrom;
        final OverviewPlayerDataStorage.OverviewCursor startCursorFinal = startCursor;
        // Concurrent callers for the same page and sort share one future. The start point is the
        // one computed by the caller that registered it.
        return pagesInFlight.computeIfAbsent(key, k -> {
            CompletableFuture<List<ViewRenderer.OverviewEntry>> future =
                walkForward(startFromFinal, targetPage, sort, pageSize, startCursorFinal);
            // The two-argument remove drops the entry only while it still maps to this future, so
            // a newer load registered under the same key is left in place.
            future.whenComplete((entries, ex) -> pagesInFlight.remove(k, future));
            return future;
        });
    }

    /**
     * Walks forward from page {@code fromPage} (cached as a cursor) until it
     * lands on {@code toPage}. Each step issues a single
     * {@code loadOverviewPageAfter} query and seeds the cache with the
     * entries + next-cursor so subsequent neighbouring requests are O(1).
     */
    private CompletableFuture<List<ViewRenderer.OverviewEntry>> walkForward(
        int fromPage,
        int toPage,
        OverviewSortMode sort,
        int pageSize,
        OverviewPlayerDataStorage.OverviewCursor cursor
    ) {
        return fetchOnePage(fromPage, sort, pageSize, cursor).thenCompose(entries -> {
            // The fetch runs before this check, so even a walk of one page (fromPage equal to
            // toPage) costs exactly one query.
            if (fromPage >= toPage) {
                return CompletableFuture.completedFuture(entries);
            }
            if (entries.isEmpty()) {
                // Page is past the end; return whatever we got and let the
                // caller's page clamp fix it up (only relevant when the
                // total count is stale).
                return CompletableFuture.completedFuture(entries);
            }
            // The entries do not carry the cursor. The page cache is the only place fetchOnePage
            // leaves it, so it is read back here to chain to the next page. If the cache was
            // cleared meanwhile, the walk restarts from page 1.
            CachedPage cached = pageCache.get(new PageKey(fromPage, sort));
            if (cached == null) {
                return walkForward(1, toPage, sort, pageSize, OverviewPlayerDataStorage.OverviewCursor.START);
            }
            return walkForward(fromPage + 1, toPage, sort, pageSize, cached.nextCursor);
        });
    }

    /**
     * Issues one cursor-seek DB query for the page right after {@code cursor}
     * and seeds the page cache for {@code pageNum} with the loaded entries.
     */
    private CompletableFuture<List<ViewRenderer.OverviewEntry>> fetchOnePage(
        int pageNum,
        OverviewSortMode sort,
        int pageSize,
        OverviewPlayerDataStorage.OverviewCursor cursor
    ) {
        OverviewPlayerDataStorage.OverviewSort dbSort = mapToDbSort(sort);
        final long gen = cacheGeneration.get();
        return storageManager.loadOverviewPageAfter(cursor, pageSize, dbSort)
            .thenCompose(result -> {
                List<OverviewPlayerDataStorage.OverviewRow> rows = result.rows();
                // The next cursor is still stored for an empty page, so a later walk can chain
                // past this index.
                if (rows.isEmpty()) {
                    // Past-the-end: cache an empty page so further
                    // requests at this index short-circuit too.
                    cachePage(
                        new PageKey(pageNum, sort),
                        new CachedPage(List.of(), result.nextCursor(), System.currentTimeMillis() + OVERVIEW_TTL_MILLIS),
                        gen
                    );
                    return CompletableFuture.completedFuture(List.of());
                }
                List<UUID> uuids = new ArrayList<>(rows.size());
                for (var r : rows) {
                    uuids.add(r.uuid());
                }
                return storageManager.getHistorySizesFor(uuids).thenApply(historySizes -> {
                    List<ViewRenderer.OverviewEntry> entries = buildEntries(rows, historySizes);
                    cachePage(
                        new PageKey(pageNum, sort),
                        new CachedPage(entries, result.nextCursor(), System.currentTimeMillis() + OVERVIEW_TTL_MILLIS),
                        gen
                    );
                    return entries;
                });
            });
    }

    private void cachePage(PageKey key, CachedPage page, long gen) {
        pageCache.put(key, page);
        if (cacheGeneration.get() != gen) {
            pageCache.remove(key, page);
        }
    }

    private static List<ViewRenderer.OverviewEntry> buildEntries(
        List<OverviewPlayerDataStorage.OverviewRow> rows,
        Map<UUID, Long> historySizes
    ) {
        List<ViewRenderer.OverviewEntry> out = new ArrayList<>(rows.size());
        for (var r : rows) {
            UUID u = r.uuid();
            OfflinePlayer op = Bukkit.getOfflinePlayer(u);
            // Falls back to the first 8 characters of the UUID plus an ellipsis when the server
            // knows no name.
            String name = op.getName() != null ? op.getName() : u.toString().substring(0, 8) + "…";
            long lastSeen = op.getLastSeen();
            // A non-positive last-seen value means the server has no record. The stored update
            // time is used instead, and -1 is used when neither is known.
            if (lastSeen <= 0L) {
                lastSeen = r.updatedAtMillis() > 0L ? r.updatedAtMillis() : -1L;
            }
            // A UUID missing from the history map counts as 0 bytes of history.
            long historyBytes = historySizes.getOrDefault(u, 0L);
            out.add(new ViewRenderer.OverviewEntry(u, name, lastSeen, r.currentBytes(), historyBytes));
        }
        return out;
    }

    private static OverviewPlayerDataStorage.OverviewSort mapToDbSort(OverviewSortMode sort) {
        return switch (sort) {
            // The NAME sort is ordered by UUID in the database, not alphabetically by display
            // name.
            case NAME -> OverviewPlayerDataStorage.OverviewSort.UUID_ASC;
            case LAST_SEEN -> OverviewPlayerDataStorage.OverviewSort.LAST_SEEN_DESC;
            case DATA_SIZE -> OverviewPlayerDataStorage.OverviewSort.SIZE_DESC;
        };
    }

    /**
     * Drops the cached count and every cached page, e.g. on purge events,
     * so viewers do not see stale rows after a write.
     */
    public void invalidateOverviewCache() {
        cacheGeneration.incrementAndGet();
        cachedCount.set(null);
        pageCache.clear();
        pagesInFlight.clear();
    }

    /**
     * MONITOR priority runs after the other handlers. ignoreCancelled skips the invalidation when
     * the purge was cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPurge(PlayerDataPurgeEvent event) {
        invalidateOverviewCache();
    }

    /**
     * Close every open view window and drop all sessions. Hops to each
     * viewer's entity thread before closing so the call is Folia-safe.
     */
    public void closeAll() {
        // Keys are copied before the map is cleared, so the loop still sees every viewer.
        List<UUID> viewers = new ArrayList<>(sessions.keySet());
        sessions.clear();
        for (UUID uuid : viewers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                FoliaScheduler.runOnEntity(p, () -> {
                    // Checked again because the player may have gone offline before the entity
                    // task runs.
                    if (p.isOnline()) {
                        p.closeInventory();
                    }
                });
            }
        }
    }
}
