package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.exception.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Encodes item stacks as Base64 strings for the JSON payload, through Paper's
 * {@link ItemStack#serializeAsBytes()}, which records the data version so items are upgraded
 * when read on a newer server.
 *
 * <p>Format: Base64 of a slot count followed by, per slot, the byte length (0 for an empty slot)
 * and the item bytes. Length, order and empty slots survive the round trip; empty slots (null,
 * air or amount 0) come back as {@code null}.
 *
 * <p>A single item is stored as a one-slot array, so {@link #toBase64} and
 * {@link #arrayToBase64} output can be read by either {@link #fromBase64} or
 * {@link #arrayFromBase64}. The off-hand is written as a single item by capture and as a
 * one-slot array by the editor, and both forms read back the same.
 */
public final class ItemStackSerializer {

    private ItemStackSerializer() {}

    /**
     * @throws IOException if an item cannot be serialised
     */
    public static @NotNull String arrayToBase64(@NotNull ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                if (isEmpty(item)) {
                    out.writeInt(0);
                    continue;
                }
                byte[] data;
                try {
                    data = item.serializeAsBytes();
                } catch (RuntimeException e) {
                    throw new SerializationException("Failed to serialize item " + item.getType(), e);
                }
                out.writeInt(data.length);
                out.write(data);
            }
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Decodes what {@link #arrayToBase64} or {@link #toBase64} wrote.
     *
     * @return the slots, with {@code null} for empty ones; an empty array for null or empty
     *         input; never null
     * @throws IOException            if the data is corrupt or an item cannot be read
     * @throws ClassNotFoundException declared for callers that handle object-stream formats; this
     *                                format does not throw it
     */
    public static @NotNull ItemStack[] arrayFromBase64(@Nullable String base64)
            throws IOException, ClassNotFoundException {
        return decode(base64);
    }

    /**
     * Encodes one item (null or air allowed) as a one-slot array.
     */
    public static @NotNull String toBase64(@Nullable ItemStack item) throws IOException {
        return arrayToBase64(new ItemStack[]{item});
    }

    /**
     * @return the first slot of the decoded data, or {@code null} when it is empty or the input
     *         is null or empty
     * @throws IOException if the data is corrupt or the item cannot be read
     */
    public static @Nullable ItemStack fromBase64(@Nullable String base64) throws IOException {
        ItemStack[] items = decode(base64);
        return items.length > 0 ? items[0] : null;
    }

    private static ItemStack[] decode(@Nullable String base64) throws IOException {
        // The editor decodes fields that were never captured, which are null.
        if (base64 == null || base64.isEmpty()) return new ItemStack[0];
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Item data is not valid Base64", e);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            int count = in.readInt();
            // Every slot takes at least 4 bytes, so a larger count can only come from corrupt data.
            if (count < 0 || count > raw.length / 4) {
                throw new SerializationException("Corrupt item data: slot count " + count);
            }
            ItemStack[] items = new ItemStack[count];
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                if (length == 0) continue;
                if (length < 0 || length > in.available()) {
                    throw new SerializationException("Corrupt item data: length " + length + " in slot " + i);
                }
                byte[] data = in.readNBytes(length);
                try {
                    items[i] = ItemStack.deserializeBytes(data);
                } catch (RuntimeException e) {
                    throw new SerializationException("Failed to deserialize item in slot " + i, e);
                }
            }
            return items;
        } catch (EOFException e) {
            throw new SerializationException("Truncated item data", e);
        }
    }

    private static boolean isEmpty(@Nullable ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
