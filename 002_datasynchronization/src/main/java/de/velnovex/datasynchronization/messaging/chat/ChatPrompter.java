package de.velnovex.datasynchronization.messaging.chat;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Collects a single chat message from a player.
 */
public interface ChatPrompter {

    /**
     * Prompts the player for a single chat message.
     *
     * @param player       who to prompt
     * @param timeoutTicks time before the prompt times out
     * @param onResponse   callback invoked with the typed message
     */
    void prompt(Player player, long timeoutTicks, Consumer<String> onResponse);

    /**
     * Cancels any pending prompt for the given player.
     */
    void cancel(Player player);

    /** Closes all active prompts. */
    void close();
}
