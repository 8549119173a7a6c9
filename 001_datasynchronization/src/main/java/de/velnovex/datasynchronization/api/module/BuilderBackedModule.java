/*
 * Adapts the lambdas collected by the builder into a complete SyncModule. The availability check,
 * capture and apply calls are each forwarded to a stored function. Capture results are turned into
 * plain maps, and stored maps are wrapped back into ModuleData before apply runs. Priority, data
 * version, dependencies and default config are returned exactly as the builder passed them. Config
 * loading does nothing, there are no scheduled tasks, and every other hook keeps the interface
 * default.
 */
package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

final class BuilderBackedModule implements SyncModule {

    private final String id;
    private final String pluginName;
    private final BooleanSupplier availFn;
    private final Function<Player, ModuleData> captureFn;
    private final BiConsumer<Player, ModuleData> applyFn;
    private final int priority;
    private final int dataVersion;
    private final Set<String> dependencies;
    private final Map<String, Object> defaultConfig;

    BuilderBackedModule(String id, String pluginName,
                        BooleanSupplier availFn,
                        Function<Player, ModuleData> captureFn,
                        BiConsumer<Player, ModuleData> applyFn,
                        int priority, int dataVersion,
                        Set<String> dependencies,
                        Map<String, Object> defaultConfig) {
        this.id = id;
        this.pluginName = pluginName;
        this.availFn = availFn;
        this.captureFn = captureFn;
        this.applyFn = applyFn;
        this.priority = priority;
        this.dataVersion = dataVersion;
        this.dependencies = dependencies;
        this.defaultConfig = defaultConfig;
    }

    @Override public String getId() {return id;}
    @Override public String getPluginName() {return pluginName;}
    /**
     * The supplier runs on every call, so the answer can change while the module stays registered.
     */
    @Override public boolean isAvailable() {return availFn.getAsBoolean();}

    @Override
    public Map<String, Object> capture(Player player) {
        ModuleData data = captureFn.apply(player);
        // A null result from the capture lambda becomes an immutable empty map, so callers never
        // receive null. For DefaultModuleData, toMap() returns a fresh HashMap.
        return data != null ? data.toMap() : Collections.emptyMap();
    }

    @Override
    public void apply(Player player, Map<String, Object> data) {
        // A null or empty map is turned into the shared empty view. Any other map is wrapped
        // without being copied, so the apply lambda reads the caller's map directly.
        applyFn.accept(player, ModuleData.wrap(data));
    }

    @Override public int getPriority() {return priority;}
    @Override public int getDataVersion() {return dataVersion;}
    /**
     * The builder always sets this to an immutable Set.copyOf snapshot or to an empty set.
     */
    @Override public Set<String> getDependencies() {return dependencies;}
    @Override public Map<String, Object> getDefaultConfig() {return defaultConfig;}

    /**
     * The section is ignored; a builder-made module has no hook to read its own config.
     */
    @Override public void onConfigLoad(@Nullable ConfigurationSection section) {}
    @Override public List<ModuleTask> getScheduledTasks() {return Collections.emptyList();}
}
