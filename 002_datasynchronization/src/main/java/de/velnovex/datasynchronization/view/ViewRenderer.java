/*
 * Builds the Bukkit chest inventories for the data-view UI: a loading screen, a per-player view of
 * one snapshot or of current data, and a paged overview of players. Each render creates a fresh
 * inventory of ViewLayout.SIZE slots, tagged with a ViewHolder that carries the viewer's UUID.
 * Every slot is filled with filler first, and then specific slots are overwritten with buttons
 * from ItemFactory. The player view hands the middle area to the Section registered for the
 * session's SectionType, between the navigation row and the action row. State is read from the
 * ViewSession; the only write back is renderOverview storing the clamped page number.
 */
package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.section.ArmorSection;
import de.velnovex.datasynchronization.view.section.AttributesSection;
import de.velnovex.datasynchronization.view.section.EffectsSection;
import de.velnovex.datasynchronization.view.section.EnderChestSection;
import de.velnovex.datasynchronization.view.section.FlightSection;
import de.velnovex.datasynchronization.view.section.InventorySection;
import de.velnovex.datasynchronization.view.section.LocationSection;
import de.velnovex.datasynchronization.view.section.ModulesSection;
import de.velnovex.datasynchronization.view.section.RecipesSection;
import de.velnovex.datasynchronization.view.section.Section;
import de.velnovex.datasynchronization.view.section.StatisticsSection;
import de.velnovex.datasynchronization.view.section.StatsSection;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Renders the 54-slot view inventory for a single {@link ViewSession}.
 * Delegates the middle content area to the matching {@link Section}.
 */
public final class ViewRenderer {

    /** Holder identifying view inventories by the viewer's UUID. */
    public static final class ViewHolder implements InventoryHolder {
        /**
         * UUID of the viewer the inventory was created for, not of the player whose data is shown.
         */
        private final java.util.UUID ownerKey;
        public ViewHolder(java.util.UUID ownerKey) { this.ownerKey = ownerKey; }
        public java.util.UUID ownerKey() { return ownerKey; }
        /**
         * Returns null rather than the inventory; the holder serves only as a marker that carries
         * the owner key.
         */
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Titles are written as MiniMessage strings and converted to legacy section-sign text, because
     * createInventory takes a plain String title.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final ItemFactory items;
    private final SyncModuleRegistry moduleRegistry;
    private final Messenger messenger;
    /**
     * Maps each SectionType to its renderer. The constructor registers eleven entries, and
     * renderPlayerView looks up the session's current section here.
     */
    private final Map<SectionType, Section> sections = new EnumMap<>(SectionType.class);

    public ViewRenderer(ItemFactory items, SyncModuleRegistry moduleRegistry, Messenger messenger) {
        this.items = items;
        this.moduleRegistry = moduleRegistry;
        this.messenger = messenger;

        // Each Section instance is shared by every render and every session that uses this
        // renderer.
        sections.put(SectionType.INVENTORY, new InventorySection());
        sections.put(SectionType.ARMOR, new ArmorSection());
        sections.put(SectionType.ENDERCHEST, new EnderChestSection());
        sections.put(SectionType.STATS, new StatsSection());
        sections.put(SectionType.EFFECTS, new EffectsSection());
        sections.put(SectionType.LOCATION, new LocationSection());
        sections.put(SectionType.FLIGHT, new FlightSection());
        sections.put(SectionType.RECIPES, new RecipesSection());
        // Only the modules section needs the module registry, which it receives here.
        sections.put(SectionType.MODULES, new ModulesSection(moduleRegistry));
        sections.put(SectionType.ATTRIBUTES, new AttributesSection());
        sections.put(SectionType.STATISTICS, new StatisticsSection());
    }

    // ========= public API =========

