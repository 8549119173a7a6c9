// Stand-in for the Paper server API.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfigurationOptions;

/** Options of a file configuration: adds the header written as comments on save. */
public class FileConfigurationOptions extends MemoryConfigurationOptions {

    private String header;

    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
