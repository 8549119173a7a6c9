// Stand-in for the Paper server API.
package org.bukkit.configuration;

/** The root section of a configuration, with optional defaults and options. */
public class MemoryConfiguration extends MemorySection {

    protected MemoryConfiguration defaults;
    protected MemoryConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    public MemoryConfigurationOptions options() {
        if (options == null) {
            options = new MemoryConfigurationOptions();
        }
        return options;
    }
}
