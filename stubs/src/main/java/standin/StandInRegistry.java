// Part of the stand-in server (implements the Paper server API).
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/**
 * A registry over a fixed list of keyed objects, in declaration order.
 *
 * @param <T> the kind of object
 */
public final class StandInRegistry<T extends Keyed> implements Registry<T> {

    private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

    private StandInRegistry(Iterable<T> entries) {
        for (T entry : entries) byKey.put(entry.getKey(), entry);
    }

    /** The constants of an enum, leaving out those without a key (like {@code EntityType.UNKNOWN}). */
    public static <T extends Enum<T> & Keyed> StandInRegistry<T> ofEnum(Class<T> type) {
        List<T> entries = new ArrayList<>();
        for (T constant : type.getEnumConstants()) {
            try {
                constant.getKey();
                entries.add(constant);
            } catch (IllegalArgumentException noKey) {
                // not registered
            }
        }
        return new StandInRegistry<>(entries);
    }

    /** The values of the public static fields of the type that hold instances of it. */
    public static <T extends Keyed> StandInRegistry<T> ofConstants(Class<T> type) {
        List<T> entries = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                try {
                    entries.add(type.cast(field.get(null)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return new StandInRegistry<>(entries);
    }

    @Override
    public T get(NamespacedKey key) {
        return byKey.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byKey.values()).iterator();
    }
}
