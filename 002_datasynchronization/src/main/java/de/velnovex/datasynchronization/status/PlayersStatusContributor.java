/*
 * Reports how many players are online and, through PlayerDataService, how many of them have sync
 * paused, as one INFO entry. Order 200 puts this section ahead of contributors with higher order
 * values.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@link StatusContributor} for the "Players" section: online player count and sync-paused
 * statistics.
 */
@Singleton
@SuppressWarnings("ClassCanBeRecord")
public final class PlayersStatusContributor implements StatusContributor {

    private final PlayerDataService playerDataService;

    @Inject
    public PlayersStatusContributor(PlayerDataService playerDataService) {
        this.playerDataService = playerDataService;
    }

    @Override
    public String getSectionName() {
        return Lang.get("status.section.players");
    }

    @Override
    public int getOrder() {
        return 200;
    }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        int online = Bukkit.getOnlinePlayers().size();

        // Count how many online players have sync paused.
        int paused = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (playerDataService.isSyncPaused(p.getUniqueId())) paused++;
        }

        // With 12 online and none paused the value is just "12". With 3 paused, the paused-suffix
        // translation filled with count 3 is appended directly after the number, and no separator
        // is added here.
        String value = online + (paused > 0
                ? Lang.get("status.players.paused-suffix", "count", paused) : "");

        // INFO makes the registry fall back to white unless the value's own markup sets a colour.
        return List.of(StatusEntry.info(Lang.get("status.players.online"), value));
    }
}