    /**
     * Renders the complete 54-slot layout for the given session. Returns a new
     * Bukkit {@link Inventory}; caller is responsible for opening it.
     */
    public Inventory renderPlayerView(HumanEntity viewer, ViewSession session) {
        // The title is built before the data check, so even the no-data screen shows the target
        // name and the snapshot position.
        String title = buildTitle(session);
        Inventory inv = Bukkit.createInventory(
                new ViewHolder(viewer.getUniqueId()),
                ViewLayout.SIZE,
                LEGACY.serialize(MINI.deserialize(title))
        );

        // Fill everything with filler first.
        for (int i = 0; i < ViewLayout.SIZE; i++) inv.setItem(i, items.filler());

        // Without loaded data, only a barrier icon and the close button are placed; the navigation
        // row, the content area and the tabs stay as filler.
        PlayerData data = session.getData();
        if (data == null) {
            inv.setItem(ViewLayout.SLOT_SNAPSHOT_INFO, items.statIcon(Material.BARRIER, Lang.get("view.renderer.no-data-icon"), List.of()));
            inv.setItem(ViewLayout.SLOT_CLOSE, closeButton());
            return inv;
        }

        // Bukkit.getPlayer returns null for a player who is not online, so sections receive null
        // when the target is offline or no target UUID is set.
        Player livePlayer = session.getTargetUuid() != null
                ? Bukkit.getPlayer(session.getTargetUuid()) : null;

        // ---- Navigation row (0-8) ----
        renderNavRow(inv, session);

        // ---- Middle section ----
        sections.get(session.getSection()).render(
                inv, ViewLayout.CONTENT_START, ViewLayout.CONTENT_SIZE, data, session.getCurrentData(), session.isCompareEnabled(), items, livePlayer
        );

        // ---- Action row (45-53) ----
        renderActionRow(inv, session);

        // The order of the rows matters only where they share slots. The action row is written
        // last, so it wins over any content a section puts in its slots.
        return inv;
    }

    /**
     * Placeholder screen with the same holder and size as the real view, so it can be shown while
     * the data is still loading. It reuses the slots for the info icon and the close button.
     */
    public Inventory renderLoading(HumanEntity viewer, ViewSession session) {
        Inventory inv = Bukkit.createInventory(
                new ViewHolder(viewer.getUniqueId()),
                ViewLayout.SIZE,
                LEGACY.serialize(MINI.deserialize(
                        Lang.get("view.renderer.loading-title", "player",
                                session.getTargetName() != null ? session.getTargetName() : "…")))
        );
        // Same filler pass as the full view, so that no slot is left empty.
        for (int i = 0; i < ViewLayout.SIZE; i++) inv.setItem(i, items.filler());
        inv.setItem(ViewLayout.SLOT_SNAPSHOT_INFO, items.statIcon(Material.CLOCK,
                Lang.get("view.renderer.loading-icon"),
                List.of(Lang.get("view.renderer.loading-lore"))));
        inv.setItem(ViewLayout.SLOT_CLOSE, closeButton());
        return inv;
    }

    // ========= internals =========

    private static String buildTitle(ViewSession session) {
        // A snapshot index below zero means the live or current data; from zero upward it counts
        // snapshots, and the title shows that number plus one.
        String tgt = session.getTargetName() != null ? session.getTargetName() : "?";
        int idx = session.getSnapshotIndex();
        if (idx < 0) return Lang.get("view.renderer.title-current", "player", tgt);
        long ts = session.getSnapshotTimestamp();
        // A timestamp of zero or less leaves out the age part. For index 1 of 5 taken two hours
        // ago, the label reads "2/5 · " followed by the hours text.
        String ago = ts > 0L ? formatAgo(Instant.ofEpochMilli(ts)) : "";
        String indexLabel = (idx + 1) + "/" + session.getSnapshotCount()
                + (ago.isEmpty() ? "" : " · " + ago);
        return Lang.get("view.renderer.title-snapshot",
                Map.of("player", tgt, "index", indexLabel));
    }

