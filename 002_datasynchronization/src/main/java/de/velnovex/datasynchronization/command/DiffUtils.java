package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.api.data.MapUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stateless helpers for walking two {@code PlayerData#toMap()} trees and
 * rendering the differences as MiniMessage lines. Used by {@code
 * /datasync compare}.
 */
public final class DiffUtils {

    private DiffUtils() {}

    /**
     * Walks the two maps recursively and appends one MiniMessage line per
     * leaf-level difference. Lines use dot-separated paths (e.g.
     * {@code bukkit.held_slot_index}) so the caller can paginate them easily.
     *
     * @param prefix dot-path prefix for nested maps (pass {@code ""} at root)
     * @param a      older / first map
     * @param b      newer / second map
     * @param out    accumulator the new lines are appended to
     */
    public static void collectDiffs(String prefix, Map<String, Object> a,
                                    Map<String, Object> b, List<String> out) {
        // Insertion order puts a's keys first, then keys only b has. The set also drops
        // duplicates, so each key yields at most one line.
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        keys.addAll(a.keySet());
        keys.addAll(b.keySet());
        for (String key : keys) {
            // A key missing on one side reads as null, so an absent key and an explicit null value
            // both print as "null".
            Object av = a.get(key);
            Object bv = b.get(key);
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            // Equal subtrees are skipped whole, so recursion only enters maps that differ
            // somewhere.
            if (Objects.equals(av, bv)) continue;
            // Descend into nested maps when both sides are maps; otherwise
            // emit a leaf-level diff line.
            Map<String, Object> am = MapUtil.castMap(av);
            Map<String, Object> bm = MapUtil.castMap(bv);
            // If only one side is a map, the whole value is reported as a single leaf line.
            if (am != null && bm != null) {
                collectDiffs(path, am, bm, out);
                continue;
            }
            out.add(formatDiffLine(path, av, bv));
        }
    }

    /**
     * Renders one diff entry as a single MiniMessage line. The colour
     * scheme is fixed: key and new value in {@code #00fb9a}, old value
     * in red.
     */
    public static String formatDiffLine(String path, Object av, Object bv) {
        return "<color:#00fb9a>" + path + "</color>"
                + "<white>: </white>"
                + "<color:#ff3300>" + summariseValue(av) + "</color>"
                + "<gray> → </gray>"
                + "<color:#00fb9a>" + summariseValue(bv) + "</color>";
    }

    /**
     * Summarises long strings and lists and replaces {@code null} with the
     * literal {@code "null"} so the output stays on one line.
     */
    public static String summariseValue(Object value) {
        if (value == null) return "null";
        // A string of exactly 32 characters still prints in full; 33 characters becomes "<33
        // chars>".
        if (value instanceof String s && s.length() > 32) {
            return "<" + s.length() + " chars>";
        }
        // Lists are always collapsed to a count, even when empty ("[0 items]"), so their contents
        // never appear in a diff.
        if (value instanceof List<?> list) {
            return "[" + list.size() + " items]";
        }
        return String.valueOf(value);
    }
}
