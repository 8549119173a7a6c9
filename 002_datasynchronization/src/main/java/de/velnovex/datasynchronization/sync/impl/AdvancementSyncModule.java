/*
 * Copies a player's advancement progress, and optionally their plain numeric statistics, between
 * servers as a map. `capture` records each advancement's awarded criteria names under its key,
 * plus non-zero untyped statistics. `apply` clears every tracked advancement's criteria and then
 * awards the stored ones, so the player ends with exactly the captured set. Both directions skip
 * the "minecraft:recipes/" advancements unless recipe sync is on. The flags set in `onConfigLoad`
 * control both directions. A cached count of tracked advancements is rebuilt on enable, on reload
 * and on demand for the status view.
 */
package de.velnovex.datasynchronization.sync.impl;

import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.api.module.AutoRegisterModule;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.translation.Lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

@AutoRegisterModule
public final class AdvancementSyncModule implements SyncModule {

    private static final Logger LOGGER = Logger.getLogger("DataSync");

    /**
     * Defaults match `getDefaultConfig`. `onConfigLoad` overwrites them, and later captures,
     * applies and count rebuilds read whatever values are current.
     */
    private boolean syncRecipes = false;
    private boolean syncStatistics = true;

    /**
     * The value -1 means "not computed yet". `volatile` makes a count written by
     * `rebuildAdvancementCount` on one thread visible to `getStatusEntries` on another.
     */
    private volatile int trackedAdvancementCount = -1;

    @Override
    public String getId() { return "advancements"; }

    @Override
    public String getPluginName() { return "DataSync"; }

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public int getPriority() { return -10; }

    @Override
    public void onEnable() {
        rebuildAdvancementCount();
    }

    @Override
    public void onReload() {
        rebuildAdvancementCount();
    }

    @Override
    public Map<String, Object> getDefaultConfig() {
        return Map.of(
                "sync-recipes", false,
                "sync-statistics", true
        );
    }

    @Override
    public void onConfigLoad(ConfigurationSection section) {
        // A null section leaves the current flag values unchanged rather than resetting them to
        // defaults.
        if (section != null) {
            syncRecipes = section.getBoolean("sync-recipes", false);
            syncStatistics = section.getBoolean("sync-statistics", true);
        }
    }

    @Override
    public List<StatusEntry> getStatusEntries() {
        List<StatusEntry> entries = new ArrayList<>();
        String yes = Lang.get("status.state.yes");
        String no = Lang.get("status.state.no");
        entries.add(StatusEntry.info(Lang.get("status.module.advancement.sync-recipes"), syncRecipes ? yes : no));
        entries.add(StatusEntry.info(Lang.get("status.module.advancement.sync-statistics"), syncStatistics ? yes : no));
        // The volatile field is read once into a local, so the check and the displayed value use
        // the same number.
        int count = trackedAdvancementCount;
        // Lazy rebuild covers the case where the count was never computed. The result reflects
        // `syncRecipes` as it stands now.
        if (count < 0) {
            rebuildAdvancementCount();
            count = trackedAdvancementCount;
        }
        entries.add(StatusEntry.info(Lang.get("status.module.advancement.tracked-count"), String.valueOf(count)));
        return entries;
    }

    @Override
    public Map<String, Function<Player, String>> getPlaceholders() {
        return Map.of(
                "count", player -> {
                    // Counts completed advancements on every call. Recipe advancements are
                    // excluded here even when `syncRecipes` is on, so this can differ from the
                    // tracked count.
                    int count = 0;
                    Iterator<Advancement> it = Bukkit.advancementIterator();
                    while (it.hasNext()) {
                        Advancement adv = it.next();
                        if (adv.getKey().toString().startsWith("minecraft:recipes/")) continue;
                        AdvancementProgress progress = player.getAdvancementProgress(adv);
                        if (progress.isDone()) count++;
                    }
                    return String.valueOf(count);
                }
        );
    }