    /**
     * Places the older and newer arrows, the back button, the target's head and the close button
     * in the navigation row.
     */
    private void renderNavRow(Inventory inv, ViewSession session) {
        int idx = session.getSnapshotIndex();
        int count = session.getSnapshotCount();

        // Higher indices are older. With 3 snapshots at index 2, 2 + 1 < 3 is false, so no older
        // arrow appears. At index -1 (current data), 0 < 3 is true, so there is one.
        boolean hasPrev = idx + 1 < count;
        // Any snapshot index of zero or more has something newer. Index 0 leads to -1, which is
        // the current data, so only the current view lacks a newer arrow.
        boolean hasNext = idx >= 0;

        inv.setItem(ViewLayout.SLOT_PREV_SNAPSHOT, hasPrev
                ? items.navButton(Material.ARROW, ViewAction.PREV_SNAPSHOT,
                        Lang.get("view.renderer.nav-older"), neighbourLore(session, idx + 1))
                : items.disabledFiller());

        inv.setItem(ViewLayout.SLOT_BACK_OVERVIEW, items.navButton(Material.BOOK, ViewAction.BACK_TO_OVERVIEW,
                Lang.get("view.renderer.nav-back-overview"),
                Lang.get("view.renderer.nav-back-overview-lore")));

        // Show the target player's head in the centre nav slot as a quick summary
        UUID target = session.getTargetUuid();
        // Bukkit.getOfflinePlayer returns an object even for unknown UUIDs, so in practice the
        // head is skipped only when the session has no target UUID.
        OfflinePlayer offline = target != null ? Bukkit.getOfflinePlayer(target) : null;
        if (offline != null) {
            // The lore sums up the snapshot position, its age, the compare state and the apply
            // scope.
            List<String> lore = buildInfoLore(session);
            inv.setItem(ViewLayout.SLOT_SNAPSHOT_INFO, items.playerHead(offline,
                    "<color:#00fb9a>" + session.getTargetName() + "</color>", lore, null));
        }

        // The newer arrow points to idx - 1. From index 0 this is -1, which neighbourLore turns
        // into the current-data hint.
        inv.setItem(ViewLayout.SLOT_NEXT_SNAPSHOT, hasNext
                ? items.navButton(Material.ARROW, ViewAction.NEXT_SNAPSHOT,
                        Lang.get("view.renderer.nav-newer"), neighbourLore(session, idx - 1))
                : items.disabledFiller());

        inv.setItem(ViewLayout.SLOT_CLOSE, closeButton());
    }

    /**
     * Builds the lore line for an arrow from the neighbour's index. A negative index means current
     * data; otherwise the lore shows the neighbour's number plus one and its age.
     */
    private static String neighbourLore(ViewSession session, int neighbourIdx) {
        if (neighbourIdx < 0) return Lang.get("view.renderer.nav-current-hint");
        long ts = session.getTimestampAt(neighbourIdx);
        // A negative timestamp from getTimestampAt leads to a generic navigate hint instead of a
        // numbered one with an age.
        if (ts < 0L) return Lang.get("view.renderer.nav-navigate");
        return Lang.get("view.renderer.nav-snapshot-hint", "index",
                (neighbourIdx + 1) + " — " + formatAgo(Instant.ofEpochMilli(ts)));
    }

    private static List<String> buildInfoLore(ViewSession session) {
        long ts = session.getSnapshotTimestamp();
        // Here a negative timestamp is treated as current data, with a fixed English text that
        // does not go through Lang.
        String ago = ts < 0 ? "current data" : formatAgo(Instant.ofEpochMilli(ts));
        return List.of(
                session.getSnapshotIndex() < 0
                        ? Lang.get("view.renderer.info-snapshot-current")
                        : Lang.get("view.renderer.info-snapshot-numbered",
                                "index", (session.getSnapshotIndex() + 1) + " of " + session.getSnapshotCount()),
                Lang.get("view.renderer.info-taken", "ago", ago),
                Lang.get(session.isCompareEnabled()
                        ? "view.renderer.info-compare-on" : "view.renderer.info-compare-off"),
                Lang.get(session.isSectionScopedActions()
                        ? "view.renderer.info-scope-section" : "view.renderer.info-scope-entire")
        );
    }

