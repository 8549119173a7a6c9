/*
 * Handles history: lists a player's stored snapshots page by page, or pins and unpins one by its
 * listed number. The listing first loads the pinned timestamps, then loads history up to the
 * configured per-player cap plus the pinned count. It renders the requested slice with one
 * clickable line per snapshot. Pin and unpin load a history window and the pinned set together,
 * map the number to a savedAt timestamp, and change storage only when the state differs. Both
 * paths hand a future to asyncThenMain, so messages and audit entries are sent from the callback
 * it runs.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync history <player> [page]} and optionally
 * {@code /datasync history <player> <pin|unpin> <#index>}.
 *
 * <p>Pages use the configured page size and the shared pagination renderer;
 * pinned entries render with {@code 📌}. Each entry shows a click-to-preview
 * jump link.</p>
 */
public final class HistorySubCommand implements SubCommand {

    /**
     * Timestamps are rendered in the server's default time zone (see the atZone call below).
     */
    private static final DateTimeFormatter HISTORY_DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final CommandContext ctx;

    public HistorySubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "history"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.history.usage"));
            return;
        }

        // Pin / unpin via /datasync history <player> pin <#idx> | unpin <#idx>
        // The index shown in the listing is just the ordinal; it is resolved to
        // the snapshot's savedAt timestamp by fetching history and indexing.
        if (args.length >= 4 && ("pin".equalsIgnoreCase(args[2]) || "unpin".equalsIgnoreCase(args[2]))) {
            // Any other third argument falls through to page parsing, so "pin" without an index is
            // parsed as a page number and rejected as invalid.
            boolean pin = "pin".equalsIgnoreCase(args[2]);
            handlePin(sender, args[1], args[3], pin);
            return;
        }

        int requestedPage = 1;
        if (args.length >= 3) {
            try {
                // Pages below 1, such as 0 or -5, are clamped to 1 instead of refused; pages that
                // are too large are left to CommandUtils.paginate.
                requestedPage = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException e) {
                MessageUtil.sendError(sender, Lang.get("command.history.invalid-page", "input", args[2]));
                return;
            }
        }
        final int pageNum = requestedPage;

        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            UUID targetUuid = target.getUniqueId();

            MessageUtil.sendInfo(sender, Lang.get("command.history.loading", "player", targetName));

            // Load the pinned timestamps, then every stored snapshot (the kept unpinned ones plus the
            // pinned ones), so that the header counts the whole history; deliver as a single result.
            CompletableFuture<HistoryPage> combined = ctx.storageManager().loadPinnedHistoryTimestamps(targetUuid)
                .thenCompose(pinned -> ctx.storageManager()
                    .loadHistory(targetUuid, ctx.configManager().getMaxHistoryPerPlayer() + pinned.size())
                    .thenApply(entries -> new HistoryPage(entries, pinned)));

            ctx.asyncThenMain(sender, combined,
                page -> {
                    List<Map.Entry<Long, PlayerData>> entries = page.entries();
                    Set<Long> pinned = page.pinned();
                    if (entries.isEmpty()) {
                        MessageUtil.sendError(sender, Lang.get("command.history.no-history",
                            "player", targetName));
                        return;
                    }

                    // slice.from() and slice.to() bound the loop below as a half-open range of
                    // indices into entries.
                    CommandUtils.PageSlice slice = CommandUtils.paginate(entries.size(), pageNum,
                        ctx.tunables().defaultPageSize());

                    MessageUtil.sendRaw(sender, Lang.get("command.history.header",
                        Map.of("player", targetName, "total", entries.size(),
                               "page", slice.pageNum(), "pages", slice.totalPages())));

                    // i is the position in the full list, so numbers keep counting across pages:
                    // with a page size of 10, page 2 shows #11 to #20.
                    for (int i = slice.from(); i < slice.to(); i++) {
                        Map.Entry<Long, PlayerData> entry = entries.get(i);
                        long savedAt = entry.getKey();
                        boolean isPinned = pinned.contains(savedAt);
                        String time = HISTORY_DATE_FORMAT.format(
                            Instant.ofEpochMilli(savedAt).atZone(ZoneId.systemDefault()).toLocalDateTime());
                        PlayerData data = entry.getValue();
                        // The preview link uses the same one-based ordinal i + 1 that this line
                        // displays.
                        String previewCmd = "/datasync restore " + targetName + " " + (i + 1) + " --preview";

                        int idx = i + 1;
                        String pinIcon = isPinned ? "<color:#ffc43b>📌</color> " : "";
                        String hover = isPinned
                            ? Lang.get("command.history.hover-pinned")
                            : Lang.get("command.history.hover-default", "index", idx);
                        Map<String, Object> entryPh = new HashMap<>();
                        entryPh.put("pin", pinIcon);
                        entryPh.put("preview-cmd", previewCmd);
                        entryPh.put("hover", hover);
                        entryPh.put("index", idx);
                        entryPh.put("time", time);
                        entryPh.put("level", data.getLevel());
                        // Health is rounded to a whole number for display; for example, 19.5 shows
                        // as 20.
                        entryPh.put("health", String.format("%.0f", data.getHealth()));
                        // A null game mode is shown as "?".
                        entryPh.put("gamemode", data.getGameMode() != null ? data.getGameMode() : "?");
                        MessageUtil.sendRaw(sender, Lang.get("command.history.entry", entryPh));
                    }

                    // Footer links rebuild this command for any page number p.
                    MessageUtil.sendRaw(sender,
                        CommandUtils.paginationFooter(slice,
                            p -> "/datasync history " + targetName + " " + p));
                    MessageUtil.sendRaw(sender, Lang.get("command.history.footer-hint",
                        "player", targetName));
                },
                "Failed to load history: "
            );
        });
    }

    /**
     * Maps a one-based listed number to a snapshot timestamp and sets its pinned flag. It reports
     * an out-of-range number, a successful change, or no change.
     */
    private void handlePin(CommandSender sender, String playerArg, String idxArg, boolean pin) {
        int idx;
        try {
            idx = Integer.parseInt(idxArg);
            // Numbers below 1 are thrown into the same catch as unparsable text, so "0", "-2" and
            // "abc" all get the invalid-snapshot message.
            if (idx < 1) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            MessageUtil.sendError(sender, Lang.get("command.history.invalid-snapshot", "input", idxArg));
            return;
        }

        ctx.withOfflinePlayer(sender, playerArg, target -> {
            String targetName = CommandUtils.playerName(target);
            UUID targetUuid = target.getUniqueId();
            // Fetch at least idx entries (or a full page) to find the savedAt timestamp at idx.
            int fetchLimit = Math.max(idx, ctx.tunables().defaultPageSize());
            // thenCombine runs the history load and the pinned-timestamp load side by side and
            // pairs their results in a HistoryPage. Example limits: #3 with a page size of 10
            // loads 10 entries, while #25 loads 25.
            CompletableFuture<PinResult> pinFuture = ctx.storageManager().loadHistory(targetUuid, fetchLimit)
                .thenCombine(ctx.storageManager().loadPinnedHistoryTimestamps(targetUuid), HistoryPage::new)
                .thenCompose(page -> {
                    List<Map.Entry<Long, PlayerData>> entries = page.entries();
                    // A number beyond the loaded entries yields indexValid false plus the entry
                    // count for the error message; storage is not touched.
                    if (idx > entries.size()) {
                        return CompletableFuture
                            .completedFuture(new PinResult(false, false, entries.size()));
                    }
                    // idx is one-based, so #1 maps to entries.get(0).
                    long savedAt = entries.get(idx - 1).getKey();
                    // A snapshot already in the wanted state is left alone and reported as no change.
                    if (page.pinned().contains(savedAt) == pin) {
                        return CompletableFuture.completedFuture(new PinResult(true, false, entries.size()));
                    }
                    // Boolean.TRUE.equals treats a null result from setHistoryPinned as not
                    // updated.
                    return ctx.storageManager().setHistoryPinned(targetUuid, savedAt, pin)
                        .thenApply(updated -> new PinResult(true, Boolean.TRUE.equals(updated), entries.size()));
                });

            ctx.asyncThenMain(sender, pinFuture, result -> {
                if (!result.indexValid()) {
                    MessageUtil.sendError(sender, Lang.get("command.history.snapshot-missing",
                        Map.of("index", idx, "player", targetName, "count", result.totalEntries())));
                    return;
                }
                // An audit entry is written only when storage reports a change; an
                // already-matching or unchanged snapshot gets the pin-no-change message instead.
                if (result.updated()) {
                    ctx.auditLog().record(targetUuid.toString(), targetName,
                        AuditEntry.Action.PIN,
                        sender instanceof Player ? sender.getName() : "console",
                        (pin ? "pin" : "unpin") + " #" + idx);
                    MessageUtil.sendInfo(sender, Lang.get(
                        pin ? "command.history.pinned" : "command.history.unpinned",
                        Map.of("index", idx, "player", targetName)));
                } else {
                    MessageUtil.sendError(sender, Lang.get("command.history.pin-no-change"));
                }
            }, "Failed to " + (pin ? "pin" : "unpin") + ": ");
        });
    }

    /** Carrier for the async snapshot/index check during pin/unpin. */
    private record PinResult(boolean indexValid, boolean updated, int totalEntries) {}

    /** Carrier for the combined history/pinned-timestamps async fetch. */
    private record HistoryPage(List<Map.Entry<Long, PlayerData>> entries, Set<Long> pinned) {}
}
