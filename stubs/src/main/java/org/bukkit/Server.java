// Stand-in for the Paper server API.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The server; {@link Bukkit} forwards to the one instance. */
public interface Server {

    /**
     * Declares only these methods, unlike Paper's Server, which has many more, so code that calls
     * any other server method will not compile against this stub.
     */
    String getName();

    String getVersion();

    Logger getLogger();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer[] getOfflinePlayers();

    World getWorld(String name);

    PluginCommand getPluginCommand(String name);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Iterator<Advancement> advancementIterator();

    Advancement getAdvancement(NamespacedKey key);

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(Entity entity);

    boolean isGlobalTickThread();
}
