// Stand-in for the Paper server API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: keys to values or sub-sections, addressed by dotted paths
 * ("data.pool-settings.minimum-idle"). Getters without a default fall back to the defaults of
 * the root configuration; getters with a default return that default when the path is not set.
 */
public interface ConfigurationSection {

    /** @param deep also the keys of sub-sections, as dotted paths */
    Set<String> getKeys(boolean deep);

    /** @return the value or sub-section at the path, else its default, else null */
    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value at the path, creating sub-sections as needed; null removes it. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    /** @return the sub-section at the path, or null if there is none (also none among the defaults) */
    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    /** @return the list's strings, numbers and booleans as strings; empty if not a list */
    List<String> getStringList(String path);

    /** @return the list's maps; empty if not a list */
    List<Map<?, ?>> getMapList(String path);
}
