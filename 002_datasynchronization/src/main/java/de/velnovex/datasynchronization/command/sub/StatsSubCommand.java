/*
 * Reports statistics over all stored player records: row count, total and average serialized size,
 * the largest size, cache entry count, and the five largest players. Each row from
 * streamAllPlayerData is measured as the length of the Gson JSON of data.toMap(). That size is
 * added to the atomic totals and offered to a min-heap capped at five entries. The heap's keys map
 * back to UUIDs through heapIds. After the stream's future completes, ctx.asyncThenMain renders
 * everything for the sender.
 */
package de.velnovex.datasynchronization.command.sub;

import com.google.gson.Gson;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class StatsSubCommand implements SubCommand {

    private final CommandContext ctx;

    public StatsSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "stats";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        MessageUtil.sendInfo(sender, Lang.get("command.stats.starting"));
        // Streams every player row through a byte-counter + biggest-N heap so we
        // never hold the full population in memory. Count, total, mean, max and
        // top-N are all independent of the provider's iteration order.
        AtomicLong totalRows = new AtomicLong();
        AtomicLong totalBytes = new AtomicLong();
        AtomicLong maxBytes = new AtomicLong();
        AtomicLong keySeq = new AtomicLong();
        // Heap entries are {bytes, key}; the key is a per-row sequence number
        // and maps back to the player's UUID.
        final int topN = 5;
        // Min-heap by size: the head is the smallest kept row, so evicting from the head leaves
        // the largest topN.
        PriorityQueue<long[]> topHeap = new PriorityQueue<>(
                (a, b) -> Long.compare(a[0], b[0]));
        // Only touched inside the topHeap lock while streaming, so it stays in step with the heap.
        Map<Long, UUID> heapIds = new HashMap<>();
        Gson gson = new Gson();
        CompletableFuture<Integer> future = ctx.storageManager().getStorageProvider()
                .streamAllPlayerData((uuid, data) -> {
                    // The size is the JSON string's character count, not an encoded byte count.
                    long size = gson.toJson(data.toMap()).length();
                    totalRows.incrementAndGet();
                    totalBytes.addAndGet(size);
                    if (size > maxBytes.get()) maxBytes.set(size);
                    synchronized (topHeap) {
                        // Each row gets its own sequence number, so equal sizes always get
                        // different keys.
                        long key = keySeq.incrementAndGet();
                        topHeap.offer(new long[]{size, key});
                        heapIds.put(key, uuid);
                        // Trace: holding sizes 10, 20, 30, 40, 50, offering 25 makes six entries,
                        // and poll removes 10.
                        while (topHeap.size() > topN) {
                            long[] evicted = topHeap.poll();
                            // Removing the evicted key keeps heapIds limited to the rows still in
                            // the heap.
                            if (evicted != null) heapIds.remove(evicted[1]);
                        }
                    }
                });
        ctx.asyncThenMain(sender, future, streamedCount -> {
            long rows = totalRows.get();
            if (rows == 0) {
                MessageUtil.sendInfo(sender, Lang.get("command.stats.no-data"));
                return;
            }
            // Integer division; for example, 1000 bytes over 3 rows reports 333.
            long avg = totalBytes.get() / rows;
            // Copy the heap into a list sorted by size, largest first.
            List<long[]> top = new ArrayList<>(topHeap);
            top.sort((a, b) -> Long.compare(b[0], a[0]));
            MessageUtil.sendRaw(sender, Lang.get("command.stats.header"));
            MessageUtil.sendRaw(sender, Lang.get("command.stats.rows", "count", rows));
            MessageUtil.sendRaw(sender, Lang.get("command.stats.total-size",
                    "size", CommandUtils.formatBytes(totalBytes.get())));
            MessageUtil.sendRaw(sender, Lang.get("command.stats.average",
                    "size", CommandUtils.formatBytes(avg)));
            MessageUtil.sendRaw(sender, Lang.get("command.stats.largest",
                    "size", CommandUtils.formatBytes(maxBytes.get())));
            MessageUtil.sendRaw(sender, Lang.get("command.stats.cache", "entries",
                    ctx.storageManager().getCacheSize()));
            if (!top.isEmpty()) {
                MessageUtil.sendRaw(sender, Lang.get("command.stats.top-header", "count", top.size()));
                int rank = 1;
                for (long[] e : top) {
                    UUID uuid = heapIds.get(e[1]);
                    String name = uuid != null
                            ? Bukkit.getOfflinePlayer(uuid).getName() : "?";
                    // Falls back to the first 8 characters of the UUID when no name is known.
                    if (name == null) name = uuid != null ? uuid.toString().substring(0, 8) : "?";
                    MessageUtil.sendRaw(sender, Lang.get("command.stats.top-entry", Map.of(
                            "rank", rank++,
                            "name", name,
                            "size", CommandUtils.formatBytes(e[0]))));
                }
            }
        }, "Stats collection failed: ");
    }
}
