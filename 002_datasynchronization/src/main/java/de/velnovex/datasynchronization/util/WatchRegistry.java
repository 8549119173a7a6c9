package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.api.event.PlayerDataLoadedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSavedEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataSyncFailedEvent;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lightweight in-memory watch subscriptions.
 *
 * <p>A subscriber (any {@link CommandSender} — console or player) registers target
 * UUIDs plus their names. Whenever a {@link PlayerDataSavedEvent}/{@link PlayerDataLoadedEvent}/{@link PlayerDataSyncFailedEvent}
 * fires, the registry forwards a brief, colored status line to all subscribers of that
 * UUID and publishes the event to the cluster. Subscriptions are cleaned up on player quit
 * or when the subscriber is no longer reachable.
 */
@Singleton
public final class WatchRegistry implements Listener {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** senderKey(UUID or "console") -> watched UUIDs with their names */
    private final ConcurrentHashMap<String, Map<UUID, String>> subs = new ConcurrentHashMap<>();
    /** senderKey -> CommandSender to notify */
    private final ConcurrentHashMap<String, CommandSender> senders = new ConcurrentHashMap<>();

    private final Messenger messenger;
    private final WatchClusterSync clusterSync;

    @Inject
    public WatchRegistry(Messenger messenger, WatchClusterSync clusterSync) {
        this.messenger = messenger;
        this.clusterSync = clusterSync;
    }

    /** Toggles {@code target} in {@code sender}'s subscriptions; returns the new state (true = watching). */
    public boolean toggle(CommandSender sender, UUID target, String targetName) {
        String key = senderKey(sender);
        // Every toggle re-stores the sender, replacing any earlier object under the same key.
        senders.put(key, sender);
        Map<UUID, String> map = subs.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        // When the last target is removed, subs and senders drop the key together. This keeps both
        // maps in step and lets notify's isEmpty shortcut work.
        if (map.containsKey(target)) {
            map.remove(target);
            if (map.isEmpty()) {
                subs.remove(key);
                senders.remove(key);
            }
            return false;
        }
        // ConcurrentHashMap rejects null values, so targetName must be non-null here.
        map.put(target, targetName);
        return true;
    }

    /** Remove a subscriber from the registry. */
    public void unsubscribeAll(CommandSender sender) {
        String key = senderKey(sender);
        subs.remove(key);
        senders.remove(key);
    }

    /** Returns the player names currently watched by {@code sender} (for chat feedback). */
    public Set<String> subscriptions(CommandSender sender) {
        Map<UUID, String> map = subs.get(senderKey(sender));
        // Returns a copy, so later toggles do not change a set already handed out.
        return map == null ? Collections.emptySet() : new CopyOnWriteArraySet<>(map.values());
    }

    /**
     * MONITOR priority with ignoreCancelled=false runs after all other listeners and also for
     * cancelled events.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onLoad(PlayerDataLoadedEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        String tag = "<color:#00fb9a>LOADED</color>";
        String detail = "cause=" + e.getCause().name();
        // Local subscribers get the line without an "@server" suffix. Peers receive it via publish
        // and skip it when it comes back under this server's id.
        notify(uuid, tag, e.getPlayer().getName(), detail, null);
        clusterSync.publish(uuid, tag, e.getPlayer().getName(), detail);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onSaved(PlayerDataSavedEvent e) {
        UUID uuid = e.getPlayerUuid();
        // We don't have the player name in this event; the watched name is used instead.
        String tag = "<color:#00fb9a>SAVED</color>";
        String detail = "cause=" + e.getCause().name();
        // The event carries no name, so null is sent. Receivers show the name they stored when
        // toggling, or a UUID prefix.
        notify(uuid, tag, null, detail, null);
        clusterSync.publish(uuid, tag, null, detail);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onFailed(PlayerDataSyncFailedEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        String tag = "<color:#ff3300>FAILED</color>";
        String detail = "cause=" + e.getFailCause().name();
        notify(uuid, tag, e.getPlayer().getName(), detail, null);
        clusterSync.publish(uuid, tag, e.getPlayer().getName(), detail);
    }

    /**
     * Externally callable hook used to forward an event that originated on another
     * server. The {@code fromServer} hint is appended so operators can spot cluster
     * traffic at a glance.
     */
    public void notifyRemote(UUID uuid, String tag, String playerNameHint, String detail, String fromServer) {
        notify(uuid, tag, playerNameHint, detail, fromServer);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onQuit(PlayerQuitEvent e) {
        // The key matches senderKey for players. The shared "console" subscription is never
        // removed by a quit.
        String key = e.getPlayer().getUniqueId().toString();
        subs.remove(key);
        senders.remove(key);
    }

    private void notify(UUID uuid, String tag, String nameHint, String detail, String fromServer) {
        // Fast exit when nobody watches anything.
        if (subs.isEmpty()) return;
        String ts = LocalTime.now().format(TIME_FMT);
        String from = fromServer == null ? "" : " <gray>@" + fromServer + "</gray>";
        // The ConcurrentHashMap iterator tolerates the removals made inside this loop.
        for (Map.Entry<String, Map<UUID, String>> entry : subs.entrySet()) {
            Map<UUID, String> watched = entry.getValue();
            if (!watched.containsKey(uuid)) continue;
            CommandSender s = senders.get(entry.getKey());
            // Unreachable subscribers are pruned lazily, the first time an event for one of their
            // targets arrives.
            if (s == null || !isReachable(s)) {
                subs.remove(entry.getKey());
                senders.remove(entry.getKey());
                continue;
            }
            String name = watched.get(uuid);
            // The fallback chain is stored name, then hint, then the first 8 UUID characters. For
            // example, "1234abcd-..." shows as "1234abcd".
            if (name == null) name = nameHint != null ? nameHint : uuid.toString().substring(0, 8);
            Component line = MINI.deserialize(
                "<gray>[" + ts + "] [watch]</gray> " + tag +
                " <color:#00fb9a>" + name + "</color> <gray>" + detail + "</gray>" + from
            );
            messenger.send(s, line);
        }
    }

    private static boolean isReachable(CommandSender s) {
        if (s instanceof Player p) return p.isOnline();
        // Console and other non-player senders are never pruned by notify.
        return true; // non-player senders are always reachable
    }

    private static String senderKey(CommandSender s) {
        // All non-player senders share the key "console". They share one subscription set, and
        // only the last one stored is notified.
        return (s instanceof Player p) ? p.getUniqueId().toString() : "console";
    }

    /** Formats the watch banner for {@code playerName}. */
    public static Component formatWelcome(String playerName) {
        return Component.text(
            Lang.get("view.watch.banner", "player", playerName),
            NamedTextColor.GREEN
        );
    }
}
