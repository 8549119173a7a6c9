// Stand-in for the Paper server API.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/**
 * A stack of items: material, amount and meta. {@link #getItemMeta()} returns a copy and
 * {@link #setItemMeta(ItemMeta)} stores a copy. Paper's {@link #serializeAsBytes()} and
 * {@link #deserializeBytes(byte[])} round-trip all of it.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** True if the item has meta that differs from a fresh item's. */
    public boolean hasItemMeta() {
        return meta != null && !type.isAir() && !meta.isEmpty();
    }

    /**
     * A copy of the meta ({@link org.bukkit.inventory.meta.SkullMeta} for player heads), or null
     * for air.
     */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : StandInItemMeta.forMaterial(type, null);
    }

    /**
     * Stores a copy of the meta; null removes it.
     *
     * @return false if the item is air and cannot carry meta
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        meta = StandInItemMeta.forMaterial(type, itemMeta);
        return true;
    }

    /** True if the other stack has the same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    /**
     * Paper: the item as bytes, readable by {@link #deserializeBytes(byte[])}.
     *
     * @throws IllegalArgumentException if the item is empty (air or amount below 1)
     */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        return StandInItemMeta.serializeItem(type, amount, hasItemMeta() ? meta : null);
    }

    /**
     * Paper: reads an item written by {@link #serializeAsBytes()}.
     *
     * @throws IllegalArgumentException if the bytes are not a serialised item
     */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return StandInItemMeta.deserializeItem(bytes);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta != null ? meta.clone() : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
