/*
 * Implements the reset command, which resets chosen sections of one player's data to fixed
 * defaults. The type list is checked against RESET_TYPES and the target is resolved before
 * confirmation is asked. It then loads the stored data, rebuilds it through resetFields and writes
 * it back with restoreFromHistory. Only after that write succeeds are the same types reset on the
 * live data of a player who is online. An audit entry and a success message follow. resetFields is
 * the single place that maps each type to the data keys it touches and their default values.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code reset <player> --type <list> [--reason X] [confirm]}. */
public final class ResetSubCommand implements SubCommand {

    /**
     * LinkedHashSet keeps the listed order, so usage and error messages show the types in this
     * order; every entry needs a matching case in resetFields.
     */
    public static final Set<String> RESET_TYPES = new LinkedHashSet<>(Arrays.asList(
            "inventory", "armor", "offhand", "enderchest",
            "experience", "health", "food", "air", "potioneffects"
    ));

    private final CommandContext ctx;

    public ResetSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "reset"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The minimum form is the command, the player, --type and the list, and --type must sit
        // exactly in the third position.
        if (args.length < 4 || !"--type".equalsIgnoreCase(args[2])) {
            MessageUtil.sendError(sender, Lang.get("command.reset.usage"));
            MessageUtil.sendRaw(sender, Lang.get("command.reset.types-line",
                    "types", String.join(", ", RESET_TYPES)));
            return;
        }
        Set<String> types = CommandUtils.parseTypeList(args[3]);
        // Every type is validated before the player lookup, so one unknown entry rejects the whole
        // command.
        for (String t : types) {
            if (!RESET_TYPES.contains(t)) {
                MessageUtil.sendError(sender, Lang.get("command.reset.unknown-type",
                        Map.of("type", t, "valid", String.join(", ", RESET_TYPES))));
                return;
            }
        }

        // Five tokens are needed for "confirm" to count, since the first four are the fixed
        // command, player, --type and list.
        boolean hasConfirm = args.length >= 5 && "confirm".equalsIgnoreCase(args[args.length - 1]);
        String reason = CommandUtils.multiTokenFlagValue(args, "--reason");

        ctx.withOfflinePlayer(sender, args[1], target -> {
            String name = CommandUtils.playerName(target);
            // The action key includes the UUID and the joined type list, so a confirmation is tied
            // to this player and this exact selection of types.
            String action = "reset:" + target.getUniqueId() + ":" + String.join(",", types);
            if (!ctx.confirmations().require(sender, hasConfirm, action,
                    Lang.get("command.reset.confirm-prompt",
                            Map.of("types", String.join(", ", types), "player", name)))) {
                return;
            }

            ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(target.getUniqueId()), current -> {
                // A player with no stored record cannot be reset; nothing is written in that case.
                if (current == null) {
                    MessageUtil.sendError(sender, Lang.get("command.reset.no-data", "player", name));
                    return;
                }
                // Only the chosen keys are overwritten; all other fields of the stored data are
                // carried over unchanged through the map round trip.
                Map<String, Object> merged = resetFields(current.toMap(), types);
                PlayerData freshData = PlayerData.fromMap(merged);
                ctx.asyncThenMain(sender,
                        ctx.storageManager().restoreFromHistory(target.getUniqueId(), freshData),
                        v -> {
                            Player online = Bukkit.getPlayer(target.getUniqueId());
                            if (online != null && online.isOnline()) {
                                // The player's own entity thread resets the types on the live
                                // data, so unsaved progress in other sections stays. Online status
                                // is checked again inside the task because the player may leave
                                // before it runs.
                                FoliaScheduler.runOnEntity(online, () -> {
                                    if (online.isOnline()) ctx.playerDataService().applyOntoLive(online,
                                            live -> PlayerData.fromMap(resetFields(live.toMap(), types)));
                                });
                            }
                            // The reason, if given, is appended as " reason=X", just as in the
                            // purge command.
                            String details = "reset: " + String.join(",", types);
                            if (reason != null && !reason.isEmpty()) details += " reason=" + reason;
                            ctx.auditLog().record(target.getUniqueId().toString(), name,
                                    AuditEntry.Action.RESET,
                                    sender instanceof Player ? sender.getName() : "console",
                                    details);
                            MessageUtil.sendSuccess(sender, Lang.get("command.reset.success",
                                    Map.of("types", String.join(", ", types), "player", name)));
                        }, "Reset failed: ");
            }, "Failed to load data: ");
        });
    }

    private static Map<String, Object> resetFields(Map<String, Object> data, Set<String> types) {
        // The input map is copied so it is not modified, and into a HashMap because clearing a
        // section stores a null value.
        Map<String, Object> out = new HashMap<>(data);
        for (String t : types) {
            // There is no default branch; an unknown type is silently ignored, which relies on
            // execute having validated the list.
            switch (t) {
                case "inventory" -> out.put("inventory", null);
                case "armor" -> out.put("armor", null);
                // Type names and map keys differ here, for example "offhand" writes "offHand" and
                // "enderchest" writes "enderChest".
                case "offhand" -> out.put("offHand", null);
                case "enderchest" -> out.put("enderChest", null);
                // The experience type zeroes all four related fields together: level, exp
                // progress, total experience and score.
                case "experience" -> {
                    out.put("level", 0);
                    out.put("exp", 0f);
                    out.put("totalExperience", 0);
                    out.put("score", 0);
                }
                case "health" -> {
                    out.put("health", 20.0);
                    out.put("healthScale", 20.0);
                }
                case "food" -> {
                    out.put("foodLevel", 20);
                    out.put("saturation", 5f);
                    out.put("exhaustion", 0f);
                }
                case "air" -> {
                    out.put("remainingAir", 300);
                    out.put("maximumAir", 300);
                }
                // Potion effects are cleared with an empty list rather than null.
                case "potioneffects" -> out.put("potionEffects", new ArrayList<>());
            }
        }
        return out;
    }
}
