// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.List;

/** Completes the arguments of a command. */
public interface TabCompleter {

    /** @return the completions, or null for the default (names of online players) */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
