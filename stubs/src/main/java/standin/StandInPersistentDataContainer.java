// Part of the stand-in server (implements the Paper server API).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Persistent data of a player or an item. Values are strings (the only {@link PersistentDataType}
 * of the stand-in); the byte form lists every entry with its key. Thread-safe.
 */
public final class StandInPersistentDataContainer implements PersistentDataContainer {

    private static final int MAGIC = 0x50444331; // "PDC1"

    private final Map<NamespacedKey, String> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        // Only strings can be stored: the value is cast to String and the type never converts it,
        // so another type fails with ClassCastException. Bukkit converts the value through the
        // type and accepts all of its primitive types.
        values.put(key, (String) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // The type is ignored; Bukkit checks the stored value against the type and throws on a
        // mismatch.
        return (C) values.get(key);
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public synchronized byte[] serializeToBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().toString());
            out.writeUTF(entry.getValue());
        }
        out.flush();
        return bytes.toByteArray();
    }

    @Override
    public void readFromBytes(byte[] bytes, boolean clear) throws IOException {
        Map<NamespacedKey, String> read = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("not a serialised persistent data container");
            int count = in.readInt();
            if (count < 0) throw new IOException("negative entry count");
            for (int i = 0; i < count; i++) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                if (key == null) throw new IOException("invalid key in entry " + i);
                read.put(key, in.readUTF());
            }
            if (in.available() > 0) throw new IOException("trailing bytes after container");
        }
        synchronized (this) {
            if (clear) values.clear();
            values.putAll(read);
        }
    }

    /** An independent copy of this container. */
    public synchronized StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInPersistentDataContainer other)) return false;
        return other == this || snapshot().equals(other.snapshot());
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }

    private synchronized Map<NamespacedKey, String> snapshot() {
        return new LinkedHashMap<>(values);
    }
}
