// Stand-in for the Paper server API.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Something a plug-in message can be sent through (a player's connection). */
public interface PluginMessageRecipient {

    /** Sends the message on a channel the plug-in registered as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
