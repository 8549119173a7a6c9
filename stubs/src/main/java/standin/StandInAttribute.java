// Part of the stand-in server (implements the Paper server API).
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;

/**
 * An attribute constant: its key and the base value a player starts with, or null for the
 * attributes players do not have (mob-only ones such as {@code follow_range}).
 */
public record StandInAttribute(NamespacedKey key, Double playerDefault) implements Attribute {

    public StandInAttribute(String key, Double playerDefault) {
        this(NamespacedKey.minecraft(key), playerDefault);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
