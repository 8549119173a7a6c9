/*
 * Compares two stored history snapshots of one player. It validates the indices, resolves the
 * player, loads up to max(a, b) history entries off the main thread, flattens the two chosen
 * snapshots through toMap and diffs them with DiffUtils. The resulting lines can be narrowed by
 * --section prefixes and are paged with the configured page size. The page is the third numeric
 * argument, and each footer link rebuilds the same player, indices and sections, so paging repeats
 * the same comparison.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.command.DiffUtils;
import de.velnovex.datasynchronization.data.PlayerData;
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
 * {@code /datasync diff <player> <a> <b> [--section <prefix[,prefix…]>] [page]} —
 * diff between two history snapshots, compared via their map representations.
 *
 * <p>History is loaded asynchronously; the diff is computed, filtered and paginated
 * on the main thread.
 */
public final class DiffSubCommand implements SubCommand {

        private final CommandContext ctx;

        public DiffSubCommand(CommandContext ctx) {
                this.ctx = ctx;
        }

        @Override
        public String name() {
                return "diff";
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
                // Needs at least the subcommand, the player and two indices; --section and the
                // page are optional.
                if (args.length < 4) {
                        MessageUtil.sendError(sender, Lang.get("command.diff.usage"));
                        return;
                }
                int idx1, idx2;
                try {
                        idx1 = Integer.parseInt(args[2]);
                        idx2 = Integer.parseInt(args[3]);
                } catch (NumberFormatException e) {
                        MessageUtil.sendError(sender, Lang.get("command.diff.invalid-index"));
                        return;
                }
                // Indices are 1-based positions in the loaded history list, so 0 and negative
                // values are rejected before any lookup.
                if (idx1 < 1 || idx2 < 1) {
                        MessageUtil.sendError(sender, Lang.get("command.diff.index-too-low"));
                        return;
                }
                // A snapshot compared with itself can only produce no differences, so that case is
                // refused up front.
                if (idx1 == idx2) {
                        MessageUtil.sendError(sender, Lang.get("command.diff.same-index"));
                        return;
                }

                // Only as many entries as the higher index are loaded; for example, "3 7" loads up
                // to 7.
                int limit = Math.max(idx1, idx2);
                // Both values are parsed before the async work so the lambdas capture final
                // values; a null section set means no filtering.
                Set<String> sectionPrefixes = parseSectionPrefixes(args);
                final int pageNum = parsePage(args);

                ctx.withOfflinePlayer(sender, args[1], target -> {
                        String targetName = CommandUtils.playerName(target);
                        MessageUtil.sendInfo(sender, Lang.get("command.diff.starting", Map.of(
                                "a", idx1, "b", idx2, "player", targetName)));

                        ctx.asyncThenMain(sender,
                                ctx.storageManager().loadHistory(target.getUniqueId(), limit),
                                entries -> {
                                        // Fewer entries than the higher index means one of the
                                        // snapshots does not exist; the number of entries actually
                                        // found is reported.
                                        if (entries.size() < limit) {
                                                MessageUtil.sendError(sender,
                                                        Lang.get("command.diff.insufficient-history", Map.of(
                                                                "count", entries.size(), "player", targetName)));
                                                return;
                                        }
                                        // Index n maps to list position n - 1. The argument order
                                        // decides which snapshot is passed first to collectDiffs,
                                        // so "5 2" compares entry 5 against entry 2.
                                        PlayerData a = entries.get(idx1 - 1).getValue();
                                        PlayerData b = entries.get(idx2 - 1).getValue();
                                        Map<String, Object> mapA = a.toMap();
                                        Map<String, Object> mapB = b.toMap();
                                        List<String> diffs = new ArrayList<>();
                                        // The empty string is passed as the starting prefix, and
                                        // the rendered lines are appended to diffs.
                                        DiffUtils.collectDiffs("", mapA, mapB, diffs);

                                        // Filtering runs before the empty check, so a section
                                        // filter that removes every line reports the snapshots as
                                        // identical.
                                        if (sectionPrefixes != null) {
                                                diffs = filterBySection(diffs, sectionPrefixes);
                                        }

                                        if (diffs.isEmpty()) {
                                                MessageUtil.sendInfo(sender,
                                                        Lang.get("command.diff.identical", Map.of("a", idx1, "b", idx2)));
                                                return;
                                        }

                                        int pageSize = ctx.tunables().defaultPageSize();
                                        // paginate turns the total, the page number and the page
                                        // size into a from/to slice, and only lines in that
                                        // half-open range are sent.
                                        CommandUtils.PageSlice slice = CommandUtils.paginate(diffs.size(),
                                                pageNum, pageSize);
                                        MessageUtil.sendRaw(sender, Lang.get("command.diff.header", Map.of(
                                                "player", targetName, "a", idx1, "b", idx2, "count", diffs.size())));
                                        for (int i = slice.from(); i < slice.to(); i++) {
                                                MessageUtil.sendRaw(sender, diffs.get(i));
                                        }
                                        // The footer receives a function from page number to
                                        // command text, so every page link reuses rebuildCommand
                                        // with the same player, indices and sections.
                                        MessageUtil.sendRaw(sender, CommandUtils.paginationFooter(slice,
                                                p -> rebuildCommand(targetName, idx1, idx2, sectionPrefixes, p)));
                                },
                                "Failed to load history: ");
                });
        }

