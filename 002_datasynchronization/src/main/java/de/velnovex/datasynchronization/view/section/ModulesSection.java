/*
 * Shows each module's data from a snapshot, one module after another, in the order the snapshot's
 * module map iterates. For each module, render first asks invokeCustomRenderer for the module's
 * own items through the shared moduleRegistry. Only when that yields nothing does renderDefault
 * build a single command-block tile from the raw fields. A running cursor shares the owned slots
 * between modules, and output stops once the slots run out.
 */
package de.velnovex.datasynchronization.view.section;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.ViewSection;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.view.ItemFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Renders the registered {@link ViewSection}s for every module present in the snapshot,
 * or — when a module didn't register one — a generic tile listing the module's raw
 * key/value data.
 */
public final class ModulesSection implements Section {

    /**
     * Source of the SyncModule whose view section may replace the default tile for a module id.
     */
    private final SyncModuleRegistry moduleRegistry;

    public ModulesSection(SyncModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    @Override
    public void render(Inventory inventory, int startSlot, int slotCount,
                       PlayerData data, @Nullable PlayerData currentData, boolean compare,
                       ItemFactory items, @Nullable Player livePlayer) {
        for (int i = 0; i < slotCount; i++) inventory.setItem(startSlot + i, items.filler());

        Map<String, Map<String, Object>> modules = data.getModuleData();
        // With no module data, a single barrier tile goes at offset 13 and the rest of the range
        // stays filler.
        if (modules == null || modules.isEmpty()) {
            inventory.setItem(startSlot + 13,
                items.statIcon(Material.BARRIER, Lang.get("view.section.modules.no-data"), List.of()));
            return;
        }

        int cursor = 0;
        for (Map.Entry<String, Map<String, Object>> entry : modules.entrySet()) {
            // Every module takes at least one slot, so when there are more modules than slots the
            // trailing ones are not shown.
            if (cursor >= slotCount) break;
            String moduleId = entry.getKey();
            Map<String, Object> fields = entry.getValue();

            List<ItemStack> custom = invokeCustomRenderer(moduleId, fields, livePlayer);
            if (custom != null && !custom.isEmpty()) {
                for (ItemStack it : custom) {
                    // A null item ends that module's list early. Items are cloned so the stacks
                    // the module returned are not placed directly.
                    if (cursor >= slotCount || it == null) break;
                    inventory.setItem(startSlot + cursor++, it.clone());
                }
                // A module that supplied custom items gets no default tile in addition.
                continue;
            }
            inventory.setItem(startSlot + cursor++, renderDefault(moduleId, fields, items));
        }
    }

    /**
     * Looks up the module and asks for its registered view section, if any. Returns null
     * when the section doesn't exist <i>or</i> throws — the staff inspector must
     * never crash because of third-party code.
     */
    @Nullable
    private List<ItemStack> invokeCustomRenderer(String moduleId, Map<String, Object> fields,
                                                  @Nullable Player livePlayer) {
        SyncModule module = moduleRegistry.getModule(moduleId);
        if (module == null) return null;
        ViewSection custom = module.getViewSection();
        if (custom == null) return null;
        try {
            // The module hook receives the live player and its name, or null for both when no live
            // player was passed.
            return custom.render(livePlayer, livePlayer != null ? livePlayer.getName() : null, fields);
        } catch (Exception e) {
            return null;
        }
    }

    private ItemStack renderDefault(String moduleId, Map<String, Object> fields, ItemFactory items) {
        List<String> lore = new ArrayList<>();
        // Cap the lore at 8 fields.
        int fieldsShown = 0;
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // When a ninth field is reached, a count line is added instead of it; for example, 11
            // fields give 8 field lines plus one saying 3 remain.
            if (fieldsShown >= 8) {
                lore.add(Lang.get("view.section.modules.more-fields",
                    "remaining", fields.size() - fieldsShown));
                break;
            }
            String value = String.valueOf(field.getValue());
            // Long values are cut to 37 characters plus an ellipsis, so the shown text is at most
            // 40 characters.
            if (value.length() > 40) value = value.substring(0, 37) + "...";
            lore.add(Lang.get("view.section.modules.field",
                Map.of("key", field.getKey(), "value", value)));
            fieldsShown++;
        }
        return items.statIcon(Material.COMMAND_BLOCK,
            Lang.get("view.section.modules.module-label", "id", moduleId),
            lore);
    }
}
