// Part of the stand-in server (stand-in for Vault and PlaceholderAPI).
package standin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-ins the stand-in server provides itself: "Vault", which registers the in-memory
 * economy as the {@link Economy} service, and "PlaceholderAPI", which holds the expansions.
 */
public final class BuiltInPlugin extends JavaPlugin {

    static final String VAULT_YML = "name: Vault\nversion: 1.7.3-standin\nmain: standin.BuiltInPlugin\n";
    static final String PLACEHOLDERAPI_YML = "name: PlaceholderAPI\nversion: 2.11.6-standin\nmain: standin.BuiltInPlugin\n";

    @Override
    public void onEnable() {
        if (getName().equals("Vault")) {
            StandInServer server = (StandInServer) getServer();
            server.getServicesManager().register(Economy.class, server.economy(), this, ServicePriority.Normal);
        }
    }
}
