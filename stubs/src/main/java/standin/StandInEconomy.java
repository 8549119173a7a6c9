// Part of the stand-in server (stand-in for Vault).
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/** A plain in-memory economy: every player starts at 0; balances may go negative. */
public final class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS, null);
    }

    /** Sets a balance directly (the runner's {@code eco} line). */
    public void setBalance(UUID player, double balance) {
        balances.put(player, balance);
    }
}
