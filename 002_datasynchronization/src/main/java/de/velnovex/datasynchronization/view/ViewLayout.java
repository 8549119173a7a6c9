package de.velnovex.datasynchronization.view;

/**
 * Slot constants for the 6x9 view chest. The chest is logically split into:
 * <ul>
 *   <li>Row 0 (slots 0-8) — navigation prev/back/info/next + close.</li>
 *   <li>Rows 1-4 (slots 9-44) — section content grid (36 cells).</li>
 *   <li>Row 5 (slots 45-53) — section tabs (45..49) and overall actions (50..53).</li>
 * </ul>
 */
public final class ViewLayout {

    private ViewLayout() {}

    public static final int ROWS = 6;
    public static final int COLUMNS = 9;
    /**
     * Slots run from 0 to 53, row by row, with slot = row * 9 + column.
     */
    public static final int SIZE = ROWS * COLUMNS; // 54

    // Top toolbar (row 0)
    public static final int SLOT_PREV_SNAPSHOT = 0;
    public static final int SLOT_BACK_OVERVIEW = 1;
    public static final int SLOT_SNAPSHOT_INFO = 4;
    public static final int SLOT_NEXT_SNAPSHOT = 7;
    public static final int SLOT_CLOSE = 8;

    // Section content grid (rows 1-4)
    public static final int CONTENT_START = 9;
    /**
     * Exclusive end. CONTENT_SIZE is 45 - 9 = 36, four full rows of 9.
     */
    public static final int CONTENT_END_EXCLUSIVE = 45;
    /** Number of slots that the active section may render content into. */
    public static final int CONTENT_SIZE = CONTENT_END_EXCLUSIVE - CONTENT_START;

    // Section tabs (row 5, left)
    public static final int SLOT_TAB_INVENTORY = 45;
    public static final int SLOT_TAB_ARMOR = 46;
    public static final int SLOT_TAB_ENDERCHEST = 47;
    public static final int SLOT_TAB_STATS = 48;
    public static final int SLOT_TAB_MORE = 49;

    // Action buttons (row 5, right)
    public static final int SLOT_ACTION_SCOPE = 50;
    public static final int SLOT_ACTION_APPLY = 51;
    public static final int SLOT_ACTION_EXPORT = 52;
    public static final int SLOT_ACTION_COMPARE = 53;

    // Overview chrome (row 5)
    public static final int OVERVIEW_PREV_PAGE_SLOT = 45;
    public static final int OVERVIEW_SORT_SLOT = 47;
    public static final int OVERVIEW_INFO_SLOT = 49;
    public static final int OVERVIEW_SEARCH_SLOT = 51;
    public static final int OVERVIEW_NEXT_PAGE_SLOT = 53;

    /** Whether the given slot belongs to the section content grid. */
    public static boolean isContentSlot(int slot) {
        // Out-of-range values such as -1 or 54 are not content slots.
        return slot >= CONTENT_START && slot < CONTENT_END_EXCLUSIVE;
    }

    /** Whether the given slot belongs to the static frame (toolbars). */
    public static boolean isFrameSlot(int slot) { return !isContentSlot(slot); }
}
