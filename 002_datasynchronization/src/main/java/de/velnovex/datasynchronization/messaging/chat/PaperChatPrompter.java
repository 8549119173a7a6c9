package de.velnovex.datasynchronization.messaging.chat;

import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.scheduler.TaskWrapper;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper-native {@link ChatPrompter}: takes the player's next chat line out of
 * {@link AsyncChatEvent} and hands it to the prompt's callback instead of the chat.
 *
 * <p>Each player has at most one pending prompt; a new prompt replaces the old
 * one. A prompt ends when the player answers, when it times out (silently), on
 * {@link #cancel(Player)} or on {@link #close()}. The callback runs once, on the
 * player's own thread.
 */
public final class PaperChatPrompter implements ChatPrompter, Listener {

    private final JavaPlugin plugin;
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /** A pending prompt and its timeout task. */
    private static final class Pending {
        final Consumer<String> onResponse;
        volatile TaskWrapper timeout;

        Pending(Consumer<String> onResponse) {
            this.onResponse = onResponse;
        }

        void cancelTimeout() {
            TaskWrapper t = timeout;
            if (t != null) t.cancel();
        }
    }

    public PaperChatPrompter(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void prompt(Player player, long timeoutTicks, Consumer<String> onResponse) {
        if (closed) return;
        UUID uuid = player.getUniqueId();
        Pending p = new Pending(onResponse);
        Pending previous = pending.put(uuid, p);
        if (previous != null) previous.cancelTimeout();
        // remove(key, value) only drops this prompt, never a newer one that replaced it.
        p.timeout = FoliaScheduler.runGlobalLater(() -> pending.remove(uuid, p), Math.max(1L, timeoutTicks));
    }

    @Override
    public void cancel(Player player) {
        Pending p = pending.remove(player.getUniqueId());
        if (p != null) p.cancelTimeout();
    }

    @Override
    public void close() {
        closed = true;
        for (Pending p : pending.values()) p.cancelTimeout();
        pending.clear();
        HandlerList.unregisterAll(this);
    }

    /** Runs first, so other chat listeners see the answer as a cancelled message. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // remove() claims the prompt, so a second chat line cannot complete it again.
        Pending p = pending.remove(player.getUniqueId());
        if (p == null) return;
        event.setCancelled(true);
        p.cancelTimeout();
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        // The chat event is asynchronous; the callback touches player state, so it runs on the
        // player's thread.
        FoliaScheduler.runOnEntity(player, () -> {
            if (!player.isOnline()) return;
            try {
                p.onResponse.accept(text);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Chat prompt callback failed for " + player.getName(), e);
            }
        });
    }
}
