/*
 * Prints one player's stored record to the command sender, either as localized text lines grouped
 * by section or as a JSON dump of the raw stored map. execute checks the player argument, gets the
 * selection from parseSections, resolves the player through the context, loads the record from
 * storage and prints from the callback. Text output calls render once per selected section, and
 * render formats values through entry, location and container. JSON output instead filters the
 * record's map with keysOf. The only state is the injected context; every helper is static.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.ItemStackSerializer;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /datasync lookup <player> [--section status,location,effects,attributes,statistics,inventory,modules|all] [--json]}
 *
 * <p>The text counterpart of the view GUI, usable from the console: prints the player's stored
 * record section by section, or (with {@code --json}) the stored map as pretty-printed JSON,
 * restricted to the selected sections' keys.
 */
public final class LookupSubCommand implements SubCommand {

    /** Section tokens in output order. */
    private static final List<String> SECTIONS = List.of(
            "status", "location", "effects", "attributes", "statistics", "inventory", "modules");
    /** Statistics are listed highest first and cut off after this many. */
    private static final int MAX_STATISTICS = 10;
    /** Module data longer than this is shortened in text output. */
    private static final int MAX_MODULE_CHARS = 256;

    /**
     * Supplies the player lookup, storage access and the load-then-callback step used by execute.
     */
    private final CommandContext ctx;

