// Stand-in for the Paper server API.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plug-in messages on the channels it is registered for. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
