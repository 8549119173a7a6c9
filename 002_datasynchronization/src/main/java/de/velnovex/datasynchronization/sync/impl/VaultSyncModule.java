/*
 * Synchronizes a player's Vault economy balance. `capture` records the current balance under
 * "balance". `apply` moves the live balance to the stored value by depositing or withdrawing the
 * difference, skipping non-finite inputs. `isAvailable` looks up the economy provider and caches
 * it in a field. Capture, apply, status, the placeholder and the balance subcommand all read that
 * cached field and do nothing, or report unavailability, while it is null.
 */
package de.velnovex.datasynchronization.sync.impl;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.api.module.AutoRegisterModule;
import de.velnovex.datasynchronization.api.module.ModuleCommand;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

@AutoRegisterModule
public final class VaultSyncModule implements SyncModule {

    private static final Logger LOGGER = Logger.getLogger(VaultSyncModule.class.getName());

    /**
     * Set only by `isAvailable`, once Vault is enabled and an `Economy` service is registered. No
     * shown code clears it again.
     */
    private Economy economy;
    private boolean syncNegativeBalances = true;

    @Override
    public String getId() {
        return "vault";
    }

    @Override
    public String getPluginName() {
        return "Vault";
    }

    @Override
    public boolean isAvailable() {
        // The Vault plugin check runs on every call, so an existing cached provider still reports
        // unavailable if Vault is disabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return false;
        // The service lookup repeats on each call until a provider is found, then it is reused.
        if (economy == null) {
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp != null) {
                economy = rsp.getProvider();
            }
        }
        return economy != null;
    }

    @Override
    public Map<String, Object> capture(Player player) {
        Map<String, Object> data = new HashMap<>();
        // Each method copies the field into a local, so the null check and later use see the same
        // reference.
        Economy econ = economy;
        // Returns an empty map, with no "balance" key, when no economy is available. `apply` then
        // reads the NaN default and skips.
        if (econ == null) return data;
        data.put("balance", econ.getBalance(player));
        return data;
    }

    @Override
    public void apply(Player player, Map<String, Object> data) {
        Economy econ = economy;
        if (econ == null) return;

        // NaN is the default returned when the key is missing, so a missing balance fails the
        // finiteness check below.
        double targetBalance = MapUtil.getDouble(data, "balance", Double.NaN);
        if (!Double.isFinite(targetBalance)) return; // corrupted target - skip entirely
        // With negative sync off, a stored -50 is applied as 0.
        if (!syncNegativeBalances && targetBalance < 0) targetBalance = 0;

        double currentBalance = econ.getBalance(player);
        if (!Double.isFinite(currentBalance)) {
            LOGGER.warning("[Vault] Skipping sync for " + player.getName() + ": current balance is non-finite (" + currentBalance + ")");
            return; // can't compute a sane diff
        }

        // Example: target 150 and current 120 give diff 30, so 30 is deposited. Target 100 and
        // current 120 give diff -20, so 20 is withdrawn.
        double diff = targetBalance - currentBalance;
        // Two finite balances of huge opposite sign can subtract to infinity, so the difference is
        // checked as well. A zero diff means no transaction is made.
        if (!Double.isFinite(diff) || diff == 0) return;

        EconomyResponse response = diff > 0
                ? econ.depositPlayer(player, diff)
                : econ.withdrawPlayer(player, -diff);

        // A null response is not logged. Only a response that reports failure produces a warning.
        if (response != null && !response.transactionSuccess()) {
            LOGGER.warning("[Vault] " + (diff > 0 ? "depositPlayer" : "withdrawPlayer")
                    + " for " + player.getName() + " failed: " + response.errorMessage);
        }
    }

    @Override
    public List<StatusEntry> getStatusEntries() {
        Economy econ = economy;
        // Nothing is listed in the status view until a provider has been cached.
        if (econ == null) return Collections.emptyList();
        return List.of(
                StatusEntry.info(Lang.get("status.module.vault.economy-provider"), econ.getName()),
                StatusEntry.info(Lang.get("status.module.vault.sync-negative"),
                        syncNegativeBalances ? Lang.get("status.state.yes") : Lang.get("status.state.no"))
        );
    }

    @Override
    public List<ModuleCommand> getCommands() {
        return List.of(new BalanceLookupCommand());
    }

    @Override
    public Map<String, Object> getDefaultConfig() {
        return Map.of("sync-negative-balances", true);
    }

    @Override
    public void onConfigLoad(ConfigurationSection section) {
        if (section != null) {
            syncNegativeBalances = section.getBoolean("sync-negative-balances", true);
        }
    }

    @Override
    public Map<String, Function<Player, String>> getPlaceholders() {
        return Map.of("balance", player -> {
            Economy econ = this.economy;
            // Shows "N/A" without a provider. Otherwise the balance is formatted to two decimals
            // using the default locale.
            return econ == null ? "N/A" : String.format("%.2f", econ.getBalance(player));
        });
    }

    private final class BalanceLookupCommand implements ModuleCommand {

        @Override
        public String getName() {
            return "balance";
        }

        @Override
        public String getDescription() {
            return "Show a player's synced balance";
        }

        @Override
        public String getUsage() {
            return "<player>";
        }

        @Override
        public boolean execute(CommandSender sender, String[] args) {
            // Returns false when no player name is given; every other path returns true after
            // sending a message.
            if (args.length < 1) return false;
            // Only online players can be looked up; an offline name produces the "not online"
            // message.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                MessageUtil.sendRaw(sender, "<color:#ff3300>Player '" + args[0] + "' is not online.</color>");
                return true;
            }
            Economy econ = economy;
            if (econ == null) {
                MessageUtil.sendRaw(sender, "<color:#ff3300>Vault economy is not available.</color>");
                return true;
            }
            MessageUtil.sendRaw(sender, "<color:#00fb9a>" + target.getName() + "'s balance: <white>"
                    + String.format("%.2f", econ.getBalance(target)) + "</white></color>");
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String[] args) {
            // Suggestions are given only for the first argument: online player names whose
            // lowercase form starts with the typed text.
            if (args.length == 1) {
                List<String> names = new ArrayList<>();
                String lower = args[0].toLowerCase();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(lower)) {
                        names.add(p.getName());
                    }
                }
                return names;
            }
            return Collections.emptyList();
        }
    }
}
