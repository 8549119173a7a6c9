package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.command.DiffUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Implements {@code /datasync compare <a> <b>} — renders a pairwise diff
 * between two players' stored data.
 *
 * <p>Both snapshots are loaded asynchronously; the diff is then rendered
 * and paginated via {@link CommandUtils#paginate}, with a footer pointing
 * back at this subcommand.</p>
 */
public final class CompareSubCommand implements SubCommand {

    private final CommandContext ctx;

    public CompareSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "compare"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Arguments starting with "--" are flags. Rejecting them here keeps a flag from being
        // looked up as a player name.
        if (args.length < 3 || args[1].startsWith("--") || args[2].startsWith("--")) {
            MessageUtil.sendError(sender, Lang.get("command.compare.usage"));
            return;
        }
        // Optional section scope: `--section bukkit,inventory` keeps only
        // diff lines whose path starts with one of the listed prefixes
        // (e.g. `--section bukkit` includes `bukkit`, `bukkit.held_slot_index`,
        // etc.). When omitted, every key is diffed.
        final Set<String> sectionPrefixes = parseSectionPrefixes(args);
        final int requestedPage = parsePage(args);
        // The lookups nest, so the second player is only resolved after the first one succeeds.
        ctx.withOfflinePlayer(sender, args[1], first ->
                ctx.withOfflinePlayer(sender, args[2], second -> {
                    // The check is by UUID, so two names that resolve to the same account are
                    // rejected as well.
                    if (first.getUniqueId().equals(second.getUniqueId())) {
                        MessageUtil.sendError(sender, Lang.get("command.compare.same-player"));
                        return;
                    }
                    final String n1 = CommandUtils.playerName(first);
                    final String n2 = CommandUtils.playerName(second);
                    ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(first.getUniqueId()), firstData -> {
                        if (firstData == null) {
                            MessageUtil.sendError(sender, Lang.get("command.compare.no-data", "player", n1));
                            return;
                        }
                        // The second load starts only after the first returned data, so a player
                        // with no data stops the command before the second read.
                        ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(second.getUniqueId()), secondData -> {
                            if (secondData == null) {
                                MessageUtil.sendError(sender, Lang.get("command.compare.no-data", "player", n2));
                                return;
                            }
                            List<String> diffs = new ArrayList<>();
                            DiffUtils.collectDiffs("", firstData.toMap(), secondData.toMap(), diffs);
                            // Filtering happens after diffing, so the header count and pagination
                            // cover only the kept lines.
                            if (sectionPrefixes != null) {
                                diffs = filterBySection(diffs, sectionPrefixes);
                            }
                            if (diffs.isEmpty()) {
                                MessageUtil.sendInfo(sender, Lang.get("command.compare.identical", Map.of("a", n1, "b", n2)));
                                return;
                            }
                            int pageSize = ctx.tunables().defaultPageSize();
                            CommandUtils.PageSlice slice = CommandUtils.paginate(diffs.size(), requestedPage, pageSize);
                            MessageUtil.sendRaw(sender, Lang.get("command.compare.header",
                                    Map.of("a", n1, "b", n2, "count", diffs.size())));
                            for (int i = slice.from(); i < slice.to(); i++) {
                                MessageUtil.sendRaw(sender, diffs.get(i));
                            }
                            // Page links rebuild the command with the lower-cased section set, so
                            // every page keeps the same filter.
                            MessageUtil.sendRaw(sender, CommandUtils.paginationFooter(slice,
                                    p -> rebuildCommand(n1, n2, sectionPrefixes, p)));
                        }, "Failed to load second player: ");
                    }, "Failed to load first player: ");
                })
        );
    }

    /**
     * Parses {@code --section a,b,c} into a lower-cased set of key
     * prefixes. Returns {@code null} when no section filter was supplied —
     * the caller treats null as "no restriction".
     */
    private static Set<String> parseSectionPrefixes(String[] args) {
        String raw = CommandUtils.flagValue(args, "--section");
        // "all" and a missing flag both mean no filter. A value made only of commas or blanks also
        // returns null.
        if (raw == null || "all".equalsIgnoreCase(raw)) return null;
        Set<String> out = new LinkedHashSet<>();
        for (String token : raw.split(",")) {
            String t = token.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty()) out.add(t);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Keeps only diff lines whose path starts with one of the supplied
     * prefixes. A diff line begins with the (MiniMessage-coloured)
     * full dotted path, so we strip leading tags before matching.
     */
    private static List<String> filterBySection(List<String> diffs, Set<String> prefixes) {
        List<String> out = new ArrayList<>(diffs.size());
        for (String line : diffs) {
            String key = extractKeyToken(line);
            if (key == null) continue;
            String lower = key.toLowerCase(Locale.ROOT);
            for (String p : prefixes) {
                // This is a plain startsWith on the lower-cased token, so "bukkit" also keeps a
                // key like "bukkitx". Matching is not per dotted segment.
                if (lower.startsWith(p)) { out.add(line); break; }
            }
        }
        return out;
    }

    /**
     * Pulls the path-token from a MiniMessage diff line by skipping leading
     * tags and cutting at the first space or ':'. Plain string-walking —
     * no Adventure dependency since the strings are already serialised.
     */
    private static String extractKeyToken(String line) {
        int start = 0;
        // Skip any leading opening tags.
        while (start < line.length() && line.charAt(start) == '<') {
            int end = line.indexOf('>', start);
            // An unclosed '<' stops tag skipping, and the rest of the line is read as text.
            if (end < 0) break;
            start = end + 1;
        }
        // Now read up to the first space or ':'.
        int spaceIdx = line.indexOf(' ', start);
        int colonIdx = line.indexOf(':', start);
        int cut = spaceIdx < 0 ? colonIdx : (colonIdx < 0 ? spaceIdx : Math.min(spaceIdx, colonIdx));
        if (cut < 0) return line.substring(start);
        return line.substring(start, cut);
    }

    private static int parsePage(String[] args) {
        // Starts after the two player names. A "--" argument skips itself and its value. The first
        // integer wins and is raised to at least 1; without one the page is 1.
        for (int i = 3; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--")) { i++; continue; }
            try { return Math.max(1, Integer.parseInt(arg)); } catch (NumberFormatException ignored) {}
        }
        return 1;
    }

    /** Builds {@code /datasync compare <a> <b> [--section ...] <page>}. */
    private static String rebuildCommand(String firstName, String secondName,
                                         Set<String> sections, int page) {
        StringBuilder sb = new StringBuilder("/datasync compare ");
        sb.append(firstName).append(' ').append(secondName);
        if (sections != null) {
            sb.append(" --section ");
            boolean first = true;
            for (String s : sections) {
                if (!first) sb.append(',');
                sb.append(s);
                first = false;
            }
        }
        // The page goes last, where parsePage finds it as the first non-flag integer.
        sb.append(' ').append(page);
        return sb.toString();
    }
}
