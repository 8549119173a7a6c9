/*
 * Contract each subcommand implements: its name and a handler for sender and arguments.
 */
package de.velnovex.datasynchronization.command.sub;

import org.bukkit.command.CommandSender;

public interface SubCommand {
    String name();
    void execute(CommandSender sender, String[] args);
}
