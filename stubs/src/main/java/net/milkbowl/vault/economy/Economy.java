// Stand-in for Vault.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy, provided through the services manager. */
public interface Economy {

    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