    public LookupSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "lookup"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // A second token starting with "--" means the player name was left out, as in "/datasync
        // lookup --json", so a flag is never taken as a name.
        if (args.length < 2 || args[1].startsWith("--")) {
            MessageUtil.sendError(sender, Lang.get("command.lookup.usage"));
            return;
        }
        List<String> sections = parseSections(sender, args);
        if (sections == null) return; // error message already sent
        boolean json = CommandUtils.hasFlag(args, "--json");

        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            UUID uuid = target.getUniqueId();
            ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(uuid), data -> {
                // A null record means nothing is stored for this player, which is reported as an
                // error instead of printing empty sections.
                if (data == null) {
                    MessageUtil.sendError(sender, Lang.get("command.lookup.no-data", "player", targetName));
                    return;
                }
                if (json) {
                    // Sorted keys make the output stable and easy to scan.
                    Map<String, Object> map = new TreeMap<>(data.toMap());
                    // Filtering only happens when some sections were left out, so with all seven
                    // selected every key stays, including keys that no keysOf set lists.
                    if (sections.size() < SECTIONS.size()) {
                        // A key survives if any selected section's key set contains it; with
                        // "--section location" only the location and bed-spawn keys remain.
                        map.keySet().removeIf(key -> sections.stream().noneMatch(s -> keysOf(s).contains(key)));
                    }
                    MessageUtil.sendPlain(sender, JsonCodec.prettyGson().toJson(map));
                    return;
                }
                MessageUtil.sendRaw(sender, Lang.get("command.lookup.header",
                        Map.of("player", targetName, "uuid", uuid)));
                for (String section : sections) {
                    MessageUtil.sendRaw(sender, Lang.get("command.lookup.section-header", "section", section));
                    List<String> lines = render(section, data);
                    // render returns a new mutable list, so the placeholder can be added here, and
                    // every selected header is followed by at least one line.
                    if (lines.isEmpty()) lines.add(Lang.get("command.lookup.empty"));
                    lines.forEach(line -> MessageUtil.sendRaw(sender, line));
                }
            }, "Failed to load data: ");
        });
    }

    /**
     * Returns the selected sections in output order, or null after sending an error for an
     * unknown token. An absent flag or "all" selects every section.
     */
    private static List<String> parseSections(CommandSender sender, String[] args) {
        String raw = CommandUtils.flagValue(args, "--section");
        if (raw == null) return SECTIONS;
        Set<String> wanted = CommandUtils.parseTypeList(raw);
        if (wanted.isEmpty() || wanted.contains("all")) return SECTIONS;
        // All tokens are checked before anything is printed, so one unknown token such as "stats"
        // rejects the whole command even when the others are valid.
        for (String s : wanted) {
            if (!SECTIONS.contains(s)) {
                MessageUtil.sendError(sender, Lang.get("command.lookup.unknown-section",
                        Map.of("input", s, "valid", String.join(", ", SECTIONS) + ", all")));
                return null;
            }
        }
        // Filtering SECTIONS instead of wanted keeps the fixed output order, so "inventory,status"
        // yields [status, inventory].
        return SECTIONS.stream().filter(wanted::contains).toList();
    }

    /** The stored-map keys ({@link PlayerData#toMap()}) a section covers, for --json. */
    private static Set<String> keysOf(String section) {
        // Only the seven tokens accepted by parseSections reach this switch, so the default branch
        // stands for "modules".
        return switch (section) {
            case "status" -> Set.of(PlayerData.K_GAME_MODE, PlayerData.K_LEVEL, PlayerData.K_EXP,
                    PlayerData.K_TOTAL_EXPERIENCE, PlayerData.K_SCORE, PlayerData.K_HEALTH,
                    PlayerData.K_HEALTH_SCALE, PlayerData.K_FOOD_LEVEL, PlayerData.K_SATURATION,
                    PlayerData.K_EXHAUSTION, PlayerData.K_REMAINING_AIR, PlayerData.K_MAXIMUM_AIR,
                    PlayerData.K_ALLOW_FLIGHT, PlayerData.K_FLYING, PlayerData.K_FLY_SPEED,
                    PlayerData.K_WALK_SPEED);
            case "location" -> Set.of(PlayerData.K_LOCATION, PlayerData.K_BED_SPAWN_LOC);
            case "effects" -> Set.of(PlayerData.K_POTION_EFFECTS);
            case "attributes" -> Set.of(PlayerData.K_ATTRIBUTES);
            case "statistics" -> Set.of(PlayerData.K_STATISTICS);
            case "inventory" -> Set.of(PlayerData.K_INVENTORY, PlayerData.K_ARMOR,
                    PlayerData.K_OFF_HAND, PlayerData.K_ENDER_CHEST);
            default -> Set.of(PlayerData.K_MODULES);
        };
    }

    /** Renders one section as MiniMessage lines; an empty list means nothing is stored. */
    private static List<String> render(String section, PlayerData d) {
        // Kept mutable because execute may add the empty-section line to it.
        List<String> out = new ArrayList<>();
        switch (section) {
            case "status" -> {
                // Map.of rejects null values, which is why a missing game mode is replaced with
                // "?".
                out.add(Lang.get("command.lookup.status-mode", Map.of(
                        "gamemode", d.getGameMode() != null ? d.getGameMode() : "?",
                        "flight", d.isAllowFlight(), "flying", d.isFlying())));
                out.add(Lang.get("command.lookup.status-vitals", Map.of(
                        "health", String.format("%.1f", d.getHealth()),
                        "food", d.getFoodLevel(),
                        "saturation", String.format("%.1f", d.getSaturation()),
                        "air", d.getRemainingAir(), "max-air", d.getMaximumAir())));
                // The exp value is shown as a percentage: 0.456 × 100 = 45.6, which Math.round
                // turns into 46.
                out.add(Lang.get("command.lookup.status-experience", Map.of(
                        "level", d.getLevel(), "progress", Math.round(d.getExp() * 100f),
                        "total", d.getTotalExperience())));
            }
            case "location" -> {
                // location always returns a line, even for an unset location, so this section is
                // never empty.
                out.add(location(Lang.get("view.section.location.label-location"), d.getLocation()));
                out.add(location(Lang.get("view.section.location.label-bed-spawn"), d.getBedSpawnLocation()));
            }
            case "effects" -> {
                if (d.getPotionEffects() != null) {
                    // Amplifier 0 is shown as level 1. The duration uses integer division by 20,
                    // so 200 ticks show as "10s" and 30 ticks as "1s".
                    for (var e : d.getPotionEffects()) {
                        // Durations are stored in ticks; a negative one never runs out.
                        out.add(Lang.get("command.lookup.effect", Map.of("type", e.type(),
                                "level", e.amplifier() + 1,
                                "duration", e.duration() < 0 ? "∞" : e.duration() / 20 + "s")));
                    }
                }
            }
            case "attributes" -> {
                if (d.getAttributes() != null) {
                    // Copying into a TreeMap lists the attributes in alphabetical key order.
                    new TreeMap<>(d.getAttributes()).forEach((k, v) -> out.add(entry(k, v)));
                }
            }
            case "statistics" -> {
                Map<String, Long> stats = d.getStatistics();
                if (stats != null && !stats.isEmpty()) {
                    // Entries are sorted by value, highest first. With 15 statistics the top 10
                    // are listed, followed by a "more" line with remaining = 15 − 10 = 5.
                    stats.entrySet().stream()
                            .sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()))
                            .limit(MAX_STATISTICS)
                            .forEach(e -> out.add(entry(e.getKey(), e.getValue())));
                    if (stats.size() > MAX_STATISTICS) {
                        out.add(Lang.get("command.lookup.more", "remaining", stats.size() - MAX_STATISTICS));
                    }
                }
            }
            case "inventory" -> {
                // All four containers always produce a line, so this section is never empty. The
                // labels are the stored-map key names, not localized text.
                out.add(container(PlayerData.K_INVENTORY, d.getInventory()));
                out.add(container(PlayerData.K_ARMOR, d.getArmor()));
                out.add(container(PlayerData.K_OFF_HAND, d.getOffHand()));
                out.add(container(PlayerData.K_ENDER_CHEST, d.getEnderChest()));
            }
            // Module ids are sorted, and each module's values are turned into compact JSON before
            // being shortened.
            default -> new TreeMap<>(d.getModuleData()).forEach((id, values) -> {
                String text = JsonCodec.gson().toJson(values);
                // A 300-character value keeps its first 256 characters followed by "…"; values of
                // 256 characters or fewer are left as they are.
                if (text.length() > MAX_MODULE_CHARS) text = text.substring(0, MAX_MODULE_CHARS) + "…";
                out.add(entry(id, text));
            });
        }
        return out;
    }

    /**
     * String.valueOf turns a null value into "null", so Map.of never receives a null.
     */
    private static String entry(String key, Object value) {
        // Keys and module values are free text; escaping keeps them from acting as tags.
        return Lang.get("command.lookup.entry", Map.of(
                "key", CommandUtils.safeMini(key), "value", CommandUtils.safeMini(String.valueOf(value))));
    }

    private static String location(String label, PlayerData.SerializedLocation loc) {
        if (loc == null) return Lang.get("command.lookup.location-unset", "label", label);
        // Coordinates are rounded to one decimal place, so x = 12.345 prints as "12.3".
        return Lang.get("command.lookup.location", Map.of("label", label, "world", loc.world(),
                "x", String.format("%.1f", loc.x()), "y", String.format("%.1f", loc.y()),
                "z", String.format("%.1f", loc.z())));
    }

    /**
     * Summarises one stored item container as "material xN" entries. The off-hand's single item
     * is stored as a one-slot array, so it decodes the same way. A missing or undecodable value
     * counts as empty.
     */
    private static String container(String label, String base64) {
        List<String> items = new ArrayList<>();
        try {
            for (ItemStack item : ItemStackSerializer.arrayFromBase64(base64)) {
                // Null and air slots are skipped, so "count" is the number of occupied stacks, not
                // the number of slots.
                if (item == null || item.getType().isAir()) continue;
                // The material name is lower-cased and followed by the stack size, for example
                // "diamond_sword x1".
                items.add(item.getType().name().toLowerCase() + " x" + item.getAmount());
            }
        } catch (Exception ignored) {
            // Treated like an empty container, as the view GUI does.
        }
        if (items.isEmpty()) return Lang.get("command.lookup.container-empty", "container", label);
        return Lang.get("command.lookup.container", Map.of(
                "container", label, "count", items.size(), "items", String.join(", ", items)));
    }
}