    /**
     * Coarse age text that picks the largest unit that applies. For example, 90 minutes has
     * toMinutes 90 and toHours 1, so it gives the hours text with value 1; 30 seconds gives
     * just-now.
     */
    private static String formatAgo(Instant when) {
        Duration d = Duration.between(when, Instant.now());
        // A timestamp after Instant.now() gives a negative Duration. This case gets its own text
        // instead of reaching the unit checks below.
        if (d.isNegative()) return Lang.get("view.renderer.ago-future");
        if (d.toMinutes() < 1) return Lang.get("view.renderer.ago-just-now");
        if (d.toHours() < 1) return Lang.get("view.renderer.ago-minutes", "value", d.toMinutes());
        if (d.toDays() < 1) return Lang.get("view.renderer.ago-hours", "value", d.toHours());
        // Anything of one day or more is shown only in whole days; hours and minutes are
        // truncated.
        return Lang.get("view.renderer.ago-days", "value", d.toDays());
    }

    /**
     * Writes the tab buttons and the four action buttons. The apply, export and scope lore changes
     * with the section-scope flag and names the active section.
     */
    private void renderActionRow(Inventory inv, ViewSession session) {
        SectionType active = session.getSection();

        // Tabs
        inv.setItem(ViewLayout.SLOT_TAB_INVENTORY, tabButton(SectionType.INVENTORY, active));
        inv.setItem(ViewLayout.SLOT_TAB_ARMOR, tabButton(SectionType.ARMOR, active));
        inv.setItem(ViewLayout.SLOT_TAB_ENDERCHEST, tabButton(SectionType.ENDERCHEST, active));
        inv.setItem(ViewLayout.SLOT_TAB_STATS, tabButton(SectionType.STATS, active));
        // The fifth tab shows whichever extra section the session remembers, so it is marked
        // active only when that very section is open.
        inv.setItem(ViewLayout.SLOT_TAB_MORE, tabButton(session.getMoreSection(), active));

        // Right side: scope toggle -> apply -> export -> compare
        boolean scoped = session.isSectionScopedActions();
        // Lower-case name of the active section, put into the {section} placeholder of the scoped
        // lore texts.
        String sectionName = active.displayName().toLowerCase(Locale.ROOT);
        // The target icon with the section text stands for section-scoped actions, and the paper
        // icon with the entire text for whole-data actions. The button only toggles the flag
        // stored in the session.
        inv.setItem(ViewLayout.SLOT_ACTION_SCOPE, items.navButton(
                scoped ? Material.TARGET : Material.PAPER,
                ViewAction.TOGGLE_APPLY_SCOPE,
                Lang.get(scoped
                        ? "view.renderer.scope-this-section-line"
                        : "view.renderer.scope-entire-line"),
                Lang.get("view.renderer.apply-toggle-lore"),
                Lang.get(scoped
                        ? "view.renderer.apply-touches-section"
                        : "view.renderer.apply-touches-all", "section", sectionName)));

        // The lore states that applying needs confirmation; the apply itself runs through
        // ViewAction.APPLY_SNAPSHOT outside this renderer.
        inv.setItem(ViewLayout.SLOT_ACTION_APPLY, items.navButton(Material.LIME_WOOL, ViewAction.APPLY_SNAPSHOT,
                Lang.get("view.renderer.apply-title"),
                Lang.get(scoped
                        ? "view.renderer.apply-overwrites-section"
                        : "view.renderer.apply-overwrites-default", "section", sectionName),
                Lang.get("view.renderer.apply-requires-confirm")));

        inv.setItem(ViewLayout.SLOT_ACTION_EXPORT, items.navButton(Material.WRITABLE_BOOK, ViewAction.EXPORT_SNAPSHOT,
                Lang.get("view.renderer.export-title"),
                Lang.get(scoped
                        ? "view.renderer.export-section-only"
                        : "view.renderer.export-default", "section", sectionName)));

        // The redstone torch shows that compare mode is on, and the plain torch that it is off.
        inv.setItem(ViewLayout.SLOT_ACTION_COMPARE, items.navButton(
                session.isCompareEnabled() ? Material.REDSTONE_TORCH : Material.TORCH,
                ViewAction.TOGGLE_COMPARE,
                Lang.get("view.renderer.compare-title",
                        "state", Lang.get(session.isCompareEnabled()
                                ? "view.renderer.compare-on" : "view.renderer.compare-off")),
                Lang.get("view.renderer.compare-lore")));
    }

