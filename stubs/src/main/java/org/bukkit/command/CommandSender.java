// Stand-in for the Paper server API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Anyone who can run commands and receive messages: the console or a player. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
