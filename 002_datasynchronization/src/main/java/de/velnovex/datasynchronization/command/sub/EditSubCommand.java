/*
 * Resolves a target player and opens an edit GUI for one of three kinds of stored data. The sender
 * must be an in-game player, because the GUI is opened for them. The data kind is chosen from
 * aliases before any player lookup, and the loading and GUI work is handed to the edit manager
 * inside the offline-player callback.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.edit.EditSession;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync edit <player> <inventory|enderchest|stats>} — opens an
 * interactive GUI for editing another player's stored inventory,
 * ender chest, or stats.
 */
public final class EditSubCommand implements SubCommand {

        private final CommandContext ctx;

        public EditSubCommand(CommandContext ctx) {
                this.ctx = ctx;
        }

        @Override
        public String name() {
                return "edit";
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
                if (!(sender instanceof Player viewer)) {
                        MessageUtil.sendError(sender, Lang.get("command.edit.requires-player"));
                        return;
                }
                if (args.length < 3) {
                        MessageUtil.sendError(sender, Lang.get("command.edit.usage"));
                        return;
                }
                EditSession.Mode mode;
                // Each alias maps to one mode: inventory/inv, enderchest/ec/ender,
                // stats/stat/vitals. Any other word is rejected before the player is looked up.
                switch (args[2].toLowerCase()) {
                        case "inventory", "inv"   -> mode = EditSession.Mode.INVENTORY;
                        case "enderchest", "ec", "ender" -> mode = EditSession.Mode.ENDERCHEST;
                        case "stats", "stat", "vitals" -> mode = EditSession.Mode.STATS;
                        default -> {
                                MessageUtil.sendError(sender,
                                        Lang.get("command.edit.unknown-target", "target", args[2]));
                                return;
                        }
                }
                ctx.withOfflinePlayer(sender, args[1], target -> {
                        MessageUtil.sendInfo(viewer, Lang.get("command.edit.loading", Map.of(
                                "mode", mode.name().toLowerCase(),
                                "player", target.getName() != null ? target.getName() : target.getUniqueId())));
                        // The loading message is sent first; the edit manager then takes over with
                        // the viewer, the target and the chosen mode.
                        ctx.editManager().open(viewer, target, mode);
                });
        }
}