    /**
     * The active tab gets green text with a check mark, and the others get gray. The click action
     * and the icon come from the SectionType itself.
     */
    private ItemStack tabButton(SectionType target, SectionType active) {
        String color = target == active ? "green" : "gray";
        String marker = target == active ? " ✓" : "";
        return items.navButton(
                target.tabMaterial(),
                target.action(),
                "<" + color + ">" + target.displayName() + marker + "</" + color + ">",
                Lang.get("view.renderer.tab-switch")
        );
    }

    /**
     * Built fresh on each call, because the screens here place their own close button.
     */
    private ItemStack closeButton() {
        return items.navButton(Material.BARRIER, ViewAction.CLOSE,
                Lang.get("view.renderer.close-title"),
                Lang.get("view.renderer.close-lore"));
    }

    // ========= OVERVIEW RENDER =========

    /**
     * Renders the overview inventory from a paged list of entries. The session's
     * {@code overviewFilter} is applied to the entries of the page, and its
     * {@code overviewSort} is applied to them when sorting by name or when there
     * is only one page; both also feed the title, header info-head and toggle buttons.
     *
     * @param pageData the page of overview entries to render
     */
    public Inventory renderOverview(HumanEntity viewer, ViewSession session,
                                    ViewManager.OverviewPage pageData) {
        // Clamps both values so that an empty result still renders as page 1 of 1. For instance,
        // currentPage 7 with 5 pages becomes 5, and currentPage 0 with 0 pages becomes page 1 of
        // 1.
        int totalPages = Math.max(1, pageData.totalPages());
        int page = Math.max(1, Math.min(pageData.currentPage(), totalPages));

        // Stores the clamped page in the session, so the session matches the page number shown in
        // the title and on the buttons.
        session.setOverviewPage(page);

        // Decide whether to sort client-side.
        //  - Single-page result: always apply filter and sort.
        //  - Multi-page result: the filter is applied if set, the sort only
        //    for sort=NAME. Otherwise the page keeps the order it came in.
        boolean multiPage = totalPages > 1;
        // Filtering and sorting act only on the entries of this page, not on all rows; see
        // applyPageLocalFilterAndSort.
        List<OverviewEntry> visible = applyPageLocalFilterAndSort(pageData.entries(), session, multiPage);
        // totalRows comes from the page data and is not lowered by the local filter, so the title
        // may count more players than the page shows.
        long totalRows = pageData.totalRows();

        // An empty filter adds nothing to the title; otherwise a translated suffix that contains
        // the filter text is added.
        String filterSuffix = session.getOverviewFilter().isEmpty() ? ""
                : Lang.get("view.renderer.overview-filter-suffix", "filter", session.getOverviewFilter());
        Inventory inv = Bukkit.createInventory(
                new ViewHolder(viewer.getUniqueId()),
                ViewLayout.SIZE,
                LEGACY.serialize(MINI.deserialize(
                        Lang.get("view.renderer.overview-title-paged", Map.of(
                                "page", page, "pages", totalPages,
                                "total", totalRows, "filter", filterSuffix)))));

        for (int i = 0; i < ViewLayout.SIZE; i++) inv.setItem(i, items.filler());

        inv.setItem(ViewLayout.SLOT_CLOSE, closeButton());

        List<String> infoLore = new ArrayList<>();
        infoLore.add(Lang.get("view.renderer.overview-info-click"));
        infoLore.add(Lang.get("view.renderer.overview-info-sort", "sort", session.getOverviewSort().label()));
        // on-page counts the entries left after the local filter, which can be fewer than the page
        // delivered.
        infoLore.add(Lang.get("view.renderer.overview-info-page",
                Map.of("page", page, "pages", totalPages, "on-page", visible.size())));
        infoLore.add(Lang.get("view.renderer.overview-info-filter",
                "filter", session.getOverviewFilter().isEmpty()
                        ? Lang.get("view.renderer.overview-info-filter-none") : session.getOverviewFilter()));
        // When there are several pages, a name sort or a filter only affects the current page, so
        // two extra lore lines are added to point this out.
        if (multiPage && (session.getOverviewSort() == OverviewSortMode.NAME
                || !session.getOverviewFilter().isEmpty())) {
            infoLore.add(Lang.get("view.renderer.overview-info-name-scope-1"));
            infoLore.add(Lang.get("view.renderer.overview-info-name-scope-2"));
        }
        // The info book is written to fixed slot 4, not to a ViewLayout constant.
        inv.setItem(4, items.statIcon(Material.BOOK,
                Lang.get("view.renderer.overview-info-title"), infoLore));

        // Slot layout: fill slots 9..44 (rows 2..5)
        int slot = ViewLayout.CONTENT_START;
        int maxSlot = ViewLayout.CONTENT_END_EXCLUSIVE;
        for (OverviewEntry e : visible) {
            // Entries beyond the content area are dropped without being shown, so a page larger
            // than the area is cut off.
            if (slot >= maxSlot) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(e.uuid);
            // A lastSeenMillis of zero or less counts as never seen, rather than giving an age
            // counted from the epoch.
            String seenAgo = e.lastSeenMillis > 0
                    ? formatAgo(Instant.ofEpochMilli(e.lastSeenMillis))
                    : Lang.get("view.renderer.ago-never");
            List<String> lore = List.of(
                    Lang.get("view.renderer.overview-entry-uuid", "uuid", e.uuid),
                    Lang.get("view.renderer.overview-entry-last-seen", "ago", seenAgo),
                    Lang.get("view.renderer.overview-entry-size-current", "size", formatBytes(e.currentSizeBytes)),
                    Lang.get("view.renderer.overview-entry-size-history", "size", formatBytes(e.historySizeBytes)),
                    Lang.get("view.renderer.overview-entry-size-total", "size", formatBytes(e.totalSizeBytes())),
                    Lang.get("view.renderer.overview-entry-click"));
            // Each head carries OVERVIEW_OPEN_PLAYER as its click action, unlike the info head in
            // the player view, which gets null.
            ItemStack head = items.playerHead(op,
                    "<color:#00fb9a>" + e.displayName + "</color>",
                    lore, ViewAction.OVERVIEW_OPEN_PLAYER);
            // Heads fill the slots one after another from CONTENT_START, in the order of the
            // filtered and sorted list.
            inv.setItem(slot++, head);
        }

        // Bottom row
        inv.setItem(ViewLayout.OVERVIEW_SORT_SLOT, items.navButton(Material.COMPARATOR, ViewAction.OVERVIEW_CYCLE_SORT,
                Lang.get("view.renderer.overview-sort-title", "sort", session.getOverviewSort().label()),
                Lang.get("view.renderer.overview-sort-lore")));

        inv.setItem(ViewLayout.OVERVIEW_SEARCH_SLOT, items.navButton(Material.NAME_TAG, ViewAction.OVERVIEW_SEARCH,
                Lang.get("view.renderer.overview-search-title",
                        "filter", session.getOverviewFilter().isEmpty()
                                ? Lang.get("view.renderer.overview-search-none") : session.getOverviewFilter()),
                Lang.get("view.renderer.overview-search-lore-1"),
                Lang.get("view.renderer.overview-search-lore-2")));

        // The previous-page button appears only above page 1, and the next-page button only below
        // the last page; otherwise the filler stays.
        if (page > 1) {
            inv.setItem(ViewLayout.OVERVIEW_PREV_PAGE_SLOT, items.navButton(Material.ARROW, ViewAction.OVERVIEW_PREV_PAGE,
                    Lang.get("view.renderer.overview-prev-page"),
                    Lang.get("view.renderer.overview-page-hint", Map.of("page", page - 1, "pages", totalPages))));
        }
        if (page < totalPages) {
            inv.setItem(ViewLayout.OVERVIEW_NEXT_PAGE_SLOT, items.navButton(Material.ARROW, ViewAction.OVERVIEW_NEXT_PAGE,
                    Lang.get("view.renderer.overview-next-page"),
                    Lang.get("view.renderer.overview-page-hint", Map.of("page", page + 1, "pages", totalPages))));
        }

        return inv;
    }

