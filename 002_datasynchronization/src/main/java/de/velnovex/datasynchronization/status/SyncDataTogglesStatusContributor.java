/*
 * Shows which player data categories the sync settings enable, as one line of short tags coloured
 * one way when enabled and another when disabled. A second line is added when inventory sync is
 * skipped in creative mode. Order 400 places it after the sync modules section.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.config.SyncSettings;
import de.velnovex.datasynchronization.translation.Lang;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * {@link StatusContributor} for sync data toggles.
 */
@Singleton
@SuppressWarnings("ClassCanBeRecord")
public final class SyncDataTogglesStatusContributor implements StatusContributor {

    private final ConfigManager configManager;

    @Inject
    public SyncDataTogglesStatusContributor(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String getSectionName() {
        return Lang.get("status.section.sync-data-toggles");
    }

    @Override
    public int getOrder() {
        return 400;
    }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        SyncSettings s = configManager.getSyncSettings();
        // Tags are appended in a fixed order, using fixed abbreviations that do not pass through
        // the translation lookup.
        StringBuilder l = new StringBuilder();
        toggleAppend(l, "inv", s.isInventory());
        toggleAppend(l, "armor", s.isArmor());
        toggleAppend(l, "offhand", s.isOffHand());
        toggleAppend(l, "echest", s.isEnderChest());
        toggleAppend(l, "gm", s.isGamemode());
        toggleAppend(l, "xp", s.isExperience());
        toggleAppend(l, "hp", s.isHealth());
        toggleAppend(l, "food", s.isFood());
        toggleAppend(l, "air", s.isAir());
        toggleAppend(l, "fx", s.isPotionEffects());
        toggleAppend(l, "loc", s.isLocation());
        toggleAppend(l, "bed", s.isBedSpawn());

        List<StatusEntry> entries = new ArrayList<>();
        // The empty label makes the registry render this line indented and unlabelled.
        entries.add(StatusEntry.info("", l.toString()));

        // Added only when the creative-skip flag is set, so the section has one or two entries.
        if (configManager.isSkipInventorySyncInCreative()) {
            entries.add(StatusEntry.info("",
                    Lang.get("status.sync-data-toggles.skipped-creative")));
        }

        return entries;
    }

    /**
     * Puts a dark gray space before every tag but the first, so the line has no leading or
     * trailing separator.
     */
    private static void toggleAppend(StringBuilder sb, String label, boolean enabled) {
        if (sb.length() > 0) sb.append("<dark_gray> </dark_gray>");
        sb.append(enabled ? "<color:#00fb9a>" : "<color:#ff3300>").append(label)
                .append("</color>");
    }
}
