// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in loaded by the server. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