    @Override
    public Map<String, Object> capture(Player player) {
        Map<String, Object> data = new HashMap<>();

        Map<String, Object> advancements = new HashMap<>();
        // One try covers the whole loop, so an exception keeps the entries gathered so far.
        // "advancements" is still stored, possibly empty.
        try {
            Iterator<Advancement> it = Bukkit.advancementIterator();
            while (it.hasNext()) {
                Advancement advancement = it.next();
                NamespacedKey key = advancement.getKey();

                if (!syncRecipes && key.toString().startsWith("minecraft:recipes/")) {
                    continue;
                }

                AdvancementProgress progress = player.getAdvancementProgress(advancement);
                Collection<String> awarded = progress.getAwardedCriteria();
                // Only advancements with at least one awarded criterion are stored. The criteria
                // are copied into a plain list, for example two awarded criteria become key → list
                // of those two names.
                if (!awarded.isEmpty()) {
                    advancements.put(key.toString(), new ArrayList<>(awarded));
                }
            }
        } catch (Exception e) {
            LOGGER.warning("[DataSync] Failed to capture advancements for " + player.getName() + ": " + e.getMessage());
        }
        data.put("advancements", advancements);

        // When statistics sync is off, the "statistics" key is left out of the data entirely.
        if (syncStatistics) {
            Map<String, Object> statistics = new HashMap<>();
            try {
                for (Statistic statistic : Statistic.values()) {
                    // Only UNTYPED statistics are read, because Bukkit's single-argument
                    // `getStatistic` requires no material or entity qualifier.
                    if (statistic.getType() == Statistic.Type.UNTYPED) {
                        try {
                            int value = player.getStatistic(statistic);
                            // Zero values are omitted. `apply` only sets statistics present in the
                            // map, so a statistic that is zero on the source keeps its current
                            // value on the target.
                            if (value != 0) {
                                statistics.put(statistic.name(), value);
                            }
                        } catch (Exception e) {
                            LOGGER.warning("[DataSync] Failed to capture statistic " + statistic.name() + " for " + player.getName() + ": " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.warning("[DataSync] Failed to capture statistics for " + player.getName() + ": " + e.getMessage());
            }
            data.put("statistics", statistics);
        }

        return data;
    }

    @Override
    public void apply(Player player, Map<String, Object> data) {
        Map<String, Object> advancements = MapUtil.getMap(data, "advancements");
        // If "advancements" is absent or not a map, nothing is revoked or awarded and the player's
        // advancements stay as they are.
        if (advancements != null) {
            try {
                Iterator<Advancement> it = Bukkit.advancementIterator();
                while (it.hasNext()) {
                    Advancement advancement = it.next();
                    // Uses the same recipe filter as `capture`, so recipe progress is left
                    // untouched when recipe sync is off.
                    if (!syncRecipes && advancement.getKey().toString().startsWith("minecraft:recipes/")) {
                        continue;
                    }
                    AdvancementProgress progress = player.getAdvancementProgress(advancement);
                    // Revoking first is what makes the result exact: without it, criteria earned
                    // on this server but missing from the data would remain awarded.
                    for (String criterion : progress.getAwardedCriteria()) {
                        progress.revokeCriteria(criterion);
                    }
                }
            } catch (Exception e) {
                // A failure stops revocation early, but awarding below still runs.
                LOGGER.warning("[DataSync] Failed to revoke advancements for " + player.getName() + ": " + e.getMessage());
            }

            for (Map.Entry<String, Object> entry : advancements.entrySet()) {
                // Each entry has its own try, so one bad entry does not stop the rest from being
                // applied.
                try {
                    NamespacedKey key = NamespacedKey.fromString(entry.getKey());
                    if (key == null) {
                        LOGGER.warning("[DataSync] Invalid advancement key '" + entry.getKey() + "' for " + player.getName() + ", skipping.");
                        continue;
                    }

                    Advancement advancement = Bukkit.getAdvancement(key);
                    // An advancement key that this server does not know is skipped without a
                    // warning.
                    if (advancement == null) continue;

                    if (entry.getValue() instanceof List<?> rawList) {
                        AdvancementProgress progress = player.getAdvancementProgress(advancement);
                        for (Object item : rawList) {
                            // Non-string list items are silently ignored.
                            if (item instanceof String criterion) {
                                progress.awardCriteria(criterion);
                            }
                        }
                    } else {
                        LOGGER.warning("[DataSync] Advancement " + entry.getKey() + " has non-list criteria for " + player.getName() + ", skipping.");
                    }
                } catch (Exception e) {
                    LOGGER.warning("[DataSync] Failed to apply advancement " + entry.getKey() + " for " + player.getName() + ": " + e.getMessage());
                }
            }
        }

        // Whether statistics are applied depends on this server's config, not on the capturing
        // server's.
        if (syncStatistics) {
            Map<String, Object> statistics = MapUtil.getMap(data, "statistics");
            if (statistics != null) {
                for (Map.Entry<String, Object> entry : statistics.entrySet()) {
                    try {
                        Statistic statistic = Statistic.valueOf(entry.getKey());
                        // A non-number value throws `ClassCastException` and a null value throws
                        // `NullPointerException`; both land in the generic catch. `intValue`
                        // truncates values outside the int range. An unknown name makes `valueOf`
                        // throw `IllegalArgumentException`, which the first catch handles.
                        int value = ((Number) entry.getValue()).intValue();
                        player.setStatistic(statistic, value);
                    } catch (IllegalArgumentException e) {
                        LOGGER.warning("[DataSync] Unknown statistic " + entry.getKey() + " for " + player.getName() + ": " + e.getMessage());
                    } catch (Exception e) {
                        LOGGER.warning("[DataSync] Failed to apply statistic " + entry.getKey() + " for " + player.getName() + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Counts the advancements that `capture` and `apply` would visit under the current
     * `syncRecipes` setting.
     */
    private void rebuildAdvancementCount() {
        int count = 0;
        Iterator<Advancement> it = Bukkit.advancementIterator();
        while (it.hasNext()) {
            Advancement adv = it.next();
            if (!syncRecipes && adv.getKey().toString().startsWith("minecraft:recipes/")) continue;
            count++;
        }
        trackedAdvancementCount = count;
    }
}
