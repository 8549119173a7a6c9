/*
 * Checks the errors subcommand's arguments, filters a snapshot of the recent-errors buffer by
 * level, age and text, and sorts it newest first. The result is cut to the requested count and
 * then either exported through AuditSubCommand.exportRows or shown one page at a time. Every
 * argument check runs before any record is read, and each failed check sends one error message and
 * stops. Page links rebuild the command with the count written out, so every page repeats the same
 * query.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@code /datasync errors [<n>] [--level WARNING|SEVERE] [--since <age>] [--contains <text>]
 * [--limit <n>] [--export <file>] [page]}
 *
 * <p>Lists the most recent WARNING/SEVERE records captured from the plugin logger, including
 * SEVERE records forwarded by other servers, newest first. {@code <n>} caps how many matching
 * records are kept (default: all held), {@code --limit} sets the page size, and a second number
 * selects the page. {@code --export} writes the records as JSON to {@code <file>.json} in the data
 * folder instead of listing them.
 */
public final class ErrorsSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ErrorsSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "errors"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Positional tokens: the record count, then the page. Every flag takes one value.
        int count = RecentErrorsHandler.BUFFER_SIZE;
        int page = 1;
        int seen = 0;
        // Starts at 1 to skip the subcommand name; a flag also skips its value, even a numeric one
        // as in "--limit 5".
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) { i++; continue; }
            Integer n = parseIntOrNull(args[i]);
            // Example: "errors 20 2" gives count 20 and page 2, while "errors 0" or "errors 20 2
            // 3" gets the usage message.
            if (n == null || n < 1 || seen >= 2) {
                MessageUtil.sendError(sender, Lang.get("command.errors.usage"));
                return;
            }
            // seen counts the accepted numbers: the first is the count and the second is the page.
            if (seen++ == 0) count = n; else page = n;
        }

        String level = CommandUtils.flagValue(args, "--level");
        // The level is compared case-insensitively here and in the filter below, so "--level
        // severe" works.
        if (level != null && !level.equalsIgnoreCase("WARNING") && !level.equalsIgnoreCase("SEVERE")) {
            MessageUtil.sendError(sender, Lang.get("command.errors.invalid-level", "input", level));
            return;
        }
        String sinceRaw = CommandUtils.flagValue(args, "--since");
        // An absent flag becomes -1, which the code below treats as "no lower bound"; an
        // unreadable age also gives a negative value and is reported.
        long sinceMs = sinceRaw == null ? -1 : CommandUtils.parseDurationMs(sinceRaw);
        if (sinceRaw != null && sinceMs < 0) {
            MessageUtil.sendError(sender, Lang.get("command.errors.invalid-since", "input", sinceRaw));
            return;
        }
        // Example: "--since 1h" with now = 10,000,000 ms gives from = 6,400,000, so only records
        // stamped at or after that are kept.
        long from = sinceMs < 0 ? Long.MIN_VALUE : System.currentTimeMillis() - sinceMs;
        String containsRaw = CommandUtils.flagValue(args, "--contains");
        String contains = containsRaw == null ? null : containsRaw.toLowerCase(Locale.ROOT);
        String limitRaw = CommandUtils.flagValue(args, "--limit");
        // Unlike count, an absent --limit stays null, so the configured default page size is used
        // further down.
        Integer limit = limitRaw == null ? null : parseIntOrNull(limitRaw);
        if (limitRaw != null && (limit == null || limit < 1)) {
            MessageUtil.sendError(sender, Lang.get("command.errors.invalid-limit", "input", limitRaw));
            return;
        }
        String exportRaw = CommandUtils.flagValue(args, "--export");
        String exportFile = exportRaw == null ? null : CommandUtils.sanitizeFileName(exportRaw);
        if (exportRaw != null && exportFile == null) {
            MessageUtil.sendError(sender, Lang.get("command.export.invalid-file"));
            return;
        }

        List<RecentErrorsHandler.Record> matches = new ArrayList<>();
        // The whole buffer is read, not just count records, because count applies to the matches
        // after filtering.
        for (RecentErrorsHandler.Record r : ctx.recentErrors().snapshot(RecentErrorsHandler.BUFFER_SIZE)) {
            if (level != null && !level.equalsIgnoreCase(r.level())) continue;
            if (r.timestampMillis() < from) continue;
            // lower turns a null message or server into an empty string, so a missing field cannot
            // throw here.
            if (contains != null && !lower(r.message()).contains(contains) && !lower(r.server()).contains(contains)) continue;
            matches.add(r);
        }
        // Peer records are injected on arrival, so order by their own timestamps (stable).
        matches.sort(Comparator.comparingLong(RecentErrorsHandler.Record::timestampMillis).reversed());
        // The list is cut after sorting, so the count newest matches are kept; e.g. count 5 of 12
        // matches keeps indices 0 to 4. The copy detaches the result from the sorted list.
        if (matches.size() > count) matches = new ArrayList<>(matches.subList(0, count));

        // An export takes every counted match and ignores the page and --limit.
        if (exportFile != null) {
            export(sender, matches, exportFile);
            return;
        }
        if (matches.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.errors.none"));
            return;
        }
        int pageSize = limit != null ? limit : ctx.tunables().defaultPageSize();
        CommandUtils.PageSlice slice = CommandUtils.paginate(matches.size(), page, pageSize);
        MessageUtil.sendRaw(sender, Lang.get("command.errors.header", Map.of(
                "count", matches.size(), "page", slice.pageNum(), "pages", slice.totalPages())));
        for (int i = slice.from(); i < slice.to(); i++) {
            RecentErrorsHandler.Record r = matches.get(i);
            MessageUtil.sendRaw(sender, Lang.get("command.errors.entry", Map.of(
                    "when", AuditSubCommand.formatTime(r.timestampMillis()),
                    // Only SEVERE is red; every other level is yellow, as in search.
                    "color", "SEVERE".equals(r.level()) ? "red" : "yellow",
                    "level", r.level(),
                    "server", r.server() != null ? CommandUtils.safeMini(r.server()) : "?",
                    "message", CommandUtils.safeMini(r.message()))));
        }
        // count is reassigned in the parsing loop, so the footer lambda needs this effectively
        // final copy.
        final int finalCount = count;
        MessageUtil.sendRaw(sender, CommandUtils.paginationFooter(slice, p -> rebuildCommand(args, finalCount, p)));
    }

    private void export(CommandSender sender, List<RecentErrorsHandler.Record> records, String fileName) {
        List<Map<String, Object>> rows = new ArrayList<>(records.size());
        for (RecentErrorsHandler.Record r : records) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timestampMillis", r.timestampMillis());
            m.put("level", r.level());
            m.put("message", r.message());
            m.put("server", r.server());
            rows.add(m);
        }
        AuditSubCommand.exportRows(ctx, sender, rows, fileName, "errors", "command.errors.exported",
                "Errors export failed: ");
    }

    /** Rebuilds this query for another page: count first, then the flags minus --export, page last. */
    private static String rebuildCommand(String[] args, int count, int page) {
        // The count is always written, even when it was defaulted; otherwise the page number would
        // come first and be read back as the count.
        StringBuilder sb = new StringBuilder("/datasync errors ").append(count);
        for (int i = 1; i < args.length; i++) {
            // Positional tokens are dropped, because the count and the page are appended
            // separately.
            if (!args[i].startsWith("--")) continue;
            if (i + 1 < args.length && !"--export".equalsIgnoreCase(args[i])) {
                sb.append(' ').append(args[i]).append(' ').append(args[i + 1]);
            }
            // The flag's value is skipped even for a dropped --export, so that value is never
            // taken as a positional.
            i++;
        }
        return sb.append(' ').append(page).toString();
    }

    private static Integer parseIntOrNull(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return null; }
    }

    /**
     * A null value becomes an empty string, so the filter never calls toLowerCase on null.
     */
    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