    /**
     * Returns a new list in every case, so the sort below never reorders the caller's list.
     */
    private static List<OverviewEntry> applyPageLocalFilterAndSort(List<OverviewEntry> src,
                                                                    ViewSession session,
                                                                    boolean multiPage) {
        // Case-insensitive substring match on the display name. For example, the filter "ste"
        // keeps "Steve" and "Forester".
        String filter = session.getOverviewFilter().toLowerCase(Locale.ROOT);
        List<OverviewEntry> work = filter.isEmpty()
                ? new ArrayList<>(src)
                : src.stream()
                .filter(e -> e.displayName.toLowerCase(Locale.ROOT).contains(filter))
                .collect(Collectors.toCollection(ArrayList::new));

        // Apply the sort if either (a) we have only one page (can sort any way),
        // or (b) the user asked for NAME. LAST_SEEN and DATA_SIZE on a
        // multi-page result keep the incoming order.
        if (session.getOverviewSort() == OverviewSortMode.NAME || !multiPage) {
            // The switch lists NAME, LAST_SEEN and DATA_SIZE. Both last-seen and size are
            // reversed, so the most recent and the largest come first.
            Comparator<OverviewEntry> cmp = switch (session.getOverviewSort()) {
                case NAME -> Comparator.comparing(e -> e.displayName, String.CASE_INSENSITIVE_ORDER);
                case LAST_SEEN -> Comparator.<OverviewEntry>comparingLong(OverviewEntry::lastSeenMillis).reversed();
                case DATA_SIZE -> Comparator.<OverviewEntry>comparingLong(OverviewEntry::totalSizeBytes).reversed();
            };
            // List.sort is stable, so entries that compare as equal keep the order they had on the
            // page.
            work.sort(cmp);
        }
        return work;
    }

