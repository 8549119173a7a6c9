// Stand-in for the Paper server API.
package org.bukkit.persistence;

import java.io.IOException;

import org.bukkit.NamespacedKey;

/**
 * Typed key-value data stored on a holder. Values are kept in their primitive form; Paper's
 * byte form round-trips the whole container.
 */
public interface PersistentDataContainer {

    /**
     * Stores a value under the key, replacing any previous one.
     */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /**
     * @return the value under the key, or null if there is none or it has another primitive type
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** Paper: the container as bytes, readable by {@link #readFromBytes(byte[], boolean)}. */
    byte[] serializeToBytes() throws IOException;

    /**
     * Paper: reads what {@link #serializeToBytes()} wrote into this container.
     *
     * @param clear whether to remove all current entries first
     * @throws IOException if the bytes are not a serialised container
     */
    void readFromBytes(byte[] bytes, boolean clear) throws IOException;
}
