package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;

/**
 * Per-viewer navigation state. Holds the view mode, the current target,
 * the snapshot cursor, the cached history list, the section toggles and
 * the Bukkit {@link Inventory} handle.
 * <p>
 * Not thread-safe.
 */
public final class ViewSession {

    /**
     * OVERVIEW sessions leave the target, history and current data null; only the PLAYER factories
     * set them.
     */
    public enum Mode { OVERVIEW, PLAYER }

    // ---- Identity ------------------------------------------------------

    private Mode mode;
    /**
     * Null only in overview sessions; both player factories set it.
     */
    private @Nullable UUID targetUuid;
    private @Nullable String targetName;

    // ---- Data ----------------------------------------------------------

    /** Snapshot list (epoch ms → blob). */
    private @Nullable List<Map.Entry<Long, PlayerData>> history;
    /**
     * Index into {@link #history}: negative = live ({@link #currentData}
     * is shown), otherwise 0..{@code history.size()-1}.
     */
    private int snapshotIndex;
    /** Live blob, shown when {@code snapshotIndex < 0}. */
    private @Nullable PlayerData currentData;

    // ---- Navigation ----------------------------------------------------

    private SectionType section;
    /** The section picked under "More". */
    private SectionType moreSection;
    /**
     * One-based; the overview factory and setOverviewPage both clamp it to at least 1.
     */
    private int overviewPage;
    private boolean compareEnabled;
    private boolean sectionScopedActions;
    /**
     * Every new session starts sorted by name, in either mode.
     */
    private OverviewSortMode overviewSort = OverviewSortMode.NAME;

    // ---- Transient -----------------------------------------------------

    private String overviewFilter = "";
    /**
     * No factory sets this; it stays null until setInventory is called.
     */
    private Inventory inventory;

    // ---- Factories -----------------------------------------------------

    public static ViewSession player(
            UUID target,
            String targetName,
            List<Map.Entry<Long, PlayerData>> history,
            int snapshotIndex,
            @Nullable PlayerData currentData
    ) {
        // The index is stored as given; a value at or past the history size makes getData return
        // null rather than throw.
        ViewSession s = new ViewSession();
        s.mode           = Mode.PLAYER;
        s.targetUuid     = target;
        s.targetName     = targetName;
        s.history        = history;
        s.snapshotIndex  = snapshotIndex;
        s.currentData    = currentData;
        s.section        = SectionType.INVENTORY;
        s.moreSection    = SectionType.EFFECTS;
        // Player sessions start on page 1, so switching back to the overview begins on the first
        // page.
        s.overviewPage   = 1;
        return s;
    }

    public static ViewSession overview(int page) {
        ViewSession s = new ViewSession();
        s.mode           = Mode.OVERVIEW;
        // A page of 0 or below becomes page 1.
        s.overviewPage   = Math.max(1, page);
        s.section        = SectionType.INVENTORY;
        s.moreSection    = SectionType.EFFECTS;
        return s;
    }

    /**
     * Player session without history yet; the history and current data
     * are filled in later by {@link #populate}.
     */
    public static ViewSession loading(UUID target, String targetName) {
        ViewSession s = new ViewSession();
        s.mode          = Mode.PLAYER;
        s.targetUuid    = target;
        s.targetName    = targetName;
        // A negative index selects live data, but getData still returns null until populate
        // supplies a history.
        s.snapshotIndex = -1;
        s.section       = SectionType.INVENTORY;
        s.moreSection   = SectionType.EFFECTS;
        s.overviewPage  = 1;
        return s;
    }

    // ---- Accessors -----------------------------------------------------

    public Mode getMode() { return mode; }

    public @Nullable UUID getTargetUuid() { return targetUuid; }

    public @Nullable String getTargetName() { return targetName; }

    public @Nullable List<Map.Entry<Long, PlayerData>> getHistory() { return history; }

    public int getSnapshotIndex() { return snapshotIndex; }

    public @Nullable PlayerData getCurrentData() { return currentData; }

    public SectionType getSection() { return section; }

    public SectionType getMoreSection() { return moreSection; }

    public int getOverviewPage() { return overviewPage; }

    public boolean isCompareEnabled() { return compareEnabled; }

    public boolean isSectionScopedActions() { return sectionScopedActions; }

    public OverviewSortMode getOverviewSort() { return overviewSort; }

    public String getOverviewFilter() { return overviewFilter; }

    public Inventory getInventory() { return inventory; }

    /**
     * The {@link PlayerData} of the navigated snapshot, {@link #getCurrentData()}
     * for live mode, or null outside player mode / without history.
     */
    public @Nullable PlayerData getData() {
        // A loading session has no history yet, so it returns null here even if currentData is
        // set.
        if (mode != Mode.PLAYER || history == null) {
            return null;
        }
        if (snapshotIndex < 0) {
            return currentData;
        }
        // An out-of-range index gives null instead of an IndexOutOfBoundsException.
        return snapshotIndex < history.size() ? history.get(snapshotIndex).getValue() : null;
    }

    /**
     * Epoch-ms timestamp of the navigated snapshot, or -1 for live mode /
     * no history.
     */
    public long getSnapshotTimestamp() {
        // -1 marks both live mode and no history; callers cannot tell the two apart from this
        // value.
        if (history == null || snapshotIndex < 0 || snapshotIndex >= history.size()) {
            return -1L;
        }
        return history.get(snapshotIndex).getKey();
    }

    /** Epoch-ms timestamp of an arbitrary snapshot index, or -1 if out of range. */
    public long getTimestampAt(int index) {
        if (history == null || index < 0 || index >= history.size()) {
            return -1L;
        }
        return history.get(index).getKey();
    }

    public int getSnapshotCount() {
        // A loading session counts as having no snapshots.
        return history != null ? history.size() : 0;
    }

    // ---- Mutators ------------------------------------------------------

    public void setSection(SectionType s) {
        this.section = s;
    }

    public void setMoreSection(SectionType s) {
        this.moreSection = s;
    }

    public void setSnapshotIndex(int i) {
        // Not range-checked; getData and the timestamp getters guard every read instead.
        this.snapshotIndex = i;
    }

    public void setOverviewPage(int p) {
        this.overviewPage = Math.max(1, p);
    }

    public void setCompareEnabled(boolean compare) {
        this.compareEnabled = compare;
    }

    public void setSectionScopedActions(boolean v) {
        this.sectionScopedActions = v;
    }

    public void setOverviewSort(OverviewSortMode s) {
        this.overviewSort = s;
    }

    public void setOverviewFilter(String f) {
        // Null is stored as the empty string, so getOverviewFilter never returns null.
        this.overviewFilter = f == null ? "" : f;
    }

    public void setInventory(Inventory inv) {
        this.inventory = inv;
    }

    /**
     * Fills a {@link #loading} session with its history, snapshot cursor
     * and current data.
     */
    public void populate(
            List<Map.Entry<Long, PlayerData>> history,
            int snapshotIndex,
            @Nullable PlayerData currentData
    ) {
        // Replaces all three fields together; the index is not checked against the new list.
        this.history = history;
        this.snapshotIndex = snapshotIndex;
        this.currentData = currentData;
    }
}
