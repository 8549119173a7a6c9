// Stand-in for the Paper server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

import standin.StandInPluginManager;

/**
 * Base class of a plug-in's main class. Only the server creates instances: the constructor takes
 * the descriptor, data folder and resources that the plugin manager prepared for it.
 */
public abstract class JavaPlugin implements Plugin {

    private final StandInPluginManager.PluginInit init;
    private final File configFile;
    private final PluginLogger logger;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        init = StandInPluginManager.takePendingInit();
        if (init == null) {
            throw new IllegalStateException("JavaPlugin requires the server's plugin manager to create it");
        }
        configFile = new File(init.dataFolder(), "config.yml");
        logger = new PluginLogger(this);
    }

    @Override
    public final String getName() {
        return init.description().getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return init.description();
    }

    public final PluginMeta getPluginMeta() {
        return init.description();
    }

    /** @return plugins/&lt;name&gt; of the server directory (not created by the server) */
    public final File getDataFolder() {
        return init.dataFolder();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public final boolean isEnabled() {
        return init.enabled().get();
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** @return the command of this plug-in with that name or alias, as declared in plugin.yml, or null */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = getServer().getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** @return a file bundled in the plug-in's jar, or null */
    public InputStream getResource(String filename) {
        URL url = init.resources().apply(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** @return config.yml of the data folder, with the bundled config.yml as defaults */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.warning("Could not read the bundled config.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Copies the bundled config.yml into the data folder unless a config.yml exists there.
     *
     * @throws IllegalArgumentException if the jar has no config.yml
     */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + getName());
            }
            Files.createDirectories(init.dataFolder().toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml to " + configFile + ": " + e.getMessage());
        }
    }
}