    /**
     * Uses binary units and Locale.ROOT, so the decimal point is always a dot. For example, 1536
     * gives "1.5 KiB" and 1023 gives "1023 B".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so this limit is computed
        // without overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GiB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Cycles through MORE's available sections (starting at EFFECTS). */
    public static SectionType nextMoreSection(@Nullable SectionType current) {
        // Fixed rotation order for the fifth tab; the sections with their own tabs are left out.
        SectionType[] rotation = {
                SectionType.EFFECTS, SectionType.LOCATION, SectionType.FLIGHT,
                SectionType.RECIPES, SectionType.MODULES, SectionType.ATTRIBUTES,
                SectionType.STATISTICS
        };
        // A null value, or a section that is not in the rotation such as INVENTORY, starts over at
        // EFFECTS.
        if (current == null) return rotation[0];
        for (int i = 0; i < rotation.length; i++) {
            // The modulo wraps the last entry back to the first, so STATISTICS is followed by
            // EFFECTS.
            if (rotation[i] == current) return rotation[(i + 1) % rotation.length];
        }
        return rotation[0];
    }

    public SyncModuleRegistry getModuleRegistry() { return moduleRegistry; }

    // ========= OVERVIEW DATA =========

    /** Minimal shape for the overview head grid. */
    public record OverviewEntry(
            UUID uuid,
            String displayName,
            long lastSeenMillis,
            long currentSizeBytes,
            long historySizeBytes) {
        /**
         * Sum of the current and history sizes. DATA_SIZE sorting and the total-size lore line
         * both use it.
         */
        public long totalSizeBytes() { return currentSizeBytes + historySizeBytes; }
    }
}
