/*
 * Runs an admin GUI editor over a player's stored data: open loads the record, writes a pre-edit
 * snapshot, then builds the editor inventory on the viewer's entity thread and registers an
 * EditSession keyed by the viewer's UUID. Stat tiles change through applyStatClick, which writes
 * into the session's edited-stats map and repaints the tile, while inventory and ender-chest slots
 * are edited directly in the GUI. save removes the session, merges the GUI contents or edited
 * stats into a copy of the original data, persists it asynchronously, pushes the changed keys onto
 * an online target, records an audit diff and closes the GUI. abandon and closeAll drop sessions
 * without writing anything.
 */
package de.velnovex.datasynchronization.edit;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.ItemStackSerializer;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.view.ItemFactory;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * In-plugin GUI editor for stored {@link PlayerData}.
 *
 * <p>Each viewer can have exactly one open editor — opening a new one
 * silently closes the previous (no implicit save). Before the GUI opens,
 * the stored data is snapshotted via {@link StorageManager#snapshotOnly}.
 * Saving an edit calls {@link StorageManager#restoreFromHistory} with the
 * modified payload; online targets also get it applied via
 * {@link PlayerDataService}. The {@link AuditEntry.Action#EDIT} entry is
 * recorded only on success.
 *
 * <p>Three layouts share the same lifecycle but render slots differently.
 * View building dispatches by {@link EditSession.Mode}.
 */
@Singleton
public final class EditManager {

    private final JavaPlugin plugin;
    private final StorageManager storageManager;
    private final PlayerDataService playerDataService;
    private final AuditLog auditLog;
    /**
     * Built in the constructor from the plugin and messenger rather than injected, and used for
     * the filler and player-head items.
     */
    private final ItemFactory items;

    /**
     * Keyed by viewer UUID, so a second put for the same viewer replaces the first session. It is
     * concurrent because entity-thread tasks and storage-future callbacks both read and remove
     * entries.
     */
    private final ConcurrentMap<UUID, EditSession> sessions =
            new ConcurrentHashMap<>();

    /**
     * One cap shared by every slot group in a single audit line, not a cap per group.
     */
    private static final int MAX_DIFFS_IN_DETAILS = 8;

    @Inject
    public EditManager(JavaPlugin plugin,
                       StorageManager storageManager,
                       PlayerDataService playerDataService,
                       AuditLog auditLog,
                       Messenger messenger) {
        this.plugin = plugin;
        this.storageManager = storageManager;
        this.playerDataService = playerDataService;
        this.auditLog = auditLog;
        this.items = new ItemFactory(plugin, messenger);
    }

    /**
     * Returns null when the viewer has no editor open, and callers treat null as "not editing".
     */
    public EditSession sessionFor(UUID viewerUuid) {
        return sessions.get(viewerUuid);
    }

    /**
     * Linear scan matching by Inventory equality; sessions whose inventory is not yet set are
     * skipped. Returns null for any inventory that is not an editor.
     */
    public EditSession sessionForInventory(Inventory inv) {
        for (EditSession s : sessions.values()) {
            if (s.inventory() != null && s.inventory().equals(inv)) return s;
        }
        return null;
    }

    /**
     * Completes after the GUI has been scheduled to open, not after the viewer closes it. Nothing
     * is registered when the target has no stored data or when loading or snapshotting fails.
     */
    public CompletableFuture<Void> open(Player viewer, OfflinePlayer target, EditSession.Mode mode) {
        UUID targetUuid = target.getUniqueId();
        String targetName = target.getName() != null ? target.getName() : targetUuid.toString();

        // Snapshot the pre-edit state before the GUI opens.
        return storageManager.loadPlayerData(targetUuid)
                .thenCompose(data -> {
                    // A missing record ends the chain with a completed future, so no snapshot is
                    // written and no session is created.
                    if (data == null) {
                        MessageUtil.sendError(viewer, Lang.get("editor.no-stored-data", "player", targetName));
                        return CompletableFuture.completedFuture(null);
                    }
                    // The GUI opens only after the snapshot future completes, which is what lets
                    // the save button's lore point at history #1 as the pre-edit state. Bukkit
                    // inventory calls must run on the viewer's entity thread, so the open is
                    // handed to FoliaScheduler.
                    return storageManager.snapshotOnly(targetUuid, data)
                            .thenAccept(v -> FoliaScheduler.runOnEntity(viewer, () ->
                                    openOnEntityThread(viewer, targetUuid, targetName, mode, data)));
                })
                .exceptionally(ex -> {
                    // Catches failures from both the load and the snapshot stage. The message is
                    // sent on the entity thread because this callback runs on whatever thread
                    // completed the future.
                    FoliaScheduler.runOnEntity(viewer, () ->
                            MessageUtil.sendError(viewer, Lang.get("editor.load-failed", "error", String.valueOf(ex.getMessage()))));
                    return null;
                });
    }

    /* ============================================================
       Build / lifecycle
       ============================================================ */

    private void openOnEntityThread(Player viewer, UUID targetUuid, String targetName,
                                    EditSession.Mode mode, PlayerData data) {
        // The prior session is removed before closeInventory, so an abandon triggered by that
        // close finds nothing to remove and sends no "closed without save" message. The replaced
        // edit is simply discarded.
        EditSession prior = sessions.remove(viewer.getUniqueId());
        if (prior != null) {
            viewer.closeInventory();
        }
        // The session keeps the loaded data as its original data, and every later diff and merge
        // compares against it.
        EditSession session = new EditSession(viewer.getUniqueId(), targetUuid, targetName, mode, data);
        Inventory inv = buildInventory(session, target(targetUuid));
        // The inventory must be attached to the session before it is registered, because
        // sessionForInventory matches on it as soon as the put is visible.
        session.setInventory(inv);
        sessions.put(viewer.getUniqueId(), session);
        viewer.openInventory(inv);
    }

    private OfflinePlayer target(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }

    private Inventory buildInventory(EditSession session, OfflinePlayer target) {
        // The switch has no default branch, so every Mode value needs its own case here and in
        // decorate.
        String title = switch (session.mode()) {
            case INVENTORY -> Lang.get("editor.inventory.title", "name", session.targetName());
            case ENDERCHEST -> Lang.get("editor.enderchest.title", "name", session.targetName());
            case STATS -> Lang.get("editor.stats.title", "name", session.targetName());
        };
        // The inventory has no holder, so listeners find it through sessionForInventory instead.
        // The translated title is wrapped with Component.text, so it shows as literal text and is
        // not parsed as MiniMessage.
        Inventory inv = Bukkit.createInventory(null, session.guiSize(), Component.text(title));

        PlayerData data = session.originalData();

        // The stat tile's value comes from currentValue, so a fresh session shows the stored value
        // or the stat's default.
        if (session.mode() == EditSession.Mode.STATS) {
            for (StatDef def : StatDef.STATS) {
                inv.setItem(def.slot(), paintStat(def, currentValue(session, def)));
            }
        } else {
            boolean anyDecodeFailed = false;
            if (session.mode() == EditSession.Mode.INVENTORY) {
                ItemStack[] main = decodeOrWarn(data.getInventory(), session, "inventory");
                ItemStack[] armor = decodeOrWarn(data.getArmor(), session, "armor");
                ItemStack[] off = decodeOrWarn(data.getOffHand(), session, "off-hand");
                // Each failed field is replaced by an empty array below, so the GUI still opens
                // with every section that did decode.
                anyDecodeFailed = (main == null || armor == null || off == null);
                if (main == null) main = new ItemStack[0];
                if (armor == null) armor = new ItemStack[0];
                if (off == null) off = new ItemStack[0];

                // Layout is main slots 0..35, armor 36..39 and off-hand 40. Entries beyond those
                // counts are not shown.
                for (int i = 0; i < Math.min(36, main.length); i++) inv.setItem(i, main[i]);
                for (int i = 0; i < Math.min(4, armor.length); i++) inv.setItem(36 + i, armor[i]);
                // Off-hand stored at gui slot 40.
                if (off.length > 0) inv.setItem(40, off[0]);
            } else {
                ItemStack[] ec = decodeOrWarn(data.getEnderChest(), session, "ender chest");
                anyDecodeFailed = (ec == null);
                if (ec == null) ec = new ItemStack[0];
                // The ender chest fills slots 0..26, and longer arrays are cut at 27.
                for (int i = 0; i < Math.min(27, ec.length); i++) inv.setItem(i, ec[i]);
            }
            // One chat warning covering every decode site above.
            if (anyDecodeFailed) {
                // The viewer is looked up again because this runs inside the open task, and the
                // warning is skipped if they have gone offline.
                Player viewer = Bukkit.getPlayer(session.viewerUuid());
                if (viewer != null) MessageUtil.sendErrorKey(viewer, "editor.decode-warning");
            }
        }

        // Decoration runs after the content is placed, so in inventory and stats mode it writes
        // only into slots outside the content range.
        decorate(inv, session, target);
        return inv;
    }

    /**
     * Paints non-player cosmetic items (dividers, info head, save/cancel buttons)
     * around the per-mode content area. The content slots for inventory and
     * ender-chest modes are intentionally left untouched so admins edit them
     * directly.
     */
    private void decorate(Inventory inv, EditSession session, OfflinePlayer target) {
        // The same divider stack instance is placed in many slots. Bukkit's setItem stores its own
        // copy, so the slots do not share state.
        ItemStack divider = items.filler();
        ItemStack info = playerInfoHead(target, session);
        ItemStack save = button(Material.LIME_CONCRETE,
                Lang.get("editor.button.save"),
                Lang.get("editor.button.save-lore"),
                "<gray>Pre-edit snapshot is in history #1 — </gray>",
                "<gray>roll back with /ds restore " + session.targetName() + " 1.</gray>");
        ItemStack cancel = button(Material.RED_CONCRETE,
                Lang.get("editor.button.cancel"),
                Lang.get("editor.button.cancel-lore"),
                "<gray>Closing the GUI by pressing Escape also cancels.</gray>");

        switch (session.mode()) {
            // Slots 41..51 get dividers, then 49 is overwritten with the info head. Save and
            // cancel sit at 52 and 53, so this mode needs a 54-slot GUI.
            case INVENTORY -> {
                // Dividers + buttons occupy slots 41..53, after armor (36..39)
                // and off-hand (40).
                for (int i = 41; i <= 51; i++) inv.setItem(i, divider);
                inv.setItem(49, info);
                inv.setItem(52, save);
                inv.setItem(53, cancel);
            }
            // This mode shows no info head, and only slots 27..35 are decorated.
            case ENDERCHEST -> {
                // 27..33 dividers; 34 save; 35 cancel.
                for (int i = 27; i <= 33; i++) inv.setItem(i, divider);
                inv.setItem(34, save);
                inv.setItem(35, cancel);
            }
            // Slots 0..35 that hold no stat tile become dividers, then 36..51 become dividers with
            // the head at 49 and the buttons at 52 and 53, the same as inventory mode.
            case STATS -> {
                // Fill remaining slots with dividers, leave the stat slots alone.
                Set<Integer> statSlots = new HashSet<>();
                for (StatDef def : StatDef.STATS) statSlots.add(def.slot());
                for (int i = 0; i < 36; i++) {
                    if (!statSlots.contains(i)) inv.setItem(i, divider);
                }
                for (int i = 36; i <= 51; i++) inv.setItem(i, divider);
                inv.setItem(49, info);
                inv.setItem(52, save);
                inv.setItem(53, cancel);
            }
        }
    }

    /**
     * The mode name is lower-cased for the lore, for example "inventory". The final null argument
     * is passed straight to ItemFactory.
     */
    private ItemStack playerInfoHead(OfflinePlayer target, EditSession session) {
        return items.playerHead(target, session.targetName(), List.of(
                "<gray>UUID:</gray> <white>" + session.targetUuid() + "</white>",
                "<gray>Mode:</gray> <white>" + session.mode().name().toLowerCase() + "</white>"
        ), null);
    }

    /** Small helper for button items with a MiniMessage name and lore. */
    private ItemStack button(Material material, String displayName, String... loreLines) {
        // Item names and lore render italic by default, so each component is forced to non-italic.
        // An empty lore string gives a blank lore line.
        MiniMessage mini = MiniMessage.miniMessage();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // A null meta leaves the item without a name or lore rather than failing.
        if (meta != null) {
            meta.displayName(mini.deserialize(displayName).decoration(TextDecoration.ITALIC, false));
            java.util.List<Component> lore = new java.util.ArrayList<>(loreLines.length);
            for (String line : loreLines) {
                lore.add(mini.deserialize(line).decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /* ============================================================
       Save / abandon
       ============================================================ */

    public void save(Player viewer) {
        EditSession session = sessions.get(viewer.getUniqueId());
        if (session == null) return;
        // Marked before removal so abandon() from the close listener stays silent.
        session.markSaveInFlight();
        sessions.remove(viewer.getUniqueId());

        PlayerData modified;
        try {
            // Encoding happens synchronously on the caller's thread. A failure leaves storage
            // untouched and writes no audit entry, and the session is already gone, so nothing can
            // be retried from this GUI.
            modified = buildModifiedData(session);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to encode edited items", e);
            MessageUtil.sendError(viewer, Lang.get("editor.save-failed-encoding"));
            FoliaScheduler.runOnEntity(viewer, viewer::closeInventory);
            return;
        }

        // Audit details are built from the same GUI state that was encoded, on this thread.
        String auditDetails = buildEditAuditDetails(session);
        // The modified record goes through the history-restore path. The snapshot taken in open
        // remains the previous state that can be rolled back to.
        storageManager.restoreFromHistory(session.targetUuid(), modified)
                .thenRun(() -> {
                    // Apply the edited data live if the target is online — the
                    // operator sees their change take effect without a relog. Only the keys that
                    // the edit changed replace the live values; the rest keeps the live state.
                    Player onlineTarget = Bukkit.getPlayer(session.targetUuid());
                    // The target is checked here and again on its entity thread, because they can
                    // log out between scheduling and running.
                    if (onlineTarget != null && onlineTarget.isOnline()) {
                        // The original map is taken outside the task so the merge compares against
                        // the data the editor opened with.
                        Map<String, Object> original = session.originalData().toMap();
                        FoliaScheduler.runOnEntity(onlineTarget, () -> {
                            if (onlineTarget.isOnline()) {
                                playerDataService.applyOntoLive(onlineTarget, live -> {
                                    Map<String, Object> map = live.toMap();
                                    modified.toMap().forEach((key, value) -> {
                                        // A key is written onto live data only when the edited
                                        // value differs from the value the editor opened with. For
                                        // example, if only a stat was changed, the live inventory
                                        // and any other live values stay as they are. A change
                                        // made to the same key while the editor was open is
                                        // overwritten.
                                        if (!Objects.equals(value, original.get(key))) map.put(key, value);
                                    });
                                    return PlayerData.fromMap(map);
                                });
                            }
                        });
                    }
                    // Audit is recorded only now, after the write succeeded.
                    auditLog.record(session.targetUuid().toString(), session.targetName(),
                            AuditEntry.Action.EDIT, viewer.getName(),
                            auditDetails);
                    // The success message and the close run on the viewer's entity thread, because
                    // this callback runs on the storage future's thread.
                    FoliaScheduler.runOnEntity(viewer, () -> {
                        MessageUtil.sendKey(viewer, "editor.save-success",
                                Map.of("mode", session.mode().name().toLowerCase(),
                                       "name", session.targetName()));
                        viewer.closeInventory();
                    });
                })
                .exceptionally(ex -> {
                    FoliaScheduler.runOnEntity(viewer, () -> {
                        MessageUtil.sendErrorKey(viewer, "editor.save-failed",
                                Map.of("error", String.valueOf(ex.getMessage())));
                        viewer.closeInventory();
                    });
                    return null;
                });
    }

    /** Patches the session's original data with the GUI contents for the current mode. */
    private PlayerData buildModifiedData(EditSession session) throws IOException {
        // The original map is copied so the session's original data stays unchanged for the live
        // merge and the audit diff that come later.
        PlayerData original = session.originalData();
        Map<String, Object> map = new HashMap<>(original.toMap());
        if (session.mode() == EditSession.Mode.STATS) {
            // Only keys touched by a stat click are overwritten, and all other fields carry over
            // from the original.
            map.putAll(session.editedStats());
            return PlayerData.fromMap(map);
        }
        // Index 0 holds main or ender-chest contents, and in inventory mode index 1 holds armor
        // and index 2 the off-hand. Fields for the other mode are kept from the original.
        ItemStack[][] edited = session.readEditedSlots();
        if (session.mode() == EditSession.Mode.INVENTORY) {
            map.put("inventory", ItemStackSerializer.arrayToBase64(edited[0]));
            map.put("armor", ItemStackSerializer.arrayToBase64(edited[1]));
            map.put("offHand", ItemStackSerializer.arrayToBase64(edited[2]));
        } else {
            map.put("enderChest", ItemStackSerializer.arrayToBase64(edited[0]));
        }
        return PlayerData.fromMap(map);
    }

    /** Called from the close listener — only sends the "cancelled" message if no save got there first. */
    public void abandon(UUID viewerUuid) {
        // Removes the session whatever its state. After a save, the session has already been
        // removed, so the lookup returns null and no message is sent.
        EditSession session = sessions.remove(viewerUuid);
        if (session != null && !session.isSaveInFlight()) {
            // The viewer may be resolved while offline, for example when a close fires as they
            // leave, so the message is sent only when they are online.
            Player viewer = Bukkit.getPlayer(viewerUuid);
            if (viewer != null && viewer.isOnline()) {
                MessageUtil.sendInfo(viewer, Lang.get("editor.closed-without-save"));
            }
        }
    }

    /* ============================================================
       Misc helpers
       ============================================================ */

    /**
     * Decodes a base64 item-stack field, logging a warning and returning
     * {@code null} on any IO / deserialization failure. The caller falls back
     * to an empty array so the GUI still opens with whatever decoded fine.
     */
    private ItemStack[] decodeOrWarn(String base64, EditSession session, String fieldLabel) {
        try {
            // Both checked exceptions are caught here, but any runtime exception from the
            // serializer still propagates to the caller.
            return ItemStackSerializer.arrayFromBase64(base64);
        } catch (IOException | ClassNotFoundException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Failed to decode " + fieldLabel + " for edit GUI of " + session.targetName(), e);
            return null;
        }
    }

    /** Tries the in-progress edit first, then the original data map, then the stat default. */
    private Object currentValue(EditSession session, StatDef def) {
        // containsKey is used rather than a null check on get, so a stat that was explicitly
        // edited wins over the stored value.
        Map<String, Object> edited = session.editedStats();
        if (edited.containsKey(def.key())) return edited.get(def.key());
        Object pristine = session.originalData().toMap().get(def.key());
        // A stored null falls through to the stat's default, so a stat missing from the record
        // shows its default value and is edited from it.
        if (pristine != null) return pristine;
        return def.defaultValue();
    }

    /**
     * Builds the stat tile for the given definition + current value. The
     * item carries the human-readable value in its display name and the
     * click hints in lore.
     */
    private ItemStack paintStat(StatDef def, Object value) {
        String formattedValue = formatStatValue(def, value);
        java.util.List<String> lore = new java.util.ArrayList<>();
        // The first lore line repeats the value, followed by an empty string as a blank separator
        // line.
        lore.add("<gray>Current: <white>" + formattedValue + "</white></gray>");
        lore.add("");
        switch (def.type()) {
            case BOOLEAN -> lore.add("<yellow>Click:</yellow> <white>toggle</white>");
            case GAME_MODE -> {
                lore.add("<yellow>Left-click:</yellow> <white>next mode</white>");
                lore.add("<yellow>Right-click:</yellow> <white>previous mode</white>");
            }
            // INTEGER, FLOAT and DOUBLE share this lore. It shows the raw step and default values,
            // not the two-decimal form used for the current value.
            default -> {
                lore.add("<yellow>Left-click:</yellow> <white>+" + def.smallStep() + "</white>");
                lore.add("<yellow>Right-click:</yellow> <white>-" + def.smallStep() + "</white>");
                lore.add("<yellow>Shift+Left:</yellow> <white>+" + def.largeStep() + "</white>");
                lore.add("<yellow>Shift+Right:</yellow> <white>-" + def.largeStep() + "</white>");
                lore.add("<yellow>Middle-click:</yellow> <white>reset to " + def.defaultValue() + "</white>");
            }
        }
        return button(def.material(),
                "<aqua>" + def.displayName() + ":</aqua> <white>" + formattedValue + "</white>",
                lore.toArray(new String[0]));
    }

    private String formatStatValue(StatDef def, Object value) {
        // null shows as a dash. The casts below assume the stored value matches the stat type, for
        // example a Boolean for BOOLEAN.
        if (value == null) return "—";
        return switch (def.type()) {
            case BOOLEAN -> (Boolean) value ? "true" : "false";
            case GAME_MODE -> String.valueOf(value);
            case INTEGER -> String.valueOf(((Number) value).intValue());
            // Locale.ROOT keeps '.' as the decimal separator on any server locale, so 1.5 shows as
            // "1.50". INTEGER truncates via intValue, so 3.7 shows as 3.
            case FLOAT, DOUBLE -> String.format(java.util.Locale.ROOT, "%.2f", ((Number) value).doubleValue());
        };
    }

    /**
     * Applies a click on a stat tile: writes the new value into the session's
     * edited stats and repaints the tile. Shift-click on a boolean is treated
     * as a plain click.
     */
    public void applyStatClick(Player viewer, int slot, ClickType click) {
        EditSession session = sessions.get(viewer.getUniqueId());
        // Clicks outside stats mode, or on slots with no stat definition, such as dividers and
        // buttons, are ignored. The caller handles save and cancel clicks.
        if (session == null || session.mode() != EditSession.Mode.STATS) return;
        StatDef def = StatDef.bySlot(slot);
        if (def == null) return;

        Object current = currentValue(session, def);
        Object next = applyClickToValue(def, current, click);
        // The edit is kept only in the session's map. Storage is touched only by save.
        session.editedStats().put(def.key(), next);

        Inventory inv = session.inventory();
        if (inv != null) {
            // Only the clicked tile is repainted, since no other tile depends on this value.
            inv.setItem(slot, paintStat(def, next));
        }
    }

    private Object applyClickToValue(StatDef def, Object current, ClickType click) {
        return switch (def.type()) {
            // Any click type toggles, including shift-clicks.
            case BOOLEAN -> !((Boolean) current);
            case GAME_MODE -> {
                String c = String.valueOf(current);
                // An unknown current value gives index -1, which Math.max turns into 0, so a left
                // click moves to entry 1. Right click wraps backwards, so from index 0 with n
                // entries it goes to (0 - 1 + n) % n = n - 1.
                int idx = Math.max(0, StatDef.GAME_MODE_CYCLE.indexOf(c));
                int n = StatDef.GAME_MODE_CYCLE.size();
                int next = click.isRightClick() ? (idx - 1 + n) % n : (idx + 1) % n;
                yield StatDef.GAME_MODE_CYCLE.get(next);
            }
            case INTEGER -> {
                // With a minimum of 0, a maximum of 20, a current value of 19 and a step of +5,
                // the sum 24 is clamped to 20.
                int cur = ((Number) current).intValue();
                int delta = (int) stepFor(def, click);
                int clamped = (int) clamp(def, cur + delta);
                // A middle click has a step of 0 from stepFor and then returns the default without
                // clamping. Other unlisted click types leave the value re-clamped but otherwise
                // unchanged.
                yield click == ClickType.MIDDLE ? ((Number) def.defaultValue()).intValue() : clamped;
            }
            case FLOAT -> {
                float cur = ((Number) current).floatValue();
                // The step and the clamp are computed in double and narrowed back to float.
                float delta = (float) stepFor(def, click);
                float clamped = (float) clamp(def, cur + delta);
                yield click == ClickType.MIDDLE ? ((Number) def.defaultValue()).floatValue() : clamped;
            }
            case DOUBLE -> {
                double cur = ((Number) current).doubleValue();
                double delta = stepFor(def, click);
                double clamped = clamp(def, cur + delta);
                yield click == ClickType.MIDDLE ? ((Number) def.defaultValue()).doubleValue() : clamped;
            }
        };
    }

    private double stepFor(StatDef def, ClickType click) {
        // Only plain and shift left/right clicks move the value. Every other ClickType returns 0.
        return switch (click) {
            case LEFT -> def.smallStep();
            case RIGHT -> -def.smallStep();
            case SHIFT_LEFT -> def.largeStep();
            case SHIFT_RIGHT -> -def.largeStep();
            default -> 0;
        };
    }

    private double clamp(StatDef def, double value) {
        // min is applied after max, so a value above maxValue drops to maxValue, and one below
        // minValue rises to minValue.
        return Math.max(def.minValue(), Math.min(def.maxValue(), value));
    }

    /** Drops every session and closes the open editors without saving. */
    public void closeAll() {
        // The keys are copied before clearing the map. Clearing first means any abandon run by the
        // resulting close events finds no session and stays silent.
        java.util.List<UUID> viewers = new java.util.ArrayList<>(sessions.keySet());
        sessions.clear();
        for (UUID viewer : viewers) {
            Player p = Bukkit.getPlayer(viewer);
            if (p != null && p.isOnline()) {
                // Each close runs on that player's own entity thread, and online status is checked
                // again there because the player may leave before it runs.
                FoliaScheduler.runOnEntity(p, () -> {
                    if (p.isOnline()) p.closeInventory();
                });
            }
        }
    }

    /* ============================================================
       Audit detail string
       ============================================================ */

    /** Builds a bounded diff summary of the edit for the audit log. */
    private String buildEditAuditDetails(EditSession session) {
        if (session.mode() == EditSession.Mode.STATS) {
            return buildStatsDetails(session);
        }
        return buildInventoryDetails(session);
    }

    private String buildStatsDetails(EditSession session) {
        Map<String, Object> changes = session.editedStats();
        Map<String, Object> original = session.originalData().toMap();
        StringBuilder sb = new StringBuilder("stats:");
        int shown = 0;
        int total = 0;
        // Only keys touched by clicks are examined. A stat clicked back to its stored value
        // matches the original and is not counted, for example "stats: health 20→15" for a single
        // change.
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            Object oldVal = original.get(entry.getKey());
            if (Objects.equals(oldVal, entry.getValue())) continue;
            total++;
            if (shown < MAX_DIFFS_IN_DETAILS) {
                sb.append(' ').append(entry.getKey())
                        .append(' ').append(formatStatVal(oldVal))
                        .append("→").append(formatStatVal(entry.getValue()));
                shown++;
            }
        }
        if (total == 0) return "stats: (no changes)";
        // Entries beyond the cap are counted but not listed. With 10 changed stats, 8 are shown
        // and " (+2 more)" is appended.
        if (total > shown) sb.append(" (+").append(total - shown).append(" more)");
        return sb.toString();
    }

    private String buildInventoryDetails(EditSession session) {
        // This reads the live GUI contents, the same layout that buildModifiedData encodes.
        ItemStack[][] edited = session.readEditedSlots();
        Map<String, Object> originalMap = session.originalData().toMap();
        StringBuilder sb = new StringBuilder(session.mode().name().toLowerCase()).append(":");
        // Single-element arrays let diffArray update the counters in place, so the shown and total
        // counts run across all groups of one line.
        int[] shown = {0};
        int[] total = {0};
        if (session.mode() == EditSession.Mode.INVENTORY) {
            diffArray(sb, shown, total, "main",
                    decodeOrNull(originalMap.get("inventory")), edited[0]);
            diffArray(sb, shown, total, "armor",
                    decodeOrNull(originalMap.get("armor")), edited[1]);
            diffArray(sb, shown, total, "off",
                    decodeOrNull(originalMap.get("offHand")), edited[2]);
        } else {
            diffArray(sb, shown, total, "ec",
                    decodeOrNull(originalMap.get("enderChest")), edited[0]);
        }
        // The result looks like "inventory: main[3]:stone×64→-" when slot 3 of the main inventory
        // was emptied.
        if (total[0] == 0) return session.mode().name().toLowerCase() + ": (no changes)";
        if (total[0] > shown[0]) sb.append(" (+").append(total[0] - shown[0]).append(" more)");
        return sb.toString();
    }

    private static void diffArray(StringBuilder sb, int[] shown, int[] total, String groupLabel,
                                  ItemStack[] before, ItemStack[] after) {
        // The longer of the two arrays sets the range, and a missing or short side counts as empty
        // in those slots.
        int max = Math.max(before == null ? 0 : before.length, after == null ? 0 : after.length);
        for (int i = 0; i < max; i++) {
            ItemStack b = before != null && i < before.length ? before[i] : null;
            ItemStack a = after != null && i < after.length ? after[i] : null;
            // Unchanged slots are skipped before counting, so total counts only slots that differ.
            if (sameItem(b, a)) continue;
            total[0]++;
            if (shown[0] < MAX_DIFFS_IN_DETAILS) {
                sb.append(' ').append(groupLabel).append('[').append(i).append("]:")
                        .append(itemLabel(b)).append("→").append(itemLabel(a));
                shown[0]++;
            }
        }
    }

    /**
     * Null and AIR are the same empty state. Non-empty stacks compare only type and amount, so a
     * change in item meta alone, such as a renamed item, does not count.
     */
    private static boolean sameItem(ItemStack a, ItemStack b) {
        boolean aEmpty = isEmpty(a);
        boolean bEmpty = isEmpty(b);
        if (aEmpty && bEmpty) return true;
        if (aEmpty != bEmpty) return false;
        return a.getType() == b.getType() && a.getAmount() == b.getAmount();
    }

    private static boolean isEmpty(ItemStack s) {
        return s == null || s.getType() == Material.AIR;
    }

    private static String itemLabel(ItemStack item) {
        if (isEmpty(item)) return "-";
        // For example, three diamonds show as "diamond×3". Locale.ROOT keeps the lower-casing
        // independent of the server locale.
        return item.getType().name().toLowerCase(java.util.Locale.ROOT) + "×" + item.getAmount();
    }

    /**
     * Unlike decodeOrWarn this never logs, and it returns null for non-string, empty or
     * undecodable values, which diffArray treats as an all-empty group.
     */
    private static ItemStack[] decodeOrNull(Object base64Obj) {
        if (base64Obj instanceof String s && !s.isEmpty()) {
            try {
                return ItemStackSerializer.arrayFromBase64(s);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static String formatStatVal(Object value) {
        if (value == null) return "null";
        // For example 3.0 prints as "3" while 2.5 stays "2.5". Infinite and NaN values go through
        // Double.toString, because the cast to long would not show them.
        if (value instanceof Double d) {
            // Trim trailing ".0" on integral values so audit lines stay readable.
            if (Double.isInfinite(d) || d != Math.floor(d)) return Double.toString(d);
            return Long.toString((long) (double) d);
        }
        // Integer, Float, Boolean and String values print with their own toString.
        return value.toString();
    }
}
