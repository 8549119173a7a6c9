/*
 * Relays UUID sync updates between servers through the proxy's plugin-message channel. init
 * registers the proxy channel in both directions. publishUpdate then encodes a Forward request and
 * sends it through an online player. The forwarded copy arrives at onPluginMessageReceived, which
 * decodes the UUID and passes it to every registered handler. Handlers live in a copy-on-write
 * list, so adding or removing one during dispatch is allowed. shutdown unregisters both
 * directions.
 */
package de.velnovex.datasynchronization.messaging.impl;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Plugin-message (BungeeCord "Forward") messaging. Requires a {@link Player} online to
 * act as the message carrier.
 */
public final class PluginMessageMessagingService implements MessagingService, PluginMessageListener {

    /**
     * Sub-channel of the forwarded sync updates.
     */
    private static final String CHANNEL = "datasync:sync";
    /**
     * Proxy channel that takes the "Forward" request and delivers forwarded messages, prefixed
     * with their sub-channel.
     */
    private static final String PROXY_CHANNEL = "BungeeCord";

    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Dispatch iterates a snapshot of this list, and the Runnable from addUpdateHandler removes
     * the same instance again.
     */
    private final CopyOnWriteArrayList<Consumer<UUID>> handlers = new CopyOnWriteArrayList<>();

    public PluginMessageMessagingService(JavaPlugin plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    @Override
    public void init() {
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, PROXY_CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, PROXY_CHANNEL, this);
        logger.fine("Plugin messaging service initialized (channel: " + CHANNEL + ").");
    }

    @Override
    public void shutdown() {
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, PROXY_CHANNEL);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, PROXY_CHANNEL, this);
    }

    @Override
    public void publishUpdate(UUID uuid) {
        // A plugin message needs a player connection to travel on, and any online player serves.
        // With nobody online, the update is dropped with a warning rather than queued.
        Player sender = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (sender == null) {
            logger.warning("Cannot publish sync update for " + uuid + ": no players online to relay plugin message.");
            return;
        }

        byte[] payload;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF("Forward");
            out.writeUTF("ALL");
            out.writeUTF(CHANNEL);
            // The short length followed by the raw bytes is the layout readUTF reads back on the
            // receiving side. A UUID string is 36 ASCII characters, so the prefix is 36.
            byte[] uuidBytes = uuid.toString().getBytes();
            out.writeShort(uuidBytes.length);
            out.write(uuidBytes);
            payload = baos.toByteArray();
        } catch (IOException e) {
            logger.warning("Failed to encode messaging update for plugin channel: " + e.getMessage());
            return;
        }

        // The send runs through the scheduler for this player's entity. The player is checked
        // again because they may have left before the task runs.
        FoliaScheduler.runOnEntity(sender, () -> {
            if (!sender.isOnline()) {
                return;
            }
            sender.sendPluginMessage(plugin, PROXY_CHANNEL, payload);
        });
    }

    /**
     * Called by Bukkit when this server receives a plugin message on our channel.
     */
    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, @NotNull byte[] data) {
        if (!PROXY_CHANNEL.equals(channel)) {
            return;
        }
        // With no handlers there is nobody to notify, so decoding is skipped entirely.
        if (handlers.isEmpty()) {
            return;
        }

        UUID uuid;
        try {
            // The proxy delivers the sub-channel, then the length-prefixed UUID string; other
            // sub-channels are ignored, and any read or parse failure discards the whole message.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (!CHANNEL.equals(in.readUTF())) {
                return;
            }
            uuid = UUID.fromString(in.readUTF());
        } catch (Exception e) {
            logger.warning("Discarded malformed plugin-message sync update: " + e.getMessage());
            return;
        }
        // Each handler is isolated: one that throws is logged, and the rest still receive the
        // UUID.
        for (Consumer<UUID> h : handlers) {
            try {
                h.accept(uuid);
            } catch (Exception hx) {
                logger.warning("Sync update handler failed: " + hx.getMessage());
            }
        }
    }

    @Override
    public Runnable addUpdateHandler(Consumer<UUID> handler) {
        handlers.add(handler);
        return () -> handlers.remove(handler);
    }

    @Override
    public boolean isHealthy() {
        // Reports healthy only while the plugin is enabled and init's outgoing registration is in
        // place, so it reads false before init and after shutdown.
        return plugin.isEnabled() && Bukkit.getMessenger().isOutgoingChannelRegistered(plugin, PROXY_CHANNEL);
    }
}
