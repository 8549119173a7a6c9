// Part of the stand-in server (implements the Paper server API).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Persistent data of a player or an item. Values are stored in primitive form (byte, integer,
 * long, double or string); the byte form lists every entry with its key and primitive kind.
 * Thread-safe.
 */
public final class StandInPersistentDataContainer implements PersistentDataContainer {

    private static final int MAGIC = 0x50444331; // "PDC1"
    private static final PersistentDataAdapterContext CONTEXT = StandInPersistentDataContainer::new;

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        P primitive = type.toPrimitive(value, CONTEXT);
        if (tagOf(primitive) < 0) {
            throw new IllegalArgumentException("Unsupported primitive type " + primitive.getClass().getName());
        }
        values.put(key, primitive);
    }

    /**
     * @throws IllegalArgumentException if the stored value has another primitive type, as in Paper
     */
    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) return null;
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The found tag instance (" + stored.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored), CONTEXT);
    }

    @Override
    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public synchronized byte[] serializeToBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().toString());
            Object value = entry.getValue();
            int tag = tagOf(value);
            out.writeByte(tag);
            switch (tag) {
                case 1 -> out.writeByte((Byte) value);
                case 2 -> out.writeInt((Integer) value);
                case 3 -> out.writeLong((Long) value);
                case 4 -> out.writeDouble((Double) value);
                default -> {
                    byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
                    out.writeInt(utf8.length);
                    out.write(utf8);
                }
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    @Override
    public void readFromBytes(byte[] bytes, boolean clear) throws IOException {
        Map<NamespacedKey, Object> read = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("not a serialised persistent data container");
            int count = in.readInt();
            if (count < 0) throw new IOException("negative entry count");
            for (int i = 0; i < count; i++) {
                NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                if (key == null) throw new IOException("invalid key in entry " + i);
                Object value = switch (in.readByte()) {
                    case 1 -> in.readByte();
                    case 2 -> in.readInt();
                    case 3 -> in.readLong();
                    case 4 -> in.readDouble();
                    case 5 -> {
                        int length = in.readInt();
                        if (length < 0 || length > in.available()) throw new IOException("bad string length");
                        yield new String(in.readNBytes(length), StandardCharsets.UTF_8);
                    }
                    default -> throw new IOException("unknown value kind in entry " + i);
                };
                read.put(key, value);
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

    private synchronized Map<NamespacedKey, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    private static int tagOf(Object primitive) {
        if (primitive instanceof Byte) return 1;
        if (primitive instanceof Integer) return 2;
        if (primitive instanceof Long) return 3;
        if (primitive instanceof Double) return 4;
        if (primitive instanceof String) return 5;
        return -1;
    }
}
