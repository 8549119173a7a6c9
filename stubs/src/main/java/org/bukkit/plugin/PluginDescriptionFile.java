// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml: name, version, main class, dependencies and commands. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /**
     * @throws IllegalArgumentException if name, version or main is missing
     */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml().load(reader);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // Unlike Bukkit, which rejects a name with characters other than letters, digits, spaces,
        // dots, underscores and hyphens and turns spaces into underscores, this stub keeps the
        // name unchecked.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        // These lists are mutable here, while Bukkit hands out immutable ones.
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        loadBefore = strings(map.get("loadbefore"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((key, value) -> commands.put(String.valueOf(key),
                    value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return value.toString();
    }

    /** A YAML list of names, or a single name. */
    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(v -> out.add(String.valueOf(v)));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    /** @return command name to its properties (aliases, permission, usage, ...) */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
