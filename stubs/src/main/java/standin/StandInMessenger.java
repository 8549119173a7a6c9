// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/**
 * Plug-in message channels. Messages sent through a player are recorded by the player (there is
 * no proxy behind the stand-in); incoming ones are handed to the listeners of the channel by
 * {@link #dispatchIncomingMessage}.
 */
final class StandInMessenger implements Messenger {

    private final Set<String> outgoing = new HashSet<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    private static String key(Plugin plugin, String channel) {
        return plugin.getName() + "\u0000" + channel;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        synchronized (outgoing) {
            outgoing.add(key(plugin, channel));
        }
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        synchronized (outgoing) {
            outgoing.remove(key(plugin, channel));
        }
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        synchronized (outgoing) {
            return outgoing.contains(key(plugin, channel));
        }
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                                                                           PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : incoming) {
            if (!registration.getChannel().equals(channel)) {
                continue;
            }
            try {
                registration.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Could not pass incoming plugin message to "
                        + registration.getPlugin().getName(), e);
            }
        }
    }

    void unregisterAll(Plugin plugin) {
        synchronized (outgoing) {
            outgoing.removeIf(k -> k.startsWith(plugin.getName() + "\u0000"));
        }
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }
}
