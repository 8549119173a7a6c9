package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Singleton;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit listener for view-mode GUIs. Always cancels clicks in view inventories (read-only).
 */
@Singleton
public final class ViewListener implements Listener {

    /**
     * Permission required for shift-left copy-to-inventory in player-view mode.
     */
    public static final String COPY_PERMISSION = "datasync.command.view.copy";

    /**
     * Pending apply-confirmation: viewer → (target, snapshotIndex, expiresAt, scopedKeys, data).
     * Expires after 30 seconds; after that the apply has to be requested again.
     * scopedKeys is non-null only when "section-scoped actions" is enabled. data is the snapshot
     * the viewer chose.
     */
    private record PendingApply(UUID target, int snapshotIndex, long expiresAt, @Nullable java.util.Set<String> scopedKeys,
                                PlayerData data) {
        @Nullable
        public java.util.Set<String> scopedKeys() { return scopedKeys; }
    }

    /**
     * Time allowed between requesting and confirming an apply.
     */
    private static final long APPLY_TTL_MS = 30000L;
    /**
     * Lifetime of the overview search chat prompt.
     */
    private static final long SEARCH_TTL_MS = 60000L;

    private final ViewManager manager;
    private final de.velnovex.datasynchronization.data.PlayerDataService playerDataService;
    private final de.velnovex.datasynchronization.audit.AuditLog auditLog;
    private final de.velnovex.datasynchronization.messaging.chat.Messenger messenger;
    private final de.velnovex.datasynchronization.messaging.chat.ChatPrompter chatPrompter;
    /**
     * Keyed by viewer UUID, so each viewer holds at most one pending apply.
     */
    private final java.util.concurrent.ConcurrentMap<UUID, PendingApply> pendingApplies =
        new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One boss bar per viewer UUID, created on first use and removed when the view closes, the
     * viewer switches to the overview, or the viewer quits.
     */
    private final java.util.concurrent.ConcurrentMap<UUID, net.kyori.adventure.bossbar.BossBar> bossBars =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static final net.kyori.adventure.text.minimessage.MiniMessage MINI =
        net.kyori.adventure.text.minimessage.MiniMessage.miniMessage();

    @jakarta.inject.Inject
    public ViewListener(ViewManager manager,
                        de.velnovex.datasynchronization.data.PlayerDataService playerDataService,
                        de.velnovex.datasynchronization.audit.AuditLog auditLog,
                        de.velnovex.datasynchronization.messaging.chat.Messenger messenger,
                        de.velnovex.datasynchronization.messaging.chat.ChatPrompter chatPrompter) {
        this.manager = manager;
        this.playerDataService = playerDataService;
        this.auditLog = auditLog;
        this.messenger = messenger;
        this.chatPrompter = chatPrompter;
    }

