package de.velnovex.datasynchronization.api.module;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Sub-command contributed by a {@link SyncModule} through {@link SyncModule#getCommands()}.
 *
 * <p>It runs as {@code /datasync <module-id> <name> [args...]}. The arguments passed to
 * {@link #execute} and {@link #tabComplete} exclude the module id and the command name.
 */
public interface ModuleCommand {

    /**
     * @return Name des Befehls, compared case-insensitively
     */
    @NotNull String getName();

    /**
     * @return Kurzbeschreibung für die Hilfe
     */
    @NotNull String getDescription();

    /**
     * @return Argument-Syntax, e.g. {@code "<player>"}; an empty String for no arguments, never
     *         {@code null}
     */
    @NotNull String getUsage();

    /**
     * @return the permission needed to run this command, or {@code null} for the default
     *         {@code datasync.module.<module-id>.<name>}
     */
    default @Nullable String getPermission() {
        return null;
    }

    /**
     * Führt den Befehl aus.
     *
     * @return {@code false} for bad arguments, in which case the usage line is shown
     */
    boolean execute(@NotNull CommandSender sender, @NotNull String[] args);

    /**
     * @return suggestions for the last argument; an empty list for none
     */
    @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String[] args);
}
