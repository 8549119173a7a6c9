package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.translation.Lang;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import org.bukkit.OfflinePlayer;

/**
 * Pure helpers shared across subcommand handlers: command argument parsing (duration /
 * byte formatting / file-name sanitisation), pagination, and consistent flag extraction.
 */
public final class CommandUtils {

    private CommandUtils() {}

    // ------------------------------------------------------------------
    //  Pagination
    // ------------------------------------------------------------------

    /**
     * Half-open [{@code from}, {@code to}) range over a 0-indexed list, plus the resolved
     * page number and total page count after clamping. Returned by
     * {@link #paginate(int, int, int)}.
     */
    public record PageSlice(int from, int to, int pageNum, int totalPages) {}

    /**
     * Computes the slice of indices to display for a 1-indexed page request, clamping
     * out-of-range page numbers to the closest valid page rather than throwing.
     *
     * @param totalSize total number of items
     * @param pageNum   requested page (1-indexed; values below 1 are clamped to 1,
     *                  values above {@code totalPages} are clamped to the last page)
     * @param pageSize  items per page
     * @return immutable {@link PageSlice} describing the resolved range
     */
    public static PageSlice paginate(int totalSize, int pageNum, int pageSize) {
        // Ceiling division with a floor of one page. 25 items at size 10 give 3 pages, and 0 items
        // give 1 page with the empty slice [0, 0). pageSize must be positive, since 0 throws
        // ArithmeticException.
        int totalPages = Math.max(1, (totalSize + pageSize - 1) / pageSize);
        // Page 0 or a negative page becomes 1, and page 7 of 3 becomes 3.
        int page = Math.max(1, Math.min(pageNum, totalPages));
        // With 25 items at size 10, page 3 yields from = 20 and to = min(30, 25) = 25.
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, totalSize);
        return new PageSlice(from, to, page, totalPages);
    }

    /**
     * Builds a one-line pagination footer suitable for appending to a chat output. Renders
     * a "Page X/Y — append a page number to navigate, e.g. <cmd>" hint when the data spans
     * more than one page, or the item count followed by "{@code label} shown." otherwise.
     *
     * @param label   noun describing the items being listed
     * @param baseCmd the sub-command prefix without the page number, e.g.
     *                {@code "/datasync list Steve"}
     * @param slice   the {@link PageSlice} returned by {@link #paginate(int, int, int)}
     * @return the formatted footer message
     */
    public static String pageFooter(String label, String baseCmd, PageSlice slice) {
        if (slice.totalPages() <= 1) {
            return "<gray>" + (slice.to() - slice.from()) + " " + label + " shown.</gray>";
        }
        return "<gray>Page " + slice.pageNum() + "/" + slice.totalPages()
                + " — append a page number to navigate, e.g. <color:#00fb9a>"
                + baseCmd + " " + Math.min(slice.totalPages(), slice.pageNum() + 1) + "</color></gray>";
    }

    /**
     * Renders a single clickable paginator line in the shape:
     *
     * <pre>
     *   first separator prev page-indicator next separator last
     * </pre>
     *
     * <p>Disabled directions (already on first page/last page) use the
     * {@code command.nav.disabled} template and are not clickable. Active directions use
     * {@code command.nav.active} and run the supplied command on click.
     * {@code commandForPage} is invoked once per active direction, so the caller controls
     * how the page number is spliced into the surrounding command.
     *
     * @param slice          the resolved page slice (current page + total pages)
     * @param commandForPage builds the clickable command for a target page (1-indexed)
     * @return MiniMessage-ready paginator line
     */
    public static String paginationFooter(PageSlice slice, IntFunction<String> commandForPage) {
        int current = slice.pageNum();
        int total = slice.totalPages();
        boolean canPrev = current > 1;
        boolean canNext = current < total;

        // commandForPage runs only for enabled directions. Disabled ones pass a null target and
        // render with the disabled template.
        String first = navButton(canPrev, "command.nav.first", canPrev ? commandForPage.apply(1) : null);
        String prev = navButton(canPrev, "command.nav.prev", canPrev ? commandForPage.apply(current - 1) : null);
        String next = navButton(canNext, "command.nav.next", canNext ? commandForPage.apply(current + 1) : null);
        String last = navButton(canNext, "command.nav.last", canNext ? commandForPage.apply(total) : null);

        String separator = Lang.get("command.nav.separator");
        String pageIndicator = Lang.get("command.nav.page-indicator",
                Map.of("page", current, "pages", total));
        // The first/last buttons sit outside the separators, and prev/next flank the page
        // indicator.
        return first + " " + separator + " " + prev + " " + pageIndicator + " " + next + " " + separator + " " + last;
    }

    private static String navButton(boolean active, String labelKey, String clickTarget) {
        String label = Lang.get(labelKey);
        if (active && clickTarget != null) {
            String activeWrapper = Lang.get("command.nav.active", Map.of("label", label));
            return "<click:run_command:'" + clickTarget + "'>" + activeWrapper + "</click>";
        }
        return Lang.get("command.nav.disabled", Map.of("label", label));
    }

    // ------------------------------------------------------------------
    //  Flag extraction
    // ------------------------------------------------------------------

    /**
     * Returns {@code true} if any argument equals {@code flag} (case-insensitive).
     */
    public static boolean hasFlag(String[] args, String flag) {
        for (String arg : args) {
            // Calling equalsIgnoreCase on flag means a null argument compares false instead of
            // throwing. flag itself must be non-null.
            if (flag.equalsIgnoreCase(arg)) return true;
        }
        return false;
    }

    /**
     * Returns the argument immediately following {@code flag}, or {@code null} if
     * {@code flag} is absent or is the trailing token.
     */
    public static String flagValue(String[] args, String flag) {
        // Stopping one short of the end makes a trailing flag yield null. The first occurrence
        // wins, and the value is returned even if it is another flag, so "--a --b" yields "--b"
        // for "--a".
        for (int i = 0; i < args.length - 1; i++) {
            if (flag.equalsIgnoreCase(args[i])) return args[i + 1];
        }
        return null;
    }

    /**
     * Extracts a multi-token flag value: collects every token after {@code flag} up to the
     * next token starting with {@code --}, joined by single spaces.
     *
     * @param args full command arguments
     * @param flag flag to look for (case-insensitive)
     * @return the joined value, or {@code null} if the flag is absent / has no value
     */
    public static String multiTokenFlagValue(String[] args, String flag) {
        int idx = -1;
        for (int i = 0; i < args.length; i++) {
            // Only the first occurrence of the flag is considered.
            if (flag.equalsIgnoreCase(args[i])) { idx = i; break; }
        }
        if (idx < 0 || idx + 1 >= args.length) return null;
        StringBuilder sb = new StringBuilder();
        // A trailing "confirm" confirms the command and is not part of the value.
        int end = "confirm".equalsIgnoreCase(args[args.length - 1]) ? args.length - 1 : args.length;
        for (int i = idx + 1; i < end; i++) {
            // Collection stops at the next "--" token. ["--reason", "bad", "luck", "--force"]
            // yields "bad luck". If the next token already starts with "--", the result is null.
            if (args[i].startsWith("--")) break;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.isEmpty() ? null : sb.toString();
    }

    // ------------------------------------------------------------------
    //  Parsing / formatting
    // ------------------------------------------------------------------

    /**
     * Parses a concise duration string into milliseconds. Supports suffixes:
     * {@code s} = seconds, {@code m} = minutes, {@code h} = hours, {@code d} = days.
     * A bare number with no suffix treats the value as seconds.
     *
     * @param s duration string like {@code "7d"}, {@code "24h"}, {@code "30m"}
     * @return milliseconds, or {@code -1} if parsing fails
     */
    public static long parseDurationMs(String s) {
        if (s == null || s.isEmpty()) return -1;
        char unit = s.charAt(s.length() - 1);
        // A trailing digit means there is no suffix, so "90" keeps all digits. A lone "d" leaves
        // an empty number part, which fails parsing and returns -1.
        String numPart = Character.isLetter(unit) ? s.substring(0, s.length() - 1) : s;
        long num;
        try {
            num = Long.parseLong(numPart);
        } catch (NumberFormatException e) {
            return -1;
        }
        // Negative amounts such as "-5s" are rejected.
        if (num < 0) return -1;
        // Suffixes are case-insensitive, so "7D" equals "7d".
        return switch (Character.toLowerCase(unit)) {
            case 's' -> num * 1000L;
            case 'm' -> num * 60_000L;
            case 'h' -> num * 3_600_000L;
            case 'd' -> num * 86_400_000L;
            // An unknown letter such as "5w" returns -1. A digit here means a bare number, read as
            // seconds.
            default -> Character.isLetter(unit) ? -1 : num * 1000L;
        };
    }

    /**
     * Formats a byte count as a human-readable string: {@code "1.2 KiB"},
     * {@code "4.5 MiB"}, {@code "2.30 GiB"}.
     */
    public static String formatBytes(long bytes) {
        // Counts below 1024, including negative ones, print as plain bytes.
        if (bytes < 1024) return bytes + " B";
        // 1536 bytes prints "1.5 KiB". String.format uses the default locale, so the decimal
        // separator may be a comma.
        if (bytes < 1024 * 1024) return String.format("%.1f KiB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MiB", bytes / (1024.0 * 1024));
        return String.format("%.2f GiB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Returns the player name if known, or the UUID string otherwise.
     */
    public static String playerName(OfflinePlayer player) {
        String name = player.getName();
        // getName() can be null for a player this server has no name for, so the UUID is shown
        // instead.
        return name != null ? name : player.getUniqueId().toString();
    }

    /**
     * Sanitises an import / export file name. Strips the {@code .json} extension if
     * present, rejects names containing characters outside {@code [a-zA-Z0-9_-]}, and
     * returns the normalised name with extension. Returns {@code null} if the input is
     * invalid.
     */
    public static String sanitizeFileName(String input) {
        // Only a lower-case ".json" is stripped. "a.JSON" keeps its dot and fails the pattern
        // below. ".json" alone leaves an empty name and yields null.
        String name = input.endsWith(".json") ? input.substring(0, input.length() - 5) : input;
        // The pattern allows no dots or path separators, so the result is a single plain file
        // name.
        if (name.isEmpty() || !name.matches("[a-zA-Z0-9_\\-]+")) return null;
        return name + ".json";
    }

    // ------------------------------------------------------------------
    //  Lower-level text helpers
    // ------------------------------------------------------------------

    /**
     * Splits a comma-separated list of module types into a trimmed, lower-cased,
     * duplicate-free set. Whitespace around entries is ignored; empty segments are
     * dropped.
     *
     * @param input raw user input, e.g. {@code "Inventory, hydration,Attributes"}
     * @return ordered set of normalised type names
     */
    public static Set<String> parseTypeList(String input) {
        Set<String> types = new LinkedHashSet<>();
        // "a,,b" and " A , a " both reduce to their distinct lower-cased entries in first-seen
        // order. Empty segments from split are skipped below.
        for (String part : input.split(",")) {
            String trimmed = part.trim().toLowerCase();
            if (!trimmed.isEmpty()) types.add(trimmed);
        }
        return types;
    }

    /**
     * Sanitises a user-controlled string for safe interpolation into a MiniMessage-parsed
     * chat message. Escapes the opening tag delimiter ({@code <}) and the backslash escape
     * character so a player named like {@code <gradient:red:blue>} renders as literal text
     * rather than a rich-text tag.
     *
     * @param raw the raw input string (player name, reason, etc.)
     * @return the escaped string, or an empty string for {@code null}
     */
    public static String safeMini(String raw) {
        if (raw == null) return "";
        // Backslashes must be escaped before '<'. Otherwise the backslash added for '<' would
        // itself be doubled, leaving the tag live. "<b>" becomes "\<b>", and "\<b>" becomes
        // "\\\<b>".
        return raw.replace("\\", "\\\\").replace("<", "\\<");
    }
}
