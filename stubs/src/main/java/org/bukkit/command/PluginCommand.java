// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml; runs through the executor the plug-in sets. */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name, aliases, permission, usage);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            // Bukkit throws CommandException here; this stub throws IllegalStateException, and it
            // does not wrap exceptions from the executor in CommandException as Bukkit does.
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.",
                    NamedTextColor.RED));
            return true;
        }
        // Without an executor the plug-in itself answers, and a plain JavaPlugin returns false.
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        if (completer != null) {
            completions = completer.onTabComplete(sender, this, alias, args);
        } else if (executor instanceof TabCompleter tab) {
            completions = tab.onTabComplete(sender, this, alias, args);
        }
        if (completions != null) {
            return completions;
        }
        // Default: the names of online players that start with the last argument.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Unlike Bukkit, no arguments gives every online player instead of an empty list, and
        // players the sending player cannot see are not filtered out.
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
