package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync audit [<player>] [--action a,b] [--since <age>] [--until <age>] [--by <name>]
 * [--contains <text>] [--server <name>] [--limit <n>] [--export <file>] [page]}
 *
 * <p>Filters the in-memory audit log (which also holds entries received from other servers),
 * newest first. {@code --since}/{@code --until} take an age such as {@code 30m} or {@code 1d};
 * {@code --limit} sets the page size. {@code --export} writes every match as JSON to
 * {@code <file>.json} in the data folder instead of listing them.
 */
public final class AuditSubCommand implements SubCommand {

    /** Same format as the search command: no year, server default zone. */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss");

    private final CommandContext ctx;

    public AuditSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "audit"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Set<AuditEntry.Action> actions = parseActions(sender, args);
        if (actions == null) return; // error message already sent
        long now = System.currentTimeMillis();
        long since = parseAge(sender, args, "--since");
        long until = parseAge(sender, args, "--until");
        if (since == -2 || until == -2) return;
        // An age of N means "at or after / at or before now - N"; absent bounds are open.
        long from = since < 0 ? Long.MIN_VALUE : now - since;
        long to = until < 0 ? Long.MAX_VALUE : now - until;
        String by = CommandUtils.flagValue(args, "--by");
        String containsRaw = CommandUtils.flagValue(args, "--contains");
        String contains = containsRaw == null ? null : lower(containsRaw);
        String server = CommandUtils.flagValue(args, "--server");
        int limit = parseLimit(sender, args);
        if (limit == -2) return;
        String exportRaw = CommandUtils.flagValue(args, "--export");
        String exportFile = exportRaw == null ? null : CommandUtils.sanitizeFileName(exportRaw);
        if (exportRaw != null && exportFile == null) {
            MessageUtil.sendError(sender, Lang.get("command.export.invalid-file"));
            return;
        }

        // Positional tokens are the optional player and page; every flag takes one value.
        List<String> positional = positionals(args);
        int page = 1;
        String playerArg = null;
        for (String token : positional) {
            Integer n = parseIntOrNull(token);
            if (n != null) page = Math.max(1, n);
            else if (playerArg == null) playerArg = token;
        }
        final int pageNum = page;

