/*
 * Searches audit log entries and recently recorded errors for a case-insensitive substring and
 * shows the hits newest first, one page at a time. execute parses --sources, --limit and a
 * positional page number. Each collector then turns every matching record into a Match holding its
 * timestamp and a pre-rendered localized line. Matches from both sources are merged, sorted by
 * timestamp descending and sliced by CommandUtils.paginate. A footer follows, whose page links
 * rebuildCommand regenerates with the same query, sources and limit.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

public final class SearchSubCommand implements SubCommand {

    /**
     * Month, day and time with no year, rendered in the server's default time zone.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss");
    /**
     * The order here sets the default source order and the list shown in the unknown-source error;
     * rebuildCommand compares against its size.
     */
    private static final List<String> AVAILABLE_SOURCES = List.of("audit", "errors");

    private final CommandContext ctx;

    public SearchSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "search";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The query must sit at args[1]; a flag in that position means no query was given.
        if (args.length < 2 || args[1].startsWith("--")) {
            MessageUtil.sendError(sender, Lang.get("command.search.usage"));
            return;
        }
        String query = args[1];
        // Locale.ROOT keeps lowercasing independent of the server's locale, so matching behaves
        // the same everywhere.
        String queryLower = query.toLowerCase(Locale.ROOT);

        Set<String> sources = parseSources(sender, args);
        if (sources == null) return; // error message already sent
        // -1 means no --limit was given; -2 means an error has already been shown.
        int limit = parseLimit(sender, args);
        if (limit == -2) return;     // error message already sent
        // Never fails; it falls back to page 1.
        int requestedPage = parsePage(args);

        // Matches from every selected source, collected into one list.
        List<Match> matches = new ArrayList<>();

        if (sources.contains("audit")) {
            collectAuditMatches(queryLower, matches);
        }
        if (sources.contains("errors")) {
            collectErrorMatches(queryLower, matches);
        }

        if (matches.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.search.no-matches",
                    Map.of("query", query, "sources", String.join(",", sources))));
            return;
        }

        // Sort newest-first so page 1 always shows the freshest hit. Java's
        // sort is stable, so equal timestamps keep their collection order.
        matches.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));

        // For example, --limit 10 gives pages of 10; without the flag the sentinel -1 falls back
        // to the configured default page size.
        int pageSize = limit > 0 ? limit : ctx.tunables().defaultPageSize();
        CommandUtils.PageSlice slice = CommandUtils.paginate(matches.size(), requestedPage, pageSize);

        MessageUtil.sendRaw(sender, Lang.get("command.search.header",
                Map.of("query", query,
                       "count", matches.size(),
                       "sources", String.join(",", sources),
                       "page", slice.pageNum(),
                       "pages", slice.totalPages())));
        // from is inclusive and to is exclusive, both indices into the sorted matches.
        for (int i = slice.from(); i < slice.to(); i++) {
            MessageUtil.sendRaw(sender, matches.get(i).rendered);
        }
        // The footer receives a function from page number to command text so it can build links
        // for neighbouring pages.
        MessageUtil.sendRaw(sender, CommandUtils.paginationFooter(slice,
                p -> rebuildCommand(query, sources, limit, p)));
    }

    private void collectAuditMatches(String queryLower, List<Match> out) {
        // Passing the log's current size asks for every entry it holds.
        List<AuditEntry> entries = ctx.auditLog().queryAll(ctx.auditLog().getSize());
        for (AuditEntry e : entries) {
            if (matchesAudit(e, queryLower)) {
                String when = TIME_FMT.format(Instant.ofEpochMilli(e.getTimestamp())
                        .atZone(ZoneId.systemDefault()).toLocalDateTime());
                // Falls back to the UUID when no player name was stored.
                String name = e.getPlayerName() != null ? e.getPlayerName() : e.getPlayerUuid();
                // Map.of rejects null values, so missing details become an empty string.
                String details = e.getDetails() != null ? e.getDetails() : "";
                out.add(new Match(e.getTimestamp(), Lang.get("command.search.audit-line",
                        Map.of("when", when, "action", e.getAction().name(), "name", name,
                                "by", e.getPerformedBy(), "server", e.getServer(), "details", details))));
            }
        }
    }

    private void collectErrorMatches(String queryLower, List<Match> out) {
        // Only the most recent 100 recorded errors are searched.
        List<RecentErrorsHandler.Record> records = ctx.recentErrors().snapshot(RecentErrorsHandler.BUFFER_SIZE);
        for (RecentErrorsHandler.Record r : records) {
            if (matchesError(r, queryLower)) {
                String when = TIME_FMT.format(Instant.ofEpochMilli(r.timestampMillis())
                        .atZone(ZoneId.systemDefault()).toLocalDateTime());
                // Only the SEVERE level is shown red; every other level is yellow.
                String color = "SEVERE".equals(r.level()) ? "red" : "yellow";
                // A record with no server is shown as "?".
                out.add(new Match(r.timestampMillis(), Lang.get("command.search.error-line",
                        Map.of("when", when, "color", color, "level", r.level(),
                                "server", r.server() != null ? r.server() : "?", "message", r.message()))));
            }
        }
    }

    private static boolean matchesAudit(AuditEntry e, String queryLower) {
        // A hit in any field counts; for example, the query "kick" matches every KICK action
        // because the enum name is lowercased before comparing.
        return containsLower(e.getPlayerName(), queryLower)
            || containsLower(e.getPlayerUuid(), queryLower)
            || containsLower(e.getAction().name(), queryLower)
            || containsLower(e.getPerformedBy(), queryLower)
            || containsLower(e.getServer(), queryLower)
            || containsLower(e.getDetails(), queryLower);
    }

    private static boolean matchesError(RecentErrorsHandler.Record r, String queryLower) {
        return containsLower(r.message(), queryLower)
            || containsLower(r.level(), queryLower)
            || containsLower(r.server(), queryLower);
    }

    private static boolean containsLower(String s, String queryLower) {
        // Null fields never match, so callers can pass optional fields directly.
        return s != null && s.toLowerCase(Locale.ROOT).contains(queryLower);
    }

    private Set<String> parseSources(CommandSender sender, String[] args) {
        String raw = CommandUtils.flagValue(args, "--sources");
        // Without --sources, both audit and errors are searched.
        if (raw == null) return new LinkedHashSet<>(AVAILABLE_SOURCES);
        Set<String> out = new LinkedHashSet<>();
        // For example, "--sources Audit, ,errors" yields audit and errors: tokens are trimmed and
        // lowercased, blanks are skipped, and duplicates collapse in the set.
        for (String token : raw.split(",")) {
            String t = token.trim().toLowerCase(Locale.ROOT);
            if (t.isEmpty()) continue;
            // A single unknown token aborts the whole command; null tells execute the error was
            // already sent.
            if (!AVAILABLE_SOURCES.contains(t)) {
                MessageUtil.sendError(sender, Lang.get("command.search.unknown-source",
                        Map.of("input", t, "valid", String.join(", ", AVAILABLE_SOURCES))));
                return null;
            }
            out.add(t);
        }
        // A value with only blank tokens, such as "--sources ,", falls back to all sources.
        if (out.isEmpty()) return new LinkedHashSet<>(AVAILABLE_SOURCES);
        return out;
    }

    private int parseLimit(CommandSender sender, String[] args) {
        String raw = CommandUtils.flagValue(args, "--limit");
        if (raw == null) return -1; // sentinel: not set
        try {
            int n = Integer.parseInt(raw);
            // Zero and negative values are rejected rather than treated as unset.
            if (n >= 1) return n;
            MessageUtil.sendError(sender, Lang.get("command.search.limit-too-low"));
            return -2; // error sentinel
        } catch (NumberFormatException e) {
            MessageUtil.sendError(sender, Lang.get("command.search.invalid-limit", "input", raw));
            return -2;
        }
    }

    /**
     * Pulls a positional page-number after the query token. Position 0 is the
     * subcommand itself; position 1 is the query; anything else is either a
     * page number or a flag value. We scan trailing non-flag tokens for an
     * integer so the operator can write `/datasync search death 2`.
     */
    private static int parsePage(String[] args) {
        // First non-flag token is the query (consumed); the first later
        // non-flag token that parses as an integer is the page number.
        boolean queryConsumed = false;
        // Trace: for args search, death, --limit, 5, 2, index 1 "death" is the query, index 2
        // skips past 5, and index 4 returns page 2; "0" or "-3" becomes 1 through Math.max.
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--")) {
                // Skipping the value keeps "--limit 5" from being read as page 5.
                i++; // skip the flag's value
                continue;
            }
            if (!queryConsumed) {
                queryConsumed = true;
                continue;
            }
            try {
                return Math.max(1, Integer.parseInt(a));
            } catch (NumberFormatException ignored) {
                // not a number — ignore
            }
        }
        return 1;
    }

    private static String rebuildCommand(String query, Set<String> sources, int limit, int page) {
        StringBuilder sb = new StringBuilder("/datasync search ");
        sb.append(query);
        // --sources is only written when a subset is selected, since omitting it already means all
        // sources.
        if (sources.size() < AVAILABLE_SOURCES.size()) {
            sb.append(" --sources ");
            boolean first = true;
            for (String s : sources) {
                if (!first) sb.append(',');
                sb.append(s);
                first = false;
            }
        }
        // The -1 "not set" sentinel is left out, so the link keeps the default page size.
        if (limit > 0) sb.append(" --limit ").append(limit);
        // The page goes last as a bare number, which is the form parsePage reads back.
        sb.append(' ').append(page);
        return sb.toString();
    }

    /** One match — captured timestamp for sort, pre-rendered line for output. */
    private record Match(long timestamp, String rendered) {}
}
