// Stand-in for the Paper server API.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plug-in message channels: outgoing ones a plug-in may send on, incoming ones it listens to. */
public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);

    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                                                                    PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    /** Delivers a message that arrived through the player's connection to the listeners of the channel. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
