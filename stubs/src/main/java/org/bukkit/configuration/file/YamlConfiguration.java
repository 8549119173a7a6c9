// Stand-in for the Paper server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written as YAML (SnakeYAML). */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        Map<String, Object> values = toMap(this);
        // The indent is fixed at 2 and nothing but the header is written as comments; Bukkit takes
        // the indent from its options and also writes key comments and a footer.
        String dump = values.isEmpty() ? "" : new Yaml(dumperOptions).dump(values);

        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        return out.append(dump).toString();
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection sub ? toMap(sub) : value);
        }
        return out;
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded;
        try {
            // SnakeYAML's default loader limits and its safe constructor apply here; Bukkit lifts
            // the alias and size limits and turns maps tagged "==" into serializable objects.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            // Bukkit throws the checked InvalidConfigurationException here instead.
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> top)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        convertMapsToSections(top, this);
    }

    private static void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> sub) {
                convertMapsToSections(sub, section.createSection(key));
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions();
        }
        return (YamlConfigurationOptions) options;
    }

    /** @return the file's configuration; empty if the file is missing, or invalid (logged) */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file gives an empty configuration.
        } catch (IOException | IllegalArgumentException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** @return the reader's configuration; empty if it is invalid (logged) */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