        if (playerArg == null) {
            List<AuditEntry> matches = filter(ctx.auditLog().queryAll(Integer.MAX_VALUE),
                    actions, from, to, by, contains, server);
            show(sender, args, null, matches, limit, pageNum, exportFile);
            return;
        }
        ctx.withOfflinePlayer(sender, playerArg, target -> {
            List<AuditEntry> matches = filter(
                    ctx.auditLog().query(target.getUniqueId().toString(), Integer.MAX_VALUE),
                    actions, from, to, by, contains, server);
            show(sender, args, CommandUtils.playerName(target), matches, limit, pageNum, exportFile);
        });
    }

    private static List<AuditEntry> filter(List<AuditEntry> entries, Set<AuditEntry.Action> actions,
                                           long from, long to, String by, String contains, String server) {
        List<AuditEntry> out = new ArrayList<>();
        for (AuditEntry e : entries) {
            if (!actions.isEmpty() && !actions.contains(e.getAction())) continue;
            if (e.getTimestamp() < from || e.getTimestamp() > to) continue;
            // "--by system" also matches qualified performers such as "system:auto-resume".
            if (by != null && !by.equalsIgnoreCase(e.getPerformedBy())
                    && !lower(e.getPerformedBy()).startsWith(lower(by) + ":")) continue;
            if (server != null && !server.equalsIgnoreCase(e.getServer())) continue;
            if (contains != null && !lower(e.getPlayerName()).contains(contains)
                    && !lower(e.getPlayerUuid()).contains(contains)
                    && !lower(e.getDetails()).contains(contains)) continue;
            out.add(e);
        }
        // Entries from other servers arrive late, so order by their own timestamps (stable).
        out.sort(Comparator.comparingLong(AuditEntry::getTimestamp).reversed());
        return out;
    }

    private void show(CommandSender sender, String[] args, String playerName, List<AuditEntry> matches,
                      int limit, int pageNum, String exportFile) {
        if (exportFile != null) {
            export(sender, matches, exportFile);
            return;
        }
        if (matches.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.audit.no-entries"));
            return;
        }
        int pageSize = limit > 0 ? limit : ctx.tunables().defaultPageSize();
        CommandUtils.PageSlice slice = CommandUtils.paginate(matches.size(), pageNum, pageSize);
        Map<String, Object> headerPh = new LinkedHashMap<>();
        headerPh.put("count", matches.size());
        headerPh.put("page", slice.pageNum());
        headerPh.put("pages", slice.totalPages());
        if (playerName != null) headerPh.put("player", playerName);
        MessageUtil.sendRaw(sender, Lang.get(playerName != null ? "command.audit.header-player"
                : "command.audit.header", headerPh));
        for (int i = slice.from(); i < slice.to(); i++) {
            AuditEntry e = matches.get(i);
            MessageUtil.sendRaw(sender, Lang.get("command.audit.entry", Map.of(
                    "when", formatTime(e.getTimestamp()),
                    "action", e.getAction().name(),
                    "name", CommandUtils.safeMini(e.getPlayerName() != null ? e.getPlayerName() : e.getPlayerUuid()),
                    "by", CommandUtils.safeMini(e.getPerformedBy()),
                    "server", CommandUtils.safeMini(e.getServer()),
                    "details", CommandUtils.safeMini(e.getDetails()))));
        }
        MessageUtil.sendRaw(sender, CommandUtils.paginationFooter(slice, p -> rebuildCommand(args, p)));
    }

    private void export(CommandSender sender, List<AuditEntry> matches, String fileName) {
        List<Map<String, Object>> rows = new ArrayList<>(matches.size());
        for (AuditEntry e : matches) {
            // Same field names as the audits section of a full export.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timestamp", e.getTimestamp());
            m.put("playerUuid", e.getPlayerUuid());
            if (e.getPlayerName() != null) m.put("playerName", e.getPlayerName());
            m.put("action", e.getAction().name());
            m.put("server", e.getServer());
            m.put("performedBy", e.getPerformedBy());
            if (e.getDetails() != null) m.put("details", e.getDetails());
            rows.add(m);
        }
        exportRows(ctx, sender, rows, fileName, "audit", "command.audit.exported", "Audit export failed: ");
    }

    /**
     * Writes the rows as a JSON array to {@code fileName} in the data folder on the storage
     * executor, then records the export (details led by {@code source}) and reports with
     * {@code exportedKey} on the sender's thread. Shared with {@link ErrorsSubCommand}.
     */
    static void exportRows(CommandContext ctx, CommandSender sender, List<Map<String, Object>> rows,
                           String fileName, String source, String exportedKey, String errorPrefix) {
        File file = new File(ctx.plugin().getDataFolder(), fileName);
        CompletableFuture<Integer> write = CompletableFuture.supplyAsync(() -> {
            try {
                Files.writeString(file.toPath(), JsonCodec.prettyGson().toJson(rows));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return rows.size();
        }, ctx.storageManager().getExecutor());
        ctx.asyncThenMain(sender, write, count -> {
            ctx.auditLog().record("*", "*", AuditEntry.Action.EXPORT,
                    sender instanceof Player ? sender.getName() : "console",
                    source + " file=" + fileName + " count=" + count);
            MessageUtil.sendSuccess(sender, Lang.get(exportedKey, Map.of("count", count, "file", fileName)));
        }, errorPrefix);
    }

    /** A timestamp in the list format shared with {@link ErrorsSubCommand}. */
    static String formatTime(long millis) {
        return TIME_FMT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime());
    }

    /**
     * Returns the requested actions (empty = all), or null after sending an error for an unknown
     * name. Names are the lower-cased {@link AuditEntry.Action} constants.
     */
    private static Set<AuditEntry.Action> parseActions(CommandSender sender, String[] args) {
        Set<AuditEntry.Action> out = EnumSet.noneOf(AuditEntry.Action.class);
        String raw = CommandUtils.flagValue(args, "--action");
        if (raw == null) return out;
        for (String token : CommandUtils.parseTypeList(raw)) {
            try {
                out.add(AuditEntry.Action.valueOf(token.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                MessageUtil.sendError(sender, Lang.get("command.audit.unknown-action", Map.of("input", token,
                        "valid", String.join(", ", Arrays.stream(AuditEntry.Action.values())
                                .map(a -> a.name().toLowerCase(Locale.ROOT)).toList()))));
                return null;
            }
        }
        return out;
    }

    /** Returns the age in milliseconds, -1 when the flag is absent, or -2 after an error has been sent. */
    private static long parseAge(CommandSender sender, String[] args, String flag) {
        String raw = CommandUtils.flagValue(args, flag);
        if (raw == null) return -1;
        long ms = CommandUtils.parseDurationMs(raw);
        if (ms >= 0) return ms;
        MessageUtil.sendError(sender, Lang.get("command.audit.invalid-age", Map.of("flag", flag, "input", raw)));
        return -2;
    }

    /** Returns the page size (at least 1), -1 when --limit is absent, or -2 after an error has been sent. */
    private static int parseLimit(CommandSender sender, String[] args) {
        String raw = CommandUtils.flagValue(args, "--limit");
        if (raw == null) return -1;
        Integer n = parseIntOrNull(raw);
        if (n != null && n >= 1) return n;
        MessageUtil.sendError(sender, Lang.get("command.audit.invalid-limit", "input", raw));
        return -2;
    }

    /** Non-flag tokens after the subcommand name; each "--flag" skips itself and its value. */
    private static List<String> positionals(String[] args) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) { i++; continue; }
            out.add(args[i]);
        }
        return out;
    }

    /**
     * Rebuilds this query for another page: the original positional player (if any) and flags,
     * minus --export, with the page last.
     */
    private static String rebuildCommand(String[] args, int page) {
        StringBuilder sb = new StringBuilder("/datasync audit");
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                if (i + 1 < args.length && !"--export".equalsIgnoreCase(args[i])) {
                    sb.append(' ').append(args[i]).append(' ').append(args[i + 1]);
                }
                i++;
            } else if (parseIntOrNull(args[i]) == null) {
                sb.append(' ').append(args[i]);
            }
        }
        return sb.append(' ').append(page).toString();
    }

    private static Integer parseIntOrNull(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return null; }
    }

    /** Lower-cases with Locale.ROOT; null becomes "" so it never matches a non-empty query. */
    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
