// Stand-in for the Paper server API.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * A {@code namespace:key} identifier with value semantics, validated like Bukkit's.
 */
public final class NamespacedKey {

    /** The namespace of everything built into the game. */
    public static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * @throws IllegalArgumentException if the namespace or key holds characters Bukkit rejects
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !isValidKey(key)) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** Creates a key in the namespace of the plugin: its name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /** Creates a key in the {@code minecraft} namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * Parses {@code namespace:key}, or a bare key in the namespace of {@code defaultNamespace}
     * ({@code minecraft} when null).
     *
     * @return the key, or null if the string is not a valid key
     * @throws IllegalArgumentException if the string is null or empty
     */
    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : "";
        if (parts.length == 1) {
            String value = parts[0];
            if (value.isEmpty() || !isValidKey(value)) return null;
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, value) : minecraft(value);
        }
        if (!isValidKey(key)) return null;
        String namespace = parts[0];
        if (namespace.isEmpty()) {
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        }
        if (!isValidNamespace(namespace)) return null;
        return new NamespacedKey(namespace, key);
    }

    /** {@link #fromString(String, Plugin)} with the {@code minecraft} namespace as default. */
    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    /** Returns {@code namespace:key}. */
    @Override
    public String toString() {
        return namespace + ":" + key;
    }

    private static boolean isValidNamespace(String namespace) {
        return !namespace.isEmpty() && VALID_NAMESPACE.matcher(namespace).matches();
    }

    private static boolean isValidKey(String key) {
        return !key.isEmpty() && VALID_KEY.matcher(key).matches();
    }
}
