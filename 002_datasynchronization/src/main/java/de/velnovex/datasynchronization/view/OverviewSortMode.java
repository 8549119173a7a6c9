package de.velnovex.datasynchronization.view;

/** Sort orders offered by the overview GUI; cycled via {@link ViewAction#OVERVIEW_CYCLE_SORT}. */
public enum OverviewSortMode {
    NAME("Name (A→Z)"),
    LAST_SEEN("Last seen (recent first)"),
    DATA_SIZE("Data size (largest first)");

    private final String label;

    OverviewSortMode(String label) { this.label = label; }

    public String label() { return label; }

    /** Cycles to the next mode in declaration order; wraps back to {@link #NAME}. */
    public OverviewSortMode next() {
        OverviewSortMode[] all = values();
        // Wraps by modulo. For example, DATA_SIZE has ordinal 2, and (2 + 1) % 3 = 0 gives NAME.
        // Reordering the constants changes the cycle.
        return all[(ordinal() + 1) % all.length];
    }
}
