package de.velnovex.datasynchronization.messaging.chat;

import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Abstraction over the platform's chat and UI calls. Paper implements
 * natively via Adventure {@link Component}.
 */
public interface Messenger {

    /** Sends the component to the given sender (console or player). */
    void send(CommandSender recipient, Component message);

    /**
     * Convenience: send a plain text message.
     */
    default void sendPlain(CommandSender recipient, String plain) {
        // Component.text keeps the string literal, so MiniMessage tags in it are shown as typed
        // rather than parsed.
        send(recipient, net.kyori.adventure.text.Component.text(plain));
    }

    /**
     * Kicks the player with the given component reason.
     */
    void kick(Player player, Component reason);

    /**
     * Displays a boss bar to the player.
     */
    void showBossBar(Player player, BossBar bar);

    /**
     * Hides a boss bar from the player.
     */
    void hideBossBar(Player player, BossBar bar);

    /**
     * Applies a component display name to the item.
     */
    void applyDisplayName(ItemMeta meta, Component name);

    /**
     * Applies the lore lines to the item.
     */
    void applyLore(ItemMeta meta, List<Component> lines);
}
