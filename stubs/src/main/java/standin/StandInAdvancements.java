// Part of the stand-in server (implements the Paper server API).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

/**
 * The server's advancements: a few vanilla ones with their criteria, including two recipe
 * advancements. An advancement is done when every requirement (a group of criteria of which one
 * suffices) has an awarded criterion.
 */
public final class StandInAdvancements {

    private static final Map<NamespacedKey, Advancement> ALL = new LinkedHashMap<>();

    static {
        // Only these nine advancements exist, far fewer than the vanilla set a Paper server loads,
        // so get gives null for any other key, such as story/enter_the_nether.
        add("story/root", List.of(List.of("crafting_table")));
        add("story/mine_stone", List.of(List.of("get_stone")));
        add("story/upgrade_tools", List.of(List.of("stone_pickaxe")));
        add("story/smelt_iron", List.of(List.of("iron")));
        add("nether/root", List.of(List.of("entered_nether")));
        add("adventure/adventuring_time", List.of(
                List.of("minecraft:plains"), List.of("minecraft:forest"), List.of("minecraft:desert"),
                List.of("minecraft:taiga"), List.of("minecraft:swamp")));
        add("husbandry/balanced_diet", List.of(
                List.of("apple"), List.of("bread"), List.of("carrot"), List.of("cooked_beef")));
        add("recipes/decorations/crafting_table", List.of(List.of("has_planks", "has_the_recipe")));
        add("recipes/misc/stick", List.of(List.of("has_planks", "has_bamboo", "has_the_recipe")));
    }

    private StandInAdvancements() {
    }

    private static void add(String key, List<List<String>> requirements) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        ALL.put(namespacedKey, new StandInAdvancement(namespacedKey, requirements));
    }

    /** Every advancement, in a fixed order. */
    public static List<Advancement> all() {
        return List.copyOf(ALL.values());
    }

    /** The advancement with this key, or null. */
    public static Advancement get(NamespacedKey key) {
        return ALL.get(key);
    }

    /**
     * A player's live progress on one advancement, backed by the given set of awarded criteria.
     */
    static AdvancementProgress progress(Advancement advancement, Set<String> awarded) {
        return new Progress((StandInAdvancement) advancement, awarded);
    }

    private record StandInAdvancement(NamespacedKey key, List<List<String>> requirements) implements Advancement {

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        public Collection<String> getCriteria() {
            Set<String> criteria = new LinkedHashSet<>();
            requirements.forEach(criteria::addAll);
            return criteria;
        }

        @Override
        public String toString() {
            return "Advancement[" + key + "]";
        }
    }

    private record Progress(StandInAdvancement advancement, Set<String> awarded) implements AdvancementProgress {

        @Override
        public boolean isDone() {
            synchronized (awarded) {
                for (List<String> requirement : advancement.requirements()) {
                    if (requirement.stream().noneMatch(awarded::contains)) return false;
                }
                return true;
            }
        }

        @Override
        public boolean awardCriteria(String criteria) {
            // Unlike a Paper server, awarding a criterion here only updates the set: no rewards
            // are given and no advancement-done event is fired when the last requirement is met.
            if (!advancement.getCriteria().contains(criteria)) return false;
            synchronized (awarded) {
                return awarded.add(criteria);
            }
        }

        @Override
        public boolean revokeCriteria(String criteria) {
            synchronized (awarded) {
                return awarded.remove(criteria);
            }
        }

        @Override
        public Collection<String> getAwardedCriteria() {
            synchronized (awarded) {
                return new ArrayList<>(awarded);
            }
        }
    }
}
