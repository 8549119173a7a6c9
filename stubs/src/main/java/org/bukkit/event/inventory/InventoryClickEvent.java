// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of the open view (raw slot -999: outside the window). */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
                               InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** @return the slot index within the clicked inventory */
    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    /** @return the inventory that was clicked, or null for a click outside the window */
    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    /** @return the item in the clicked slot, or null */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return slotType == InventoryType.SlotType.OUTSIDE || clicked == null ? null : clicked.getItem(getSlot());
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
