package de.velnovex.datasynchronization.view;

import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Identifies what a clickable GUI item is responsible for. Interactive buttons and
 * navigation tabs in the view GUI are tagged with one of these actions via a
 * {@link org.bukkit.persistence.PersistentDataContainer PDC entry}.
 */
public enum ViewAction {
    // Persistent chrome (row 0 / 5)
    /** Step backward in the snapshot history. */
    PREV_SNAPSHOT,
    /** Step forward in the snapshot history. */
    NEXT_SNAPSHOT,
    /** Close the GUI. */
    CLOSE,
    /** Return to the overview. */
    BACK_TO_OVERVIEW,
    /** Apply the focused snapshot. */
    APPLY_SNAPSHOT,
    /** Export the focused snapshot. */
    EXPORT_SNAPSHOT,
    /** Toggle compare mode. */
    TOGGLE_COMPARE,
    /** Toggle the apply scope. */
    TOGGLE_APPLY_SCOPE,

    // Section tabs (rendered in the navigation toolbar)
    SECTION_INVENTORY,
    SECTION_ARMOR,
    SECTION_ENDERCHEST,
    SECTION_STATS,
    SECTION_EFFECTS,
    SECTION_LOCATION,
    SECTION_FLIGHT,
    SECTION_RECIPES,
    SECTION_MODULES,
    SECTION_ATTRIBUTES,
    SECTION_STATISTICS,

    // Overview chrome
    OVERVIEW_PREV_PAGE,
    OVERVIEW_NEXT_PAGE,
    OVERVIEW_OPEN_PLAYER,
    OVERVIEW_CYCLE_SORT,
    /**
     * Only the constant name is stored in item marks, so reordering is harmless but renaming or
     * removing breaks existing marks.
     */
    OVERVIEW_SEARCH;

    /** Resolves an action token back to an enum value, returning {@code null} for unknown tokens. */
    public static @Nullable ViewAction fromToken(@Nullable String token) {
        if (token == null) return null;
        try {
            // valueOf is case-sensitive and matches the exact name written by markAction. Any
            // other string maps to null.
            return ViewAction.valueOf(token);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