    /**
     * Registered at HIGHEST and runs even for already-cancelled events, so view inventories end up
     * cancelled whatever earlier listeners did.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        Inventory top = event.getView().getTopInventory();
        ViewSession session = manager.sessionForInventory(top);
        if (session == null) return;

        // Read-only: ALWAYS cancel
        event.setCancelled(true);

        // Clicks in the viewer's own inventory are also cancelled above, but they never reach copy
        // or action handling.
        boolean clickedTop = event.getClickedInventory() != null && event.getClickedInventory().equals(top);

        // Shift-left copy-to-inventory in player view. No-op if the clicked slot is an action
        // button, blocked if the shown data is the live state of an online target (dupe risk).
        if (clickedTop && event.getClick() == org.bukkit.event.inventory.ClickType.SHIFT_LEFT
                && viewer.hasPermission(COPY_PERMISSION)
                && isReadOnlySavedSlot(event.getCurrentItem())
                && !isCurrentDataDupeRisk(session)) {
            // getSlot is the index inside the view inventory; it is written to the audit log.
            handleCopy(viewer, session, event.getCurrentItem(), event.getSlot());
            // Don't fall through to action handling for this click — the slot is a saved item.
            return;
        }
        // Same checks as the copy branch, except the target is shown live and online. The viewer
        // is told why nothing was copied.
        if (clickedTop && event.getClick() == org.bukkit.event.inventory.ClickType.SHIFT_LEFT
                && viewer.hasPermission(COPY_PERMISSION)
                && isReadOnlySavedSlot(event.getCurrentItem())
                && isCurrentDataDupeRisk(session)) {
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                "[view] Copy blocked: target is online with the live snapshot. " +
                "Navigate to a historical snapshot (← Older) to copy.",
                net.kyori.adventure.text.format.NamedTextColor.RED));
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clickedTop) return;

        ViewAction action = manager.items().readAction(clicked);
        if (action == null) return;

        if (action == ViewAction.OVERVIEW_OPEN_PLAYER) {
            // Open player view by owning player UUID
            if (!(clicked.getItemMeta() instanceof org.bukkit.inventory.meta.SkullMeta skull)) return;
            // A skull without an owning player, or whose owner has no UUID, opens nothing.
            if (skull.getOwningPlayer() == null || skull.getOwningPlayer().getUniqueId() == null) return;
            UUID clickedUuid = skull.getOwningPlayer().getUniqueId();
            String clickedName = skull.getOwningPlayer().getName() != null
                ? skull.getOwningPlayer().getName()
                : clickedUuid.toString().substring(0, 8);
            openPlayerViewAsync(viewer, clickedUuid, clickedName);
            return;
        }

        handleAction(viewer, session, action);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        Inventory top = event.getView().getTopInventory();
        ViewSession session = manager.sessionForInventory(top);
        if (session == null) return;
        // Cancel any drag that touches the top inventory
        for (int slot : event.getRawSlots()) {
            // Raw slot numbers below the top size belong to the view inventory. Drags that stay
            // only in the viewer's own inventory are not cancelled.
            if (slot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        Inventory closed = event.getView().getTopInventory();
        // Only handle if this inventory belongs to a view session
        if (!(closed.getHolder() instanceof ViewRenderer.ViewHolder holder)) return;
        UUID viewerKey = holder.ownerKey();
        ViewSession session = manager.sessionFor(viewerKey);
        if (session == null) return;
        Inventory current = session.getInventory();
        // A rebuild swaps in a new inventory, which fires a close event for the old one. Only
        // closing the inventory the session currently holds ends the session.
        if (current != null && current != closed) return; // inventory has been replaced (refresh) — ignore
        manager.removeSession(viewerKey);
        // Tear down the boss bar
        Player online = Bukkit.getPlayer(viewerKey);
        // An offline viewer's bar entry stays in the map; onQuit removes it.
        if (online != null) removeBossBar(online);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID key = event.getPlayer().getUniqueId();
        manager.removeSession(key);
        // Removes all per-viewer state so nothing survives the viewer leaving: the session, a
        // pending apply, an open chat prompt and the boss bar.
        pendingApplies.remove(key);
        chatPrompter.cancel(event.getPlayer());
        removeBossBar(event.getPlayer());
    }

    // ---------- Action dispatch ----------

    private void handleAction(Player viewer, ViewSession session, ViewAction action) {
        switch (action) {
            case CLOSE -> closeNextTick(viewer);
            case PREV_SNAPSHOT -> {
                int idx = session.getSnapshotIndex();
                // Larger index means older, and -1 means current data. From current it always goes
                // to index 0; otherwise it moves one older, capped at the oldest entry. Example:
                // index 2 with 5 snapshots goes to 3; index 4 stays 4 and nothing is rebuilt.
                int target = idx < 0 ? 0 : Math.min(session.getSnapshotCount() - 1, idx + 1);
                if (target != idx) {
                    session.setSnapshotIndex(target);
                    rebuild(viewer, session);
                }
            }
            case NEXT_SNAPSHOT -> {
                int idx = session.getSnapshotIndex();
                // Moves one step newer. -1 (current data) is the floor: index 0 goes to -1, and -1
                // stays -1.
                int target = Math.max(-1, idx - 1);
                if (target != idx) {
                    session.setSnapshotIndex(target);
                    rebuild(viewer, session);
                }
            }
            case BACK_TO_OVERVIEW -> openOverviewAsync(viewer, 1);
            case APPLY_SNAPSHOT -> handleApplyRequest(viewer, session);
            case EXPORT_SNAPSHOT -> handleExport(viewer, session);
            case TOGGLE_COMPARE -> {
                session.setCompareEnabled(!session.isCompareEnabled());
                rebuild(viewer, session);
            }
            case TOGGLE_APPLY_SCOPE -> {
                session.setSectionScopedActions(!session.isSectionScopedActions());
                rebuild(viewer, session);
            }
            case OVERVIEW_CYCLE_SORT -> {
                session.setOverviewSort(session.getOverviewSort().next());
                rebuildOverview(viewer, session);
            }
            case OVERVIEW_SEARCH -> handleSearchPrompt(viewer, session);
            case SECTION_INVENTORY -> switchSection(viewer, session, SectionType.INVENTORY);
            case SECTION_ARMOR -> switchSection(viewer, session, SectionType.ARMOR);
            case SECTION_ENDERCHEST -> switchSection(viewer, session, SectionType.ENDERCHEST);
            case SECTION_STATS -> switchSection(viewer, session, SectionType.STATS);
            case SECTION_EFFECTS, SECTION_LOCATION, SECTION_FLIGHT, SECTION_RECIPES,
                 SECTION_MODULES, SECTION_ATTRIBUTES, SECTION_STATISTICS -> {
                // Click on the More Sections button — toggle in/out of "More"
                if (session.getSection() == session.getMoreSection()) {
                    SectionType next = ViewRenderer.nextMoreSection(session.getMoreSection());
                    session.setMoreSection(next);
                    session.setSection(next);
                } else {
                    session.setSection(session.getMoreSection());
                }
                rebuild(viewer, session);
            }
            case OVERVIEW_PREV_PAGE -> {
                session.setOverviewPage(session.getOverviewPage() - 1);
                rebuildOverview(viewer, session);
            }
            case OVERVIEW_NEXT_PAGE -> {
                session.setOverviewPage(session.getOverviewPage() + 1);
                rebuildOverview(viewer, session);
            }
            default -> { /* OVERVIEW_OPEN_PLAYER is handled in onClick */ }
        }
    }

    // ---------- Open / refresh helpers ----------

    /**
     * Opens player-view mode for the given target. Loads data + history async, then opens the inventory.
     * Also registers a viewer-side boss bar.
     */
    public void openPlayerViewAsync(Player viewer, UUID target, String targetName) {
        // Cancel any pending apply from a previous session — it was tied to a different target.
        PendingApply stale = pendingApplies.get(viewer.getUniqueId());
        // A pending apply for the same target is kept, so reopening that target's view does not
        // discard an unconfirmed apply.
        if (stale != null && !stale.target().equals(target)) {
            pendingApplies.remove(viewer.getUniqueId());
        }

        ViewSession loading = ViewSession.loading(target, targetName);
        manager.putSession(viewer, loading);
        // Open a placeholder immediately so the viewer sees feedback
        Inventory placeholder = manager.renderer().renderLoading(viewer, loading);
        // The placeholder is registered before it is opened, so closing it while loading ends the
        // session. The load callback then stops at the session check.
        loading.setInventory(placeholder);
        viewer.openInventory(placeholder);

        // At most 50 history entries are loaded; the refresh in onSaved uses the same limit.
        manager.storage().loadHistory(target, 50)
            .thenCombine(manager.storage().loadPlayerData(target), (history, current) -> new Object[]{history, current})
            .thenAccept(pair -> FoliaScheduler.runOnEntity(viewer, () -> {
                if (!viewer.isOnline()) return;
                // The viewer may have closed the placeholder, opened another view or quit while
                // storage was loading. In that case nothing is reopened and no audit entry is written.
                if (manager.sessionFor(viewer.getUniqueId()) != loading) return;
                @SuppressWarnings("unchecked")
                List<Map.Entry<Long, PlayerData>> history = (List<Map.Entry<Long, PlayerData>>) pair[0];
                PlayerData current = (PlayerData) pair[1];
                // Current data is shown first when it exists. Otherwise the newest snapshot (0) is
                // shown, or -1 if history is empty too.
                int initialIndex = (current != null) ? -1 : (history.isEmpty() ? -1 : 0);
                ViewSession session = ViewSession.player(target, targetName, history, initialIndex, current);
                manager.putSession(viewer, session);
                Inventory inv = manager.renderer().renderPlayerView(viewer, session);
                // The session's inventory must be set before it is opened. Opening it fires a
                // close event for the placeholder, and onClose ignores that event only because the
                // session already points at a different inventory.
                session.setInventory(inv);
                viewer.openInventory(inv);
                PlayerData shown = session.getData();
                auditLog.record(target.toString(), targetName, AuditEntry.Action.LOAD, viewer.getName(),
                    "view-open: snapshot=" + (initialIndex < 0 ? "current" : "#" + (initialIndex + 1)));
                org.bukkit.Bukkit.getPluginManager().callEvent(
                    new de.velnovex.datasynchronization.api.event.PlayerViewOpenedEvent(
                        viewer, target, targetName, initialIndex, shown));

                // Show boss bar to viewer
                updateBossBar(viewer, session);
            }));
    }

    private void switchSection(Player viewer, ViewSession session, SectionType target) {
        if (session.getSection() == target) return;
        session.setSection(target);
        rebuild(viewer, session);
    }

    private void rebuild(Player viewer, ViewSession session) {
        Inventory fresh = manager.renderer().renderPlayerView(viewer, session);
        // Set before the scheduled open, so the close event for the previous inventory is seen as
        // a replacement and does not drop the session.
        session.setInventory(fresh);
        // Opening is scheduled on the viewer's thread and skipped if the viewer has left.
        FoliaScheduler.runOnEntity(viewer, () -> {
            if (viewer.isOnline()) viewer.openInventory(fresh);
        });
        updateBossBar(viewer, session);
    }

    private void rebuildOverview(Player viewer, ViewSession session) {
        // Async batch load
        manager.buildOverviewPage(session.getOverviewPage(), session.getOverviewSort())
            .thenAccept(pageData -> FoliaScheduler.runOnEntity(viewer, () -> {
                if (!viewer.isOnline() || manager.sessionFor(viewer.getUniqueId()) != session) return;
                Inventory fresh = manager.renderer().renderOverview(viewer, session, pageData);
                session.setInventory(fresh);
                viewer.openInventory(fresh);
            }));
    }

    /**
     * Closing is deferred so it does not happen inside the click event that triggered it.
     */
    private void closeNextTick(Player viewer) {
        FoliaScheduler.runOnEntity(viewer, () -> {
            if (viewer.isOnline()) viewer.closeInventory();
        });
    }

    /**
     * Open overview mode.
     */
    public void openOverviewAsync(Player viewer, int page) {
        ViewSession session = ViewSession.overview(page);
        manager.putSession(viewer, session);
        // Overview sessions have no target, so the player-view bar and any pending apply are
        // dropped.
        removeBossBar(viewer);
        // Discard any pending apply
        pendingApplies.remove(viewer.getUniqueId());
        rebuildOverview(viewer, session);
    }

    /**
     * Returns true if the session shows the target's current data rather than
     * a historical snapshot while the target is online. Copying items out of
     * that live state would duplicate them.
     */
    private boolean isCurrentDataDupeRisk(ViewSession session) {
        if (session.getTargetUuid() == null) return false;
        // Only the current-data view (-1) can mirror a live player; snapshots are never a dupe
        // risk.
        if (session.getSnapshotIndex() >= 0) return false; // historical (idx ≥ 0)
        org.bukkit.entity.Player live = org.bukkit.Bukkit.getPlayer(session.getTargetUuid());
        return live != null && live.isOnline();
    }

    /**
     * Returns true if the clicked slot is a saved player-data item (not an
     * action button). Slots that hold action items (nav, apply, etc.) are
     * never copy targets.
     */
    private boolean isReadOnlySavedSlot(@Nullable ItemStack item) {
        // Null, air and action buttons are never copied.
        if (item == null || item.getType().isAir()) return false;
        return manager.items().readAction(item) == null;
    }

    /**
     * Shift-left copy-to-inventory. Clones the clicked ItemStack via a
     * Base64 serialize/deserialize round trip and gives it to the viewer.
     * No history mutation, no storage write — the saved player data is never
     * touched by this action. Audit-logged as VIEW_COPY.
     */
    private void handleCopy(Player viewer, ViewSession session, ItemStack original, int slot) {
        if (original == null) return;
        // Clone via a Base64 round trip
        ItemStack clone;
        try {
            String b64 = de.velnovex.datasynchronization.util.ItemStackSerializer.toBase64(original);
            clone = de.velnovex.datasynchronization.util.ItemStackSerializer.fromBase64(b64);
        } catch (Exception e) {
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                de.velnovex.datasynchronization.translation.Lang.get(
                    "view.item.copy-failed", "error", String.valueOf(e.getMessage())),
                net.kyori.adventure.text.format.NamedTextColor.RED));
            return;
        }
        // A null clone ends silently, with no message or audit entry.
        if (clone == null) return;
        // Give to viewer
        java.util.HashMap<Integer, ItemStack> overflow = viewer.getInventory().addItem(clone);
        // addItem returns whatever did not fit. A non-empty result ends here with a warning and no
        // audit entry.
        if (!overflow.isEmpty()) {
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                de.velnovex.datasynchronization.translation.Lang.get("view.item.copy-inventory-full"),
                net.kyori.adventure.text.format.NamedTextColor.YELLOW));
            return;
        }
        messenger.send(viewer, net.kyori.adventure.text.Component.text(
            de.velnovex.datasynchronization.translation.Lang.get("view.item.copy-success",
                java.util.Map.of("item", clone.getType().name().toLowerCase(), "amount", clone.getAmount())),
            net.kyori.adventure.text.format.NamedTextColor.GREEN));
        // Audit-log
        java.util.UUID target = session.getTargetUuid();
        String targetName = session.getTargetName();
        if (target != null) {
            auditLog.record(target.toString(), targetName,
                de.velnovex.datasynchronization.audit.AuditEntry.Action.VIEW_COPY,
                viewer.getName(),
                "slot=" + slot + " item=" + clone.getType().name().toLowerCase() +
                " amount=" + clone.getAmount() +
                " snapshot=" + (session.getSnapshotIndex() < 0 ? "current" : "#" + (session.getSnapshotIndex() + 1)));
        }
    }

    /**
     * Step 1 of apply: stash a pending apply and prompt the viewer to confirm.
     * Closes the viewer's inventory on the next tick so the confirm prompt is visible.
     */
    private void handleApplyRequest(Player viewer, ViewSession session) {
        PlayerData data = session.getData();
        UUID target = session.getTargetUuid();
        if (data == null || target == null) {
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                Lang.get("view.item.no-snapshot-selected"),
                net.kyori.adventure.text.format.NamedTextColor.YELLOW));
            return;
        }
        // If section-scoped actions are enabled, capture the section's data keys
        // so the apply only writes those keys back to the target's live data.
        java.util.Set<String> scope = session.isSectionScopedActions()
            ? session.getSection().dataKeys() : null;
        // Replaces any earlier pending apply from this viewer; only the latest request can be
        // confirmed.
        pendingApplies.put(viewer.getUniqueId(),
            new PendingApply(target, session.getSnapshotIndex(), System.currentTimeMillis() + APPLY_TTL_MS, scope, data));
        // The close is deferred so it happens outside the click event, and the chat prompt below
        // is visible.
        closeNextTick(viewer);
        String snapLabel = session.getSnapshotIndex() < 0
            ? Lang.get("view.apply-confirm.snap-current")
            : Lang.get("view.apply-confirm.snap-numbered", "index", session.getSnapshotIndex() + 1);
        String scopeLabel = scope == null
            ? Lang.get("view.apply-confirm.scope-entire")
            : Lang.get("view.apply-confirm.scope-section", "section", session.getSection().displayName().toLowerCase(java.util.Locale.ROOT));
        de.velnovex.datasynchronization.util.MessageUtil.sendRaw(viewer,
            Lang.get("view.apply-confirm.prompt", Map.of(
                "snap", snapLabel, "scope", scopeLabel, "player", session.getTargetName())));
        de.velnovex.datasynchronization.util.MessageUtil.sendRaw(viewer,
            Lang.get("view.apply-confirm.hint"));
    }

    /**
     * Step 2 of apply: if a pending apply exists and is not expired, performs the apply.
     * Handles both full-restore and section-scoped modes:
     *
     *  - scopedKeys == null → full restore via restoreFromHistory + applyAll
     *  - scopedKeys non-null → load the target's CURRENT data, overlay the section's
     *    keys from the snapshot, restore the merged data, and apply those keys
     *    to the live player if online.
     *
     * Returns true if executed, false if no matching pending apply or expired.
     */
    public boolean confirmApply(Player viewer) {
        // Removed before the checks, so each confirmation is one-shot and an expired entry is
        // consumed too.
        PendingApply pending = pendingApplies.remove(viewer.getUniqueId());
        // The expiry was set when the apply was requested: request time + 30000 ms.
        if (pending == null || System.currentTimeMillis() > pending.expiresAt()) {
            de.velnovex.datasynchronization.util.MessageUtil.sendError(viewer,
                Lang.get("view.apply-expired"));
            return false;
        }

        de.velnovex.datasynchronization.storage.StorageManager storage = manager.storage();
        // A historical snapshot is the one the viewer chose, not looked up again by position: a
        // save in between shifts the positions. The current data is loaded again; if it is gone,
        // the result is null and the viewer gets "snapshot-gone".
        java.util.concurrent.CompletableFuture<PlayerData> loadFuture =
            pending.snapshotIndex() < 0
                ? storage.loadPlayerData(pending.target())
                : CompletableFuture.completedFuture(pending.data());

        // These callbacks run on whichever thread completes the storage future. Anything that
        // touches a player is sent through FoliaScheduler.
        loadFuture.thenAccept(data -> {
            if (data == null) {
                FoliaScheduler.runOnEntity(viewer, () ->
                    de.velnovex.datasynchronization.util.MessageUtil.sendError(viewer,
                        Lang.get("view.snapshot-gone")));
                return;
            }

            // Section-scoped apply: overlay section keys from the snapshot onto a fresh
            // load of the target's CURRENT data.
            java.util.concurrent.CompletableFuture<PlayerData> mergedFuture;
            if (pending.scopedKeys() == null) {
                mergedFuture = CompletableFuture.completedFuture(data);
            } else {
                mergedFuture = storage.loadPlayerData(pending.target()).thenApply(live -> {
                    if (live == null) {
                        // No current data — fall back to the snapshot wholesale
                        return data;
                    }
                    java.util.Map<String, Object> liveMap = live.toMap();
                    java.util.Map<String, Object> snapMap = data.toMap();
                    java.util.Map<String, Object> merged = new java.util.HashMap<>(liveMap);
                    // Every scoped key is taken from the snapshot and replaces the live value. All
                    // other keys keep the live value.
                    for (String key : pending.scopedKeys()) {
                        merged.put(key, snapMap.get(key));
                    }
                    return de.velnovex.datasynchronization.data.PlayerData.fromMap(merged);
                });
            }

            mergedFuture.thenAccept(finalData -> {
                if (finalData == null) {
                    FoliaScheduler.runOnEntity(viewer, () ->
                        de.velnovex.datasynchronization.util.MessageUtil.sendError(viewer,
                            Lang.get("view.merge-failed")));
                    return;
                }
                // Storage is written first. The online target is only updated after the write
                // completes.
                storage.restoreFromHistory(pending.target(), finalData).thenRun(() -> {
                    // Apply to live player if online. A scoped apply replaces only the section's
                    // keys, so the rest keeps the live state.
                    Player onlineTarget = Bukkit.getPlayer(pending.target());
                    if (onlineTarget != null && onlineTarget.isOnline()) {
                        FoliaScheduler.runOnEntity(onlineTarget, () -> {
                            // Checked again on the target's own thread because the target may have
                            // quit since the check above.
                            if (onlineTarget.isOnline()) {
                                if (pending.scopedKeys() == null) {
                                    playerDataService.applyAll(onlineTarget, finalData);
                                } else {
                                    playerDataService.applyOntoLive(onlineTarget, live -> {
                                        java.util.Map<String, Object> liveMap = live.toMap();
                                        java.util.Map<String, Object> chosen = finalData.toMap();
                                        for (String key : pending.scopedKeys()) liveMap.put(key, chosen.get(key));
                                        return PlayerData.fromMap(liveMap);
                                    });
                                }
                            }
                        });
                    }
                    FoliaScheduler.runOnEntity(viewer, () -> {
                        String scopeLabel = pending.scopedKeys() == null
                            ? "full" : "scoped=" + String.join(",", pending.scopedKeys());
                        // No target name is available here, so the audit entry carries only the
                        // UUID.
                        auditLog.record(pending.target().toString(), null,
                            de.velnovex.datasynchronization.audit.AuditEntry.Action.RESTORE,
                            viewer.getName(),
                            "view-apply: " + (pending.snapshotIndex() < 0 ? "current" : "#" + (pending.snapshotIndex() + 1))
                                + " " + scopeLabel);
                        org.bukkit.Bukkit.getPluginManager().callEvent(
                            new de.velnovex.datasynchronization.api.event.PlayerViewAppliedEvent(
                                viewer, pending.target(), pending.snapshotIndex(), pending.scopedKeys(), finalData));
                        de.velnovex.datasynchronization.util.MessageUtil.sendSuccess(viewer,
                            Lang.get("view.apply-success",
                                "scope", pending.scopedKeys() == null
                                    ? Lang.get("view.apply-scope-full")
                                    : Lang.get("view.apply-scope-scoped")));
                    });
                }).exceptionally(ex -> applyFailed(viewer, ex));
            }).exceptionally(ex -> applyFailed(viewer, ex));
        }).exceptionally(ex -> applyFailed(viewer, ex));
        return true;
    }

    private Void applyFailed(Player viewer, Throwable ex) {
        FoliaScheduler.runOnEntity(viewer, () ->
            de.velnovex.datasynchronization.util.MessageUtil.sendError(viewer,
                "Apply failed: " + ex.getMessage()));
        return null;
    }

    /**
     * Export the currently-viewed snapshot's data to disk as JSON.
     * If section-scoped actions is enabled, the export filters to the section's
     * data keys. The file goes to the plugin data folder as
     * snapshot-{player}-{index}-{section}-{ts}.json with a target-uuid → keys map.
     */
    private void handleExport(Player viewer, ViewSession session) {
        PlayerData data = session.getData();
        if (data == null || session.getTargetUuid() == null) {
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                Lang.get("view.item.no-snapshot-selected"),
                net.kyori.adventure.text.format.NamedTextColor.YELLOW));
            return;
        }
        java.util.Map<String, Object> payload = data.toMap();
        String scopeTag = "full";
        if (session.isSectionScopedActions()) {
            java.util.Set<String> keys = session.getSection().dataKeys();
            java.util.Map<String, Object> scoped = new java.util.HashMap<>();
            for (String k : keys) {
                // Unlike a scoped apply, keys missing from the snapshot are left out of the
                // export.
                if (payload.containsKey(k)) {
                    scoped.put(k, payload.get(k));
                }
            }
            payload = scoped;
            scopeTag = session.getSection().name().toLowerCase(java.util.Locale.ROOT);
        }
        // Example: index 2 of player Steve exported with the inventory section scoped gives
        // snapshot-Steve-snap3-inventory-<millis>.json. With no scope the tag is "full", and the
        // current-data view uses "current".
        String filename = "snapshot-" + session.getTargetName() + "-"
            + (session.getSnapshotIndex() < 0 ? "current" : "snap" + (session.getSnapshotIndex() + 1))
            + "-" + scopeTag + "-" + System.currentTimeMillis() + ".json";
        File file = new File(manager.plugin().getDataFolder(), filename);
        try {
            java.util.Map<String, Object> wrapper = new java.util.HashMap<>();
            // Top-level key is the target UUID string; its value is the exported data map.
            wrapper.put(session.getTargetUuid().toString(), payload);
            java.nio.file.Files.writeString(file.toPath(),
                de.velnovex.datasynchronization.util.JsonCodec.prettyGson().toJson(wrapper));
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                Lang.get("view.item.export-success",
                    java.util.Map.of("file", filename, "size", scopeTag + " scope")),
                net.kyori.adventure.text.format.NamedTextColor.GREEN));
        } catch (Exception e) {
            messenger.send(viewer, net.kyori.adventure.text.Component.text(
                Lang.get("view.item.export-failed", "error", String.valueOf(e.getMessage())),
                net.kyori.adventure.text.format.NamedTextColor.RED));
        }
    }

    private void updateBossBar(Player viewer, ViewSession session) {
        // Overview sessions have no target, so the bar is removed.
        if (session.getTargetUuid() == null) {
            removeBossBar(viewer);
            return;
        }
        String snap = session.getSnapshotIndex() < 0
            ? "current"
            : "#" + (session.getSnapshotIndex() + 1) + "/" + session.getSnapshotCount();
        String scope = session.isSectionScopedActions()
            ? " · scoped=" + session.getSection().name().toLowerCase(java.util.Locale.ROOT)
            : "";
        net.kyori.adventure.text.Component title = MINI.deserialize(
            "<color:#ffc43b>viewing:</color> <color:#00fb9a>" + session.getTargetName() + "</color> " +
            "<gray>· " + snap + scope + " · read-only</gray>");
        // One bar per viewer is reused across rebuilds. The title passed here is only used when
        // the bar is first created, so the name is updated below on every call.
        net.kyori.adventure.bossbar.BossBar bar = bossBars.computeIfAbsent(viewer.getUniqueId(), k ->
            net.kyori.adventure.bossbar.BossBar.bossBar(title, 1.0f,
                net.kyori.adventure.bossbar.BossBar.Color.BLUE,
                net.kyori.adventure.bossbar.BossBar.Overlay.PROGRESS));
        bar.name(title);
        messenger.showBossBar(viewer, bar);
    }

    private void removeBossBar(Player viewer) {
        net.kyori.adventure.bossbar.BossBar bar = bossBars.remove(viewer.getUniqueId());
        if (bar != null) {
            messenger.hideBossBar(viewer, bar);
        }
    }

    /**
     * When data for a player is saved, refresh any open player-view sessions
     * for that UUID. History moves forward by one position when a fresh
     * snapshot lands at index 0, so a session pinned to snapshot k needs to be
     * updated to k+1; current-data sessions (idx -1) just refresh their items.
     *
     * Only player-view sessions are refreshed; overview sessions are left as they are.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onSaved(de.velnovex.datasynchronization.api.event.PlayerDataSavedEvent event) {
        UUID savedTarget = event.getPlayerUuid();
        for (java.util.Map.Entry<UUID, ViewSession> e : manager.allSessions()) {
            ViewSession session = e.getValue();
            if (session.getMode() != ViewSession.Mode.PLAYER) continue;
            if (!savedTarget.equals(session.getTargetUuid())) continue;
            Player viewer = Bukkit.getPlayer(e.getKey());
            if (viewer == null || !viewer.isOnline()) continue;
            // Reload fresh history (async) and shift the index by 1 if pinned to history.
            manager.storage().loadHistory(savedTarget, 50)
                .thenCombine(manager.storage().loadPlayerData(savedTarget), (h, c) -> new Object[]{h, c})
                .thenAccept(pair -> FoliaScheduler.runOnEntity(viewer, () -> {
                    // Stops if the viewer's session was removed (closed or quit) or replaced while loading.
                    if (manager.sessionFor(viewer.getUniqueId()) != session) return;
                    @SuppressWarnings("unchecked")
                    java.util.List<java.util.Map.Entry<Long, PlayerData>> hist =
                        (java.util.List<java.util.Map.Entry<Long, PlayerData>>) pair[0];
                    PlayerData current = (PlayerData) pair[1];
                    int newIndex = session.getSnapshotIndex();
                    if (newIndex >= 0) {
                        // A new save pushes every history entry back by one, so a pinned snapshot
                        // k becomes k+1. The value is capped at the last loaded entry. Example:
                        // pinned 3 with 50 entries becomes 4; pinned 49 with 50 entries stays 49.
                        // Current-data sessions (-1) keep -1.
                        newIndex = Math.min(newIndex + 1, hist.size() - 1);
                    }
                    session.populate(hist, newIndex, current);
                    rebuild(viewer, session);
                    de.velnovex.datasynchronization.util.MessageUtil.sendRaw(viewer,
                        de.velnovex.datasynchronization.translation.Lang.get(
                            "view.refreshed", "player", session.getTargetName()));
                }));
        }
    }

    // ---------- Transient search ----------

    private void handleSearchPrompt(Player viewer, ViewSession session) {
        closeNextTick(viewer);
        de.velnovex.datasynchronization.util.MessageUtil.sendRaw(viewer,
            Lang.get("view.search-prompt"));
        de.velnovex.datasynchronization.util.MessageUtil.sendRaw(viewer,
            Lang.get("view.search-prompt-ttl", "seconds", SEARCH_TTL_MS / 1000L));
        // The prompt stays open for 60000 ms; the hint above shows it as 60 seconds.
        chatPrompter.prompt(viewer, SEARCH_TTL_MS / 50L, text -> { // the prompter takes ticks (50 ms each)
            String trimmed = text.trim();
            // "cancel" is matched after trimming and ignoring case. Any other text becomes the
            // filter.
            if ("cancel".equalsIgnoreCase(trimmed)) {
                de.velnovex.datasynchronization.util.MessageUtil.sendRaw(viewer,
                    Lang.get("view.search-cancelled"));
                return;
            }
            // Open a new overview session with the filter applied; the filter lives
            // only on this session.
            ViewSession next = ViewSession.overview(1);
            next.setOverviewFilter(trimmed);
            manager.putSession(viewer, next);
            rebuildOverview(viewer, next);
        });
    }
}
