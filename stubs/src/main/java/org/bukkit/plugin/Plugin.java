// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

/** A plug-in loaded by the server. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
