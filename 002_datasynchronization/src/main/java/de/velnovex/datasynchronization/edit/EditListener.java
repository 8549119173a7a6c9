package de.velnovex.datasynchronization.edit;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Enforces the edit view's safety rules:
 *
 * <ul>
 *   <li>Clicks and drags on chrome slots of the top inventory are cancelled.</li>
 *   <li>Clicks in the player's own bottom inventory are allowed, except
 *       shift-clicks, which are cancelled.</li>
 *   <li>Clicking the save slot calls {@link EditManager#save},
 *       clicking the cancel slot closes the view. Both clicks
 *       are cancelled so they don't leak into the real inventory.</li>
 *   <li>Closing the view abandons the viewer's edit session.</li>
 * </ul>
 *
 * <p>Click and drag handlers run at HIGH priority.
 */
@Singleton
public final class EditListener implements Listener {

    private final EditManager editManager;

    @Inject
    public EditListener(final EditManager editManager) {
        this.editManager = editManager;
    }

    /**
     * ignoreCancelled skips clicks another listener already cancelled, so those never reach the
     * save or stat handling.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(final InventoryClickEvent event) {
        final Inventory top = event.getView().getTopInventory();
        final EditSession session = this.editManager.sessionForInventory(top);
        if (session == null) return;
        // Clicks outside any inventory window have no clicked inventory and pass through
        // untouched.
        if (event.getClickedInventory() == null) return;

        final int slot = event.getRawSlot();
        // Raw slots number the top inventory first. With a 54-slot view, raw 0 to 53 are the view
        // and 54 upward are the player's own inventory.
        final boolean isTop = slot < top.getSize();

        if (!isTop) {
            // Click in the player's own inventory while a view is open —
            // allow, except shift-click which would push items into the
            // view's top inventory (blocked explicitly).
            if (event.isShiftClick()) event.setCancelled(true);
            return;
        }

        // Save and cancel are matched before the mode check, so both still work in the locked
        // STATS view.
        if (slot == session.saveSlot()) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof final Player viewer) this.editManager.save(viewer);
            return;
        }

        if (slot == session.cancelSlot()) {
            event.setCancelled(true);
            event.getWhoClicked().closeInventory();
            return;
        }

        // STATS mode is fully locked — clicks on stat slots are handed to
        // EditManager; no item actions are allowed.
        if (session.mode() == EditSession.Mode.STATS) {
            event.setCancelled(true);
            // Every STATS click is cancelled, and only slots that map to a stat definition reach
            // EditManager.
            if (event.getWhoClicked() instanceof final Player viewer
                    && StatDef.bySlot(slot) != null) {
                this.editManager.applyStatClick(viewer, slot, event.getClick());
            }
            return;
        }

        if (session.isChromeSlot(slot)) {
            event.setCancelled(true);
            return;
        }

        // Allowed slot — let it through (the item can be picked up, placed,
        // swapped, dropped; normal Minecraft semantics for one inventory).
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(final InventoryDragEvent event) {
        final Inventory top = event.getView().getTopInventory();
        final EditSession session = this.editManager.sessionForInventory(top);
        if (session == null) return;

        // One protected top slot anywhere in the drag cancels the whole drag. Slots in the
        // player's own inventory are not checked.
        for (final int rawSlot : event.getRawSlots()) {
            if (rawSlot < top.getSize()) {
                if (rawSlot == session.saveSlot() || rawSlot == session.cancelSlot()
                        || session.isChromeSlot(rawSlot)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * MONITOR without ignoreCancelled, so the session is abandoned whenever the view closes,
     * including after a click on the cancel slot.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(final InventoryCloseEvent event) {
        final Inventory top = event.getView().getTopInventory();
        final EditSession session = this.editManager.sessionForInventory(top);
        if (session == null) return;
        final HumanEntity human = event.getPlayer();
        this.editManager.abandon(human.getUniqueId());
    }
}