        /**
         * Returns null, meaning no filter, when --section is absent, equals "all" in any case, or
         * holds only blanks and commas. Tokens are trimmed and lower-cased into a LinkedHashSet,
         * so "Inventory, stats,inventory" becomes [inventory, stats] in that order.
         */
        private static Set<String> parseSectionPrefixes(String[] args) {
                String raw = CommandUtils.flagValue(args, "--section");
                if (raw == null || "all".equalsIgnoreCase(raw)) return null;
                Set<String> out = new LinkedHashSet<>();
                for (String token : raw.split(",")) {
                        String t = token.trim().toLowerCase(Locale.ROOT);
                        if (!t.isEmpty()) out.add(t);
                }
                return out.isEmpty() ? null : out;
        }

        /**
         * Keeps a line when its lower-cased key token starts with any of the prefixes. The break
         * adds each line at most once, and the original order is kept.
         */
        private static List<String> filterBySection(List<String> diffs, Set<String> prefixes) {
                List<String> out = new ArrayList<>(diffs.size());
                for (String line : diffs) {
                        String key = extractKeyToken(line);
                        if (key == null) continue;
                        String lower = key.toLowerCase(Locale.ROOT);
                        for (String p : prefixes) {
                                if (lower.startsWith(p)) {
                                        out.add(line);
                                        break;
                                }
                        }
                }
                return out;
        }

        /** Extracts the leading key token from a rendered diff line, skipping leading tags such as
         *  {@code <red>}. The token ends at the first space or colon, or at the end of the line. */
        private static String extractKeyToken(String line) {
                // Each leading <…> tag is skipped; an unclosed '<' stops the skipping and stays
                // part of the token.
                int start = 0;
                while (start < line.length() && line.charAt(start) == '<') {
                        int end = line.indexOf('>', start);
                        if (end < 0) break;
                        start = end + 1;
                }
                int spaceIdx = line.indexOf(' ', start);
                int colonIdx = line.indexOf(':', start);
                // The token is cut at whichever of space or colon comes first. For example,
                // "<red>health: 20" skips "<red>", finds the colon at 11 before the space at 12,
                // and returns "health".
                int cut = spaceIdx < 0 ? colonIdx : colonIdx < 0 ? spaceIdx : Math.min(spaceIdx, colonIdx);
                // With no separator, the rest of the line after the tags is the token.
                if (cut < 0) return line.substring(start);
                return line.substring(start, cut);
        }

        /** Finds the third numeric arg (the page after the two diff indices), skipping flags and their values. */
        private static int parsePage(String[] args) {
                /* args[1]=player, args[2]=idx1, args[3]=idx2, optional "--section X", optional page. */
                int seen = 0;
                // Scanning starts at args[2], so the two indices count as numbers one and two. For
                // example, [diff, P, 1, 3, --section, stats, 2] sees 1 and 3, skips --section and
                // stats, then returns 2.
                for (int i = 2; i < args.length; i++) {
                        String a = args[i];
                        if (a.startsWith("--")) {
                                // Every argument starting with "--" is assumed to take exactly one
                                // value, which is skipped along with it.
                                i++; /* skip the flag's value */
                                continue;
                        }
                        try {
                                int n = Integer.parseInt(a);
                                seen++;
                                // A page of 0 or below is clamped to 1; non-numeric arguments are
                                // passed over.
                                if (seen == 3) return Math.max(1, n);
                        } catch (NumberFormatException ignored) {}
                }
                // No third number means page 1.
                return 1;
        }

        /** Rebuilds a clickable {@code /datasync diff} invocation that replays this exact comparison. */
        private static String rebuildCommand(String player, int idx1, int idx2, Set<String> sections, int page) {
                // For example, player P, indices 1 and 3, sections [stats] and page 2 yield
                // "/datasync diff P 1 3 --section stats 2". The page always goes last, so
                // parsePage finds it as the third number.
                StringBuilder sb = new StringBuilder("/datasync diff ");
                sb.append(player).append(' ').append(idx1).append(' ').append(idx2);
                if (sections != null) {
                        sb.append(" --section ");
                        boolean first = true;
                        for (String s : sections) {
                                if (!first) sb.append(',');
                                sb.append(s);
                                first = false;
                        }
                }
                sb.append(' ').append(page);
                return sb.toString();
        }
}
