// Stand-in for PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Resolves the parameters of one placeholder identifier. */
public abstract class PlaceholderHook {

    /** Passes an online player on to {@link #onPlaceholderRequest}; null if there is none. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
