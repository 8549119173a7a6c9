/*
 * Lists paused players as a status section. It emits a warning header with the total count, then
 * up to five info rows labelled with a shortened UUID, then a single summary row for the rest. The
 * section is empty when nobody is paused, and rows follow the iteration order of the map returned
 * by PlayerDataService.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.data.PauseInfo;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * Lists paused players if any. Caps the display at {@link #MAX_LISTED}
 * entries and summarises the rest.
 *
 * <p><b>Read-only:</b> pulls the paused-player map from {@link PlayerDataService}.
 */
@Singleton
public final class PausedPlayersStatusContributor implements StatusContributor {

    private static final int MAX_LISTED = 5;
    private final PlayerDataService playerDataService;

    @Inject
    public PausedPlayersStatusContributor(PlayerDataService playerDataService) {
        this.playerDataService = playerDataService;
    }

    @Override public String getSectionName() { return Lang.get("status.section.paused-players"); }
    @Override public int getOrder() { return 50; }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        Map<UUID, PauseInfo> paused = playerDataService.getPausedPlayers();
        if (paused.isEmpty()) {
            return Collections.emptyList();
        }
        // The capacity covers the header plus the listed rows; the extra "more" row, when present,
        // simply grows the list.
        List<StatusEntry> out = new ArrayList<>(Math.min(paused.size(), MAX_LISTED) + 1);
        // The header entry with the total count is a warning whenever any
        // player is paused.
        out.add(StatusEntry.warning(Lang.get("status.paused-players.active-pauses"),
                String.valueOf(paused.size())));
        int shown = 0;
        for (Map.Entry<UUID, PauseInfo> e : paused.entrySet()) {
            // The post-increment lets five entries through (shown 0 to 4). With 7 paused players,
            // the sixth entry sees shown==5 and adds "more" with remaining 7-5=2. With exactly 5
            // players the loop ends without a summary row.
            if (shown++ >= MAX_LISTED) {
                out.add(StatusEntry.info("",
                        Lang.get("status.paused-players.more",
                                "remaining", paused.size() - MAX_LISTED)));
                break;
            }
            // These are the first 8 characters of the canonical UUID string, which is the first
            // hex group. It is only a label and need not be unique.
            String shortUuid = e.getKey().toString().substring(0, 8);
            // Map.of rejects null values, so a PauseInfo with a null pausedBy or reason throws
            // NullPointerException here.
            out.add(StatusEntry.info(shortUuid,
                    Lang.get("status.paused-players.entry", Map.of(
                            "who", e.getValue().pausedBy(),
                            "reason", e.getValue().reason()))));
        }
        return out;
    }
}
