package de.velnovex.datasynchronization.edit;

import de.velnovex.datasynchronization.data.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the in-progress state of an admin's open editor (inventory, ender
 * chest, or stat panel) on a target player. {@link #originalData} keeps the
 * data the editor was opened with; the {@link #saveInFlight} flag marks a save
 * that has already been started; {@link #mode} drives the slot/save/cancel/chrome
 * layout.
 */
public final class EditSession {

    /**
     * Each mode fixes the GUI size, the button slots and which slots hold items, so a new mode
     * needs a case in every switch below.
     */
    public enum Mode {
        /** Full chest GUI (54 slots) mirroring the target's inventory. */
        INVENTORY,
        /** Mirrors the target's ender chest (3 rows + toolbar = 36 slots). */
        ENDERCHEST,
        /** Stat editor panel (54 slots). */
        STATS
    }

    private final UUID viewerUuid;
    private final UUID targetUuid;
    private final String targetName;
    private final Mode mode;
    private final PlayerData originalData;

    /**
     * Null until setInventory is called, so readEditedSlots must not run before the GUI has been
     * attached.
     */
    private Inventory inventory;

    /** Editable stat values, keyed by stat key. */
    private final Map<String, Object> editedStats = new HashMap<>();

    /**
     * Volatile so a flag set on one thread is seen by readers on another; this class only ever
     * sets it to true and never clears it.
     */
    private volatile boolean saveInFlight;

    public EditSession(
            UUID viewerUuid,
            UUID targetUuid,
            String targetName,
            Mode mode,
            PlayerData originalData) {
        this.viewerUuid = viewerUuid;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.mode = mode;
        this.originalData = originalData;
    }

    public UUID viewerUuid() {
        return viewerUuid;
    }

    public UUID targetUuid() {
        return targetUuid;
    }

    public String targetName() {
        return targetName;
    }

    public Mode mode() {
        return mode;
    }

    public PlayerData originalData() {
        return originalData;
    }

    public Inventory inventory() {
        return inventory;
    }

    public boolean isSaveInFlight() {
        return saveInFlight;
    }

    public Map<String, Object> editedStats() {
        return editedStats;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public void markSaveInFlight() {
        this.saveInFlight = true;
    }

    /**
     * GUI size in slots. INVENTORY and STATS use a full 54-slot chest;
     * ENDERCHEST is 4 rows, with item slots in the {@code 0–26} range and the
     * bottom row holding the toolbar and cancel/save.
     */
    public int guiSize() {
        // Both sizes are whole chest rows of 9: 6 rows give 54 and 4 rows give 36.
        return switch (mode) {
            case INVENTORY, STATS -> 54;
            case ENDERCHEST -> 36;
        };
    }

    /** Slot index used for the SAVE button, depending on mode. */
    public int saveSlot() {
        return switch (mode) {
            // Save and cancel always take the last two slots of the bottom row, e.g. 52/53 of 54
            // and 34/35 of 36.
            case INVENTORY, STATS -> 52;
            case ENDERCHEST -> 34;
        };
    }

    /** Slot index used for the CANCEL button, depending on mode. */
    public int cancelSlot() {
        return switch (mode) {
            case INVENTORY, STATS -> 53;
            case ENDERCHEST -> 35;
        };
    }

    /**
     * Returns true if {@code slot} is a non-editable "chrome" slot for the
     * current mode, i.e. any slot outside the item area other than the save
     * and cancel buttons.
     */
    public boolean isChromeSlot(int slot) {
        return switch (mode) {
            // Slots 0–40 hold items (36 main, 4 armor, 1 off-hand), so 41–51 are chrome and 52/53
            // are the buttons.
            case INVENTORY -> slot >= 41 && slot != saveSlot() && slot != cancelSlot();
            // Slots 0–26 hold the 27 ender-chest items, 27–33 are chrome, and 34/35 are save and
            // cancel.
            case ENDERCHEST -> slot >= 27 && slot != saveSlot() && slot != cancelSlot();
            // No slot holds items in this mode, so every slot except the two buttons counts as
            // chrome.
            case STATS -> slot != saveSlot() && slot != cancelSlot();
        };
    }

    /**
     * Reads back the current edited slots from the GUI. In
     * {@link Mode#INVENTORY} returns main, armor and off-hand contents;
     * otherwise returns the first 27 slots as ender-chest contents.
     */
    public ItemStack[][] readEditedSlots() {
        // These index ranges must match isChromeSlot: 0–35 main, 36–39 armor, 40 off-hand.
        if (mode == Mode.INVENTORY) {
            ItemStack[] main = new ItemStack[36];
            ItemStack[] armor = new ItemStack[4];
            ItemStack[] offHand = new ItemStack[1];
            for (int i = 0; i < 36; i++) {
                main[i] = inventory.getItem(i);
            }
            for (int i = 0; i < 4; i++) {
                armor[i] = inventory.getItem(36 + i);
            }
            offHand[0] = inventory.getItem(40);
            return new ItemStack[][]{main, armor, offHand};
        }
        // Reads exactly the 27 item slots that isChromeSlot leaves editable in ender-chest mode.
        ItemStack[] ec = new ItemStack[27];
        for (int i = 0; i < 27; i++) {
            ec[i] = inventory.getItem(i);
        }
        return new ItemStack[][]{ec};
    }
}
