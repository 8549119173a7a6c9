// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.List;

/** A command, with its name, aliases, permission and usage from the plug-in descriptor. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;

    protected Command(String name, List<String> aliases, String permission, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.usage = usage;
    }

    /** Runs the command; the label is the name or alias it was called by. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** @return the completions for the last argument */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public String getUsage() {
        return usage;
    }
}
