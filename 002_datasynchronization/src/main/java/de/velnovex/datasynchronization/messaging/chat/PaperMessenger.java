/*
 * Implements Messenger by passing each call straight to the matching Paper Adventure method on the
 * player, sender or item meta.
 */
package de.velnovex.datasynchronization.messaging.chat;

import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paper-native {@link Messenger}: forwards directly to Bukkit and Adventure.
 */
public final class PaperMessenger implements Messenger {

    @Override
    public void send(CommandSender recipient, Component message) {
        recipient.sendMessage(message);
    }

    @Override
    public void kick(Player player, Component reason) {
        // Paper's component-based kick; the reason is shown on the player's disconnect screen.
        player.kick(reason);
    }

    @Override
    public void showBossBar(Player player, BossBar bar) {
        player.showBossBar(bar);
    }

    @Override
    public void hideBossBar(Player player, BossBar bar) {
        player.hideBossBar(bar);
    }

    @Override
    public void applyDisplayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    @Override
    public void applyLore(ItemMeta meta, List<Component> lines) {
        // Passing the list replaces any existing lore. The meta still has to be set back on the
        // item for the change to show.
        meta.lore(lines);
    }
}
