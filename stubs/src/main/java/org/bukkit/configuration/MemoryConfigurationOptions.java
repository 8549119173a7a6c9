// Stand-in for the Paper server API.
package org.bukkit.configuration;

/** Options of a configuration. */
public class MemoryConfigurationOptions {

    private boolean copyDefaults;

    /** @return whether the defaults count as set values (in getKeys, isSet and when saving) */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public MemoryConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
